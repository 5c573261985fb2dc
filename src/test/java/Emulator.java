import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game as the host does, with no window, the first time (and once it has ended); after that as the
// MIDlet starts it afresh. Its own frames then stop (destroyed), and the tests run them.
public final class Emulator
{
	// Nothing saved, as on a first start.
	public static SkaterMIDlet start(String locale) throws Exception
	{
		// Only after an earlier start: the store is deleted so this start saves nothing over, and
		// a store that is not there throws, which is ignored.
		if (Skater.app != null)
			try
			{
				javax.microedition.rms.RecordStore.deleteRecordStore("skater");
			}
			catch (javax.microedition.rms.RecordStoreException e)
			{
			}

		return restart(locale);
	}

	// What was saved kept.
	public static SkaterMIDlet restart(String locale) throws Exception
	{
		System.setProperty("microedition.locale", locale);

		// The MIDlet is reused while the emulator still holds its context; clearing current lets
		// startApp build everything again.
		if (Skater.app != null && MIDletBridge.getMIDletContext(Skater.app) != null)
		{
			synchronized (Skater.app)
			{
				Skater.app.current = null;
				Skater.app.startApp();
			}
		}
		else
		{
			Skater.app = null;
			java.io.File jad = java.io.File.createTempFile("skater", ".jad");
			java.io.FileWriter writer = new java.io.FileWriter(jad);
			writer.write("MIDlet-1: Skater,,SkaterMIDlet\nMIDlet-Name: Skater\nMIDlet-Vendor: Skater\nMIDlet-Version: 1.22.54\n");
			writer.close();
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "SkaterMIDlet"});
		}

		// Waits up to 5 s (100 × 50 ms) for startApp to set the globals.
		for (int i = 0; i < 100 && (Skater.app == null || Skater.app.current == null); i++)
			Thread.sleep(50);

		synchronized (Skater.game)
		{
			// Set under the game lock so the MIDlet's own frames stop and only the tests run
			// frames from here on.
			Skater.app.destroyed = true;
		}

		run(1, 40);
		return Skater.app;
	}

	public static SkaterMIDlet start() throws Exception
	{
		return start("en-US");
	}

	// frames of delta ms each
	public static void run(int frames, int delta)
	{
		synchronized (Skater.game)
		{
			for (int i = 0; i < frames; i++)
				Skater.tick(delta);
		}
	}

	// a frame (the screen shows its page), a key pressed and let go, then two frames
	public static void press(int code)
	{
		run(1, 40);
		Skater.keyEvent(code, 0, Skater.app);
		Skater.keyEvent(code, 1, Skater.app);
		run(2, 40);
	}

	public static ActionScreen screen()
	{
		return (ActionScreen)Skater.app.current.chainHead;
	}
}
