import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui implements PConstants
{
  ///////////////////////////////////////////////////////////////////////
  // (public) Variables
  ///////////////////////////////////////////////////////////////////////
  // Default interface colours
  public InterfaceColours DefaultColours = new InterfaceColours();

  // Font metrics
  public GBitmapText pTextNormal        = new GBitmapText();

    
  ///////////////////////////////////////////////////////////////////////
  // Protected members
  ///////////////////////////////////////////////////////////////////////
  protected GEventManager pUserEvent = null;
  protected GWidget pLastKeyboardFocusWidget = null;

  // Processing interface
  protected PApplet pApplet = null;
  // Canvas for widgets, used to support resizing
  protected PGraphics pCanvas = null;


  ///////////////////////////////////////////////////////////////////////
  // Classes
  ///////////////////////////////////////////////////////////////////////
  
  //===================================================================
  public class GTabList extends GList
  {
    protected int iSelectionOffset = 0;
    public void setSelectionOffset(int i)
    {
      iSelectionOffset = i;
    }
    public int getSelectionOffset()
    {
      return iSelectionOffset;
    }

    protected boolean bVerticalOrientation = false;
    public void setVerticalOrientation(boolean b)
    {
      bVerticalOrientation = b;
    }
    public boolean getVerticalOrientation()
    {
      return bVerticalOrientation;
    }

    public GTabList()
    {
      super();
      pEdgeBorder.set(2,2,2,2);
      generateNewId();
    }
    
    /**
     * Sums item lengths along the main axis, starting after the leading border. An item's iSize
     * only ever grows to fit its label and glyph. A horizontal item with border 2 and label width
     * 30 needs 30+4 = 34, so an iSize of 16 becomes 34.
     */
    public void checkListSize()
    {
      int iListCount = aItemList.size();
      int iListLength = bVerticalOrientation ? pEdgeBorder.top() : pEdgeBorder.left();
      GListItem Item;
      for(int I=0; I<iListCount; ++I)
      {
        Item = getItem(I);
        int iItemLength;
        if(Item != null)
        {
          iItemLength = 0;
          if(bVerticalOrientation)
          {
            // A divider takes 4 pixels plus a border on each side.
            if(Item.iType == 1)
              iItemLength = 4 + 2*pEdgeBorder.top();
            else
              if(Item.sLabel != null && Item.sLabel.length() > 0)
              {
                // A vertical item with no label and no glyph needs 0, so it keeps its current
                // iSize.
                iItemLength = pTextNormal.getHeight(Item.sLabel) +
                  pEdgeBorder.top();
              }
            if(Item.pGlyph != null)
              iItemLength += Item.pGlyph.Height()+pEdgeBorder.top();
          }
          else
          {
            if(Item.iType == 1)
              iItemLength = 4 + 2*pEdgeBorder.left();
            else
              iItemLength = pTextNormal.getWidth(Item.sLabel) +
                2*pEdgeBorder.left();
            if(Item.pGlyph != null)
              iItemLength += Item.pGlyph.Width()+pEdgeBorder.left();
          }
          if(Item.iSize < iItemLength)
            Item.iSize = iItemLength;
          
          iListLength += Item.iSize;
        }
        // The first index becomes selected whenever nothing is, even if that item is null.
        if(iSelectedItem < 0)
          iSelectedItem = I;
      }
      // One more pixel than the sum of the item sizes.
      ++iListLength;
      if(bVerticalOrientation)
      {
        // The widget only grows to fit the items. It is never shrunk here.
        if(Height() < iListLength) 
          Bottom = Top+iListLength;
      }
      else
        if(Width() < iListLength) 
          Right = Left+iListLength;
      // Cleared so draw() recomputes only after something sets the flag again.
      bCheckListSize = false;
    }

    public void copyStyleFrom(GTabList other)
    {
      if(other != null)
      {
        copyStyleFrom((GList)other);
        bVerticalOrientation = other.bVerticalOrientation;
        iSelectionOffset = other.iSelectionOffset;
      }
    }

    protected void drawTab(GBackground bg,
                 int iLeft, int iTop, int iRight, int iBottom,
                 int iState, int iStretchMode)
    {
      if(bg != null)
      {
        if(bg.pImage != null)
        {
          // Mode 0 uses the background's own draw, mode 2 draws a button image, and modes 3 to 5
          // draw tab pieces. Every other mode, including 1, draws a panel image.
          switch(iStretchMode)
          {
            case 0:
              bg.draw(iLeft, iTop, iRight, iBottom, iState);
              break;
            case 2:
              bg.pImage.drawImageAsButton(iLeft, iTop, iRight, iBottom, iState);
              break;
            case 3:
            case 4:
            case 5:
              bg.pImage.drawImageAsTab(iLeft, iTop, iRight, iBottom, iState, iStretchMode);
              break;
            default:
              bg.pImage.drawImageAsPanel(iLeft, iTop, iRight, iBottom, iState);
              break;
          }
        }
        else
          bg.draw(iLeft, iTop, iRight, iBottom, iState);
      }
    }

    // Draw function
    public void draw()
    {
      if(bCheckListSize)
        checkListSize();

      boolean bBeforeSelection = true;
      int iNewTabDivider, iItemCount = aItemList.size();
      // Centre of the widget, used to align glyphs across the main axis.
      int iX = (Left+Right)/2, iY = (Top+Bottom)/2;
      int iPosX = Left, iPosY = Top;
      GListItem Item, NextItem;
      // Every pushStyle and pushColor here is matched by the pops at the end. An early return
      // would leave them unbalanced.
      pCanvas.pushStyle();
      // Set font options
      pTextNormal.pushColor();
      pTextNormal.setColor(clrFontDisabled);
      pCanvas.noStroke();
      pCanvas.noFill();
      // Draw panel tabs
      if(pBackground != null)
      {
        int HorizontalStart = Left, HorizontalEnd = Left;
        int VerticalStart = Top, VerticalEnd = Top;
        // Dividers split the list background into runs. Each run between dividers is drawn as one
        // tab strip, and the next run starts past the divider.
        for(int I=0; I<iItemCount; ++I)
        {
          if((Item = getItem(I)) != null)
          {
            if(Item.iType == 1)
            {
              if(bVerticalOrientation && VerticalEnd > VerticalStart)
              {
                drawTab(pBackground, Left, VerticalStart,
                        Right, VerticalEnd,
                        0, pBackground.iStretchMode);
                VerticalStart = VerticalEnd+Item.iSize;
              }
              else
                if(HorizontalEnd > HorizontalStart)
                {
                  drawTab(pBackground, HorizontalStart,
                          Top,
                          HorizontalEnd,
                          Bottom,
                          0, pBackground.iStretchMode);
                  HorizontalStart = HorizontalEnd+Item.iSize;
                }
            }
            if(bVerticalOrientation)
              VerticalEnd += Item.iSize;
            else
              HorizontalEnd += Item.iSize;
          }
        }
        // Draws the last run, the one after the final divider or the whole list if there is none.
        if(bVerticalOrientation && VerticalEnd > VerticalStart)
          drawTab(pBackground, Left, VerticalStart,
                  Right, VerticalEnd,
                  0, pBackground.iStretchMode);
        else
          if(HorizontalEnd > HorizontalStart)
            drawTab(pBackground, HorizontalStart,
                    Top,
                    HorizontalEnd, Bottom,
                    0, pBackground.iStretchMode);
      }
      
      for(int I=0; I<iItemCount; ++I)
      {
        Item = getItem(I);
        NextItem = getItem(I+1);
        if(Item != null)
        {
          switch(Item.iType)
          {
            // Draw a divider
            case 1:
              if(bVerticalOrientation)
              {
                iNewTabDivider = iPosY+Item.iSize/2-1;
                pCanvas.stroke(DefaultColours.ColorLowered);
                pCanvas.line(Left+1, iNewTabDivider, Right-3, iNewTabDivider);
                pCanvas.stroke(DefaultColours.ColorRaised);
                pCanvas.line(Left+2, iNewTabDivider+1, Right-2, iNewTabDivider+1);
              }
              else
              {
                iNewTabDivider = iPosX+Item.iSize/2-1;
                pCanvas.stroke(DefaultColours.ColorLowered);
                pCanvas.line(iNewTabDivider, Top+2, iNewTabDivider, Bottom-3);
                pCanvas.stroke(DefaultColours.ColorRaised);
                pCanvas.line(iNewTabDivider+1, Top+3, iNewTabDivider+1, Bottom-2);
              }
              pCanvas.noStroke();
              break;

            // Draw a button
            default:
              int iItemAlignX, iState;
              int iItemOffset = 0;
              
              iItemAlignX = 3;
              // Get draw state
              iState = getDynamicItemState(Item, I);
              // Selected and pressed items are drawn moved by iSelectionOffset along Y in both
              // orientations.
              if(I == iSelectedItem || iState == 5)
                iItemOffset = iSelectionOffset;

              // Get extent taken by glyph if present
              int iGlyphExtent = 0;
              // Draw item background when there is no list background, or the item is selected or pressed
              if(pBackground == null || I == iSelectedItem || iState == 5)
              {
                if(Item.pBackground != null)
                {
                  int iItemStretchMode = Item.pBackground.iStretchMode;
                  // Vertical tabs always use mode 1, which drawTab renders as a panel.
                  if(bVerticalOrientation) // force vertical stretch
                    iItemStretchMode = 1;
                  else switch(Item.pBackground.iStretchMode)
                  {
                    case 3:
                    case 4:
                    case 5:
                      // The horizontal pieces are chosen per run. The first drawn item gets mode 3
                      // and the items after it get mode 4. An item followed by a divider or by the
                      // end of the list gets mode 5, which also starts a new run.
                      if(NextItem != null &&
                         NextItem.iType != 1)
                      {
                        if(bBeforeSelection)
                        {
                          iItemStretchMode = 3;
                          bBeforeSelection = false;
                        }
                        else
                          iItemStretchMode = 4;
                      }
                      else
                      {
                        iItemStretchMode = 5;
                        bBeforeSelection = true;
                      }
                      break;
                    default:
                      break;
                  }
  
                  if(bVerticalOrientation)
                    drawTab(Item.pBackground, Left, iPosY, Right, iPosY+Item.iSize,
                            iState, iItemStretchMode);
                  else
                    drawTab(Item.pBackground, iPosX, Top, iPosX+Item.iSize, Bottom,
                            iState, iItemStretchMode);
                }
                else if(iState == 3 || iState >= 5)
                {
                  pCanvas.noStroke();
                  pCanvas.fill(getDynamicBackgroundColor());
                  
                  if(bVerticalOrientation)
                    pCanvas.rect(Left+1, iPosY+1, Right-Left-2, Item.iSize-1);
                  else
                    pCanvas.rect(iPosX+1, Top+1, Item.iSize-1, Bottom-Top-2);
                  
                  pCanvas.noFill();
                }
              }
              // Draw button glyph
              if(Item.pGlyph != null)
              {
                int iGlyphY;
                if(bVerticalOrientation)
                {
                  // Centres the glyph in the space left after one border, then moves it down by
                  // half the label height. With iSize 40, border 2, glyph 16 and label height 10,
                  // (40-2-16)/2 = 11, plus 5 = 16.
                  iGlyphY = (Item.iSize-pEdgeBorder.top()-Item.pGlyph.Height())/2;
                  // Add height of label
                  if(Item.sLabel != null && Item.sLabel.length() > 0)
                    iGlyphY += pTextNormal.getHeight(Item.sLabel)/2;
                  Item.pGlyph.draw(iState, iX, iPosY+iGlyphY+iItemOffset, 3, 101);
                  iGlyphExtent = pEdgeBorder.top()+Item.pGlyph.Height()+iGlyphY;
                  iItemAlignX = 37;
                }
                else
                {
                  int iLabelWidth = (Item.sLabel != null && Item.sLabel.length() > 0 ?
                                       pTextNormal.getWidth(Item.sLabel):
                                       -pEdgeBorder.left());
                  // With no label, iLabelWidth is minus the border, which cancels the border term
                  // so the glyph is centred. With iSize 60, border 2, glyph 16 and no label,
                  // (60-2-16+2)/2 = 22 = (60-16)/2. With a label 30 wide, (60-2-16-30)/2 = 6.
                  iGlyphY = (Item.iSize-pEdgeBorder.left()-Item.pGlyph.Width()-iLabelWidth)/2;
                  Item.pGlyph.draw(iState, iPosX+iGlyphY, iY+iItemOffset, 37, 3);
                  iGlyphExtent = pEdgeBorder.left()+Item.pGlyph.Width()+iGlyphY;
                  iItemAlignX = 37;
                }
              }
              // Select text colour
              if(!Item.bIsEnabled)
                pTextNormal.setColor(clrFontDisabled);
              else if(I == iActiveItem)
                pTextNormal.setColor(clrFontActive);
              else
                pTextNormal.setColor(Item.clrFont);
              // Draw label
              if(Item.sLabel != null && Item.sLabel.length() > 0)
              {
                if(bVerticalOrientation)
                  pTextNormal.alignText(Item.sLabel,
                                        Left+pEdgeBorder.left(), iPosY+iGlyphExtent+iItemOffset,
                                        Right, Bottom,
                                        3, 3);
                else
                  pTextNormal.alignText(Item.sLabel,
                                        iPosX+pEdgeBorder.left()+iGlyphExtent, Top+iItemOffset+2,
                                        iPosX+Item.iSize-pEdgeBorder.left(), Bottom+iItemOffset-2,
                                        iItemAlignX, 3);
              }
              break;
          }
          // The position advances by iSize even for dividers, so drawing and hit testing use the
          // same layout as checkListSize.
          if(bVerticalOrientation)
            iPosY += Item.iSize;
          else
            iPosX += Item.iSize;
        }
      }
      pCanvas.popStyle();
      pTextNormal.popColor();
    }

    /**
     * Returns the index of the enabled, non-divider item under the mouse, or -1. The comparisons
     * are strict, so edge pixels count as no item.
     */
    public int getHoverIndex()
    {
      int iListCount = aItemList.size();
      GListItem Item;
      if(bVerticalOrientation)
      {
        // The cross-axis test comes first, so a mouse outside the strip never matches any item.
        if(pApplet.mouseX > Left && pApplet.mouseX < Right)
        {
          int iItemBegin = Top, iItemEnd = 0;
          for(int I=0; I<iListCount; ++I)
          {
            Item = getItem(I);
            if(Item != null)
            {
              iItemEnd = iItemBegin + Item.iSize;
              if(Item.iType == 0)
                if(Item.bIsEnabled)
                  if(pApplet.mouseY > iItemBegin &&
                     pApplet.mouseY < iItemEnd)
                    return I;
            }
            iItemBegin = iItemEnd;
          }
        }
      }
      else
      {
        if(pApplet.mouseY > Top && pApplet.mouseY < Bottom)
        {
          int iItemBegin = Left, iItemEnd = 0;
          for(int I=0; I<iListCount; ++I)
          {
            Item = getItem(I);
            if(Item != null)
            {
              iItemEnd = iItemBegin + Item.iSize;
              if(Item.iType == 0)
                if(Item.bIsEnabled)
                  if(pApplet.mouseX > iItemBegin &&
                     pApplet.mouseX < iItemEnd)
                    return I;
            }
            iItemBegin = iItemEnd;
          }
        }
      }
      return -1;
    }
  }

  // Menu class
  public class GMenu extends GList
  {
    public boolean bIsActiveMenu = false;
    public GButton pParent = null;

    //===================================================================
    public GMenu()
    {
      super();

      // Prepare the list of menu items
      aItemList = new ArrayList<GListItem>();
      
      generateNewId();
    }
    //===================================================================
    public GMenu(GButton newParent)
    {
      this();

      pParent = newParent;
      // A menu with a parent button starts hidden.
      setVisible(false);
    }
    //===================================================================
    public void showAsMenu()
    {
      // Opening as a pop-up clears both the hover and the selection.
      iActiveItem = iSelectedItem = -1;
      bIsActiveMenu = true;
      setVisible(true);
    }
    //===================================================================
    // Display an list as a static panel
    public void showAsPanel(boolean onoff)
    {
      setVisible(onoff);
      if(pParent != null)
        pParent.setChecked(onoff);
    }
    //===================================================================
    // Hide a menu
    public void hide()
    {
      super.hide();
      // Uncheck parent button
      if(pParent != null)
        pParent.setChecked(false);
      bIsActiveMenu = false;
      setActive(false);
    }
    //===================================================================
    // Display (or hide) a menu
    public void show(boolean onoff)
    {
      if(onoff)
      {
        iActiveItem = iSelectedItem = -1;
        bIsActiveMenu = true;
        setActive(false);
        if(pParent != null)
          pParent.setChecked(true);
      }
      else
      {
        if(pParent != null)
        {
          // Keyboard focus goes back to the parent only if this was an open pop-up and the parent
          // held the last keyboard focus.
          if(bIsActiveMenu &&
             pParent == pLastKeyboardFocusWidget)
            setFocus(pParent);
          // The parent's highlight is resynced with the real mouse position.
          pParent.setActive(pParent.mouseOver());
          pParent.setChecked(false);
        }
        bIsActiveMenu = false;
        setActive(false);
      }
      setVisible(onoff);
      redraw(0);
    }

    //===================================================================
    // Get state of a particular item based on mouse position
    public int getDynamicItemState(GListItem Item, int iItemNo)
    {
      // 1 is disabled, 3 is the active item, and 5 is the active item with the left button held.
      // Everything else, including a null item, is 0.
      if(Item != null)
      {
        if(isDisabled() || !(Item.bIsEnabled))
          return 1;
        if(iItemNo == iActiveItem)
        {
          if(pUserEvent.isButtonPressed(LEFT))
            return 5;
          return 3;
        }
      }
      return 0;
    }
    //===================================================================
    public void drawBackground()
    {
      if(pBackground != null)
        pBackground.draw(this, 3);
      else if(pParent != null)
        pParent.drawLinkedBackground(this);
    }
    //===================================================================
    // Handle mouse event for a list
    public boolean handlePointerEvent()
    {
      if(pUserEvent.iPointerEvent == 502)
      {
        // Notify parent of activation
        if(pUserEvent.getButton() == LEFT)
        {
          // The selection is stored before the menu closes and before the callback, so the handler
          // sees the new iSelectedItem.
          if(validItemIndex(iActiveItem))
          {
            iSelectedItem = iActiveItem;
            if(bIsActiveMenu)
              show(false);
            callbackEventHandler(this, 500);
          }
        }
        // Hide pop-up menu
        if(bIsActiveMenu)
          if(!mouseOver() ||
             (pUserEvent.getButton() == LEFT && validItemIndex(iActiveItem)))
            show(false);
        // The event is consumed whether or not an item was chosen.
        return true;
      }
      return super.handlePointerEvent();
    }
    
    //===================================================================
    // Handle keyboard event
    public boolean handleKeyEvent()
    {
      // The base class handles the key first, so navigation takes effect before Enter or Return
      // closes the menu.
      boolean bResult = super.handleKeyEvent();
      // Close the menu on Enter or Return
      if(bIsActiveMenu && pUserEvent.iKeyEvent == 401)
      {
        if(pUserEvent.iKeyCode == ENTER ||
           pUserEvent.iKeyCode == RETURN)
          show(false);
      }
      return bResult;
    }
  }

  //= Panel with a tab list that switches between its pages.
  //===================================================================
  public class GTabPanel extends GSimplePanel
  {
    //* List containing all tabs
    public GTabList pTabList = new GTabList();
    //* Default tab size
    public int iDefaultTabSize = 16;
    //* Tab list edge distance
    public int iTabInset = 1;
    //* The background of tabs
    protected GBackground pTabBackground = null;
    //! Update panel tabs
    protected boolean bUpdatePanelTabs = true;
    //! Last active tab
    protected int iLastSelectedItem = -1;

    //===================================================================
    public GTabPanel()
    {
      super();
      generateNewId();
      
      // Added first, so the tab list is always child 0.
      addChild(pTabList, Left, Top, Right, Top+20);
    }
    //===================================================================
    public GTabPanel(int iX, int iY, int iWidth, int iHeight, int iColor)
    {
      this();

      pBackground = new GBackground(iX, iY, iWidth, iHeight, iColor);
    }
    //===================================================================
    public GTabPanel(GStateImage pStateImg, int iAlign, GStateImage pBackImg, int iBackAlign)
    {
      this();
      
      pBackground = new GBackground(pBackImg, iBackAlign);
      setTabBackground(pStateImg, iAlign);
    }
    
    //===================================================================
    //= Adds the given [page] with a tab showing its caption. The return
    //* value is the new page index that could be used in the
    //* setActivePage() method. If the page is null, the return
    //* value is -1.
    public int addPage(GSimplePanel page)
    {
      if(page != null)
      {
        int iItemIndex = pTabList.addItem(page.sCaption,
                                          0,
                                          iDefaultTabSize);
        pTabList.setItemData(iItemIndex, (Object)page);
        bUpdatePanelTabs = true;
        // The tab keeps the original text. Afterwards page.sCaption is empty, so getPageCaption
        // returns "" until it is set again.
        page.sCaption = "";

        return iItemIndex;
      }
      return -1;
    }
    //===================================================================
    public int addPage(String sCaption)
    {
      return addPage(new GSimplePanel(sCaption));
    }
    //===================================================================
    public int getPageCount()
    {
      return pTabList.getItemCount();
    }
    //===================================================================
    public boolean validPageIndex(int iIndex)
    {
      if(iIndex >= 0 && iIndex < pTabList.getItemCount())
        return true;
      return false;
    }
    //===================================================================
    public GSimplePanel getPage(int iIndex)
    {
      return (GSimplePanel)pTabList.getItemData(iIndex);
    }
    //===================================================================
    public boolean getPageEnabled(int iIndex)
    {
      GSimplePanel page = getPage(iIndex);
      if(page != null)
        return page.isEnabled();
      return false;
    }
    //===================================================================
    public void setPageEnabled(int iIndex, boolean onoff)
    {
      GSimplePanel page = getPage(iIndex);
      if(page != null)
        page.setEnabled(onoff);
      redraw(1);
    }
    //===================================================================
    public String getPageCaption(int iIndex)
    {
      GSimplePanel page = getPage(iIndex);
      if(page != null)
        return page.sCaption;
      
      return "";
    }
    //===================================================================
    public void setPageCaption(int iIndex, String sNewCaption)
    {
      GSimplePanel page = getPage(iIndex);
      if(page != null)
      {
        page.sCaption = sNewCaption;
        redraw(1);
      }
    }
    //===================================================================
    // Change caption list height
    public void setTabHeight(int i)
    {
      // Sets the height by moving Bottom relative to Top. updatePanelTabs keeps this height.
      pTabList.Bottom = pTabList.Top+i;
      bUpdatePanelTabs = true;
    }
    //===================================================================
    public void setTabBackground(GBackground pBackground)
    {
      bUpdatePanelTabs = true;
      pTabBackground = pBackground;
    }
    //===================================================================
    public void setTabBackground(GStateImage pImage, int iStretchMode)
    {
      pTabBackground = new GBackground(pImage, iStretchMode);
      bUpdatePanelTabs = true;
    }
    //===================================================================
    public void setTabBackground(GStateImage pImage)
    {
      // Mode 2 makes drawTab render each tab as a button image.
      setTabBackground(pImage, 2);
    }
    //===================================================================
    public void setDefaultTabSize(int iSize)
    {
      iDefaultTabSize = iSize;
    }
    //===================================================================
    // Move the panel to a new location
    public void move(int iDeltaX, int iDeltaY)
    {
      GSimplePanel pPage;
      // Every page is moved, including pages not currently attached, so they line up when
      // activated later.
      for(int I=0, iTPCount=getPageCount(); I<iTPCount; ++I)
      {
        pPage = (GSimplePanel)getPage(I);
        if(pPage != null)
          pPage.move(iDeltaX, iDeltaY);
      }

      pTabList.move(iDeltaX, iDeltaY);
      Left += iDeltaX; Right += iDeltaX;
      Bottom += iDeltaY; Top += iDeltaY;
    }
    //===================================================================
    //= Activates a particular page in a tab panel. If the specified
    //* [page] is invalid, the return value is false.
    public boolean setActivePage(int iItemIndex)
    {
      // A negative index means re-show the page of the tab that is already selected.
      if(iItemIndex < 0)
        iItemIndex = pTabList.getSelectedItem();

      GSimplePanel pPage = getPage(iItemIndex);
      if(pPage != null)
      {
        // Child 0 is the tab list added in the constructor, and child 1 holds the page on show.
        // Switching pages replaces slot 1 rather than adding another child.
        if(pChildren.getWidgetByIndex(1) == null)
          addChild(pPage, Left, Top+pTabList.Height(), Right, Bottom);
        else
          pChildren.getWidgetList().set(1, pPage);
        // The page bounds are reset on every activation, so the page always fills the panel below
        // the tab list.
        pPage.Left = Left;
        pPage.Top = Top+pTabList.Height();
        pPage.Right = Right;
        pPage.Bottom = Bottom;
        pTabList.setSelectedItem(iItemIndex);
        iLastSelectedItem = iItemIndex;
        
        redraw(0);
        return true;
      }

      // After a failure, a later key event with code 31 finds the selection differs and tries
      // again.
      iLastSelectedItem = -1;
      return false;
    }
    //===================================================================
    // Apply the tab background and lay out the tab list
    protected void updatePanelTabs()
    {
      for(int I=0, iTabCount=getPageCount(); I<iTabCount; ++I)
        pTabList.setItemBackground(I, pTabBackground);
      // Mark tab panels as up to date
      bUpdatePanelTabs = false;

      // Set tab panel dimensions
      pTabList.Left = Left + iTabInset;
      pTabList.Right = Right - iTabInset;
      // Bottom is computed before Top moves so that Height() still reads the old extent. Setting
      // Top first would change the height, for example the one set by setTabHeight().
      pTabList.Bottom = Top + iTabInset + pTabList.Height();
      pTabList.Top = Top + iTabInset;

      // On the first layout with no selection, page 0 is shown.
      if(pTabList.getSelectedItem() < 0)
        setActivePage(0);
    }
    //===================================================================
    public void draw()
    {
      if(bUpdatePanelTabs)
        updatePanelTabs();
      super.draw();
    }
    //===================================================================
    public boolean handleKeyEvent()
    {
      // Switches pages only when the tab list selection no longer matches the shown page, and then
      // consumes the event.
      if(pUserEvent.iKeyEvent == 31 &&
         iLastSelectedItem != pTabList.getSelectedItem())
      {
        setActivePage(pTabList.getSelectedItem());
        return true;
      }
      return super.handleKeyEvent();
    }
  }

  //====================================================================
  public interface EventHandlerInterface
  {
    void handleWidgetEvent(GWidget wh, int iCode);
    void handleDrawOverlay(PGraphics pg);
    void handleResizeEvent(PGraphics pg, int width, int height);
    void handleMouseWheelEvent(int amount);
    boolean handleKeyEvent(int iKeyCode);
  }
}
