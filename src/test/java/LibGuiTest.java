/*
 * Tests for libGui widgets, run on a LibGuiTestApplet canvas with the two fonts loaded. createGui
 * runs before every test and installs a handler that appends each widget event to eventWidgets and
 * its type to eventTypes, so the two lists stay in step. pointer() writes the mouse position into
 * the applet and then calls handlePointerEvent with the left button. The event codes are AWT's
 * mouse ids: 501 press, 502 release, 503 move and 506 drag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

/**
 * libGui joined as the sketch joins it: a gui on the applet's canvas with the sketch's fonts,
 * widgets added with addWidget and the pointer fed through handlePointerEvent.
 */
public class LibGuiTest
{
	private LibGuiTestApplet applet;
	private libGui gui;
	/**
	 * Index i of this list and of eventTypes describe the same event.
	 */
	private final List<libGui.GWidget> eventWidgets = new ArrayList<libGui.GWidget>();
	private final List<Integer> eventTypes = new ArrayList<Integer>();

	@Before
	public void createGui()
	{
		applet = new LibGuiTestApplet();
		// Only handleWidgetEvent records anything. The other handlers do nothing.
		gui = new libGui(applet, applet.g, new libGui.EventHandlerInterface()
		{
			public void handleWidgetEvent(libGui.GWidget widget, int iEventType)
			{
				eventWidgets.add(widget);
				eventTypes.add(iEventType);
			}
			public void handleDrawOverlay(PGraphics screen) { }
			public void handleResizeEvent(PGraphics canvas, int width, int height) { }
			public void handleMouseWheelEvent(int iWheelDelta) { }
			public boolean handleKeyEvent(int keyEvent) { return false; }
		});
		gui.loadSmallFont("ArialMT-11.vlw", "Arial-BoldMT-11.vlw", 11, 2);
		gui.loadMainFont("ArialMT-12.vlw", "Arial-BoldMT-12.vlw", 12, 2);
	}

	private void pointer(int iEvent, int x, int y)
	{
		applet.mouseX = x;
		applet.mouseY = y;
		// The gui reads the pointer position from applet.mouseX and applet.mouseY, so these must
		// be set before the call.
		gui.handlePointerEvent(iEvent, PApplet.LEFT);
	}

	private void click(int x, int y)
	{
		// A click is a press followed by a release at the same point, with no move between them.
		pointer(501, x, y);
		pointer(502, x, y);
	}

	@Test
	public void choosingAMenuItemCallsTheHandlerWithTheMenuAndSelectsTheItem()
	{
		libGui.GButton button = gui.new GButton("View", 37, 3, 4, 0);
		gui.addWidget(button, 10, 10, 110, 42);
		libGui.GMenu menu = gui.new GMenu(button);
		gui.addWidget(menu, 10, 42, 190, 200);
		menu.addItem("Perspective View{1}", 0, 32);
		menu.addItem("--", 1, 12);
		menu.addItem("Plan View{3}", 0, 32);
		button.setPopupMenu(menu);

		// The click lands on the button, which spans 10-110 by 10-42.
		click(50, 20);
		assertTrue(gui.isMenuActive());
		assertTrue(eventWidgets.isEmpty());	// the button opens its menu instead

		// rows from the menu's top (42) past its edge border (2): 44-76, separator 76-88, 88-120
		pointer(503, 60, 100);
		// y 100 falls in the third row, 88-120. Its index is 2 because the separator counts as an
		// item.
		click(60, 100);
		assertEquals(1, eventWidgets.size());
		assertSame(menu, eventWidgets.get(0));
		// 500 is the id AWT uses for a mouse click.
		assertEquals(500, (int)eventTypes.get(0));
		assertEquals(2, menu.getSelectedItem());
		assertFalse(gui.isMenuActive());
	}

	@Test
	public void anItemAddedWithAFontColourCanStillBeChosen()
	{
		libGui.GList list = gui.new GList();
		gui.addWidget(list, 10, 10, 190, 200);
		list.addItem("Plan View{3}", 0xFF336699, 0, 32);

		// The list starts at y 10, so y 30 lies in its first row.
		pointer(503, 60, 30);
		click(60, 30);
		assertEquals(0, list.getSelectedItem());
	}

	@Test
	public void drawingAListLeavesTheSmallFontColourAsItWas()
	{
		libGui.GList list = gui.new GList();
		gui.addWidget(list, 10, 10, 190, 200);
		list.addItem("Plan View{3}", 0, 32);

		applet.g.beginDraw();
		gui.pTextSmall.setColor(0xFF336699);
		// The colour is set before the list draws. alignText afterwards must then fill with that
		// same colour.
		list.draw();
		gui.pTextSmall.alignText("F8", 200, 250, PApplet.LEFT, PApplet.TOP);
		applet.g.endDraw();
		assertEquals(0xFF336699, applet.g.fillColor);
	}

