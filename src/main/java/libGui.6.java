import java.util.ArrayList;
import java.util.BitSet;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

// *****************************************************************************
public class libGui implements PConstants {

  /**
   * The container skips drawing the modal menu; it receives presses anywhere.
   */
  protected GWidget pModalMenu = null;
  protected GEventManager pUserEvent = null;
  /**
   * The widget that receives releases and drags after a press, even when the pointer is outside
   * it.
   */
  protected GWidget pPointerCaptureWidget = null;
  protected GWidget pKeyboardFocusWidget = null;
  protected GToolTip pUserToolTip = null;
  public InterfaceColours DefaultColours = new InterfaceColours();

  protected PApplet pApplet = null;

  protected PGraphics pCanvas = null;

  /**
   * True draws with image() and tint; false draws with blend().
   */
  protected boolean bSimpleImagesEnabled = true;


  /***************************************************************************
   ***************************************************************************
   ****** Image with several states stacked vertically. **********************/
  public class GStateImage {
    public PImage pImage = null;
    public int iTransparentBorder = 0;
    public int iStateCount = 0;
    protected int iSliceTop = 0;
    protected int iSliceLeft = 0;
    protected int iSliceBottom = 0;
    protected int iSliceRight = 0;

    void drawImageAsPanel(GWidget pWidget, int iState) {
      if (pWidget != null) {
        drawImageAsPanel(pWidget.Left, pWidget.Top, pWidget.Right, pWidget.Bottom, iState);
      }
    }

    // draw the image stretched over the rectangle, keeping the border slices unscaled
    void drawImageAsPanel(int X1, int Y1, int X2, int Y2, int iState) {
      // An inverted rectangle is skipped; a zero-size one still draws.
      if ( (pImage != null) && (X2 >= X1) && (Y2 >= Y1) ) {
        int iStateHeight = getImageStateHeight();
        int iOffsetY = getImageStateOffset(iState) * iStateHeight;
        // limit the border slices to half of the panel size (plus transparent border)
        int iHalfWidth = PApplet.ceil((X2 - X1) / 2.0F) + iTransparentBorder;
        int iRight = (iSliceRight > iHalfWidth) ? iHalfWidth : iSliceRight;
        int iLeft = (iSliceLeft > iHalfWidth) ? iHalfWidth : iSliceLeft;
        int iHalfHeight = PApplet.ceil((Y2 - Y1) / 2.0F) + iTransparentBorder;
        int iBottom = (iSliceBottom > iHalfHeight) ? iHalfHeight : iSliceBottom;
        int iTop = (iSliceTop > iHalfHeight) ? iHalfHeight : iSliceTop;
        // size of the center part in the image and on the canvas
        int iSrcCenterHeight = iStateHeight - iTop - iBottom;
        int iSrcCenterWidth = pImage.width - iLeft - iRight;
        // Slices include the transparent border, which overlaps the panel edge. Only (slice -
        // border) uses panel space. Example: height 40, top and bottom slices 10, border 2 gives a
        // center of 40 - 8 - 8 = 24.
        int iDstCenterHeight = Y2 - Y1 - (iTop - iTransparentBorder) - (iBottom - iTransparentBorder);
        int iDstCenterWidth = X2 - X1 - (iLeft - iTransparentBorder) - (iRight - iTransparentBorder);
        // Clamped because the capped slices can still be wider than a narrow panel.
        if (iDstCenterWidth < 0) iDstCenterWidth = 0;
        if (iDstCenterHeight < 0) iDstCenterHeight = 0;
        drawImagesSlices(X1, Y1, iLeft, iRight, iTop, iBottom, iSrcCenterWidth, iSrcCenterHeight,
          iDstCenterWidth, iDstCenterHeight, iOffsetY);
      }
    }

    void draw(boolean bState1, boolean bState2, boolean bState3, int X, int Y, int iAlignX, int iAlignY) {
      draw(getStateFrom(bState1, bState2, bState3), X, Y, iAlignX, iAlignY);
    }

