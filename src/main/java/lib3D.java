import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PGraphics3D;
import processing.core.PMatrix3D;
import processing.core.PVector;

/**
 * A small 3D modelling library: a scene of geometries made of shared vertices and planar facets,
 * a view (camera and projection), mouse picking by ray hit tests, and the drawing of the scene with
 * the display settings.
 *
 * World coordinates follow the sketch: +X is East, +Y is South and +Z is up, towards the viewer of
 * a plan.
 */
public class lib3D implements PConstants
{
	public Scene3D Scene = null;
	public View3D View = null;
	public Settings3D DefaultSettings = null;
	public Selection3D Selection = null;
	public PVector ptWorldOrigin = new PVector(0.0f, 0.0f, 0.0f);

	protected PApplet pApplet = null;
	protected PGraphics pCanvas = null;
	protected ArrayList<EventHandlerInterface> EventHandlers = new ArrayList<EventHandlerInterface>();

	// colour of geometry whose own colour is 0
	protected static final int DEFAULT_COLOR = 0xFFE0E0D8;

	public lib3D(PApplet applet, PGraphics canvas)
	{
		pApplet = applet;
		pCanvas = canvas;
		Scene = new Scene3D();
		View = new View3D();
		DefaultSettings = new Settings3D();
		Selection = new Selection3D();
	}

	public PGraphics getGraphicsCanvas() { return(pCanvas); }

	public void addEventHandler(EventHandlerInterface handler) { EventHandlers.add(handler); }

	/**
	 * Returns the scene child with the given id, or null when there is none.
	 */
	public Geometry getById(String strId)
	{
		for(int i = 0; i < Scene.getChildCount(); i++)
		{
			Geometry pChild = Scene.getChildAsGeometry(i);
			if((strId != null) && strId.equals(pChild.strId)) return(pChild);
		}
		return(null);
	}

	/**
	 * Fits the view to the bounding box of the scene, then lets each handler initialise to it.
	 */
	public void initialiseModelInView()
	{
		BoundingBox3D pBox = Scene.getBoundingBox();
		if(pBox.isValid())
		{
			View.ptTarget.set((pBox.ptMin.x + pBox.ptMax.x) / 2, (pBox.ptMin.y + pBox.ptMax.y) / 2, (pBox.ptMin.z + pBox.ptMax.z) / 2);
			View.fModelRadius = PApplet.max(PVector.dist(pBox.ptMin, pBox.ptMax) / 2, 1.0f);
			View.setModified(true);
		}
		for(EventHandlerInterface pHandler : EventHandlers) pHandler.handleInitialiseToView(this);
	}

	/**
	 * Draws the scene: camera, ground grid, lights, the surfaces, the draft outlines and the
	 * outlines of each child, with the handlers called around it.
	 */
	public void draw()
	{
		PGraphics g = pCanvas;
		int i;

		if(View.fModelRadius <= 0.0f) initialiseModelInView();	// first frame: fit the scene
		View.stepAnimation();
		View.apply(g);

		for(EventHandlerInterface pHandler : EventHandlers) pHandler.handleBeginDraw(this, g);

		g.pushStyle();
		if(DefaultSettings.getShowGroundGrid()) drawGroundGrid();

		// surfaces, far to near when depth sorting
		ArrayList<Geometry> aChildren = new ArrayList<Geometry>(Scene.Children);
		if(DefaultSettings.getDepthSort()) sortFarToNear(aChildren);
		if(DefaultSettings.getUseLights())
		{
			float fAmbient = DefaultSettings.getLightIntensityAmbient();
			float fDirect = DefaultSettings.getLightIntensityDirect();
			g.ambientLight(fAmbient, fAmbient, fAmbient);
			g.directionalLight(fDirect, fDirect, fDirect, 0.4f, -0.3f, -1.0f);
		}
		for(Geometry pChild : aChildren)
		{
			if(!pChild.isVisible()) continue;
			pChild.draw(DefaultSettings.getBetterOpacity() ? 5 : 0, DefaultSettings.getStrokeWeight());
			for(EventHandlerInterface pHandler : EventHandlers) pHandler.handleRender(this, g, Scene.Children.indexOf(pChild), 0);
		}
		g.noLights();

		// outlines and the options of each child
		for(i = 0; i < Scene.getChildCount(); i++)
		{
			Geometry pChild = Scene.getChildAsGeometry(i);
			g.noFill();
			g.stroke(0xFF000000);
			g.strokeWeight(PApplet.max(DefaultSettings.getStrokeWeight(), 1));
			if(pChild.isVisible()) pChild.draw(2, DefaultSettings.getStrokeWeight());
		}

		// drafting lines, over everything when drawn as an overlay
		if(DefaultSettings.getShowDraftOutline())
		{
			if(DefaultSettings.getDraftOutlinesAsOverlay()) disableDepthTest();
			for(i = 0; i < Scene.getChildCount(); i++)
			{
				Geometry pChild = Scene.getChildAsGeometry(i);
				g.noFill();
				g.stroke(DefaultSettings.getDraftOutlineColor());
				g.strokeWeight(1.0f);
				if(pChild.isVisible()) pChild.draw(1, 1);
			}
		}
		g.popStyle();

		for(EventHandlerInterface pHandler : EventHandlers) pHandler.handleEndDraw(this, g);
	}

	protected void drawGroundGrid()
	{
		float fSize = DefaultSettings.getGroundGridSize();
		BoundingBox3D pBox = Scene.getBoundingBox();
		if((fSize < 1.0f) || !pBox.isValid()) return;

		float fMinX = PApplet.floor(pBox.ptMin.x / fSize) * fSize, fMaxX = PApplet.ceil(pBox.ptMax.x / fSize) * fSize;
		float fMinY = PApplet.floor(pBox.ptMin.y / fSize) * fSize, fMaxY = PApplet.ceil(pBox.ptMax.y / fSize) * fSize;
		pCanvas.noFill();
		pCanvas.stroke(0x40000000);
		pCanvas.strokeWeight(1.0f);
		pCanvas.beginShape(LINES);
		for(float x = fMinX; x <= fMaxX + fSize / 2; x += fSize)
		{
			pCanvas.vertex(x, fMinY, 0);
			pCanvas.vertex(x, fMaxY, 0);
		}
		for(float y = fMinY; y <= fMaxY + fSize / 2; y += fSize)
		{
			pCanvas.vertex(fMinX, y, 0);
			pCanvas.vertex(fMaxX, y, 0);
		}
		pCanvas.endShape();
	}

