import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.BitSet;

import javax.swing.Timer;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * The libGui Processing library.  This library lets you simply draw
 * 2-D interfaces (pull down menus, textboxes, etc.) on to a canvas
 * within a Processing sketch.
 * Inner classes draw through this object's canvas and colours. Implementing PConstants lets BLEND,
 * CLOSE and the like be used unqualified.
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
  /**
   * The container skips drawing the modal menu; it receives presses anywhere.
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
   /** Instance of GEventManager used to handle Processing Pointer/Key events */
	protected GEventManager pUserEvent               = null;
  /**
   * The widget that receives releases and drags after a press, even when the pointer is outside
   * it.
   */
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
   /**
     Instance of default colours for all basic interface drawing functions
   */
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

	/**
	 * Must be set before any draw call, since every drawing method calls through it.
	 */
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
  /**
   * True draws with image() and tint; false draws with blend().
   */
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
		pCanvas.textMode((iCanvasType >= CANVAS_OPENGL)?MODEL:SCREEN);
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

	public boolean checkEitherStatus(int objectStatusFlags, int statusFlag1, int statusFlag2)
	{
		if ((objectStatusFlags == statusFlag1) || (objectStatusFlags == statusFlag2))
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

        case EVENT_MOUSE_PRESSED:
          iPointerDownX = pApplet.mouseX; // Save co-ordx of press
          iPointerDownY = pApplet.mouseY; // Save co-ordy of press
          // The button is recorded only on press. Release leaves it set, so handlers can still
          // read which button went up.
          iPointerButton = buttonID;
          bPointerPressed = true;
          break;

        case EVENT_MOUSE_RELEASED:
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
    if ((pointerEvent == EVENT_MOUSE_CLICKED)  ||  (pointerEvent == EVENT_MOUSE_RELEASED))
      return true;

    return false;
  }

  static public boolean isEventMouseEnterOrExit(int pointerEvent)
  {
    if ((pointerEvent == EVENT_MOUSE_ENTERED)  ||  (pointerEvent == EVENT_MOUSE_EXITED))
      return true;

    return false;
  }

  static public boolean isEventMousePressOrDrag(int pointerEvent)
  {
    if ((pointerEvent == EVENT_MOUSE_PRESSED)  ||  (pointerEvent == EVENT_MOUSE_DRAGGED))
      return true;

    return false;
  }

  static public boolean isEventEnterOrReturnKey(int keyEvent, int keyCode)
  {
    // Only key presses (401) match. Codes 10 and 13 are line feed and carriage return.
    if (keyEvent == EVENT_KEY_PRESSED)
      if ((keyCode == EVENT_KEY_ENTER)  ||  (keyCode == EVENT_KEY_RETURN))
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
      case RECTSTYLE_Rounded:
        // Style 1 sets fill and stroke without pushStyle, so they stay set on the canvas. The
        // default style does the same, strokeWeight included.
        if (fillColor != 0)
          pCanvas.fill(fillColor);

        if (strokeColor != 0)
          pCanvas.stroke(strokeColor);

        drawRoundRectAsShape(thickness, x, y, x + w, y + h);
        break;

      case RECTSTYLE_Shadow:
        // With shadows off, style 2 draws a raised emboss and ignores thickness and strokeColor.
        if (bShadowsEnabled)
          drawShadowRect(x, y, w, h, fillColor, strokeColor, thickness);
        else
          drawEmbossedRect(x, y, w, h, fillColor, false);

        break;

      case RECTSTYLE_Button:
      case RECTSTYLE_Raised:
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
        pUserEvent.iKeyEvent = EVENT_FOCUS_LOST; // Focus lost
        pKeyboardFocusWidget.handleKeyEvent();
      }
      pKeyboardFocusWidget = widget; 
      if (pKeyboardFocusWidget != null)
      {
        pUserEvent.iKeyEvent = EVENT_FOCUS_GAINED; // Focus gained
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
        pModalBkgndImage = pApplet.createGraphics(pCanvas.width, pCanvas.height, P2D);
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
    if ((iCanvasType == CANVAS_P3D) || (iCanvasType >= CANVAS_OPENGL))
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
      if (iCanvasType < CANVAS_OPENGL)
        pCanvas.beginDraw();

      resetView();

      pCanvas.hint(DISABLE_DEPTH_TEST);
      pCanvas.hint(DISABLE_DEPTH_SORT);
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
        pTextNormal.alignText(PApplet.str(pApplet.frameCount), 4, pCanvas.height - 2, LEFT, BOTTOM);
      }

      // Capture the freshly drawn frame as modal background
      if (bModalCapture)
        captureModalImage();

      // The tooltip is drawn after the modal capture above, so it never lands in the cached
      // background.
      if (pUserToolTip.isVisible())
        pUserToolTip.draw();  // If definitely required

      pCanvas.hint(ENABLE_DEPTH_TEST);

      if (iCanvasType < CANVAS_OPENGL)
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
    if (pointerEvent == EVENT_MOUSE_DRAGGED)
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
      if ((pointerEvent == EVENT_MOUSE_MOVED) || (pointerEvent == EVENT_MOUSE_DRAGGED))
        return true;
    }
    else
    {
      // Priority to any modal panel present
      if (isModal())
      {
        if (pModalPanel.processMouseEvent()) // Allow active panel to handle event
          bHandled = true;

        if ((pointerEvent == EVENT_MOUSE_MOVED) || (pointerEvent == EVENT_MOUSE_DRAGGED))
          return true;
      }
      else  // Handle mouse-move or pointer click when no modal menu or pointer locked onto existing widget
        bHandled = WidgetList.processMouseEvent();  // Process event through container
    }

    // The button and the capture are cleared only after dispatch, so the captured widget still
    // sees the release and which button it came from. While a menu is active it takes capture back
    // on the next event.
    if (pointerEvent == EVENT_MOUSE_RELEASED) // ... release pointer capture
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
    pUserEvent.iPointerEvent = EVENT_SCROLL;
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
    pUserEvent.iKeyEvent = EVENT_KEY_RELEASED;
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
    if (keyEvent.getKeyCode() == EVENT_KEY_ESCAPE)
    {
      keyEvent.setKeyChar((char)EVENT_KEY_CANCEL);
      keyEvent.setKeyCode(EVENT_KEY_CANCEL);
    }
    
    pUserEvent.iKeyCode = keycode;
    pUserEvent.iKeyEvent = EVENT_KEY_PRESSED;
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
        pUserEvent.iKeyCode = EVENT_KEY_ACCEPT; // Reserved code for default dialog action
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

  /**
   * Static, so it tracks the font last made current on the canvas across every GBitmapText
   * instance.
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

    if (pApplet.key == ESC)
      pApplet.key = (char) KeyEvent.VK_CANCEL;
  }

  public class GBitmapText
  {
    private int iFontSize=10;
    private PFont pFontMain = null;
    
    public void setFont(PFont bFont, int size)
    {
      pFontMain = bFont;
      iFontSize = size;
    }

    public void setFont(PFont mainFont, PFont boldFont, int size)
    {
      pFontMain = mainFont;
      pFontBold = boldFont;
      iFontSize = size;
    }

    public PFont getFont()
    {
      return pFontMain;
    }

    private PFont pFontBold = null;
    public void setBoldFont(PFont bFont)
    {
      pFontBold = bFont;
    }

    public PFont getBoldFont()
    {
      return pFontBold;
    }

    private int iFontOffsetY = 0;
    public void setFontOffset(int off)
    {
      iFontOffsetY = off;
    }

    public int getFontOffset()
    {
      return iFontOffsetY;
    }
    
    public boolean isActive()
    {
      if (pActiveFont == pFontMain)
      {
        return true;
      }
      return false;
    }
    
    /**
     * This always re-applies the main font and TOP/LEFT alignment, so it also ends any bold font
     * set by formatText.
     */
    public boolean checkActive()
    {
      return setActive(iFontSize);
    }

    public boolean setActive()
    {
      return setActive(iFontSize);
    }

    public boolean setActive(int size)
    {
      // Without a main font the canvas is left unchanged and false is returned.
      if (pFontMain != null)
      {
        pCanvas.textFont(pFontMain, size);
        // All drawing code here positions text by its top-left corner.
        pCanvas.textAlign(LEFT, TOP);

        pActiveFont = pFontMain;

        return true;
      }
      return false;
    }

    public GBitmapText()
    {
    }

    public GBitmapText(PFont bFont, PFont bBoldFont, int size)
    {
      iFontSize = size;
      pFontMain = bFont;
      pFontBold = bBoldFont;
    }

    public GBitmapText(String fontFile, String boldFontFile, int fontHeight, int heightOffset)
    {
      loadFont(fontFile, boldFontFile, fontHeight, heightOffset);
    }

    public boolean loadFont(String fontNormal, String fontBold, int fontHeight, int heightOffset)
    {
      // On failure pFontMain is left null, while size, line height and offset keep their old
      // values.
      pFontMain = pApplet.loadFont(fontNormal);
      if (pFontMain != null)
      {
        iLineHeight = fontHeight;
        iFontOffsetY = heightOffset;

        iFontSize = fontHeight;

        // fontBold must not be null; an empty string means no bold font. A failed bold load still
        // returns true and leaves pFontBold null.
        if (fontBold.length() > 0)
        {
          pFontBold = pApplet.loadFont(fontBold);
          if (pFontBold == null)
          {
            PApplet.println("ERROR: Invalid bold font file \"" + fontBold + "\" in GBitmapText(().");
          }
        }
        return true;
      } else
      {
        PApplet.println("ERROR: Invalid font file \"" + fontNormal + "\" in GBitmapText(().");
      }
      return false;
    }
    
    public boolean createFont(String fontNormal, String fontBold, int fontHeight, int heightOffset)
    {
      pFontMain = pApplet.createFont(fontNormal, fontHeight, false);
      if (pFontMain != null)
      {
        iLineHeight = fontHeight;
        iFontOffsetY = heightOffset;

        iFontSize = fontHeight;

        if (fontBold.length() > 0)
        {
          pFontBold = pApplet.createFont(fontBold, fontHeight, false);
          if (pFontBold == null)
          {
            PApplet.println("ERROR: Invalid bold font definition \"" + fontBold + "\" in GBitmapText.createFont().");
          }
        }
        return true;
      } else
      {
        PApplet.println("ERROR: Invalid font definition \"" + fontNormal + "\" in GBitmapText.createFont().");
      }
      return false;
    }

    private int iLastColour = 0;
    private int iColour = 0;

    public void setColor(int colour)
    {
      iColour = transparentColor(colour, 255);
    }

    public void pushColor()
    {
      // A single slot, not a stack, so a second push overwrites the first.
      iLastColour = iColour;
    }

    public void popColor()
    {
      iColour = iLastColour;
    }

    public int iLineHeight = 10;
    
    public void setHeight(int newHeight)
    {
      iLineHeight = newHeight;
    }
    
    public int getHeight()
    {
      // Four pixels of spacing are added to every line; all line advances here use this value.
      return iLineHeight+4;
    }
    
    public int getWidth(String text)
    {
      checkActive();
      return (int)pCanvas.textWidth(text);
    }

    public int getHeight(String text)
    {
      int h = getHeight();
      // Java's split drops trailing empty strings, so "a\n\n" counts as one line. With iLineHeight
      // 10, three lines give 3*14 = 42.
      String txt[] = text.split("\r\n|\r|\n");
      
      return txt.length>1 ? txt.length*h : h;
    }

    public int getLineWidth(String text)
    {
      int maxWidth = 0;
      int j;
      String txt[] = text.split("\r\n|\r|\n");

      for (int i=0; i<txt.length; i++)
      {
        if ((j = getWidth(txt[i]))>maxWidth)
        {
          maxWidth = j;
        }
      }

      return maxWidth;
    }

    public void helpHint(String txt, int msx, int msy, int fillcol, int txtcol, int dir)
    {
      int pos = 0;
      int pv[] = new int[14];
      int shd = 3;
      int h, w, sideNotch, notch;

      pCanvas.pushStyle();
      // box height
      h = getHeight(txt)+4;
      // box width
      w = getLineWidth(txt)+8;
      
      notch = 8;
      sideNotch = 6;

      int left, top, right, bottom;
      
      // pv holds seven x,y vertices: the box plus a notch whose tip sits on (msx, msy) and whose
      // base is 2*notch wide. One line at iLineHeight 10 gives h 18, so above a point at (100, 50)
      // the box spans y 24 to 42 and the notch base runs from x 92 to 108.
      if (dir==BOTTOM) // hint above the point
      {
        left = msx-w/2;
        top = msy-notch-h;
        // The right edge leaves room for the shd-pixel shadow, and the left edge stays at 1 or
        // more.
        if (left+w>pCanvas.width-shd)
        {
          left = pCanvas.width-w-shd;
        }
        if (left<=0)
        {
          left = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = msx+notch;
        pv[pos++] = bottom;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = msx-notch;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==TOP) // hint below the point
      {
        left = msx-w/2;
        top = msy+notch;
        if (left+w>pCanvas.width-shd)
        {
          left = pCanvas.width-w-shd;
        }
        if (left<=0)
        {
          left = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = msx-notch;
        pv[pos++] = top;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = msx+notch;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==LEFT)  // hint right of the point
      {
        // Side pointers use sideNotch, not notch, as the notch half-height, so the notch base is 12
        // pixels tall.
        left = msx+notch;
        top = msy-h/2;
        if (top+h>pCanvas.height-shd)
        {
          top = pCanvas.height-h-shd;
        }
        if (top<=0)
        {
          top = 1;
        }

        right = left+w;
        bottom = top+h;

        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = msy+sideNotch;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = left;
        pv[pos++] = msy-sideNotch;
        pv[pos++] = left;
        pv[pos++] = top;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else if (dir==RIGHT)  // hint left of the point
      {
        left = msx-notch-w;
        top = msy-h/2;
        if (top+h>pCanvas.height-shd)
        {
          top = pCanvas.height-h-shd;
        }
        if (top<=0)
        {
          top = 1;
        }
        right = left+w;
        bottom = top+h;

       pv[pos++] = left;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = top;
        pv[pos++] = right;
        pv[pos++] = msy-sideNotch;
        pv[pos++] = msx;
        pv[pos++] = msy;
        pv[pos++] = right;
        pv[pos++] = msy+sideNotch;
        pv[pos++] = right;
        pv[pos++] = bottom;
        pv[pos++] = left;
        pv[pos++] = bottom;

        drawShadowPolygon(pv, fillcol, fillcol, shd);
      } else
      {
        left = msx-w/2;
        if (left+w>=pCanvas.width)
        {
          left = pCanvas.width-w-1;
        }
        if (left<=0)
        {
          left = 1;
        }
        top = msy-h/2;
        if (top+h>=pCanvas.height)
        {
          top = pCanvas.height-h-1;
        }
        if (top<=0)
        {
          top = 1;
        }

        drawStyledRect(left, top, w, h, fillcol, fillcol, RECTSTYLE_Shadow, shd);
      }

      setColor(txtcol);
      alignText(txt, left+4, top+2, LEFT, TOP);
      pCanvas.popStyle();
    }

    public void rectText(String txt, int offx, int offy, int width, int height, int fill, int stroke, int txtcol, int dir, int method)
    {
      int x;
      String txtd[] = txt.split("\r\n|\r|\n");

      // A width below 4 or a height below one line height means the box is sized from the text.
      if (width<4)
      {
        width=getLineWidth(txt)+8;
      }
      if (height<iLineHeight)
      {
        height=txtd.length*getHeight()+4;
      }

      // The shift keeps the text anchor at the caller's offx. With offx 200, width 60 and dir 39,
      // the box spans 144 to 204 and the text's right edge lands at 200.
      if (dir==RIGHT)      // restore offx to left edge minus padding
      {
        offx-=width-4;
      } else if (dir==CENTER)  // restore offx to centre minus padding
      {
        offx-=width/2;
      } else                        // restore offx to left minus padding
      {
        offx-=4;
      }

      drawStyledRect(offx, offy, width, height, fill, stroke, RECTSTYLE_Shadow, method);

      if (dir==RIGHT)
      {
        x = offx+width-4;
      } else if (dir==CENTER)
      {
        x = offx+width/2;
      } else
      {
        x = offx+4;
      }

      setColor(txtcol);
      alignText(txt, x, offy+2, dir, TOP);
    }

    public void alignText(String txt, int x1, int y1, int x2, int y2, int dirx, int diry)
    {
      int x, y;

      x = x1;
      y = (y1+y2)/2;

      // dirx and diry take the PConstants values LEFT 37, RIGHT 39, CENTER 3, TOP 101 and BOTTOM
      // 102. Any other diry keeps the vertical midpoint.
      if (dirx==RIGHT)
      {
        x = x2;
      } else if (dirx==CENTER)
      {
        x = (x1+x2)/2;
      }
      if (diry==BOTTOM)
      {
        y = y2;
      } else if (diry==TOP)
      {
        y = y1;
      }

      alignText(txt, x, y, dirx, diry);
    }

    public void alignText(String txt, int x, int y, int dirx, int diry)
    {
      int xptr;
      int h = getHeight(txt);

      checkActive();

      // An iColour of 0 means unset and falls back to DefaultColours.TextNormal, so the value 0
      // itself is never drawn.
      pCanvas.fill(iColour==0 ? DefaultColours.TextNormal : iColour);

      String txtd[] = txt.split("\r\n|\r|\n");

      // y is the top edge for TOP. BOTTOM and CENTER shift it up by the full or half block height,
      // so the block ends at y or is centred on it.
      if (diry==BOTTOM)
      {
        y-=h;
      } else if (diry==CENTER)
      {
        y-=h/2;
      }

      for (int i=0; i<txtd.length; i++)
      {
        if (dirx==RIGHT)
        {
          xptr = -getWidth(txtd[i]);
        } else if (dirx==CENTER)
        {
          xptr = -getWidth(txtd[i])/2;
        } else
        {
          xptr = 0;
        }
        // Each line is shifted down by iFontOffsetY, while y advances by the full getHeight().
        pCanvas.text(txtd[i], x+xptr, y+iFontOffsetY);
        y+=getHeight();
      }
    }
    
    public void formatText(String txt, int x, int y, int tab, int just, boolean justTxt)
    {
      String lines[];
      int xptr;
      boolean bBold = false;
      
      // A tab width below 1 would make the stop arithmetic divide by zero, so 32 is used instead.
      if (tab<1)
      {
        tab=32;
      }
      
      checkActive();

      pCanvas.fill(iColour==0 ? DefaultColours.TextNormal : iColour);
      
      lines = txt.split("\r\n|\r|\n");

      // Justified mode needs a target width over 20 pixels, and it ignores tab stops and '\b' bold
      // toggles.
      if (justTxt && just>20)
      {
        int spaces;
        float dx, nx;
        float txtWidth;
        String newTxt;

        for (int i=0; i<lines.length; i++)
        {
          newTxt = lines[i].trim();
          txtWidth = pCanvas.textWidth(newTxt);
          // The extra third of a line height is added to an int y and truncated, so a getHeight()
          // of 14 adds 4 when y starts whole.
          if (txtWidth>just || (!newTxt.isEmpty() && newTxt.charAt(newTxt.length()-1)=='.'))
          {
            // over-long line or end of paragraph: no spreading, extra gap below
            pCanvas.text(lines[i], x, y);
            y += getHeight()/3.0f;
          } else
          {
            String txtArray[] = lines[i].split(" |\t");
            spaces = txtArray.length-1;
            // Gaps split the leftover width evenly between the words. A just of 200, a line width
            // of 170 and four words give dx 10.
            if (spaces >= 1)
            {
              // spread the words across the full width
              dx = (just-txtWidth)/((float)txtArray.length-1);
              nx = 0;
              for (int ii=0; ii<txtArray.length; ii++)
              {
                pCanvas.text(txtArray[ii], (int)((float)x+nx), y);
                nx += pCanvas.textWidth(txtArray[ii])+dx;
              }
            } else
            {
              pCanvas.text(lines[i], x, y);
            }
          }
          y += getHeight();
        }
        return;
      }
      
      for (int i=0; i<lines.length; i++)
      {
        int s, e;

        xptr = 0;
        s = 0;      
        e = lines[i].length();

        for (int ii=0; ii<e; ii++)
        {
          if (lines[i].charAt(ii)=='\t' ||
            lines[i].charAt(ii)=='\b')
          {
            if (ii>s)
            {
              String part = lines[i].substring(s, ii);

              pCanvas.text(part, x+xptr, y);
              xptr += pCanvas.textWidth(part);
            }

            if (lines[i].charAt(ii)=='\t')
            {
              // Integer tab stops always advance. With tab 32, xptr 40 becomes 64 and xptr 64
              // becomes 96.
              xptr=(xptr/tab+1)*tab;
            } else if (lines[i].charAt(ii)=='\b')
            {
              // '\b' toggles the bold font
              if (pFontBold!=null)
              {
                // The toggle only applies when a bold font is loaded, and its state carries over
                // to later lines of the same call.
                bBold = !bBold;
                if (bBold)
                {
                  pCanvas.textFont(pFontBold, iFontSize);
                } else
                {
                  if (pFontMain!=null)
                  {
                    pCanvas.textFont(pFontMain, iFontSize);
                  }
                }              
              }
            }

            s = ii+1;
          }
        }
        if (e>s)
        {
          String part = lines[i].substring(s, e);

          pCanvas.text(part, x+xptr, y);
        }
        y+=getHeight();
      }
    }
  }

  public class GBackground
  {
    public GStateImage pImage = null;

    public int iStretchMode = IMAGE_Stretch_All;
    public int iFillColor = 0;
    public int iStrokeColor = 0;
    public int iStrokeWeight = 1;
    
    public boolean bShowRect = true;
    public int iRectStyle = 0;
    public int iRectValue = 0;
    
    public GBackground()
    {
    }

    public GBackground(GStateImage img, int style)
    {
      setImage(img, style);
    }

    public GBackground(int fill, int stroke, int weight)
    {
      setColors(fill, stroke, weight);
    }

    public GBackground(int fill, int stroke, int weight, int style, int value)
    {
      setColors(fill, stroke, weight, style, value);
    }
    
    public void remove()
    {
      if (pImage!=null)
      {
        // copyFrom shares this GStateImage by reference, so other backgrounds holding it lose
        // their image too.
        pImage.remove();
        pImage = null;
      }
    }

    public void setColors(int fill, int stroke, int weight)
    {
      iStrokeWeight = constrainValues(weight,0,9);
      iStrokeColor = stroke;
      iFillColor = fill;

      // setColors and setStyle always re-enable the rectangle, even while an image is set.
      bShowRect = true;
    }
    
    public void setColors(int fill, int stroke, int weight, int style, int value)
    {
      setColors(fill, stroke, weight);
      setStyle(style, value);
    }
    
    public void setStyle(int style, int value)
    {
      iRectStyle = style;
      iRectValue = value;
      
      bShowRect = true;
    }
    
    public void copyFrom(GBackground back)
    {
      if (back!=null)
      {
        bShowRect = back.bShowRect;
        // setImage recomputes bShowRect from whether the image is null, replacing the value copied
        // just above.
        setImage(back.pImage, back.iStretchMode);
  
        iFillColor = back.iFillColor;
        iStrokeColor = back.iStrokeColor;
        iStrokeWeight = back.iStrokeWeight;
        iRectStyle = back.iRectStyle;
        iRectValue = back.iRectValue;
      }
    }

    public void setImage(GStateImage img, int style)
    {
      pImage = img;
      bShowRect = img==null;
      // A negative style keeps the current stretch mode. A non-null image hides the rectangle.
      if (style>=0)
      {
        iStretchMode = style;
      }
    }

    public GStateImage getBkgndImage()
    {
      return pImage;
    }

    protected int getFillColor(int state)
    {
      return DefaultColours.getBackgroundColor(state, iFillColor);
    }

    protected int getBorderColor(int state)
    {
      return DefaultColours.getBorderColor(state, iStrokeColor);
    }

    protected void drawImage(GWidget pWidget, int state)
    {
      if (pImage!=null)
      {
        pImage.drawImageAsBackground(iStretchMode, pWidget, state);
      }
    }

    protected void drawRect(int left, int top, int right, int bottom, int state)
    {
      // A weight of 0 draws no border.
      if (iStrokeWeight > 0)
      {
        pCanvas.stroke(getBorderColor(state));
        pCanvas.strokeWeight(iStrokeWeight);
      } else
      {
        pCanvas.noStroke();
      }

      int iThickness = iRectValue;
      if (iRectStyle==RECTSTYLE_Button)
      {
        // pressed states (5, 4) invert the step
        if (checkEitherStatus(state, 5, 4))
        {
          // For states 5 and 4, an iRectValue of 0 or 1 takes the fill of state 3. The step also
          // flips: a positive value becomes 0, and zero or a negative value becomes 1.
          if (iRectValue<=1 && iRectValue>=0)
          {
            pCanvas.fill(getFillColor(3));
          } else
          {
            pCanvas.fill(getFillColor(state));
          }
          
          if (iRectValue>0)
          {
            iThickness = 0;
          } else
          {
            iThickness = 1;
          }
        } else
        {
          pCanvas.fill(getFillColor(state));
        }
      } else
      {
        pCanvas.fill(getFillColor(state));
      }

      int h = bottom-top;
      int w = right-left;
      drawStyledRect(left, top, w, h, 0, 0, iRectStyle, iThickness);
    }

    protected void draw(int left, int top, int right, int bottom, int state)
    {
      if (bShowRect)
      {
        drawRect(left, top, right, bottom, state);
      }
      if (pImage!=null)
      {
        pImage.drawImageAsPanel(left, top, right, bottom, state);
      }
    }

    protected void draw(GWidget pWidget, int state)
    {
      // A null widget draws nothing.
      if (pWidget!=null)
      {
        if (bShowRect)
        {
          drawRect(pWidget.Left, pWidget.Top, pWidget.Right, pWidget.Bottom, state);
        }
        if (pImage!=null)
        {
          drawImage(pWidget, state);
        }
      }
    }
  }
  //------------------------------------------------------------------------------

// GStateImage contains one image with one or more sub-images, one for
//   each state, stacked along the Y axis

/**
 * Every glyph draws onto pCanvas, which starts null, so it must be assigned before any draw method
 * runs.
 */
  public class GStateImage
  {
		/**
		 * One frame per state, stacked vertically, with slice widths for the edges that are not
		 * stretched.
		 */
		public PImage pImage = null;
		public int iBlend = BLEND;
		/**
		 * Targets are shifted up and left by this margin, so it falls outside the widget bounds.
		 */
		public int iTransparentBorder = 0;
		/**
		 * Also selects the glyph drawn when pImage is null.
		 */
		public int iStateCount = 0;
		
		/**
		 * Widths of the fixed edges in source pixels; only the area between them is stretched.
		 */
		protected int iSliceTop = 0;
		protected int iSliceLeft = 0;
		protected int iSliceBottom = 0;
		protected int iSliceRight = 0;

    public GStateImage(int states)
    {
      iStateCount = states;
    }

    public GStateImage(PImage img, int states, int border)
    {
      this(img, states, border, BLEND);
    }
    
    public GStateImage(PImage img, int states, int border, int pBlend)
    {
      setImage(img, states, border);
      iBlend = pBlend;
    }
    
    public GStateImage(String imgFile, int states, int border)
    {
      this(pApplet.loadImage(imgFile), states, border, BLEND);
    }
    
    public void remove()
    {
      pImage = null;
    }
    
    public PImage getImage()
    {
      return pImage;
    }
    
    public int getTransparentBorder()
    {
      return iTransparentBorder;
    }
    
    public int getStateCount()
    {
      return iStateCount;
    }
    
    /**
     * Without an image, both dimensions fall back to the size implied by the state count.
     */
    int Height()
    {
      if (pImage!=null)
      {
        return pImage.height;
      } else
      {
        return getDrawnImageSize();
      }
    }
    
    int Width()
    {
      if (pImage!=null)
      {
        return pImage.width;
      } else
      {
        return getDrawnImageSize();
      }
    }

    public int getVisibleImageHeight()
    {
      if (iStateCount>1 && pImage!=null)
      {
        // Each state row loses the transparent border at both ends, so a 100-pixel image with four
        // states and border 2 leaves 21.
        return Height()/iStateCount - 2*iTransparentBorder;
      } else
      {
        return Height() - 2*iTransparentBorder;
      }
    }
    
    void copyFrom(GStateImage from)
    {
      pImage = from.pImage;
      iBlend = from.iBlend;
      iTransparentBorder = from.iTransparentBorder;
      iStateCount = from.iStateCount;
      
      iSliceTop = from.iSliceTop;
      iSliceLeft = from.iSliceLeft;
      iSliceBottom = from.iSliceBottom;
      iSliceRight = from.iSliceRight;
    }
    
    void setImage(PImage img, int states, int border)
    {
      int h,w;

      iStateCount = states;
      iTransparentBorder = border;
      
      pImage = img;
      if (pImage!=null)
      {
        w = pImage.width;
        if (iStateCount>1)
        {
          h = pImage.height/iStateCount;
        } else
        {
          h = pImage.height;
        }

      } else
      {
        w = h = 12;
      }
      
      // Slice margins are a third of one state's size. A 90x60 image with three states has
      // 20-pixel rows, giving top and bottom 6 and left and right 30. Without an image, 12x12
      // gives 4 on every side.
      iSliceTop = iSliceBottom = h/3;
      iSliceLeft = iSliceRight = w/3;
    }

    void setImage(String rsrc, int states, int border)
    {
      setImage(pApplet.loadImage(rsrc), states, border);
    }
    
    void setBlend(int blend)
    {
      iBlend = blend;
    }
    
    int getBlend()
    {
      return iBlend;
    }
    
    public int getStateFrom(boolean enable, boolean pointer, boolean pressed)
    {
      // Disabled wins over pointer and pressed; state 4 is the pointer without a press.
      if (!enable)
      {
        return 1; // disabled
      }
      
      if (pointer)
      {
        if (pressed)
        {
          return 5;
        } else
        {
          return 4;
        }
      } else
      {
        if (pressed)
        {
          return 3;
        } else
        {
          return 0; // normal
        }
      }
    }
    
    protected int getImageStateHeight()
    {
      if (pImage!=null)
      {
        if (iStateCount>1)
        {
          return pImage.height/iStateCount;
        } else
        {
          return pImage.height;
        }
      } else
      {
        return getDrawnImageSize();
      }
      
    }
    
    protected int getImageStateOffset(int state)
    {
      if (iStateCount<2)
      {
        return 0;
      }
      
      // Rows by state count: with four or more, normal is 0, pressed 1, pointer 2 and disabled 3.
      // With three, pointer and pressed share 1 and disabled is 2. With two, a disabled state
      // falls through to row 0.
      if (checkStatus(state, 1))
      {
        if (iStateCount>3)
        {
          return 3;
        } else if (iStateCount>2)
        {
          return 2;
        } 
      } else if (checkEitherStatus(state, 5, 4))
      {
        if (iStateCount>3)
        {
          return 2;
        }
        return 1;
      } else if (checkStatus(state, 3))
      {
        return 1;
      }
      return 0;
    }
    
    void drawImageAsBackground(int align, GWidget pWidget, int status)
    {
      switch(align)
      {
        case IMAGE_As_Glyph:
          // Shifting by the border puts the transparent margin outside the widget's corner. An
          // unknown align draws nothing.
          draw(status, pWidget.Left-iTransparentBorder, pWidget.Top-iTransparentBorder, LEFT, TOP);
          break;
        case IMAGE_Stretch_All:
          drawImageAsPanel(pWidget, status);
          break;
        case IMAGE_Stretch_Width:
          drawImageAsButton(pWidget, status);
          break;
        case IMAGE_Stretch_Left:
        case IMAGE_Stretch_Center:
        case IMAGE_Stretch_Right:
          drawImageAsTab(pWidget, status, align);
          break;
        default:
          break;
      }
    }
    
    protected int getDrawnImageSize()
    {
      // These sizes stand in for the image's dimensions when no image is set.
      switch(iStateCount)
      {
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 3:  // three state image
          return 20;
        case 24:
        case 25:
        case 26:
        case 4:
          return 15;
        default:
          return 12;
      }
    }
  
  /**
   * The cube spans nX+1 to nX+21 across and nY+1 to nY+20 down.
   */
  protected void drawGlyphAsPerspCube(int nX, int nY, int nC1, int nC2, int nC3) {
    //---- draws a cube in perspective, one face per colour nC1..nC3.
    //---- faces filled with the background or pressed colour get the pressed border.
    pCanvas.beginShape(QUAD);
    // In QUAD mode every four vertices make one face, so each block must keep exactly four
    // vertices, with its fill and stroke set before them.
    pCanvas.fill(nC1);
    if ((nC1 == DefaultColours.Background) || (nC1 == DefaultColours.BkgndPressed))
      pCanvas.stroke(DefaultColours.BorderPressed);
    else
      pCanvas.stroke(DefaultColours.BorderActive);
    pCanvas.vertex(nX+12,nY+1);
    pCanvas.vertex(nX+20,nY+4);
    pCanvas.vertex(nX+10,nY+9);
    pCanvas.vertex(nX+1,nY+5);
    pCanvas.fill(nC2);
    if ((nC2 == DefaultColours.Background) || (nC2 == DefaultColours.BkgndPressed))
      pCanvas.stroke(DefaultColours.BorderPressed);
    else
      pCanvas.stroke(DefaultColours.BorderActive);
    pCanvas.vertex(nX+1,nY+5);
    pCanvas.vertex(nX+4,nY+15);
    pCanvas.vertex(nX+11,nY+20);
    pCanvas.vertex(nX+11,nY+9);
    pCanvas.fill(nC3);
    if ((nC3 == DefaultColours.Background) || (nC3 == DefaultColours.BkgndPressed))
      pCanvas.stroke(DefaultColours.BorderPressed);
    else
      pCanvas.stroke(DefaultColours.BorderActive);
    pCanvas.vertex(nX+11,nY+9);
    pCanvas.vertex(nX+11,nY+20);
    pCanvas.vertex(nX+20,nY+13);
    pCanvas.vertex(nX+21,nY+4);
    pCanvas.endShape();
  }
  
  /**
   * At nX=nY=0 the cube spans 0 to 12 across and 0 to 19 down. The hexagon outline is drawn first
   * so the faces can cover it.
   */
  protected void drawGlyphAsOrthoCube(int nX, int nY, int nC1, int nC2, int nC3, int nC4, int nC5) {
    //---- draws an orthographic cube outline; a face colour of COLOR_None leaves that face unfilled.
    int nXs = nX, nYs = nY; //--- remember
    pCanvas.beginShape();
    pCanvas.fill(DefaultColours.BkgndNormal);
    pCanvas.stroke(DefaultColours.TextNormal);
    pCanvas.vertex(nXs+6,nYs);
    pCanvas.vertex(nXs+12,nYs+6);
    pCanvas.vertex(nXs+12,nYs+13);
    pCanvas.vertex(nXs+6,nYs+19);
    pCanvas.vertex(nXs,nYs+13);
    pCanvas.vertex(nXs,nYs+6);
    pCanvas.endShape(CLOSE);
    pCanvas.beginShape(LINE);
    pCanvas.noFill();
    pCanvas.stroke(DefaultColours.BorderNormal);
    // Vertices are listed in pairs, the start and end of each edge.
    pCanvas.vertex(nXs+6,nYs);
    pCanvas.vertex(nXs+6,nYs+7);
    pCanvas.vertex(nXs+6,nYs+7); pCanvas.vertex(nXs+12,nYs+13);
    pCanvas.vertex(nXs+6,nYs+7); pCanvas.vertex(nXs,nYs+13);
    pCanvas.endShape();
    // The nC4 and nC5 faces are drawn before the front edges, so those edges stay visible over
    // them.
    if (nC4 != COLOR_None) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC4);
      pCanvas.vertex(nXs+6,nYs);
      pCanvas.vertex(nXs+6,nYs+7);
      pCanvas.vertex(nXs+12,nYs+13);
      pCanvas.vertex(nXs+12,nYs+6);
      pCanvas.endShape();
    }
    if (nC5 != COLOR_None) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC5);
      pCanvas.vertex(nXs,nYs+6);
      pCanvas.vertex(nXs,nYs+13);
      pCanvas.vertex(nXs+6,nYs+7);
      pCanvas.vertex(nXs+6,nYs);
      pCanvas.endShape();
    }
    pCanvas.beginShape(LINE);
    pCanvas.stroke(DefaultColours.TextNormal);
    pCanvas.vertex(nXs,nYs+6);
    pCanvas.vertex(nXs+6,nYs+12);
    pCanvas.vertex(nXs+6,nYs+12); pCanvas.vertex(nXs+6,nYs+19);
    pCanvas.vertex(nXs+6,nYs+12); pCanvas.vertex(nXs+12,nYs+6);
    pCanvas.endShape();
    // The nC1 to nC3 faces are drawn last, so wherever they are filled they redraw the front edges
    // in the pressed border colour.
    if (nC1 != COLOR_None) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC1);
      pCanvas.vertex(nXs+6,nYs);
      pCanvas.vertex(nXs+12,nYs+6);
      pCanvas.vertex(nXs+6,nYs+12);
      pCanvas.vertex(nXs,nYs+6);
      pCanvas.endShape();
    }
    if (nC2 != COLOR_None) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC2);
      pCanvas.vertex(nXs,nYs+6);
      pCanvas.vertex(nXs,nYs+13);
      pCanvas.vertex(nXs+6,nYs+19);
      pCanvas.vertex(nXs+6,nYs+12);
      pCanvas.endShape();
    }
    if (nC3 != COLOR_None) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC3);
      pCanvas.vertex(nXs+6,nYs+12);
      pCanvas.vertex(nXs+6,nYs+19);
      pCanvas.vertex(nXs+12,nYs+13);
      pCanvas.vertex(nXs+12,nYs+6);
      pCanvas.endShape();
    }
  }
  
  /**
   * This is a closed seven-point arrow with its tip at (nX, nY). It is 8 pixels wide and 14 high.
   */
  protected void drawGlyphAsCursorArrow(int nX, int nY) {
    int nXs = nX, nYs = nY; //--- remember
    pCanvas.beginShape();
    pCanvas.stroke(DefaultColours.TextActive);
    pCanvas.fill(DefaultColours.Background);
    pCanvas.vertex(nXs,nYs);
    pCanvas.vertex(nXs,nYs+11);
    pCanvas.vertex(nXs+2,nYs+9);
    pCanvas.vertex(nXs+5,nYs+14);
    pCanvas.vertex(nXs+7,nYs+13);
    pCanvas.vertex(nXs+5,nYs+8);
    pCanvas.vertex(nXs+8,nYs+8);
    pCanvas.endShape(CLOSE);
  }
		/**
		 * Used when no image is set; iStateCount selects the glyph, and values without a case draw
		 * nothing. Stroke, fill and noFill set here stay on the canvas.
		 */
		protected void drawWithoutImage(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState)
		{
			switch (iStateCount)
			{
			case 0: // Checkbox / Radiobutton
				// An 11 px circle centered in the bounds; a 3 px dot marks checked.
				int iGlyphSize = 11;
				int iXCenter = (iMinX + iMaxX) / 2;
				int iYCenter = (iMinY + iMaxY) / 2;
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else
				{ // Normal
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3))
					{ // Pushed
						pCanvas.fill(DefaultColours.BkgndPressed);
					}
					else
					{
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				pCanvas.ellipse(iXCenter, iYCenter, iGlyphSize, iGlyphSize);
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					pCanvas.fill(DefaultColours.TextActive);
					pCanvas.ellipse(iXCenter, iYCenter, 3, 3);
				}
				break;
			case 1:

				if (checkStatus(iState, 1))
				{
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else
				{
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3))
					{
						pCanvas.fill(DefaultColours.BkgndPressed);
					}
					else
					{
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				pCanvas.rect(iMinX, iMinY, iMaxX - iMinX, iMaxY - iMinY);
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					// Inset by 2 px so the 3 px stroke stays inside the box.
					iMinX += 2;
					iMaxX -= 2;
					iMaxY -= 2;
					iMinY += 2;
					// strokeWeight persists on the canvas, hence the reset to 1 afterwards.
					pCanvas.strokeWeight(3);
					pCanvas.line(iMinX, iMinY, iMaxX, iMaxY);
					pCanvas.line(iMinX, iMaxY, iMaxX, iMinY);
					pCanvas.strokeWeight(1);
				}
				break;
			case 2:
			case 3:
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else { // Normal
					pCanvas.stroke(DefaultColours.TextNormal);
					if (checkEitherStatus(iState, 5, 3)) {
						pCanvas.fill(DefaultColours.BkgndPressed); // Pushed
					}
					else {
						pCanvas.fill(DefaultColours.BkgndNormal);
					}
				}
				// Case 3 draws no box, only the tick.
				if (iStateCount == 2) {
					pCanvas.rect(iMinX, iMinY, iMaxX - iMinX, iMaxY - iMinY);
				}
				if (checkEitherStatus(iState, 5, 4))
				{ // Checked
					pCanvas.strokeWeight(3);
					// The tick sits 2 px left of center: a short stroke down 5 px, then a long one
					// up to 8 px right of and 8 px above center.
					iXCenter = (iMinX + iMaxX) / 2 - 2;
					iYCenter = (iMinY + iMaxY) / 2;
					pCanvas.line(iXCenter - 5, iYCenter, iXCenter, iYCenter + 5);
					pCanvas.line(iXCenter - 1, iYCenter + 6, iXCenter + 8, iYCenter - 8);
					pCanvas.strokeWeight(1);
				}
				break;
			case 4:
				pCanvas.strokeWeight(1);
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.fill(DefaultColours.BkgndDisabled);
				}
				else if (checkEitherStatus(iState, 5, 3)) {
					pCanvas.fill(DefaultColours.BkgndPressed); // Pushed
				}
				else {
					pCanvas.fill(DefaultColours.BkgndActive);
				}
				if (checkStatus(iState, 1))
				{ // Disabled
					pCanvas.stroke(DefaultColours.TextDisabled);
				}
				else if (checkEitherStatus(iState, 5, 3)) {
					pCanvas.stroke(DefaultColours.BorderPressed);
				}
				else {
					pCanvas.stroke(DefaultColours.TextActive);
				}

				// A 5 by 15 bar spanning center - 2 to center + 3 across and center - 7 to center
				// + 8 down.
				pCanvas.rect((iMinX + iMaxX) / 2 - 2, (iMinY + iMaxY) / 2 - 7, 5, 15);
				break;
			case 10: // Box with ruled lines
			case 11:
				int iPtx = iMinX + 2;
				int iPty = iMinY + 2;
				int iLeft = 5, iDepth = 3;
				// Frame 16 wide (5 * 3 + 1) and 18 tall (6 * iDepth), 2 px in from the corner.
				pCanvas.beginShape(QUAD);
				pCanvas.fill(DefaultColours.Background);
				pCanvas.stroke(DefaultColours.TextActive);
				pCanvas.vertex(iPtx, iPty);
				iPty += 6 * iDepth;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 5 * 3 + 1;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 6 * iDepth;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				// Four 10 px rules, iDepth apart, at iMinY + 7, 10, 13 and 16, starting 5 px in.
				pCanvas.beginShape(LINE);
				int iPtx2 = iMinX + iLeft;
				int iPty2 = iMinY + 1 + iDepth * 2;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 -= 10;
				iPty2 += iDepth;
				pCanvas.vertex(iPtx2, iPty2);
				iPtx2 += 10;
				pCanvas.vertex(iPtx2, iPty2);
				pCanvas.endShape();
				break;
			case 12: // Grey ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 0xFFCCCCCC, 0xFFCCCCCC, 0xFFCCCCCC, COLOR_None, COLOR_None);
				break;
			case 13: // Coloured ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, 0xFFF04545, 0xFF85BB3A, 0xFF3479BB, COLOR_None, COLOR_None);
				break;
			case 14: // Red rays with a fading yellow glow

				int iX = iMinX + 10, iY = iMinY + 9;

				pCanvas.stroke(0xFFFF0000);
				pCanvas.line(iX - 10, iY, iX - 5, iY);
				pCanvas.line(iX + 10, iY, iX + 5, iY);
				pCanvas.line(iX, iY - 10, iX, iY - 5);
				pCanvas.line(iX, iY + 10, iX, iY + 5);
				pCanvas.line(iX - 7, iY - 7, iX - 4, iY - 4);
				pCanvas.line(iX + 7, iY + 7, iX + 4, iY + 4);
				pCanvas.line(iX - 7, iY + 7, iX - 4, iY + 4);
				pCanvas.line(iX + 7, iY - 7, iX + 4, iY - 4);

				pCanvas.noFill();

				// Nine rings of diameter 2 to 18, fading from alpha 235 to 75 as they widen.
				for (int i = 2; i < 20; i += 2)
				{
					pCanvas.stroke(transparentColor(0xFFFFFF00, 255 - i * 10));
					pCanvas.ellipse(iX, iY, i, i);
				}

				break;
			case 15: // cursor
				drawGlyphAsPerspCube(iMinX, iMinY, DefaultColours.BkgndPressed,
					DefaultColours.BkgndNormal,
					DefaultColours.BkgndNormal);
				drawGlyphAsCursorArrow(iMinX + 12, iMinY + 5);
				break;
			case 16: // selected cursor
				drawGlyphAsPerspCube(iMinX, iMinY, DefaultColours.BkgndPressed,
					DefaultColours.BkgndPressed,
					DefaultColours.BkgndPressed);
				drawGlyphAsCursorArrow(iMinX + 12, iMinY + 5);
				break;
			case 17: // empty perspective cube
				drawGlyphAsPerspCube(iMinX - 1, iMinY, DefaultColours.Background,
					DefaultColours.Background, DefaultColours.Background);
				break;
			case 18: // empty ortho cube
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, DefaultColours.Background,
					DefaultColours.Background, DefaultColours.Background, COLOR_None, COLOR_None);
				break;
			case 19: // ortho cube pushed on first face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, DefaultColours.BkgndPressed, COLOR_None, COLOR_None, COLOR_None, COLOR_None);
				break;
			case 20: // ortho cube pushed on second face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, COLOR_None, DefaultColours.BkgndPressed, COLOR_None, COLOR_None, COLOR_None);
				break;
			case 21: // ortho cube pushed on third face
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, COLOR_None, COLOR_None, DefaultColours.BkgndPressed, COLOR_None, COLOR_None);
				break;
			case 22:
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, COLOR_None, COLOR_None, COLOR_None, COLOR_None, DefaultColours.BkgndPressed);
				break;
			case 23:
				drawGlyphAsOrthoCube(iMinX + 4, iMinY, COLOR_None, COLOR_None, COLOR_None, DefaultColours.BkgndPressed, COLOR_None);
				break;
			case 24: // Square outline with an inner square
				// Outer 10 px square from (iMinX + 4, iMinY + 2), then a 4 px square inside it;
				// both are centered on (iMinX + 9, iMinY + 7).
				iPtx = iMinX + 2;
				iPty = iMinY;
				pCanvas.beginShape(QUAD);
				pCanvas.noFill();
				pCanvas.stroke(DefaultColours.TextActive);
				iPtx += 2;
				iPty += 2;
				pCanvas.vertex(iPtx, iPty);
				iPty += 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 3;
				iPty += 3;
				pCanvas.vertex(iPtx, iPty);
				iPty += 4;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 4;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 4;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				break;
			case 25: // Square outline with crossing lines
				// A 6 px square from (iMinX + 6, iMinY + 4) and two diagonals from (iMinX + 4,
				// iMinY + 2) to (iMinX + 14, iMinY + 12), all centered on (iMinX + 9, iMinY + 7).
				iPtx = iMinX + 4;
				iPty = iMinY;
				pCanvas.beginShape(QUAD);
				pCanvas.noFill();
				pCanvas.stroke(DefaultColours.TextActive);
				iPtx += 2;
				iPty += 4;
				pCanvas.vertex(iPtx, iPty);
				iPty += 6;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 6;
				pCanvas.vertex(iPtx, iPty);
				iPty -= 6;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				pCanvas.beginShape(LINE);
				iPtx = iMinX + 4;
				iPty = iMinY + 2;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				iPty += 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx -= 10;
				pCanvas.vertex(iPtx, iPty);
				iPtx += 10;
				iPty -= 10;
				pCanvas.vertex(iPtx, iPty);
				pCanvas.endShape();
				break;
			case 26:  // triangle nub
				iPtx = iMinX;
				iPty = iMinY;
				pCanvas.beginShape();
				pCanvas.fill(DefaultColours.BkgndPressed);
				pCanvas.stroke(DefaultColours.BorderPressed);
				// A right-pointing triangle 10 px tall with its tip 5 px out at mid height; CLOSE
				// joins the last vertex back to the first.
				pCanvas.vertex(iPtx + 6, iPty + 2);
				pCanvas.vertex(iPtx + 6, iPty + 2 + 10);
				pCanvas.vertex(iPtx + 6 + 5, iPty + 2 + 10 - 5);
				pCanvas.endShape(CLOSE);
				break;
			}
		}

		/**
		 * blend() ignores tint, so a tinted (faded) part is drawn with image() when simple images
		 * are enabled.
		 */
		protected void blendImage(int iSrcX, int iSrcY, int iSrcW, int iSrcH, int iDstX, int iDstY,
								  int iDstW, int iDstH, int iMode)
		{
			if (bSimpleImagesEnabled && pCanvas.tint)
				pCanvas.image(pImage, iDstX, iDstY, iDstW, iDstH, iSrcX, iSrcY, iSrcX + iSrcW, iSrcY + iSrcH);
			else
				pCanvas.blend(pImage, iSrcX, iSrcY, iSrcW, iSrcH, iDstX, iDstY, iDstW, iDstH, iMode);
		}

		/**
		 * Three columns (left, stretched center, right), each in three rows (top, stretched
		 * middle, bottom). Source rows start at iSrcY, the state frame's offset. A column of zero
		 * width is skipped, and so is the middle row when its height is zero. Every target is
		 * shifted up and left by iTransparentBorder.
		 */
		protected void drawImagesSlices(int iMinX, int iMinY, int iLeftW, int iRightW,
										int iTopH, int iBottomH, int iCenterSrcW, int iCenterSrcH,
										int iCenterDstW, int iCenterDstH, int iSrcY)
		{
			int iOfsX;
			int iOfsY;

			// left part
			if (iLeftW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX - iTransparentBorder;
				blendImage(0, iSrcY, iLeftW, iTopH, iOfsX, iOfsY, iLeftW, iTopH,
					iBlend);
				iOfsY += iTopH;
				if (iCenterDstH > 0)
				{
					blendImage(0, iSrcY + iTopH, iLeftW, iCenterSrcH, iOfsX, iOfsY, iLeftW,
						iCenterDstH, iBlend);
				}
				blendImage(0, iSrcY + iTopH + iCenterSrcH, iLeftW, iBottomH, iOfsX,
					iOfsY + iCenterDstH, iLeftW, iBottomH, iBlend);
			}
			// middle part
			if (iCenterDstW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX + iLeftW - iTransparentBorder;
				blendImage(iSliceLeft, iSrcY, iCenterSrcW, iTopH, iOfsX, iOfsY, iCenterDstW,
					iTopH, iBlend);
				iOfsY += iTopH;
				if (iCenterDstH > 0)
				{
					blendImage(iSliceLeft, iSrcY + iTopH, iCenterSrcW, iCenterSrcH, iOfsX, iOfsY,
						iCenterDstW, iCenterDstH, iBlend);
				}
				blendImage(iSliceLeft, iSrcY + iTopH + iCenterSrcH, iCenterSrcW, iBottomH, iOfsX,
					iOfsY + iCenterDstH, iCenterDstW, iBottomH, iBlend);
			}
			// right part
			if (iRightW > 0)
			{
				iOfsY = iMinY - iTransparentBorder;
				iOfsX = iMinX + iLeftW + iCenterDstW - iTransparentBorder;
				// The right column is always taken from the image's right edge, whatever the
				// center width.
				blendImage(pImage.width - iRightW, iSrcY, iRightW, iTopH, iOfsX, iOfsY, iRightW,
					iTopH, iBlend);
				iOfsY += iTopH;
				if (iCenterDstH > 0)
				{
					blendImage(pImage.width - iRightW, iSrcY + iTopH, iRightW, iCenterSrcH, iOfsX,
						iOfsY, iRightW, iCenterDstH, iBlend);
				}
				blendImage(pImage.width - iRightW, iSrcY + iTopH + iCenterSrcH, iRightW, iBottomH,
					iOfsX, iOfsY + iCenterDstH, iRightW, iBottomH, iBlend);
			}
		}

		void drawImageAsButton(GWidget widget, int iState) {
			if (widget != null) {
				drawImageAsButton(widget.Left, widget.Top, widget.Right, widget.Bottom, iState);
			}
		}

		/**
		 * Buttons stretch only horizontally: the frame's own height h is drawn and iMaxY is not
		 * used. Without an image the glyph picked by iStateCount is drawn instead.
		 */
		void drawImageAsButton(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState)
		{
			if (pImage == null) {
				drawWithoutImage(iMinX, iMinY, iMaxX, iMaxY, iState);
				return;
			}
			int w = iMaxX - iMinX;
			int h = getImageStateHeight();
			int srcW = pImage.width - iSliceLeft - iSliceRight;
			// Both caps overhang the bounds by iTransparentBorder. E.g. width 100, slices 10 and
			// 10, border 2: 100 - 8 - 8 = 84 px of stretched center.
			int dstW = w - (iSliceLeft - iTransparentBorder) - (iSliceRight - iTransparentBorder);
			// Frames are stacked vertically, each h high, and the state picks which frame the
			// source rows come from.
			int iOfs = getImageStateOffset(iState) * h;

			// Only images with fewer than three states are dimmed by tint when disabled. Others
			// show their frame as is.
			boolean bDisabled = iStateCount < 3 && checkStatus(iState, 1);
			if (bDisabled)
			{
				pCanvas.tint(255, 64);
			}

			if ( dstW > 0)
			{
				blendImage(iSliceLeft, iOfs, srcW, h, iMinX + iSliceLeft - iTransparentBorder,
					iMinY - iTransparentBorder, dstW, h, BLEND);
			}
			else
			{
				// Zero keeps the right cap directly after the left one when the button is narrower
				// than its caps.
				dstW = 0;
			}

			if (iMaxX > iMinX)
			{
				// Caps are clamped to half the width plus the border, so on narrow buttons the
				// left and right caps meet instead of overlapping.
				int iBorderLen = PApplet.ceil(w / 2.0F) + iTransparentBorder;
				int iBorderRight = iSliceRight > iBorderLen ? iBorderLen : iSliceRight;
				int iBorderLeft = iSliceLeft > iBorderLen ? iBorderLen : iSliceLeft;

				if (iBorderLeft > 0)
				{
					blendImage(0, iOfs, iBorderLeft, h, iMinX - iTransparentBorder,
						iMinY - iTransparentBorder, iBorderLeft, h, BLEND);
				}
				if (iBorderRight > 0)
				{
					blendImage(pImage.width - iBorderRight, iOfs, iBorderRight, h,
						iMinX + iBorderLeft + dstW - iTransparentBorder, iMinY - iTransparentBorder, iBorderRight, h,
						BLEND);
				}
			}
			if (bDisabled)
			{
				// Tint persists on the canvas; without this, later drawing would stay translucent.
				pCanvas.noTint();
			}
		}

		void drawImageAsTab(GWidget widget, int iState, int iMode) {
			if (widget != null) {
				drawImageAsTab(widget.Left, widget.Top, widget.Right, widget.Bottom, iState, iMode);
			}
		}

		   /**
		    * Tabs stretch in both directions. iMode picks the caps: 3 draws only the left cap, 5
		    * only the right cap, and any other value neither. Edge lines stand in for the missing
		    * caps. Without an image nothing is drawn, unlike buttons, which fall back to a glyph.
		    */
		   void drawImageAsTab(int iMinX, int iMinY, int iMaxX, int iMaxY, int iState, int iMode)
		   {
		     if (pImage == null || iMaxX < iMinX || iMaxY < iMinY) return;

		     int h = getImageStateHeight();
		     int iOfs = getImageStateOffset(iState) * h;

		     int w = iMaxX - iMinX;
		     // Each cap is limited to half the extent plus the border, so opposite caps never
		     // overlap. E.g. height 15 with border 2 gives ceil(7.5) + 2 = 10, so a 12 px top
		     // slice shrinks to 10.
		     int iBorderLen = PApplet.ceil((iMaxY - iMinY) / 2.0F) + iTransparentBorder;
		     int iBorderBottom = iSliceBottom > iBorderLen ? iBorderLen : iSliceBottom;
		     int iBorderTop = iSliceTop > iBorderLen ? iBorderLen : iSliceTop;

		     iBorderLen = PApplet.ceil((iMaxX - iMinX) / 2.0F) + iTransparentBorder;
		     int iBorderRight = iSliceRight > iBorderLen ? iBorderLen : iSliceRight;
		     int iBorderLeft = iSliceLeft > iBorderLen ? iBorderLen : iSliceLeft;

		     int srcW = pImage.width - iBorderLeft - iBorderRight;
		     int srcH = h - iBorderTop - iBorderBottom;
		     // The middle fills what the caps leave, and each cap overhangs by the transparent
		     // border. E.g. height 30, top and bottom 8, border 2: 30 - 6 - 6 = 18.
		     int dstH = iMaxY - iMinY - (iBorderTop - iTransparentBorder) - (iBorderBottom - iTransparentBorder);
		     if (dstH < 0) dstH = 0;

		     boolean bDisabled = iStateCount < 3 && checkStatus(iState, 1);
		     if (bDisabled)
		     {
		       pCanvas.tint(255, 64);
		     }

		     if (iMode == IMAGE_Stretch_Left)
		     {
		       int dstW = w - (iBorderLeft - iTransparentBorder);
		       if (dstW < 0) dstW = 0;
		       drawImagesSlices(iMinX, iMinY, iBorderLeft, 0, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // The right-edge line is drawn only for a positive width.
		       if (iMaxX > iMinX)
		       {
		         // draw decoration
		         pCanvas.stroke(DefaultColours.ColorLowered);
			     pCanvas.line(iMaxX, iMinY + iTransparentBorder, iMaxX, iMaxY - iTransparentBorder);
		       }
		     }
		     else if (iMode == IMAGE_Stretch_Right)
		     {
		       int dstW = w - (iBorderRight - iTransparentBorder);
		       if (dstW < 0) dstW = 0;
		       // Adding the border here cancels the shift inside drawImagesSlices, so without a
		       // left cap the middle starts exactly at iMinX.
		       drawImagesSlices(iMinX + iTransparentBorder, iMinY,
		                 0, iBorderRight, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // draw decoration
		       pCanvas.stroke(DefaultColours.ColorLowered);
		       pCanvas.line(iMinX, iMinY + iTransparentBorder, iMinX, iMaxY - iTransparentBorder);
		       pCanvas.stroke(DefaultColours.ColorRaised);
		       pCanvas.line(iMinX+1, iMinY+iTransparentBorder+1, iMinX+1, iMaxY - iTransparentBorder);
		     }
		     else
		     {
		       int dstW = w;
		       if (dstW < 0) dstW = 0;
		       drawImagesSlices(iMinX + iTransparentBorder, iMinY,
		                 0, 0, iBorderTop, iBorderBottom, srcW, srcH, dstW, dstH, iOfs);
		       // draw decoration
		       pCanvas.stroke(DefaultColours.ColorRaised);
		       pCanvas.line(iMinX + 1, iMinY + iTransparentBorder + 1, iMinX + 1, iMaxY - iTransparentBorder);
		       pCanvas.stroke(DefaultColours.ColorLowered);
		       pCanvas.line(iMinX, iMinY + iTransparentBorder, iMinX, iMaxY - iTransparentBorder);
		       pCanvas.line(iMaxX, iMinY + iTransparentBorder, iMaxX, iMaxY - iTransparentBorder);
		     }

		     if (bDisabled)
		     {
		       pCanvas.noTint();
		     }
		   }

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
      blendImage(0, iOffsetY, iWidth, iHeight, X, Y, iWidth, iHeight, BLEND);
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
            if (pUserEvent.iPointerEvent == EVENT_MOUSE_MOVED) {
              // pointer moved over this widget -> send a leave event (505) to all other active widgets
              pUserEvent.iPointerEvent = EVENT_MOUSE_EXITED;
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
              pUserEvent.iPointerEvent = EVENT_MOUSE_MOVED;
            }
            return true;
          }
        }
      }
      return false;
    }

    protected boolean processKeyEvent() {
      // TAB key pressed (401) moves the keyboard focus
      if ( (pUserEvent.iKeyCode == PApplet.TAB) && (pUserEvent.iKeyEvent == EVENT_KEY_PRESSED) ) {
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
    protected BitSet pState = new BitSet(STATUS_MAX_FLAGS);
    /**
     * Bits 0 to 7; setState() ignores other indices and getState() returns false for them.
     */
    public boolean isValidState(int iState) {
      if ( (iState>=0) && (iState<STATUS_MAX_FLAGS) ) return true;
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
      setState(STATUS_Hidden, !bValue);
    }
    public boolean isVisible() {
      return !getState(STATUS_Hidden);
    }
    public boolean isHidden() {
      return !isVisible();
    }

    public void setEnabled(boolean bValue) {
      setState(STATUS_Disabled, !bValue);
    }
    public boolean isDisabled() {
      return getState(STATUS_Disabled);
    }
    public boolean isEnabled() {
      return !isDisabled();
    }

    public void setActive(boolean bValue) {
      setState(STATUS_Active, bValue);
    }
    public boolean isActive() {
      return getState(STATUS_Active);
    }

    public void setPressed(boolean bValue) {
      setState(STATUS_Pressed, bValue);
    }
    public boolean isPressed() {
      return getState(STATUS_Pressed);
    }

    public void setChecked(boolean bValue) {
      setState(STATUS_Checked, bValue);
    }
    public boolean isChecked() {
      return getState(STATUS_Checked);
    }

    public void setAutoToggle(boolean bValue) {
      setState(STATUS_AutoToggle, bValue);
    }
    public boolean isAutoToggle() {
      return getState(STATUS_AutoToggle);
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
      if ( getState(STATUS_Disabled) ) return STATUS_Disabled;                           // disabled
      if ( getState(STATUS_Pressed) || getState(STATUS_Active) ) return STATUS_Active;   // pressed or active
      return STATUS_Normal;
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
      setState(STATUS_ToolTipActive, bValue);
    }
    public boolean isToolTipActive() {
      return getState(STATUS_ToolTipActive);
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
        if ( (pImage!=null) && (iImageStyle==IMAGE_Stretch_Width) ) {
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
      case EVENT_MOUSE_PRESSED: // pointer pressed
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
      case EVENT_MOUSE_RELEASED: // pointer released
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
      case EVENT_MOUSE_MOVED: // pointer moved
        // move event comes after active state was set by previous event
        if ( isActive() != bPointerAtPos) {
          // activate tool tip on enter, remove when leaving the widget
          setActive(bPointerAtPos);
          if ( !pUserEvent.isButtonPressed() ) {
            if (bPointerAtPos) {
              // mouse-over/enter event to activate tool tip
              pUserEvent.iPointerEvent = EVENT_MOUSE_ENTERED;
            } else {
              // mouse-leave event to de-activate tool tip
              pUserEvent.iPointerEvent = EVENT_MOUSE_EXITED;
            }
            handlePointerEvent();
            displayToolTip(pUserEvent.iPointerEvent == EVENT_MOUSE_ENTERED);
            pUserEvent.iPointerEvent = EVENT_MOUSE_MOVED;
          }
        }
        // call widget's pointer event function
        bResult = handlePointerEvent();
        break;
      case EVENT_MOUSE_DRAGGED: // pointer dragged
        // handle drag event when pointer is still grabbed by this widget
        if (equals(pPointerCaptureWidget))
          bResult = handlePointerEvent();
        break;
      case EVENT_SCROLL: // pointer wheel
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
      pCaptionPos = new AlignmentData(LEFT, CENTER, 1, 1);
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
        if (pCaptionPos.alignX() == RIGHT) {
          iX = Right - iMargin;
        } else if (pCaptionPos.alignX() == CENTER) {
          iX = (Left + Right) / 2;
        }
        if (pCaptionPos.alignY() == BOTTOM) {
          iY = Bottom - iMargin;
        } else if (pCaptionPos.alignY() == CENTER) {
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
      pGlyphPos = new AlignmentData(LEFT, CENTER, 0, 0);
      pGlyph = null;
      pPopupMenu = null;
      pPopupPos = new AlignmentData(LEFT, BOTTOM, 0, 0);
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
      setGlyphAlign(LEFT, CENTER, 0, 0);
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
      setPopupMenu(menu, LEFT, BOTTOM, 0, 0);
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
      setContextMenu(menu, LEFT, BOTTOM, 0, 0);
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
        if (pPopupPos.alignY() == JUSTIFIED) {
          // beside the button, to the left or to the right
          if (pPopupPos.alignX() == LEFT) {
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
          if (pPopupPos.alignX() == RIGHT) {
            iX = Right - widget.Width();
          } else if (pPopupPos.alignX() == CENTER) {
            iX = (Left + Right) / 2 - widget.Width() / 2;
          }
          if (pPopupPos.alignY() == TOP) {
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
        if (pPopupPos.alignY() == TOP) {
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
            libGui.this.pCanvas.endShape(CLOSE);
          }
        } else if (pPopupPos.alignY() == BOTTOM) {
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
            libGui.this.pCanvas.endShape(CLOSE);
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
            libGui.this.pCanvas.endShape(CLOSE);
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
            libGui.this.pCanvas.endShape(CLOSE);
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
      if (getState(STATUS_Disabled)) {
        return STATUS_Disabled;
      }
      if (getState(STATUS_Pressed)) {
        return STATUS_Pressed;
      }
      if (getState(STATUS_Checked)) {
        if (getState(STATUS_Active)) {
          return STATUS_Pressed;
        }
        return STATUS_Checked;
      }
      if (getState(STATUS_Active)) {
        return STATUS_Active;
      }
      return STATUS_Normal;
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
        if (pGlyphPos.alignX() == RIGHT) {
          iX = Right - cornerOffset;
        } else if (pGlyphPos.alignX() == CENTER) {
          iX = (Left + Right) / 2;
        } else {
          iX = Left + cornerOffset;
        }
        int iY;
        if (pGlyphPos.alignY() == BOTTOM) {
          iY = Bottom - cornerOffset - 1;
        } else if (pGlyphPos.alignY() == CENTER) {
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
        if (pCaptionPos.alignY() == BOTTOM) {
          iY = Bottom - cornerOffset;
        } else if (pCaptionPos.alignY() == CENTER) {
          iY = (Top + Bottom) / 2;
        } else {
          iY = Top + cornerOffset + 1;
        }
        int iX;
        if (pCaptionPos.alignX() == RIGHT) {
          iX = Right - cornerOffset;
        } else if (pCaptionPos.alignX() == CENTER) {
          iX = (Left + Right) / 2;
        } else {
          iX = Left + cornerOffset;
        }
        // make room for a glyph on the same line
        if (pGlyph != null) {
          // The caption moves aside only when the glyph shares its vertical alignment. The glyph's
          // x offset is added whenever a glyph exists.
          if (pGlyphPos.alignY() == pCaptionPos.alignY()) {
            if (pGlyphPos.alignX() == RIGHT) {
              iX -= pGlyph.Width() + 1;
            } else if (pCaptionPos.alignX() == LEFT) {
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
          libGui.this.pCanvas.endShape(CLOSE);
          if (pGlyphPos.alignX() == RIGHT || pCaptionPos.alignX() == CENTER) {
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
        case EVENT_MOUSE_PRESSED: // pressed
          // Only the left button (PConstants LEFT, 37) shows the press, but the event is still
          // taken.
          if (libGui.this.pUserEvent.getButton() == 37) {
            setPressed(true);
            libGui.this.redraw(0);
          }
          handled = true;
          break;
        case EVENT_MOUSE_RELEASED: // released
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
              libGui.this.callbackEventHandler(this, EVENT_MOUSE_CLICKED);
            }
            libGui.this.redraw(0);
          } else if (libGui.this.pUserEvent.getButton() == 39 && isActive()) {
            invokeContextMenu();
          }
          handled = true;
          break;
        case EVENT_MOUSE_ENTERED: // entered
        // Enter and exit only repaint and return false.
        case EVENT_MOUSE_EXITED: // exited
          libGui.this.redraw(0);
          break;
        case EVENT_MOUSE_DRAGGED: // dragged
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
      if (libGui.this.pUserEvent.iKeyEvent != EVENT_FOCUS_LOST && libGui.this.pUserEvent.iKeyEvent != EVENT_FOCUS_GAINED) {
        if (libGui.this.pUserEvent.iKeyEvent == EVENT_KEY_PRESSED) {
          switch (libGui.this.pUserEvent.iKeyCode) {
            // Tab is consumed here without any action.
            case EVENT_KEY_TAB: // tab
              handled = true;
              break;
            case EVENT_KEY_ENTER: // enter
            case EVENT_KEY_SPACE: // space
              // Enter and space behave like a left click. A repaint is requested only when the
              // checked state changed.
              if (isAutoToggle()) {
                setChecked(!isChecked());
              }
              if (!invokePopupMenu()) {
                libGui.this.callbackEventHandler(this, EVENT_MOUSE_CLICKED);
              }
              if (isAutoToggle()) {
                libGui.this.redraw(0);
              }
              handled = true;
              break;
            case DOWN: // cursor down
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
        setActive(libGui.this.pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED);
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

	

	/**
	 * Button with two states, "on" and "off" (internally "checked"/"not 
	 * checked") with customizable labels.
	 */
	public class GButtonToggle extends GButton {
		protected String sOn = "On";
		public void setOnText(String sOn) { this.sOn = sOn; };
		public String getOnText() { return(sOn); };
		
		protected String sOff = "Off";
		public void setOffText(String sOff) { this.sOff = sOff; };
		public String getOffText() { return(sOff); };
		
		protected int iToggleWidth = 20;
		public void setToggleWidth(int iToggleWidth) { this.iToggleWidth = iToggleWidth; };
		public int getToggleWidth() { return(iToggleWidth); };
		protected boolean bLastChecked = false;

		/**
		 * Used internally
		 */
		public GButtonToggle() {
			super();
			setAutoToggle(true);
			this.checkValidStyle();
		}
		
		/**
		 * Creates a button with the specified caption, state and labels.
		 * @param Caption the button's main caption
		 * @param bChecked chooses the "checked"/"on" state
		 * @param onLabel label when toggle is "on"
		 * @param offLabel label when toggle is "off"
		 * @param _toggleWidth width of each of the "on" and "off" sections
		 */
		public GButtonToggle(String Caption, boolean bChecked, String onLabel, String offLabel, int _toggleWidth) {
			super(Caption, LEFT, 3, 4, 1);
			iToggleWidth = _toggleWidth;
			setChecked(bChecked);
			setAutoToggle(true);
			this.checkValidStyle();
			sOff = offLabel;
			sOn = onLabel;
		}

		/**
		 * Forces left caption alignment and moves offsets below 2 to 4, so the caption does not
		 * overlap the two toggle halves at the right.
		 */
		protected void checkValidStyle() {
			pCaptionPos.setAlign(LEFT,CENTER);
			if (pCaptionPos.offsetX() < 2)
				pCaptionPos.setOffset(4,pCaptionPos.offsetY());
		}
		
		/**
		 * Employed to keep the Caption text justified but not centered.
		 */
		public void copyStyleFrom(GButton from) {
			super.copyStyleFrom(from);
			checkValidStyle();
		};
		
		public int getDynamicState() {
			return( getState(STATUS_Disabled) ? STATUS_Disabled : (getState(STATUS_Active) ? STATUS_Active : STATUS_Normal) );
		};
		
		public void drawBackground() {
			boolean bUseDefaultHandling = false;
			int iDefaultState = isActive() ? STATUS_Pressed : STATUS_Checked;
			int iRightBefore = Right;
			
			// bLastChecked is resynced only while not pressed. During a press it keeps the value
			// set by handlePointerEvent, so both halves are drawn from the pending choice, not the
			// committed state.
			if (!isPressed()) bLastChecked = isChecked();
			if (pBackground != null) {
				int iLeftBefore = Left;
				int iRightBefore2 = Right;
				int iStretchBefore = pBackground.iStretchMode;
				// The background is drawn in three slices by moving Left/Right and the stretch
				// mode, and all are restored below. With Left=0, Right=100, iToggleWidth=20: the
				// caption is 0..60, "on" is 60..80 and "off" is 80..100.
				Right = (Right-2*iToggleWidth);
				pBackground.iStretchMode = IMAGE_Stretch_Left;
				pBackground.draw(this,getDynamicState());
				Right = iRightBefore2;
				Left = Right-iToggleWidth;
				pBackground.iStretchMode = IMAGE_Stretch_Right;
				
				// Rightmost ("off") area
				int iState;
				if (isPressed()) {
					// In each half, the side that matches the state gets iDefaultState (4, or 5
					// when active). The other side follows getDynamicState (0, 1 or 3).
					iState = (isChecked() && bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = (!isChecked()) ? iDefaultState : getDynamicState();
				}
				pBackground.draw(this,iState);
				
				pBackground.iStretchMode = IMAGE_Stretch_Center;
				
				// Middle ("on") area
				Right = Right-iToggleWidth;
				Left = Right-iToggleWidth;
				if (isPressed()) {
					iState = (!isChecked() && !bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = isChecked() ? iDefaultState : getDynamicState();
				}
				pBackground.draw(this,iState);
				pBackground.iStretchMode = iStretchBefore;
				Right = iRightBefore2;
				Left = iLeftBefore;
				bUseDefaultHandling = true;
			}
			
			if (!bUseDefaultHandling && isEnabled()) {
				// paint only the active parts
				pCanvas.noStroke();
				pCanvas.fill(getDynamicBackgroundColor());
				
				int iState;
				
				if (isPressed()) {
					iState = (!isChecked() && !bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = isChecked() ? iDefaultState : getDynamicState();
				}
				// Only iDefaultState can reach 5, so a half is filled only when it is the selected
				// half of an active widget.
				if (iState >= 5) {
					int xPos = Right-2*iToggleWidth;
					// The "off" rectangle below is one pixel narrower, so with the +1 shift it
					// ends exactly at Right.
					pCanvas.rect(xPos+1,Top,iToggleWidth,Height());
				}
				
				if (isPressed()) {
					iState = (isChecked() && bLastChecked) ? getDynamicState(): iDefaultState;
				}  else {
					iState = !(isChecked()) ? iDefaultState : getDynamicState();
				}
				if (iState >= 5) {
					int xPos = Right-iToggleWidth;
					pCanvas.rect(xPos+1,Top,iToggleWidth-1,Height());		
				}							
			}
			
			// draw the "on" and "off" labels
			pTextNormal.setColor(getCaptionColor(super.getDynamicState()));
			// The label of the selected half gets a "\b" prefix. Labels are centred at 1.5 and 0.5
			// toggle widths from Right: Right=100, width 20 gives x=71 and x=91.
			String sDrawText = isChecked() ? ("\b"+sOn):sOn;
			pTextNormal.alignText(sDrawText,Right-(int)(1.5f*iToggleWidth)+1,(Top+Bottom)/2+pCaptionPos.offsetY(), CENTER,CENTER);
			sDrawText = !isChecked() ? ("\b"+sOff):sOff;
			pTextNormal.alignText(sDrawText,Right-(int)(0.5f*iToggleWidth)+1,(Top+Bottom)/2+pCaptionPos.offsetY(), CENTER,CENTER);
		}
		
		public boolean handlePointerEvent() {
			if (pUserEvent.getButton() == LEFT) {
				if (pUserEvent.iPointerEvent == EVENT_MOUSE_DRAGGED) { // dragged
					if (isPressed() != mouseOver()) {
						setPressed(mouseOver());
						// While dragging, bLastChecked tracks the half under the pointer. Left of
						// Right-iToggleWidth (the "on" half or the caption) means true, so
						// drawBackground previews that choice until release.
						bLastChecked = ((pApplet.mouseX < (Right-iToggleWidth)));
						redraw(0);
					}
				} else if (pUserEvent.iPointerEvent == EVENT_MOUSE_PRESSED) { // pressed
					// A press inside the two halves picks by position. A press on the caption
					// picks the opposite of the current state only with auto-toggle, otherwise it
					// keeps the current state.
					if (pApplet.mouseX > (Right-2*iToggleWidth)) {
						bLastChecked = ((pApplet.mouseX < (Right-iToggleWidth)));
					} else if (isAutoToggle())
						bLastChecked = !isChecked();
					else
						bLastChecked = isChecked();
				} else if (pUserEvent.iPointerEvent == EVENT_MOUSE_RELEASED) { // released
					// The release commits only if it lands on the side chosen at press or drag
					// time. Releasing outside the widget keeps the current state.
					boolean bStateOK = ((pApplet.mouseX < (Right-iToggleWidth)));
					if (!mouseOver()) {
						bStateOK = (isChecked());
					} else if (pApplet.mouseX < (Right-2*iToggleWidth)) {
						if (!isAutoToggle()) 
							bStateOK = (isChecked());
						else {
							// On the caption with auto-toggle, the state is first set to the
							// opposite of bLastChecked. The check below then applies bLastChecked
							// and fires the 500 callback.
							setChecked(!bLastChecked);
							bStateOK = bLastChecked;
						}
					}
					
					// The callback fires only when the state really changes.
					if ((bLastChecked == bStateOK) && (isChecked() != bLastChecked)) {
						setChecked(bLastChecked);
						callbackEventHandler(this, EVENT_MOUSE_CLICKED);
					}
					setPressed(false);
					// Resync so the next drawBackground shows the committed state.
					bLastChecked = isChecked();
					redraw(0);
					return(true);
				}
			} else if ((!isAutoToggle()) && ((pUserEvent.iPointerEvent == EVENT_MOUSE_EXITED) || (pUserEvent.iPointerEvent == EVENT_MOUSE_ENTERED))) {
				if (pUserEvent.iPointerEvent == EVENT_MOUSE_ENTERED) {
					// Without auto-toggle, entering makes the widget active only if the pointer is
					// over the two halves, not the caption.
					setActive(pApplet.mouseX>(Right-2*iToggleWidth));
				} else {
					setActive(false);
				}
				redraw(0);
				return(true);
			} 
			return(super.handlePointerEvent());
		};
		
	}; // class GButtonToggle

	
		/**
		 * Horizontal slider button. fValue is kept within [fMinValue, fMaxValue] by setValue, and
		 * the filled width is proportional to the value.
		 */
		public class GButtonSlider extends GButton {
			public String sTextFormat = "%.1f";
			public float fMinValue = 0.0f;
			public float fMaxValue = 10.0f;
			public float fSnapTo = 0.1f;
			public float fValue = 0;
			public int iColor = 0;
			public float fTickSmall = 0;
			public float fTickLarge = 0;
			public boolean bShowTicks = false;
			public int iTickSize = 3;
			
			
			public GButtonSlider() {
				super();
				checkValidStyle();
			}
			
			public GButtonSlider(String _caption, String _textFormat, float _value, float _maxValue, float _minValue, float _snapTo) {
				this(_caption, _textFormat, _value, _maxValue, _minValue, _snapTo, 0, 0, false);
				checkValidStyle();
			}
			
			public GButtonSlider(String _caption, String _textFormat, float _value, float _maxValue, float _minValue, float _snapTo, float _tickLarge, float _tickSmall, boolean _bShowTicks) {
				super(_caption, LEFT, 3, 4, 1);
				// A negative snap increment is ignored and the default 0.1 stays.
				if (_snapTo >= 0) fSnapTo = _snapTo;
				// Argument order is value, max, min. Reversed bounds are swapped and the value is
				// clamped.
				setRange(_value, _maxValue,_minValue, _tickLarge, _tickSmall, _bShowTicks);
				sTextFormat = _textFormat;
				sCaption = _caption;
				checkValidStyle(); 
			}

			/**
			 * Sets the color of the filled part of the slider.
			 */
			public void setColor(int color) {
				iColor = color;
			}
			
			/**
			 * Sets the range and the value of the slider; the bounds are swapped if given in reverse order.
			 */
			public void setRange(float _value, float _maxValue, float _minValue) {
				if (_minValue < _maxValue) {
					fMinValue = _minValue;
					fMaxValue = _maxValue;
				} else {
					fMinValue = _maxValue;
					fMaxValue = _minValue;
				}
				setValue(_value);
			}
			
			public void setRange(float _value, float _maxValue, float _minValue, float _tickLarge, float _tickSmall, boolean _bShowTicks) {
			// tickLarge and tickSmall indicate the distance between ticks depending on level
				setRange(_value, _maxValue, _minValue);
				if (_tickSmall < _tickLarge) {
					fTickSmall = _tickSmall;
					fTickLarge = _tickLarge;
				} else {
					fTickSmall = _tickLarge;
					fTickLarge = _tickSmall;
				}
				bShowTicks = _bShowTicks;
			}

			public void setTickSize(int tickSize) {
				iTickSize = tickSize;
			}
			
			/**
			 * Sets the number formatting of the value connected to this slider and the increment
			 * by which the value of the slider is snapped when repositioned.
			 * @param format The format used for displaying the slider value.
			 * @param snapTo Snapping increment.
			 */
			public void setFormat(String format, float _snapTo) {
				sTextFormat = format;
				fSnapTo = _snapTo;
			}
			
			/**
			 * Sets the value of the slider, limited to the range between the min and max value of the slider.
			 * @param _value the new value
			 * @return the applied value
			 */
			public float setValue(float _value) {
				fValue = _value;
				if (fValue > fMaxValue) fValue = fMaxValue;
				if (fValue < fMinValue) fValue = fMinValue;
				return(fValue);
			}
			/**
			 * Returns the current value of the slider.
			 * @return the current value
			 */
			public float getValue(){
				return fValue;
			}
			
			/**
			 * Returns the difference between the maximum and minimum slider value, or 1 if the range is (almost) empty.
			 */
			public float getValueRange(){
				float fRange = fMaxValue - fMinValue;
				// This keeps the pixel multipliers finite: min=max=5 gives a range of 1.
				if (fRange < 0.000001) fRange = 1;
				return fRange;
			}
			
			/**
			 * Updates the slider value as a reaction to user input. Does nothing unless the mouse or pointer device
			 * is positioned at a different value than the current slider value. In this case, the slider value 
			 * is set to the pointer position, snapped to the snapping increment.
			 * Does not issue a {@link #callbackEventHandler(GWidget, int)} event.
			 * @return true if the slider value has been changed, false otherwise
			 */
			protected boolean updateSliderByMouse() {
				// Pixels per value unit. With Left=10, Right=110, range 0..10 the multiplier is
				// 10; xPos, the pixel of value 0, is 10; mouseX=57 maps to 4.7 before snapping.
				float fMultiplier = ((float)(Right-Left))/getValueRange();
				int xPos = Left-(int)(fMinValue*fMultiplier);
				float fNewValue = snapTo((pApplet.mouseX-xPos)/fMultiplier,fSnapTo);
				// The value changes only if the snapped position is more than half a snap step
				// away, so small pointer jitter fires no callback.
				if ((fNewValue > (fValue+fSnapTo/2)) || (fNewValue < (fValue-fSnapTo/2))) {
					setValue(fNewValue);
					return(true);
				} else
					return(false);
			}

			/**
			 * Increments the slider by a given number of steps.
			 * @param fDelta the increment to apply. Use negative values to decrement the slider value
			 */
			public void incrementSliderValue(float fDelta) {
				// The step is the small tick if set, never below fSnapTo. When that floor applies,
				// SHIFT and CONTROL are ignored. Otherwise SHIFT uses the large tick or ten steps:
				// tickSmall 0.5, tickLarge 0 gives 5.0. CONTROL uses fSnapTo.
				float fStepSize = fTickSmall > (0.000001) ? fTickSmall : fSnapTo;
				if (fStepSize < fSnapTo) { fStepSize = fSnapTo; }
				else if (isModifierKeyPressed(SHIFT)) {
					fStepSize = fTickLarge > fStepSize ? fTickLarge : fStepSize*10f;
				} else if (isModifierKeyPressed(CONTROL)) {
					fStepSize = fSnapTo;
				}
				// The result is snapped to the step size, then clamped by setValue.
				setValue(snapTo(fValue+fDelta*fStepSize,fStepSize));
			}
			
			protected void checkValidStyle() {
				pCaptionPos.setAlign(LEFT,CENTER);
				if (pCaptionPos.offsetX() < 2) pCaptionPos.setOffset(4,pCaptionPos.offsetY());
			}
			
			public int getDynamicSliderState() {
				return( getState(STATUS_Disabled) ? STATUS_Normal : (getState(STATUS_Active) ? STATUS_Pressed : STATUS_Checked) );
			};

			/**
			 * Employed to keep the Caption text justified but not centered.
			 */
			public void copyStyleFrom(GButton from) {
				super.copyStyleFrom(from);
				checkValidStyle();
			};
			
			public int getDynamicState() {
				return( getState(STATUS_Disabled) ? STATUS_Disabled : (getState(STATUS_Active) ? STATUS_Active : STATUS_Normal) );
			};
			
			public void drawBackground() {
				boolean bUseDefaultHandling = false;
				float fMultiplier = ((float)(Right-Left))/getValueRange();
				
				int iState = getDynamicState();
				// Default drawing behaviour
				if (pBackground != null) {
					pBackground.draw(this, 0);
					// The fill is clamped to Right, and nothing is drawn at the minimum value.
					// Right and the fill colour are swapped only for this draw call.
					int xPos = Left+(int)((fValue-fMinValue)*fMultiplier);
					if (xPos > Right) xPos = Right;
					if (xPos > Left) {
						// draw slider
						int iRightBefore = Right;
						int iColorBefore = pBackground.iFillColor;
						Right = xPos;
						pBackground.iFillColor = iColor;
						pBackground.draw(this,getDynamicSliderState());
						pBackground.iFillColor = iColorBefore;
						Right = iRightBefore;
					}
					bUseDefaultHandling = true;
				}
				
				if (!bUseDefaultHandling) {
					// Measured from Left, since the rectangle starts at Left.
					int xPos = (int)((fValue-fMinValue)*fMultiplier);
					if (xPos > Width()) xPos = Width();
					if (xPos > 0) {
						// paint the filled part
						pCanvas.noStroke();
						// This local shadows the field; this.iColor is the colour set by setColor.
						int iColor = DefaultColours.getBackgroundColor(getDynamicState(),this.iColor);
						pCanvas.fill(iColor);
						pCanvas.rect(Left, Top, xPos, Height());
					}
				}
				
				// draw value as text
				pTextNormal.setColor(getCaptionColor(iState));
				pTextNormal.alignText(formatValue(fValue,sTextFormat), Right-2,(Top+Bottom)/2+pCaptionPos.offsetY(), RIGHT, CENTER);
				
				// draw ticks
				if (bShowTicks) {
					if (fTickSmall > 0) {
						// The first tick is one interval above the minimum, and the loop stops
						// half an interval short of the maximum, so neither end gets a tick. Range
						// 0..10 with interval 1 gives ticks at 1..9.
						float fRealRange = fMaxValue-fTickSmall/2.0f;
						int xBias = Left-(int)(fMinValue*fMultiplier);
						pCanvas.stroke(transparentColor(clrCaptionNormal,128));
						for (float fVal = fMinValue+fTickSmall; fVal < fRealRange; fVal += fTickSmall) {
							float xPos2 = xBias+(int)(fVal*fMultiplier);
							pCanvas.line(xPos2,Bottom-1,xPos2,Bottom-iTickSize);
							pCanvas.line(xPos2,Top+1,xPos2,Top+iTickSize);
						}
					}
					if (fTickLarge > 0) {
						float fRealRange = fMaxValue-fTickLarge/2.0f;
						int xBias = Left-(int)(fMinValue*fMultiplier);
						pCanvas.stroke(transparentColor(clrCaptionNormal,192));
						for (float fVal = fMinValue+fTickLarge; fVal < fRealRange; fVal += fTickLarge) {
							float xPos2 = xBias+(int)(fVal*fMultiplier);
							pCanvas.line(xPos2,Bottom-1,xPos2,Bottom-(iTickSize+1));
							pCanvas.line(xPos2,Top+1,xPos2,Top+(iTickSize+1));
						}
					}
				}
	
			}

			
			public boolean handlePointerEvent() {
				boolean bEventConsumed = false;
				switch (pUserEvent.iPointerEvent) {
					case(EVENT_SCROLL): // wheel
						// The scroll delta is negated, so a negative delta raises the value.
						this.incrementSliderValue(-pUserEvent.fScrollDelta);
						callbackEventHandler(this,pUserEvent.iPointerEvent);
						bEventConsumed = true;
						redraw(0);
						break;
					case(EVENT_MOUSE_PRESSED): // pressed
						if (pUserEvent.getButton() == LEFT) {
							setPressed(true);
							if (updateSliderByMouse()) {
								callbackEventHandler(this,pUserEvent.iPointerEvent);
								redraw(0);
							}
							bEventConsumed = true;
						};
						break;
					case(EVENT_MOUSE_CLICKED): // clicked
					case(EVENT_MOUSE_RELEASED): // released
						if (pUserEvent.getButton() == LEFT) {
							// Every left release or click fires the callback, even when the value
							// did not change.
							callbackEventHandler(this,pUserEvent.iPointerEvent);
							setPressed(false);
							
						} else if (pUserEvent.getButton() == RIGHT) {
							if (isActive()) {
								invokeContextMenu();
							};
						}
						bEventConsumed = true;
						break;
					case(EVENT_MOUSE_ENTERED): // entered
					case(EVENT_MOUSE_EXITED): // exited
						redraw(0);
						break;
					case(EVENT_MOUSE_DRAGGED): // dragged
						if ((pUserEvent.getButton() == LEFT) && isPressed()) {
							if (updateSliderByMouse()) {
								callbackEventHandler(this,pUserEvent.iPointerEvent);
								redraw(0);
							}
							bEventConsumed = true;
						}
						break;
				}
				return(bEventConsumed);
			};
			
			public boolean handleKeyEvent() {
				boolean bEventConsumed = false;
				
				// 1004: focus gained, 1005: focus lost
				if ((pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED) || (pUserEvent.iKeyEvent == EVENT_FOCUS_LOST)) {
					setActive(pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED);
					bEventConsumed = true;
					redraw(0);
				} else if (pUserEvent.iKeyEvent == EVENT_KEY_PRESSED) { // key pressed
					switch (pUserEvent.iKeyCode) {
					// TAB is consumed without changing the value.
					case (TAB):
						bEventConsumed = true;
						break;
					case (DOWN):
					case (LEFT):
						incrementSliderValue(-1);
						// The key code is passed as the event id.
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					case (UP):
					case (RIGHT):
						incrementSliderValue(1);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					// Page up/down move five steps of the size chosen by incrementSliderValue.
					case (EVENT_KEY_PAGE_UP): // page up
						incrementSliderValue(5);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					case (EVENT_KEY_PAGE_DOWN): // page down
						incrementSliderValue(-5);
						callbackEventHandler(this,pUserEvent.iKeyCode);
						bEventConsumed = true;
						redraw(0);
						break;
					}
				};
				return(bEventConsumed);
			};

	};
	
	/**
	 * Horizontal drag bar. The thumb, drawn from the state image, marks fValue within
	 * [fMinValue, fMaxValue]. A left press or drag that moves the value sends that pointer event to
	 * the handler, and the left release always sends 502.
	 */
	public class GSlider extends GWidget {
		public String sTextFormat = "%.1f";
		public float fMinValue = 0.0f;
		public float fMaxValue = 10.0f;
		public float fSnapTo = 0.1f;
		public float fValue = 0;
		public float fStepSmall = 0;
		public float fStepLarge = 0;
		public int iHintSide = BOTTOM;
		public int clrLabelNormal = 0;
		public int clrLabelActive = 0;
		public boolean bShowLabel = false;
		public boolean bShowHint = false;
		protected GStateImage pStateImage = null;

		public GSlider(float _value, float _minValue, float _maxValue, float _stepSmall, float _stepLarge, int _hintSide) {
			super();
			fMinValue = _minValue;
			fMaxValue = _maxValue;
			fStepSmall = _stepSmall;
			fStepLarge = _stepLarge;
			iHintSide = _hintSide;
			setValue(_value);
		}

		/**
		 * Sets the label format (see formatValue), the snapping increment of the pointer and the
		 * label colours when normal and when active or pressed.
		 */
		public void setFormat(String format, float _snapTo, int clrNormal, int clrActive) {
			sTextFormat = format;
			fSnapTo = _snapTo;
			clrLabelNormal = clrNormal;
			clrLabelActive = clrActive;
		}

		public void setStateImage(GStateImage image) { pStateImage = image; };
		public GStateImage getStateImage() { return(pStateImage); };

		public float setValue(float _value) {
			fValue = _value;
			if (fValue > fMaxValue) fValue = fMaxValue;
			if (fValue < fMinValue) fValue = fMinValue;
			return(fValue);
		}

		/**
		 * Moves the value to the pointer position, snapped to fSnapTo; true if the value changed.
		 */
		protected boolean updateSliderByMouse() {
			float fOldValue = fValue;
			float fMultiplier = ((float)(Right-Left))/(fMaxValue-fMinValue);
			setValue(snapTo(fMinValue+(pApplet.mouseX-Left)/fMultiplier,fSnapTo));
			return(fValue != fOldValue);
		}

		public void draw() {
			int iState = getDynamicState();
			int iY = (Top+Bottom)/2;
			int xPos = Left+(int)((fValue-fMinValue)*(Right-Left)/(fMaxValue-fMinValue));
			String sLabel = formatValue(fValue,sTextFormat);
			pCanvas.pushStyle();
			drawStyledRect(Left, iY-7, Width(), 14, DefaultColours.getBackgroundColor(iState), DefaultColours.getBorderColor(iState), RECTSTYLE_Rounded, 4);
			if (bShowLabel) {
				pTextNormal.setColor((iState == 0) ? clrLabelNormal : clrLabelActive);
				pTextNormal.alignText(sLabel, (Left+Right)/2, iY, CENTER, CENTER);
			}
			if (bShowHint && isPressed())
				pTextSmall.helpHint(sLabel, xPos, iY, DefaultColours.BkgndTextBox, DefaultColours.TextNormal, iHintSide);
			// the thumb, over the point of the hint
			if (pStateImage != null) pStateImage.draw(iState, xPos, iY, 3, 3);
			pCanvas.popStyle();
		}

		public boolean handlePointerEvent() {
			boolean bEventConsumed = false;
			switch (pUserEvent.iPointerEvent) {
				case(EVENT_MOUSE_PRESSED): // pressed
					if (pUserEvent.getButton() == LEFT) {
						setPressed(true);
						if (updateSliderByMouse()) callbackEventHandler(this,pUserEvent.iPointerEvent);
						redraw(0);
						bEventConsumed = true;
					};
					break;
				case(EVENT_MOUSE_RELEASED): // released
					if (pUserEvent.getButton() == LEFT) {
						callbackEventHandler(this,pUserEvent.iPointerEvent);
						setPressed(false);
						redraw(0);
						bEventConsumed = true;
					}
					break;
				case(EVENT_MOUSE_ENTERED): // entered
				case(EVENT_MOUSE_EXITED): // exited
					redraw(0);
					break;
				case(EVENT_MOUSE_DRAGGED): // dragged
					if ((pUserEvent.getButton() == LEFT) && isPressed()) {
						if (updateSliderByMouse()) {
							callbackEventHandler(this,pUserEvent.iPointerEvent);
							redraw(0);
						}
						bEventConsumed = true;
					}
					break;
			}
			return(bEventConsumed);
		};

		public boolean handleKeyEvent() {
			boolean bEventConsumed = false;
			// 1004: focus gained, 1005: focus lost
			if ((pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED) || (pUserEvent.iKeyEvent == EVENT_FOCUS_LOST)) {
				setActive(pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED);
				bEventConsumed = true;
				redraw(0);
			} else if (pUserEvent.iKeyEvent == EVENT_KEY_PRESSED) { // key pressed
				float fStep = 0;
				switch (pUserEvent.iKeyCode) {
					case (LEFT): fStep = -fStepSmall; break;
					case (RIGHT): fStep = fStepSmall; break;
					case (EVENT_KEY_PAGE_DOWN): fStep = -fStepLarge; break; // page down
					case (EVENT_KEY_PAGE_UP): fStep = fStepLarge; break; // page up
				}
				if (fStep != 0) {
					setValue(fValue+fStep);
					// The key code is passed as the event id.
					callbackEventHandler(this,pUserEvent.iKeyCode);
					bEventConsumed = true;
					redraw(0);
				}
			};
			return(bEventConsumed);
		};

		public boolean handleFocus() {
			setFocus(this);
			return(true);
		};
	};

	public class GSimplePanel extends GWidget {
		public String sCaption = ""; // Empty caption string = no caption at all
		public GWidgetContainer pChildren = null;
		public GWidget pDefaultModalItem = null;
		
		protected GButton pParent = null;
		public void setParent(GButton parent) { this.pParent = parent; };
		public GButton getParent() { return(pParent); };
		
		public GSimplePanel() {
			super();
		}
		
		public GSimplePanel(String description) {
			super();
			sCaption = description;	
			// Only this constructor, and those that chain to it, call generateNewId.
			generateNewId();
		}

		/**
		 * Convenience constructors that create a GSimplePanel and create an internal GBackground representation that matches using supplied parameters.
		 * Refer to GBackground constructor documentation for details.
		 */
		public GSimplePanel(String description, int fillColor, int borderColor, int borderWeight, int rectStyle, int shadowSize) {
			this(description);
			pBackground = new GBackground(fillColor,borderColor,borderWeight,rectStyle,shadowSize);
		}

		/** 
		 * Convenience constructors that create a GSimplePanel and create an internal GBackground representation that matches using supplied parameters.
		 * Refer to {@link GBackground} constructor documentation for details.
		 */
		public GSimplePanel(String description, GStateImage bgImage, int stretchMode) {
			this(description);
			pBackground = new GBackground(bgImage,stretchMode);
		}
		
		public int addChild(GWidget child, int xPos1, int yPos1, int xPos2, int yPos2) {
			if (pChildren == null) {
				pChildren = new GWidgetContainer();
			}
			// Child coordinates are relative to the panel's top-left corner and stored as absolute
			// positions.
			return(pChildren.addWidget(child, xPos1+Left, yPos1+Top, xPos2+Left, yPos2+Top));
		};

		public int addChild(GWidget child, int xPos1, int yPos1) {
			// Uses the child's current width and height.
			return(addChild(child, xPos1, yPos1, xPos1 + child.Width(), yPos1 + child.Height()));
		}

		
		public GWidget getChildById(int id) {
			if (pChildren != null)
				return(pChildren.getWidgetById(id));
			else
				return(null);
		};

		public GWidget getChildByIndex(int idx) {
			if (pChildren != null)
				return(pChildren.getWidgetByIndex(idx));
			else
				return(null);
		};
		

		/**
		 * Resizes the panel to be the bounding box of all its child elements.
		 * Warning: Child elements must have been added by {@link GSimplePanel#addChild(GWidget, int, int)} or  {@link GSimplePanel#addChild(GWidget, int, int, int, int)}, otherwise the correct dimension will not be computed.
		 */
		public void fitToChildren(int padX, int padY) {
		// Warning: This function must be supplied with a valid set of children only!
			if (pChildren == null) return;
			int minLeft = Left;
			int maxRight = Right;
			int minTop = Top;
			int maxBottom = Bottom;
			GWidget pChild;
			
			for (int i=0;i < pChildren.getWidgetCount(); i++) {
				pChild = pChildren.getWidgetByIndex(i);
				if (pChild != null) {
				// Collect the bounding box of the children
					if (i == 0) {
						minLeft = pChild.Left;
						maxRight = pChild.Right;
						minTop = pChild.Top;
						maxBottom = pChild.Bottom;
					} else {
						if (minLeft > pChild.Left) minLeft = pChild.Left;
						if (maxRight < pChild.Right) maxRight = pChild.Right;
						if (minTop > pChild.Top) minTop = pChild.Top;
						if (maxBottom < pChild.Bottom) maxBottom = pChild.Bottom;
					}
				}
			}
			// Fit panel into its new size and move the children to their new positions
			int xAdj = Left+padX-minLeft;	
			int yAdj = Top+padY+7-minTop;	
			// The panel becomes the children's bounding box plus the padding on each side:
			// children 40 wide with padX 5 give a width of 50.
			Right = Left+padX+(maxRight-minLeft)+padX;
			Bottom = Top+padY+(maxBottom-minTop)+padY;
			pChildren.move(xAdj,yAdj);
		}
		
		/**
		 * Sets the default modal item of this panel; it is removed together with the panel.
		 * @param widget either a child widget or null.
		 */
		public void setDefaultModalItem(GWidget widget) {
			pDefaultModalItem = widget;
		}
		
		public void setBackgroundImage(GStateImage bgImage) { // Convenience method for setting a background image and replacing the default (may be done later)
			setBackgroundImage(bgImage, IMAGE_Stretch_All);
		}

		public int getMinimumCornerRadius() {
			int cornerRadius = 2+getBackgroundCornerRadius();
			// Floor of 8. A background radius of 3 gives 8 and a radius of 10 gives 12.
			if (cornerRadius < 8) return(8);
			else return(cornerRadius);
		};
		
		public void remove() {
			if (pChildren != null) {
				// Children and the default modal item are removed with the panel. The fields are
				// nulled so a second remove() does not repeat this.
				pChildren.remove();
				pChildren = null;
			}
			if (pDefaultModalItem != null) {
				pDefaultModalItem.remove();
				pDefaultModalItem = null;
			}
			super.remove();
		};
		
		public void move(int xOffset, int yOffset) {
			if (pChildren != null)
				pChildren.move(xOffset, yOffset);
			super.move(xOffset, yOffset);
		};
		
		public void setPos(int x1, int y1, int x2, int y2) {
			if (pChildren != null) 
				pChildren.move(x1-Left,y1-Top);
			super.setPos(x1, y1, x2, y2);
		};

		/** 
		 * Returns true if pointer/mouse/touch event is currently positioned anywhere on the container.
		 */
		public boolean mouseOver() {
			// True also over children that lie outside the panel's own rectangle.
			if (super.mouseOver()) return(true);
			else {
				if (pChildren != null)
					for (GWidget pChild : pChildren.getWidgetList())
						if (pChild.mouseOver()) return(true);
			}
			return(false);
		};

		public void show(boolean visible) {
			super.show(visible);
			// Keeps the linked parent button's checked state equal to the panel's visibility.
			if (pParent != null)
				pParent.setChecked(visible);
		};
		
		public void drawBackground() {
			if (pBackground != null) {
				pBackground.draw(this,0);
			} else if (pParent != null) {
				// A panel without its own background is drawn by the linked parent button.
				pParent.drawLinkedBackground(this);
			}
		};
		
		public void drawCaption() {
			if (sCaption.length() > 0) {
				int iCornerSize = getMinimumCornerRadius();

				pTextNormal.setColor(DefaultColours.TextActive);
				// The caption is inset by half the corner radius: the minimum radius 8 gives
				// Left+8, Top+4.
				pTextNormal.formatText(sCaption, Left+iCornerSize/2+4,Top+iCornerSize/2,32,0,false);
			}
		};
		
		/**
		 * Draws the panel to the screen
		 * Warning: No checks are done if a child is positioned outside the Left, Top, Right, Bottom rectangle.
		 */
		public void draw() {
			// The style is saved only around the panel's own drawing. Children draw after
			// popStyle.
			pCanvas.pushStyle();
			drawBackground();
			drawCaption();
			pCanvas.popStyle();
			if (pChildren != null)
				pChildren.draw();
		}
		
		public boolean hasFocus() {
			if (pChildren != null)
				return(pChildren.hasFocus());
			else
				return(false);
		};
		
		public boolean handleFocus() {
			if (pChildren != null)
				return(pChildren.handleFocus());
			else
				return(false);
		};
		
		
		public boolean handlePointerEvent() {
			if (pChildren != null) {
				// Pointer events go only to the children; the panel consumes none itself.
				if (pChildren.processMouseEvent()) {
					return(true);
				};
			}
			return(false);
		};
		
		public boolean handleKeyEvent() {
			if (pChildren != null) {
				return(pChildren.processKeyEvent());
			}
			return(false);
		};	
		
	} // class GSimplePanel	


/** 
  Accessory class which automatically handles fade effects and a close button.
*/
   public class GOverlayPanel extends GSimplePanel {
      public boolean bShowCloseButton = true;
      public int iAlphaNormal = 160;
      public int iAlphaActive = 192;
      public int iFadeFrames = 8;
      public int iFadeValue = 0;
      protected boolean bMouseOverCloseButton = false;

      public GOverlayPanel() {
         super();
      }

      public GOverlayPanel(String sCaption) {
         super(sCaption);
      }

      public GOverlayPanel(String sCaption, int iColour, int iBorderColour, int iBorderWeight, int iRectStyle, int iShadowSize) {
         super(sCaption, iColour, iBorderColour, iBorderWeight, iRectStyle, iShadowSize);
         int iColourAlpha = (int)pApplet.alpha(iColour);
         // The fade range is derived from the colour's own alpha. Above 250 both alphas are fully
         // opaque and below 4 both are zero. From 4 to 160 the active alpha is 64 higher, so 100
         // gives 164. Above 160 it moves halfway to 255, so 200 gives 227.
         if(iColourAlpha > 250) {
            iAlphaActive = 255;
            iAlphaNormal = 255;
         }
         else if(iColourAlpha < 4) {
            iAlphaActive = 0;
            iAlphaNormal = 0;
         }
         else if(iColourAlpha <= 160) {
            iAlphaActive = iColourAlpha + 64;
            iAlphaNormal = iColourAlpha;
         }
         else {
            iAlphaActive = iColourAlpha + (int)((255 - iColourAlpha) * 0.5f);
            iAlphaNormal = iColourAlpha;
         }
      }
      
      public GOverlayPanel(String sCaption, GStateImage image, int iColour, int iAlphaNormalIn, int iAlphaActiveIn) {
         super(sCaption, image, iColour);
         setFadeRange(iAlphaNormalIn, iAlphaActiveIn);
      }
      
      public GOverlayPanel(String sCaption, GStateImage image, int iColour) {
         this(sCaption, image, iColour, 0, 0);
         showBackgroundRect(false);
      }
      
      public void setFadeRange(int iNormal, int iActive) {
         setFadeRange(iNormal, iActive, -1);
      }
      
      public void setFadeRange(int iNormal, int iActive, int iFrames) {
         iAlphaNormal = constrainValues(iNormal, 0, 255);
         iAlphaActive = constrainValues(iActive, 0, 255);
         // Passing a negative frame count leaves iFadeFrames unchanged. Otherwise it is clamped to
         // the range 0 to 20.
         if(iFrames >= 0) iFadeFrames = constrainValues(iFrames, 0, 20);
      }
      
      public void show(boolean bVisible) {
         bMouseOverCloseButton = false;
         setVisible(bVisible);
         setActive(false);
         // Resetting the fade makes the panel reappear at its normal alpha rather than partway
         // through a fade.
         iFadeValue = 0;
      }

      public void updateFade(boolean bActive) {
         if(bFancyEffectsEnabled && isEnabled() && isVisible()) {
            setActive(bActive);
            // Seeding the fade value with 1 makes the redraw below run, and drawBackground then
            // steps the value up toward iFadeFrames.
            if(isActive() && iFadeValue < 1) {
               iFadeValue = 1;
            }
            if(iFadeValue > 0) {
               redraw(iFadeFrames);
            }
         }
         else {
            // Disable state to be safe whenever not displaying the overlay
            setActive(false);
            iFadeValue = 0;
         }
      }

      public boolean mouseOverCloseButton() {
         int backgroundCornerRadius = getBackgroundCornerRadius();
         if(backgroundCornerRadius < 8) backgroundCornerRadius = 8;
         int iCloseX = Right - backgroundCornerRadius;
         int iCloseY = Top + backgroundCornerRadius;
         // The close button hit box is a 15 by 15 pixel square with strict bounds. It is centred
         // one corner radius in from the top right corner, and that radius is at least 8.
         if(pApplet.mouseX < iCloseX + 8 &&
            pApplet.mouseX > iCloseX - 8 &&
            pApplet.mouseY < iCloseY + 8 &&
            pApplet.mouseY > iCloseY - 8) {
            return true;
         }
         return false;
      }

      public void drawBackground() {
         if(pBackground != null) {
            float fAlpha = iAlphaNormal;
            // Update fade value and calculate alpha value for the new frame
            if(bFancyEffectsEnabled && iAlphaNormal != iAlphaActive && (isEnabled() || iFadeValue > 0)) {
               if(isActive()) {
                  if(iFadeValue < iFadeFrames) iFadeValue++;
               }
               else if(iFadeValue > 0) {
                  iFadeValue--;
               }
               // With 8 fade frames, a fade value of 4 gives a ratio of 0.5, so normal 160 and
               // active 192 blend to an alpha of 176. With 0 fade frames the alpha switches at
               // once.
               float fFadeRatio = (iFadeFrames > 0) ? iFadeValue / (float)iFadeFrames
                                                    : (isActive() ? 1.0f : 0.0f);
               fAlpha = ((1.0f - fFadeRatio) * iAlphaNormal) + (fFadeRatio * iAlphaActive);
               if(fAlpha > 255.0f) {
                  fAlpha = 255.0f;
               }
               if(fAlpha < 0.0f) {
                  fAlpha = 0.0f;
               }
            }
            else if(isActive()) {
               fAlpha = iAlphaActive;
            }
            // Draw background with custom border/fill colours
            if(pBackground.iStrokeWeight > 0) {
               pCanvas.strokeWeight(pBackground.iStrokeWeight);						
               pCanvas.stroke(pBackground.iStrokeColor);
            }
            else {
               pCanvas.noStroke();
            }
            // Near-opaque alpha keeps the fill colour unchanged. A mid alpha rebuilds the colour
            // with the faded alpha, and a near-zero alpha skips filling.
            if(fAlpha > 254) {
               pCanvas.fill(pBackground.iFillColor);
            }
            else if(fAlpha > 3) {
               pCanvas.fill(pApplet.color(pCanvas.red(pBackground.iFillColor), 
                             pCanvas.green(pBackground.iFillColor), pCanvas.blue(pBackground.iFillColor), fAlpha));						
            }
            else {
               pCanvas.noFill();
            }
            // Skip the rectangle entirely when it would have neither a border nor a visible fill.
            if(pBackground.iStrokeWeight > 0 || fAlpha > 3) {
               drawStyledRect(Left, Top, (Right - Left), (Bottom - Top), 0, 0, pBackground.iRectStyle, pBackground.iRectValue);
            }
            pBackground.drawImage(this, 0);
         }
      }

      public void drawCloseIcon() {
         // Draw close icon
         if(isActive() && bShowCloseButton) {
            int minimumCornerRadius = getMinimumCornerRadius();
            int backgroundFillColor = getBackgroundFillColor();
            pCanvas.strokeWeight(2);
            if(bMouseOverCloseButton) {
               // On very bright backgrounds the icon is mixed toward black, otherwise toward
               // white. Hovering mixes more strongly, 0.75 instead of 0.5.
               if(pCanvas.brightness(backgroundFillColor) > 225) {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(0), 0.75f));
               } 
               else {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(255), 0.75f));
               }
            }
            else {
               if(pCanvas.brightness(backgroundFillColor) > 225) {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(0), 0.5f));
               } 
               else {
                  pCanvas.stroke(mixColors(backgroundFillColor, pApplet.color(255), 0.5f));
               }
            }
            pCanvas.line((Right - minimumCornerRadius) - 3, (Top + minimumCornerRadius) + 3, 
                          (Right - minimumCornerRadius) + 3, (Top + minimumCornerRadius) - 3);
            pCanvas.line((Right - minimumCornerRadius) - 3, (Top + minimumCornerRadius) - 3, 
                          (Right - minimumCornerRadius) + 3, (Top + minimumCornerRadius) + 3);										
         }
      }

      public void draw() {
         // The style is pushed and popped so stroke and fill changes stay inside this panel.
         // Children are drawn afterwards with the outer style, on top of the panel.
         pCanvas.pushStyle();
         drawBackground();
         drawCloseIcon();
         drawCaption();
         pCanvas.popStyle();
         
         if(pChildren != null) {
            pChildren.draw();
         }
      }
      
      public boolean handlePointerEvent() {
         boolean bHandled = false;
         boolean mouseOverCloseButton = mouseOverCloseButton();
         // The close button is tested first so that the base panel cannot consume clicks meant for
         // it.
         if(!mouseOverCloseButton && super.handlePointerEvent()) {
            return true;
         }
         else {
            switch(pUserEvent.iPointerEvent) {
               case EVENT_MOUSE_PRESSED:
                  if(pUserEvent.getButton() == LEFT && mouseOverCloseButton) {
                     bMouseOverCloseButton = true;
                  }
                  bHandled = true;
                  break;
               case EVENT_MOUSE_RELEASED:
                  if(pUserEvent.getButton() == LEFT) {
                     bMouseOverCloseButton = mouseOverCloseButton;
                     if(bMouseOverCloseButton) {
                        // This toggles visibility: a hidden panel is shown and a visible one is
                        // hidden. The fade state is reset either way.
                        show(isHidden());
                        callbackEventHandler(this, EVENT_MOUSE_CLICKED);
                        redraw(0);								
                     }
                     bHandled = true;								
                  }
                  break;
               case EVENT_MOUSE_MOVED:
                  if(!isActive()) {
                     bMouseOverCloseButton = false;
                  }
                  else if(isActive() && bMouseOverCloseButton != mouseOverCloseButton) {
                     bMouseOverCloseButton = mouseOverCloseButton();
                     redraw(0);
                  }
                  bHandled = mouseOver();
                  break;
               case EVENT_MOUSE_ENTERED:
               case EVENT_MOUSE_EXITED:
                  callbackEventHandler(this, pUserEvent.iPointerEvent);
                  // The redraw must last the full fade length so the fade steps in drawBackground
                  // can run to completion. Without a fade range, one frame is enough.
                  if(iAlphaNormal != iAlphaActive) {
                     redraw(iFadeFrames);
                  }
                  else {									
                     redraw(0);
                  }
                  break;
            }
         }
         return bHandled;
      }

      public boolean handleKeyEvent() {
         // With a default modal item, this key code sends it event 500 instead of passing the key
         // to the children.
         if(pUserEvent.iKeyCode == EVENT_KEY_ACCEPT && pDefaultModalItem != null) {
            callbackEventHandler(pDefaultModalItem, EVENT_MOUSE_CLICKED);
            return true;
         }
         else if(pChildren != null) {
            return pChildren.processKeyEvent();
         }
         return false;
      }
   }//end inner class GOverlayPanel



/** 
  Instance of this class allows control of display and duration of information helper window, 
  primarily used as tooltip window for when mouse is hovering over any interactive widget.
*/
   public class GToolTip extends GWidget {
      public String sLabel = "";			//!< Caption text to display on tooltip window
      public Timer pTimer = null;		//!< The timer which controls how long tooltip information is visible to user
      public int idActiveWidget = -1;	//!< Id of the widget (if any) that currently has mouse focus
      public int iPadding = 4;			//!< Margin between caption text and window edges
      private int iCount = 0;			//!< Remaining/elapsed timer ticks for the current display phase

      public GToolTip() {
         super();
         // Init timer which controls tooltip delayed display and automatic hiding
         pTimer = new Timer(500, new ActionListener() { 
            public void actionPerformed(ActionEvent event) {
               handleTimerTicks();
            } 
          });
      }
      
      public GToolTip(String sLabel, int iColour) {
         this();	// creates the timer
         this.sLabel = sLabel;
         pBackground = new GBackground(iColour, DefaultColours.BorderNormal, 1, RECTSTYLE_Shadow, 4);
         setVisible(false);
         setEnabled(false);
         generateNewId();
         
         if(pTimer != null) pTimer.stop();
      }

      public GToolTip(String sLabel, GStateImage image) {
         this(sLabel, DefaultColours.BkgndDisabled);
         setBackgroundImage(image);
      }

      public void remove() {
         if(pTimer != null) pTimer.stop();
         // After remove, pTimer is null, so show, hide and activateTimer must not be called again.
         pTimer = null;
         super.remove();
      }

      public void setBackgroundImage(GStateImage image) {
         setBackgroundImage(image, IMAGE_Stretch_All);
      }

      public void clear(boolean bHide) {
         idActiveWidget = -1;
         if(bHide && isVisible()) hide();
         // if visible, enter post-display life
         if(isVisible()) {
            // A visible tooltip with no active widget lingers for 3 ticks, about 1.5 seconds,
            // before hiding.
            iCount = 3;
         }
         else {
            iCount = 0;
         }
      }
      
      public void show() {
         // Ensure this info window stays within user interface bounds
         if(Left < 2) {
            Right = 2 + Width();
            Left = 2;
         }
         if(Right > pCanvas.width - 2) {
            // This keeps the width and clamps to a 2 pixel margin. On a 400 pixel canvas, Left 350
            // and Right 420 become 328 and 398.
            Left = (pCanvas.width - (Right - Left)) - 2;
            Right = pCanvas.width - 2;
         }
         iCount = 10;			// Allow 5 seconds of display time
         pTimer.start();		// Start countdown to automatic hide
         show(true);
         redraw(0);
      }

      public void hide() {
         pTimer.stop();
         boolean visible = isVisible();
         show(false);
         idActiveWidget = -1;
         if(visible) {
            redraw(0);
         }
         iCount = 0;
      }
      
      private void handleTimerTicks() {
         if(idActiveWidget >= 0) {
            if(isVisible()) {
               if(--iCount <= 0) {
                  hide();
               }
            }
            else {
               // Starting from the count of 1 set in activateTimer, the third tick pushes it past
               // 3. The tooltip therefore appears after about 1.5 seconds of hovering.
               if(++iCount > 3) {
                  show();
               }
            }
         }
         else if(isVisible()) {
            if(iCount > 0) {
               if(--iCount <= 0) {
                  hide();
               }
            }
            else {
               // A visible tooltip with no active widget and no count left is hidden on the next
               // tick.
               hide();
            }
         }
      }
      
      /**
       * The parameters are in the order left, top, right, bottom.
       */
      public void activateTimer(int idActiveWidget, String sLabel, int iLeft, int iTop, int iRight, int iBottom) {
         // Measure window size for new label text
         int iGap = 2;
         // The extra 2 pixels match the text offset in draw. A 60 pixel label with padding 4 gives
         // a width of 70.
         int iWidth = pTextSmall.getLineWidth(sLabel) + 2 + (2 * iPadding);
         int iHeight = pTextSmall.getHeight(sLabel) + (2 * iPadding) - 2;

         // Try positioning tooltip at left of widget
         Left = iLeft;
         Top = iBottom + iGap;
         this.sLabel = sLabel;

         // Check if parameterized position is off-screen and move as needed
         if(Left + iWidth > pCanvas.width - 2) {
            Left = iRight - iWidth;
         }

         // If widget is exceptionally tall, move to side so as not to block view
         int iWidgetHeight = PApplet.abs(iTop - iBottom);
         // A widget taller than a fifth of the canvas gets the tooltip beside it, on the side away
         // from the mouse. Vertically, the tooltip starts at the top edge or ends at the bottom
         // edge depending on the mouse position.
         if(iWidgetHeight > pCanvas.height / 5) {
            if(pApplet.mouseX > pCanvas.width / 2) {
               Left = iLeft - iWidth - iGap;
            }
            else {
               Left = iRight + iGap;						
            }
            if(pApplet.mouseY < iTop + (iWidgetHeight / 2)) {
               Top = iTop;
            }
            else {
               Top = iBottom - iHeight;
            }
         }

         // Double check the window fits within main canvas
         if(Top + iHeight > pCanvas.height - 2) {
            Top = (iTop - iHeight) - 2;
         }
         if(Left + iWidth > pCanvas.width - 2) {
            Left = pCanvas.width - iWidth - 2;
         }
         if(Left < 2) Left = 2;
         if(Top < 2) Top = 2;
         Right = Left + iWidth;
         Bottom = Top + iHeight;

         // Handle case where tooltip window was left open between selection of widgets - decrease "dead" period between
         iCount = 1;
         if(this.idActiveWidget != idActiveWidget && isVisible()) {
            show();
         }
         // This must be assigned after the comparison above, which needs the previous id.
         this.idActiveWidget = idActiveWidget;
         pTimer.start();
      }

      public void draw() {
         if(pBackground != null) {
            pBackground.draw(this, 3);
         }
         else {
            drawStyledRect(Left, Top, Width(), Height(), DefaultColours.BkgndTextBox,
                            DefaultColours.BorderNormal, RECTSTYLE_Shadow, 5);
         }
         pTextSmall.setColor(DefaultColours.TextNormal);
         pTextSmall.alignText(sLabel, Left + 2 + iPadding, Top + iPadding, LEFT, TOP);
      }
   }//end inner class GToolTip

  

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
          case EVENT_MOUSE_RELEASED:
            // Only event 502 with the left button on an active label fires callback 500 and
            // reports the event handled. Events 504 and 505 just redraw and let the event pass on.
            if ((pUserEvent.getButton() == LEFT) && isActive()) {
              callbackEventHandler(this, EVENT_MOUSE_CLICKED);
              bHandled = true;
            }
            break;
          
          case EVENT_MOUSE_ENTERED:
          case EVENT_MOUSE_EXITED:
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
        pTextRenderer.formatText(sLabel, Left, Top, iTabWidth, bWrapText? Width() : 0, (iHorzAlign == JUSTIFIED));
      } else {
        pTextRenderer.alignText(sLabel, Left, Top, iHorzAlign, iVertAlign); 
      }
    }

  }
  
  /*******************************************************************************************************************
   * GImage    Purpose: shows a picture loaded from a file.  The widget takes the size of the picture, so it can
   *                    be added with its position only.
   *******************************************************************************************************************/

  public class GImage extends GWidget {

    /* public fields and methods */
    public GStateImage pImage = null;

    /* constructor loading the picture file */
    public GImage(String sFile) {
      super();
      pImage = new GStateImage(sFile, 1, 0);
      setWidth(pImage.Width());
      setHeight(pImage.Height());
    }


    /* draws the picture at the top-left corner of the widget */
    public void draw() {
      pImage.drawDirect(Left, Top, 255);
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
    public int iType = LISTITEM_Normal;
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
      if (iType == LISTITEM_Separator) {
        clrFont = DefaultColours.TextDisabled;
      } else if (iType == LISTITEM_Title) {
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

  
  //----------------------------------------------------------
  //
  // List Class
  //
  // User-defined list of entries. Can be used for Combo lists
  // or just preformatted labels. Can be selected or just sit
  // there doing nothing.
  //
  
  // Not a Label. It needs to keep track of the current selection and size
  public class GList extends GWidget
  {
    public ArrayList            aItemList;
    
    public int                  clrFontNormal;
    public int                  clrFontActive;
    public int                  clrFontDisabled;
    public int                  clrBkgndActive;
    public MarginData           pEdgeBorder;
    
    public boolean              bCheckListSize;
    public boolean              bSimpleHilite;
    public int                  iSelectedItem;
    protected int               iActiveItem;  // mouseover or selected
    
    // Default constructor
    public GList()
    {
      aItemList       = new ArrayList();
      
      clrFontNormal   = DefaultColours.TextNormal;
      clrFontActive   = DefaultColours.TextActive;
      clrFontDisabled = DefaultColours.TextDisabled;
      clrBkgndActive  = DefaultColours.BkgndPressed;
      pEdgeBorder     = new MarginData( 2, 2, 2, 2 );
      bCheckListSize  = true;
      bSimpleHilite   = false;
      iSelectedItem   = -1;
      iActiveItem     = -1;
      
      generateNewId();
    }
    
    //
    // Helpers
    //
    
    // Colour the newest entry based only on its type
    protected void initNewItem()
    {
      // Assumes the item was just appended, so the newest entry is at size - 1.
      int iIndex = aItemList.size() - 1;
      int iType = getItemType( iIndex );
      // Type 1 is drawn as a separator and type 2 as a group label, so they take the disabled and
      // active colours. Any other type takes the normal colour.
      if ( iType == LISTITEM_Separator ) {
        setItemColor( iIndex, clrFontDisabled );
      } else if ( iType == LISTITEM_Title ) {
        setItemColor( iIndex, clrFontActive );
      } else {
        setItemColor( iIndex, clrFontNormal );
      }
      
      // A new item changes the total height, so the next draw() must re-run checkListSize().
      bCheckListSize = true;
    }
    
    
    //
    // Modifying list entries
    //
    
    // Add items. Text only
    public int addItem( String sText, int iType, int iSize )
    {
      // ArrayList.add always returns true, so the new item is always coloured by type. This
      // overrides any font colour passed to the constructor.
      if ( aItemList.add(
        new GListItem( sText, iType, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      // Returns the index of the item just added, which is its position until items are removed.
      return aItemList.size() - 1;
    }
    
    public int addItem( String sText, int clrFont, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( null, sText, iType, clrFont, iSize )
      ) ) {
        
        // Immediately initialize item, then restore the caller's colour
        initNewItem();
        setItemColor( aItemList.size() - 1, clrFont );
      }
      
      return aItemList.size() - 1;
    }
    
    // Add items complete
    public int addItem( GStateImage pGlyph, String sText, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( pGlyph, sText, iType, clrFontNormal, iSize )
      ) ) {
        
        // Immediately initialize item
        initNewItem();
      }
      
      return aItemList.size() - 1;
    }
    
    public int addItem( GStateImage pGlyph, String sText, int clrFont, int iType, int iSize )
    {
      if ( aItemList.add(
        new GListItem( pGlyph, sText, iType, clrFont, iSize )
      ) ) {
        
        // Immediately initialize item, then restore the caller's colour
        initNewItem();
        setItemColor( aItemList.size() - 1, clrFont );
      }
      
      return aItemList.size() - 1;
    }
    
    public int getItemCount() { return aItemList.size(); }
    
    public boolean validItemIndex( int iIndex )
    {
      if ( iIndex >= 0 && iIndex < aItemList.size() ) return true;
      else return false;
    }
    
    /**
     * Returns null for any index outside 0..size-1. The accessors below rely on this to do nothing
     * on a bad index, or to return a default (-1, "", 0, false or null).
     */
    public GListItem getItem( int iIndex )
    {
      if ( validItemIndex( iIndex ) ) {
        return (GListItem)aItemList.get( iIndex );
      } else {
        return null;
      }
    }
    
    public void setItem( int iIndex, GStateImage pGlyph, String sLabel, int iType, int iSize )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pGlyph = pGlyph;
        pItem.sLabel = sLabel;
        pItem.iType = iType;
        // Only a change of height forces a resize. Changing the type here does not recolour the
        // item; call setItemColor( iIndex ) for that.
        if ( pItem.iSize != iSize ) bCheckListSize = true;
        pItem.iSize = iSize;
      }
    }
    
    public int getItemType( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.iType;
      } else {
        return -1;
      }
    }
    
    public void setItemType( int iIndex, int iType )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.iType = iType;
      }
    }
    
    public GStateImage getItemImage( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pGlyph;
      } else {
        return null;
      }
    }
    
    public void setItemImage( int iIndex, GStateImage pGlyph )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pGlyph = pGlyph;
      }
    }
    
    public GBackground getItemBackground( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pBackground;
      } else {
        return null;
      }
    }
    
    public void setItemBackground( int iIndex, GBackground pBackground )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pBackground = pBackground;
      }
    }
    
    public boolean getItemEnabled( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.bIsEnabled;
      } else {
        return false;
      }
    }
    
    public void setItemEnabled( int iIndex, boolean b )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.bIsEnabled = b;
      }
    }
    
    public String getItemLabel( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.sLabel;
      } else {
        return "";
      }
    }
    
    public void setItemLabel( int iIndex, String sLabel )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.sLabel = sLabel;
      }
    }
    
    public boolean getItemChecked( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.bChecked;
      } else {
        return false;
      }
    }
    
    public void setItemChecked( int iIndex, boolean b )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.bChecked = b;
      }
    }
    
    public int getItemColor( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.clrFont;
      } else {
        return 0;
      }
    }
    
    public void setItemColor( int iIndex, int clr )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.clrFont = clr;
      }
    }
    
    /**
     * Recolours one item from its type, with the same rules as initNewItem(). This drops any
     * custom colour the item had.
     */
    public void setItemColor( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        if ( pItem.iType == LISTITEM_Separator ) {
          pItem.clrFont = clrFontDisabled;
        } else
        if ( pItem.iType == LISTITEM_Title ) {
          pItem.clrFont = clrFontActive;
        } else {
          pItem.clrFont = clrFontNormal;
        }
      }
    }
    
    public Object getItemData( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        return pItem.pData;
      } else {
        return null;
      }
    }
    
    public Object getSelectedItemData() {
      // Returns null while nothing is selected (-1).
      return getItemData( iSelectedItem );
    }
    
    public void setItemData( int iIndex, Object pUserData )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null ) {
        pItem.pData = pUserData;
      }
    }
    
    // Returns TRUE if glyph of item has more than 1 state
    protected boolean isItemAToggle( int iIndex )
    {
      GListItem pItem = getItem( iIndex );
      if ( pItem != null && pItem.pGlyph != null ) {
        if ( pItem.pGlyph.iStateCount > 1 ) return true;
        else return false;
      } else {
        return false;
      }
    }
    
    // Set all item backgrounds. If type is specified, apply to all items with that type
    public void setItemBackgrounds( GBackground pNewBkgnd, int iType )
    {
      GListItem pItem;
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          // A negative iType applies the background to every item. Otherwise only items of that
          // exact type get it.
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    public void setItemBackgrounds( GStateImage pImage, int style, int iType )
    {
      GListItem pItem;
      // One GBackground instance is built and passed to every matching item.
      GBackground pNewBkgnd = new GBackground( pImage, style );
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    // Give matching items a new rect-styled background
    public void setItemBackgroundStyles( int iStyle, int iValue, int iType )
    {
      GListItem pItem;
      // Create a standard rect background shared by the matching items
      GBackground pNewBkgnd = new GBackground();
      pNewBkgnd.setStyle( iStyle, iValue );
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.setBackground( pNewBkgnd );
          }
        }
      }
    }
    
    public void copyItemBackgroundsFrom( GBackground pBackground, int iType )
    {
      GListItem pItem;
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          if ( iType < 0 || pItem.iType == iType ) {
            pItem.copyBackgroundFrom( pBackground );
          }
        }
      }
    }
    
    public void remove()
    {
      GListItem pItem;
      // Each item is removed before the list is cleared. The widget itself is removed last.
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          pItem.remove();
        }
      }
      
      aItemList.clear();
      
      super.remove();
    }
    
    //
    // Styling
    //
    
    // Copies colours and background of the source list, then recolours all items
    public void copyStyleFrom( GList pSourceList )
    {
      if ( pSourceList != null ) {
        
        clrFontNormal   = pSourceList.clrFontNormal;
        clrFontActive   = pSourceList.clrFontActive;
        clrBkgndActive  = pSourceList.clrBkgndActive;
        clrFontDisabled = pSourceList.clrFontDisabled;
        
        // Copy background image and color
        copyBackgroundFrom( pSourceList );
        
        // Runs after the colours are copied, so every item is recoloured from the new palette.
        // Per-item custom colours are lost.
        resetItemFontColors();
      }
    }
    
    // Override this for no-arg default
    public void setBackgroundImage( GStateImage pImage, int iImageStyle )
    {
      super.setBackgroundImage( pImage, iImageStyle );
    }
    
    public void setBackgroundImage( GStateImage pImage ) {
      // With no style given, the image is stretched over the whole list.
      setBackgroundImage( pImage, IMAGE_Stretch_All );
    }
    
    public void setActiveColor( int newClr )
    {
      clrBkgndActive = newClr;
    }
    
    /**
     * Existing items keep their colours until resetItemFontColors() is called.
     */
    public void setFontColors( int clrNormal, int clrActive, int clrDisabled )
    {
      clrFontNormal   = clrNormal;
      clrFontActive   = clrActive;
      clrFontDisabled = clrDisabled;
    }
    
    // Left, top, right, bottom
    public void setEdgeBorder( int iLeft, int iTop, int iRight, int iBottom )
    {
      pEdgeBorder.set( iLeft, iTop, iRight, iBottom );
    }
    
    public void resetItemFontColors()
    {
      for ( int i = aItemList.size() - 1; i >= 0; i-- ) {
        setItemColor( i );
      }
    }
    
    // 
    // Display state
    //
    
    public void show( boolean tf )
    {
      // The list is deactivated whether it is being shown or hidden.
      setActive( false );
      setVisible( tf );
      
      redraw( 0 );
    }
    
    
    //
    // Draw and Events
    //
    
    // Grows Bottom so that all items fit
    public void checkListSize()
    {
      // Example: margins of 2 and 2 with three 20-pixel items give 64. If Height() is 50, Bottom
      // becomes Top + 64.
      int iFullSize = pEdgeBorder.top();
      int i;
      int iCount = aItemList.size();
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        pItem = getItem( i );
        if ( pItem != null ) {
          iFullSize += pItem.iSize;
        }
      }
      iFullSize += pEdgeBorder.bottom();
      
      // Only increase size, not decrease
      if ( Height() < iFullSize ) {
        Bottom = Top + iFullSize;
      }
      
      // Cleared even when no growth was needed, so the sum is only redone after a change sets the
      // flag again.
      bCheckListSize = false;
    }
    
    
    //
    // Draw
    //
    
    // Returns 1 when disabled, 3 when hilited, 4 when selected, 5 when pressed, otherwise 0
    public int getDynamicItemState( GListItem pItem, int iIndex ) {
      // A null item gives 0. A disabled list or item gives 1 even when it is selected or hovered.
      if ( pItem != null ) {
        if ( isDisabled() || ! pItem.bIsEnabled ) {
          return 1;
        } else {
          if ( iIndex == iSelectedItem ) {
            // A selected item under the pointer or keyboard cursor reports 5 with or without a
            // button press.
            if ( iIndex == iActiveItem ) {
              return 5;
            } else {
              return 4;
            }
            
          } else {
            if ( iIndex == iActiveItem ) {
              // pUserEvent must be set before drawing whenever an unselected item is active.
              if ( pUserEvent.isButtonPressed( LEFT ) ) {
                return 5;
              } else {
                return 3;
              }
            }
          }
        }
      }
      
      return 0;
    }
    
    // How far to indent a group label by to match regular items
    public int getGroupTextIndent()
    {
      int iIndent = 0;
      int iCheck = 0;
      int i;
      int iCount = aItemList.size();
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        pItem = getItem( i );
        if ( pItem != null ) {
          // Only normal items with a glyph count. Example: the widest glyph is 16 pixels, so the
          // indent is 22. With no glyphs the indent is 0.
          if ( pItem.iType == LISTITEM_Normal && pItem.pGlyph != null ) {
            iCheck = pItem.pGlyph.Width() + 6;
            if ( iIndent < iCheck ) {
              iIndent = iCheck;
            }
          }
        }
      }
      
      return iIndent;
    }
    
    public void drawBackground()
    {
      if ( pBackground != null ) pBackground.draw( this, 0 );
    }
    
    public void draw()
    {
      int i;
      int iCount = aItemList.size();
      
      // Runs before any item position is computed, so Bottom already fits all items when the rows
      // are laid out.
      if ( bCheckListSize ) {
        checkListSize();
      }
      int iGroupTextIndent = getGroupTextIndent();
      
      int iLeft   = Left + pEdgeBorder.left();
      int iRight  = Right - pEdgeBorder.right();
      int iWidth  = ( iRight - iLeft );
      // Label text is inset 4 pixels inside the edge border on both sides.
      int iTextLeft = iLeft + 4;
      int iTextRight = iRight - 4;
      
      int iTop    = Top + pEdgeBorder.top();
      GListItem pItem;
      int iState = 0;
      
      int clrActive = clrBkgndActive;
      
      // Hilite with a plain filled rect, unless the background has an image
      // or a rect style of 2 or more; then the hilite is embossed
      boolean bUsePlainBorder = (
        pBackground == null
        || ( pBackground != null && pBackground.pImage == null && pBackground.iRectStyle < RECTSTYLE_Shadow )
      );
      
      // Style is pushed before drawing and popped after the loop, so the stroke and fill changes
      // here do not leak to other widgets.
      pCanvas.pushStyle();
      
      drawBackground();
      
      // Save color but leave font
      pTextNormal.pushColor();
      pTextSmall.pushColor();
      
      pTextNormal.setColor( clrFontNormal );
      pTextSmall.setColor( clrFontDisabled );
      
      pCanvas.noStroke();
      pCanvas.noFill();
      
      for ( i = 0; i < iCount; i++ ) {
        
        pItem = getItem( i );
        if ( pItem != null ) {
          
          switch ( pItem.iType ) {
             
            // Separator line
            case 1:
              // iState is reused here as the half-height offset. Example: a 10-pixel separator is
              // drawn 5 pixels below the row top.
              iState = pItem.iSize / 2;
              pCanvas.stroke( pItem.clrFont );
              pCanvas.line( iLeft, iTop + iState, iRight, iTop + iState );
              pCanvas.noStroke();
            break;
            
            // Group label
            case 2:
              pTextNormal.setColor( pItem.clrFont );
              pItem.drawLabel( iTextLeft, iTop, iTextRight, iTop + pItem.iSize, 0, false );
            break;
            
            default:
              iState = getDynamicItemState( pItem, i );
              // State 4 (selected but not active) is not hilited. Only hover (3) and press or
              // active selection (5) are.
              boolean bIsHilited = ( iState == 3 || iState >= 5 );
              
              // An item background takes the place of the hilite rect
              if ( pItem.pBackground != null ) {
                // The item background spans Left to Right, ignoring the side edge borders.
                pItem.pBackground.draw( Left, iTop, Right, iTop + pItem.iSize, iState );
              } else
              if ( bIsHilited ) {
                if ( bUsePlainBorder ) {
                  pCanvas.fill( clrActive );
                  pCanvas.stroke( DefaultColours.BorderPressed );
                  pCanvas.rect( iLeft, iTop, iWidth, pItem.iSize );
                } else {
                  drawEmbossedRect( iLeft, iTop, iWidth, pItem.iSize, clrActive, true );
                }
                pCanvas.noFill();
              }
              
              if ( isDisabled() || ! pItem.bIsEnabled ) {
                pTextNormal.setColor( clrFontDisabled );
              } else
              if ( bIsHilited ) {
                pTextNormal.setColor( clrFontActive );
              } else {
                pTextNormal.setColor( pItem.clrFont );
              }
              
              pItem.drawLabel( iTextLeft, iTop, iTextRight, iTop + pItem.iSize, iGroupTextIndent, bIsHilited );
            break;
          }
          
          // Every item advances the row by its own height, including separators and group labels.
          iTop += pItem.iSize;
        }
      }
      
      pCanvas.popStyle();
      
      // Restore color but not font settings
      pTextNormal.popColor();
      pTextSmall.popColor();
    }
    
    
    //
    // Item index
    //
    
    
    public int getSelectedItem()
    {
      return iSelectedItem;
    }
    
    public boolean setSelectedItem( int iNum )
    {
      if ( validItemIndex( iNum ) ) {
        iSelectedItem = iNum;
        iActiveItem = iNum;
        // The active item is moved to the selection so the keyboard cursor starts from it.
        redraw( 0 );
        return true;
      } else {
        return false;
      }
    }
    
    public int getActiveItem()
    {
      return iActiveItem;
    }
    
    public boolean setActiveItem( int iNum )
    {
      // Does not redraw. The caller must call redraw() if the hilite should change at once.
      if ( validItemIndex( iNum ) ) {
        iActiveItem = iNum;
        return true;
      } else {
        return false;
      }
    }
    
    
    public int getNextAvailableItem( int iStart )
    {
      int iCount = aItemList.size();
      
      // In case there are no available items in list
      int iNext = iStart;
      int i;
      GListItem pItem;
      
      // Visits at most iCount positions, wrapping past the end. Example: count 5 and start 3 check
      // 4, 0, 1, 2, 3. A start of -1 begins at 0. On an empty list the start is returned
      // unchanged.
      for ( i = 0; i < iCount; i++ ) {
        iNext++;
        if ( iNext >= iCount ) iNext = 0;
        pItem = getItem( iNext );
        if ( pItem != null ) {
          // Only enabled normal items (type 0) can take the cursor. Separators and group labels
          // are skipped.
          if ( pItem.bIsEnabled && pItem.iType == LISTITEM_Normal ) {
            return iNext;
          }
        }
      }
      
      // In case there are no other available items in list to select
      return iStart;
    }
    
    public int getPrevAvailableItem( int iStart )
    {
      int iCount = aItemList.size();
      
      // In case there are no available items in list
      int iNext = iStart;
      int i;
      GListItem pItem;
      for ( i = 0; i < iCount; i++ ) {
        iNext--;
        // A start of -1 or 0 wraps to the last item.
        if ( iNext < 0 ) iNext = iCount - 1;
        pItem = getItem( iNext );
        if ( pItem != null ) {
          if ( pItem.bIsEnabled && pItem.iType == LISTITEM_Normal ) {
            return iNext;
          }
        }
      }
      
      // In case there are no other available items in list to select
      return iStart;
    }
    
    public int getHoverIndex() {
      int iIndex = -1;
      // The comparisons are strict, so a pointer exactly on an edge or row boundary hits nothing.
      if ( pApplet.mouseX > Left && pApplet.mouseX < Right ) {
        int iCount = aItemList.size();
        int iY1 = Top + pEdgeBorder.top();
        int iY2 = 0;
        int i;
        GListItem pItem;
        for ( i = 0; i < iCount; i++ ) {
          pItem = getItem( i );
          if ( pItem != null ) {
            iY2 = iY1 + pItem.iSize;
            if ( pItem.iType == LISTITEM_Normal && pItem.bIsEnabled ) {
              if ( pApplet.mouseY > iY1 && pApplet.mouseY < iY2 ) {
                iIndex = i;
                break;
              }
            }
          }
          // Advances even past skipped items, so the rows below keep their true offsets.
          iY1 = iY2;
        }
      }
      
      return iIndex;
    }
    
    public boolean handlePointerEvent()
    {
      boolean bDidSomething = false;
      switch( pUserEvent.iPointerEvent ) {
        case EVENT_MOUSE_PRESSED:
          
          // The active item follows the pointer. The selection only changes when the left button
          // is released.
          iActiveItem = getHoverIndex();
          bDidSomething = true;
          
          redraw( 0 );
        break;
        
        case EVENT_MOUSE_RELEASED:
          if ( pUserEvent.getButton() == LEFT ) {
            // Only commit a valid active item
            if ( validItemIndex( iActiveItem ) ) {
              iSelectedItem = iActiveItem;
            
              // The handler is called before the redraw. If globalKeyEvent( 31, 0 ) returns true,
              // the redraw is skipped.
              callbackEventHandler( this, EVENT_MOUSE_CLICKED );
              if ( ! globalKeyEvent( EVENT_KEY_MODECHANGE, 0 ) ) {
                redraw( 0 );
              }
            }
          }
          bDidSomething = true;
        break;
        
        case EVENT_MOUSE_MOVED:
        case EVENT_MOUSE_DRAGGED:
          
          // Pointer motion only moves the hilite. It reports false even when it redraws.
          int iNewActive = getHoverIndex();
          if ( iActiveItem != iNewActive ) {
            
            // Do not change item selection until mouse-up
            iActiveItem = iNewActive;
            redraw( 0 );
          }
        break;
      }
      
      return bDidSomething;
    }
    
    public boolean handleKeyEvent()
    {
      boolean bDidSomething = false;
      
      if ( pUserEvent.iKeyEvent == EVENT_FOCUS_LOST || pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED ) {
        // 1004 activates and 1005 deactivates. Activating puts the cursor on the current
        // selection, and deactivating clears it to -1.
        setActive( pUserEvent.iKeyEvent == EVENT_FOCUS_GAINED );
        
        if ( isActive() ) {
          iActiveItem = iSelectedItem;
        } else {
          iActiveItem = -1;
        }
        bDidSomething = true;
        
        redraw( 0 );
      
      // Low-level events
      } else
      if ( pUserEvent.iKeyEvent == EVENT_KEY_PRESSED ) {
        switch ( pUserEvent.iKeyCode )
        {
          // Commit selection
          case ENTER:
          case RETURN:
          case EVENT_KEY_SPACE:
            // The active index is copied without a range check, so the selection follows it even
            // when it is -1.
            iSelectedItem = iActiveItem;
            
            callbackEventHandler( this, EVENT_MOUSE_CLICKED );
            if ( ! globalKeyEvent( EVENT_KEY_MODECHANGE, 0 ) ) {
              redraw( 0 );
            }
            bDidSomething = true;
          break;
          
          case TAB:
            // Tab is consumed with no other effect.
            bDidSomething = true;
          break;
          
          // Cursor key movement
          case LEFT:
          case UP:
            // 37 and 38 step back and 39 and 40 step forward, both wrapping around the enabled
            // normal items.
            iActiveItem = getPrevAvailableItem( iActiveItem );
            bDidSomething = true;
            redraw( 0 );
          break;
          
          case RIGHT:
          case DOWN:
            iActiveItem = getNextAvailableItem( iActiveItem );
            bDidSomething = true;
            redraw( 0 );
          break;
        }
      }
      
      return bDidSomething;
    }
    
    public boolean handleFocus()
    {
      // Always takes focus and reports the event handled.
      setFocus( this );
      return true;
    }
    
  } // GList

  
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
            if(Item.iType == LISTITEM_Separator)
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
            if(Item.iType == LISTITEM_Separator)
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
            case IMAGE_As_Glyph:
              bg.draw(iLeft, iTop, iRight, iBottom, iState);
              break;
            case IMAGE_Stretch_Width:
              bg.pImage.drawImageAsButton(iLeft, iTop, iRight, iBottom, iState);
              break;
            case IMAGE_Stretch_Left:
            case IMAGE_Stretch_Center:
            case IMAGE_Stretch_Right:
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
            if(Item.iType == LISTITEM_Separator)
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
              
              iItemAlignX = CENTER;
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
                    iItemStretchMode = IMAGE_Stretch_All;
                  else switch(Item.pBackground.iStretchMode)
                  {
                    case IMAGE_Stretch_Left:
                    case IMAGE_Stretch_Center:
                    case IMAGE_Stretch_Right:
                      // The horizontal pieces are chosen per run. The first drawn item gets mode 3
                      // and the items after it get mode 4. An item followed by a divider or by the
                      // end of the list gets mode 5, which also starts a new run.
                      if(NextItem != null &&
                         NextItem.iType != 1)
                      {
                        if(bBeforeSelection)
                        {
                          iItemStretchMode = IMAGE_Stretch_Left;
                          bBeforeSelection = false;
                        }
                        else
                          iItemStretchMode = IMAGE_Stretch_Center;
                      }
                      else
                      {
                        iItemStretchMode = IMAGE_Stretch_Right;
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
                int iGlyphOffset;
                if(bVerticalOrientation)
                {
                  // Centres the glyph in the space left after one border, then moves it down by
                  // half the label height. With iSize 40, border 2, glyph 16 and label height 10,
                  // (40-2-16)/2 = 11, plus 5 = 16.
                  iGlyphOffset = (Item.iSize-pEdgeBorder.top()-Item.pGlyph.Height())/2;
                  // Add height of label
                  if(Item.sLabel != null && Item.sLabel.length() > 0)
                    iGlyphOffset += pTextNormal.getHeight(Item.sLabel)/2;
                  Item.pGlyph.draw(iState, iX, iPosY+iGlyphOffset+iItemOffset, CENTER, TOP);
                  iGlyphExtent = pEdgeBorder.top()+Item.pGlyph.Height()+iGlyphOffset;
                  iItemAlignX = LEFT;
                }
                else
                {
                  int iLabelWidth = (Item.sLabel != null && Item.sLabel.length() > 0 ?
                                       pTextNormal.getWidth(Item.sLabel):
                                       -pEdgeBorder.left());
                  // With no label, iLabelWidth is minus the border, which cancels the border term
                  // so the glyph is centred. With iSize 60, border 2, glyph 16 and no label,
                  // (60-2-16+2)/2 = 22 = (60-16)/2. With a label 30 wide, (60-2-16-30)/2 = 6.
                  iGlyphOffset = (Item.iSize-pEdgeBorder.left()-Item.pGlyph.Width()-iLabelWidth)/2;
                  Item.pGlyph.draw(iState, iPosX+iGlyphOffset, iY+iItemOffset, LEFT, CENTER);
                  iGlyphExtent = pEdgeBorder.left()+Item.pGlyph.Width()+iGlyphOffset;
                  iItemAlignX = LEFT;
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
                                        iItemAlignX, CENTER);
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
              if(Item.iType == LISTITEM_Normal)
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
              if(Item.iType == LISTITEM_Normal)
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
      if(pUserEvent.iPointerEvent == EVENT_MOUSE_RELEASED)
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
            callbackEventHandler(this, EVENT_MOUSE_CLICKED);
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
      if(bIsActiveMenu && pUserEvent.iKeyEvent == EVENT_KEY_PRESSED)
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
    public GTabPanel(int iFillColor, int iBorderColor, int iBorderWeight, int iRectStyle, int iRectValue)
    {
      this();

      pBackground = new GBackground(iFillColor, iBorderColor, iBorderWeight, iRectStyle, iRectValue);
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
        pTabList.setItemData(iItemIndex, page);
        bUpdatePanelTabs = true;
        // The tab keeps the original text. Afterwards page.sCaption is empty, so the page does not
        // draw the caption a second time; getPageCaption and setPageCaption use the tab's label.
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
        return pTabList.getItemLabel(iIndex);
      
      return "";
    }
    //===================================================================
    public void setPageCaption(int iIndex, String sNewCaption)
    {
      GSimplePanel page = getPage(iIndex);
      if(page != null)
      {
        pTabList.setItemLabel(iIndex, sNewCaption);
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
      setTabBackground(pImage, IMAGE_Stretch_Width);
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
        pPage = getPage(I);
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
      if(pUserEvent.iKeyEvent == EVENT_KEY_MODECHANGE &&
         iLastSelectedItem != pTabList.getSelectedItem())
      {
        setActivePage(pTabList.getSelectedItem());
        return true;
      }
      return super.handleKeyEvent();
    }
  }
}
