import java.awt.event.KeyEvent;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PGraphics;

public class libGui implements PConstants
{

  /**========================================================================================
   * ------- class GEventManager ------
   * Setter/getter class which provides a warehouse for events
   * relating to mouse & key activity.
   * 
   */
  public class GEventManager
  {
    /*
     * @ FIELDS: Mouse pointer
     */
    public int iPointerEvent = -1;
    public int iPointerDownX = -1;
    public int iPointerDownY = -1;
    public int iPointerUpX = -1;
    public int iPointerUpY = -1;
    protected int iPointerButton = -1; // Last pointer button used
    protected boolean bPointerPressed = false;

    public int getButton()
    {
      return iPointerButton;
    }

    public boolean isButtonPressed()
    {
      return bPointerPressed;
    }

    /**
     * Only the most recent button is kept, so this is true only for the button of the latest
     * press.
     */
    public boolean isButtonPressed(int button)
    {
      if (button == iPointerButton)
        return bPointerPressed;

      return false;
    }

    public float fScrollDelta = 0;

    /*
     * @ FIELDS: Keyboard
     */
    public int iKeyEvent = -1;
    public int iKeyCode = -1;
    public boolean bModifierShift = false;
    public boolean bModifierControl = false;
    public boolean bModifierAlt = false;

    public GEventManager()
    {
      setPointerEvent(-1, -1);
    }

    /*
     * @ Method: setPointerEvent
     * 
     * Param: 1: pointer event id (-1 resets all pointer state)
     * Param: 2: pointer button id
     */
    public void setPointerEvent(int pointerEvent, int buttonID)
    {
      iPointerEvent = pointerEvent;
      switch (pointerEvent)
      {
        // -1 clears coordinates, button, scroll, pointer capture and keyboard focus. Clearing
        // focus sends focus-lost to the focused widget through pUserEvent. When nothing has focus,
        // setFocus(null) returns at once.
        case -1:
          fScrollDelta = 0;
          iPointerEvent = -1;
          iPointerButton = -1;
          iPointerDownX = -1;
          iPointerDownY = -1;
          iPointerUpX = -1;
          iPointerUpY = -1;
          setCapture(null); // Cancel pointer capture
          setFocus(null); // Cancel keyboard focus
          break;

        case 501:
          iPointerDownX = pApplet.mouseX; // Save co-ordx of press
          iPointerDownY = pApplet.mouseY; // Save co-ordy of press
          // The button is recorded only on press. Release leaves it set, so handlers can still
          // read which button went up.
          iPointerButton = buttonID;
          bPointerPressed = true;
          break;

        case 502:
          iPointerUpX = pApplet.mouseX; // Save co-ordx of release
          iPointerUpY = pApplet.mouseY; // Save co-ordy of release
          bPointerPressed = false;
          break;

        default:
          break;
      }
    }

    /*
     * @ Method: wasMouseDragged
     * 
     * Return: bool if true, mouse moved after being pressed.
     */
    public boolean wasMouseDragged()
    {
      // Movement of more than one pixel on either axis counts as a drag. Down (10,10) and up
      // (12,10) is a drag; up (11,11) is not. The up fields keep the previous release until the
      // next one, so the result means something only after a release (502).
      if (PApplet.abs(iPointerUpX - iPointerDownX) > 1) // Calculate distance moved in X
        return true;

      if (PApplet.abs(iPointerUpY - iPointerDownY) > 1) // Calculate distance moved in Y
        return true;

      return false;
    }

  }

  /**========================================================================================
   *  Method: snapTo
   *
   * Snaps a value to the nearest multiple of step supplied
   *
   * @param value     The value to snap
   * @param step      The number the value should align with
   * @return float    The value
   */
  static public float snapTo(float value, float step)
  {
    // A step at or below about 1e-12, including zero and negatives, returns the value unsnapped
    // and avoids division by zero.
    if (step < 0.000000000001)
      return value;

    // The int cast truncates toward zero, so negative values subtract half a step instead of
    // adding it, rounding symmetrically. With step 5: 7 gives 9.5/5 = 1.9, then 1, then 5. 8 gives
    // 2.1, then 10. -7 gives -9.5/5 = -1.9, then -1, then -5. -2 takes the other branch and gives
    // 0.
    if (value < -(step / 2.0f))
      return ((int) (((value - step / 2.0f) / step))) * step;
    else
      return ((int) (((value + step / 2.0f) / step))) * step;
  }

  /**========================================================================================
   *    TEST functions
   */
  static public boolean isEventMouseClickOrRelease(int pointerEvent)
  {
    if ((pointerEvent == 500)  ||  (pointerEvent == 501))
      return true;

    return false;
  }

  static public boolean isEventMouseEnterOrExit(int pointerEvent)
  {
    if ((pointerEvent == 504)  ||  (pointerEvent == 505))
      return true;

    return false;
  }

  static public boolean isEventMousePressOrDrag(int pointerEvent)
  {
    if ((pointerEvent == 501)  ||  (pointerEvent == 506))
      return true;

    return false;
  }

