import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no window and an in-memory record store, presses
 * its keys and reads the canvas. Each start loads the game's classes anew from target/classes.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Object canvas;

    /** Starts the MIDlet with the .jad's attributes, plus any given as name and value pairs. */
    static Phone start(String... attributes) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList("--appclasspath", "target/classes"));
        args.add("--propertiesjad");
        args.add(Jad.write(attributes));
        args.add("App");
        Headless.main(args.toArray(new String[0]));
        final Phone phone = new Phone();
        phone.waitFor("the canvas", () -> phone.display().getCurrent() != null
                && phone.display().getCurrent().getClass().getName().equals("GameCanvas"));
        phone.canvas = phone.display().getCurrent();
        return phone;
    }

    /** Starts the MIDlet and waits for the main menu. */
    static Phone atMainMenu(String... attributes) throws Exception {
        Phone phone = start(attributes);
        phone.waitForMenu(0);
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(40);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    /** Presses a key on a menu and waits until its cursor is still again. */
    void step(int key) throws Exception {
        int level = get("currentLevel");
        press(key);
        waitForMenu(level);
    }

    void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Holds a key down for the given time. */
    void hold(int key, int millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(200);
    }

    int get(String name) throws Exception {
        Object value = field(name).get(canvas);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue() ? 1 : 0;
        }
        return ((Number) value).intValue();
    }

    int get(String name, int index) throws Exception {
        return java.lang.reflect.Array.getInt(field(name).get(canvas), index);
    }

    Object object(String name) throws Exception {
        return field(name).get(canvas);
    }

    String label(int id) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod("getLabel", int.class);
        m.setAccessible(true);
        return (String) m.invoke(canvas, id);
    }

    /** The label of each entry of the menu on show. */
    List<String> menu() throws Exception {
        int level = get("currentLevel");
        int first = get("cycleLengths", level);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < get("cycleOffsets", level); i++) {
            entries.add(label(get("glyphMap", first + i)));
        }
        return entries;
    }

    private Field field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the menu of the given level is on show and its cursor is still. */
    void waitForMenu(final int level) throws Exception {
        waitFor("menu " + level, () -> (get("screenState") == 3 || get("screenState") == 8)
                && get("currentLevel") == level && get("animSpeed") == 0 && get("activeSlot") == 2);
    }

    /** Moves the menu cursor to the entry with the given label and chooses it. */
    void choose(String entry) throws Exception {
        int index = menu().indexOf(entry);
        if (index < 0) {
            throw new AssertionError(entry + " is not in " + menu());
        }
        while (get("currentIndex") != index) {
            step(DOWN);
        }
        press(FIRE);
    }
}
