import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Boot, sound prompt, title, main menu, credits and the soft keys, as a player goes through them. */
public class MenuTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        Phone.reach(12);
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    /** J7, J8: the splash with its setup bar, then two text screens of about 3 s each. */
    @Test
    public void bootShowsSplashWithBarThenTwoTimedTextScreens() throws Exception {
        Phone.restart();
        assertTrue("setup over the splash", Phone.reach(5));
        Phone.waitFrames(2);
        assertTrue("splash image on the 0x505068 screen", Phone.pixel(64, 70) != 0x505068);
        assertEquals("setup bar outline", 0xFFFFFF, Phone.pixel(64, 102));
        assertTrue("text screen 1", Phone.reach(8));
        assertEquals("all 6 setup steps ran", 6, Phone.intField("GameCanvas", "loadStep"));
        long t8 = System.currentTimeMillis();
        assertTrue("text screen 2", Phone.reach(10));
        long t10 = System.currentTimeMillis();
        assertTrue("sound prompt", Phone.reach(12));
        long t12 = System.currentTimeMillis();
        assertTrue("text 1 stays about 3 s", t10 - t8 > 2500);
        assertTrue("text 2 stays about 3 s", t12 - t10 > 2500);
    }

    /** J9: yes keeps (or sets) the sound on, no turns it off. */
    @Test
    public void soundPromptYesOrNoSetsTheSound() throws Exception {
        Phone.restart();
        assertTrue(Phone.reach(12));
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(14));
        assertEquals("no: sound off", 0, Phone.intField("GameCanvas", "soundVolume"));
        assertEquals(0, Phone.intField("ResourcePackLoader", "volume"));
        Phone.restart();
        assertTrue(Phone.reach(12));
        Phone.softRight();
        assertTrue(Phone.reach(14));
        assertEquals("yes: sound on", 2, Phone.intField("GameCanvas", "soundVolume"));
        assertEquals(3, Phone.intField("ResourcePackLoader", "volume"));
    }

    /** J10: the prompt blinks; any key, here the left soft key, goes on to the main menu. */
    @Test
    public void titleBlinksAndAnyKeyGoesOn() throws Exception {
        Phone.restart();
        assertTrue(Phone.reach(12));
        Phone.tap('5');
        assertTrue(Phone.reach(14));
        boolean shown = false;
        boolean hidden = false;
        for (int i = 0; i < 12; i++) {
            Phone.waitFrames(1);
            if (promptShown(Phone.screenshot())) {
                shown = true;
            } else {
                hidden = true;
            }
        }
        assertTrue("prompt shown", shown);
        assertTrue("prompt hidden", hidden);
        Phone.softLeft();
        assertTrue("left soft key goes on", Phone.reach(16));
    }

    /** J11: four rows moved with up/down (wrapping), chosen with 5 or the right soft key. */
    @Test
    public void mainMenuMovesAndChooses() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        Phone.tap(Phone.UP);
        Phone.waitFrames(3);
        assertEquals("wraps to Exit", 3, Phone.intField("GameCanvas", "menuIndex"));
        Phone.softRight();
        assertTrue("exit confirmation", Phone.reach(18));
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.waitFrames(3);
        assertEquals(1, Phone.intField("GameCanvas", "menuIndex"));
        Phone.tap('5');
        assertTrue("options", Phone.reach(24));
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue("credits", Phone.reach(26));
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        Phone.tap('5');
        assertTrue("play: loading", Phone.reach(32));
        assertEquals("no progress: area 6", 6, Phone.intField("GameCanvas", "currentArea"));
        assertTrue("play", Phone.reachPlay(30000));
    }

    /** J16: rolling credits with the MIDlet-Version on line 3; the left soft key goes back. */
    @Test
    public void creditsRollWithVersionAndGoBack() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(26));
        String[] lines = (String[]) Phone.field("GameCanvas", "creditLines");
        assertEquals(51, lines.length);
        assertTrue(lines[3], lines[3].endsWith(" 1.0.0"));
        int y = Phone.intField("GameCanvas", "creditsScrollY");
        int first = Phone.intField("GameCanvas", "creditsFirstLine");
        Phone.waitFrames(10);
        assertTrue("rolls", Phone.intField("GameCanvas", "creditsScrollY") != y
                || Phone.intField("GameCanvas", "creditsFirstLine") != first);
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        assertNull(Phone.field("GameCanvas", "creditLines"));
        assertEquals("menu texts back", "PLAY", entry(6));
    }

    /** J5: the soft-key labels follow the screen and come from the strings in use. */
    @Test
    public void softKeyLabelsFollowTheScreen() throws Exception {
        Phone.restart();
        assertTrue(Phone.reach(12));
        assertLabels(" ", "SELECT");
        Phone.tap('5');
        assertTrue(Phone.reach(14));
        assertLabels(" ", " ");
        Phone.tap('5');
        assertTrue(Phone.reach(16));
        assertLabels(" ", "SELECT");
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(24));
        assertLabels("BACK", "SELECT");
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap('5');
        assertTrue(Phone.reach(26));
        assertLabels("BACK", " ");
    }

    private static void assertLabels(String left, String right) throws Exception {
        // setScreen records the screen before it sets the labels: let that frame end.
        Phone.waitFrames(1);
        assertEquals("left", left, Phone.field("GameCanvas", "leftLabel"));
        assertEquals("right", right, Phone.field("GameCanvas", "rightLabel"));
    }

    private static String entry(int n) throws Exception {
        return ((String[]) Phone.field("ResourcePackLoader", "entryNames"))[n];
    }

    /** The title prompt is drawn across y 60 left of the logo; the background is even per row. */
    private static boolean promptShown(BufferedImage image) {
        for (int y = 56; y <= 64; y++) {
            int background = image.getRGB(4, y);
            for (int x = 20; x < 44; x++) {
                if (image.getRGB(x, y) != background) {
                    return true;
                }
            }
        }
        return false;
    }
}
