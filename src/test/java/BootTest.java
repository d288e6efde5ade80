import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertTrue("sound prompt", Phone.reach(12));
        Phone.tap('5');
        assertTrue("title", Phone.reach(14));
        Phone.tap('5');
        assertTrue("main menu", Phone.reach(16));
        assertEquals(16, Phone.screen());
    }
}
