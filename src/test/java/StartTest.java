import static org.junit.Assert.*;

import org.junit.Test;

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
		assertEquals(3, app.current.soundController.direction);
	}
}
