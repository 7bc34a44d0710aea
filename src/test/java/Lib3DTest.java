/*
 * Tests for lib3D that run every draw through a Canvas which records each vertex it is given. Each
 * test uses box() or lPrism() to build geometries into lib.Scene, then either casts rays and picks
 * against the model or runs frame() and reads back the recorded vertices. createModel runs before
 * every test, so each test starts from an empty scene and a new canvas. screen(), mouseAt() and
 * corner() read the canvas's current matrices, so they only give meaningful positions after a
 * frame() has set the model's camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics3D;
import processing.core.PVector;

/**
 * lib3D joined as the sketch joins it: a model on a 3-D canvas, geometries built with addVertex
 * and addFacet, and draw() run inside the canvas's beginDraw/endDraw.
 */
public class Lib3DTest
{
	/** A canvas that logs each vertex with its shape kind, fill and stroke (0 when off). */
	static class Canvas extends PGraphics3D
	{
		/**
		 * One entry per vertex, six values: x, y, z, the shape kind, the fill colour and the
		 * stroke colour. The colours are ARGB ints stored as doubles, so an (int) cast gives back
		 * the exact value, including negative ints such as 0xFF3366CC.
		 */
		final List<double[]> log = new ArrayList<double[]>();
		/**
		 * The most recent beginShape argument, so every later vertex can record the kind of shape
		 * it belongs to.
		 */
		int kind;
		public void beginShape(int k) { kind = k; super.beginShape(k); }
		public void vertex(float x, float y, float z)
		{
			// A colour of 0 means fill or stroke was off for this vertex, so the tests find filled
			// vertices by checking v[4] != 0.
			log.add(new double[] { x, y, z, kind, fill ? fillColor : 0, stroke ? strokeColor : 0 });
			super.vertex(x, y, z);
		}
	}

	// the sketch's facets of a box, normals pointing out
	private static final int[][] BOX = { {0, 1, 2, 3}, {7, 6, 5, 4}, {1, 0, 4, 5}, {2, 1, 5, 6}, {3, 2, 6, 7}, {0, 3, 7, 4} };

	private PApplet applet;
	private Canvas g;
	private lib3D lib;

	@Before
	public void createModel()
	{
		// The applet is never started. The canvas is attached to it by hand, and the size is
		// copied into applet.width and applet.height so that lib3D sees a 400 x 300 sketch.
		applet = new PApplet();
		g = new Canvas();
		g.setParent(applet);
		g.setPrimary(false);
		g.setSize(400, 300);
		// lib3D is given the same canvas as applet.g, so the applet and the model draw to one
		// surface.
		applet.g = g;
		applet.width = 400;
		applet.height = 300;
		lib = new lib3D(applet, g);
	}

	/**
	 * Adds an axis-aligned cube to the scene with its low corner at (x, y, z) and edge length s,
	 * and returns it already updated.
	 */
	private lib3D.Geometry box(float x, float y, float z, float s)
	{
		lib3D.Geometry box = lib.new Geometry();
		// Bit 1 of i picks the x offset, bit 1 of i + 1 picks the y offset, and i > 3 picks the z
		// offset. For s = 100 this gives vertices 0-3 = (0,0,0), (0,100,0), (100,100,0), (100,0,0)
		// and the same four at z = 100 for vertices 4-7. Facet 0 is therefore the floor and facet
		// 1 is the roof.
		for(int i = 0; i < 8; i++) box.addVertex(x + (((i & 2) != 0) ? s : 0), y + ((((i + 1) & 2) != 0) ? s : 0), z + ((i > 3) ? s : 0));
		for(int[] aiFacet : BOX) box.addFacet(aiFacet);
		// update(true) runs before the box joins the scene, so its extents are already set when a
		// ray or a draw first reaches it.
		box.update(true);
		lib.Scene.addChild(box);
		return box;
	}