	protected void sortFarToNear(ArrayList<Geometry> aGeometry)
	{
		Collections.sort(aGeometry, new Comparator<Geometry>() {
			public int compare(Geometry a, Geometry b)
			{
				PVector ptA = new PVector(), ptB = new PVector();
				a.getCentrePos(ptA);
				b.getCentrePos(ptB);
				return(Float.compare(View.getViewDepth(ptB), View.getViewDepth(ptA)));
			}
		});
	}

	// ==== helpers ====

	public float interpolate(float a, float b, float t) { return(a + ((b - a) * t)); }

	public static boolean veryClose(float a, float b, float fTolerance) { return(Math.abs(a - b) <= fTolerance); }

	/**
	 * Rounds each coordinate of the point to the nearest multiple of the step, in place.
	 */
	public static PVector snapTo(PVector pt, float fStep)
	{
		pt.set(Math.round(pt.x / fStep) * fStep, Math.round(pt.y / fStep) * fStep, Math.round(pt.z / fStep) * fStep);
		return(pt);
	}

	/**
	 * Rotates the horizontal vector from the pole to the axis point up by fAltitude, then around the
	 * vertical through the pole by fAzimuth, and stores the resulting point in ptResult. An axis
	 * along +Y (south) at azimuth 90 degrees turns to -X (west).
	 */
	public void rotate3D(PVector ptAxis, PVector ptPole, float fAzimuth, float fAltitude, PVector ptResult)
	{
		PVector v = PVector.sub(ptAxis, ptPole);
		float fHorizontal = PApplet.sqrt((v.x * v.x) + (v.y * v.y));
		float fLength = v.mag();
		float fElevation = PApplet.atan2(v.z, fHorizontal) + fAltitude;
		float fHeading = PApplet.atan2(v.y, v.x) + fAzimuth;
		ptResult.set(fLength * PApplet.cos(fElevation) * PApplet.cos(fHeading), fLength * PApplet.cos(fElevation) * PApplet.sin(fHeading), fLength * PApplet.sin(fElevation));
		ptResult.add(ptPole);
	}

	/**
	 * Returns the colour with its alpha replaced.
	 */
	public int getTransparentColor(int iColor, int iAlpha) { return((iColor & 0x00FFFFFF) | (PApplet.constrain(iAlpha, 0, 255) << 24)); }

	/**
	 * Size of a point that keeps its size on screen as the view zooms.
	 */
	public float getRelativePointSize() { return(DefaultSettings.getPointSize() * 0.85f / View.getZoomFactor()); }

	/**
	 * Size of a point in model units.
	 */
	public float getAbsolutePointSize() { return(DefaultSettings.getPointSize()); }

	public void disableDepthTest() { pCanvas.hint(DISABLE_DEPTH_TEST); }

	/**
	 * Draws a line from ptFrom to ptTo with an arrow head of the given size at ptTo, in the current
	 * stroke.
	 */
	public void drawArrow3D(PVector ptFrom, PVector ptTo, float fSize)
	{
		PVector vDir = PVector.sub(ptTo, ptFrom);
		pCanvas.beginShape(LINES);
		pCanvas.vertex(ptFrom.x, ptFrom.y, ptFrom.z);
		pCanvas.vertex(ptTo.x, ptTo.y, ptTo.z);
		if(vDir.mag() > fSize)
		{
			// the head: four lines back from the tip around the shaft
			vDir.normalize();
			PVector vSide = vDir.cross((Math.abs(vDir.z) < 0.9f) ? new PVector(0, 0, 1) : new PVector(1, 0, 0));
			vSide.normalize();
			PVector vUp = vDir.cross(vSide);
			for(int i = 0; i < 4; i++)
			{
				PVector vOffset = PVector.mult((i < 2) ? vSide : vUp, ((i % 2) == 0) ? fSize / 2 : -fSize / 2);
				pCanvas.vertex(ptTo.x, ptTo.y, ptTo.z);
				pCanvas.vertex(ptTo.x - (vDir.x * fSize) + vOffset.x, ptTo.y - (vDir.y * fSize) + vOffset.y, ptTo.z - (vDir.z * fSize) + vOffset.z);
			}
		}
		pCanvas.endShape();
	}

	public void drawSphere3D(PVector ptCentre, float fSize)
	{
		pCanvas.pushMatrix();
		pCanvas.translate(ptCentre.x, ptCentre.y, ptCentre.z);
		pCanvas.sphere(fSize);
		pCanvas.popMatrix();
	}

	// ==== interfaces ====

	public interface EventHandlerInterface
	{
		public void handleInitialiseToView(lib3D model);
		public void handleBeginDraw(lib3D model, PGraphics gfx);
		public void handleRender(lib3D model, PGraphics gfx, int idGeometry, int idTexture);
		public void handleEndDraw(lib3D model, PGraphics gfx);
	}

	public interface GeometryInterface
	{
		public int intersect(HitTestRay3D pRay);
	}

	public interface GeometryUpdateCallback
	{
		public void handleUpdate(Geometry geo, boolean updateBuffer);
	}

	// ==== model ====

	/**
	 * An axis-aligned box; it is invalid until a point is added.
	 */
	public class BoundingBox3D
	{
		public PVector ptMin = new PVector();
		public PVector ptMax = new PVector();
		protected boolean bValid = false;

		public void reset() { bValid = false; ptMin.set(0, 0, 0); ptMax.set(0, 0, 0); }

		public boolean isValid() { return(bValid); }

		public void update(float x, float y, float z)
		{
			if(!bValid)
			{
				ptMin.set(x, y, z);
				ptMax.set(x, y, z);
				bValid = true;
				return;
			}
			ptMin.set(PApplet.min(ptMin.x, x), PApplet.min(ptMin.y, y), PApplet.min(ptMin.z, z));
			ptMax.set(PApplet.max(ptMax.x, x), PApplet.max(ptMax.y, y), PApplet.max(ptMax.z, z));
		}

