/*
 * Checks that pack 6 loads, stays cached while loaded, and reads back its shapes, strings,
 * sprites, page tree and counter with the values the pack holds; then that unloading drops it, so
 * the next load builds a new Context.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PackTest
{
	@Test
	public void aPackReadsBackResourceByResource() throws Exception
	{
		SkaterMIDlet app = Emulator.start();
		// Unloading first makes the load below read the pack afresh, whatever an earlier test left
		// loaded.
		Skater.unloadPack(6, app.current);
		Context pack = Skater.loadPack(6, true, app.current);
		assertTrue(Skater.isLoaded(pack));
		// A second load of a loaded pack returns the same Context.
		assertSame(pack, Skater.loadPack(6, true, app.current));

		Shape title = (Shape)Skater.getResource(10, pack);
		assertArrayEquals(new short[] {0, 1, 16}, title.faceStyleSize);
		assertEquals(2, title.spacing);
		assertArrayEquals(new short[] {255, 255, 255}, title.colors);
		assertEquals("SKATER", Skater.toJavaString((Bone)Skater.getResource(12, pack)));

		Sprite background = (Sprite)Skater.getResource(20, pack);
		assertEquals(Sprite.CELL, background.type);
		assertArrayEquals(new short[] {39, 51, 71}, background.cell);

		Sprite logo = (Sprite)Skater.getResource(21, pack);
		assertEquals(56, logo.originX);
		assertEquals(64, logo.width);
		// The logo's picture is the very object held as resource 0 of pack 2.
		assertSame(Skater.getResource(0, Skater.loadPack(2, true, app.current)), logo.picture);

		Sprite label = (Sprite)Skater.getResource(22, pack);
		assertEquals(Sprite.PART, label.type);
		assertSame(title, label.font);
		assertEquals("SKATER", Skater.toJavaString(label.text));
		assertEquals(1, label.align);

		Node page = (Node)Skater.getResource(0, pack);
		assertEquals(4, page.children.size());
		assertSame(background, Skater.getChild(0, page));
		assertSame(label, Skater.getNthChild(2, page));
		// Each child knows the page that owns it.
		assertSame(page, label.owner);

		Counter counter = (Counter)Skater.getResource(3, pack);
		assertTrue(counter.running);
		// A rate of 65536 is 1.0 in 16.16 fixed point.
		assertEquals(65536, counter.rate);
		// Resource 1 is empty in this pack.
		assertNull(Skater.getResource(1, pack));

		Skater.unloadPack(6, app.current);
		assertFalse(Skater.isLoaded(pack));
		assertNotSame(pack, Skater.loadPack(6, true, app.current));
	}
}
