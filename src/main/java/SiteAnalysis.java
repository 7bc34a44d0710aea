import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

/**
 * Runs as the Processing sketch. Each mouse handler offers the event to the gui first and passes
 * it to the selection manager or view only when the gui does not consume it.
 */
public class SiteAnalysis extends PApplet 
{
	myGui gui = null;		// graphics user interface (assume a single window)

	public void setup()
	{	
  	if(!online) frame.setTitle("3D Shading Mask Demo - " + (char)169 + " Dr. Alex Sample, 2011");

    size(1024, 768, OPENGL);   // set the display size - use OPENGL where available

	  // set graphics options
	  hint(1); 
	  hint(6); 
	  hint(3); 
	  
	  sphereDetail(8, 8);  	// set the default number of polygons in the sphere (from 4 to 100)
	  noSmooth();		// turn off smoothing

		// use the opengl object methods to speed up drawing and depth sorting of transparent solids
		PGraphicsOpenGL openGL = (PGraphicsOpenGL)g;
		GL gl = openGL.beginGL();
		gl.glDisable(GL.GL_LINE_SMOOTH);
		gl.glDisable(GL.GL_POLYGON_SMOOTH);
	
	   // offset filled polygons in the depth buffer
		gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
		// Pushes filled polygons slightly back in depth so that outlines drawn over the same faces
		// stay visible instead of flickering against the fill.
		gl.glPolygonOffset(2.0f, 2.0f);

		// Every direct GL call has to stay between beginGL and endGL.
		openGL.endGL();
    
    // create GUI
    gui = new myGui(this, g);
		
		// load fonts
		gui.loadSmallFont("ArialMT-11.vlw", "Arial-BoldMT-11.vlw", 11, 2);
		gui.loadMainFont("ArialMT-12.vlw", "Arial-BoldMT-12.vlw", 12, 2);
	}

	public void draw()
	{
		// check for shading update
	  if(gui.SolarDome.getUpdateRequired())
	  {
	  	// Children are updated before shading is recalculated, so the shading rays are tested
	  	// against current geometry.
	  	gui.Model.Scene.updateChildren(true);
	  	gui.SolarDome.calculateShading(true);
	  }

	  // check modal
	  if(!gui.isModal())
	  {
  		// While a modal dialog is up, the scene is neither cleared nor redrawn, and only the gui
  		// layer is painted.
  		background(gui.Model.DefaultSettings.getBackgroundColor());   	// clear the display
	  	gui.Model.draw();
	  }

		gui.draw();
	}
	

  public void mouseMoved()
  {
	  if((null != gui) && !gui.handlePointerEvent(503, -1)) gui.SelectionManager.handleMouseMoved();
  }
  
  public void mousePressed()
  {
	  if((null != gui) && !gui.handlePointerEvent(501, mouseButton))
	  	if(mouseButton == LEFT) gui.SelectionManager.handleMousePressed();
  }
  
  public void mouseReleased()
  {
	  if((null != gui) && !gui.handlePointerEvent(502, mouseButton)) 
	  {
	  	cursor(ARROW);
	    if(mouseButton == LEFT) gui.SelectionManager.handleMouseReleased();
		  // Replays a move after release so hover state and cursor reflect what is now under the
		  // pointer.
		  mouseMoved();	// refresh layer hit tests
	  }
	}
	
  public void mouseDragged()
  {
	  if((null != gui) && !gui.handlePointerEvent(506, mouseButton))
	  {
	    if(mouseButton == LEFT) gui.SelectionManager.handleMouseDragged();
	    else if(gui.Model.View.handleMouseDrag(mouseButton, mouseX - pmouseX, mouseY - pmouseY,
	    		(keyEvent != null ? keyEvent.isShiftDown() : false), (keyEvent != null ? keyEvent.isControlDown() : false))) gui.redraw(0);
		    // Runs for every drag the gui does not consume, whichever button is down.
		    gui.setFocus(null);  // clear edit focus
	  }
  }
  
