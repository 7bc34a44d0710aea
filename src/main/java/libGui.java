import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;

/**
 * The libGui Processing library.  This library lets you simply draw
 * 2-D interfaces (pull down menus, textboxes, etc.) on to a canvas
 * within a Processing sketch.
 */
public class libGui implements PConstants {

	//special redraw() value: redraw immediately without resuming the loop
	public static final int REDRAW_NOW = -99;

	/*
	 * Standard colour definitions
	 */
	public static final int COLOR_Ignore = 0; //use the default colour
	public static final int COLOR_None = 1;



	/*
	 * KeyboardEvent constants
	 */
	public static final int EVENT_KEY_CANCEL     = 3;
	/**
	 * These values match the java.awt.event.KeyEvent VK_ codes, except RETURN, which is the
	 * carriage-return character 13.
	 */
	public static final int EVENT_KEY_TAB        = 9;
	public static final int EVENT_KEY_ENTER      = 10;
	public static final int EVENT_KEY_RETURN     = 13;
	public static final int EVENT_KEY_ALT        = 18;
	public static final int EVENT_KEY_CONTROL    = 17;
	public static final int EVENT_KEY_SHIFT      = 16;
	public static final int EVENT_KEY_ESCAPE     = 27;
	public static final int EVENT_KEY_ACCEPT     = 30;
	public static final int EVENT_KEY_MODECHANGE = 31;
	public static final int EVENT_KEY_SPACE      = 32;
	public static final int EVENT_KEY_PAGE_UP    = 33;
	public static final int EVENT_KEY_PAGE_DOWN  = 34;


	/**
	 * Same numbers as java.awt.event.KeyEvent.KEY_PRESSED and KEY_RELEASED.
	 */
	public static final int EVENT_KEY_PRESSED  = 401;
	public static final int EVENT_KEY_RELEASED = 402;

	/*
	 * MouseEvent constants
	 */
	public static final int EVENT_MOUSE_CLICKED  = 500;
	/**
	 * These values and EVENT_MOUSE_CLICKED share the java.awt.event.MouseEvent ids, with 507 being
	 * MOUSE_WHEEL.
	 */
	public static final int EVENT_MOUSE_PRESSED  = 501;
	public static final int EVENT_MOUSE_RELEASED = 502;
	public static final int EVENT_MOUSE_MOVED    = 503;
	public static final int EVENT_MOUSE_ENTERED  = 504;
	public static final int EVENT_MOUSE_EXITED   = 505;
	public static final int EVENT_MOUSE_DRAGGED  = 506;
	public static final int EVENT_SCROLL         = 507;

	/*
	 * FocusEvent constants
	 */
	public static final int EVENT_FOCUS_GAINED = 1004;
	public static final int EVENT_FOCUS_LOST   = 1005;


	public static final int RECTSTYLE_Flat   = 0;
	public static final int RECTSTYLE_Rounded = 1;
	public static final int RECTSTYLE_Shadow  = 2;
	public static final int RECTSTYLE_Button  = 3;
	public static final int RECTSTYLE_Raised  = 4;

	public static final int LISTITEM_Normal    = 0;
	public static final int LISTITEM_Separator = 1;
	public static final int LISTITEM_Title     = 2;


	/*
	 * Default alignment definitions for automatic alignment of images within a MenuItem
	 */
	public static final int JUSTIFIED = 99;

	/*
	 * Optional image definitions for use only with MenuItem
	 */
	public static final int IMAGE_As_Glyph       = 0;
	public static final int IMAGE_Stretch_All    = 1;
	public static final int IMAGE_Stretch_Width  = 2;
	public static final int IMAGE_Stretch_Left   = 3;
	public static final int IMAGE_Stretch_Center = 4;
	public static final int IMAGE_Stretch_Right  = 5;

	/*
	 * Standard glyph definitions for checkboxes, toggle buttons and menu items
	 */
	public static final int GLYPH_Radio    = 0;
	public static final int GLYPH_CheckBox = 1;
	public static final int GLYPH_TickBox  = 2;
	public static final int GLYPH_Tick     = 3;
	public static final int GLYPH_Slider   = 4;

	public static final int GLYPH_Options   = 10;
	public static final int GLYPH_Display   = 11;