  static public boolean isEventEnterOrReturnKey(int keyEvent, int keyCode)
  {
    // Only key presses (401) match. Codes 10 and 13 are line feed and carriage return.
    if (keyEvent == 401)
      if ((keyCode == 10)  ||  (keyCode == 13))
        return true;

    return false;
  }

  public boolean isModifierKeyPressed(int iKeyCode)
  {
    // This reports the modifier state recorded at the last key press or release, not the live
    // keyboard.
    if (iKeyCode == KeyEvent.VK_SHIFT)
      return pUserEvent.bModifierShift;

    if (iKeyCode == KeyEvent.VK_CONTROL)
      return pUserEvent.bModifierControl;

    if (iKeyCode == KeyEvent.VK_ALT)
      return pUserEvent.bModifierAlt;

    return false;
  }

  /** ===============================================================================================
   * ---------- GUI functions and registered callback methods -----------
   *
   */
  protected GWidget pModalMenu = null; // Pointer to selected modal menu
  protected GWidget pModalPanel = null; // Pointer to selected modal panel
  protected PGraphics pModalBkgndImage = null;  // Storage Image of modal background
  protected boolean bModalCapture = false;
  protected boolean bModal = false; // True if an modal panel is active
  protected int     iModalAction = 0;
  protected GEventManager pUserEvent = null;
  protected GWidget pPointerCaptureWidget = null;

  protected GWidget pLastKeyboardFocusWidget = null;
  protected GWidget pKeyboardFocusWidget = null;

  protected GToolTip pUserToolTip = null;
  protected int iUniqueWidgetIdCounter = 1000;
  protected boolean bRedrawRequired = true;  // True if background image needs re-drawing
  protected int iRedrawFrameCounter = 0;  // Number of processing frames before redrawN will be switched off (zero=off)

  public GWidgetContainer WidgetList = null; // List of all widows containing all GWidgets associated with GUI
  public InterfaceColours DefaultColours = new InterfaceColours();

  public GBitmapText pTextNormal = new GBitmapText(); // Default bitmap object used for all rendering of text

  public boolean bShadowsEnabled = true;

  protected PApplet pApplet=null;

  // Reference to top of drawable hierarchy provides a central reference point for all GUI components
  protected PGraphics pCanvas=null; // Pointer to PGraphics2D (base canvas for drawing)

  protected int iCanvasType = 0; // See canvas type in callbacks

  // Run-time debugging checks:
  protected boolean bFrameCounterEnabled = false;

  // When enabled the interface is redrawn every frame
  protected boolean bFancyEffectsEnabled = true;

  /* ---------------------------------------------------------------------------------------------
   * @ Method: drawEmbossedRect
   * 
   * Draw the Embossed boarder frame.
   *
   * @param1: x            - Starting horiz position of drawing
   * @param2: y            - Starting vertical position of drawing
   * @param3: w            - Width of drawing
   * @param4: h            - Vertical height of drawing
   * @param5: fillColour   - Fill colour (0 keeps current fill)
   * @param6: bIsDepressed - If true, edges are drawn as lowered instead of raised
   */
  public void drawEmbossedRect(int x, int y, int w, int h, int fillColour, boolean bIsDepressed)
  {
    pCanvas.pushStyle();
    pCanvas.noStroke();
    // A colour of 0 means keep the current one, so fully transparent black cannot be requested.
    if (fillColour != 0)
      pCanvas.fill(fillColour);

    // The fill moves one pixel right and shrinks one pixel on each axis. x stays shifted for the
    // edge lines. The raised and lowered colours swap between the two branches.
    pCanvas.rect(++x, y, w - 1, h - 1);
    if (bIsDepressed)
    {
      --w;
      --h;
      pCanvas.stroke(DefaultColours.ColorLowered);
      pCanvas.line(x, y, x, y + h); // Left-hand side
      pCanvas.line(x, y, x + w, y); // Top edge

      pCanvas.stroke(DefaultColours.ColorRaised);
      pCanvas.line(x + w, y, x + w, y + h); // Right-hand side
      pCanvas.line(x, y + h, x + w, y + h); // Bottom edge
    }
    else
    {
      pCanvas.stroke(DefaultColours.ColorRaised);
      pCanvas.line(x, y, x, y + h); // Left-hand side
      pCanvas.line(x, y, x + w, y); // Top edge

      pCanvas.stroke(DefaultColours.ColorLowered);
      pCanvas.line(x + w, y, x + w, y + h); // Right-hand side
      pCanvas.line(x, y + h, x + w, y + h); // Bottom edge
    }
    pCanvas.popStyle();
  }

