import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {

    private boolean[] keyHeld    = new boolean[11]; 
    public  boolean[] keyPressed = new boolean[11]; 

    // Menu
    private Command cmdPause, cancelCommand;

    public  int[]   barColors;
    public  short[] delays;
    public  int[]   cosTable;
    public  int[]   curveValues;
    public  static Random random = new Random();
    private int     bonusCount;
    private int     frameIndex;
    private int     refY;
    private long    distanceScale;

    // Stato macchina
    private KeyState keyState;
    private int      subState;
    private int      accumX, accumY;
    private int      pauseTimer;
    private int      hasHint;
    private int      targetX, targetY;
    private int      cursorX, cursorY;
    private int      comboCount;
    private int      stepCount;
    private int      lookAheadX;
    private int      bulletCount;
    private int      bulletTimer;
    private int      ammo;
    private int      accelX, accelY;
    private int      dodgeTimer;
    private int      pickups;
    private int      doorState;
    private int      playerCount;
    private int      activeIndex;
    private int      checkpointIndex;

    private int[]    originX, originY;
    private int[]    posX, posY;
    private int[]    lastX;
    private int[]    heights;
    private int[]    aliveFlags;
    private int[]    angles;
    private int[]    accelX2, accelY2;
    private int[]    cellState;
    private int[]    animFrame4;
    private int[]    ammo3;
    private int[]    heading2;

    private int      baseDamage;
    private int      animId;
    private int      explosionTimer;
    private int      dialogIndex;
    private int      kills;
    private int      deaths;
    private int      deathTimer;
    private int      levelTime;
    private int      enemyCount;
    private int      lastRetreat;
    private int      currentValue;
    private int      currentCost;
    private int      lastDistance;
    private int      aggression;
    private int      cursorRow;
    private int      phase2;
    private int      phaseLimit;
    private int      goalX2, goalY2;
    private int      accel;
    private int      currentSpeed;
    private int      angleCopy;
    private int      heading;
    private short    cameraSpeed;
    private int      mapOffsetX;
    private int      mapOffsetY;
    private int      barStart;
    private int      barEnd;
    private boolean  exitRequested;
    private int      barMax;
    private int      barTotal;
    private int      boundsHeight;
    private byte[]   colHeights;
    private int[]    levelData;
    public  int      cameraOffset;
    private int      currentAction;
    private int      cooldown2;
    private int      actionCode;
    public int       cameraZoom;
    public int       baseSpeed;
    private int      fadeDuration;
    public  int      dialogLines;
    public  int      boostX, boostY;
    public  int      decay;
    public  int      cellsX, cellsY;

    private static final int[] cycleLengths;
    private static final int[] cycleOffsets;

    // === Calcolo traiettoria e indicatore di mira ===
    private void updateView() {
        int[] ret = { 0, 0 };
        if (currentValue == 0) { currentValue = 1; aggression = 3; }
        int maxPower    = ((currentValue + 10) << 8) * phase2 * 2;
        int speedGraphId = maxPower / 3;
        int stuckSpeed  = speedGraphId - 10240;
        baseSpeed = accel;
        computeSpeed();
        int speed = currentSpeed;
        ret[1] = 0; ret[0] = 0;
        computeDirection(speed, ret, heading);
        int moveX = ret[0] >> 8, moveY = ret[1] >> 8;
        cameraZoom = 0;
        int newX = posX[activeIndex] + moveX;
        int newY = posY[activeIndex] + moveY;
        
        // This runs at most once in effect. It either breaks or increments currentAction, which
        // fails the condition. newY indexes colHeights, so it must lie within that array.
        while (currentAction == 0 && cellState[activeIndex] != 3 && speed < stuckSpeed) {
            int beforeX = moveX; cameraZoom++;
            newY = posY[activeIndex] + moveY;
            newX = colHeights[newY];
            moveX = newX - posX[activeIndex];
            if (beforeX != moveX) {
                currentAction++; setHeading((short) moveX, (short) moveY);
                newX = posX[activeIndex] + moveX;
                newY = posY[activeIndex] + moveY;
            }
            else break;
        }
        cursorX = newX; cursorY = newY;
        mapOffsetY = 0; mapOffsetX = 0; cameraSpeed = 0;

        if (checkpointIndex == 1) {
            int maxSpeed = speed;
            int initSpeed = speed;
            int initHeading = heading;
            targetX = cursorX; targetY = cursorY;
            int limit = (delays[1] << 8) * 2 / 3;
            int phase = 0; int step = 2048; int turnStep = 2;
            if (cellState[activeIndex] != 3) {
                // This loop ends only when a probe returns 0. Each pass resets speed and heading,
                // then tries the original, faster by step, slower by step, and turned by plus and
                // minus turnStep. After a full round, step grows by 2048 (8.0 in 8.8) and turnStep
                // by 2.
                while (true) {
                    speed = initSpeed; heading = initHeading;
                    if (phase == 0) { if (probeTrajectory(speed, heading) == 0) break; phase = 1; }
                    if (phase == 1) {
                        if (speed < limit + step) { speed += step; if (probeTrajectory(speed, heading) == 0) { angleCopy = speed; maxSpeed = speed; break; } }
                        phase = 2;
                        continue;
                    }
                    if (phase == 2) {
                        if (speed > step * 4) { speed -= step; if (probeTrajectory(speed, heading) == 0) break; }
                        phase = 3;
                        continue;
                    }
                    if (phase == 3) { turnHeading(turnStep); if (probeTrajectory(speed, heading) == 0) break; phase = 4; }
                    else if (phase == 4) { turnHeading(-turnStep); if (probeTrajectory(speed, heading) == 0) break; else { phase = 1; step += 2048; turnStep += 2; } }
                }
            }
            cursorX = targetX; cursorY = targetY;
            speed = speed >> 8;
            maxSpeed = maxSpeed >> 8;
            // maxSpeed is the faster probe if that one succeeded, otherwise the initial speed, so
            // the bar fills in proportion to speed over maxSpeed. maxSpeed >> 8 must not be 0. For
            // example, barMax 50, barTotal 60, speed 20 and maxSpeed 40 give 60 - 25 = 35.
            cameraOffset = speed * barMax / maxSpeed;
            cameraOffset = barTotal - cameraOffset;
        }
    }

    // === Direzione da angolo ===
    private void computeDirection(int speed, int[] result, int heading) {
        int dirX = 0, dirY = 0, trigVal = 0;
        result[0] = 0; result[1] = 0; trigVal = heading;
        // Headings run 0..143, a full turn being 144 steps of 8 octants of 18. Each octant reads
        // the two tables at index 0..18 and flips signs, so both tables need at least 19 entries
        // and a heading above 144 gives a negative index. Y is negated in the first octant, so a
        // positive dirY points down.
        if (heading < 18) { dirX = cosTable[trigVal]; dirY = -curveValues[trigVal]; }
        else if (trigVal < 36) { trigVal = 36 - trigVal; dirX = curveValues[trigVal]; dirY = -cosTable[trigVal]; }
        else if (trigVal < 54) { trigVal -= 36; dirX = curveValues[trigVal]; dirY = cosTable[trigVal]; }
        else if (trigVal < 72) { trigVal = 72 - trigVal; dirX = cosTable[trigVal]; dirY = curveValues[trigVal]; }
        else if (trigVal < 90) { trigVal -= 72; dirX = -cosTable[trigVal]; dirY = curveValues[trigVal]; }
        else if (trigVal < 108) { trigVal = 108 - trigVal; dirX = -curveValues[trigVal]; dirY = cosTable[trigVal]; }
        else if (trigVal < 126) { trigVal -= 108; dirX = -curveValues[trigVal]; dirY = -cosTable[trigVal]; }
        else { trigVal = 144 - trigVal; dirX = -cosTable[trigVal]; dirY = -curveValues[trigVal]; }
        // The table values are scaled by 1000, so the result keeps the fixed-point scale of speed.
        // For example, 500 with speed 2560 (10.0 in 8.8) gives 1280. dir times speed must stay
        // within int range.
        result[0] = dirX * speed / 1000;
        result[1] = dirY * speed / 1000;
    }

    // === Distanza approssimata ===
    private void approxDistance(int x, int y) {
        if (x < 0) x = -x; if (y < 0) y = -y;
        // Octagonal estimate, max + min/4, returned in 8.8. For example, x=3, y=-4 gives 4 + 0 =
        // 4, so angleCopy = 1024.
        if (x > y) angleCopy = x + y / 4; else angleCopy = y + x / 4;
        angleCopy = angleCopy << 8;
    }

    // === Calcolo velocità lancio ===
    private void computeSpeed() {
        int bestScore = cursorRow;
        if (checkpointIndex == 1 && currentValue < cursorRow) bestScore = currentValue;
        int result;
        if (phase2 > phaseLimit)
            result = (lastDistance * 100) << 8;
        else
            result = (((bestScore << 8) * accel) * phase2) * 2 / 3;
        currentSpeed = result / 100;
    }

    // === Aggiornamento movimento lancio ===
    private void updateMovement() {
        int[] angDiv = {0,1,1,2,2,3,3,4,5};
        int[] result = {0,0}; int moveEnv = 0, windMsg = 0;
        int oldHeading = heading, power, maxPow, distError, errorVal;

        maxPow = barStart; if (maxPow > barTotal) maxPow = barTotal;
        // accel is the unused part of the bar as a percentage of barMax. For example, barTotal 60,
        // barStart 10 and barMax 50 give 100. barMax must not be 0.
        accel = ((barTotal - maxPow) * 100) / barMax;
        maxPow = angleCopy;
        if (phase2 > phaseLimit && actionCode == 1 && accel == 100) return;

        maxPow = (angleCopy * accel) / 100;
        int barDiff = (barTotal - barEnd);
        if (phase2 > phaseLimit) barDiff = 0;
        distError = barDiff;
        if (distError < 0) distError = -distError;
        if (distError > 8) distError = 8;
        // The miss |barTotal - barEnd|, capped at 8, maps to a drift of 0..5 heading steps,
        // turning against the sign of barDiff.
        int drift = angDiv[distError];
        if (barDiff > 0) drift = -drift;
        if (phase2 == 1 && comboCount != 3 && comboCount != 6) drift /= 2;
        turnHeading(drift);
        explosionTimer = 0; dialogIndex = 0;
        int baseEnv = baseDamage, baseWind = animId;
        if (checkpointIndex == 1) baseEnv = (baseEnv * 25) / 100;
        if (phase2 < phaseLimit) {
            // animId picks one of the 8 octant directions, so it must be 0..7 to keep the heading
            // below 144.
            computeDirection((maxPow * baseEnv) / 100, result, baseWind * 18);
            explosionTimer = result[0]; dialogIndex = result[1];
            if (phase2 == 1 && comboCount != 3 && comboCount != 6 && checkpointIndex == 0) {
                int side = barDiff > 0 ? 6 : 2;
                moveEnv = (maxPow * distError * 21) / 200; moveEnv /= 8;
                computeDirection(moveEnv, result, side * 18);
                explosionTimer += result[0];
            }
        }
        int factor;
        switch (angles[activeIndex]) {
            case 1: factor = 90; break;
            case 2: factor = 95; break;
            case 3: factor = 115; break;
            case 4: factor = 112; break;
            default: factor = 100;
        }
        maxPow = (maxPow * factor) / 100;
        moveEnv = random.nextInt();
        // random.nextInt() can be negative, so moveEnv % 5 + 8 lands in 4..12 and the surface cuts
        // power by that percentage. On cellState 4, % 11 + 10 gives 0..20 percent.
        if (cellState[activeIndex] == 1) { moveEnv = (moveEnv % 5) + 8; maxPow = (maxPow * (100 - moveEnv)) / 100; }
        else if (cellState[activeIndex] == 4) { moveEnv = (moveEnv % 11) + 10; maxPow = (maxPow * (100 - moveEnv)) / 100; }
        errorVal = 0;
        if (cellState[activeIndex] == 7 || cellState[activeIndex] == 2) errorVal = (5 - aliveFlags[activeIndex]) / 2;
        else if (cellState[activeIndex] == 1) errorVal = 5 - aliveFlags[activeIndex];
        else if (cellState[activeIndex] == 4) {
            int range = accelX2[activeIndex] * 2;
            int rnd = nextRandom();
            int spread = (range == 0) ? 0 : rnd % range;
            errorVal = (heading * spread) / 100;
        }
        if ((random.nextInt() & 1) == 1) errorVal = -errorVal;
        turnHeading(errorVal);
        power = heading - oldHeading;
        // Undoes the wrap at 0/144 so that power is the true signed turn. The turn caused by drift
        // and error is then limited to 24 steps, a sixth of a circle, either way.
        if (heading < 40 && oldHeading > 100) power += 144;
        else if (oldHeading < 40 && heading > 100) power -= 144;
        if (power > 24) { heading = oldHeading; turnHeading(24); }
        else if (power < -24) { heading = oldHeading; turnHeading(-24); }
        computeDirection(maxPow, result, heading);
        result[0] += explosionTimer; result[1] += dialogIndex;
        int stepX = result[0] >> 8, stepY = result[1] >> 8;
        windMsg = posX[activeIndex] + stepX;
        baseWind = posY[activeIndex] + stepY;
        targetX = windMsg; targetY = baseWind;
        stepCount = 0;
        // This is a second target a tenth of a step further on. Along with the twentieth-step
        // deltas, it is used when the first landing probe returns 2.
        lookAheadX = targetX + stepX / 10;
        bulletCount = targetY + stepY / 10;
        bulletTimer = stepX / 20;
        ammo = stepY / 20;
        fadeDuration = maxPow;
        if (phase2 < phaseLimit)
        { mapOffsetX = (stepX * 11) / 100; mapOffsetY = (stepY * 11) / 100; }
        else if (checkpointIndex == 1) {
            int roll = nextRandom() % 100; power = 1;
            if (aggression > 15) power = 0;
            int variation = (maxPow * 15) / 100;
            // The table has four rows of 8, picked by accelY2[1], which must be 1..4. The second
            // half of each row is used when aggression is at most 15. The four entries are rising
            // thresholds on roll for longer, shorter, turn left, turn right, and anything above
            // them leaves the shot unchanged.
            int[] tbl = { 25,50,70,90,15,30,50,70,20,40,60,80,15,30,45,60,15,30,45,60,10,20,30,40,10,20,30,40,5,10,15,20 };
            int idx = 3 - (accelY2[1] - 1);
            idx *= 8;
            if (power != 0) idx += 4;
            if (roll < tbl[idx]) maxPow += variation;
            else if (roll < tbl[idx + 1]) maxPow -= variation;
            else if (roll < tbl[idx + 2]) turnHeading(-6);
            else if (roll < tbl[idx + 3]) turnHeading(6);
            computeDirection(maxPow, result, heading);
            result[0] += explosionTimer; result[1] += dialogIndex;
            stepX = result[0] >> 8; stepY = result[1] >> 8;
            windMsg = posX[activeIndex] + stepX;
            baseWind = posY[activeIndex] + stepY;
            targetX = windMsg; targetY = baseWind;
            fadeDuration = maxPow;
        }
    }

    // === Clamp posizione ai bordi ===
    private boolean clampToBounds() {
        boolean clamped = false;
        int maxY = boundsHeight, clampX = posX[activeIndex], clampY = posY[activeIndex];
        if (phase2 > 1) maxY = 256 / 2;
        // X is kept between 2 and 124 and Y between 8 and maxY - 8. An X below 0 is set to 2, not
        // 0.
        if (posX[activeIndex] < 0) { clampX = 0 + 2; clamped = true; }
        else if (posX[activeIndex] > 128 - 4) { clampX = 128 - 4; clamped = true; }
        if (posY[activeIndex] < 8) { clampY = 8; clamped = true; }
        else if (posY[activeIndex] > maxY - 8) { clampY = maxY - 8; clamped = true; }
        if (clamped) {
            // In phase 2, a clamp that leaves Y above the top margin is not applied and reports
            // false.
            if (phase2 == 2 && clampY > 8) return false;
            lastX[activeIndex] = posX[activeIndex] = clampX; heights[activeIndex] = posY[activeIndex] = clampY;
            exitRequested = false; cameraSpeed = 2;
        }
        return clamped;
    }

    // === Movimento unità ===
    private void moveUnit(boolean isAfterRelease) {
        int unitX1 = 0, unitX2 = 0, unitY1 = 0, unitY2 = 0, fixedLength = 0;
        if (isAfterRelease) {
            if (cooldown2 > 0) return;
            planMove();
            probeLine(posX[activeIndex], posY[activeIndex], 0);
            return;
        }
        if (cooldown2 > 0) enemyCount = 0;

        unitX1 = targetX - posX[activeIndex]; unitY1 = targetY - posY[activeIndex];
        unitX2 = posX[activeIndex]; unitY2 = posY[activeIndex];
        // Arrivato al bersaglio o tempo scaduto: fissa la posizione
        if ((unitX1 < 2 && unitX1 > -2 && unitY1 < 2 && unitY1 > -2) || enemyCount <= 0) {
            if (phase2 <= phaseLimit || cooldown2 > 0) {
                posX[activeIndex] = targetX; posY[activeIndex] = targetY;
            }
            clampToBounds();
            lastX[activeIndex] = posX[activeIndex]; heights[activeIndex] = posY[activeIndex];
            exitRequested = false;
        }
        enemyCount--;
        flight: {
            if (exitRequested) {
                accumX += pauseTimer; accumY += hasHint;
                // accumX and accumY are 8.8 sums of the per-frame step. kills and deaths are
                // subtracted from them as a drift offset before converting to pixels.
                posX[activeIndex] = originX[activeIndex] + ((accumX - kills) >> 8);
                posY[activeIndex] = originY[activeIndex] + ((accumY - deaths) >> 8);
                boolean clamped = clampToBounds();
                lastX[activeIndex] = posX[activeIndex]; heights[activeIndex] = posY[activeIndex];
                if (phase2 > phaseLimit) {
                    if (lastRetreat - enemyCount == 5) { explosionTimer += cellsX; dialogIndex += cellsY; lastRetreat = enemyCount; }
                    kills -= explosionTimer >> 8; deaths -= dialogIndex >> 8;
                } else {
                    if ((--deathTimer) <= 0) {
                        if ((--levelTime) <= 0) { kills = deaths = 0; }
                        else { kills -= explosionTimer; deaths -= dialogIndex; }
                    } else { kills += explosionTimer; deaths += dialogIndex; }
                    if (cameraSpeed == 0) {
                        if (dodgeTimer > 0) { pickups -= accelX; doorState -= accelY; dialogLines += decay; }
                        else { pickups += accelX; doorState += accelY; dialogLines -= decay; }
                        dodgeTimer--;
                        if (dodgeTimer == 0) { pauseTimer = boostX; hasHint = boostY; }
                        lastX[activeIndex] += pickups >> 8; heights[activeIndex] += doorState >> 8;
                    }
                }
                animFrame4[activeIndex] = 0;
                int cp = 0;
                if (phase2 < phaseLimit) {
                    if ((cp = dialogLines >> 8) < 30) animFrame4[activeIndex] = 0;
                    else if (cp < 60) animFrame4[activeIndex] = 1;
                    else if (cp < 90) animFrame4[activeIndex] = 2;
                    else animFrame4[activeIndex] = 3;
                }
                if (phase2 > phaseLimit) animFrame4[activeIndex] = 1;
                fixedLength = 2;
                if (phase2 > phaseLimit) fixedLength = probeLine(posX[activeIndex], posY[activeIndex], 0);
                else if (cameraSpeed == 1 || cp <= 18) fixedLength = probeLine(posX[activeIndex] - unitX2, posY[activeIndex] - unitY2, 1);

                if (phase2 > phaseLimit && fixedLength != 3 && fixedLength != 6) {
                    lastX[activeIndex] = posX[activeIndex] = originX[activeIndex];
                    heights[activeIndex] = posY[activeIndex] = originY[activeIndex];
                    exitRequested = false; cameraSpeed = 1;
                }
                else if (!clamped) {
                    if (cameraSpeed == 0 && fixedLength >= 20 && fixedLength <= 60) {
                        int threshold = 12; if (fixedLength == 40) threshold = 18;
                        // Leaves the flight block early, skipping the landing-state checks below,
                        // when the probe code is 20..60 and the height is under the threshold.
                        if (cp < threshold) { exitRequested = false; break flight; }
                    }
                    if (cameraSpeed == 1 && (fixedLength == 5 || fixedLength == 0)) exitRequested = false;
                    else if (phase2 > phaseLimit) {
                        unitY1 = goalX2 - posX[activeIndex]; unitY2 = goalY2 - posY[activeIndex];
                        if (unitY1 < 4 && unitY1 > -4 && unitY2 < 4 && unitY2 > -4) {
                            unitY1 = targetX - posX[activeIndex]; unitY2 = targetY - posY[activeIndex];
                            if (unitY1 < 4 && unitY1 > -4 && unitY2 < 4 && unitY2 > -4) {
                                exitRequested = false; posX[activeIndex] = goalX2; posY[activeIndex] = goalY2;
                            }
                        }
                    }
                }
            }
        }
        if (exitRequested) return;

        int validation = (cooldown2 > 0) ? 6 : probeLine(posX[activeIndex], posY[activeIndex], 0);
        cellState[activeIndex] = validation; animFrame4[activeIndex] = 0;
        if (cameraSpeed == 1) cameraSpeed++;
        bonusCount = 0;
        switch (validation) {
            case 0: cameraSpeed = 2; bonusCount = 1; break;
            case 7: cameraSpeed = 2; break;
            case 6: posX[activeIndex] = goalX2 + 1; posY[activeIndex] = goalY2 + 1; cameraSpeed = 2; break;
            case 4: cameraSpeed = 2; break;
            case 1: subState = 1; break;
            case 3:
                cameraSpeed = 2;
                if (phase2 > phaseLimit || playerCount == 1 || cellState[activeIndex ^ 1] == 6 || cellState[activeIndex ^ 1] != 3) { }
                break;
            case 5: cameraSpeed = 2; bonusCount = 2; break;
            case 2:
                // The first time code 2 comes up, the unit retargets to the look-ahead point and
                // keeps flying. A second time ends the move.
                if (stepCount == 0) {
                    stepCount++; targetX = lookAheadX; targetY = bulletCount;
                    mapOffsetX = bulletTimer; mapOffsetY = ammo;
                    planMove(); exitRequested = true; return;
                }
                subState = 1;
                break;
        }

        // Probe codes 20..60 make the unit bounce. It gets speed 7 + accel/8 pixels and heads to
        // 36 or 108 depending on which half of the 128-wide field it is in, turned by a random
        // 0..15. Near the top edge it is pushed down 10 with no extra turn.
        if (validation >= 20 && validation <= 60) {
            validation = (7 + (accel >> 3)) << 8;
            int[] dirResult = {0,0}; fixedLength = random.nextInt() & 15;
            if (posY[activeIndex] < 10) {
                posY[activeIndex] += 10; originY[activeIndex] += 10; fixedLength = 0;
            }
            if (posX[activeIndex] >= 64) { heading = 108; turnHeading(fixedLength); }
            else { heading = 36; turnHeading(-fixedLength); }
            computeDirection(validation, dirResult, (short) heading);
            mapOffsetX = dirResult[0] >> 8; mapOffsetY = dirResult[1] >> 8;
            stepCount = 1; cameraSpeed = 0;
        }
        if (cameraSpeed == 0) prepareJump();
        if (cameraSpeed == 2) {
            subState = 1;
            if (bonusCount == 0) updateTargetDistance();
        }
    }

    private void updateTargetDistance() {
        int oldA = activeIndex;
        int oldC = checkpointIndex;
        int dx1 = posX[activeIndex] - frameIndex;
        int dy1 = posY[activeIndex] - refY;
        if (dx1 < 0) dx1 = -dx1;
        if (dy1 < 0) dy1 = -dy1;
        if (dx1 > dy1) currentCost = dx1 + dy1 / 4;
        else currentCost = dy1 + dx1 / 4;
        // Octagonal distance times 3/2, divided by phase2, which must not be 0. For example, dx 8
        // and dy 4 give 9, then 13 with phase2 1.
        currentCost *= 3; currentCost /= 2; currentCost /= phase2;
        if (bonusCount != 0) {
            chooseNextTurn();
            computeDistance(activeIndex);
        }
        // activeIndex and checkpointIndex are restored so that this method leaves them as they
        // were before the calls above.
        activeIndex = oldA;
        checkpointIndex = oldC;
    }
}
