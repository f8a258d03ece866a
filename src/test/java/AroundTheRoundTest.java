/*
 * Drives the game on an emulated device, through Phone, to check the menus and pages around a
 * round: help and about pages, options and a saved round that outlast a restart, the game menu,
 * pausing and hiding, the optional More games entry and the language list. Each test starts a
 * fresh MIDlet with Phone.atMainMenu or Phone.start, then only presses keys and reads canvas
 * fields by name. Phone.launch starts the MIDlet again on the same emulator, so what the game
 * stored in the earlier run is still there. Every wait goes through Phone.waitFor, which polls
 * every 10 ms and fails after 30 seconds, naming the screen and menu state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AroundTheRoundTest {
    @Test
    public void helpPagesScrollALineAPressWithArrowsAndBackReturns() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Help");
        phone.waitForMenu(5);
        assertEquals(Arrays.asList("How to play", "Controls", "Scoring"), phone.menu());
        phone.press(Phone.FIRE);
        // press already waits 340 ms, but the page may take longer to open, so the test polls
        // until screenState reads 7.
        phone.waitFor("the first page", () -> phone.get("screenState") == 7);
        assertTrue(((String) phone.object("pageText")).startsWith("HOW TO PLAY"));
        int line = phone.get("lineHeight");
        // The page must scroll further than one line. Each DOWN then moves scrollY by exactly
        // lineHeight, so two presses give 2 * line and one UP brings it back to line.
        assertTrue(phone.get("maxScroll") > line);
        assertEquals(0, phone.get("scrollY"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(2 * line, phone.get("scrollY"));
        phone.press(Phone.UP);
        assertEquals(line, phone.get("scrollY"));
        // RIGHT_SOFT leaves the page and returns to the help menu at level 5.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(5);
    }

    @Test
    public void aboutShowsTheVersionOfTheJad() throws Exception {
        // MIDlet-Version 2.3.4 is appended to a copy of the jad. The about page must show that
        // value and not 1.0.0.
        Phone phone = Phone.atMainMenu("MIDlet-Version", "2.3.4");
        phone.choose("About");
        // The null check comes before startsWith, which would throw on a page not yet set. The
        // GOLF prefix keeps the test from reading text left over from another screen.
        phone.waitFor("the about page", () -> phone.get("screenState") == 7 && phone.object("pageText") != null
                && ((String) phone.object("pageText")).startsWith("GOLF"));
        String page = (String) phone.object("pageText");
        assertTrue(page, page.contains("2.3.4") && !page.contains("1.0.0"));
        phone.press(Phone.FIRE);
        phone.waitForMenu(0);
    }

    @Test
    public void optionsAndTheRoundLengthStayWhenTheGameIsClosedAndStartedAgain() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Options");
        phone.waitForMenu(4);
        phone.press(Phone.FIRE);
        // step waits for the cursor to settle, so the second FIRE toggles Vibration. The first
        // FIRE toggled Sound.
        phone.step(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        // Playing a 9-hole round is expected to leave holeCount at 9 for the next start.
        phone.startRound("Strokeplay", "One player", "Meadow Links", "9 holes");
        // stop destroys the MIDlet the way the phone does when it closes it. launch then starts it
        // again on the same emulator and in-memory record store.
        Phone.stop();

        Phone again = Phone.launch();
        again.waitForMenu(0);
        // Both toggles were switched off before the restart. Phone.get reads the booleans back as
        // 0.
        assertEquals(0, again.get("soundEnabled"));
        assertEquals(0, again.get("vibraEnabled"));
        assertEquals(9, again.get("holeCount"));
    }

    @Test
    public void theGameMenuResumesShowsTheScorecardSwitchesSoundHelpsAndQuitsTheRound() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Quick game");
        phone.shoot();
        phone.waitForShot();
        // ballX of player 0 after one shot. Resume must leave it unchanged.
        int x = phone.get("ballX", 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(6);
        assertEquals(Arrays.asList("Resume", "Scorecard", "Sound", "Help", "Quit round"), phone.menu());
        phone.press(Phone.FIRE);
        phone.waitForShot();
        assertEquals(x, phone.get("ballX", 0));

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(6);
        phone.choose("Scorecard");
        // at(6, 5, 1) is the state these tests call the scorecard. FIRE there returns to the game
        // menu at level 6.
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        phone.press(Phone.FIRE);
        phone.waitForMenu(6);
        // Sound starts enabled, so choosing it once turns it off.
        phone.choose("Sound");
        assertEquals(0, phone.get("soundEnabled"));
        phone.choose("Help");
        phone.waitForMenu(5);
        phone.press(Phone.FIRE);
        phone.waitFor("the help", () -> phone.get("screenState") == 7);
        phone.press(Phone.FIRE);
        phone.waitForMenu(5);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(6);

        // LEFT_SOFT confirms the quit question. The main menu then reports hasSavedRound as 1.
        phone.choose("Quit round");
        phone.waitFor("the question", () -> phone.get("screenState") == 7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(0);
        assertEquals(1, phone.get("hasSavedRound"));
    }

    @Test
    public void aRoundLeftByExitContinuesAtItsHoleWithItsScoresAndANewRoundAsksFirst() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Quick game");
        // strokes[0] after the first hole is kept and later compared with saveData[60] after the
        // restart.
        phone.finishHole();
        int strokes = phone.get("strokes", 0);
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        phone.press(Phone.FIRE);
        // One shot on the second hole, so the saved round has one stroke and a ball away from the
        // tee.
        phone.shoot();
        phone.waitForShot();
        int x = phone.get("ballX", 0);
        int y = phone.get("ballY", 0);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(6);
        phone.choose("Quit round");
        phone.waitFor("the question", () -> phone.get("screenState") == 7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForMenu(0);
        // RIGHT_SOFT on the main menu asks to exit and LEFT_SOFT confirms. The wait ends once the
        // display no longer shows this canvas.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the exit question", () -> phone.get("screenState") == 7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitFor("the end", () -> Phone.current() != phone.canvas());

        Phone again = Phone.launch();
        again.waitForMenu(0);
        assertEquals(1, again.get("hasSavedRound"));
        again.choose("Quick game");
        // With a round saved, Quick game asks first. RIGHT_SOFT declines and keeps the saved
        // round.
        again.waitFor("the question", () -> again.get("screenState") == 7);
        again.press(Phone.RIGHT_SOFT);
        again.waitForMenu(0);
        assertEquals(1, again.get("hasSavedRound"));
        again.choose("Continue");
        again.waitForShot();
        // Continue must restore hole index 1, one stroke and the ball's exact position.
        assertEquals(1, again.get("holeIndex"));
        assertEquals(1, again.get("strokes", 0));
        assertEquals(x, again.get("ballX", 0));
        assertEquals(y, again.get("ballY", 0));
        assertEquals(strokes, again.get("saveData", 60));
    }

    @Test
    public void exitAsksAndNoStays() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("the exit question", () -> phone.get("screenState") == 7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForMenu(0);
        // wrapText is reached by reflection. Trailing spaces on text that fits in width 104 are
        // expected to be dropped.
        Method wrap = phone.canvas().getClass().getDeclaredMethod("wrapText", String.class, int.class);
        wrap.setAccessible(true);
        assertEquals("Leave the game?", wrap.invoke(phone.canvas(), "Leave the game?  ", 104));
    }

    @Test
    public void aPausedRoundStopsAndGoesOnAfterTheResumeAndAHiddenOneComesBackOnTheGameMenu() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Quick game");
        phone.waitForShot();
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Two FIREs open the shot and start the swing. At at(6, 3, 2), the same state shoot checks
        // for, the next FIRE sets barStart moving.
        phone.waitFor("the swing", () -> phone.at(6, 3, 2));
        phone.press(Phone.FIRE);
        // While paused, barStart must stay fixed for half a second. After startApp it must fall
        // below the paused value.
        MIDletBridge.getMIDletAccess().pauseApp();
        int bar = phone.get("barStart");
        Thread.sleep(500);
        assertEquals(bar, phone.get("barStart"));
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        assertTrue(phone.get("barStart") < bar);

        // Another screen is shown, as an incoming call would do, and then the canvas is put back.
        // This must bring up the game menu at level 6.
        phone.display().setCurrent(new Form("call"));
        Thread.sleep(300);
        phone.display().setCurrent((javax.microedition.lcdui.Displayable) phone.canvas());
        phone.waitForMenu(6);
    }

    @Test
    public void moreGamesIsOnTheMainMenuWhenTheJadAsksForIt() throws Exception {
        // MoreGames_Impl set to static adds an eighth main-menu entry, at index 7.
        Phone phone = Phone.atMainMenu("MoreGames_Impl", "static");
        assertEquals("More games", phone.menu().get(7));
        phone.choose("More games");
        phone.waitFor("the message", () -> phone.get("screenState") == 7);
        // Newlines are turned into spaces, since the page text may be wrapped anywhere inside the
        // sentence.
        assertTrue(((String) phone.object("pageText")).replace('\n', ' ').contains("More games are on the way."));
        phone.press(Phone.FIRE);
        phone.waitForMenu(0);
    }

    @Test
    public void withNoKnownLanguageTheLanguageListTakesFireAndGoesOnToTheMainMenu() throws Exception {
        // With Force-Locale xx the game stops at screenState 100 for the language list. FIRE there
        // takes the first entry, index 0.
        Phone phone = Phone.start("Force-Locale", "xx");
        phone.waitFor("the language list", () -> phone.get("screenState") == 100);
        phone.press(Phone.FIRE);
        phone.waitForMenu(0);
        assertEquals(0, phone.get("languageIndex"));
    }
}
