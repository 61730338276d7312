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
        waitForState(0, 15000);
        waitForState(3, 15000);
        assertEquals(0, canvas.loadState);
        assertEquals(0, canvas.menuIndex);
        assertTrue(canvas.visible);
        assertNotNull(canvas.playerSizes);
        // the map is loaded: each level has its entries
        assertTrue(readField("mapData", short[][].class)[0].length > 0);
        assertNotNull(readField("skyImages", Object[].class)[1]);
        assertNotNull(readField("enemyImages", Object[].class)[8]);
        assertNotNull(readField("landscapeImage", Object.class));
    }

    <T> T readField(String name, Class<T> type) throws Exception {
        java.lang.reflect.Field field = FishCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return type.cast(field.get(canvas));
    }
}