  /* ---------------------------------------------------------------------------------------------
   * @ Method: drawShadowRect
   * 
   * Draw the boarder frame with basic shadow effect.
   *
   * @param1: x            - Starting horiz position of drawing
   * @param2: y            - Starting vertical position of drawing
   * @param3: w            - Width of drawing
   * @param4: h            - Vertical height of drawing
   * @param5: fillColour   - Fill colour (0 keeps current fill)
   * @param6: strokeColour - Stroke colour (0 keeps current stroke)
   * @param7: depth        - Shadow depth; > 1 draws a drop shadow, < 0 draws a faded inner shadow
   */
  public void drawShadowRect(int x, int y, int w, int h, int fillColour, int strokeColour, int depth)
  {
    pCanvas.pushStyle();
    pCanvas.strokeWeight(1.f);

    // Draw shadow outline first
    if (depth > 1)
    {
      // For the drop shadow, copies are drawn every 2 pixels from 0 up to below depth. Depth 5
      // draws offsets 0, 2 and 4. The base box drawn afterwards covers all but the lower-right
      // edge. Depth 0 or 1 draws no shadow.
      pCanvas.pushStyle();
      pCanvas.noStroke();
      pCanvas.fill(DefaultColours.ColorShadow);
      for (int s = 0; s < depth; s += 2)
        pCanvas.rect(x + s, y + s, w, h);

      pCanvas.popStyle();
    }

    // Draw base box
    if (fillColour != 0)
      pCanvas.fill(fillColour);

    if (strokeColour != 0)
      pCanvas.stroke(strokeColour);

    pCanvas.rect(x, y, w, h);
    if (depth < 0)  // Fade shadow effect if negative depth provided
    {
      int x2 = x + w;
      int y2 = y + h;

      pCanvas.noFill();
      depth = -depth;
      // Each inset L runs from bottom-left up and across to top-right, fading down from alpha 96.
      // Depth -4 gives steps of 24 and alphas 96, 72, 48 and 24.
      float fAlphaStep = 96.0f / depth;
      for (int i = 0; i < depth; i++)
      {
        int ix = x + i;
        int iy = y + i;
        pCanvas.beginShape();
        pCanvas.stroke(transparentColor(DefaultColours.ColorShadow, 96 - (int) (i * fAlphaStep)));
        pCanvas.vertex(ix, y2 - 1);
        pCanvas.vertex(ix, iy);
        pCanvas.vertex(x2, iy);
        pCanvas.endShape();
      }
    }
    pCanvas.popStyle();
  }

  /* ---------------------------------------------------------------------------------------------
   * @ Method: drawRoundRectAsShape
   * 
   * Draws a rectangle with rounded corners by constructing using lines
   *
   * @param radius  - Radius of rounded edge
   * @param left    - Horizontal offset of the left edge of the rectangle
   * @param top     - Vertical offset of the top edge of the rectangle
   * @param right   - Horizontal offset of right edge
   * @param bottom  - Vertical offset of bottom edge
   */
  public void drawRoundRectAsShape(int radius, int left, int top, int right, int bottom)
  {
    // Radius is clamped to half the width only. A short height is handled below by extending
    // bottom.
    if (right - left < 2 * radius)
      radius = (right - left) / 2;

    // A radius below 1 gives a plain rect. Radii 1 to 4 give a chamfered octagon, and 5 and up use
    // the table.
    if (radius < 1)
      pCanvas.rect(left, top, right - left, bottom - top);
    else if (radius < 5)
    {
      pCanvas.beginShape();
      pCanvas.vertex(left, top + radius);
      pCanvas.vertex(left + radius, top);
      pCanvas.vertex(right - radius - 1, top);
      pCanvas.vertex(right, top + radius + 1);
      pCanvas.vertex(right, bottom - radius - 1);
      pCanvas.vertex(right - radius - 1, bottom);
      pCanvas.vertex(left + radius, bottom);
      pCanvas.vertex(left, bottom - radius);
      pCanvas.endShape(PConstants.CLOSE);
    }
    else if (radius >= 5)
    {
      int min = 2;

      // Quarter-circle unit offsets as (cos, sin) pairs, 7 points
      float[] table =
      {
        1.00000000f, 0.00000000f,
        0.96592593f, 0.25881860f,
        0.86602560f, 0.49999960f,
        0.70710710f, 0.70710650f,
        0.50000000f, 0.86602520f,
        0.25881952f, 0.96592570f,
        0.00000000f, 1.00000000f
      };

      int diameter = 2 * radius;
      if (diameter > bottom - top)
        bottom = top + diameter;

      if (diameter > right - left)
        right = left + diameter;

      // Each corner walks the table in pairs. Step 2 uses all 7 points. Step 4, at radius 5, uses
      // indices 0, 4, 8 and 12.
      if (radius < 6)
        min = 4;

      float x, y;
      pCanvas.beginShape();
      x = left + radius;
      y = top + radius;

      // Corners go top-left, top-right, bottom-right, bottom-left, each running clockwise from one
      // edge to the next. Swapping cos and sin and their signs turns the quarter for each corner.
      // Reordering the corners makes the outline cross itself.
      for (int i = 0; i <= 12; i += min)
        pCanvas.vertex(x -(table[i + 0] * radius), y - (table[i + 1] * radius));

      x = right - radius;
      y = top + radius;

      for (int i = 0; i <= 12; i += min)
        pCanvas.vertex(x +(table[i + 1] * radius), y - (table[i + 0] * radius));

      x = right - radius;
      y = bottom - radius;

      for (int i = 0; i <= 12; i += min)
        pCanvas.vertex(x + (table[i + 0] * radius), y + (table[i + 1] * radius));

      x = left + radius;
      y = bottom - radius;

      for (int i = 0; i <= 12; i += min)
        pCanvas.vertex(x -(table[i + 1] * radius), y + (table[i + 0] * radius));

      pCanvas.endShape(PConstants.CLOSE);
    }
    else
    {
      pCanvas.beginShape();
      pCanvas.vertex(left, top + radius - 1);
      pCanvas.vertex(left + 1, top + 1);
      pCanvas.vertex(left + radius - 1, top);
      pCanvas.vertex(right - radius, top);
      pCanvas.vertex(right - 1, top + 1);
      pCanvas.vertex(right, top + radius);
      pCanvas.vertex(right, bottom - radius);
      pCanvas.vertex(right - 1, bottom - 1);
      pCanvas.vertex(right - radius, bottom);
      pCanvas.vertex(left + radius - 1, bottom);
      pCanvas.vertex(left + 1, bottom - 1);
      pCanvas.vertex(left, bottom - radius + 1);
      pCanvas.endShape(PConstants.CLOSE);
    }
  }

