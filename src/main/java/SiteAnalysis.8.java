import processing.core.PApplet;
import processing.core.PVector;

// Resets the vertex layout of the model's geometries to fixed site coordinates, and holds four
// geometry update callbacks that keep each form's vertices consistent, with a minimum spacing
// between dependent vertices.
public class SiteAnalysis extends PApplet {

  myGui gui = null;

  /**
   * Does nothing until the GUI and its model exist. Children 0 to 3 must hold at least 26, 12, 8
   * and 8 vertices.
   */
  public void ResetModelGeometry() {
    if (gui == null || gui.Model == null) {
      return;
    }

    {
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

      lib3D.Geometry model2 = gui.Model.Scene.getChildAsGeometry(2);

      model2.setVertex(  0, 4000, 4000, 0);
      model2.setVertex(  1, 4000, 6000, 0);
      model2.setVertex(  2, 6000, 6000, 0);
      model2.setVertex(  3, 6000, 4000, 0);

      model2.setVertex(  4, 4000, 4000, 2000);
      model2.setVertex(  5, 4000, 6000, 4000);
      model2.setVertex(  6, 6000, 6000, 4000);
      model2.setVertex(  7, 6000, 4000, 2000);

      lib3D.Geometry model3 = gui.Model.Scene.getChildAsGeometry(3);
      
      model3.setVertex( 0, -6000, -6000, 0);
      model3.setVertex( 1, -6000, -4000, 0);
      model3.setVertex( 2, -4000, -4000, 0);
      model3.setVertex( 3, -4000, -6000, 0);

      model3.setVertex( 4, -6000, -6000, 6000);
      model3.setVertex( 5, -6000, -4000, 6000);
      model3.setVertex( 6, -4000, -4000, 6000);
      model3.setVertex( 7, -4000, -6000, 6000);
      
      // Called once, after all four children have their final coordinates.
      gui.Model.Scene.updateChildren(true);
    }//update
  }

  class CheckModelForm01 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Needs at least 26 vertices, since indices 0 to 25 are read and written.
      if (geo.getVertexCount() > 25) {
        final float offs=100;
        // Edits below go through the PVector objects the array refers to; nothing is written back
        // to VertexList afterwards.
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);
        int i = 0;
        for (i = 8; i < 16; i++) {
          if (temp[i].z < temp[0].z + offs) {
            temp[i].z = temp[0].z + offs;
          }//if
        }//for i

        // Runs after the 8 to 15 loop, so the roof (18 to 21) stays at least 100 above the mid
        // level and 200 above the base, e.g. base 0 gives a roof of at least 200.
        for (i = 18; i < 22; i++) {
          if (temp[i].z < temp[8].z + offs) {
            temp[i].z = temp[8].z + offs;
          }//if
        }
        // Copied after the z clamps, so 16, 17, 24 and 25 take the already raised mid height of
        // vertex 8.
        temp[16].x=temp[5].x;
        temp[16].y=temp[5].y;
        temp[16].z=temp[8].z;

        temp[17].x=temp[4].x;
        temp[17].y=temp[4].y;
        temp[17].z=temp[8].z;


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



        // Keeps the wing edge at least 100 beyond vertex 6, e.g. 6.y = 4000 and 3.y = 4050 moves
        // 3.y to 4100.
        if (temp[3].y < temp[6].y + offs) {
          temp[3].y = temp[6].y + offs;
          temp[4].y = temp[3].y;
          temp[17].y = temp[3].y;
          temp[20].y = temp[3].y;
          temp[19].y = temp[3].y;
          temp[12].y = temp[3].y;
          temp[11].y = temp[3].y;
        }

        if (temp[7].y > temp[6].y - offs) {
          temp[7].y = temp[6].y - offs;
          temp[0].y = temp[7].y;
          temp[8].y = temp[7].y;
          temp[15].y = temp[7].y;
        }

        // Uses the 3.y set just above, so with 3.y = 4100 vertex 2 ends at 4200 or more; swapping
        // the two checks would lose this.
        if (temp[2].y < temp[3].y + offs) {
          temp[2].y = temp[3].y + offs;
          temp[1].y = temp[2].y;
          temp[9].y = temp[2].y;
          temp[10].y = temp[2].y;
        }


        //x
        temp[9].x = temp[8].x = temp[14].x = temp[0].x;
        temp[12].x = temp[13].x = temp[18].x = temp[19].x = temp[12].x;
        temp[7].x = temp[14].x = temp[15].x = temp[6].x;
        temp[3].x = temp[10].x = temp[11].x = temp[2].x;
        temp[5].x = temp[21].x = temp[20].x = temp[17].x = temp[16].x = temp[4].x;

