import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the real MIDlet in MicroEmulator with no window and an in-memory record store, presses
 * its keys and reads the canvas. Each start loads the game's classes anew from target/classes.
 */
final class Phone {
    /**
     * These raw key codes are passed straight to keyPressed. Digits are passed as characters,
     * whose codes MIDP uses for the number keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Object canvas;

    private static Common emulator;

    /**
     * Starts the MIDlet on a new phone with an empty record store, with the .jad's attributes plus
     * any given as name and value pairs. The MIDlet of an earlier start is destroyed first.
     */
    static Phone start(String... attributes) throws Exception {
        // Any earlier MIDlet is destroyed before the new emulator takes over MIDletBridge.
        stop();
        Headless headless = new Headless();
        // Headless keeps its Common in a private field. Reflection reaches it so the arguments can
        // be passed without a window.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(headless);
        // With a memory record store every start() begins empty, while launch() on the same
        // emulator keeps the data.
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes"));
        args.add("--propertiesjad");
        args.add(Jad.write(attributes));
        args.add("App");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return launch();
    }

    /** Starts the MIDlet again on the same phone, as its player would after leaving it. */
    static Phone launch() throws Exception {
        emulator.initMIDlet(true);
        final Phone phone = new Phone();
        // The wait must skip the canvas of the previous launch, which is still held in current, or
        // the old canvas would be read.
        phone.waitFor("the canvas", () -> MIDletBridge.getMIDletAccess() != null && phone.display().getCurrent() != null
                && phone.display().getCurrent().getClass().getName().equals("GameCanvas")
                && phone.display().getCurrent() != current);
        phone.canvas = current = phone.display().getCurrent();
        return phone;
    }

    private static Object current;

    static Object current() {
        // This is null once no MIDlet is running, so tests can wait for an exit.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    Object canvas() {
        return canvas;
    }

    /** Destroys the MIDlet, as the phone does when it closes it. */
    static void stop() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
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
        // The key is held 40 ms, then 300 ms let the game read the press and act on it.
        Thread.sleep(40);
        display().keyReleased(key);
        Thread.sleep(300);
    }

    /** Presses and releases a key within one frame. */
    void tap(int key) throws InterruptedException {
        display().keyPressed(key);
        // Both key events land within one frame. KeyState still counts the press, and the caller
        // does its own waiting afterwards.
        Thread.sleep(20);
        display().keyReleased(key);
    }

    boolean at(int screenState, int menuState, int subState) throws Exception {
        return get("screenState") == screenState && get("menuState") == menuState && get("subState") == subState;
    }

    /** Waits for a shot to be played, as on the panel that opens it. */
    void waitForShot() throws Exception {
        waitFor("a shot", () -> at(6, 1, 3) && get("messageTimer") == 0);
    }

    /**
     * Plays the shot on show as a player would: FIRE on the panel, FIRE to swing, FIRE at full
     * power and FIRE when the bar is back at its end. On the phone's turn FIRE lets it play.
     * Then FIRE on the result until the next shot or the scorecard.
     */
    void shoot() throws Exception {
        waitForShot();
        if (get("cpuTurn") == 1) {
            press(FIRE);
        } else {
            // FIRE is pressed here only when fireCount is 0. The extra press was left out when
            // fireCount is already nonzero.
            if (get("fireCount") == 0) {
                press(FIRE);
            }
            press(FIRE);
            // Any later menu state also ends the wait, so a shot that skips the bar still goes on.
            waitFor("the swing", () -> get("menuState") == 3 && get("subState") >= 2 || get("menuState") > 3);
            if (at(6, 3, 2)) {
                press(FIRE);
                // This waits until barStart is within 8 of barMin before tapping.
                waitFor("full power", () -> get("barStart") <= get("barMin") + 8);
                tap(FIRE);
                if (get("terrainLevel") <= get("puttingLevel")) {
                    waitFor("the bar's end", () -> get("barStep") == 3 && get("barEnd") >= get("barTotal"));
                    tap(FIRE);
                }
            }
        }
        waitFor("the ball to stop", () -> at(6, 4, 4) || get("menuState") == 5);
        // FIRE is tapped 100 ms apart, so each tap lands in its own frame, until the result is
        // gone.
        while (at(6, 4, 4)) {
            tap(FIRE);
            Thread.sleep(100);
        }
    }

    /** Plays shots until the hole ends on its scorecard. */
    void finishHole() throws Exception {
        while (get("menuState") != 5) {
            shoot();
        }
    }

    /** Presses a key on a menu and waits until its cursor is still again. */
    void step(int key) throws Exception {
        // The level is read before the press, so the wait is for that menu's cursor to settle.
        int level = get("currentLevel");
        press(key);
        waitForMenu(level);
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
        // Booleans read as 1 or 0, so every field compares as an int.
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
        return (String) call("getLabel", id);
    }

    /** Calls one of the canvas's methods that take int arguments. */
    Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, values);
    }

    void set(String name, int value) throws Exception {
        field(name).setInt(canvas, value);
    }

    /** The label of each entry of the menu on show. */
    List<String> menu() throws Exception {
        // menuStarts and menuSizes for the level mark out a slice of glyphMap. Each element there
        // is a label id.
        int level = get("currentLevel");
        int first = get("menuStarts", level);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < get("menuSizes", level); i++) {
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
        // The wait gives up after 30 s. The message shows screenState.menuState.subState and the
        // menu level.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + (canvas == null ? "" : " on screen "
                        + get("screenState") + "." + get("menuState") + "." + get("subState") + ", menu " + get("currentLevel")));
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the menu of the given level is on show and its cursor is still. */
    void waitForMenu(final int level) throws Exception {
        // All four checks must hold at once. A moving cursor or a different level keeps the wait
        // going.
        waitFor("menu " + level, () -> (get("screenState") == 3 || get("screenState") == 5 || get("screenState") == 8)
                && get("currentLevel") == level && get("animSpeed") == 0 && get("activeSlot") == 2);
    }

    /** From the main menu: a game and an opponent, the golfers offered, a course and a round length. */
    void startRound(String game, String opponent, String course, String holes) throws Exception {
        choose(game);
        // Strokeplay's opponent menu is level 2. The other games use level 3.
        waitForMenu(game.equals("Strokeplay") ? 2 : 3);
        choose(opponent);
        waitFor("the golfer screen", () -> get("screenState") == 4 && get("subState") == 2);
        press(FIRE);
        // With two players a second golfer screen follows.
        if (get("playerCount") == 2) {
            waitFor("the second golfer", () -> get("subState") == 3);
            press(FIRE);
        }
        waitForMenu(7);
        choose(course);
        waitForMenu(8);
        choose(holes);
        waitForShot();
    }

    /** Moves the menu cursor to the entry with the given label and chooses it. */
    void choose(String entry) throws Exception {
        int index = menu().indexOf(entry);
        if (index < 0) {
            throw new AssertionError(entry + " is not in " + menu());
        }
        // The cursor only moves down, so entries above the cursor are reached by the menu wrapping
        // round.
        while (get("currentIndex") != index) {
            step(DOWN);
        }
        press(FIRE);
    }
}
