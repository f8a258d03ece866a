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
        assertEquals(0, phone.get("keysCollected"));
        assertEquals(0, phone.get("holeIndex"));
        assertEquals(3, phone.get("currentPar"));
        assertEquals(phone.get("teeX"), phone.get("posX", 0));
        assertEquals(phone.get("teeY"), phone.get("posY", 0));

        phone.press(Phone.FIRE);
        assertEquals(1, phone.get("cursorVisible"));
        int heading = phone.get("heading");
        phone.press(Phone.LEFT);
        assertNotEquals(heading, phone.get("heading"));
        int power = phone.get("accel");
        phone.press(Phone.DOWN);
        assertTrue(phone.get("accel") < power);
        int club = phone.get("ammo2");
        phone.press('3');
        assertEquals(club + 1, phone.get("ammo2"));

        phone.finishHole();
        assertTrue(phone.get("strokes", 0) > 0);
        assertEquals(6, phone.get("cellState", 0));
        assertEquals(8, phone.get("phase2"));
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        phone.press(Phone.FIRE);
        phone.waitForShot();
        assertEquals(1, phone.get("holeIndex"));
    }
}
