import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Boots the MIDlet and goes as a player does through the sound prompt and title to the main menu. */
public class BootTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    @Test
    public void reachesMainMenu() throws Exception {
        assertEquals("sound prompt", 12, reach(12));
        Phone.tap('5');
        assertEquals("title", 14, reach(14));
        Phone.tap('5');
        assertEquals("main menu", 16, reach(16));
    }

    /** Waits up to 20 s for the screen and returns the screen shown then. */
    private static int reach(final int screen) throws Exception {
        Phone.waitUntil(() -> screenId() == screen, 20000);
        return screenId();
    }

    private static int screenId() {
        try {
            return Phone.intField("GameCanvas", "screenId");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
