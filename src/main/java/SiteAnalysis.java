/*
 * Builds a small site of four editable buildings around a sky dome and shows which parts of the
 * sky are blocked when seen from the dome centre. The dome casts rays through 72 azimuth by 18
 * altitude sky segments into the model's scene. It stores a shading factor, hit geometry and hit
 * point for each segment, and colours the segments by shading, by the colour of the blocking
 * object, or by radiation values loaded from a file. The sketch's setup creates a single myGui,
 * which owns the lib3D model, the dome, the sun-position helper and the selection manager. Mouse
 * and key callbacks go to the GUI widgets first and reach selection or view control only when no
 * widget takes them. After a selection is moved, the dome recalculates its shading: incrementally
 * for the moved building while dragging, and in full when the drag ends or an X, Y or Z key is
 * released.
 */
import javax.media.opengl.GL;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.opengl.PGraphicsOpenGL;

/**
 * Processing sketch entry point. Its setup, draw and input callbacks reach the model, the dome and
 * the selection only through the gui field.
 */
public class SiteAnalysis extends PApplet 
{
	/**
	 * Stays null until setup has built the interface, which is why every pointer and key handler
	 * tests it before use.
	 */
	myGui gui = null;		// graphics user interface (assume a single window)

	public void setup()
	{	
  	// The title is set only when the sketch is not running online.
  	if(!online) frame.setTitle("3D Shading Mask Demo - " + (char)169 + " Dr. Alex Sample, 2011");

    // The OPENGL renderer is needed because the next lines cast the sketch graphics to
    // PGraphicsOpenGL and issue raw GL calls.
    size(1024, 768, OPENGL);   // set the display size - use OPENGL where available

	  // set graphics options
	  hint(DISABLE_OPENGL_2X_SMOOTH); 
	  // GL error reporting is turned off.
	  hint(DISABLE_OPENGL_ERROR_REPORT); 
	  hint(ENABLE_NATIVE_FONTS); 
	  
	  sphereDetail(8, 8);  	// set the default number of polygons in the sphere (from 4 to 100)
	  noSmooth();		// turn off smoothing

		// use the opengl object methods to speed up drawing and depth sorting of transparent solids
		PGraphicsOpenGL openGL = (PGraphicsOpenGL)g;
		// Raw GL calls must sit between beginGL and endGL so that Processing's own GL state stays
		// consistent around them.
		GL gl = openGL.beginGL();
		gl.glDisable(GL.GL_LINE_SMOOTH);
		gl.glDisable(GL.GL_POLYGON_SMOOTH);
	
	   // offset filled polygons in the depth buffer
		gl.glEnable(GL.GL_POLYGON_OFFSET_FILL);
		// With a factor and units of 2, filled polygons are pushed slightly back in the depth
		// buffer, so edges and outlines drawn at the same depth pass the depth test and show on
		// top of the faces.
		gl.glPolygonOffset(2.0f, 2.0f);

		// Closes the raw GL block before any Processing drawing call or GUI construction touches
		// the renderer.
		openGL.endGL();
    
    // create GUI
    gui = new myGui(this, g);
		
		// load fonts
		gui.loadSmallFont("ArialMT-11.vlw", "Arial-BoldMT-11.vlw", 11, 2);
		// Fonts are loaded after the GUI object exists, because they are stored on it. Both calls
		// use the same trailing arguments and differ only in the font files and the size.
		gui.loadMainFont("ArialMT-12.vlw", "Arial-BoldMT-12.vlw", 12, 2);
	}

	/**
	 * Each frame first brings the shading up to date, then redraws the model unless a modal GUI
	 * state is active, and finally draws the widgets on top.
	 */
	public void draw()
	{
		// check for shading update
	  if(gui.SolarDome.getUpdateRequired())
	  {
	  	// Scene children are refreshed before tracing, so the rays test the current geometry. The
	  	// dome's flag starts true, so the first frame always runs a full multi-ray calculation,
	  	// and calculateShading clears the flag again.
	  	gui.Model.Scene.updateChildren(true);
	  	// Passing true casts several jittered rays per segment instead of one.
	  	gui.SolarDome.calculateShading(true);
	  }

	  // check modal
	  if(!gui.isModal())
	  {
  		// The background is cleared and the model drawn only when no modal state is active.
  		// Otherwise the previous frame stays under the GUI overlay.
  		background(gui.Model.DefaultSettings.getBackgroundColor());   	// clear the display
	  	gui.Model.draw();
	  }

		// Widgets are drawn last, so they stay above the 3D view.
		gui.draw();
	}
	

  public void mouseMoved()
  {
	  // Widgets get the pointer first. The -1 stands in for a mouse button, since a move has none.
	  // Only when no widget consumes the move does the selection update its hover state.
	  if((null != gui) && !gui.handlePointerEvent(libGui.EVENT_MOUSE_MOVED, -1)) gui.SelectionManager.handleMouseMoved();
  }
  
  public void mousePressed()
  {
	  // Only the left button starts a pick or a drag of the selection. Other buttons fall through
	  // to view control in mouseDragged.
	  if((null != gui) && !gui.handlePointerEvent(libGui.EVENT_MOUSE_PRESSED, mouseButton))
	  	if(mouseButton == LEFT) gui.SelectionManager.handleMousePressed();
  }
  
  public void mouseReleased()
  {
	  // A release that no widget consumes ends any drag and restores the arrow cursor.
	  if((null != gui) && !gui.handlePointerEvent(libGui.EVENT_MOUSE_RELEASED, mouseButton)) 
	  {
	  	cursor(ARROW);
	    // A left release finishes a selection drag, which rebuilds the scene links and runs the
	    // full shading calculation.
	    if(mouseButton == LEFT) gui.SelectionManager.handleMouseReleased();
		  // Repeats the hover test at the release position, so the selection and dome hover states
		  // match where the pointer now rests.
		  mouseMoved();	// refresh layer hit tests
	  }
	}
	
  public void mouseDragged()
  {
	  // Dragging with the left button moves the selection. Other buttons are handed to the view,
	  // which uses the pixel delta since the previous frame.
	  if((null != gui) && !gui.handlePointerEvent(libGui.EVENT_MOUSE_DRAGGED, mouseButton))
	  {
	    // The shift and control states come from the last key event and count as not pressed when
	    // no key event has happened yet. The view redraws only when it reports a change.
	    if(mouseButton == LEFT) gui.SelectionManager.handleMouseDragged();
	    else if(gui.Model.View.handleMouseDrag(mouseButton, mouseX - pmouseX, mouseY - pmouseY,
	    		(keyEvent != null ? keyEvent.isShiftDown() : false), (keyEvent != null ? keyEvent.isControlDown() : false))) gui.redraw(0);
		    // This statement follows the whole if/else chain, not just the view branch, so every
		    // drag that no widget consumed clears the edit focus.
		    gui.setFocus(null);  // clear edit focus
	  }
  }
  
  public void keyPressed()
  {
  	// Passes the raw keyCode and modifier states to the GUI, which ends up in
  	// MyEventHandler.handleKeyEvent for keys that no widget takes.
  	if(null != gui) gui.handleKeyPressedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());
  }
  
  public void keyReleased()
  {
  	// Key releases go to the GUI before the shading recalculation below.
  	if(null != gui) gui.handleKeyReleasedEvent(keyCode, keyEvent.isShiftDown(), keyEvent.isControlDown(), keyEvent.isAltDown());

  	// recalculate shading on the X, Y or Z key
	  if((keyCode == 'X') || (keyCode == 'Y') || (keyCode == 'Z'))
	  {
	    // A press of X, Y or Z only nudges the selection and leaves the quick incremental shading.
	    // The release runs the full multi-ray calculation once, instead of once per repeated
	    // press.
	    gui.SolarDome.calculateShading(true);
	    // Mode 0 is the same redraw request used after selection changes elsewhere in the sketch.
	    gui.redraw(0);
	  }
  }

  /**
   * Builds the four buildings as scene children 0 to 3, each a closed solid with the vertex
   * layout of ResetModelGeometry, its form callback and the id FACE:001 to FACE:004.
   */
  public void GenerateModelGeometry(lib3D model) {
    // One vertex table per building, in model units. Their sizes are 26, 12, 8 and 8 vertices,
    // which match the vertex-count thresholds of CheckModelForm01 to 04, so each callback's index
    // arithmetic stays in range.
    float[][][] aaafVertices = {
      { {-6000, 2000, 0}, {-6000, 7000, 0}, {-4000, 7000, 0}, {-4000, 6000, 0}, {-2000, 6000, 0}, {-2000, 4000, 0}, {-4000, 4000, 0}, {-4000, 2000, 0},
        {-6000, 2000, 2000}, {-6000, 7000, 2000}, {-4000, 7000, 2000}, {-4000, 6000, 2000}, {-5000, 6000, 2000}, {-5000, 4000, 2000}, {-4000, 4000, 2000}, {-4000, 2000, 2000},
        {-2000, 4000, 2000}, {-2000, 6000, 2000}, {-5000, 4000, 5000}, {-5000, 6000, 5000}, {-2000, 6000, 5000}, {-2000, 4000, 5000},
        {-6000, 4000, 0}, {-6000, 6000, 0}, {-6000, 4000, 2000}, {-6000, 6000, 2000} },
      { {2000, -6000, 0}, {2000, -4000, 0}, {4000, -4000, 0}, {4000, -2000, 0}, {6000, -2000, 0}, {6000, -6000, 0},
        {2000, -6000, 3000}, {2000, -4000, 3000}, {4000, -4000, 3000}, {4000, -2000, 3000}, {6000, -2000, 3000}, {6000, -6000, 3000} },
      { {4000, 4000, 0}, {4000, 6000, 0}, {6000, 6000, 0}, {6000, 4000, 0}, {4000, 4000, 2000}, {4000, 6000, 4000}, {6000, 6000, 4000}, {6000, 4000, 2000} },
      { {-6000, -6000, 0}, {-6000, -4000, 0}, {-4000, -4000, 0}, {-4000, -6000, 0}, {-6000, -6000, 6000}, {-6000, -4000, 6000}, {-4000, -4000, 6000}, {-4000, -6000, 6000} } };
    // facets ordered so that their normals point out of the solid
    int[][] aaiBox = { {0, 1, 2, 3}, {7, 6, 5, 4}, {1, 0, 4, 5}, {2, 1, 5, 6}, {3, 2, 6, 7}, {0, 3, 7, 4} };
    // Facet lists index into the vertex table of the same building. Building 0 gets 17 facets,
    // including three west-wall strips through vertices 22 to 25. Building 1 gets 8, and buildings
    // 2 and 3 both reuse the six-face box array.
    int[][][] aaaiFacets = {
      { {0, 1, 2, 3, 4, 5, 6, 7}, {15, 14, 13, 12, 11, 10, 9, 8}, {22, 0, 8, 24}, {23, 22, 24, 25}, {1, 23, 25, 9}, {2, 1, 9, 10}, {3, 2, 10, 11},
        {4, 3, 11, 17}, {5, 4, 17, 16}, {6, 5, 16, 14}, {7, 6, 14, 15}, {0, 7, 15, 8},
        {12, 13, 18, 19}, {17, 12, 19, 20}, {16, 17, 20, 21}, {13, 16, 21, 18}, {21, 20, 19, 18} },
      { {0, 1, 2, 3, 4, 5}, {11, 10, 9, 8, 7, 6}, {1, 0, 6, 7}, {2, 1, 7, 8}, {3, 2, 8, 9}, {4, 3, 9, 10}, {5, 4, 10, 11}, {0, 5, 11, 6} },
      aaiBox, aaiBox };
    // The callbacks are matched to buildings by position, so table order, facet order and callback
    // order must stay in step.
    lib3D.GeometryUpdateCallback[] apForms = { new CheckModelForm01(), new CheckModelForm02(), new CheckModelForm03(), new CheckModelForm04() };

    // The count of 4 is fixed and must equal the lengths of the three arrays above.
    for (int i = 0; i < 4; i++) {
      // Geometry is an inner class of lib3D, so each building has to be created through the model
      // instance.
      lib3D.Geometry building = model.new Geometry();
      // Vertices are added in table order, so their indices in the geometry equal the table
      // indices that the facets and callbacks use.
      for (float[] afVertex : aaafVertices[i]) building.addVertex(afVertex[0], afVertex[1], afVertex[2]);
      for (int[] aiFacet : aaaiFacets[i]) building.addFacet(aiFacet);
      // The callback is attached before update, so the update call below runs with the form rules
      // already in place.
      building.setUpdateCallback(apForms[i]);
      // Produces the ids FACE:001 to FACE:004. The select-menu handler looks up FACE:001 by this
      // id.
      building.setId("FACE:00" + (i + 1));
      // Each building is updated before it joins the scene.
      building.update(true);
      // Children are added in loop order, which gives the indices 0 to 3 that ResetModelGeometry
      // and the colour menu rely on.
      model.Scene.addChild(building);
    }
  }

