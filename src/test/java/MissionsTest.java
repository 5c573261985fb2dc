/*
 * Drives the game through the emulator's frames to check missions: the goal shown as a run starts,
 * counted and ordered steps, the progress lines, the popups that hold the run until fire, a goal
 * failed on time, areas visited in order, and missions ended at a respawn. Each test builds its
 * run with run(course, mission) and then either calls Skater's mission hooks directly or lets
 * frames pass, reading labels, resources and screen state.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MissionsTest
{
	/**
	 * The same key code RunTest uses for fire.
	 */
	static final int FIRE = 99999;

	// A run of mission (0 to 3) of course (0 to 5), the courses before it opened; the rider pushed off.
	static PlayScene run(int course, int mission) throws Exception
	{
		SkaterMIDlet app = ScreensTest.mainMenu();
		Skater world = app.current.world;
		// Four missions to a course: marking the first course * 4 finished opens every course
		// before the chosen one, so course 2 marks missions 0 to 7.
		for (int i = 0; i < course * 4; i++)
			world.missions[i].finished = true;
		// -9996 is the left soft key, as named in RunTest: it opens the setup from the main menu.
		Emulator.press(-9996);
		ActionScreen setup = Emulator.screen();
		// The rows are set in the setup's fields instead of by keys: timerValue holds the mission
		// and targetValue the course, the same fields SaveTest and ScreensTest read.
		setup.timerValue = mission;
		setup.targetValue = course;
		// The second left soft key starts the run, three frames bring up the play screen, and 53,
		// PUSH in RunTest, sets the rider off.
		Emulator.press(-9996);
		Emulator.run(3, 40);
		Emulator.press(53);
		return (PlayScene)Emulator.screen();
	}

	static String text(Sprite label)
	{
		return Skater.toJavaString(label.text);
	}

	@Test
	public void aCourseShowsItsGoalForTwoSecondsOfTheRun() throws Exception
	{
		PlayScene run = run(0, 0);
		assertTrue(run.missionInfo.visible);
		// Child 1 of missionInfo is the label with the goal's text.
		assertEquals("Tricks: Land 3 tricks", text((Sprite)Skater.getChild(1, run.missionInfo)));
		// With the 7 frames already gone, 43 more make 50 frames of 40 ms, 2 s, and the goal still
		// shows; 5 more make 55 frames, 2.2 s, and it is gone.
		Emulator.run(43, 40);
		assertTrue("at 2 s (7 frames went by in run)", run.missionInfo.visible);
		Emulator.run(5, 40);
		assertFalse("at 2.2 s", run.missionInfo.visible);
	}

	@Test
	public void aCountedStepNeedsItsWholeAmount() throws Exception
	{
		PlayScene run = run(0, 0);
		for (int i = 1; i <= 3; i++)
		{
			// Points 100 and kind 1, a trick; one frame then lets the mission take the step in.
			Skater.doneTrick(100, 1, run.rider);
			Emulator.run(1, 40);
			// The goal needs three tricks, so only the third call completes it.
			assertEquals("after " + i + " of 3 tricks", i == 3, Skater.isComplete(run.world));
		}
	}

	@Test
	public void progressShowsAndACompletedGoalShowsItsResultThenOpensTheNextCourse() throws Exception
	{
		PlayScene run = run(0, 1);
		Skater rider = run.rider;
		// A combo of 1 is the multiplier that the message then shows as 1 X 100.
		rider.combo = 1;
		Skater.doneTrick(100, 1, rider);
		Emulator.run(1, 40);
		// After fire the message line shows the multiplier and points 14 frames later, and the
		// mission's progress 13 frames after that.
		Emulator.press(FIRE);
		Emulator.run(14, 40);
		assertEquals("the multiplier X the points", "1 X 100", text(run.messageLabel));
		Emulator.run(13, 40);
		assertEquals("2/2 combos", text(run.messageLabel));
		// One frame at a time until the result popup appears, at most 1500 frames so the test ends
		// even if it never does.
		for (int i = 0; i < 1500 && run.popup == null; i++)
			Emulator.run(1, 40);
		// Fire closes the result; three frames bring back the setup, with stateKind 21 after a
		// goal completed.
		Emulator.press(FIRE);
		Emulator.run(3, 40);
		ActionScreen setup = Emulator.screen();
		assertEquals(ActionScreen.ST_CHARGE, setup.state);
		assertEquals(21, setup.stateKind);
		assertTrue(run.world.missions[1].finished);
		assertEquals("the second course opens and is chosen", 1, setup.targetValue);
		// The nested child of the setup page's second row is the second course's entry, enabled
		// now that mission 1 is finished.
		assertTrue(((Node)Skater.getChild(1, (Node)Skater.getNthChild(1, Skater.getChild(1, (Node)setup.page)))).enabled);
	}

	@Test
	public void eachStepDoneAndTheResultHoldTheRunUntilFire() throws Exception
	{
		// Course 1 mission 3 has ordered steps: a trick, then a spin.
		PlayScene run = run(1, 3);
		Skater.doneTrick(100, 1, run.rider);
		Emulator.run(1, 40);
		// Where the rider is when the step-done popup comes up; 50 frames later it must still be
		// there.
		int x = run.rider.posX;
		Emulator.run(50, 40);
		assertEquals("Step done", text((Sprite)Skater.getResource(87, run.resources)));
		assertEquals("the run waits", x, run.rider.posX);
		Emulator.press(FIRE);
		// Fire clears the popup and the rider moves on from x.
		assertNull(run.popup);
		assertTrue("the run goes on", run.rider.posX > x);
		Skater.doneTrick(200, 2, run.rider);
		Emulator.run(1, 40);
		Emulator.press(FIRE);
		// stopPlayer ends the run so the result popup can show; the loop waits at most 100 frames
		// for it.
		Skater.stopPlayer(run.rider);
		for (int i = 0; i < 100 && run.popup == null; i++)
		{
			Thread.sleep(20);
			Emulator.run(1, 40);
		}
		Emulator.run(50, 40);
		// 50 frames on, the run is still the current screen: the result waits for fire.
		assertSame(run, Emulator.screen());
		assertEquals("Trick, spin: done", text((Sprite)Skater.getResource(87, run.resources)));
		Emulator.press(FIRE);
		Emulator.run(3, 40);
		ActionScreen setup = Emulator.screen();
		// stateKind 21 follows a completed goal, as 20 follows a failed one below, and targetValue
		// moves to the next course.
		assertEquals(21, setup.stateKind);
		assertEquals("the next course", 2, setup.targetValue);
	}

	@Test
	public void aFailedGoalEndsTheRunAsFailed() throws Exception
	{
		// Course 3 mission 3 has an amount of 40.
		PlayScene run = run(3, 3);
		Cell mission = Skater.getCurrentMission(run.world);
		assertEquals(40, mission.amount);
		Emulator.run(30, 40);
		assertEquals(ActionScreen.ST_TO_TOPLUS, Emulator.screen().state);
		// Adding 40000 to the run's timer value makes the goal fail within two frames, which opens
		// the setup with stateKind 20.
		run.world.timer.value += 40000;
		Emulator.run(2, 40);
		ActionScreen setup = Emulator.screen();
		assertEquals(ActionScreen.ST_CHARGE, setup.state);
		assertEquals(20, setup.stateKind);
		assertFalse(mission.finished);
		// Item 76 on the right key is the retry, as the message says.
		assertEquals("try again", 76, setup.rightKey.itemId);
	}

	@Test
	public void orderedStepsCountOnlyInTheirOrderAndOthersInAny() throws Exception
	{
		PlayScene run = run(1, 3);
		Skater world = run.world;
		Cell mission = Skater.getCurrentMission(world);
		assertTrue(mission.ordered);
		// Kind 2, a spin, before the trick counts nothing in an ordered mission: the step total
		// stays 0, and only trick then spin completes it.
		Skater.doneTrick(200, 2, world.player);
		assertEquals("a spin before the trick", 0, Skater.getStepTotal(mission));
		Skater.doneTrick(100, 1, world.player);
		Skater.doneTrick(200, 2, world.player);
		assertTrue(Skater.isComplete(world));

		// Course 5 mission 3 is unordered: the spin counts at once, total 1, and one trick then
		// completes it.
		run = run(5, 3);
		world = run.world;
		mission = Skater.getCurrentMission(world);
		assertFalse(mission.ordered);
		Skater.doneTrick(200, 2, world.player);
		assertEquals("the spin first, and one of two tricks", 1, Skater.getStepTotal(mission));
		Skater.doneTrick(100, 1, world.player);
		assertTrue(Skater.isComplete(world));
	}

	@Test
	public void areasInOrderCountFromTheFirst() throws Exception
	{
		PlayScene run = run(0, 2);
		Skater world = run.world;
		Skater rider = world.player;
		Cell mission = Skater.getCurrentMission(world);
		// posX is in 16.16 fixed point, 65536 a unit: at 56 the rider is on the rail, which does
		// not count before the spot; at 45 it is on the spot, and back at 56 the rail counts and
		// the mission completes.
		rider.posX = 56 * 65536;
		Skater.addMission(mission, run.renderer);
		assertEquals("the rail before the spot", 0, mission.steps[0].timer);
		rider.posX = 45 * 65536;
		Skater.addMission(mission, run.renderer);
		rider.posX = 56 * 65536;
		Skater.addMission(mission, run.renderer);
		assertTrue(Skater.isComplete(world));
	}

	@Test
	public void anAutoCompleteMissionEndsAtARespawnWonByAWinCodeElseLost() throws Exception
	{
		PlayScene run = run(4, 3);
		// Motion 4 is the crashed state, as RulesTest shows; 45 frames at 40 ms, 1.8 s, reach the
		// respawn, where course 4 mission 3 is won and course 5 mission 0 lost.
		run.rider.motion = 4;
		Emulator.run(45, 40);
		assertTrue(Skater.getCurrentMission(run.world).won);

		run = run(5, 0);
		run.rider.motion = 4;
		Emulator.run(45, 40);
		assertTrue(Skater.getCurrentMission(run.world).lost);
	}
}