	@Test
	public void aPageCaptionIsTheTextOfItsTab()
	{
		libGui.GTabPanel panel = gui.new GTabPanel();
		// addPage returns the index of the new page, and the tab list uses the same index.
		int iPage = panel.addPage("Sun Path");
		assertEquals("Sun Path", panel.getPageCaption(iPage));

		panel.setPageCaption(iPage, "Sky");
		assertEquals("Sky", panel.pTabList.getItemLabel(iPage));
	}

	@Test
	public void draggingASliderSendsEventsAndTheValueFollowsThePointerWithinItsRange()
	{
		libGui.GSlider slider = gui.new GSlider(2000.f, 0.f, 25000.f, 500.f, 5000.f, 102);
		// The slider is 250 px wide and covers a range of 25000, which gives 100 per pixel from x
		// 100.
		gui.addWidget(slider, 100, 250, 350, 277);	// 100 per pixel
		slider.setFormat("Shading Mask Radius: %.1f", 1000.f, 0, 0);

		// x 120 is 20 px from the left edge, which is 2000, the current value.
		pointer(501, 120, 260);	// on the value: no change, no event
		assertEquals(2000.f, slider.fValue, 0);
		pointer(506, 214, 260);
		// x 214 maps to 11400, which snaps to a multiple of 1000.
		assertEquals(11000.f, slider.fValue, 0);	// 11400 snapped to 1000
		// x 212 maps to 11200, which snaps to the same 11000, so no event is sent.
		pointer(506, 212, 100);
		assertEquals(11000.f, slider.fValue, 0);	// snaps to the same value: no event
		// Beyond the right end the value clamps to the maximum. The drag to 650 that follows keeps
		// it there and sends no event.
		pointer(506, 600, 100);
		assertEquals(25000.f, slider.fValue, 0);
		pointer(506, 650, 100);
		// Left of the slider the value clamps to 0.
		pointer(506, 20, 290);
		assertEquals(0.f, slider.fValue, 0);
		pointer(502, 20, 290);

		// Only the three changes and the release send events. The press and the two unchanged
		// drags send none.
		assertEquals("[506, 506, 506, 502]", eventTypes.toString());
		for (libGui.GWidget widget : eventWidgets)
			assertSame(slider, widget);
	}

	@Test
	public void aPressThatMovesASliderIsNotAClickOrReleaseButItsReleaseIs()
	{
		libGui.GSlider slider = gui.new GSlider(2000.f, 0.f, 25000.f, 500.f, 5000.f, 102);
		gui.addWidget(slider, 100, 250, 350, 277);

		// Without setFormat the press at x 214 moves the value, so the press itself sends a 501.
		click(214, 260);
		assertEquals("[501, 502]", eventTypes.toString());
		assertFalse(libGui.isEventMouseClickOrRelease(eventTypes.get(0)));
		assertTrue(libGui.isEventMouseClickOrRelease(eventTypes.get(1)));
	}

	@Test
	public void fitToChildrenMovesTheChildrenOnceAndWrapsThemWithThePadding()
	{
		libGui.GSimplePanel panel = gui.new GSimplePanel("");
		gui.addWidget(panel, 100, 100, 300, 300);
		libGui.GSimplePanel first = gui.new GSimplePanel(), second = gui.new GSimplePanel();
		panel.addChild(first, 20, 30, 60, 50);
		panel.addChild(second, 80, 40, 120, 90);

		// Worked example: first moves to 100 + 5 = 105 and 100 + 5 + 7 = 112. second keeps its
		// offset of 60 and 10 from first, so it goes to 165 and 122. Its right edge is then 165 +
		// 40 = 205, and adding the padding of 5 gives a panel right edge of 210.
		panel.fitToChildren(5, 5);	// the children keep their spacing; the top inset is 5 + 7
		assertEquals(105, first.Left);
		assertEquals(112, first.Top);
		assertEquals(165, second.Left);
		assertEquals(122, second.Top);
		assertEquals(210, panel.Right);
	}

	@Test
	public void anOverlayPanelWithoutFadeFramesIsStillFilled()
	{
		libGui.GOverlayPanel panel = gui.new GOverlayPanel("");
		panel.pBackground = gui.new GBackground(0xFFFF0000, 0, 0);
		gui.addWidget(panel, 10, 10, 110, 110);
		// The last argument is 0 fade frames. The background must still be drawn.
		panel.setFadeRange(100, 200, 0);

		applet.g.beginDraw();
		applet.g.background(255);
		panel.drawBackground();
		applet.g.endDraw();
		// The blue channel is below 255 when red has been blended over the white background.
		assertTrue((applet.g.get(60, 60) & 0xFF) < 255);	// red at alpha 100 over white
	}