	/** Building 1 of the sketch: a prism over a concave L. */
	private lib3D.Geometry lPrism()
	{
		// The L occupies x 2000-4000 for y -6000 to -4000, and x 4000-6000 for y -6000 to -2000.
		// The point (3000, -3000) therefore lies in the notch and (5000, -3000) lies inside the L.
		float[][] aafFoot = { {2000, -6000}, {2000, -4000}, {4000, -4000}, {4000, -2000}, {6000, -2000}, {6000, -6000} };
		lib3D.Geometry prism = lib.new Geometry();
		// The z loop runs twice, at 0 and 3000, so vertices 0-5 are the floor and vertices 6-11
		// are the same corners on the roof.
		for(int z = 0; z <= 3000; z += 3000) for(float[] p : aafFoot) prism.addVertex(p[0], p[1], z);
		prism.addFacet(0, 1, 2, 3, 4, 5);
		// The roof lists its corners in the reverse order of the floor, so the two facets face
		// opposite ways.
		prism.addFacet(11, 10, 9, 8, 7, 6);
		// One wall per footprint edge. For i = 5 the wall is (0, 5, 11, 6), which joins the last
		// corner back to the first.
		for(int i = 0; i < 6; i++) prism.addFacet((i + 1) % 6, i, i + 6, ((i + 1) % 6) + 6);
		prism.update(true);
		lib.Scene.addChild(prism);
		return prism;
	}

	private void frame()
	{
		g.beginDraw();
		// The log is cleared after beginDraw, so it holds only the vertices that lib.draw() sends
		// in this frame.
		g.log.clear();
		lib.draw();
		g.endDraw();
	}

	/**
	 * Uses the matrices the canvas holds now, which after frame() are the ones lib.draw() left in
	 * place.
	 */
	private float[] screen(float x, float y, float z) { return new float[] { g.screenX(x, y, z), g.screenY(x, y, z) }; }

	private void mouseAt(float x, float y, float z)
	{
		// The mouse sits on whole pixels, so the pick tests allow about one pixel of rounding
		// error.
		applet.mouseX = Math.round(g.screenX(x, y, z));
		applet.mouseY = Math.round(g.screenY(x, y, z));
	}

	private double[] drawn(float x, float y, float z)
	{
		// Returns the first logged vertex within 0.01 of the point on every axis, or null if none
		// matches.
		for(double[] v : g.log) if((Math.abs(v[0] - x) < 0.01) && (Math.abs(v[1] - y) < 0.01) && (Math.abs(v[2] - z) < 0.01)) return v;
		return null;
	}

	// ==== model ====

	@Test
	public void aRayThroughABoxHitsItsNearestFacetFirst()
	{
		lib3D.Geometry box = box(0, 0, 0, 100);
		lib3D.HitTestRay3D ray = lib.new HitTestRay3D();
		// The ray runs straight down at (30, 60), inside the box's footprint. It crosses the roof
		// at z 100, 400 from its start, and the floor at z 0, 500 from its start.
		ray.set(new PVector(30, 60, 500), new PVector(30, 60, -200));
		assertEquals(2, lib.Scene.intersectChildren(ray));
		ray.sortByDistance();
		// After sortByDistance, result 0 is the nearest hit.
		lib3D.HitTestResult3D hit = ray.getHitResult(0);
		assertEquals(400, hit.fDistance, 0.01);
		assertEquals(100, hit.ptHitPos.z, 0.01);
		assertSame(box.getFacet(1), hit.pHitFacet);
		// iIndexKey is the facet's index in the box: 1 is the roof.
		assertEquals(1, hit.iIndexKey);
		assertSame(box, hit.pHitGeometry);
		assertEquals(500, ray.getHitResult(1).fDistance, 0.01);
	}

	@Test
	public void aRayThroughTheNotchOfAConcaveFacetMissesIt()
	{
		lPrism();
		lib3D.HitTestRay3D ray = lib.new HitTestRay3D();
		// This ray falls through the notch of the L, so neither the floor nor the roof contains
		// the point.
		ray.set(new PVector(3000, -3000, 5000), new PVector(3000, -3000, -1000));
		assertEquals(0, lib.Scene.intersectChildren(ray));
		ray.set(new PVector(5000, -3000, 5000), new PVector(5000, -3000, -1000));
		// Inside the L the ray crosses both the roof and the floor.
		assertEquals(2, lib.Scene.intersectChildren(ray));
	}

