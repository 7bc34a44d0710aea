import processing.core.PConstants;
import processing.core.PGraphics;

public class libGui implements PConstants {
  
public InterfaceColours DefaultColours = new InterfaceColours();

protected PGraphics pCanvas = null;

/**
 * Every glyph draws onto pCanvas, which starts null, so it must be assigned before any draw method
 * runs.
 */
public class GStateImage { 
  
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
    //---- draws an orthographic cube outline; a face colour of 1 leaves that face unfilled.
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
    if (nC4 != 1) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC4);
      pCanvas.vertex(nXs+6,nYs);
      pCanvas.vertex(nXs+6,nYs+7);
      pCanvas.vertex(nXs+12,nYs+13);
      pCanvas.vertex(nXs+12,nYs+6);
      pCanvas.endShape();
    }
    if (nC5 != 1) {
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
    if (nC1 != 1) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC1);
      pCanvas.vertex(nXs+6,nYs);
      pCanvas.vertex(nXs+12,nYs+6);
      pCanvas.vertex(nXs+6,nYs+12);
      pCanvas.vertex(nXs,nYs+6);
      pCanvas.endShape();
    }
    if (nC2 != 1) {
      pCanvas.beginShape(QUAD);
      pCanvas.stroke(DefaultColours.BorderPressed);
      pCanvas.fill(nC2);
      pCanvas.vertex(nXs,nYs+6);
      pCanvas.vertex(nXs,nYs+13);
      pCanvas.vertex(nXs+6,nYs+19);
      pCanvas.vertex(nXs+6,nYs+12);
      pCanvas.endShape();
    }
    if (nC3 != 1) {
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
 
}

}