  /* ---------------------------------------------------------------------------------------------
   * @ Method: drawStyledRect
   * 
   * Draws a rectangle with different possible styles
   *
   * @param x           Horizontal coordinate of base rectangle
   * @param y           Vertical coordinate of base rectangle
   * @param w           Width of rectangle
   * @param h           Height of rectangle
   * 
   * @param fillColor   The fill color (0 keeps current fill)
   * @param strokeColor The stroke color (0 keeps current stroke)
   * @param style       The style of the rectangle - one of:
   * - 1: rounded
   * - 2: shadowed
   * - 3, 4: embossed / depressed
   * - otherwise: plain filled or outlined
   * 
   * @param thickness   Corner radius, shadow depth, depressed flag (> 0)
   *                    or line thickness (-ve for no stroke) depending on style
   */
  public void drawStyledRect(int x, int y, int w, int h, int fillColor, int strokeColor, int style, int thickness)
  {
    switch (style)
    {
      case 1:
        // Style 1 sets fill and stroke without pushStyle, so they stay set on the canvas. The
        // default style does the same, strokeWeight included.
        if (fillColor != 0)
          pCanvas.fill(fillColor);

        if (strokeColor != 0)
          pCanvas.stroke(strokeColor);

        drawRoundRectAsShape(thickness, x, y, x + w, y + h);
        break;

      case 2:
        // With shadows off, style 2 draws a raised emboss and ignores thickness and strokeColor.
        if (bShadowsEnabled)
          drawShadowRect(x, y, w, h, fillColor, strokeColor, thickness);
        else
          drawEmbossedRect(x, y, w, h, fillColor, false);

        break;

      case 3:
      case 4:
        drawEmbossedRect(x, y, w, h, fillColor, thickness > 0);
        break;

      default:
        if (thickness < 0)
        {
          pCanvas.noStroke();
        }
        else if (strokeColor != 0)
          pCanvas.stroke(strokeColor);

        if (fillColor != 0)
          pCanvas.fill(fillColor);

        if (thickness > 0)
          pCanvas.strokeWeight(thickness);

        pCanvas.rect(x, y, w, h);
        break;
    }
  }

  /*
   * @ Method: addWidget
   *
   * Adds a new widget the window
   *
   * @param widget Widget
   * @param x      x position
   * @param y      y position
   * @param width  width of widget
   * @param height height of widget
   * @return success if call was good
   */
  public int addWidget(GWidget widget, int x, int y, int w, int h)
  {
    return WidgetList.addWidget(widget, x, y, w, h);
  }

  /*
   * @ Method: clearWidgets
   *
   * Clears the widget list
   */
  public void clearWidgets()
  {
    WidgetList.remove();
  }

  /*
   * @ Method: ID Generation
   *
   * Return a unique code for identifying widgets / buttons
   */
  public int generateUniqueId()
  {
    // The first id is 1000. Each call returns the current value, then increments it.
    return iUniqueWidgetIdCounter ++;
  }

  /*
   * @ Method: startToolTip
   *
   * Start tooltip timer
   * 
   * @param1: id      - ID of widget causing the tooltip.
   * @param2: message - Tooltip line to be displayed.
   * @param2: mx, my  - Mouse click location.
   * @param3: margin  - Mouse margin (zone around button to display tooltip).
   */
  public void startToolTip(int id, String toolTipMessage, int mx, int my, int margin)
  {
    // For example, (100, 50) with margin 8 gives the zone (92, 42) to (108, 58).
    pUserToolTip.activateTimer(id, toolTipMessage, mx - margin, my - margin, mx + margin, my + margin);
  }

