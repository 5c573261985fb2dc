import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: the MIDlet that the host runs. It builds the globals, the canvas and the controller (GameScreen2),
// whose Bootstrap runs the frames.
public final class SkaterMIDlet extends MIDlet
{
	public GameScreen2 current;
	public GameScreen canvas;
	// the display while it vibrates
	public Display handle;
	public boolean paused;
	public boolean destroyed;

	// The host starts the MIDlet, and GameScreen.showNotify starts it again from another thread: it starts once.
	public synchronized void startApp()
	{
		// Cleared before the check below, so a resume after pauseApp unpauses even when nothing is
		// rebuilt.
		paused = false;

		if (current != null)
			return;

		Skater.app = this;
		Skater.game = new Skater(0);

		// Built under the lock Emulator.run takes for its frames, so no frame sees the canvas or
		// controller half made.
		synchronized (Skater.game)
		{
			Skater.canvas = new DrawContext();
			canvas = new GameScreen();
			((DrawContext)Skater.canvas).graphics = canvas.graphics;
			current = new GameScreen2(0);
		}

		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
		paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		destroyed = true;
	}
}