	@Test
	public void aToolTipBuiltWithoutArgumentsRunsItsTimer()
	{
		libGui.GToolTip tip = gui.new GToolTip();
		tip.activateTimer(1, "Shortcut: F8", 10, 40, 90, 20);
		// The timer runs after activateTimer, and hide() stops it.
		assertTrue(tip.pTimer.isRunning());
		tip.hide();
		assertFalse(tip.pTimer.isRunning());
	}

	@Test
	public void aBoxedTextOfSeveralLinesFitsItsBox()
	{
		applet.g.beginDraw();
		applet.g.background(255);
		// three lines of 12 + 4 pixels from y 22: the box must reach past y 70
		gui.pTextNormal.rectText("Sun\nPath\nDiagram", 20, 20, 80, 0, 0xFFFF0000, 0xFFFF0000, 0xFF000000,
			PApplet.LEFT, 0);
		applet.g.endDraw();
		// (90, 66) lies inside the third line's band. It is red only if the box grows to fit all
		// three lines.
		assertEquals(0xFFFF0000, applet.g.get(90, 66));
	}

	@Test
	public void aStateImageOfTwoStatesIsDrawnFadedWhenDisabled()
	{
		PImage img = applet.createImage(4, 4, PApplet.ARGB);
		Arrays.fill(img.pixels, 0xFFFF0000);
		img.updatePixels();
		libGui.GStateImage image = gui.new GStateImage(img, 2, 0);

		applet.g.beginDraw();
		applet.g.background(255);
		image.draw(1, 10, 10, PApplet.LEFT, PApplet.TOP);
		applet.g.endDraw();
		// Green above 128 at a pixel of the red image means the image was drawn partly transparent
		// over white.
		assertTrue((applet.g.get(11, 11) >> 8 & 0xFF) > 128);	// red at alpha 64 over white
	}

	@Test
	public void formatValueWritesWholePartAndSixtiethsOrTheFormattedValue()
	{
		// A 00:00 template writes the whole hours and then the fraction as minutes: 2.5 becomes
		// 02:30.
		assertEquals("Time 02:30 h", gui.formatValue(2.5f, "Time 00:00 h"));
		// This template gives a sign and an unpadded hour: 8.5 becomes +8:30 and -3 becomes -3:00.
		assertEquals("UTC+8:30", gui.formatValue(8.5f, "UTC\u00ac\u00b100:00"));
		assertEquals("UTC-3:00", gui.formatValue(-3.f, "UTC\u00ac\u00b100:00"));
		// A template containing % is used as a format string. An empty template gives the plain
		// number.
		assertEquals("Animation Fraction: 50%", gui.formatValue(50.f, "Animation Fraction: %.0f%%"));
		assertEquals("2.5", gui.formatValue(2.5f, ""));
	}

	@Test
	public void fourValuesInAnIntClampEachValueToASignedByte()
	{
		libGui.MarginData margin = gui.new MarginData(200, -300, 127, -128);
		// Each value is held in the range -128 to 127: 200 becomes 127 and -300 becomes -128.
		assertEquals(127, margin.left());
		assertEquals(-128, margin.top());
		assertEquals(127, margin.right());
		assertEquals(-128, margin.bottom());

		margin.setV3(-129);
		margin.setV4(128);
		// Setting the third and fourth values leaves the first two as they were. -129 clamps to
		// -128 and 128 clamps to 127.
		assertEquals(127, margin.left());
		assertEquals(-128, margin.top());
		assertEquals(-128, margin.right());
		assertEquals(127, margin.bottom());
	}

	@Test
	public void redrawOnlyMovesTheFrameTargetForwardAndDrawStopsLoopingThere()
	{
		applet.frameCount = 200;
		// The target is 200 + 50 = 250.
		gui.redraw(50);
		applet.frameCount = 210;
		gui.redraw(10);	// 220 is before the target of 250, which stays
		applet.frameCount = 249;
		gui.draw();
		// At frame 249 the target has not been reached, so the applet keeps looping.
		assertTrue(applet.isLooping());
		applet.frameCount = 250;
		gui.draw();
		assertFalse(applet.isLooping());

		// A negative count sets the target to the current frame. Looping restarts, and the next
		// draw stops it again.
		gui.redraw(-1);	// halts on the current frame
		assertTrue(applet.isLooping());
		gui.draw();
		assertFalse(applet.isLooping());
	}
}
