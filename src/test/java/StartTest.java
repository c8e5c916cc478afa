import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughSplashLoadingAndIntoTheMenu() {
		Phone.boot();
		assertEquals(226, GameScreen.stringTable.length);
		assertNotNull(GameScreen.stringTable[225]);
		assertEquals(0, GameScreen.menuIndex);
		assertTrue(GameScreen.instance.recordStore != null);
	}
}
