/**
 * The state of one key. Presses come in on the event thread and wait in pending until the game
 * thread's next clear(), which makes them the frame's count; a press that frame leaves unread is
 * gone at the clear after. tick() consumes the frame's presses. active is true while the key is
 * held, and for the frame after a press that was already released.
 */
public final class KeyState {
    public int count;
    public int pending;
    public boolean active;
    private boolean held;

    /**
     * A press counts only on the change from released to pressed, so repeated pressed events while
     * the key is held add nothing. held is updated last so that the test sees the previous state.
     */
    public synchronized void setPressed(boolean pressed) {
        if (pressed && !held) {
            pending++;
            active = true;
        }
        held = pressed;
    }

    public synchronized void clear() {
        // Presses move from pending to count here. Any count the frame did not read is
        // overwritten, so an unread press lasts one frame at most.
        count = pending;
        pending = 0;
        // Active stays true for one frame after a press already released, so a tap shorter than a
        // frame is still seen.
        active = held || count > 0;
    }

    public void tick() {
        count = 0;
    }
}
