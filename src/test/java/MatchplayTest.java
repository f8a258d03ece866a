/*
 * Plays a four-hole match against the phone until it is decided, checking the holes won, the
 * scorecard and the winner line on the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchplayTest {
    @Test
    public void againstThePhoneEachHoleIsWonOrHalvedUntilTheMatchIsDecided() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.startRound("Matchplay", "Vs phone", "Meadow Links", "4 holes");
        assertEquals(1, phone.get("isMatchplay"));
        assertEquals(0, phone.get("opponentHuman"));
        int decided = 0;
        while (true) {
            phone.finishHole();
            int hole = phone.get("holeIndex");
            // lead is player 0's holes won minus the phone's. won counts decided holes and grows
            // by one per hole, or by zero when a hole is halved.
            int lead = phone.get("holesWon", 0) - phone.get("holesWon", 1);
            int won = phone.get("holesWon", 0) + phone.get("holesWon", 1);
            assertTrue(won == decided || won == decided + 1);
            decided = won;
            int holesLeft = 4 - (hole + 1);
            phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
            int[] card = (int[]) phone.object("hudTable");
            // hudTable holds four ints per hole. The values at offsets 1 and 2 of this hole's row
            // must differ by the size of the lead.
            assertEquals(Math.abs(lead), Math.abs(card[4 * hole + 1] - card[4 * hole + 2]));
            phone.press(Phone.FIRE);
            // Example: after hole index 1, holesLeft is 2, so a lead of 3 ends the match and a
            // lead of 2 plays on.
            if (holesLeft == 0 || Math.abs(lead) > holesLeft) {
                phone.waitFor("the result", () -> phone.at(6, 5, 2));
                Thread.sleep(300);
                String[] lines = (String[]) phone.object("labels2");
                // A tied match shows Tie. Otherwise the label id is 2 plus the winner's golfers
                // entry.
                String winner = lead == 0 ? "Tie" : phone.label(2 + phone.get("golfers", lead > 0 ? 0 : 1));
                assertEquals(winner, lines[1]);
                return;
            }
            phone.waitForShot();
            assertEquals(hole + 1, phone.get("holeIndex"));
        }
    }
}
