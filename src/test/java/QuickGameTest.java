/*
 * Plays the first hole of a quick game to the cup through Phone. It checks the starting state, the
 * aim, power and club keys, and the move on to the second hole.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickGameTest {
    @Test
    public void playsTheFirstHoleFromTeeToCupAndGoesOnToTheNext() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Quick game");
        phone.waitForShot();
        assertEquals(0, phone.get("fireCount"));
        assertEquals(0, phone.get("holeIndex"));
        assertEquals(3, phone.get("currentPar"));
        assertEquals(phone.get("teeX"), phone.get("ballX", 0));
        assertEquals(phone.get("teeY"), phone.get("ballY", 0));

        // The first FIRE opens the shot, after which holed reads 1. LEFT then turns the aim, DOWN
        // lowers the power and '3' raises clubIndex by one.
        phone.press(Phone.FIRE);
        assertEquals(1, phone.get("holed"));
        int aimAngle = phone.get("aimAngle");
        phone.press(Phone.LEFT);
        assertNotEquals(aimAngle, phone.get("aimAngle"));
        int power = phone.get("powerPercent");
        phone.press(Phone.DOWN);
        assertTrue(phone.get("powerPercent") < power);
        int club = phone.get("clubIndex");
        phone.press('3');
        assertEquals(club + 1, phone.get("clubIndex"));

        phone.finishHole();
        assertTrue(phone.get("strokes", 0) > 0);
        // After the hole, player 0's ballState is 6 and terrainLevel is 8.
        assertEquals(6, phone.get("ballState", 0));
        assertEquals(8, phone.get("terrainLevel"));
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        phone.press(Phone.FIRE);
        phone.waitForShot();
        assertEquals(1, phone.get("holeIndex"));
    }
}