  /*
   * @ Method: startToolTip
   * 
   * Start tooltip timer
   *
   * @param1: id        - ID of widget causing the tooltip.
   * @param2: message   - Tooltip line to be displayed.
   * @param3: mx1, my1  - Mouse rectanlge top-left.
   * @param4: mx2, my2  - Mouse rectangle bottom right.
   */
  public void startToolTip(int id, String toolTipMessage, int mx1, int my1, int mx2, int my2)
  {
    pUserToolTip.activateTimer(id, toolTipMessage, mx1, my1, mx2, my2);
  }

  /*
   * @ Method: isToolTipVisible
   *
   * Returns true if tooltip is currently visible.
   *
   * Return - True if a tool-tip is currently visible.
   */
  public boolean isToolTipVisible()
  {
    return pUserToolTip.isVisible();
  }

  /*
   * @ Method: cancelToolTip
   *
   * Stops the tooltip timer and hides
   * any currently visible tooltip message
   */
  public void cancelToolTip()
  {
    pUserToolTip.hide();
  }

  /*
   * @ Method: hasCaptured
   * 
   * Return if the given widget has captured the pointer pointer
   * 
   * Param1: - The widget currently being tested.
   * Return: - true if given widget has pointer capture.
   * 
   */
  public boolean hasCapture(GWidget testWidget)
  {
    if (pPointerCaptureWidget == null)
      return false;

    return pPointerCaptureWidget.equals(testWidget);
  }

  /*
   * @ Method: setCapture
   * 
   * Sets a given object (panel, widget etc), which would capture
   * all pointer-up and pointer-down events up until the pointer
   * button is raised.
   * 
   * Param1: - pPointer to the class.
   * Return: - true if pointer has been switched.
   * 
   */
  public boolean setCapture(GWidget widget)
  {
    pPointerCaptureWidget = widget;
    return true;
  }

  /*
   * @ Method: hasFocus
   * 
   * Return if the given widget has captured the keyboard focus
   * 
   * Param1: - The widget currently being tested.
   * Return: - true if given widget has keyboard focus.
   * 
   */
  public boolean globalHasFocus(GWidget testWidget)
  {
    if (pKeyboardFocusWidget == null)
      return false;

    return pKeyboardFocusWidget.equals(testWidget);
  }

  /*
   * @ Method: setFocus
   * 
   * Sets a given object (panel, widget etc), identifying it
   * as the current keyboard-in-focus widget.
   * 
   * Param1: - pPointer to the class.
   * Return: - true if keyboard has been switched.
   * 
   */
  public boolean setFocus(GWidget widget)
  {
    // Setting the widget that already has focus sends no events and returns false. Otherwise the
    // old widget gets focus-lost (1005) before the field changes, and the new one gets
    // focus-gained (1004) after. Both go through pUserEvent.iKeyEvent, which is left holding the
    // last of these values.
    if (widget != pKeyboardFocusWidget)
    {
      if (pKeyboardFocusWidget != null)
      {
        pUserEvent.iKeyEvent = 1005; // Focus lost
        pKeyboardFocusWidget.handleKeyEvent();
      }
      pKeyboardFocusWidget = widget; 
      if (pKeyboardFocusWidget != null)
      {
        pUserEvent.iKeyEvent = 1004; // Focus gained
        pKeyboardFocusWidget.handleKeyEvent();
      }
      return true;
    }
    return false;
  }

  /*
   * @ Method: isModal
   *
   * Returns if panel is currently active
   */
  public boolean isModal()
  {
    // This has side effects. It clears bModal when there is no panel, and it closes a panel that
    // is no longer visible. While a background capture is pending it reports false without
    // changing bModal.
    if (pModalPanel == null)
      bModal = false;
    else if (bModalCapture)
      return false;
    else
    {
      if (pModalPanel.isVisible() == false)
        closeModal();
    }

    return bModal;
  }

  /*
   * @ Method: closeModal
   *
   * Hide currently active panel
   */
  public void closeModal()
  {
    showAsModal(null, 0);
  }

