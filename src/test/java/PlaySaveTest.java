import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game saved an hour ago at story progress 5: the pet's needs have moved on at the next start;
 * the house's gate leads to the yard (saved on the way); each area loads and plays; quit saves and
 * ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlaySaveTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        startWithSave(5);
    }

    /** Starts the MIDlet on a game saved an hour ago at story progress p, with no cooldown running. */
    static void startWithSave(int p) throws Exception {
        Phone.start();
        Phone.reach(12);
        // The save is written once the MIDlet has stopped and its game thread has saved on leaving.
        Phone.stop();
        Thread.sleep(2000);
        byte[] data = new byte[205];
        for (int i = 0; i < 11; i++) {
            putInt(data, i * 4, 8000);
        }
        long then = System.currentTimeMillis() - 3600000L;
        for (int i = 0; i < 8; i++) {
            data[92 + i] = (byte) (then >> (8 * i));
        }
        data[100] = 0;
        data[183] = (byte) p;
        data[184] = (byte) p;
        System.arraycopy("ANN  ".getBytes("ISO-8859-1"), 0, data, 198, 5);
        data[204] = -1;
        RecordStore rs = RecordStore.openRecordStore("Dogz", true);
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
        Phone.start();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    static void putInt(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) {
            b[o + i] = (byte) (v >> (8 * i));
        }
    }

    static void step(char key, int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Phone.tap(key);
            Phone.waitFrames(12);
        }
    }

    /** Waits for play, answering any message with 5. */
    static void toPlay() throws Exception {
        assertTrue("play", Phone.reachPlay(180000));
        Phone.waitFrames(10);
        while (Phone.screen() == 34) {
            Phone.tap('5');
            Phone.waitFrames(20);
        }
        assertEquals(33, Phone.screen());
    }

    @Test
    public void a_savedNeedsMoveOnByTheTimeAway() throws Exception {
        Phone.toMainMenu();
        int[] stats = (int[]) Phone.field("Actor", "stats");
        // An hour away: stat 0 loses a point every 3 s, stat 8 never changes.
        assertTrue("stat 0 " + stats[0], stats[0] < 8000 - 1000);
        assertEquals(8000, stats[8]);
        assertEquals("ANN", Phone.field("GameCanvas", "playerName"));
    }

    @Test
    public void b_theGateLeadsToTheNextAreaAndSaves() throws Exception {
        Phone.tap('5');
        assertTrue("loading", Phone.reach(32));
        toPlay();
        assertEquals(0, Phone.intField("GameCanvas", "currentArea"));
        assertEquals(5, Phone.intField("GameCanvas", "level"));
        // The player figure starts on tile (5, 8); the gate to the yard is tile (7, 12).
        step('6', 2);
        step('8', 4);
        assertEquals(7, PlayAdoptionTest.rival("x") >> 12);
        assertEquals(12, PlayAdoptionTest.rival("y") >> 12);
        long before = System.currentTimeMillis();
        Phone.tap('5');
        assertTrue("leaving", Phone.reach(32));
        assertEquals(1, Phone.intField("GameCanvas", "currentArea"));
        byte[] save = Phone.record("Dogz", 1);
        assertNotNull(save);
        long saved = 0;
        for (int i = 7; i >= 0; i--) {
            saved = saved << 8 | (save[92 + i] & 0xff);
        }
        assertTrue("saved on the way", saved >= before - 1000);
        toPlay();
        assertEquals(1, Phone.intField("GameCanvas", "currentArea"));
        step('6', 2);
        step('2', 1);
    }

    /** The yard's opening script at progress 5 leaves a gift box on tile (10, 10); 5 next to it opens it. */
    @Test
    public void c_theGiftBoxOpensWithFive() throws Exception {
        int slot = 0;
        while (((int[]) Phone.field("GameCanvas", "actorHealth"))[slot] != 25) {
            assertTrue("a gift box", ++slot < 16);
        }
        for (int i = 0; i < 20 && (PlayAdoptionTest.rival("x") >> 12 != 10 || PlayAdoptionTest.rival("y") >> 12 != 10); i++) {
            int dx = 10 - (PlayAdoptionTest.rival("x") >> 12);
            step(dx != 0 ? (dx < 0 ? '4' : '6') : (PlayAdoptionTest.rival("y") >> 12 < 10 ? '8' : '2'), 1);
        }
        Phone.tap('5');
        assertTrue("opened", Phone.reach(34));
        assertEquals(95, Phone.intField("GameCanvas", "textId"));
        assertEquals(0, ((int[]) Phone.field("GameCanvas", "actorHealth"))[slot]);
        toPlay();
    }

    @Test
    public void d_quitSavesAndEndsTheMidlet() throws Exception {
        Phone.softRight();
        assertTrue(Phone.reach(35));
        step('8', 4);
        assertEquals(4, Phone.intField("GameCanvas", "menuIndex"));
        Phone.tap('5');
        assertTrue(Phone.reach(36));
        Phone.tap('8');
        Phone.waitFrames(3);
        Phone.tap('5');
        assertTrue("ended", Phone.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() == null
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftDOGZ"), 20000));
        assertTrue("progress saved", Phone.record("Dogz", 1)[183] >= 5);
        Phone.start();
    }
}
