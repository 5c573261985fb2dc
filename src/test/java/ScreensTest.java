/*
 * Walks the menus and pages through the emulator: the language list and startup pages, each main
 * menu item and its way back, the setup rows and their key repeat, a language change taking
 * effect, and the credits ending the MIDlet. mainMenu skips the startup pages by opening screen 0
 * directly and lets two frames pass so the menu is on screen before keys go in.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest
{
	static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, LEFT_SOFT = -9996, RIGHT_SOFT = -9997;

	@Test
	public void aLanguageNotKeptAsksForOneThenTheStartupPagesLeadToTheMainMenu() throws Exception
	{
		SkaterMIDlet app = Emulator.start("ja");
		// Under ja, a language not kept, the first page is the list, in ST_LIVING.
		assertEquals(ActionScreen.ST_LIVING, Emulator.screen().state);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Sprite okKey = (Sprite)Skater.getChild(0, Emulator.screen().leftKey);
		// After two DOWNs the OK key reads Valider; choosing sets language 5 and marks it kept.
		assertEquals("Valider", Skater.toJavaString(okKey.text));
		Emulator.press(LEFT_SOFT);
		assertEquals(5, app.current.world.language);
		assertTrue(app.current.world.languageKept);

		// The startup pages by stateKind, each passed with LEFT_SOFT; the first shows the
		// press-a-key text in French and the last leads to the main menu in ST_DEBUG.
		int[] pages = {6, 1, 2, 3, 20, 16};
		for (int i = 0; i < pages.length; i++)
		{
			assertEquals(pages[i], Emulator.screen().stateKind);
			if (i == 0)
				assertEquals("Appuyez sur une touche", Skater.toJavaString((Bone)Skater.getResource(13, Emulator.screen().pack)));
			Emulator.press(LEFT_SOFT);
		}
		assertEquals(ActionScreen.ST_DEBUG, Emulator.screen().state);
		assertNotNull(Emulator.screen().menuSprite);
	}

	@Test
	public void theListOpensWithTheKeysOfTheLanguageInForceAndTheOneChosenShowsFromTheNextScreen() throws Exception
	{
		mainMenu(Emulator.start("fr-FR"));
		assertEquals("Jouer", label(41));
		assertEquals("Figures: Réussis 3 figures", goal());
		Emulator.press(RIGHT_SOFT);
		Emulator.press(RIGHT_SOFT);
		Emulator.press(DOWN);
		Emulator.press(LEFT_SOFT);
		Sprite okKey = (Sprite)Skater.getChild(0, Emulator.screen().leftKey);
		assertEquals("Valider", Skater.toJavaString(okKey.text));
		// In the list opened by the presses above, two DOWNs and LEFT_SOFT choose the language
		// whose labels then read Gioca and Trick: Fai 3 trick.
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(LEFT_SOFT);
		Emulator.run(3, 40);
		assertEquals(ActionScreen.ST_DEBUG, Emulator.screen().state);
		assertEquals("Gioca", label(41));
		assertEquals("Trick: Fai 3 trick", goal());
	}

	// From the main menu, Play and Start: the goal of the run.
	static String goal()
	{
		Emulator.press(LEFT_SOFT);
		Emulator.press(LEFT_SOFT);
		Emulator.run(3, 40);
		// Child 1 of missionInfo is the goal label.
		return Skater.toJavaString(((Sprite)Skater.getChild(1, ((PlayScene)Emulator.screen()).missionInfo)).text);
	}

	static String label(int entry)
	{
		// entry indexes the current screen's pack; 41 is the Play label.
		return Skater.toJavaString(((Sprite)Skater.getResource(entry, Emulator.screen().pack)).text);
	}

	@Test
	public void eachMainMenuItemOpensItsPageAndLeadsBackToTheMainMenu() throws Exception
	{
		mainMenu();
		byte[] states = {ActionScreen.ST_LIVING, ActionScreen.ST_CHALLENGE, ActionScreen.ST_CHALLENGE, ActionScreen.ST_STARTING};
		int[] kinds = {25, 20, 7, 5};
		int[] back = {LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT, RIGHT_SOFT};
		// Item n is reached with n DOWNs each pass, so the menu opens again at its top item after
		// each way back; the tables give its state, kind and the key back.
		for (int item = 1; item <= 4; item++)
		{
			for (int i = 0; i < item; i++)
				Emulator.press(DOWN);
			Emulator.press(LEFT_SOFT);
			ActionScreen page = Emulator.screen();
			assertEquals(states[item - 1], page.state);
			assertEquals(kinds[item - 1], page.stateKind);
			if (item == 3)
				assertTrue(Skater.toJavaString(((Sprite)Skater.getResource(27, page.pack)).text).startsWith("Skate the course"));
			if (item == 4)
				assertEquals("Version 1.22.54", Skater.toJavaString(((Sprite)Skater.getResource(4, page.pack)).text));
			Emulator.press(back[item - 1]);
			assertEquals(ActionScreen.ST_DEBUG, Emulator.screen().state);
		}
		// The top item, Play, opens the setup in ST_CHARGE.
		Emulator.press(LEFT_SOFT);
		assertEquals(ActionScreen.ST_CHARGE, Emulator.screen().state);
	}

	@Test
	public void theSetupChangesItsRowsAndKeepsThemWhenLeft() throws Exception
	{
		SkaterMIDlet app = mainMenu();
		Emulator.press(LEFT_SOFT);
		ActionScreen setup = Emulator.screen();
		assertEquals(ActionScreen.ST_CHARGE, setup.state);
		// Two RIGHTs raise the mission row to 2; RIGHT on the course row stays at 0 while only one
		// course is open; LEFT on the third row gives rateValue 1, which shows child 1 of the
		// vibration node and hides child 0.
		Emulator.press(RIGHT);
		Emulator.press(RIGHT);
		assertEquals(2, setup.timerValue);
		Emulator.press(DOWN);
		Emulator.press(RIGHT);
		assertEquals("only the first course is open", 0, setup.targetValue);
		Emulator.press(DOWN);
		Emulator.press(LEFT);
		assertEquals(1, setup.rateValue);
		Node vibration = (Node)Skater.getNthChild(1, Skater.getChild(2, (Node)setup.page));
		assertTrue(Skater.getChild(1, vibration).visible);
		assertFalse(Skater.getChild(0, vibration).visible);

		// Opening screen 0 leaves the setup, which copies the mission row to missionChoice and the
		// third row to vibration and marks saveDue.
		Skater.openScreen(Skater.createScreen(0, app.current), app.current);
		assertEquals(2, app.current.world.missionChoice);
		assertEquals(1, app.current.world.vibration);
		assertTrue(app.current.world.saveDue);
	}

	@Test
	public void aHeldKeyRepeatsOnASetupRowAfterAPauseAndAKeyLetGoStops() throws Exception
	{
		mainMenu();
		Emulator.press(LEFT_SOFT);
		Emulator.run(1, 40);
		ActionScreen setup = Emulator.screen();
		// The press steps the row at once to 1; 7 frames, 280 ms, bring no repeat; by 11 frames,
		// 440 ms, two repeats reach 3; after the release 6 frames change nothing.
		Skater.keyEvent(RIGHT, 0, Skater.app);
		assertEquals(1, setup.timerValue);
		Emulator.run(7, 40);
		assertEquals("not before the pause", 1, setup.timerValue);
		Emulator.run(4, 40);
		assertEquals(3, setup.timerValue);
		Skater.keyEvent(RIGHT, 1, Skater.app);
		Emulator.run(6, 40);
		assertEquals(3, setup.timerValue);
	}

	@Test
	public void theCreditsEndTheProgram() throws Exception
	{
		SkaterMIDlet app = mainMenu();
		Emulator.press(RIGHT_SOFT);
		// RIGHT_SOFT opens the credits in ST_TO_SUBMENU; the MIDlet still runs after 50 frames,
		// and a key then ends it, so the emulator holds no context for it.
		assertEquals(ActionScreen.ST_TO_SUBMENU, Emulator.screen().state);
		Emulator.run(50, 40);
		assertNotNull(MIDletBridge.getMIDletContext(app));
		Emulator.press(UP);
		assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(app));
	}

	static SkaterMIDlet mainMenu() throws Exception
	{
		return mainMenu(Emulator.start());
	}

	// Straight to the main menu.
	static SkaterMIDlet mainMenu(SkaterMIDlet app) throws Exception
	{
		// Under the game lock, which Emulator.run also takes, no frame runs while the command
		// count is cleared and screen 0 opened.
		synchronized (Skater.game)
		{
			app.current.commandCount = 0;
			Skater.openScreen(Skater.createScreen(0, app.current), app.current);
		}
		Emulator.run(2, 40);
		return app;
	}
}
