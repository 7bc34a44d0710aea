/*
 * Stand-in for Processing 1.x's OpenGL renderer (processing.opengl.PGraphicsOpenGL), which no
 * registry serves. size(w, h, OPENGL) loads this class by name; it is the real software renderer
 * PGraphics3D with the beginGL()/endGL() pair that SiteAnalysis.setup calls around its GL settings.
 */
package processing.opengl;

import javax.media.opengl.GL;

import processing.core.PGraphics3D;

public class PGraphicsOpenGL extends PGraphics3D {
  public GL gl = new GL();

  public GL beginGL() {
    return gl;
  }

  public void endGL() {
  }
}
