/*
 * Checks KeyState without the emulator. Two press events while held count once. A held key stays
 * active over clears. A press and release between clears still gives count 1 and active, which the
 * next clear drops.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyStateTest {
    @Test
    public void aPressActsOnceAHeldKeyStaysActiveAndAPressLeftUnreadIsDropped() {
        KeyState key = new KeyState();
        key.setPressed(true);
        key.setPressed(true);
        key.clear();
        assertEquals(1, key.count);
        assertTrue(key.active);
        key.tick();
        key.clear();
        assertEquals(0, key.count);
        assertTrue(key.active);

        key.setPressed(false);
        key.setPressed(true);
        key.setPressed(false);
        key.clear();
        assertEquals(1, key.count);
        assertTrue(key.active);
        key.clear();
        assertEquals(0, key.count);
        assertFalse(key.active);
    }
}