		/**
		 * Draws the twelve edges of the box, each reaching fSize past its corners.
		 */
		public void drawOutline(float fSize)
		{
			if(!bValid) return;
			float[] afX = { ptMin.x, ptMax.x }, afY = { ptMin.y, ptMax.y }, afZ = { ptMin.z, ptMax.z };
			pCanvas.beginShape(LINES);
			for(int a = 0; a < 2; a++)
			{
				for(int b = 0; b < 2; b++)
				{
					pCanvas.vertex(ptMin.x - fSize, afY[a], afZ[b]); pCanvas.vertex(ptMax.x + fSize, afY[a], afZ[b]);
					pCanvas.vertex(afX[a], ptMin.y - fSize, afZ[b]); pCanvas.vertex(afX[a], ptMax.y + fSize, afZ[b]);
					pCanvas.vertex(afX[a], afY[b], ptMin.z - fSize); pCanvas.vertex(afX[a], afY[b], ptMax.z + fSize);
				}
			}
			pCanvas.endShape();
		}
	}

	/**
	 * The plane a*x + b*y + c*z + d = 0.
	 */
	public class Plane3D
	{
		public PVector vNormal;
		public float fD;

		public Plane3D(float a, float b, float c, float d)
		{
			vNormal = new PVector(a, b, c);
			fD = d;
		}
	}

	public class HitTestResult3D
	{
		public float fDistance = 0.0f;
		public Geometry pHitGeometry = null;
		public PVector ptHitPos = null;
		public Facet pHitFacet = null;
		public int iIndexKey = -1;
	}

	/**
	 * A ray from a start to an end point, and the hits found along it.
	 */
	public class HitTestRay3D
	{
		public PVector ptStart = new PVector();
		public PVector ptEnd = new PVector();
		protected ArrayList<HitTestResult3D> Hits = new ArrayList<HitTestResult3D>();

		public void set(PVector ptNewStart, PVector ptNewEnd)
		{
			ptStart.set(ptNewStart);
			ptEnd.set(ptNewEnd);
			Hits.clear();
		}

		public void addHit(PVector pt, int iKey, Facet pFacet, Geometry pGeometry)
		{
			HitTestResult3D pHit = new HitTestResult3D();
			pHit.ptHitPos = new PVector(pt.x, pt.y, pt.z);
			pHit.fDistance = ptStart.dist(pt);
			pHit.iIndexKey = iKey;
			pHit.pHitFacet = pFacet;
			pHit.pHitGeometry = pGeometry;
			Hits.add(pHit);
		}

		public void sortByDistance()
		{
			Collections.sort(Hits, new Comparator<HitTestResult3D>() {
				public int compare(HitTestResult3D a, HitTestResult3D b) { return(Float.compare(a.fDistance, b.fDistance)); }
			});
		}

		public int getHitCount() { return(Hits.size()); }

		public HitTestResult3D getHitResult(int i) { return(((i >= 0) && (i < Hits.size())) ? Hits.get(i) : null); }
	}

	/**
	 * A polygon over vertices of its geometry, held by index so that facets share their vertices.
	 */
	public class Facet
	{
		protected Geometry pParent;
		protected int[] aiVertex;
		protected PVector vNormal = new PVector();
		protected PVector ptCentre = new PVector();

		protected Facet(Geometry pGeometry, int[] aiIndices)
		{
			pParent = pGeometry;
			aiVertex = aiIndices;
		}

		public PVector getVertex(int i) { return(pParent.VertexList.get(aiVertex[i % aiVertex.length])); }

		/**
		 * Recomputes the normal (Newell's method, so concave outlines and vertices in line are
		 * fine) and the centre.
		 */
		protected void update()
		{
			vNormal.set(0, 0, 0);
			ptCentre.set(0, 0, 0);
			for(int i = 0; i < aiVertex.length; i++)
			{
				PVector a = getVertex(i), b = getVertex(i + 1);
				vNormal.x += (a.y - b.y) * (a.z + b.z);
				vNormal.y += (a.z - b.z) * (a.x + b.x);
				vNormal.z += (a.x - b.x) * (a.y + b.y);
				ptCentre.add(a);
			}
			vNormal.normalize();
			ptCentre.div(aiVertex.length);
		}

		public void getSurfaceNormal(PVector pNormal) { pNormal.set(vNormal); }

		public void getGeometricCentre(PVector pCentre) { pCentre.set(ptCentre); }

		public boolean isPlanar()
		{
			if(vNormal.mag() < 0.5f) return(false);
			for(int i = 0; i < aiVertex.length; i++)
				if(Math.abs(PVector.sub(getVertex(i), ptCentre).dot(vNormal)) > 0.01f) return(false);
			return(true);
		}

		/**
		 * Returns the point where the line from ptStart to ptEnd crosses the facet, or null.
		 */
		public PVector intersect(PVector ptStart, PVector ptEnd)
		{
			PVector vRay = PVector.sub(ptEnd, ptStart);
			float fDenominator = vNormal.dot(vRay);
			if(Math.abs(fDenominator) < 1e-6f) return(null);
			float t = vNormal.dot(PVector.sub(ptCentre, ptStart)) / fDenominator;
			if((t < 0.0f) || (t > 1.0f)) return(null);
			PVector pt = PVector.add(ptStart, PVector.mult(vRay, t));
			return(contains(pt) ? pt : null);
		}

		/**
		 * Even-odd test of a point on the facet's plane, in the coordinate plane the facet faces
		 * most.
		 */
		public boolean contains(PVector pt)
		{
			int iAxis = (Math.abs(vNormal.x) > Math.abs(vNormal.y)) ? ((Math.abs(vNormal.x) > Math.abs(vNormal.z)) ? 0 : 2) : ((Math.abs(vNormal.y) > Math.abs(vNormal.z)) ? 1 : 2);
			float[] p = pt.array();
			float u = p[(iAxis + 1) % 3], v = p[(iAxis + 2) % 3];
			boolean bInside = false;
			for(int i = 0, j = aiVertex.length - 1; i < aiVertex.length; j = i++)
			{
				float[] a = getVertex(i).array(), b = getVertex(j).array();
				float ua = a[(iAxis + 1) % 3], va = a[(iAxis + 2) % 3], ub = b[(iAxis + 1) % 3], vb = b[(iAxis + 2) % 3];
				if(((va > v) != (vb > v)) && (u < ((ub - ua) * (v - va) / (vb - va)) + ua)) bInside = !bInside;
			}
			return(bInside);
		}

