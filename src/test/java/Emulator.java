import org.microemu.app.Headless;

// Starts the game as the host does, with no window, the first time; after that as the MIDlet starts it afresh.
// The tests then run its frames themselves.
public final class Emulator
{
	public static SkaterMIDlet start() throws Exception
	{
		if (Skater.app != null)
		{
			Skater.app.current = null;
			Skater.app.startApp();
		}
		else
		{
			System.setProperty("microedition.locale", "en-US");
			java.io.File jad = java.io.File.createTempFile("skater", ".jad");
			java.io.FileWriter writer = new java.io.FileWriter(jad);
			writer.write("MIDlet-1: Skater,,SkaterMIDlet\nMIDlet-Name: Skater\nMIDlet-Vendor: Skater\nMIDlet-Version: 1.22.54\n");
			writer.close();
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "SkaterMIDlet"});
		}

		for (int i = 0; i < 100 && (Skater.app == null || Skater.app.current == null); i++)
			Thread.sleep(50);

		Skater.app.paused = true;
		return Skater.app;
	}

	// frames of delta ms each
	public static void run(int frames, int delta)
	{
		synchronized (Skater.game)
		{
			for (int i = 0; i < frames; i++)
				Skater.tick(delta, Skater.app.canvas);
		}
	}
}
