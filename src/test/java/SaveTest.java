/*
 * Checks what survives a restart of the MIDlet: the language, the setup rows, finished missions,
 * the sound setting and a raw setting, all read back into the 16 shorts of
 * Skater.game.screen.settings; and that with sound on the clips load and the boost plays on
 * channel 0. Emulator.start clears the record store first, while Emulator.restart keeps it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest
{
	static final int DOWN = 6, RIGHT = 5, LEFT_SOFT = -9996;

	@Test
	public void theLanguageAndTheSetupChosenAreThereWhenTheGameStartsAgain() throws Exception
	{
		SkaterMIDlet app = Emulator.start("ja");
		// Two DOWNs and LEFT_SOFT choose language 5 from the list shown under ja; more left soft
		// presses pass the startup pages up to the main menu.
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(LEFT_SOFT);
		while (Emulator.screen().state != ActionScreen.ST_DEBUG)
			Emulator.press(LEFT_SOFT);
		Emulator.press(LEFT_SOFT);
		// In the setup, RIGHT raises the mission row and RIGHT on the third row sets rateValue;
		// LEFT_SOFT leaves the setup, which keeps the rows for the save.
		Emulator.press(RIGHT);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(RIGHT);
		Emulator.press(LEFT_SOFT);
		Emulator.run(3, 40);

		app = Emulator.restart("ja");
		// With the language kept, the restart skips the list and opens stateKind 6.
		assertEquals("no language list", 6, Emulator.screen().stateKind);
		assertEquals(5, app.current.world.language);
		ScreensTest.mainMenu(app);
		Emulator.press(LEFT_SOFT);
		ActionScreen setup = Emulator.screen();
		assertEquals(1, setup.timerValue);
		assertEquals(1, setup.rateValue);
	}

	@Test
	public void aMissionDoneStaysDoneAndItsCourseOpen() throws Exception
	{
		SkaterMIDlet app = ScreensTest.mainMenu();
		app.current.world.missions[2].finished = true;
		Skater.saveGame(app.current);
		app = Emulator.restart("en");
		assertTrue(app.current.world.missions[2].finished);
		assertFalse(app.current.world.missions[1].finished);
		ScreensTest.mainMenu(app);
		Emulator.press(LEFT_SOFT);
		assertEquals(2, Skater.openCourses(Emulator.screen()));
	}

	@Test
	public void theRecordReadsBackAsDefaultsOnAFirstStartAndAsSavedAfterASave() throws Exception
	{
		SkaterMIDlet app = Emulator.start("en");
		// On a first start every short is 0 but index 5, which holds 24, the number of missions.
		assertArrayEquals("nothing saved but the missions' number", new short[] {0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, Skater.game.screen.settings);
		Skater world = app.current.world;
		world.language = 7;
		world.languageKept = true;
		world.missionChoice = 3;
		world.courseChoice = 2;
		world.vibration = 1;
		app.current.soundEnabled = true;
		world.missions[23].finished = true;
		// Writes 9 at index 12, as the read-back shows.
		Skater.setSetting(12, 9, app.current);
		Skater.saveGame(app.current);

		app = Emulator.restart("en");
		// The language 7, the mission 3 and the course 2 lead the array, with 9 at index 12.
		assertArrayEquals(new short[] {7, 3, 2, 1, 1, 24, 0, 128, 0, 0, 0, 0, 9, 0, 0, 0}, Skater.game.screen.settings);
		world = app.current.world;
		assertEquals(7, world.language);
		assertEquals(2, world.courseChoice);
		assertTrue(app.current.soundEnabled);
		assertTrue(world.missions[23].finished);
	}

	@Test
	public void withSoundOnTheClipsLoadAndTheBoostPlaysOneAndWithSoundOffNone() throws Exception
	{
		PlayScene run = RunTest.run();
		GameScreen2 host = run.host;
		Status channel = Skater.getSoundSystem().channels[0].channel;
		run.world.energy = 500;
		Emulator.press(35);
		// With sound off the boost leaves channel 0 not valid and unlinked.
		assertFalse(channel.valid);
		assertNull(channel.link);

		run = RunTest.run();
		host = run.host;
		// setSound(true) loads the clips within a frame, events[0] is 20, and the boost then plays
		// clips[0] on channel 0.
		Skater.setSound(true, host);
		Emulator.run(1, 40);
		assertNotNull(host.sound.clips[4]);
		assertEquals(20, host.sound.events[0]);
		run.world.energy = 500;
		Emulator.press(35);
		channel = Skater.getSoundSystem().channels[0].channel;
		assertSame(host.sound.clips[0].clip, channel.link);
		assertTrue(channel.valid);

		// With the footer dropped, advance loads only the header's clips: clips[4] stays null
		// while clips[0] is there.
		host.sound.footer = null;
		host.sound.clips[4] = null;
		host.sound.advance(0, 0);
		assertNull("the header's clips alone", host.sound.clips[4]);
		assertNotNull(host.sound.clips[0]);
	}
}
