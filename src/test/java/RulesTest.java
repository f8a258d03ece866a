/*
 * Checks game rules, partly by key presses and partly by calling canvas methods directly: repeated
 * out-of-bounds shots, a long move split into steps, and the layout of every hole of both courses
 * read through lineValueAt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {
    @Test
    public void outOfBoundsCostsAStrokeAndReplaysFromTheTeeUntilTheBallIsPickedUpAtTen() throws Exception {
        Phone phone = Phone.atMainMenu();
        phone.choose("Quick game");
        // Each shot aimed right must add two strokes and return the ball to the tee. After strokes
        // 2, 4, 6, 8 and 10 the loop ends, with the scorecard shown and ballState 6 for player 0.
        for (int strokes = 2; strokes <= 10; strokes += 2) {
            phone.waitForShot();
            phone.press(Phone.FIRE);
            // RIGHT is held down until aimAngle lies between 34 and 59, then released.
            phone.display().keyPressed(Phone.RIGHT);
            phone.waitFor("the aim to the right", () -> phone.get("aimAngle") > 33 && phone.get("aimAngle") < 60);
            phone.display().keyReleased(Phone.RIGHT);
            phone.shoot();
            assertEquals(strokes, phone.get("strokes", 0));
            if (strokes < 10) {
                assertEquals(phone.get("teeX"), phone.get("ballX", 0));
                assertEquals(phone.get("teeY"), phone.get("ballY", 0));
            }
        }
        phone.waitFor("the scorecard", () -> phone.at(6, 5, 1));
        assertEquals(6, phone.get("ballState", 0));
    }

    @Test
    public void aShotToATargetAsFarAcrossAsUpFliesInSteps() throws Exception {
        // Ball at (40, 100) and target at (70, 70), 30 across and 30 up. planMove must use more
        // than one step, and velX must stay below 30 << 8, which is 7680.
        Phone phone = Phone.atMainMenu();
        ((int[]) phone.object("ballX"))[0] = 40;
        ((int[]) phone.object("ballY"))[0] = 100;
        phone.set("targetX", 70);
        phone.set("targetY", 70);
        phone.call("planMove");
        assertTrue(phone.get("stepsLeft") > 1);
        assertTrue(phone.get("velX") < 30 << 8);
    }

    @Test
    public void everyHoleOfBothCoursesIsPlayableFromTeeToCup() throws Exception {
        Phone phone = Phone.atMainMenu();
        boolean[] seen = new boolean[64];
        boolean oneScreen = false;
        boolean scrolls = false;
        for (int course = 0; course < 2; course++) {
            for (int hole = 0; hole < 18; hole++) {
                // The fields are set before loadLevel, so each of the 36 holes is loaded in turn.
                phone.set("courseIndex", course);
                phone.set("holeIndex", hole);
                phone.call("loadLevel", hole);
                int teeX = phone.get("teeX");
                int teeY = phone.get("teeY");
                String where = "course " + course + " hole " + (hole + 1);
                // The tee must be terrain 7, with ground of kind 1 to 4 eight columns to either
                // side. The hole must be terrain 3, at least 32 down and above the tee.
                assertEquals(where, 7, terrain(phone, teeX, teeY));
                for (int d = -8; d <= 8; d += 16) {
                    int ground = terrain(phone, teeX + d, teeY);
                    assertTrue(where, ground >= 1 && ground <= 4);
                }
                assertEquals(where, 3, terrain(phone, phone.get("holeX"), phone.get("holeY")));
                assertTrue(where, phone.get("holeY") >= 32 && phone.get("holeY") < teeY);
                int par = phone.get("holePars", hole);
                assertTrue(where, par >= 3 && par <= 5);
                // courseBlocks counts rows of 32. At least one hole must have exactly 4 blocks and
                // at least one must have more.
                int blocks = phone.get("courseBlocks");
                oneScreen |= blocks == 4;
                scrolls |= blocks > 4;
                // Every second column of the 128-wide course is marked in seen. seen must then
                // hold terrains 0 to 5 and at least one value from 20 to 59.
                for (int y = 0; y < blocks * 32; y++) {
                    for (int x = 0; x < 128; x += 2) {
                        seen[terrain(phone, x, y)] = true;
                    }
                }
            }
        }
        assertTrue(oneScreen && scrolls);
        for (int ground = 0; ground <= 5; ground++) {
            assertTrue("terrain " + ground, seen[ground]);
        }
        boolean objects = false;
        for (int ground = 20; ground < 60; ground++) {
            objects |= seen[ground];
        }
        assertTrue(objects);
    }

    private static int terrain(Phone phone, int x, int y) throws Exception {
        return (Integer) phone.call("lineValueAt", x, y);
    }
}