    void draw(int iState, int X, int Y, int iAlignX, int iAlignY) {
      int iWidth = Width();
      int iHeight = Height();
      // Without an image, the full Height() is used, because there are no stacked states to
      // divide.
      if (pImage == null) {
        if (iAlignX == CENTER) {
          X -= iWidth / 2;
        } else if (iAlignX == RIGHT) {
          X -= iWidth;
        }
        if (iAlignY == CENTER) {
          Y -= iHeight / 2;
        } else if (iAlignY == BOTTOM) {
          Y -= iHeight;
        }
        drawWithoutImage(X, Y, X + iWidth, Y + iHeight, iState);
        return;
      }
      // height of a single state within the image
      if (iStateCount > 1) {
        // Integer division: a 90 px image with 3 states gives 30 px per state, and leftover rows
        // are never drawn.
        iHeight /= iStateCount;
      }
      // The offset is the row index returned for the state times the height of one state.
      int iOffsetY = getImageStateOffset(iState) * iHeight;
      if (iAlignX == CENTER) {
        X -= iWidth / 2;
      } else if (iAlignX == RIGHT) {
        X -= iWidth;
      }
      if (iAlignY == CENTER) {
        Y -= iHeight / 2;
      } else if (iAlignY == BOTTOM) {
        Y -= iHeight;
      }
      // images with less than three states are drawn faded for status 1
      boolean bFaded = (iStateCount < 3) && libGui.this.checkStatus(iState, 1);
      if (bFaded) {
        pCanvas.tint(255, 64.0F);
      }
      pCanvas.blend(pImage, 0, iOffsetY, iWidth, iHeight, X, Y, iWidth, iHeight, BLEND);
      if (bFaded) {
        pCanvas.noTint();
      }
    }

    void drawDirect(int X, int Y, int iAlpha) {
      if (pImage == null) {
        return;
      }
      // iAlpha only matters with simple images enabled. Alpha 0, 255 or out-of-range values all
      // draw without tint, so 0 does not hide the image.
      if (!bSimpleImagesEnabled) {
        pCanvas.blend(pImage, 0, 0, pImage.width, pImage.height, X, Y, pImage.width, pImage.height, BLEND);
      } else if ( (iAlpha > 0) && (iAlpha < 255) ) {
        pCanvas.tint(255, iAlpha);
        pCanvas.image(pImage, X, Y);
        pCanvas.noTint();
      } else {
        pCanvas.image(pImage, X, Y);
      }
    }
  } // class GStateImage



  /***************************************************************************
   ***************************************************************************
   ******* Collection class for GUI elements (panels, controls, ...). ********/
  public class GWidgetContainer {

    // public functions
    //! return the list of widgets
    protected ArrayList<GWidget> aWidgetList = new ArrayList<GWidget>();
    public ArrayList<GWidget> getWidgetList() {
      return aWidgetList;
    }

    // add a widget to the container and return its internal list index
    public int addWidget(GWidget pWidget, int X1, int Y1, int X2, int Y2) {
      // A null widget returns -1 and changes nothing. The returned index is only valid until the
      // list changes.
      if (pWidget!=null) {
        // use unique id for each widget if otherwise none is provided
        if (pWidget.getId()<=0) {
          pWidget.generateNewId();
        }
        // move widget to coordinate and add it to the list
        aWidgetList.add(pWidget);
        // The given rectangle overwrites any earlier position.
        pWidget.Left = X1;
        pWidget.Top = Y1;
        pWidget.Right = X2;
        pWidget.Bottom = Y2;
        return (aWidgetList.size()-1);
      } else {
        return -1;
      }
    }

    /**
     * pWidget must not be null; its size is read before the other overload checks for null.
     */
    public int addWidget(GWidget pWidget, int X1, int Y1) {
      return addWidget(pWidget, X1, Y1, X1 + pWidget.Width(), Y1 + pWidget.Height());
    }

    public boolean isValidWidgetIndex(int iWidgetIdx) {
      if ( (iWidgetIdx<0) || (iWidgetIdx>=aWidgetList.size()) ) {
        return false;
      }
      return true;
    }

    public GWidget getWidgetById(int iWidgetId) {
      for (GWidget pWidget : aWidgetList) {
        // Matches by id; the first widget with that id wins.
        if (pWidget.equals(iWidgetId)) return pWidget;
      }
      return null;
    }

