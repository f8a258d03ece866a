import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
    implements Runnable, CommandListener {

	private boolean[] previousKeys = new boolean[11];
	public boolean[] keyStates = new boolean[11];

	private Command backCommand;
	private Command exitCommand;
	private Command selectCommand;
	private Command menuCommand;
	private Command pauseCommand;
	private static int moreGamesMode = 0;

	private boolean vibraSupported;

	public int[] barColors;
	public short[] clubDistances;
	public int[] angleSteps;
	private byte[] holePars;
	public static Random random = new Random();
	private int loadingFlag;
	private int loadingProgress;

	private Image[] tileImages;
	private Image[] artImages;
	private Image[] directionImages;

	private long lastFrameTime;
	private int shotTimer;
	private int frameCounter;

	public App app;
	private int screenMode;
	private int menuIndex;
	private int turnPhase;
	private int holeCount;
	private int holeIndex;
	private int menuCursor;
	private int currentPar;
	private int targetX;
	private int targetY;
	private int cursorX;
	private int cursorY;
	private int playerCount;
	private int currentPlayer;
	private int opponentHuman;
	private int cpuTurn;
	private int[] shotStartX;
	private int[] shotStartY;
	private int[] ballX;
	private int[] ballY;
	private int[] prevBallX;
	private int[] prevBallY;
	private int[] strokes;
	private int[] lastStrokes;
	private int[] totalScores;
	private int[] bestScores;
	private int[] ballVelX;
	private int[] ballVelY;
	private int[] ballState;
	private int[] ballHeight;
	private int[] ballVelZ;
	private int maxStrokes;
	private Image barImage;
	private Image barImageLit;
	private Image iconRight;
	private Image iconSmall;
	private Image iconLeft;
	private Image arrowUp;
	private Image arrowDown;
	private int gustLevel;
	private int windStrength;
	private int windDirection;
	private int windPhase;
	private int shotPower;
	private int distance;
	private int distanceSteps;
	private int clubRange;
	private int terrainLevel;
	private int puttingLevel;
	private int holeX;
	private int holeY;
	private boolean shotInProgress;
	private int clubIndex;
	private int deltaX;
	private int deltaY;
	private int powerPercent;
	private int shotRange;
	private int previewRange;
	private int aimAngle;
	private boolean holed;
	private int puttPhase;
	private int markerTimer;
	private boolean outOfBounds;
	private short teeX;
	private short teeY;
	private int courseHeight;
	private int markerX;
	private int markerY;
	private int markerFrame;
	private byte[] holeData;
	private byte[] saveData;
	public static boolean windFixed;
	public static boolean gustFixed;
	public byte[] soundData;
	public Sound[] sounds;
	private int lastAction;
	private int shortPutt;
	private int puttRange;
	private int puttOffset;
	private int currentAction;
	public int puttPower;
	private static final int[] menuSizes;
	public int screenHeight;

	private void loadResources() {
        // Each progress step is followed by repaint and serviceRepaints so the loading screen
        // draws before the next blocking load.
        loadingProgress = 10;
        repaint();
        serviceRepaints();
        artImages = loadImages("/art/merged1.bin", 16);
        // directionImages must already be allocated; only its four entries are filled here.
        directionImages[0] = artImages[9];
        directionImages[1] = artImages[10];
        directionImages[2] = artImages[7];
        directionImages[3] = artImages[8];
        loadingProgress = 30;
        repaint();
        serviceRepaints();
        iconLeft = Image.createImage(24, 24);
        iconRight = Image.createImage(24, 24);
        iconSmall = Image.createImage(14, 14);
        loadingProgress = 50;
        repaint();
        iconLeft.getGraphics().drawImage(artImages[13], 0, 0, 20);
        // artImages[13] is a strip; drawing at 0, -26 and -52 cuts 24, 24 and 14 pixel pieces.
        iconRight.getGraphics().drawImage(artImages[13], -26, 0, 20);
        iconSmall.getGraphics().drawImage(artImages[13], -52, 0, 20);
        barImage = Image.createImage(85, 13);
        barImageLit = Image.createImage(85, 13);

        // Bar built from left cap, right cap and repeated middle segments
        Graphics g;
        (g = barImage.getGraphics()).setClip(0, 0, 10, 13);
        // Anchor 20 is TOP | LEFT and 24 is TOP | RIGHT, so the right cap aligns to the bar's
        // right edge.
        g.drawImage(artImages[14], 0, 0, 20);
        g.setClip(barImage.getWidth() - 10, 0, 10, 13);
        g.drawImage(artImages[14], barImage.getWidth(), 0, 24);
        // With width 85 the loop draws 7 segments from 10 to 80; the last overlaps the right cap,
        // which is drawn before it.
        for (int x = 0; x < barImage.getWidth() - 20; x += 10) {
            g.setClip(10 + x, 0, 10, 13);
            g.drawImage(artImages[14], 10 + x - 2, 0, 20);
        }
        Graphics litGraphics;
        (litGraphics = barImageLit.getGraphics()).setClip(0, 0, 10, 13);
        // The lit bar takes the same parts from 13 pixels lower in the source image.
        litGraphics.drawImage(artImages[14], 0, -13, 20);
        litGraphics.setClip(barImage.getWidth() - 10, 0, 10, 13);
        litGraphics.drawImage(artImages[14], barImage.getWidth(), -13, 24);
        for (int x = 0; x < barImage.getWidth() - 20; x += 10) {
            litGraphics.setClip(10 + x, 0, 10, 13);
            litGraphics.drawImage(artImages[14], 10 + x - 2, -13, 20);
        }
        loadingProgress = 80;
        repaint();
        serviceRepaints();

        // ARGB 0 makes both arrows start fully transparent.
        arrowUp = DirectUtils.createImage(5, 6, 0);
        arrowDown = DirectUtils.createImage(5, 6, 0);
        Graphics upGraphics = arrowUp.getGraphics();
        fillTransparent(upGraphics, 0, 1, 0, 0, 5, 6);
        // 16776960 is 0xFFFF00, yellow; the up arrow widens from 1 to 5 pixels over its 6 rows.
        upGraphics.setColor(16776960);
        upGraphics.drawLine(2, 0, 2, 0);
        upGraphics.drawLine(2, 1, 2, 1);
        upGraphics.drawLine(1, 2, 3, 2);
        upGraphics.drawLine(1, 3, 3, 3);
        upGraphics.drawLine(0, 4, 4, 4);
        upGraphics.drawLine(0, 5, 4, 5);
        loadingProgress = 90;
        repaint();
        serviceRepaints();
        Graphics downGraphics;
        (downGraphics = arrowDown.getGraphics()).setColor(0);
        downGraphics.fillRect(0, 0, 5, 6);
        downGraphics.setColor(16776960);
        downGraphics.drawLine(0, 0, 4, 0);
        downGraphics.drawLine(0, 1, 4, 1);
        downGraphics.drawLine(1, 2, 3, 2);
        downGraphics.drawLine(1, 3, 3, 3);
        downGraphics.drawLine(2, 4, 2, 4);
        downGraphics.drawLine(2, 5, 2, 5);
        // sounds must already be allocated with at least 2 entries.
        sounds[1] = new Sound(soundData, 1);
        // Support is probed with a zero-length vibration; IllegalStateException marks it
        // unsupported.
        vibraSupported = true;

        try {
            DeviceControl.startVibra(0, 0L);
        } catch (IllegalStateException e) {
            vibraSupported = false;
        }

        String implProperty;
        String mode;

        // MoreGames_Impl resolves to off, static or wap: missing or unknown is off, wap without a
        // URI is off, and wapstatic becomes wap with a URI and static without.
        if ((implProperty = app.getAppProperty("MoreGames_Impl")) == null) {
            mode = "off";
        } else if (!(mode = implProperty.toLowerCase()).equals("static")
                && !mode.equals("wap")
                && !mode.equals("wapstatic")) {
            mode = "off";
        } else {
            String wapUri = app.getAppProperty("MoreGames_WAP_URI");
            if (mode.equals("wap")
                    && (wapUri == null || wapUri.trim().equals(""))) {
                mode = "off";
            }

            if (mode.equals("wapstatic")) {
                if (wapUri != null && !wapUri.trim().equals("")) {
                    mode = "wap";
                } else {
                    mode = "static";
                }
            }
        }

        // moreGamesMode is 0 for off, 1 for static and 2 for wap.
        if (mode == null) {
            moreGamesMode = 0;
        } else if (mode.equals("static")) {
            moreGamesMode = 1;
        } else if (mode.equals("wap")) {
            moreGamesMode = 2;
        } else if (mode.equals("off")) {
            moreGamesMode = 0;
        } else {
            moreGamesMode = 0;
        }

        if (moreGamesMode == 0) {
            // menuSizes is static, so every call with the mode off removes one more entry from the
            // first menu.
            menuSizes[0]--;
        }
    }

	// Each image is stored as a two-byte length (high * 100 + low) followed by its bytes
	private Image[] loadImages(String path, int count) {
        Image[] images = new Image[count];
        int index = 0;

        try {
            InputStream in = getClass().getResourceAsStream(path);

            for (; index < count; index++) {
                // Each byte is cast to byte before combining, so a length byte above 127 turns
                // negative; bytes 12 and 34 give 1234.
                int length = (byte) in.read() * 100 + (byte) in.read();
                byte[] data = new byte[length];

                for (int k = 0; k < length; k++) {
                    data[k] = (byte) in.read();
                }

                images[index] = Image.createImage(data, 0, length);
            }

            in.close();
            System.gc();
        } catch (Exception e) {
        }

        // If reading fails part way, entries from that index on stay null and the partial array is
        // still returned.
        return images;
    }

	private void loadLevelData(String path, int index) throws IOException {
        InputStream in;
        // A missing resource raises IOException before any field is touched.
        if ((in = getClass().getResourceAsStream(path)) == null) {
            throw new IOException();
        }

        for (int k = 0; k < 18; k++) {
            // Only the low four bits of each par byte are kept, so pars range from 0 to 15.
            holePars[k] = (byte) (in.read() & 0xf);
        }

        // Hole records follow the 18 pars, each with the same two-byte length prefix; the loop
        // skips index whole records to reach the wanted one.
        int length = (byte) in.read() * 100 + (byte) in.read();
        for (int k = 0; k < index; k++) {
            in.skip(length);
            length = (byte) in.read() * 100 + (byte) in.read();
        }

        for (int k = 0; k < length; k++) {
            // holeData must already be at least length bytes long.
            holeData[k] = (byte) in.read();
        }
    }

	private void startNextHole(int hole) {
        shotInProgress = false;
        stopSound();
        // holeIndex advances before the test, so a call after the last hole returns to screen mode
        // 3 without loading anything.
        holeIndex++;
        if (holeIndex >= holeCount) {
            loadingFlag = 0;
            holeIndex = 0;
            menuCursor = 0;
            saveData[0] = 51;
            screenMode = 3;
            menuIndex = 0;
            lastStrokes[0] = lastStrokes[1] = 0;
            return;
        }

        // The flag is raised and the screen flushed before the blocking load so the loading view
        // shows.
        loadingFlag = 1;
        repaint();
        serviceRepaints();
        loadHole(hole);
        currentPar = holePars[holeIndex];
        screenMode = 6;
        menuIndex = 0;
        turnPhase = 1;
        frameCounter = 0;
        for (int player = 0; player < 2; player++) {
            // Strokes are copied before clearing; chooseNextPlayer uses lastStrokes to pick who
            // tees off.
            lastStrokes[player] = strokes[player];
            strokes[player] = 0;
            ballX[player] = teeX;
            ballY[player] = teeY;
            ballState[player] = 7;
        }

        shotPower = 0;
        terrainLevel = 1;
        holed = false;
        outOfBounds = false;
        if (!gustFixed) {
            // The gust is drawn below 21 and raised to at least 2.
            gustLevel = nextRandom() % 21;
            if (gustLevel < 2) {
                gustLevel = 2;
            }

            gustFixed = false;
        }

        windPhase = 0;
        shotTimer = 0;
        if (!windFixed) {
            // Direction takes 0 to 7; strength takes 0 to 3 with 0 raised to 1, so 1 to 3.
            windDirection = random.nextInt() & 7;
            windStrength = random.nextInt() & 3;
            if (windStrength == 0) {
                windStrength = 1;
            }

            windFixed = false;
        }

        loadingFlag = 0;
    }

	private void quit() {
        // Sound is stopped before control passes to app.exitGame.
        stopSound();
        app.exitGame();
    }

	private void updateCpuTurn() {
        cpuTurn = 0;
        if (playerCount == 1) {
            return;
        }
        // The computer only ever plays player 1, and only in a two-player game with opponentHuman
        // at 0.
        if (currentPlayer > 0 && opponentHuman == 0) {
            cpuTurn = 1;
        }
    }

	// Picks who plays next: a player over the stroke limit is put in the hole,
	// otherwise the one farther from the hole plays
	private void chooseNextPlayer() {
        cpuTurn = 0;
        currentPlayer = 0;
        if (playerCount == 1) {
            return;
        }

        // Only the first player at or over maxStrokes is handled; that ball is set to state 6
        // beside the hole and the other player plays.
        for (int player = 0; player < playerCount; player++) {
            if (strokes[player] >= maxStrokes) {
                ballState[player] = 6;
                ballX[player] = holeX + 1;
                ballY[player] = holeY + 1;
                currentPlayer = player ^ 1;
                centerOnPlayer(currentPlayer);
                updateCpuTurn();
                return;
            }
        }

        centerOnPlayer(currentPlayer);
        // With both balls on the tee, player 0 leads on the first hole; otherwise player 1 leads
        // only with strictly fewer strokes on the previous hole.
        if (ballState[0] == 7 && ballState[1] == 7) {
            if (holeIndex == 0) {
                return;
            }
            if (lastStrokes[0] <= lastStrokes[1]) {
                return;
            }
            currentPlayer = 1;
            updateCpuTurn();
            centerOnPlayer(currentPlayer);
            return;
        }

        // If only player 0's ball is in state 6 or 3, player 1 plays; the inner test handles the
        // mirror case for player 0.
        if (ballState[0] != 6 && ballState[0] != 3 || ballState[1] == 6 || ballState[1] == 3) {
            if (ballState[1] != 6 && ballState[1] != 3 || ballState[0] == 6 || ballState[0] == 3) {
                computeDistance(0);
                int firstSteps = this.distanceSteps;
                if (ballState[0] == 6) {
                    currentPlayer = 1;
                    updateCpuTurn();
                    centerOnPlayer(currentPlayer);
                    return;
                }
                computeDistance(1);
                int secondSteps = this.distanceSteps;
                if (ballState[1] == 6) {
                    currentPlayer = 0;
                    centerOnPlayer(currentPlayer);
                    return;
                }
                // The ball farther from the hole plays; equal distances leave player 0.
                if (secondSteps > firstSteps) {
                    currentPlayer = 1;
                }
                updateCpuTurn();
                centerOnPlayer(currentPlayer);
                return;
            }
            currentPlayer = 0;
            updateCpuTurn();
            centerOnPlayer(currentPlayer);
            return;
        }

        currentPlayer = 1;
        updateCpuTurn();
        centerOnPlayer(currentPlayer);
    }

	private void computeDistance(int player) {
        // deltaX and deltaY stay set afterwards; action 0 in handleAimInput aims along them, so
        // this must run for the current player first.
        this.deltaX = holeX - ballX[player];
        int absX;
        if ((absX = this.deltaX) < 0) {
            absX = -absX;
        }
        this.deltaY = holeY - ballY[player];
        int absY;
        if ((absY = this.deltaY) < 0) {
            absY = -absY;
        }
        // Approximate distance: longer axis plus a quarter of the shorter one
        if (absX > absY) {
            // Deltas 40 and -12 give 40 + 12 / 4 = 43.
            shotPower = absX + absY / 4;
        } else {
            shotPower = absY + absX / 4;
        }
        if (terrainLevel > puttingLevel) {
            distance = distance * 108 / 100;
        }
        distance = shotPower;
        // Both results scale the distance by 3/2 and divide by terrainLevel, which must not be 0;
        // steps are three times finer plus 1, so 43 on level 1 gives shotPower 64 and
        // distanceSteps 194.
        distanceSteps = shotPower * 3;
        shotPower *= 3;
        shotPower /= 2;
        shotPower /= terrainLevel;
        distanceSteps *= 3;
        distanceSteps /= 2;
        distanceSteps /= terrainLevel;
        distanceSteps++;
    }

	private void selectClub() {
        // The player is chosen first because computeDistance and the ball state checks below use
        // currentPlayer.
        chooseNextPlayer();
        computeDistance(currentPlayer);
        int power = this.shotPower;
        int club;
        // Walks down from club 12 and stops at the first index whose distance exceeds the power,
        // or at 0.
        for (club = 12; club > 0 && clubDistances[club] <= power; club--) {
        }
        // When the walk stopped between 1 and 11, club + 1 is the last index checked whose
        // distance did not exceed the power.
        if (club < 12 && club > 0) {
            club++;
        }
        clubIndex = club;
        // Club 0 is only kept for a ball on the tee, state 7.
        if (clubIndex == 0 && ballState[currentPlayer] != 7) {
            clubIndex++;
        }
        if (ballState[currentPlayer] == 3 || terrainLevel > puttingLevel) {
            // clubDistances needs at least 14 entries for index 13.
            clubIndex = 13;
        }
        if (ballState[currentPlayer] == 4) {
            clubIndex = 11;
        }
        clubRange = clubDistances[clubIndex];
    }

	private void handleAimInput(int action) {
        this.currentAction = action;
        lastAction = action;
        // Actions: 0 starts aiming, 1 and 2 change power, 3 and 4 rotate, 5 to 8 move the putting
        // cursor up, down, left and right.
        switch (action) {
            case 0:
                prevBallX[currentPlayer] = ballX[currentPlayer];
                prevBallY[currentPlayer] = ballY[currentPlayer];
                shotStartX[currentPlayer] = ballX[currentPlayer];
                shotStartY[currentPlayer] = ballY[currentPlayer];
                setAimAngle((short) deltaX, (short) deltaY);
                powerPercent = 100;
                updateShotRange();
                previewRange = shotRange;
                puttOffset = 0;
                // In putting mode the cursor starts on the hole and updateAim is not called.
                if (terrainLevel > puttingLevel) {
                    puttPower = powerPercent;
                    cursorX = holeX;
                    cursorY = holeY;
                    break;
                }
                updateAim();
                break;
            case 1:
                powerPercent++;
                // Putting changes power by 2 per press and never switches club.
                if (terrainLevel > puttingLevel) {
                    powerPercent++;
                    updateShotRange();
                    previewRange = shotRange;
                    break;
                }
                if (powerPercent > 110) {
                    if (clubIndex >= 1) {
                        clubIndex--;
                        // Above 110% the next lower-index club is taken and the percentage
                        // rescaled to keep the same reach; old range 100 and new range 120 give
                        // 11000 / 120 = 91%.
                        powerPercent = clubRange * 110;
                        clubRange = clubDistances[clubIndex];
                        powerPercent /= clubRange;
                        updateShotRange();
                        previewRange = shotRange;
                    } else {
                        powerPercent = 110;
                    }
                }
                updateAim();
                break;
            case 2:
                powerPercent--;
                if (terrainLevel > puttingLevel) {
                    powerPercent--;
                    updateShotRange();
                    previewRange = shotRange;
                    break;
                }
                if (powerPercent < 80 && clubIndex < 12) {
                    clubIndex++;
                    // Below 80% the next higher-index club is taken the same way; old 120 and new
                    // 100 give 96%. At club 12 the percentage only stops at 4.
                    powerPercent = clubRange * 80;
                    clubRange = clubDistances[clubIndex];
                    powerPercent /= clubRange;
                    updateShotRange();
                    previewRange = shotRange;
                }
                if (powerPercent < 4) {
                    powerPercent = 4;
                }
                updateAim();
                break;
            case 3:
                if (terrainLevel > puttingLevel) {
                    puttOffset -= 2;
                    // Putting rotation moves 2 steps and is refused once the offset reaches
                    // puttRange either way; the offset still changes.
                    if (puttOffset <= -puttRange) {
                        break;
                    }
                    rotateAim(-2);
                } else {
                    rotateAim(-1);
                }
                updateAim();
                break;
            case 4:
                if (terrainLevel > puttingLevel) {
                    puttOffset += 2;
                    if (puttOffset >= puttRange) {
                        break;
                    }
                    rotateAim(2);
                } else {
                    rotateAim(1);
                }
                updateAim();
                break;
            case 5:
                {
                    cursorY -= 2;
                    // The cursor moves 2 pixels and is only allowed onto surface 3 or 6; otherwise
                    // the move is undone and the aim keeps its value.
                    if (cursorY < 0) {
                        cursorY = 0;
                        break;
                    }
                    int surface;
                    if ((surface = surfaceAt(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorY += 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    setPuttTarget(dx, dy);
                    break;
                }
            case 6:
                {
                    cursorY += 2;
                    if (cursorY >= 128) {
                        cursorY = 128;
                        break;
                    }
                    int surface;
                    if ((surface = surfaceAt(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorY -= 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    setPuttTarget(dx, dy);
                    break;
                }
            case 7:
                {
                    cursorX -= 2;
                    if (cursorX < 0) {
                        cursorX = 0;
                        break;
                    }
                    int surface;
                    if ((surface = surfaceAt(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorX += 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    setPuttTarget(dx, dy);
                    break;
                }
            case 8:
                {
                    cursorX += 2;
                    if (cursorX >= 128) {
                        // Hitting the right edge leaves the cursor at 126, not 128.
                        cursorX = 126;
                        break;
                    }
                    int surface;
                    if ((surface = surfaceAt(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorX -= 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    setPuttTarget(dx, dy);
                    break;
                }
            default:
                break;
        }
        if (terrainLevel <= puttingLevel) {
            return;
        }

        // Marker offsets for each of the eight aim sectors
        int[] offsetsX = {-13, -12, -10, -6, -1, -2, -3, -10};
        int[] offsetsY = {-6, -9, -13, -11, -8, -4, -1, -1};
        markerFrame = 0;
        // Sector 0 covers aim angles 0 to 8 and 135 to 143; sector k covers the 18 steps from 9 +
        // 18(k - 1), so angle 40 is sector 2.
        int sectorStart = 9;
        for (int sector = 1; sector < 8; sector++) {
            if (aimAngle >= sectorStart && aimAngle < sectorStart + 18) {
                markerFrame = sector;
                break;
            }
            sectorStart += 18;
        }
        markerX = offsetsX[markerFrame] + ballX[currentPlayer];
        markerY = offsetsY[markerFrame] + ballY[currentPlayer];
        // The marker stays within x 1 to 113 and y 1 to courseHeight - 15.
        if (markerX > 113) {
            markerX = 113;
        }
        if (markerX < 1) {
            markerX = 1;
        }
        if (markerY < 1) {
            markerY = 1;
        }
        if (markerY > courseHeight - 15) {
            markerY = courseHeight - 15;
        }
        updateMarker();
        markerTimer = 0;
        shortPutt = 0;
        // Under 8 distance steps the putt counts as short and targets the hole position plus one.
        if (distanceSteps < 8) {
            shortPutt = 1;
            targetX = holeX + 1;
            targetY = holeY + 1;
        }
    }

	/**
	 * Returns 1 when the landing point has obstacle 0 or 5; otherwise 2 if a sampled point on the
	 * path has obstacle 20 to 59, else 0. Leaves targetX and targetY at the landing point.
	 */
	public final int checkShotPath(int length, int angle) {
        int[] offset = {0, 0};
        shotOffset(length, offset, angle);
        // Shifting right by 8 drops the low 8 bits to get ball coordinates.
        int endX = offset[0] >> 8;
        int endY = offset[1] >> 8;
        targetX = ballX[currentPlayer] + endX;
        targetY = ballY[currentPlayer] + endY;
        int obstacle;
        if ((obstacle = obstacleAt(targetX, targetY)) != 5 && obstacle != 0) {
            // Samples every 2048 units and skips the last 2048 before the landing point, so a
            // length of 4096 or less samples nothing.
            for (int step = 2048; step < length - 2048; step += 2048) {
                shotOffset(step, offset, angle);
                int stepX = offset[0] >> 8;
                int stepY = offset[1] >> 8;
                int stepObstacle;
                if ((stepObstacle = obstacleAt(ballX[currentPlayer] + stepX, ballY[currentPlayer] + stepY)) >= 20 && stepObstacle < 60) {
                    return 2;
                }
            }
            return 0;
        }
        return 1;
    }

	// Converts a direction vector into one of 144 aim steps, 0 pointing up
	private void setAimAngle(short dx, short dy) {
        int absX = dx;
        int absY = dy;
        if (absX == 0 && absY == 0) {
            aimAngle = 0;
            return;
        }
        // Axes and exact diagonals are fixed: up 0, right 36, down 72, left 108, diagonals 18, 54,
        // 90 and 126.
        if (absX == 0) {
            if (absY < 0) {
                aimAngle = 0;
                return;
            }
            aimAngle = 72;
            return;
        }
        if (absY == 0) {
            if (absX < 0) {
                aimAngle = 108;
                return;
            }
            aimAngle = 36;
            return;
        }
        if (absX < 0) {
            absX = -absX;
        }
        if (absY < 0) {
            absY = -absY;
        }
        if (absX == absY) {
            if (dx > 0) {
                if (dy < 0) {
                    aimAngle = 18;
                    return;
                }
                aimAngle = 54;
                return;
            }
            if (dy < 0) {
                aimAngle = 126;
                return;
            }
            aimAngle = 90;
            return;
        }
        int ratio;
        int mostlyHorizontal;
        if (absX < absY) {
            // Shorter axis over longer in 10 fractional bits, so 0 to 1023; dx 10 and dy -30 give
            // 341.
            ratio = (absX << 10) / absY;
            mostlyHorizontal = 0;
        } else {
            ratio = (absY << 10) / absX;
            mostlyHorizontal = 1;
        }
        int step;
        // step counts leading angleSteps entries not above the ratio, at most 17, so angleSteps
        // needs 17 entries.
        for (step = 0; step < 17 && ratio >= angleSteps[step]; step++) {
        }
        int angle;
        // Near-vertical vectors count away from 0, 72 or 144, near-horizontal ones from 36 or 108.
        if (mostlyHorizontal == 0) {
            if (dx > 0) {
                if (dy < 0) {
                    angle = step;
                } else {
                    angle = 72 - step;
                }
            } else if (dy < 0) {
                angle = 144 - step;
            } else {
                angle = 72 + step;
            }
        } else if (dx > 0) {
            if (dy < 0) {
                angle = 36 - step;
            } else {
                angle = 36 + step;
            }
        } else if (dy < 0) {
            angle = 108 + step;
        } else {
            angle = 108 - step;
        }
        aimAngle = angle;
    }

	private void rotateAim(int delta) {
        // Keeps aimAngle in 0 to 143 for deltas within 144; 142 + 2 wraps to 0 and 1 - 2 to 143.
        aimAngle += delta;
        if (aimAngle < 0) {
            aimAngle = 144 + aimAngle;
        }
        if (aimAngle > 143) {
            aimAngle -= 144;
        }
    }
}
