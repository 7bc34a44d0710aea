import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui implements PConstants {

  protected GEventManager pUserEvent = null;

  public InterfaceColours DefaultColours = new InterfaceColours();

  public GBitmapText pTextNormal = new GBitmapText();
  public GBitmapText pTextSmall = new GBitmapText();

  protected PGraphics pCanvas = null;

  

  /*******************************************************************************************************************
   * GLabel    Purpose: This class is used for the display of text and implements formatting for single and 
   *                        multi-line text.  Single line text can be left-aligned, centre-aligned or right-aligned
   *					 horizontally and the vertical location of the text orientarion point can be specified.
   *					 Multi-line text can be formatted as one paragraph, wrapped onto several lines or as a 
   *                        series of lines each having up to 12 tabulated columns.
   *
   * If the "simple text" property is set to true and wrapping is off then text is aligned as one line.  Otherwise the
   * text is formatted as multiple lines.  If the "wrap" property is set to true then this is done by wrapping the text
   * so that it will fit within the width of the label object.  The "tab width" property is passed to the text
   * renderer when the text is formatted.
   *
   * Tabulated text MUST begin with { and end with } and use | to separate the data values!
   *******************************************************************************************************************/

  public class GLabel extends GWidget {

    /* public fields and methods */
    public String sLabel = "";
    public boolean bClickable = false;
    public int clrLabel = DefaultColours.TextNormal;
    public int clrClick = DefaultColours.TextHilite;
    public boolean bSimpleText = true;
    public boolean bWrapText = false;
    public int iHorzAlign = LEFT;
    public int iVertAlign = TOP;
    public int iTabWidth = 32;

    
    /* protected fields and methods */
    protected GBitmapText pTextRenderer = pTextNormal;
    /* constructor for use with public renderer variable*/
    public GLabel() {
      super();
    }


    public void setTextRenderer(GBitmapText renderer) {
      // A null renderer is ignored and the current one is kept.
      if (renderer != null) {
        pTextRenderer = renderer;
      }
    }


    /* constructor for a single line label, left alignment */
    public GLabel(String sLabel) {
      this();
      pTextRenderer = pTextNormal;
      this.sLabel = sLabel;
      generateNewId();
    }


    /* constructor for a single line label with colour and alignment */
    public GLabel(String sLabel, int clrLabel, int iHorzAlign, int iVertAlign) {
      this(); 
      pTextRenderer = pTextNormal;
      this.clrLabel = clrLabel;
      this.iHorzAlign = iHorzAlign;
      this.iVertAlign = iVertAlign;
      this.sLabel = sLabel;
      generateNewId();
    }


    /* constructor for a multi-line label */
    public GLabel(String sLabel, int clrLabel, int iHorzAlign, int iVertAlign, int iTabWidth, boolean bWrapText) {
      // Delegation means the id is generated in the four-argument constructor.
      this(sLabel, clrLabel, iHorzAlign, iVertAlign);
      bSimpleText = false;
      this.iTabWidth = iTabWidth;
      this.bWrapText = bWrapText;
    }


    public void remove() {
      // The renderer reference is cleared, so the label must not be drawn after remove().
      pTextRenderer = null;
      super.remove();
    }


    /*******************************************************************************************************************
     * overridden base classs methods for handling pointer and keyboard events
     *******************************************************************************************************************/

    public boolean handlePointerEvent() {
      boolean bHandled = false;

      // Non-clickable labels never consume pointer events.
      if (bClickable) {
        switch (pUserEvent.iPointerEvent) {
          case 502:
            // Only event 502 with the left button on an active label fires callback 500 and
            // reports the event handled. Events 504 and 505 just redraw and let the event pass on.
            if ((pUserEvent.getButton() == LEFT) && isActive()) {
              callbackEventHandler(this, 500);
              bHandled = true;
            }
            break;
          
          case 504:
          case 505:
            redraw(1);
            break;
        }
      }
      return bHandled;
    }


    /* Labels do not handle keyboard events */
    public boolean handleKeyEvent() {
      return false;
    }


    /* sets the label text */
    public void setLabel(String text) {
      sLabel = text;
    }
    
    
    public void setLabel(float value, String units) {
      sLabel = formatValue(value, units);
    }
    

    public void appendLine(String line) {
      // No newline is added to an empty label, or after text that already ends with one.
      if ((sLabel.length() > 0) && !sLabel.endsWith("\n")) {
        sLabel += "\n";
      }
      sLabel += line;
    }
    

    public void setClickable(boolean bEnable, int clrIfClickable) {
      bClickable = bEnable;
      clrClick = clrIfClickable;
    }


    public void setFormatting(boolean bJustify, int iColWidth, boolean bWrapText) {
      bSimpleText = bJustify;
      iTabWidth = iColWidth;
      this.bWrapText = bWrapText;
    }


    /* supports hard-coded table of values starting with { and ending with } , columns to be separated by | */
    public boolean displayTabulatedText(String sMultCols) {
      final int MAX_COLS = 12;
      int h, i, iColNo, iColWidth;
      int iNumCols, iNumRows;
      int top = 0, left = 0, iWidths[] = new int[MAX_COLS];
      int iHorzGap = pTextRenderer.getWidth("W");
      String[] rows, cols;
      
      /* hard-coded tables of values can be entered in the label string */ 
      rows = sMultCols.split("\r\n|\r|\n");
      iNumRows = rows.length;

      /* measure the width of each tab column */
      if (iNumRows > 1) {
        for (h = 0; h < iNumRows; h++) {
          if (rows[h].length() > 0) {
            // Every non-empty row loses its first and last character, so each row must itself be
            // wrapped in { and }.
            cols = rows[h].substring(1, rows[h].length() - 1).split("\\|");
            iNumCols = cols.length;
            for (iColNo = 0; iColNo < iNumCols; iColNo++) {
              iColWidth = pTextRenderer.getWidth(cols[iColNo]);
              // Widths are kept only for the first MAX_COLS columns. Columns beyond that are
              // measured one by one when drawn.
              if ((iColNo < MAX_COLS) && (iWidths[iColNo] < iColWidth)) {
                iWidths[iColNo] = iColWidth;
              }
            }
          }
        }

        /* display the tabulated values */
        pCanvas.pushStyle();
        top = 0;
        // The disabled colour is set once here. The colour switching inside the loop only runs
        // while enabled.
        if (this.isDisabled()) {
          pTextRenderer.setColor(DefaultColours.BkgndDisabled);
        }
        for (h = 0; h < iNumRows; h++) {
          if (rows[h].length() > 0) {
            left = 0;
            cols = rows[h].substring(1, rows[h].length() - 1).split("\\|");
            iNumCols = cols.length;
            for (iColNo = 0; iColNo < iNumCols; iColNo++) {
              /* value columns use the click colour, the first column follows the label colouring */
              if (isEnabled()) {
                if (iColNo > 0) {
                  pTextRenderer.setColor(clrClick);
                } else {
                  if (bClickable && isActive()) {
                    pTextRenderer.setColor(clrClick);
                  } else {
                    pTextRenderer.setColor(clrLabel);
                  }
                }
              }
              // Column 0 is right-aligned so it ends at Left+left, which is the label's left edge.
              // Later columns start one gap after the previous one. With a gap of 8 and a column 1
              // width of 40: column 1 starts at Left+8 and column 2 at Left+56.
              pTextRenderer.alignText(cols[iColNo], Left+left, Top+top, (iColNo==0)? RIGHT : LEFT, TOP); 
              if (iColNo > 0) {
                // Column 0 never advances by its own width, because it is drawn right-aligned
                // before the left edge.
                if (iColNo < MAX_COLS) {
                  left += iWidths[iColNo];
                } else {
                  left += pTextRenderer.getWidth(cols[iColNo]);
                }
              }
              left += iHorzGap;
            }
            top += pTextRenderer.getHeight();
          }
        }
        pCanvas.popStyle();
      }
      // Returns false when there is at most one row or every row is empty, so draw() falls back to
      // plain text rendering.
      return ((left > 0) || (top > 0)) ? true : false;
    }


    /* renders the label text, as a table if it is enclosed in { } */
    public void draw() { 
      String sTabulatedTable;
      
      // Trimmed so that surrounding whitespace or newlines do not hide the braces. The trimmed
      // text is what gets tabulated.
      sTabulatedTable = sLabel.trim();
      if (sTabulatedTable.startsWith("{") && sTabulatedTable.endsWith("}")) {
        if (displayTabulatedText(sTabulatedTable)) {
          return;
        }
      }
      
      /* text can be clickable, showing a colour change when the pointer is over it */ 
      if (this.isDisabled()) {
        pTextRenderer.setColor(DefaultColours.BkgndDisabled);
      } else {
        if (bClickable && isActive()) {
          pTextRenderer.setColor(clrClick);
        } else {
          pTextRenderer.setColor(clrLabel);
        }
      }
      
      if (!bSimpleText || bWrapText) {
        // A wrap width of 0 is passed when wrapping is off. The last argument is true only when
        // iHorzAlign equals 99.
        pTextRenderer.formatText(sLabel, Left, Top, iTabWidth, bWrapText? Width() : 0, (iHorzAlign == 99));
      } else {
        pTextRenderer.alignText(sLabel, Left, Top, iHorzAlign, iVertAlign); 
      }
    }

  }
  



  /*******************************************************************************************************************
   * CLASS:  GListItem  Purpose: class used to implement items in GList objects.  Consists of a label, a font colour
   *                        and an optional background.
   *
   * Each list item consists of a label, optionally a glyph and an optional background.
   *
   * if type=0, the item is displayed in the default text colour
   * if type=1, the item is displayed with the disabled text colour
   * if type=2, the item is displayed with the active text colour
   *
   * If the label string ends with a } then all text after the last { is displayed as an "action key" usually used
   * for command lists where a keyboard shortcut can execute the command.
  *******************************************************************************************************************/
  public class GListItem {

    /* public fields and methods */
    public String sLabel, sActionKey;
    public Object pData = null;
    public boolean bIsEnabled = true;
    public boolean bChecked = false;
    public int iType = 0;
    public int clrFont = DefaultColours.TextNormal;
    public GBackground pBackground = null;
    public GStateImage pGlyph = null;
    public int iSize = 0;

    

    /* constructor for single list item , no icon specified */
    public GListItem(String sText, int type, int size) {
      iType = type;
      // "Open{Ctrl+O}" gives label "Open" and action key "Ctrl+O". A brace at index 0 keeps the
      // whole text as the label, and sActionKey then stays null.
      if (sText.endsWith("}")) {
        int p = sText.lastIndexOf('{');
        if (p > 0) {
          sActionKey = sText.substring(p+1, sText.length()-1);
          sLabel = sText.substring(0, p);
        } else {
          sLabel = sText;
        }
      } else {
        sLabel = sText;
      }
      // Any type other than 1 or 2 keeps TextNormal.
      if (iType == 1) {
        clrFont = DefaultColours.TextDisabled;
      } else if (iType == 2) {
        clrFont = DefaultColours.TextActive;
      }
      iSize = size;
    }
    
    
    /* constructor for single list item, icon specified */
    public GListItem(GStateImage img, String sText, int type, int clrText, int size) {
      this(sText, type, size);
      // Set after delegation, so the explicit colour replaces the type-based one.
      clrFont = clrText;
      pGlyph = img;
    }


    /* destructor for a list item */
    public void remove() {
      pData = null;
      if (pBackground != null) {
        pBackground.remove();
        pBackground = null;
      }
      if (pGlyph != null) {
        pGlyph.remove();
        pGlyph = null;
      }
    }
    
    
    /* creates the item background if it has none */
    public GBackground getValidBackground() {
      if (pBackground == null) {
        pBackground = new GBackground();
      }
      return pBackground;
    }
    
    
    /* method that can be used to specify a background for the list item */
    public void setBackground(GBackground bkgnd) {
      pBackground = bkgnd;
    }
    
    
    /* method that can be used to copy an existing GBackground to own item background */
    public void copyBackgroundFrom(GBackground pBkgnd) {
      // getValidBackground creates a background if none exists, so the copy always has a target.
      if ((pBkgnd != null) && (getValidBackground() != null)) {
        pBackground.copyFrom(pBkgnd);
      }
    }
    
    
    public void drawLabel(int left, int top, int right, int bottom, int mIndent, boolean highlighted) {
      // The vertical midpoint, e.g. top 10 and bottom 30 give 20.
      int iIndent, iCentre = (top+bottom)/2;
      boolean checked;
      
      if (pGlyph != null) {
        // The label is indented at least past the glyph plus 4 pixels. mIndent is only ever raised
        // here.
        iIndent = pGlyph.Width() + 4;
        // While highlighted, holding the left button shows the glyph in the opposite of bChecked.
        // bChecked itself is not changed here.
        checked = highlighted? (bChecked != pUserEvent.isButtonPressed(LEFT)) : bChecked;
        pGlyph.draw(bIsEnabled, checked, highlighted, left, iCentre, LEFT, CENTER);
        if (mIndent < iIndent) {
          mIndent = iIndent;
        }
      }

      if ((sLabel != null) && (sLabel.length() > 0)) {
        pTextNormal.alignText(sLabel, left+mIndent, iCentre+1, LEFT, CENTER);
      }
      if ((sActionKey != null) && (sActionKey.length() > 0)) {
        // The action key is drawn in the small font, right-aligned 2 pixels in from the right
        // edge.
        pTextSmall.alignText(sActionKey, right - 2, iCentre + 1, RIGHT, CENTER);
      }
    }
 
    
    public void draw(int left, int top, int right, int bottom, int mIndent, int mPermRadius, int iStyle) {
      // Styles 3 and 5 count as pointer-over.
      boolean ptrOver = (iStyle == 3) || (iStyle == 5);
      
      if (pBackground != null) {
        pBackground.draw(left, top, right, bottom, iStyle);
      }
      
      // The radius is applied here and again in the drawLabel call. With left 0, right 100 and
      // radius 5, the highlight rect spans 5..95 and the label spans 10..90.
      right -= mPermRadius;
      left += mPermRadius;
      // The pointer-over rectangle is drawn only when the item has no background of its own.
      if ((pBackground == null) && ptrOver) {
        pCanvas.rect(left, top, right - left, bottom - top); 
      }
      drawLabel(left + mPermRadius, top, right - mPermRadius, bottom, mIndent, ptrOver);
    }
    
  }



}