  /*
   * @ Method: showAsModal
   *
   * Shows the given panel as modal; a null panel closes the current modal panel.
   */
  public void showAsModal(GWidget panel, int action)
  {
    // This is a no-op while the last recorded key code is VK_ENTER, and that includes after an
    // Enter release. So no modal can be opened or closed during Enter handling unless iKeyCode is
    // changed first.
    if (pUserEvent.iKeyCode == KeyEvent.VK_ENTER)
      return;

    if ((panel == null) && (pModalPanel != null))
    {
      pUserToolTip.show(false); // Stop and Hide any active tooltip
      // Focus goes back before the panel is hidden, so the panel gets its focus-lost event while
      // still shown.
      setFocus(pLastKeyboardFocusWidget); // Restore previous interactive landing point

      pModalPanel.show(false);
    }

    pModalPanel = panel;
    if (pModalPanel != null) // Panel is active
    {
      if (pModalBkgndImage == null)
      {
        // This image is created once, at the canvas size when the first modal opens, and reused
        // afterwards.
        pModalBkgndImage = pApplet.createGraphics(pCanvas.width, pCanvas.height, "processing.core.PGraphics2D");
      }

      if (bModal == false)
        if (pModalBkgndImage != null)
        {
          // Setting bModalCapture makes isModal() return false, so the next draw() renders the
          // normal interface and then copies it into pModalBkgndImage. Only after
          // captureModalImage clears the flag does draw() switch to blending the cached image
          // under the panel. Capture happens only when no modal was already active, so a modal
          // that replaces another keeps the first background.
          bModalCapture = true;
          iModalAction = action;

          closeMenu(); // If any menus already active, turn off
          redraw(1);  
          // Forces re-draw of current actual panel BEFORE modal is activated.
          // Thus following will be ensure that modal is captured correctly
        }

      pUserToolTip.show(false); // Stop and Hide any active tooltip

      if (pModalPanel == null)
        pModalPanel = panel;

      // Menus and modals share this single saved slot, so opening one while the other is open
      // overwrites the focus to restore.
      pLastKeyboardFocusWidget = pKeyboardFocusWidget;
      setFocus(pModalPanel); // Transfer keyboard to first interactive landing point in panel

      pModalPanel.show(true);

      bModal = true;
    }
    else
      bModal = false;

    redraw(0); 
  }

  /*
   * @ Method: captureModalImage
   * 
   * Captures the current canvas into the modal image buffer used as background on modals.
   * 
   */
  private void captureModalImage()
  {
    if (pModalBkgndImage != null)
    {
      pModalBkgndImage.image(pCanvas, 0.0f, 0.0f);

      // Fade and grey out background on modals
      if (iModalAction > 0)
      {
        // Any positive action washes the copy with white at alpha 160 and greys it. Action 11 also
        // blurs it, after greying.
        pModalBkgndImage.fill(pApplet.color(255, 160));
        pModalBkgndImage.rect(0, 0, pCanvas.width, pCanvas.height);
        pModalBkgndImage.filter(GRAY); // Convert to greyscale
      }

      // Blur background for this modal action
      if (iModalAction == 11)
      {
        pModalBkgndImage.filter(BLUR, 0.9f); // Blurs background image
      }
    }

    // The flag is cleared even when there is no image, so draw() stops capturing either way.
    bModalCapture = false;  // ... Finished with modal image cloning
  }

  /*
   * @ Method: isMenuActive
   *
   * Returns if menu is currently active
   */
  public boolean isMenuActive()
  {
    if ((pModalMenu == null) || (pModalMenu.isVisible() == false))
      return false;

    return true;
  }

  /*
   * @ Method: closeMenu
   *
   * Hide currently active menu
   */
  public void closeMenu()
  {
    showAsMenu(null);
  }

  /*
   * @ Method: showAsMenu
   *
   * Enables the selected menu and sets it as the action menu.
   * With a null menu passed disables and turns off the current active menu.
   */
  public void showAsMenu(GWidget menu)
  {
    if ((menu == null) && (pModalMenu != null))
    {
      pUserToolTip.show(false); // Stop and Hide any active tooltip

      setCapture(null);
      setFocus(pLastKeyboardFocusWidget); // Restore previous interactive landing point

      pModalMenu.show(false);
    }

    pModalMenu = menu;
    if (pModalMenu != null) // Menu is active
    {
      pUserToolTip.show(false); // Stop and Hide any active tooltip

      pLastKeyboardFocusWidget = pKeyboardFocusWidget;
      setFocus(pModalMenu); // Transfer keyboard to first interactive landing point in popup menu

      pModalMenu.show(true);
    }

    redraw(0);
  }

  /*
   * @ Method: resetView
   * 
   * Clears nay 3d transforms and camera
   * 
   */
  protected void resetView()
  {
    // Ensure view correctly cleared
    if ((iCanvasType == 3) || (iCanvasType >= 4))
    {
      pCanvas.perspective();
      pCanvas.camera();
    }
  }