// Resets the vertex layout of the model's geometries to fixed site coordinates, and holds four
// geometry update callbacks that keep each form's vertices consistent, with a minimum spacing
// between dependent vertices.
  public void ResetModelGeometry() {
    // Returns without doing anything when called before the GUI and model exist.
    if (gui == null || gui.Model == null) {
      return;
    }

    {
      // Child 0 is the podium with a tower. These coordinates repeat its table in
      // GenerateModelGeometry, so a reset restores the generated shape exactly.
      lib3D.Geometry model0 = gui.Model.Scene.getChildAsGeometry(0);

      model0.setVertex(   0, -6000, 2000, 0);
      model0.setVertex(   1, -6000, 7000, 0);
      model0.setVertex(   2, -4000, 7000, 0);
      model0.setVertex(   3, -4000, 6000, 0);
      model0.setVertex(   4, -2000, 6000, 0);
      model0.setVertex(   5, -2000, 4000, 0);
      model0.setVertex(   6, -4000, 4000, 0);
      model0.setVertex(   7, -4000, 2000, 0);
      model0.setVertex(   8, -6000, 2000, 2000);
      model0.setVertex(   9, -6000, 7000, 2000);
      model0.setVertex(  10, -4000, 7000, 2000);
      model0.setVertex(  11, -4000, 6000, 2000);
      
      model0.setVertex(  12, -5000, 6000, 2000);
      model0.setVertex(  13, -5000, 4000, 2000);
      model0.setVertex(  14, -4000, 4000, 2000);
      model0.setVertex(  15, -4000, 2000, 2000);
      model0.setVertex(  16, -2000, 4000, 2000);
      model0.setVertex(  17, -2000, 6000, 2000);

      model0.setVertex(  18, -5000, 4000, 5000);
      model0.setVertex(  19, -5000, 6000, 5000);
      model0.setVertex(  20, -2000, 6000, 5000);
      model0.setVertex(  21, -2000, 4000, 5000);
      
      model0.setVertex(  22, -6000, 4000, 0);
      model0.setVertex(  23, -6000, 6000, 0);
      model0.setVertex(  24, -6000, 4000, 2000);
      model0.setVertex(  25, -6000, 6000, 2000);


      // Child 1 is the L-shaped block: vertices 0 to 5 on the ground, 6 to 11 directly above them.
      lib3D.Geometry model1 = gui.Model.Scene.getChildAsGeometry(1);

      model1.setVertex(   0, 2000, -6000, 0);
      model1.setVertex(   1, 2000, -4000, 0);
      model1.setVertex(   2, 4000, -4000, 0);
      model1.setVertex(   3, 4000, -2000, 0);
      model1.setVertex(   4, 6000, -2000, 0);
      model1.setVertex(   5, 6000, -6000, 0);
      
      model1.setVertex(   6, 2000, -6000, 3000);
      model1.setVertex(   7, 2000, -4000, 3000);
      model1.setVertex(   8, 4000, -4000, 3000);
      model1.setVertex(   9, 4000, -2000, 3000);
      model1.setVertex(  10, 6000, -2000, 3000);
      model1.setVertex(  11, 6000, -6000, 3000);

      // Child 2 is a box whose west top edge is lower (2000) than its east top edge (4000), which
      // gives a sloping roof.
      lib3D.Geometry model2 = gui.Model.Scene.getChildAsGeometry(2);

      model2.setVertex(  0, 4000, 4000, 0);
      model2.setVertex(  1, 4000, 6000, 0);
      model2.setVertex(  2, 6000, 6000, 0);
      model2.setVertex(  3, 6000, 4000, 0);

      model2.setVertex(  4, 4000, 4000, 2000);
      model2.setVertex(  5, 4000, 6000, 4000);
      model2.setVertex(  6, 6000, 6000, 4000);
      model2.setVertex(  7, 6000, 4000, 2000);

      // Child 3 is a plain box, 6000 units tall.
      lib3D.Geometry model3 = gui.Model.Scene.getChildAsGeometry(3);
      
      model3.setVertex( 0, -6000, -6000, 0);
      model3.setVertex( 1, -6000, -4000, 0);
      model3.setVertex( 2, -4000, -4000, 0);
      model3.setVertex( 3, -4000, -6000, 0);

      model3.setVertex( 4, -6000, -6000, 6000);
      model3.setVertex( 5, -6000, -4000, 6000);
      model3.setVertex( 6, -4000, -4000, 6000);
      model3.setVertex( 7, -4000, -6000, 6000);
      
      // All children are updated once, after every vertex has been set, instead of once per edit.
      gui.Model.Scene.updateChildren(true);
    }//update
  }

  /**
   * Keeps the 26-vertex podium-and-tower building consistent after an edit. It clamps heights and
   * widths to a 100-unit minimum, then copies each shared coordinate from one controlling vertex
   * to the vertices that must match it.
   */
  class CheckModelForm01 implements lib3D.GeometryUpdateCallback {
    /**
     * The updateBuffer flag is not read. The vertices are corrected in place.
     */
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Skips geometries with fewer than 26 vertices, because indices up to 25 are used below.
      if (geo.getVertexCount() > 25) {
        // Smallest allowed height of a storey and smallest width of a wing, in model units.
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        // The array holds the geometry's own PVector objects, so every assignment through temp
        // changes the building directly and nothing has to be written back.
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);
        int i = 0;
        // Podium roof vertices 8 to 15 stay at least 100 above the ground level of vertex 0. For
        // example, a roof dragged down to z = 40 over a base at 0 is lifted back to 100.
        for (i = 8; i < 16; i++) {
          if (temp[i].z < temp[0].z + offs) {
            temp[i].z = temp[0].z + offs;
          }//if
        }//for i

        // Tower top vertices 18 to 21 stay at least 100 above the podium roof height taken from
        // vertex 8.
        for (i = 18; i < 22; i++) {
          if (temp[i].z < temp[8].z + offs) {
            temp[i].z = temp[8].z + offs;
          }//if
        }
        // Vertices 16 and 17 are the podium roof corners above ground vertices 5 and 4, at roof
        // height.
        temp[16].x=temp[5].x;
        temp[16].y=temp[5].y;
        temp[16].z=temp[8].z;

        temp[17].x=temp[4].x;
        temp[17].y=temp[4].y;
        temp[17].z=temp[8].z;


        // Vertices 22 to 25 split the west wall at the y values of vertices 5 and 4. They sit at
        // base and roof heights, matching the three west-wall strip facets.
        temp[22].x=temp[0].x;
        temp[22].y=temp[5].y;
        temp[22].z=temp[0].z;

        temp[23].x=temp[0].x;
        temp[23].y=temp[4].y;
        temp[23].z=temp[0].z;

        temp[24].x=temp[0].x;
        temp[24].y=temp[5].y;
        temp[24].z=temp[8].z;

        temp[25].x=temp[0].x;
        temp[25].y=temp[4].y;
        temp[25].z=temp[8].z;



        // Keeps the wing that runs north from vertex 6 at least 100 wide. When vertex 3 comes
        // within 100 of 6 in y, it is pushed out and the vertices on that edge follow.
        if (temp[3].y < temp[6].y + offs) {
          temp[3].y = temp[6].y + offs;
          temp[4].y = temp[3].y;
          temp[17].y = temp[3].y;
          temp[20].y = temp[3].y;
          temp[19].y = temp[3].y;
          temp[12].y = temp[3].y;
          temp[11].y = temp[3].y;
        }

        // Keeps vertex 7 at least 100 below vertex 6 in y. The southern edge, vertices 0, 8 and
        // 15, follows it.
        if (temp[7].y > temp[6].y - offs) {
          temp[7].y = temp[6].y - offs;
          temp[0].y = temp[7].y;
          temp[8].y = temp[7].y;
          temp[15].y = temp[7].y;
        }

        // Keeps the northern strip at least 100 deep beyond vertex 3. Vertices 1, 9 and 10 follow
        // vertex 2.
        if (temp[2].y < temp[3].y + offs) {
          temp[2].y = temp[3].y + offs;
          temp[1].y = temp[2].y;
          temp[9].y = temp[2].y;
          temp[10].y = temp[2].y;
        }


        //x
        temp[9].x = temp[8].x = temp[1].x = temp[0].x;
        // A chained assignment is evaluated right to left, so the rightmost operand is the source.
        // Here the tower's west face vertices 13, 18 and 19 all take vertex 12's x.
        temp[12].x = temp[13].x = temp[18].x = temp[19].x = temp[12].x;
        // Vertices 7, 14 and 15 take vertex 6's x, so the inner corner column stays vertical.
        // Dragging one of them alone in x is undone on the next update.
        temp[7].x = temp[14].x = temp[15].x = temp[6].x;
        // Vertices 3, 10 and 11 take vertex 2's x.
        temp[3].x = temp[10].x = temp[11].x = temp[2].x;
        // The east face of the wing and the tower (5, 21, 20, 17, 16) takes vertex 4's x.
        temp[5].x = temp[21].x = temp[20].x = temp[17].x = temp[16].x = temp[4].x;

        //y
        temp[7].y = temp[8].y = temp[15].y = temp[0].y;
        // Vertices along the y of vertex 5, including the tower's southern edge, take vertex 5's
        // y.
        temp[6].y = temp[14].y = temp[13].y = temp[18].y = temp[21].y = temp[16].y = temp[5].y;
        // Vertices along the y of vertex 3, including the tower's northern edge, take vertex 3's
        // y. This keeps the tower flush with the wing it stands on.
        temp[4].y = temp[11].y = temp[12].y = temp[19].y = temp[20].y = temp[17].y = temp[3].y;


        // Vertices 9, 10 and 1 take vertex 2's y. The chain begins and ends with vertex 2, so
        // vertex 2 itself is unchanged.
        temp[2].y = temp[9].y = temp[10].y = temp[1].y = temp[2].y;


        //z
        temp[1].z = temp[2].z = temp[3].z = temp[4].z=
          temp[5].z = temp[6].z = temp[7].z = temp[0].z;


        // All four tower top vertices take vertex 18's z, so the tower roof stays flat.
        temp[19].z = temp[18].z = temp[20].z = temp[21].z = temp[18].z;
        // All podium roof vertices 8 to 17 take vertex 8's z. The clamps above run first, so the
        // flattened roof still lies at least 100 above the base.
        temp[8].z = temp[9].z = temp[10].z = temp[11].z = temp[12].z = temp[13].z = temp[14].z = temp[15].z = temp[16].z= temp[17].z = temp[8].z;
      }
    }
  }


  /**
   * Keeps the 12-vertex L-shaped building valid. Vertex i + 6 lies above vertex i, and the rules
   * flip with the building's orientation, which is read from the relative positions of vertices 0
   * to 3.
   */
  class CheckModelForm02 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Skips geometries with fewer than 12 vertices.
      if (geo.getVertexCount() > 11) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;

        // Each top vertex stays at least 100 above its own ground vertex, before the heights are
        // flattened at the end.
        for (i = 0; i < 6; i++) {
          if (temp[i+6].z < temp[i].z + offs) {
            temp[i+6].z = temp[i].z + offs;
          }//if
        }//for i

        // The branch depends on whether vertex 1 lies west of vertex 2. In the generated layout it
        // does (2000 < 4000), so vertex 1 must stay at least 100 north of vertex 0 in y. For
        // example, 1.y = -5950 against 0.y = -6000 becomes -5900. Equal x values take neither
        // branch.
        if (temp[1].x < temp[2].x) {
          if (temp[1].y < temp[0].y + offs) {
            temp[1].y = temp[0].y + offs;
          }
        }
        // Mirrored layout: vertex 1 must stay at least 100 south of vertex 3 in y.
        if (temp[1].x > temp[2].x) {
          if (temp[1].y > temp[3].y - offs) {
            temp[1].y = temp[3].y - offs;
          }
        }
        // Vertices 2, 7 and 8 share vertex 1's y, so the inner edge of the L stays straight.
        temp[2].y = temp[1].y;
        temp[7].y = temp[1].y;
        temp[8].y = temp[1].y;

        // Here the orientation is read from the y of vertices 1 and 0, and vertex 0 is kept at
        // least 100 away in x from vertex 3 or vertex 5. The generated layout (1.y > 0.y) takes
        // the second branch.
        if (temp[1].y < temp[0].y) {
          if (temp[0].x < temp[3].x + offs) {
            temp[0].x = temp[3].x + offs;
          }
        }
        if (temp[1].y > temp[0].y) {
          if (temp[0].x > temp[5].x - offs) {
            temp[0].x = temp[5].x - offs;
          }
        }
        // Vertices 1, 6 and 7 share vertex 0's x, so the west face stays vertical.
        temp[1].x = temp[0].x;
        temp[6].x = temp[0].x;
        temp[7].x = temp[0].x;
        // In the generated orientation, vertex 3 is kept at least 100 north of vertex 5, and
        // vertices 4, 9 and 10 follow it.
        if (temp[1].x < temp[2].x) {
          if (temp[3].y < temp[5].y + offs) {
            temp[3].y = temp[5].y + offs;
            temp[4].y = temp[3].y;
            temp[9].y = temp[3].y;

            temp[10].y = temp[3].y;
          }
        }
        // In the mirrored orientation, vertex 5 is moved instead, and vertices 0, 6 and 11 follow.
        if (temp[1].x > temp[2].x) {
          if (temp[5].y > temp[3].y - offs) {
            temp[5].y = temp[3].y - offs;
            temp[0].y = temp[5].y;
            temp[6].y = temp[5].y;
            temp[11].y = temp[5].y;
          }
        }//if

        // Vertex 2's x stays at least 100 inside vertex 4 (generated layout, 3.y > 2.y) or beyond
        // vertex 0 (mirrored).
        if (temp[3].y > temp[2].y) {
          if (temp[2].x > temp[4].x - offs) {
            temp[2].x = temp[4].x - offs;
          }
        }
        if (temp[3].y < temp[2].y) {
          if (temp[2].x < temp[0].x + offs) {
            temp[2].x = temp[0].x + offs;
          }
        }
        // Vertices 3, 8 and 9 share vertex 2's x, so the inner corner wall stays vertical.
        temp[3].x = temp[2].x;
        temp[8].x = temp[2].x;
        temp[9].x = temp[2].x;

        // Flattens the base to vertex 0's height.
        temp[1].z = temp[2].z = temp[3].z = temp[4].z= temp[5].z = temp[0].z;
        // Flattens the top to vertex 6's height. The chain ends in vertex 6, which keeps its own
        // value. The height clamp ran first, so the roof stays at least 100 above the base.
        temp[6].z = temp[7].z = temp[8].z = temp[9].z = temp[10].z = temp[11].z = temp[6].z;
      }//if
    }
  }


  /**
   * Keeps the sloped-roof box consistent. Top vertex i + 4 stays at least 100 above ground vertex
   * i, and the east and west walls stay vertical.
   */
  class CheckModelForm03 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Skips geometries with fewer than 8 vertices.
      if (geo.getVertexCount()>7) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;

        // Each corner's height is clamped on its own and the top z values are not flattened
        // afterwards, so the sloping roof survives edits as long as every corner stays at least
        // 100 tall.
        for (i = 0; i < 4; i++) {
          if (temp[i+4].z < temp[i].z + offs) {
            temp[i+4].z = temp[i].z + offs;
          }//if
        }//for i
        // The east wall, vertices 3, 7 and 6, takes vertex 2's x.
        temp[3].x = temp[7].x = temp[6].x = temp[2].x;
        // The west wall, vertices 1, 5 and 4, takes vertex 0's x. The y values are not aligned
        // here.
        temp[1].x = temp[5].x = temp[4].x = temp[0].x;
      }
    }
  }

  /**
   * Keeps the plain box rectangular: walls vertical on both axes, base and top flat, height at
   * least 100.
   */
  class CheckModelForm04 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Skips geometries with fewer than 8 vertices.
      if (geo.getVertexCount()>7) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;
        // Clamps each top corner above its base corner first. After the flattening below, the
        // height equals 4.z − 0.z, which the i = 0 step has already made at least 100.
        for (i = 0; i < 4; i++) {
          if (temp[i+4].z < temp[i].z + offs) {
            temp[i+4].z = temp[i].z + offs;
          }//if
        }//for i
        // Both x walls take their x from vertices 2 and 0.
        temp[3].x = temp[7].x = temp[6].x = temp[2].x;
        temp[1].x = temp[5].x = temp[4].x = temp[0].x;

        // Both y walls take their y from vertices 0 and 1, so the footprint stays a rectangle.
        temp[3].y = temp[7].y = temp[4].y = temp[0].y;
        temp[2].y = temp[6].y = temp[5].y = temp[1].y;


        // Base z comes from vertex 0 and top z from vertex 4.
        temp[1].z = temp[2].z = temp[3].z = temp[0].z;
        // The top takes vertex 4's z, which the clamp above keeps at least 100 over vertex 0.
        temp[5].z = temp[6].z = temp[7].z = temp[4].z;
      }
    }
  }


	/* class ajmSolarDome *****************************************************
	 *
	 * This is a class that represents the movement of the sun over the site
	 *
	 **************************************************************/
	public class ajmSolarDome extends lib3D.Geometry implements Runnable
	{
		/**
		 * 72 columns of 5 degrees cover the full circle. Azimuth index 71 wraps to 0 whenever a
		 * segment needs its next column.
		 */
		public static final int ANGLES_Azimuth = 72;	// calculate once every 5 degrees
		/**
		 * 19 altitude rows from 0 to 90 degrees in 18 steps of 5 degrees. Segments use bands 0 to
		 * 17, each reading row alt and row alt + 1, so every segment loop stops at 18.
		 */
		public static final int ANGLES_Altitude = 19;	// calculate once every 5 degrees

		/**
		 * Projection styles handled by getDiagramRadius. Every call to it in this class passes
		 * DIAGRAM_Stereographic.
		 */
		public static final int DIAGRAM_Spherical = 0;
		public static final int DIAGRAM_Linear = 1;
		public static final int DIAGRAM_Stereographic = 2;
		public static final int DIAGRAM_Waldram = 3;
		public static final int DIAGRAM_BRE = 4;

		/**
		 * These values double as menuShading item indices, which the shading-menu handler compares
		 * directly with getColorMode, so the menu order and these constants must match.
		 */
		public static final int COLOR_Shading = 0;
		public static final int COLOR_Object = 1;
		public static final int COLOR_Radiation = 2;
		
		/**
		 * Starts true, so the first draw runs a full calculation. calculateShading clears it as
		 * soon as it begins.
		 */
		protected boolean bUpdateRequired = true;
		public void setUpdateRequired(boolean bNew) { bUpdateRequired = bNew; }
		public boolean getUpdateRequired() { return(bUpdateRequired); }

		// public methods for parameters
		private float fRadius = 250.0f;
		public float getRadius() { return(fRadius); }
		/**
		 * setRadius alone does not move the dome points. Callers follow it with updatePosition, as
		 * the radius slider and the reset command do.
		 */
		public void setRadius(float fNew) 
		{ 
			// Radii below 50 are raised to 50, so the slider's lower end cannot collapse the dome.
			if(fNew < 50.0f) fNew = 50.0f;
			fRadius = fNew; 
		}

		/**
		 * Holds the PVector returned by addVertex in the constructor. The setCentre overloads
		 * change that object in place instead of replacing the reference.
		 */
		private PVector ptCentre = null;
		public void setCentre(float x, float y, float z) { 	ptCentre.set(x, y, z); }
		public void setCentre(PVector ptNew) { ptCentre.set(ptNew); }
		public PVector getCentre() { return(ptCentre); }

		// animation control
		protected boolean bAnimating = false;
		/**
		 * Routes through playAnimation, which also updates the play button and requests redraws.
		 */
		public void setAnimating(boolean bNew) { playAnimation(bNew); }
		public boolean isAnimating() { return(bAnimating); }
		protected float fAnimationFraction = 1.0f;
		/**
		 * Values outside 0 to 1 are ignored instead of clamped.
		 */
		public void setAnimationFraction(float fNew) { if((fNew >= 0.0f) && (fNew <= 1.0f)) fAnimationFraction = fNew; }
		public float getAnimationFraction() { return(fAnimationFraction); }
		
		protected boolean bShowRays = false;
		protected float fRaySprayFraction = 0.0f;
		/**
		 * Resets the spray fraction, so rays grow out again from the centre each time they are
		 * switched on.
		 */
		public void setShowRays(boolean bNew) { bShowRays = bNew; fRaySprayFraction = 0.0f; }
		public boolean getShowRays() { return(bShowRays); }
		protected float fObstructionFraction = 0.0f;
		protected boolean bShowObstruction = false;
		/**
		 * Resetting the fraction restarts the inflate animation of the obstruction view.
		 */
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
		/**
		 * A change is only queued here. draw applies it through updateColorMode, so the
		 * recolouring and any recalculation happen on the drawing path.
		 */
		protected int iNewColorMode = COLOR_Shading;	// queued up for next draw cycle
		public void setColorMode(int iNew) { iNewColorMode = iNew; }
		/**
		 * Returns the queued mode, so the GUI shows the user's choice before the next draw has
		 * applied it.
		 */
		public int getColorMode() { return(iNewColorMode);  }
		protected float fDiagramTween = 0.0f;
		protected boolean bShowAsDiagram = false;
		public void setShowAsDiagram(boolean bNew) { bShowAsDiagram = bNew; }
		public boolean getShowAsDiagram() { return(bShowAsDiagram); }
		
		protected boolean bUseRandomness = false;
		public void setUseRandomness(boolean bNew) { bUseRandomness = bNew; }
		public boolean getUseRandomness() { return(bUseRandomness); }
		
		/**
		 * When true, moving a building retraces only the segments it affects, through
		 * calculateShading(GeometryInterface), instead of the whole dome.
		 */
		protected boolean bUseFasterUpdate = true;
		public void setUseFasterUpdate(boolean bNew) { bUseFasterUpdate = bNew; }
		public boolean getUseFasterUpdate() { return(bUseFasterUpdate); }
		
		/**
		 * Chooses the elastic easing and the faster 0.05 step for the obstruction animation,
		 * instead of sine easing with a 0.01 step.
		 */
		protected boolean bBouncyAnimation = true;
		public void setBouncyAnimation(boolean bNew) { bBouncyAnimation = bNew; }
		public boolean getBouncyAnimation() { return(bBouncyAnimation); }
		
    // ==== private data ====
    
    private lib3D pModel = null;			// pointer to current model
    private PGraphics pCanvas = null;
    
    private boolean bHovering = false;		// whether the solar dome is being hovered over
    /**
     * Floor of the segment alpha. getSegmentColor maps a shading factor of 0 to 1 onto alpha
     * values from 8 to 224.
     */
    private int iMinimumShadeOpacity = 8;	// the lowest alpha value to show in a shaded segment
  
    /**
     * Rays per segment in the interactive multi-ray calculation. run raises it to 24 for the
     * worker-thread calculation.
     */
    private int iDetailedRaysPerSegment = 5;	// the number of rays to cast per altitude angle segment
    
    // screen coordinates for hit testing
  	private int iScreenX = -1;
  	private int iScreenY = -1;

  	// data members to hold colours and shading factors once calculated
    protected int[][] aaiColor = null;
    /**
     * Fraction of rays blocked for each segment, from 0 to 1. A multi-ray pass with 2 of 5 rays
     * blocked stores 0.4.
     */
    protected float[][] aafShading = null;
    /**
     * Radiation values read from the radiation file. Only updateColorMode writes them.
     */
    protected float[][] aafRadiation = null;
    /**
     * Nearest geometry hit for each segment, or null when the segment sees open sky.
     */
    protected lib3D.Geometry[][] aapHitGeometry = null;
    protected PVector[][] aapHitPt = null;	// where on the intersected geometry the ray hit
    protected PVector[][] aaptNormal = null;	// array of precalculated rotated vectors (for normal intersection tests)
    protected PVector[][] aaptDome = null;		// array of precalculated rotated vectors (for real-world positions)
    
    /**
     * Worker thread that runs a 24-ray calculation. It stays null while no worker is active.
     */
    private Thread pCalculationThread;	// function running in a separate thread

    // ---- helper methods ----
  	public boolean validNode(int iAzimuth, int iAltitude) { if((iAzimuth >= 0) && (iAzimuth < ANGLES_Azimuth) && (iAltitude >= 0) && (iAltitude < ANGLES_Altitude)) return(true); else return(false); }
  	/**
  	 * Writes the colour only when the node is valid, and returns false otherwise.
  	 */
  	public boolean setShadingColor(int iAzimuth, int iAltitude, int iNew) { if(!validNode(iAzimuth, iAltitude)) return(false); else aaiColor[iAzimuth][iAltitude] = iNew; return(true); }
  	/**
  	 * Out-of-range nodes read as 0.
  	 */
  	public int getShadingValue(int iAzimuth, int iAltitude) { if(validNode(iAzimuth, iAltitude)) return aaiColor[iAzimuth][iAltitude]; else return(0); }
    /**
     * Tests an 8-pixel box around the projected centre. It switches between the hand and arrow
     * cursors when the hover state changes, and returns true on any change, including the call
     * where hovering ends. Otherwise it returns the current state.
     */
    public boolean isMouseOver() { boolean bNewHoverState = false; if((iScreenX >= 0) && (iScreenY >= 0)) bNewHoverState = ((mouseX >= iScreenX - 8) && (mouseX <= iScreenX + 8) && (mouseY >= iScreenY - 8) && (mouseY <= iScreenY + 8)) ? true: false; if(bNewHoverState != bHovering) { bHovering = bNewHoverState; if(bHovering) cursor(HAND); else cursor(ARROW); return(true); } return(bNewHoverState);  } // support mouse changes    

    // ---- constructor ----
    public ajmSolarDome(lib3D pNewModel, float x, float y, float z, float fRad)
    {
    	// Geometry is an inner class of lib3D, so its constructor must be invoked on the model
    	// instance, and as the first statement.
    	pNewModel.super();	// invoke lib3D.Geometry constructor

    	if(pNewModel == null) throw new NullPointerException("ERROR: ajmSolarDome cannot have a null model pointer.");
    	this.pModel = pNewModel;
    	
    	// All dome drawing goes to the model's canvas, not to the sketch graphics.
    	pCanvas = pModel.getGraphicsCanvas();
    	
      // The centre is the dome's only vertex. Moving the dome as an object therefore moves this
      // point, and updatePosition then rebuilds the segment positions around it.
      ptCentre = addVertex(x, y, z);
      // The radius is set before initialiseArrays, which scales the dome points by it.
      setRadius(fRad);

      // initialise colours and normals
      initialiseArrays();
    }
    
    // ==== implement required methods for inherited Geometry class ====
    @Override
    public void update(boolean bControlDown)
    {
	    // Extents are rebuilt from scratch on each update, so old bounds do not linger after a
	    // move.
	    pExtents.reset();	// remove earlier extent data
	    // The parent update runs between the reset and the dome-specific extents added below.
	    super.update(bControlDown);  	// invoke parent class update
	    // Adds a flat square of side 2 × radius at the centre height, so the bounding box covers
	    // the dome's footprint but not its height.
	    pExtents.update(ptCentre.x + fRadius, ptCentre.y + fRadius, ptCentre.z);	// update extents
	    pExtents.update(ptCentre.x - fRadius, ptCentre.y - fRadius, ptCentre.z);	// update extents	    
    }
    
    @Override
    public int intersect(lib3D.HitTestRay3D pRay)
    {
      // pretend to intersect ray
      if(!isVisible()) return(0); 
      // The dome ignores the ray's geometry. It reports a hit at its centre exactly when
      // isMouseOver returns true, which makes it pickable through its screen marker.
      if(isMouseOver())
      {
        // The hit is reported at the centre point, with null as the third argument.
        pRay.addHit(ptCentre, 0, null, this);
        return(1);
      }
      return(0);
    }

    @Override
    public void getSurfaceNormal(PVector pNormal) { pNormal.set(0.0f, 0.0f, 1.0f); }
    
    /**
     * Returns false only when the dome is hidden. Unrecognised draw modes draw nothing but still
     * return true.
     */
    @Override
    public boolean draw(int iDrawMode, int iSize)
    	{ if(!isVisible()) return(false);
    	// Applies a queued colour-mode change before drawing, so the new colours appear in this
    	// frame.
    	if(iColorMode != iNewColorMode) updateColorMode(iNewColorMode);	// check for colour update
    	
    	// Modes 0 and 5 draw the shaded dome, mode 1 the draft mesh, and mode 2 the horizon
    	// outline plus the rays, obstruction and sun-path overlays.
    	switch(iDrawMode) {
    	case 0:
    	case 5: drawSurface(); break;
    	case 1: drawDraftOutline(); break;	// draw 3D edges
    	case 2: drawOutline(); drawOptions(); break;	// draw 3D picking action
      default: break;
    	} return(true); }
    
    
    /**
     * True from startThread until stopThread.
     */
    private boolean bThreadRunning = false;
    /**
     * Runs on the worker thread. The per-segment ray count is raised to 24 for this calculation
     * and then restored, and stopThread ends the worker and requests a redraw.
     */
    public void run()
    {
    	// call the calculation function
    	int iUIlevel = iDetailedRaysPerSegment;
    	// The count is a shared field, so it stays at 24 while this calculation runs.
    	iDetailedRaysPerSegment = 24;
    	calculateShading(true);    	
    	// Restores the count that was in use before the worker started.
    	iDetailedRaysPerSegment = iUIlevel;
    	
    	// turn this function off
    	stopThread();
    }
    
    /**
     * Starts at most one worker. While a reference is held, further calls do nothing.
     */
    public void startThread()
    {
    	if(pCalculationThread == null)
    	{
    		pCalculationThread = new Thread(this);
    		pCalculationThread.start();  // this triggers the run() method in its own thread		
    		// The flag is set after start, so other calculations see it and stop the worker before
    		// touching the shared arrays.
    		bThreadRunning = true;
    	}
    }
    
    @SuppressWarnings("deprecation")
    public void stopThread()
    {
    	// Uses the deprecated Thread.stop only on a thread other than the caller. When the worker
    	// calls this at the end of run, it just drops the reference.
    	if(pCalculationThread != null) { if(pCalculationThread != Thread.currentThread()) pCalculationThread.stop(); pCalculationThread = null; }	// stop the thread (unless it stops itself) and free memory
    	bThreadRunning = false;
    	// Requests a redraw, so the results of a finished or stopped calculation are shown.
    	gui.redraw(0);
    }
    
    /* function initialiseArrays(): call from constructor
     * Sets up colour and normals data as a one-off event.
     * Call only once, and then call updatePosition() to move the domes.
     **************************************************************/
    private void initialiseArrays()
    {
      // Allocates every per-segment array and fills the normal and position grids once.
      // updatePosition later reuses these PVector objects instead of allocating new ones.
      int iAzimuth, iAltitude;
      // 2π / 72 gives a step of 5 degrees in radians.
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      // π/2 divided by 18 steps also gives 5 degrees, so row 18 reaches exactly 90 degrees.
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      PVector ptPole = new PVector(0.0f, 0.0f, 0.0f);
      // rotate3D receives this axis and the origin as its pole, together with the azimuth and
      // altitude.
      PVector ptAxis = new PVector(0.0f, 1.0f, 0.0f);

      // create arrays
      aaiColor = new int[ANGLES_Azimuth][ANGLES_Altitude];
      // All arrays share the [72][19] shape, so every segment loop can index them with the same az
      // and alt.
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
      // The angle is advanced together with the index in the for header, so the angle always
      // belongs to the current column.
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        float fAltitude = 0.0f;
        // Row 0 is the horizon and row 18 the zenith.
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
        {
          aafShading[iAzimuth][iAltitude] = 0.0f;
          aafRadiation[iAzimuth][iAltitude] = 0.0f;
          aapHitGeometry[iAzimuth][iAltitude] = null;	// no object is assigned to this normal
          
  		  	  // create vector arrays
  		  	  aaptDome[iAzimuth][iAltitude] = new PVector();
  		  	  // Each cell gets its own vector, which rotate3D fills below.
  		  	  aaptNormal[iAzimuth][iAltitude] = new PVector();
        
		  	  // set unshaded colour
	  	  	aaiColor[iAzimuth][iAltitude] = color(0x20, iMinimumShadeOpacity);

  	  	  // get surface normal
      		pModel.rotate3D(ptAxis, ptPole, fAzimuth, fAltitude, aaptNormal[iAzimuth][iAltitude]);
      		// The display position is the direction vector scaled by the radius and moved to the
      		// centre.
      		aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      		// With radius 2000, a direction of (0, 0, 1) at the zenith gives a point 2000 units
      		// above the centre.
      		aaptDome[iAzimuth][iAltitude].mult(fRadius);
      		aaptDome[iAzimuth][iAltitude].add(ptCentre);
        }
        
      }
    }
    
    /**
     * Largest value read from the radiation file. It stays below 1 until data has loaded, which
     * doubles as the not-yet-loaded test below, so the file is read only once unless every value
     * in it is under 1.
     */
    private float fMaxRadiation = 0.0f;
    private void updateColorMode(int iNewColourMode)
    {
    	// Applies a colour mode. Radiation mode recolours from the stored shading without
    	// retracing, and every other mode runs a full multi-ray calculation so colours are rebuilt
    	// through getSegmentColor.
    	int iAzimuth = 0, iAltitude = 0;
    	iNewColorMode = iNewColourMode;
    	// Both fields are set, so draw does not call this again on the next frame.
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
       			// Processing's loadStrings returns null when the file is missing, in which case no
       			// values are read and the fallback maximum of 1 is used.
       			for(int iLine = 0; iLine < strLines.length; iLine++)
    	    	{
    	    		// Only the first 19 lines are read. Later lines are ignored.
    	    		if(iLine < ANGLES_Altitude)
    	    		{
    	    			// split the line
    	    			String[] strValues = split(strLines[iLine], ',');

    					// Columns beyond the 72nd are ignored.
    					for(int iValue = 0; iValue < strValues.length; iValue++)
    					{
    						// populate shading radiation array
    						if((iValue < ANGLES_Azimuth) && (iAltitude < ANGLES_Altitude))
    						{
    							iAltitude = (ANGLES_Altitude - 1) - iLine;	// file rows run from the top altitude down
    							// Values are stored unscaled. Normalising by the largest value
    							// happens when colours are built.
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
    			// Each colour uses the normalised radiation reduced by shading. For example, 400
    			// against a maximum of 800 with shading 0.25 gives 0.5 × 0.75 = 0.375, which
    			// getRadiationColor turns into red 200, blue 55.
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
    	
      // Rebuilds normals and display positions after the centre, the radius or the diagram flag
      // changes. It also clears the shading, hit geometry and colours, so callers follow it with a
      // calculateShading call.
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      // Same 5-degree steps as initialiseArrays, so segment indices keep their angles.
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      float fAzimuth, fAltitude;
      int iAzimuth, iAltitude;
      PVector ptPole = new PVector(0.0f, 0.0f, 0.0f);
      PVector ptAxis = new PVector(0.0f, 1.0f, 0.0f);
      
      // clear arrays and create above-the-horizon normal vectors
      // Processing uses the following geographic coordinates:
      //   +X is East, +Y is South, +Z is Towards audience
      fAzimuth = 0.0f;
      // Any worker thread has been stopped above, because this loop overwrites the arrays the
      // worker reads.
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        fAltitude = 0.0f;
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
        {
          // Shading and hit geometry are cleared before the next calculation refills them.
          aafShading[iAzimuth][iAltitude] = 0.0f;
          aapHitGeometry[iAzimuth][iAltitude] = null;	// no object is assigned to this normal
          
	  	  	  // set unshaded colour/default opacity
	  	  	  aaiColor[iAzimuth][iAltitude] = color(0x20, iMinimumShadeOpacity);

  	  	  // get surface normal
      		pModel.rotate3D(ptAxis, ptPole, fAzimuth, fAltitude, aaptNormal[iAzimuth][iAltitude]);

      		// set position according to view mode
      		if(bShowAsDiagram)
      		{
      			// In the flat diagram, azimuth is turned a quarter turn before it is laid out in
      			// the plane.
      			float fDiagramAzimuth = fAzimuth + PConstants.HALF_PI;
      			// The stereographic radius puts the horizon at the dome radius and the zenith at
      			// the centre.
      			float fDiagramRadius = getDiagramRadius(DIAGRAM_Stereographic, fAltitude);
          	// Diagram points lie flat at the centre's height.
          	aaptDome[iAzimuth][iAltitude].set(ptCentre.x + fDiagramRadius * PApplet.cos(fDiagramAzimuth), ptCentre.y + fDiagramRadius * PApplet.sin(fDiagramAzimuth), ptCentre.z);
      		}
      		else
      		{
      			// In dome mode, position = centre + normal × radius, as in initialiseArrays.
      			aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      			aaptDome[iAzimuth][iAltitude].mult(fRadius);
      			aaptDome[iAzimuth][iAltitude].add(ptCentre);
      		}
        }
        
      }
    }
    
    /**
     * Radius in the flat diagram for an altitude angle fAngle. At 30 degrees and radius R: linear
     * gives 0.667R, stereographic R·cos/(1 + sin) = 0.577R, Waldram 0.5R, BRE 0.1R / tan = 0.173R,
     * and the spherical default R·cos = 0.866R.
     */
    private float getDiagramRadius(int iStyle, float fAngle)
    {
    	switch(iStyle) {
    	// Linear: the radius falls evenly from R at the horizon to 0 at the zenith.
    	case DIAGRAM_Linear: return(((PConstants.HALF_PI - fAngle)/PConstants.HALF_PI) * fRadius);
    	// Reduces to R·cos(a) / (1 + sin(a)). At 0 degrees this is R, and at 90 degrees 0.
    	case DIAGRAM_Stereographic: return(fRadius * fRadius * PApplet.cos(fAngle)/(fRadius + (fRadius * PApplet.sin(fAngle))));
    	// Equal to (1 − sin a)·R, which compresses high altitudes more than the linear style.
    	case DIAGRAM_Waldram: return((1.0f - PApplet.cos(PConstants.HALF_PI - fAngle)) * fRadius);
    	// The cutoff is atan(0.1). At it, 0.1R / tan equals R, so the clamp joins the curve
    	// without a jump.
    	case DIAGRAM_BRE:	if(fAngle < 0.09966865f) return(fRadius);	// atan(0.1): below this the radius would exceed the dome
    											else return(PApplet.tan(PConstants.HALF_PI - fAngle) * 0.1f * fRadius);
    	}
    	// Spherical and any unknown style use the orthographic projection R·cos(a).
    	return(PApplet.cos(fAngle) * fRadius);
    }
    
    /**
     * Not read by the methods shown.
     */
    private float fDiagramTweenInc = 0.01f;
    /**
     * Flips the diagram flag and then moves only the display positions. Shading, colours and hits
     * stay as they were, so switching views needs no retrace.
     */
    public void toggleDiagramMode()
    {
    	// simple function to update positions without recalculating entire shading map
      float fAzimuthStep = PApplet.radians(360.0f)/ANGLES_Azimuth;
      // Same 5-degree steps as the position builders, so each index maps to the same angles.
      float fAltitudeStep = PApplet.radians(90.0f)/(ANGLES_Altitude - 1);
      float fAzimuth = 0.0f, fAltitude;
      int iAltitude, iAzimuth;
      
      // change mode immediately
      setShowAsDiagram(!getShowAsDiagram());
      
      // The positions follow the flag just flipped, using the same two layouts as updatePosition.
      for(iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth++, fAzimuth += fAzimuthStep)
      {        
        fAltitude = 0.0f;
        for(iAltitude = 0; iAltitude < ANGLES_Altitude; iAltitude++, fAltitude += fAltitudeStep)
      	{
        	// set position according to view mode
      		if(bShowAsDiagram)
      		{
      			// Same quarter-turn offset as updatePosition and chartCoordinates, so the sun-path
      			// overlay lines up with the segments.
      			float fDiagramAzimuth = fAzimuth + PConstants.HALF_PI;
      			float fDiagramRadius = getDiagramRadius(DIAGRAM_Stereographic, fAltitude);
          	aaptDome[iAzimuth][iAltitude].set(ptCentre.x + fDiagramRadius * PApplet.cos(fDiagramAzimuth), ptCentre.y + fDiagramRadius * PApplet.sin(fDiagramAzimuth), ptCentre.z);	
      		}
      		else
      		{
      			// Back to the dome: the stored normals are reused, so nothing is rotated again.
      			aaptDome[iAzimuth][iAltitude].set(aaptNormal[iAzimuth][iAltitude]);
      			aaptDome[iAzimuth][iAltitude].mult(fRadius);
      			aaptDome[iAzimuth][iAltitude].add(ptCentre);
      		}
      	}
      }   	
    }
    
    /**
     * Maps a 0-to-1 value to colour. Red rises first and reaches 255 at about 0.476, while blue
     * falls as 255 − red. Above that point the excess spills into green. For example, 0.6 gives
     * 321, which becomes red 255, green 66, blue 0. Alpha is always 0xC0.
     */
    private int getRadiationColor(float fRadiation)
    {
		// get radiation colour (r, g, b, a)
		int iRed = 0;
		// The three channels start at zero before the ramp below sets them.
		int iBlue = 0;
		// Green stays 0 until red overflows.
		int iGreen = 0;
		
		// red
		iRed = (int)((fRadiation * 2.1f) * 255.0f);
		// Only the overflow beyond 255 goes to green, and red is capped.
		if(iRed > 255) { iGreen = iRed - 255; iRed = 255; }
		// Green saturates at 255, from about 0.952 upwards.
		if(iGreen > 255) iGreen = 255;
		// Negative inputs leave green at 0.
		if(iGreen < 0) iGreen = 0;
		// Negative inputs give red 0 and therefore full blue.
		if(iRed < 0) iRed = 0;
		// Blue is 255 − red, so blue fades out as red rises.
		iBlue = 255 - iRed;
		
		// Processing's color packs the four channels into one ARGB int.
		return(color(iRed, iGreen, iBlue, 0xC0));
    }
    
    /**
     * In radiation mode the base colour is ignored. Otherwise the RGB of iBaseColor is kept and
     * alpha grows with shading as 8 + shading × 216, so shading 0.5 gives alpha 116 and full
     * shading gives 224.
     */
    private int getSegmentColor(int iBaseColor, int iAzimuth, int iAltitude)
    {
    	// check mode
    	if(iColorMode == COLOR_Radiation)
    		return(getRadiationColor((aafRadiation[iAzimuth][iAltitude]/fMaxRadiation) * (1.0f - aafShading[iAzimuth][iAltitude])));
    		   		
    	// shading
		  return(color((iBaseColor >> 16) & 0xFF, (iBaseColor >> 8) & 0xFF, iBaseColor & 0xFF, 
		  		iMinimumShadeOpacity + (int)(aafShading[iAzimuth][iAltitude] * (0xE0 - iMinimumShadeOpacity))));    	
    }
    	

		/* This internal method is called to trace a single ray from the dome centre and populates the
		hit values, shading factor and colors */
		private void traceRay(lib3D.HitTestRay3D ray, int az, int alt) {
			// Retraces one segment with a single ray against the whole scene and rewrites its
			// shading, hit geometry, hit point and colour. The incremental update calls it when a
			// moved building may have uncovered or exposed other geometry.
			lib3D.HitTestResult3D hit;
			// Grey 32 is the base colour unless object mode finds a coloured hit.
			int iHitCount, iColor = color(32);
			PVector pt;
			// Column 71 wraps to 0, so the last segment closes the ring.
			int iN = (az < 71) ? az + 1 : 0; /* The next azimuth, or 0 if the current one is the last */

			pt = new PVector();

			/* Assume that no hit will be recorded */
			aafShading[az][alt] = 0;
			// The segment is first reset to unshaded, so a ray that hits nothing leaves it clear.
			aapHitGeometry[az][alt] = null;
			aapHitPt[az][alt] = null;

			// Without jitter the ray aims at the segment centre, the sum of its four corner
			// normals. The sum is not divided by 4, which only scales the ray length.
			if (bUseRandomness == false) {
				/* Average the vectors from the four corners of the segment */
				pt.set(aaptNormal[az][alt]);
				pt.add(aaptNormal[iN][alt]);
				// Reads row alt + 1, so alt must stay at or below 17.
				pt.add(aaptNormal[az][alt + 1]);
				pt.add(aaptNormal[iN][alt + 1]);
			}
			else {
				// Jitter picks each component independently between the segment's corner (az, alt)
				// and its opposite corner (iN, alt + 1), with a fraction in [0.05, 0.95).
				pt.set(
						pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
						pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
						pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
				);
			}

			// Stretches the ray to ten radii, so it reaches well past the dome surface into the
			// surrounding model.
			pt.mult(fRadius * 10.0f);
			pt.add(ptCentre);
			// The ray starts at the dome centre.
			ray.set(ptCentre, pt);

			// Tests every scene child, including the dome itself.
			pModel.Scene.intersectChildren(ray);
			// Sorting makes the first hit that passes the distance filter the nearest blocker.
			ray.sortByDistance();
			iHitCount = ray.getHitCount();

			// With no hits the segment stays unshaded.
			if (iHitCount > 0) {
				for (int h = 0; h < iHitCount; h++) {
					hit = ray.getHitResult(h);
					// Hits at a distance of 0.5 or less are skipped.
					if (hit != null && hit.fDistance > 0.5f) {
						// A single ray gives all-or-nothing shading, either 0 or 1.
						aafShading[az][alt] = 1.0f;
						aapHitGeometry[az][alt] = hit.pHitGeometry;
						aapHitPt[az][alt] = hit.ptHitPos;

						// Only object mode takes the blocker's colour. The other modes keep grey
						// 32, which getSegmentColor uses for the RGB.
						if (iColorMode == COLOR_Object)
							if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
						// Only the nearest valid hit matters.
						break;
					}
				}
			}

			// The colour is rebuilt even when nothing was hit, so cleared segments lose their old
			// tint.
			aaiColor[az][alt] = getSegmentColor(iColor, az, alt);
		}

		/**
		 * Incremental update after pGeometry has moved. Each segment is tested against that
		 * geometry alone and rewritten only when its hit ownership or hit distance changes. Other
		 * cases fall back to a full single-ray pass.
		 */
		public void calculateShading(lib3D.GeometryInterface pGeometry) {
			// Segment indices shared by the loops below.
			int az, alt;
			// One ray object is reused for every segment.
			lib3D.HitTestRay3D ray;

			/* If this is the root geometry set and the geometry is different, only trace the rays that have hit
			the geometry already */
			if (bUseFasterUpdate && pGeometry != this) {
				// Holds the ray direction; ptHit holds the new hit point of this segment, if any.
				PVector pt, ptHit;
				float fShade;
				lib3D.Geometry child;
				lib3D.HitTestResult3D hit;
				int iN, iHitCount, iColor = color(32);
				boolean bUpdate;

				// Created once and reused for every segment.
				pt = new PVector();
				// HitTestRay3D is an inner class of lib3D, so it is created through the model.
				ray = pModel.new HitTestRay3D();

				// A running worker is stopped, because this pass rewrites the same arrays.
				if (bThreadRunning)
					stopThread();

				/* Seed random() so that the jittered rays are repeatable */
				if (bUseRandomness) randomSeed(0x12345678L);

				// Fixed seeding gives the same jittered rays on every pass, so shading does not
				// flicker between identical positions.
				for (az = 0; az < ANGLES_Azimuth; az++) {

					// Bands 0 to 17, because each band also reads row alt + 1.
					for (alt = 0; alt < 18; alt++) {

						// Each segment starts with no hit, no shade and no owner.
						ptHit = null;
						fShade = 0;
						child = null;
						// Object mode restarts from grey for each segment, so one segment's
						// blocker colour does not leak into the next.
						if (iColorMode == COLOR_Object) iColor = color(32);
						// Without a specific geometry, every segment is rewritten.
						bUpdate = (pGeometry == null);

						// Column 71 wraps to 0.
						iN = (az < 71) ? az + 1 : 0;
						// A segment that already has a hit point is aimed straight at it, so the
						// moved geometry is retested along the line that used to hit.
						if (pGeometry != null && aapHitPt[az][alt] != null) {
							// The direction is taken from the old hit point back towards the
							// centre.
							pt.set(aapHitPt[az][alt]);
							pt.sub(ptCentre);
							// Normalising makes this direction comparable in length to a single
							// normal before the ray is stretched below.
							pt.normalize();
						}
						else if (bUseRandomness == false) {
							/* Average the vectors from the four corners of the segment */
							pt.set(aaptNormal[az][alt]);
							// With no old hit, the ray aims at the segment centre, as in traceRay.
							pt.add(aaptNormal[iN][alt]);
							pt.add(aaptNormal[az][alt + 1]);
							pt.add(aaptNormal[iN][alt + 1]);
						}
						else {
							// Same jitter rule as traceRay.
							pt.set(
									pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
							);
						}

						// The ray reaches ten radii from the centre.
						pt.mult(fRadius * 10.0f);
						pt.add(ptCentre);
						// The ray runs from the centre to that far point.
						ray.set(ptCentre, pt);

						if (pGeometry != null) {
							// Only the moved geometry is intersected, which makes this path
							// cheaper than a full pass.
							pGeometry.intersect(ray);
						}
						else {
							// With no specific geometry, every scene child is tested.
							pModel.Scene.intersectChildren(ray);
						}
						// Sorting makes the first accepted hit the nearest one.
						ray.sortByDistance();
						// The hit count decides whether the loop below runs.
						iHitCount = ray.getHitCount();

						if (iHitCount > 0) {
							for (int h = 0; h < iHitCount; h++) {
								hit = ray.getHitResult(h);
								// The same 0.5 distance filter as the full passes.
								if (hit != null && hit.fDistance > 0.5f) {
									// An incremental hit counts as full shade, as in a single-ray
									// pass.
									fShade = 1.0f;
									child = hit.pHitGeometry;
									if (iColorMode == COLOR_Object) if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
									// Kept so the distance checks below can compare it with the
									// stored hit point.
									ptHit = hit.ptHitPos;
									break;
								}
							}
						}

						/* Did the intersected geometry need to be traced? */
						if (pGeometry != null) {
							// The moved geometry used to block this segment but no longer does, so
							// the whole scene is retraced: another building may now be visible, or
							// the sky.
							if (child == null && aapHitGeometry[az][alt] == pGeometry) {
								// traceRay has already written every array for this segment.
								traceRay(ray, az, alt);
								/* The previous method call did everything necessary */
								bUpdate = false;
							}
							// A hit on the changed geometry replaces another geometry's hit only when
							// it is nearer to the centre.
							else if (child != aapHitGeometry[az][alt] && (child == pGeometry || aapHitGeometry[az][alt] == pGeometry)) {
								// The moved geometry now blocks a segment owned by another
								// building or by nothing. It takes over only if nothing was stored
								// or its hit is nearer to the centre. For example, a new hit 900
								// away beats a stored hit 1200 away.
								bUpdate = (aapHitGeometry[az][alt] == null || ptHit.dist(ptCentre) < aapHitPt[az][alt].dist(ptCentre));
							}
							else if (aapHitGeometry[az][alt] == pGeometry) {
								// Its hit, moved farther away, may now lie behind another geometry, so
								// the segment is traced again against the whole scene.
								if (ptHit.dist(ptCentre) > aapHitPt[az][alt].dist(ptCentre)) traceRay(ray, az, alt);
								else bUpdate = true;
							}


						}
						else if (bUpdate == false) {

							if (ptHit == null) {
								if (aapHitPt[az][alt] != null)
									bUpdate = true;
							}
							else {

								if (ptHit != null && (aapHitPt[az][alt] == null || (aapHitPt[az][alt].dist(ptHit) > 100))) {
									bUpdate = true;
								}

							}
						}

						// Segments that need no change keep their previous values.
						if (bUpdate) {
							// Writes the incremental result for this segment.
							aafShading[az][alt] = fShade;
							aaiColor[az][alt] = getSegmentColor(iColor, az, alt);
							aapHitGeometry[az][alt] = child;
							// The hit point is stored so the next incremental pass can aim at it.
							aapHitPt[az][alt] = ptHit;
						}

					} /* For every segment altitude */

				} /* For every segment azimuth */

			}
			else {
				// Also taken when the dome itself moved, or when fast update is off. It runs a
				// single-ray full pass.
				calculateShading(false);
			}
			// Both branches end here.
			return;

		}

		/**
		 * Full recalculation of all 72 × 18 segments against the whole scene. With multiple rays,
		 * the shading is the fraction of rays that hit something, which gives soft edges on partly
		 * blocked segments.
		 */
		public void calculateShading(boolean bUseMultipleRays) {
			PVector pt, ptHit;
			float fShade;
			lib3D.HitTestRay3D ray;
			lib3D.HitTestResult3D hit;
			int az, alt, iN, iHitCount, i, iColor = color(32);
			// 1 ray for the quick path. Otherwise the field's count: 5 interactively, 24 on the
			// worker thread.
			int iRaysThisSegment = (bUseMultipleRays) ? iDetailedRaysPerSegment : 1;


			// One direction vector and one ray object are reused for every segment.
			pt = new PVector();
			ray = pModel.new HitTestRay3D();

			// The flag is cleared before the work starts, so a request made during the calculation
			// is not lost.
			setUpdateRequired(false);	/* Calculation started */

			// The worker thread runs this same method, so it stops the thread only when called
			// from somewhere else.
			if (bThreadRunning && pCalculationThread != Thread.currentThread())
				stopThread();

			// Fixed seeding keeps multi-ray results stable across recalculations.
			if (bUseMultipleRays || bUseRandomness)
				randomSeed(0x12345678L);

			// Every azimuth column is recalculated.
			for (az = 0; az < ANGLES_Azimuth; az++) {

				// Bands 0 to 17, because each band also reads row alt + 1.
				for (alt = 0; alt < 18; alt++) {

					// Counts the blocked rays of this segment.
					fShade = 0;
					// Object mode restarts from grey for each segment.
					if (iColorMode == COLOR_Object) iColor = color(32);

					/* Assume that no hit will be recorded */
					aapHitGeometry[az][alt] = null;
					// ptHit stays null until the first blocked ray of this segment, which alone
					// decides the stored geometry, point and colour.
					ptHit = null;

					// Column 71 wraps to 0.
					iN = (az < 71) ? az + 1 : 0; /* The next azimuth, or 0 if the current one is the last */

					// All rays of a segment are cast from the same centre.
					for (i = 0; i < iRaysThisSegment; i++) {
						// The first ray aims at the segment centre unless jitter is on. The
						// remaining rays are always jittered inside the segment.
						if (i == 0 && bUseRandomness == false) {
							/* Average the vectors from the four corners of the segment */
							pt.set(aaptNormal[az][alt]);
							pt.add(aaptNormal[iN][alt]);
							pt.add(aaptNormal[az][alt + 1]);
							pt.add(aaptNormal[iN][alt + 1]);
						}
						else {
							// Same jitter rule as traceRay: each component lies between two
							// opposite corners of the segment.
							pt.set(
									pModel.interpolate(aaptNormal[az][alt].x, aaptNormal[iN][alt + 1].x, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].y, aaptNormal[iN][alt + 1].y, 0.05f + random(0.9f)),
									pModel.interpolate(aaptNormal[az][alt].z, aaptNormal[iN][alt + 1].z, 0.05f + random(0.9f))
							);
						}

						// The ray reaches ten radii from the centre.
						pt.mult(fRadius * 10.0f);
						pt.add(ptCentre);
						ray.set(ptCentre, pt);

						// Every ray is tested against every scene child.
						pModel.Scene.intersectChildren(ray);
						ray.sortByDistance();
						iHitCount = ray.getHitCount();

						if (iHitCount > 0) {
							for (int k = 0; k < iHitCount; k++) {
								hit = ray.getHitResult(k);
								// The first hit farther than 0.5 counts as this ray's blocker.
								if (hit != null && hit.fDistance > 0.5f) {
									// Each ray adds at most 1, because the loop breaks right after
									// counting.
									fShade += 1.0f;
									// Later blocked rays add shade but do not replace the owner
									// recorded by the first one.
									if (ptHit == null) {
										aapHitGeometry[az][alt] = hit.pHitGeometry;
										if (iColorMode == COLOR_Object) if (hit.pHitGeometry != null) iColor = hit.pHitGeometry.getColor();
										ptHit = hit.ptHitPos;
									}
									break;
								}
							}
						}
					}

					// A segment whose rays all missed stores a null hit point. The ray and
					// obstruction overlays treat such segments as open sky.
					aapHitPt[az][alt] = ptHit;
					// For example, 2 of 5 rays blocked gives 0.4.
					aafShading[az][alt] = fShade / iRaysThisSegment;
					// The colour is built from the new shading and the first blocker's colour.
					aaiColor[az][alt] = getSegmentColor(iColor, az, alt);

				} /* For every segment altitude */

			} /* For every segment azimuth */

		}

		/**
		 * Outlines only the horizon ring, altitude row 0, for the picking highlight.
		 */
		@Override
		public void drawOutline() {
			PVector corner;
			int az;

			// One closed outline through all 72 horizon points.
			pCanvas.beginShape();
			for (az = 0; az < ANGLES_Azimuth; az++) {
				corner = aaptDome[az][0];
				pCanvas.vertex(corner.x, corner.y, corner.z);
			}

			// CLOSE joins the last horizon point back to the first.
			pCanvas.endShape(PApplet.CLOSE);
			return;
		}

		/* Methods used by display of the solar dome */
		private void chartCoordinates(float fAzimuthInXyPlane, float fAngleAboveXyPlane, PVector pt) {
			// Places a sun position for the sun-path overlays: on the flat diagram when that view
			// is active, otherwise on a sphere 1% larger than the dome, so the path lines are not
			// hidden inside the dome surface.
			if (bShowAsDiagram) {

				// This local fRadius shadows the field only inside this branch. getDiagramRadius
				// still reads the dome radius.
				float fAngle, fRadius;
				/* Rotate the azimuth by a quarter turn */
				fAngle = fAzimuthInXyPlane + HALF_PI;

				/* Determine a radius */
				fRadius = getDiagramRadius(DIAGRAM_Stereographic, fAngleAboveXyPlane);

				// The point sits 5 units above the flat diagram so the lines draw over the quads.
				pt.set(ptCentre.x + (fRadius * PApplet.cos(fAngle)), ptCentre.y + (fRadius * PApplet.sin(fAngle)), ptCentre.z + 5);
			}
			else {
				/* Create the elements necessary for this point */
				float x, y, z, sinA, cosA;

				// The azimuth is used through its sine and cosine.
				sinA = PApplet.sin(fAzimuthInXyPlane);
				cosA = PApplet.cos(fAzimuthInXyPlane);

				// The point is first placed in the x–z plane at the altitude angle, then turned
				// about the vertical axis by the azimuth below.
				PVector norm1 = new PVector(fRadius * 1.01f * PApplet.cos(fAngleAboveXyPlane), 0, fRadius * 1.01f * PApplet.sin(fAngleAboveXyPlane));

				// Because norm1.y is 0, this gives x = centre + r·cos(alt)·sin(az). At altitude 0
				// and azimuth π/2, the point lies 1.01 radii east of the centre.
				x = ptCentre.x + norm1.x * sinA - norm1.y * cosA;
				// At azimuth 0 the horizontal part lies entirely along +y.
				y = ptCentre.y + norm1.y * sinA + norm1.x * cosA;
				// The height depends only on the altitude.
				z = ptCentre.z + norm1.z;

				pt.x = x;
				pt.y = y;
				pt.z = z;
			}

		}

		/**
		 * Emits as a vertex the point where segment pt1–pt2 crosses the plane z = fGroundPlane.
		 * For example, z1 = −100 and z2 = 300 with a ground of 0 give t = 0.25. A segment with
		 * equal z values keeps t = 0 and emits pt1.
		 */
		private void intersectWithGroundPlane(PVector pt1, PVector pt2, float fGroundPlane) {
			// t stays 0 when the segment is horizontal.
			float t = 0;
			PVector pt = new PVector();

			// Guards against dividing by zero for a horizontal segment.
			if (pt2.z != pt1.z)
				t = (-pt1.z + fGroundPlane) / (pt2.z - pt1.z);

			// t is not clamped, so a plane outside the segment gives a point beyond its ends.
			pt.x = t * (pt2.x - pt1.x) + pt1.x;
			pt.y = t * (pt2.y - pt1.y) + pt1.y;
			pt.z = t * (pt2.z - pt1.z) + pt1.z;

			// Adds the vertex to the shape that the caller already has open.
			pCanvas.vertex(pt.x, pt.y, pt.z);
			return;
		}

		/**
		 * Draws one day's sun path from sunrise to sunset. It sets the shared sun-position object,
		 * which the overlay loops later change again, so the sun position is left at whatever was
		 * drawn last.
		 */
		private void drawDailySunPathLine(int iDayOfTheYear, boolean bForceStraight) {
			// Quarter-hour steps by default.
			float fStartTime = 0, fEndTime = 0, fDeltaTime = 0.25f;
			PVector pt = new PVector();

			/* Set the time and day to the new location */
			gui.SunPos.setDayOfTheYear(iDayOfTheYear, 12.0);

			// Time bounds from an eighth of an hour after sunrise to before sunset, snapped with a
			// 0.25-hour step. The exact sunrise and sunset points are added separately below.
			fStartTime = (float) gui.SunPos.snapTo(gui.SunPos.getSunriseTime() + 0.125, 0.25);
			fEndTime = (float) gui.SunPos.snapTo(gui.SunPos.getSunsetTime() - 0.125, 0.25);

			// Start times under 1.1 are taken as 0 and end times over 22.9 as a full day, so days
			// with near-continuous sun are drawn across the whole day.
			if (fStartTime < 1.1f) fStartTime = 0;
			if (fEndTime > 22.9f) fEndTime = libSolar.HOURS_PER_DAY;

			// In LINES mode consecutive vertex pairs become separate segments, which with 0.1-hour
			// steps draws the path as dashes instead of a continuous curve.
			if (bForceStraight) {
				pCanvas.beginShape(LINES);
				fDeltaTime = 0.1f;
			}
			else
				pCanvas.beginShape();

			/* Draw points for every valid hour of the day */
			gui.SunPos.setTime(gui.SunPos.getSunriseTime());
			// The first vertex sits at the exact sunrise position.
			chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
			pCanvas.vertex(pt.x, pt.y, pt.z);

			// Sample times run from the snapped start to the snapped end.
			for (float f = fStartTime; f <= fEndTime; f += fDeltaTime) {

				gui.SunPos.setTime(f);
				chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
				pCanvas.vertex(pt.x, pt.y, pt.z);

			}

			// The last vertex sits at the exact sunset position.
			gui.SunPos.setTime(gui.SunPos.getSunsetTime());
			chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);
			pCanvas.vertex(pt.x, pt.y, pt.z);

			// Closes the shape opened above.
			pCanvas.endShape();
		}

		/**
		 * Draws the path of one clock hour across the year, sampled every fifth day. Where the sun
		 * crosses the horizon, the line is cut at z = 0 so it does not run below ground.
		 */
		private void drawHourlySunPathLine(float fTime, boolean bForceStraight) {
			// ptPrev keeps the previous sample for the horizon crossings.
			PVector pt = new PVector(), ptPrev = new PVector();
			// Whether the current sample is above the horizon.
			boolean bSunUp = false;
			// The starting value of -1 keeps the first sample from adding a crossing point.
			int iPrevUp = -1;	/* -1 before the first day, then 1 if the sun was up on the previous day, else 0 */

			if (bForceStraight)
				pCanvas.beginShape(LINES);
			else
				pCanvas.beginShape();

			/* Draw a point for this hour on every fifth day of the year */
			for (int i = 0; i <= libSolar.DAYS_PER_YEAR; i += 5) {

				// The shared sun position moves to this day at the fixed hour.
				gui.SunPos.setDayOfTheYear(i, fTime);
				chartCoordinates((float) gui.SunPos.getSolarAzimuthInRadians(), (float) gui.SunPos.getSolarAltitudeInRadians(), pt);

				// The sun counts as up above about 0.01 rad of altitude.
				bSunUp = (gui.SunPos.getSolarAltitudeInRadians() > 0.01f);
				// Only samples with the sun up are emitted.
				if (bSunUp) {
					// Sun rising since the last sample: first emit the ground crossing between the
					// two points, then the current point.
					if (iPrevUp == 0) intersectWithGroundPlane(ptPrev, pt, 0);
					pCanvas.vertex(pt.x, pt.y, pt.z);
					iPrevUp = 1;
				}
				else {
					// Sun setting: emit the ground crossing, given with the below-horizon point
					// first, and nothing for the current point.
					if (iPrevUp == 1) intersectWithGroundPlane(pt, ptPrev, 0);
					iPrevUp = 0;
				}

				// The previous point is kept for the next crossing test.
				ptPrev.set(pt);
			}

			// Closes the shape opened above.
			pCanvas.endShape();
		}

		/**
		 * Returns the largest distance from the dome centre to the four lower corners of the
		 * scene's bounding box, or 100 × the absolute point size if that is larger. The overlays
		 * use it as the full ray length and the fully inflated obstruction radius.
		 */
		private float getDistanceToModelExtents() {
			float fDist, fMax;
			PVector pt = new PVector();
			lib3D.BoundingBox3D bbox;

			// The scene includes the dome, so its footprint extents count too.
			bbox = pModel.Scene.getBoundingBox();
			// Lower bound on the returned distance.
			fMax = pModel.getAbsolutePointSize() * 100.0f;

			// Only the four corners at ptMin.z are measured.
			pt.set(bbox.ptMin.x, bbox.ptMin.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMax.x, bbox.ptMin.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMax.x, bbox.ptMax.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			pt.set(bbox.ptMin.x, bbox.ptMax.y, bbox.ptMin.z);
			if ((fDist = ptCentre.dist(pt)) > fMax) fMax = fDist;

			// The largest corner distance, or the lower bound.
			return fMax;
		}

		/* Interpolation methods used to ease the changes in scale and translation */
		private float easingElastic(float t,	/* Time */
		                            float d,	/* Duration */
		                            float b,	/* Begin */
		                            float c) {	/* Change */

			// With duration 1, the oscillation period is 0.3. The value overshoots the target and
			// settles with a decay of 2^(−10t). For example, at t = 0.5 the result is b + 1.0156c.
			float s = d * 0.3f;

			// Start and end return the exact bounds, so the animation lands precisely.
			if (t == 0)
				return b;
			// t is turned into a fraction of the duration here.
			if ((t = t / d) == 1)
				return (b + c);

			// The c + b term is the target. The sine term is the decaying overshoot around it.
			return c * (float) Math.pow(2, -10 * t) * (float) Math.sin((t * d - s / 4) * TWO_PI / s) + c + b;

		}

		/**
		 * Smooth ease-out. At t = 0.5 of a duration of 1, the result is b + 0.707c.
		 */
		private float easingSine(float t,	/* Time */
		                         float d,	/* Duration */
		                         float b,	/* Begin */
		                         float c) {	/* Change */
			// A quarter sine wave from b to b + c.
			return c * (float) Math.sin(t / d * (Math.PI / 2)) + b;
		}

		// playAnimation - turns animation on and off
		public boolean playAnimation(boolean bOn) {
			// Turning on at the end, with a fraction above 0.99, rewinds to 0 so that play always
			// shows a full run.
			if (bOn) {
				// Fractions of 0.99 or below continue from where they are.
				if (fAnimationFraction > 0.99f)
					fAnimationFraction = 0;

				// drawOptions advances the fraction while this flag is set.
				bAnimating = true;
			}
			else {
				// Turning off stops the continuous loop, but keeps the current fraction.
				bAnimating = false;
				// Stops continuous drawing.
				gui.noLoop();
			}

			// Requests further frames of type 2, so the animation starts or the pause is shown.
			gui.redraw(2);
			// Keeps the play button in step whether the call came from the button, the setter or
			// elsewhere.
			gui.buttonPlay.setChecked(bAnimating);		/* Update the UI */
			return bAnimating;
		}

		/**
		 * Draws the optional overlays: sun path, rays and obstruction
		 */
		public void drawOptions()
		{						
			// Sun-path overlay: two heavy day paths, six dashed day paths between them, and one
			// hourly line for every clock hour between the earliest sunrise and the latest sunset
			// of days 172 and 355.
			if(bShowSunPath == true)
			{
				// The overlay style is pushed and popped, so the dome's own style is not affected.
				pCanvas.pushStyle();
				// Radiation mode uses a different stroke colour for the sun paths.
				if(iColorMode == COLOR_Radiation) { pCanvas.stroke(0xff000001); }
				else { pCanvas.stroke(0xff0000ff); }												
				pCanvas.noFill();
				pCanvas.strokeWeight(2.0f);				
				// Days 172 and 354 are drawn solid, at a stroke weight of 2.
				drawDailySunPathLine(172,false);
				drawDailySunPathLine(354,false);
				pCanvas.strokeWeight(1.0f);				
				// Dashed paths for days 324, 294, 264, 234, 204 and 174, stepping down by 30 while
				// the day stays above 172.
				for(int i=324;i>172;i-=30)
				{
					drawDailySunPathLine(i,true);
				}
										
				// hours of sunrise and sunset
				int iSunrise = 12;
				// Both bounds start at noon and are widened below.
				int iSunset = 12;
				// The hour range is taken from the extremes of days 172 and 355.
				gui.SunPos.setDayOfTheYear(172, 12.0);
				// For example, a sunrise at 6.7 gives hour 6.
				if(Math.floor(gui.SunPos.getSunriseTime()) < iSunrise)
				{
					iSunrise = (int)Math.floor(gui.SunPos.getSunriseTime());
				}
				if(Math.ceil(gui.SunPos.getSunsetTime()) > iSunset)
				{
					iSunset = (int)Math.ceil(gui.SunPos.getSunsetTime());
				}
				// The second day's sunrise and sunset can widen the range further.
				gui.SunPos.setDayOfTheYear(355, 12.0);
				if(Math.floor(gui.SunPos.getSunriseTime()) < iSunrise)
				{
					iSunrise = (int)Math.floor(gui.SunPos.getSunriseTime());
				}
				if(Math.ceil(gui.SunPos.getSunsetTime()) > iSunset)
				{
					iSunset = (int)Math.ceil(gui.SunPos.getSunsetTime());
				}				
				// The last hour drawn is iSunset − 1. With bounds 6 and 18, that is hours 6 to 17.
				for(int i=iSunrise;i<iSunset;i++)
				{
					// The noon line is drawn solid and every other hour dashed.
					drawHourlySunPathLine(i, (i != 12));
				}

				pCanvas.popStyle();
			}
			
			
			// RAYS ------------------------------------------------------------------
			if(bShowRays == true)
			{
				// Ray overlay: from the centre to each recorded hit, as arrows or as points. While
				// animating, each ray is cut to a growing length. With show-all-rays, rays through
				// open sky are drawn too.
				PVector ptRay = new PVector();
				PVector ptHit = null;
				float fModelSize = 0.0f;
				// The grow-in progress is the product of the play-animation fraction and the
				// ray-spray fraction.
				float fAnimatedExtents = fAnimationFraction * fRaySprayFraction;
				
				// The full ray length is the distance to the far corners of the model.
				fModelSize = getDistanceToModelExtents();
				// For example, a 10000 extent at fractions 0.5 and 0.6 gives rays up to 3000 long.
				fModelSize *= fAnimatedExtents;
				pCanvas.pushStyle();
								
				pCanvas.stroke(0xff0000ff);;
				
				// Seeding here makes the jittered open-sky rays keep the same directions from
				// frame to frame.
				if(bUseRandomness == true)
				{
					// Same seed value as the shading calculations.
					randomSeed(0x12345678);
				}

				// LINE RAYS
				if(bShowRaysAsParticles == false)
				{
					// Arrow mode draws thin lines with arrowheads sized from the model's relative
					// point size.
					pCanvas.strokeWeight(1.0f);
					// Arrowhead size is half the relative point size.
					float fLength = pModel.getRelativePointSize() / 2;

					// special case for animation!
					if(fAnimatedExtents < 1.0f)
					{
						// During growth, every recorded hit is drawn, cut to the current length.
						for(int i=0;i<ANGLES_Azimuth;i++)
						{
							// Column 71 wraps to 0.
							int iLong = ((i < 71)?(i+1):(0));
							// Bands 0 to 17 only.
							for(int j=0;j<18;j++)
							{
								// A non-null hit point marks a blocked segment.
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == COLOR_Object) { pCanvas.stroke(aaiColor[i][j]); }

									// A hit closer than the current length is drawn in full.
									if(ptCentre.dist(ptHit) < fModelSize)
									{
										pModel.drawArrow3D(ptCentre, ptHit, fLength);
									}
									else
									{
										// Otherwise the ray keeps its direction and is cut to the
										// current length.
										ptRay.set((ptHit.x - ptCentre.x), (ptHit.y - ptCentre.y), (ptHit.z - ptCentre.z));
										ptRay.normalize();
										ptRay.mult(fModelSize);
										ptRay.add(ptCentre);
										pModel.drawArrow3D(ptCentre, ptRay, fLength);
									}

								} // END intersection present in hit collection
								else if(bShowAllRays == true)
								{
									if(iColorMode == COLOR_Object) { pCanvas.stroke(0xff0000ff); }

									// An open-sky segment is drawn along its centre direction, the
									// corner average divided by 4, or along a jittered direction.
									if(bUseRandomness == false)
									{
										// The four corner normals are added up.
										ptRay.set(aaptNormal[i][j]);
										ptRay.add(aaptNormal[iLong][j]);
										ptRay.add(aaptNormal[i][j+1]);
										ptRay.add(aaptNormal[iLong][j+1]);																

										// Dividing by 4 makes this an average, unlike the shading
										// passes, because here the vector is scaled to an exact
										// length.
										ptRay.mult(0.25f);
									}
									else
									{
										// Same jitter rule as the shading passes.
										ptRay.set(pModel.interpolate(aaptNormal[i][j].x, aaptNormal[iLong][j+1].x, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].y, aaptNormal[iLong][j+1].y, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].z, aaptNormal[iLong][j+1].z, (0.05f + random(0.9f)))); 
									}

									// Open-sky rays get the current grown length.
									ptRay.mult(fModelSize);
									ptRay.add(ptCentre);
									pModel.drawArrow3D(ptCentre, ptRay, fLength);
								}

							} // END columns of mesh
						} // END rows of mesh
					}
					else // not animating - standard routine
					{
						// normal latitudinal lines 
						for(int i=0;i<ANGLES_Azimuth;i++)
						{
							// Fully grown: only blocked segments are drawn, from the centre to
							// their hit points, and open-sky rays are not shown.
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == COLOR_Object) { pCanvas.stroke(aaiColor[i][j]); }
	
									// In object mode the stroke follows the segment colour.
									pModel.drawArrow3D(ptCentre, ptHit, fLength);
								}
							}
						}
					}

				}				
				else // draw as particles
				{
					
					// Particle mode draws a 4-pixel point at each ray end instead of an arrow.
					pCanvas.strokeWeight(4.0f);
					// All particles go into one POINTS shape.
					pCanvas.beginShape(POINTS);
					
					// special case for animation!
					if(fAnimatedExtents < 1.0f)
					{
						for(int i=0;i<ANGLES_Azimuth;i++)
						{
							int iLong = ((i < 71)?(i+1):(0));
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == COLOR_Object) { pCanvas.stroke(aaiColor[i][j]); }

									// Hits within the current length appear at their true point;
									// farther hits are pulled in along the same direction.
									if(ptCentre.dist(ptHit) < fModelSize)
									{
										pCanvas.vertex(ptHit.x, ptHit.y, ptHit.z);
									}
									else
									{
										ptRay.set((ptHit.x - ptCentre.x), (ptHit.y - ptCentre.y), (ptHit.z - ptCentre.z));
										ptRay.normalize();
										ptRay.mult(fModelSize);
										ptRay.add(ptCentre);

										pCanvas.vertex(ptRay.x, ptRay.y, ptRay.z);
									}
								} // END intersection present in hit collection
								else if(bShowAllRays == true)
								{										
									if(iColorMode == COLOR_Object) { pCanvas.stroke(0xff0000ff); }

									if(bUseRandomness == false)
									{
										ptRay.set(aaptNormal[i][j]);
										ptRay.add(aaptNormal[iLong][j]);
										ptRay.add(aaptNormal[i][j+1]);
										ptRay.add(aaptNormal[iLong][j+1]);										

										ptRay.mult(0.25f);
									}
									else
									{
										ptRay.set(pModel.interpolate(aaptNormal[i][j].x, aaptNormal[iLong][j+1].x, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].y, aaptNormal[iLong][j+1].y, (0.05f + random(0.9f))), pModel.interpolate(aaptNormal[i][j].z, aaptNormal[iLong][j+1].z, (0.05f + random(0.9f))));
									}

									ptRay.mult(fModelSize);
									ptRay.add(ptCentre);

									pCanvas.vertex(ptRay.x, ptRay.y, ptRay.z);

								}									
							} // END columns of mesh
						} // END rows of mesh
					}
					else // not animating - standard routine
					{
						// normal latitudinal lines 
						for(int i=0;i<ANGLES_Azimuth;i++)
						{
							for(int j=0;j<18;j++)
							{
								if((ptHit = aapHitPt[i][j]) != null)
								{
									if(iColorMode == COLOR_Object) { pCanvas.stroke(aaiColor[i][j]); }
									pCanvas.vertex(ptHit.x, ptHit.y, ptHit.z);
								}
							}
						}
					}
					
					// Ends the POINTS shape.
					pCanvas.endShape();
				}
				
				// end stuff
				pCanvas.popStyle();
				
				// animation update
				if(fRaySprayFraction < 1.0f)
				{
					// 0.05 per frame, so the spray grows to full length in 20 frames, requesting a
					// frame of type 2 each time.
					fRaySprayFraction += 0.05f;
					gui.redraw(2);
				}
			}
			
			//  OBSTRUCTION -----------------------------------------------------------
			if(bShowObstruction == true)
			{
				// Obstruction overlay: the dome inflates towards the model extents, and each
				// segment's quad stops at its hit distance if that is nearer. Side walls are added
				// where neighbouring segments stop at different distances, so the blocked sky
				// shows as a stepped 3D shell.
				PVector ptSide1 = new PVector();
				PVector ptSide2 = new PVector();
				PVector ptSide3 = new PVector();
				PVector ptSide4 = new PVector();
				PVector ptHit = new PVector();
				
				// The eased radius that unblocked segments reach in this frame.
				float fObstructedRadius = 0.0f;
				
				// Fill opacity falls as the global transparency rises. A transparency of 32 gives
				// 160 × (1 − 32/255) = 139.
				int iOpacity = (int)(160 * (1.0f - (pModel.DefaultSettings.getGlobalTransparency() / 255.0f)));
				pCanvas.pushStyle();
				
				pCanvas.stroke(0xff8888cc);
				pCanvas.strokeWeight(1.0f);
				pCanvas.beginShape(QUADS);
				
				// update animation
				if(fObstructionFraction < 1.0f)
				{
					// Steps of 0.05 with bouncy animation (20 frames) or 0.01 with sine easing
					// (100 frames).
					fObstructionFraction += (bBouncyAnimation)?(0.05f):(0.01f);
				}
				else
				{
					// Values past the end are held at exactly 1.
					fObstructionFraction = 1.0f;
				}			
				
				// largest distance from the centre to the lower corners of the scene bounding box
				float fIntersectDist = pModel.getAbsolutePointSize() * 100.0f;
				// Same corner search as getDistanceToModelExtents, done inline.
				lib3D.BoundingBox3D BBox = pModel.Scene.getBoundingBox();
				ptSide1.set(BBox.ptMin.x, BBox.ptMin.y, BBox.ptMin.z);
				float fDist;
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMax.x, BBox.ptMin.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMax.x, BBox.ptMax.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}
				ptSide1.set(BBox.ptMin.x, BBox.ptMax.y, BBox.ptMin.z);
				if((fDist = ptCentre.dist(ptSide1)) > fIntersectDist)
				{
					fIntersectDist = fDist;
				}								
				// The play-animation fraction scales the full inflation distance.
				fIntersectDist *= fAnimationFraction;
				
				// ease radius
				if(bBouncyAnimation)
				{
					// Eases from the dome radius towards radius + distance, overshooting before it
					// settles.
					fObstructedRadius = easingElastic(fObstructionFraction, 1.0f, fRadius, fIntersectDist);
				}
				else
				{
					// Sine easing rises smoothly without overshoot.
					fObstructedRadius = easingSine(fObstructionFraction, 1.0f, fRadius, fIntersectDist);
				}
				
				// All segment quads and side walls go into this QUADS shape.
				pCanvas.beginShape(QUADS);
				for(int i=0;i<ANGLES_Azimuth;i++)
				{
					// next longitude - wrap back round to start
					int iLong = ((i < 71)?(i+1):(0));										 
					
					// latitudes
					for(int j=0;j<18;j++)
					{					
						// Set when a hit lies inside the current radius.
						boolean bObstructed = false;

						// set to default radius
						float fRadius1 = fObstructedRadius;	// this quad
						// Starts at the inflated radius and becomes the neighbour's hit distance
						// if that neighbour is blocked nearer.
						float fRadius2 = fObstructedRadius;	// horizontal neighbour
						// Same rule for the neighbour one band up.
						float fRadius4 = fObstructedRadius;	// vertical neighbour
						
						// hit dist
						if((ptHit = aapHitPt[i][j]) != null)
						{
							// Blocked segments are filled with their own colour at the computed
							// opacity.
							pCanvas.fill(pModel.getTransparentColor(aaiColor[i][j], iOpacity));
							
							// The quad is pulled in to the hit distance only when the hit lies
							// inside the current inflated radius.
							if((fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
							{
								fRadius1 = fDist;
								bObstructed = true;
							}
						}												
						else
						{
							// Open-sky segments use a fixed translucent fill.
							pCanvas.fill(0x44ccccff);
						}


						// The segment's four corners are placed at fRadius1 along the corner
						// normals.
						ptSide1.set(aaptNormal[i][j]);
						ptSide1.mult(fRadius1);
						ptSide1.add(ptCentre);

						ptSide2.set(aaptNormal[iLong][j]);
						ptSide2.mult(fRadius1);
						ptSide2.add(ptCentre);

						ptSide3.set(aaptNormal[iLong][j+1]);
						ptSide3.mult(fRadius1);
						ptSide3.add(ptCentre);

						ptSide4.set(aaptNormal[i][j+1]);
						ptSide4.mult(fRadius1);
						ptSide4.add(ptCentre);

						// A segment stopped by an obstruction emits no face of its own. Only its
						// side walls below can appear.
						if(bObstructed == false)
						{
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);
							pCanvas.vertex(ptSide2.x, ptSide2.y, ptSide2.z);
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z);
							pCanvas.vertex(ptSide4.x, ptSide4.y, ptSide4.z);
						}


						// special cases for intersections onto surfaces away from radius lines

						// horizontal edge check
						if((ptHit = aapHitPt[iLong][j]) != null && (fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
						{									
							// A blocked neighbour's colour is used as the fill for the wall
							// towards it. Otherwise the wall keeps the fill that is already set.
							pCanvas.fill(pModel.getTransparentColor(aaiColor[iLong][j], iOpacity));
							// The neighbour's hit distance becomes the wall's far radius.
							fRadius2 = fDist;
						}

						// only draw the side wall if the neighbouring radius differs
						if(!lib3D.veryClose(fRadius1, fRadius2, 10.0f))
						{
							// corner points
							pCanvas.vertex(ptSide2.x, ptSide2.y, ptSide2.z);

							// point within side 2
							ptSide1.set(aaptNormal[iLong][j]);
							// The wall runs along the shared edge between the two segments, from
							// this segment's radius to the neighbour's.
							ptSide1.mult(fRadius2);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// Just next to side 3								
							ptSide1.set(aaptNormal[iLong][j+1]);
							ptSide1.mult(fRadius2);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);
								
							// The fourth vertex is this segment's own corner, which closes the
							// wall quad.
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z); 
						}
							
							
						// vertical edge check																					
						if((ptHit = aapHitPt[i][j+1]) != null && (fDist = ptCentre.dist(ptHit)) < fObstructedRadius)
						{									
							// Same neighbour test for the band above.
							pCanvas.fill(pModel.getTransparentColor(aaiColor[i][j+1], iOpacity));
							fRadius4 = fDist;
						}


						// only draw the side wall if the neighbouring radius differs
						if(!lib3D.veryClose(fRadius1, fRadius4, 10.0f))
						{
							// corner points
							pCanvas.vertex(ptSide3.x, ptSide3.y, ptSide3.z);

							// point within side 3								
							ptSide1.set(aaptNormal[iLong][j+1]);
							ptSide1.mult(fRadius4);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// Just next to side 4								
							ptSide1.set(aaptNormal[i][j+1]);
							ptSide1.mult(fRadius4);
							ptSide1.add(ptCentre);
							pCanvas.vertex(ptSide1.x, ptSide1.y, ptSide1.z);

							// corner point 2
							pCanvas.vertex(ptSide4.x, ptSide4.y, ptSide4.z);
						}
					
					} // END rows of mesh
				} // END columns of mesh
								
				// Closes the QUADS shape before the style is restored.
				pCanvas.endShape();
				pCanvas.popStyle();
				
												
				// camera zoom - ease towards 0.6
				if(fObstructionFraction < 1.0f)
				{
					// The camera closes 1/5 (bouncy) or 1/10 of the remaining gap to zoom 0.6 each
					// frame. For example, from 1.0 the bouncy step gives 0.92.
					float fAnimDivider = (bBouncyAnimation)?(5.0f):(10.0f);
					// Remaining distance to the 0.6 target.
					float fTotalZoom = 0.6f - pModel.View.getZoomFactor();
					// Moves the zoom one step of that distance.
					pModel.View.setZoomFactor(pModel.View.getZoomFactor() + (fTotalZoom / fAnimDivider));
					gui.redraw(2);
				}
			}
			
						
			// check - stop animating?
			if(bAnimating == true)
			{
				// Play advances 0.005 per frame, so a run from 0 to 1 takes 200 frames. The slider
				// shows the fraction × 100.
				if(fAnimationFraction < 1.0f)
				{
					// Advances one frame step.
					fAnimationFraction += 0.005f;
					// The slider shows the fraction as a percentage.
					gui.sliderAnimation.setValue(fAnimationFraction * 100.0f);
					
					if(!gui.buttonPlay.isChecked())
					{
						gui.buttonPlay.setChecked(true);
					}
					gui.redraw(2);
				}
				else
				{	
					// reset play button
					gui.buttonPlay.setChecked(false);
					// At the end, the slider is pinned to 100 and animation stops without calling
					// noLoop.
					gui.sliderAnimation.setValue(100.0f);
					// Clears the flag directly, without going through playAnimation.
					bAnimating = false;
				}
			}
			
			
					
		}
			
		
		/**
		 * Draws a solid mesh dome using the array of values representing the sky hemisphere with obstructions
		 */
		@Override
		public void drawDraftOutline()
		{
			// Alpha multiplier for shading in the draft mesh, raised to 160 in radiation mode
			// below.
			int iColour = 96;
			// All quads are tinted from the draft-outline colour, with alpha = shading ×
			// multiplier. For example, shading 0.5 gives 48.
			int iPlaneColour = pModel.DefaultSettings.getDraftOutlineColor();
			PVector ptPos = new PVector();
			PVector ptNormal;
			
			pCanvas.pushStyle();
			
			// set theme colours
			int iAlpha = (int)pCanvas.alpha(iPlaneColour);
			// Edge lines at a third of the draft colour's alpha on the dome. The flat diagram has
			// no edge lines.
			if(bShowAsDiagram == false)
			{
				// Edges at a third of the draft colour's alpha.
				pCanvas.stroke(pModel.getTransparentColor(iPlaneColour, (iAlpha / 3)));
			}
			else // no edge lines
			{
				// The flat diagram draws no edges.
				pCanvas.noStroke();						
			}
			
			// Radiation mode gets a stronger shading alpha.
			if(iColorMode == COLOR_Radiation) { iColour = 160; }
			
			// draw as a series of quads
			for(int i=0;i<ANGLES_Azimuth;i++)
			{
				// One QUADS shape per azimuth column.
				pCanvas.beginShape(QUADS);
				
				// next longitude - wrap back round to start
				int iLong = ((i < 71)?(i+1):(0));										 
				
				// latitudes
				for(int j=0;j<18;j++)
				{
					// if flat diagram, then only draw the more strongly shaded quads - the others will represent zero sun coming through
					if((bShowAsDiagram == false) || (aafShading[i][j] > (1.0f / 10000.0f)))
					{
						// every vertex of the quad gets the same shading
						int iShading = pModel.getTransparentColor(iPlaneColour, (int)(aafShading[i][j] * iColour));

						// Corners are visited in the order (az, alt), (next, alt), (next, alt +
						// 1), (az, alt + 1), which goes round the quad.
						ptPos = aaptDome[i][j];
						ptNormal = aaptNormal[i][j];

						// The fill is repeated for each vertex because Processing takes the
						// current fill per vertex.
						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[iLong][j];
						ptNormal = aaptNormal[iLong][j];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[iLong][j+1];
						ptNormal = aaptNormal[iLong][j+1];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);

						ptPos = aaptDome[i][j+1];
						ptNormal = aaptNormal[i][j+1];

						pCanvas.fill(iShading);
						pCanvas.normal(ptNormal.x, ptNormal.y, ptNormal.z);
						pCanvas.vertex(ptPos.x, ptPos.y, ptPos.z);
					}																											
				}	

				// Ends this column's shape.
				pCanvas.endShape();
			}
			
			// optional line markers
			if(bShowAsDiagram == true)
			{
				// The diagram grid lines are added on top of the mesh.
				drawDiagramLines();		
			}

			// Restores the style pushed at the start.
			pCanvas.popStyle();
		}

		/**
		 * Draws the centre marker and all 18 × 72 segment quads in their computed colours. It also
		 * records the centre's screen position, which isMouseOver and therefore picking rely on.
		 */
		public void drawSurface() {
			
			// In diagram mode this +z normal is used for every vertex, because the diagram is
			// flat.
			PVector vecNormal = new PVector( 0, 0, 1 );
			
			pCanvas.pushStyle();

			pCanvas.fill( 0xffFF0000 );
			pCanvas.noStroke();
			// The screen position is taken from the current transform, so it must be read during
			// the draw.
			iScreenX = (int)pCanvas.screenX( ptCentre.x, ptCentre.y, ptCentre.z );
			iScreenY = (int)pCanvas.screenY( ptCentre.x, ptCentre.y, ptCentre.z );
			// The centre marker is sized by the model's relative point size.
			pModel.drawSphere3D( ptCentre, pModel.getRelativePointSize() );
			
			
			// 18 elevation rings, 72 azimuth steps
			for ( int iRing = 0; iRing < 18; iRing ++ ) {
				
				// One QUADS shape per altitude ring.
				pCanvas.beginShape( QUADS );
				
				// All 72 columns of the ring.
				for ( int iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth ++ ) {
					
					// Column 71 wraps to 0.
					int iAzimuthNext = ( iAzimuth < 71 ? iAzimuth + 1 : 0 );
					
					// Visualization / diagram 
					
					// - display as solid mass or outline?
					if ( !bShowAsDiagram || iColorMode == COLOR_Radiation || aafShading[iAzimuth][iRing] > 0.0001f ) {

						// The precomputed segment colour fills every vertex of the quad.
						int iColour = aaiColor[iAzimuth][iRing];
						
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuth][iRing];
						// Corner order matches drawDraftOutline.
						PVector ptDome1 = aaptDome[iAzimuth][iRing];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome1.x, ptDome1.y, ptDome1.z );
							
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuthNext][iRing];
						PVector ptDome2 = aaptDome[iAzimuthNext][iRing];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome2.x, ptDome2.y, ptDome2.z );
							
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuthNext][iRing+1];
						PVector ptDome3 = aaptDome[iAzimuthNext][iRing+1];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome3.x, ptDome3.y, ptDome3.z );
	
						if ( !bShowAsDiagram )
							vecNormal = aaptNormal[iAzimuth][iRing+1];
						PVector ptDome4 = aaptDome[iAzimuth][iRing+1];
						pCanvas.fill( iColour );
						pCanvas.normal( vecNormal.x, vecNormal.y, vecNormal.z );
						pCanvas.vertex( ptDome4.x, ptDome4.y, ptDome4.z );
						
					}
					
				}
				
				// Ends this ring's shape.
				pCanvas.endShape();
				
			}
			
			// The grid lines are skipped when draft outlines are shown, because drawDraftOutline
			// already adds them in diagram mode.
			if ( bShowAsDiagram  && !pModel.DefaultSettings.getShowDraftOutline() )
				drawDiagramLines();
			
			// Restores the style pushed at the start.
			pCanvas.popStyle();
							
		}

		/**
		 * Overlays the flat-diagram grid: a cross through the centre, every other altitude ring,
		 * and short horizon ticks, every third one longer.
		 */
		public void drawDiagramLines() {
			
			// The axis lines reach 10% beyond the radius.
			float fOffset = fRadius * 1.1f;
			
			pCanvas.noFill();
			pCanvas.stroke( pModel.DefaultSettings.getDraftOutlineColor() );
			pCanvas.strokeWeight( 1.0f );

			// The cross is drawn as two separate segments.
			pCanvas.beginShape( LINES );

			// East–west axis.
			pCanvas.vertex( ptCentre.x - fOffset, ptCentre.y, ptCentre.z );
			pCanvas.vertex( ptCentre.x + fOffset, ptCentre.y, ptCentre.z );
			
			pCanvas.vertex( ptCentre.x, ptCentre.y - fOffset, ptCentre.z );
			pCanvas.vertex( ptCentre.x, ptCentre.y + fOffset, ptCentre.z );

			pCanvas.endShape();
			
			// Rings at rows 0, 2, …, 18 give ten rings, 10 degrees apart. Row 18 collapses to the
			// centre in the stereographic layout.
			for ( int iRing = 0; iRing < ANGLES_Altitude; iRing += 2 ) {

				// One closed polyline per ring.
				pCanvas.beginShape();
				
				// Every other column, so each ring uses 36 points.
				for ( int iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth += 2 ) {
					
					PVector ptDome = aaptDome[iAzimuth][iRing];
					pCanvas.vertex( ptDome.x, ptDome.y, ptDome.z );
									
				}
				
				// CLOSE joins each ring back to its first point.
				pCanvas.endShape( CLOSE );

			}
			
			// The ticks use a heavier stroke.
			pCanvas.strokeWeight( 2.0f );
			pCanvas.beginShape( LINES );

			// A tick for every 5-degree column.
			for ( int iAzimuth = 0; iAzimuth < ANGLES_Azimuth; iAzimuth ++ ) {
				
				// Each tick starts on the horizon ring.
				PVector ptDome = aaptDome[iAzimuth][0];
				pCanvas.vertex( ptDome.x, ptDome.y, ptDome.z );
								
				// Every third column (15 degrees) reaches row 2; the others reach row 1.
				PVector ptDomeAlt;
				// Columns divisible by 3 get the longer tick.
				if ( iAzimuth % 3 == 0 )
					ptDomeAlt = aaptDome[iAzimuth][2];
				else
					ptDomeAlt = aaptDome[iAzimuth][1];
				// The end of the tick.
				pCanvas.vertex( ptDomeAlt.x, ptDomeAlt.y, ptDomeAlt.z );

			}
				
			pCanvas.endShape();

		}
	}	// end of ajmSolarDome class
	

	/**
	 * Owns the model, the dome, the sun-position helper and every widget. Its constructor fixes
	 * the creation order: model, selection, buildings, dome, widgets, then state sync.
	 */
	class myGui extends libGui {
	
		// libraries
		public lib3D Model = null;
		/**
		 * Registers itself with the model when constructed, which is how its handleEndDraw runs
		 * after each model draw.
		 */
		public BaseElementSelection SelectionManager = null;
		/**
		 * Added to the scene after the four buildings.
		 */
		public ajmSolarDome SolarDome = null;
		/**
		 * Its time and day are changed by the sun-path drawing on every frame that shows the
		 * overlay.
		 */
		public libSolar SunPos = null;
		
		// GUI objects - Buttons
		public GButton buttonDisplay = null;
		public GButton buttonOptions = null;
		public GButton buttonShading = null;
		public GButton buttonSelect = null;
		public GButton buttonView = null;
		
		public GButton buttonHelp = null;	
		
		public GButton buttonShowRays = null;	
		public GButton buttonObstruction = null;	
		public GButton buttonDiagram = null;	
		
		public GButton buttonSunPath = null;	
		public GButton buttonPlay = null;	
		
		// GUI objects - Sliders
		public GSlider sliderAnimation = null;
		public GSlider sliderRadius = null;

		// GUI objects - Menus
		public GMenu menuOptions = null;
		/**
		 * Index of the first toggle item. updateInterfaceItems ticks the five toggles at offsets 0
		 * to 4 from it, so they must stay consecutive.
		 */
		public int iMenuItemOptionsCalc = -1;
		/**
		 * Index of the radius item, whose tick mirrors the radius slider's visibility.
		 */
		public int iMenuItemOptionsCmds = -1;
		
		public GMenu menuShading = null;
		public GMenu menuSelect = null;
		public GMenu menuView = null;

		// GUI objects - Panels
		public GSimplePanel panelDisplay = null;
		public GButton toggleDepth = null;
		public GButton toggleOpacity = null;
		public GButton toggleLights = null;
		public GButtonSlider sliderDirect = null;
		public GButtonSlider sliderAmbient = null;
		public GButtonSlider sliderGlobalTransparency = null;
		public GButton toggleSilhouette = null;
		public GButtonSlider sliderSilhouetteWeight = null;
		public GButtonSlider sliderStrokeWeight = null;
		public GButton toggleDrafting = null;
		public GButton toggleDraftOverlay = null;
		public GButtonSlider sliderDraftExtensions = null;
		public GButtonSlider sliderDraftOpacity = null;
		public GButton toggleSketch = null;
		public GButtonSlider sliderSegments = null;
		public GButtonSlider sliderJitter = null;
		public GButton toggleGndGrid = null;
		public GButtonSlider sliderGndGrid = null;

		public GSimplePanel panelHelp = null;
		public GLabel labelHelpMain = null;
		public GLabel labelHelpKeybd = null;
		public GLabel labelHelpMouse = null;
		public GImage imageHelpMouse = null;
	
		// GUI housekeeping
		public int iEdgeOffset = 5;
		/**
		 * Guards updateInterfaceItems against running before the widgets exist.
		 */
		private boolean bInterfaceItemsCreated = false;
		
		
		// constructor
		public myGui ( PApplet modApplet, PGraphics modCanvas ) {
			// call parent constructor
			super ( modApplet, modCanvas, new MyEventHandler() );
			
			// initialise 3D library
			Model = new lib3D ( modApplet, modApplet.g );
			// set initial view configuration
			Model.View.initialise( lib3D.View3D.PROJ_Perspective, 0.25f, 0.75f, 0.85f );
			
			// initialise sub-modules
			SelectionManager = new BaseElementSelection ( Model );
			// An outer-class method, called here on the model just created.
			GenerateModelGeometry ( Model );

			// initialise solar dome
			SunPos = new libSolar( modApplet, -29.0, 116.0, 8.0 );
			// The dome starts at the origin with radius 2000, the same radius the reset command
			// and the radius slider's start value use.
			SolarDome = new ajmSolarDome( Model, 0, 0, 0, 2000 );
			// Added after the four buildings, which ResetModelGeometry and the colour menu address
			// as children 0 to 3.
			Model.Scene.addChild( SolarDome );
			
			// populate GUI with graphical elements
			createInterfaceItems();
			// refresh View module menu
			updateViewItems ( Model.View.getProjection() );
			// refresh all menus etc
			updateInterfaceItems();

		}
		

	/**
	 * Creates every widget and records their positions. Menu item indices created here are the
	 * numbers that handleWidgetEvent and handleKeyEvent switch on.
	 */
	public void createInterfaceItems()
	{
		// Icons come from built-in glyphs under OpenGL and from image files otherwise.
		GStateImage tickImage, checkImage, optionsImage, shadeImage, objectImage, solarImage, selectObjImage, selectAllImage;
		GStateImage perspImage, orthoImage, planImage, frontImage, rightImage, rearImage, leftImage, lookDownImage, fitImage, settingsImage, playImage;
		// Running x and y positions for the widget layout.
		int rowX, indentX;
		int rowY;

		// load icons - they're the same for both versions, but from different sources
		if(iCanvasType >= CANVAS_OPENGL)
		{
			// Built-in glyphs are used on OpenGL canvases.
			tickImage = new GStateImage(GLYPH_Tick);
			checkImage = new GStateImage(GLYPH_CheckBox);
			optionsImage = new GStateImage(GLYPH_Options);
			settingsImage = new GStateImage(GLYPH_Display);
			shadeImage = new GStateImage(GLYPH_ViewShade);
			objectImage = new GStateImage(GLYPH_ViewColors);
			solarImage = new GStateImage(GLYPH_Solar);
			selectObjImage = new GStateImage(GLYPH_SelectObj);
			selectAllImage = new GStateImage(GLYPH_SelectAll);
			perspImage = new GStateImage(GLYPH_ViewPersp);
			orthoImage = new GStateImage(GLYPH_ViewOrtho);
			planImage = new GStateImage(GLYPH_ViewPlan);
			frontImage = new GStateImage(GLYPH_ViewFront);
			rightImage = new GStateImage(GLYPH_ViewRight);
			leftImage = new GStateImage(GLYPH_ViewLeft);
			rearImage = new GStateImage(GLYPH_ViewRear);
			lookDownImage = new GStateImage(GLYPH_LookDown);
			fitImage = new GStateImage(GLYPH_Fit);
			playImage = new GStateImage(GLYPH_Play);
		}
		else
		{
			// The image files load with per-image offsets.
			checkImage = new GStateImage("menu_check.png", 4, 0);
			tickImage = new GStateImage("menu_tick.png", 4, 0);
			optionsImage = new GStateImage("options.png", 0, 0);
			shadeImage = new GStateImage("color_shade.png", 0, 0);
			objectImage = new GStateImage("color_object.png", 0, 0);
			solarImage = new GStateImage("color_solar.png", 0, 0);
			selectObjImage = new GStateImage("select_obj.png", 0, 0);
			selectAllImage = new GStateImage("select_all.png", 0, 0);
			perspImage = new GStateImage("view_persp.png", 0, 0);
			orthoImage = new GStateImage("view_ortho.png", 0, 0);
			planImage = new GStateImage("view_plan.png", 0, 0);
			frontImage = new GStateImage("view_front.png", 0, 0);
			rightImage = new GStateImage("view_right.png", 0, 0);
			rearImage = new GStateImage("view_rear.png", 0, 0);
			leftImage = new GStateImage("view_left.png", 0, 0);
			lookDownImage = new GStateImage("look_down_icon.png", 0, 0);
			fitImage = new GStateImage("fit_icon.png", 0, 0);
			settingsImage = new GStateImage("settings.png", 0, 0);
			playImage = new GStateImage("play.png", 0, 0);
		}

		// Existing widgets are cleared first, so building the interface again does not duplicate
		// them.
		clearWidgets();

		// create buttons along top-left of screen
		rowX = 0;
		// The text contains a form-feed character where the other captions have one.
		buttonOptions = new GButton("\fOptions", LEFT, CENTER, 4, 0);
		// The chained += updates rowX inside the argument list: this button spans x 5 to 105, and
		// the next ones 110 to 210, 215 to 315 and 320 to 420.
		addWidget(buttonOptions, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonOptions.setToolTip("Choose calculations options.\nShortcut: F3 or O");
		buttonOptions.setGlyph(optionsImage, LEFT, CENTER, 4, 0);
		// Flat background style.
		buttonOptions.setBackgroundStyle(RECTSTYLE_Flat, 1);

		buttonShading = new GButton("\fShading", LEFT, CENTER, 4, 0);
		addWidget(buttonShading, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonShading.setToolTip("Choose how the shading mask is coloured: by shading,\nobstruction colour or available solar radiation.\nShortcut: F4 or C");
		buttonShading.setBackgroundStyle(RECTSTYLE_Flat, 1);

		buttonSelect = new GButton("S\felect", LEFT, CENTER, 4, 0);
		addWidget(buttonSelect, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonSelect.setToolTip("Choose selection mode: by individual facet or entire object.\nShortcut: F5 or Double-click");
		buttonSelect.setBackgroundStyle(RECTSTYLE_Flat, 1);

		buttonView = new GButton("\fView", LEFT, CENTER, 4, 0);
		addWidget(buttonView, rowX += iEdgeOffset, iEdgeOffset, (rowX += 100), iEdgeOffset + 32);
		buttonView.setToolTip("Change model view projection.\nShortcut: F6 or V");
		buttonView.setBackgroundStyle(RECTSTYLE_Flat, 1);

		// button along top-right of screen
		buttonDisplay = new GButton("\fDisplay", LEFT, CENTER, 4, 0);
		// The display button is anchored to the right edge, leaving room for the help button.
		addWidget(buttonDisplay, SiteAnalysis.this.width - iEdgeOffset - 120, iEdgeOffset, SiteAnalysis.this.width - iEdgeOffset - 37, iEdgeOffset + 32);
		buttonDisplay.setToolTip("Show the display settings panel.\nShortcut: F2 or D");
		buttonDisplay.setGlyph(settingsImage, LEFT, CENTER, 4, 0);
		buttonDisplay.setBackgroundStyle(RECTSTYLE_Flat, 1);

		// The help button is a 32-pixel square.
		buttonHelp = new GButton("?", CENTER, CENTER, 0, 0);
		// Anchored 5 pixels from the right edge.
		addWidget(buttonHelp, SiteAnalysis.this.width - 32 - iEdgeOffset, iEdgeOffset, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 32);
		buttonHelp.setToolTip("Toggle help and instructions panel.\nShortcut: F1 or H");
		buttonHelp.setBackgroundStyle(RECTSTYLE_Flat, 1);

		// popup menus
		menuOptions = new GMenu(buttonOptions);
		// Each menu hangs under its button, starting at that button's left edge.
		addWidget(menuOptions, buttonOptions.Left, iEdgeOffset + 32, buttonOptions.Left + 255, iEdgeOffset + 170);
		// Items 0 to 4 are the toggles, item 5 a separator, 6 the radius slider and 7 the reset.
		// handleWidgetEvent uses these as literal case numbers.
		iMenuItemOptionsCalc = menuOptions.addItem(tickImage, "Super Fast Interactive Update {U}", LISTITEM_Normal, 32);
		menuOptions.addItem(tickImage, "Bouncy Obstruction Inflation {B}", LISTITEM_Normal, 32);
		menuOptions.addItem(tickImage, "Randomly Jitter Traced Rays {J}", LISTITEM_Normal, 32);
		menuOptions.addItem(tickImage, "Show Rays as Particles {K}", LISTITEM_Normal, 32);
		menuOptions.addItem(tickImage, "Show Unobstructed Rays {L}", LISTITEM_Normal, 32);
		menuOptions.addItem("--", LISTITEM_Separator, 12);
		// Item 6.
		iMenuItemOptionsCmds = menuOptions.addItem(tickImage, "Shading Mask Radius", LISTITEM_Normal, 32);
		// Item 7 resets the model.
		menuOptions.addItem("Reset Model", LISTITEM_Normal, 32);
		buttonOptions.setPopupMenu(menuOptions);

		menuShading = new GMenu(buttonShading);
		// The item order must match COLOR_Shading, COLOR_Object and COLOR_Radiation.
		addWidget(menuShading, buttonShading.Left, iEdgeOffset + 32, buttonShading.Left + 200, iEdgeOffset + 120);
		menuShading.addItem(shadeImage, "Shading Value{SV}", LISTITEM_Normal, 32);
		menuShading.addItem(objectImage, "Obstruction Colour{SO}", LISTITEM_Normal, 32);
		menuShading.addItem(solarImage, "Solar Radiation{SR}", LISTITEM_Normal, 32);
		buttonShading.setPopupMenu(menuShading);

		menuSelect = new GMenu(buttonSelect);
		addWidget(menuSelect, buttonSelect.Left, iEdgeOffset + 32, buttonSelect.Left + 150, iEdgeOffset + 100);
		menuSelect.addItem(selectObjImage, "Select Faces{SF}", LISTITEM_Normal, 32);
		menuSelect.addItem(selectAllImage, "Select Object{SO}", LISTITEM_Normal, 32);
		buttonSelect.setPopupMenu(menuSelect);

		// The view menu's order matters: items 0 to 6 are passed straight to the view as
		// projection ids, 7 is a separator, 8 is looking down and 9 is fit view.
		menuView = new GMenu(buttonView);
		addWidget(menuView, iEdgeOffset, iEdgeOffset+32, iEdgeOffset + 180, iEdgeOffset + 327);
		// Item 0 is compared with the perspective projection id.
		menuView.addItem(perspImage, "Perspective View{1}", LISTITEM_Normal, 32);
		menuView.addItem(orthoImage, "Axonometric View{2}", LISTITEM_Normal, 32);
		menuView.addItem(planImage, "Plan View{3}", LISTITEM_Normal, 32);
		menuView.addItem(frontImage, "Front View{4}", LISTITEM_Normal, 32);
		menuView.addItem(rightImage, "Right View{5}", LISTITEM_Normal, 32);
		menuView.addItem(rearImage, "Rear View{6}", LISTITEM_Normal, 32);
		menuView.addItem(leftImage, "Left View{7}", LISTITEM_Normal, 32);
		menuView.addItem("--", LISTITEM_Separator, 12);
		// Item 8 is the looking-down view.
		menuView.addItem(lookDownImage, "Looking Down{9}", LISTITEM_Normal, 32);
		// Item 9 is the fit view.
		menuView.addItem(fitImage, "Fit View{F}", LISTITEM_Normal, 32);
		buttonView.setPopupMenu(menuView);

		// toggle buttons along bottom-left of screen
		rowX = iEdgeOffset;
		// Bottom-left toggle buttons, each 90 wide with 5-pixel gaps: 5–95, 100–190, 195–285 and
		// 290–380.
		buttonShowRays = new GButton("Traced \fRays", CENTER, CENTER, 0, 1);
		// The buttons sit 32 pixels high above the bottom edge.
		addWidget(buttonShowRays, rowX, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonShowRays.setToolTip("Show the traced rays used to calculate the shading mask.\nShortcut: F7 or R");
		buttonShowRays.setBackgroundStyle(RECTSTYLE_Flat, 1);

		buttonObstruction = new GButton("Obs\ftructions", CENTER, CENTER, 0, 1);
		// Steps on by the 5-pixel gap before the next 90-pixel button.
		addWidget(buttonObstruction, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonObstruction.setToolTip("Expand the to show visual and sky obstruction.\nShortcut: F8 or T");
		buttonObstruction.copyStyleFrom(buttonShowRays, 1);

		buttonDiagram = new GButton("Fl\fat Diagram", CENTER, CENTER, 0, 1);
		addWidget(buttonDiagram, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonDiagram.setToolTip("Toggle between a sky dome and a sun-path diagram.\nShortcut: F9 or A");
		buttonDiagram.copyStyleFrom(buttonShowRays, 1);

		buttonSunPath = new GButton("\fSun Path", CENTER, CENTER, 0, 1);
		addWidget(buttonSunPath, rowX += 5, SiteAnalysis.this.height - iEdgeOffset - 32, (rowX += 90), SiteAnalysis.this.height - iEdgeOffset);
		buttonSunPath.setToolTip("Overlay the path of the sun over the year.\nShortcut: F10 or S");
		buttonSunPath.copyStyleFrom(buttonShowRays, 1);

		// animation slider along bottom of screen
		sliderAnimation = new GSlider(0.f, 0.f, 100.f, 5.f, 10.f, BOTTOM);
		// The slider starts 10 pixels after the last toggle button and stops 25 pixels short of
		// the right edge, leaving room for the play button.
		addWidget(sliderAnimation, rowX + 10, SiteAnalysis.this.height - iEdgeOffset - 22, SiteAnalysis.this.width - iEdgeOffset - 25, SiteAnalysis.this.height);
		sliderAnimation.setFormat("Animation Fraction: %.0f%%", 1.f, DefaultColours.TextNormal, DefaultColours.TextActive);
		sliderAnimation.setStateImage(new GStateImage(GLYPH_Slider));
		sliderAnimation.bShowLabel = true;
		sliderAnimation.bShowHint = false;
		// Hidden until rays or obstructions are shown.
		sliderAnimation.setVisible(false);

		// Starts at the dome's initial radius of 2000.
		sliderRadius = new GSlider(2000.f, 0.f, 25000.f, 500.f, 5000.f, BOTTOM);
		// Same position as the animation slider. updateInterfaceItems lifts it when both sliders
		// are visible.
		addWidget(sliderRadius, rowX + 10, SiteAnalysis.this.height - iEdgeOffset - 22, SiteAnalysis.this.width - iEdgeOffset, SiteAnalysis.this.height);
		sliderRadius.setFormat("Shading Mask Radius: %.1f", 10.f, DefaultColours.TextNormal, DefaultColours.TextActive);
		// Shares the animation slider's state image.
		sliderRadius.setStateImage(sliderAnimation.getStateImage());
		sliderRadius.bShowLabel = true;
		sliderRadius.bShowHint = false;
		// Hidden until the options menu's radius item is chosen.
		sliderRadius.setVisible(false);

		// animation play/pause button
		buttonPlay = new GButton("", CENTER, CENTER, 0, 0);
		// A 17-pixel button in the bottom-right corner.
		addWidget(buttonPlay, SiteAnalysis.this.width - 17 - iEdgeOffset, SiteAnalysis.this.height - iEdgeOffset - 17, SiteAnalysis.this.width - iEdgeOffset, SiteAnalysis.this.height - iEdgeOffset);
		buttonPlay.setToolTip("Play current animation.");
		buttonPlay.setGlyph(playImage, CENTER, CENTER, 0, 1);
		buttonPlay.setBackgroundStyle(RECTSTYLE_Flat, 1);
		// Auto-toggle flips its checked state on click. updateInterfaceItems then resyncs it with
		// the dome.
		buttonPlay.setAutoToggle(true);
		// Shown and hidden together with the animation slider.
		buttonPlay.setVisible(false);

		// display panel for surface settings
		panelDisplay = new GSimplePanel("\bSurface Rendering");
		// The settings panel sits under the display button.
		addWidget(panelDisplay, SiteAnalysis.this.width - iEdgeOffset - 240, iEdgeOffset + 32, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 575);
		// Its parent is the display button.
		panelDisplay.setParent(buttonDisplay);
		panelDisplay.setVisible(false);

		// complex surface properties
		rowY = 18;
		// Child widgets stretch to 6 pixels short of the panel's right side, and rowY advances by
		// each widget's height plus spacing.
		rowX = panelDisplay.Width() - 6;
		indentX = 5;
		// OpenGL uses a wider checkbox indent.
		if(iCanvasType >= CANVAS_OPENGL)
		{
			indentX = 7;
		}

		// Depth sorting can be toggled only on non-OpenGL canvases, because it is disabled just
		// below under OpenGL.
		toggleDepth = new GButton("Depth Sorting", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleDepth, indentX, rowY, rowX, rowY + 20);
		toggleDepth.setAutoToggle(true);
		rowY += 20;
		// Depth sorting is disabled under OpenGL.
		if(iCanvasType >= CANVAS_OPENGL)
		{
			// Its checked state is still refreshed from the settings.
			toggleDepth.setEnabled(false);
		}

		toggleOpacity = new GButton("Optimise Transparency", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleOpacity, indentX, rowY, rowX, rowY + 20);
		toggleOpacity.copyStyleFrom(toggleDepth);
		toggleOpacity.setAutoToggle(true);
		rowY += 20;

		toggleLights = new GButton("Show Lighting Effects", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleLights, indentX, rowY, rowX, rowY + 20);
		toggleLights.copyStyleFrom(toggleDepth);
		toggleLights.setAutoToggle(true);
		rowY += 22;

		// Light sliders show percentages. The settings store 0 to 255, converted by × 2.55 in
		// handleWidgetEvent and ÷ 2.55 in updateInterfaceItems.
		sliderDirect = new GButtonSlider("Direct Light Level", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderDirect, 7, rowY, rowX, rowY + 22);
		sliderDirect.setBackgroundStyle(RECTSTYLE_Flat, 1);
		sliderDirect.setCaptionOffset(6, 1, 0);
		rowY += 26;

		sliderAmbient = new GButtonSlider("Ambient Light Level", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderAmbient, 7, rowY, rowX, rowY + 22);
		sliderAmbient.copyStyleFrom(sliderDirect);
		rowY += 26;

		// Transparency uses the raw 0 to 255 scale.
		sliderGlobalTransparency = new GButtonSlider("Global Transparency", "%.0f", 32.f, 0.f, 255.f, 1.f, 16.f, 64.f, false);
		panelDisplay.addChild(sliderGlobalTransparency, 7, rowY, rowX, rowY + 22);
		sliderGlobalTransparency.copyStyleFrom(sliderDirect);
		rowY += 26;

		// outline and silhouette surface properties
		rowY += 8;
		GLabel objectOutlinesLabel = new GLabel("\bObject Outlines", DefaultColours.TextActive, LEFT, TOP, 32, true);
		panelDisplay.addChild(objectOutlinesLabel, 7, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleSilhouette = new GButton("Show Silhouette", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleSilhouette, indentX, rowY, rowX, rowY + 20);
		toggleSilhouette.copyStyleFrom(toggleDepth);
		toggleSilhouette.setAutoToggle(true);
		rowY += 22;

		sliderSilhouetteWeight = new GButtonSlider("Silhouette Stroke Weight", "%.0f ", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderSilhouetteWeight, 7, rowY, rowX, rowY + 22);
		// Narrower range for the silhouette weight.
		sliderSilhouetteWeight.setRange(5.f, 0.f, 20.f);
		sliderSilhouetteWeight.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderStrokeWeight = new GButtonSlider("Outline Stroke Weight", "%.0f ", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderStrokeWeight, 7, rowY, rowX, rowY + 22);
		sliderStrokeWeight.setRange(3.f, 0.f, 10.f);
		sliderStrokeWeight.copyStyleFrom(sliderDirect);
		rowY += 26;

		// drafting line properties
		rowY += 8;
		GLabel draftingLabel = new GLabel("\bDrafting Lines", DefaultColours.TextActive, LEFT, TOP, 32, true);
		panelDisplay.addChild(draftingLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleDrafting = new GButton("Show Drafting Lines", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleDrafting, indentX, rowY, rowX, rowY + 20);
		toggleDrafting.copyStyleFrom(toggleDepth);
		toggleDrafting.setAutoToggle(true);
		rowY += 20;

		toggleDraftOverlay = new GButton("Drafting Lines Always on Top", tickImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleDraftOverlay, indentX, rowY, rowX, rowY + 20);
		toggleDraftOverlay.copyStyleFrom(toggleDepth);
		toggleDraftOverlay.setAutoToggle(true);
		rowY += 22;

		sliderDraftExtensions = new GButtonSlider("Crossover Line Extensions", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderDraftExtensions, 7, rowY, rowX, rowY + 22);
		sliderDraftExtensions.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderDraftOpacity = new GButtonSlider("Drafting Line Opacity", "%.0f", 32.f, 0.f, 255.f, 1.f, 16.f, 64.f, false);
		panelDisplay.addChild(sliderDraftOpacity, 7, rowY, rowX, rowY + 22);
		sliderDraftOpacity.copyStyleFrom(sliderDirect);
		rowY += 26;

		// sketchiness properties
		rowY += 8;
		GLabel sketchinessLabel = new GLabel("\bSketchiness", DefaultColours.TextActive, LEFT, TOP, 32, true);
		panelDisplay.addChild(sketchinessLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleSketch = new GButton("Show Sketchy Lines", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleSketch, indentX, rowY, rowX, rowY + 20);
		toggleSketch.copyStyleFrom(toggleDepth);
		toggleSketch.setAutoToggle(true);
		rowY += 22;

		sliderSegments = new GButtonSlider("Sketchy Segment Size", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderSegments, 7, rowY, rowX, rowY + 22);
		sliderSegments.copyStyleFrom(sliderDirect);
		rowY += 26;

		sliderJitter = new GButtonSlider("Sketchy Jitter Amount", "%.1f%%", 25.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderJitter, 7, rowY, rowX, rowY + 22);
		sliderJitter.copyStyleFrom(sliderDirect);
		rowY += 26;

		// ground display properties
		rowY += 8;
		GLabel groundGridLabel = new GLabel("\bGround Grid", DefaultColours.TextActive, LEFT, TOP, 32, true);
		panelDisplay.addChild(groundGridLabel, 6, rowY, rowX, rowY + 20);
		rowY += 15;

		toggleGndGrid = new GButton("Show Ground Grid", checkImage, LEFT, CENTER, 2, 1);
		panelDisplay.addChild(toggleGndGrid, indentX, rowY, rowX, rowY + 20);
		toggleGndGrid.copyStyleFrom(toggleDepth);
		toggleGndGrid.setAutoToggle(true);
		rowY += 22;

		sliderGndGrid = new GButtonSlider("Ground Grid Size", "%.1f%%", 15.f, 0.f, 100.f, 0.5f, 5.0f, 20.f, false);
		panelDisplay.addChild(sliderGndGrid, 7, rowY, rowX, rowY + 22);
		sliderGndGrid.copyStyleFrom(sliderDirect);
		// Disabled at creation. updateInterfaceItems then sets it from the ground-grid toggle.
		sliderGndGrid.setEnabled(false);
		rowY += 26;

		// widgets in help panel
		String mainHelpText = "This applet illustrates the role of ray-tracing in the \ncalculation of solar shading masks. The dome surface is \ndivided into 5x5 degree segments, representing the sky \nsub-division. The resulting shading pattern shows which \nsky segments are blocked from view at its centre point. \nUse the left mouse button to interactively select and drag \nthe mask around the site and to modify the surrounding \nforms. Use the middle and right mouse buttons to adjust \nthe current model view.";
		String keyboardHelpText = "\bKeyboard Shortcuts:\b\n  \bF1\b\tToggle this Help panel.\n  \bF2\b\tToggle Display panel.\n  \bF3\b\tDisplay Options menu.\n  \bF4\b\tDisplay Shading menu.\n  \bF5\b\tDisplay Select menu.\n  \bF6\b\tDisplay View menu.\n    \bf\b\tFit current view.\n    \bc\b\tCycle shade colour.\n    \br\b\tToggle traced rays.\n    \bt\b\tToggle site obstructions.\n    \ba\b\tToggle flat diagram.\n    \bs\b\tToggle sun path.\n    \bu\b\tToggle super fast update.\n    \bb\b\tToggle bouncy animation.\n    \bj\b\tToggle ray jittering.\n    \bk\b\tToggle rays as particles.\n    \bl\b\tToggle show unobstructed rays.\n \bxyz\b\tNudge selection.\n \b1-9\b\tChange view.";
		String mouseHelpText = "\bMouse Control:\b\n\bLeft\b\t\bMiddle\b\nSelect obj.\tWheel: Zoom.\nCtrl: mode.\tPress: Pan.\n\n\t\bRight\b\n\tDrag: Rotate.\n\tShift: Zoom.\n\tCtrl: Pan.\n";
		// The help panel shares the top-right area with the display panel, and the handlers show
		// only one at a time.
		panelHelp = new GSimplePanel("\bHelp");
		// A 300-pixel-wide panel under the help button.
		addWidget(panelHelp, SiteAnalysis.this.width - 300 - iEdgeOffset, iEdgeOffset + 32, SiteAnalysis.this.width - iEdgeOffset, iEdgeOffset + 528);
		labelHelpMain = new GLabel(mainHelpText, DefaultColours.TextNormal, JUSTIFIED, TOP, 32, true);
		labelHelpKeybd = new GLabel(keyboardHelpText, DefaultColours.TextNormal, LEFT, TOP, 28, false);
		labelHelpMouse = new GLabel(mouseHelpText, DefaultColours.TextNormal, LEFT, TOP, 64, false);
		// The mouse-control picture for the help panel.
		imageHelpMouse = new GImage("mouse.png");
		GLabel authorLabel = new GLabel("Dr.J.Doe, 2011 - http://author.example", DefaultColours.TextNormal, LEFT,
				TOP, 64, false);
		panelHelp.addChild(labelHelpMain, 8, 20, 292, 40);
		panelHelp.addChild(labelHelpKeybd, 8, 170, 146, 190);
		panelHelp.addChild(labelHelpMouse, 165, 170, 292, 190);
		panelHelp.addChild(imageHelpMouse, 165, 230);
		panelHelp.addChild(authorLabel, 8, 480, 292, 520);
		// Its parent is the help button.
		panelHelp.setParent(buttonHelp);
		panelHelp.setVisible(false);
		// The help labels use the small text renderer.
		labelHelpKeybd.setTextRenderer(pTextSmall);
		labelHelpMouse.setTextRenderer(pTextSmall);
		labelHelpMain.setTextRenderer(pTextSmall);
		authorLabel.setTextRenderer(pTextSmall);

		// Only from this point can updateInterfaceItems touch the widgets.
		bInterfaceItemsCreated = true;
	}

        //updateInterfaceItems() does nothing until all interface items have been created
        public void updateInterfaceItems() {
            // Called from the constructor and after many events. It does nothing until the widgets
            // and the dome both exist.
            if (!bInterfaceItemsCreated || SolarDome == null) { return; }

            // The display and help buttons mirror their panels' visibility.
            buttonDisplay.setChecked(panelDisplay.isVisible());
            // The button glyphs show the chosen colour mode and selection mode through the
            // matching menu item images.
            buttonShading.setGlyph(menuShading.getItemImage(SolarDome.getColorMode()),
                LEFT, CENTER, 4, 0);
            buttonSelect.setGlyph(menuSelect.getItemImage(SelectionManager.getSelectionMode()),
                LEFT, CENTER, 4, 0);
            buttonHelp.setChecked(panelHelp.isVisible());

            sliderAnimation.setValue(SolarDome.getAnimationFraction() * 100f);
            // The animation controls appear only while rays or obstructions are shown, because
            // only those overlays animate.
            sliderAnimation.show((SolarDome.getShowRays() || SolarDome.getShowObstruction()));
            // The play button follows the slider's visibility.
            buttonPlay.setVisible(sliderAnimation.isVisible());
            buttonPlay.setChecked(SolarDome.isAnimating());
            // Both sliders share one position, so the radius slider is lifted 40 pixels when the
            // animation slider is also visible, keeping its height.
            if (sliderAnimation.isVisible() && sliderRadius.isVisible()) {//keep the radius slider above the animation slider
                int iHeight = sliderRadius.Height();
                // Lifts the radius slider 40 pixels.
                sliderRadius.Top = sliderAnimation.Top - 40;
                sliderRadius.Bottom = sliderRadius.Top + iHeight;
            }
            buttonShowRays.setChecked(SolarDome.getShowRays());
            buttonObstruction.setChecked(SolarDome.getShowObstruction());
            buttonDiagram.setChecked(SolarDome.getShowAsDiagram());
            buttonSunPath.setChecked(SolarDome.getShowSunPath());
            // The ticks at offsets 0 to 4 mirror the five dome toggles in menu order.
            menuOptions.setItemChecked(iMenuItemOptionsCalc, SolarDome.getUseFasterUpdate());
            // Offsets +1 to +4 follow the order in which the items were added.
            menuOptions.setItemChecked(iMenuItemOptionsCalc +1, SolarDome.getBouncyAnimation());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +2, SolarDome.getUseRandomness());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +3, SolarDome.getShowRaysAsParticles());
            menuOptions.setItemChecked(iMenuItemOptionsCalc +4, SolarDome.getShowAllRays());
            // The radius item's tick mirrors the radius slider's visibility.
            menuOptions.setItemChecked(iMenuItemOptionsCmds, sliderRadius.isVisible());

            toggleDepth.setChecked(Model.DefaultSettings.getDepthSort());
            toggleOpacity.setChecked(Model.DefaultSettings.getBetterOpacity());
            toggleLights.setChecked(Model.DefaultSettings.getUseLights());
            // A stored intensity of 255 shows as 100%.
            sliderDirect.setValue(Model.DefaultSettings.getLightIntensityDirect() / 2.55f);
            sliderDirect.setEnabled(toggleLights.isChecked());
            sliderAmbient.setValue(Model.DefaultSettings.getLightIntensityAmbient() / 2.55f);
            sliderAmbient.setEnabled(toggleLights.isChecked());
            // Global transparency is shown unscaled.
            sliderGlobalTransparency.setValue(Model.DefaultSettings.getGlobalTransparency());
            toggleSilhouette.setChecked(Model.DefaultSettings.getShowSilhouette());
            sliderSilhouetteWeight.setValue(Model.DefaultSettings.getSilhouetteStrokeWeight());
            sliderSilhouetteWeight.setEnabled(toggleSilhouette.isChecked());
            sliderStrokeWeight.setValue(Model.DefaultSettings.getStrokeWeight());
            toggleGndGrid.setChecked(Model.DefaultSettings.getShowGroundGrid());
            sliderGndGrid.setEnabled(toggleGndGrid.isChecked());


            toggleDrafting.setChecked(Model.DefaultSettings.getShowDraftOutline());
            toggleDraftOverlay.setChecked(Model.DefaultSettings.getDraftOutlinesAsOverlay());
            toggleDraftOverlay.setEnabled(toggleDrafting.isChecked());
            // Stored extensions are ten times the slider value.
            sliderDraftExtensions.setValue(Model.DefaultSettings.getDraftOutlineExtension() / 10f);
            sliderDraftExtensions.setEnabled(toggleDrafting.isChecked());
            // The draft-opacity slider shows the alpha channel of the draft outline colour.
            sliderDraftOpacity.setValue(SiteAnalysis.this.alpha(Model.DefaultSettings.getDraftOutlineColor()));
            sliderDraftOpacity.setEnabled(toggleDrafting.isChecked());
            toggleSketch.setChecked(Model.DefaultSettings.getShowSketchLines());
            sliderSegments.setValue(Model.DefaultSettings.getSketchSegmentSize() / 10f);
            sliderSegments.setEnabled(toggleSketch.isChecked());
            sliderJitter.setValue(Model.DefaultSettings.getSketchLineJitter());
            sliderJitter.setEnabled(toggleSketch.isChecked());
        }
        
        /**
         * Shows the chosen projection's icon on the view button.
         */
        public void updateViewItems(int id) {
            buttonView.setGlyph(menuView.getItemImage(id), LEFT, CENTER, 4, 0);
        }
        
        /**
         * Hides every popup menu except the one belonging to the given widget.
         */
        public void closeAllOtherMenus(GWidget widget) {
            //close all other menu items, to avoid clutter
            if (widget != buttonOptions) {
                // Called when the given widget is not the options button.
                menuOptions.hide();
            }
            if (widget != buttonShading) {
                menuShading.hide();
            }
            if (widget != buttonSelect) {
                menuSelect.hide();
            }
            if (widget != buttonView) {
                menuView.hide();
            }
        }

	}

    // *************************************************************************
    // #MARK: Event handling class
    // *************************************************************************

    class MyEventHandler implements libGui.EventHandlerInterface {
        
        /**
         * Nothing extra is drawn over the interface.
         */
        @Override
        public void handleDrawOverlay(PGraphics pgDraw) {
        }

        /**
         * Handles every widget event in one else-if chain, matched by widget identity. Branches
         * that change visible state set bUpdateInterface, which resyncs all widgets and requests a
         * redraw at the end.
         */
        public void handleWidgetEvent ( libGui.GWidget w, int nEventType )
        {
            // Set by branches whose change must be reflected in other widgets.
            boolean bUpdateInterface = false;
            
            // Widgets are compared by identity through equals.
            if ( w.equals ( gui.buttonHelp ) )
            {
                // Opening either panel hides the other.
                gui.panelDisplay.hide();

                // Toggles the help panel.
                gui.panelHelp.setVisible ( !gui.panelHelp.isVisible() );
                bUpdateInterface = true;
            }

            else if ( w.equals ( gui.buttonDisplay ) )
            {
                // Mirror of the help branch.
                gui.panelHelp.hide();

                // Toggles the display panel.
                gui.panelDisplay.setVisible ( !gui.panelDisplay.isVisible() );
                bUpdateInterface = true;
            }
            
            // **********
            // Solar Dome
            // **********
            
            else if ( w.equals ( gui.sliderAnimation ) )
            {
                // Slider branches apply values only on events that are neither click nor release,
                // i.e. on a press and while dragging. A value of 50 becomes an animation fraction
                // of 0.5.
                if ( !libGui.isEventMouseClickOrRelease ( nEventType ) )
                    gui.SolarDome.setAnimationFraction ( gui.sliderAnimation.fValue / 100.0f );
            }
            
            else if ( w.equals ( gui.sliderRadius ) )
            {
                // Called repeatedly while the slider is being dragged, so the
                // shading is recalculated for each intermediate radius.
                
                if ( !libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Runs on a press and on every drag step: clamp the radius, rebuild the dome
                    // points, then a full 5-ray pass, so the mask follows the slider live.
                    gui.SolarDome.setRadius ( gui.sliderRadius.fValue );
                    // The dome points must be rebuilt before tracing, because the rays and the
                    // display both use them.
                    gui.SolarDome.updatePosition();
                    // A full multi-ray pass on every radius change.
                    gui.SolarDome.calculateShading ( true );
                }
            }
                        
            else if ( w.equals ( gui.buttonShowRays ) )
            {
                // The bottom buttons act only on click or release, not while the mouse is held.
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Hides the radius slider.
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                 
                    // Toggling also restarts the ray spray animation.
                    gui.SolarDome.setShowRays ( !gui.SolarDome.getShowRays() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonObstruction ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.setShowObstruction ( !gui.SolarDome.getShowObstruction() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonDiagram ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.toggleDiagramMode();
                    bUpdateInterface = true;
                }
            }

            else if ( w.equals ( gui.buttonSunPath ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.sliderRadius.setVisible ( false );       // Hide the radius slider
                    
                    gui.SolarDome.setShowSunPath ( !gui.SolarDome.getShowSunPath() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.buttonPlay ) )
            {
                // Acts on click or release only.
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Plays when paused and pauses when playing.
                    gui.SolarDome.playAnimation ( !gui.SolarDome.isAnimating() );
                    // Focus goes to the animation slider.
                    gui.setFocus ( gui.sliderAnimation );
                    bUpdateInterface = true;
                }
            }

            // *****************
            // General interface
            // *****************
            
            else if ( w.equals ( gui.panelHelp ) || w.equals ( gui.panelDisplay ) )
            {
                // Refresh the panel items
                
                gui.updateInterfaceItems();
            }
            
            else if ( w.equals ( gui.menuOptions ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Cases are item indices. Index 5 is the separator and has no case.
                    switch ( gui.menuOptions.getSelectedItem() )
                    {
                        // Item 0 toggles the fast incremental update.
                        case 0:
                            // Flips the flag, then ticks the menu item.
                            gui.SolarDome.setUseFasterUpdate ( !gui.SolarDome.getUseFasterUpdate() );
                            gui.menuOptions.setItemChecked ( 0, gui.SolarDome.getUseFasterUpdate() );
                            break;

                        case 1:
                            gui.SolarDome.setBouncyAnimation ( !gui.SolarDome.getBouncyAnimation() );
                            gui.menuOptions.setItemChecked ( 1, gui.SolarDome.getBouncyAnimation() );
                            break;
                            
                        // Toggling jitter changes the ray directions, so a full recalculation
                        // follows.
                        case 2:
                            gui.SolarDome.setUseRandomness ( !gui.SolarDome.getUseRandomness() );
                            gui.menuOptions.setItemChecked ( 2, gui.SolarDome.getUseRandomness() );
                            // The shading is recalculated at once with the new ray directions.
                            gui.SolarDome.calculateShading ( true );                     // Update ray tracing
                            bUpdateInterface = true;
                            break;

                        // Items 3 and 4 only change how rays are drawn, so the interface refreshes
                        // only while rays are visible.
                        case 3:
                            gui.SolarDome.setShowRaysAsParticles ( !gui.SolarDome.getShowRaysAsParticles() );
                            gui.menuOptions.setItemChecked ( 3, gui.SolarDome.getShowRaysAsParticles() );
                            // A refresh is only needed while rays are shown.
                            if ( gui.SolarDome.getShowRays() )
                                bUpdateInterface = true;
                            break;
                            
                        case 4:
                            gui.SolarDome.setShowAllRays ( !gui.SolarDome.getShowAllRays() );
                            gui.menuOptions.setItemChecked ( 4, gui.SolarDome.getShowAllRays() );
                            if ( gui.SolarDome.getShowRays() )
                                bUpdateInterface = true;
                            break;
                            
                        // The slider is loaded with the current radius before it toggles, and
                        // placed at the animation slider's spot. updateInterfaceItems lifts it if
                        // both are visible.
                        case 6:
                            // Loads the current radius.
                            gui.sliderRadius.fValue = gui.SolarDome.getRadius();
                            // Toggles the slider's visibility.
                            gui.sliderRadius.setVisible ( !gui.sliderRadius.isVisible() );
                            
                            // Same position as the animation slider.
                            gui.sliderRadius.Bottom = gui.sliderAnimation.Bottom;
                            gui.sliderRadius.Top    = gui.sliderAnimation.Top;
                 
                            // Focus goes to the radius slider.
                            gui.setFocus ( gui.sliderRadius );
                            bUpdateInterface = true;
                            break;
                            
                        // Reset: buildings back to their generated vertices, the dome back to
                        // radius 2000 at the origin, the selection cleared, then a full multi-ray
                        // calculation.
                        case 7:
                            // Restores every building vertex.
                            ResetModelGeometry();
                            
                            // The dome's radius and centre are reset.
                            gui.SolarDome.setRadius ( 2000.0f );
                            gui.SolarDome.setCentre ( 0.0f, 0.0f, 0.0f );
                            // Rebuilds the dome points for the reset radius and centre.
                            gui.SolarDome.updatePosition();
                            
                            // A selection of moved geometry would be out of date, so it is
                            // cleared.
                            gui.SelectionManager.clearSelection();
                            
                            // The children are updated again before tracing.
                            gui.Model.Scene.updateChildren ( true );               // Update Tile Faces
                            // A full multi-ray pass on the reset scene.
                            gui.SolarDome.calculateShading ( true );               // Update ray tracing
                            
                            bUpdateInterface = true;
                            break;
                    }
                }
            }
            
            else if ( w.equals ( gui.menuShading ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Check if a difference has been selected
                    
                    if ( gui.menuShading.getSelectedItem() != gui.SolarDome.getColorMode() )
                    {
                        // Selected item index equals the COLOR_ constant.
                        int iColorMode = gui.menuShading.getSelectedItem();
                        
                        // Surface coloring mode; set the Tile faces to the surface colors
                        
                        if ( iColorMode == ajmSolarDome.COLOR_Object )
                        {
                            // Object mode gives each building a fixed colour, which traceRay and
                            // the full passes copy into the blocked segments.
                            gui.Model.Scene.getChildAsGeometry ( 0 ).setColor ( -12028161 );
                            gui.Model.Scene.getChildAsGeometry ( 1 ).setColor ( -11604332 );
                            gui.Model.Scene.getChildAsGeometry ( 2 ).setColor ( -22016 );
                            gui.Model.Scene.getChildAsGeometry ( 3 ).setColor ( -5096722 );
                        }
                        
                        else
                        {
                            // Other modes reset the building colours to 0.
                            gui.Model.Scene.getChildAsGeometry ( 0 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 1 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 2 ).setColor ( 0 );
                            gui.Model.Scene.getChildAsGeometry ( 3 ).setColor ( 0 );
                        }
                        
                        // Only queued. The next draw runs updateColorMode, which recalculates
                        // shading so that object colours are picked up.
                        gui.SolarDome.setColorMode ( iColorMode );
                        bUpdateInterface = true;
                    }
                }
            }
            
            else if ( w.equals ( gui.menuSelect ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Update the selection mode
                    
                    gui.SelectionManager.setSelectionMode ( gui.menuSelect.getSelectedItem() );
                    // When nothing is selected, the first building is selected, using facet key 6.
                    if ( !gui.SelectionManager.hasSelection() )
                        gui.SelectionManager.selectObject ( "FACE:001", 6 );          // Select the first face
                    
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.menuView ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Items 0 to 6 are passed straight to the view as projection ids.
                    switch ( gui.menuView.getSelectedItem() )
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            {
                                // Marks the view as changed by the user.
                                gui.Model.View.setModified ( true );
                                // The selected item becomes the target projection.
                                int iDestView = gui.menuView.getSelectedItem();
                                                        
                                // Animate to the selected Vector projection view
                                
                                if ( iDestView == lib3D.View3D.PROJ_Perspective )
                                    gui.Model.View.setLastStoredAngles ( 0.5f, 0.85f );                        // TODO replace explicit constant
                                
                                // The view animates to the projection, with the camera values
                                // given here.
                                if ( gui.Model.View.animateTo ( iDestView, 0.25f, 0.75f, 0.85f ) )            // TODO replace explicit constants
                                {
                                    // The menu icon changes only when the animation was accepted.
                                    gui.updateViewItems ( iDestView );
                                    bUpdateInterface = true;
                                    // loop restarts continuous drawing so the camera animation can
                                    // run.
                                    gui.loop();
                                }
                                
                                break;
                            }

                        // Item 8 looks straight down in perspective.
                        case 8:
                            gui.Model.View.setModified ( true );
                            // Stored angles are set to zero before animating.
                            gui.Model.View.setLastStoredAngles ( 0.0f, 0.0f );
                            // Animates to perspective with zero camera angles.
                            if ( gui.Model.View.animateTo ( lib3D.View3D.PROJ_Perspective, 0.0f, 0.0f, 0.85f ) )            // TODO replace explicit constants
                            {
                                gui.updateViewItems ( lib3D.View3D.PROJ_Perspective );
                                bUpdateInterface = true;
                                gui.loop();
                            }
                            break;
                                                    
                        // Item 9 fits the view.
                        case 9:
                            // Sets the model up again in the view.
                            gui.Model.initialiseModelInView();
                            // The animation keeps the current projection and only refits.
                            if ( gui.Model.View.animateTo ( gui.Model.View.getProjection(), 0.85f ) )     // TODO replace explicit constant
                                gui.loop();
                            break;
                    }
                }
            }
            
            // **********************
            // Display Control Panel
            // **********************
            
            // Geometry
            
            else if ( w.equals ( gui.toggleDepth ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    // Auto-toggle has already flipped the button, so its checked state is the new
                    // setting.
                    gui.Model.DefaultSettings.setDepthSort ( gui.toggleDepth.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.toggleOpacity ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setBetterOpacity ( gui.toggleOpacity.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            // Light
            
            else if ( w.equals ( gui.toggleLights ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setUseLights ( gui.toggleLights.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderDirect ) )
            {
                // The slider percent is stored as 0 to 255. For example, 50% gives (int)127.5 =
                // 127.
                gui.Model.DefaultSettings.setLightIntensityDirect ( (int)(gui.sliderDirect.getValue() * 2.55f) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderAmbient ) )
            {
                // Same conversion as the direct light.
                gui.Model.DefaultSettings.setLightIntensityAmbient ( (int)(gui.sliderAmbient.getValue() * 2.55f) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderGlobalTransparency ) )
            {
                // Stored without scaling.
                gui.Model.DefaultSettings.setGlobalTransparency ( (int)(gui.sliderGlobalTransparency.getValue()) );
                bUpdateInterface = true;
            }
            
            // Silhouette
            
            else if ( w.equals ( gui.toggleSilhouette ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowSilhouette ( gui.toggleSilhouette.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderSilhouetteWeight ) )
            {
                // The value is truncated to an int.
                gui.Model.DefaultSettings.setSilhouetteStrokeWeight ( (int)(gui.sliderSilhouetteWeight.getValue()) );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderStrokeWeight ) )
            {
                gui.Model.DefaultSettings.setStrokeWeight ( (int)gui.sliderStrokeWeight.getValue() );
                bUpdateInterface = true;
            }
                        
            // Ground Grid
            
            else if ( w.equals ( gui.toggleGndGrid ) )
            {
                // Unlike the other toggles, this one updates on every event type.
                gui.Model.DefaultSettings.setShowGroundGrid ( gui.toggleGndGrid.isChecked() );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderGndGrid ) )
            {
                // The grid size scales with the model's point size.
                float fSize = gui.Model.DefaultSettings.getPointSize() * gui.sliderGndGrid.getValue();
                // Stores the computed size.
                gui.Model.DefaultSettings.setGroundGridSize ( fSize );
                bUpdateInterface = true;
            }
            
            // Drafting
            
            else if ( w.equals ( gui.toggleDrafting ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowDraftOutline ( gui.toggleDrafting.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.toggleDraftOverlay ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setDraftOutlinesAsOverlay ( gui.toggleDraftOverlay.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderDraftExtensions ) )
            {
                // Ten times the slider value, the inverse of the ÷ 10 in updateInterfaceItems.
                gui.Model.DefaultSettings.setDraftOutlineExtension ( gui.sliderDraftExtensions.getValue() * 10 );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderDraftOpacity ) )
            {
                // Keeps the draft colour and replaces only its alpha with the slider value.
                int nColor = gui.Model.DefaultSettings.getDraftOutlineColor();
                // Replaces the alpha.
                nColor = gui.Model.getTransparentColor ( nColor, (int)gui.sliderDraftOpacity.getValue() );
                gui.Model.DefaultSettings.setDraftOutlineColor ( nColor );
                bUpdateInterface = true;
            }

            // Sketch
            
            else if ( w.equals ( gui.toggleSketch ) )
            {
                if ( libGui.isEventMouseClickOrRelease ( nEventType ) )
                {
                    gui.Model.DefaultSettings.setShowSketchLines ( gui.toggleSketch.isChecked() );
                    bUpdateInterface = true;
                }
            }
            
            else if ( w.equals ( gui.sliderSegments ) )
            {
                // Ten times the slider value.
                gui.Model.DefaultSettings.setSketchSegmentSize ( gui.sliderSegments.getValue() * 10 );
                bUpdateInterface = true;
            }
            
            else if ( w.equals ( gui.sliderJitter ) )
            {
                gui.Model.DefaultSettings.setSketchLineJitter ( gui.sliderJitter.getValue() );
                bUpdateInterface = true;
            }
                        
            // Update if changed
            
            if ( bUpdateInterface )
            {
                // One refresh covers every change made above.
                gui.updateInterfaceItems();
                // Redraw type 1.
                gui.redraw ( 1 );
            }
        }

        /**
         * Keyboard shortcuts of the help text and the tooltips, for keys no widget took. Each
         * takes the path of its widget's click: a button opens its menu or reaches
         * handleWidgetEvent, a menu item is selected and its menu reaches handleWidgetEvent.
         */
        @Override
        public boolean handleKeyEvent ( int keyCode )
        {
            // Letter cases match because Java key codes for letters equal their upper-case
            // characters, and 112 to 121 are the key codes of F1 to F10.
            switch ( keyCode )
            {
                // F1 or H toggles help.
                case 112: case 'H': return clickButton ( gui.buttonHelp );          // F1
                case 113: case 'D': return clickButton ( gui.buttonDisplay );       // F2
                case 114: case 'O': return clickButton ( gui.buttonOptions );       // F3
                case 115:           return clickButton ( gui.buttonShading );       // F4
                case 116:           return clickButton ( gui.buttonSelect );        // F5
                case 117: case 'V': return clickButton ( gui.buttonView );          // F6
                case 118: case 'R': return clickButton ( gui.buttonShowRays );      // F7
                case 119: case 'T': return clickButton ( gui.buttonObstruction );   // F8
                case 120: case 'A': return clickButton ( gui.buttonDiagram );       // F9
                // F10 or S toggles the sun path.
                case 121: case 'S': return clickButton ( gui.buttonSunPath );       // F10

                // Cycles the colour modes in menu order: 2 (radiation) wraps to 0.
                case 'C': return selectMenuItem ( gui.menuShading, ( gui.SolarDome.getColorMode() + 1 ) % 3 );
                // U, B, J, K and L select options items 0 to 4, as though clicked.
                case 'U': return selectMenuItem ( gui.menuOptions, 0 );
                case 'B': return selectMenuItem ( gui.menuOptions, 1 );
                case 'J': return selectMenuItem ( gui.menuOptions, 2 );
                case 'K': return selectMenuItem ( gui.menuOptions, 3 );
                case 'L': return selectMenuItem ( gui.menuOptions, 4 );

                // Keys 1 to 7 map to view items 0 to 6.
                case '1': case '2': case '3': case '4': case '5': case '6': case '7':
                    // Subtracting '1' turns the key into an item index.
                    return selectMenuItem ( gui.menuView, keyCode - '1' );
                // Key 9 maps to item 8, skipping the separator at 7.
                case '9': return selectMenuItem ( gui.menuView, 8 );                // Looking Down
                // F maps to item 9.
                case 'F': return selectMenuItem ( gui.menuView, 9 );                // Fit View

                // X, Y and Z fall through to one shared nudge.
                case 'X':
                case 'Y':
                case 'Z':
                    // Nudges the selection one snap step; releasing the key recalculates the
                    // shading.
                    float fStep = gui.SelectionManager.getSnap();
                    // Moves one snap step along the positive axis, which is 100 units by default.
                    // A planar selection keeps only the part along its normal, so pressing X on a
                    // facet facing +z does nothing.
                    return gui.SelectionManager.moveSelection ( keyCode == 'X' ? fStep : 0, keyCode == 'Y' ? fStep : 0, keyCode == 'Z' ? fStep : 0 );
            }
            // Other keys are not consumed.
            return false;
        }

        /**
         * Buttons with a popup open it; any other button takes the normal click path.
         */
        private boolean clickButton ( libGui.GButton button )
        {
            // invokePopupMenu returns false when the button has no menu.
            if ( !button.invokePopupMenu() )
                handleWidgetEvent ( button, libGui.EVENT_MOUSE_CLICKED );
            // The key counts as handled either way.
            return true;
        }

        /**
         * Selects the item, then runs the menu's click branch as if the user had clicked it.
         */
        private boolean selectMenuItem ( libGui.GMenu menu, int iItem )
        {
            // The item must be selected before the event, because the handler reads
            // getSelectedItem.
            menu.setSelectedItem ( iItem );
            // Runs the menu's click branch.
            handleWidgetEvent ( menu, libGui.EVENT_MOUSE_CLICKED );
            return true;
        }

        @Override
        public void handleMouseWheelEvent ( int iWheelDelta )
        {
            // Each wheel step away from the user zooms in by 10%; redraw as the drag path does.
            gui.Model.View.setZoomFactor ( gui.Model.View.getZoomFactor() * (float)Math.pow ( 1.1, -iWheelDelta ) );
            gui.redraw ( 0 );
        }

        // The sketch never makes its frame resizable, so nothing is laid out again here.
        @Override
        public void handleResizeEvent ( PGraphics pg, int iNewWidth, int iNewHeight )
        {
        }
    }

    // Selected item logic - allows selection of geometry by a user with the mouse.
    public class BaseElementSelection implements lib3D.EventHandlerInterface {

        // model containing the geometry
        protected lib3D pModel = null;

        // Helpers for animated effect of node display/selection
        protected int iPixelRadius = 8;
        /**
         * Node centre at the start of a drag.
         */
        protected PVector ptLastCentre = new PVector();
        /**
         * Position of the move handle. Its screen projection drives the hover test.
         */
        protected PVector ptNodeCentre = new PVector();

        // planar orientation of the selected geometry
        protected PVector ptNodeNormal = new PVector();
        /**
         * Bounding box of the selection, drawn as the object highlight when depth sorting is on.
         */
        protected lib3D.BoundingBox3D pExtents = null;
        /**
         * Plane that the drag pick point is projected onto, chosen at mouse press.
         */
        protected lib3D.Plane3D pPickPlane = null;

        /**
         * Position in the hit list, used by selectNextObject to continue cycling from here.
         */
        protected int iSelectionIndex = -1;
        /**
         * Screen position of the handle, -1 until drawn or after clearing.
         */
        protected int iScreenX = -1;
        protected int iScreenY = -1;
        /**
         * When true, moves are limited to the axes of the selection's normal.
         */
        protected boolean bHasSurfaceNormal = false;

        /**
         * Remembered for reselecting by id when the requested id is not found.
         */
        protected lib3D.Geometry pLastSelectedGeometry = null;
        protected lib3D.Facet pLastSelectedFacet = null;

        /**
         * Facet and object modes. They are also the indices of the Select menu items.
         */
        public static final int SELECT_Facet = 0;
        public static final int SELECT_Object = 1;
        /**
         * The default mode, chosen from the menu.
         */
        protected int iSelectionMode = SELECT_Facet;
        /**
         * The active mode. Control-click and double-click toggle it, and it returns to the default
         * on a new geometry or when the selection is cleared.
         */
        protected int iCurrentSelectionMode = SELECT_Facet;

        // sets both the default and the current selection mode
        public void setSelectionMode(int mode) {
            // Setting the default also replaces the active mode.
            iCurrentSelectionMode = iSelectionMode = mode;
        }

        /**
         * Returns the default, not the current mode. The Select button glyph is synced from it.
         */
        public int getSelectionMode() {
            return iSelectionMode;
        }

        // optional selected geometry instance that is highlighted
        protected lib3D.Geometry pSelectedGeometry = null;

        /**
         * Null when nothing is selected.
         */
        public lib3D.Geometry getSelectedGeometry() {
            return pSelectedGeometry;
        }

        /**
         * True when a geometry is selected.
         */
        public boolean hasSelection() {
            boolean bResult = false;
            if (pSelectedGeometry != null) {
                bResult = true;
            }
            return bResult;
        }

        // optional selected facet that is highlighted
        protected lib3D.Facet pSelectedFacet = null;

        /**
         * Null in object mode or when no facet was hit.
         */
        public lib3D.Facet getSelectedFacet() {
            return pSelectedFacet;
        }

        // optional identifying key to the selected element
        protected int iSelectedKey = -1;

        /**
         * -1 after clearing.
         */
        public int getSelectedIndexKey() {
            return iSelectedKey;
        }

        // is selected flag
        protected boolean bSelected = false;

        public void setSelected(boolean value) {
            bSelected = value;
        }

        public boolean isSelected() {
            return bSelected;
        }

        // is currently being dragged by the mouse flag
        protected boolean bDragging = false;

        public void setDragging(boolean value) {
            bDragging = value;
        }

        public boolean isDragging() {
            return bDragging;
        }

        // snap to grid
        protected float fSnap = 100.0f;

        /**
         * Non-positive increments are ignored.
         */
        public void setSnap(float increment) {
            // Only positive values replace the snap.
            if (increment > 0) fSnap = increment;
        }

        public float getSnap() {
            return fSnap;
        }

        // construction
        public BaseElementSelection(lib3D model) {
            // The model is required, because the constructor registers with it.
            if (model == null) {
                throw new NullPointerException("ERROR: ajmSelection() cannot have a null model parameter.");
            }

            // Keeps the model for picking and drawing.
            pModel = model;
            // Registering lets the model call handleEndDraw after each draw.
            if (pModel != null) pModel.addEventHandler(this);
        }

        // helper to initialise on drawing of the model
        public void handleInitialiseToView(lib3D model) {
        }

        // helper to setup the model infront of the stencil and clipping region for rendering
        public void handleBeginDraw(lib3D model, PGraphics gfx) {
        }

        // helper to render application specific data primitives after the model
        public void handleRender(lib3D model, PGraphics gfx, int idGeometry, int idTexture) {
        }

        // helper to cleanup the model after drawing models selection boxes for end user feedback
        public void handleEndDraw(lib3D model, PGraphics gfx) {
            // Draws the selection highlight, then the move handle on top: a yellow handle 15%
            // larger when hovered or dragging, red otherwise.
            float fSize;
            // Nothing is drawn without a selection.
            if ((pSelectedGeometry != null) && (gfx != null) && (model != null)) {
                // Handle size in model units.
                fSize = model.getAbsolutePointSize();

                // Section - Draw helpers for highlighted selection display

                // Turn on GL Hint to allow lines to be drawn above surface rendering...
                hint(DISABLE_DEPTH_TEST);

                // Setup the line weight/stroke colour
                gfx.pushStyle();
                // Thick lines for the highlight.
                gfx.strokeWeight(4.0f);

                // highlight selected object
                if ((pSelectedFacet != null) && (iCurrentSelectionMode == SELECT_Facet)) {
                    // The dome's facet is outlined without the red fill.
                    if (pSelectedGeometry != gui.SolarDome) {
                        // Filled facets get no stroke.
                        gfx.noStroke();
                        gfx.fill(0x66FF0000);
                        pSelectedFacet.drawSurface();
                    }

                    // The outline is drawn without fill.
                    gfx.noFill();
                    gfx.stroke(0xCCFF0000);
                    pSelectedFacet.drawOutline();
                }
                // Object highlight in object mode, or when no facet was picked.
                if ((pSelectedGeometry != null) && ((iCurrentSelectionMode == SELECT_Object) || (pSelectedFacet == null))) {

                    // With depth sorting, the bounding box is outlined. Otherwise the geometry
                    // outline is drawn over a faint fill.
                    if ((model.DefaultSettings.getDepthSort()) && (pExtents != null) && (pExtents.isValid())) {
                        // draw selection outline in red
                        gfx.noFill();
                        gfx.stroke(0xCCFF0000);
                        // Stroke weight from the model's outline setting.
                        gfx.strokeWeight(pModel.DefaultSettings.getStrokeWeight());
                        // Box lines sized by the relative point size.
                        pExtents.drawOutline(pModel.getRelativePointSize());
                    } else {
                        // draw selection outline in red
                        gfx.fill(0x22FF0000);
                        // Red outline over the faint fill.
                        gfx.stroke(0xCCFF0000);
                        // Outlines the whole geometry.
                        pSelectedGeometry.drawOutline();
                    }
                }

                // Section - Draw pivot point and 3D transform display move/rotate setup widget

                // project the node center in screen space for hit tests
                iScreenX = (int) gfx.screenX(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                // Recorded every draw, so hover tests use the handle's latest screen position.
                iScreenY = (int) gfx.screenY(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);

                // colour/style
                if ((bSelected) || (bDragging)) {
                    // Yellow while hovered or dragging.
                    gfx.stroke(0xFFFFFF00);
                    gfx.fill(0xFFFFFF00);
                    // The handle grows by 15%.
                    fSize *= 1.15f;
                } else {
                    // Red otherwise.
                    gfx.stroke(0xFFCC0000);
                    gfx.fill(0xFFCC0000);
                }
                // Thin lines for the handle.
                gfx.strokeWeight(1);
                // Planar selections get a two-headed arrow along the normal, 10 handle sizes each
                // way.
                if ((bHasSurfaceNormal)) {
                    // 3D geometry so draw 3D movement handles on surface normal
                    PVector ptStart = new PVector(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                    // Both arrow ends start at the centre.
                    PVector ptEnd = new PVector(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                    // Copies the normal, so scaling does not change the stored one.
                    PVector pt = new PVector(ptNodeNormal.x, ptNodeNormal.y, ptNodeNormal.z);
                    // With size 30, each arrow reaches 300 units from the centre.
                    pt.mult(fSize * 10);
                    ptStart.add(pt);
                    ptEnd.sub(pt);
                    // Two opposite arrows along the normal.
                    model.drawArrow3D(ptNodeCentre, ptStart, fSize);
                    model.drawArrow3D(ptNodeCentre, ptEnd, fSize);
                } else {
                    // 2D geometry so move handles along X/Y only
                    float fHandleSize = fSize / 1.5f;
                    // Otherwise four arrows along ±x and ±y. For example, size 30 gives 20-unit
                    // heads on 200-unit arrows.
                    float fLength = fHandleSize * 10f;
                    // Arrows along ±x.
                    PVector ptA = new PVector((ptNodeCentre.x - fLength), ptNodeCentre.y, ptNodeCentre.z);
                    PVector ptB = new PVector((ptNodeCentre.x + fLength), ptNodeCentre.y, ptNodeCentre.z);
                    model.drawArrow3D(ptNodeCentre, ptA, fHandleSize);
                    model.drawArrow3D(ptNodeCentre, ptB, fHandleSize);

                    // Arrows along ±y.
                    ptA.set(ptNodeCentre.x, (ptNodeCentre.y - fLength), ptNodeCentre.z);
                    ptB.set(ptNodeCentre.x, (ptNodeCentre.y + fLength), ptNodeCentre.z);
                    model.drawArrow3D(ptNodeCentre, ptA, fHandleSize);
                    model.drawArrow3D(ptNodeCentre, ptB, fHandleSize);
                    // Restores the size for the ball below. 20 × 1.5 = 30.
                    fSize = fHandleSize * 1.5f;
                }
                // draw node centre ball
                gfx.noStroke();
                // A ball at the centre of the handle.
                model.drawSphere3D(ptNodeCentre, fSize);
                // The depth test is turned off through the model.
                model.disableDepthTest();

                // Restore the line weight/stroke colour
                gfx.popStyle();
            }
        }

        // helpers to allow user select additional objects in the 3D workspace
        public boolean isMouseOver() {
            // Hover test on a ±8-pixel box around the handle's last drawn screen position.
            boolean bResult = false;

            // Nothing counts as hovered before the handle has been drawn, or after clearing.
            if ((iScreenX >= 0) && (iScreenY >= 0)) {
                // Inside the box around the handle.
                if ((mouseX >= iScreenX - iPixelRadius) && (mouseX <= iScreenX + iPixelRadius) &&
                        (mouseY >= iScreenY - iPixelRadius) && (mouseY <= iScreenY + iPixelRadius)) {
                    bResult = true;
                }
            }
            return bResult;
        }

        /**
         * Hand cursor while the handle is hovered.
         */
        public void setCursor() {
            if (bSelected) {
                cursor(HAND);
            } else {
                cursor(ARROW);
            }
        }

        /**
         * Flips facet and object mode, but stays in facet mode when there is no geometry to act
         * on.
         */
        private int toggleSelectionMode(int iSelectionMode) {
            // Flips between the two modes.
            int iResult = (iSelectionMode == SELECT_Facet) ? SELECT_Object : SELECT_Facet;
            // Object mode needs a selected geometry.
            if ((iResult == SELECT_Object) && (pSelectedGeometry == null)) {
                // cant select an object if one is not currently selected ater all
                iResult = SELECT_Facet;
            }
            // The flipped mode, or facet mode.
            return iResult;
        }

        /**
         * Changes the active mode only, and shows it on the Select button.
         */
        private void setCurrentSelectionMode(int iSelectionMode) {
            iCurrentSelectionMode = iSelectionMode;
            // The button glyph reflects the active mode.
            gui.buttonSelect.setGlyph(gui.menuSelect.getItemImage(iSelectionMode));
        }

        /**
         * Selects by id, taking the facet with the given key. When the id is not found, the last
         * selection is restored unless it was the dome.
         */
        public boolean selectObject(String id, int iSelectedKey) {
            // The model is searched by id.
            lib3D.Geometry pObject = pModel.getById(id);

            // Found: select it with its facet.
            if (pObject != null) {
                // Index 0 and key 0 are passed with the found object.
                return selectObject(0, pObject, pObject.getFacet(iSelectedKey), 0);
            } else if (pLastSelectedGeometry != null) {
                // try to reselect last item we had selected
                if (pLastSelectedGeometry == gui.SolarDome) {
                    // Solar dome is non-interactive
                } else {
                    // Falls back to the last selection, which is not the dome.
                    return selectObject(0, pLastSelectedGeometry, pLastSelectedFacet, 0);
                }
            }
            // Nothing could be selected.
            return false;
        }

        /**
         * Stores the selection, then takes the handle's centre and normal from the facet if there
         * is one, else from the whole geometry.
         */
        public boolean selectObject(int iSelectionIndex, lib3D.Geometry pSelectedGeometry, lib3D.Facet pSelectedFacet, int iSelectedKey) {

            // A null geometry clears the selection and reports failure.
            if (pSelectedGeometry == null) {
                // invalid geometry selected
                clearSelection();
                return false;
            }
            // Stores the index key.
            this.iSelectedKey = iSelectedKey;

            this.pSelectedFacet = pSelectedFacet;
            this.pSelectedGeometry = pSelectedGeometry;
            this.iSelectionIndex = iSelectionIndex;
            // Always true after the null check above.
            if (this.pSelectedGeometry != null) {

                if (this.pSelectedFacet != null) {
                    // user has chosen an individual facet so get the surface normal
                    // and centre of that facet
                    bHasSurfaceNormal = this.pSelectedFacet.isPlanar();
                    // The facet's normal and centre place the handle.
                    this.pSelectedFacet.getSurfaceNormal(ptNodeNormal);
                    this.pSelectedFacet.getGeometricCentre(ptNodeCentre);
                } else {
                    // user has chosen and entire object instead of an individual facet so get the
                    // surface normal and centre of the whole object
                    bHasSurfaceNormal = this.pSelectedGeometry.isPlanar();
                    // The whole object's normal and centre place the handle.
                    this.pSelectedGeometry.getSurfaceNormal(ptNodeNormal);
                    this.pSelectedGeometry.getCentrePos(ptNodeCentre);
                }
                // Normals shorter than 0.0001 fall back to +z, so moves and the pick plane stay
                // defined.
                if (ptNodeNormal.mag() < 0.0001f) {
                    // small or no normal
                    ptNodeNormal.set(0, 0, 1);
                }

                // store the extents and remember the selection
                pExtents = this.pSelectedGeometry.getBoundingBox();
                // Remembered for selectObject by id.
                pLastSelectedGeometry = this.pSelectedGeometry;
                pLastSelectedFacet = this.pSelectedFacet;
                return true;
            }
            return false;
        }

        // helpers to cycle through the collection of items under and around the mouse
        public boolean selectNextObject(boolean asc) {

            // start from the current point in the list
            return selectNextObject(iSelectionIndex, asc);
        }

        /**
         * Cycles through the current hit list, starting after iIndex and wrapping at either end.
         * It tries each entry at most once. For example, with 3 hits and index 2 ascending, it
         * tries 0, 1 and then 2.
         */
        public boolean selectNextObject(int iIndex, boolean asc) {
            lib3D.Geometry pPreviousGeometry;
            lib3D.Facet pPreviousFacet;
            lib3D.HitTestResult3D pHitResult;
            boolean bResult = false;

            pHitResult = null;

            // loop around the hit test results looking for the next object
            pPreviousGeometry = pSelectedGeometry;
            pPreviousFacet = pSelectedFacet;
            // Uses the hit list of the last pick.
            int iHitCount = pModel.Selection.getHitCount();
            // The counter runs independently of the wrapping position.
            for (int i = 0, iSelection = iIndex; i < iHitCount; i++) {
                // iterate through the items which we hit in the selection square
                if (asc) iSelection++;
                else iSelection--;
                // Descending below 0 wraps to the last hit.
                if (iSelection < 0) iSelection = (iHitCount - 1);
                // Ascending past the end wraps to the first.
                if (iSelection >= iHitCount) iSelection = 0;

                // The hit at the current position.
                pHitResult = pModel.Selection.getHitResult(iSelection);
                // Hits at 0.5 or closer are skipped, as in pressing.
                if ((pHitResult != null) && (pHitResult.fDistance > 0.5f) && (selectObject(iSelection, pHitResult.pHitGeometry, pHitResult.pHitFacet, pHitResult.iIndexKey))) {
                    // Was the control key pressed?
                    if (gui.isModifierKeyPressed(CONTROL)) {
                        // toggle the current selection mode type
                        setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                    } else if (pSelectedGeometry != pPreviousGeometry) {
                        // if new geometry selected reset mode
                        setCurrentSelectionMode(iSelectionMode);
                    }
                    // Stops at the first hit that could be selected.
                    bResult = true;
                    break;
                }
            }
            // Redraws only if the selection changed.
            if ((pPreviousFacet != pSelectedFacet) || (pPreviousGeometry != pSelectedGeometry)) {
                gui.redraw(0);
            }
            return bResult;
        }

        // helper to move the selected geometry along the itersection point of the surface normal
        // under the mouse through the geometry based on fraction screen to world units input
        public boolean moveSelection(float dx, float dy, float dz) {

            // check if we have a selected node to return
            if (pSelectedGeometry != null) {
                // The nudge or drag offset in model units.
                PVector ptMove = new PVector(dx, dy, dz);

                // A planar selection keeps only the components along its normal's axes. A normal
                // of (0, 0, 1) turns (50, 20, 100) into (0, 0, 100), and (0.6, 0.8, 0) turns (100,
                // 100, 0) into (60, 80, 0).
                if (bHasSurfaceNormal) {
                    // limit movement along surface normal direction for 3D objects only.
                    ptMove.mult(new PVector(Math.abs(ptNodeNormal.x), Math.abs(ptNodeNormal.y), Math.abs(ptNodeNormal.z)));
                }

                // Moves that are effectively zero are skipped, which avoids a reshade.
                if (pModel.ptWorldOrigin.dist(ptMove) > 0.0001f) {
                    // The facet moves in facet mode with a facet picked. Otherwise the whole
                    // object moves.
                    if ((iCurrentSelectionMode == SELECT_Facet) && (pSelectedFacet != null)) {
                        pSelectedGeometry.moveFacet(pSelectedFacet, ptMove.x, ptMove.y, ptMove.z);
                    } else {
                        pSelectedGeometry.moveObject(ptMove.x, ptMove.y, ptMove.z);
                    }
                    // The update after the move runs the building's form callback.
                    pSelectedGeometry.update(true);

                    // reset position
                    if (pSelectedFacet != null) {
                        pSelectedFacet.getGeometricCentre(ptNodeCentre);
                    } else {
                        pSelectedGeometry.getCentrePos(ptNodeCentre);
                    }

                    // TODO: this type of code shouldnt be littered around in the library
                    if (pSelectedGeometry == gui.SolarDome) {
                        // Moving the dome changes every ray origin, so its points are rebuilt and
                        // a single-ray full pass runs.
                        gui.SolarDome.updatePosition();
                        // Rebuilds the dome points, then a full single-ray pass.
                        gui.SolarDome.calculateShading(false);
                    } else {
                        // A moved building takes the incremental path, which falls back to a full
                        // single-ray pass when fast update is off.
                        gui.SolarDome.calculateShading(pSelectedGeometry);
                    }

                    // Redraw type 0.
                    gui.redraw(0);
                    return true;
                }
            }
            return false;
        }

        // helper to free selection
        public void clearSelection() {
            // Only a real clearing triggers a redraw.
            boolean bInvalidate = (pSelectedGeometry != null);
            pExtents = null;
            pSelectedFacet = null;
            pSelectedGeometry = null;
            // The active mode returns to the default.
            setCurrentSelectionMode(iSelectionMode);
            ptNodeNormal.set(0, 0, 1);
            bHasSurfaceNormal = false;
            setSelected(false);
            setDragging(false);
            iSelectionIndex = -1;
            iSelectedKey = -1;
            iScreenX = -1;
            iScreenY = -1;
            // Redraws only when something was selected.
            if (bInvalidate) {
                gui.redraw(0);
            }
        }

        /**
         * MouseEvent handler callbacks
         *
         * These methods handle user selection and movement of valid geometry within the
         * <code>lib3D.Scene</code>
         **/
        public boolean handleMousePressed() {
            // True when the press was used by the selection.
            boolean bResult = false;

            // A double-click flips facet and object mode on the current selection. It is consumed
            // even with nothing selected, and so never starts a pick.
            if (mouseEvent.getClickCount() == 2) {
                // user double clicked the mouse
                if (this.pSelectedGeometry != null) {
                    // toggle the current selection mode type
                    setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                    // Shows the new mode.
                    gui.redraw(0);
                }
                // mouse command consumed
                return true;
            }

            // if we already have a selection and that selection is under or very close to the current
            // cursor position then return the selected node with no reselect and just drag
            if ((bSelected) && (isMouseOver())) {
                // new selection

                // create a new view aligned plane to determine mouse position as we drag
                if (bHasSurfaceNormal) {
                    // The pick plane is chosen by the view, through the centre and along the
                    // normal.
                    pPickPlane = pModel.View.getBestPickPlaneForView(ptNodeCentre, ptNodeNormal);
                } else {
                    // 2d geometry use view aligned along z axis
                    pPickPlane = pModel.new Plane3D(0, 0, 1, -ptNodeCentre.z);
                }

                // start the drag of the selection and store the offset between the clicked position and
                // the original node centre for transformation of movement later
                ptLastCentre.set(ptNodeCentre.x, ptNodeCentre.y, ptNodeCentre.z);
                // Converts the mouse position into a point on the pick plane.
                PVector ptNew = pModel.View.getPickPointOnPlane(pPickPlane);
                // Snapping applies only for increments above 0.9.
                if (fSnap > 0.9f) {
                    lib3D.snapTo(ptNew, fSnap);
                }
                // Dragging starts.
                setDragging(true);

                // node affected, mouse handled
                bResult = true;
            } else {
                // find and select new object
                lib3D.Geometry pLastSelectedGeometry = pSelectedGeometry;
                // The previous selection is kept to detect a change.
                lib3D.Facet pLastSelectedFacet = pSelectedFacet;

                // mouse pressed, perform object hit test to find intersected face on any local geometry
                int iHitCount = pModel.Selection.pickSelect();
                // Only the first hit farther than 0.5 is tried. The loop stops there whether or
                // not it could be selected.
                if (iHitCount > 0) {
                    // loop through each 3D object we hit in the selection
                    for (int i = 0; i < iHitCount; i++) {
                        // Hits in the list order.
                        lib3D.HitTestResult3D pHitResult = pModel.Selection.getHitResult(i);
                        // Hits at 0.5 or closer are skipped.
                        if ((pHitResult != null) && (pHitResult.fDistance > 0.5f)) {
                            // Selects the hit geometry and facet.
                            if (selectObject(i, pHitResult.pHitGeometry, pHitResult.pHitFacet, pHitResult.iIndexKey)) {
                                // Was the control key pressed?
                                if (gui.isModifierKeyPressed(CONTROL)) {
                                    // toggle the current selection mode type
                                    setCurrentSelectionMode(toggleSelectionMode(iCurrentSelectionMode));
                                } else if (this.pSelectedGeometry != pLastSelectedGeometry) {
                                    // if new geometry selected reset mode
                                    setCurrentSelectionMode(iSelectionMode);
                                }
                            }
                            // Stops after the first accepted hit.
                            break;
                        }
                    }
                    // Redraws only if the selection changed.
                    if ((pLastSelectedFacet != pSelectedFacet) || (pLastSelectedGeometry != pSelectedGeometry)) {
                        gui.redraw(0);
                    }
                } else {
                    // user didnt select anything with the mouse
                    clearSelection();
                }
                // A successful pick counts as handled.
                if (this.pSelectedGeometry != null) {
                    // node selection affected, mouse handled
                    bResult = true;
                }
            }
            return bResult;
        }

        /**
         * Ends a drag with a full multi-ray calculation on updated scene links, replacing the
         * quicker incremental results computed while dragging.
         */
        public boolean handleMouseReleased() {

            // was a dragging operation on an gui3D node
            if (bDragging) {
                // Dragging ends.
                setDragging(false);
                // The hover state is recomputed at the release point.
                setSelected(isMouseOver());

                // rebuild structural model links after moving geometry
                pModel.Scene.updateChildren(true);

                // A full 5-ray pass after the move.
                gui.SolarDome.calculateShading(true);

                gui.redraw(0);
                // The cursor follows the new hover state.
                setCursor();
                return true;
            }
            return false;
        }

        /**
         * Mirrors the handle hover into the selected flag, and also refreshes the dome's hover
         * cursor. It always returns false, so it never consumes the move.
         */
        public boolean handleMouseMoved() {
            // Tests the handle under the pointer.
            boolean bMouseOver = isMouseOver();

            // Acts only when the hover state changed.
            if (bMouseOver != bSelected) {
                // Moving off the handle ends a drag.
                if (!bMouseOver) setDragging(false);
                setSelected(bMouseOver);
                gui.redraw(0);
                setCursor();
            }

            // The dome hover is refreshed on every move.
            if (gui.SolarDome != null) {
                gui.SolarDome.isMouseOver();
            }
            return false;
        }

        /**
         * Set while a drag step is processed. A call that finds it set clears it and does nothing.
         */
        private boolean bProcessingLastDrag = false;

        /**
         * Moves the selection by the offset between the snapped pick point and the current handle
         * centre. moveSelection then moves the centre, so each step is relative to the last one.
         * For example, a pick at (1300, 600, 0) with the centre at (1200, 500, 0) moves it by
         * (100, 100, 0).
         */
        public boolean handleMouseDragged() {
            boolean bHandled = false;

            // A call that finds the flag set is dropped after clearing it.
            if (bProcessingLastDrag) {
                // we set a flag to stop appearently multiple calls to handleMouseDragged()
                // at how the event loop works.. at the moment at least
                bProcessingLastDrag = false;
                // That call is not handled.
                return false;
            } else if ((bSelected) && (bDragging) && (pModel != null) && (pSelectedGeometry != null)) {
                // stop processing the drag on the next call on mouse dragged
                bProcessingLastDrag = true;

                // handle all mouse based movement
                PVector ptNew = pModel.View.getPickPointOnPlane(pPickPlane);
                // Snapping uses the same rule as pressing.
                if (fSnap > 0.9f) {
                    lib3D.snapTo(ptNew, fSnap);
                }

                // The offset is measured from the current handle centre.
                if (moveSelection((ptNew.x - this.ptNodeCentre.x),
                        (ptNew.y - this.ptNodeCentre.y),
                        (ptNew.z - this.ptNodeCentre.z))) {
                    // drag consumed by movement
                    bHandled = true;
                }
                // we are finished with processing the last drag
                bProcessingLastDrag = false;
            }
            // True when the selection moved.
            return bHandled;
        }

    }

    /**
     * Standalone launcher.
     */
    static public void main(String[] passedArgs) {
        // The arguments request a white background and name the sketch class to run.
        String[] appletArgs = new String[]{"--bgcolor=#FFFFFF", "SiteAnalysis"};
        // PApplet.main creates the sketch from the class name in the arguments.
        PApplet.main(appletArgs);
    }
}
