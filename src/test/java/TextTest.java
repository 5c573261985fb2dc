/*
 * Checks that Skater renders Bone numbers of byte, short and int width as decimal text, and joins
 * Bone data into one dotted value.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextTest
{
	@Test
	public void aNumberReadsAsItsDecimalText()
	{
		assertEquals("1", Skater.toJavaString(new Bone((byte)1)));
		assertEquals("-22", Skater.toJavaString(new Bone((short)-22)));
		assertEquals("2147483647", Skater.toJavaString(new Bone(Integer.MAX_VALUE)));
		Bone version = new Bone(1);
		// Appending the bytes of "." and then of 54 to the Bone holding 1 gives the text 1.54.
		Skater.appendBytes(Skater.fromString(".").data, version);
		Skater.appendBytes(new Bone((short)54).data, version);
		assertEquals("1.54", Skater.toJavaString(version));
		assertTrue(Skater.equalNames(version, Skater.fromString("1.54")));
		assertFalse(Skater.equalNames(version, Skater.fromString("1.5")));
	}
}
