/*
 * Runs the whole SiteAnalysis sketch inside a real AWT frame and drives it through its own event
 * listeners. start() builds the frame and sketch once on the event thread and waits for the gui
 * and a first frame, and all tests share that sketch. resetModel runs after every test through the
 * Options menu. dispatch() waits until the sketch is idle and then delivers one event on the event
 * thread. send() also waits for the sketch to go idle again, so assertions see the model after it
 * has redrawn. screen() and pixel() project world points with the camera of the last model draw
 * and read the canvas pixels there.
 */
import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PMatrix3D;
import processing.core.PVector;

/**
 * The sketch as main starts it, on its canvas in a frame; mouse and key events go through its own
 * AWT listeners, one at a time once the sketch has stopped drawing. One sketch serves all tests.
 */
public class SiteAnalysisTest
{
	/**
	 * Shared by every test. It is only ever created once, in start().
	 */
	static SiteAnalysis sketch;
	static SiteAnalysis.myGui gui;
	static SiteAnalysis.ajmSolarDome dome;
	static Frame frame;

	@BeforeClass
	public static void start() throws Exception
	{
		// The frame and sketch are created and shown on the AWT event thread. invokeAndWait blocks
		// until that is done.
		EventQueue.invokeAndWait(new Runnable() { public void run() {
			sketch = new SiteAnalysis();
			frame = new Frame();
			frame.setLayout(null);	// as PApplet.main: no layout resizes the canvas afterwards
			sketch.setBounds(0, 0, 1024, 768);
			frame.add(sketch);
			sketch.frame = frame;
			frame.setSize(1040, 800);
			frame.setVisible(true);
			// init() starts the sketch's own drawing.
			sketch.init();
		} });
		// The gui is created inside the sketch and a frame count above 0 shows that a frame has
		// been drawn, so the tests wait for both.
		waitFor(new Callable<Boolean>() { public Boolean call() { return (sketch.gui != null) && (sketch.frameCount > 0); } });
		gui = sketch.gui;
		dome = gui.SolarDome;
		// Tests begin only after the startup drawing has stopped.
		idle();
	}

	@AfterClass
	public static void stop()
	{
		sketch.stop();
		frame.dispose();
	}

	/** Each test starts from the model as it starts: no menu open, Options > Reset Model. */
	@After
	public void resetModel() throws Exception
	{
		// Any open menu is closed on the event thread first, so that the O key below opens the
		// Options menu from a closed state.
		if(gui.isMenuActive()) EventQueue.invokeAndWait(new Runnable() { public void run() { gui.closeMenu(); } });
		key('O');
		// y = 37 + 192 + 12 + 16 = 257: past six rows of 32 px and the 12 px separator, at the
		// middle of the next row.
		click(60, 37 + (6 * 32) + 12 + 16);	// menu rows of 32 px from y 37, a 12 px separator before item 6
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 5 ms and fails the test after 20 s.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.call())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static Object field(String name) throws Exception
	{
		// The fields are looked up on PApplet, not on SiteAnalysis, because getDeclaredField only
		// searches the class it is called on.
		Field f = PApplet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(sketch);
	}

	/** Waits until the sketch stops drawing (the gui's redraw target reached) with no event queued. */
	static void idle() throws Exception
	{
		waitFor(new Callable<Boolean>() { public Boolean call() throws Exception {
			// The sketch counts as idle when it is not looping, has no redraw requested, and has
			// zero pending mouse and key events.
			return field("looping").equals(false) && field("redraw").equals(false) && field("mouseEventCount").equals(0) && field("keyEventCount").equals(0);
		} });
	}

	/** Delivers the event on the event thread as AWT does; the idle sketch handles it at once. */
	static void dispatch(final AWTEvent e) throws Exception
	{
		idle();
		// Waits for idle before delivering, so each event meets a sketch that has finished
		// handling the previous one.
		EventQueue.invokeAndWait(new Runnable() { public void run() { sketch.dispatchEvent(e); } });
	}

	/**
	 * Waiting again after dispatch means the caller's assertions see the state after the sketch
	 * has drawn its response.
	 */
	static void send(AWTEvent e) throws Exception { dispatch(e); idle(); }

	static KeyEvent keyEvent(int id, int code, int mods)
	{
		// Letters A-Z get their lower-case character: 'X' gives 'x'. Any other code gets
		// CHAR_UNDEFINED, for example '3' (51, below 'A') or F1 (112, above 'Z').
		return new KeyEvent(sketch, id, System.currentTimeMillis(), mods, code, (code < 'A') || (code > 'Z') ? KeyEvent.CHAR_UNDEFINED : Character.toLowerCase((char)code));
	}