	public static final int GLYPH_ViewShade    = 12;
	public static final int GLYPH_ViewColors   = 13;
	public static final int GLYPH_Solar        = 14;
	public static final int GLYPH_SelectObj    = 15;
	public static final int GLYPH_SelectAll    = 16;

	public static final int GLYPH_ViewPersp = 17;
	public static final int GLYPH_ViewOrtho = 18;
	public static final int GLYPH_ViewPlan  = 19;
	public static final int GLYPH_ViewFront = 20;
	public static final int GLYPH_ViewRight = 21;
	public static final int GLYPH_ViewLeft  = 22;
	public static final int GLYPH_ViewRear  = 23;
	public static final int GLYPH_LookDown  = 24;
	public static final int GLYPH_Fit       = 25;
	public static final int GLYPH_Play      = 26;


	public static final int STATUS_Normal      =   0;
	public static final int STATUS_Disabled    =   1;
	public static final int STATUS_Hidden      =   2;
	public static final int STATUS_Active      =   3;
	public static final int STATUS_Checked     =   4;
	public static final int STATUS_Pressed     =   5;
	public static final int STATUS_ToolTipActive = 6;
	public static final int STATUS_AutoToggle  =   7;

	/**
	 * One more than the highest status value, STATUS_AutoToggle (7).
	 */
	public static final int STATUS_MAX_FLAGS = 8;

	public static final int CANVAS_NULL    = 0;
	public static final int CANVAS_P2D     = 1;
	public static final int CANVAS_JAVA2D  = 2;
	public static final int CANVAS_P3D     = 3;
	public static final int CANVAS_OPENGL  = 4;
	public static final int CANVAS_OPENGL2 = 5;
	public static final int CANVAS_OTHER   = 6;




	/*
	 * Internal interface colours
	 *
	 * Colours are 32-bit values in the format 0xAARRGGBB where AA is alpha,
	 * RR is red, GG is green and BB is blue.
	 */
	public class InterfaceColours
	{
		public int TextNormal   = 0xFF444444;
		public int TextActive   = 0xFF010101; //top-level rollover colour
		public int TextDisabled = 0x99999999;
		/**
		 * This copies TextActive's value when the object is built, so assigning TextActive later
		 * does not change TextPressed.
		 */
		public int TextPressed  = TextActive;
		public int TextHilite   = 0xFF0000FF;
		public int Background   = 0xFFFFFFFF;
		public int BkgndNormal  = 0x88FFFFFF;
		public int BkgndActive  = 0xEEFFFFFF; //top-level rollover colour
		public int BkgndDisabled= 0x88DDDDDD;
		public int BkgndPressed = 0xFFD7F3FF;
		public int BkgndChecked = 0xAAD7F3FF;
		public int BkgndTextBox = 0xFFEEEEEE; //input textboxes
		public int BorderNormal = 0xAA999999;
		public int BorderActive = 0xFF999999;
		public int BorderDisabled=0x88999999;
		public int BorderPressed= 0xFF006699;
		public int ColorRaised  = 0x88FFFFFF; //colours for shaded buttons
		public int ColorLowered = 0xAA000000;
		public int ColorShadow  = 0x22010101;
		public int ColorClear   = 0x00FFFFFF; //completely transparent version of white

		private int makeTransparent(int colour, int alpha)
						{ return pApplet.color(pApplet.red(colour), pApplet.green(colour), pApplet.blue(colour), alpha); }

		/**
		 * returns the default background colour for the value of status
		 *
		 * @param status
		 * @return
		 */
		public int getBackgroundColor(int status)
		{
			switch (status)
			{
				case STATUS_Disabled: return BkgndDisabled;
				case STATUS_Active  : return BkgndActive;
				case STATUS_Checked : return BkgndChecked;
				case STATUS_Pressed : return BkgndPressed;
				case STATUS_Normal  :
				default: return BkgndNormal;
			}
		}

