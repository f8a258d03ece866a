import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];
    /**
     * Indexed 0..10; keyPressed[10] is the highest index read here.
     */
    public boolean[] keyPressed = new boolean[11];
    private Command cmdLeft;
    private Command cmdCancel;
    private Command cmdHelp;
    private Command cmdDown;
    private Command cmdFire;
    private Command cmdExit;
    private Command cmdPause;
    private Command cmdExit2;
    private Command cancelCommand;
    private Command cmdSound;
    private boolean hasSlotB;
    private int musicLevel;
    private boolean gameOver;
    public short[] delays;
    public int[] curveValues;
    public int[] modeLimits;
    private boolean firstRun;
    private boolean hasSave;
    private int messageTimer;
    private Image[] blockImages;
    private int bonusCount;
    private int frameIndex;
    private int frameIndex2;
    private boolean needsRepaint;
    private int frameCount;
    private int keysCollected;
    private KeyState actionA;
    private KeyState actionB;
    private KeyState actionC;
    private KeyState actionD;
    private KeyState actionI;
    private KeyState actionJ;
    private KeyState actionK;
    private KeyState actionL;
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
    private int hasHint;
    private int cursorY;
    private int playerCount;
    private int activeIndex;
    private int lastKey;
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
    private int[] cellState;
    private int[] animFrame4;
    /**
     * Two slot values, each 0..3. Slot 1 is kept different from slot 0 while choosing.
     */
    private int[] ammo3;
    /**
     * Duel round wins for players 0 and 1, copied into saveData whenever a round is decided.
     */
    private int[] heading2;
    private int maxHealth;
    private int cursorRow;
    private int phase2;
    private int cellSize;
    private int phaseLimit;
    private int goalX2;
    private int goalY2;
    private boolean flagA;
    private int ammo2;
    private int accel;
    private int barPercent;
    private boolean cursorVisible;
    private int barStart;
    private int barEnd;
    private int barStep;
    private int countdown;
    private int blinkPhase;
    private boolean canContinue;
    private boolean exitRequested;
    private int barTotal;
    private int barMin;
    private int barCapMax;
    private short defaultPosX;
    private short defaultPosY;
    private int[] levelData;
    private int baseOffset;
    private Image[] bannerImages;
    private int curPulse;
    private int lastDetailLevel;
    private Image[] iconImages;
    /**
     * Byte 0 is set to 95 after changes and to 51 when a series ends. The per-level blocks are 18
     * bytes long, so levelIndex must stay below 18.
     */
    private byte[] saveData;
    public short languageIndex;
    public byte[] imageData;
    public Sound[] sounds;
    public int cameraOffset;
    public int exitCode;
    private int cooldown2;
    private int currentLevel;
    public int enemyCount2;
    public int isDuel;
    public int counter;
    public int cameraOriginX;

    /**
     * Advances the game by one frame. screenState picks the screen, subState the step within it,
     * and menuState the phase inside screenState 6. Many branches return early, so a state set
     * here may only be acted on in a later call.
     */
    private void updateState() {
        if (this.screenState == 0) {
            this.releaseAllCommands();
            this.readSaveHeader();
            this.blockImages = this.loadImages("/art/tmerged.bin", 3);
            this.tickAllActions();
            this.screenState = 1;
            this.subState = 0;
            this.frameCount = 0;
            return;
        }

        // Checked before the gameOver test, so pushState still happens after the game is over.
        if (this.keyPressed[5]) {
            this.pushState();
            return;
        }

        if (this.gameOver) {
            this.waitFrame(Integer.MAX_VALUE);
            return;
        }

        this.clearAllActions();
        if (this.keyPressed[4]) {
            this.releaseAllCommands();
            // Any dialog result other than 1 falls into the case 3 block below in this same call.
            // Its subState 0 step then clears colOffsets, heading2 and currentLevel.
            if (this.showDialog(this.getLabel(24), this.getLabel(25), true, this.getLabel(38), this.getLabel(39), 0) == 1) {
                this.returnToMenu();
                return;
            }

            this.screenState = 3;
            this.subState = 0;
        }

        stateSwitch:
        switch (this.screenState) {
            case 1:
                switch (this.subState) {
                    case 0:
                    case 1:
                        ++this.frameCount;
                        // frameCount must pass 60, so subStates 0 and 1 each last 61 calls. That
                        // makes 122 calls before subState 2 moves on to loading.
                        if (this.frameCount > 60) {
                            ++this.subState;
                            this.frameCount = 0;
                        }
                        break;

                    case 2:
                        this.screenState = 2;
                        this.subState = 0;
                        this.sounds[4] = new Sound(this.imageData, 1);
                        this.playSound(4);
                        this.frameCount = 0;
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                // loading is spread over several frames
                switch (this.subState) {
                    case 0:
                        System.out.println("step 1");
                        ++this.subState;
                        this.blockImages[0] = null;
                        this.blockImages[1] = null;
                        this.blockImages[2] = null;
                        System.gc();
                        // A plain break leaves only the inner switch, so this same call also runs
                        // step 2 below. subState goes from 0 to 2 in a single call, and case 1 is
                        // never reached from here.
                        break;

                    case 1:
                        // This also leaves only the inner switch, so reaching subState 1 by any
                        // path runs step 2 as well.
                        break;

                    case 2:
                        System.out.println("step 3");
                        this.loadResources();
                        this.bannerImages = new Image[33];
                        for (int index = 0; index < 33; index++) {
                            this.bannerImages[index] = Image.createImage(128, 4);
                        }

                        for (int index = 0; index < 4; index++) {
                            // iconImages is not allocated here; it must already hold at least four
                            // slots when this step runs.
                            this.iconImages[index] = DirectUtils.createImage(14, 14, 0);
                        }

                        ++this.subState;
                        break stateSwitch;

                    case 3:
                        System.out.println("step 4");
                        this.loadLanguage();
                        // screenState 100 matches no case in either switch below.
                        if (this.languageIndex == -1) {
                            this.screenState = 100;
                            break stateSwitch;
                        }

                        this.screenState = 3;
                        this.subState = 0;
                        break stateSwitch;

                    default:
                        break stateSwitch;
                }

                // Runs only after inner case 0 or case 1. Cases 2, 3 and default skip it by
                // breaking out of stateSwitch.
                System.out.println("step 2");
                this.prepareGame();
                ++this.subState;
                break;

            case 3:
                if (this.subState == 0) {
                    this.releaseAllCommands();
                    this.selectCommand(4);
                    this.selectCommand(2);
                    ++this.subState;
                    this.colOffsets[0] = this.colOffsets[1] = 0;
                    this.heading2[0] = this.heading2[1] = 0;
                    this.currentLevel = 0;
                }

                // Reached from screenState 4 when keyPressed[3] sets subState 3.
                if (this.subState == 3) {
                    ++this.subState;
                    this.releaseAllCommands();
                    this.selectCommand(3);
                    this.selectCommand(2);
                    this.currentLevel = this.enemyCount2;
                }

                this.runGameLoop();
                break;

            case 8:
                this.runGameLoop();
                break;

            default:
                break;
        }

        // When hasSave is set, screenStates 4, 5 and 6 are not advanced at all.
        if (this.hasSave) {
            return;
        }

        switch (this.screenState) {
            case 4:
                if (this.subState == 0) {
                    this.releaseAllCommands();
                    this.selectCommand(3);
                    this.selectCommand(2);
                    this.ammo3[0] = this.ammo3[1] = 0;
                    this.loadSprite(0);
                    this.activeIndex = 0;
                    ++this.subState;
                    this.loadGanim(0);
                }

                // subState 1 turns into 2 in the same call, so input is read on the very first
                // call of this screen.
                if (this.subState == 1) {
                    ++this.subState;
                }

                if (this.subState > 1) {
                    int changes = 0;
                    // Nothing returns here, so the checks below still run this call, now with
                    // subState 3.
                    if (this.keyPressed[3]) {
                        this.screenState = 3;
                        this.subState = 3;
                        this.releaseAllCommands();
                        this.selectCommand(3);
                        this.selectCommand(2);
                    }

                    if (this.keyPressed[2] || this.tryActionE()) {
                        // A confirm moves on to screenState 5 with one player, or with two players
                        // once slot 1 has been chosen. Otherwise it passes to choosing slot 1.
                        if (this.playerCount != 1 && (this.playerCount != 2 || this.subState != 3)) {
                            this.releaseAllCommands();
                            this.selectCommand(3);
                            this.selectCommand(2);
                            // Slot 1 must differ from slot 0. A single bump with wrap is enough
                            // because the two values were equal.
                            if (this.ammo3[1] == this.ammo3[0]) {
                                ++this.ammo3[1];
                                if (this.ammo3[1] > 3) {
                                    this.ammo3[1] = 0;
                                }
                            }

                            this.loadGanim(1);
                            this.activeIndex = 1;
                            this.subState = 3;
                        } else {
                            this.releaseAllCommands();
                            this.selectCommand(3);
                            this.selectCommand(2);
                            this.screenState = 5;
                            this.subState = 0;
                            this.currentLevel = 7;
                            this.activeIndex = 0;
                        }
                    }

                    if (this.tryActionD() || this.tryActionI()) {
                        if (this.subState == 2) {
                            ++this.ammo3[0];
                            if (this.ammo3[0] > 3) {
                                this.ammo3[0] = 0;
                            }

                            this.loadGanim(0);
                        } else {
                            // Each slot value lies in 0..3 and only one value is excluded, so this
                            // loop ends within two steps.
                            do {
                                ++this.ammo3[1];
                                if (this.ammo3[1] > 3) {
                                    this.ammo3[1] = 0;
                                }
                            } while (this.ammo3[1] == this.ammo3[0]);

                            this.loadGanim(1);
                        }

                        ++changes;
                    }

                    if (this.tryActionC() || this.tryActionH()) {
                        if (this.subState == 2) {
                            --this.ammo3[0];
                            if (this.ammo3[0] < 0) {
                                this.ammo3[0] = 3;
                            }

                            this.loadGanim(0);
                        } else {
                            do {
                                --this.ammo3[1];
                                if (this.ammo3[1] < 0) {
                                    this.ammo3[1] = 3;
                                }
                            } while (this.ammo3[1] == this.ammo3[0]);

                            this.loadGanim(1);
                        }

                        ++changes;
                    }

                    if (changes > 0) {
                        if (this.subState == 2) {
                            this.loadSprite(0);
                            return;
                        }

                        this.loadSprite(1);
                        return;
                    }
                }
                break;

            case 5:
                this.currentLevel = 7;
                this.runGameLoop();
                return;

            case 6:
                // While messageTimer is positive, every menuState step is paused.
                if (this.messageTimer > 0) {
                    return;
                }

                switch (this.menuState) {
                    case 1:
                        switch (this.subState) {
                            case 0:
                                this.releaseAllCommands();
                                this.selectCommand(5);
                                ++this.subState;
                                this.tickAllActions();
                                this.flagA = false;
                                this.cursorVisible = false;
                                this.exitRequested = false;
                                this.animFrame4[0] = this.animFrame4[1] = 0;
                                this.keysCollected = 0;
                                this.cooldown2 = 0;
                                this.resetRound();
                                break;

                            case 1:
                                // At the default position the cell state is forced to 7. When
                                // phase2 equals cellSize, the previous cell state is kept rather
                                // than probed.
                                if (this.posX[this.activeIndex] == this.defaultPosX && this.posY[this.activeIndex] == this.defaultPosY) {
                                    this.cellState[this.activeIndex] = 7;
                                } else if (this.phase2 != this.cellSize) {
                                    int tile = this.probeLine(this.posX[this.activeIndex], this.posY[this.activeIndex], 0);
                                    this.cellState[this.activeIndex] = tile;
                                }

                                this.blinkPhase = -1;
                                // One player needs cell state 3. Two players need each of cells 0
                                // and 1 to be in state 3 or 6.
                                if (this.playerCount == 1 && this.cellState[0] == 3
                                        || this.playerCount > 1 && (this.cellState[0] == 3 || this.cellState[0] == 6) && (this.cellState[1] == 3 || this.cellState[1] == 6)) {
                                    int previousPhase = this.phase2;
                                    this.advancePhase(0, this.cellSize);
                                    // The save header is marked only when advancePhase actually
                                    // changed phase2.
                                    if (previousPhase != this.phase2) {
                                        this.saveData[0] = 95;
                                    }

                                    this.preparePlayer(this.activeIndex);
                                } else {
                                    this.selectCommand(6);
                                }

                                this.performAction(0);
                                this.flagA = true;
                                this.cursorVisible = true;
                                this.canContinue = false;
                                this.countdown = 0;
                                this.frameCount = 0;
                                this.subState = 3;
                                if (this.playerCount > 1 && this.phase2 > this.phaseLimit && this.checkpointIndex == 1) {
                                    this.cursorVisible = false;
                                }
                                break;

                            case 3:
                                if (this.cooldown2 > 0 && this.keysCollected > 0) {
                                    this.menuState = 3;
                                    this.subState = 0;
                                    break;
                                }

                                // Keeps cursorY within the band from baseOffset + 40 to baseOffset
                                // + 80, scrolling at most one step per call.
                                if (this.cursorY < this.baseOffset + 40) {
                                    this.handleScroll((byte) -1);
                                } else if (this.cursorY > this.baseOffset + 80) {
                                    this.handleScroll((byte) 1);
                                }

                                if (this.checkpointIndex == 0 && this.keysCollected > 1) {
                                    if (this.cellState[this.activeIndex] != 3) {
                                        if (this.tryActionF() && this.ammo2 > 0) {
                                            --this.ammo2;
                                            // ammo2 may only reach 0 when the active cell state is
                                            // 7. In any other state a decrement from 1 is undone,
                                            // so the floor is 1.
                                            if (this.ammo2 == 0 && this.cellState[this.activeIndex] != 7) {
                                                ++this.ammo2;
                                            }

                                            this.cursorRow = this.delays[this.ammo2];
                                            this.performAction(0);
                                        }

                                        // ammo2 stays within 0..12 and indexes delays, so delays
                                        // needs at least 13 entries.
                                        if (this.tryActionK() && this.ammo2 < 12) {
                                            ++this.ammo2;
                                            this.cursorRow = this.delays[this.ammo2];
                                            this.performAction(0);
                                        }
                                    }

                                    if (this.keysCollected > 1) {
                                        int actionOffset = 0;
                                        if (this.cellState[this.activeIndex] == 3) {
                                            // In cell state 3 the four directions map to actions
                                            // 5..8 instead of 1..4.
                                            actionOffset = 4;
                                        }

                                        if (this.actionA.active || this.actionI.active) {
                                            this.performAction(1 + actionOffset);
                                        }

                                        if (this.actionB.active || this.actionL.active) {
                                            this.performAction(2 + actionOffset);
                                        }

                                        if (this.actionC.active || this.actionJ.active) {
                                            this.performAction(3 + actionOffset);
                                        }

                                        if (this.actionD.active || this.actionK.active) {
                                            this.performAction(4 + actionOffset);
                                        }
                                    }
                                }

                                if (this.keyPressed[6]) {
                                    this.releaseAllCommands();
                                    this.menuState = 2;
                                    this.subState = 0;
                                    return;
                                }

                                if (this.tryActionE()) {
                                    this.keysCollected += 2;
                                }

                                // Each tryActionE adds 2. With checkpointIndex 1, one press (value
                                // 2) leaves this step. With checkpointIndex 0, the first press
                                // unlocks the adjustments above and a second press (value 4)
                                // leaves.
                                if (this.keysCollected <= 2 && (this.keysCollected != 2 || this.checkpointIndex != 1)) {
                                    break;
                                }

                                this.barPercent = this.accel;
                                this.subState = 4;
                                break;

                            case 4:
                                // All of this scrolling happens within one call. The loop also
                                // stops as soon as handleScroll returns false, so it relies on
                                // that return when posY and phase2 stay put.
                                while (this.posY[this.activeIndex] > this.baseOffset + 128 - 6 && this.phase2 < this.phaseLimit && this.handleScroll((byte) 1)) {
                                }

                                ++this.subState;
                                break;

                            case 5:
                                ++this.subState;
                                break;

                            case 6:
                                this.menuState = 3;
                                this.subState = 0;
                                break;

                            default:
                                break;
                        }
                        return;

                    case 2:
                        if (this.subState == 0) {
                            this.releaseAllCommands();
                            this.selectCommand(3);
                            ++this.subState;
                        }

                        if (this.keyPressed[3]) {
                            this.releaseAllCommands();
                            this.selectCommand(5);
                            if (this.phase2 < this.phaseLimit) {
                                this.selectCommand(6);
                            }

                            this.menuState = 1;
                            this.subState = 1;
                            return;
                        }

                        if (this.actionA.active || this.actionI.active) {
                            this.handleScroll((byte) -1);
                        }

                        if (this.actionB.active || this.actionL.active) {
                            this.handleScroll((byte) 1);
                        }
                        return;

                    case 3:
                        switch (this.subState) {
                            case 0:
                                this.cursorVisible = false;
                                this.barStart = this.barEnd = this.barTotal;
                                this.releaseAllCommands();
                                this.selectCommand(5);
                                if (this.checkpointIndex == 0) {
                                    this.selectCommand(3);
                                }

                                this.countdown = 0;
                                this.canContinue = true;
                                if (this.phase2 > this.phaseLimit) {
                                    this.canContinue = false;
                                }

                                this.curPulse = 0;
                                this.lastDetailLevel = -1;
                                this.barStep = 0;
                                ++this.subState;
                                break;

                            case 1:
                                this.frameCount = 0;
                                // cooldown2 > 0 skips the bar entirely. With checkpointIndex 0 the
                                // bar is driven by input (subState 2); otherwise it runs by itself
                                // (subState 3).
                                if (this.cooldown2 == 0) {
                                    if (this.checkpointIndex == 0) {
                                        ++this.subState;
                                        break;
                                    }

                                    this.subState = 3;
                                    break;
                                }

                                this.subState = 5;
                                break;

                            case 2:
                                if (this.tryActionE()) {
                                    ++this.barStep;
                                }

                                if (this.keyPressed[3]) {
                                    this.releaseAllCommands();
                                    this.selectCommand(5);
                                    if (this.phase2 < this.phaseLimit) {
                                        this.selectCommand(6);
                                    }

                                    this.menuState = 1;
                                    this.subState = 1;
                                    this.keysCollected = 0;
                                    return;
                                }

                                switch (this.barStep) {
                                    case 1:
                                        // The bar moves by one fortieth of barTotal per call, so
                                        // it empties in about 40 calls. Example: barTotal 400
                                        // moves 10 per call. If barTotal is below 40 the step is 0
                                        // and the bar does not move.
                                        this.barStart -= this.barTotal / 40;
                                        if (this.barStart < 0) {
                                            this.barStart = 0;
                                        }

                                        this.updatePalette(this.barStart);
                                        break;

                                    case 2:
                                        if (this.barStart < this.barMin) {
                                            this.barStart = this.barMin;
                                        }

                                        if (this.phase2 > this.phaseLimit) {
                                            this.subState = 5;
                                            break;
                                        }

                                        this.barEnd = this.barStart + 1;
                                        // barStep moves to 3 by itself here, so the next
                                        // tryActionE press stops the growing bar at step 4.
                                        ++this.barStep;
                                        break;

                                    case 3:
                                        this.barEnd += this.barTotal / 40;
                                        if (this.barEnd > this.barTotal) {
                                            this.barEnd = this.barTotal;
                                        }

                                        this.updatePalette(this.barEnd);
                                        break;

                                    case 4:
                                        if (this.barEnd > this.barCapMax) {
                                            this.barEnd = this.barCapMax;
                                        }

                                        this.subState = 5;
                                        if (this.phase2 < this.phaseLimit) {
                                            this.playSound(3);
                                        }
                                        break;

                                    default:
                                        break;
                                }
                                break;

                            case 3:
                                if (this.barStep == 0) {
                                    // Without player input, the bar falls 12 per call down to
                                    // cameraOffset and then rises 6 per call up to barTotal.
                                    // Example: barTotal 120 with cameraOffset 0 takes 10 calls
                                    // down and 20 calls up. barStep only serves as a nonzero
                                    // marker here.
                                    this.barStart -= 12;
                                    if (this.barStart <= this.cameraOffset) {
                                        this.barStart = this.barEnd = this.cameraOffset;
                                        this.updatePalette(this.barEnd);
                                        this.barStep = 3;
                                        break;
                                    }

                                    this.updatePalette(this.barStart);
                                    break;
                                }

                                this.barEnd += 6;
                                this.updatePalette(this.barEnd);
                                if (this.barEnd >= this.barTotal) {
                                    this.barEnd = this.barTotal;
                                    this.subState = 5;
                                    if (this.phase2 < this.phaseLimit) {
                                        this.playSound(3);
                                    }
                                }
                                break;

                            case 5:
                                if (this.phase2 > this.phaseLimit) {
                                    if (this.cooldown2 == 0) {
                                        this.updateMovement();
                                    }

                                    this.exitRequested = true;
                                    this.moveUnit(true);
                                    this.subState = 7;
                                    break;
                                }

                                this.frameCount = 0;
                                // Starting from 0, countdown runs 4, 5, 6, 7, 8 over five calls.
                                // updateMovement runs at 5, moveUnit and the command change at 8,
                                // and the step after 8 moves on to subState 6. curPulse therefore
                                // sees 4 to 7.
                                if (this.countdown == 0) {
                                    this.countdown = 4;
                                } else if (this.countdown > 0 && this.countdown < 4) {
                                    --this.countdown;
                                } else {
                                    ++this.countdown;
                                }

                                if (this.countdown == 5) {
                                    this.updateMovement();
                                    this.exitRequested = true;
                                }

                                if (this.countdown == 8) {
                                    this.moveUnit(true);
                                    this.clearCommand(3);
                                    this.selectCommand(5);
                                }

                                if (this.countdown > 7) {
                                    ++this.subState;
                                    break;
                                }

                                this.curPulse = this.countdown;
                                break;

                            case 6:
                                this.countdown = 0;
                                this.frameCount = 0;
                                if (this.phase2 > this.phaseLimit) {
                                    ++this.subState;
                                    break;
                                }

                                this.menuState = 4;
                                this.subState = 0;
                                break;

                            case 7:
                                ++this.frameCount;
                                this.frameCount = 0;
                                // This is a short count up then down. Bit 3 marks the downward
                                // leg, and the low two bits reaching 2 turn it round. Starting
                                // from 0 the values are 1, 2 (made 10), 9, 8, 7, which is five
                                // calls before the switch to menuState 4.
                                if ((this.blinkPhase & 8) == 0) {
                                    ++this.blinkPhase;
                                } else {
                                    --this.blinkPhase;
                                }

                                if ((this.blinkPhase & 3) == 2) {
                                    this.blinkPhase |= 8;
                                }

                                if (this.blinkPhase == 7) {
                                    this.blinkPhase = 0;
                                    this.menuState = 4;
                                    this.subState = 0;
                                    this.playSound(3);
                                }
                                break;

                            default:
                                break;
                        }
                        return;

                    case 4:
                        switch (this.subState) {
                            case 0: {
                                // Scrolling down here also requires hasHint > 0. Scrolling up does
                                // not.
                                if (this.posY[this.activeIndex] < this.baseOffset + 40) {
                                    this.handleScroll((byte) -1);
                                } else if (this.hasHint > 0 && this.posY[this.activeIndex] > this.baseOffset + 128 - 12) {
                                    this.handleScroll((byte) 1);
                                }

                                // Past phaseLimit, moveUnit runs only after frameCount has reached
                                // 1; otherwise it runs on every call.
                                int moveDelay = 0;
                                if (this.phase2 > this.phaseLimit) {
                                    moveDelay = 1;
                                }

                                if (this.frameCount >= moveDelay) {
                                    this.frameCount = 0;
                                    this.moveUnit(false);
                                }
                                break;
                            }

                            case 1: {
                                this.cooldown2 = 0;
                                int tile = this.probeLine(this.posX[this.activeIndex], this.posY[this.activeIndex], 0);
                                // Tiles 20..60 in phase 2 force cell state 1 before the result is
                                // judged.
                                if (this.phase2 == 2 && tile >= 20 && tile <= 60) {
                                    this.cellState[this.activeIndex] = 1;
                                }

                                this.subState = 3;
                                this.keysCollected = 0;
                                this.releaseAllCommands();
                                if (this.cellState[this.activeIndex] == 6) {
                                    if (this.colOffsets[this.activeIndex] < this.bonus) {
                                        this.playSound(0);
                                        if (this.musicLevel == 1) {
                                            try {
                                                DeviceControl.startVibra(50, 250L);
                                            } catch (IllegalStateException e) {
                                                // vibration not available
                                            }
                                        }
                                    } else {
                                        this.playSound(1);
                                    }

                                    // Starting from -10, subState 3 needs 17 calls instead of 7 to
                                    // pass the keysCollected > 6 test. This lengthens the pause
                                    // after a state-6 result.
                                    this.keysCollected = -10;
                                }
                                break;
                            }

                            case 3:
                                ++this.keysCollected;
                                if (this.keysCollected > 6) {
                                    ++this.colOffsets[this.activeIndex];
                                    // With a pending bonus and cell state 0 or 5, the counter goes
                                    // up by 2 instead of 1. All three position copies are also
                                    // reset to frameIndex and frameIndex2.
                                    if (this.bonusCount > 0 && (this.cellState[this.activeIndex] == 0 || this.cellState[this.activeIndex] == 5)) {
                                        ++this.colOffsets[this.activeIndex];
                                        this.lastX[this.activeIndex] = this.posX[this.activeIndex] = this.originX[this.activeIndex] = this.frameIndex;
                                        this.heights[this.activeIndex] = this.posY[this.activeIndex] = this.originY[this.activeIndex] = this.frameIndex2;
                                        this.bonusCount = 1;
                                    }

                                    this.blinkPhase = -1;
                                    // Each player has an 18-byte block starting at offset 60,
                                    // indexed by levelIndex. Example: player 1 on level 3 writes
                                    // byte 60 + 18 + 3 = 81. The cast keeps only the low 8 bits of
                                    // colOffsets.
                                    this.saveData[60 + this.activeIndex * 18 + this.levelIndex] = (byte) this.colOffsets[this.activeIndex];
                                    this.saveData[0] = 95;
                                    this.subState = 4;
                                    this.keysCollected = 0;
                                }
                                break;

                            case 4: {
                                ++this.keysCollected;
                                int winner = -1;
                                // Stays here until tryActionE fires, the cell state is 3, or
                                // keysCollected passes 150. That makes at most 151 calls before it
                                // continues on its own.
                                if (!this.tryActionE() && this.cellState[this.activeIndex] != 3 && this.keysCollected <= 150) {
                                    break;
                                }

                                if (this.bonusCount > 0) {
                                    this.selectSpeedSegment();
                                    this.bonusCount = 0;
                                }

                                if (this.cooldown2 > 0) {
                                    this.cellState[this.activeIndex] = 6;
                                    this.posX[this.activeIndex] = this.goalX2 + 1;
                                    this.posY[this.activeIndex] = this.goalY2 + 1;
                                }

                                // When both players reach state 6, the one with the lower
                                // colOffsets wins, and winner 2 means a tie that adds to neither
                                // heading2 entry. When only one has reached 6, that one wins only
                                // if the other's colOffsets is already at least as high.
                                if (this.isDuel == 1) {
                                    if (this.cellState[0] == 6 && this.cellState[1] == 6) {
                                        winner = 2;
                                        if (this.colOffsets[0] > this.colOffsets[1]) {
                                            winner = 1;
                                        }

                                        if (this.colOffsets[1] > this.colOffsets[0]) {
                                            winner = 0;
                                        }
                                    }

                                    if (this.cellState[0] == 6 && this.cellState[1] != 6 && this.colOffsets[1] >= this.colOffsets[0]) {
                                        winner = 0;
                                    }

                                    if (this.cellState[1] == 6 && this.cellState[0] != 6 && this.colOffsets[0] >= this.colOffsets[1]) {
                                        winner = 1;
                                    }

                                    if (winner != -1) {
                                        if (winner == 0) {
                                            ++this.heading2[0];
                                        }

                                        if (winner == 1) {
                                            ++this.heading2[1];
                                        }

                                        // Duel wins are stored at 96 + levelIndex for player 0 and
                                        // 114 + levelIndex for player 1. These are the two 18-byte
                                        // blocks right after the per-player blocks. Both are
                                        // written on every decided round and saved at once.
                                        this.saveData[114 + this.levelIndex] = (byte) this.heading2[1];
                                        this.saveData[96 + this.levelIndex] = (byte) this.heading2[0];
                                        this.saveData[0] = 95;
                                        this.writeSave();
                                    }
                                }

                                // The duel result above is decided before these maxHealth checks,
                                // so a player marked finished here does not change winner in this
                                // pass.
                                if (this.colOffsets[this.activeIndex] >= this.maxHealth) {
                                    this.cellState[this.activeIndex] = 6;
                                    this.posX[this.activeIndex] = this.goalX2 + 1;
                                    this.posY[this.activeIndex] = this.goalY2 + 1;
                                }

                                // activeIndex ^ 1 assumes activeIndex is 0 or 1 and picks the
                                // other player. Every per-player array needs at least two entries.
                                if (this.colOffsets[this.activeIndex ^ 1] >= this.maxHealth) {
                                    this.cellState[this.activeIndex ^ 1] = 6;
                                    this.posX[this.activeIndex ^ 1] = this.goalX2 + 1;
                                    this.posY[this.activeIndex ^ 1] = this.goalY2 + 1;
                                }

                                if (this.isDuel == 1) {
                                    if (winner != -1) {
                                        this.screenState = 6;
                                        this.subState = 0;
                                        this.menuState = 5;
                                        this.exitCode = 0;
                                        break;
                                    }

                                    this.screenState = 6;
                                    this.subState = 0;
                                    this.menuState = 1;
                                    break;
                                }

                                // Outside a duel, the round ends when a single player has finished
                                // or when both players are in state 6.
                                if (this.playerCount == 1 && this.cellState[this.activeIndex] == 6 || this.cellState[0] == 6 && this.cellState[1] == 6) {
                                    this.screenState = 6;
                                    this.subState = 0;
                                    this.menuState = 5;
                                    this.exitCode = 0;
                                    break;
                                }

                                this.screenState = 6;
                                this.subState = 0;
                                this.menuState = 1;
                                break;
                            }

                            default:
                                break;
                        }
                        return;

                    case 5:
                        switch (this.subState) {
                            case 0:
                                this.lastKey = 0;
                                this.startTurn();
                                this.animTick = 1;
                                this.subState = 1;
                                return;

                            case 1: {
                                // scrollOffset stays within 0..columnCount-3. With fewer than 3
                                // columns it cannot move from 0.
                                int maxScroll = this.columnCount - 3;
                                if ((this.tryActionC() || this.tryActionH()) && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                    this.animTick = 1;
                                }

                                if ((this.tryActionD() || this.tryActionI()) && this.scrollOffset < maxScroll) {
                                    ++this.scrollOffset;
                                    this.animTick = 1;
                                }

                                // Switching lastKey is offered only with several players outside a
                                // duel.
                                if (this.playerCount > 1 && this.isDuel != 1) {
                                    if (this.keyPressed[10]) {
                                        this.releaseAllCommands();
                                        this.selectCommand(7);
                                        this.selectCommand(9);
                                        this.lastKey = 1;
                                        this.animTick = 1;
                                    }

                                    if (this.keyPressed[9]) {
                                        this.releaseAllCommands();
                                        this.selectCommand(7);
                                        this.selectCommand(10);
                                        this.lastKey = 0;
                                        this.animTick = 1;
                                    }
                                }

                                if (!this.tryActionE() && !this.keyPressed[7]) {
                                    break;
                                }

                                // exitCode 8 leads to screenState 8, which only runs the game
                                // loop, with currentLevel 6.
                                if (this.exitCode == 8) {
                                    this.screenState = 8;
                                    this.subState = 0;
                                    this.releaseAllCommands();
                                    this.selectCommand(2);
                                    this.currentLevel = 6;
                                    return;
                                }

                                int stagesLeft = this.columnCount - (this.levelIndex + 1);
                                // In a duel, the series ends early once either lead is larger than
                                // the stages left. Example: columnCount 5 and levelIndex 1 give
                                // stagesLeft 3, so a 4 to 0 lead ends it.
                                if (this.levelIndex + 1 < this.columnCount && (this.isDuel != 1 || this.heading2[0] - this.heading2[1] <= stagesLeft)
                                        && this.heading2[1] - this.heading2[0] <= stagesLeft) {
                                    this.releaseAllCommands();
                                    this.advanceStage(0);
                                    this.saveData[0] = 95;
                                    return;
                                }

                                this.releaseAllCommands();
                                this.selectCommand(8);
                                this.animTick = 1;
                                this.subState = 2;
                                this.messageTimer = 0;
                                // The end of a series clears the stage position and energy and
                                // saves once. Going back to screenState 3 subState 0 then zeroes
                                // the scores.
                                this.levelIndex = 0;
                                this.levelPhase = 0;
                                this.saveData[0] = 51;
                                this.energy[0] = this.energy[1] = 0;
                                this.writeSave();
                                return;
                            }

                            case 2:
                                if (!this.tryActionE() && !this.keyPressed[8]) {
                                    break;
                                }

                                this.screenState = 3;
                                this.subState = 0;
                                return;

                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