		public void drawSurface()
		{
			pCanvas.beginShape();
			pCanvas.normal(vNormal.x, vNormal.y, vNormal.z);
			for(int i = 0; i < aiVertex.length; i++)
			{
				PVector pt = getVertex(i);
				pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			pCanvas.endShape(CLOSE);
		}

		public void drawOutline()
		{
			pCanvas.beginShape();
			for(int i = 0; i < aiVertex.length; i++)
			{
				PVector pt = getVertex(i);
				pCanvas.vertex(pt.x, pt.y, pt.z);
			}
			pCanvas.endShape(CLOSE);
		}
	}

	/**
	 * A solid or surface of vertices and facets. The update callback keeps the form consistent
	 * after its vertices move.
	 */
	public class Geometry implements GeometryInterface
	{
		public ArrayList<PVector> VertexList = new ArrayList<PVector>();
		public BoundingBox3D pExtents = new BoundingBox3D();
		protected ArrayList<Facet> Facets = new ArrayList<Facet>();
		protected GeometryUpdateCallback pUpdateCallback = null;
		protected String strId = null;
		protected int iColor = 0;
		protected boolean bVisible = true;

		public void setId(String strNewId) { strId = strNewId; }

		public void setUpdateCallback(GeometryUpdateCallback pCallback) { pUpdateCallback = pCallback; }

		/**
		 * Adds a vertex and returns the stored point, so that editing it moves the vertex.
		 */
		public PVector addVertex(float x, float y, float z)
		{
			PVector pt = new PVector(x, y, z);
			VertexList.add(pt);
			return(pt);
		}

		public void setVertex(int i, float x, float y, float z) { VertexList.get(i).set(x, y, z); }

		public int getVertexCount() { return(VertexList.size()); }

		public Facet addFacet(int... aiIndices)
		{
			Facet pFacet = new Facet(this, aiIndices);
			Facets.add(pFacet);
			return(pFacet);
		}

		public Facet getFacet(int i) { return(((i >= 0) && (i < Facets.size())) ? Facets.get(i) : null); }

		public int getColor() { return(iColor); }
		public void setColor(int iNewColor) { iColor = iNewColor; }

		public boolean isVisible() { return(bVisible); }

		/**
		 * Lets the update callback correct the form, then refreshes the facets and the extents.
		 */
		public void update(boolean bUpdateBuffer)
		{
			if(pUpdateCallback != null) pUpdateCallback.handleUpdate(this, bUpdateBuffer);
			for(Facet pFacet : Facets) pFacet.update();
			pExtents.reset();
			for(PVector pt : VertexList) pExtents.update(pt.x, pt.y, pt.z);
		}

		public int intersect(HitTestRay3D pRay)
		{
			int iHits = 0;
			if(!isVisible()) return(0);
			for(int i = 0; i < Facets.size(); i++)
			{
				PVector pt = Facets.get(i).intersect(pRay.ptStart, pRay.ptEnd);
				if(pt != null)
				{
					pRay.addHit(pt, i, Facets.get(i), this);
					iHits++;
				}
			}
			return(iHits);
		}

		/**
		 * The area-weighted mean of the facet normals; zero for a closed solid.
		 */
		public void getSurfaceNormal(PVector pNormal)
		{
			pNormal.set(0, 0, 0);
			for(Facet pFacet : Facets)
			{
				PVector vSum = new PVector();
				for(int i = 1; i < pFacet.aiVertex.length - 1; i++)
					vSum.add(PVector.sub(pFacet.getVertex(i), pFacet.getVertex(0)).cross(PVector.sub(pFacet.getVertex(i + 1), pFacet.getVertex(0))));
				pNormal.add(PVector.mult(pFacet.vNormal, Math.abs(vSum.dot(pFacet.vNormal)) / 2));
			}
			if(pNormal.mag() > 0.0001f) pNormal.normalize();
		}

		/**
		 * True when the geometry has at least three vertices and all of them lie in one plane.
		 */
		public boolean isPlanar()
		{
			PVector vNormal = new PVector();
			int iCount = VertexList.size();
			for(int i = 2; (i < iCount) && (vNormal.mag() < 0.0001f); i++)
				vNormal = PVector.sub(VertexList.get(1), VertexList.get(0)).cross(PVector.sub(VertexList.get(i), VertexList.get(0)));
			if(vNormal.mag() < 0.0001f) return(false);
			vNormal.normalize();
			for(PVector pt : VertexList)
				if(Math.abs(PVector.sub(pt, VertexList.get(0)).dot(vNormal)) > 0.01f) return(false);
			return(true);
		}

		public void getCentrePos(PVector pCentre)
		{
			BoundingBox3D pBox = new BoundingBox3D();
			for(PVector pt : VertexList) pBox.update(pt.x, pt.y, pt.z);
			pCentre.set((pBox.ptMin.x + pBox.ptMax.x) / 2, (pBox.ptMin.y + pBox.ptMax.y) / 2, (pBox.ptMin.z + pBox.ptMax.z) / 2);
		}

		public BoundingBox3D getBoundingBox() { return(pExtents); }

		/**
		 * Moves the vertices of the facet; the facets that share them follow.
		 */
		public void moveFacet(Facet pFacet, float dx, float dy, float dz)
		{
			ArrayList<PVector> aMoved = new ArrayList<PVector>();
			for(int i = 0; i < pFacet.aiVertex.length; i++)
			{
				PVector pt = pFacet.getVertex(i);
				if(!aMoved.contains(pt)) { pt.add(dx, dy, dz); aMoved.add(pt); }
			}
		}