  /*
   * @ Method: draw - Render
   * 
   * Draws the user interface, or the modal panel over its cached background.
   * 
   */
  public void draw()
  {
    if (bRedrawRequired)
    {
      // With fancy effects off the flag clears itself, giving one draw per request. With them on,
      // every frame redraws.
      if (bFancyEffectsEnabled == false)
        bRedrawRequired = false; // Clear automatically

      // Canvas types 4 and up are drawn without beginDraw/endDraw.
      if (iCanvasType < 4)
        pCanvas.beginDraw();

      resetView();

      pCanvas.hint(4);
      pCanvas.hint(-5);
      pCanvas.strokeWeight(1.f);

      // isModal() can close a modal panel that was hidden elsewhere, so it must run before
      // pModalPanel is used.
      if (this.isModal() && pModalPanel.isVisible())
      {
        // Redraw cached image
        if (pModalBkgndImage != null)
          pCanvas.blend(pModalBkgndImage, 0, 0, pCanvas.width, pCanvas.height, 0, 0, pCanvas.width - 1, pCanvas.height - 1, BLEND);

        // Redraw modal over it
        if (pModalPanel != null)
          pModalPanel.draw();
      }
      else // Draw user-interface as normal
      {
        WidgetList.draw();
        callbackDrawOverlay(pCanvas);  // Optional user overlay

        if (isMenuActive())
          pModalMenu.draw();
      }

      if (bFrameCounterEnabled)
      {
        pTextNormal.setColor(DefaultColours.TextNormal);
        pTextNormal.alignText(PApplet.str(pApplet.frameCount), 4, pCanvas.height - 2, 37, 102);
      }

      // Capture the freshly drawn frame as modal background
      if (bModalCapture)
        captureModalImage();

      // The tooltip is drawn after the modal capture above, so it never lands in the cached
      // background.
      if (pUserToolTip.isVisible())
        pUserToolTip.draw();  // If definitely required

      pCanvas.hint(-4);

      if (iCanvasType < 4)
        pCanvas.endDraw();
    }

    // Stop looping once the requested redraw frame has been reached
    if ((iRedrawFrameCounter > 0) && (pApplet.frameCount >= iRedrawFrameCounter))
    {
      noLoop();
    }
  }

  /*
   * @ Method: handlePointerEvent
   * 
   * Dispatches the current pointer event.
   * 
   * Param1: - pointer event id
   * Param2: - pointer button id
   * Return: - Returns true if handled
   * 
   */
  public boolean handlePointerEvent(int pointerEvent, int buttonID)
  {
    boolean bHandled = false;

    pUserEvent.setPointerEvent(pointerEvent, buttonID);

    // An active menu captures the pointer
    if (isMenuActive()) // Check if menu active
      setCapture(pModalMenu);

    // A drag before the tooltip has appeared cancels its pending timer. A tooltip that is already
    // visible stays.
    if (pointerEvent == 506)
    {
      if (isToolTipVisible() == false)
        cancelToolTip();
    }

    // Pointer capture can be forced off elsewhere or with over-ridden pointer release message
    if (pPointerCaptureWidget != null)
    {
      if (pPointerCaptureWidget.processMouseEvent()) // Any captured widget
        bHandled = true;

      // While a widget holds capture, moves (503) and drags (506) report handled even if the
      // widget declined them, and they never reach the modal panel or the widget list.
      if ((pointerEvent == 503) || (pointerEvent == 506))
        return true;
    }
    else
    {
      // Priority to any modal panel present
      if (isModal())
      {
        if (pModalPanel.processMouseEvent()) // Allow active panel to handle event
          bHandled = true;

        if ((pointerEvent == 503) || (pointerEvent == 506))
          return true;
      }
      else  // Handle mouse-move or pointer click when no modal menu or pointer locked onto existing widget
        bHandled = WidgetList.processMouseEvent();  // Process event through container
    }

    // The button and the capture are cleared only after dispatch, so the captured widget still
    // sees the release and which button it came from. While a menu is active it takes capture back
    // on the next event.
    if (pointerEvent == 502) // ... release pointer capture
    {
      pUserEvent.iPointerButton = -1;

      // Force capture off
      setCapture(null);
    }

    return bHandled;
  }

  /*
   * @ Method: handleUserScroll
   * 
   * Dispatches a scroll event.
   * 
   * Param1: - AWT mouse scroll amount
   * Return: - Returns true if handled
   * 
   */
  public boolean handleUserScroll(int rotations)
  {
    boolean bHandled = false;

    // Scroll is written straight into the fields instead of through setPointerEvent, so the press
    // and release coordinates are left alone.
    pUserEvent.iPointerEvent = 507;
    pUserEvent.fScrollDelta = rotations;

    // Priority to scroll on input widget wanting to use it
    if (pKeyboardFocusWidget != null)
    {
      // The focused widget gets scroll first, ahead of any modal panel or menu.
      if (pKeyboardFocusWidget.handlePointerEvent())
        bHandled = true;
    }
    // Priority to any modal panel present
    else if (this.isModal())
    {
      if (pModalPanel.processMouseEvent()) // Allow active panel to handle event
        bHandled = true;
    }
    // Forward mouse event to any active menu
    else if (isMenuActive())
    {
      if (pModalMenu.processMouseEvent())
        bHandled = true;
    }
    else
      bHandled = WidgetList.processMouseEvent();  // Default pointer event forward event to window list

    return bHandled;
  }

  /*
   * @ Method: handleKeyReleasedEvent
   * 
   * Records the current key release event.
   * 
   * Param1: - Integer representation of key code
   * 
   */
  public boolean handleKeyReleasedEvent(int keycode, boolean bModifierShift, boolean bModifierControl, boolean bModifierAlt)
  {
    pUserEvent.iKeyCode = keycode; 
    // The release is recorded for later reads but never dispatched, and the method always returns
    // false.
    pUserEvent.iKeyEvent = 402;
    pUserEvent.bModifierControl = bModifierControl;
    pUserEvent.bModifierShift = bModifierShift;
    pUserEvent.bModifierAlt = bModifierAlt;

    return false; // Key not handled
  }

