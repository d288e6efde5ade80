import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The activities with the pet in play (area 0), reached as a player does: the hidden code on the
 * main menu (progress 33, every action-bar slot open), Play, then the action bar or the pet.
 * One game for the class: the tests run in name order, each from the play screen the last left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivitiesTest {

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        enterPlay();
    }

    /** Main menu, code 7-3-9-1-1, Play; returns once the area-start script's dialog is up (34). */
    private static void enterPlay() throws Exception {
        Phone.toMainMenu();
        assertEquals("main menu", 16, Phone.screen());
        for (char c : "73911".toCharArray()) {
            Phone.tap(c);
        }
        assertEquals(33, Phone.intField("GameCanvas", "level"));
        Phone.tap('5');
        assertTrue("play", Phone.reach(33));
        assertTrue("area-start dialog", Phone.reach(34));
    }

    /** Closes the two-page dialog with 5 and waits for the play screen. */
    private static void closeDialog() throws Exception {
        Phone.waitFrames(10);
        Phone.tap('5');
        Phone.waitFrames(5);
        Phone.tap('5');
        assertTrue("back to play", Phone.reach(33));
        Phone.waitFrames(10);
    }

    private static int actorInt(String name, String member) throws Exception {
        Object actor = Phone.field("GameCanvas", name);
        Field f = actor.getClass().getDeclaredField(member);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    /** One step of the player figure: the key, then until the figure stands again. */
    private static void walk(char key) throws Exception {
        Phone.tap(key);
        Phone.waitFrames(3);
        assertTrue("step", Phone.waitUntil(() -> {
            try {
                return actorInt("rival", "state") == 3;
            } catch (Exception e) {
                return false;
            }
        }, 10000));
        Phone.waitFrames(3);
    }

    private static int mode() throws Exception {
        return Phone.intField("GameCanvas", "mode");
    }

    @Test
    public void a_areaStartScriptShowsTheSavedMessageOncePerCheckpoint() throws Exception {
        int text = Phone.intField("GameCanvas", "textId");
        assertTrue("message 142..144, got " + text, text >= 142 && text <= 144);
        assertEquals(Phone.intField("GameCanvas", "savedLevel"), Phone.intField("GameCanvas", "lastLevel"));
        closeDialog();
        assertEquals(0, mode());
    }

    @Test
    public void b_actionBarSlotHandsControlOfTheObjectAndZeroReleasesIt() throws Exception {
        Phone.tap('*');
        assertEquals("action bar", 1, mode());
        Phone.tap('5');
        assertTrue("object control", modeBecomes(2));
        assertTrue(Phone.field("GameCanvas", "activeSprite2") == Phone.field("GameCanvas", "leverTarget"));
        Phone.waitFrames(70);
        int x = actorInt("leverTarget", "x");
        Phone.press(Phone.RIGHT);
        Phone.waitFrames(8);
        Phone.release(Phone.RIGHT);
        Phone.waitFrames(20);
        assertTrue("moved right", actorInt("leverTarget", "x") > x);
        Phone.tap('5');
        assertTrue("acts", Phone.waitUntil(() -> {
            try {
                return actorInt("leverTarget", "state") == 9;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        Phone.waitFrames(30);
        Phone.tap('0');
        assertEquals("released", 0, mode());
        assertTrue(Phone.field("GameCanvas", "activeSprite2") == null);
    }

    @Test
    public void c_pettingHandChangesTheMoodAndLeavesRight() throws Exception {
        // The figure starts at tile (5,8), the pet at (7,7): right, right, up, then 5 on the pet.
        walk('6');
        walk('6');
        walk('2');
        Phone.tap('5');
        assertEquals("petting hand", 5, mode());
        Phone.waitFrames(5);
        int y = Phone.intField("GameCanvas", "pointerY");
        Phone.tap('2');
        assertTrue("hand up", Phone.intField("GameCanvas", "pointerY") < y);
        int[] stats = (int[]) Phone.field("Actor", "stats");
        int mood = stats[6];
        Phone.tap('5');
        assertTrue("mood up", ((int[]) Phone.field("Actor", "stats"))[6] > mood);
        Phone.press('6');
        Phone.waitFrames(20);
        Phone.release('6');
        Phone.waitFrames(2);
        assertEquals("parked", 176, Phone.intField("GameCanvas", "pointerX"));
        Phone.tap('5');
        assertTrue("back to play", modeBecomes(0));
    }

    /** Waits up to 10 s for play mode m. */
    private static boolean modeBecomes(int m) throws Exception {
        return Phone.becomes("mode", m, 10000);
    }

    @Test
    public void d_ballGaugeAndThrow() throws Exception {
        // Slot 3 of the house's bar holds the ball (item 3): 6 moves the cursor right.
        Phone.tap('*');
        assertEquals("action bar", 1, mode());
        for (int i = 0; i < 3; i++) {
            Phone.tap('6');
            Phone.waitFrames(3);
        }
        Phone.tap('5');
        assertTrue("ball control", modeBecomes(2));
        assertTrue(Phone.field("GameCanvas", "activeSprite2") == Phone.field("GameCanvas", "coinTarget"));
        Phone.waitFrames(70);
        // 5 picks the ball up: the power gauge swings.
        Phone.tap('5');
        assertTrue("gauge", modeBecomes(3));
        assertEquals("held", 9, actorInt("coinTarget", "state"));
        int p = Phone.intField("GameCanvas", "progressPercent");
        Phone.waitFrames(3);
        assertTrue("swings", p >= 0 && p <= 100 && Phone.intField("GameCanvas", "progressPercent") != p);
        // 5 stops it: the aim pointer stands over the ball.
        Phone.tap('5');
        assertTrue("aim", modeBecomes(4));
        Object pointer = Phone.field("GameCanvas", "viewSprite");
        Field seq = pointer.getClass().getDeclaredField("sequence");
        seq.setAccessible(true);
        assertEquals(0, seq.getInt(pointer));
        Phone.waitFrames(10);
        // 5 throws: the ball flies off and the gauge is gone.
        int x = actorInt("coinTarget", "x");
        int y = actorInt("coinTarget", "y");
        Phone.tap('5');
        Phone.waitFrames(3);
        assertEquals(-1, Phone.intField("GameCanvas", "progressPercent"));
        // Once it lands, 0 gives control back.
        assertTrue("landed", Phone.waitUntil(() -> {
            try {
                return actorInt("coinTarget", "locked") == 0;
            } catch (Exception e) {
                return false;
            }
        }, 20000));
        assertTrue("thrown", actorInt("coinTarget", "x") != x || actorInt("coinTarget", "y") != y);
        Phone.tap('0');
        assertTrue("released", modeBecomes(0));
    }

    @Test
    public void e_zeroCancelsTheGauge() throws Exception {
        // The cursor is still on the ball's slot.
        Phone.tap('*');
        Phone.tap('5');
        assertTrue("ball control", modeBecomes(2));
        Phone.waitFrames(70);
        Phone.tap('5');
        assertTrue("gauge", modeBecomes(3));
        Phone.tap('0');
        assertTrue("cancelled", modeBecomes(0));
        assertEquals(-1, Phone.intField("GameCanvas", "progressPercent"));
        assertTrue(Phone.field("GameCanvas", "activeSprite2") == null);
    }

    /** Leaving play from object control (pause menu, MAIN MENU, YES), then Play again: play starts afresh. */
    @Test
    public void f_leavingPlayWhileSteeringAnObjectThenPlayingAgain() throws Exception {
        Phone.tap('*');
        Phone.tap('5');
        assertTrue("object control", modeBecomes(2));
        Phone.waitFrames(45);
        PlayAdoptionTest.leavePlay();
        // However long the play before it, Play waits only its ten frames before loading.
        Phone.tap('5');
        for (int i = 0; i < 40 && Phone.screen() != 32; i++) {
            Phone.waitFrames(1);
        }
        assertEquals("loading", 32, Phone.screen());
        PlaySaveTest.toPlay();
        assertEquals(0, mode());
        int x = actorInt("rival", "x");
        walk('6');
        assertTrue("the figure walks", actorInt("rival", "x") > x);
        Phone.tap('*');
        assertTrue("action bar", modeBecomes(1));
    }
}
