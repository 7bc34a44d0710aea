import processing.core.PApplet;

/**
 * A sketch that is never started: the tests give it a canvas and set its frame count and pointer
 * position themselves.
 */
public class LibGuiTestApplet extends PApplet
{
	public LibGuiTestApplet()
	{
		g = createGraphics(400, 300, JAVA2D);
	}

	public boolean isLooping()
	{
		return looping;
	}
}
