import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui implements PConstants {

  protected GWidget pModalMenu = null; // holds the currently active modal menu
  protected GEventManager pUserEvent = null;
  public InterfaceColours DefaultColours = new InterfaceColours();
  public GBitmapText pTextNormal = new GBitmapText();

  protected PApplet pApplet = null;

  // Current surface to draw on
  protected PGraphics pCanvas = null;

  /////////////////////////////////////////////////////////////////////////
  /// GCaptionWidget - base class of widgets showing a caption text
  ////////
  /////////////////////////////////////////////////////////////////////////
  public abstract class GCaptionWidget extends GWidget {
    protected String sCaption = "";
    public int clrCaptionNormal = 0;
    public int clrCaptionActive = 0;
    public int clrCaptionPressed = 0;
    public int clrCaptionDisabled = 0;
    public AlignmentData pCaptionPos;
    public int iCaptionPressedY;

    public GCaptionWidget() {
      super();
      // The default caption position is PConstants LEFT/CENTER with a 1-pixel offset.
      pCaptionPos = new AlignmentData(37, 3, 1, 1);
      iCaptionPressedY = 0;
    }

    public void setCaption(String sCaption) {
      this.sCaption = sCaption;
    }

    public String getCaption() {
      return sCaption;
    }

    public void copyCaptionStyleFrom(GCaptionWidget widget) {
      if (widget != null) {
        clrCaptionNormal = widget.clrCaptionNormal;
        clrCaptionActive = widget.clrCaptionActive;
        clrCaptionPressed = widget.clrCaptionPressed;
        clrCaptionDisabled = widget.clrCaptionDisabled;
        iCaptionPressedY = widget.iCaptionPressedY;
        pCaptionPos.set(widget.pCaptionPos.get());
      }
    }

    public void setCaptionColors(int clrCaptionNormal, int clrCaptionActive, int clrCaptionPressed,
        int clrCaptionDisabled) {
      this.clrCaptionNormal = clrCaptionNormal;
      this.clrCaptionActive = clrCaptionActive;
      this.clrCaptionPressed = clrCaptionPressed;
      this.clrCaptionDisabled = clrCaptionDisabled;
    }

    public void setCaptionOffset(int iOffsetX, int iOffsetY, int iCaptionPressedY) {
      pCaptionPos.setOffset(iOffsetX, iOffsetY);
      this.iCaptionPressedY = iCaptionPressedY;
    }

    public void setCaptionAlignment(int iAlignX, int iAlignY) {
      pCaptionPos.setAlign(iAlignX, iAlignY);
    }

    // a colour of 0 falls back to the default interface colours
    public int getCaptionColor(int iState) {
      switch (iState) {
        case 1:
          return clrCaptionDisabled != 0 ? clrCaptionDisabled : libGui.this.DefaultColours.getTextColor(iState);
        case 3:
          return clrCaptionActive != 0 ? clrCaptionActive : libGui.this.DefaultColours.getTextColor(iState);
        case 4:
        case 5:
          return clrCaptionPressed != 0 ? clrCaptionPressed : libGui.this.DefaultColours.getTextColor(iState);
        default:
          return clrCaptionNormal != 0 ? clrCaptionNormal : libGui.this.DefaultColours.getTextColor(iState);
      }
    }

    public void drawCaption(int iMargin, int iState) {
      if (sCaption.length() > 0) {
        int iX = Left + iMargin;
        int iY = Top + iMargin + 1;
        if (pCaptionPos.alignX() == 39) {
          iX = Right - iMargin;
        } else if (pCaptionPos.alignX() == 3) {
          iX = (Left + Right) / 2;
        }
        if (pCaptionPos.alignY() == 102) {
          iY = Bottom - iMargin;
        } else if (pCaptionPos.alignY() == 3) {
          iY = (Top + Bottom) / 2;
        }
        libGui.this.pTextNormal.setColor(getCaptionColor(iState));
        // Here states 4 and 5 shift the caption. GButton instead uses isPressed() or isChecked().
        if (libGui.this.checkEitherStatus(iState, 5, 4)) {
          iY += iCaptionPressedY;
        }
        libGui.this.pTextNormal.alignText(sCaption, iX + pCaptionPos.offsetX(), iY + pCaptionPos.offsetY(),
            pCaptionPos.alignX(), pCaptionPos.alignY());
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////
  /// GButton - push button with optional glyph, popup and context menu
  ////////
  /////////////////////////////////////////////////////////////////////////
  public class GButton extends GCaptionWidget {
    protected AlignmentData pGlyphPos;
    protected GStateImage pGlyph;
    protected GMenu pPopupMenu;
    protected AlignmentData pPopupPos;
    protected GMenu pContextMenu;

    public GButton() {
      super();
      pGlyphPos = new AlignmentData(37, 3, 0, 0);
      pGlyph = null;
      pPopupMenu = null;
      pPopupPos = new AlignmentData(37, 102, 0, 0);
      pContextMenu = null;
    }

    public GButton(String sCaption, int iAlignX, int iAlignY) {
      this(sCaption, iAlignX, iAlignY, 1, 1);
    }

    public GButton(String sCaption, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      this();
      setCaptionOffset(iOffsetX, iOffsetY, 0);
      setCaptionAlignment(iAlignX, iAlignY);
      // Assigned directly, the same as setCaption().
      this.sCaption = sCaption;
    }

    public GButton(String sCaption, GStateImage pGlyph, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      this(sCaption, iAlignX, iAlignY, iOffsetX, iOffsetY);
      // A caption-and-glyph button always puts the glyph at PConstants LEFT/CENTER with no offset.
      setGlyphAlign(37, 3, 0, 0);
      this.pGlyph = pGlyph;
    }

    public GButton(GStateImage pGlyph, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      this();
      setGlyphAlign(iAlignX, iAlignY, iOffsetX, iOffsetY);
      this.pGlyph = pGlyph;
    }

    public void copyStyleFrom(GButton button) {
      if (button != null) {
        copyBackgroundFrom(button);
        copyCaptionStyleFrom(button);
        copyGlyphStyleFrom(button);
      }
    }

    public void copyStyleFrom(GButton button, int iStretchMode) {
      copyStyleFrom(button);
      // The stretch mode is applied after copying, so it overrides the copied one.
      if (pBackground != null) {
        pBackground.iStretchMode = iStretchMode;
      }
    }

    public void copyGlyphStyleFrom(GButton button) {
      if (button != null) {
        pGlyphPos.set(button.pGlyphPos.get());
        // The glyph is shared by reference, so later changes to it show on both buttons. remove()
        // on either button calls remove() on it.
        pGlyph = button.pGlyph;
      }
    }

    public void setGlyph(GStateImage pGlyph) {
      this.pGlyph = pGlyph;
    }

    public void setGlyph(GStateImage pGlyph, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      setGlyphAlign(iAlignX, iAlignY, iOffsetX, iOffsetY);
      this.pGlyph = pGlyph;
    }

    public GStateImage getGlyph() {
      return pGlyph;
    }

    public void setGlyphAlign(int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      pGlyphPos.set(iAlignX, iAlignY, iOffsetX, iOffsetY);
    }

    public GMenu getPopupMenu() {
      return pPopupMenu;
    }

    public void setPopupMenu(GMenu menu) {
      setPopupMenu(menu, 37, 102, 0, 0);
    }

    public void setPopupMenu(GMenu pPopupMenu, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      // The parent is set only on a non-null menu. Passing null drops the menu without changing
      // the old menu's parent.
      if (pPopupMenu != null) {
        pPopupMenu.pParent = this;
      }
      pPopupPos.set(iAlignX, iAlignY, iOffsetX, iOffsetY);
      this.pPopupMenu = pPopupMenu;
    }

    public void setPopupAlign(int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      pPopupPos.set(iAlignX, iAlignY, iOffsetX, iOffsetY);
    }

    // opens the menu at the given position; invoking an already open menu closes it instead
    public boolean invokeMenu(GMenu menu, int iX, int iY) {
      if (menu != null) {
        // Taken before closeMenu() so that invoking the menu that is already open only closes it.
        // It returns true either way, so callers cannot tell opening from closing.
        boolean bWasOpen = libGui.this.isMenuActive() && menu.equals(libGui.this.pModalMenu);
        if (libGui.this.isMenuActive()) {
          libGui.this.closeMenu();
        }
        if (!bWasOpen) {
          menu.moveTo(iX, iY);
          libGui.this.showAsMenu(menu);
          setActive(true);
        }
        return true;
      }
      return false;
    }

    public boolean invokePopupMenu() {
      if (pPopupMenu != null) {
        // The list size is updated first because alignWithPopupPos() places the menu by its size.
        // invokeMenu() then reads back the Left/Top it was moved to.
        if (pPopupMenu.bCheckListSize) {
          pPopupMenu.checkListSize();
        }
        alignWithPopupPos(pPopupMenu);
        return invokeMenu(pPopupMenu, pPopupMenu.Left, pPopupMenu.Top);
      }
      return false;
    }

    public GMenu getContextMenu() {
      return pContextMenu;
    }

    public void setContextMenu(GMenu menu) {
      setContextMenu(menu, 37, 102, 0, 0);
    }

    public void setContextMenu(GMenu pContextMenu, int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) {
      if (pContextMenu != null) {
        pContextMenu.pParent = this;
      }
      // The context menu shares pPopupPos with the popup menu, so setting either one replaces the
      // alignment of both. invokeContextMenu() ignores it and opens at the pointer; only
      // invokeContextMenuAsPanel() uses it.
      pPopupPos.set(iAlignX, iAlignY, iOffsetX, iOffsetY);
      this.pContextMenu = pContextMenu;
    }

    public boolean invokeContextMenu() {
      return invokeMenu(pContextMenu, libGui.this.pApplet.mouseX, libGui.this.pApplet.mouseY);
    }

    // positions the widget relative to this button and keeps it inside the canvas
    public void alignWithPopupPos(GWidget widget) {
      if (widget != null) {
        int iX = Left;
        int iY = Bottom;
        // With alignY 99 the widget sits beside the button. It is top-aligned with the button, or
        // bottom-aligned when it would run past the canvas bottom.
        if (pPopupPos.alignY() == 99) {
          // beside the button, to the left or to the right
          if (pPopupPos.alignX() == 37) {
            iX = Left - widget.Width();
          } else {
            iX = Right;
          }
          if (Top + widget.Height() > libGui.this.pCanvas.height) {
            iY = Bottom - widget.Height();
          } else {
            iY = Top;
          }
        } else {
          if (pPopupPos.alignX() == 39) {
            iX = Right - widget.Width();
          } else if (pPopupPos.alignX() == 3) {
            iX = (Left + Right) / 2 - widget.Width() / 2;
          }
          if (pPopupPos.alignY() == 101) {
            iY = Top - widget.Height();
          }
        }
        int iNewX = iX + pPopupPos.offsetX();
        int iNewY = iY + pPopupPos.offsetY();
        // The right edge is clamped before the left edge, so a widget wider than the canvas ends
        // up at 0. Example: canvas 200, widget 250 gives 200 - 250 = -50, which becomes 0. The
        // vertical clamp below works the same way.
        if (iNewX + widget.Width() > libGui.this.pCanvas.width) {
          iNewX = libGui.this.pCanvas.width - widget.Width();
        }
        if (iNewX < 0) {
          iNewX = 0;
        }
        if (iNewY + widget.Height() > libGui.this.pCanvas.height) {
          iNewY = libGui.this.pCanvas.height - widget.Height();
        }
        if (iNewY < 0) {
          iNewY = 0;
        }
        widget.moveTo(iNewX, iNewY);
      }
    }

    // toggles the context menu as a non-modal panel
    public boolean invokeContextMenuAsPanel() {
      if (pContextMenu != null) {
        if (pContextMenu.bCheckListSize) {
          pContextMenu.checkListSize();
        }
        // Checked mirrors the panel's visibility. Focus goes to the panel when it shows and back
        // to this button when it hides.
        alignWithPopupPos(pContextMenu);
        pContextMenu.moveTo(pContextMenu.Left, pContextMenu.Top);
        pContextMenu.setVisible(!pContextMenu.isVisible());
        setChecked(pContextMenu.isVisible());
        if (pContextMenu.isVisible()) {
          libGui.this.setFocus(pContextMenu);
        } else {
          libGui.this.setFocus(this);
        }
        return true;
      }
      return false;
    }

    // draws one outline joining this button and the given widget
    public void drawLinkedBackground(GWidget widget) {
      if (widget != null) {
        libGui.this.pCanvas.fill(libGui.this.DefaultColours.BkgndActive);
        libGui.this.pCanvas.stroke(libGui.this.DefaultColours.BorderPressed);
        libGui.this.pCanvas.strokeWeight(1.0F);
        if (pPopupPos.alignY() == 101) {
          if (widget.Bottom == Top) {
            libGui.this.pCanvas.rect(widget.Left, widget.Top, widget.Width(), widget.Height());
          } else {
            libGui.this.pCanvas.beginShape();
            libGui.this.pCanvas.vertex(Left, Top);
            libGui.this.pCanvas.vertex(Left, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Left, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Left, widget.Top);
            libGui.this.pCanvas.vertex(widget.Right, widget.Top);
            libGui.this.pCanvas.vertex(widget.Right, widget.Bottom);
            libGui.this.pCanvas.vertex(Right, widget.Bottom);
            libGui.this.pCanvas.vertex(Right, Top);
            libGui.this.pCanvas.endShape(2);
          }
        } else if (pPopupPos.alignY() == 102) {
          if (widget.Top == Bottom) {
            libGui.this.pCanvas.rect(widget.Left, widget.Top, widget.Width(), widget.Height());
          } else {
            libGui.this.pCanvas.beginShape();
            libGui.this.pCanvas.vertex(Left, Bottom);
            libGui.this.pCanvas.vertex(Left, widget.Top);
            libGui.this.pCanvas.vertex(widget.Left, widget.Top);
            libGui.this.pCanvas.vertex(widget.Left, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Right, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Right, widget.Top);
            libGui.this.pCanvas.vertex(Right, widget.Top);
            libGui.this.pCanvas.vertex(Right, Bottom);
            libGui.this.pCanvas.endShape(2);
          }
        } else if (widget.Left > Left) {
          if (widget.Left == Right) {
            libGui.this.pCanvas.rect(widget.Left, widget.Top, widget.Width(), widget.Height());
          } else {
            libGui.this.pCanvas.beginShape();
            libGui.this.pCanvas.vertex(Right, Top);
            libGui.this.pCanvas.vertex(widget.Left, Top);
            libGui.this.pCanvas.vertex(widget.Left, widget.Top);
            libGui.this.pCanvas.vertex(widget.Right, widget.Top);
            libGui.this.pCanvas.vertex(widget.Right, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Left, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Left, Bottom);
            libGui.this.pCanvas.vertex(Right, Bottom);
            libGui.this.pCanvas.endShape(2);
          }
        } else if (widget.Right < Right) {
          if (widget.Right == Left) {
            libGui.this.pCanvas.rect(widget.Left, widget.Top, widget.Width(), widget.Height());
          } else {
            libGui.this.pCanvas.beginShape();
            libGui.this.pCanvas.vertex(Left, Top);
            libGui.this.pCanvas.vertex(widget.Right, Top);
            libGui.this.pCanvas.vertex(widget.Right, widget.Top);
            libGui.this.pCanvas.vertex(widget.Left, widget.Top);
            libGui.this.pCanvas.vertex(widget.Left, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Right, widget.Bottom);
            libGui.this.pCanvas.vertex(widget.Right, Bottom);
            libGui.this.pCanvas.vertex(Left, Bottom);
            libGui.this.pCanvas.endShape(2);
          }
        } else {
          libGui.this.pCanvas.rect(widget.Left, widget.Top, widget.Width(), widget.Height());
        }
      }
    }

    @Override
    public void remove() {
      // Owned menus and the glyph are removed first and set to null, so a repeated remove() skips
      // them.
      if (pPopupMenu != null) {
        pPopupMenu.remove();
        pPopupMenu = null;
      }
      if (pContextMenu != null) {
        pContextMenu.remove();
        pContextMenu = null;
      }
      if (pGlyph != null) {
        pGlyph.remove();
        pGlyph = null;
      }
      super.remove();
    }

    @Override
    public void show(boolean bShow) {
      // Pressed and active are cleared so a button shown again does not keep a stale look.
      setVisible(bShow);
      setPressed(false);
      setActive(false);
    }

    @Override
    public int getDynamicState() {
      // State 1 wins over all others. State 4 together with 3 is reported as 5, so holding and
      // hovering draws like state 5.
      if (getState(1)) {
        return 1;
      }
      if (getState(5)) {
        return 5;
      }
      if (getState(4)) {
        if (getState(3)) {
          return 5;
        }
        return 4;
      }
      if (getState(3)) {
        return 3;
      }
      return 0;
    }

    public int getCornerOffset() {
      // Example: a corner radius of 8 keeps caption and glyph 4 pixels from the edge.
      return getBackgroundCornerRadius() / 2;
    }

    public void drawBackground() {
      if (pBackground != null) {
        pBackground.draw(this, getDynamicState());
      }
    }

    public void drawGlyph() {
      if (pGlyph != null) {
        int cornerOffset = getCornerOffset();
        int iX;
        if (pGlyphPos.alignX() == 39) {
          iX = Right - cornerOffset;
        } else if (pGlyphPos.alignX() == 3) {
          iX = (Left + Right) / 2;
        } else {
          iX = Left + cornerOffset;
        }
        int iY;
        if (pGlyphPos.alignY() == 102) {
          iY = Bottom - cornerOffset - 1;
        } else if (pGlyphPos.alignY() == 3) {
          iY = (Top + Bottom) / 2 - 1;
        } else {
          iY = Top + cornerOffset + 1;
        }
        // The glyph drops by the same amount as the caption, so both move together.
        if (isPressed() || isChecked()) {
          iY += iCaptionPressedY;
        }
        pGlyph.draw(getDynamicState(), iX + pGlyphPos.offsetX(), iY + pGlyphPos.offsetY(), pGlyphPos.alignX(),
            pGlyphPos.alignY());
      }
    }

    public void drawCaption() {
      if (sCaption.length() > 0) {
        int dynamicState = getDynamicState();
        int cornerOffset = getCornerOffset();
        int captionColor = getCaptionColor(dynamicState);
        int iY;
        if (pCaptionPos.alignY() == 102) {
          iY = Bottom - cornerOffset;
        } else if (pCaptionPos.alignY() == 3) {
          iY = (Top + Bottom) / 2;
        } else {
          iY = Top + cornerOffset + 1;
        }
        int iX;
        if (pCaptionPos.alignX() == 39) {
          iX = Right - cornerOffset;
        } else if (pCaptionPos.alignX() == 3) {
          iX = (Left + Right) / 2;
        } else {
          iX = Left + cornerOffset;
        }
        // make room for a glyph on the same line
        if (pGlyph != null) {
          // The caption moves aside only when the glyph shares its vertical alignment. The glyph's
          // x offset is added whenever a glyph exists.
          if (pGlyphPos.alignY() == pCaptionPos.alignY()) {
            if (pGlyphPos.alignX() == 39) {
              iX -= pGlyph.Width() + 1;
            } else if (pCaptionPos.alignX() == 37) {
              iX += pGlyph.Width() + 1;
            } else {
              iX += pGlyph.Width() / 2 + 1;
            }
          }
          iX += pGlyphPos.offsetX();
        }
        // drop-down arrow and separator line for buttons with a popup menu
        if (pPopupMenu != null) {
          // With an inset of 5 the arrow spans Right-9 to Right-5, and the separator sits at
          // Right-15.
          int iArrowInset = 5;
          // These fill/stroke changes stay inside the pushStyle()/popStyle() pair in draw().
          libGui.this.pCanvas.fill(captionColor);
          libGui.this.pCanvas.stroke(captionColor);
          libGui.this.pCanvas.beginShape();
          int iArrowY = (Top + Bottom) / 2 + pCaptionPos.offsetY();
          if (isPressed() || isChecked()) {
            iArrowY += iCaptionPressedY;
          }
          libGui.this.pCanvas.vertex(Right - iArrowInset - 4, iArrowY - 4);
          libGui.this.pCanvas.vertex(Right - iArrowInset - 2, iArrowY + 2);
          libGui.this.pCanvas.vertex(Right - iArrowInset, iArrowY - 4);
          libGui.this.pCanvas.endShape(2);
          if (pGlyphPos.alignX() == 39 || pCaptionPos.alignX() == 3) {
            iX -= iArrowInset / 2;
          }
          int iSeparatorX = Right - 3 * iArrowInset;
          libGui.this.pCanvas.stroke(libGui.this.DefaultColours.BorderDisabled);
          libGui.this.pCanvas.line(iSeparatorX, Top + 2, iSeparatorX, Bottom - 2);
        }
        if (isPressed() || isChecked()) {
          iY += iCaptionPressedY;
        }
        libGui.this.pTextNormal.setColor(getCaptionColor(dynamicState));
        libGui.this.pTextNormal.alignText(sCaption, iX + pCaptionPos.offsetX(), iY + pCaptionPos.offsetY(),
            pCaptionPos.alignX(), pCaptionPos.alignY());
      }
    }

    @Override
    public void draw() {
      libGui.this.pCanvas.pushStyle();
      drawBackground();
      drawCaption();
      // The glyph is drawn last, so it lies over the caption where they overlap.
      drawGlyph();
      libGui.this.pCanvas.popStyle();
    }

    @Override
    public boolean handlePointerEvent() {
      boolean handled = false;
      switch (libGui.this.pUserEvent.iPointerEvent) {
        case 501: // pressed
          // Only the left button (PConstants LEFT, 37) shows the press, but the event is still
          // taken.
          if (libGui.this.pUserEvent.getButton() == 37) {
            setPressed(true);
            libGui.this.redraw(0);
          }
          handled = true;
          break;
        case 502: // released
          // A release acts only while the button is active. It is reported as handled whatever the
          // button.
          if (libGui.this.pUserEvent.getButton() == 37 && isActive()) {
            setPressed(false);
            // Toggling comes before the popup or the callback, so the handler sees the new checked
            // state. The callback fires only when no popup menu opened.
            if (isAutoToggle()) {
              setChecked(!isChecked());
            }
            if (!invokePopupMenu()) {
              libGui.this.callbackEventHandler(this, 500);
            }
            libGui.this.redraw(0);
          } else if (libGui.this.pUserEvent.getButton() == 39 && isActive()) {
            invokeContextMenu();
          }
          handled = true;
          break;
        case 504: // entered
        // Enter and exit only repaint and return false.
        case 505: // exited
          libGui.this.redraw(0);
          break;
        case 506: // dragged
          // The pressed look follows the pointer while dragging, so leaving the button shows it
          // released.
          if (libGui.this.pUserEvent.getButton() == 37 && isPressed() != mouseOver()) {
            setPressed(mouseOver());
            libGui.this.redraw(0);
          }
          break;
        default:
          break;
      }
      return handled;
    }

    @Override
    public boolean handleKeyEvent() {
      boolean handled = false;
      // Focus gained (1004) or lost (1005) only sets the active flag. All other key handling
      // happens on key press (401).
      if (libGui.this.pUserEvent.iKeyEvent != 1005 && libGui.this.pUserEvent.iKeyEvent != 1004) {
        if (libGui.this.pUserEvent.iKeyEvent == 401) {
          switch (libGui.this.pUserEvent.iKeyCode) {
            // Tab is consumed here without any action.
            case 9: // tab
              handled = true;
              break;
            case 10: // enter
            case 32: // space
              // Enter and space behave like a left click. A repaint is requested only when the
              // checked state changed.
              if (isAutoToggle()) {
                setChecked(!isChecked());
              }
              if (!invokePopupMenu()) {
                libGui.this.callbackEventHandler(this, 500);
              }
              if (isAutoToggle()) {
                libGui.this.redraw(0);
              }
              handled = true;
              break;
            case 40: // cursor down
              // Cursor down is consumed only when a popup menu exists to open.
              if (invokePopupMenu()) {
                handled = true;
              }
              break;
            default:
              break;
          }
        }
      } else {
        // focus gained or lost
        setActive(libGui.this.pUserEvent.iKeyEvent == 1004);
        handled = true;
        libGui.this.redraw(0);
      }
      return handled;
    }

    @Override
    public boolean handleFocus() {
      libGui.this.setFocus(this);
      return true;
    }
  }
}