    public GWidget getWidgetByIndex(int iWidgetIdx) {
      if ( isValidWidgetIndex(iWidgetIdx) )
      {
        return aWidgetList.get(iWidgetIdx);
      } else {
        return null;
      }
    }

    public GWidget getWidgetByPosition(int X, int Y) {
      // Overlapping widgets: the earliest in the list wins. Edges count as inside.
      for (GWidget pWidget : aWidgetList) {
        if ( pWidget.inRect(X, Y) ) {
          return pWidget;
        }
      }
      return null;
    }

    public int getWidgetIndex(GWidget pWidget) {
      int iIdx = 0;
      if (pWidget!=null) {
        int iWidgetCount = aWidgetList.size();
        while (iIdx<iWidgetCount) {
          // Compares ids, so a different object carrying the same id counts as found.
          if ( pWidget.equals(aWidgetList.get(iIdx)) ) {
            return iIdx;
          }
          iIdx++;
        }
      }
      return -1;
    }

    public int getWidgetCount() {
      return aWidgetList.size();
    }

    public void remove() {
      // remove all widgets in the list and clear the list
      for (GWidget pWidget : aWidgetList) {
        pWidget.remove();
      }
      aWidgetList.clear();
    }

    public void move(int X, int Y) {
      for (GWidget pWidget : aWidgetList) {
        pWidget.move(X, Y);
      }
    }

    public void draw() {
      // draw all widgets in the list (except modal windows)
      for (GWidget pWidget : aWidgetList) {
        // Widgets are compared by id. A null pModalMenu never matches, so then every visible
        // widget draws.
        if ( pWidget.isVisible() && (!pWidget.equals(pModalMenu)) )
          pWidget.draw();
      }
    }

    public boolean hasChildren(GWidget pWidget) {
      // check if our list has any child widgets
      if (aWidgetList.size()>0) return true;
      return false;
    }

    public boolean hasFocus() {
      int iWidgetIdx;
      iWidgetIdx = getWidgetIndex(pKeyboardFocusWidget);
      if (iWidgetIdx<0) {
        // check focus for all other widgets (should have only one focus total)
        for (GWidget pWidget : aWidgetList) {
          // Stores an id, not an index; below, only whether the value is non-negative is used.
          if ( pWidget.hasFocus() ) iWidgetIdx = pWidget.getId();
        }
      }
      // return true on valid index
      if (iWidgetIdx>=0) return true;
      return false;
    }

    // private functions
    protected boolean processMouseEvent() {
      // check mouse pointer event for all widgets
      int iWidgetCount = aWidgetList.size();
      for (int iWidgetIdx = 0; iWidgetIdx < iWidgetCount; iWidgetIdx++) {
        GWidget pWidget = aWidgetList.get(iWidgetIdx);
        // check all enabled and visible widgets
        if ( pWidget.isEnabled() && pWidget.isVisible() ) {
          if (pWidget.processMouseEvent()) {
            // The first enabled, visible widget that handles a move ends the loop. Widgets after
            // it that are still active get a leave (505) so they redraw unselected, and the code
            // is set back to 503 so the rest of the frame still sees a move. Widgets earlier in
            // the list are not touched.
            if (pUserEvent.iPointerEvent == 503) {
              // pointer moved over this widget -> send a leave event (505) to all other active widgets
              pUserEvent.iPointerEvent = 505;
              // iterate through remaining list elements
              iWidgetIdx++;
              while (iWidgetIdx < iWidgetCount) {
                pWidget = aWidgetList.get(iWidgetIdx);
                if ( pWidget.isActive() ) {
                  // call handle event to redraw widget in unselected state
                  pWidget.handlePointerEvent();
                  pWidget.displayToolTip(false);
                  pWidget.setActive(false);
                }
                iWidgetIdx++;
              }
              pUserEvent.iPointerEvent = 503;
            }
            return true;
          }
        }
      }
      return false;
    }

