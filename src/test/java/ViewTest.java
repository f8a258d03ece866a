/*
 * Starts a four-hole round through Phone, presses the left soft key, then asserts that holding up
 * lowers baseOffset and holding down raises it, before the right soft key leads back to waiting
 * for a shot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ViewTest {
    @Test
    public void theLeftSoftKeyLetsUpAndDownScrollOverTheCourseAndBackReturnsToTheShot() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.startRound("Strokeplay", "One player", "Coastal Dunes", "4 holes");
        assertEquals("View", phone.label(70 + phone.get("activeSlot")));
        phone.press(Phone.LEFT_SOFT);
        assertEquals(2, phone.get("menuState"));
        int bottom = phone.get("baseOffset");
        phone.hold(Phone.UP, 600);
        int up = phone.get("baseOffset");
        // Compared against the offset read before scrolling, so the check holds whatever the start
        // offset is.
        assertTrue(up < bottom);
        phone.hold(Phone.DOWN, 300);
        assertTrue(phone.get("baseOffset") > up);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForShot();
    }
}
