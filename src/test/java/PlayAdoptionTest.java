import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first game as a player plays it: Play with no save loads the shelter (area 6) behind its
 * loading screen, the pet is chosen and named, the house (area 0) loads and free roam begins:
 * walking, calling the pet, the action bar, the pause menu and back to the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayAdoptionTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    /** Waits up to 60 s for the screen (an area with many sheets loads for several seconds). */
    static boolean reachLong(int id) throws Exception {
        return Phone.reach(id) || Phone.reach(id) || Phone.reach(id);
    }

    @Test
    public void a_firstGameAdoptsNamesAndPlays() throws Exception {
        // Play with progress 0: the loading screen (32) with its title and the shelter's tip.
        Phone.tap('5');
        assertTrue("loading screen", Phone.reach(32));
        Phone.waitFrames(2);
        assertEquals("LOADING", Phone.field("GameCanvas", "loadingTitle"));
        assertEquals(6, Phone.intField("GameCanvas", "currentArea"));
        // The adoption question stays on the play screen in the shelter.
        assertTrue("play", reachLong(33));
        Phone.waitFrames(20);
        assertEquals(79, Phone.intField("GameCanvas", "textId"));
        // The cursor previews each pet: down shows the second look, up the first again.
        Phone.tap('8');
        Phone.waitFrames(3);
        assertEquals(2, Phone.intField("GameCanvas", "playerSkin"));
        Phone.tap('2');
        Phone.waitFrames(3);
        assertEquals(0, Phone.intField("GameCanvas", "playerSkin"));
        Phone.tap('8');
        Phone.waitFrames(3);
        Phone.tap('5');
        Phone.waitFrames(20);
        // Name entry: the first letter goes one down (R -> Q), then OK and yes.
        assertEquals(82, Phone.intField("GameCanvas", "textId"));
        Phone.tap('8');
        Phone.waitFrames(3);
        Phone.tap('5');
        Phone.waitFrames(20);
        assertEquals(84, Phone.intField("GameCanvas", "textId"));
        assertEquals("QEX", Phone.field("GameCanvas", "playerName"));
        Phone.tap('5');
        // The house loads (saved on the way) and greets the pet by its name ('|' in the text).
        assertTrue("loading the house", Phone.reach(32));
        assertTrue("greeting", reachLong(34));
        assertEquals(0, Phone.intField("GameCanvas", "currentArea"));
        assertEquals(2, Phone.intField("GameCanvas", "playerSkin"));
        assertTrue(((String) Phone.field("GameCanvas", "dialogText")).startsWith("WELCOME HOME, QEX!"));
        byte[] save = Phone.record("Dogz", 1);
        assertNotNull("saved", save);
        assertEquals("QEX  ", new String(save, 198, 5, "ISO-8859-1"));
        while (Phone.screen() == 34) {
            Phone.tap('5');
            Phone.waitFrames(20);
        }
        assertEquals(33, Phone.screen());
        assertEquals(0, Phone.intField("GameCanvas", "mode"));
        // The greeting's marker (tile 7, 7), held back while the dialog was up, now shows.
        assertEquals(3, Phone.intField("GameCanvas", "viewKind"));
    }

    static int rival(String name) throws Exception {
        Object a = Phone.field("GameCanvas", "rival");
        java.lang.reflect.Field f = a.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(a);
    }

    @Test
    public void b_freeRoamWalksCallsThePetAndOpensTheActionBar() throws Exception {
        int x = rival("x");
        int y = rival("y");
        // 6 walks right; 9 walks diagonally right and down.
        Phone.tap('6');
        Phone.waitFrames(12);
        assertEquals(x + (16 << 8), rival("x"));
        Phone.tap('9');
        Phone.waitFrames(12);
        assertTrue(rival("x") > x + (16 << 8) || rival("y") > y);
        // 5 on bare floor calls the pet: a bubble with its name over the player.
        Phone.tap('5');
        Phone.waitFrames(3);
        assertEquals(5, Phone.intField("GameCanvas", "dialogType"));
        assertEquals("QEX!  ", Phone.field("GameCanvas", "message"));
        // The HUD: the three stat bars stand on the top strip, the pet's needs drop with time.
        int[] before = ((int[]) Phone.field("Actor", "stats")).clone();
        Phone.waitFrames(60);
        int[] after = (int[]) Phone.field("Actor", "stats");
        assertTrue("needs move on", after[0] < before[0]);
        // * opens the action bar (mode 1); its first use explains it in a dialog; 2 closes it.
        Phone.tap('*');
        Phone.waitFrames(5);
        assertEquals(1, Phone.intField("GameCanvas", "mode"));
        while (Phone.screen() == 34) {
            Phone.tap('5');
            Phone.waitFrames(20);
        }
        assertTrue(Phone.intField("GameCanvas", "delay") >= 1);
        assertEquals("the marker on the first slot", 1, Phone.intField("GameCanvas", "viewKind"));
        Phone.tap('2');
        Phone.waitFrames(5);
        assertEquals(0, Phone.intField("GameCanvas", "mode"));
    }

    /** From play: the pause menu's MAIN MENU, then YES on the confirmation, to the main menu. */
    static void leavePlay() throws Exception {
        Phone.softRight();
        assertTrue(Phone.reach(35));
        Phone.tap('8');
        Phone.waitFrames(3);
        Phone.tap('5');
        assertTrue("confirmation", Phone.reach(36));
        Phone.tap('8');
        Phone.waitFrames(3);
        Phone.tap('5');
        assertTrue("main menu", reachLong(16));
    }

    @Test
    public void c_pauseMenuResumesAndGoesBackToTheMainMenu() throws Exception {
        Phone.softRight();
        assertTrue(Phone.reach(35));
        assertEquals(0, Phone.intField("GameCanvas", "menuIndex"));
        Phone.tap('5');
        assertTrue("resumed", Phone.reach(33));
        leavePlay();
        byte[] save = Phone.record("Dogz", 1);
        assertTrue("progress saved", (save[183] & 0xff) >= 1);
        // Play again: the menu opened over the house's message returns to it, and once the
        // message is closed play goes on.
        Phone.tap('5');
        assertTrue("message", reachLong(34));
        Phone.softRight();
        assertTrue(Phone.reach(35));
        Phone.tap('5');
        assertTrue("the message is back", Phone.reach(34));
        PlaySaveTest.toPlay();
        int x = rival("x");
        Phone.tap('6');
        Phone.waitFrames(12);
        assertEquals("the figure walks", x + (16 << 8), rival("x"));
    }
}