  public void keyPressed()
  {
  	if(null != gui) gui.handleKeyPressedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());
  }
  
  public void keyReleased()
  {
  	if(null != gui) gui.handleKeyReleasedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());

  	// recalculate shading on the X, Y or Z key
	  if((keyCode == 'X') || (keyCode == 'Y') || (keyCode == 'Z'))
	  {
	    // Any release of X, Y or Z forces a full shading pass and a redraw.
	    gui.SolarDome.calculateShading(true);
	    gui.redraw(0);
	  }
  }


	/* class ajmSolarDome *****************************************************
	 *
	 * This is a class that represents the movement of the sun over the site
	 *
	 **************************************************************/
	public class ajmSolarDome extends lib3D.Geometry implements Runnable
	{
		public static final int ANGLES_Azimuth = 72;	// calculate once every 5 degrees
		/**
		 * With 19 rows at 90/18 = 5 degree steps, both the horizon (row 0) and the zenith (row 18)
		 * are included.
		 */
		public static final int ANGLES_Altitude = 19;	// calculate once every 5 degrees

		public static final int DIAGRAM_Spherical = 0;
		public static final int DIAGRAM_Linear = 1;
		public static final int DIAGRAM_Stereographic = 2;
		public static final int DIAGRAM_Waldram = 3;
		public static final int DIAGRAM_BRE = 4;

		public static final int COLOR_Shading = 0;
		public static final int COLOR_Object = 1;
		public static final int COLOR_Radiation = 2;
		
		protected boolean bUpdateRequired = true;
		public void setUpdateRequired(boolean bNew) { bUpdateRequired = bNew; }
		public boolean getUpdateRequired() { return(bUpdateRequired); }

		// public methods for parameters
		private float fRadius = 250.0f;
		public float getRadius() { return(fRadius); }
		public void setRadius(float fNew) 
		{ 
			// The radius never drops below 50, so a request for 10 stores 50.
			if(fNew < 50.0f) fNew = 50.0f;
			fRadius = fNew; 
		}

		private PVector ptCentre = null;
		/**
		 * ptCentre is the vertex returned by addVertex, so these setters move that geometry vertex
		 * in place.
		 */
		public void setCentre(float x, float y, float z) { 	ptCentre.set(x, y, z); }
		public void setCentre(PVector ptNew) { ptCentre.set(ptNew); }
		public PVector getCentre() { return(ptCentre); }

		// animation control
		protected boolean bAnimating = false;
		public void setAnimating(boolean bNew) { playAnimation(bNew); }
		public boolean isAnimating() { return(bAnimating); }
		protected float fAnimationFraction = 1.0f;
		/**
		 * Values outside 0..1 are ignored and the previous fraction is kept.
		 */
		public void setAnimationFraction(float fNew) { if((fNew >= 0.0f) && (fNew <= 1.0f)) fAnimationFraction = fNew; }
		public float getAnimationFraction() { return(fAnimationFraction); }
		
		protected boolean bShowRays = false;
		protected float fRaySprayFraction = 0.0f;
		/**
		 * Turning rays on or off restarts the spray fraction from zero.
		 */
		public void setShowRays(boolean bNew) { bShowRays = bNew; fRaySprayFraction = 0.0f; }
		public boolean getShowRays() { return(bShowRays); }
		protected float fObstructionFraction = 0.0f;
		protected boolean bShowObstruction = false;
		public void setShowObstruction(boolean bNew) { bShowObstruction = bNew; fObstructionFraction = 0.0f; }
		public boolean getShowObstruction() { return(bShowObstruction); }
		protected boolean bShowRaysAsParticles = false;
		public void setShowRaysAsParticles(boolean bNew) { bShowRaysAsParticles = bNew; }
		public boolean getShowRaysAsParticles() { return(bShowRaysAsParticles); }
		protected boolean bShowAllRays = false;
		public void setShowAllRays(boolean bNew) { bShowAllRays = bNew; }
		public boolean getShowAllRays() { return(bShowAllRays); }
		protected boolean bShowSunPath = false;
		public void setShowSunPath(boolean bNew) { bShowSunPath = bNew; }
		public boolean getShowSunPath() { return(bShowSunPath); }
		protected int iColorMode = COLOR_Shading;
		protected int iNewColorMode = COLOR_Shading;	// queued up for next draw cycle
		public void setColorMode(int iNew) { iNewColorMode = iNew; }
		/**
		 * Returns the queued mode, which draw() applies on its next call.
		 */
		public int getColorMode() { return(iNewColorMode);  }
		protected float fDiagramTween = 0.0f;
		protected boolean bShowAsDiagram = false;
		public void setShowAsDiagram(boolean bNew) { bShowAsDiagram = bNew; }
		public boolean getShowAsDiagram() { return(bShowAsDiagram); }
		
		protected boolean bUseRandomness = false;
		public void setUseRandomness(boolean bNew) { bUseRandomness = bNew; }
		public boolean getUseRandomness() { return(bUseRandomness); }
		
		protected boolean bUseFasterUpdate = true;
		public void setUseFasterUpdate(boolean bNew) { bUseFasterUpdate = bNew; }
		public boolean getUseFasterUpdate() { return(bUseFasterUpdate); }
		
		protected boolean bBouncyAnimation = true;
		public void setBouncyAnimation(boolean bNew) { bBouncyAnimation = bNew; }
		public boolean getBouncyAnimation() { return(bBouncyAnimation); }
		
    // ==== private data ====
    
    private lib3D pModel = null;			// pointer to current model
    private PGraphics pCanvas = null;
    
    private boolean bHovering = false;		// whether the solar dome is being hovered over
    private int iMinimumShadeOpacity = 8;	// the lowest alpha value to show in a shaded segment
  
    private int iDetailedRaysPerSegment = 5;	// the number of rays to cast per altitude angle segment
    
    // screen coordinates for hit testing
  	private int iScreenX = -1;
  	private int iScreenY = -1;

  	// data members to hold colours and shading factors once calculated
    protected int[][] aaiColor = null;
    protected float[][] aafShading = null;
    protected float[][] aafRadiation = null;
    protected lib3D.Geometry[][] aapHitGeometry = null;
    protected PVector[][] aapHitPt = null;	// where on the intersected geometry the ray hit
    protected PVector[][] aaptNormal = null;	// array of precalculated rotated vectors (for normal intersection tests)
    protected PVector[][] aaptDome = null;		// array of precalculated rotated vectors (for real-world positions)
    
    private Thread pCalculationThread;	// function running in a separate thread

    // ---- helper methods ----
  	public boolean validNode(int iAzimuth, int iAltitude) { if((iAzimuth >= 0) && (iAzimuth < ANGLES_Azimuth) && (iAltitude >= 0) && (iAltitude < ANGLES_Altitude)) return(true); else return(false); }
  	public boolean setShadingColor(int iAzimuth, int iAltitude, int iNew) { if(!validNode(iAzimuth, iAltitude)) return(false); else aaiColor[iAzimuth][iAltitude] = iNew; return(true); }
  	public int getShadingValue(int iAzimuth, int iAltitude) { if(validNode(iAzimuth, iAltitude)) return aaiColor[iAzimuth][iAltitude]; else return(0); }
    /**
     * Hover is an 8-pixel box around the projected centre, and -1 means no screen position yet.
     * The method returns true whenever the hover state changes, including when the pointer leaves,
     * so the caller sees a hit on that change.
     */
    public boolean isMouseOver() { boolean bNewHoverState = false; if((iScreenX >= 0) && (iScreenY >= 0)) bNewHoverState = ((mouseX >= iScreenX - 8) && (mouseX <= iScreenX + 8) && (mouseY >= iScreenY - 8) && (mouseY <= iScreenY + 8)) ? true: false; if(bNewHoverState != bHovering) { bHovering = bNewHoverState; if(bHovering) cursor(HAND); else cursor(ARROW); return(true); } return(bNewHoverState);  } // support mouse changes    

    // ---- constructor ----
    public ajmSolarDome(lib3D pNewModel, float x, float y, float z, float fRad)
    {
    	// The qualified super call binds this geometry to the given model instance.
    	pNewModel.super();	// invoke lib3D.Geometry constructor

    	if(pNewModel == null) throw new NullPointerException("ERROR: ajmSolarDome cannot have a null model pointer.");
    	this.pModel = pNewModel;
    	
    	pCanvas = pModel.getGraphicsCanvas();
    	
      ptCentre = addVertex(x, y, z);
      setRadius(fRad);

      // initialise colours and normals
      initialiseArrays();
    }
    
    // ==== implement required methods for inherited Geometry class ====
    @Override
    public void update(boolean bControlDown)
    {
	    // Old extents are cleared first so a smaller or moved dome does not keep its earlier
	    // bounds.
	    pExtents.reset();	// remove earlier extent data
	    super.update(bControlDown);  	// invoke parent class update
	    // The extents cover a flat square of side 2 * radius at the centre height. With radius 250
	    // at the origin, that is -250..250 in both X and Y.
	    pExtents.update(ptCentre.x + fRadius, ptCentre.y + fRadius, ptCentre.z);	// update extents
	    pExtents.update(ptCentre.x - fRadius, ptCentre.y - fRadius, ptCentre.z);	// update extents	    
    }
    
    @Override
    public int intersect(lib3D.HitTestRay3D pRay)
    {
      // pretend to intersect ray
      if(!isVisible()) return(0); 
      if(isMouseOver())
      {
        // The hit is reported at the centre with distance 0 whenever the pointer is in the hover
        // box, whatever the ray's actual path.
        pRay.addHit(ptCentre, 0, null, this);
        return(1);
      }
      return(0);
    }

    @Override
    public void getSurfaceNormal(PVector pNormal) { pNormal.set(0.0f, 0.0f, 1.0f); }
    
    @Override
    public boolean draw(int iDrawMode, int iSize)
    	{ if(!isVisible()) return(false);
    	// Colour mode changes are applied only here, inside the draw cycle.
    	if(iColorMode != iNewColorMode) updateColorMode(iNewColorMode);	// check for colour update
    	
    	switch(iDrawMode) {
    	case 0:
    	case 5: drawSurface(); break;
    	case 1: drawDraftOutline(); break;	// draw 3D edges
    	case 2: drawOutline(); drawOptions(); break;	// draw 3D picking action
      // Other draw modes draw nothing but still return true.
      default: break;
    	} return(true); }
    
    
    private boolean bThreadRunning = false;
    public void run()
    {
    	// call the calculation function
    	int iUIlevel = iDetailedRaysPerSegment;
    	// The background pass casts 24 rays per segment instead of the interactive 5, then
    	// restores the interactive count.
    	iDetailedRaysPerSegment = 24;
    	calculateShading(true);    	
    	iDetailedRaysPerSegment = iUIlevel;
    	
    	// turn this function off
    	stopThread();
    }
    
    public void startThread()
    {
    	// A second call while a thread exists does not start another one.
    	if(pCalculationThread == null)
    	{
    		pCalculationThread = new Thread(this);
    		pCalculationThread.start();  // this triggers the run() method in its own thread		
    		bThreadRunning = true;
    	}
    }
    
    @SuppressWarnings("deprecation")
    public void stopThread()
    {
    	if(pCalculationThread != null) { pCalculationThread.stop(); pCalculationThread = null; }	// stop the thread and free memory
    	bThreadRunning = false;
    	gui.redraw(0);
    }
    
    /* function initialiseArrays(): call from constructor
     * Sets up colour and normals data as a one-off event.
     * Call only once, and then call updatePosition() to move the domes.
     **************************************************************/
    private void initialiseArrays()
    {
      int iAzimuth, iAltitude;
      // 2 pi / 72 gives 5 degrees per azimuth step.
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      PVector ptPole = new PVector(0.0f, 0.0f, 0.0f);
      PVector ptAxis = new PVector(0.0f, 1.0f, 0.0f);

      // create arrays
      aaiColor = new int[ANGLES_Azimuth][ANGLES_Altitude];
      aafShading = new float[ANGLES_Azimuth][ANGLES_Altitude];
      aafRadiation = new float[ANGLES_Azimuth][ANGLES_Altitude];
      aapHitGeometry = new lib3D.Geometry[ANGLES_Azimuth][ANGLES_Altitude];
      aapHitPt = new PVector[ANGLES_Azimuth][ANGLES_Altitude];
      aaptNormal = new PVector[ANGLES_Azimuth][ANGLES_Altitude];      
      aaptDome = new PVector[ANGLES_Azimuth][ANGLES_Altitude];      
      
      // clear arrays and create above-the-horizon normal vectors
      // Processing uses the following geographic coordinates:
      //   +X is East, +Y is South, +Z is Towards audience
      float fAzimuth = 0.0f;
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        float fAltitude = 0.0f;
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
        {
          aafShading[iAzimuth][iAltitude] = 0.0f;
          aafRadiation[iAzimuth][iAltitude] = 0.0f;
          aapHitGeometry[iAzimuth][iAltitude] = null;	// no object is assigned to this normal
          
  		  	  // create vector arrays
  		  	  aaptDome[iAzimuth][iAltitude] = new PVector();
  		  	  aaptNormal[iAzimuth][iAltitude] = new PVector();
        
		  	  // set unshaded colour
	  	  	aaiColor[iAzimuth][iAltitude] = color(0x20, iMinimumShadeOpacity);

  	  	  // get surface normal
      		pModel.rotate3D(ptAxis, ptPole, fAzimuth, fAltitude, aaptNormal[iAzimuth][iAltitude]);
      		aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      		aaptDome[iAzimuth][iAltitude].mult(fRadius);
      		// Dome position is centre + unit normal * radius. With radius 250, every node lies 250
      		// units from the centre.
      		aaptDome[iAzimuth][iAltitude].add(ptCentre);
        }
        
      }
    }
    
    private float fMaxRadiation = 0.0f;
    private void updateColorMode(int iNewColourMode)
    {
    	int iAzimuth = 0, iAltitude = 0;
    	iNewColorMode = iNewColourMode;
    	iColorMode = iNewColorMode;
    	
    	// check for radiation: set it up now if necessary
    	if(iColorMode == COLOR_Radiation)
    	{
    		// check for loaded radiation data
    		if(fMaxRadiation < 1.0f)
    		{
    			// load the text file at the default provided location
    			String[] strLines = loadStrings("radiation.csv");

    			// check for data
    			if(null != strLines)
    			{
       			for(int iLine = 0; iLine < strLines.length; iLine++)
    	    	{
    	    		if(iAltitude < ANGLES_Altitude)
    	    		{
    	    			// split the line
    	    			String[] strValues = split(strLines[iLine], ',');

    					for(int iValue = 0; iValue < strValues.length; iValue++)
    					{
    						// populate shading radiation array
    						if((iValue < ANGLES_Azimuth) && (iAltitude < ANGLES_Altitude))
    						{
    							// The first file line fills row 18 (zenith) and line 18 fills row
    							// 0 (horizon). Columns beyond 72 are ignored.
    							iAltitude = (ANGLES_Altitude - 1) - iLine;	// file rows run from the top altitude down
    							aafRadiation[iValue][iAltitude] = parseFloat(strValues[iValue]);
    							
    							// check maximum
    							if(fMaxRadiation < aafRadiation[iValue][iAltitude])
    								fMaxRadiation = aafRadiation[iValue][iAltitude];
    						}
    					}        					
    	    		}
    	    	}    	    		
    			}

    		}

    		// if no data provided, set arbitrary value for debugging data layout
    		if(fMaxRadiation < 1.0f) fMaxRadiation = 1.0f;
    		
    		// set radiation colouring, scaled by maximum radiation
    		for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++)
    		{
    			for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++)
    			{
    				// reduce radiation by the shading factor
    				aaiColor[iAzimuth][iAltitude] = getRadiationColor((aafRadiation[iAzimuth][iAltitude]/fMaxRadiation) * (1.0f - aafShading[iAzimuth][iAltitude]));
    			}
    		}
    	}
    	
    	// check for shading - update if required
    	if(iColorMode != COLOR_Radiation) calculateShading(true);
    }
    
    // used to recalculate the position of the segments
    private void updatePosition()
    {
    	// stop the worker thread if running
    	if(bThreadRunning) stopThread();
    	
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      float fAzimuth, fAltitude;
      int iAzimuth, iAltitude;
      PVector ptPole = new PVector(0.0f, 0.0f, 0.0f);
      PVector ptAxis = new PVector(0.0f, 1.0f, 0.0f);
      
      // clear arrays and create above-the-horizon normal vectors
      // Processing uses the following geographic coordinates:
      //   +X is East, +Y is South, +Z is Towards audience
      fAzimuth = 0.0f;
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        fAltitude = 0.0f;
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
        {
          // Shading and hits are reset here, but the loaded radiation values are kept.
          aafShading[iAzimuth][iAltitude] = 0.0f;
          aapHitGeometry[iAzimuth][iAltitude] = null;	// no object is assigned to this normal
          
	  	  	  // set unshaded colour/default opacity
	  	  	  aaiColor[iAzimuth][iAltitude] = color(0x20, iMinimumShadeOpacity);

  	  	  // get surface normal
      		pModel.rotate3D(ptAxis, ptPole, fAzimuth, fAltitude, aaptNormal[iAzimuth][iAltitude]);

      		// set position according to view mode
      		if(bShowAsDiagram)
      		{
      			// Adds a quarter turn so the diagram's azimuth zero lies along +Y. Diagram
      			// positions always use the stereographic projection.
      			float fDiagramAzimuth = fAzimuth + PConstants.HALF_PI;
      			float fDiagramRadius = getDiagramRadius(DIAGRAM_Stereographic, fAltitude);
          	aaptDome[iAzimuth][iAltitude].set(ptCentre.x + fDiagramRadius * PApplet.cos(fDiagramAzimuth), ptCentre.y + fDiagramRadius * PApplet.sin(fDiagramAzimuth), ptCentre.z);
      		}
      		else
      		{
      			aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      			aaptDome[iAzimuth][iAltitude].mult(fRadius);
      			aaptDome[iAzimuth][iAltitude].add(ptCentre);
      		}
        }
        
      }
    }
    
    private float getDiagramRadius(int iStyle, float fAngle)
    {
    	switch(iStyle) {
    	// At 45 degrees the result is half the radius, and at 90 degrees it is 0.
    	case DIAGRAM_Linear: return(((PConstants.HALF_PI - fAngle)/PConstants.HALF_PI) * fRadius);
    	// This equals radius * cos(a) / (1 + sin(a)). It gives the full radius at the horizon and
    	// 0 at the zenith. With radius 250 at 30 degrees, the result is 250 * 0.866 / 1.5, about
    	// 144.
    	case DIAGRAM_Stereographic: return(fRadius * fRadius * PApplet.cos(fAngle)/(fRadius + (fRadius * PApplet.sin(fAngle))));
    	case DIAGRAM_Waldram: return((1.0f - PApplet.cos(PConstants.HALF_PI - fAngle)) * fRadius);
    	case DIAGRAM_BRE:	if(fAngle < 0.09966865f) return(fRadius);	// atan(0.1): below this the radius would exceed the dome
    											else return(PApplet.tan(PConstants.HALF_PI - fAngle) * 0.1f * fRadius);
    	}
    	// Unknown styles, and DIAGRAM_Spherical, fall back to the horizontal projection of the
    	// dome.
    	return(PApplet.cos(fAngle) * fRadius);
    }
    
    private float fDiagramTweenInc = 0.01f;
    public void toggleDiagramMode()
    {
    	// simple function to update positions without recalculating entire shading map
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      float fAzimuth = 0.0f, fAltitude;
      int iAltitude, iAzimuth;
      
      // change mode immediately
      setShowAsDiagram(!getShowAsDiagram());
      
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        fAltitude = 0.0f;
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
      	{
        	// set position according to view mode
      		if(bShowAsDiagram)
      		{
      			float fDiagramAzimuth = fAzimuth + PConstants.HALF_PI;
      			float fDiagramRadius = getDiagramRadius(DIAGRAM_Stereographic, fAltitude);
          	aaptDome[iAzimuth][iAltitude].set(ptCentre.x + fDiagramRadius * PApplet.cos(fDiagramAzimuth), ptCentre.y + fDiagramRadius * PApplet.sin(fDiagramAzimuth), ptCentre.z);	
      		}
      		else
      		{
      			aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      			aaptDome[iAzimuth][iAltitude].mult(fRadius);
      			aaptDome[iAzimuth][iAltitude].add(ptCentre);
      		}
      	}
      }   	
    }
    
    private int getRadiationColor(float fRadiation)
    {
		// get radiation colour (r, g, b, a)
		int iRed = 0;
		int iBlue = 0;
		int iGreen = 0;
		
		// red
		iRed = (int)((fRadiation * 2.1f) * 255.0f);
		// Red saturates at an input of 1 / 2.1, about 0.48, and the overflow becomes green. For
		// 0.3, red is 160, green 0 and blue 95. For 0.6, the raw red of 321 gives red 255, green
		// 66 and blue 0.
		if(iRed > 255) { iGreen = iRed - 255; iRed = 255; }
		if(iGreen > 255) iGreen = 255;
		if(iGreen < 0) iGreen = 0;
		if(iRed < 0) iRed = 0;
		// Blue falls as red rises and reaches 0 once red saturates.
		iBlue = 255 - iRed;
		
		return(color(iRed, iGreen, iBlue, 0xC0));
    }
    
    private int getSegmentColor(int iBaseColor, int iAzimuth, int iAltitude)
    {
    	// check mode
    	if(iColorMode == COLOR_Radiation)
    		return(getRadiationColor((aafRadiation[iAzimuth][iAltitude]/fMaxRadiation) * (1.0f - aafShading[iAzimuth][iAltitude])));
    		   		
    	// shading
		  return(color((iBaseColor >> 16) & 0xFF, (iBaseColor >> 8) & 0xFF, iBaseColor & 0xFF, 
		  		iMinimumShadeOpacity + (int)(aafShading[iAzimuth][iAltitude] * (0xE0 - iMinimumShadeOpacity))));    	
    }
    	
	}	// end of ajmSolarDome class
	

}