		public void moveObject(float dx, float dy, float dz)
		{
			for(PVector pt : VertexList) pt.add(dx, dy, dz);
		}

		/**
		 * Draw modes: 0 surface, 5 surface with the facets facing away drawn first (better
		 * opacity), 1 draft outline, 2 outline with sketchy lines and silhouette.
		 */
		public boolean draw(int iDrawMode, int iSize)
		{
			if(!isVisible()) return(false);
			switch(iDrawMode) {
			case 0:
			case 5: drawSurface(iDrawMode == 5); break;
			case 1: drawDraftOutline(); break;
			case 2:
				if(iSize > 0)
				{
					if(DefaultSettings.getShowSketchLines()) drawSketchOutline();
					else drawOutline();
				}
				if(DefaultSettings.getShowSilhouette()) drawSilhouette();
				break;
			default: break;
			}
			return(true);
		}

		protected void drawSurface(boolean bFacingAwayFirst)
		{
			int iFill = (iColor == 0) ? DEFAULT_COLOR : iColor;
			ArrayList<Facet> aOrder = new ArrayList<Facet>(Facets);
			if(DefaultSettings.getDepthSort())
			{
				Collections.sort(aOrder, new Comparator<Facet>() {
					public int compare(Facet a, Facet b) { return(Float.compare(View.getViewDepth(b.ptCentre), View.getViewDepth(a.ptCentre))); }
				});
			}
			pCanvas.noStroke();
			pCanvas.fill(getTransparentColor(iFill, 255 - DefaultSettings.getGlobalTransparency()));
			for(int iPass = 0; iPass < 2; iPass++)
			{
				for(Facet pFacet : aOrder)
				{
					// one pass draws all facets unless the facets facing away go first
					boolean bFacing = View.isFacing(pFacet.ptCentre, pFacet.vNormal);
					if(bFacingAwayFirst ? (bFacing == (iPass == 1)) : (iPass == 0)) pFacet.drawSurface();
				}
			}
		}

		public void drawOutline()
		{
			for(Facet pFacet : Facets) pFacet.drawOutline();
		}

		/**
		 * Each edge extended past both of its vertices by the draft outline extension.
		 */
		public void drawDraftOutline()
		{
			float fExtension = DefaultSettings.getDraftOutlineExtension();
			pCanvas.beginShape(LINES);
			for(PVector[] aEdge : getEdges())
			{
				PVector vDir = PVector.sub(aEdge[1], aEdge[0]);
				vDir.normalize();
				vDir.mult(fExtension);
				pCanvas.vertex(aEdge[0].x - vDir.x, aEdge[0].y - vDir.y, aEdge[0].z - vDir.z);
				pCanvas.vertex(aEdge[1].x + vDir.x, aEdge[1].y + vDir.y, aEdge[1].z + vDir.z);
			}
			pCanvas.endShape();
		}

		/**
		 * Each edge as a chain of segments of the sketch segment size, the inner points moved by up
		 * to the jitter (a percentage of the segment size). The offsets come from the edge itself,
		 * so they stay the same from frame to frame.
		 */
		protected void drawSketchOutline()
		{
			float fSegment = PApplet.max(DefaultSettings.getSketchSegmentSize(), 1.0f);
			float fJitter = fSegment * DefaultSettings.getSketchLineJitter() / 100.0f;
			for(PVector[] aEdge : getEdges())
			{
				Random pRandom = new Random(Float.floatToIntBits(aEdge[0].x + (aEdge[1].y * 3) + (aEdge[0].z * 7)) ^ Float.floatToIntBits(aEdge[1].x + (aEdge[0].y * 5) + (aEdge[1].z * 11)));
				int iSegments = PApplet.max(1, PApplet.round(aEdge[0].dist(aEdge[1]) / fSegment));
				pCanvas.beginShape();
				for(int i = 0; i <= iSegments; i++)
				{
					PVector pt = PVector.add(aEdge[0], PVector.mult(PVector.sub(aEdge[1], aEdge[0]), (float)i / iSegments));
					if((i > 0) && (i < iSegments))
						pt.add((pRandom.nextFloat() - 0.5f) * 2 * fJitter, (pRandom.nextFloat() - 0.5f) * 2 * fJitter, (pRandom.nextFloat() - 0.5f) * 2 * fJitter);
					pCanvas.vertex(pt.x, pt.y, pt.z);
				}
				pCanvas.endShape();
			}
		}

		/**
		 * The edges of facets facing the viewer whose neighbour across the edge faces away, at the
		 * silhouette stroke weight.
		 */
		protected void drawSilhouette()
		{
			pCanvas.pushStyle();
			pCanvas.stroke(0xFF000000);
			pCanvas.strokeWeight(DefaultSettings.getSilhouetteStrokeWeight());
			pCanvas.beginShape(LINES);
			for(Facet pFacet : Facets)
			{
				if(!View.isFacing(pFacet.ptCentre, pFacet.vNormal)) continue;
				for(int i = 0; i < pFacet.aiVertex.length; i++)
				{
					PVector a = pFacet.getVertex(i), b = pFacet.getVertex(i + 1);
					Facet pNeighbour = getNeighbour(pFacet, a, b);
					if((pNeighbour == null) || !View.isFacing(pNeighbour.ptCentre, pNeighbour.vNormal))
					{
						pCanvas.vertex(a.x, a.y, a.z);
						pCanvas.vertex(b.x, b.y, b.z);
					}
				}
			}
			pCanvas.endShape();
			pCanvas.popStyle();
		}

		/**
		 * The other facet with an edge along the same line as a-b and overlapping it, or null.
		 */
		protected Facet getNeighbour(Facet pFacet, PVector a, PVector b)
		{
			PVector vDir = PVector.sub(b, a);
			float fLength = vDir.mag();
			vDir.normalize();
			for(Facet pOther : Facets)
			{
				if(pOther == pFacet) continue;
				for(int i = 0; i < pOther.aiVertex.length; i++)
				{
					PVector c = pOther.getVertex(i), d = pOther.getVertex(i + 1);
					if((PVector.sub(c, a).cross(vDir).mag() > 0.5f) || (PVector.sub(d, a).cross(vDir).mag() > 0.5f)) continue;
					float tc = PVector.sub(c, a).dot(vDir), td = PVector.sub(d, a).dot(vDir);
					if((PApplet.max(tc, td) > 0.5f) && (PApplet.min(tc, td) < fLength - 0.5f)) return(pOther);
				}
			}
			return(null);
		}