	static void key(int code) throws Exception
	{
		send(keyEvent(KeyEvent.KEY_PRESSED, code, 0));
		send(keyEvent(KeyEvent.KEY_RELEASED, code, 0));
	}

	static void mouse(int id, int x, int y, int button) throws Exception
	{
		// Button 0 means no button: the mask is then 0, as for a plain move.
		int mask = (button == 0) ? 0 : InputEvent.getMaskForButton(button);
		// A drag event carries its button only in the mask. Its button field is 0.
		send(new MouseEvent(sketch, id, System.currentTimeMillis(), mask, x, y, 1, false, (id == MouseEvent.MOUSE_DRAGGED) ? 0 : button));
	}

	static void click(int x, int y) throws Exception
	{
		// The move comes first so the pointer is over the target before the press, as with a real
		// mouse.
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 1);
	}

	static void drag(int button, int x, int y, int dx, int dy) throws Exception
	{
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
		// Four drag steps in integer pixels. For dx = 30 they land at 7, 15, 22 and 30 from x.
		for(int i = 1; i <= 4; i++) mouse(MouseEvent.MOUSE_DRAGGED, x + (dx * i / 4), y + (dy * i / 4), button);
		mouse(MouseEvent.MOUSE_RELEASED, x + dx, y + dy, button);
	}

	/** Screen position of a world point under the camera of the last model draw. */
	static int[] screen(float x, float y, float z)
	{
		// projection x modelview maps a world point to clip coordinates in a single matrix.
		PMatrix3D m = new PMatrix3D(gui.Model.View.mProjection);
		m.apply(gui.Model.View.mModelview);
		float[] o = m.mult(new float[] { x, y, z, 1 }, new float[4]);
		// Divides by w and maps -1..1 onto 0..width and 0..height, rounded to the nearest pixel.
		return new int[] { Math.round(sketch.width * (1 + (o[0] / o[3])) / 2), Math.round(sketch.height * (1 + (o[1] / o[3])) / 2) };
	}

	static int pixel(float x, float y, float z)
	{
		int[] p = screen(x, y, z);
		// The index is row * width + column. The mask drops alpha so the result can be compared
		// with 0xFFFFFF.
		return sketch.g.pixels[(p[1] * sketch.width) + p[0]] & 0xFFFFFF;
	}

	/**
	 * After the mask, c >> 16 is the red channel alone. A pixel counts as red when red is above
	 * 200 and green and blue are both below 50.
	 */
	static boolean red(int c) { return ((c >> 16) > 200) && (((c >> 8) & 0xFF) < 50) && ((c & 0xFF) < 50); }

	static float totalShading()
	{
		float f = 0;
		// Sums every segment of the 72 x 19 shading grid.
		for(float[] af : dome.aafShading) for(float v : af) f += v;
		return f;
	}

	/**
	 * Scene children 0-3 are the buildings and child 4 is the dome.
	 */
	static lib3D.Geometry building(int i) { return gui.Model.Scene.getChildAsGeometry(i); }

	/**
	 * One roof point (x, y, z) per building, in scene order. Index 3 is the tower roof at z 6000.
	 */
	static final float[][] ROOFS = { { -3500, 5000, 5000 }, { 5000, -5000, 3000 }, { 5000, 5000, 3000 }, { -5000, -5000, 6000 } };

	// ==== one test per job ====

	@Test
	public void startShowsTheSiteAndTheShadedDome()
	{
		assertTrue(frame.getTitle().startsWith("3D Shading Mask Demo - "));
		assertEquals(1024, sketch.width);
		assertEquals(768, sketch.height);
		assertEquals(5, gui.Model.Scene.getChildCount());
		assertSame(dome, gui.Model.Scene.getChildAsGeometry(4));
		// 72 azimuth columns of 5 degrees and 19 altitude rows from 0 to 90 degrees.
		assertEquals(72, dome.aafShading.length);
		assertEquals(19, dome.aafShading[0].length);
		assertTrue(totalShading() > 10);
		assertEquals(0, dome.aafShading[0][10], 0);
		// A roof pixel that is not pure white means the building was drawn there.
		for(float[] r : ROOFS) assertNotEquals(0xFFFFFF, pixel(r[0], r[1], r[2]));	// buildings drawn
		assertTrue(red(pixel(0, 0, 0)));	// dome centre
		for(libGui.GButton b : new libGui.GButton[] { gui.buttonOptions, gui.buttonShading, gui.buttonSelect, gui.buttonView, gui.buttonDisplay, gui.buttonHelp, gui.buttonShowRays, gui.buttonObstruction, gui.buttonDiagram, gui.buttonSunPath })
			assertTrue(b.isVisible());
	}

	@Test
	public void f1HAndTheQuestionButtonToggleTheHelpPanel() throws Exception
	{
		key(KeyEvent.VK_F1);
		assertTrue(gui.panelHelp.isVisible());
		assertTrue(gui.buttonHelp.isChecked());
		key('H');
		assertFalse(gui.panelHelp.isVisible());
		// width - 21 by 21 is on the help button in the top-right corner.
		click(sketch.width - 21, 21);
		assertTrue(gui.panelHelp.isVisible());
		click(sketch.width - 21, 21);
		assertFalse(gui.panelHelp.isVisible());
	}

	@Test
	public void aDisplayPanelToggleChangesTheSettingsAndTheDrawing() throws Exception
	{
		key('D');
		assertTrue(gui.panelDisplay.isVisible());
		assertFalse(gui.toggleDepth.isEnabled());
		// The click lands on a disabled toggle, and depth sorting stays off.
		click((gui.toggleDepth.Left + gui.toggleDepth.Right) / 2, (gui.toggleDepth.Top + gui.toggleDepth.Bottom) / 2);
		assertFalse(gui.Model.DefaultSettings.getDepthSort());
		// The colour of the tower roof is sampled before lights are turned on, so the change can
		// be detected.
		int iUnlit = pixel(-5000, -5000, 6000);
		int x = (gui.toggleLights.Left + gui.toggleLights.Right) / 2, y = (gui.toggleLights.Top + gui.toggleLights.Bottom) / 2;
		click(x, y);
		assertTrue(gui.Model.DefaultSettings.getUseLights());
		// Turning lights on enables the direct light slider.
		assertTrue(gui.sliderDirect.isEnabled());
		assertNotEquals(iUnlit, pixel(-5000, -5000, 6000));
		click(x, y);
		assertFalse(gui.Model.DefaultSettings.getUseLights());
		key(KeyEvent.VK_F2);
		assertFalse(gui.panelDisplay.isVisible());
	}

	@Test
	public void jitterOptionFlipsTheDomeFlagAndItsCheckMark() throws Exception
	{
		key('J');
		assertTrue(dome.getUseRandomness());
		assertTrue(gui.menuOptions.getItemChecked(2));
		key(KeyEvent.VK_F3);
		assertTrue(gui.isMenuActive());
		// Row 2 of the Options menu is the jitter item, the same index that getItemChecked reads.
		click(60, 37 + (2 * 32) + 16);
		assertFalse(dome.getUseRandomness());
		assertFalse(gui.menuOptions.getItemChecked(2));
	}

	@Test
	public void shadingColourCyclesThroughObstructionAndRadiation() throws Exception
	{
		// The colour of a segment shaded by the tower, kept so the test can check it comes back in
		// mode 0.
		int iShadeColour = dome.aaiColor[27][2];
		key('C');
		assertEquals(1, dome.getColorMode());
		assertEquals(-5096722, building(3).getColor());
		assertSame(building(3), dome.aapHitGeometry[27][2]);
		// In obstruction mode the segment takes the RGB of the building whose ray hit it.
		assertEquals(-5096722 & 0xFFFFFF, dome.aaiColor[27][2] & 0xFFFFFF);	// the obstruction's colour
		key('C');
		assertEquals(2, dome.getColorMode());
		assertTrue(dome.aafRadiation[0][16] > 0);	// radiation.csv read
		// In radiation mode every segment's alpha is 0xC0.
		for(int[] ai : dome.aaiColor) for(int c : ai) assertEquals(0xC0, c >>> 24);
		key('C');
		assertEquals(0, dome.getColorMode());
		// Returning to mode 0 sets the building's colour back to 0 and the segment back to its
		// shading colour.
		assertEquals(0, building(3).getColor());
		assertEquals(iShadeColour, dome.aaiColor[27][2]);
	}

	@Test
	public void selectMenuSelectsTheFirstFaceOrObject() throws Exception
	{
		key(KeyEvent.VK_F5);
		// x 265 is the Select menu. y 85 is the middle of its second row.
		click(265, 37 + 32 + 16);	// Select Object
		assertEquals(1, gui.SelectionManager.getSelectionMode());
		assertSame(building(0), gui.SelectionManager.getSelectedGeometry());
		assertSame(building(0).getFacet(6), gui.SelectionManager.getSelectedFacet());
		key(KeyEvent.VK_F5);
		click(265, 37 + 16);	// Select Faces
		assertEquals(0, gui.SelectionManager.getSelectionMode());
		assertSame(building(0), gui.SelectionManager.getSelectedGeometry());	// kept
		// A press with clickCount 2 switches the selection mode from faces back to object.
		send(new MouseEvent(sketch, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 600, 600, 2, false, 1));
		assertEquals(1, gui.SelectionManager.iCurrentSelectionMode);	// a double-click toggles faces / object
		mouse(MouseEvent.MOUSE_RELEASED, 600, 600, 1);
		// Reset mid-test so the selection can be checked as cleared. The @After reset still runs
		// afterwards.
		resetModel();
		assertFalse(gui.SelectionManager.hasSelection());
	}

	@Test
	public void viewKeyAnimatesToThePlanView() throws Exception
	{
		// The press is dispatched without waiting afterwards, so the animation can be seen while
		// it is still running.
		dispatch(keyEvent(KeyEvent.KEY_PRESSED, '3', 0));
		assertTrue(gui.Model.View.isAnimating());
		// idle() returns once the animation has finished and the sketch has stopped drawing.
		idle();
		send(keyEvent(KeyEvent.KEY_RELEASED, '3', 0));
		assertFalse(gui.Model.View.isAnimating());
		assertEquals(2, gui.Model.View.getProjection());
		assertEquals(0, gui.Model.View.fAngle2, 1e-4f);	// looking straight down
		assertTrue(red(pixel(0, 0, 0)));
		int[] c = screen(0, 0, 0), n = screen(0, -2000, 0), e = screen(2000, 0, 0);
		// In plan view, north (-y) is above the dome centre on screen and east (+x) is to its
		// right.
		assertTrue((n[1] < c[1]) && (e[0] > c[0]));	// north up, east right
		key('1');
		assertEquals(0, gui.Model.View.getProjection());
	}

	@Test
	public void bottomTogglesAndTheirKeysShowRaysObstructionDiagramAndSunPath() throws Exception
	{
		libGui.GButton[] ab = { gui.buttonShowRays, gui.buttonObstruction, gui.buttonDiagram, gui.buttonSunPath };
		// Clicks the centre of each bottom toggle in turn.
		for(libGui.GButton b : ab) click((b.Left + b.Right) / 2, (b.Top + b.Bottom) / 2);
		for(libGui.GButton b : ab) assertTrue(b.isChecked());
		assertTrue(dome.getShowRays() && dome.getShowObstruction() && dome.getShowAsDiagram() && dome.getShowSunPath());
		assertTrue(gui.sliderAnimation.isVisible() && gui.buttonPlay.isVisible());
		assertEquals(0.6f, gui.Model.View.getZoomFactor(), 0.01f);	// the camera eased out
		assertEquals(0, dome.aaptDome[10][5].z, 0);	// flat diagram
		int f = sketch.frameCount;
		click((gui.buttonPlay.Left + gui.buttonPlay.Right) / 2, (gui.buttonPlay.Top + gui.buttonPlay.Bottom) / 2);
		// 0 to 1 in steps of 0.005 takes 200 frames.
		assertTrue(sketch.frameCount - f >= 200);	// played from 0 at 0.005 a frame
		assertEquals(100, gui.sliderAnimation.fValue, 0);
		assertFalse(dome.isAnimating() || gui.buttonPlay.isChecked());
		// Starts 10 px from the right end and drags left by half the slider's width, so the
		// fraction ends near 0.5.
		drag(1, gui.sliderAnimation.Right - 10, (gui.sliderAnimation.Top + gui.sliderAnimation.Bottom) / 2, (gui.sliderAnimation.Left - gui.sliderAnimation.Right) / 2, 0);
		assertEquals(gui.sliderAnimation.fValue / 100, dome.getAnimationFraction(), 0);
		assertEquals(0.5f, dome.getAnimationFraction(), 0.05f);
		for(char c : "RTAS".toCharArray()) key(c);
		assertFalse(dome.getShowRays() || dome.getShowObstruction() || dome.getShowAsDiagram() || dome.getShowSunPath());
		assertFalse(gui.sliderAnimation.isVisible() || gui.buttonPlay.isVisible());
		// With all four turned off, the dome points are back on the sphere of radius 2000.
		assertEquals(2000, dome.aaptDome[10][5].dist(dome.getCentre()), 0.5f);
		key('1');
	}

	@Test
	public void draggingAFacetHandleMovesItAndUpdatesTheShading() throws Exception
	{
		float fBefore = totalShading();
		int[] p = screen(-5000, -5000, 6000);	// roof of the tower
		click(p[0], p[1]);
		assertSame(building(3), gui.SelectionManager.getSelectedGeometry());
		assertSame(building(3).getFacet(1), gui.SelectionManager.getSelectedFacet());
		// The screen position of the selected facet's handle, where the drag must start.
		int x = gui.SelectionManager.iScreenX, y = gui.SelectionManager.iScreenY;
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, 1);
		assertTrue(gui.SelectionManager.isDragging());
		mouse(MouseEvent.MOUSE_DRAGGED, x, y - 20, 1);
		mouse(MouseEvent.MOUSE_DRAGGED, x, y - 40, 1);
		// A 40 px upward drag raises the roof above 6000. Its x stays at -6000 because the roof
		// moves only along its normal.
		assertTrue(building(3).VertexList.get(4).z > 6000);
		assertEquals(-6000, building(3).VertexList.get(4).x, 0);	// moved along the roof's normal only
		assertTrue(totalShading() > fBefore);	// fast update while dragging
		// Writes a value that a full trace will overwrite. Segment [0][17] is open sky, so it
		// reads 0 again only if that segment is traced.
		dome.aafShading[0][17] = 0.5f;	// a stale value, open sky
		mouse(MouseEvent.MOUSE_RELEASED, x, y - 40, 1);
		assertFalse(gui.SelectionManager.isDragging());
		assertEquals(0, dome.aafShading[0][17], 0);	// traced again in full
		resetModel();
		// The reset model gives the same shading total as before the drag.
		assertEquals(fBefore, totalShading(), 1e-3f);
	}

	@Test
	public void draggingTheDomeCentreMovesTheDomeAndItsShading() throws Exception
	{
		float fBefore = totalShading();
		int[] p = screen(0, 0, 0);
		click(p[0], p[1]);
		assertSame(dome, gui.SelectionManager.getSelectedGeometry());
		// The press lands on the selected dome's centre, and a 30 px drag moves it along the
		// ground.
		drag(1, p[0], p[1], 30, 0);
		PVector c = dome.getCentre();
		assertTrue(c.x > 500);
		assertEquals(0, c.z, 0);	// moved on its ground plane
		// Dome points stay 2000 from the moved centre, so the dome was rebuilt around it.
		assertEquals(2000, dome.aaptDome[40][3].dist(c), 0.5f);
		assertNotEquals(fBefore, totalShading(), 1);
	}

	@Test
	public void rightDragRotatesShiftRightDragAndTheWheelZoom() throws Exception
	{
		lib3D.View3D v = gui.Model.View;
		float fAngle = v.fAngle1, fZoom = v.getZoomFactor();
		// A right drag of 40 px to the right changes fAngle1 by -0.4, which is 0.01 rad per pixel,
		// and leaves the zoom as it was.
		drag(3, 600, 600, 40, 0);
		assertEquals(fAngle - 0.4f, v.fAngle1, 1e-4f);
		assertEquals(fZoom, v.getZoomFactor(), 0);
		// Shift is sent as a key press, so the sketch's own key handler records it before the
		// drag.
		send(keyEvent(KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK));
		drag(3, 600, 600, 0, -40);
		send(keyEvent(KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT, 0));
		assertEquals(fAngle - 0.4f, v.fAngle1, 1e-4f);
		float fZoomed = v.getZoomFactor();
		assertTrue(fZoomed > fZoom);
		// One wheel event with a rotation of 1 divides the zoom by 1.1.
		send(new MouseWheelEvent(sketch, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 600, 600, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		assertEquals(fZoomed / 1.1f, v.getZoomFactor(), 1e-4f);
		key('1');
		idle();
		// View key 1 eases the zoom back to 0.85 once the animation ends.
		assertEquals(0.85f, v.getZoomFactor(), 1e-4f);
	}

	@Test
	public void middleDragPansAndFitViewCentresTheModelAgain() throws Exception
	{
		// get() copies the target, so the later comparison uses the old position.
		PVector t = gui.Model.View.ptTarget.get();
		drag(2, 600, 600, 40, 20);
		assertTrue(gui.Model.View.ptTarget.dist(t) > 100);
		key('F');
		assertEquals(0, gui.Model.View.ptTarget.dist(t), 1);
	}

	@Test
	public void xNudgesTheSelectedFacetAndItsReleaseRetracesTheShading() throws Exception
	{
		key(KeyEvent.VK_F5);
		click(265, 37 + 16);	// Select Faces: FACE:001, facet 6 (the wall x = -4000)
		send(keyEvent(KeyEvent.KEY_PRESSED, 'X', 0));
		// Vertices 2 and 11 lie on the selected wall. Holding X moves them 100 in +x.
		assertEquals(-3900, building(0).VertexList.get(2).x, 0);
		assertEquals(-3900, building(0).VertexList.get(11).x, 0);
		key('Y');	// masked by the wall's normal
		// The wall's normal is along x, so Y leaves the y coordinate at 7000.
		assertEquals(7000, building(0).VertexList.get(2).y, 0);
		dome.aafShading[0][17] = 0.5f;	// a stale value, open sky
		// The release of X triggers a full retrace, which clears the stale value.
		send(keyEvent(KeyEvent.KEY_RELEASED, 'X', 0));
		assertEquals(0, dome.aafShading[0][17], 0);
		resetModel();
		assertEquals(-4000, building(0).VertexList.get(2).x, 0);
	}

	// ==== the rules the jobs rest on ====

	@Test
	public void aSegmentIsShadedByTheFractionOfItsRaysThatHitABuilding()
	{
		// Segment [27][2] is azimuth 135-140 and altitude 10-15 degrees.
		assertEquals(1, dome.aafShading[27][2], 0);	// az 135-140, alt 10-15: the tower
		assertSame(building(3), dome.aapHitGeometry[27][2]);
		assertEquals(0, dome.aafShading[0][1], 0);	// due south: open sky
		assertNull(dome.aapHitGeometry[0][1]);
		boolean bPartial = false;
		for(float[] af : dome.aafShading) for(float f : af)
		{
			// Five rays per segment means each value is a multiple of 0.2.
			assertEquals(Math.round(f * 5) / 5.0f, f, 1e-5f);	// five rays a segment
			bPartial |= (f > 0) && (f < 1);
		}
		assertTrue(bPartial);
	}

	@Test
	public void fastUpdateAfterAMoveGivesTheShadingOfAFullTrace() throws Exception
	{
		// both sides one ray a segment, so the fast update's rays (aimed at the stored hits) are the same
		dome.calculateShading(false);
		building(3).moveObject(4000, 1500, 0);
		building(3).update(true);
		// The fast update retraces only around the moved building. The full trace that follows
		// must give the same grid.
		dome.calculateShading(building(3));
		float[][] aafFast = new float[72][];
		for(int i = 0; i < 72; i++) aafFast[i] = dome.aafShading[i].clone();
		dome.calculateShading(false);
		for(int i = 0; i < 72; i++) assertArrayEquals("azimuth " + i, dome.aafShading[i], aafFast[i], 0);
		// the tower moved behind building 1, then building 1 behind the tower: the nearer keeps each segment
		for(int[] aiMove : new int[][] { { 3, 10000, -3500 }, { 1, 8000, -6000 } })
		{
			building(aiMove[0]).moveObject(aiMove[1], aiMove[2], 0);
			building(aiMove[0]).update(true);
			// After each move the fast and full traces must agree on which building holds every
			// segment.
			dome.calculateShading(building(aiMove[0]));
			lib3D.Geometry[][] aapFast = new lib3D.Geometry[72][];
			for(int i = 0; i < 72; i++) aapFast[i] = dome.aapHitGeometry[i].clone();
			dome.calculateShading(false);
			for(int i = 0; i < 72; i++) assertArrayEquals("azimuth " + i, dome.aapHitGeometry[i], aapFast[i]);
		}
	}

	@Test
	public void aBackgroundTraceEndsByItselfAndCanStartAgain() throws Exception
	{
		// Private fields of the dome, read by reflection to see the worker thread and its running
		// flag.
		Field fThread = SiteAnalysis.ajmSolarDome.class.getDeclaredField("pCalculationThread"), fRunning = SiteAnalysis.ajmSolarDome.class.getDeclaredField("bThreadRunning");
		fThread.setAccessible(true);
		fRunning.setAccessible(true);
		for(int i = 0; i < 2; i++)
		{
			dome.startThread();
			Thread t = (Thread)fThread.get(dome);
			// The thread ends by itself after its trace, so join returns. A thread that has
			// already ended may be null.
			if(t != null) t.join();
			assertNull(fThread.get(dome));
			assertEquals(false, fRunning.get(dome));
		}
		// The background trace uses 24 rays per segment, so each value is a multiple of 1/24.
		for(float[] af : dome.aafShading) for(float f : af) assertEquals(Math.round(f * 24) / 24.0f, f, 1e-5f);	// 24 rays a segment
	}

	@Test
	public void formCallbacksKeepEachBuildingsForm()
	{
		// roofs pushed below the ground stay 100 above the level below them
		int[][] aiRoofs = { { 18, 19, 20, 21 }, { 6, 7, 8, 9, 10, 11 }, { 4, 5, 6, 7 }, { 4, 5, 6, 7 } };
		// Building 0 stands on a level at z 2000. The other buildings stand on the ground.
		float[] afFloor = { 2000, 0, 0, 0 };
		for(int i = 0; i < 4; i++)
		{
			lib3D.Geometry b = building(i);
			// Building 0's roof is facet 16, while the other roofs are facet 1. Each is pushed
			// 10000 down.
			b.moveFacet(b.getFacet((i == 0) ? 16 : 1), 0, 0, -10000);
			b.update(true);
			for(int v : aiRoofs[i]) assertEquals("building " + i, afFloor[i] + 100, b.VertexList.get(v).z, 0);
		}
		// the inner wall of building 0's wing dragged past the other stays 100 beyond it
		lib3D.Geometry b = building(0);
		b.moveFacet(b.getFacet(7), 0, -3000, 0);
		b.update(true);
		// Facet 7 is dragged 3000 toward -y, and its vertices stop at y 4100, 100 beyond the other
		// wing. Vertex 2 is not on that wall and stays at 7000.
		for(int v : new int[] { 3, 4, 11, 12, 17, 19, 20 }) assertEquals(4100, b.VertexList.get(v).y, 0);
		assertEquals(7000, b.VertexList.get(2).y, 0);
		// its west wall dragged in x keeps to vertex 0's x
		b.moveFacet(b.getFacet(4), -500, 0, 0);
		b.update(true);
		// The west wall is dragged 500 in -x, yet these vertices stay at x -6000.
		for(int v : new int[] { 1, 9, 23, 25 }) assertEquals(-6000, b.VertexList.get(v).x, 0);
	}

	@Test
	public void radiusSliderRebuildsAndRetracesTheDome() throws Exception
	{
		key('O');
		// y = 37 + 160 + 12 + 16 = 225, the row after five rows and the separator.
		click(60, 37 + (5 * 32) + 12 + 16);	// Shading Mask Radius
		assertTrue(gui.sliderRadius.isVisible() && gui.menuOptions.getItemChecked(6));
		int y = (gui.sliderRadius.Top + gui.sliderRadius.Bottom) / 2;
		// Drags 60 px left from 50 px inside the left edge, past the end, so the value clamps to
		// 0.
		drag(1, gui.sliderRadius.Left + 50, y, -60, 0);
		assertEquals(0, gui.sliderRadius.fValue, 0);
		assertEquals(50, dome.getRadius(), 0);	// the least radius
		assertEquals(50, dome.aaptDome[30][9].dist(dome.getCentre()), 0.01f);
		assertEquals(0, totalShading(), 0);	// the rays, a few radii long, reach no building
		resetModel();
		// The reset restores a radius of 2000.
		assertEquals(2000, dome.aaptDome[30][9].dist(dome.getCentre()), 0.5f);
		key('O');
		click(60, 37 + (5 * 32) + 12 + 16);
		assertFalse(gui.sliderRadius.isVisible());
	}

	@Test
	public void flatDiagramPutsTheDomeOnAStereographicProjection() throws Exception
	{
		key('A');
		float R = dome.getRadius();
		for(int az = 0; az < 72; az++) for(int alt = 0; alt < 19; alt++)
		{
			// Altitude row alt is alt * 5 degrees. Azimuth column az is placed at az * 5 + 90
			// degrees in the x-y plane.
			float a = PApplet.radians(alt * 5), fAz = PApplet.radians((az * 5) + 90);
			PVector pt = dome.aaptDome[az][alt];
			// Stereographic radius: R at altitude 0 and 0 at the zenith. Column 0 at altitude 0
			// therefore lands at (0, R, 0).
			float r = R * PApplet.cos(a) / (1 + PApplet.sin(a));
			assertEquals(r * PApplet.cos(fAz), pt.x, 0.05f);
			assertEquals(r * PApplet.sin(fAz), pt.y, 0.05f);
			assertEquals(0, pt.z, 0);
		}
		key('A');
		assertEquals(R, dome.aaptDome[0][0].dist(dome.getCentre()), 0.05f);
	}

	@Test
	public void radiationColoursScaleFromBlueThroughRedToYellow() throws Exception
	{
		selectShading(2);
		BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/data/radiation.csv")));
		String[] asTop = in.readLine().split(","), asRow = null;
		// After the loop, asRow holds the fourth line of the file, which becomes altitude row 15.
		for(int i = 1; i < 4; i++) asRow = in.readLine().split(",");
		in.close();
		float fMax = 0;
		for(int az = 0; az < 72; az++)
		{
			// File line n fills altitude row 18 - n.
			assertEquals(Float.parseFloat(asTop[az]), dome.aafRadiation[az][18], 0);	// the first line is the zenith
			assertEquals(Float.parseFloat(asRow[az]), dome.aafRadiation[az][15], 0);
			for(float f : dome.aafRadiation[az]) fMax = Math.max(fMax, f);
		}
		for(int az = 0; az < 72; az++) for(int alt = 0; alt < 19; alt++)
		{
			// Worked example: full radiation with no shading gives (int)(2.1 * 255) = 535, so red
			// 255, green min(280, 255) = 255 and blue 0, which is yellow. Zero radiation gives
			// blue 255.
			int iRaw = (int)((dome.aafRadiation[az][alt] / fMax) * (1 - dome.aafShading[az][alt]) * 2.1f * 255);
			int r = Math.min(iRaw, 255), g = Math.max(0, Math.min(iRaw - 255, 255));
			assertEquals(0xC0000000 | (r << 16) | (g << 8) | (255 - r), dome.aaiColor[az][alt]);
		}
		selectShading(0);
	}

	@Test
	public void radiationLinesPastTheHorizonRowAreIgnored() throws Exception
	{
		File dir = Files.createTempDirectory("sketch").toFile();
		new File(dir, "data").mkdir();
		StringBuilder sb = new StringBuilder();
		// 19 lines of the form "n,7": the first column runs 1-19 and the second column is 7.
		for(int iLine = 0; iLine < 19; iLine++) sb.append(iLine + 1).append(",7\n");
		// sb already ends in a newline, so the extra "\n" adds one blank line after the 19 rows.
		Files.write(new File(dir, "data/radiation.csv").toPath(), (sb + "\n").getBytes());	// a trailing blank line
		String sPath = sketch.sketchPath;
		Field fMax = SiteAnalysis.ajmSolarDome.class.getDeclaredField("fMaxRadiation");
		fMax.setAccessible(true);
		Object oMax = fMax.get(dome);
		float[][] aafRadiation = new float[72][];
		for(int i = 0; i < 72; i++) aafRadiation[i] = dome.aafRadiation[i].clone();
		// The sketch path and fMaxRadiation are changed only inside the try, and the finally
		// restores both along with the radiation arrays, so later tests see the original data.
		sketch.sketchPath = dir.getPath();
		fMax.set(dome, 0f);
		try
		{
			selectShading(2);
			assertEquals(1, dome.aafRadiation[0][18], 0);
			assertEquals(19, dome.aafRadiation[0][0], 0);
			assertEquals(7, dome.aafRadiation[1][0], 0);
		}
		finally
		{
			sketch.sketchPath = sPath;
			fMax.set(dome, oMax);
			for(int i = 0; i < 72; i++) dome.aafRadiation[i] = aafRadiation[i];
		}
		selectShading(0);
	}

	static void selectShading(int i) throws Exception
	{
		key(KeyEvent.VK_F4);
		// F4 opens the shading menu at x 150. Row i has its middle at 37 + i * 32 + 16.
		click(150, 37 + (i * 32) + 16);
		assertEquals(i, dome.getColorMode());
	}

	@Test
	public void sunPathDrawsTheSolsticeAndMonthlyDayLines() throws Exception
	{
		// Plan view, the flat diagram and the sun path, so the path lies on the ground under a
		// camera looking straight down.
		key('3');
		key('A');
		key('S');
		float R = dome.getRadius();
		for(int iDay : new int[] { 172, 204, 234, 264, 294, 324, 354 })
		{
			for(double dTime : new double[] { 8.5, 10.5, 13.5, 15.5 })
			{
				gui.SunPos.setDayOfTheYear(iDay, dTime);
				// The same mapping as the flat dome: azimuth plus HALF_PI and the stereographic
				// radius.
				float a = (float)gui.SunPos.getSolarAltitudeInRadians(), fAz = (float)gui.SunPos.getSolarAzimuthInRadians() + PApplet.HALF_PI;
				float r = R * PApplet.cos(a) / (1 + PApplet.sin(a));
				int[] p = screen(r * PApplet.cos(fAz), r * PApplet.sin(fAz), 5);
				boolean bBlue = false;
				// Searches a 5 x 5 pixel square for blue above 200 with red below 100, which
				// allows for rounding and line width.
				for(int dx = -2; dx <= 2; dx++) for(int dy = -2; dy <= 2; dy++)
				{
					int c = sketch.g.pixels[((p[1] + dy) * sketch.width) + p[0] + dx];
					bBlue |= ((c & 0xFF) > 200) && (((c >> 16) & 0xFF) < 100);
				}
				assertTrue("day " + iDay + " at " + dTime, bBlue);
			}
		}
		key('S');
		key('A');
		key('1');
	}
}