  /*
   * @ Method: handleKeyPressedEvent
   * 
   * Dispatches the current key press event.
   * 
   * Param1: - Integer representation of key code
   * Return: - Returns true if handled
   */
  public boolean handleKeyPressedEvent(int keycode, boolean bModifierShift, boolean bModifierControl, boolean bModifierAlt)
  {
    boolean bHandled = false;
    KeyEvent keyEvent = pApplet.keyEvent;

    // Remap ESCAPE key to CANCEL
    if (keyEvent.getKeyCode() == 27)
    {
      keyEvent.setKeyChar((char)3);
      keyEvent.setKeyCode(3);
    }
    
    pUserEvent.iKeyCode = keycode;
    pUserEvent.iKeyEvent = 401;
    pUserEvent.bModifierControl = bModifierControl;
    pUserEvent.bModifierShift = bModifierShift;
    pUserEvent.bModifierAlt = bModifierAlt;

    // This tests the keycode argument, not the remapped KeyEvent. Cancel closes a menu before a
    // modal. With neither open, focus is cleared and the key still counts as unhandled, so the
    // callback sees it.
    if (pUserEvent.iKeyCode == KeyEvent.VK_CANCEL)
    {
      if (isMenuActive()) // Menu... no matter if modal or not
      {
        bHandled = true;
        closeMenu();
      }
      else if (isModal()) // Some random modal without OK or Abort
      {
        bHandled = true;
        closeModal();
      }
      else // Otherwise clear keyboard focus
      {
        setFocus(null);
      }
    }
    else
    {
      // TAB keys handled outside of individual system
      if (pUserEvent.iKeyCode == KeyEvent.VK_TAB)
      {
        // Modal panel gets the key first, otherwise move focus through the widget list
        if (!isModal() || !pModalPanel.handleKeyEvent())
          bHandled = WidgetList.processKeyEvent();

        // Returning here skips callbackKeyboardHandler and ignoreEscapeKey for TAB. A modal panel
        // sees TAB first. If the panel declines it, the widget list moves focus even while the
        // modal is up.
        return bHandled; // Always return here for TAB key processing
      }

      if (isModal() && isEventEnterOrReturnKey(pUserEvent.iKeyEvent, pUserEvent.iKeyCode))
      {
        // Enter on a modal is passed to the panel as code 30 for its default action. The code is
        // then set to 0, not back to Enter, because showAsModal ignores every call while iKeyCode
        // is VK_ENTER, and closeModal below would otherwise do nothing. The panel closes whether
        // or not it handled the key. An unhandled Enter reaches callbackKeyboardHandler as 0.
        pUserEvent.iKeyCode = 30; // Reserved code for default dialog action
        if (pModalPanel.handleKeyEvent())
          bHandled = true;

        pUserEvent.iKeyCode = 0;
        closeModal(); // If ENTER-KEY pressed on active panel, close it
      }
      else if (pKeyboardFocusWidget != null)
      {
        if (pKeyboardFocusWidget.handleKeyEvent())
          bHandled = true;
      }
      else if (this.isModal()) // Priority to forwarding input to any active panel
      {
        // Any key the modal panel receives here counts as handled, whatever the panel returns.
        pModalPanel.handleKeyEvent();
        bHandled = true;
      }
    }

    if (bHandled == false)
      bHandled = callbackKeyboardHandler(pUserEvent.iKeyCode);

    ignoreEscapeKey();

    return bHandled;
  }

  /*
   * @ Method: globalKeyEvent
   * 
   * Simulate the test for a global key pressed event (so widget's
   * in current GUI can handle a global system key reservation)
   * Param1: - Key event id
   * Param2: - System keycode
   * Return: - Returns true if handled
   */
  public boolean globalKeyEvent(int keyEvent, int keyCode)
  {
    // Only the key event and code are saved and restored; the modifier flags are not. Dispatch
    // goes straight to the widget list, bypassing focus and modal routing.
    int iKeyCodePrev = pUserEvent.iKeyCode; // Save current settings
    int iKeyEventPrev = pUserEvent.iKeyEvent;

    pUserEvent.iKeyEvent = keyEvent;
    pUserEvent.iKeyCode = keyCode;
    boolean bHandled = WidgetList.processKeyEvent();
    pUserEvent.iKeyEvent = iKeyEventPrev;
    pUserEvent.iKeyCode = iKeyCodePrev; // Restore original settings

    return bHandled;
  }

  /*============================================================================
   * Class Wizards configuration and global settings
   *
   */

  protected static PFont pActiveFont = null;

  /**
   * Processing quits the sketch when key is Escape after a key press. Rewriting key and keyCode to
   * VK_CANCEL stops that.
   */
  protected void ignoreEscapeKey()
  {
    if (pApplet.keyCode == KeyEvent.VK_ESCAPE)
      pApplet.keyCode = KeyEvent.VK_CANCEL;

    if (pApplet.key == 27)
      pApplet.key = (char) KeyEvent.VK_CANCEL;
  }
}
