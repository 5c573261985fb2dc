/*
 * Plays the first course through the emulator. Each test reaches a run from the main menu with two
 * left soft presses, then sends keys with press, a tap between frames, or hold, a key down for a
 * number of 40 ms frames. It checks rolling and the camera, steering, jumps, tricks and their
 * bonus, a crash and respawn, the boost, a spin, lane changes, pause and quit, reading the rider's
 * motion, stage, position and speed, which are 16.16 fixed point with U as one unit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RunTest
{
	static final int U = 65536;
	/**
	 * Codes handed to Skater.keyEvent, whose second argument is 0 for a press and 1 for a release,
	 * as hold shows.
	 */
	static final int UP = 1, DOWN = 6, RIGHT = 5, LEFT = 2, FIRE = 99999, PUSH = 53, BOOST = 35, PAUSE = -9997, LEFT_SOFT = -9996;

	// From the main menu, the setup's Start: a run of the first course, the rider waiting at its start.
	static PlayScene run() throws Exception
	{
		ScreensTest.mainMenu();
		// The first left soft key opens the setup, the second starts the run; three frames bring
		// up the PlayScene.
		Emulator.press(LEFT_SOFT);
		Emulator.press(LEFT_SOFT);
		Emulator.run(3, 40);
		return (PlayScene)Emulator.screen();
	}

	static void hold(int code, int frames)
	{
		Skater.keyEvent(code, 0, Skater.app);
		// The key stays down for frames * 40 ms before its release.
		Emulator.run(frames, 40);
		Skater.keyEvent(code, 1, Skater.app);
	}

	@Test
	public void aCourseStartsAndTheRiderRollsAsTheCameraFollows() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		assertEquals(2, run.world.posY);
		assertEquals(3, run.renderer.layerCount);
		assertEquals(0, run.world.activeIndex);
		// Motion 5 is waiting at the start; PUSH turns it to 0, rolling.
		assertEquals(5, rider.motion);
		Emulator.press(PUSH);
		assertEquals(0, rider.motion);
		int x = rider.posX;
		int camera = run.renderer.viewport.scrollX;
		Emulator.run(50, 40);
		assertTrue(rider.posX > x + 10 * U);
		assertTrue(run.renderer.viewport.scrollX > camera);
		// The camera keeps the rider's anchor 60 past its left edge.
		assertEquals(run.renderer.player.anchorX - 60, run.renderer.viewport.scrollX);
	}

	@Test
	public void steeringChangesTheSpeedOnTheGround() throws Exception
	{
		PlayScene run = run();
		Emulator.press(PUSH);
		int speed = run.rider.speedX;
		// Holding right 8 frames raises speedX; holding left 16 frames lowers it.
		hold(RIGHT, 8);
		assertTrue(run.rider.speedX > speed);
		speed = run.rider.speedX;
		hold(LEFT, 16);
		assertTrue(run.rider.speedX < speed);
	}

	@Test
	public void aJumpLeavesTheGroundAndLandsCleanOnTheFlat() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		Emulator.press(PUSH);
		Skater.keyEvent(FIRE, 0, Skater.app);
		// While fire is held the rider is still in stage 0; the jump starts on release.
		assertEquals("the push", 0, rider.stage);
		Skater.keyEvent(FIRE, 1, Skater.app);
		Emulator.run(5, 40);
		assertEquals(2, rider.motion);
		// Five frames after release the rider is above its box's ground height; 25 more and it has
		// landed with motion 0, stage 2, posY back on heightAt.
		assertTrue(rider.posY > Skater.heightAt(rider.posX, rider.box));
		Emulator.run(25, 40);
		assertEquals(0, rider.motion);
		assertEquals(2, rider.stage);
		assertEquals(Skater.heightAt(rider.posX, rider.box), rider.posY);
	}

	@Test
	public void twoTricksInOneJumpShowTheBonusLineAfterTheLandingAndItsPointsAtRest() throws Exception
	{
		PlayScene run = run();
		Emulator.press(PUSH);
		Emulator.run(4, 40);
		// The first fire jumps, and two more in the air add two tricks, shown after the landing as
		// Double 2 X1 and 30 frames later as the multiplier and the bonus, 270.
		Emulator.press(FIRE);
		Emulator.run(2, 40);
		Emulator.press(FIRE);
		Emulator.run(5, 40);
		Emulator.press(FIRE);
		Emulator.run(13, 40);
		assertEquals(0, run.rider.motion);
		assertEquals("Double 2 X1", MissionsTest.text(run.messageLabel));
		Emulator.run(30, 40);
		assertEquals("the multiplier X the bonus", "1 X 270", MissionsTest.text(run.messageLabel));
	}

	@Test
	public void aCrashInThePitRespawnsTheRiderOnSafeGroundAfterAWait() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		Emulator.press(PUSH);
		// Rolls at most 200 frames until the box under the rider has flag 0x40, the pit; 20 frames
		// later it has crashed.
		for (int i = 0; i < 200 && (rider.box.flags & 0x40) == 0; i++)
			Emulator.run(1, 40);
		Emulator.run(20, 40);
		assertTrue(Skater.isCrashed(rider));
		// Still down 30 frames after that check, respawned in motion 5 within 20 more.
		Emulator.run(30, 40);
		assertTrue("still down before 1.5 s", Skater.isCrashed(rider));
		Emulator.run(20, 40);
		assertEquals(5, rider.motion);
		// The respawn box has none of the flags in 0x1dc0, and the rider stands from half a unit
		// past its start to two units before its end.
		assertEquals(0, rider.box.flags & 0x1dc0);
		assertTrue(rider.posX >= rider.box.start + U / 2 && rider.posX <= Skater.getEnd(rider.box) - 2 * U);
	}

	@Test
	public void theBoostSlowsTheRunForItsTimeAndEndsWithNoEnergy() throws Exception
	{
		PlayScene run = run();
		Skater world = run.world;
		Skater rider = run.rider;
		Emulator.press(PUSH);
		// Energy 500 shows as a gauge 147 wide after a frame.
		world.energy = 500;
		Emulator.run(1, 40);
		assertEquals(147, run.gauge.width);
		int speed = rider.speedX;
		Emulator.press(BOOST);
		// BOOST starts a 7000 ms boost, halves the timer rate from 65536 to 32768 and halves
		// speedX.
		assertTrue(world.boosting);
		assertEquals(7000, world.boostDuration);
		assertEquals(32768, world.timer.rate);
		assertEquals(speed / 2, rider.speedX);
		Emulator.run(10, 40);
		// Two frames inside press plus 10 are 480 ms, short of 0.5 s, so no banner; two more make
		// 560 ms and it shows.
		assertFalse("not before 0.5 s", run.boostBanner.visible);
		Emulator.run(2, 40);
		assertTrue("BOOST!", run.boostBanner.visible);
		assertTrue("the trail", world.trail);
		// 74 more make 88 frames, 3520 ms of the 7000, leaving about half the energy, 250 within
		// 5.
		Emulator.run(74, 40);
		assertEquals(250, world.energy, 5);
		// 90 more make 178 frames, 7120 ms: the boost is over, energy 0, and rate and speed are
		// back.
		Emulator.run(90, 40);
		assertFalse(world.boosting);
		assertEquals(0, world.energy);
		assertEquals(65536, world.timer.rate);
		assertEquals(speed, rider.speedX);
		// 13 frames on, the banner is gone and the hint shows.
		Emulator.run(13, 40);
		assertFalse(run.boostBanner.visible);
		assertTrue(run.boostHint.visible);
	}

	@Test
	public void aSpinInTheAirTurnsTheRiderAndLandsCleanWithIt() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		Emulator.press(PUSH);
		Emulator.run(4, 40);
		Emulator.press(FIRE);
		Emulator.run(3, 40);
		// RIGHT in the air turns the rider: five frames later its target lies between 180 and 360,
		// and it lands clean with learnt at 2.
		Emulator.press(RIGHT);
		Emulator.run(5, 40);
		assertTrue(rider.target > 180 && rider.target < 360);
		Emulator.run(15, 40);
		assertEquals("landed clean", 0, rider.motion);
		assertEquals("a spin done", 2, run.world.learnt);
	}

	@Test
	public void upAndDownChangeToTheLaneDrawnAboveAndBelow() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		Emulator.press(PUSH);
		// Rolls to x 34 units, jumps, and waits to land past 42 units, over the pit with the upper
		// lane above.
		for (int i = 0; i < 200 && rider.posX < 34 * U; i++)
			Emulator.run(1, 40);
		Emulator.press(FIRE);
		Emulator.run(5, 40);
		for (int i = 0; i < 50 && rider.motion != 0; i++)
			Emulator.run(1, 40);
		assertTrue("over the pit, under the upper lane", rider.motion == 0 && rider.posX > 42 * U);
		// UP moves world.current to lane 1, DOWN back to 0.
		Emulator.press(UP);
		assertEquals(1, run.world.current);
		Emulator.press(DOWN);
		assertEquals(0, run.world.current);
	}

	@Test
	public void pauseStopsTheRunAndResumeGoesOnWhereItWas() throws Exception
	{
		PlayScene run = run();
		Skater rider = run.rider;
		Emulator.press(PUSH);
		Emulator.run(10, 40);
		// PAUSE opens the pause page and stops the world timer, so x holds for 10 frames;
		// LEFT_SOFT returns to the same PlayScene, running.
		Emulator.press(PAUSE);
		ActionScreen pause = Emulator.screen();
		assertEquals(ActionScreen.ST_PRESS_START_PAUSE, pause.state);
		assertFalse(run.world.timer.running);
		int x = rider.posX;
		Emulator.run(10, 40);
		assertEquals(x, rider.posX);
		Emulator.press(LEFT_SOFT);
		Emulator.run(2, 40);
		assertSame(run, Emulator.screen());
		assertTrue(run.world.timer.running);
		assertTrue(rider.posX > x);
	}

	@Test
	public void quitLeadsToTheMainMenuAndLeavesNoCommandForTheNextItem() throws Exception
	{
		run();
		Emulator.press(PUSH);
		Emulator.press(PAUSE);
		// A second PAUSE leads to the main menu; three DOWNs and LEFT_SOFT must then open help,
		// stateKind 7, with nothing left from the quit acting on that press.
		Emulator.press(PAUSE);
		assertEquals(ActionScreen.ST_DEBUG, Emulator.screen().state);
		for (int i = 0; i < 3; i++)
			Emulator.press(ScreensTest.DOWN);
		Emulator.press(LEFT_SOFT);
		assertEquals("help", 7, Emulator.screen().stateKind);
	}
}