		/**
		 * The distinct edges of the facets, as pairs of vertices.
		 */
		protected ArrayList<PVector[]> getEdges()
		{
			ArrayList<PVector[]> aEdges = new ArrayList<PVector[]>();
			ArrayList<Long> aKeys = new ArrayList<Long>();
			for(Facet pFacet : Facets)
			{
				for(int i = 0; i < pFacet.aiVertex.length; i++)
				{
					int a = pFacet.aiVertex[i], b = pFacet.aiVertex[(i + 1) % pFacet.aiVertex.length];
					Long lKey = ((long)PApplet.min(a, b) << 32) | PApplet.max(a, b);
					if(aKeys.contains(lKey)) continue;
					aKeys.add(lKey);
					aEdges.add(new PVector[] { VertexList.get(a), VertexList.get(b) });
				}
			}
			return(aEdges);
		}
	}

	/**
	 * The geometries of the model.
	 */
	public class Scene3D
	{
		protected ArrayList<Geometry> Children = new ArrayList<Geometry>();

		public void addChild(Geometry pChild) { Children.add(pChild); }

		public int getChildCount() { return(Children.size()); }

		public Geometry getChildAsGeometry(int i) { return(((i >= 0) && (i < Children.size())) ? Children.get(i) : null); }

		public void updateChildren(boolean bUpdateBuffer)
		{
			for(Geometry pChild : Children) pChild.update(bUpdateBuffer);
		}

		public int intersectChildren(HitTestRay3D pRay)
		{
			int iHits = 0;
			for(Geometry pChild : Children) iHits += pChild.intersect(pRay);
			return(iHits);
		}

		public BoundingBox3D getBoundingBox()
		{
			BoundingBox3D pBox = new BoundingBox3D();
			for(Geometry pChild : Children)
			{
				if(!pChild.pExtents.isValid()) continue;
				pBox.update(pChild.pExtents.ptMin.x, pChild.pExtents.ptMin.y, pChild.pExtents.ptMin.z);
				pBox.update(pChild.pExtents.ptMax.x, pChild.pExtents.ptMax.y, pChild.pExtents.ptMax.z);
			}
			return(pBox);
		}
	}

	// ==== view ====

	/**
	 * The camera: a projection (0 Perspective, 1 Axonometric, 2 Plan, 3 Front, 4 Right, 5 Rear,
	 * 6 Left), two angles (fAngle1 turns around the vertical, fAngle2 tilts from looking straight
	 * down), a zoom (the share of the view the fitted model fills) and the fitted target.
	 */
	public class View3D
	{
		public static final int PROJ_Perspective = 0;
		public static final int PROJ_Axonometric = 1;
		public static final int ANIMATION_Frames = 30;

		// fixed angles of the plan, front, right, rear and left views
		protected final float[][] aafFixedAngles = { { 0.0f, 0.0f }, { 0.0f, HALF_PI }, { HALF_PI, HALF_PI }, { PI, HALF_PI }, { -HALF_PI, HALF_PI } };

		protected int iProjection = PROJ_Perspective;
		protected float fAngle1 = 0.0f, fAngle2 = 0.0f, fZoom = 1.0f;
		protected float fStoredAngle1 = 0.0f, fStoredAngle2 = 0.0f;
		protected PVector ptTarget = new PVector();
		protected float fModelRadius = 0.0f;
		protected boolean bModified = true;

		// animation from the start values to the end values
		protected int iAnimationFrame = ANIMATION_Frames;
		protected float[] afStart = new float[3], afEnd = new float[3];

		// camera of the last model draw, kept for picking
		protected PVector ptEye = new PVector();
		protected PVector vViewDir = new PVector(0, 0, 1);	// from the target towards the eye
		protected PMatrix3D mProjection = new PMatrix3D(), mModelview = new PMatrix3D();
		protected int iWidth = 1, iHeight = 1;

		public void initialise(int iNewProjection, float fNewAngle1, float fNewAngle2, float fNewZoom)
		{
			iProjection = iNewProjection;
			fStoredAngle1 = fAngle1 = fNewAngle1;
			fStoredAngle2 = fAngle2 = fNewAngle2;
			fZoom = fNewZoom;
			iAnimationFrame = ANIMATION_Frames;
			setModified(true);
		}

		public int getProjection() { return(iProjection); }

		public void setModified(boolean bNew) { bModified = bNew; }

		public void setLastStoredAngles(float fNewAngle1, float fNewAngle2) { fStoredAngle1 = fNewAngle1; fStoredAngle2 = fNewAngle2; }

		public float getZoomFactor() { return(fZoom); }
		public void setZoomFactor(float fNew) { fZoom = fNew; setModified(true); }

		/**
		 * Starts an animation to the projection; the perspective and axonometric views take the
		 * given angles, the other views their own. False for an unknown projection.
		 */
		public boolean animateTo(int iNewProjection, float fNewAngle1, float fNewAngle2, float fNewZoom)
		{
			if((iNewProjection < 0) || (iNewProjection > 6)) return(false);
			if(iNewProjection > PROJ_Axonometric)
			{
				fNewAngle1 = aafFixedAngles[iNewProjection - 2][0];
				fNewAngle2 = aafFixedAngles[iNewProjection - 2][1];
			}
			else setLastStoredAngles(fNewAngle1, fNewAngle2);

			iProjection = iNewProjection;
			afStart[0] = fAngle1; afStart[1] = fAngle2; afStart[2] = fZoom;
			// turn the short way round
			afEnd[0] = fAngle1 + (((((fNewAngle1 - fAngle1) % TWO_PI) + TWO_PI + PI) % TWO_PI) - PI);
			afEnd[1] = fNewAngle2; afEnd[2] = fNewZoom;
			iAnimationFrame = 0;
			setModified(true);
			return(true);
		}