    protected boolean processKeyEvent() {
      // TAB key pressed (401) moves the keyboard focus
      if ( (pUserEvent.iKeyCode == PApplet.TAB) && (pUserEvent.iKeyEvent == 401) ) {
        // get current focused widget or find first that needs focus
        boolean bResult = handleFocus();
        // Focus is cleared when no widget in this container took it.
        if (!bResult) setFocus(null);
        // return true when focus was handled in this container
        return bResult;
      }
      // check other keyboard events for all widgets
      for (GWidget pWidget : aWidgetList) {
        // check all enabled and visible widgets
        if ( (pWidget.isEnabled()) && (pWidget.isVisible()) ) {
          if ( pWidget.handleKeyEvent() )
            return true;
        }
      }
      return false;
    }

    /**
     * Looks for the next focusable widget after a TAB. With a focused widget, stepping past either
     * end of the list returns false instead of wrapping. With none, every index is tried once:
     * forward runs 0..n-1, backward tries 0 first and then n-1 down to 1.
     */
    protected boolean handleFocus() {
      int iWidgetIdx, iWidgetCount, iFocusIdx;
      boolean bWidgetFound;
      GWidget pWidget;
      iWidgetCount = aWidgetList.size();
      // find the widget that currently has keyboard focus
      iFocusIdx = getWidgetIndex(pKeyboardFocusWidget);
      // could not find widget with keyboard focus -> check all other widgets
      if (iFocusIdx<0) {
        // check if one of the child widgets has focus
        for (iWidgetIdx = 0; iWidgetIdx < iWidgetCount; iWidgetIdx++) {
          pWidget = aWidgetList.get(iWidgetIdx);
          if ( pWidget.hasFocus() ) {
            // found the widget with focus -> send focus to it
            if ( pWidget.handleFocus() ) return true;
            // advance to next widget
            iFocusIdx = iWidgetIdx;
            break;
          }
        }
      }
      // default to next / down direction
      int iDirection = 1;
      // Shift+TAB reverses the direction.
      if (isModifierKeyPressed(SHIFT)) {
        // key combination for up /previous direction
        iDirection = -1;
      }

      bWidgetFound = (iFocusIdx >= 0);
      // advance index by direction
      for (iWidgetIdx = 0; iWidgetIdx < iWidgetCount; iWidgetIdx++) {
        iFocusIdx += iDirection;
        // Only passed to hasChildren(), which ignores its argument.
        pWidget = aWidgetList.get(iWidgetIdx);
        if (iFocusIdx >= iWidgetCount) {
          if (bWidgetFound) return false;
          // start check at the list start (top-most widget)
          iFocusIdx = 0;
        }
        if (iFocusIdx < 0) {
          if (bWidgetFound) return false;
          // go to the first widget if there are child widgets, otherwise to the last one
          if ( (iWidgetIdx == 0) && (hasChildren(pWidget)) ) {
            iFocusIdx = 0;
          } else {
            iFocusIdx = (aWidgetList.size() - 1);
          }
        }
        if ( isValidWidgetIndex(iFocusIdx) ) {
          pWidget = aWidgetList.get(iFocusIdx);
          if (pWidget.isEnabled() && pWidget.isVisible()) {
            // found valid widget at current index -> give it focus
            if (pWidget.handleFocus())
            {
              return true;
            }
          }
        }
      }
      return false;
    }
  } // class GWidgetContainer


  /***************************************************************************
   ***************************************************************************
   ****** Generic onscreen widget class. *************************************/
  public abstract class GWidget {


    /*-------------------------------------
     Unique integer identifier per each widget. Can be used to query the
     container for a widget with a matching ID.
     */
    protected int nId = 0;

    /**
     * Each widget gets a fresh id when constructed, so addWidget() only replaces ids that are zero
     * or negative.
     */
    GWidget() {
      generateNewId();
    }

    public boolean equals(int iId) {
      if (nId == iId) {
        return true;
      }
      return false;
    }

    /**
     * Equality is by id, not by object. equals(null) is false.
     */
    public boolean equals(GWidget pWidget) {
      return (pWidget != null ? nId == pWidget.nId : false);
    }

    //! generate a new unique id for this control
    public int generateNewId() {
      return ( nId = libGui.this.generateUniqueId() );
    }

    //! get the id of this control
    public int getId() {
      return nId;
    }