	@Test
	public void updateAppliesTheFormCallbackThenMovesTheExtents()
	{
		final lib3D.Geometry box = box(0, 0, 0, 100);
		final List<Object> calls = new ArrayList<Object>();
		box.setUpdateCallback(new lib3D.GeometryUpdateCallback()
		{
			public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer)
			{
				calls.add(geo);
				calls.add(updateBuffer);
				// Raises roof vertices 4-7 to at least z 300. Before the callback they are at z
				// 100.
				for(int i = 4; i < 8; i++) geo.VertexList.get(i).z = Math.max(geo.VertexList.get(i).z, 300);	// a minimum roof height
			}
		});
		box.update(true);
		assertEquals(Arrays.asList(box, true), calls);
		// The extents reflect the callback's change, so they are computed after the callback runs.
		assertEquals(300, box.pExtents.ptMax.z, 0);
	}

	@Test
	public void movingAFacetDragsTheFacetsThatShareItsVertices()
	{
		lib3D.Geometry box = box(0, 0, 0, 100);
		// Moving the roof up 50 takes vertices 4-7 to z 150.
		box.moveFacet(box.getFacet(1), 0, 0, 50);
		box.update(true);
		PVector c = new PVector();
		box.getFacet(2).getGeometricCentre(c);
		// Facet 2 is (1, 0, 4, 5). Its centre z is (0 + 0 + 150 + 150) / 4 = 75, because it shares
		// vertices 4 and 5 with the roof.
		assertEquals(75, c.z, 0.001);
		assertTrue(box.getFacet(2).isPlanar());
		box.getFacet(0).getGeometricCentre(c);
		// The floor shares no vertex with the roof, so it stays at z 0.
		assertEquals(0, c.z, 0);
	}

	@Test
	public void rotate3DTurnsTheSouthAxisLikeTheFlatDiagramAndUpToTheZenith()
	{
		PVector axis = new PVector(0, 1, 0), pole = new PVector(), n = new PVector();
		for(int deg = 0; deg < 360; deg += 30)
		{
			float az = PApplet.radians(deg);
			// With altitude 0, azimuth az turns the south axis (0, 1, 0) to (-sin az, cos az, 0).
			// At 90 degrees this gives (-1, 0, 0), which is west when +X is east.
			lib.rotate3D(axis, pole, az, 0, n);	// row 0: the horizon
			assertEquals(-PApplet.sin(az), n.x, 1e-5);
			assertEquals(PApplet.cos(az), n.y, 1e-5);
			assertEquals(0, n.z, 1e-5);
		}
		// At azimuth 90 degrees and altitude 30 degrees the result is (-cos 30, 0, 0.5).
		lib.rotate3D(axis, pole, PConstants.HALF_PI, PApplet.radians(30), n);
		assertEquals(-PApplet.cos(PApplet.radians(30)), n.x, 1e-5);
		assertEquals(0.5f, n.z, 1e-5);
		// An altitude of HALF_PI gives the zenith whatever the azimuth, so x and y both fall to 0.
		lib.rotate3D(axis, pole, 1.0f, PConstants.HALF_PI, n);
		assertEquals(1, n.z, 1e-5);
		assertEquals(0, n.x * n.x + n.y * n.y, 1e-5);
	}

	@Test
	public void getByIdFindsTheGeometryWithThatId()
	{
		box(0, 0, 0, 100).setId("FACE:001");
		lib3D.Geometry second = box(200, 0, 0, 100);
		second.setId("FACE:002");
		// The lookup finds the second of the two boxes. An id that no geometry has gives null.
		assertSame(second, lib.getById("FACE:002"));
		assertNull(lib.getById("FACE:009"));
	}

	// ==== view and selection ====

	@Test
	public void eachFixedViewIsReachedWithinTheSketchsFramesAndLooksAlongItsAxis()
	{
		box(0, 0, 0, 100);
		// The first frame sets the perspective camera from which every later animation starts.
		lib.View.initialise(0, 0.25f, 0.75f, 0.85f);
		frame();
		// projection; towards the eye; screen right; screen up (+X east, +Y south, +Z up)
		int[][] aaiViews = { {2, 0, 0, 1, 1, 0, 0, 0, -1, 0}, {3, 0, 1, 0, 1, 0, 0, 0, 0, 1}, {4, 1, 0, 0, 0, -1, 0, 0, 0, 1},
			{5, 0, -1, 0, -1, 0, 0, 0, 0, 1}, {6, -1, 0, 0, 0, 1, 0, 0, 0, 1} };
		for(int[] v : aaiViews)
		{
			assertTrue(lib.View.animateTo(v[0], 0.25f, 0.75f, 0.85f));
			frame();
			// After a single frame the animation has not arrived yet, so the box centre and a
			// point 40 units toward the expected eye still project more than a pixel apart.
			float[] c = screen(50, 50, 50), eye = screen(50 + 40 * v[1], 50 + 40 * v[2], 50 + 40 * v[3]);
			assertTrue("view " + v[0] + " animates", Math.abs(c[0] - eye[0]) + Math.abs(c[1] - eye[1]) > 1);
			// 49 more frames, which makes 50 in total.
			for(int i = 1; i < 50; i++) frame();	// gui.loop() draws 50 frames
			c = screen(50, 50, 50);
			eye = screen(50 + 40 * v[1], 50 + 40 * v[2], 50 + 40 * v[3]);
			float[] right = screen(50 + 40 * v[4], 50 + 40 * v[5], 50 + 40 * v[6]), up = screen(50 + 40 * v[7], 50 + 40 * v[8], 50 + 40 * v[9]);
			assertEquals(lib.View.getProjection(), v[0]);
			// Once the view has arrived, the centre and the point toward the eye fall on the same
			// pixel, which means the camera looks straight along that axis.
			assertEquals("view " + v[0], c[0], eye[0], 0.5);
			assertEquals("view " + v[0], c[1], eye[1], 0.5);
			// Screen y grows downward. So the point 40 units along the expected right axis must be
			// more than 10 px to the right at the same height, and the point along the up axis
			// must be more than 10 px higher in the same column.
			assertTrue("view " + v[0], (right[0] > c[0] + 10) && (Math.abs(right[1] - c[1]) < 0.5));
			assertTrue("view " + v[0], (up[1] < c[1] - 10) && (Math.abs(up[0] - c[0]) < 0.5));
		}
	}

	@Test
	public void aPickAtAFacetCentreReturnsThatFacetFirst()
	{
		lib3D.Geometry box = box(0, 0, 0, 100);
		lib.View.initialise(0, 0.25f, 0.75f, 0.85f);
		frame();
		mouseAt(50, 50, 100);	// centre of the roof
		// Two hits are expected, the roof and the floor below it, with the roof first.
		assertEquals(2, lib.Selection.pickSelect());
		assertSame(box.getFacet(1), lib.Selection.getHitResult(0).pHitFacet);
		assertSame(box, lib.Selection.getHitResult(0).pHitGeometry);
	}

	@Test
	public void thePickPointOnAPlaneIsUnderTheMouseAfterTheCameraIsReset()
	{
		box(0, 0, 0, 100);
		lib.View.initialise(0, 0.25f, 0.75f, 0.85f);
		frame();
		mouseAt(20, 70, 100);
		g.beginDraw();
		// Resets the canvas camera after the mouse has been placed. getPickPointOnPlane must
		// therefore rely on the model's own stored camera, not on the canvas's current one.
		g.perspective();	// as libGui.draw() resets the canvas for its 2-D layer
		g.camera();
		g.endDraw();
		// The plane (0, 0, 1, -100) is z - 100 = 0, which is the roof level.
		PVector pt = lib.View.getPickPointOnPlane(lib.new Plane3D(0, 0, 1, -100));
		assertEquals(20, pt.x, 1.5);
		assertEquals(70, pt.y, 1.5);
		assertEquals(100, pt.z, 0.01);
	}

	@Test
	public void aRightDragTurnsTheViewAndAShiftRightDragZoomsIt()
	{
		box(0, 0, 0, 100);
		// Projection 1, the axonometric view, is chosen so that a zoom changes only the length of
		// the corner offset and not its direction.
		lib.View.initialise(1, 0.25f, 0.75f, 0.85f);	// axonometric: the zoom only scales the picture
		frame();
		float[] a = corner();
		assertTrue(lib.View.handleMouseDrag(PConstants.RIGHT, 30, 0, false, false));
		frame();
		float[] b = corner();
		// A 30 px right drag with no modifiers changes the angle of the corner offset on screen by
		// more than 0.1 rad.
		assertTrue(Math.abs(Math.atan2(a[1], a[0]) - Math.atan2(b[1], b[0])) > 0.1);
		assertTrue(lib.View.handleMouseDrag(PConstants.RIGHT, 0, -50, true, false));
		frame();
		float[] c = corner();
		assertEquals(Math.atan2(b[1], b[0]), Math.atan2(c[1], c[0]), 0.01);
		// With shift held, the drag keeps the offset's angle and changes its length by more than
		// 10%.
		assertTrue(Math.abs(Math.hypot(c[0], c[1]) / Math.hypot(b[0], b[1]) - 1) > 0.1);
	}

	/** The screen offset of the box's top corner from its centre. */
	private float[] corner()
	{
		// (50, 50, 50) is the box centre and (100, 100, 100) is its top corner.
		float[] c = screen(50, 50, 50), p = screen(100, 100, 100);
		return new float[] { p[0] - c[0], p[1] - c[1] };
	}

	// ==== drawing and settings ====

	@Test
	public void draftingLinesReachPastTheirVerticesByTheExtension()
	{
		box(0, 0, 0, 100);
		lib.DefaultSettings.setDraftOutlineExtension(25);
		frame();
		// The extension alone draws nothing while draft outlines are off.
		assertNull(drawn(0, -25, 0));
		lib.DefaultSettings.setShowDraftOutline(true);
		frame();
		// Each of these six points lies 25 past a box corner along one axis, at both ends of the
		// edges that meet the origin.
		for(float[] p : new float[][] { {0, -25, 0}, {0, 125, 0}, {-25, 0, 0}, {125, 0, 0}, {0, 0, -25}, {0, 0, 125} })
		{
			double[] v = drawn(p[0], p[1], p[2]);
			assertNotNull(Arrays.toString(p), v);
			// The extended edge is drawn in the draft outline colour as its stroke.
			assertEquals(lib.DefaultSettings.getDraftOutlineColor(), (int)v[5]);
		}
	}

	@Test
	public void sketchLinesStayStillBetweenFramesAndFollowTheJitter()
	{
		box(0, 0, 0, 100);
		lib.DefaultSettings.setShowSketchLines(true);
		lib.DefaultSettings.setSketchSegmentSize(20);
		frame();
		Object[] first = g.log.toArray();
		frame();
		// With the same settings, two frames log the same vertices, so the sketch lines do not
		// change between frames.
		assertTrue(Arrays.deepEquals(first, g.log.toArray()));
		lib.DefaultSettings.setSketchLineJitter(50);
		frame();
		// Raising the jitter to 50 changes the logged vertices.
		assertFalse(Arrays.deepEquals(first, g.log.toArray()));
	}

	@Test
	public void globalTransparencySetsTheFillAlpha()
	{
		box(0, 0, 0, 100).setColor(0xFF3366CC);
		lib.DefaultSettings.setGlobalTransparency(100);
		frame();
		int n = 0;
		// A transparency of 100 turns the alpha 0xFF into 0x9B, which is 155 = 255 - 100, and
		// keeps the colour 0x3366CC.
		for(double[] v : g.log) if(v[4] != 0) { assertEquals(0x9B3366CC, (int)v[4]); n++; }
		// 24 filled vertices are the 6 facets of 4 vertices each.
		assertEquals(24, n);	// each of the 6 facets once
	}

	@Test
	public void depthSortingDrawsTheFacesFarToNear()
	{
		box(0, 0, 200, 100);	// nearer the plan's eye, and first in the scene
		box(0, 0, 0, 100);
		// Projection 2 is the plan view, which looks down the z axis, so the box at z 200-300 is
		// nearer the eye.
		lib.View.initialise(2, 0, 0, 1);
		lib.DefaultSettings.setDepthSort(true);
		frame();
		List<Double> z = new ArrayList<Double>();
		for(double[] v : g.log) if(v[4] != 0) z.add(v[2]);
		// 48 filled vertices come from 2 boxes of 6 quads each.
		assertEquals(48, z.size());
		// Each group of four entries is one facet. The sum of its z values may not be below that
		// of the facet drawn before it, so facets come lowest first, far to near.
		for(int i = 4; i < z.size(); i += 4)
			assertTrue("facet " + (i / 4), z.get(i) + z.get(i + 1) + z.get(i + 2) + z.get(i + 3) >= z.get(i - 4) + z.get(i - 3) + z.get(i - 2) + z.get(i - 1));
	}

	@Test
	public void aGeometrySubclassIsDrawnInEachModeEveryFrame()
	{
		final List<Integer> modes = new ArrayList<Integer>();
		box(0, 0, 0, 100);
		lib.Scene.addChild(lib.new Geometry()
		{
			// Records every draw mode in which the scene asks this geometry to draw.
			public boolean draw(int iDrawMode, int iSize) { modes.add(iDrawMode); return true; }	// like the sketch's dome
		});
		for(int i = 0; i < 2; i++)
		{
			modes.clear();
			frame();
			// Every frame is expected to draw in mode 0 or mode 5, and in mode 2. Mode 1 is not
			// used while draft outlines are off.
			assertTrue(modes.contains(0) || modes.contains(5));
			assertTrue(modes.contains(2));
			assertFalse(modes.contains(1));
		}
		lib.DefaultSettings.setShowDraftOutline(true);
		modes.clear();
		frame();
		// Turning draft outlines on adds mode 1 alongside mode 2.
		assertTrue(modes.contains(1) && modes.contains(2));
	}
}