		/**
		 * returns the background derived from associatedColor if one is set (ie. not COLOR_Ignore),
		 * otherwise the default colour for the value of status
		 *
		 * @param status
		 * @param associatedColor
		 * @return
		 */
		public int getBackgroundColor(int status, int associatedColor)
		{
			// COLOR_Ignore is 0, so fully transparent black cannot be passed as an associated
			// colour; it always falls back to the status default.
			if (associatedColor == COLOR_Ignore) return getBackgroundColor(status);
			switch (status)
			{
				// Only the alpha is replaced and the associated colour's own alpha is discarded:
				// opaque red at Normal becomes red with alpha 128. Active and Pressed return the
				// colour unchanged.
				case STATUS_Disabled: return makeTransparent(associatedColor, 64);
				case STATUS_Checked : return makeTransparent(associatedColor, 192);
				case STATUS_Active  :
				case STATUS_Pressed : return associatedColor;
				case STATUS_Normal  :
				default: return makeTransparent(associatedColor, 128);
			}
		}

		/**
		 * returns the default border colour for the value of status
		 *
		 * @param status
		 * @return
		 */

		public int getBorderColor(int status)
		{
			switch (status)
			{
				case STATUS_Disabled: return BorderDisabled;
				case STATUS_Active  : return BorderActive;
				case STATUS_Pressed : return BorderPressed;
				case STATUS_Checked : return BorderPressed;
				case STATUS_Normal  :
				default: return BorderNormal;
			}
		}

		public int getBorderColor(int status, int associatedColor)
		{
			if (associatedColor == COLOR_Ignore) return getBorderColor(status);
			switch (status)
			{
				case STATUS_Disabled: return transparentColor(associatedColor, 128);
				default: return associatedColor;
			}
		}

		public int getTextColor(int status)
		{
			switch (status)
			{
				// There is no Checked case here, so checked items use TextNormal.
				case STATUS_Disabled: return TextDisabled;
				case STATUS_Active  : return TextActive;
				case STATUS_Pressed : return TextPressed;
				case STATUS_Normal  : //intentional fall through
				default: return TextNormal;
			}
		}
	}

	/*
	 * the callback system which passes drawing, widget, resize, mouse wheel
	 * and keyboard events to the user's handler
	 */
	public interface EventHandlerInterface
	{
		public void handleDrawOverlay(PGraphics screen);

		//input event callbacks
		public void handleWidgetEvent(GWidget widget, int iEventType);

		//general callbacks
		public void handleResizeEvent(PGraphics currentCanvas, int newWidth, int newHeight);

		public void handleMouseWheelEvent(int iWheelDelta);
		public boolean handleKeyEvent(int keyEvent);
	}
	protected EventHandlerInterface pEventHandler = null;
	public void setEventHandler(EventHandlerInterface handler)
	{
		pEventHandler = handler;
	}
	public void callbackDrawOverlay(PGraphics screen)
	{
		if (pEventHandler != null)
			pEventHandler.handleDrawOverlay(screen);
	}

	/*
	 * passes an event of a specific widget to the user's handler
	 */
	public void callbackEventHandler(GWidget eventSource, int eventType)
	{
		if (pEventHandler != null)
			pEventHandler.handleWidgetEvent(eventSource, eventType);
	}

	public void callbackResizeHandler(PGraphics CurrentCanvas, int iNewCanvasWidth, int iNewCanvasHeight)
	{
		if (pEventHandler != null)
			pEventHandler.handleResizeEvent(CurrentCanvas, iNewCanvasWidth, iNewCanvasHeight);
	}
	public boolean callbackKeyboardHandler(int iKeyEvent)
	{
		// With no handler installed, every key event is reported as unhandled.
		if (pEventHandler != null)
			return pEventHandler.handleKeyEvent(iKeyEvent);
		else
			return false;
	}
	public void callbackMouseWheelHandler(int iScrollAmount)
	{
		if (pEventHandler != null)
			pEventHandler.handleMouseWheelEvent(iScrollAmount);
	}

