/*
 * Checks the main menu through Phone: startup through two splash states and loading, cursor moves
 * by arrows and number keys, the greyed Continue, and the options toggles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void startsThroughSplashAndLoadingToTheMainMenu() throws Exception {
        final Phone phone = Phone.start();
        // Both splash screens are screenState 1 and differ only in subState.
        phone.waitFor("first splash", () -> phone.get("screenState") == 1 && phone.get("subState") == 0);
        phone.waitFor("second splash", () -> phone.get("screenState") == 1 && phone.get("subState") == 1);
        phone.waitFor("loading", () -> phone.get("screenState") == 2);
        phone.waitForMenu(0);
        assertEquals(Arrays.asList("Quick game", "Strokeplay", "Matchplay", "Continue", "Options", "Help", "About"),
                phone.menu());
        // Soft-key labels are looked up as 70 plus the slot number.
        assertEquals("Select", phone.label(70 + phone.get("activeSlot")));
        assertEquals("Exit", phone.label(70 + phone.get("activeBackSlot")));
    }

    @Test
    public void upAndDownMoveOneRowAPressAndWrap() throws Exception {
        Phone phone = Phone.atMainMenu();
        // UP from the first of seven entries wraps to index 6, and DOWN from there wraps back to
        // 0.
        phone.step(Phone.UP);
        assertEquals(6, phone.get("currentIndex"));
        phone.step(Phone.DOWN);
        assertEquals(0, phone.get("currentIndex"));
        phone.step(Phone.DOWN);
        assertEquals(1, phone.get("currentIndex"));
        // '8' moves the cursor down and '2' moves it up, like DOWN and UP.
        phone.step('8');
        assertEquals(2, phone.get("currentIndex"));
        phone.step('2');
        assertEquals(1, phone.get("currentIndex"));
    }

    @Test
    public void continueIsGreyedAndDoesNothingWithoutASavedRound() throws Exception {
        Phone phone = Phone.atMainMenu();
        assertEquals(0, phone.get("hasSavedRound"));
        // choose already presses FIRE. The extra FIRE checks that a second press also leaves
        // screenState 3, level 0 and entry 3.
        phone.choose("Continue");
        phone.press(Phone.FIRE);
        assertEquals(3, phone.get("screenState"));
        assertEquals(0, phone.get("currentLevel"));
        assertEquals(3, phone.get("currentIndex"));
    }

    @Test
    public void optionsSwitchSoundAndVibrationAndBackReturnsToTheMainMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Options");
        phone.waitForMenu(4);
        assertEquals(Arrays.asList("Sound", "Vibration"), phone.menu());
        assertEquals(1, phone.get("soundEnabled"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("soundEnabled"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(0, phone.get("vibraEnabled"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        assertTrue(phone.menu().contains("Quick game"));
    }
}
