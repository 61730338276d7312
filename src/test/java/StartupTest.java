/*
 * Starts the game and checks that the canvas is shown first in state -3, then passes through
 * states 0 and 3. Afterwards menuIndex must be 0 and the map data and several images must be
 * loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends GameTestSupport {

    @Test
    public void passesSplashScreensAndLoadingToMainMenu() throws Exception {
        start();
        assertSame(canvas, current());
        assertEquals(-3, canvas.gameState);
        // Each state gets up to 15000 ms to appear.
        waitForState(0, 15000);
        waitForState(3, 15000);
        assertEquals(0, canvas.menuIndex);
        assertTrue(((short[][]) field("mapData"))[4].length > 0);
        assertNotNull(((Object[]) field("skyImages"))[1]);
        assertNotNull(((Object[]) field("enemyImages"))[8]);
        assertNotNull(((Object[]) field("playerImagesAlt"))[4]);
        assertNotNull(field("landscapeImage"));
    }
}