        //y
        temp[7].y = temp[8].y = temp[15].y = temp[0].y;
        temp[6].y = temp[14].y = temp[13].y = temp[18].y = temp[21].y = temp[16].y = temp[5].y;
        temp[4].y = temp[11].y = temp[12].y = temp[19].y = temp[20].y = temp[17].y = temp[3].y;


        temp[2].y = temp[9].y = temp[10].y = temp[1].y = temp[2].y;


        //z
        temp[1].z = temp[2].z = temp[3].z = temp[4].z=
          temp[5].z = temp[6].z = temp[7].z = temp[0].z;


        temp[19].z = temp[18].z = temp[20].z = temp[21].z = temp[18].z;
        temp[8].z = temp[9].z = temp[10].z = temp[11].z = temp[12].z = temp[13].z = temp[14].z = temp[15].z = temp[16].z= temp[17].z = temp[8].z;
      }
    }
  }


  class CheckModelForm02 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Needs 12 vertices: 0 to 5 form the lower ring and i + 6 is the upper vertex above i.
      if (geo.getVertexCount() > 11) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;

        for (i = 0; i < 6; i++) {
          if (temp[i+6].z < temp[i].z + offs) {
            temp[i+6].z = temp[i].z + offs;
          }//if
        }//for i

        // The clamp direction follows which side of vertex 2 vertex 1 lies on; when the two x
        // values are equal, neither branch applies and 1.y stays as it is.
        if (temp[1].x < temp[2].x) {
          if (temp[1].y < temp[0].y + offs) {
            temp[1].y = temp[0].y + offs;
          }
        }
        if (temp[1].x > temp[2].x) {
          if (temp[1].y > temp[3].y - offs) {
            temp[1].y = temp[3].y - offs;
          }
        }
        temp[2].y = temp[1].y;
        temp[7].y = temp[1].y;
        temp[8].y = temp[1].y;

        // The same holds here: when 1.y equals 0.y, 0.x is not clamped.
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
        temp[1].x = temp[0].x;
        temp[6].x = temp[0].x;
        temp[7].x = temp[0].x;
        if (temp[1].x < temp[2].x) {
          if (temp[3].y < temp[5].y + offs) {
            temp[3].y = temp[5].y + offs;
            temp[4].y = temp[3].y;
            temp[9].y = temp[3].y;

            temp[10].y = temp[3].y;
          }
        }
        if (temp[1].x > temp[2].x) {
          if (temp[5].y > temp[3].y - offs) {
            temp[5].y = temp[3].y - offs;
            temp[0].y = temp[5].y;
            temp[6].y = temp[5].y;
            temp[11].y = temp[5].y;
          }
        }//if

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
        temp[3].x = temp[2].x;
        temp[8].x = temp[2].x;
        temp[9].x = temp[2].x;

        // Lower ring takes the z of vertex 0 and upper ring the z of vertex 6, which was kept at
        // least 100 above its base vertex.
        temp[1].z = temp[2].z = temp[3].z = temp[4].z= temp[5].z = temp[0].z;
        temp[6].z = temp[7].z = temp[8].z = temp[9].z = temp[10].z = temp[11].z = temp[6].z;
      }//if
    }
  }


  class CheckModelForm03 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      // Needs 8 vertices: 0 to 3 are the base and i + 4 is the top vertex above i.
      if (geo.getVertexCount()>7) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;

        for (i = 0; i < 4; i++) {
          if (temp[i+4].z < temp[i].z + offs) {
            temp[i+4].z = temp[i].z + offs;
          }//if
        }//for i
        // Only x is aligned here; y and z of the corners are left as they are.
        temp[3].x = temp[7].x = temp[6].x = temp[2].x;
        temp[1].x = temp[5].x = temp[4].x = temp[0].x;
      }
    }
  }

  class CheckModelForm04 implements lib3D.GeometryUpdateCallback {
    public void handleUpdate(lib3D.Geometry geo, boolean updateBuffer) {
      if (geo.getVertexCount()>7) {
        final float offs=100;
        PVector[] vertexBuffer = new PVector[geo.VertexList.size()];
        PVector[] temp = geo.VertexList.toArray(vertexBuffer);

        int i;
        for (i = 0; i < 4; i++) {
          if (temp[i+4].z < temp[i].z + offs) {
            temp[i+4].z = temp[i].z + offs;
          }//if
        }//for i
        temp[3].x = temp[7].x = temp[6].x = temp[2].x;
        temp[1].x = temp[5].x = temp[4].x = temp[0].x;

        // Unlike form 03, this also squares the footprint in y and flattens both levels. Vertex 4
        // was clamped first, so the top stays at least 100 above the base.
        temp[3].y = temp[7].y = temp[4].y = temp[0].y;
        temp[2].y = temp[6].y = temp[5].y = temp[1].y;


        temp[1].z = temp[2].z = temp[3].z = temp[0].z;
        temp[5].z = temp[6].z = temp[7].z = temp[4].z;
      }
    }
  }



}