    /*-------------------------------------
     Position data.
     */
    public int Left = 0;
    public int Top = 0;
    public int Right = 0;
    public int Bottom = 0;

    public void move(int dX, int dY) {
      Left += dX;
      Right += dX;
      Top += dY;
      Bottom += dY;
    }

    public void moveTo(int X, int Y) {
      move(X - Left, Y - Top);
    }

    public void setPos(int X1, int Y1, int X2, int Y2) {
      Left = X1;
      Right = X2;
      Top = Y1;
      Bottom = Y2;
    }

    public void setPos(int X, int Y) {
      setPos(X, Y, X + (Right - Left), Y + (Bottom - Top));
    }

    public void setSize(int X, int Y, int W, int H) {
      setPos(X, Y, X+W, Y+H);
    }

    public int Width() {
      return(Right - Left);
    }

    public void setWidth(int W) {
      // Width and height are kept at least 1 px.
      if (W<1) W=1;
      Right = Left + W;
    }

    public int Height() {
      return(Bottom - Top);
    }

    public void setHeight(int H) {
      if (H<1) H=1;
      Bottom = Top + H;
    }


    /*-------------------------------------
     State information (bits: 1 disabled, 2 hidden, 3 active, 4 checked,
     5 pressed, 6 tool tip active, 7 auto toggle).
     */
    protected BitSet pState = new BitSet(8);
    /**
     * Bits 0 to 7; setState() ignores other indices and getState() returns false for them.
     */
    public boolean isValidState(int iState) {
      if ( (iState>=0) && (iState<8) ) return true;
      return false;
    }
    public void setState(int iState, boolean bValue) {
      if ( isValidState(iState) )
        pState.set(iState, bValue);
    }
    public boolean getState(int iState) {
      return(isValidState(iState) ? pState.get(iState) : false);
    }

    public void setVisible(boolean bValue) {
      setState(2, !bValue);
    }
    public boolean isVisible() {
      return !getState(2);
    }
    public boolean isHidden() {
      return !isVisible();
    }

    public void setEnabled(boolean bValue) {
      setState(1, !bValue);
    }
    public boolean isDisabled() {
      return getState(1);
    }
    public boolean isEnabled() {
      return !isDisabled();
    }

    public void setActive(boolean bValue) {
      setState(3, bValue);
    }
    public boolean isActive() {
      return getState(3);
    }

    public void setPressed(boolean bValue) {
      setState(5, bValue);
    }
    public boolean isPressed() {
      return getState(5);
    }

    public void setChecked(boolean bValue) {
      setState(4, bValue);
    }
    public boolean isChecked() {
      return getState(4);
    }

    public void setAutoToggle(boolean bValue) {
      setState(7, bValue);
    }
    public boolean isAutoToggle() {
      return getState(7);
    }

    public void show() {
      show(true);
    }
    public void hide() {
      show(false);
    }
    // show/hide helper function
    public void show(boolean bShow) {
      if (!bShow) setActive(false); // de-activate widget when hiding it
      setVisible(bShow);
    }

    public void enable() {
      enable(true);
    }
    public void disable() {
      enable(false);
    }
    // enable/disable helper function
    public void enable(boolean bEnable) {
      if (!bEnable) setActive(false); // de-activate widget and draw in non-active style
      setEnabled(bEnable);
    }

    /**
     * Disabled takes priority over pressed/active. The result is 0, 1 or 3, used to pick the state
     * color.
     */
    public int getDynamicState() {
      if ( getState(1) ) return 1;                    // disabled
      if ( getState(5) || getState(3) ) return 3;     // pressed or active
      return 0;
    }
    public int getDynamicBackgroundColor() {
      if ( pBackground==null ) {
        // widget has no user-defined background, generate default color
        return DefaultColours.getBackgroundColor( getDynamicState() );
      } else {
        // get color from user defined background object
        return pBackground.getFillColor( getDynamicState() );
      }
    }


