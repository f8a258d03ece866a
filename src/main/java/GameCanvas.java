import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];

    public boolean[] keyPressed = new boolean[11];

    private Command activeCommand = null;
    private Command backCommand   = null;
    private int    activeSlot      = -1;
    private int    activeBackSlot  = -1;
    private int    lowPriority = 3;
    private int    highPriority  = 4;

    private Command cmdLeft;
    private Command cmdCancel;
    private Command cmdHelp;
    private Command cmdDown;
    private Command cmdFire;
    private Command cmdExit;
    private Command backCommand2;
    private Command cmdPause;
    private Command cmdExit2;
    private Command cancelCommand;
    private Command cmdSound;

    private static int       exitState  = 0;

    private boolean soundOn;
    private boolean hasSlotB;
    private int     blinkToggle;
    private int     musicLevel;
    private boolean gameOver;

    public int[] barColors;

    public byte[] frameCounts;

    public short[] delays;

    public int[] enemyX;

    public int[] cosTable;

    public int[] curveValues;
    public int[] angleSteps;
    private byte[] rowCounts;

    public static Random random = new Random();

    private boolean firstRun;
    private boolean hasSave;
    private int     messageTimer;
    private int     lastIndex;

    private Image[] blockImages;

    private Image[] artImages;
    private Image[] enemyImages;

    private int  bonusCount;
    private int  frameIndex;
    private int selectedIndex;
    private boolean active;
    private boolean needsRepaint;

    private int frameDelay;
    private long startTime;
    private int  frameCount;

    private int   coins;
    private int   phase;

    private int   keysCollected;
    private KeyState actionA;
    private KeyState actionB;
    private KeyState actionC;
    private KeyState actionD;
    private KeyState actionE;
    private KeyState actionF;
    private KeyState actionG;
    private KeyState aboutScreen;

    private KeyState actionI;
    private KeyState actionJ;
    private KeyState actionK;
    private KeyState actionL;
    private KeyState actionM;

    public App    app;
    public Object lock;

    private int screenState;
    private int subState;
    private int menuState;
    private int columnCount;
    private int levelIndex;
    private int levelPhase;
    private int bonus;
    private int scrollOffset;
    private int animTick;

    private int[] hudTable;
    private int accumX;
    private int accumY;

    private int pauseTimer;
    private int hasHint;
    private int targetX;
    private int targetY;
    private int cursorX;
    private int cursorY;
    private int comboCount;

    private int stepCount;
    private int lookAheadX;

    private int bulletCount;
    private int bulletTimer;

    private int ammo;
    private int accelX;
    private int accelY;
    private int dodgeTimer;

    private int pickups;
    private int doorState;

    private int playerCount;
    private int activeIndex;
    private int lastKey;
    private int cooldown;
    private int checkpointIndex;

    private int[] originX;
    private int[] originY;
    private int[] posX;
    private int[] posY;
    private int[] lastX;
    private int[] heights;
    private int[] colOffsets;
    private int[] energy;
    private int[] aliveFlags;
    private int[] angles;
    private int[] accelX2;
    private int[] accelY2;
    private int[] cellState;
    private int[] animFrame4;
    private int[] ammo3;
    private int[] heading2;
    private int maxHealth;

    private Image[] iconImagesUnused;
    private Graphics[] spriteGraphicsUnused;
    private Image[] spriteImagesUnused;
    private Graphics[] spriteGraphics2Unused;

    private Image cardBack;
    private Image background;
    private Image cameraZoomImage;
    private Image defaultImageA;
    private Image arrowRight;
    private Image arrowDown;
    private Image arrowLeft;
    private int   baseDamage;
    private int   animId;
    private int   highScore;
    private int   bestTime;
    private int   animFrame;
    private int   explosionTimer;
    private int   dialogIndex;
    private int   kills;
    private int   deaths;
    private int   deathTimer;
    private int   levelTime;

    private int   blinkFrame;
    private int   enemyCount;
    private int   lastRetreat;
    private int   currentValue;
    private int   currentCost;
    private int   lastDistance;
    private int   aggression;
    private int   cursorRow;
    private int   phase2;
    private int   cellSize;
    private int   phaseLimit;
    private int   goalX2;
    private int   goalY2;
    private int   curX;
    private int   curY;
    private boolean flagA;
    private int   ammo2;
    private int   deltaX;
    private int   deltaY;
    private int   accel;
    private int   barPercent;
    private int   currentSpeed;
    private int   angleCopy;
    private int   heading;
    private boolean cursorVisible;
    private short cameraSpeed;
    private int   mapOffsetX;
    private int   mapOffsetY;
    private int   barStart;
    private int   barEnd;
    private int   barStep;
    private int   countdown;
    private int   blinkPhase;
    private boolean canContinue;
    private boolean exitRequested;
    private int   barMax;
    private int   barTotal;
    private int   barMin;
    private int   barCapMax;
    private byte  currentMap;
    private short defaultPosX;
    private short defaultPosY;
    private short bulletX;
    private short bulletY;
    private int   boundsHeight;
    private byte[] colHeights;
    private byte[] collisionMap;
    private byte[] attributeMap;
    private int   dataLength;
    private byte[] lineData;
    private int   paletteIndex;
    private int[] levelData;
    private short[] entityData;
    private short[][] levelLayers;
    private short[][] collisionLayers;
    private int   animFrame2;
    private int   baseOffset;
    private int   holeWidth;
    private int   holeCount;
    private Image[] bannerImages;
    private byte  holeIndex;
    private int   probeX;
    private int   probeY;
    private Image ganimFrame;
    private int   curPulse;
    private int   lastDetailLevel;
    private Image[] iconImages;
    private int   bonusA;
    private int   bonusB;
    private int   bonusC;
    private byte[] inputBuffer;
    private byte[] saveData;
    private String[] labels;
    public static int[] glyphMap;
    public static String[] languageCodes = {"en"};
    public short  languageIndex;
    private boolean isSaving;

    private static String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=!¡@#$%^&*()_+[]{};\':\",./<>?¿ÀÁÂÄÇÈÉÊËÎÏÌÍÒÓÔÖÑÙÚÛÜàáâäçèéêëìíîïòóôöñùúûü";
    private static byte[] charWidths = {6, 6, 5, 6, 6, 3, 6, 6, 2, 3, 5, 2, 8, 6, 6, 6, 6, 4, 5, 3, 6, 6, 8, 5, 6, 5, 8, 6, 7, 7, 6, 6, 7, 7, 2, 5, 7, 6, 8, 7, 7, 7, 7, 7, 6, 6, 7, 8, 10, 8, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 2, 2, 9, 7, 6, 8, 6, 6, 6, 3, 3, 5, 6, 3, 3, 4, 4, 3, 2, 3, 4, 3, 2, 4, 6, 6, 6, 6, 8, 8, 8, 8, 7, 6, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    private static int lineHeight;

    public static boolean isInitialized;

    public static boolean initialized;

    public static boolean saveNeedsWrite;

    private byte[] tempBuffer;

    private RecordStore recordStore;

    public boolean isReady;

    private Display display;
    private Alert alert;
    private boolean alertShown;

    public byte[] audioData;

    public byte[] imageData;

    public Sound[] sounds;
    private String[] labels2;

    public int    nextSub;
    public int    nextPending;
    public int    nextCmdA;
    public int    inventoryCount;
    public int    cameraOffset;
    public int    exitCode;
    private int   currentAction;

    private int   cooldown2;

    private int   cameraAngle;
    private int   touchStartY;

    private int   actionCode;
    public  int   cameraZoom;
    public  int   baseSpeed;
    private int   difficulty;
    private int  fadeDuration;
    public  int   dialogLines;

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

    private int halfSpan;
    private int deathTimer2;
    private int maxSelection;

    private int currentLevel;
    private int poisonTimer;

    private static final int[] cycleLengths = {0, 8, 9, 12, 14, 17, 20, 25, 28, 90,
                                               100, 110};

    private static final int[] cycleOffsets = {8, 1, 3, 2, 2, 3, 5, 2, 3, 1,
                                                1, 1};

    public int   enemyCount2;
    public int   enemyKilled;

    public int    isDuel;
    public String pageText;
    public int   bombCount;

    public int   lineCount;
    public int   keyCount;
    public int   maxScroll;
    public int   healthPotions;
    public int[] lineOffsets;

    public int comboTimer;

    public int counter;


    public int cameraOriginX;
    public int cameraOriginY;
    public int goalX;
    public int goalY;

    static {
        byte[] bpBegin = {1, 32, 56, (byte) 255, (byte) 255, 0, (byte) 183, (byte) 217, 92, (byte) 191};

        byte[] bpEnd   = {1, 32, 56, (byte) 204, (byte) 204, (byte) 204, (byte) 247, 77, (byte) 236, (byte) 221};
    }

    /**
     * Widths come from charWidths at the character's index in charSet, so the two tables must stay
     * the same length and order. A space is 3 and any other character not in charSet is 6.
     * Example: "~ ~" measures 6+3+6 = 15.
     */
    private static int stringWidth(String s, int start, int length) {
        int slen = 0;
        for (int i = start; i < start + length; i++) {
            int cp = s.charAt(i);
            int w;
            if ((cp = charSet.indexOf(cp)) == -1) {
                if (s.charAt(i) == ' ') {
                    w = 3;
                } else {
                    w = 6;
                }
            } else {
                w = charWidths[cp];
            }
            slen += w;
        }
        return slen;
    }

    /**
     * Same width rules as stringWidth, applied to a char array.
     */
    private static int charsWidth(char[] c, int start, int length) {
        int slen = 0;
        for (int i = start; i < start + length; i++) {
            char ch = c[i];
            int idx;
            int w;
            if ((idx = charSet.indexOf(ch)) == -1) {
                if (ch == ' ') {
                    w = 3;
                } else {
                    w = 6;
                }
            } else {
                w = charWidths[idx];
            }
            slen += w;
        }
        return slen;
    }

    private static int measureString(String s) {
        return stringWidth(s, 0, s.length());
    }

    /**
     * Text is drawn with the small system font. The return value is not the text width: it is 3
     * for each space in the given range.
     */
    private static int drawTextWithSpaces(Graphics g, String str, int start, int len, int x, int y, int flags) {
        int saveColor = g.getColor();

        Font f = null;
        g.setFont(Font.getFont(0, 1, Font.SIZE_SMALL));
        g.drawString(str, x, y, flags);

        if (flags != 0) {
            if ((flags & 0x1) != 0) {
                stringWidth(str, start, len);
            }

            if ((flags & 0x8) != 0) {
                stringWidth(str, start, len);
            }

        }

        int spaces = 0;
        for (int i = start; i < start + len; ++i) {
            char c = str.charAt(i);
            int idx;

            // Space is not in charSet, so this reduces to counting spaces.
            if (((idx = charSet.indexOf(c)) == -1) && (c == ' ')) {
                spaces += 3;
            }
        }

        return spaces;
    }

    private static int drawText(Graphics g, String str, int x, int y, int flags) {
        return drawTextWithSpaces(g, str, 0, str.length(), x, y, flags);
    }



    public final void loadStrings() {
        lineHeight   = Font.getFont(0, 1, Font.SIZE_SMALL).getHeight();
        StringBuffer wtkLocale        = new StringBuffer();
        // More than 83 lines overflow this array. The exception is caught below, and the labels
        // read up to that point are kept.
        labels        = new String[83];
        InputStream in = null;

        // languageCodes has one entry, so str.txt is read once; each further code would reread the
        // same file into the same labels.
        for (int z = 0; z < languageCodes.length; z++) {

            try {
                in = "".getClass().getResourceAsStream("/str.txt");
                int stringnum = 0;
                boolean eof            = false;
                int     ch             = 0;
                wtkLocale.setLength(0);
                if (in != null) {
                    // Only '\r' ends a label and '\n' is dropped, so CR and CRLF endings both
                    // work, but lines ending in a bare LF run together into one label. A last line
                    // with no terminator is still stored.
                    while (!eof) {
                        if ((ch = in.read()) != -1) {
                            if (ch != '\r') {
                                if (ch != '\n') {
                                    wtkLocale.append((char) ch);
                                }
                            } else {
                                labels[stringnum++] = wtkLocale.toString();
                                wtkLocale.setLength(0);
                            }
                        } else {
                            eof = true;
                            if (wtkLocale.length() != 0) {
                                labels[stringnum++] = wtkLocale.toString();
                            }
                        }
                    }
                }
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        glyphMap = new int[] {
            42, 43, 44, 51, 45, 46, 41, 68, 50, 52, 53, 54, 53, 54, 55, 56, 81, 47, 48, 49, 57, 58, 55, 46, 59, 0, 1, -1, 60, 61, 62
        };

        String[] labels0 = {
            labels[0], labels[1], labels[2], labels[3], labels[4]
        };
    }

    // Each value is stored in 7 bits; larger values are split into quotient and remainder bytes.
    private void writeSave() {
        saveData[43] = (byte) (bestTime & 0x7F);
        saveData[44] = (byte) (highScore & 0x7F);
        // These flags are cleared here, and readSave sets both to true.
        initialized = false;
        saveData[45] = (byte) (baseDamage & 0x7F);
        saveNeedsWrite = false;
        saveData[1] = (byte) (levelPhase & 0x7F);
        saveData[2] = (byte) (levelIndex & 0x7F);
        // Positions are split into value/32 and value%32; readSave rebuilds them as high*32+low.
        // Example: 1000 is stored as 31 and 8. Because of the 7-bit mask on the high byte, the
        // round trip holds only up to 127*32+31 = 4095, and only for non-negative values.
        saveData[3] = (byte) ((posX[0] / 32) & 0x7F);
        // The low part of posX[0] goes to byte 41, not byte 4; readSave reads it from the same
        // slot, so the two methods must change together.
        saveData[41] = (byte) ((posX[0] % 32) & 0x7F);
        saveData[4] = (byte) ((posY[0] / 32) & 0x7F);
        saveData[5] = (byte) ((posY[0] % 32) & 0x7F);
        saveData[6] = (byte) (colOffsets[0] & 0x7F);
        saveData[7] = (byte) (aliveFlags[0] & 0x7F);
        saveData[8] = (byte) (angles[0] & 0x7F);
        saveData[9] = (byte) (accelX2[0] & 0x7F);
        saveData[10] = (byte) (accelY2[0] & 0x7F);
        saveData[11] = (byte) (cellState[0] & 0x7F);
        saveData[12] = (byte) (ammo3[0] & 0x7F);
        saveData[13] = (byte) (blinkToggle & 0x7F);
        saveData[14] = (byte) (columnCount & 0x7F);
        saveData[15] = (byte) ((posX[1] / 32) & 0x7F);
        saveData[42] = (byte) ((posX[1] % 32) & 0x7F);
        saveData[16] = (byte) ((posY[1] / 32) & 0x7F);
        saveData[17] = (byte) ((posY[1] % 32) & 0x7F);
        saveData[18] = (byte) (colOffsets[1] & 0x7F);
        saveData[19] = (byte) (aliveFlags[1] & 0x7F);
        saveData[20] = (byte) (angles[1] & 0x7F);
        saveData[21] = (byte) (accelX2[1] & 0x7F);
        saveData[22] = (byte) (accelY2[1] & 0x7F);
        saveData[23] = (byte) (cellState[1] & 0x7F);
        saveData[24] = (byte) (ammo3[1] & 0x7F);
        saveData[25] = (byte) (playerCount & 0x7F);
        saveData[26] = (byte) (phase2 & 0x7F);
        // Camera and goal coordinates may be negative, so 5000 is added before splitting into
        // value/64 and value%64; readSave subtracts 0x1388 (5000) from any decoded value above
        // 2000. Example: -300 becomes 4700, stored as 73 and 28, and decodes to 4700, then back to
        // -300. Only values from -2999 to 2000 read back unchanged.
        int tmp = cameraOriginX;
        if (tmp < 0) {
            tmp += 5000;
        }

        saveData[27] = (byte) ((tmp / 64) & 0x7F);
        saveData[28] = (byte) ((tmp % 64) & 0x7F);
        tmp = cameraOriginY;
        if (tmp < 0) {
            tmp += 5000;
        }
        saveData[29] = (byte) ((tmp / 64) & 0x7F);
        saveData[30] = (byte) ((tmp % 64) & 0x7F);

        tmp = goalX;
        if (tmp < 0) {
            tmp += 5000;
        }
        saveData[31] = (byte) ((tmp / 64) & 0x7F);
        saveData[32] = (byte) ((tmp % 64) & 0x7F);
        tmp = goalY;
        if (tmp < 0) {
            tmp += 5000;
        }
        saveData[33] = (byte) ((tmp / 64) & 0x7F);
        saveData[34] = (byte) ((tmp % 64) & 0x7F);
        saveData[36] = (byte) (cooldown & 0x7F);
        // isDuel is written to both the game slot (37) and the header slot (144), and byte 140
        // repeats blinkToggle from byte 13, so both records carry the settings.
        saveData[144] = saveData[37] = (byte) (isDuel & 0x7F);

        saveData[38] = (byte) (heading2[0] & 0x7F);
        saveData[39] = (byte) (heading2[1] & 0x7F);

        saveData[143] = (byte) (musicLevel & 0x7F);
        saveData[140] = (byte) (blinkToggle & 0x7F);
    }

    private void writeSaveHeader() {
        // A 95 marker is kept; any other value becomes 51. This marks the record as holding valid
        // settings without a saved game.
        if (saveData[0] != 95) {
            saveData[0] = 51;
        }

        saveData[140] = (byte) (blinkToggle & 0x7F);
        saveData[141] = (byte) (columnCount & 0x7F);
        saveData[142] = (byte) (languageIndex);
        saveData[143] = (byte) (musicLevel & 0x7F);
        saveData[144] = (byte) (isDuel & 0x7F);
    }

    public final char[] readResourceChars(String resourcePath, int n, int skip)
    throws IOException {
        InputStream in = null;
        if ((in = getClass().getResourceAsStream(resourcePath)) == null) {
            throw new IOException();
        }

        int ch = 0;

        // Holds 1800 chars. One entry plus its terminating 0 must fit, or an
        // ArrayIndexOutOfBoundsException is thrown.
        char[] temp = new char['\u0708'];

        // Each earlier entry is wrapped in a pair of '~', so entry k sits after 2k+1 tildes. The
        // stream must contain at least 2*skip+2 of them, because read returns -1 at end of stream
        // and that never equals '~'.
        for (int p = 0; p < skip; p++) {
            while ((ch = in.read()) != '~') {
            }
            while ((ch = in.read()) != '~') {
            }
        }

        while ((ch = in.read()) != '~') {
        }
        int index = 0;
        while ((ch = in.read()) != '~') {
            temp[index++] = (char)ch;
        }
        // The returned array includes this trailing 0 in its length.
        temp[index++] = 0;

        // A literal backslash-n pair is overwritten in place with CR LF, so the length does not
        // change.
        for (int y = 0; y < index; y++) {
            if ((temp[y] == '\\') && (temp[y + 1] == 'n')) {
                temp[y] = '\r';
                temp[y + 1] = '\n';
            }
        }
        char[] chars = new char[index];
        for (int p = 0; p < index; p++) {
            chars[p] = temp[p];
        }
        in.close();
        System.gc();
        return chars;
    }

    private void readSaveHeader() {
        // Record 0 is loaded once per run through the static flag, but record 1 is reloaded on
        // every call.
        if (!isInitialized) {
            loadRecord(0);
            isInitialized = true;
        }

        loadRecord(1);

        if ((saveData[0] == 95) || (saveData[0] == 51)) {
            blinkToggle = saveData[140];
            // Any setting outside its allowed values is reset to a default and written back into
            // saveData, so the next header write stores a valid value. languageIndex at 5 or above
            // becomes -1 and is not written back.
            if ((blinkToggle != 0) && (blinkToggle != 1)) {
                blinkToggle      = 0;
                saveData[140] = 0;
            }

            columnCount   = saveData[141];
            if ((columnCount != 4) && (columnCount != 9) && (columnCount != 18)) {
                columnCount   = 18;
                saveData[141] = 18;
            }

            languageIndex = saveData[142];
            if (languageIndex >= 5) {
                languageIndex = -1;
            }
            musicLevel = saveData[143];
            if ((musicLevel != 0) && (musicLevel != 1)) {
                musicLevel      = 0;
                saveData[143] = 0;
            }
        }
        currentMap = 0;
    }

    private void readSave() {
        // Only marker 95 restores a game; readSaveHeader also accepts 51, which carries settings
        // alone.
        if ((saveData[0] == 95)) {
            int match = 0;

            bestTime = saveData[43];
            highScore = saveData[44];
            initialized = true;
            baseDamage = saveData[45];
            saveNeedsWrite = true;

            cellState[0]       = saveData[11];
            cellState[1]       = saveData[23];

            playerCount   = saveData[25];
            if (((playerCount == 1) && (cellState[0] == 6)) || ((playerCount == 2) && (cellState[0] == 6) && (cellState[1] == 6))) {
                match++;
            }
            // This test uses colOffsets as they are in memory, since the saved values are restored
            // only further down.
            if (((playerCount == 1) && (colOffsets[0] >= maxHealth)) || ((playerCount == 2) && (colOffsets[0] >= maxHealth) && (colOffsets[1] >= maxHealth))) {
                match++;
            }

            ammo3[0]           = saveData[12];
            ammo3[1]           = saveData[24];

            loadGanim(0);

            levelPhase                 = saveData[1];
            levelIndex                 = saveData[2];

            // match is still zero only when neither completion check passed. In that case
            // levelIndex steps back by one before advanceStage(1), and positions, cellState,
            // colOffsets and phase2 are restored after that call, so the saved values overwrite
            // whatever it set.
            if (match == 0) {
                levelIndex--;
            }

            advanceStage(1);

            if (match == 0) {
                cellState[0]   = saveData[11];
                cellState[1]   = saveData[23];

                posX[0]      = (saveData[3] * 32) + saveData[41];
                posY[0]      = (saveData[4] * 32) + saveData[5];

                colOffsets[0]      = saveData[6];
            }

            aliveFlags[0]            = saveData[7];

            angles[0]            = saveData[8];
            accelX2[0]          = saveData[9];
            accelY2[0]          = saveData[10];

            columnCount           = saveData[14];
            if (match == 0) {
                posX[1]      = (saveData[15] * 32) + saveData[42];
                posY[1]      = (saveData[16] * 32) + saveData[17];

                colOffsets[1]      = saveData[18];
            }

            aliveFlags[1]            = saveData[19];
            angles[1]            = saveData[20];
            accelX2[1]          = saveData[21];
            accelY2[1]          = saveData[22];

            if (match == 0) {
                phase2             = saveData[26];
            }
            // When a completion check matched, phase2 was not reloaded, so this branch depends on
            // its current value. Above 1, the saved camera and goal are decoded; otherwise
            // chooseNextTurn runs.
            if (phase2 > 1) {
                int tmp;
                if ((tmp = saveData[27] * 64 + saveData[28]) > 2000) {
                    tmp -= 0x1388;
                }
                cameraOriginX = tmp;

                if ((tmp = saveData[29] * 64 + saveData[30]) > 2000) {
                    tmp -= 0x1388;
                }
                cameraOriginY = tmp;

                if ((tmp = saveData[31] * 64 + saveData[32]) > 2000) {
                    tmp -= 0x1388;
                }
                goalX = tmp;

                if ((tmp = saveData[33] * 64 + saveData[34]) > 2000) {
                    tmp -= 0x1388;
                }
                goalY = tmp;

                updateCamera(1, phase2);
            } else {
                chooseNextTurn();
            }

            cooldown      = saveData[36];
            isDuel      = saveData[37];

            heading2[0]  = saveData[38];
            heading2[1]  = saveData[39];

            musicLevel = saveData[143];
            blinkToggle = saveData[140];
        }
    }

    /** Thin wrapper around the platform RNG that returns a non-negative value. */
    private int nextRandom() {
        // The mask keeps the low 15 bits, giving 0 to 32767.
        return random.nextInt() & 0x7FFF;
    }

}
