/*
 * Drives the MIDlet through the Phone helper, which starts, stops, pauses and restarts it, taps
 * keys and reads named fields of GameCanvas and other classes. Every test first restarts or
 * fresh-starts the MIDlet, so none depends on what an earlier test left behind. The save is record
 * 1 of the "Dogz" store, where the asserts read sound at byte 100, vibration at 101 and progress
 * at 183. The hidden code from enterCode sets savedLevel to 33, which several tests use as
 * progress that should survive or be lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options, data reset, exit, the phone pausing the MIDlet and the save record. */
public class SettingsTest {

    /**
     * Only brings the MIDlet to screen 12; the tests start it again themselves because no method
     * order is declared here.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        Phone.reach(12);
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    /** J13, J25: sound and vibration on/off; turning vibration on vibrates; leaving saves. */
    @Test
    public void optionsSetSoundAndVibrationAndLeavingSaves() throws Exception {
        // The store starts empty, so the later check that record 1 is still null shows that
        // changing an option does not save by itself.
        freshStart();
        Phone.toMainMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(24));
        // On the first row LEFT sets soundVolume to 0 and also ResourcePackLoader.volume; RIGHT
        // sets soundVolume to 2.
        Phone.tap(Phone.LEFT);
        Phone.waitFrames(3);
        assertEquals("sound off", 0, Phone.intField("GameCanvas", "soundVolume"));
        assertEquals(0, Phone.intField("ResourcePackLoader", "volume"));
        Phone.tap(Phone.RIGHT);
        Phone.waitFrames(3);
        assertEquals("sound on", 2, Phone.intField("GameCanvas", "soundVolume"));
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        Phone.waitFrames(3);
        assertTrue("vibration on", (Boolean) Phone.field("GameCanvas", "musicEnabled"));
        // A second 5 leaves the flag on, so 5 only turns it on; only LEFT turns it off.
        Phone.tap('5');
        Phone.waitFrames(3);
        assertTrue("confirm does not turn it off", (Boolean) Phone.field("GameCanvas", "musicEnabled"));
        Phone.tap(Phone.LEFT);
        Phone.waitFrames(3);
        assertFalse("vibration off", (Boolean) Phone.field("GameCanvas", "musicEnabled"));
        // Turned back on here, so the saved vibration byte reads 1.
        Phone.tap(Phone.RIGHT);
        assertEquals("no record before leaving", null, Phone.record("Dogz", 1));
        // The soft key leaves options for screen 16, and only then is record 1 written, with sound
        // 0 and vibration 1.
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        byte[] saved = Phone.record("Dogz", 1);
        assertEquals("sound saved", 0, saved[100]);
        assertEquals("vibration saved", 1, saved[101]);
    }

    /** J14: reset data asks first (no goes back to the row), then resets, saves and shows a notice. */
    @Test
    public void dataResetConfirmsResetsAndNotifies() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        // Sets progress to 33 first, so the "no" path can be shown to keep it.
        enterCode();
        Phone.waitFrames(3);
        assertEquals(33, Phone.intField("GameCanvas", "savedLevel"));
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(24));
        Phone.tap(Phone.UP);
        Phone.tap('5');
        assertTrue("confirmation", Phone.reach(20));
        // The cursor starts on no, so this 5 cancels; DOWN then moves to yes.
        Phone.tap('5');
        assertTrue("no: back to options", Phone.reach(24));
        assertEquals("on the reset row", 2, Phone.intField("GameCanvas", "menuIndex"));
        assertEquals(33, Phone.intField("GameCanvas", "savedLevel"));
        Phone.tap('5');
        assertTrue(Phone.reach(20));
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue("notice", Phone.reach(49));
        // The notice moves on by itself, to the main menu with the cursor on row 1.
        assertTrue("main menu after the notice", Phone.reach(16));
        assertEquals(1, Phone.intField("GameCanvas", "menuIndex"));
        assertEquals(0, Phone.intField("GameCanvas", "level"));
        assertEquals("progress saved as 0", 0, Phone.record("Dogz", 1)[183]);
        // A restart shows the reset was written: the record now loads as progress 0.
        Phone.restart();
        assertTrue(Phone.reach(12));
        assertEquals("next start: no progress", 0, Phone.intField("GameCanvas", "savedLevel"));
    }

    /** J15, J4: exit asks first; no goes back to the Exit row, yes saves and ends the MIDlet. */
    @Test
    public void exitConfirmsThenSavesAndEnds() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        // UP reaches the Exit row; after "no" the menu is back on it at index 3.
        Phone.tap(Phone.UP);
        Phone.tap('5');
        assertTrue(Phone.reach(18));
        Phone.tap('5');
        assertTrue("no: back to the menu", Phone.reach(16));
        assertEquals(3, Phone.intField("GameCanvas", "menuIndex"));
        // Progress 33 is set so the save made on exit can be checked.
        enterCode();
        Phone.tap('5');
        assertTrue(Phone.reach(18));
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        // Once ended, Phone.screen reports -1.
        assertTrue("ended", Phone.waitUntil(Phone::ended, 10000));
        assertEquals(-1, Phone.screen());
        assertEquals("progress saved", 33, Phone.record("Dogz", 1)[183]);
        Phone.restart();
    }

    /** J3: pauseApp stops the game, startApp goes on (and starts the menu music again). */
    @Test
    public void phonePausesAndResumesTheGame() throws Exception {
        Phone.restart();
        Phone.toMainMenu();
        // While paused, frameCounter must not move over 700 ms; after resume it must pass the old
        // count.
        Phone.pause();
        assertTrue((Boolean) Phone.field("GameCanvas", "paused2"));
        int frame = Phone.intField("GameCanvas", "frameCounter");
        Thread.sleep(700);
        assertEquals("no frames while paused", frame, Phone.intField("GameCanvas", "frameCounter"));
        Phone.resume();
        Phone.waitFrames(3);
        assertFalse((Boolean) Phone.field("GameCanvas", "paused2"));
        assertTrue("frames again", Phone.intField("GameCanvas", "frameCounter") > frame);
        // 5 on the main menu reaching screen 32 shows that keys are read again.
        Phone.tap('5');
        assertTrue("keys work again", Phone.reach(32));
    }

    /** J22: settings and progress set before an exit are back after the next start. */
    @Test
    public void settingsAndProgressComeBackAfterExit() throws Exception {
        freshStart();
        Phone.toMainMenu();
        enterCode();
        Phone.tap(Phone.DOWN);
        Phone.tap('5');
        assertTrue(Phone.reach(24));
        // LEFT turns sound off, DOWN moves to the vibration row, RIGHT turns it on; both are set
        // from a fresh store.
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.softLeft();
        assertTrue(Phone.reach(16));
        Phone.restart();
        assertTrue(Phone.reach(12));
        assertEquals("sound off back", 0, Phone.intField("GameCanvas", "soundVolume"));
        assertTrue("vibration back", (Boolean) Phone.field("GameCanvas", "musicEnabled"));
        assertEquals("progress back", 33, Phone.intField("GameCanvas", "savedLevel"));
        // Two taps of 5 pass screens 12 and 14 to the main menu, where level must hold the
        // restored 33.
        Phone.tap('5');
        assertTrue(Phone.reach(14));
        Phone.tap('5');
        assertTrue(Phone.reach(16));
        assertEquals(33, Phone.intField("GameCanvas", "level"));
    }

    /** Starts the MIDlet on an empty record store. */
    static void freshStart() throws Exception {
        // not while it boots: its boot frame reads the record store
        Phone.waitUntil(() -> {
            try {
                // If Phone.screen throws, the MIDlet counts as not ready, and polling goes on
                // until the 20 s limit.
                return Phone.screen() >= 11;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        // Stops before deleting and starts afterwards, so the next boot finds no record.
        Phone.stop();
        Phone.deleteRecordStores();
        Phone.start();
    }

    /** The hidden code 7-3-9-1-1 on the main menu. */
    static void enterCode() throws Exception {
        // Each digit is a separate tap in this order; the tests then expect savedLevel to be 33.
        Phone.tap('7');
        Phone.tap('3');
        Phone.tap('9');
        Phone.tap('1');
        Phone.tap('1');
    }
}
