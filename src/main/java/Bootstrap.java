// The frames: each one runs Skater.tick with the time gone by, about 25 times a second, while the MIDlet runs.
public final class Bootstrap implements Runnable
{
	public Bootstrap()
	{
		new Thread(this).start();
	}

	public void run()
	{
		SkaterMIDlet app = Skater.app;
		long last = System.currentTimeMillis();

		while (!app.destroyed)
		{
			long now = System.currentTimeMillis();
			boolean drawn;

			// the flush waits for the host's event thread to paint, which may be waiting for the game with a key
			synchronized (Skater.game)
			{
				drawn = !app.paused && Skater.tick((int)(now - last));
			}

			if (drawn)
				app.canvas.flushGraphics();

			last = now;

			try
			{
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
