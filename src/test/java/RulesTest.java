/*
 * Tests landing and respawn rules on boxes built by hand. land swaps the run's box groups for the
 * given boxes, sets the rider falling a quarter unit above the middle of the second box with the
 * given trick, spin and turn, and runs 20 ms frames until it leaves motion 2, in the air. Each
 * case then reads the rider's motion and stage after touchdown, or where the respawn put it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RulesTest
{
	static final int U = 65536;

	static Box box(int flags, int start, int length, int rise)
	{
		Box box = new Box();
		// Only the flags, start, length and rise vary between the tests' boxes.
		Skater.initBox(flags, start, 0, length, rise, true, 0, -1, box);
		return box;
	}

	// The rider comes down on boxes from above the middle of the second (its trick, spin and turn given), until it
	// is no longer in the air.
	static Skater land(Box[] boxes, int trick, int spin, int turned) throws Exception
	{
		PlayScene run = RunTest.run();
		Skater rider = run.rider;
		Skater world = run.world;
		world.boxGroups = new Box[][] {boxes};
		world.groupSizes = new int[] {boxes.length};
		world.posY = 1;
		world.current = 0;
		rider.boxes = boxes;
		rider.boxCount = boxes.length;
		rider.boxIndex = 1;
		rider.box = boxes[1];
		rider.posX = boxes[1].start + boxes[1].length / 2;
		rider.posY = Skater.heightAt(rider.posX, boxes[1]) + U / 4;
		rider.speedX = 0;
		rider.current = -5 * U;
		// Motion 2 is the air state the loop below waits to leave.
		rider.motion = 2;
		rider.stage = 1;
		rider.trick = trick;
		rider.trickTime = 1000;
		rider.spin = spin;
		rider.target = turned;
		// A spin needs a threshold of 360, no spin 0.
		rider.threshold = spin != 0 ? 360 : 0;
		// At most 20 frames of 20 ms, 0.4 s, for the fall.
		for (int i = 0; i < 20 && rider.motion == 2; i++)
			Emulator.run(1, 20);
		return rider;
	}

	@Test
	public void aLandingIsCleanOrNotByTheBoxUnderTheRiderAndItsTrick() throws Exception
	{
		Box flat = box(0x2, 10 * U, 10 * U, 0);
		Box[] flats = {box(0x2, 0, 10 * U, 0), flat, box(0x2, 20 * U, 10 * U, 0)};
		Skater rider = land(flats, 0, 0, 0);
		assertEquals("clean", 0, rider.motion);
		assertEquals(2, rider.stage);

		// Flags 0x40 with a rise of minus one unit make the pit, ending in motion 4.
		rider = land(new Box[] {flats[0], box(0x40, 10 * U, 10 * U, -U), flats[2]}, 0, 0, 0);
		assertEquals("a pit", 4, rider.motion);

		Box[] rail = {flats[0], box(0x1000, 10 * U, 10 * U, 0), flats[2]};
		rider = land(rail, 0, 0, 0);
		assertEquals("a rail, no grind: it rolls on", 0, rider.motion);
		// On the rail box, 0x1000, trick 11 grinds, motion 1, and keeps the trick; on the flat,
		// trick 10 is dropped to 0.
		rider = land(rail, 11, 0, 0);
		assertEquals("a grind", 1, rider.motion);
		assertEquals(11, rider.trick);

		rider = land(flats, 10, 0, 0);
		assertEquals("a trick not done is lost", 0, rider.motion);
		assertEquals(0, rider.trick);
		// Spin 1 with a turn of 180 lands upside down, motion 4.
		rider = land(flats, 0, 1, 180);
		assertEquals("upside down", 4, rider.motion);
	}

	@Test
	public void theRespawnSearchTakesTheNearestBoxSafeToStartOnAwayFromItsEnds() throws Exception
	{
		// A two-unit flat, a pit, a four-unit flat and a rail: the respawn must pick the four-unit
		// flat.
		Box[] boxes = {box(0x2, 0, 2 * U, 0), box(0x40, 2 * U, 3 * U, -U), box(0x2, 5 * U, 4 * U, 0), box(0x1000, 9 * U, 10 * U, 0)};
		Skater rider = land(boxes, 0, 0, 0);
		assertEquals(4, rider.motion);
		// 80 frames at 40 ms, 3.2 s, cover the wait after the crash; motion 5 is the rider placed
		// and waiting.
		Emulator.run(80, 40);
		assertEquals(5, rider.motion);
		assertSame("not the short box nor the rail", boxes[2], rider.box);
		// Placed half a unit in from the box start, at the box's height there.
		assertEquals("half a unit in from its start", boxes[2].start + U / 2, rider.posX);
		assertEquals(Skater.heightAt(rider.posX, boxes[2]), rider.posY);
		// A box with flags 0x200 is refused even though it is flat and four units long.
		assertFalse("a kink is no place to start on", Skater.canRespawn(rider, 0, box(0x200, 0, 4 * U, 0)));
	}
}
