/*
 * Stand-in for JOGL 1's javax.media.opengl.GL, which no registry serves. It holds only the members
 * that SiteAnalysis.setup calls. The software PGraphics3D renderer underneath the renderer stand-in
 * has no line smoothing or polygon offset to switch, so these calls change nothing.
 */
package javax.media.opengl;

public class GL {
  public static final int GL_LINE_SMOOTH = 0x0B20;
  public static final int GL_POLYGON_SMOOTH = 0x0B41;
  public static final int GL_POLYGON_OFFSET_FILL = 0x8037;

  public void glEnable(int cap) {
  }

  public void glDisable(int cap) {
  }

  public void glPolygonOffset(float factor, float units) {
  }
}
