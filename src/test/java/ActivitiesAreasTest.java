import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The activities of the other areas, reached as a player does: the hidden code on the main menu
 * (progress 33), Play, then through the gates: the house's to the yard, the yard's to the street.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActivitiesAreasTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        for (char c : "73911".toCharArray()) {
            Phone.tap(c);
        }
        Phone.tap('5');
        toPlay();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    static void toPlay() throws Exception {
        PlaySaveTest.toPlay();
        Phone.waitFrames(10);
    }

    static int actorInt(String name, String member) throws Exception {
        Object actor = Phone.field("GameCanvas", name);
        Field f = actor.getClass().getDeclaredField(member);
        f.setAccessible(true);
        return f.getInt(actor);
    }

    static int mode() throws Exception {
        return Phone.intField("GameCanvas", "mode");
    }

    /** Through the house's gate (7, 12) to the yard, then the yard's gate (15, 6) to the street. */
    static void toStreet() throws Exception {
        PlaySaveTest.step('6', 2);
        PlaySaveTest.step('8', 4);
        Phone.tap('5');
        assertTrue("leaving the house", Phone.reach(32));
        toPlay();
        assertEquals(1, Phone.intField("GameCanvas", "currentArea"));
        PlaySaveTest.step('2', 2);
        // A step may go to the message the gate's tile queued on the way out of the house.
        for (int i = 0; i < 13 && actorInt("rival", "x") >> 12 < 15; i++) {
            PlaySaveTest.step('6', 1);
        }
        Phone.tap('5');
        assertTrue("leaving the yard", Phone.reach(32));
        toPlay();
        assertEquals(3, Phone.intField("GameCanvas", "currentArea"));
    }

    /** One step toward a thing dx, dy tiles away (the other axis when blocked), or 5 once within reach tiles of it. */
    static void stepOrAct(int dx, int dy, int reach) throws Exception {
        if (Math.abs(dx) + Math.abs(dy) <= reach) {
            Phone.tap('5');
            Phone.waitFrames(3);
            return;
        }
        char across = dx < 0 ? '4' : '6';
        char along = dy < 0 ? '2' : '8';
        boolean acrossFirst = Math.abs(dx) > Math.abs(dy);
        int x = actorInt("rival", "x");
        int y = actorInt("rival", "y");
        PlaySaveTest.step(acrossFirst ? across : along, 1);
        if (x == actorInt("rival", "x") && y == actorInt("rival", "y") && (acrossFirst ? dy : dx) != 0) {
            PlaySaveTest.step(acrossFirst ? along : across, 1);
        }
    }

    @Test
    public void a_leashWalkDrainsTheMeterAndDropsTheLeash() throws Exception {
        toStreet();
        // The leashed dog follows the figure about; the figure walks up to it and 5 takes the leash.
        for (int i = 0; i < 60 && mode() != 8; i++) {
            int dx = (actorInt("companion", "x") >> 12) - (actorInt("rival", "x") >> 12);
            int dy = (actorInt("companion", "y") >> 12) - (actorInt("rival", "y") >> 12);
            stepOrAct(dx, dy, 0);
        }
        assertEquals("leash walk", 8, mode());
        assertEquals(100, Phone.intField("GameCanvas", "breathMeter"));
        dropLeash();
        assertEquals(100, Phone.intField("GameCanvas", "breathMeter"));
    }

    /**
     * The rope's rules: the angle between two rope points that lie nearly one above the other is
     * a quarter turn, and a pull with no push across on either end counts as the same way.
     */
    @Test
    public void a_ropeAngleAndPullRules() {
        assertEquals(64, ResourcePackLoader.angle(1, 100));
        assertTrue(ResourcePackLoader.sameSign(0, 0));
    }

    /**
     * The rope runs to the pet: pulling toward the far side of the street from it stretches the
     * rope, the meter drains, and when it runs out the leash is dropped.
     */
    static void dropLeash() throws Exception {
        char away = actorInt("player", "x") >> 12 < 12 ? '6' : '4';
        Phone.press(away);
        boolean stretchedOk = Phone.waitUntil(() -> {
            try {
                return Phone.intField("GameCanvas", "breathMeter") < 100;
            } catch (Exception e) {
                return false;
            }
        }, 20000);
        assertTrue("stretched", stretchedOk);
        assertTrue("dropped", Phone.becomes("mode", 0, 20000));
        Phone.release(away);
    }

    @Test
    public void b_aWandererStoppedWithFiveGreetsThePetThatComesOver() throws Exception {
        // The street's passers-by walk about; the figure goes up to one and 5 stops it, the pet
        // walks over to it, and the passer-by greets the pet in a bubble.
        int slot = -1;
        for (int i = 0; i < 120 && slot == -1; i++) {
            int[] kinds = (int[]) Phone.field("GameCanvas", "actorHealth");
            int[] xs = (int[]) Phone.field("GameCanvas", "tileXs");
            int[] ys = (int[]) Phone.field("GameCanvas", "tileYs");
            int s = 0;
            while (kinds[s] != 5) {
                s++;
            }
            // 5 next to the dog as well takes its leash instead.
            if (mode() == 8) {
                dropLeash();
            }
            stepOrAct((xs[s] >> 12) - (actorInt("rival", "x") >> 12), (ys[s] >> 12) - (actorInt("rival", "y") >> 12), 1);
            if (((int[]) Phone.field("GameCanvas", "actorFlags"))[s] <= -2) {
                slot = s;
            }
        }
        assertTrue("a passer-by stopped", slot != -1);
        assertTrue("greeting", Phone.becomes("dialogType", 7, 20000));
        int text = Phone.intField("GameCanvas", "messageId");
        assertTrue("greeting text " + text, text >= 98 && text <= 101);
        assertEquals(slot, Phone.intField("GameCanvas", "messageTarget"));
    }
}