    /*-------------------------------------
     Tool tip information.
     */
    protected String   sToolTipText = "";
    public void setToolTipActive(boolean bValue) {
      setState(6, bValue);
    }
    public boolean isToolTipActive() {
      return getState(6);
    }
    public void setToolTip(String sTipText) {
      // An empty text turns the tool tip off; the text must not be null.
      setToolTipActive(sTipText.length()>0);
      sToolTipText = sTipText;
    }
    public void activateToolTip(String sTipText) {
      // activate the tool tip timer to show the tip given at these coords
      pUserToolTip.activateTimer(getId(), sTipText, Left, Top, Right, Bottom);
    }
    public void displayToolTip(boolean bShow) {
      if (isToolTipActive()) {
        if (bShow) {
          activateToolTip(sToolTipText);
        } else {
          // clear (means hide) any currently active tool tips, don't clear widget id
          pUserToolTip.clear(false);
        }
      }
    }


    /*-------------------------------------
     Appearance (background panel, image, border).
     */
    protected GBackground pBackground = null;

    public void setBackground(GBackground pBkgnd) {
      pBackground = pBkgnd;
    }

    public GBackground getBackground() {
      return pBackground;
    }

    /**
     * Always returns true once the background has been created.
     */
    protected boolean checkOrCreateBackground() {
      if (pBackground == null)
        pBackground = new GBackground();
      if (pBackground != null) return true;
      return false;
    }

    public void showBackgroundRect(boolean bShow) {
      if ( pBackground != null ) pBackground.bShowRect = bShow;
    }

    public void setBackgroundColors(int iColorNA, int iColorA, int iColorDA) {
      // set colors for rectangle fill and highlight/shadow sides
      if ( checkOrCreateBackground() )
        pBackground.setColors(iColorNA, iColorA, iColorDA);
    }

    public void setBackgroundColors(int iColorNA, int iColorA, int iColorDA, int iColorBorderDA, int iColorBorderA) {
      // set colors for rectangle fill and highlight/shadow sides
      if ( checkOrCreateBackground() )
        pBackground.setColors(iColorNA, iColorA, iColorDA, iColorBorderDA, iColorBorderA);
    }

    public void setBackgroundStyle(int iStyle, int iValue) {
      // set color/shadow style and corner radius/mode for rectangle fill
      if ( checkOrCreateBackground() )
        pBackground.setStyle(iStyle, iValue);
    }

    public int getBackgroundRectStyle() {
      if (pBackground != null)
        return pBackground.iRectStyle;
      else
        return 0;
    }

    public int getBackgroundRectValue() {
      if (pBackground != null)
        return pBackground.iRectValue;
      else
        return 0;
    }

    public int getBackgroundFillColor() {
      if (pBackground != null)
        return pBackground.iFillColor;
      else
        return DefaultColours.BkgndNormal;
    }

    public void setBackgroundImage(GStateImage pImage, int iImageStyle) {
      // set background image and style
      if ( checkOrCreateBackground() ) {
        pBackground.setImage(pImage, iImageStyle);
        // Style 2 sizes the widget to one image state, minus the transparent border on both sides.
        // Example: a 120 px image with 4 states and a 3 px border gives 30 - 6 = 24 px.
        if ( (pImage!=null) && (iImageStyle==2) ) {
          // set widget height to height of image
          if (pImage.getStateCount() > 1)
            Bottom = Top + (pImage.Height()/pImage.getStateCount());
          else
            Bottom = Top + pImage.Height();
          Bottom -= (2 * pImage.getTransparentBorder());
        }
      }
    }

    public GStateImage getBackgroundImage() {
      if (pBackground != null)
        return pBackground.pImage;
      else
        return null;
    }

    public int getBackgroundCornerRadius() {
      int iRadius = 0;
      // A radius is only returned for rect style 0 with a positive value.
      if ( (pBackground != null) && (pBackground.iRectStyle == 0) && (pBackground.iRectValue > 0) )
        iRadius = pBackground.iRectValue;
      return iRadius;
    }

    public void useSameBackgroundAs(GWidget pWidget) {
      if (pWidget != null) {
        // copy only the reference -> both widgets now share the same background
        pBackground = pWidget.pBackground;
      }
    }

