import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void theMidletStartsOnTheFirstStartupPage() throws Exception
	{
		SkaterMIDlet app = Emulator.start();
		Emulator.run(2, 40);
		ActionScreen first = (ActionScreen)app.current.chainHead;
		assertEquals(ActionScreen.ST_TO_PSWORD, first.state);
		assertNotNull(first.menuSprite);
		assertSame(app.current, first.owner);
		assertSame(first, first.menuSprite.owner);
		assertEquals("English is kept: no language list", 6, first.stateKind);
		// A start with no locale gives language 3, kept, so kind 6 comes first and the list is
		// skipped.
		assertEquals(3, app.current.world.language);
	}

	// Keys that the host hands on from its event thread while the program's own frames run, each of which waits
	// for the host to paint: the frames go on.
	@Test
	public void keysFromTheHostWhileTheFramesRunLeaveThemRunning() throws Exception
	{
		SkaterMIDlet app = ScreensTest.mainMenu();
		DisplayAccess display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
		final boolean[] shown = new boolean[1];
		display.getDisplay().callSerially(new Runnable()
		{
			public void run()
			{
				shown[0] = true;
			}
		});

		// This waits until the host's event thread has run something, so the keys below go through
		// a live display.
		while (!shown[0])
			Thread.sleep(5);

		// the frames as the host runs them while it shows the game (a restart's new canvas hid the old one: paused)
		synchronized (Skater.game)
		{
			app.destroyed = false;
			app.paused = false;
		}
		// This frame thread is the one whose clock is read below. No reference to it is kept.
		new Bootstrap();

		for (int i = 0; i < 200; i++)
		{
			display.keyPressed(-1);
			display.keyReleased(-1);
			Thread.sleep(3);
		}

		int time = app.current.clock.value;
		Thread.sleep(400);
		boolean running = app.current.clock.value != time;
		app.destroyed = true;

		java.util.Vector frames = new java.util.Vector();

		for (java.util.Iterator threads = Thread.getAllStackTraces().entrySet().iterator(); threads.hasNext();)
		{
			java.util.Map.Entry thread = (java.util.Map.Entry)threads.next();

			// Frame threads are found by Bootstrap.run on their stacks, then interrupted and
			// joined for up to 2 s each.
			if (java.util.Arrays.toString((Object[])thread.getValue()).indexOf("Bootstrap.run") >= 0)
				frames.addElement(thread.getKey());
		}

		for (int i = 0; i < frames.size(); i++)
			((Thread)frames.elementAt(i)).interrupt();

		for (int i = 0; i < frames.size(); i++)
			((Thread)frames.elementAt(i)).join(2000);

		// The assertion comes after the threads stop, so a failure still leaves none running.
		assertTrue("the frames stopped", running);
	}
}
