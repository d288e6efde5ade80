import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The hidden code on the main menu and the stat editor it opens in the pause menu. */
public class CheatTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        Phone.reach(12);
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    /** J12, J24: 7-3-9-1-1, then in play the pause menu's sixth row edits the pet's stats. */
    @Test
    public void hiddenCodeOpensTheStatEditor() throws Exception {
        SettingsTest.freshStart();
        Phone.toMainMenu();
        SettingsTest.enterCode();
        Phone.waitFrames(3);
        assertTrue((Boolean) Phone.field("GameCanvas", "cheatEnabled"));
        assertEquals(33, Phone.intField("GameCanvas", "level"));
        toStatEditor();
        Phone.tap('2');
        assertTrue("2 wraps over the 11 stats", soon("menuIndex", 10));
        Phone.tap('2');
        assertTrue(soon("menuIndex", 9));
        Phone.tap('2');
        assertTrue(soon("menuIndex", 8));
        int before = stat(8);
        hold('6', 5);
        int up = stat(8);
        assertTrue("6 raises", up > before);
        assertEquals("in steps of 100", 0, (up - before) % 100);
        hold('6', 110);
        assertEquals("at most 10000", 10000, stat(8));
        hold('4', 3);
        assertTrue("4 lowers", stat(8) < 10000);
        assertEquals("saved", stat(8), recordInt(32));
        Phone.softRight();
        assertTrue("back to the pause menu", Phone.reach(35));
        assertTrue(soon("menuIndex", 2));
    }

    /** J12: a wrong digit of the code starts it over. */
    @Test
    public void wrongDigitStartsTheCodeOver() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        Phone.tap('7');
        Phone.tap('3');
        Phone.tap('7');
        Phone.tap('3');
        Phone.tap('9');
        Phone.tap('1');
        Phone.tap('1');
        Phone.waitFrames(3);
        assertFalse((Boolean) Phone.field("GameCanvas", "cheatEnabled"));
        assertEquals(0, Phone.intField("GameCanvas", "cheatStep"));
        SettingsTest.enterCode();
        Phone.waitFrames(3);
        assertTrue((Boolean) Phone.field("GameCanvas", "cheatEnabled"));
    }

    /** J22: the edited stats and the progress come back on the next start; the code does not. */
    @Test
    public void editedStatsComeBackButNotTheCode() throws Exception {
        SettingsTest.freshStart();
        Phone.toMainMenu();
        SettingsTest.enterCode();
        toStatEditor();
        Phone.tap('2');
        assertTrue(soon("menuIndex", 10));
        Phone.tap('2');
        assertTrue(soon("menuIndex", 9));
        hold('4', 4);
        int edited = stat(9);
        assertTrue(edited < 5000);
        Phone.restart();
        assertTrue(Phone.reach(12));
        assertEquals("stat 9 (no run-down) back", edited, stat(9));
        assertEquals("progress back", 33, Phone.intField("GameCanvas", "savedLevel"));
        assertFalse((Boolean) Phone.field("GameCanvas", "cheatEnabled"));
    }

    /** The pet's own needs: with stat 2 run down, the pet starts its action 12 by itself, and ends it. */
    @Test
    public void aRunDownStatStartsThePetsOwnAction() throws Exception {
        SettingsTest.freshStart();
        Phone.toMainMenu();
        SettingsTest.enterCode();
        Phone.tap('5');
        assertTrue("play", inPlay());
        // The area's opening messages first, then the stat editor.
        Phone.waitFrames(30);
        while (Phone.screen() == 34) {
            Phone.tap('5');
            Phone.waitFrames(20);
        }
        Phone.softRight();
        assertTrue("pause menu", Phone.reach(35));
        Phone.tap(Phone.UP);
        assertTrue("sixth row", soon("menuIndex", 5));
        Phone.tap('5');
        assertTrue("stat editor", Phone.reach(37));
        Phone.waitFrames(3);
        Phone.tap('8');
        Phone.tap('8');
        assertTrue(soon("menuIndex", 2));
        hold('4', 70);
        assertEquals(0, stat(2));
        Phone.softRight();
        assertTrue("pause menu", Phone.reach(35));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        assertTrue("resume row", soon("menuIndex", 0));
        Phone.tap('5');
        assertTrue("play", Phone.reach(33));
        assertTrue("the pet's action", Phone.becomes("actionState", 12, 20000));
        assertTrue("and its end", soon("actionState", -1));
    }

    /** J3, J21: without the code the pause menu (here opened by the phone resuming play) has 5 rows. */
    @Test
    public void withoutTheCodeThePauseMenuHasFiveRows() throws Exception {
        SettingsTest.freshStart();
        Phone.toMainMenu();
        Phone.tap('5');
        // The adoption question stays on the play screen in the shelter (area 6).
        assertTrue("play", Phone.reach(33));
        assertEquals("no progress: area 6", 6, Phone.intField("GameCanvas", "currentArea"));
        assertTrue("adoption dialog", soon("textId", 79));
        Phone.pause();
        Thread.sleep(300);
        Phone.resume();
        assertTrue("resuming opens the pause menu", Phone.reach(35));
        Phone.waitFrames(3);
        Phone.tap(Phone.UP);
        assertTrue("five rows", soon("menuIndex", 4));
    }

    /** From the main menu with the code entered: Play, the pause menu, its sixth row. */
    private static void toStatEditor() throws Exception {
        toPauseMenu();
        Phone.tap(Phone.UP);
        assertTrue("sixth row", soon("menuIndex", 5));
        Phone.tap('5');
        assertTrue("stat editor", Phone.reach(37));
        Phone.waitFrames(3);
    }

    /** Holds a key for n frames, then lets the game settle. */
    private static void hold(int key, int frames) throws Exception {
        Phone.press(key);
        Phone.waitFrames(frames);
        Phone.release(key);
        Phone.waitFrames(5);
    }

    /** Waits up to 3 s for GameCanvas.field to become value. */
    private static boolean soon(String field, int value) throws Exception {
        return Phone.becomes(field, value, 3000);
    }

    /** From the main menu with progress: Play, wait for play, open the pause menu. */
    private static void toPauseMenu() throws Exception {
        Phone.tap('5');
        assertTrue("play", inPlay());
        Phone.waitFrames(5);
        Phone.softRight();
        assertTrue("pause menu", Phone.reach(35));
    }

    private static boolean inPlay() throws Exception {
        return Phone.waitUntil(() -> {
            try {
                return Phone.screen() == 33 || Phone.screen() == 34;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
    }

    private static int stat(int i) throws Exception {
        return ((int[]) Phone.field("Actor", "stats"))[i];
    }

    /** The little-endian int at offset of the save record. */
    private static int recordInt(int offset) throws Exception {
        byte[] r = Phone.record("Dogz", 1);
        return (r[offset] & 0xFF) | (r[offset + 1] & 0xFF) << 8 | (r[offset + 2] & 0xFF) << 16 | (r[offset + 3] & 0xFF) << 24;
    }
}