    public void copyBackgroundFrom(GWidget pWidget) {
      // Copying from itself (same id) is skipped.
      if ( (pWidget != null) && (!pWidget.equals(this)) && (pWidget.pBackground != null) ) {
        if ( checkOrCreateBackground() ) {
          // copy the background settings of the other widget
          pBackground.copyFrom(pWidget.pBackground);
        }
      }
    }

    public void remove() {
      if (pBackground != null) {
        pBackground.remove();
        // Set to null so the getters fall back to default colors and values.
        pBackground = null;
      }
    }

    /*-------------------------------------
     Virtual inherited methods (override these as needed).
     */
    // check if the mouse pointer is at this widget's position
    public boolean mouseOver() {
      // Right and Bottom are inclusive, so widgets sharing an edge both report the pointer there.
      if ( (pApplet.mouseX>=Left) && (pApplet.mouseX<=Right) &&
        (pApplet.mouseY>=Top) && (pApplet.mouseY<=Bottom) ) {
        return true;
      }
      return false;
    }

    // check if the coordinate (X/Y) is in the widget rectangle
    public boolean inRect(int X, int Y) {
      if ( (X >= Left) && (X <= Right) &&
        (Y >= Top) && (Y <= Bottom) ) {
        return true;
      }
      return false;
    }

    public boolean processMouseEvent() {
      boolean bResult = false;
      boolean bPointerAtPos = mouseOver();
      switch (pUserEvent.iPointerEvent)
      {
      case 501: // pointer pressed
        // The modal menu handles a press even when the pointer is outside it. Capture is set
        // before the handler runs, so the matching release and drag come back here.
        if ( bPointerAtPos || equals(pModalMenu)) {

          // widget was selected -> set keyboard focus to this control
          setFocus(this);

          // set the pointer capture to the selected item so that
          // we will receive further mouse events for this widget
          setCapture(this);

          // let the widget handle the event and set it to active
          setActive(true);
          // activate the widget's event handler (setFocus() must be called first)
          bResult = handlePointerEvent();

          if ( isToolTipActive() ) {
            pUserToolTip.hide();
          }
        }
        break;
      case 502: // pointer released
        // The capturing widget always gets the release. isActive() then tells a release over the
        // widget from a cancelled one.
        if ( equals(pPointerCaptureWidget) ) {
          // widget is set to capture mouse events,so we handle it in any case
          setActive(bPointerAtPos);
          // handle the event if pointer is still over widget
          // when button was released (otherwise this was cancelled)
          bResult = handlePointerEvent();
          // redraw when the pointer left the widget
          if (!bPointerAtPos)
            redraw(0);
        } else if (isActive() != bPointerAtPos) {
          setActive(bPointerAtPos);
          redraw(0);
        }
        break;
      case 503: // pointer moved
        // move event comes after active state was set by previous event
        if ( isActive() != bPointerAtPos) {
          // activate tool tip on enter, remove when leaving the widget
          setActive(bPointerAtPos);
          if ( !pUserEvent.isButtonPressed() ) {
            if (bPointerAtPos) {
              // mouse-over/enter event to activate tool tip
              pUserEvent.iPointerEvent = 504;
            } else {
              // mouse-leave event to de-activate tool tip
              pUserEvent.iPointerEvent = 505;
            }
            handlePointerEvent();
            displayToolTip(pUserEvent.iPointerEvent == 504);
            pUserEvent.iPointerEvent = 503;
          }
        }
        // call widget's pointer event function
        bResult = handlePointerEvent();
        break;
      case 506: // pointer dragged
        // handle drag event when pointer is still grabbed by this widget
        if (equals(pPointerCaptureWidget))
          bResult = handlePointerEvent();
        break;
      case 507: // pointer wheel
        // Wheel events only reach the widget under the pointer.
        if (bPointerAtPos) {
          // handle pointer wheel scrolling event while pointer is over this widget
          bResult = handlePointerEvent();
        }
        break;
      default:
        break;
      }
      return bResult;
    }

    public boolean handleKeyEvent() {
      return false;
    }
    public boolean handlePointerEvent() {
      return false;
    }
    public boolean handleFocus() {
      return false;
    }
    public boolean hasFocus() {
      return false;
    }
    public void draw() {
    }
  } // class GWidget

} // libGui
