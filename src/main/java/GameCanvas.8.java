import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas. Scenery is drawn into 128×4-pixel strip images kept in a ring buffer.
 * Movement values use 8.8 fixed point, meaning pixels shifted left by 8.
 */
public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    // Commands
    private Command backCommand = null;
    private Command cmdHelp, cmdFire, cmdExit;
    private Command backCommand2;
    private Command cancelCommand;
    private Command cmdSound;
    private boolean gameOver;
    public int[] barColors;
    public byte[] frameCounts;
    public int[] enemyX;
    private byte[] rowCounts;
    // Graphics assets
    private Image[] artImages;
    private Image[] enemyImages;
    private int bonusCount;
    private int frameIndex;
    private int viewY;
    private boolean active;
    private KeyState keyState;
    private int subState;
    private int columnCount;
    private int levelIndex;
    private int scrollOffset;
    /**
     * Holds two 18-row blocks of four values each, at indices 0–71 and 72–143, so it needs at
     * least 144 entries.
     */
    private int[] hudTable;
    private int accumX;
    private int accumY;
    private int pauseTimer;
    private int hasHint;
    private int targetX;
    private int targetY;
    private int stepCount;
    private int accelX;
    private int accelY;
    private int dodgeTimer;
    private int pickups;
    private int doorState;
    private int playerCount;
    private int activeIndex;
    private int checkpointIndex;
    private int[] originX;
    private int[] originY;
    private int[] posX;
    private int[] posY;
    private int[] heights;
    private int[] aliveFlags;
    private int[] angles;
    private int[] accelX2;
    private int[] accelY2;
    private int[] ammo3;
    private int highScore;
    private int bestTime;
    private int explosionTimer;
    private int dialogIndex;
    private int kills;
    private int deaths;
    private int deathTimer;
    private int levelTime;
    private int enemyCount;
    private int lastRetreat;
    private int currentCost;
    private int phase2;
    private int phaseLimit;
    private int goalX2;
    private int goalY2;
    private int curY;
    private boolean flagA;
    private int ammo2;
    private int accel;
    private short cameraSpeed;
    private int mapOffsetX;
    private int mapOffsetY;
    private boolean exitRequested;
    private short bulletX;
    private byte[] collisionMap;
    private byte[] attributeMap;
    private int dataLength;
    private byte[] lineData;
    private int paletteIndex;
    private int animFrame2;
    private int baseOffset;
    private int holeWidth;
    private int holeCount;
    private Image[] bannerImages;
    private byte holeIndex;
    private int probeX;
    private int probeY;
    private byte[] saveData;
    public int baseSpeed;
    private int difficulty;
    private int fadeDuration;
    public int dialogLines;
    public int boostX;
    public int boostY;
    public int decay;
    public int cellsX;
    public int cellsY;
    public int myScore;
    public int otherScore;
    public int brightness;
    public int contrast;
    private int animFrame3;
    private int animSpeed;
    private int animLoops;
    private int currentIndex;
    private int deathTimer2;
    private int currentLevel;
    private static final int[] cycleLengths;
    private static final int[] cycleOffsets;
    public int isDuel;
    public int extra;

    /**
     * Sets up the move of the active unit toward targetX/targetY and fills the per-step velocity
     * fields in 8.8 fixed point.
     */
    private void planMove() {
        int startX = 0;
        int startY = 0;
        int dx = targetX - posX[activeIndex];
        int dy = targetY - posY[activeIndex];

        accumX = 0;
        accumY = 0;
        originX[activeIndex] = posX[activeIndex];
        originY[activeIndex] = posY[activeIndex];

        // Only the first step records the starting point.
        if (stepCount == 0) {
            frameIndex = originX[activeIndex];
            viewY = originY[activeIndex];
        }

        currentCost = 0;
        deaths = kills = 0;
        difficulty = 3;
        enemyCount = lastRetreat = 0;
        doorState = 0;

        bonusCount = pickups = doorState = 0;
        accelX = accelY = 0;
        dialogLines = 0;

        // Distance in 8.8 fixed point; for example, dx = 10 gives 2560. It is divided down to a
        // per-step value below.
        pauseTimer = dx << 8;
        hasHint = dy << 8;

        if (phase2 > phaseLimit) {
            int[] bonusPos2 = {0, 0};
            // The floor of 2048 keeps mm1 at 8 or more, so the divisions below never divide by
            // zero. Example: fadeDuration 2048 and baseSpeed 150 give mm1 = 8 × 3 = 24.
            if (fadeDuration < 2048) fadeDuration = 2048;
            int mm1 = fadeDuration >> 8;
            if (baseSpeed > 100) mm1 *= (baseSpeed / 50);
            enemyCount = mm1;
            lastRetreat = mm1;
            pauseTimer /= mm1;
            hasHint /= mm1;
            int bonusBase = highScore * 7;
            int scaledBase = bonusBase * fadeDuration;
            int scaledBase2 = (scaledBase / 100) * 1;
            int adjustedBase = scaledBase2 / 1;
            if (checkpointIndex == 1) adjustedBase /= 4;
            int totalBonus = bestTime * 18;
            computeDirection(adjustedBase, bonusPos2, totalBonus);
            explosionTimer = bonusPos2[0] / mm1;
            dialogIndex = bonusPos2[1] / mm1;
            cellsX = explosionTimer / 25;
            cellsY = dialogIndex / 25;
            return;
        }

        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        if (adx == ady) {
            // Already on the target, so the move finishes in one tick with no velocity.
            if (adx == 0) {
                targetX = posX[activeIndex];
                targetY = posY[activeIndex];
                deathTimer = 1;
                levelTime = 1;
                dodgeTimer = 1;
                pauseTimer = hasHint = 0;
                difficulty = 1;
                return;
            }
        } else {
            // Cheap distance estimate: the larger axis plus a quarter of the smaller. Example: adx
            // 8 and ady 4 give 9.
            int minDist = adx <= ady ? ady + (adx / 4) : adx + (ady / 4);
            int baseCost = enemyX[ammo2];
            if (stepCount == 0) minDist = (minDist * baseCost) / 30;
            int costPct = (baseCost * (50 + accel / 2)) / 100;
            if (stepCount > 0) costPct /= 10;

            decay = (costPct << 9);

            difficulty = 5;
            if (minDist < 30) difficulty = 2;
            // Example: minDist 40 uses divisor 5 and gives 16 steps; minDist 20 uses divisor 2 and
            // gives 20 steps.
            int steps = (minDist << 1) / difficulty;
            // Keeps every later division by steps away from zero.
            if (steps == 0) steps = 4;

            lastRetreat = steps;
            enemyCount = lastRetreat;
            explosionTimer /= steps;
            dialogIndex /= steps;
            int stepFactor = 3;
            // Example: 16 steps give (48 / 4) >> 1 = 6.
            levelTime = deathTimer = ((stepFactor * steps) / 4) >> 1;
            dodgeTimer = steps >> 1;
            decay /= steps;

            if (costPct == 0) {
                pauseTimer /= steps;
                hasHint /= steps;
                boostX = pauseTimer;
                boostY = hasHint;
            } else {
                accelX = pauseTimer / 2;
                int stepFactor4 = 3;
                int accelMultX = pauseTimer * stepFactor4;
                pauseTimer = accelMultX / 2;
                accelY = hasHint / 2;
                int accelMultY = hasHint * stepFactor4;
                hasHint = accelMultY / 2;
                boostX = pauseTimer / 3;
                boostY = hasHint / 3;
                accelX /= steps;
                accelY /= steps;
                pauseTimer /= steps;
                boostX /= steps;
                hasHint /= steps;
                boostY /= steps;
            }
            // A single step would leave 0 here.
            if (dodgeTimer < 1) dodgeTimer = 1;
        }
    }

    /**
     * Sets up a straight jump by the map offset. The larger axis gets exactly one pixel (256) per
     * step, so enemyCount equals that axis length. Example: offset (6, -3) gives 256 and -128 per
     * step over 6 steps.
     */
    private void prepareJump() {
        if (ammo2 == 13 || phase2 > 1) {
            cameraSpeed = 2;
            return;
        }

        cameraSpeed = 1;
        subState = 0;
        exitRequested = true;

        int tx = mapOffsetX + posX[activeIndex];
        int ty = mapOffsetY + posY[activeIndex];
        targetX = tx;
        targetY = ty;
        flagA = true;
        pauseTimer = mapOffsetX << 8;
        hasHint = mapOffsetY << 8;

        int adx = mapOffsetX < 0 ? -mapOffsetX : mapOffsetX;
        int ady = mapOffsetY < 0 ? -mapOffsetY : mapOffsetY;

        // A zero offset must return here, before dividing by the axis length.
        if (adx == ady && adx == 0) {
            subState = 1;
            cameraSpeed = 2;
            return;
        }
        if (adx <= ady) {
            pauseTimer /= ady;
            hasHint /= ady;
            enemyCount = ady;
        } else {
            pauseTimer /= adx;
            hasHint /= adx;
            enemyCount = adx;
        }
        lastRetreat = enemyCount;
    }

    /**
     * Fills hudTable with one row per level. Each row holds the level number, the rowCounts value,
     * 0 and 500. Rows up to levelIndex then get a saved value and a running difference in columns
     * 2 and 3.
     */
    private void buildLevelTable() {
        int posA, posB;

        scrollOffset = 0;
        releaseAllCommands();
        selectCommand(7);
        if (playerCount > 1 && isDuel != 1) selectCommand(10);
        if (isDuel != 1) {
            int slot1 = 0;

            // The second block starts at 72, right after the 18 × 4 entries of the first.
            short idx1 = 72;
            for (int i = 0; i < 18; i++) {

                hudTable[slot1++] = (short)(i + 1);
                hudTable[slot1++] = rowCounts[i];
                hudTable[slot1++] = (short) 0;
                hudTable[slot1++] = (short) 500;

                int m = idx1 + 1;
                hudTable[idx1] = (short)(i + 1);

                int n = m + 1;
                hudTable[m] = rowCounts[i];

                int temp = n;
                n = temp + 1;
                hudTable[temp] = 0;
                hudTable[n++] = (short) 500;

                idx1 = (short) n;
            }

            int slot2 = 0;

            otherScore = 0;
            myScore = otherScore;
            int i = 0;
            // Each pass fills columns 2 and 3 of one row and advances four entries.
            while (i <= levelIndex) {
                posA = slot2 + 2;

                short idx2 = ((short) rowCounts[i]);
                short target = ((short) saveData[60 + i]);

                int slot3 = posA + 1;

                hudTable[posA] = target;

                myScore += (int)idx2;
                otherScore += (int)target;
                // Column 3 is the running total of saved minus required values, or 0 for a level
                // with no saved value. Example: required 4 and 3 with saved 5 and 3 give 1 and
                // then 1.
                if (target != 0) {
                    int v = otherScore - myScore;
                    posB = slot3 + 1;

                    hudTable[slot3] = (short) v;
                } else {
                    hudTable[slot3] = 0;
                    posB = slot3 + 1;
                }
                i++;
                slot2 = posB;
            }

            int slot4 = 72;

            int s4 = slot4;
            brightness = contrast = 0;
            int i2 = 0;
            // Same as above for the second block, reading saved values 18 bytes further on in
            // saveData.
            while (i2 <= levelIndex) {
                s4 += 2;

                short needed = ((short) rowCounts[i2]);
                short saved = ((short) saveData[60 + i2 + 18]);

                int posA2 = s4 + 1;
                hudTable[s4] = saved;

                brightness += (int)needed;

                contrast += (int)saved;
                if (saved != 0) {
                    int v2 = contrast - brightness;
                    int posB2 = posA2 + 1;
                    hudTable[posA2] = (short) v2;
                    s4 = posB2;
                } else {
                    hudTable[posA2] = (short) 0;
                    s4 = posA2 + 1;
                }
                i2++;
            }
        } else {
            int sa = 0;
            for (int i = 0; i < 18; i++) {

                hudTable[sa++] = (short)(i + 1);

                int s5 = sa + 1;
                hudTable[sa] = (short) 0;
                hudTable[s5++] = (short) 0;
                hudTable[s5++] = (short) 500;
                sa = s5;
            }
            // In this branch myScore and otherScore serve as saveData indices for the two sides'
            // per-level values, 18 bytes apart.
            myScore = 96;
            otherScore = myScore + 18;
            int levelIdx = 0;
            int base = 0;
            while (levelIdx <= levelIndex) {
                hudTable[base + 3] = 0;

                short me = (short) saveData[myScore];
                short oppo = (short) saveData[otherScore];

                int diff = me - oppo;
                // The margin goes into column 1 when the first value is larger and into column 2
                // otherwise. A tie leaves both 0.
                if (diff != 0) {
                    if (diff > 0) hudTable[base + 1] = (short) diff;
                    else hudTable[base + 2] = (short) (-diff);
                }

                levelIdx++;
                myScore++;
                otherScore++;
                base += 4;
            }
        }
        scrollOffset = levelIndex;
        // The scroll position never exceeds columnCount − 3.
        int maxScroll = columnCount - 3;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (levelIndex + 1 >= columnCount) saveData[0] = 51;
    }

    /**
     * Scrolls the view one step and returns false when nothing moved. Inside the buffered window
     * only baseOffset moves, by 4. Past it the window itself moves 2 pixels, and a new strip is
     * drawn every 4 pixels.
     */
    private boolean handleScroll(byte direction) {
        animFrame3 = 0;
        // bulletX << 5 is the scroll limit in pixels, so values under 5 never scroll.
        if ((bulletX < 5) || (phase2 >= 2)) return false;
        if (direction == -1) {
            // scroll back
            if (baseOffset > animFrame2) {
                animFrame3 = 1;
                holeIndex--;
                // holeIndex is a ring index over holeCount strips and wraps at both ends.
                if (holeIndex < 0) holeIndex = (byte)(holeCount - 1);
                baseOffset -= 4;
                animFrame3 = 0;
                return true;
            } else if (animFrame2 == 0) {
                return false;
            } else {
                animFrame2 -= 2;
                baseOffset = animFrame2;
                if ((animFrame2 & 3) != 0) {
                    animFrame3 = 1;
                    holeIndex--;
                    if (holeIndex < 0) holeIndex = (byte)(holeCount - 1);
                    drawRow(holeIndex, animFrame2 - 2);
                }
            }
        } else {
            // scroll forward
            if (baseOffset < animFrame2 + holeWidth) {
                animFrame3 = 1;
                holeIndex++;
                if (holeIndex >= holeCount) holeIndex = 0;
                baseOffset += 4;
                animFrame3 = 0;
                return true;
            } else if (((bulletX << 5) - (baseOffset + 128)) < 6) {
                return false;
            } else {
                animFrame2 += 2;
                baseOffset += 2;
                System.out.println("scrolll " + animFrame2);
                if ((animFrame2 & 3) == 0) {
                    animFrame3 = 1;
                    // The strip 32 entries ahead in the ring is reused for the new bottom row at
                    // baseOffset + 124.
                    int hm = (byte) (holeIndex + 32);
                    if (hm >= holeCount) hm -= holeCount;
                    holeIndex++;
                    if (holeIndex >= holeCount) holeIndex = 0;
                    System.out.println("aici scrollHole(hm=" + hm + ") (dispY+SCREENHEIGHT-4)=" + (baseOffset + 128 - 4));
                    drawRow(hm, baseOffset + 128 - 4);
                }
            }
        }
        animFrame3 = 0;
        return true;
    }

    // Redraws one four-pixel strip of the scroll buffer from the map rows starting at destY
    private void drawRow(int srcRow, int destY) {
        int b = 0;
        int curX = 0;
        int b1 = 0;
        Graphics g = bannerImages[srcRow].getGraphics();
        // Draws a plain green strip with a five-row marker centred on (goalX2, goalY2), with row
        // widths 3, 5, 5, 5, 3. Each marker row is drawn only when it falls within rows srcRow*4
        // to srcRow*4+3, at its y & 3.
        if (phase2 > phaseLimit) {
            g.setColor(65280);
            g.fillRect(0, 0, 128, 4);
            int h = srcRow;
            if (goalY2 - 2 >= h * 4 && goalY2 - 2 <= h * 4 + 3) {
                int i1 = goalY2 - 2 & 3;
                g.setColor(0);
                g.drawLine(goalX2 - 1, i1, goalX2 + 1, i1);
            }
            if (goalY2 - 1 >= h * 4 && goalY2 - 1 <= h * 4 + 3) {
                int i1 = goalY2 - 1 & 3;
                g.setColor(0);
                g.drawLine(goalX2 - 2, i1, goalX2 + 2, i1);
            }
            if (goalY2 >= h * 4 && goalY2 <= h * 4 + 3) {
                int i1 = goalY2 & 3;
                g.setColor(0);
                g.drawLine(goalX2 - 2, i1, goalX2 + 2, i1);
            }
            if (goalY2 + 1 >= h * 4 && goalY2 + 1 <= h * 4 + 3) {
                int i1 = goalY2 + 1 & 3;
                g.setColor(0);
                g.drawLine(goalX2 - 2, i1, goalX2 + 2, i1);
            }
            if (goalY2 + 2 >= h * 4 && goalY2 + 2 <= h * 4 + 3) {
                int i1 = goalY2 + 2 & 3;
                g.setColor(0);
                g.drawLine(goalX2 - 1, i1, goalX2 + 1, i1);
                return;
            } else {
                return;
            }
        }
        int k = srcRow & 7;
        if (phase2 < phaseLimit) {
            // background
            int mmm = 0;
            // The background is shifted up 4 pixels per row, so consecutive rows show consecutive
            // bands and the pattern repeats every 8 rows.
            for (int j1 = 0; j1 < 4; j1++)
                g.drawImage(artImages[6], 32 * j1, -(k * 4),
                        Graphics.TOP | Graphics.LEFT);
            g.translate(0, 0);
            int si = destY * 2;
            // collisionMap holds two bytes per scanline, start x and length. The lines are drawn
            // only when all four lines' bytes lie inside the array with margin.
            if (si + 8 < collisionMap.length) {
                for (int j1 = 0; j1 < 4; j1++) {
                    int aaa = collisionMap[si++];
                    int bbb = collisionMap[si++];
                    g.setColor(barColors[1]);
                    g.drawLine(aaa, j1, aaa + bbb, j1);
                }
            }
            si = destY * 2;
            if (si + 8 < attributeMap.length) {
                for (int j1 = 0; j1 < 4; j1++) {
                    int tileOffset = attributeMap[si++];
                    int numTiles = attributeMap[si++];
                    // 0x70
                    int xStart = tileOffset & 112;
                    // 0x7f
                    int thisTile = tileOffset & 127;
                    // A zero start means no tiles on this line. The first tile is clipped from
                    // thisTile to the end of its 16-pixel column, then whole tiles follow, with
                    // the last one clipped. Example: offset 37 with count 30 draws 37–47, 48–63
                    // and 64–66.
                    if (thisTile != 0) {
                        int neededTiles = 16 - (thisTile - xStart);
                        if (numTiles < neededTiles) neededTiles = numTiles;
                        g.setClip(thisTile, j1, neededTiles, 1);
                        // Odd lines draw the tile one pixel higher.
                        g.drawImage(artImages[1], xStart, j1 + (j1 & 1) * -1, 20);
                        xStart += 16;
                        int rr2 = numTiles - neededTiles;
                        // Resets the clip to the full strip so the next draw is not cut.
                        g.setClip(0, 0, 128, 4);
                        while (rr2 > 0) {
                            if (rr2 < 16) g.setClip(xStart, j1, rr2, 1);
                            g.drawImage(artImages[1], xStart, j1 + (j1 & 1) * -1, 20);
                            xStart += 16;
                            rr2 -= 16;
                            g.setClip(0, 0, 128, 4);
                        }
                    }
                }
            }
            g.translate(0, 0);
        } else {
            g.setColor(65280);
            g.fillRect(0, 0, 128, 4);
        }
        g.translate(0, 0);
        int iii = destY * paletteIndex;
        int row = 0;
        // lineData holds (type, length) pairs, with paletteIndex bytes per scanline. Types 0–2
        // leave a gap, 3–19 are colour runs, and 20 and up are enemy images.
        if (iii + 8 < lineData.length) {
            while (row < 4) {
                int bgColor = lineData[iii++];
                int spriteFrame = lineData[iii++];
                if (bgColor != 0 && bgColor != 2 && bgColor != 1) {
                    if (bgColor >= 20) {
                        // Offset images are drawn only on the strip's first line. On other lines
                        // only the exact bases 20, 40, 60 and 80 draw, at that line.
                        if (row == 0) {
                            int si1 = 3; // Determine which enemy palette to use
                            int sk = 0;
                            // Each 20-wide type range selects one of four enemy images. The excess
                            // over the range base lifts the image that many pixels, so the strip
                            // shows the matching slice. Example: type 25 draws image 0 at y = -5.
                            if (bgColor < 40) {
                                sk = 20 - (bgColor);
                                si1 = 0;
                            } else if (bgColor < 60) {
                                sk = 40 - (bgColor);
                                si1 = 1;
                            } else if (bgColor < 80) {
                                sk = 60 - (bgColor);
                                si1 = 2;
                            } else sk = 80 - (bgColor);
                            g.drawImage(enemyImages[si1], curX, sk, 20);
                        } else if (bgColor == 20 || bgColor == 40 ||
                                bgColor == 60 || bgColor == 80) {
                            int si = (bgColor - 20) / 20;
                            g.drawImage(enemyImages[si], curX, row, 20);
                        }
                    } else {
                        g.setColor(barColors[bgColor]);
                        g.drawLine(curX, row, curX + spriteFrame, row);
                        // Type 4 runs get end pixels in barColors[12] and [13].
                        if (bgColor == 4) {
                            // extra pixels
                            g.setColor(barColors[12]);
                            g.drawLine(curX, row, curX, row);
                            g.setColor(barColors[13]);
                            g.drawLine(curX + spriteFrame, row, curX + spriteFrame, row);
                        }
                    }
                }
                curX += spriteFrame;
                // A run reaching x 128, or a -1 type byte, ends the scanline, and the next line
                // starts at its own offset.
                if (curX >= 128 || lineData[iii] == -1) {
                    curX = 0;
                    row++;
                    iii = (destY + row) * paletteIndex;
                }
            }
        }
        // Draws an 11-row vertical marker at column goalX2 ending at opY. The bottom 7 rows are a
        // white and black pair, the 3 rows above are white and red, and the top is a red tip. Only
        // rows inside this strip are drawn, at their y & 3.
        int opY = curY * phase2;
        if (phase2 < phaseLimit &&
                destY < opY &&
                (destY + 3) >= opY - 10) {
            int ex = goalX2;
            for (int i1 = 0; i1 < 4; i1++) {
                int op = destY + i1;
                if (op >= opY - 6 && op <= opY) {
                    g.setColor(16777215);
                    g.drawLine(ex, op & 3, ex, op & 3);
                    g.setColor(0);
                    g.drawLine(ex + 1, op & 3, ex + 1, op & 3);
                } else if (op <= opY - 7 && op >= opY - 9) {
                    int aaa = 3;
                    if (op == opY - 8) aaa = 5;
                    g.setColor(16777215);
                    g.drawLine(ex, op & 3, ex, op & 3);
                    g.setColor(16711680);
                    g.drawLine(ex + 1, op & 3, ex + aaa, op & 3);
                } else if (op == opY - 10) {
                    g.setColor(16711680);
                    g.drawLine(ex, op & 3, ex + 1, op & 3);
                }
            }
        }
        g.translate(0, 0);
    }

    // Looks up the run-length encoded line data at the probe position (absolute or relative)
    private int probeLine(int x, int newY, int initMode) {
        byte[] tbuf = lineData;
        int ter_offset;
        if (initMode == 0) {
            int init_pix = newY - baseOffset;
            if (init_pix >= 128) return 0;
            probeX = x;
            probeY = newY;
        } else {
            probeX += x;
            probeY += newY;
        }
        int bitperline = paletteIndex;
        ter_offset = probeY * bitperline;
        int bufferLen = dataLength - 3;
        int type = -1;
        int x1 = 0;
        int ccc;
        // Walks the runs until one covers probeX. If none does before x 128, the last run's type
        // is returned.
        while (x1 < 128) {
            if (ter_offset > bufferLen) {
                type = 0;
                break;
            }
            type = tbuf[ter_offset++];
            ccc = tbuf[ter_offset++];
            if (probeX >= x1 && probeX < x1 + ccc) {
                break;
            }
            x1 += ccc;
        }
        // Data past dataLength − 3, negative types and types 60 or more all read as 0.
        if (type < 0 || type >= 60) type = 0;
        return type;
    }

    /**
     * Same lookup as probeLine, but always absolute and without the view check. It still moves
     * probeX/probeY, so a relative probeLine continues from here.
     */
    private int lineValueAt(int px, int py) {
        int bufferLen;
        byte[] terr = lineData;
        probeX = px;
        probeY = py;
        int bitperline = paletteIndex;
        int ccc;
        int type = -1;
        bufferLen = dataLength - 3;
        int ter_offset = probeY * bitperline;
        for (int x = 0; x < 128; ) {
            if (ter_offset > bufferLen) {
                type = 0;
                break;
            }
            type = terr[ter_offset++];
            ccc = terr[ter_offset++];
            if (probeX >= x && probeX < x + ccc) {
                break;
            }
            x += ccc;
        }
        if (type < 0 || type >= 60) type = 0;
        return type;
    }

    // Moves the menu cursor; returns the chosen entry or -1
    private int nextStep() {
        clearAllActions();
        int max = cycleLengths[currentLevel];
        // While keyState has pending input, only it advances and no choice is made.
        if (keyState.pending > 0) {
            keyState.update();
            return -1;
        }
        // Each move animates: animSpeed accumulates until it reaches ±deathTimer2, then the cursor
        // moves one entry and wraps. Example: deathTimer2 9 takes three frames at speed 3.
        animLoops += animSpeed;
        if (animLoops >= deathTimer2) {
            animLoops = animSpeed = 0;
            if (--currentIndex < 0) currentIndex = max - 1;
        } else if (animLoops <= -deathTimer2) {
            animLoops = animSpeed = 0;
            if (++currentIndex > max - 1) currentIndex = 0;
        }
        // New input is read only when no move is in progress. Next moves the index up and Previous
        // moves it down.
        if (animSpeed == 0) {
            if (isNextPressed()) {
                animSpeed = -3;
            } else if (isNextAltPressed()) {
                animSpeed = -3;
            } else if (isPreviousPressed()) {
                animSpeed = 3;
            } else if (isPreviousAltPressed()) {
                animSpeed = 3;
            }
        }
        if ((isSelectPressed() || keyPressed[2]) && animSpeed == 0) {
            clearCommand(2);
            // cycleOffsets adds the start of the current menu, so the result is an entry id across
            // all menus.
            return currentIndex + cycleOffsets[currentLevel];
        }
        return -1;
    }

    // Copies the four frame attributes of the slot into slot 1 and the slot itself
    private void loadSprite(int spriteId) {
        int srcId = spriteId;
        // Any nonzero id reads from slot 1; only id 0 copies its own values into slot 1.
        if (spriteId != 0) srcId = 1;
        // frameCounts holds four bytes per frame id.
        angles[srcId] = angles[1] = frameCounts[ammo3[srcId] * 4];
        aliveFlags[srcId] = aliveFlags[1] = frameCounts[ammo3[srcId] * 4 + 1];
        accelX2[srcId] = accelX2[1] = frameCounts[ammo3[srcId] * 4 + 2];
        accelY2[srcId] = accelY2[1] = frameCounts[ammo3[srcId] * 4 + 3];
    }
}