		/**
		 * As above, with the last stored angles for the perspective and axonometric views.
		 */
		public boolean animateTo(int iNewProjection, float fNewZoom) { return(animateTo(iNewProjection, fStoredAngle1, fStoredAngle2, fNewZoom)); }

		public boolean isAnimating() { return(iAnimationFrame < ANIMATION_Frames); }

		protected void stepAnimation()
		{
			if(!isAnimating()) return;
			iAnimationFrame++;
			float t = (float)iAnimationFrame / ANIMATION_Frames;
			t = t * t * (3 - (2 * t));	// ease in and out
			fAngle1 = interpolate(afStart[0], afEnd[0], t);
			fAngle2 = interpolate(afStart[1], afEnd[1], t);
			fZoom = interpolate(afStart[2], afEnd[2], t);
			setModified(true);
		}

		/**
		 * Right drag rotates, with Shift zooms and with Ctrl pans; a middle drag pans. True when
		 * the view changed.
		 */
		public boolean handleMouseDrag(int iButton, int dx, int dy, boolean bShift, boolean bControl)
		{
			if((dx == 0) && (dy == 0)) return(false);
			if(((iButton == RIGHT) && bControl) || (iButton == CENTER))
			{
				float fUnitsPerPixel = 2.0f * fModelRadius / (fZoom * iHeight);
				PVector vUp = getUpVector(), vRight = vViewDir.cross(vUp);
				ptTarget.add(PVector.mult(vRight, -dx * fUnitsPerPixel));
				ptTarget.add(PVector.mult(vUp, dy * fUnitsPerPixel));
			}
			else if((iButton == RIGHT) && bShift) fZoom *= (float)Math.exp(-dy * 0.01f);
			else if(iButton == RIGHT)
			{
				fAngle1 -= dx * 0.01f;
				fAngle2 = PApplet.constrain(fAngle2 - (dy * 0.01f), 0.0f, PI);
				setLastStoredAngles(fAngle1, fAngle2);
			}
			else return(false);
			iAnimationFrame = ANIMATION_Frames;	// the user takes over from any animation
			setModified(true);
			return(true);
		}

		/**
		 * The direction that points up on screen.
		 */
		protected PVector getUpVector()
		{
			return(new PVector(-PApplet.cos(fAngle2) * PApplet.sin(fAngle1), -PApplet.cos(fAngle2) * PApplet.cos(fAngle1), PApplet.sin(fAngle2)));
		}

		protected float getEyeDistance() { return(fModelRadius / (fZoom * PApplet.tan(PI / 6))); }

		/**
		 * Sets the projection and camera of the canvas. The camera is worked out again only when
		 * the view was modified; the matrices are kept for picking.
		 */
		protected void apply(PGraphics g)
		{
			PGraphics3D g3 = (PGraphics3D)g;
			if(bModified || (iWidth != g.width) || (iHeight != g.height))
			{
				iWidth = g.width;
				iHeight = g.height;
				float fAspect = (float)iWidth / iHeight, fDistance = getEyeDistance();
				vViewDir.set(PApplet.sin(fAngle2) * PApplet.sin(fAngle1), PApplet.sin(fAngle2) * PApplet.cos(fAngle1), PApplet.cos(fAngle2));
				ptEye.set(PVector.add(ptTarget, PVector.mult(vViewDir, fDistance)));
				if(iProjection == PROJ_Perspective) g3.perspective(PI / 3, fAspect, fDistance / 100, fDistance + (fModelRadius * 20));
				else
				{
					float fHalfHeight = fModelRadius / fZoom;
					g3.ortho(-fHalfHeight * fAspect, fHalfHeight * fAspect, -fHalfHeight, fHalfHeight, fDistance / 100, fDistance + (fModelRadius * 20));
				}
				// the camera's up argument points down the screen
				PVector vUp = getUpVector();
				g3.camera(ptEye.x, ptEye.y, ptEye.z, ptTarget.x, ptTarget.y, ptTarget.z, -vUp.x, -vUp.y, -vUp.z);
				mProjection.set(g3.projection);
				mModelview.set(g3.modelview);
				bModified = false;
			}
			else
			{
				g3.projection.set(mProjection);
				g3.setMatrix(mModelview);
				g3.camera.set(mModelview);
			}
		}

		/**
		 * Distance of a point from the eye along the view direction.
		 */
		public float getViewDepth(PVector pt) { return(PVector.sub(ptEye, pt).dot(vViewDir)); }

		/**
		 * Whether a surface at the point with the normal faces the eye.
		 */
		public boolean isFacing(PVector pt, PVector vNormal)
		{
			PVector vToEye = (iProjection == PROJ_Perspective) ? PVector.sub(ptEye, pt) : vViewDir;
			return(vNormal.dot(vToEye) > 0.0f);
		}

		/**
		 * The ray under the screen point, from the near to the far plane of the last model draw.
		 */
		public void getPickRay(float fScreenX, float fScreenY, HitTestRay3D pRay)
		{
			PMatrix3D m = new PMatrix3D(mProjection);
			m.apply(mModelview);
			m.invert();
			float x = ((2.0f * fScreenX) / iWidth) - 1.0f, y = ((2.0f * fScreenY) / iHeight) - 1.0f;
			float[] afNear = m.mult(new float[] { x, y, -1.0f, 1.0f }, new float[4]), afFar = m.mult(new float[] { x, y, 1.0f, 1.0f }, new float[4]);
			PVector ptNear = new PVector(afNear[0] / afNear[3], afNear[1] / afNear[3], afNear[2] / afNear[3]);
			PVector ptFar = new PVector(afFar[0] / afFar[3], afFar[1] / afFar[3], afFar[2] / afFar[3]);
			if(ptNear.dist(ptEye) > ptFar.dist(ptEye)) pRay.set(ptFar, ptNear);
			else pRay.set(ptNear, ptFar);
		}

