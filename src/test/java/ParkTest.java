import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The park (area 2), reached as a player does on a game saved at progress 33 (every gate open):
 * Play, the house's gate, the yard's gate, then the street's gate to the park.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ParkTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        PlaySaveTest.startWithSave(33);
        Phone.toMainMenu();
        Phone.tap('5');
        ActivitiesAreasTest.toPlay();
        ActivitiesAreasTest.toStreet();
    }

    @AfterClass
    public static void stopMidlet() throws Exception {
        Phone.stop();
    }

    /** Leading the pet (mode 10): the street's gate (22, 10) to the park; the keys steer flagTarget onto the pet, and 5 there moves on to brushing (mode 11). */
    @Test
    public void a_theParkStartsLeadingThePetAndFiveOnThePetMovesOn() throws Exception {
        // Along a row to column 22 (row 7 has trees), then down to the gate; a blocked step down
        // would open the action bar.
        if (ActivitiesAreasTest.actorInt("rival", "y") >> 12 == 7) {
            PlaySaveTest.step('2', 1);
        }
        for (int i = 0; i < 24 && ActivitiesAreasTest.actorInt("rival", "x") >> 12 < 22; i++) {
            PlaySaveTest.step('6', 1);
        }
        for (int i = 0; i < 12 && ActivitiesAreasTest.actorInt("rival", "y") >> 12 < 10; i++) {
            PlaySaveTest.step('8', 1);
        }
        Phone.tap('5');
        assertTrue("leaving the street", Phone.reach(32));
        ActivitiesAreasTest.toPlay();
        assertEquals(2, Phone.intField("GameCanvas", "currentArea"));
        assertEquals("leading the pet", 10, ActivitiesAreasTest.mode());
        for (int i = 0; i < 20 && ActivitiesAreasTest.mode() == 10; i++) {
            int dx = (ActivitiesAreasTest.actorInt("player", "x") >> 12) - (ActivitiesAreasTest.actorInt("flagTarget", "x") >> 12);
            int dy = (ActivitiesAreasTest.actorInt("player", "y") >> 12) - (ActivitiesAreasTest.actorInt("flagTarget", "y") >> 12);
            Phone.tap(dx < 0 ? '4' : dx > 0 ? '6' : dy < 0 ? '2' : dy > 0 ? '8' : '5');
            Phone.waitFrames(8);
        }
        assertTrue("brushing", Phone.becomes("mode", 11, 10000));
    }

    /** Brushing (mode 11): 24 strokes with 4 and 6 fill the bar and end it with record 29's message; play goes on. */
    @Test
    public void b_twentyFourStrokesEndTheBrushingAndPlayGoesOn() throws Exception {
        for (int i = 0; i < 80 && ActivitiesAreasTest.mode() == 11; i++) {
            Phone.tap(i % 2 == 0 ? '6' : '4');
        }
        assertEquals(24, Phone.intField("GameCanvas", "chapterIndex"));
        assertEquals(0, ActivitiesAreasTest.mode());
        assertTrue("message", Phone.reach(34));
        assertEquals(45, Phone.intField("GameCanvas", "textId"));
        ActivitiesAreasTest.toPlay();
        int x = ActivitiesAreasTest.actorInt("rival", "x");
        PlaySaveTest.step('4', 1);
        assertTrue("walks", ActivitiesAreasTest.actorInt("rival", "x") != x);
    }
}
