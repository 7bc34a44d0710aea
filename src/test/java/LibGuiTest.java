import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PGraphics;

/**
 * libGui joined as the sketch joins it: a gui on the applet's canvas with the sketch's fonts,
 * widgets added with addWidget and the pointer fed through handlePointerEvent.
 */
public class LibGuiTest
{
	private LibGuiTestApplet applet;
	private libGui gui;
	private final List<libGui.GWidget> eventWidgets = new ArrayList<libGui.GWidget>();
	private final List<Integer> eventTypes = new ArrayList<Integer>();

	@Before
	public void createGui()
	{
		applet = new LibGuiTestApplet();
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
		gui.handlePointerEvent(iEvent, PApplet.LEFT);
	}

	private void click(int x, int y)
	{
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

		click(50, 20);
		assertTrue(gui.isMenuActive());
		assertTrue(eventWidgets.isEmpty());	// the button opens its menu instead

		// rows from the menu's top (42): 42-74, separator 74-86, 86-118
		pointer(503, 60, 100);
		click(60, 100);
		assertEquals(1, eventWidgets.size());
		assertSame(menu, eventWidgets.get(0));
		assertEquals(500, (int)eventTypes.get(0));
		assertEquals(2, menu.getSelectedItem());
		assertFalse(gui.isMenuActive());
	}

	@Test
	public void draggingASliderSendsEventsAndTheValueFollowsThePointerWithinItsRange()
	{
		libGui.GSlider slider = gui.new GSlider(2000.f, 0.f, 25000.f, 500.f, 5000.f, 102);
		gui.addWidget(slider, 100, 250, 350, 277);	// 100 per pixel
		slider.setFormat("Shading Mask Radius: %.1f", 1000.f, 0, 0);

		pointer(501, 120, 260);	// on the value: no change, no event
		assertEquals(2000.f, slider.fValue, 0);
		pointer(506, 214, 260);
		assertEquals(11000.f, slider.fValue, 0);	// 11400 snapped to 1000
		pointer(506, 212, 100);
		assertEquals(11000.f, slider.fValue, 0);	// snaps to the same value: no event
		pointer(506, 600, 100);
		assertEquals(25000.f, slider.fValue, 0);
		pointer(506, 650, 100);
		pointer(506, 20, 290);
		assertEquals(0.f, slider.fValue, 0);
		pointer(502, 20, 290);

		assertEquals("[506, 506, 506, 502]", eventTypes.toString());
		for (libGui.GWidget widget : eventWidgets)
			assertSame(slider, widget);
	}

	@Test
	public void formatValueWritesWholePartAndSixtiethsOrTheFormattedValue()
	{
		assertEquals("Time 02:30 h", gui.formatValue(2.5f, "Time 00:00 h"));
		assertEquals("UTC+8:30", gui.formatValue(8.5f, "UTC\u00ac\u00b100:00"));
		assertEquals("UTC-3:00", gui.formatValue(-3.f, "UTC\u00ac\u00b100:00"));
		assertEquals("Animation Fraction: 50%", gui.formatValue(50.f, "Animation Fraction: %.0f%%"));
		assertEquals("2.5", gui.formatValue(2.5f, ""));
	}

	@Test
	public void fourValuesInAnIntClampEachValueToASignedByte()
	{
		libGui.MarginData margin = gui.new MarginData(200, -300, 127, -128);
		assertEquals(127, margin.left());
		assertEquals(-128, margin.top());
		assertEquals(127, margin.right());
		assertEquals(-128, margin.bottom());

		margin.setV3(-129);
		margin.setV4(128);
		assertEquals(127, margin.left());
		assertEquals(-128, margin.top());
		assertEquals(-128, margin.right());
		assertEquals(127, margin.bottom());
	}

	@Test
	public void redrawOnlyMovesTheFrameTargetForwardAndDrawStopsLoopingThere()
	{
		applet.frameCount = 200;
		gui.redraw(50);
		applet.frameCount = 210;
		gui.redraw(10);	// 220 is before the target of 250, which stays
		applet.frameCount = 249;
		gui.draw();
		assertTrue(applet.isLooping());
		applet.frameCount = 250;
		gui.draw();
		assertFalse(applet.isLooping());

		gui.redraw(-1);	// halts on the current frame
		assertTrue(applet.isLooping());
		gui.draw();
		assertFalse(applet.isLooping());
	}
}