		/**
		 * The plane through the centre that holds the normal and faces the viewer most, so that
		 * dragging on it moves along the normal.
		 */
		public Plane3D getBestPickPlaneForView(PVector ptCentre, PVector vNormal)
		{
			PVector n = new PVector(vNormal.x, vNormal.y, vNormal.z);
			n.normalize();
			PVector vPlane = PVector.sub(vViewDir, PVector.mult(n, vViewDir.dot(n)));
			if(vPlane.mag() < 0.001f) vPlane.set(vViewDir);	// looking along the normal
			vPlane.normalize();
			return(new Plane3D(vPlane.x, vPlane.y, vPlane.z, -vPlane.dot(ptCentre)));
		}

		/**
		 * The point under the mouse on the plane; where the ray runs along the plane, the point of
		 * the plane nearest to the ray start.
		 */
		public PVector getPickPointOnPlane(Plane3D pPlane)
		{
			HitTestRay3D pRay = new HitTestRay3D();
			getPickRay(pApplet.mouseX, pApplet.mouseY, pRay);
			PVector vRay = PVector.sub(pRay.ptEnd, pRay.ptStart);
			float fStart = pPlane.vNormal.dot(pRay.ptStart) + pPlane.fD;
			float fDenominator = pPlane.vNormal.dot(vRay);
			if(Math.abs(fDenominator) > 1e-9f) return(PVector.add(pRay.ptStart, PVector.mult(vRay, -fStart / fDenominator)));
			return(PVector.sub(pRay.ptStart, PVector.mult(pPlane.vNormal, fStart / pPlane.vNormal.dot(pPlane.vNormal))));
		}
	}

	/**
	 * Mouse picking: the hits of the ray under the mouse, nearest first.
	 */
	public class Selection3D
	{
		protected HitTestRay3D pRay = new HitTestRay3D();

		public int pickSelect()
		{
			View.getPickRay(pApplet.mouseX, pApplet.mouseY, pRay);
			Scene.intersectChildren(pRay);
			pRay.sortByDistance();
			return(pRay.getHitCount());
		}

		public int getHitCount() { return(pRay.getHitCount()); }

		public HitTestResult3D getHitResult(int i) { return(pRay.getHitResult(i)); }
	}

	// ==== display settings ====

	public class Settings3D
	{
		protected boolean bDepthSort = false;
		protected boolean bBetterOpacity = true;
		protected boolean bUseLights = false;
		protected int iLightIntensityDirect = 64;
		protected int iLightIntensityAmbient = 191;
		protected int iGlobalTransparency = 32;
		protected boolean bShowSilhouette = true;
		protected int iSilhouetteStrokeWeight = 3;
		protected int iStrokeWeight = 1;
		protected boolean bShowGroundGrid = false;
		protected float fPointSize = 100.0f;
		protected float fGroundGridSize = 1500.0f;
		protected boolean bShowDraftOutline = false;
		protected boolean bDraftOutlinesAsOverlay = false;
		protected float fDraftOutlineExtension = 250.0f;
		protected int iDraftOutlineColor = 0x80404040;
		protected boolean bShowSketchLines = false;
		protected float fSketchSegmentSize = 250.0f;
		protected float fSketchLineJitter = 25.0f;
		protected int iBackgroundColor = 0xFFFFFFFF;

		public boolean getDepthSort() { return(bDepthSort); }
		public void setDepthSort(boolean bNew) { bDepthSort = bNew; }
		public boolean getBetterOpacity() { return(bBetterOpacity); }
		public void setBetterOpacity(boolean bNew) { bBetterOpacity = bNew; }
		public boolean getUseLights() { return(bUseLights); }
		public void setUseLights(boolean bNew) { bUseLights = bNew; }
		public int getLightIntensityDirect() { return(iLightIntensityDirect); }
		public void setLightIntensityDirect(int iNew) { iLightIntensityDirect = iNew; }
		public int getLightIntensityAmbient() { return(iLightIntensityAmbient); }
		public void setLightIntensityAmbient(int iNew) { iLightIntensityAmbient = iNew; }
		public int getGlobalTransparency() { return(iGlobalTransparency); }
		public void setGlobalTransparency(int iNew) { iGlobalTransparency = iNew; }
		public boolean getShowSilhouette() { return(bShowSilhouette); }
		public void setShowSilhouette(boolean bNew) { bShowSilhouette = bNew; }
		public int getSilhouetteStrokeWeight() { return(iSilhouetteStrokeWeight); }
		public void setSilhouetteStrokeWeight(int iNew) { iSilhouetteStrokeWeight = iNew; }
		public int getStrokeWeight() { return(iStrokeWeight); }
		public void setStrokeWeight(int iNew) { iStrokeWeight = iNew; }
		public boolean getShowGroundGrid() { return(bShowGroundGrid); }
		public void setShowGroundGrid(boolean bNew) { bShowGroundGrid = bNew; }
		public float getPointSize() { return(fPointSize); }
		public float getGroundGridSize() { return(fGroundGridSize); }
		public void setGroundGridSize(float fNew) { fGroundGridSize = fNew; }
		public boolean getShowDraftOutline() { return(bShowDraftOutline); }
		public void setShowDraftOutline(boolean bNew) { bShowDraftOutline = bNew; }
		public boolean getDraftOutlinesAsOverlay() { return(bDraftOutlinesAsOverlay); }
		public void setDraftOutlinesAsOverlay(boolean bNew) { bDraftOutlinesAsOverlay = bNew; }
		public float getDraftOutlineExtension() { return(fDraftOutlineExtension); }
		public void setDraftOutlineExtension(float fNew) { fDraftOutlineExtension = fNew; }
		public int getDraftOutlineColor() { return(iDraftOutlineColor); }
		public void setDraftOutlineColor(int iNew) { iDraftOutlineColor = iNew; }
		public boolean getShowSketchLines() { return(bShowSketchLines); }
		public void setShowSketchLines(boolean bNew) { bShowSketchLines = bNew; }
		public float getSketchSegmentSize() { return(fSketchSegmentSize); }
		public void setSketchSegmentSize(float fNew) { fSketchSegmentSize = fNew; }
		public float getSketchLineJitter() { return(fSketchLineJitter); }
		public void setSketchLineJitter(float fNew) { fSketchLineJitter = fNew; }
		public int getBackgroundColor() { return(iBackgroundColor); }
	}
}