	private void setMouseWheelCallback()
	{
		pApplet.addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				int rotation = e.getWheelRotation();
				// A rotation that handleUserScroll consumes by returning true never reaches the
				// user's wheel handler.
				if (!handleUserScroll(rotation))
					callbackMouseWheelHandler(rotation);
			}
		});
	}

	/*
	 * Four 8-bit values inside a 32-bit integer
	 */
	protected class FourValuesInAnInt {
		/**
		 * A byte of 0x80 is the stored form of zero, so an object that has never been set decodes
		 * to 0, 0, 0, 0.
		 */
		protected int iValue = 0x80808080;

		public int get() { return iValue; }

		public void set(int iFourValuesOrEvenOne)
		{
			iValue = iFourValuesOrEvenOne;
		}

		/**
		 * Each value is stored as value + 128 and clamped, so inputs outside -128..127 are
		 * saturated without warning: 200 stores 255 and reads back as 127, and -300 reads back as
		 * -128.
		 */
		public void set(int iDeltaValue1, int iDeltaValue2, int iDeltaValue3, int iDeltaValue4)
		{
			//offset the values to centre data around 0, since valid range for data is -128 to + 127
			iDeltaValue1 += 128;
			iDeltaValue2 += 128;
			iDeltaValue3 += 128;
			iDeltaValue4 += 128;

			//constrain the delta values to 0-255 inclusive
			if (iDeltaValue1 > 255) iDeltaValue1 = 255; else if (iDeltaValue1 < 0) iDeltaValue1 = 0;
			if (iDeltaValue2 > 255) iDeltaValue2 = 255; else if (iDeltaValue2 < 0) iDeltaValue2 = 0;
			if (iDeltaValue3 > 255) iDeltaValue3 = 255; else if (iDeltaValue3 < 0) iDeltaValue3 = 0;
			if (iDeltaValue4 > 255) iDeltaValue4 = 255; else if (iDeltaValue4 < 0) iDeltaValue4 = 0;

			// v4 is shifted into the top byte, so the packed int is negative whenever v4 is 0 or
			// more, since its stored byte is then 128 or above; the raw getters mask the sign off
			// again. Example: set(-3, 0, 5, 127) stores bytes 125, 128, 133 and 255, giving
			// 0xFF85807D.
			iDeltaValue1 |= iDeltaValue2 << 8 | iDeltaValue3 << 16 | iDeltaValue4 << 24;
			set(iDeltaValue1);
		}

		public void setV1(int iDeltaValue)
		{
			iDeltaValue += 128;
			if (iDeltaValue > 255) iDeltaValue = 255; else if (iDeltaValue < 0) iDeltaValue = 0;
			// Only the low byte comes from the argument; the other three bytes are copied from the
			// current value.
			iDeltaValue  |= rawV2() << 8 | rawV3() << 16 | rawV4() << 24;
			set(iDeltaValue);
		}
		public void setV2(int iDeltaValue)
		{
			iDeltaValue += 128;
			if (iDeltaValue > 255) iDeltaValue = 255; else if (iDeltaValue < 0) iDeltaValue = 0;
			iDeltaValue  = rawV4() << 24 | rawV3() << 16 | iDeltaValue << 8 | rawV1();
			set(iDeltaValue);
		}
		public void setV3(int iDeltaValue)
		{
			iDeltaValue += 128;
			if (iDeltaValue > 255) iDeltaValue = 255; else if (iDeltaValue < 0) iDeltaValue = 0;
			iDeltaValue  = rawV4() << 24 | iDeltaValue << 16 | rawV2() << 8 | rawV1();
			set(iDeltaValue);
		}
		public void setV4(int iDeltaValue)
		{
			iDeltaValue += 128;
			if (iDeltaValue > 255) iDeltaValue = 255; else if (iDeltaValue < 0) iDeltaValue = 0;
			iDeltaValue  = iDeltaValue << 24 | rawV3() << 16 | rawV2() << 8 | rawV1();
			set(iDeltaValue);
		}

		protected int rawV1() { return ((iValue)      ) & 0xFF; }
		protected int rawV2() { return ((iValue >> 8) ) & 0xFF; }
		protected int rawV3() { return ((iValue >> 16)) & 0xFF; }
		/**
		 * The mask is needed because >> copies the sign bit, so without it a top byte of 0x80 or
		 * above would read back as a negative number.
		 */
		protected int rawV4() { return ((iValue >> 24)) & 0xFF; }
	}

	/*
	 * Custom margins.
	 * Stores four MARGIN values compacted as deltas from zero and stored in one 32-bit memory block
	 * Range is restricted by design to be from -128 to +127 inclusive.
	 */
	public class MarginData extends FourValuesInAnInt
	{
		//default constructor creates a margin object that has zero effect
		public MarginData() { super(); set(0, 0, 0, 0); }
		public MarginData(int iLeft, int iTop, int iRight, int iBottom) { super(); set(iLeft, iTop, iRight, iBottom); }

		/**
		 * Each accessor undoes the +128 storage offset, so the results always lie in -128..127.
		 */
		public int left() { return rawV1() - 128; }
		public int top()  { return rawV2() - 128; }
		public int right(){ return rawV3() - 128; }
		public int bottom(){ return rawV4() - 128; }
	}

	/*
	 * Custom alignment information: alignment and offset values stored in one 32-bit memory block
	 */
	public class AlignmentData extends FourValuesInAnInt
	{
		public AlignmentData() { super(); set(0, 0, 0, 0); }
		public AlignmentData(int iAlignX, int iAlignY, int iOffsetX, int iOffsetY) { super(); set(iAlignX, iAlignY, iOffsetX, iOffsetY); }

		public int alignX() { return rawV1() - 128; }
		public int alignY() { return rawV2() - 128; }
		public int offsetX(){ return rawV3() - 128; }
		public int offsetY(){ return rawV4() - 128; }

		/**
		 * Only the two low bytes change; the stored offsets are kept.
		 */
		public void setAlign(int iAlignX, int iAlignY)
		{
			iAlignX += 128; iAlignY += 128;
			if (iAlignX > 255) iAlignX = 255; else if (iAlignX < 0) iAlignX = 0;
			if (iAlignY > 255) iAlignY = 255; else if (iAlignY < 0) iAlignY = 0;

			set(rawV4() << 24 | rawV3() << 16 | iAlignY << 8 | iAlignX);
		}

		/**
		 * Only the two high bytes change; the stored alignment is kept.
		 */
		public void setOffset(int iOffsetX, int iOffsetY)
		{
			iOffsetX += 128; iOffsetY += 128;
			if (iOffsetX > 255) iOffsetX = 255; else if (iOffsetX < 0) iOffsetX = 0;
			if (iOffsetY > 255) iOffsetY = 255; else if (iOffsetY < 0) iOffsetY = 0;

			set(iOffsetY << 24 | iOffsetX << 16 | rawV2() << 8 | rawV1());
		}
	}

	/*
	 * Global modal dialogue options and feedback variables
	 */
	protected GWidget      pModalMenu        = null;
	protected GWidget      pModalPanel       = null;
	protected PGraphics    pModalBkgndImage  = null;
	protected boolean      bModalCapture     = false;
	protected boolean      bModal            = false;
	protected int          iModalAction      = 0;

	/*
	 * Global user event and focus control for use with the callback system
	 */
	protected GEventManager pUserEvent               = null;
	protected GWidget pPointerCaptureWidget          = null;
	protected GWidget pLastKeyboardFocusWidget       = null; //stores the last focused widget
	protected GWidget pKeyboardFocusWidget           = null;
	protected GToolTip pUserToolTip                  = null;

	//starting value for unique widget ids
	protected int     iUniqueWidgetIdCounter = 1000;


	/*
	 * Redraw control variables
	 */
	protected boolean     bRedrawRequired    = true;
	protected int         iRedrawFrameCounter= 0;

	public GWidgetContainer WidgetList            = null;  //the top-level widget container
	public InterfaceColours DefaultColours        = new InterfaceColours();


	/*
	 * libGui's default fonts
	 */
	public GBitmapText pTextNormal = new GBitmapText();
	public boolean loadMainFont(String name, String type, int size, int alignment)
	{
		return pTextNormal.loadFont(name, type, size, alignment);
	}
	public boolean createMainFont(String name, String type, int size, int alignment)
	{
		return pTextNormal.createFont(name, type, size, alignment);
	}

	public GBitmapText pTextSmall = new GBitmapText();
	public boolean loadSmallFont(String name, String type, int size, int alignment)
	{
		return pTextSmall.loadFont(name, type, size, alignment);
	}
	public boolean createSmallFont(String name, String type, int size, int alignment)
	{
		return pTextSmall.createFont(name, type, size, alignment);
	}


	protected PApplet pApplet = null;
	public PApplet getParentApplet() { return pApplet; }

	protected PGraphics pCanvas = null;
	/**
	 * A null canvas is ignored, so pCanvas stays non-null once the constructor has succeeded.
	 */
	public void setParentCanvas(PGraphics newCanvas) { if (newCanvas != null) { pCanvas = newCanvas; } }
	public PGraphics getParentCanvas() { return pCanvas; }

	protected int iCanvasType = CANVAS_NULL;
	public int getParentCanvasType() { return iCanvasType; }

	protected boolean bIsAnimating = false;
	public boolean isAnimating() { return bIsAnimating; }


	public void enableFrameCounter(boolean bEnableCounter) { bFrameCounterEnabled = bEnableCounter; }
	protected boolean bFrameCounterEnabled = false;

	public void enableSimpleImages(boolean bEnableImages) { bSimpleImagesEnabled = bEnableImages; }
	protected boolean bSimpleImagesEnabled = true; //enabled by default

	public void enableFancyEffects(boolean bEnableEffects) { bFancyEffectsEnabled = bEnableEffects; }
	protected boolean bFancyEffectsEnabled = true; //enabled by default

	public void enableShadows(boolean bEnableShadows) { bShadowsEnabled = bEnableShadows; }
	public boolean bShadowsEnabled = true; //enabled by default



	/*
	 * Constructors
	 */
	private libGui() { } // lacks applet and canvas - not a valid object configuration

	public libGui(PApplet applet, PGraphics canvas)
	{
		if (applet == null)	throw new NullPointerException("ERROR: libGui() cannot have a null applet parameter.");
		if (canvas == null)	throw new NullPointerException("ERROR: libGui() cannot have a null canvas parameter.");

		pApplet    = applet;
		pCanvas    = canvas;
		WidgetList = new GWidgetContainer();

		initialise();
	}

	public libGui(PApplet applet, PGraphics canvas, EventHandlerInterface callbackHandler)
	{
		this(applet, canvas); //call other constructor, which also initialises
		// The handler is assigned after initialise() has run, so initialise() itself runs with no
		// handler set.
		pEventHandler = callbackHandler;
	}

	public void initialise()
	{
		pUserEvent    = new GEventManager();
		pUserToolTip  = new GToolTip("", DefaultColours.BkgndTextBox); //tool-tip'll be populated by the widget's help text

		//identify the type of canvas we will be drawing on
		iCanvasType = getCanvasType();

		// The test is >=, so CANVAS_OTHER canvases get MODEL text mode as well as OpenGL ones.
		pCanvas.textMode((iCanvasType >= CANVAS_OPENGL)?MODEL:256);
		pCanvas.textAlign(LEFT, TOP);

		pCanvas.strokeCap(ROUND);

		setMouseWheelCallback();

		// The sketch stays paused after construction until redraw() or loop() is called.
		pApplet.noLoop(); //sleep until a redraw is requested
	}

	/*
	 * Makes the Frame resizable or prevents it from being resized by the user.
	 * A resizable Frame is kept at a usable minimum size.
	 */
	public void setFrameResizable(final boolean resizable)
	{
		if (pApplet == null) return;
		pApplet.frame.setResizable(resizable);
		if (resizable)
		{
			pApplet.frame.setSize (pApplet.width, pApplet.height);
			pApplet.frame.resize  (pApplet.width, pApplet.height);
			pApplet.frame.addComponentListener(new ComponentAdapter()
			{
				@Override
				public void componentResized(ComponentEvent e)
				{
					if (e.getSource() == pApplet.frame)
					{
						//ensure that the Frame cannot be made unusably small
						boolean bResized = false;
						int newWidth  = pApplet.frame.getWidth();
						int newHeight = pApplet.frame.getHeight();
						// A side below 120 pixels is reset to 250, not to 120: dragging to 100x400
						// snaps to 250x400. The resize handler then receives the corrected size.
						if (newWidth < 120 ) { bResized = true; newWidth  = 250; }
						if (newHeight < 120) { bResized = true; newHeight = 250; }
						if (bResized)
						{
							pApplet.frame.setSize(newWidth, newHeight);
							pApplet.frame.resize (newWidth, newHeight);
						}
						callbackResizeHandler(pCanvas, newWidth, newHeight);
						redraw(0);
					}
				}
			});
		}
	}

	public int getCanvasType()
	{
		if (pCanvas == null) return CANVAS_NULL;
		String CanvasName = pCanvas.getClass().getName();
		// Class names are matched exactly, so a subclass of any of these renderers is reported as
		// CANVAS_OTHER. Both OpenGL class names map to CANVAS_OPENGL, and CANVAS_OPENGL2 is never
		// returned.
		if      (CanvasName.equals(      "processing.core.PGraphics2D")) return CANVAS_P2D;
		else if (CanvasName.equals(  "processing.core.PGraphicsJava2D")) return CANVAS_JAVA2D;
		else if (CanvasName.equals(   "processing.opengl.PGraphicsOpenGL"))  return CANVAS_OPENGL;
		else if (CanvasName.equals("processing.opengl2.PGraphicsOpenGL2"))  return CANVAS_OPENGL;
		else if (CanvasName.equals(   "processing.core.PGraphics3D")) return CANVAS_P3D;
		else return CANVAS_OTHER;
	}

	/**
	 * Looping resumes with a 50-frame target; because the target only moves forward, a longer
	 * earlier request is kept.
	 */
	public void loop() { redraw(50); }

	/*
	 * Stops looping unless animations are active.
	 */
	public void noLoop() { if (!bIsAnimating) { iRedrawFrameCounter = 0;  pApplet.noLoop(); } }

	/*
	 * Requests redrawing for the next iFrameDelta frames; the target frame is the current
	 * application frameCount plus iFrameDelta and is only ever moved forward.
	 * A negative value sets the target to the current frame.  Special value REDRAW_NOW
	 * requests an immediate redraw that does not resume looping.
	 */
	public void redraw(int iFrameDelta)
	{
		// Example: at frameCount 200, redraw(50) sets the target to 250; a later redraw(10) at
		// frame 210 gives 220 and leaves 250 in place. Only a negative delta can move the target
		// back, to the current frame.
		int iTargetFrame = pApplet.frameCount + iFrameDelta;
		// REDRAW_NOW is negative, so it must be tested before the general negative branch or it
		// would be taken as a halt request. It leaves the frame target alone and does not call
		// loop().
		if (iFrameDelta == REDRAW_NOW) { pApplet.redraw(); }
		else if (iFrameDelta <  0) iRedrawFrameCounter = pApplet.frameCount; //request to halt animations on next frame
		else if (iTargetFrame > iRedrawFrameCounter)
		{
			iRedrawFrameCounter = iTargetFrame;
		}
		// Every call except REDRAW_NOW resumes looping, including redraw(0) and negative deltas.
		if (iFrameDelta != REDRAW_NOW) pApplet.loop();
		bRedrawRequired    = true;
	}

	/*
	 * Formats a floating-point value with the given format string.  A "00:00" placeholder
	 * (optionally preceded by "\u00ac\u00b1" for a signed value) is replaced by the whole part
	 * and the fraction in sixtieths.  An empty format returns PApplet.str(value).
	 *
	 * @param value
	 * @param format
	 * @return
	 */
	public String formatValue(float value, String format)
	{
		// A null format throws NullPointerException here; only an empty string falls back to
		// PApplet.str.
		if (format.length() > 0)
		{
			if (format.indexOf("\u00ac\u00b100:00") >= 0) //format: sign of value + whole part and sixtieths
			{
				// The whole part uses floor and the fraction is counted upward from it in
				// sixtieths, then truncated. So 2.5 gives hh = 2, ss = 30, and -1.25 gives hh =
				// -2, ss = 45.
				int hh = PApplet.floor(value);
				int ss = (int)((value - hh) * 60);
				// hh is an int, so this test means hh >= 0. Zero and positive values get an
				// explicit "+", and negative ones keep the minus from %d.
				String sHhMm = hh > -1E-9f ?
					String.format("+%1$d:%2$02d", hh, ss) :
					String.format("%1$d:%2$02d",  hh, ss);
				// replaceAll takes a regular expression, but neither the pattern nor the inserted
				// text contains regex or replacement metacharacters, so the substitution is
				// literal.
				format = format.replaceAll("\u00ac\u00b100:00", sHhMm);
			}
			else if (format.indexOf("00:00") >= 0) //format: whole part and sixtieths, no sign
			{
				int hh = PApplet.floor(value);
				int ss = (int)((value - hh) * 60);
				format = format.replaceAll("00:00", String.format("%1$02d:%2$02d", hh, ss));
			}
			// The remaining text is still a format string with value as its only argument. Any
			// other specifier must accept a float, such as "%.1f", and a literal percent sign must
			// be written as %%.
			return String.format(format, value);
		}
		else
			return PApplet.str(value);
	}


	/**
	 * Returns the input colour with a new alpha channel value
	 *
	 * @param color input colour
	 * @param alpha new alpha value to apply
	 * @return new colour
	 */
	public int transparentColor(int color, int alpha)
	{
		return pApplet.color(pApplet.red(color), pApplet.green(color), pApplet.blue(color), alpha);
	}

	/**
	 * mixes two colours linearly in the RGBA colour-space;
	 *
	 * @param c1 colour one
	 * @param c2 colour two
	 * @param fraction fraction 0.0 = colour one,1.0 = colour two,0.5=middle etc
	 * @return new mixed colour
	 */
	public int mixColors(int c1, int c2, float fraction)
	{

		// Fractions above 0.99 or below 0.01, including any outside 0..1, snap to the end colour,
		// so the blend is never extrapolated. Each channel is truncated: mixing red 255 with 0 at
		// 0.5 gives 127.
		if (fraction > 0.99) return c2;
		if (fraction < 0.01) return c1;

		return pApplet.color(
				(int) (((1.0f - fraction) * pApplet.red(c1)) + (fraction * pApplet.red(c2))),
				(int) (((1.0f - fraction) * pApplet.green(c1)) + (fraction * pApplet.green(c2))),
				(int) (((1.0f - fraction) * pApplet.blue(c1)) + (fraction * pApplet.blue(c2))),
				(int) (((1.0f - fraction) * pApplet.alpha(c1)) + (fraction * pApplet.alpha(c2)))
				);
	}

	public int constrainValues(int value, int minValue, int maxValue)
	{
		if      (value > maxValue) return maxValue;
		else if (value < minValue) return minValue;
		else return value;
	}

	public boolean checkStatus(int objectStatusFlags, int statusFlagToCheck)
	{
		// Status values are compared as whole numbers for equality, not tested as bit flags.
		if (objectStatusFlags == statusFlagToCheck)
			return true;
		return false;
	}

	public boolean checkEitherStatus(int objectStatusFlags, int statusFlag1To5, int statusFlag2)
	{
		if ((objectStatusFlags == statusFlag1To5) || (objectStatusFlags == statusFlag2))
			return true;
		return false;
	}


	public void drawShadowPolygon(int[] polygon, int fillColour, int strokeColour, int borderWidth)
	{
		// polygon holds x, y pairs in sequence, so its length must be even; an odd length throws
		// ArrayIndexOutOfBoundsException on the last y.
		int pointCount = polygon.length;

		// A border width of 0 or 1 draws no shadow.
		if (bShadowsEnabled && (borderWidth > 1))
		{
			pCanvas.pushStyle();

			pCanvas.noStroke();
			pCanvas.fill(DefaultColours.ColorShadow);

			// The translucent ColorShadow is drawn borderWidth times at offsets of 1 to
			// borderWidth pixels, so the copies stack and are darkest next to the polygon. A
			// borderWidth of 3 gives copies at +1, +2 and +3.
			for (int b = 0; b < borderWidth; b++)
			{
				pCanvas.beginShape();
				for (int i = 0; i < pointCount; i += 2)
				{
					pCanvas.vertex(polygon[i] + b + 1, polygon[i + 1] + b + 1); //shadow is offset lower and to the right of the polygon
				}
				pCanvas.endShape(CLOSE);
			}
			pCanvas.popStyle();
		}

		// The shadow is drawn first so the polygon covers it; pushStyle and popStyle stop this
		// call's fill and stroke from leaking into later drawing.
		pCanvas.pushStyle();
		// COLOR_Ignore leaves the canvas's current fill or stroke in force.
		if (fillColour   != COLOR_Ignore) pCanvas.fill(fillColour);
		if (strokeColour != COLOR_Ignore) pCanvas.stroke(strokeColour);

		pCanvas.beginShape();
		for (int i = 0; i < pointCount; i += 2)
		{
			pCanvas.vertex(polygon[i], polygon[i + 1]);
		}
		pCanvas.endShape(CLOSE);
		pCanvas.popStyle();
	}
}
