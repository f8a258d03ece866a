/*
 * Plays strokeplay rounds through Phone. One player chooses golfer, course and length and plays
 * four holes to the results. Against the phone, the ball farther from the hole plays next. Against
 * a friend, the scorecard switches between players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrokeplayTest {
    @Test
    public void onePlayerPicksGolferCourseAndLengthThenPlaysTheRoundToTheResults() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Strokeplay");
        phone.waitForMenu(2);
        phone.choose("One player");
        phone.waitFor("the golfer screen", () -> phone.get("screenState") == 4 && phone.get("subState") == 2);
        // RIGHT moves player 0's golfer from 0 to 1 and changes accuracyStat. Two LEFTs then go to
        // 0 and wrap to 3.
        int accuracy = phone.get("accuracyStat", 0);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.get("golfers", 0));
        assertNotEquals(accuracy, phone.get("accuracyStat", 0));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(3, phone.get("golfers", 0));
        phone.press(Phone.FIRE);
        phone.waitForMenu(7);
        phone.choose("Coastal Dunes");
        phone.waitForMenu(8);
        phone.choose("4 holes");
        phone.waitForShot();
        assertEquals(1, phone.get("courseIndex"));
        assertEquals(4, phone.get("holeCount"));
        for (int hole = 0; hole < 4; hole++) {
            assertEquals(hole, phone.get("holeIndex"));
            phone.finishHole();
            phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
            phone.press(Phone.FIRE);
        }
        phone.waitFor("the results", () -> phone.at(6, 5, 2));
        phone.press(Phone.FIRE);
        phone.waitForMenu(0);
    }

    @Test
    public void againstThePhoneTheBallFartherFromTheHolePlaysAndThePhoneSwingsByItself() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.startRound("Strokeplay", "Vs phone", "Meadow Links", "4 holes");
        assertEquals(0, phone.get("opponentHuman"));
        boolean phonePlayed = false;
        while (phone.get("menuState") != 5) {
            phone.waitForShot();
            int me = phone.get("currentPlayer");
            int other = 1 - me;
            // A player whose ball is at state 3 while the other's is not is waited on. The
            // distance check is skipped then, and also when ball 0 is at 7 or the other ball is at
            // 6.
            boolean waitsOnTheGreen = phone.get("ballState", other) == 3 && phone.get("ballState", me) != 3;
            if (phone.get("ballState", 0) != 7 && phone.get("ballState", other) != 6 && !waitsOnTheGreen) {
                // Two course pixels of slack; the putting view is terrainLevel times larger.
                assertTrue(distance(phone, me) + 2 * phone.get("terrainLevel") >= distance(phone, other));
            }
            // Player 1 is the phone. cpuTurn is 1 on its turns, and shoot then only presses FIRE.
            assertEquals(me == 1 ? 1 : 0, phone.get("cpuTurn"));
            phonePlayed |= me == 1;
            phone.shoot();
        }
        assertTrue(phonePlayed);
    }

    @Test
    public void againstAFriendBothPlayByKeysAndTheScorecardSwitchesPlayers() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.startRound("Strokeplay", "Vs friend", "Meadow Links", "4 holes");
        assertEquals(1, phone.get("opponentHuman"));
        // In a friend round finishHole plays both players' shots, so both stroke counts are
        // positive.
        phone.finishHole();
        assertTrue(phone.get("strokes", 0) > 0 && phone.get("strokes", 1) > 0);
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        assertEquals(0, phone.get("scorecardPlayer"));
        // RIGHT_SOFT on the scorecard toggles the player shown between 0 and 1.
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.get("scorecardPlayer"));
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.get("scorecardPlayer"));
    }

    /**
     * Distance is the larger axis plus a quarter of the smaller, in integers. For example, dx 12
     * and dy 8 give 12 + 2 = 14.
     */
    private static int distance(Phone phone, int player) throws Exception {
        int dx = Math.abs(phone.get("holeX") - phone.get("ballX", player));
        int dy = Math.abs(phone.get("holeY") - phone.get("ballY", player));
        return Math.max(dx, dy) + Math.min(dx, dy) / 4;
    }
}
