/*
 * A Clip's parent origin and clip rectangle, plus the Graphics to draw with.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawContext extends Clip
{
	public Graphics graphics;
}
