/*
 * Runs a complete golf game on a fixed 128 by 128 full-screen canvas. The run method on the game
 * thread loops updateState, a synchronous repaint and a timed wait on lock. Key events arrive on
 * the platform thread and only record presses in KeyState objects and keyPressed slots, which
 * updateState, nextStep and showDialog consume later. updateState steps through screenState,
 * subState and menuState to show the splash, load art and strings, run the menu lists and play
 * holes; loadLevel builds run-length rows in lineData, drawRow paints them into a ring of 4-row
 * strips, and probeLine reads them back to find what lies under a ball. Progress and settings are
 * mirrored into the 150-byte saveData buffer, which loadRecord and saveRecord copy to and from a
 * record store. resetGame runs before the frame loop, and loadResources and loadStrings finish
 * before any list draws artImages or labels.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    /**
     * Marks which of the eleven command slots are currently offered. selectCommand sets an entry,
     * clearCommand clears it, and releaseAllCommands walks this array to withdraw every slot that
     * is still marked.
     */
    private boolean[] keyHeld = new boolean[11];

    /**
     * Set by commandAction when the command of a slot fires, indexed by the same slot numbers that
     * getCommandForSlot uses. The update code polls these flags; selectCommand and clearCommand
     * reset them, so a press only counts while its slot stays offered.
     */
    public boolean[] keyPressed = new boolean[11];

    /**
     * Command on the left soft key, code -6. selectCommand stores here every command whose type is
     * not Command.OK, and keyPressed forwards code -6 to commandAction with it.
     */
    private Command activeCommand = null;
    /**
     * Command on the right soft key, code -7. selectCommand stores commands of type Command.OK
     * here.
     */
    private Command backCommand   = null;
    /**
     * Slot of activeCommand, or -1 when the left soft key is empty; drawCommands turns it into
     * label 70 + slot.
     */
    private int    activeSlot      = -1;
    /**
     * Slot of backCommand, or -1 when the right soft key is empty; drawn as label 70 + slot at the
     * right edge.
     */
    private int    activeBackSlot  = -1;
    private int    cancelType = Command.CANCEL;
    private int    okType  = Command.OK;

    /**
     * All eleven commands carry empty labels and are told apart only by object identity in
     * commandAction and getCommandForSlot. Their type decides the soft key: the cancel-type ones
     * land on the left, the OK-type ones on the right.
     */
    private Command cmdLeft = new Command("", this.cancelType, 1);
    private Command cmdCancel = new Command("", this.cancelType, 1);
    private Command cmdHelp = new Command("", this.cancelType, 1);
    private Command cmdDown = new Command("", this.okType, 1);
    private Command cmdFire = new Command("", this.okType, 1);
    private Command cmdExit = new Command("", this.okType, 1);
    private Command backCommand2 = new Command("", this.cancelType, 1);
    private Command cmdPause = new Command("", this.cancelType, 1);
    private Command cmdExit2 = new Command("", this.okType, 1);
    private Command cancelCommand = new Command("", this.okType, 1);
    private Command cmdSound = new Command("", this.okType, 1);

    /**
     * 0 hides the last entry of list 0; 1 and 2 are the static and WAP modes that loadResources
     * derives from application properties.
     */
    private static int       moreGamesMode  = 0;

    private boolean soundSupported = true;
    private boolean vibraSupported = true;
    /**
     * Kept as ints 0 or 1 so the option entries can flip them with XOR; writeSave and
     * writeSaveHeader mirror them into bytes 140 and 143.
     */
    private int soundEnabled = 1;
    private int vibraEnabled = 1;
    /**
     * Set by hideNotify and cleared by showNotify. While it is true key presses and releases are
     * dropped and updateState parks the game thread on lock until a notify arrives.
     */
    private boolean hidden = false;

    /**
     * Palette for lineData run codes below 20, read by drawRow. Entries 12 and 13 colour the end
     * pixels of code-4 runs, entry 1 colours the collisionMap spans, and entries 15 to 19 colour
     * the five segments of the swing bar.
     */
    public int[] barColors = new int[] {0x60, 0x84D540, 0xBF40, 0xFF00, 0xF2D280, 0xFF, 0x0, 0xBF40, 0xFFFFFF, 0xFFFFFF, 0xFF0000, 0xFF00, 0xC5AB61, 0xF3E2B2, 0x0, 0xFE6700, 0xFC8E00, 0xF4BA00, 0xF8DE00, 0xF7EA00, 0x0, 0x0};

    /**
     * Four stats for each of the four golfers, read at golfer * 4 in the order power, accuracy,
     * bunker, nerve by loadGolferStats, and drawn at 10 pixels per point on the golfer card.
     */
    public byte[] golferStats = new byte[] {4, 3, 3, 2, 4, 2, 3, 2, 1, 2, 2, 4, 2, 3, 4, 2};

    /**
     * Range of each club in the units shown on the HUD, longest first. Indices 0 to 12 are reached
     * by selectClub, the 1 and 3 keys and power overflow; index 13 is the putter taken on code 3
     * and in the zoomed view.
     */
    public short[] clubDistances = new short[] {250, 220, 200, 190, 180, 170, 160, 150, 140, 130, 120, 100, 75, 50};

    /**
     * Loft per clubIndex, read by planMove: it stretches the first flight leg by loft / 30 and
     * sets how fast the height climbs. Index 13 holds 0, so putter shots have no arc.
     */
    public int[] clubLofts = new int[] {30, 34, 40, 50, 60, 70, 75, 80, 85, 90, 100, 110, 120, 0, 0};

    /**
     * Together with curveValues, the two components of a unit vector scaled by 1000 across one
     * eighth of a turn in 19 steps; computeDirection mirrors and swaps them to reach all 144
     * headings.
     */
    public int[] cosTable = new int[] {0, 44, 87, 131, 174, 216, 259, 301, 342, 383, 423, 462, 500, 538, 574, 609, 643, 676, 707};

    /**
     * Companion component to cosTable for computeDirection; entry k here always pairs with entry k
     * there.
     */
    public int[] curveValues = new int[] {1000, 999, 996, 991, 985, 976, 966, 954, 940, 924, 906, 887, 866, 843, 819, 793, 766, 737, 707};
    /**
     * Ascending thresholds for the minor-to-major axis ratio scaled by 1024. setAimAngle counts
     * how many of them the ratio reaches to get the heading step inside one octant.
     */
    public int[] angleSteps = new int[] {45, 90, 135, 181, 227, 274, 323, 373, 424, 477, 533, 591, 652, 717, 786, 875, 938};
    /**
     * Par of each of the 18 holes of the loaded course, taken from the low four bits of the first
     * 18 bytes of the course file by loadLevelData.
     */
    private byte[] holePars = new byte[18];

    /**
     * One generator shared by nextRandom, wind setup, swing error, nerve rolls and bounce turns.
     */
    public static Random random = new Random();

    /**
     * While true the run loop only repaints and blocks on lock until notified, without calling
     * updateState. resetGame clears it unless suspended was set at that moment.
     */
    private boolean firstRun = true;
    private boolean suspended = false;
    /**
     * At 1 drawScreen paints a full page with label 6. Any positive value counts up once per paint
     * to 50 and then returns to 0; meanwhile drawScreen draws nothing else and updateState leaves
     * screen 6 untouched.
     */
    private int messageTimer = 0;
    /**
     * Percentage from 0 to 100 for the loading bar, raised in stages by loadResources.
     */
    private int loadingProgress = 0;

    /**
     * The three splash and loading images read from tmerged.bin; the first loading step drops all
     * three.
     */
    private Image[] tileImages;

    /**
     * Sixteen images read from merged1.bin by loadResources and indexed directly: for example 4 is
     * the digit strip of drawNumber, 11 the swing bar background, 12 the arrow and bracket pieces,
     * 14 the menu bar pieces and 15 the tiles of drawTiles.
     */
    private Image[] artImages;
    /**
     * Object sprites for the layer codes in lineData. drawRow picks index (code - 20) / 20, so
     * layer 0 draws artImages[9] and layer 3 draws artImages[8].
     */
    private Image[] directionImages = new Image[4];

    /**
     * Penalty flag from the last stop: moveBall sets 1 for result code 0 and 2 for code 5. A
     * positive value makes the stroke step add an extra stroke and put the ball back at
     * strokeStartX and strokeStartY.
     */
    private int bonusCount = 0;
    /**
     * Where the current stroke began. planMove captures it only on the first leg (stepCount 0), so
     * bounces and rolls keep the original spot; updateTargetDistance measures shotDistance from
     * it.
     */
    private int strokeStartX = 0;
    private int strokeStartY = 0;
    /**
     * Cleared by drawTileRow while it draws the strips and set again afterwards; drawScreen skips
     * the whole play screen when it finds it false.
     */
    private boolean active;
    private boolean needsRepaint;

    /**
     * Target length of one frame in milliseconds: resetGame sets 60 and showDialog switches to 100
     * while a page is open, restoring the old value afterwards.
     */
    private int frameDelay = 1;
    private long startTime;
    /**
     * General frame counter; many steps reset it and use it as their own timer.
     */
    private int frameCount = 0;

    private int coins = 0;
    /**
     * Counts HUD paints; on every 13th windPhase advances, which moves the wind arrow.
     */
    private int phase = 0;

    /**
     * Multi-purpose counter: while aiming it counts fire presses in steps of 2, and in the result
     * steps of menuState 4 it counts frames.
     */
    private int fireCount = 0;
    /**
     * Each KeyState is driven by handleKey through setPressed. The code reads count (pending
     * presses, consumed one at a time by tick), polls active for continuous adjustments, reads
     * pending on keyClear, and empties them with tick and clear.
     */
    private KeyState keyUp = new KeyState();
    private KeyState keyDown = new KeyState();
    private KeyState keyLeft = new KeyState();
    private KeyState keyRight = new KeyState();
    private KeyState keyFire = new KeyState();
    private KeyState key5 = new KeyState();
    private KeyState key1 = new KeyState();
    private KeyState key3 = new KeyState();

    private KeyState key2 = new KeyState();
    private KeyState key4 = new KeyState();
    private KeyState key6 = new KeyState();
    private KeyState key8 = new KeyState();
    private KeyState keyClear = new KeyState();

    /**
     * The owning application, used for application properties, exit and the Display.
     */
    public App    app;
    /**
     * Monitor the game thread waits on between frames and while parked; notifyFrame, wakeGame,
     * showNotify and resetGame call notifyAll on it.
     */
    public Object lock;

    /**
     * Top-level screen: 0 boot, 1 splash, 2 loading, 3 main lists, 4 golfer choice, 5 course
     * lists, 6 play, 7 text page of showDialog, 8 pause lists and 100 the language list. Both
     * drawScreen and updateState switch on it.
     */
    private int screenState;
    /**
     * Step inside the current screen or menuState; many steps advance it by one per frame.
     */
    private int subState;
    /**
     * Phase of play on screen 6: 1 aiming, 2 free look, 3 swing bar and swing, 4 ball movement and
     * result, 5 scorecard.
     */
    private int menuState;
    /**
     * 4, 9 or 18, as readSaveHeader enforces; chosen by entries 28 to 30 and stored in byte 141.
     */
    private int holeCount = 18;
    /**
     * Zero-based hole within the course. It is set to -1 before startNextHole so its increment
     * starts at 0, and it indexes the 18-byte save blocks, so it stays below 18.
     */
    private int holeIndex = 0;
    private int courseIndex = 0;
    /**
     * Par of the current hole, copied from holePars by startNextHole.
     */
    private int currentPar = 0;
    /**
     * First of the three scorecard columns on screen, kept within 0 to holeCount - 3.
     */
    private int scrollOffset = 0;
    /**
     * Redraw request for the scorecard and final pages: drawScreen paints them only while it is
     * nonzero and clears it after painting.
     */
    private int animTick = 0;

    /**
     * Scorecard cells, four ints per hole: 18 holes for player 0 from index 0 and 18 for player 1
     * from index 72. buildScorecard fills it and drawScreen reads it.
     */
    private int[] hudTable;
    /**
     * Sum of velX and velY in 8.8 fixed point since the move began; moveBall places the ball at
     * shotStartX plus this sum less the drift.
     */
    private int accumX = 0;
    private int accumY = 0;

    /**
     * Movement per step in 8.8 fixed point, set by planMove and prepareRoll and switched to the
     * descent speed at the apex.
     */
    private int velX = 0;
    private int velY = 0;
    /**
     * End point of the current move in view pixels; moveBall settles the ball once it is within 1
     * pixel of it on both axes.
     */
    private int targetX;
    private int targetY;
    /**
     * Aim cursor in view pixels, placed by updateView or moved directly on code 3.
     */
    private int cursorX;
    private int cursorY;
    private int comboCount;

    /**
     * Leg of the shot: planMove treats 0 as the first flight, and 1 marks a bounce or the second
     * leg after a code-2 landing, which are flatter and shorter.
     */
    private int stepCount;
    /**
     * Second-leg target prepared by updateMovement, a tenth of the flight vector past the landing
     * point; moveBall uses it when the ball first stops on code 2.
     */
    private int lookAheadX;

    private int lookAheadY;
    /**
     * Roll offset for that second leg, a twentieth of the flight vector.
     */
    private int lookAheadRollX;

    private int lookAheadRollY;
    /**
     * Per-step change of the arc offset in 8.8; planMove sets it to half the flight velocity
     * divided by the step count.
     */
    private int arcStepX;
    private int arcStepY;
    /**
     * Steps left until the ball peaks; the arc offset and height grow before it and shrink after
     * it.
     */
    private int stepsToApex;

    /**
     * 8.8 offset added to prevBallX and prevBallY during flight, which pulls the two drawn sprites
     * apart while the ball is in the air.
     */
    private int arcX;
    private int arcY;

    /**
     * 1 or 2; every per-player array has two slots.
     */
    private int playerCount = 1;
    private int currentPlayer = 0;
    /**
     * Player whose strokes the stroke-play scorecard shows; slots 9 and 10 switch it.
     */
    private int scorecardPlayer = 0;
    /**
     * 1 when the second player is a person; 0 lets updateCpuTurn hand player 1's shots to the
     * automatic player.
     */
    private int opponentHuman = 0;
    /**
     * 1 while the automatic player shoots: it aims in updateView, runs the bar by itself, feels a
     * quarter of the wind and gets a nerve roll on putts.
     */
    private int cpuTurn = 0;

    /**
     * Origin of the current move; moveBall places the ball at this point plus the accumulated
     * movement.
     */
    private int[] shotStartX = new int[2];
    private int[] shotStartY = new int[2];
    private int[] ballX = new int[2];
    private int[] ballY = new int[2];
    /**
     * Second drawn position of each ball: equal to ballX and ballY on the ground, shifted by the
     * arc while flying.
     */
    private int[] prevBallX = new int[2];
    private int[] prevBallY = new int[2];
    /**
     * Strokes on the current hole; reaching maxStrokes puts the player in the hole.
     */
    private int[] strokes = new int[2];
    /**
     * Strokes of the previous hole, kept by startNextHole; chooseNextPlayer lets player 1 tee off
     * first when it took fewer.
     */
    private int[] lastStrokes = new int[2];
    /**
     * Per-player golfer stats, copied from golferStats by loadGolferStats and stored in the save.
     */
    private int[] accuracyStat = new int[2];
    private int[] powerStat = new int[2];
    private int[] bunkerStat = new int[2];
    private int[] nerveStat = new int[2];
    /**
     * Result code under each ball as probeLine returns it: 7 means on the tee, 6 in the hole, 3
     * selects the putter and the zoomed view, 4 applies bunkerStat, and 0 and 5 cost a penalty
     * stroke.
     */
    private int[] ballState = new int[2];
    /**
     * Size index of the drawn ball sprites: 0 to 3 by flight height, 1 in the zoomed view.
     */
    private int[] heightFrame = new int[2];
    /**
     * The golfer of each player, each 0..3. Slot 1 is kept different from slot 0 while choosing.
     */
    private int[] golfers = new int[2];
    /**
     * Matchplay holes won by players 0 and 1, copied into saveData whenever a hole is decided.
     */
    private int[] holesWon = new int[2];
    /**
     * Stroke limit per hole; reaching it ends the hole for that player.
     */
    private int maxStrokes = 10;

    /**
     * Two small sprites, 3 and 2 pixels square, drawn at prevBallX/prevBallY; heightFrame / 2
     * chooses one.
     */
    private Image[] bodyImages = new Image[2];
    private Graphics[] spriteGraphics = new Graphics[2];
    /**
     * Four white sprites, 2 to 5 pixels square, drawn at ballX/ballY; heightFrame chooses one.
     */
    private Image[] faceImages = new Image[4];
    private Graphics[] spriteGraphics2 = new Graphics[4];

    /**
     * Menu row bar, 85 by 13, assembled from the pieces in artImages[14]; barImageLit is built
     * from the lower half of the same image and marks the selected row.
     */
    private Image barImage;
    private Image barImageLit;
    /**
     * Five by six scroll arrows for text pages, drawn pixel by pixel in loadResources.
     */
    private Image arrowUp;
    private Image arrowDown;
    /**
     * HUD pieces copied out of artImages[13]: the left 24 by 24 at offset 0, the right at offset
     * 26 and the small 14 by 14 at offset 52.
     */
    private Image iconRight;
    private Image iconSmall;
    private Image iconLeft;
    /**
     * Wind force as a percentage of shot length, from 2 to 20, drawn at the top left;
     * updateMovement pushes the flight by it.
     */
    private int gustLevel = 0;
    /**
     * 1 to 3; drawTiles spaces its tiles by it and planMove scales the putt drift by it.
     */
    private int windStrength = 0;
    /**
     * Wind octant 0 to 7, used as heading windDirection * 18 and as the arrow direction of
     * drawArrow.
     */
    private int windDirection = 0;
    /**
     * Animation step 0 to 2 of the wind arrow.
     */
    private int windPhase = 0;
    /**
     * Wind drift in 8.8: updateMovement sets it per shot and planMove divides it per step.
     */
    private int windStepX = 0;
    private int windStepY = 0;
    /**
     * Accumulated drift subtracted from accumX and accumY in moveBall.
     */
    private int driftX = 0;
    private int driftY = 0;
    /**
     * Steps during which drift grows before it shrinks again; driftSteps counts the shrinking
     * part.
     */
    private int driftGrowSteps = 0;
    private int driftSteps = 0;

    /**
     * Animation counter of the aim brackets, kept within 0 to 5.
     */
    private int blinkFrame = 0;
    /**
     * Steps left in the current move; moveBall settles the ball once it reaches 0.
     */
    private int stepsLeft = 0;
    /**
     * Step count at the last wind increase of a putt; five more steps trigger the next one.
     */
    private int driftMark = 0;
    /**
     * Distance to the hole in HUD units after computeDistance; updateView raises 0 to 1.
     */
    private int shotPower = 0;
    /**
     * Length of the last stroke in HUD units, shown in the result box.
     */
    private int shotDistance = 0;
    private int distance = 0;
    /**
     * Distance to the hole in steps; below 8 in the zoomed view the putt is made without the bar
     * through shortPutt.
     */
    private int distanceSteps = 0;
    /**
     * clubDistances[clubIndex], refreshed whenever clubIndex changes.
     */
    private int clubRange = 0;
    /**
     * View scale: 1 for the course and cellSize (8) for the magnified green after updateCamera;
     * the code tells the two apart by comparing with puttingLevel.
     */
    private int terrainLevel = 1;
    private int cellSize = 8;
    private int puttingLevel = 3;
    /**
     * Hole position in course pixels after loadLevel and in view pixels after updateCamera; curX
     * and curY keep the course values.
     */
    private int   holeX;
    private int   holeY;
    private int   curX;
    private int   curY;
    /**
     * While true drawScreen draws the ball sprites.
     */
    private boolean shotInProgress = false;
    private int clubIndex = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    /**
     * Shot power in percent: 4 to 110 on the course with club changes at the edges, free in the
     * zoomed view.
     */
    private int powerPercent = 0;
    private int barPercent = 0;
    /**
     * Shot length in 8.8 pixels from computeSpeed.
     */
    private int shotRange = 0;
    private int previewRange = 0;
    /**
     * Heading in 144 steps: 0 up, 36 right, 72 down, 108 left.
     */
    private int aimAngle = 0;
    /**
     * With fireCount nonzero, drawScreen draws the aim brackets around the cursor while it is
     * true.
     */
    private boolean holed = false;
    /**
     * 0 flying, 1 rolling, 2 at rest; moveBall and prepareRoll switch it.
     */
    private short ballMotion;
    /**
     * Roll after landing in pixels, taken from the flight vector or from a bounce.
     */
    private int   rollX;
    private int   rollY;
    /**
     * Swing bar in pixels: barStart is where the bar turned back, barEnd where it stopped, and
     * barStep counts the presses driving it.
     */
    private int   barStart;
    private int   barEnd;
    private int   barStep;
    /**
     * Swing timer of menuState 3; updatePalette also stores the swing band in it.
     */
    private int countdown = 0;
    /**
     * -1 hides the putting marker; otherwise a counter that subState 7 of menuState 3 runs up and
     * down.
     */
    private int markerTimer = -1;
    /**
     * Allows the swing frames and club number; false in the zoomed view.
     */
    private boolean canContinue = false;
    /**
     * While true moveBall advances the ball each step; when it goes false moveBall evaluates the
     * stop.
     */
    private boolean ballMoving = false;
    /**
     * Bar geometry from initTables: barTotal is the right end, barMax the usable length, barMin
     * the lowest barStart and barCapMax the highest barEnd.
     */
    private int   barMax;
    private int   barTotal;
    private int   barMin;
    private int   barCapMax;
    /**
     * Reset to 0 by readSaveHeader and resetGame and passed along to readResourceChars.
     */
    private byte helpLanguage = 0;
    /**
     * Tee position in course pixels from loadLevel; a ball exactly here is given state 7.
     */
    private short teeX;
    private short teeY;
    /**
     * Course height in blocks of 32 rows; handleScroll scrolls only when it is 5 or more.
     */
    private short courseBlocks;
    private short bulletY;
    private int   courseHeight;
    /**
     * Per row, the middle x of its code-2 run, or 64 when there is none; updateView pulls short
     * shots onto it.
     */
    private byte[] colHeights;
    /**
     * Per row, left edge and width of the type-2 body, two bytes per row, drawn by drawRow.
     */
    private byte[] collisionMap;
    /**
     * Per row, start and length of its last code-2 run, used by drawRow to lay tiles.
     */
    private byte[] attributeMap;
    private int   dataLength;
    /**
     * Run-length rows of paletteIndex bytes each: (code, length) pairs across 128 pixels, ended by
     * -1 when the row has room left.
     */
    private byte[] lineData;
    /**
     * Bytes per lineData row.
     */
    private int paletteIndex = 32;
    /**
     * Green summary from loadLevel: [0] centre x, [1] first row with code 3, [2] run count, then
     * the left and right of each code-3 run relative to the centre.
     */
    private int[] levelData = new int[5 * 16];
    /**
     * Object counts of the four layers of the current hole.
     */
    private short[] entityData = new short[4];
    /**
     * Object x per layer; collisionLayers holds the matching y.
     */
    private short[][] levelLayers;
    private short[][] collisionLayers;
    /**
     * Course row at the top of the strip buffer; handleScroll moves it 2 rows at a time.
     */
    private int   animFrame2;
    /**
     * Course row at the top of the view; sprites are drawn at their y minus this.
     */
    private int   baseOffset;
    /**
     * Rows baseOffset may run past animFrame2 without redrawing strips: 4 on tall courses, else 0.
     */
    private int   holeWidth;
    /**
     * Number of 4-row strips in use, 32 or 33.
     */
    private int   stripCount;
    /**
     * Ring of 128 by 4 strip images that drawTileRow stacks to show the course.
     */
    private Image[] bannerImages;
    /**
     * Ring index of the strip drawn at the top of the view.
     */
    private byte  stripIndex;
    /**
     * Probe position kept between calls, so probeLine can move it relative to the last probe.
     */
    private int   probeX;
    private int   probeY;
    /**
     * Animation sheet of the current golfer, loaded by loadGanim.
     */
    private Image ganimFrame;
    /**
     * Swing frame 0 to 7; lastDetailLevel is the frame last drawn, and drawScreen redraws the
     * golfer only when the two differ.
     */
    private int curPulse = 0;
    private int lastDetailLevel = 0;
    /**
     * Four 14 by 14 putting marker frames cut from the puttan sheet by loadPuttanImages.
     */
    private Image[] iconImages = new Image [4];
    /**
     * Putting marker position and frame, set by handleAimInput in the zoomed view.
     */
    private int markerX = 0;
    private int markerY = 0;
    private int markerFrame = 0;
    /**
     * One hole record as read by loadLevelData and parsed by loadLevel; it must fit in 700 bytes.
     */
    private byte[] holeData = new byte[ 700 ];
    /**
     * Byte 0 is set to 95 after changes and to 51 when a series ends. The per-level blocks are 18
     * bytes long, so holeIndex must stay below 18.
     */
    private byte[] saveData = new byte[ 150 ];
    /**
     * Strings from /str.txt in line order, looked up by getLabel.
     */
    private String[] labels;
    /**
     * Maps menu entry ids to label ids; -1 yields an empty label.
     */
    public static int[] glyphMap;
    /**
     * Languages offered on the language list.
     */
    public static String[] languageCodes = {"en"};
    /**
     * Selected language, -1 when none; the constructor derives it from the locale.
     */
    public short languageIndex = -1;
    /**
     * Set on the key thread when a language is confirmed; the run loop then moves to the main
     * lists.
     */
    private boolean languageChosen = false;

    /**
     * Glyphs with known widths; charWidths holds the pixel width at the same index.
     */
    private static String charSet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=!¡@#$%^&*()_+[]{};\':\",./<>?¿ÀÁÂÄÇÈÉÊËÎÏÌÍÒÓÔÖÑÙÚÛÜàáâäçèéêëìíîïòóôöñùúûü";
    private static byte[] charWidths = {6, 6, 5, 6, 6, 3, 6, 6, 2, 3, 5, 2, 8, 6, 6, 6, 6, 4, 5, 3, 6, 6, 8, 5, 6, 5, 8, 6, 7, 7, 6, 6, 7, 7, 2, 5, 7, 6, 8, 7, 7, 7, 7, 7, 6, 6, 7, 8, 10, 8, 8, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 2, 2, 9, 7, 6, 8, 6, 6, 6, 3, 3, 5, 6, 3, 3, 4, 4, 3, 2, 3, 4, 3, 2, 4, 6, 6, 6, 6, 8, 8, 8, 8, 7, 6, 6, 6, 6, 4, 4, 3, 3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 3, 3, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Height of the small bold font, set by loadStrings and used for all text layout.
     */
    private static int lineHeight;

    /**
     * Makes readSaveHeader load the game block of the store only once per run.
     */
    public static boolean isInitialized;

    /**
     * Set by readSave so the next startNextHole keeps the restored wind instead of rolling a new
     * one; writeSave clears it.
     */
    public static boolean windFixed;

    public static boolean gustFixed;

    /**
     * Copy buffer between saveData and the stored record.
     */
    private byte[] tempBuffer = new byte[ 150 ];

    private RecordStore recordStore;

    /**
     * Set after a store error; afterwards loadRecord and saveRecord return at once.
     */
    public boolean isReady = false;

    private Display display;
    private Alert alert;
    /**
     * Set by release; showDialog stops its loop when it sees it.
     */
    private boolean released = false;

    /**
     * Tone data given to the Sound constructor with type 1 for sounds[1].
     */
    public byte[] audioData = new byte[] {(byte)0x2, (byte)0x4A, (byte)0x3A, (byte)0x40,
                                   (byte)0x4,(byte)0x0, (byte)0xB, (byte)0x1C,
                                   (byte)0x83, (byte)0x10, (byte)0x49, (byte)0x16,
                                   (byte)0x80, (byte)0x0};

    /**
     * Tone data given to the Sound constructor with type 1 for sounds[4], played when the splash
     * ends.
     */
    public byte[] imageData = new byte[] {(byte)0x2, (byte)0x4A, (byte)0x3A, (byte)0x40,
                                   (byte)0x4,(byte)0x0, 
                                   (byte)0x93, (byte)0x1C, (byte)0x83, (byte)0x88, (byte)0x49,
                                   (byte)0x7A, (byte)0xA0, (byte)0xC5, (byte)0x52,
                                   (byte)0x5E, (byte)0xA8, (byte)0x31, (byte)0x43,
                                   (byte)0x8D, (byte)0x49, (byte)0xB6, (byte)0x20,
                                   (byte)0xE2, (byte)0x12, (byte)0x5E, (byte)0x88,
                                   (byte)0x31, (byte)0x44, (byte)0x94, (byte)0xA1,
                                   (byte)0x48, (byte)0x90, (byte)0xA2, (byte)0xC,
                                   (byte)0x54, (byte)0xC5, (byte)0x52, (byte)0x6E,
                                   (byte)0x28, (byte)0x38, (byte)0x84, (byte)0x93,
                                   (byte)0x49, (byte)0xA, (byte)0x20, (byte)0xC3,
                                   (byte)0x12, (byte)0x6D, (byte)0x84, (byte)0x20,
                                   (byte)0x5E, (byte)0x4, (byte)0x20, (byte)0x83,
                                   (byte)0x11, (byte)0x21, (byte)0x44, (byte)0x97,
                                   (byte)0xAA, (byte)0xC, (byte)0x51, (byte)0x25,
                                   (byte)0x28, (byte)0x52, (byte)0x28, (byte)0x31,
                                   (byte)0x53, (byte)0x15, (byte)0x49, (byte)0xB6,
                                   (byte)0x20, (byte)0xE2, (byte)0x8, (byte)0x51,
                                   (byte)0x25, (byte)0xEA, (byte)0x83, (byte)0x14,
                                   (byte)0x21, (byte)0x44, (byte)0x94, (byte)0xA1,
                                   (byte)0x48, (byte)0xA0, (byte)0xC3, (byte)0x12,
                                   (byte)0x6D, (byte)0x88, (byte)0x38, (byte)0x80,
                                   (byte)0x0};

    /**
     * Sound slots played by playSound, which skips null slots.
     */
    public Sound[] sounds = new Sound[5];
    /**
     * Lines for drawMenu, ended by a null entry.
     */
    private String[] labels2 = new String[12];

    /**
     * Play state saved by pushState, so pause entry 20 can resume exactly where play stopped.
     */
    public int    savedSubState;
    public int    savedMenuState;
    public int    savedSlot;
    public int    savedBackSlot;
    /**
     * Bar position where the automatic swing turns back, set by updateView.
     */
    public int    cpuBarTarget;
    /**
     * 8 when the scorecard was opened from the pause lists, so leaving it returns there.
     */
    public int    exitCode;
    /**
     * Last aim action; updateView pulls short shots only while it is 0.
     */
    private int   currentAction;

    /**
     * 1 when a putt is short enough to be holed without the bar.
     */
    private int   shortPutt;

    /**
     * Bound on puttOffset, the net rotation of a putt in the zoomed view.
     */
    private int puttRange = 180;
    private int   puttOffset;

    /**
     * Last aim action as seen by updateMovement, which tests it for action 1.
     */
    private int   actionCode;
    /**
     * Counts pulling passes in updateView.
     */
    public  int   cameraZoom;
    /**
     * powerPercent when aiming in the zoomed view; planMove multiplies the putt steps by puttPower
     * / 50 above 100.
     */
    public  int   puttPower;
    /**
     * Divisor between distance and steps in planMove.
     */
    private int stepDivisor = 3;
    /**
     * Shot length in 8.8 from updateMovement; planMove sizes putts by it.
     */
    private int  shotLength;
    /**
     * Flight height in 8.8, raised by climbStep before the apex and lowered after it.
     */
    public  int   ballHeight;

    /**
     * Velocity after the apex, a third of the climb velocity.
     */
    public int descentVelX;
    public int descentVelY;
    /**
     * Height change per step in 8.8.
     */
    public int climbStep;
    /**
     * Per-5-step growth of the putt wind drift.
     */
    public int windStepDeltaX;
    public int windStepDeltaY;

    /**
     * Par and stroke totals for the scorecard and final page; in matchplay buildScorecard reuses
     * the first two as saveData indices.
     */
    public int parTotal1;
    public int strokeTotal1;
    public int parTotal2;
    public int strokeTotal2;

    /**
     * drawScreen stops before the course while this is positive; handleScroll sets it during a
     * strip redraw.
     */
    private int animFrame3 = 0;
    /**
     * Menu slide speed, ±3 per frame; animLoops is the slide offset in pixels.
     */
    private int animSpeed = 0;
    private int animLoops = 0;
    /**
     * Selected row of the current list or of the language list.
     */
    private int currentIndex;

    /**
     * Rows drawn above the selection; maxSelection is the number of rows shown, at most 5.
     */
    private int halfSpan;
    private int menuRowHeight;
    private int maxSelection;

    /**
     * Menu list on screen; it indexes menuStarts and menuSizes.
     */
    private int currentLevel;
    private int menuColor;

    /**
     * First entry id of each list; an entry id is row plus this value and selects both the label
     * through glyphMap and the action in runGameLoop.
     */
    private static final int[] menuStarts = {0, 8, 9, 12, 14, 17, 20, 25, 28, 90,
                                               100, 110};

    /**
     * Rows in each list; loadResources shortens list 0 by one when moreGamesMode is 0.
     */
    private static final int[] menuSizes = {8, 1, 3, 2, 2, 3, 5, 2, 3, 1,
                                                1, 1};

    /**
     * List reopened when leaving golfer choice, 2 or 3.
     */
    public int   opponentMenu;
    /**
     * 1 when saveData holds a game in progress (byte 0 is 95), which enables resume.
     */
    public int   hasSavedRound;

    /**
     * 1 for matchplay, 0 for stroke play, -9 until a game is chosen.
     */
    public int isMatchplay = -9;
    /**
     * Text page of showDialog: the wrapped text, read in slices given by lineOffsets.
     */
    public String pageText;
    public int   dialogResult;

    /**
     * Lines on the page; scrollY is the scroll in pixels up to maxScroll and pageHeight the
     * visible height.
     */
    public int   lineCount;
    public int   scrollY;
    public int   maxScroll;
    public int   pageHeight;
    public int[] lineOffsets;

    /**
     * Commands restored when showDialog returns.
     */
    public int dialogSavedSlot;

    public int dialogSavedBackSlot;


    /**
     * View offset of the zoomed green: a course pixel p maps to cameraOriginX + p * terrainLevel.
     */
    public int cameraOriginX;
    public int cameraOriginY;
    /**
     * Offsets computed by updateCamera from levelData and stored in the save.
     */
    public int goalX;
    public int goalY;


    static {
        byte[] bpBegin = {1, 32, 56, (byte) 255, (byte) 255, 0, (byte) 183, (byte) 217, 92, (byte) 191};

        byte[] bpEnd   = {1, 32, 56, (byte) 204, (byte) 204, (byte) 204, (byte) 247, 77, (byte) 236, (byte) 221};
    }

    /**
     * Sums charWidths over s[start, start + length). A space counts 3 and any other character
     * missing from charSet counts 6, so "a b" measures 6 + 3 + 6 = 15.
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
     * Same measure as stringWidth over a char array; wrapText uses it.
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
     * Draws the whole of str with the small bold system font; start and len only bound the spaces
     * counted in the result, 3 pixels for each space.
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

            if (((idx = charSet.indexOf(c)) == -1) && (c == ' ')) {
                spaces += 3;
            }
        }

        return spaces;
    }

    private static int drawText(Graphics g, String str, int x, int y, int flags) {
        return drawTextWithSpaces(g, str, 0, str.length(), x, y, flags);
    }



    /**
     * Reads /str.txt into labels, one label per line. A carriage return ends a label and line
     * feeds are dropped, so CR and CRLF endings both work, and a last line without an ending is
     * kept. The file may hold at most 83 lines.
     */
    public final void loadStrings() {
        // The same font drawTextWithSpaces uses, so line spacing matches the drawn text.
        lineHeight   = Font.getFont(0, 1, Font.SIZE_SMALL).getHeight();
        StringBuffer wtkLocale        = new StringBuffer();
        labels        = new String[83];
        InputStream in = null;

        // Runs once per language code and reads the same file each time.
        for (int z = 0; z < languageCodes.length; z++) {

            try {
                in = "".getClass().getResourceAsStream("/str.txt");
                int stringnum = 0;
                boolean eof            = false;
                int     ch             = 0;
                wtkLocale.setLength(0);
                // A missing resource leaves labels full of nulls, which getLabel then returns.
                if (in != null) {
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

        // Entry id to label id, indexed by the ids built from menuStarts; -1 becomes an empty
        // string in getLabel.
        glyphMap = new int[] {
            42, 43, 44, 51, 45, 46, 41, 68, 50, 52, 53, 54, 53, 54, 55, 56, 81, 47, 48, 49, 57, 58, 55, 46, 59, 0, 1, -1, 60, 61, 62
        };

        String[] labels0 = {
            labels[0], labels[1], labels[2], labels[3], labels[4]
        };
    }

    // Each value is stored in 7 bits; larger values are split into quotient and remainder bytes.
    private void writeSave() {
        saveData[43] = (byte) (windDirection & 0x7F);
        saveData[44] = (byte) (windStrength & 0x7F);
        windFixed = false;
        saveData[45] = (byte) (gustLevel & 0x7F);
        gustFixed = false;
        saveData[1] = (byte) (courseIndex & 0x7F);
        saveData[2] = (byte) (holeIndex & 0x7F);
        // Positions are split by 32 into quotient and remainder. For example ballX 100 stores 3 in
        // byte 3 and 4 in byte 41, and readSave rebuilds 3 * 32 + 4 = 100. Positions up to 4095
        // fit the 7-bit quotient.
        saveData[3] = (byte) ((ballX[0] / 32) & 0x7F);
        // The low part of ballX[0] goes to byte 41, not byte 4; readSave reads it from the same
        // slot, so the two methods must change together.
        saveData[41] = (byte) ((ballX[0] % 32) & 0x7F);
        saveData[4] = (byte) ((ballY[0] / 32) & 0x7F);
        saveData[5] = (byte) ((ballY[0] % 32) & 0x7F);
        saveData[6] = (byte) (strokes[0] & 0x7F);
        saveData[7] = (byte) (accuracyStat[0] & 0x7F);
        saveData[8] = (byte) (powerStat[0] & 0x7F);
        saveData[9] = (byte) (bunkerStat[0] & 0x7F);
        saveData[10] = (byte) (nerveStat[0] & 0x7F);
        saveData[11] = (byte) (ballState[0] & 0x7F);
        saveData[12] = (byte) (golfers[0] & 0x7F);
        saveData[13] = (byte) (soundEnabled & 0x7F);
        saveData[14] = (byte) (holeCount & 0x7F);
        saveData[15] = (byte) ((ballX[1] / 32) & 0x7F);
        saveData[42] = (byte) ((ballX[1] % 32) & 0x7F);
        saveData[16] = (byte) ((ballY[1] / 32) & 0x7F);
        saveData[17] = (byte) ((ballY[1] % 32) & 0x7F);
        saveData[18] = (byte) (strokes[1] & 0x7F);
        saveData[19] = (byte) (accuracyStat[1] & 0x7F);
        saveData[20] = (byte) (powerStat[1] & 0x7F);
        saveData[21] = (byte) (bunkerStat[1] & 0x7F);
        saveData[22] = (byte) (nerveStat[1] & 0x7F);
        saveData[23] = (byte) (ballState[1] & 0x7F);
        saveData[24] = (byte) (golfers[1] & 0x7F);
        saveData[25] = (byte) (playerCount & 0x7F);
        saveData[26] = (byte) (terrainLevel & 0x7F);
        // Camera and goal values may be negative, so 5000 is added before splitting by 64. For
        // example -30 becomes 4970, stored as 77 and 42; readSave gets 4970 back and subtracts
        // 5000 because it exceeds 2000.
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
        // opponentHuman and the match score go to bytes 36, 38 and 39 so readSave can restore a
        // duel.
        saveData[36] = (byte) (opponentHuman & 0x7F);
        // isMatchplay is written to both the game slot (37) and the header slot (144), and byte 140
        // repeats soundEnabled from byte 13, so both records carry the settings.
        saveData[144] = saveData[37] = (byte) (isMatchplay & 0x7F);

        saveData[38] = (byte) (holesWon[0] & 0x7F);
        saveData[39] = (byte) (holesWon[1] & 0x7F);

        saveData[143] = (byte) (vibraEnabled & 0x7F);
        saveData[140] = (byte) (soundEnabled & 0x7F);
    }

    /**
     * Keeps the in-progress mark 95 in byte 0 and turns any other value into 51, then writes the
     * settings to bytes 140 to 144.
     */
    private void writeSaveHeader() {
        if (saveData[0] != 95) {
            saveData[0] = 51;
        }

        saveData[140] = (byte) (soundEnabled & 0x7F);
        saveData[141] = (byte) (holeCount & 0x7F);
        saveData[142] = (byte) (languageIndex);
        saveData[143] = (byte) (vibraEnabled & 0x7F);
        saveData[144] = (byte) (isMatchplay & 0x7F);
    }

    /**
     * Returns the skip-th '~'-delimited entry of a resource as chars, each entry sitting between
     * an opening and a closing '~'. Literal backslash-n pairs become CR LF, and the array ends
     * with a 0 char that showDialog stops at. An entry may hold at most 1799 characters.
     */
    public final char[] readResourceChars(String resourcePath, int n, int skip)
    throws IOException {
        InputStream in = null;
        if ((in = getClass().getResourceAsStream(resourcePath)) == null) {
            throw new IOException();
        }

        int ch = 0;

        char[] temp = new char['\u0708'];

        // Each pass skips one whole entry: up to its opening '~', then up to its closing '~'.
        for (int p = 0; p < skip; p++) {
            while ((ch = in.read()) != '~') {
            }
            while ((ch = in.read()) != '~') {
            }
        }

        // The resource must hold enough '~' marks, because these scanning loops stop only on that
        // character.
        while ((ch = in.read()) != '~') {
        }
        int index = 0;
        while ((ch = in.read()) != '~') {
            temp[index++] = (char)ch;
        }
        temp[index++] = 0;

        // The backslash becomes CR and the n becomes LF, so the length does not change.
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

    /**
     * Loads the settings part of the store and applies it, repairing values out of range: sound
     * and vibration other than 0 or 1 become 0, a holeCount other than 4, 9 or 18 becomes 18, and
     * a language of 5 or more becomes -1.
     */
    private void readSaveHeader() {
        if (!isInitialized) {
            // Action 0 copies byte 0 and bytes 1 to 138, the game block; this happens once per
            // run.
            loadRecord(0);
            isInitialized = true;
        }

        // Action 1 copies byte 0 and bytes 140 to 145, the settings.
        loadRecord(1);

        // Only a store marked 95 (game in progress) or 51 (settings only) is applied.
        if ((saveData[0] == 95) || (saveData[0] == 51)) {
            soundEnabled = saveData[140];
            if ((soundEnabled != 0) && (soundEnabled != 1)) {
                soundEnabled      = 0;
                saveData[140] = 0;
            }

            holeCount   = saveData[141];
            if ((holeCount != 4) && (holeCount != 9) && (holeCount != 18)) {
                holeCount   = 18;
                saveData[141] = 18;
            }

            languageIndex = saveData[142];
            if (languageIndex >= 5) {
                languageIndex = -1;
            }
            vibraEnabled = saveData[143];
            if ((vibraEnabled != 0) && (vibraEnabled != 1)) {
                vibraEnabled      = 0;
                saveData[143] = 0;
            }
        }
        helpLanguage = 0;
    }

    /**
     * Restores a saved game when byte 0 is 95. match counts how many finished-hole checks pass:
     * with 0 the saved hole is replayed from the saved positions, otherwise play moves on to the
     * next hole. Stats, holeCount and the duel score are restored in both cases.
     */
    private void readSave() {
        if ((saveData[0] == 95)) {
            int match = 0;

            // The restored wind is marked fixed so startNextHole below keeps it.
            windDirection = saveData[43];
            windStrength = saveData[44];
            windFixed = true;
            gustLevel = saveData[45];
            gustFixed = true;

            ballState[0]       = saveData[11];
            ballState[1]       = saveData[23];

            playerCount   = saveData[25];
            if (((playerCount == 1) && (ballState[0] == 6)) || ((playerCount == 2) && (ballState[0] == 6) && (ballState[1] == 6))) {
                match++;
            }
            // This test uses strokes as they are in memory, since the saved values are restored
            // only further down.
            if (((playerCount == 1) && (strokes[0] >= maxStrokes)) || ((playerCount == 2) && (strokes[0] >= maxStrokes) && (strokes[1] >= maxStrokes))) {
                match++;
            }

            golfers[0]           = saveData[12];
            golfers[1]           = saveData[24];

            // Loads the animation of player 0's restored golfer before the hole is set up.
            loadGanim(0);

            courseIndex                 = saveData[1];
            holeIndex                 = saveData[2];

            // match is still zero only when neither completion check passed. In that case
            // holeIndex steps back by one before startNextHole(1), and positions, ballState,
            // strokes and terrainLevel are restored after that call, so the saved values overwrite
            // whatever it set.
            if (match == 0) {
                holeIndex--;
            }

            // startNextHole increments holeIndex, so with match nonzero the finished hole is
            // followed by the next one, and past the last hole the series ends instead.
            startNextHole(1);

            if (match == 0) {
                ballState[0]   = saveData[11];
                ballState[1]   = saveData[23];

                ballX[0]      = (saveData[3] * 32) + saveData[41];
                ballY[0]      = (saveData[4] * 32) + saveData[5];

                strokes[0]      = saveData[6];
            }

            accuracyStat[0]            = saveData[7];

            powerStat[0]            = saveData[8];
            bunkerStat[0]          = saveData[9];
            nerveStat[0]          = saveData[10];

            holeCount           = saveData[14];
            if (match == 0) {
                ballX[1]      = (saveData[15] * 32) + saveData[42];
                ballY[1]      = (saveData[16] * 32) + saveData[17];

                strokes[1]      = saveData[18];
            }

            accuracyStat[1]            = saveData[19];
            powerStat[1]            = saveData[20];
            bunkerStat[1]          = saveData[21];
            nerveStat[1]          = saveData[22];

            if (match == 0) {
                terrainLevel             = saveData[26];
            }
            // When a completion check matched, terrainLevel was not reloaded, so this branch depends on
            // its current value. Above 1, the saved camera and goal are decoded; otherwise
            // chooseNextPlayer runs.
            if (terrainLevel > 1) {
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

                // Level 1 keeps the decoded cameraOriginX and cameraOriginY instead of recentring,
                // and rebuilds the zoomed view around them.
                updateCamera(1, terrainLevel);
            } else {
                // In the course view the player to shoot is chosen again from the restored
                // positions.
                chooseNextPlayer();
            }

            opponentHuman      = saveData[36];
            isMatchplay      = saveData[37];

            holesWon[0]  = saveData[38];
            holesWon[1]  = saveData[39];

            vibraEnabled = saveData[143];
            soundEnabled = saveData[140];
        }
    }

    /** Thin wrapper around the platform RNG that returns a non-negative value. */
    private int nextRandom() {
        return random.nextInt() & 0x7FFF;
    }
    
    // The game thread's run and App.startApp both call resetGame, and the emulator closes a store
    // on the first close whatever the opens, so loads and saves take turns.
    private synchronized void loadRecord(int action)
    {
      // After a store error every load is skipped.
      if (this.isReady) return;
      
      // index records how far the store work got, so finally knows whether to close it
      int index = 0, errorCode=0, index2 = 0;
      
      try 
          {
          // Opens the store, creating it when missing; actions 2 and up reuse the existing
          // recordStore reference.
          if (action < 2) this.recordStore = RecordStore.openRecordStore("gamepars5", true);

          index=1;
          
          // Only record 1 is used; it holds the whole 150-byte buffer. With no record byte 0 is
          // cleared, which resetGame reads as no saved data.
          if (this.recordStore.getNumRecords() != 0) 
              {
              index=2;
              
              this.tempBuffer = this.recordStore.getRecord(1);
              
              int start=1, end=139;
              
              // Action 0 takes the game block 1 to 138 and action 1 the settings 140 to 145; byte
              // 0 is taken in both.
              if (action == 1) {start=140; end=146;}
              
              if (action < 2)
                {
                this.saveData[0] = this.tempBuffer[0];
                
                for (index2=start; index2<end; index2++) this.saveData[index2] = this.tempBuffer[index2];
                }
              }
          else this.saveData[0]=0;
          
          index=5;
          
          this.recordStore.closeRecordStore();
          }
      catch (RecordStoreFullException ex) 
          {
          errorCode=2;
          }
      catch (RecordStoreException ex) 
          {
          errorCode=1;
          }
      finally 
          {
          // index stays 0 only when the open failed and is 5 only after a successful close, so
          // only a store left open is closed here.
          if (index != 0 && index != 5)
            {
            try 
                {
                this.recordStore.closeRecordStore();
                }
            catch (RecordStoreException ex) {}
            }
          }
      
      // The alert blocks this thread until a notify arrives.
      if (errorCode!=0) showSaveError(errorCode);
    }
    
    /**
     * Writes all 150 bytes of saveData as record 1, adding the record when the store is empty and
     * overwriting it otherwise. Only action 0 opens the store and writes; a store error shows the
     * blocking alert.
     */
    public final synchronized void saveRecord(int action)
      { 
      if (this.isReady) return;
        
      int index = 0, errorCode=0;
      
      // The whole buffer is copied into tempBuffer, which is what gets written.
      for (int index2=0; index2<150; index2++) this.tempBuffer[index2] = this.saveData[index2];
 
      try 
        {
        index=0;
        
        if (action == 0) this.recordStore = RecordStore.openRecordStore("gamepars5", true);
        
        index=1;
        
        if (this.recordStore.getNumRecords() == 0) 
          {
          index=3;
          
          if (action == 0) this.recordStore.addRecord(this.tempBuffer, 0, this.tempBuffer.length);
          }
        else 
          {
          index=4;
          
          if (action == 0) this.recordStore.setRecord(1, this.tempBuffer, 0, this.tempBuffer.length);
          }
        
        index=5;
     
        this.recordStore.closeRecordStore();
        }
      catch (RecordStoreFullException ex) 
          { 
          errorCode=2;
          }
      catch (RecordStoreException ex) 
          {
          errorCode=1;
          }
      finally 
          {
          if (index != 0 && index != 5)
            {
            try 
                {
                this.recordStore.closeRecordStore();
                }
            catch (RecordStoreException ex) {}
            }
          }
      
      if (errorCode!=0) showSaveError(errorCode);
      }
    
    /**
     * Stops further store access by setting isReady, shows a modal alert reading "Error" for code
     * 1 and "Full" otherwise, and parks the calling thread on lock until wakeGame, showNotify,
     * release or another notify arrives.
     */
    private void showSaveError(int action)
      {
      this.isReady=true;
      
      String text;
      if (action == 1) text = "Error";
      else text = "Full";
      
      this.alert = new Alert("Save Error", text, null, AlertType.ERROR);
      this.alert.setTimeout(Alert.FOREVER);
      this.display.setCurrent(this.alert);
      waitFrame(Integer.MAX_VALUE);
      this.alert = null;
      }
    
    /**
     * Chooses the language from the Force-Locale property or, when absent, from
     * microedition.locale. The first substring found among menu, en, fr, it, de and es decides, so
     * "fr-FR" gives 1 and "menu" gives -1, which later opens the language list.
     */
    public GameCanvas(App app)
    {
      new Command("", 1, 1);
      new Command("", 1, 1);
      byte[] spareTone = {2, 74, 58, 64, 4, 0, 19, 28, -125, 16, 73, 24, 24, -127, 88, 40, -117, 64, 0};
      byte[] spareShortTone = {2, 74, 58, 64, 4, 0, 5, 28, 81, -96, 0};

      this.app = app;
      this.lock = new Object();
      this.screenState = 0;

      String lang = null;

      try
      {
        // Any exception here leaves lang null, so the system property is tried next.
        lang = ((MIDlet) this.app).getAppProperty("Force-Locale");
      }
      catch (Exception e) {}

      if (lang == null) lang = System.getProperty("microedition.locale");

      if (lang != null)
      {
        if (lang.indexOf("menu") >= 0) this.languageIndex = -1;
        else if (lang.indexOf("en") >= 0) this.languageIndex = 0;
        else if (lang.indexOf("fr") >= 0) this.languageIndex = 1;
        else if (lang.indexOf("it") >= 0) this.languageIndex = 2;
        else if (lang.indexOf("de") >= 0) this.languageIndex = 3;
        else if (lang.indexOf("es") >= 0) this.languageIndex = 4;
      }

      this.subState = 0;
      this.menuState = 0;
      this.display = Display.getDisplay(this.app);
    }

    /**
     * Makes any showDialog loop end on its next check and wakes the game thread.
     */
    public final void release()
    {
      this.released = true;
      notifyFrame();
    }

    public final void wakeGame()
    {
        // After the first reset, waking also clears suspended.
        if (!this.firstRun) this.suspended = false;
        
        synchronized (this.lock) {this.lock.notifyAll();}
    }

    // App.startApp and the game thread's run both call this; the two calls take turns, as both
    // draw into the same sprite images.
    public final synchronized void resetGame()
    {
      // Wakes a game thread blocked in waitFrame before the state is rewritten.
      synchronized (this.lock) {this.lock.notifyAll();}

      this.frameDelay = 60;
      this.playerCount = 1;
      this.currentPlayer = 0;
      this.opponentHuman = 0;
      this.cpuTurn = 0;
      this.golfers[0] = this.golfers[1] = 0;
      this.messageTimer = 0;
      this.animFrame3 = 0;

        // A set suspended flag is cleared here; otherwise firstRun is cleared instead.
        if (this.suspended)
        {
          this.suspended = false;
        } else {this.firstRun = false;}

      // Byte 0 is cleared first, so after loadRecord(1) it is nonzero only when a stored record
      // was read.
      this.saveData[0] = 0;
      loadRecord(1);

      // No usable store: the buffer goes back to defaults, with the constructor's language in byte
      // 142, and writeSaveHeader marks it 51.
      if (this.saveData[0] == 0)
      {
        for (int i = 0; i < 150; i++) this.saveData[i] = 0;
        // Byte 140 mirrors soundEnabled, which gates playSound.
        this.saveData[140] = 1;
        this.soundEnabled = 1;
        this.saveData[143] = 1;
        this.vibraEnabled = 1;
        this.saveData[142] = ((byte)this.languageIndex);
        // Byte 141 mirrors holeCount, default 18.
        this.saveData[141] = 18;
        this.holeCount = 18;
        writeSaveHeader();
      }
      
      this.helpLanguage = 0;
      
      // Sprites are recreated on every reset; the two body sprites are 3 and 2 pixels square
      // filled with one colour.
      for (int i = 0; i < 2; i++)
      {
        this.bodyImages[i] = Image.createImage(3 - i, 3 - i);
        this.spriteGraphics[i] = this.bodyImages[i].getGraphics();
        drawRectOrFill(this.spriteGraphics[i], 3158064, 1, 0, 0, 3 - i, 3 - i);
      }
      
      for (int i = 0; i < 4; i++)
      {
        // Face sprites i = 0 to 3 are 2 + i pixels square on a transparent image. Size 2 is solid;
        // larger ones leave the four corner pixels clear, so i = 2 draws a 4 by 4 square without
        // corners.
        this.faceImages[i] = DirectUtils.createImage(2 + i, 2 + i, 0);
        this.spriteGraphics2[i] = faceImages[i].getGraphics();
        this.spriteGraphics2[i].setColor(16777215);
        if (i == 0) this.spriteGraphics2[i].fillRect(0, 0, 2 + i, 2 + i);
        else
        {
          this.spriteGraphics2[i].fillRect(1, 0, i, 1);
          this.spriteGraphics2[i].fillRect(0, 1, 2 + i, i);
          this.spriteGraphics2[i].fillRect(1, 1 + i, i, 1);
        }
      }
      
      // Withdraws every offered command before the boot screen.
      releaseAllCommands();
      
      this.screenState = 0;
      this.subState = 0;
      this.menuState = 0;


        // Clears all eleven slot flags directly, dropping any press recorded since the last frame.
        for (int i = 0; i < 11; i++)
        {
            this.keyHeld[i] = false;
            this.keyPressed[i] = false;
        }
        this.needsRepaint = true;
        this.active = true;

    }

    /**
     * Allocates the object tables for loadLevel (four layers of 40 objects), the scorecard table
     * and the swing bar geometry. It runs during loading, before any hole is built.
     */
    private void initTables()
    {
      this.messageTimer = 0;
      
      this.bonusCount = 0;
      this.bulletY = 0;
      
      this.levelLayers = new short[4][];
      this.collisionLayers = new short[4][];
      
      for (int i = 0; i < 4; i++)
      {
        this.levelLayers[i] = new short[40];
        this.collisionLayers[i] = new short[40];
      }
      
      this.hudTable = new int[18 * 18];
      
      // The usable bar runs from 24 to 102; barStart may not go below 18 and barEnd not above 110.
      this.barMax = 102-24;
      this.barTotal = 102;
      this.barMin = 18;
      this.barCapMax = 110;
    }

    private void playSound(int num)
    {
      // Sound plays only when the setting stored in byte 140 is on, soundSupported is true and the clip
      // is loaded.
      if (this.soundEnabled != 0)
      {
        if ((this.soundSupported) && (this.sounds[num] != null)) this.sounds[num].play(1);
      }
    }

    public final void handleKey(int code, int action, boolean pressed)
    {
      // The digit keys are matched before game actions, so these keys drive their own states even
      // on devices that also map them to directions.
      switch (code)
      {
        case -8: this.keyClear.setPressed(pressed); break;
        case KEY_NUM1: this.key1.setPressed(pressed); break;
        case KEY_NUM2: this.key2.setPressed(pressed); break;
        case KEY_NUM3: this.key3.setPressed(pressed); break;
        case KEY_NUM4: this.key4.setPressed(pressed); break;
        // Key '5' sets both key5 and keyFire, so it also acts as the FIRE action.
        case KEY_NUM5: this.key5.setPressed(pressed); this.keyFire.setPressed(pressed); break;
        case KEY_NUM6: this.key6.setPressed(pressed); break;
        case KEY_NUM8: this.key8.setPressed(pressed); break;
        default:
          switch (action)
          {
            case UP: this.keyUp.setPressed(pressed); break;
            case RIGHT: this.keyRight.setPressed(pressed); break;
            case DOWN: this.keyDown.setPressed(pressed); break;
            case LEFT: this.keyLeft.setPressed(pressed); break;
            case FIRE: this.keyFire.setPressed(pressed); break;
          }
      }
    }

    public final void keyReleased(int code)
    {
      // Releases are dropped once hidden is set, as are presses further down.
      if (this.hidden) return;
      handleKey(code, getGameAction(code), false);
    }

    public final void keyPressed(int code)
    {
      if (code == -10) return;

      // The language list is handled before the hidden check, so it still responds once hidden
      // is set.
      if (this.screenState == 100)
      {
        int i = 0;

        try {
          // getGameAction may throw for codes with no game action; such keys then only act through
          // the soft-key test below.
          i = getGameAction(code);
        } catch (Exception e) {
        }
        if (i == UP)
        {
          this.currentIndex -= 1;

          if (this.currentIndex < 0) this.currentIndex = (languageCodes.length - 1);
        }
        else if (i == DOWN)
        {
          this.currentIndex += 1;

          if (this.currentIndex >= languageCodes.length) this.currentIndex = 0;
        }
        else if ((code == -6) || (i == FIRE))
        {
          this.languageIndex = ((short)this.currentIndex);
          this.currentIndex = 0;
          this.languageChosen = true;
        }
        return;
      }

      if (this.hidden) return;

      // The left soft key fires activeCommand; with nothing offered commandAction gets null and
      // matches no command.
      if (code == -6)
      {
        commandAction(this.activeCommand, this);
        return;
      }
      if (code == -7)
      {
        commandAction(this.backCommand, this);
        return;
      }

      handleKey(code, getGameAction(code), true);
    }

    /**
     * Each try method consumes one pending press of its key and reports whether there was one.
     */
    private boolean tryUp() {if (this.keyUp.count > 0) {this.keyUp.tick(); return true;} else return false;}
    private boolean tryDown() {if (this.keyDown.count > 0) {this.keyDown.tick(); return true;} else return false;}
    private boolean tryLeft() {if (this.keyLeft.count > 0) {this.keyLeft.tick(); return true;} else return false;}
    private boolean tryRight() {if (this.keyRight.count > 0) {this.keyRight.tick(); return true;} else return false;}
    /**
     * key5 is ticked too because key '5' sets key5 and keyFire together.
     */
    private boolean tryFire() {if (this.keyFire.count > 0) {this.keyFire.tick(); this.key5.tick(); return true;} else return false;}
    private boolean tryKey1() {if (this.key1.count > 0) {this.key1.tick(); return true;} else return false;}
    private boolean tryKey2() {if (this.key2.count > 0) {this.key2.tick(); return true;} else return false;}
    private boolean tryKey4() {if (this.key4.count > 0) {this.key4.tick(); return true;} else return false;}
    private boolean tryKey6() {if (this.key6.count > 0) {this.key6.tick(); return true;} else return false;}
    private boolean tryKey8() {if (this.key8.count > 0) {this.key8.tick(); return true;} else return false;}
    private boolean tryKey3() {if (this.key3.count > 0) {this.key3.tick(); return true;} else return false;}

    /**
     * Covers all 13 states, including keyClear, which no try method reads.
     */
    private void tickAllActions()
    {
      this.keyUp.tick();
      this.keyDown.tick();
      this.keyLeft.tick();
      this.keyRight.tick();
      this.keyFire.tick();
      this.key1.tick();
      this.key2.tick();
      this.key3.tick();
      this.key4.tick();
      this.key5.tick();
      this.key6.tick();
      this.key8.tick();
      this.keyClear.tick();
    }

    /**
     * Runs at the start of each frame of updateState, nextStep and showDialog, before the try
     * methods read the counts.
     */
    private void clearAllActions()
    {
      this.keyUp.clear();
      this.keyDown.clear();
      this.keyLeft.clear();
      this.keyRight.clear();
      this.keyFire.clear();
      this.key1.clear();
      this.key2.clear();
      this.key3.clear();
      this.key4.clear();
      this.key5.clear();
      this.key6.clear();
      this.key8.clear();
      this.keyClear.clear();
    }

    public final void suspend()
    {
      // Only sets suspended; wakeGame and resetGame read and clear it.
      this.suspended = true;
    }

    public final void hideNotify()
    {
      // Leaving the screen in state 6 ends key handling and flags suspended, except while menuState
      // is 5.
      if ((this.screenState == 6) && (this.menuState != 5))
      {
        this.hidden = true;
        this.suspended = true;
        pushState();
      }
    }

    /**
     * Back on screen: forces a redraw, clears hidden and suspended so keys and updates resume,
     * sets animTick so a scorecard repaints, and wakes the game thread parked in updateState.
     */
    public final void showNotify()
    {
        needsRepaint = true;
        hidden = false;
        suspended = false;
        active = true;
        animTick = 1;
        tickAllActions();
        synchronized(lock)
        {
            lock.notifyAll();
        }
    }

    private void notifyFrame()
    {
        synchronized(lock)
        {
            lock.notifyAll();
        }
    }

    // Integer.MAX_VALUE waits until notified
    private void waitFrame(int ms)
    {
        // A non-positive budget means the frame already overran, so it returns without waiting.
        if(ms <= 0)
            return;
        try
        {
            synchronized(lock)
            {
                if(ms == 0x7fffffff)
                    lock.wait();
                else
                    lock.wait(ms);
            }
        }
        catch(InterruptedException e) { }
    }

    /**
     * Game thread body: shows the canvas, resets, then loops frames for ever. Each frame runs
     * updateState, paints synchronously and waits out the rest of frameDelay.
     */
    public final void run()
    {
        Thread.yield();
        display.setCurrent(this);
        resetGame();
        while (true) {
            try {
                while (true) {
                    // languageChosen is set on the key thread; the screen change happens here on
                    // the game thread, and writeSaveHeader stores the new language in byte 142.
                    if (this.languageChosen) {
                        this.screenState = 3;
                        this.subState = 0;
                        this.writeSaveHeader();
                        this.languageChosen = false;
                    }

                    // Before the first reset completes, frames only repaint and block until
                    // notified.
                    if (this.firstRun) {
                        this.needsRepaint = true;
                        this.repaint();
                        this.serviceRepaints();
                        this.waitFrame(Integer.MAX_VALUE);
                        ++this.frameCount;
                    }

                    else {
                        this.startTime = System.currentTimeMillis();
                        this.updateState();
                        this.repaint();
                        this.serviceRepaints();
                        // Example: frameDelay 60 and a 25 ms update wait 35 ms; an update over 60
                        // ms gives a non-positive wait and the next frame starts at once.
                        this.waitFrame((int)(this.frameDelay - (System.currentTimeMillis() - this.startTime)));
                        ++this.frameCount;
                        ++this.coins;
                    }
                }
            }
            catch (Throwable t) {
                System.out.println("run exception");
                t.printStackTrace();
            }
        }
    }

    /**
     * Screen 0 paints nothing; everything else is drawn by drawScreen within a fixed 128 by 128
     * clip.
     */
    public final void paint(Graphics graphics)
    {
        if(screenState == 0)
            return;
        graphics.setClip(0, 0, 128, 128);
        drawScreen(graphics);
        if(needsRepaint)
        {
            needsRepaint = false;
        }
    }

    /**
     * Anchor 20 is TOP | LEFT.
     */
    private void drawColoredText(Graphics graphics, String s, int x, int y, int color)
    {
        graphics.setColor(color);
        drawText(graphics, s, x, y, 20);
    }

    /**
     * Builds the hole tables and then fills the strip buffer from them; setupView draws from
     * lineData, so the order matters.
     */
    private void selectScreen(int level)
    {
        loadLevel(level);
        setupView(0);
    }

    /**
     * Stacks 33 strips of 4 rows from ring position stripIndex. When animFrame2 is not a multiple
     * of 4 the stack starts 2 pixels higher, which shows scrolling by half a strip.
     */
    private void drawTileRow(Graphics graphics)
    {
        int x = 0;
        active = false;
        // stripIndex must be below stripCount, and bannerImages must hold at least stripCount images.
        int tile = stripIndex;
        int y = 0;
        if((animFrame2 & 3) != 0)
            y = -2;
        for(int k = 0; k < 33; k++)
        {
            graphics.drawImage(bannerImages[tile], x, y, 20);
            y += 4;
            tile++;
            if(tile >= stripCount)
                tile = 0;
        }

        active = true;
    }

    /**
     * Withdraws every marked slot through clearCommand, then forgets both soft-key slots.
     */
    private void releaseAllCommands()
    {
        for(int i = 0; i < 11; i++)
            if(keyHeld[i])
                clearCommand(i);

        activeBackSlot = -1;
        activeSlot = -1;
    }

    /**
     * Translates a fired command back to its slot by identity and sets keyPressed for it; the
     * mapping mirrors getCommandForSlot. Unknown or null commands change nothing.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if(command == cmdCancel)
            keyPressed[6] = true;
        else
        if(command == cmdFire)
            keyPressed[3] = true;
        else
        if(command == cmdLeft)
            keyPressed[2] = true;
        else
        if(command == cmdHelp)
            keyPressed[0] = true;
        else
        if(command == cmdExit)
            keyPressed[1] = true;
        else
        if(command == cmdDown)
            keyPressed[5] = true;
        else
        if(command == backCommand2)
            keyPressed[7] = true;
        else
        if(command == cmdExit2)
            keyPressed[9] = true;
        else
        if(command == cancelCommand)
            keyPressed[10] = true;
        else
        if(command == cmdPause)
            keyPressed[8] = true;
        else
        if(command == cmdSound)
            keyPressed[4] = true;
    }

    /**
     * Slot to command, the inverse of commandAction; slots outside 0 to 10 also get cmdSound.
     */
    private Command getCommandForSlot(int slot)
    {
        Object obj = cmdSound;
        switch(slot)
        {
        case 0:
            obj = cmdHelp;
            break;

        case 4:
            obj = cmdSound;
            break;

        case 5:
            obj = cmdDown;
            break;

        case 1:
            obj = cmdExit;
            break;

        case 6:
            obj = cmdCancel;
            break;

        case 2:
            obj = cmdLeft;
            break;

        case 3:
            obj = cmdFire;
            break;

        case 7:
            obj = backCommand2;
            break;

        case 8:
            obj = cmdPause;
            break;

        case 9:
            obj = cmdExit2;
            break;

        case 10:
            obj = cancelCommand;
            break;
        }
        return ((Command) (obj));
    }

    /**
     * Withdraws a slot: its flags are cleared and the soft key holding its command is emptied. A
     * negative slot is ignored, so saved -1 slots pass through harmlessly.
     */
    private void clearCommand(int slot)
    {
        if(slot < 0)
            return;
        keyPressed[slot] = false;
        keyHeld[slot] = false;
        Command command = getCommandForSlot(slot);
        if(activeCommand == command)
        {
            activeCommand = null;
            activeSlot = -1;
        }
        else
        if(backCommand == command)
        {
            backCommand = null;
            activeBackSlot = -1;
        }
    }

    /**
     * Offers a slot's command on the soft key its type selects and clears any stale press.
     * Offering another slot of the same type puts that one on the key instead.
     */
    private void selectCommand(int slot)
    {
        if(slot < 0)
            return;
        Command command = getCommandForSlot(slot);
        if(command == null)
            return;
        keyPressed[slot] = false;
        keyHeld[slot] = true;
        if(command.getCommandType() == Command.OK)
        {
            backCommand = command;
            activeBackSlot = slot;
            return;
        } else
        {
            activeCommand = command;
            activeSlot = slot;
            return;
        }
    }

    /**
     * Builds "/art/" + name + suffix by type: 3 gives ".bin", 5 appends courseIndex and ".bin", 0
     * and 2 give ".png", 6 gives ".txt".
     */
    private String buildArtPath(String s, short type)
    {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.setLength(0);
        stringbuffer.append("/art/");
        stringbuffer.append(s);
        switch(type)
        {
        case 3:
            stringbuffer.append(".bin");
            break;
        case 5:
            stringbuffer.append(String.valueOf(courseIndex));
            stringbuffer.append(".bin");
            break;
        case 0:
            stringbuffer.append(".png");
            break;
        case 2:
            stringbuffer.append(".png");
            break;
        case 6:
            stringbuffer.append(".txt");
            break;
        case 1:
            // Type 1 numbers files as courseIndex * 18 + holeIndex + 1. For example, "lv" with
            // course 1 and hole index 2 gives "/art/lv21.bin". Types not listed get no extension.
            stringbuffer.append(String.valueOf(courseIndex * 18 + (holeIndex + 1)));
            stringbuffer.append(".bin");
            break;
        default:
            break;
        }

        s = stringbuffer.toString();
        return s;
    }

    /**
     * type 1 fills the rectangle, any other value outlines it; an outline covers w + 1 by h + 1
     * pixels.
     */
    private void drawRectOrFill(Graphics graphics, int color, int type, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        if(type == 1)
            graphics.fillRect(x, y, w, h);
        else
            graphics.drawRect(x, y, w, h);
    }

    // lines ends at the first null entry
    private void drawMenu(Graphics graphics, String lines[], int selected, boolean fullScreen)
    {
        int rowHeight = lineHeight;
        int k = 0;
        int x = 0;
        int lineCount = 0;
        int top = 0;
        for(k = 0; lines[k] != null; k++)
            lineCount++;

        // Each row gets 2 pixels of spacing, and the count is raised by one and to at least 2 for
        // the box. Example: lineHeight 13 and three lines give rowHeight 15, four rows and top
        // (128 - 60) / 2 + 14 = 48.
        rowHeight += 2;
        if(++lineCount < 2)
            lineCount = 2;
        // A boxed menu sits at x 22 with a white title strip and artImages[3] at its right; a
        // full-screen one is a black page from the top. Text is centred at x 64.
        if(!fullScreen)
        {
            x = 22;
            top = (0 + (128 - rowHeight * lineCount) / 2) - 8 + 10 + 4 + 4 + 4;
        } else
        {
            x = 4;
            top = 0;
        }
        if(!fullScreen)
            drawRectOrFill(graphics, 0, 1, x - 3 - 1, (top - 9) + 1, 89, lineCount * rowHeight + 7);
        else
            drawRectOrFill(graphics, 0, 1, x - 3 - 1, top, 128, 128);
        graphics.setColor(0xffffff);
        for(int i = 0; lines[i] != null; i++)
            drawText(graphics, lines[i], 64, (top + i * lineHeight) - 3 + 14, 17);

        if(!fullScreen)
        {
            drawRectOrFill(graphics, 0xffffff, 1, (x - 1) - 2, top - 7, 87, 14);
            graphics.drawImage(artImages[3], (x + 84) - 4, top - 7, 24);
        }
    }

    public final void drawArrow(int direction, int step, Graphics graphics, int x, int y)
    {
        // per direction: offset x, offset y, shaft dx, shaft dy, step dx, step dy
        int table[] = {
            8, 10, 0, 4, 0, -4, 2, 14, 4, -4, 
            4, -4, 2, 8, 4, 0, 4, 0, 2, 2, 
            4, 4, 4, 4, 8, 2, 0, 4, 0, 4, 
            10, 6, 4, -4, -4, 4, 10, 8, 4, 0, 
            -4, 0, 10, 10, 4, 4, -4, -4
        };
        int points[] = new int[8];
        int headY2 = 0;
        int headX2 = 0;
        int headY1 = 0;
        int headX1 = 0;
        // Eight directions of six entries each. step (0 to 2, windPhase) slides the arrow along
        // its step vector so it seems to move. Example direction 0: the shaft runs 4 pixels down
        // from (x + 8, y + 10 - 4 * step) and the head pixels sit beside its top end, so it points
        // up.
        int index = direction * 6;
        int offsetX = table[index++];
        int offsetY = table[index++];
        int shaftX = table[index++];
        int shaftY = table[index++];
        int stepX = table[index++];
        int stepY = table[index];
        int baseX = offsetX + x;
        int baseY = offsetY + y;
        int startX = baseX + step * stepX;
        int startY = baseY + step * stepY;
        int endX = startX + shaftX;
        int endY = startY + shaftY;
        switch(direction)
        {
        case 0:
            headX1 = startX - 1;
            headX2 = startX + 1;
            headY1 = headY2 = startY + 1;
            break;

        case 1:
        case 3:
            headX1 = endX - 1;
            headY1 = endY;
            headX2 = endX;
            headY2 = endY - 1;
            break;

        case 2:
            headY1 = startY - 1;
            headY2 = startY + 1;
            headX1 = headX2 = endX - 1;
            break;

        case 4:
            headX1 = startX - 1;
            headX2 = startX + 1;
            headY1 = headY2 = endY - 1;
            break;

        case 5:
        case 7:
            headX1 = startX + 1;
            headY1 = startY;
            headX2 = startX;
            headY2 = startY + 1;
            break;

        case 6:
            headY1 = startY - 1;
            headY2 = startY + 1;
            headX1 = headX2 = startX + 1;
            break;

        default:
            break;
        }
        points[0] = startX;
        points[1] = startY;
        points[2] = endX;
        points[3] = endY;
        points[4] = headX1;
        points[5] = headY1;
        points[6] = headX2;
        points[7] = headY2;
        graphics.drawLine(points[0], points[1], points[2], points[3]);
        // Horizontal arrows are thickened downward, the others to the right; each direction
        // adjusts its head stroke.
        if(direction == 2 || direction == 6)
        {
            graphics.drawLine(points[0], points[1] + 1, points[2], points[3] + 1);
            graphics.drawLine(points[4], points[5], points[6], points[7] + 1);
            return;
        }
        graphics.drawLine(points[0] + 1, points[1], points[2] + 1, points[3]);
        if(direction == 5)
        {
            graphics.drawLine(points[4] + 1, points[5], points[6], points[7] - 2);
            return;
        }
        if(direction == 7)
        {
            graphics.drawLine(points[4], points[5], points[6], points[7] + 1);
            return;
        }
        if(direction == 1)
            graphics.drawLine(points[4], points[5], points[6] + 1, points[7] + 2);
        else
            graphics.drawLine(points[4], points[5], points[6] + 1, points[7]);
    }

  public final void drawScreen(Graphics g) {
    g.setClip(0, 0, 128, 128);
    // A first call with messageTimer 1 draws the label 6 page over the background.
    if (messageTimer == 1) {
      paintFrame(g);
      int line = 0;
      StringBuffer text = new StringBuffer("A");
      text.setLength(0);
      text.append(getLabel(6));
      this.labels2[line++] = text.toString();
      this.labels2[line] = null;
      drawMenu(g, this.labels2, 1, true);
    }

    // While the timer runs only it advances; it counts to 50 and then clears.
    if (messageTimer > 0) {
      ++messageTimer;
      if (messageTimer > 50) {
        messageTimer = 0;
      }

    } else {
      switch (screenState) {
      case 1:
        switch (subState) {
        // Two splash images, one per subState, centred on white.
        case 0:
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(tileImages[0], 64, 64, 3);
          break;
        case 1:
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(tileImages[1], 64, 64, 3);
          break;
        default:
          break;
        }
        break;
      case 2:
        // Loading page with progress bar, drawn only while tileImages[2] is still loaded.
        if (tileImages[2] != null) {
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(tileImages[2], 64, 64, 3);
          drawRectOrFill(g, 0, 1, 28, 118, 72, 5);
          // loadingProgress is a percentage: 0..100 fills 0..72 px, so 50 gives 36 px.
          drawRectOrFill(g, 16711680, 1, 28, 118, loadingProgress * 72 / 100, 5);
        }
        break;
      case 3:
      case 5:
      case 8: {
        drawRectOrFill(g, 8705344, 1, 0, 0, 128, 128);
        if (artImages[5] != null)
          g.drawImage(artImages[5], 0, 0, 20);
        int entry = 0;
        // The current level's list has menuSizes[currentLevel] rows, and its glyphMap entries
        // start at menuStarts[currentLevel].
        int lastEntry = menuSizes[currentLevel] - 1;
        // The rows are centred vertically and shifted 13 px down. With maxSelection 5 and a row
        // height (menuRowHeight) of 16, the first row is at 13 + (128 - 80) / 2 = 37 and the clip
        // spans y 21 to 101.
        int firstRowY = 13 + (128 - maxSelection * menuRowHeight) / 2;
        int clipTop = firstRowY - menuRowHeight;
        int clipHeight = maxSelection * menuRowHeight;
        // First visible row, wrapped so the selection sits in the middle. Example: 8 entries,
        // selection 0 and halfSpan 2 show rows 6, 7, 0, 1, 2.
        int row = currentIndex - halfSpan;
        if (row < 0)
          row += lastEntry + 1;

        // animLoops shifts every row during a slide of up to ±menuRowHeight.
        int rowY = firstRowY + animLoops;

        for (int i = 0;
             i < maxSelection;
             ++i) {
          g.setColor(16777215);
          if (row > lastEntry) {
            row = 0;
          }

          g.setClip(0, clipTop, 128, clipHeight);
          int margin = 10;
          if (currentLevel == 7)
            margin = 0;
          // The bar is drawn twice, a left copy anchored BOTTOM | LEFT (36) and a right copy
          // anchored BOTTOM | RIGHT (40) clipped to the right half, so an 85-wide bar spans 128 -
          // 2 * margin. The selected row uses the lit bar and yellow text only when no slide is
          // running.
          if (row == currentIndex && animLoops == 0) {
            g.drawImage(barImageLit, margin, rowY, 36);
            g.setClip(64, clipTop, 64, clipHeight);
            g.drawImage(barImageLit, 128 - margin, rowY, 40);
            g.setClip(0, 0, 128, 128);
            g.setClip(0, clipTop, 128, clipHeight);
            g.setColor(16776960);
          } else {
            g.drawImage(barImage, margin, rowY, 36);
            g.setClip(64, clipTop, 64, clipHeight);
            g.drawImage(barImage, 128 - margin, rowY, 40);
            g.setClip(0, 0, 128, 128);
            g.setClip(0, clipTop, 128, clipHeight);
          }

          entry = row +
                  menuStarts[currentLevel];
          StringBuffer text = new StringBuffer(getLabel(glyphMap[entry]));
          // Entries 14, 22 and 15 get an on/off suffix (label 7 or 8). They are greyed when
          // soundSupported or vibraSupported is false, and entry 3 is greyed while hasSavedRound is 0.
          if (entry == 14 ||
              entry == 22) {
            if (soundEnabled > 0)
              text.append(getLabel(7));else
              text.append(getLabel(8));
            if (!soundSupported)
              g.setColor(12632256);
          }

          if (entry == 15) {
            if (vibraEnabled > 0)
              text.append(getLabel(7));else
              text.append(getLabel(8));
            if (!vibraSupported)
              g.setColor(12632256);
          }

          if (entry == 3)
            if (hasSavedRound == 0)
              g.setColor(12632256);
          // Anchor 65 is BOTTOM | HCENTER.
          drawText(g, text.toString(), 64, rowY - 4, 65);
          g.setColor(16777215);
          rowY += menuRowHeight;
          ++row;
        }

        g.setColor(16777215);
        g.setClip(0, 0, 128, 128);
        break;
      }
      case 4: {
        // Golfer card for currentPlayer: the golfer's label, the first frame of ganimFrame inside
        // artImages[2], and the four stat bars.
        paintFrame(g);
        drawRectOrFill(g, 9079434, 1, 0, 12, 128, 102);
        drawRectOrFill(g, 3293995, 1, 1, 14, 126, 98);
        g.setColor(16777215);
        int player = 0;
        player = golfers[currentPlayer];
        drawText(g, getLabel(2 + player), 64, 28, 65);
        if (ganimFrame != null) {
          g.drawImage(artImages[2], 70, 50, 20);
          g.setClip(84, 52, 10, 37);
          g.drawImage(ganimFrame, 84, 52, 20);
          g.setClip(0, 0, 128, 128);
        }

        for (int stat = 0;
             stat < 4;
             ++stat) {
          g.setColor(16777215);
          drawText(g, getLabel(63 + stat), 12, 42 + 18 * stat, 68);
          g.fillRect(12, 42 + 18 * stat + 4, 44, 6);
          // golferStats holds four stats per golfer at 10 px per point. A value of 4 fills 40 of
          // the 42 px inside the 44-px track.
          drawRectOrFill(g, 16711680, 1, 14, 42 + 18 * stat + 4 + 1, 10 * golferStats[player * 4 + stat], 4);
        }

        g.setColor(16776960);
        int width = 0;

        // Arrow heads on both sides of the title
        for (int line = 0;
             line < 7;
             ++line) {
          g.drawLine(20 - width, 21 + line, 20, 21 + line);
          g.drawLine(108, 21 + line, 108 + width, 21 + line);
          if (line < 3)
            ++width;else
            --width;
        }
        break;
      }
      case 6: {
        if (!active) {
          break;
        }

        // menuState 5 shows the scorecard in subState 1 and the final page in subState 2.
        if (menuState == 5) {
          if (subState == 2) {
            if (animTick == 0) {
              break;
            }

            animTick = 0;
            paintFrame(g);
            // scoreDiff is positive when strokeTotal1 exceeds parTotal1. For example, 72 against 70
            // prints "+2".
            int scoreDiff = strokeTotal1 - parTotal1;
            StringBuffer text = new StringBuffer("A");
            g.setColor(16777215);
            drawText(g, getLabel(15), 29, 9, 65);
            int line = 0;
            text.setLength(0);
            text.append(getLabel(16));
            this.labels2[line++] = text.toString();
            // Matchplay: the leader's name and "+margin", or label 69 when level.
            if (isMatchplay == 1) {
              text.setLength(0);
              int winner;
              if (holesWon[0] > holesWon[1]) {
                winner = 0;
                text.append(getLabel(2 + golfers[winner]));
              } else if (holesWon[1] > holesWon[0]) {
                winner = 1;
                text.append(getLabel(2 + golfers[winner]));
              } else {
                winner = 2;
                text.append(getLabel(69));
              }

              this.labels2[line++] = text.toString();
              text.setLength(0);
              if (winner != 2)
                text.append("+");
              if (winner == 0)
                text.append(String.valueOf(holesWon[0] - holesWon[1]));else if (winner == 1) {
                text.append(String.valueOf(holesWon[1] - holesWon[0]));
              }

              if (winner != 2)
                this.labels2[line++] = text.toString();
              this.labels2[line] = null;
            } else if (playerCount > 1) {
              int first = 0;
              int second = 1;
              int firstDiff = scoreDiff;
              int secondDiff = strokeTotal2 - parTotal2;
              // Player 1 is listed first when strokeTotal2 is below strokeTotal1. The loop then prints
              // the first entry, copies the second into it, and prints again.
              if (strokeTotal2 < strokeTotal1) {
                first = 1;
                second = 0;
                firstDiff = strokeTotal2 - parTotal2;
                secondDiff = scoreDiff;
              }

              // Both players' results replace the whole list
              line = 0;
              for (int i = 0;
                   i < 2;
                   i++) {
                text.setLength(0);
                text.append(getLabel(2 + golfers[first]));
                this.labels2[line++] = text.toString();
                text.setLength(0);
                text.append(getLabel(13));
                text.append(":  ");
                if (firstDiff == 0) {
                  text.append(getLabel(17));
                } else {
                  if (firstDiff > 0)
                    text.append("+");
                  text.append(String.valueOf(firstDiff));
                }

                this.labels2[line++] = text.toString();
                first = second;
                firstDiff = secondDiff;
              }

              this.labels2[line] = null;
            } else {
              text.setLength(0);
              if (scoreDiff == 0) {
                text.append(getLabel(17));
              } else {
                if (scoreDiff > 0)
                  text.append("+");
                text.append(String.valueOf(scoreDiff));
              }

              this.labels2[1] = text.toString();
              text.setLength(0);
              text.append(getLabel(11));
              text.append(":  ");
              text.append(String.valueOf(parTotal1));
              this.labels2[2] = text.toString();
              text.setLength(0);
              text.append(getLabel(13));
              text.append(":  ");
              text.append(String.valueOf(strokeTotal1));
              this.labels2[3] = text.toString();
              this.labels2[4] = null;
            }

            drawMenu(g, this.labels2, 1, true);
            return;
          } else {
            int color = 16777215;
            StringBuffer text = new StringBuffer("A");
            if (animTick == 0) {
              break;
            }

            if (subState != 1) {
              break;
            }

            animTick = 0;
            paintFrame(g);
            // Scorecard grid: four row lines and three column lines for three holes.
            drawRectOrFill(g, 0, 1, 6, 24, 116, 86);
            drawRectOrFill(g, 0, 1, 8, 26, 108, 78);
            g.setColor(16777215);

            for (int i = 0;
                 i < 4;
                 ++i)
            {
              int lineY = 44 + i * 16;
              g.drawLine(8, lineY, 120, lineY);
            }

            for (int i = 0;
                 i < 3;
                 ++i)
            {
              int lineX = 42 + i * 26;
              g.drawLine(lineX, 27, lineX, 92);
            }

            if (scrollOffset != 0) {
              g.setClip(4, 14, 5, 9);
              g.drawImage(artImages[12], -12, 14, 20);
              g.setClip(0, 0, 128, 128);
            }

            // The view shows its last three columns when scrollOffset equals holeCount - 3, and
            // the right arrow is hidden only at exactly that value.
            if (scrollOffset != holeCount - 3) {
              g.setClip(120, 14, 5, 9);
              g.drawImage(artImages[12], 96, 14, 20);
              g.setClip(0, 0, 128, 128);
            }

            if (isMatchplay == 1) {
              drawColoredText(g, getLabel(10), 10, 32, color);
              drawColoredText(g, getLabel(22), 10, 48, color);
              drawColoredText(g, getLabel(23), 10, 64, color);
              // Matchplay rows per column: hole number, then each side's lead. Equal leads show
              // "E" on played holes and a plain 0 on unplayed ones, whose fourth cell still holds
              // 500.
              int cell = 4 * scrollOffset;
              int columnX = 55;
              int column = scrollOffset;

              for (;
                   column < scrollOffset + 3 &&
                   column < 18;
                   column++)
              {
                text.setLength(0);
                text.append(String.valueOf(hudTable[cell]));
                int textX = columnX - measureString(text.toString()) / 2;
                drawColoredText(g, text.toString(), textX, 32, color);
                text.setLength(0);
                if (hudTable[cell + 1] == hudTable[cell + 2]) {
                  if (hudTable[cell + 3] == 500)
                    text.append(String.valueOf(hudTable[cell + 1]));else
                    text.append("E");
                  textX = columnX - measureString(text.toString()) / 2;
                  drawColoredText(g, text.toString(), textX, 48, color);
                  drawColoredText(g, text.toString(), textX, 64, color);
                } else {
                  if (hudTable[cell + 1] > 0)
                    text.append("+");
                  text.append(String.valueOf(hudTable[cell + 1]));
                  textX = columnX - measureString(text.toString()) / 2;
                  drawColoredText(g, text.toString(), textX, 48, color);
                  text.setLength(0);
                  if (hudTable[cell + 2] > 0)
                    text.append("+");
                  text.append(String.valueOf(hudTable[cell + 2]));
                  textX = columnX - measureString(text.toString()) / 2;
                  drawColoredText(g, text.toString(), textX, 64, color);
                }

                cell += 4;
                columnX += 26;
              }

              break;
            }

            drawColoredText(g, getLabel(10), 10, 32, color);
            drawColoredText(g, getLabel(11), 10, 48, color);
            drawColoredText(g, getLabel(12), 10, 64, color);
            drawColoredText(g, getLabel(13), 10, 80, color);
            if (playerCount > 1)
              drawText(g, getLabel(2 + golfers[scorecardPlayer]), 64, 104, 65);
            // Stroke rows per column: hole, par, strokes and the running difference; 500 leaves
            // the last row blank.
            int cell = 4 * scrollOffset;
            // The second player's table starts 18 columns later
            if (scorecardPlayer > 0)
              cell += 72;
            int columnX = 55;

            for (int column = scrollOffset;
                 column < scrollOffset + 3 &&
                 column < 18;
                 column++)
            {
              int rowY = 32;
              for (int i = 0; i < 3; i++) {
                text.setLength(0);
                text.append(String.valueOf(hudTable[cell++]));
                int textX = columnX - measureString(text.toString()) / 2;
                drawColoredText(g, text.toString(), textX, rowY, color);
                rowY += 16;
              }

              text.setLength(0);
              int result = hudTable[cell++];
              if (result != 500) {
                if (result == 0)
                  text.append("E");else if (result > 0)
                  text.append("+");

                if (result != 0)
                  text.append(String.valueOf(result));

                int textX = columnX - measureString(text.toString()) / 2;
                drawColoredText(g, text.toString(), textX, rowY, color);
              }

              columnX += 26;
            }

            break;
          }
        }

        if (animFrame3 > 0) {
          return;
        }

        if (menuState != 3 || subState < 2) {
          drawTileRow(g);
          if (markerTimer >= 0) {
            paintGanim(g);
          }

          if (shotInProgress) {
            g.translate(0, 0);
            if (terrainLevel < puttingLevel) {
              for (int i = 0;
                   i < playerCount;
                   i++) {
                // The other player's body is hidden while its ballState is 6 or 7, and its face is
                // hidden only at 6. Bodies appear only before puttingLevel, and each body frame
                // (heightFrame / 2) spans two face frames.
                if (i != 1 - currentPlayer ||
                    ballState[1 - currentPlayer] != 7 &&
                    ballState[1 - currentPlayer] != 6) {
                  g.drawImage(bodyImages[heightFrame[i] / 2], prevBallX[i],
                              prevBallY[i] - baseOffset, 3);
                }
              }
            }

            for (int i = 0;
                 i < playerCount;
                 i++) {
              if (i != 1 - currentPlayer || ballState[1 - currentPlayer] != 6) {
                g.drawImage(faceImages[heightFrame[i]], ballX[i],
                            ballY[i] - baseOffset, 3);
              }
            }

            g.translate(0, 0);
          }
        }

        if (holed && fireCount != 0) {
          g.translate(0, 0);
          int cx = this.cursorX;
          int cy = cursorY - baseOffset;
          if (blinkFrame > 5) {
            blinkFrame = 0;
          }

          // Four bracket pieces around the cursor, pulsing with the frame counter
          int topY = cy - 6;
          int bottomY = cy + 1;
          int rightX = cx + 1;
          int leftX = cx - 6;
          int topX = cx - 4;
          int bottomX = cx - 4;
          int rightY = cy - 4;
          int leftY = cy - 4;
          switch (blinkFrame & 6) {
          case 0:
            topY = cy - 8;
            bottomY = cy + 3;
            rightX = cx + 3;
            leftX = cx - 8;
            break;
          case 2:
            topY = cy - 7;
            bottomY = cy + 2;
            rightX = cx + 2;
            leftX = cx - 7;
            break;
          default:
            break;
          }

          g.setClip(topX, topY, 9, 5);
          g.drawImage(artImages[12], topX, topY, 20);
          g.setClip(0, 0, 128, 128);
          g.setClip(bottomX, bottomY, 9, 5);
          g.drawImage(artImages[12], bottomX, bottomY - 6, 20);
          g.setClip(0, 0, 128, 128);
          g.setClip(rightX, rightY, 5, 9);
          g.drawImage(artImages[12], rightX - 16, rightY, 20);
          g.setClip(0, 0, 128, 128);
          g.setClip(leftX, leftY, 5, 9);
          g.drawImage(artImages[12], leftX - 24, leftY, 20);
          g.setClip(0, 0, 128, 128);
          blinkFrame++;
          if (terrainLevel < puttingLevel) {
            drawNumber(g, powerPercent, 8, this.cursorX - 8, cursorY - baseOffset + 10);
          }

          g.translate(0, 0);
        }

        switch (menuState) {
        case 1: {
          if (subState < 3) {
            break;
          }

          StringBuffer text = new StringBuffer("A");
          // Past puttingLevel, clubIndex is pinned to 13. Dropping back below resets it to 0 only if it
          // is still 13, and terrainLevel equal to puttingLevel changes nothing.
          if (terrainLevel > puttingLevel) {
            clubIndex = 13;
          } else if (terrainLevel < puttingLevel && clubIndex == 13) {
            clubIndex = 0;
          }

          // Because clubIndex can be 13, clubDistances needs at least 14 entries.
          clubRange = clubDistances[clubIndex];
          if (fireCount == 0) {
            int line = 0;
            if (terrainLevel < puttingLevel) {
              int iconOffset = 0;
              // ballState picks a 24-px cell of the artImages[0] strip. Any state other than 1, 2
              // or 4 shows the cell at offset 0, the same as 7.
              switch (ballState[currentPlayer]) {
              case 1:
                iconOffset = -48;
                break;
              case 2:
                iconOffset = -24;
                break;
              case 4:
                iconOffset = -72;
                break;
              case 7:
                iconOffset = 0;
                break;
              default:
                break;
              }

              drawRectOrFill(g, 4605510, 1, 50, 0, 28, 28);
              drawRectOrFill(g, 12171705, 1, 51, 1, 26, 26);
              g.setClip(52, 2, 24, 24);
              g.drawImage(artImages[0], 52 + iconOffset, 2, 20);
              g.setClip(0, 0, 128, 128);
            }

            text.setLength(0);
            text.append(getLabel(10));
            text.append(" ");
            text.append(String.valueOf(holeIndex + 1));
            text.append("  ");
            text.append(getLabel(11));
            text.append(" ");
            text.append(String.valueOf(currentPar));
            this.labels2[line++] = text.toString();
            text.setLength(0);
            text.append(getLabel(14));
            text.append(" ");
            if (terrainLevel > puttingLevel) {
              text.append(String.valueOf(distanceSteps));
              text.append(getLabel(19));
            } else {
              text.append(String.valueOf(shotPower));
              text.append(" ");
              text.append(getLabel(20));
            }

            this.labels2[line++] = text.toString();
            text.setLength(0);
            text.append(getLabel(18));
            text.append(String.valueOf(strokes[currentPlayer] + 1));
            this.labels2[line++] = text.toString();
            if (playerCount > 1) {
              text.setLength(0);
              text.append(getLabel(2 + golfers[currentPlayer]));
              this.labels2[line++] = text.toString();
            }

            this.labels2[line] = null;
          }

          if (terrainLevel > puttingLevel && fireCount > 1 && shortPutt == 0 && cpuTurn == 0) {
            drawTiles(g);
          }

          if (terrainLevel < puttingLevel) {
            g.drawImage(iconRight, 128, 0, 24);
            if (clubIndex >= 2) {
              g.drawImage(iconSmall, 123, 5, 24);
            }

            drawNumber(g, gustLevel, 1, 0, 24);
            int style = 4;
            int value = 1001;
            // clubIndex of 0 or 1 gives style 2 or 3, 2..9 gives style 4 showing clubIndex itself, and 10
            // and up gives style clubIndex - 5 (13 gives 8). Every style except 4 is passed 1001.
            if (clubIndex < 2) {
              style = clubIndex + 2;
            }

            if (clubIndex >= 10) {
              style = clubIndex - 5;
            }

            if (style == 4) {
              value = clubIndex;
            }

            drawNumber(g, value, style, 114, 24);
            g.drawImage(iconLeft, 0, 0, 20);
            g.setColor(16777215);
            drawArrow(windDirection, windPhase, g, 3, 3);
            // windPhase advances once every 13 calls and cycles through 0..2.
            phase++;
            if (phase > 12) {
              phase = 0;
              windPhase++;
              if (windPhase > 2) {
                windPhase = 0;
              }
            }
          }

          if (fireCount == 0) {
            drawMenu(g, this.labels2, 1, true);
          }
          break;
        }
        case 3: {
          g.translate(0, 0);
          if (shortPutt == 0 && subState > 1) {
            int barY = 128 - (artImages[11].getHeight() << 2) + 8;
            if (cpuTurn == 0) {
              g.drawImage(artImages[11], 15, barY + 3, 20);
              drawRectOrFill(g, 0, 1, 15, barY, 97, 3);
              drawRectOrFill(g, 0, 1, 15, barY + 11, 97, 3);
              int marker = barStart;
              if (marker < barMin) {
                marker = barMin;
              }

              int fillWidth = barTotal - marker;
              int fillX = marker;
              int headWidth = 8;
              if (fillWidth < 8) {
                headWidth = fillWidth;
              }

              drawRectOrFill(g, 16711680, 1, fillX - 1, barY + 5, headWidth + 1, 4);
              int remaining = fillWidth - headWidth;
              int segmentX = fillX + headWidth;

              for (int i = 0;
                   i < 5;
                   ++i)
              {
                if (remaining > 0) {
                  int segment = 3;
                  if (remaining < 3) {
                    segment = remaining;
                  }

                  drawRectOrFill(g, barColors[15 + i], 1, segmentX, barY + 5, segment, 4);
                  remaining -= segment;
                  segmentX += segment;
                }
              }

              if (remaining > 0) {
                drawRectOrFill(g, 16249600, 1, segmentX, barY + 5, remaining, 4);
              }

              g.setColor(16777215);
              // From step 3 on, the marker follows the end position
              if (barStep > 2) {
                marker = barEnd;
                if (marker > barCapMax) {
                  marker = barCapMax;
                }
              }

              g.fillRect(marker - 1, barY + 2, 1, 1);
              g.fillRect(marker - 1, barY + 11, 1, 1);
              g.fillRect(marker - 2, barY + 1, 3, 1);
              g.fillRect(marker - 2, barY + 12, 3, 1);
              g.fillRect(marker - 3, barY, 5, 1);
              g.fillRect(marker - 3, barY + 13, 5, 1);
              // The line sits barPercent percent of barMax left of barTotal, so 50% of 80 is 40
              // px. Past puttingLevel it sits at the full length.
              int progress = barPercent * barMax / 100;
              if (terrainLevel > puttingLevel) {
                progress = barMax;
              }

              int progressX = barTotal - progress;
              g.setColor(16777215);
              g.drawLine(progressX, barY - 1, progressX, barY + 13);
            }

            if (canContinue) {
              int numberX = 14;
              if (clubRange < 100) {
                numberX = 18;
              }

              if (cpuTurn == 0) {
                drawNumber(g, clubRange, 9, numberX, barY - 12);
              }

              int[] frameOffsets = new int[]{
                6, 6, 12, 8, 5, 5, 6, 6
              };

              if (curPulse > 7) {
                curPulse = 7;
              }

              if (curPulse < 0) {
                curPulse = 0;
              }

              if (curPulse != lastDetailLevel) {
                int frameX = 20 * curPulse * 750 / 1000;
                lastDetailLevel = curPulse;
                g.translate(0, 0);
                g.drawImage(artImages[2], 42, 4, 20);
                g.setClip(61 - frameOffsets[curPulse] * 750 / 1000, 8, 16, 28);
                if (ganimFrame != null) {
                  g.drawImage(ganimFrame,
                              61 - frameX - frameOffsets[curPulse] * 750 / 1000, 8, 20);
                }

                g.translate(0, 0);
                g.setClip(0, 0, 128, 128);
              }
            }
          }

          g.translate(0, 0);
          break;
        }
        case 4:
          if (subState == 4 &&
              (ballState[currentPlayer] == 6 ||
               ballState[currentPlayer] != 3 ||
               strokes[currentPlayer] >= maxStrokes)) {
            StringBuffer text = new StringBuffer("A");
            int line = 0;
            if (ballState[currentPlayer] != 6 &&
                strokes[currentPlayer] < maxStrokes) {
              text.setLength(0);
              if (ballState[currentPlayer] == 3)
                text.append("");
              else if (ballState[currentPlayer] < 3)
                text.append(getLabel(30 + ballState[currentPlayer]));else
                text.append(getLabel(30 + ballState[currentPlayer] - 1));

              this.labels2[line++] = text.toString();
              if (bonusCount == 0) {
                text.setLength(0);
                text.append(getLabel(14));
                text.append(" ");
                text.append(String.valueOf(shotDistance));
                if (terrainLevel < puttingLevel)
                  text.append(getLabel(20));
                this.labels2[line++] = text.toString();
              }

            } else {
              if (strokes[currentPlayer] < maxStrokes) {
                text.setLength(0);
                text.append(getLabel(21));
                this.labels2[line++] = text.toString();
              }

              text.setLength(0);
              text.append("  ");
              text.append(getLabel(11));
              text.append("  ");
              text.append(String.valueOf(currentPar));
              this.labels2[line++] = text.toString();
              text.setLength(0);
              text.append(getLabel(12));
              text.append(":  ");
              text.append(String.valueOf(strokes[currentPlayer]));
              this.labels2[line++] = text.toString();
            }

            this.labels2[line] = null;
            drawMenu(g, this.labels2, 1, true);
          }
          break;
        default:
          break;
        }
        break;
      }
      case 7: {
        paintFrame(g);
        g.setColor(16777215);
        if (activeSlot != -1) {
          drawText(g, getLabel(70 + activeSlot), 3, 126, 36);
        }

        if (activeBackSlot != -1) {
          drawText(g, getLabel(70 + activeBackSlot), 125, 126, 40);
        }

        int lineY = 16;
        // The box starts at y 14 and is pageHeight + 2 high, so text may occupy y 16 to 16 +
        // pageHeight.
        drawRectOrFill(g, 0, 1, 0, 14, 128, pageHeight + 2);
        drawRectOrFill(g, 16777215, 0, 0, 14, 126, pageHeight + 2);
        // scrollY is the scroll in pixels. Each arrow shows while the scroll can still move that
        // way within 0..maxScroll.
        if (scrollY > 0) {
          g.drawImage(arrowUp, 126, 15, 24);
        }

        if (scrollY < maxScroll) {
          g.drawImage(arrowDown, 126, 16 + pageHeight - 1, 40);
        }

        int bottom = 16 + pageHeight;
        g.setColor(16777215);

        // Only lines lying fully inside the text box are drawn
        for (int i = 0;
             i < lineCount;
             ++i) {
          if (0 + lineY - scrollY >= 16 &&
              0 + lineY - scrollY +
              lineHeight <= bottom) {
            String s = pageText.substring(lineOffsets[i], lineOffsets[i + 1]).trim();
            int textX;
            if (currentLevel == 5) {
              textX = 4;
            } else {
              textX = (124 - measureString(s)) / 2;
            }
            drawText(g, s, 0 + textX + 1, 0 + lineY - scrollY, 20);       }
          lineY += lineHeight;
        }

        return;
      }
      default:
        break;
      }

      g.setColor(16777215);
      // While hasSavedRound is 0 and the selection is on row 3, the left command label is left out.
      if (currentIndex == 3 && hasSavedRound == 0) {
        drawCommands(g, false, true);
      } else {
        drawCommands(g, true, true);
      }

    }
  }

  public final void drawCommands(Graphics g, boolean showLeft, boolean showRight) {
    if (showLeft && activeSlot != -1) {
      drawText(g, getLabel(70 + activeSlot), 3, 128, 36);
    }

    if (showRight && activeBackSlot != -1) {
      drawText(g, getLabel(70 + activeBackSlot), 125, 128, 40);
    }

  }

  // Each row of lineData holds (type, length) pairs ending with -1; a tile is
  // drawn where it lies inside the spans of both its top and bottom row.
  private void drawTiles(Graphics g) {
    if (windStrength == 0) {
      return;
    } else {
      // Both axes use a step of 10 + (3 - windStrength) * 5 pixels. That is 10 at windStrength 3, 15 at
      // 2 and 20 at 1, so a lower value spreads the tiles out.
      int colStep = 6 + (3 - windStrength) * 5 + 4;
      int rowStep = 6 + (3 - windStrength) * 5 + 4;
      int x = 4;

      for (int y = 4;
           y < 122;
           y += rowStep) {
        byte topStart = 0;
        int topEnd = 0;
        byte bottomStart = 0;
        int bottomEnd = 0;
        int topOffset = 0;
        int topBase = y * paletteIndex;
        int done = 0;

        byte marker;
        while (done == 0) {
          marker = lineData[topBase + topOffset];
          if (marker == -1) {
            done = 1;
          } else {
            if (marker == 1) {
              topEnd = topStart = lineData[topBase + topOffset + 1];
            } else {
              topEnd += lineData[topBase + topOffset + 1];
            }

            topOffset += 2;
          }
        }

        done = 0;
        int bottomBase = (y + 5) * paletteIndex;
        int bottomOffset = 0;

        while (done == 0) {
          marker = lineData[bottomBase + bottomOffset];
          if (marker == -1) {
            done = 1;
          } else {
            if (marker == 1) {
              bottomEnd = bottomStart = lineData[bottomBase + bottomOffset + 1];
            } else {
              bottomEnd += lineData[bottomBase + bottomOffset + 1];
            }

            bottomOffset += 2;
          }
        }

        while (x < 122) {
          if (x >= topStart && x >= bottomStart && x < topEnd && x < bottomEnd) {
            g.setClip(x, y, 6, 6);
            g.drawImage(artImages[15], x - windDirection * 6, y, 20);
            g.setClip(0, 0, 128, 128);
          }

          x += colStep;
        }

        x = 4;
      }

    }
  }

  // Remembers the current screen and its commands, then switches to screen 8
  private void pushState() {
    screenState = 8;
    savedSubState = subState;
    savedMenuState = menuState;
    savedSlot = activeSlot;
    savedBackSlot = activeBackSlot;
    subState = 0;
    releaseAllCommands();
    selectCommand(2);
    // currentLevel 6 selects which list screen 8 draws through menuSizes and menuStarts.
    currentLevel = 6;
    exitCode = 8;
  }

    private void updateState() {
        if (this.screenState == 0) {
            this.releaseAllCommands();
            this.readSaveHeader();
            this.tileImages = this.loadImages("/art/tmerged.bin", 3);
            this.tickAllActions();
            this.screenState = 1;
            this.subState = 0;
            this.frameCount = 0;
            return;
        }

        // Checked before the hidden test, so pushState still happens after the game is over.
        if (this.keyPressed[5]) {
            this.pushState();
            return;
        }

        if (this.hidden) {
            this.waitFrame(Integer.MAX_VALUE);
            return;
        }

        this.clearAllActions();
        if (this.keyPressed[4]) {
            this.releaseAllCommands();
            // Any dialog result other than 1 falls into the case 3 block below in this same call.
            // Its subState 0 step then clears strokes, holesWon and currentLevel.
            if (this.showDialog(this.getLabel(24), this.getLabel(25), true, this.getLabel(38), this.getLabel(39), 0) == 1) {
                this.quit();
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
                        this.tileImages[0] = null;
                        this.tileImages[1] = null;
                        this.tileImages[2] = null;
                        System.gc();
                        break;

                    case 1:
                        break;

                    case 2:
                        System.out.println("step 3");
                        this.loadResources();
                        this.bannerImages = new Image[33];
                        for (int index = 0; index < 33; index++) {
                            this.bannerImages[index] = Image.createImage(128, 4);
                        }

                        for (int index = 0; index < 4; index++) {
                            this.iconImages[index] = DirectUtils.createImage(14, 14, 0);
                        }

                        ++this.subState;
                        break stateSwitch;

                    case 3:
                        System.out.println("step 4");
                        this.loadStrings();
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

                System.out.println("step 2");
                this.initTables();
                ++this.subState;
                break;

            case 3:
                if (this.subState == 0) {
                    this.releaseAllCommands();
                    this.selectCommand(4);
                    this.selectCommand(2);
                    ++this.subState;
                    this.strokes[0] = this.strokes[1] = 0;
                    this.holesWon[0] = this.holesWon[1] = 0;
                    this.currentLevel = 0;
                }

                if (this.subState == 3) {
                    ++this.subState;
                    this.releaseAllCommands();
                    this.selectCommand(3);
                    this.selectCommand(2);
                    this.currentLevel = this.opponentMenu;
                }

                this.runGameLoop();
                break;

            case 8:
                this.runGameLoop();
                break;

            default:
                break;
        }

        // When suspended is set, screenStates 4, 5 and 6 are not advanced at all.
        if (this.suspended) {
            return;
        }

        switch (this.screenState) {
            case 4:
                if (this.subState == 0) {
                    this.releaseAllCommands();
                    this.selectCommand(3);
                    this.selectCommand(2);
                    this.golfers[0] = this.golfers[1] = 0;
                    this.loadGolferStats(0);
                    this.currentPlayer = 0;
                    ++this.subState;
                    this.loadGanim(0);
                }

                if (this.subState == 1) {
                    ++this.subState;
                }

                if (this.subState > 1) {
                    int changes = 0;
                    if (this.keyPressed[3]) {
                        this.screenState = 3;
                        this.subState = 3;
                        this.releaseAllCommands();
                        this.selectCommand(3);
                        this.selectCommand(2);
                    }

                    if (this.keyPressed[2] || this.tryFire()) {
                        if (this.playerCount != 1 && (this.playerCount != 2 || this.subState != 3)) {
                            this.releaseAllCommands();
                            this.selectCommand(3);
                            this.selectCommand(2);
                            if (this.golfers[1] == this.golfers[0]) {
                                ++this.golfers[1];
                                if (this.golfers[1] > 3) {
                                    this.golfers[1] = 0;
                                }
                            }

                            this.loadGanim(1);
                            this.currentPlayer = 1;
                            this.subState = 3;
                        } else {
                            this.releaseAllCommands();
                            this.selectCommand(3);
                            this.selectCommand(2);
                            this.screenState = 5;
                            this.subState = 0;
                            this.currentLevel = 7;
                            this.currentPlayer = 0;
                        }
                    }

                    if (this.tryRight() || this.tryKey6()) {
                        if (this.subState == 2) {
                            ++this.golfers[0];
                            if (this.golfers[0] > 3) {
                                this.golfers[0] = 0;
                            }

                            this.loadGanim(0);
                        } else {
                            do {
                                ++this.golfers[1];
                                if (this.golfers[1] > 3) {
                                    this.golfers[1] = 0;
                                }
                            } while (this.golfers[1] == this.golfers[0]);

                            this.loadGanim(1);
                        }

                        ++changes;
                    }

                    if (this.tryLeft() || this.tryKey4()) {
                        if (this.subState == 2) {
                            --this.golfers[0];
                            if (this.golfers[0] < 0) {
                                this.golfers[0] = 3;
                            }

                            this.loadGanim(0);
                        } else {
                            do {
                                --this.golfers[1];
                                if (this.golfers[1] < 0) {
                                    this.golfers[1] = 3;
                                }
                            } while (this.golfers[1] == this.golfers[0]);

                            this.loadGanim(1);
                        }

                        ++changes;
                    }

                    if (changes > 0) {
                        if (this.subState == 2) {
                            this.loadGolferStats(0);
                            return;
                        }

                        this.loadGolferStats(1);
                        return;
                    }
                }
                break;

            case 5:
                this.currentLevel = 7;
                this.runGameLoop();
                return;

            case 6:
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
                                this.shotInProgress = false;
                                this.holed = false;
                                this.ballMoving = false;
                                this.heightFrame[0] = this.heightFrame[1] = 0;
                                this.fireCount = 0;
                                this.shortPutt = 0;
                                this.selectClub();
                                break;

                            case 1:
                                // At the default position the cell state is forced to 7. When
                                // terrainLevel equals cellSize, the previous cell state is kept rather
                                // than probed.
                                if (this.ballX[this.currentPlayer] == this.teeX && this.ballY[this.currentPlayer] == this.teeY) {
                                    this.ballState[this.currentPlayer] = 7;
                                } else if (this.terrainLevel != this.cellSize) {
                                    int tile = this.probeLine(this.ballX[this.currentPlayer], this.ballY[this.currentPlayer], 0);
                                    this.ballState[this.currentPlayer] = tile;
                                }

                                this.markerTimer = -1;
                                if (this.playerCount == 1 && this.ballState[0] == 3
                                        || this.playerCount > 1 && (this.ballState[0] == 3 || this.ballState[0] == 6) && (this.ballState[1] == 3 || this.ballState[1] == 6)) {
                                    int previousPhase = this.terrainLevel;
                                    this.updateCamera(0, this.cellSize);
                                    // The save header is marked only when updateCamera actually
                                    // changed terrainLevel.
                                    if (previousPhase != this.terrainLevel) {
                                        this.saveData[0] = 95;
                                    }

                                    this.computeDistance(this.currentPlayer);
                                } else {
                                    this.selectCommand(6);
                                }

                                this.handleAimInput(0);
                                this.shotInProgress = true;
                                this.holed = true;
                                this.canContinue = false;
                                this.countdown = 0;
                                this.frameCount = 0;
                                this.subState = 3;
                                if (this.playerCount > 1 && this.terrainLevel > this.puttingLevel && this.cpuTurn == 1) {
                                    this.holed = false;
                                }
                                break;

                            case 3:
                                if (this.shortPutt > 0 && this.fireCount > 0) {
                                    this.menuState = 3;
                                    this.subState = 0;
                                    break;
                                }

                                if (this.cursorY < this.baseOffset + 40) {
                                    this.handleScroll((byte) -1);
                                } else if (this.cursorY > this.baseOffset + 80) {
                                    this.handleScroll((byte) 1);
                                }

                                if (this.cpuTurn == 0 && this.fireCount > 1) {
                                    if (this.ballState[this.currentPlayer] != 3) {
                                        if (this.tryKey1() && this.clubIndex > 0) {
                                            --this.clubIndex;
                                            // clubIndex may only reach 0 when the active cell state is
                                            // 7. In any other state a decrement from 1 is undone,
                                            // so the floor is 1.
                                            if (this.clubIndex == 0 && this.ballState[this.currentPlayer] != 7) {
                                                ++this.clubIndex;
                                            }

                                            this.clubRange = this.clubDistances[this.clubIndex];
                                            this.handleAimInput(0);
                                        }

                                        // clubIndex stays within 0..12 and indexes clubDistances, so clubDistances
                                        // needs at least 13 entries.
                                        if (this.tryKey3() && this.clubIndex < 12) {
                                            ++this.clubIndex;
                                            this.clubRange = this.clubDistances[this.clubIndex];
                                            this.handleAimInput(0);
                                        }
                                    }

                                    if (this.fireCount > 1) {
                                        int actionOffset = 0;
                                        if (this.ballState[this.currentPlayer] == 3) {
                                            actionOffset = 4;
                                        }

                                        if (this.keyUp.active || this.key2.active) {
                                            this.handleAimInput(1 + actionOffset);
                                        }

                                        if (this.keyDown.active || this.key8.active) {
                                            this.handleAimInput(2 + actionOffset);
                                        }

                                        if (this.keyLeft.active || this.key4.active) {
                                            this.handleAimInput(3 + actionOffset);
                                        }

                                        if (this.keyRight.active || this.key6.active) {
                                            this.handleAimInput(4 + actionOffset);
                                        }
                                    }
                                }

                                if (this.keyPressed[6]) {
                                    this.releaseAllCommands();
                                    this.menuState = 2;
                                    this.subState = 0;
                                    return;
                                }

                                if (this.tryFire()) {
                                    this.fireCount += 2;
                                }

                                // Each tryFire adds 2. With cpuTurn 1, one press (value
                                // 2) leaves this step. With cpuTurn 0, the first press
                                // unlocks the adjustments above and a second press (value 4)
                                // leaves.
                                if (this.fireCount <= 2 && (this.fireCount != 2 || this.cpuTurn != 1)) {
                                    break;
                                }

                                this.barPercent = this.powerPercent;
                                this.subState = 4;
                                break;

                            case 4:
                                // All of this scrolling happens within one call. The loop also
                                // stops as soon as handleScroll returns false, so it relies on
                                // that return when ballY and terrainLevel stay put.
                                while (this.ballY[this.currentPlayer] > this.baseOffset + 128 - 6 && this.terrainLevel < this.puttingLevel && this.handleScroll((byte) 1)) {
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
                            if (this.terrainLevel < this.puttingLevel) {
                                this.selectCommand(6);
                            }

                            this.menuState = 1;
                            this.subState = 1;
                            return;
                        }

                        if (this.keyUp.active || this.key2.active) {
                            this.handleScroll((byte) -1);
                        }

                        if (this.keyDown.active || this.key8.active) {
                            this.handleScroll((byte) 1);
                        }
                        return;

                    case 3:
                        switch (this.subState) {
                            case 0:
                                this.holed = false;
                                this.barStart = this.barEnd = this.barTotal;
                                this.releaseAllCommands();
                                this.selectCommand(5);
                                if (this.cpuTurn == 0) {
                                    this.selectCommand(3);
                                }

                                this.countdown = 0;
                                this.canContinue = true;
                                if (this.terrainLevel > this.puttingLevel) {
                                    this.canContinue = false;
                                }

                                this.curPulse = 0;
                                this.lastDetailLevel = -1;
                                this.barStep = 0;
                                ++this.subState;
                                break;

                            case 1:
                                this.frameCount = 0;
                                // shortPutt > 0 skips the bar entirely. With cpuTurn 0 the
                                // bar is driven by input (subState 2); otherwise it runs by itself
                                // (subState 3).
                                if (this.shortPutt == 0) {
                                    if (this.cpuTurn == 0) {
                                        ++this.subState;
                                        break;
                                    }

                                    this.subState = 3;
                                    break;
                                }

                                this.subState = 5;
                                break;

                            case 2:
                                if (this.tryFire()) {
                                    ++this.barStep;
                                }

                                if (this.keyPressed[3]) {
                                    this.releaseAllCommands();
                                    this.selectCommand(5);
                                    if (this.terrainLevel < this.puttingLevel) {
                                        this.selectCommand(6);
                                    }

                                    this.menuState = 1;
                                    this.subState = 1;
                                    this.fireCount = 0;
                                    return;
                                }

                                switch (this.barStep) {
                                    case 1:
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

                                        if (this.terrainLevel > this.puttingLevel) {
                                            this.subState = 5;
                                            break;
                                        }

                                        this.barEnd = this.barStart + 1;
                                        // barStep moves to 3 by itself here, so the next
                                        // tryFire press stops the growing bar at step 4.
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
                                        if (this.terrainLevel < this.puttingLevel) {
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
                                    // cpuBarTarget and then rises 6 per call up to barTotal.
                                    // Example: barTotal 120 with cpuBarTarget 0 takes 10 calls
                                    // down and 20 calls up. barStep only serves as a nonzero
                                    // marker here.
                                    this.barStart -= 12;
                                    if (this.barStart <= this.cpuBarTarget) {
                                        this.barStart = this.barEnd = this.cpuBarTarget;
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
                                    if (this.terrainLevel < this.puttingLevel) {
                                        this.playSound(3);
                                    }
                                }
                                break;

                            case 5:
                                if (this.terrainLevel > this.puttingLevel) {
                                    if (this.shortPutt == 0) {
                                        this.updateMovement();
                                    }

                                    this.ballMoving = true;
                                    this.moveBall(true);
                                    this.subState = 7;
                                    break;
                                }

                                this.frameCount = 0;
                                // Starting from 0, countdown runs 4, 5, 6, 7, 8 over five calls.
                                // updateMovement runs at 5, moveBall and the command change at 8,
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
                                    this.ballMoving = true;
                                }

                                if (this.countdown == 8) {
                                    this.moveBall(true);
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
                                if (this.terrainLevel > this.puttingLevel) {
                                    ++this.subState;
                                    break;
                                }

                                this.menuState = 4;
                                this.subState = 0;
                                break;

                            case 7:
                                ++this.frameCount;
                                this.frameCount = 0;
                                if ((this.markerTimer & 8) == 0) {
                                    ++this.markerTimer;
                                } else {
                                    --this.markerTimer;
                                }

                                if ((this.markerTimer & 3) == 2) {
                                    this.markerTimer |= 8;
                                }

                                if (this.markerTimer == 7) {
                                    this.markerTimer = 0;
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
                                // Scrolling down here also requires velY > 0. Scrolling up does
                                // not.
                                if (this.ballY[this.currentPlayer] < this.baseOffset + 40) {
                                    this.handleScroll((byte) -1);
                                } else if (this.velY > 0 && this.ballY[this.currentPlayer] > this.baseOffset + 128 - 12) {
                                    this.handleScroll((byte) 1);
                                }

                                // Past puttingLevel, moveBall runs only after frameCount has reached
                                // 1; otherwise it runs on every call.
                                int moveDelay = 0;
                                if (this.terrainLevel > this.puttingLevel) {
                                    moveDelay = 1;
                                }

                                if (this.frameCount >= moveDelay) {
                                    this.frameCount = 0;
                                    this.moveBall(false);
                                }
                                break;
                            }

                            case 1: {
                                this.shortPutt = 0;
                                int tile = this.probeLine(this.ballX[this.currentPlayer], this.ballY[this.currentPlayer], 0);
                                if (this.terrainLevel == 2 && tile >= 20 && tile <= 60) {
                                    this.ballState[this.currentPlayer] = 1;
                                }

                                this.subState = 3;
                                this.fireCount = 0;
                                this.releaseAllCommands();
                                if (this.ballState[this.currentPlayer] == 6) {
                                    if (this.strokes[this.currentPlayer] < this.currentPar) {
                                        this.playSound(0);
                                        if (this.vibraEnabled == 1) {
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
                                    // pass the fireCount > 6 test. This lengthens the pause
                                    // after a state-6 result.
                                    this.fireCount = -10;
                                }
                                break;
                            }

                            case 3:
                                ++this.fireCount;
                                if (this.fireCount > 6) {
                                    ++this.strokes[this.currentPlayer];
                                    // With a pending bonus and cell state 0 or 5, the counter goes
                                    // up by 2 instead of 1. All three position copies are also
                                    // reset to strokeStartX and strokeStartY.
                                    if (this.bonusCount > 0 && (this.ballState[this.currentPlayer] == 0 || this.ballState[this.currentPlayer] == 5)) {
                                        ++this.strokes[this.currentPlayer];
                                        this.prevBallX[this.currentPlayer] = this.ballX[this.currentPlayer] = this.shotStartX[this.currentPlayer] = this.strokeStartX;
                                        this.prevBallY[this.currentPlayer] = this.ballY[this.currentPlayer] = this.shotStartY[this.currentPlayer] = this.strokeStartY;
                                        this.bonusCount = 1;
                                    }

                                    this.markerTimer = -1;
                                    // Each player has an 18-byte block starting at offset 60,
                                    // indexed by holeIndex. Example: player 1 on level 3 writes
                                    // byte 60 + 18 + 3 = 81. The cast keeps only the low 8 bits of
                                    // strokes.
                                    this.saveData[60 + this.currentPlayer * 18 + this.holeIndex] = (byte) this.strokes[this.currentPlayer];
                                    this.saveData[0] = 95;
                                    this.subState = 4;
                                    this.fireCount = 0;
                                }
                                break;

                            case 4: {
                                ++this.fireCount;
                                int winner = -1;
                                // Stays here until tryFire fires, the cell state is 3, or
                                // fireCount passes 150. That makes at most 151 calls before it
                                // continues on its own.
                                if (!this.tryFire() && this.ballState[this.currentPlayer] != 3 && this.fireCount <= 150) {
                                    break;
                                }

                                if (this.bonusCount > 0) {
                                    this.updateTargetDistance();
                                    this.bonusCount = 0;
                                }

                                if (this.shortPutt > 0) {
                                    this.ballState[this.currentPlayer] = 6;
                                    this.ballX[this.currentPlayer] = this.holeX + 1;
                                    this.ballY[this.currentPlayer] = this.holeY + 1;
                                }

                                // When both players reach state 6, the one with the lower
                                // strokes wins, and winner 2 means a tie that adds to neither
                                // holesWon entry. When only one has reached 6, that one wins only
                                // if the other's strokes is already at least as high.
                                if (this.isMatchplay == 1) {
                                    if (this.ballState[0] == 6 && this.ballState[1] == 6) {
                                        winner = 2;
                                        if (this.strokes[0] > this.strokes[1]) {
                                            winner = 1;
                                        }

                                        if (this.strokes[1] > this.strokes[0]) {
                                            winner = 0;
                                        }
                                    }

                                    if (this.ballState[0] == 6 && this.ballState[1] != 6 && this.strokes[1] >= this.strokes[0]) {
                                        winner = 0;
                                    }

                                    if (this.ballState[1] == 6 && this.ballState[0] != 6 && this.strokes[0] >= this.strokes[1]) {
                                        winner = 1;
                                    }

                                    if (winner != -1) {
                                        if (winner == 0) {
                                            ++this.holesWon[0];
                                        }

                                        if (winner == 1) {
                                            ++this.holesWon[1];
                                        }

                                        // Holes won are stored at 96 + holeIndex for player 0 and
                                        // 114 + holeIndex for player 1. These are the two 18-byte
                                        // blocks right after the per-player blocks. Both are
                                        // written on every decided round and saved at once.
                                        this.saveData[114 + this.holeIndex] = (byte) this.holesWon[1];
                                        this.saveData[96 + this.holeIndex] = (byte) this.holesWon[0];
                                        this.saveData[0] = 95;
                                        this.writeSave();
                                    }
                                }

                                // The duel result above is decided before these maxStrokes checks,
                                // so a player marked finished here does not change winner in this
                                // pass.
                                if (this.strokes[this.currentPlayer] >= this.maxStrokes) {
                                    this.ballState[this.currentPlayer] = 6;
                                    this.ballX[this.currentPlayer] = this.holeX + 1;
                                    this.ballY[this.currentPlayer] = this.holeY + 1;
                                }

                                // currentPlayer ^ 1 assumes currentPlayer is 0 or 1 and picks the
                                // other player. Every per-player array needs at least two entries.
                                if (this.strokes[this.currentPlayer ^ 1] >= this.maxStrokes) {
                                    this.ballState[this.currentPlayer ^ 1] = 6;
                                    this.ballX[this.currentPlayer ^ 1] = this.holeX + 1;
                                    this.ballY[this.currentPlayer ^ 1] = this.holeY + 1;
                                }

                                if (this.isMatchplay == 1) {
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

                                if (this.playerCount == 1 && this.ballState[this.currentPlayer] == 6 || this.ballState[0] == 6 && this.ballState[1] == 6) {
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
                                this.scorecardPlayer = 0;
                                this.buildScorecard();
                                this.animTick = 1;
                                this.subState = 1;
                                return;

                            case 1: {
                                // scrollOffset stays within 0..holeCount-3. With fewer than 3
                                // columns it cannot move from 0.
                                int maxScroll = this.holeCount - 3;
                                if ((this.tryLeft() || this.tryKey4()) && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                    this.animTick = 1;
                                }

                                if ((this.tryRight() || this.tryKey6()) && this.scrollOffset < maxScroll) {
                                    ++this.scrollOffset;
                                    this.animTick = 1;
                                }

                                // Switching scorecardPlayer is offered only with several players outside a
                                // duel.
                                if (this.playerCount > 1 && this.isMatchplay != 1) {
                                    if (this.keyPressed[10]) {
                                        this.releaseAllCommands();
                                        this.selectCommand(7);
                                        this.selectCommand(9);
                                        this.scorecardPlayer = 1;
                                        this.animTick = 1;
                                    }

                                    if (this.keyPressed[9]) {
                                        this.releaseAllCommands();
                                        this.selectCommand(7);
                                        this.selectCommand(10);
                                        this.scorecardPlayer = 0;
                                        this.animTick = 1;
                                    }
                                }

                                if (!this.tryFire() && !this.keyPressed[7]) {
                                    break;
                                }

                                if (this.exitCode == 8) {
                                    this.screenState = 8;
                                    this.subState = 0;
                                    this.releaseAllCommands();
                                    this.selectCommand(2);
                                    this.currentLevel = 6;
                                    return;
                                }

                                int stagesLeft = this.holeCount - (this.holeIndex + 1);
                                // In a duel, the series ends early once either lead is larger than
                                // the stages left. Example: holeCount 5 and holeIndex 1 give
                                // stagesLeft 3, so a 4 to 0 lead ends it.
                                if (this.holeIndex + 1 < this.holeCount && (this.isMatchplay != 1 || this.holesWon[0] - this.holesWon[1] <= stagesLeft)
                                        && this.holesWon[1] - this.holesWon[0] <= stagesLeft) {
                                    this.releaseAllCommands();
                                    this.startNextHole(0);
                                    this.saveData[0] = 95;
                                    return;
                                }

                                this.releaseAllCommands();
                                this.selectCommand(8);
                                this.animTick = 1;
                                this.subState = 2;
                                this.messageTimer = 0;
                                // The end of a series clears the stage position and lastStrokes and
                                // saves once. Going back to screenState 3 subState 0 then zeroes
                                // the scores.
                                this.holeIndex = 0;
                                this.courseIndex = 0;
                                this.saveData[0] = 51;
                                this.lastStrokes[0] = this.lastStrokes[1] = 0;
                                this.writeSave();
                                return;
                            }

                            case 2:
                                if (!this.tryFire() && !this.keyPressed[8]) {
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

	private void loadResources() {
        loadingProgress = 10;
        repaint();
        serviceRepaints();
        artImages = loadImages("/art/merged1.bin", 16);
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
        iconRight.getGraphics().drawImage(artImages[13], -26, 0, 20);
        iconSmall.getGraphics().drawImage(artImages[13], -52, 0, 20);
        barImage = Image.createImage(85, 13);
        barImageLit = Image.createImage(85, 13);

        // Bar built from left cap, right cap and repeated middle segments
        Graphics g;
        (g = barImage.getGraphics()).setClip(0, 0, 10, 13);
        g.drawImage(artImages[14], 0, 0, 20);
        g.setClip(barImage.getWidth() - 10, 0, 10, 13);
        g.drawImage(artImages[14], barImage.getWidth(), 0, 24);
        for (int x = 0; x < barImage.getWidth() - 20; x += 10) {
            g.setClip(10 + x, 0, 10, 13);
            g.drawImage(artImages[14], 10 + x - 2, 0, 20);
        }
        Graphics litGraphics;
        (litGraphics = barImageLit.getGraphics()).setClip(0, 0, 10, 13);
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

        arrowUp = DirectUtils.createImage(5, 6, 0);
        arrowDown = DirectUtils.createImage(5, 6, 0);
        Graphics upGraphics = arrowUp.getGraphics();
        drawRectOrFill(upGraphics, 0, 1, 0, 0, 5, 6);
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
        sounds[1] = new Sound(audioData, 1);
        vibraSupported = true;

        try {
            DeviceControl.startVibra(0, 0L);
        } catch (IllegalStateException e) {
            vibraSupported = false;
        }

        String implProperty;
        String mode;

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

        return images;
    }

	private void loadLevelData(String path, int index) throws IOException {
        InputStream in;
        if ((in = getClass().getResourceAsStream(path)) == null) {
            throw new IOException();
        }

        for (int k = 0; k < 18; k++) {
            holePars[k] = (byte) (in.read() & 0xf);
        }

        int length = (byte) in.read() * 100 + (byte) in.read();
        for (int k = 0; k < index; k++) {
            in.skip(length);
            length = (byte) in.read() * 100 + (byte) in.read();
        }

        for (int k = 0; k < length; k++) {
            holeData[k] = (byte) in.read();
        }
    }

	private void startNextHole(int hole) {
        shotInProgress = false;
        stopSound();
        holeIndex++;
        if (holeIndex >= holeCount) {
            messageTimer = 0;
            holeIndex = 0;
            courseIndex = 0;
            saveData[0] = 51;
            screenState = 3;
            subState = 0;
            lastStrokes[0] = lastStrokes[1] = 0;
            return;
        }

        messageTimer = 1;
        repaint();
        serviceRepaints();
        selectScreen(hole);
        currentPar = holePars[holeIndex];
        screenState = 6;
        subState = 0;
        menuState = 1;
        frameCount = 0;
        for (int player = 0; player < 2; player++) {
            lastStrokes[player] = strokes[player];
            strokes[player] = 0;
            ballX[player] = teeX;
            ballY[player] = teeY;
            ballState[player] = 7;
        }

        shotPower = 0;
        terrainLevel = 1;
        holed = false;
        ballMoving = false;
        if (!gustFixed) {
            gustLevel = nextRandom() % 21;
            if (gustLevel < 2) {
                gustLevel = 2;
            }

            gustFixed = false;
        }

        windPhase = 0;
        phase = 0;
        if (!windFixed) {
            windDirection = random.nextInt() & 7;
            windStrength = random.nextInt() & 3;
            if (windStrength == 0) {
                windStrength = 1;
            }

            windFixed = false;
        }

        messageTimer = 0;
    }

	private void stopSound() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
    }

	private void quit() {
        // Sound is stopped before control passes to app.exit.
        stopSound();
        app.exit();
    }

	private void updateCpuTurn() {
        cpuTurn = 0;
        if (playerCount == 1) {
            return;
        }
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

        for (int player = 0; player < playerCount; player++) {
            if (strokes[player] >= maxStrokes) {
                ballState[player] = 6;
                ballX[player] = holeX + 1;
                ballY[player] = holeY + 1;
                currentPlayer = player ^ 1;
                loadGanim(currentPlayer);
                updateCpuTurn();
                return;
            }
        }

        loadGanim(currentPlayer);
        if (ballState[0] == 7 && ballState[1] == 7) {
            if (holeIndex == 0) {
                return;
            }
            if (lastStrokes[0] <= lastStrokes[1]) {
                return;
            }
            currentPlayer = 1;
            updateCpuTurn();
            loadGanim(currentPlayer);
            return;
        }

        if (ballState[0] != 6 && ballState[0] != 3 || ballState[1] == 6 || ballState[1] == 3) {
            if (ballState[1] != 6 && ballState[1] != 3 || ballState[0] == 6 || ballState[0] == 3) {
                computeDistance(0);
                int firstSteps = this.distanceSteps;
                if (ballState[0] == 6) {
                    currentPlayer = 1;
                    updateCpuTurn();
                    loadGanim(currentPlayer);
                    return;
                }
                computeDistance(1);
                int secondSteps = this.distanceSteps;
                if (ballState[1] == 6) {
                    currentPlayer = 0;
                    loadGanim(currentPlayer);
                    return;
                }
                if (secondSteps > firstSteps) {
                    currentPlayer = 1;
                }
                updateCpuTurn();
                loadGanim(currentPlayer);
                return;
            }
            currentPlayer = 0;
            updateCpuTurn();
            loadGanim(currentPlayer);
            return;
        }

        currentPlayer = 1;
        updateCpuTurn();
        loadGanim(currentPlayer);
    }

	private void computeDistance(int player) {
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
            shotPower = absX + absY / 4;
        } else {
            shotPower = absY + absX / 4;
        }
        if (terrainLevel > puttingLevel) {
            distance = distance * 108 / 100;
        }
        distance = shotPower;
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
        chooseNextPlayer();
        computeDistance(currentPlayer);
        int power = this.shotPower;
        int club;
        for (club = 12; club > 0 && clubDistances[club] <= power; club--) {
        }
        if (club < 12 && club > 0) {
            club++;
        }
        clubIndex = club;
        if (clubIndex == 0 && ballState[currentPlayer] != 7) {
            clubIndex++;
        }
        if (ballState[currentPlayer] == 3 || terrainLevel > puttingLevel) {
            clubIndex = 13;
        }
        if (ballState[currentPlayer] == 4) {
            clubIndex = 11;
        }
        clubRange = clubDistances[clubIndex];
    }

	private void handleAimInput(int action) {
        this.currentAction = action;
        actionCode = action;
        switch (action) {
            case 0:
                prevBallX[currentPlayer] = ballX[currentPlayer];
                prevBallY[currentPlayer] = ballY[currentPlayer];
                shotStartX[currentPlayer] = ballX[currentPlayer];
                shotStartY[currentPlayer] = ballY[currentPlayer];
                setAimAngle((short) deltaX, (short) deltaY);
                powerPercent = 100;
                computeSpeed();
                previewRange = shotRange;
                puttOffset = 0;
                // In putting mode the cursor starts on the hole and updateView is not called.
                if (terrainLevel > puttingLevel) {
                    puttPower = powerPercent;
                    cursorX = holeX;
                    cursorY = holeY;
                    break;
                }
                updateView();
                break;
            case 1:
                powerPercent++;
                if (terrainLevel > puttingLevel) {
                    powerPercent++;
                    computeSpeed();
                    previewRange = shotRange;
                    break;
                }
                if (powerPercent > 110) {
                    if (clubIndex >= 1) {
                        clubIndex--;
                        powerPercent = clubRange * 110;
                        clubRange = clubDistances[clubIndex];
                        powerPercent /= clubRange;
                        computeSpeed();
                        previewRange = shotRange;
                    } else {
                        powerPercent = 110;
                    }
                }
                updateView();
                break;
            case 2:
                powerPercent--;
                if (terrainLevel > puttingLevel) {
                    powerPercent--;
                    computeSpeed();
                    previewRange = shotRange;
                    break;
                }
                if (powerPercent < 80 && clubIndex < 12) {
                    clubIndex++;
                    powerPercent = clubRange * 80;
                    clubRange = clubDistances[clubIndex];
                    powerPercent /= clubRange;
                    computeSpeed();
                    previewRange = shotRange;
                }
                if (powerPercent < 4) {
                    powerPercent = 4;
                }
                updateView();
                break;
            case 3:
                if (terrainLevel > puttingLevel) {
                    puttOffset -= 2;
                    if (puttOffset <= -puttRange) {
                        break;
                    }
                    rotateAim(-2);
                } else {
                    rotateAim(-1);
                }
                updateView();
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
                updateView();
                break;
            case 5:
                {
                    cursorY -= 2;
                    if (cursorY < 0) {
                        cursorY = 0;
                        break;
                    }
                    int surface;
                    if ((surface = probeLine(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorY += 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    approxDistance(dx, dy);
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
                    if ((surface = probeLine(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorY -= 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    approxDistance(dx, dy);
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
                    if ((surface = probeLine(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorX += 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    approxDistance(dx, dy);
                    break;
                }
            case 8:
                {
                    cursorX += 2;
                    if (cursorX >= 128) {
                        cursorX = 126;
                        break;
                    }
                    int surface;
                    if ((surface = probeLine(cursorX, cursorY, 0)) != 3 && surface != 6) {
                        cursorX -= 2;
                        break;
                    }
                    int dx = cursorX - ballX[currentPlayer];
                    int dy = cursorY - ballY[currentPlayer];
                    setAimAngle((short) dx, (short) dy);
                    approxDistance(dx, dy);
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
        loadPuttanImages();
        markerTimer = 0;
        shortPutt = 0;
        if (distanceSteps < 8) {
            shortPutt = 1;
            targetX = holeX + 1;
            targetY = holeY + 1;
        }
    }

	public final int checkShotPath(int length, int angle) {
        int[] offset = {0, 0};
        computeDirection(length, offset, angle);
        int endX = offset[0] >> 8;
        int endY = offset[1] >> 8;
        targetX = ballX[currentPlayer] + endX;
        targetY = ballY[currentPlayer] + endY;
        int obstacle;
        if ((obstacle = lineValueAt(targetX, targetY)) != 5 && obstacle != 0) {
            for (int step = 2048; step < length - 2048; step += 2048) {
                computeDirection(step, offset, angle);
                int stepX = offset[0] >> 8;
                int stepY = offset[1] >> 8;
                int stepObstacle;
                if ((stepObstacle = lineValueAt(ballX[currentPlayer] + stepX, ballY[currentPlayer] + stepY)) >= 20 && stepObstacle < 60) {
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
            ratio = (absX << 10) / absY;
            mostlyHorizontal = 0;
        } else {
            ratio = (absY << 10) / absX;
            mostlyHorizontal = 1;
        }
        int step;
        for (step = 0; step < 17 && ratio >= angleSteps[step]; step++) {
        }
        int angle;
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
        aimAngle += delta;
        if (aimAngle < 0) {
            aimAngle = 144 + aimAngle;
        }
        if (aimAngle > 143) {
            aimAngle -= 144;
        }
    }

    private void updateView() {
        int[] ret = { 0, 0 };
        if (shotPower == 0) { shotPower = 1; distanceSteps = 3; }
        int maxPower    = ((shotPower + 10) << 8) * terrainLevel * 2;
        int speedGraphId = maxPower / 3;
        int stuckSpeed  = speedGraphId - 10240;
        puttPower = powerPercent;
        computeSpeed();
        int speed = shotRange;
        ret[1] = 0; ret[0] = 0;
        computeDirection(speed, ret, aimAngle);
        int moveX = ret[0] >> 8, moveY = ret[1] >> 8;
        cameraZoom = 0;
        int newX = ballX[currentPlayer] + moveX;
        int newY = ballY[currentPlayer] + moveY;
        
        while (currentAction == 0 && ballState[currentPlayer] != 3 && speed < stuckSpeed) {
            int beforeX = moveX; cameraZoom++;
            newY = ballY[currentPlayer] + moveY;
            newX = colHeights[newY];
            moveX = newX - ballX[currentPlayer];
            if (beforeX != moveX) {
                currentAction++; setAimAngle((short) moveX, (short) moveY);
                newX = ballX[currentPlayer] + moveX;
                newY = ballY[currentPlayer] + moveY;
            }
            else break;
        }
        cursorX = newX; cursorY = newY;
        rollY = 0; rollX = 0; ballMotion = 0;

        if (cpuTurn == 1) {
            int maxSpeed = speed;
            int initSpeed = speed;
            int initHeading = aimAngle;
            targetX = cursorX; targetY = cursorY;
            int limit = (clubDistances[1] << 8) * 2 / 3;
            int phase = 0; int step = 2048; int turnStep = 2;
            if (ballState[currentPlayer] != 3) {
                // This loop ends only when a probe returns 0. Each pass resets speed and aimAngle,
                // then tries the original, faster by step, slower by step, and turned by plus and
                // minus turnStep. After a full round, step grows by 2048 (8.0 in 8.8) and turnStep
                // by 2.
                while (true) {
                    speed = initSpeed; aimAngle = initHeading;
                    if (phase == 0) { if (checkShotPath(speed, aimAngle) == 0) break; phase = 1; }
                    if (phase == 1) {
                        if (speed < limit + step) { speed += step; if (checkShotPath(speed, aimAngle) == 0) { previewRange = speed; maxSpeed = speed; break; } }
                        phase = 2;
                        continue;
                    }
                    if (phase == 2) {
                        if (speed > step * 4) { speed -= step; if (checkShotPath(speed, aimAngle) == 0) break; }
                        phase = 3;
                        continue;
                    }
                    if (phase == 3) { rotateAim(turnStep); if (checkShotPath(speed, aimAngle) == 0) break; phase = 4; }
                    else if (phase == 4) { rotateAim(-turnStep); if (checkShotPath(speed, aimAngle) == 0) break; else { phase = 1; step += 2048; turnStep += 2; } }
                }
            }
            cursorX = targetX; cursorY = targetY;
            speed = speed >> 8;
            maxSpeed = maxSpeed >> 8;
            cpuBarTarget = speed * barMax / maxSpeed;
            cpuBarTarget = barTotal - cpuBarTarget;
        }
    }

    private void computeDirection(int speed, int[] result, int aimAngle) {
        int dirX = 0, dirY = 0, trigVal = 0;
        result[0] = 0; result[1] = 0; trigVal = aimAngle;
        // Headings run 0..143, a full turn being 144 steps of 8 octants of 18. Each octant reads
        // the two tables at index 0..18 and flips signs, so both tables need at least 19 entries
        // and an aimAngle above 144 gives a negative index. Y is negated in the first octant, so a
        // positive dirY points down.
        if (aimAngle < 18) { dirX = cosTable[trigVal]; dirY = -curveValues[trigVal]; }
        else if (trigVal < 36) { trigVal = 36 - trigVal; dirX = curveValues[trigVal]; dirY = -cosTable[trigVal]; }
        else if (trigVal < 54) { trigVal -= 36; dirX = curveValues[trigVal]; dirY = cosTable[trigVal]; }
        else if (trigVal < 72) { trigVal = 72 - trigVal; dirX = cosTable[trigVal]; dirY = curveValues[trigVal]; }
        else if (trigVal < 90) { trigVal -= 72; dirX = -cosTable[trigVal]; dirY = curveValues[trigVal]; }
        else if (trigVal < 108) { trigVal = 108 - trigVal; dirX = -curveValues[trigVal]; dirY = cosTable[trigVal]; }
        else if (trigVal < 126) { trigVal -= 108; dirX = -curveValues[trigVal]; dirY = -cosTable[trigVal]; }
        else { trigVal = 144 - trigVal; dirX = -cosTable[trigVal]; dirY = -curveValues[trigVal]; }
        result[0] = dirX * speed / 1000;
        result[1] = dirY * speed / 1000;
    }

    private void approxDistance(int x, int y) {
        if (x < 0) x = -x; if (y < 0) y = -y;
        // Octagonal estimate, max + min/4, returned in 8.8. For example, x=3, y=-4 gives 4 + 0 =
        // 4, so previewRange = 1024.
        if (x > y) previewRange = x + y / 4; else previewRange = y + x / 4;
        previewRange = previewRange << 8;
    }

    private void computeSpeed() {
        int bestScore = clubRange;
        if (cpuTurn == 1 && shotPower < clubRange) bestScore = shotPower;
        int result;
        if (terrainLevel > puttingLevel)
            result = (distance * 100) << 8;
        else
            result = (((bestScore << 8) * powerPercent) * terrainLevel) * 2 / 3;
        shotRange = result / 100;
    }

    private void updateMovement() {
        int[] angDiv = {0,1,1,2,2,3,3,4,5};
        int[] result = {0,0}; int moveEnv = 0, windMsg = 0;
        int oldHeading = aimAngle, power, maxPow, distError, errorVal;

        maxPow = barStart; if (maxPow > barTotal) maxPow = barTotal;
        // powerPercent is the unused part of the bar as a percentage of barMax. For example, barTotal 60,
        // barStart 10 and barMax 50 give 100. barMax must not be 0.
        powerPercent = ((barTotal - maxPow) * 100) / barMax;
        maxPow = previewRange;
        if (terrainLevel > puttingLevel && actionCode == 1 && powerPercent == 100) return;

        maxPow = (previewRange * powerPercent) / 100;
        int barDiff = (barTotal - barEnd);
        if (terrainLevel > puttingLevel) barDiff = 0;
        distError = barDiff;
        if (distError < 0) distError = -distError;
        if (distError > 8) distError = 8;
        // The miss |barTotal - barEnd|, capped at 8, maps to a drift of 0..5 aimAngle steps,
        // turning against the sign of barDiff.
        int drift = angDiv[distError];
        if (barDiff > 0) drift = -drift;
        if (terrainLevel == 1 && comboCount != 3 && comboCount != 6) drift /= 2;
        rotateAim(drift);
        windStepX = 0; windStepY = 0;
        int baseEnv = gustLevel, baseWind = windDirection;
        if (cpuTurn == 1) baseEnv = (baseEnv * 25) / 100;
        if (terrainLevel < puttingLevel) {
            // windDirection picks one of the 8 octant directions, so it must be 0..7 to keep the aimAngle
            // below 144.
            computeDirection((maxPow * baseEnv) / 100, result, baseWind * 18);
            windStepX = result[0]; windStepY = result[1];
            if (terrainLevel == 1 && comboCount != 3 && comboCount != 6 && cpuTurn == 0) {
                int side = barDiff > 0 ? 6 : 2;
                moveEnv = (maxPow * distError * 21) / 200; moveEnv /= 8;
                computeDirection(moveEnv, result, side * 18);
                windStepX += result[0];
            }
        }
        int factor;
        switch (powerStat[currentPlayer]) {
            case 1: factor = 90; break;
            case 2: factor = 95; break;
            case 3: factor = 115; break;
            case 4: factor = 112; break;
            default: factor = 100;
        }
        maxPow = (maxPow * factor) / 100;
        moveEnv = random.nextInt();
        // random.nextInt() can be negative, so moveEnv % 5 + 8 lands in 4..12 and the surface cuts
        // power by that percentage. On ballState 4, % 11 + 10 gives 0..20 percent.
        if (ballState[currentPlayer] == 1) { moveEnv = (moveEnv % 5) + 8; maxPow = (maxPow * (100 - moveEnv)) / 100; }
        else if (ballState[currentPlayer] == 4) { moveEnv = (moveEnv % 11) + 10; maxPow = (maxPow * (100 - moveEnv)) / 100; }
        errorVal = 0;
        if (ballState[currentPlayer] == 7 || ballState[currentPlayer] == 2) errorVal = (5 - accuracyStat[currentPlayer]) / 2;
        else if (ballState[currentPlayer] == 1) errorVal = 5 - accuracyStat[currentPlayer];
        else if (ballState[currentPlayer] == 4) {
            int range = bunkerStat[currentPlayer] * 2;
            int rnd = nextRandom();
            int spread = (range == 0) ? 0 : rnd % range;
            errorVal = (aimAngle * spread) / 100;
        }
        if ((random.nextInt() & 1) == 1) errorVal = -errorVal;
        rotateAim(errorVal);
        power = aimAngle - oldHeading;
        if (aimAngle < 40 && oldHeading > 100) power += 144;
        else if (oldHeading < 40 && aimAngle > 100) power -= 144;
        if (power > 24) { aimAngle = oldHeading; rotateAim(24); }
        else if (power < -24) { aimAngle = oldHeading; rotateAim(-24); }
        computeDirection(maxPow, result, aimAngle);
        result[0] += windStepX; result[1] += windStepY;
        int stepX = result[0] >> 8, stepY = result[1] >> 8;
        windMsg = ballX[currentPlayer] + stepX;
        baseWind = ballY[currentPlayer] + stepY;
        targetX = windMsg; targetY = baseWind;
        stepCount = 0;
        lookAheadX = targetX + stepX / 10;
        lookAheadY = targetY + stepY / 10;
        lookAheadRollX = stepX / 20;
        lookAheadRollY = stepY / 20;
        shotLength = maxPow;
        if (terrainLevel < puttingLevel)
        { rollX = (stepX * 11) / 100; rollY = (stepY * 11) / 100; }
        else if (cpuTurn == 1) {
            int roll = nextRandom() % 100; power = 1;
            if (distanceSteps > 15) power = 0;
            int variation = (maxPow * 15) / 100;
            // The table has four rows of 8, picked by nerveStat[1], which must be 1..4. The second
            // half of each row is used when distanceSteps is at most 15. The four entries are rising
            // thresholds on roll for longer, shorter, turn left, turn right, and anything above
            // them leaves the shot unchanged.
            int[] tbl = { 25,50,70,90,15,30,50,70,20,40,60,80,15,30,45,60,15,30,45,60,10,20,30,40,10,20,30,40,5,10,15,20 };
            int idx = 3 - (nerveStat[1] - 1);
            idx *= 8;
            if (power != 0) idx += 4;
            if (roll < tbl[idx]) maxPow += variation;
            else if (roll < tbl[idx + 1]) maxPow -= variation;
            else if (roll < tbl[idx + 2]) rotateAim(-6);
            else if (roll < tbl[idx + 3]) rotateAim(6);
            computeDirection(maxPow, result, aimAngle);
            result[0] += windStepX; result[1] += windStepY;
            stepX = result[0] >> 8; stepY = result[1] >> 8;
            windMsg = ballX[currentPlayer] + stepX;
            baseWind = ballY[currentPlayer] + stepY;
            targetX = windMsg; targetY = baseWind;
            shotLength = maxPow;
        }
    }

    private boolean clampToBounds() {
        boolean clamped = false;
        int maxY = courseHeight, clampX = ballX[currentPlayer], clampY = ballY[currentPlayer];
        if (terrainLevel > 1) maxY = 256 / 2;
        if (ballX[currentPlayer] < 0) { clampX = 0 + 2; clamped = true; }
        else if (ballX[currentPlayer] > 128 - 4) { clampX = 128 - 4; clamped = true; }
        if (ballY[currentPlayer] < 8) { clampY = 8; clamped = true; }
        else if (ballY[currentPlayer] > maxY - 8) { clampY = maxY - 8; clamped = true; }
        if (clamped) {
            if (terrainLevel == 2 && clampY > 8) return false;
            prevBallX[currentPlayer] = ballX[currentPlayer] = clampX; prevBallY[currentPlayer] = ballY[currentPlayer] = clampY;
            ballMoving = false; ballMotion = 2;
        }
        return clamped;
    }

    private void moveBall(boolean isAfterRelease) {
        int unitX1 = 0, unitX2 = 0, unitY1 = 0, unitY2 = 0, fixedLength = 0;
        if (isAfterRelease) {
            if (shortPutt > 0) return;
            planMove();
            probeLine(ballX[currentPlayer], ballY[currentPlayer], 0);
            return;
        }
        if (shortPutt > 0) stepsLeft = 0;

        unitX1 = targetX - ballX[currentPlayer]; unitY1 = targetY - ballY[currentPlayer];
        unitX2 = ballX[currentPlayer]; unitY2 = ballY[currentPlayer];
        // At the target, or out of steps: the position is settled.
        if ((unitX1 < 2 && unitX1 > -2 && unitY1 < 2 && unitY1 > -2) || stepsLeft <= 0) {
            if (terrainLevel <= puttingLevel || shortPutt > 0) {
                ballX[currentPlayer] = targetX; ballY[currentPlayer] = targetY;
            }
            clampToBounds();
            prevBallX[currentPlayer] = ballX[currentPlayer]; prevBallY[currentPlayer] = ballY[currentPlayer];
            ballMoving = false;
        }
        stepsLeft--;
        flight: {
            if (ballMoving) {
                accumX += velX; accumY += velY;
                // accumX and accumY are 8.8 sums of the per-frame step. driftX and driftY are
                // subtracted from them as a drift offset before converting to pixels.
                ballX[currentPlayer] = shotStartX[currentPlayer] + ((accumX - driftX) >> 8);
                ballY[currentPlayer] = shotStartY[currentPlayer] + ((accumY - driftY) >> 8);
                boolean clamped = clampToBounds();
                prevBallX[currentPlayer] = ballX[currentPlayer]; prevBallY[currentPlayer] = ballY[currentPlayer];
                if (terrainLevel > puttingLevel) {
                    if (driftMark - stepsLeft == 5) { windStepX += windStepDeltaX; windStepY += windStepDeltaY; driftMark = stepsLeft; }
                    driftX -= windStepX >> 8; driftY -= windStepY >> 8;
                } else {
                    if ((--driftGrowSteps) <= 0) {
                        if ((--driftSteps) <= 0) { driftX = driftY = 0; }
                        else { driftX -= windStepX; driftY -= windStepY; }
                    } else { driftX += windStepX; driftY += windStepY; }
                    if (ballMotion == 0) {
                        if (stepsToApex > 0) { arcX -= arcStepX; arcY -= arcStepY; ballHeight += climbStep; }
                        else { arcX += arcStepX; arcY += arcStepY; ballHeight -= climbStep; }
                        stepsToApex--;
                        if (stepsToApex == 0) { velX = descentVelX; velY = descentVelY; }
                        prevBallX[currentPlayer] += arcX >> 8; prevBallY[currentPlayer] += arcY >> 8;
                    }
                }
                heightFrame[currentPlayer] = 0;
                int cp = 0;
                if (terrainLevel < puttingLevel) {
                    if ((cp = ballHeight >> 8) < 30) heightFrame[currentPlayer] = 0;
                    else if (cp < 60) heightFrame[currentPlayer] = 1;
                    else if (cp < 90) heightFrame[currentPlayer] = 2;
                    else heightFrame[currentPlayer] = 3;
                }
                if (terrainLevel > puttingLevel) heightFrame[currentPlayer] = 1;
                fixedLength = 2;
                if (terrainLevel > puttingLevel) fixedLength = probeLine(ballX[currentPlayer], ballY[currentPlayer], 0);
                else if (ballMotion == 1 || cp <= 18) fixedLength = probeLine(ballX[currentPlayer] - unitX2, ballY[currentPlayer] - unitY2, 1);

                if (terrainLevel > puttingLevel && fixedLength != 3 && fixedLength != 6) {
                    prevBallX[currentPlayer] = ballX[currentPlayer] = shotStartX[currentPlayer];
                    prevBallY[currentPlayer] = ballY[currentPlayer] = shotStartY[currentPlayer];
                    ballMoving = false; ballMotion = 1;
                }
                else if (!clamped) {
                    if (ballMotion == 0 && fixedLength >= 20 && fixedLength <= 60) {
                        int threshold = 12; if (fixedLength == 40) threshold = 18;
                        if (cp < threshold) { ballMoving = false; break flight; }
                    }
                    if (ballMotion == 1 && (fixedLength == 5 || fixedLength == 0)) ballMoving = false;
                    else if (terrainLevel > puttingLevel) {
                        unitY1 = holeX - ballX[currentPlayer]; unitY2 = holeY - ballY[currentPlayer];
                        if (unitY1 < 4 && unitY1 > -4 && unitY2 < 4 && unitY2 > -4) {
                            unitY1 = targetX - ballX[currentPlayer]; unitY2 = targetY - ballY[currentPlayer];
                            if (unitY1 < 4 && unitY1 > -4 && unitY2 < 4 && unitY2 > -4) {
                                ballMoving = false; ballX[currentPlayer] = holeX; ballY[currentPlayer] = holeY;
                            }
                        }
                    }
                }
            }
        }
        if (ballMoving) return;

        int validation = (shortPutt > 0) ? 6 : probeLine(ballX[currentPlayer], ballY[currentPlayer], 0);
        ballState[currentPlayer] = validation; heightFrame[currentPlayer] = 0;
        if (ballMotion == 1) ballMotion++;
        bonusCount = 0;
        switch (validation) {
            case 0: ballMotion = 2; bonusCount = 1; break;
            case 7: ballMotion = 2; break;
            case 6: ballX[currentPlayer] = holeX + 1; ballY[currentPlayer] = holeY + 1; ballMotion = 2; break;
            case 4: ballMotion = 2; break;
            case 1: subState = 1; break;
            case 3:
                ballMotion = 2;
                if (terrainLevel > puttingLevel || playerCount == 1 || ballState[currentPlayer ^ 1] == 6 || ballState[currentPlayer ^ 1] != 3) { }
                break;
            case 5: ballMotion = 2; bonusCount = 2; break;
            case 2:
                if (stepCount == 0) {
                    stepCount++; targetX = lookAheadX; targetY = lookAheadY;
                    rollX = lookAheadRollX; rollY = lookAheadRollY;
                    planMove(); ballMoving = true; return;
                }
                subState = 1;
                break;
        }

        // Probe codes 20..60 make the unit bounce. It gets speed 7 + powerPercent/8 pixels and heads to
        // 36 or 108 depending on which half of the 128-wide field it is in, turned by a random
        // 0..15. Near the top edge it is pushed down 10 with no extra turn.
        if (validation >= 20 && validation <= 60) {
            validation = (7 + (powerPercent >> 3)) << 8;
            int[] dirResult = {0,0}; fixedLength = random.nextInt() & 15;
            if (ballY[currentPlayer] < 10) {
                ballY[currentPlayer] += 10; shotStartY[currentPlayer] += 10; fixedLength = 0;
            }
            if (ballX[currentPlayer] >= 64) { aimAngle = 108; rotateAim(fixedLength); }
            else { aimAngle = 36; rotateAim(-fixedLength); }
            computeDirection(validation, dirResult, (short) aimAngle);
            rollX = dirResult[0] >> 8; rollY = dirResult[1] >> 8;
            stepCount = 1; ballMotion = 0;
        }
        if (ballMotion == 0) prepareRoll();
        if (ballMotion == 2) {
            subState = 1;
            if (bonusCount == 0) updateTargetDistance();
        }
    }

    private void updateTargetDistance() {
        int oldA = currentPlayer;
        int oldC = cpuTurn;
        int dx1 = ballX[currentPlayer] - strokeStartX;
        int dy1 = ballY[currentPlayer] - strokeStartY;
        if (dx1 < 0) dx1 = -dx1;
        if (dy1 < 0) dy1 = -dy1;
        if (dx1 > dy1) shotDistance = dx1 + dy1 / 4;
        else shotDistance = dy1 + dx1 / 4;
        // Octagonal distance times 3/2, divided by terrainLevel, which must not be 0. For example, dx 8
        // and dy 4 give 9, then 13 with terrainLevel 1.
        shotDistance *= 3; shotDistance /= 2; shotDistance /= terrainLevel;
        if (bonusCount != 0) {
            chooseNextPlayer();
            computeDistance(currentPlayer);
        }
        // currentPlayer and cpuTurn are restored so that this method leaves them as they
        // were before the calls above.
        currentPlayer = oldA;
        cpuTurn = oldC;
    }

    private void planMove() {
        int startX = 0;
        int startY = 0;
        int dx = targetX - ballX[currentPlayer];
        int dy = targetY - ballY[currentPlayer];

        accumX = 0;
        accumY = 0;
        shotStartX[currentPlayer] = ballX[currentPlayer];
        shotStartY[currentPlayer] = ballY[currentPlayer];

        if (stepCount == 0) {
            strokeStartX = shotStartX[currentPlayer];
            strokeStartY = shotStartY[currentPlayer];
        }

        shotDistance = 0;
        driftY = driftX = 0;
        stepDivisor = 3;
        stepsLeft = driftMark = 0;
        arcY = 0;

        bonusCount = arcX = arcY = 0;
        arcStepX = arcStepY = 0;
        ballHeight = 0;

        velX = dx << 8;
        velY = dy << 8;

        if (terrainLevel > puttingLevel) {
            int[] bonusPos2 = {0, 0};
            // The floor of 2048 keeps mm1 at 8 or more, so the divisions below never divide by
            // zero. Example: shotLength 2048 and puttPower 150 give mm1 = 8 × 3 = 24.
            if (shotLength < 2048) shotLength = 2048;
            int mm1 = shotLength >> 8;
            if (puttPower > 100) mm1 *= (puttPower / 50);
            stepsLeft = mm1;
            driftMark = mm1;
            velX /= mm1;
            velY /= mm1;
            int bonusBase = windStrength * 7;
            int scaledBase = bonusBase * shotLength;
            int scaledBase2 = (scaledBase / 100) * 1;
            int adjustedBase = scaledBase2 / 1;
            if (cpuTurn == 1) adjustedBase /= 4;
            int totalBonus = windDirection * 18;
            computeDirection(adjustedBase, bonusPos2, totalBonus);
            windStepX = bonusPos2[0] / mm1;
            windStepY = bonusPos2[1] / mm1;
            windStepDeltaX = windStepX / 25;
            windStepDeltaY = windStepY / 25;
            return;
        }

        int adx = dx < 0 ? -dx : dx;
        int ady = dy < 0 ? -dy : dy;
        if (adx == 0 && ady == 0) {
            if (adx == 0) {
                targetX = ballX[currentPlayer];
                targetY = ballY[currentPlayer];
                driftGrowSteps = 1;
                driftSteps = 1;
                stepsToApex = 1;
                velX = velY = 0;
                stepDivisor = 1;
                return;
            }
        } else {
            int minDist = adx <= ady ? ady + (adx / 4) : adx + (ady / 4);
            int baseCost = clubLofts[clubIndex];
            if (stepCount == 0) minDist = (minDist * baseCost) / 30;
            int costPct = (baseCost * (50 + powerPercent / 2)) / 100;
            if (stepCount > 0) costPct /= 10;

            climbStep = (costPct << 9);

            stepDivisor = 5;
            if (minDist < 30) stepDivisor = 2;
            int steps = (minDist << 1) / stepDivisor;
            if (steps == 0) steps = 4;

            driftMark = steps;
            stepsLeft = driftMark;
            windStepX /= steps;
            windStepY /= steps;
            int stepFactor = 3;
            driftSteps = driftGrowSteps = ((stepFactor * steps) / 4) >> 1;
            stepsToApex = steps >> 1;
            climbStep /= steps;

            if (costPct == 0) {
                velX /= steps;
                velY /= steps;
                descentVelX = velX;
                descentVelY = velY;
            } else {
                arcStepX = velX / 2;
                int stepFactor4 = 3;
                int accelMultX = velX * stepFactor4;
                velX = accelMultX / 2;
                arcStepY = velY / 2;
                int accelMultY = velY * stepFactor4;
                velY = accelMultY / 2;
                descentVelX = velX / 3;
                descentVelY = velY / 3;
                arcStepX /= steps;
                arcStepY /= steps;
                velX /= steps;
                descentVelX /= steps;
                velY /= steps;
                descentVelY /= steps;
            }
            if (stepsToApex < 1) stepsToApex = 1;
        }
    }

    /**
     * Sets up a straight roll by the roll offset. The larger axis gets exactly one pixel (256) per
     * step, so stepsLeft equals that axis length. Example: offset (6, -3) gives 256 and -128 per
     * step over 6 steps.
     */
    private void prepareRoll() {
        if (clubIndex == 13 || terrainLevel > 1) {
            ballMotion = 2;
            return;
        }

        ballMotion = 1;
        subState = 0;
        ballMoving = true;

        int tx = rollX + ballX[currentPlayer];
        int ty = rollY + ballY[currentPlayer];
        targetX = tx;
        targetY = ty;
        shotInProgress = true;
        velX = rollX << 8;
        velY = rollY << 8;

        int adx = rollX < 0 ? -rollX : rollX;
        int ady = rollY < 0 ? -rollY : rollY;

        if (adx == ady && adx == 0) {
            subState = 1;
            ballMotion = 2;
            return;
        }
        if (adx <= ady) {
            velX /= ady;
            velY /= ady;
            stepsLeft = ady;
        } else {
            velX /= adx;
            velY /= adx;
            stepsLeft = adx;
        }
        driftMark = stepsLeft;
    }

    /**
     * Fills hudTable with one row per level. Each row holds the level number, the holePars value,
     * 0 and 500. Rows up to holeIndex then get a saved value and a running difference in columns
     * 2 and 3.
     */
    private void buildScorecard() {
        int posA, posB;

        scrollOffset = 0;
        releaseAllCommands();
        selectCommand(7);
        if (playerCount > 1 && isMatchplay != 1) selectCommand(10);
        if (isMatchplay != 1) {
            int slot1 = 0;

            short idx1 = 72;
            for (int i = 0; i < 18; i++) {

                hudTable[slot1++] = i + 1;
                hudTable[slot1++] = holePars[i];
                hudTable[slot1++] = 0;
                hudTable[slot1++] = 500;

                int m = idx1 + 1;
                hudTable[idx1] = i + 1;

                int n = m + 1;
                hudTable[m] = holePars[i];

                hudTable[n++] = 0;
                hudTable[n++] = 500;

                idx1 = (short) n;
            }

            int slot2 = 0;

            strokeTotal1 = 0;
            parTotal1 = strokeTotal1;
            int i = 0;
            while (i <= holeIndex) {
                posA = slot2 + 2;

                short idx2 = holePars[i];
                short target = saveData[60 + i];

                int slot3 = posA + 1;

                hudTable[posA] = target;

                parTotal1 += idx2;
                strokeTotal1 += target;
                if (target != 0) {
                    int v = strokeTotal1 - parTotal1;
                    posB = slot3 + 1;

                    hudTable[slot3] = (short) v;
                } else {
                    hudTable[slot3] = 0;
                    posB = slot3 + 1;
                }
                i++;
                slot2 = posB;
            }

            int s4 = 72;
            parTotal2 = strokeTotal2 = 0;
            int i2 = 0;
            while (i2 <= holeIndex) {
                s4 += 2;

                short needed = holePars[i2];
                short saved = saveData[60 + i2 + 18];

                int posA2 = s4 + 1;
                hudTable[s4] = saved;

                parTotal2 += needed;

                strokeTotal2 += saved;
                if (saved != 0) {
                    int v2 = strokeTotal2 - parTotal2;
                    int posB2 = posA2 + 1;
                    hudTable[posA2] = (short) v2;
                    s4 = posB2;
                } else {
                    hudTable[posA2] = 0;
                    s4 = posA2 + 1;
                }
                i2++;
            }
        } else {
            int sa = 0;
            for (int i = 0; i < 18; i++) {

                hudTable[sa++] = i + 1;

                int s5 = sa + 1;
                hudTable[sa] = 0;
                hudTable[s5++] = 0;
                hudTable[s5++] = 500;
                sa = s5;
            }
            // In this branch parTotal1 and strokeTotal1 serve as saveData indices for the two sides'
            // per-level values, 18 bytes apart.
            parTotal1 = 96;
            strokeTotal1 = parTotal1 + 18;
            int levelIdx = 0;
            int base = 0;
            while (levelIdx <= holeIndex) {
                hudTable[base + 3] = 0;

                short me = saveData[parTotal1];
                short oppo = saveData[strokeTotal1];

                int diff = me - oppo;
                if (diff != 0) {
                    if (diff > 0) hudTable[base + 1] = (short) diff;
                    else hudTable[base + 2] = (short) (-diff);
                }

                levelIdx++;
                parTotal1++;
                strokeTotal1++;
                base += 4;
            }
        }
        scrollOffset = holeIndex;
        // The scroll position never exceeds holeCount − 3.
        int maxScroll = holeCount - 3;
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (holeIndex + 1 >= holeCount) saveData[0] = 51;
    }

    private boolean handleScroll(byte direction) {
        animFrame3 = 0;
        // courseBlocks << 5 is the scroll limit in pixels, so values under 5 never scroll.
        if ((courseBlocks < 5) || (terrainLevel >= 2)) return false;
        if (direction == -1) {
            // scroll back
            if (baseOffset > animFrame2) {
                animFrame3 = 1;
                stripIndex--;
                // stripIndex is a ring index over stripCount strips and wraps at both ends.
                if (stripIndex < 0) stripIndex = (byte)(stripCount - 1);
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
                    stripIndex--;
                    if (stripIndex < 0) stripIndex = (byte)(stripCount - 1);
                    drawRow(stripIndex, animFrame2 - 2);
                }
            }
        } else {
            // scroll forward
            if (baseOffset < animFrame2 + holeWidth) {
                animFrame3 = 1;
                stripIndex++;
                if (stripIndex >= stripCount) stripIndex = 0;
                baseOffset += 4;
                animFrame3 = 0;
                return true;
            } else if (((courseBlocks << 5) - (baseOffset + 128)) < 6) {
                return false;
            } else {
                animFrame2 += 2;
                baseOffset += 2;
                System.out.println("scrolll " + animFrame2);
                if ((animFrame2 & 3) == 0) {
                    animFrame3 = 1;
                    int hm = (byte) (stripIndex + 32);
                    if (hm >= stripCount) hm -= stripCount;
                    stripIndex++;
                    if (stripIndex >= stripCount) stripIndex = 0;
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
        // Draws a plain green strip with a five-row marker centred on (holeX, holeY), with row
        // widths 3, 5, 5, 5, 3. Each marker row is drawn only when it falls within rows srcRow*4
        // to srcRow*4+3, at its y & 3.
        if (terrainLevel > puttingLevel) {
            g.setColor(65280);
            g.fillRect(0, 0, 128, 4);
            int h = srcRow;
            if (holeY - 2 >= h * 4 && holeY - 2 <= h * 4 + 3) {
                int i1 = holeY - 2 & 3;
                g.setColor(0);
                g.drawLine(holeX - 1, i1, holeX + 1, i1);
            }
            if (holeY - 1 >= h * 4 && holeY - 1 <= h * 4 + 3) {
                int i1 = holeY - 1 & 3;
                g.setColor(0);
                g.drawLine(holeX - 2, i1, holeX + 2, i1);
            }
            if (holeY >= h * 4 && holeY <= h * 4 + 3) {
                int i1 = holeY & 3;
                g.setColor(0);
                g.drawLine(holeX - 2, i1, holeX + 2, i1);
            }
            if (holeY + 1 >= h * 4 && holeY + 1 <= h * 4 + 3) {
                int i1 = holeY + 1 & 3;
                g.setColor(0);
                g.drawLine(holeX - 2, i1, holeX + 2, i1);
            }
            if (holeY + 2 >= h * 4 && holeY + 2 <= h * 4 + 3) {
                int i1 = holeY + 2 & 3;
                g.setColor(0);
                g.drawLine(holeX - 1, i1, holeX + 1, i1);
                return;
            } else {
                return;
            }
        }
        int k = srcRow & 7;
        if (terrainLevel < puttingLevel) {
            // background
            int mmm = 0;
            for (int j1 = 0; j1 < 4; j1++)
                g.drawImage(artImages[6], 32 * j1, -(k * 4),
                        Graphics.TOP | Graphics.LEFT);
            g.translate(0, 0);
            int si = destY * 2;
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
                    if (thisTile != 0) {
                        int neededTiles = 16 - (thisTile - xStart);
                        if (numTiles < neededTiles) neededTiles = numTiles;
                        g.setClip(thisTile, j1, neededTiles, 1);
                        g.drawImage(artImages[1], xStart, j1 + (j1 & 1) * -1, 20);
                        xStart += 16;
                        int rr2 = numTiles - neededTiles;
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
        if (iii + 8 < lineData.length) {
            while (row < 4) {
                int bgColor = lineData[iii++];
                int spriteFrame = lineData[iii++];
                if (bgColor != 0 && bgColor != 2 && bgColor != 1) {
                    if (bgColor >= 20) {
                        if (row == 0) {
                            int si1 = 3; // Determine which enemy palette to use
                            int sk = 0;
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
                            g.drawImage(directionImages[si1], curX, sk, 20);
                        } else if (bgColor == 20 || bgColor == 40 ||
                                bgColor == 60 || bgColor == 80) {
                            int si = (bgColor - 20) / 20;
                            g.drawImage(directionImages[si], curX, row, 20);
                        }
                    } else {
                        g.setColor(barColors[bgColor]);
                        g.drawLine(curX, row, curX + spriteFrame, row);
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
                if (curX >= 128 || lineData[iii] == -1) {
                    curX = 0;
                    row++;
                    iii = (destY + row) * paletteIndex;
                }
            }
        }
        // Draws an 11-row vertical marker at column holeX ending at opY. The bottom 7 rows are a
        // white and black pair, the 3 rows above are white and red, and the top is a red tip. Only
        // rows inside this strip are drawn, at their y & 3.
        int opY = curY * terrainLevel;
        if (terrainLevel < puttingLevel &&
                destY <= opY &&
                (destY + 3) >= opY - 10) {
            int ex = holeX;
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
        if (type < 0 || type >= 60) type = 0;
        return type;
    }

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
        int max = menuSizes[currentLevel];
        // While keyClear has pending input, only it advances and no choice is made.
        if (keyClear.pending > 0) {
            keyClear.clear();
            return -1;
        }
        // Each move animates: animSpeed accumulates until it reaches ±menuRowHeight, then the cursor
        // moves one entry and wraps. Example: menuRowHeight 9 takes three frames at speed 3.
        animLoops += animSpeed;
        if (animLoops >= menuRowHeight) {
            animLoops = animSpeed = 0;
            if (--currentIndex < 0) currentIndex = max - 1;
        } else if (animLoops <= -menuRowHeight) {
            animLoops = animSpeed = 0;
            if (++currentIndex > max - 1) currentIndex = 0;
        }
        if (animSpeed == 0) {
            if (tryDown()) {
                animSpeed = -3;
            } else if (tryKey8()) {
                animSpeed = -3;
            } else if (tryUp()) {
                animSpeed = 3;
            } else if (tryKey2()) {
                animSpeed = 3;
            }
        }
        if ((tryFire() || keyPressed[2]) && animSpeed == 0) {
            clearCommand(2);
            // menuStarts adds the start of the current menu, so the result is an entry id across
            // all menus.
            return currentIndex + menuStarts[currentLevel];
        }
        return -1;
    }

    // Copies the four stats of the slot's golfer into slot 1 and the slot itself
    private void loadGolferStats(int spriteId) {
        int srcId = spriteId;
        if (spriteId != 0) srcId = 1;
        // golferStats holds four bytes per golfer.
        powerStat[srcId] = powerStat[1] = golferStats[golfers[srcId] * 4];
        accuracyStat[srcId] = accuracyStat[1] = golferStats[golfers[srcId] * 4 + 1];
        bunkerStat[srcId] = bunkerStat[1] = golferStats[golfers[srcId] * 4 + 2];
        nerveStat[srcId] = nerveStat[1] = golferStats[golfers[srcId] * 4 + 3];
    }

	private void setLevel(int level)
	{
		currentLevel = level;
		currentIndex = menuSizes[currentLevel];
		if (currentIndex > 5)
		{
			currentIndex = 5;
		}
		maxSelection = currentIndex;
		if ((currentIndex & 1) == 0)
		{
			currentIndex--;
		}
		currentIndex = currentIndex / 2;
		halfSpan = currentIndex;
		currentIndex = 0;
	}

	private void runGameLoop()
	{
		menuColor = 4210752;
		int done = 0;
		setLevel(currentLevel);
		int idle = 0;
		tickAllActions();
		menuRowHeight = barImageLit.getHeight();
		hasSavedRound = 0;
		if (saveData[0] == 95)
		{
			hasSavedRound = 1;
		}
		while (done == 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			int step;
			switch ((step = nextStep()))
			{
				case 0:
				{
					isMatchplay = 0;
					playerCount = 1;
					pageText = null;
					System.gc();
					if (saveData[0] == 95 && showDialog(
							getLabel(26),
							getLabel(27), true,
							getLabel(38), getLabel(39), 0) == 0)
					{
						screenState = 3;
						subState = 0;
						return;
					}
					pageText = null;
					messageTimer = 1;
					repaint();
					serviceRepaints();
					golfers[1] = 0;
					golfers[0] = 0;
					courseIndex = 0;
					loadGolferStats(0);
					loadGanim(0);
					holeIndex = -1;
					startNextHole(0);
					saveData[60] = 0;
					saveData[78] = 0;
					writeSave();
					return;
				}
				case 1:
					isMatchplay = 0;
					opponentMenu = 2;
					setLevel(2);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 2:
					isMatchplay = 1;
					opponentMenu = 3;
					setLevel(3);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 3:
					if (hasSavedRound > 0)
					{
						readSave();
						done = 1;
						break;
					}
					selectCommand(2);
					break;

				case 4:
					setLevel(4);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 5:
				case 23:
					setLevel(5);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 6:
				{
					showDialog("",
							new StringBuffer().append("\n\n").append(getLabel(6)).toString(),
							true, null, null, 3);
					showHelpText(null, 3);
					pageText = null;
					System.gc();
					wakeGame();
					subState = 0;
					screenState = 3;
					done = 1;
					break;
				}
				case 7:
					moreGamesMode = 1;
					if (moreGamesMode == 2)
					{
						try
						{
							if (showDialog("", getLabel(82), true, getLabel(38), getLabel(39), 0) == 1)
							{
								quit();
							}
						}
						catch (Exception e)
						{
						}
					}
					if (moreGamesMode == 1)
					{
						showDialog("", getLabel(67), true, getLabel(37), null, 0);
					}
					subState = 0;
					screenState = 3;
					done = 1;
					break;

				case 8:
					return;

				case 9:
					playerCount = 1;
					if (saveData[0] == 95 && showDialog(
							getLabel(26),
							getLabel(27), true,
							getLabel(38), getLabel(39), 0) == 0)
					{
						screenState = 3;
						subState = 0;
						return;
					}
					screenState = 4;
					subState = 0;
					done = 1;
					break;

				case 10:
				case 11:
				case 12:
				case 13:
					opponentHuman = 1;
					// Only these two entries play against the phone.
					if ((currentLevel == 2 && currentIndex == 1) || (currentLevel == 3 && currentIndex == 0))
					{
						opponentHuman = 0;
					}
					playerCount = 2;
					if (saveData[0] == 95 && showDialog(
							getLabel(26),
							getLabel(27), true,
							getLabel(38), getLabel(39), 0) == 0)
					{
						screenState = 3;
						subState = 0;
						return;
					}
					screenState = 4;
					subState = 0;
					done = 1;
					break;

				case 14:
				case 22:
					DeviceControl.stopVibra();
					selectCommand(2);
					soundEnabled ^= 1;
					if (soundEnabled == 1)
					{
						playSound(1);
					}
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					}
					writeSaveHeader();
					break;

				case 15:
					selectCommand(2);
					vibraEnabled ^= 1;
					if (vibraEnabled == 1)
					{
						try
						{
							DeviceControl.startVibra(50, 250);
						}
						catch (IllegalStateException e)
						{
						}
					}
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					}
					writeSaveHeader();
					break;

				case 17:
				case 18:
				case 19:
				{
					showHelpText(null, currentIndex);
					setLevel(5);
					selectCommand(2);
					break;
				}
				case 20:
					wakeGame();
					releaseAllCommands();
					tickAllActions();
					screenState = 6;
					subState = savedSubState;
					menuState = savedMenuState;
					// Menu state 3 always opens at sub state 0, whatever savedSubState holds.
					if (menuState == 3)
					{
						subState = 0;
					}
					selectCommand(savedSlot);
					selectCommand(savedBackSlot);
					done = 1;
					break;

				// Ignored when suspended is set.
				case 21:
					if (suspended)
					{
						break;
					}
					screenState = 6;
					subState = 0;
					menuState = 5;
					exitCode = 8;
					return;

				case 24:
					if (showDialog(getLabel(28), getLabel(29), true, getLabel(38), getLabel(39), 0) == 1)
					{
						releaseAllCommands();
						screenState = 3;
						subState = 0;
						ganimFrame = null;
						done = 1;
					}
					if (screenState == 8)
					{
						currentIndex = 0;
						releaseAllCommands();
						selectCommand(2);
					}
					writeSave();
					break;

				case 25:
				case 26:
				case 27:
					courseIndex = currentIndex;
					setLevel(8);
					selectCommand(2);
					// Preselects the entry matching the stored holeCount: 18 is entry 0, 9 is
					// entry 1, 4 is entry 2. This must stay in step with the reverse mapping in
					// cases 28 to 30.
					if (holeCount == 18)
					{
						currentIndex = 0;
						break;
					}
					else if (holeCount == 9)
					{
						currentIndex = 1;
						break;
					}
					else if (holeCount == 4)
					{
						currentIndex = 2;

					}
					break;

				case 28:
				case 29:
				case 30:
				{
					switch (currentIndex)
					{
						case 1:
							holeCount = 9;
							break;

						case 2:
							holeCount = 4;
							break;

						default:
							holeCount = 18;
							break;

					}

					writeSaveHeader();

					messageTimer = 1;
					repaint();
					serviceRepaints();
					loadGanim(0);
					holeIndex = -1;
					startNextHole(0);
					saveData[60] = 0;
					saveData[78] = 0;
					writeSave();
					return;

				}
			}
			if (keyPressed[4])
			{
				done = 1;
			}
			if (keyPressed[3])
			{
				if (currentLevel == 7)
				{
					screenState = 4;
					subState = 0;
					done = 1;
				}
				else if (currentLevel == 5 && screenState == 8)
				{
					currentLevel = 6;
					setLevel(6);
					releaseAllCommands();
					selectCommand(2);
				}
				else if (currentLevel == 8)
				{
					setLevel(7);
					selectCommand(3);
				}
				else
				{
					setLevel(0);
					releaseAllCommands();
					selectCommand(4);
					selectCommand(2);
				}
			}
			repaint();
			serviceRepaints();
			waitFrame((int) (frameDelay - (System.currentTimeMillis() - currentTimeMillis)));
			frameCount++;
		}
	}

	private int showHelpText(String text, int page)
	{
		StringBuffer buffer = new StringBuffer();
		String helpText;
		try
		{
			helpText = new String(readResourceChars("LangHelps.txt", helpLanguage, page));
		}
		catch (IOException e)
		{
			helpText = "err";
		}
		buffer.append(helpText);
		int indexOf;
		if (page == 3 && (indexOf = helpText.indexOf("1.0.0")) >= 0)
		{
			buffer.delete(indexOf, indexOf + 5);
			buffer.insert(indexOf, ((MIDlet) app).getAppProperty("MIDlet-Version"));
		}
		int result = showDialog(text,
				buffer.toString(), false, getLabel(37), null, 0);
		buffer.setLength(0);
		System.gc();
		return result;
	}

	private String wrapText(String text, int width)
	{
		char[] chars = new char[text.length() + 30];
		text.getChars(0, text.length(), chars, 30);
		int out = 0;
		int src = 30;
		int lineStart = 30;
		int lines = 0;
		while (src < chars.length && chars[src] != 0)
		{
			if (chars[src] == '\n')
			{
				chars[out++] = chars[src++];
				lineStart = src;
				continue;
			}
			int scan;
			for (scan = src; scan < chars.length && chars[scan] == ' '; scan++)
			{
			}
			if (scan == chars.length || chars[scan] == '\n')
			{
				src = scan;
				continue;
			}
			int wordStart = scan;
			while (scan < chars.length && chars[scan] != ' ' && chars[scan] != '\n')
			{
				scan++;
			}
			if (charsWidth(chars, wordStart, scan - wordStart) < width)
			{
				if (charsWidth(chars, lineStart, scan - lineStart) < width)
				{
					while (src < scan)
					{
						chars[out++] = chars[src++];
					}
					continue;
				}
				chars[out++] = '\n';
				while (chars[src] == ' ')
				{
					src++;
				}
				lineStart = src;
				continue;
			}
			while (charsWidth(chars, lineStart, src - lineStart + 1) < width)
			{
				chars[out++] = chars[src++];
			}
			chars[out++] = '\n';
			lineStart = src;
		}
		return new String(chars, 0, out);
	}

	private int showDialog(String title, String message,
			boolean modal, String opt1, String opt2, int timeout)
	{
		int prevScreen = screenState;
		int savedMenuColor = menuColor;
		int savedDelay = frameDelay;
		frameDelay = 100;
		dialogSavedSlot = activeSlot;
		dialogSavedBackSlot = activeBackSlot;
		frameCount = 0;
		releaseAllCommands();
		pageHeight = lineHeight * 11;
		while (pageHeight > 92)
		{
			pageHeight -= lineHeight;
		}
		String wrapped = wrapText(message, 104);
		int done = 0;
		if (opt1 != null && opt2 != null)
		{
			selectCommand(0);
			selectCommand(1);
		}
		else if (opt1 != null)
		{
			selectCommand(3);
		}
		int newlines = 0;
		int textLen;
		for (textLen = 0; textLen < wrapped.length() && wrapped.charAt(textLen) != 0;
				textLen++)
		{
			if (wrapped.charAt(textLen) == '\n')
			{
				newlines++;
			}
		}
		int endsWithNewline = 1;
		if (wrapped.charAt(textLen - 1) != '\n')
		{
			newlines++;
			endsWithNewline = 0;
		}
		lineCount = newlines;
		scrollY = 0;
		dialogResult = 0;
		maxScroll = newlines * lineHeight - pageHeight;
		if (maxScroll < 0)
		{
			maxScroll = 0;
		}
		lineOffsets = new int[newlines + 1];
		lineOffsets[0] = 0;
		if (endsWithNewline == 0)
		{
			lineOffsets[newlines] = wrapped.length();
		}
		int lineIdx = 1;
		for (int k = 0; k < textLen; k++)
		{
			if (wrapped.charAt(k) == '\n')
			{
				lineOffsets[lineIdx++] = k;
			}
		}
		pageText = wrapped;
		screenState = 7;
		while (!released && done == 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			clearAllActions();
			if (keyFire.count != 0 && opt1 != null && opt2 == null)
			{
				dialogResult = 0;
				break;
			}
			if (keyPressed[3])
			{
				dialogResult = 0;
				releaseAllCommands();
				done = 1;
			}
			if (keyUp.count > 0 || key2.count > 0)
			{
				keyUp.tick();
				key2.tick();
				scrollY -= lineHeight;
				if (scrollY < 0)
				{
					scrollY = 0;
				}
			}
			if (keyDown.count > 0 || key8.count > 0)
			{
				keyDown.tick();
				key8.tick();
				scrollY += lineHeight;
				if (scrollY > maxScroll)
				{
					scrollY = maxScroll;
				}
			}
			if (keyPressed[1])
			{
				releaseAllCommands();
				dialogResult = 0;
				done = 1;
			}
			if (keyPressed[0] || tryFire())
			{
				releaseAllCommands();
				dialogResult = 1;
				done = 1;
			}
			repaint();
			serviceRepaints();
			waitFrame((int) (frameDelay - (System.currentTimeMillis() - currentTimeMillis)));
			frameCount++;
			if (opt1 == null && opt2 == null && frameCount >= timeout)
			{
				done = 1;
			}
		}
		releaseAllCommands();
		selectCommand(dialogSavedSlot);
		selectCommand(dialogSavedBackSlot);
		frameDelay = savedDelay;
		screenState = prevScreen;
		menuColor = savedMenuColor;
		needsRepaint = true;
		// Returns 1 only when key 0 or action E confirmed; back, key 1, a timeout or released
		// give 0.
		return dialogResult;
	}

	private void updatePalette(int value)
	{

		if (!canContinue)
		{
			return;
		}
		int[] thresholds = {106, 82, 58, 34, 8, 0, 0};
		for (int k = 0; k < 4; k++)
		{
			if (value <= thresholds[k] && value > thresholds[k + 1])
			{
				if (countdown != k)
				{
					countdown = k;
					curPulse = countdown;
				}
			}
		}
	}

	private void loadGanim(int index)
	{
		int which = golfers[index];
		// The old frame is dropped and collected before loading so that both images are never held
		// at once; a golfers value outside 0 to 3 or a load failure leaves it null.
		ganimFrame = null;
		System.gc();
		try
		{
			if (which == 0)
			{
				ganimFrame = Image.createImage("/art/ganim1.png");
			}
			if (which == 1)
			{
				ganimFrame = Image.createImage("/art/ganim2.png");
			}
			if (which == 2)
			{
				ganimFrame = Image.createImage("/art/ganim3.png");
			}
			if (which == 3)
			{
				ganimFrame = Image.createImage("/art/ganim4.png");
			}
		}
		catch (Throwable e)
		{
			System.out.println(new StringBuffer().append(" read failed ").append(e.toString()).toString());
		}
	}

	private void paintFrame(Graphics graphics)
	{
		drawRectOrFill(graphics, 0, 1, 0, 0, 128, 128);
		if (artImages[5] != null)
		{
			graphics.drawImage(artImages[5], 0, 0, 20);
		}
	}

	private void drawNumber(Graphics graphics, int value, int style, int x, int y)
	{
		int[] digits = new int[10];
		int count = 0;
		int[] widths = {2, 6, 8, 6, 14, 6, 20, 6, 26, 6, 32, 6, 38, 5, 44, 7, 52, 6, 58, 6, 64, 9, 74, 6, 80, 6, 86, 6, 92,
				4, 96, 8, 104, 3, 108, 4, 114, 3, 118, 10, 128, 6};
		if (y < 0 || y >= 122)
		{
			return;
		}
		if (value < 1000)
		{
			int hundreds;
			if ((hundreds = value / 100) > 0)
			{
				count++;
				digits[0] = hundreds;
			}
			int rest;
			if (((rest = value % 100) >= 10 || count != 0))
			{
				int tens;
				if (((tens = rest / 10) == 0 && count > 0) || tens > 0)
				{
					digits[count++] = tens;
				}
				rest %= 10;
			}
			digits[count++] = rest;
		}
		switch (style)
		{
			case 1:
				digits[count++] = 10;
				digits[count++] = 11;
				digits[count++] = 12;
				break;

			case 2:
				digits[count++] = 13;
				digits[count++] = 14;
				break;

			case 3:
				digits[count++] = 3;
				digits[count++] = 15;
				break;

			case 4:
				digits[count++] = 16;
				break;

			case 5:
				digits[count++] = 11;
				digits[count++] = 15;
				break;

			case 6:
				digits[count++] = 17;
				digits[count++] = 15;
				break;

			case 7:
				digits[count++] = 18;
				digits[count++] = 15;
				break;

			case 8:
				digits[count++] = 19;
				break;

			case 9:
				digits[count++] = 20;
				break;

			case 10:
				digits[count++] = 13;
				break;

			case 0:
			default:
				break;

		}
		graphics.setClip(x, y, 1, 10);
		graphics.drawImage(artImages[4], x, y, 20);
		x++;
		if (count == 0)
		{
			graphics.setClip(0, 0, 128, 128);
			return;
		}
		for (int d = 0; d < count; d++)
		{
			int digit;
			int idx = (digit = digits[d]) << 1;
			int left = widths[idx];
			int width = widths[idx + 1];
			graphics.setClip(x, y, width, 10);
			graphics.drawImage(artImages[4], x - left, y, 20);
			x += width;
		}
		graphics.setClip(0, 0, 128, 128);
	}

	private void paintGanim(Graphics graphics)
	{
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (markerFrame < 4)
		{
			graphics.drawImage(iconImages[markerFrame], markerX, markerY, 20);
			return;
		}
		if (markerFrame == 4)
		{
			directGraphics.drawImage(iconImages[0], markerX, markerY, 20, 8192);
			return;
		}
		if (markerFrame == 5)
		{
			directGraphics.drawImage(iconImages[3], markerX, markerY, 20, 16384);
			return;
		}
		if (markerFrame == 6)
		{
			directGraphics.drawImage(iconImages[2], markerX, markerY, 20, 16384);
			return;
		}
		if (markerFrame == 7)
		{
			directGraphics.drawImage(iconImages[1], markerX, markerY, 20, 16384);
			return;
		}
	}

	private void loadPuttanImages()
	{
		Image image = null;
		int idx = golfers[currentPlayer];
		StringBuffer buffer;
		(buffer = new StringBuffer()).setLength(0);
		buffer.append("/art/puttan");
		// The sheet number is one more than the golfers entry, so entry 0 loads puttan1.png.
		buffer.append(String.valueOf(idx + 1));
		buffer.append(".png");
		try
		{
			image = Image.createImage(buffer.toString());
		}
		catch (IOException e)
		{
		}
		// Each of the four icons is a 14-pixel-high strip of the loaded sheet
		for (int row = 0; row < 4; row++)
		{
			Graphics graphics;
			(graphics = iconImages[row].getGraphics()).drawImage(image, 0, -row * 14, 20);
		}

	}

    private void loadLevel(int level) {
        String prefix = buildArtPath("eholes", (short) 5);
        try {
            // Exceptions are ignored, and parsing continues on whatever holeData holds.
            loadLevelData(prefix, holeIndex);
        } catch (Exception e) {
        }
        bulletY = 0;
        int pos = 0;
        byte flags = holeData[pos++];
        pos++;
        if ((flags & 0x80) == 128) {
            bulletY = 9;
        }
        courseBlocks = holeData[pos++];
        if (courseIndex == 0 && (holeIndex == 5 || holeIndex == 8 || holeIndex == 11 || holeIndex == 17)) {
            courseBlocks = 10;
        }
        if (courseIndex == 0 && holeIndex == 12) {
            courseBlocks = 9;
        }
        if (courseIndex == 1 && (holeIndex == 1 || holeIndex == 5 || holeIndex == 13 || holeIndex == 17)) {
            courseBlocks = 9;
        }
        teeX = holeData[pos++];
        teeY = (short) (holeData[pos++] - 10);
        // Start Y is given within the bottom 32-row block, less 10. With courseBlocks 9 and a stored
        // 20, teeY = 8*32 + 10 = 266.
        teeY = (short) ((courseBlocks - 1) * 32 + teeY);
        courseHeight = 32 * courseBlocks;
        // (left offset, width) pairs of the nine-row start marker
        byte[] markerShape = {3, 3, 2, 5, 1, 7, 0, 9, 0, 9, 0, 9, 1, 7, 2, 5, 3, 3};
        colHeights = null;
        collisionMap = null;
        attributeMap = null;
        colHeights = new byte[courseHeight];
        collisionMap = new byte[2 * courseHeight];
        attributeMap = new byte[2 * courseHeight];
        dataLength = paletteIndex * courseHeight;
        lineData = null;
        lineData = new byte[dataLength];
        // Each row holds up to ten (color, left, width) triples; a negative color marks a free slot.
        byte[] trapezoid = new byte[30 * courseHeight];
        byte[] xMap = new byte[200];
        for (int i = 0; i < courseHeight; ++i) {
            colHeights[i] = 64;
        }
        for (int i = 0; i < dataLength; ++i) {
            lineData[i] = -1;
        }
        for (int i = 0; i < trapezoid.length; ++i) {
            trapezoid[i] = -1;
        }
        for (int i = 0; i < 2 * courseHeight; ++i) {
            collisionMap[i] = 0;
            attributeMap[i] = 0;
        }
        for (int i = 0; i < 66; ++i) {
            levelData[i] = 0;
        }
        int holeSlot = 3;
        byte cadrCount = 0;
        byte bodyIndex = 0;
        int pointCount = 0;
        while (true) {
            if (cadrCount == 0) {
                bodyIndex = holeData[pos++];
                cadrCount++;
            }
            byte bodyType;
            if ((bodyType = holeData[pos++]) == -3) {
                if (bodyIndex == 5) {
                    curX = holeX = holeData[pos++];
                    curY = holeY = holeData[pos++];
                    curY = holeY = (short) (holeData[pos++] * 32 + holeY);
                    for (int layer = 0; layer < 4; layer++) {
                        entityData[layer] = holeData[pos++];
                    }
                    for (int layer = 0; layer < 4; layer++) {
                        short count = entityData[layer];
                        for (int j = 0; j < count; j++) {
                            levelLayers[layer][j] = holeData[pos++];
                            byte low = holeData[pos++];
                            byte high = holeData[pos++];
                            collisionLayers[layer][j] = (short) (high * 32 + low);
                        }
                    }
                    // Stamp a square of each object's size into the span table.
                    for (int layer = 0; layer < 4; layer++) {
                        int size = 16;
                        if (layer == 0) {
                            size = 9;
                        } else if (layer == 3) {
                            size = 22;
                        }
                        for (int j = 0; j < entityData[layer]; j++) {
                            short objX = levelLayers[layer][j];
                            short objY = collisionLayers[layer][j];
                            int top = objY - size / 2;
                            int bottom = objY + size / 2;
                            int rows;
                            if (top >= 0 && bottom < courseHeight) {
                                rows = size;
                            } else {
                                if (top < 0) {
                                    top = 0;
                                }
                                if (bottom > courseHeight - 1) {
                                    bottom = courseHeight - 1;
                                }
                                rows = bottom - top;
                            }
                            int startRow = top;
                            if (rows != 0) {
                                int color = layer * 20 + 20;
                                int left = objX - size / 2;
                                int rowOffset = 30 * startRow;
                                for (int r = 0; r < rows; r++) {
                                    int slot;
                                    for (slot = 0; slot < 30 && trapezoid[rowOffset + slot] >= 0; slot += 3) {
                                    }
                                    trapezoid[rowOffset + slot] = (byte) color;
                                    trapezoid[rowOffset + slot + 1] = (byte) left;
                                    trapezoid[rowOffset + slot + 2] = (byte) size;
                                    rowOffset += 30;
                                    color++;
                                }
                            }
                        }
                    }
                    // The marker is centred on the start position: nine rows from teeY - 4,
                    // columns from teeX - 4, in colour 7.
                    int markerLeft = teeX - 4;
                    int markerOffset = 30 * (teeY - 4);
                    int shapeIndex = 0;
                    int markerRow = 0;
                    while (markerRow < 9) {
                        int slot;
                        for (slot = 0; slot < 30 && trapezoid[markerOffset + slot] >= 0; slot += 3) {
                        }
                        trapezoid[markerOffset + slot] = 7;
                        trapezoid[markerOffset + slot + 1] = (byte) (markerShape[shapeIndex] + markerLeft);
                        trapezoid[markerOffset + slot + 2] = markerShape[shapeIndex + 1];
                        markerOffset += 30;
                        markerRow++;
                        shapeIndex += 2;
                    }
                    // Run-length encode every row into lineData.
                    int spanOffset = 0;
                    int lineOffset = 0;
                    int attrOffset = 0;
                    int row = 0;
                    while (row < courseHeight) {
                        int lineLen = 0;
                        for (int k = 0; k < 200; k++) {
                            xMap[k] = 0;
                        }
                        for (int k = 0; k < 30 && trapezoid[spanOffset + k] >= 0; k += 3) {
                            byte color = trapezoid[spanOffset + k];
                            byte left = trapezoid[spanOffset + k + 1];
                            byte width = trapezoid[spanOffset + k + 2];
                            for (int w = 0; w < width; w++) {
                                xMap[left + w] = color;
                            }
                        }
                        int x = 0;
                        int col = 0;
                        while (col < 128) {
                            int run = 1;
                            byte value = xMap[col++];
                            if (col == 128) {
                                run = 1;
                            } else {
                                while (col < 128 && xMap[col] == value) {
                                    col++;
                                    run++;
                                }
                            }
                            lineData[lineOffset + lineLen] = value;
                            lineData[lineOffset + lineLen + 1] = (byte) run;
                            lineLen += 2;
                            if (value == 2) {
                                attributeMap[attrOffset] = (byte) x;
                                attributeMap[attrOffset + 1] = (byte) run;
                                colHeights[row] = (byte) (x + run / 2);
                            }
                            if (value == 3) {
                                if (holeSlot == 3) {
                                    levelData[1] = row;
                                }
                                levelData[holeSlot++] = x;
                                levelData[holeSlot++] = x + run;
                            }
                            x += run;
                        }
                        row++;
                        attrOffset += 2;
                        lineOffset += paletteIndex;
                        spanOffset += 30;
                    }
                    int minX = 128;
                    int maxX = 0;
                    int holes = 0;
                    int k = 3;
                    while (levelData[k] != 0) {
                        if (minX > levelData[k]) {
                            minX = levelData[k];
                        }
                        if (maxX < levelData[k + 1]) {
                            maxX = levelData[k + 1];
                        }
                        k += 2;
                        holes++;
                    }
                    int center = (minX + maxX) / 2;
                    levelData[0] = (byte) center;
                    levelData[2] = (byte) holes;
                    // Store hole bounds relative to the centre of all holes.
                    for (int h = 3; levelData[h] != 0; h += 2) {
                        int holeLeft = levelData[h];
                        int holeRight = levelData[h + 1];
                        levelData[h] = holeLeft - center;
                        levelData[h + 1] = holeRight - center;
                    }
                    return;
                }
                cadrCount = 0;
                continue;
            }
            int startRow = holeData[pos++] * 100 + holeData[pos++];
            if (bodyType == 1 || bodyType == 3) {
                pointCount = holeData[pos++] * 100 + holeData[pos++];
            }
            if (bodyType == 2) {
                // Interpolate left and right edges across blocks of eight rows.
                int attrIndex = 0;
                int rowOffset = 0;
                byte left = holeData[pos++];
                byte right = holeData[pos++];
                // Type 2 always fills from row 0 and reads courseHeight / 8 + 1 edge pairs, one
                // per block boundary. It also stores each row's left edge and width in
                // collisionMap.
                for (int block = 0; block < courseHeight / 8; block++) {
                    byte prevLeft = left;
                    byte prevRight = right;
                    left = holeData[pos++];
                    right = holeData[pos++];
                    int leftStep = (left - prevLeft << 8) / 8;
                    int rightStep = (right - prevRight << 8) / 8;
                    int rightAcc = 0;
                    int leftAcc = 0;
                    for (int step = 0; step < 8; step++) {
                        byte x0 = (byte) (prevLeft + (leftAcc >> 8));
                        byte x1 = (byte) (prevRight + (rightAcc >> 8));
                        int slot;
                        for (slot = 0; slot < 30 && trapezoid[rowOffset + slot] >= 0; slot += 3) {
                        }
                        trapezoid[rowOffset + slot] = bodyIndex;
                        trapezoid[rowOffset + slot + 1] = x0;
                        collisionMap[attrIndex] = x0;
                        byte width = (byte) (x1 - x0);
                        trapezoid[rowOffset + slot + 2] = width;
                        collisionMap[attrIndex + 1] = width;
                        attrIndex += 2;
                        rowOffset += 30;
                        leftAcc += leftStep;
                        rightAcc += rightStep;
                    }
                }
                continue;
            }
            if (bodyType == 1) {
                int spanOffset = 30 * startRow;
                int x = holeData[pos++];
                int width = holeData[pos++];
                int slot;
                for (slot = 0; slot < 30 && trapezoid[spanOffset + slot] >= 0; slot += 3) {
                }
                trapezoid[spanOffset + slot] = bodyIndex;
                trapezoid[spanOffset + slot + 1] = (byte) x;
                trapezoid[spanOffset + slot + 2] = (byte) width;
                int rowOffset = spanOffset + 30;
                for (int p = 1; p < pointCount; p++) {
                    byte delta = holeData[pos++];
                    int widthDelta = delta & 7;
                    int shrink = delta >> 3 & 1;
                    int shift = delta >> 4 & 7;
                    int nextWidth;
                    if ((delta >> 7 & 1) == 1) {
                        x -= shift;
                        nextWidth = width + shift;
                    } else {
                        x += shift;
                        nextWidth = width - shift;
                    }
                    if (shrink == 1) {
                        width = nextWidth - widthDelta;
                    } else {
                        width = nextWidth + widthDelta;
                    }
                    if (width < 0) {
                        width = 0;
                    }
                    int rowSlot;
                    for (rowSlot = 0; rowSlot < 30 && trapezoid[rowOffset + rowSlot] >= 0; rowSlot += 3) {
                    }
                    trapezoid[rowOffset + rowSlot] = bodyIndex;
                    trapezoid[rowOffset + rowSlot + 1] = (byte) x;
                    trapezoid[rowOffset + rowSlot + 2] = (byte) width;
                    rowOffset += 30;
                }
                continue;
            }
            if (bodyType == 3) {
                // Like type 1, but every point covers two rows, the first being the midpoint.
                int spanOffset = 30 * startRow;
                int x = holeData[pos++];
                int width = holeData[pos++];
                int slot;
                for (slot = 0; slot < 30 && trapezoid[spanOffset + slot] >= 0; slot += 3) {
                }
                trapezoid[spanOffset + slot] = bodyIndex;
                trapezoid[spanOffset + slot + 1] = (byte) x;
                trapezoid[spanOffset + slot + 2] = (byte) width;
                int rowOffset = spanOffset + 30;
                int prevX = x;
                int prevWidth = width;
                for (int p = 1; p < pointCount; p += 2) {
                    byte delta = holeData[pos++];
                    int widthDelta = delta & 7;
                    int shrink = delta >> 3 & 1;
                    int shift = delta >> 4 & 7;
                    int nextWidth;
                    if ((delta >> 7 & 1) == 1) {
                        x -= shift;
                        nextWidth = width + shift;
                    } else {
                        x += shift;
                        nextWidth = width - shift;
                    }
                    if (shrink == 1) {
                        width = nextWidth - widthDelta;
                    } else {
                        width = nextWidth + widthDelta;
                    }
                    if (width < 0) {
                        width = 0;
                    }
                    int rowSlot;
                    for (rowSlot = 0; rowSlot < 30 && trapezoid[rowOffset + rowSlot] >= 0; rowSlot += 3) {
                    }
                    if (p == pointCount - 1) {
                        trapezoid[rowOffset + rowSlot] = bodyIndex;
                        trapezoid[rowOffset + rowSlot + 1] = (byte) x;
                        trapezoid[rowOffset + rowSlot + 2] = (byte) width;
                        break;
                    }
                    int midX = (prevX + x) / 2;
                    int widthSum;
                    if (((widthSum = prevWidth + width) & 1) == 1) {
                        widthSum++;
                    }
                    int midWidth = widthSum / 2;
                    trapezoid[rowOffset + rowSlot] = bodyIndex;
                    trapezoid[rowOffset + rowSlot + 1] = (byte) midX;
                    trapezoid[rowOffset + rowSlot + 2] = (byte) midWidth;
                    int nextRow = rowOffset + 30;
                    int nextSlot;
                    for (nextSlot = 0; nextSlot < 30 && trapezoid[nextRow + nextSlot] >= 0; nextSlot += 3) {
                    }
                    trapezoid[nextRow + nextSlot] = bodyIndex;
                    trapezoid[nextRow + nextSlot + 1] = (byte) x;
                    trapezoid[nextRow + nextSlot + 2] = (byte) width;
                    rowOffset = nextRow + 30;
                    prevX = x;
                    prevWidth = width;
                }
            }
        }
    }

    /**
     * View 3 rewrites only the first 128 lineData rows. This needs courseHeight of at least 128
     * and paletteIndex of at least 6 for the marker rows.
     */
    private void setupView(int typeView) {
        if (typeView == 3) {
            for (int i = 0; i < 128 * paletteIndex; ++i) {
                lineData[i] = -1;
            }
            int row = 0;
            for (int i = 0; i < 128; ++i) {
                int cadrVal = row * paletteIndex;
                lineData[cadrVal++] = 3;
                lineData[cadrVal++] = 60;
                lineData[cadrVal++] = 3;
                lineData[cadrVal] = 68;
                row++;
            }
            // Draws a colour-6 block around (holeX, holeY) on rows holeY - 2 to holeY + 2, so
            // holeY must be at least 2.
            int markX = this.holeX;
            int markY = this.holeY;
            int bS1 = (markY - 2) * paletteIndex;
            lineData[bS1++] = 3;
            lineData[bS1++] = (byte) (markX - 1);
            lineData[bS1++] = 6;
            lineData[bS1++] = 3;
            lineData[bS1++] = 3;
            lineData[bS1] = (byte) (128 - markX - 2);
            for (int k = 0; k < 3; ++k) {
                int offset = (markY - 1 + k) * paletteIndex;
                lineData[offset++] = 3;
                lineData[offset++] = (byte) (markX - 2);
                lineData[offset++] = 6;
                lineData[offset++] = 5;
                lineData[offset++] = 3;
                lineData[offset] = (byte) (128 - markX - 3);
            }
            int lastOffset = (markY + 2) * paletteIndex;
            lineData[lastOffset++] = 3;
            lineData[lastOffset++] = (byte) (markX - 1);
            lineData[lastOffset++] = 6;
            lineData[lastOffset++] = 3;
            lineData[lastOffset++] = 3;
            lineData[lastOffset] = (byte) (128 - markX - 2);
            for (int x = 0; x < 33; ++x) {
                this.drawRow(x, x * 4);
            }
            stripIndex = 0;
            this.animFrame2 = 0;
            baseOffset = this.animFrame2;
            holeWidth = 0;
            return;
        }
        terrainLevel = 1;
        this.animFrame2 = 0;
        stripCount = 32;
        stripIndex = 0;
        holeWidth = 0;
        // Taller levels start four blocks above the bottom, less four rows. courseBlocks 9 gives 156,
        // so 33 rows of step 4 reach 284, and baseOffset becomes 160.
        if (courseBlocks > 4) {
            stripCount = 33;
            stripIndex = 1;
            this.animFrame2 = (courseBlocks - 4) * 32;
            this.animFrame2 -= 4;
            stripIndex = 1;
            holeWidth = 4;
        }
        this.animFrame2 -= 0;
        if (this.animFrame2 < 0) {
            this.animFrame2 = 0;
        }
        int rowY = this.animFrame2;
        for (int i = 0; i < stripCount; ++i) {
            this.drawRow(i, rowY);
            rowY += 4;
        }
        baseOffset = this.animFrame2 + holeWidth;
    }

    /**
     * length becomes the scale in terrainLevel, with 2 treated as 1. When level is 0, length must not be
     * 0, because 64 is divided by it.
     */
    private void updateCamera(int level, int length) {
        int prevPhase2 = this.terrainLevel;
        this.terrainLevel = length;
        if (this.terrainLevel == 2) {
            this.terrainLevel = 1;
        }
        if (prevPhase2 > 1 && level == 0) {
            for (int i = 0; i < playerCount; ++i) {
                int dx = this.holeX - ballX[i];
                int dy = this.holeY - ballY[i];
                ballX[i] = this.curX - (this.holeX - ballX[i]) / 8;
                ballY[i] = this.curY - (this.holeY - ballY[i]) / 8;
                if (ballX[i] == this.curX && ballY[i] == this.curY) {
                    if (dx < 0) {
                        ballX[i] = this.curX + 1;
                    } else {
                        ballX[i] = this.curX - 1;
                    }
                    if (dy < 0) {
                        ballY[i] = this.curY + 1;
                    } else {
                        ballY[i] = this.curY - 1;
                    }
                }
            }
            this.holeX = this.curX;
            this.holeY = this.curY;
        }
        if (prevPhase2 == 1) {
            if (this.curY > ballY[currentPlayer] && this.curY - ballY[currentPlayer] > 14) {
                ballY[currentPlayer] = this.curY - 14;
            }
            if (this.curY < ballY[currentPlayer] && ballY[currentPlayer] - this.curY > 14) {
                ballY[currentPlayer] = this.curY + 14;
            }
            if (this.curX > ballX[currentPlayer] && this.curX - ballX[currentPlayer] > 14) {
                ballX[currentPlayer] = this.curX - 14;
            }
            if (this.curX < ballX[currentPlayer] && ballX[currentPlayer] - this.curX > 14) {
                ballX[currentPlayer] = this.curX + 14;
            }
            for (int j = 0; j < playerCount; ++j) {
                int bS = this.curX - ballX[j];
                int pb = this.curY - ballY[j];
                int hS = bS;
                if (bS < 0) {
                    hS = -bS;
                }
                int hP = pb;
                if (pb < 0) {
                    hP = -pb;
                }
                if (hS > 1 || hP > 1) continue;
                if (bS < 0) {
                    ballX[j] = this.curX + 1;
                } else {
                    ballX[j] = this.curX - 1;
                }
                if (pb < 0) {
                    ballY[j] = this.curY + 1;
                } else {
                    ballY[j] = this.curY - 1;
                }
            }
        }
        if (level == 0) {
            int midY;
            if ((midY = (this.curY + ballY[currentPlayer]) / 2) < 0) {
                midY = -midY;
            }
            this.goalY = levelData[1] - midY;
            this.goalY += 64 / this.terrainLevel;
        }
        int scaledX = this.curX * this.terrainLevel;
        int scaledY = this.curY * this.terrainLevel;
        if (level == 0) {
            // Centres the midpoint of cur and the active player at 64, half the 128-wide view. At
            // scale 1, curX 40 and ballX 60 give origin 14.
            this.cameraOriginX = 64 - (scaledX + ballX[currentPlayer] * this.terrainLevel) / 2;
            this.cameraOriginY = 64 - (scaledY + ballY[currentPlayer] * this.terrainLevel) / 2;
        }
        // From here holeX/holeY hold cur in view coordinates.
        this.holeX = this.cameraOriginX + scaledX;
        this.holeY = this.cameraOriginY + scaledY;
        for (int i = 0; i < playerCount; ++i) {
            if (ballState[i] == 6) {
                ballX[i] = this.holeX;
                ballY[i] = this.holeY;
            } else if (level == 0) {
                ballX[i] = this.cameraOriginX + ballX[i] * this.terrainLevel;
                ballY[i] = this.cameraOriginY + ballY[i] * this.terrainLevel;
            }
            shotStartX[i] = prevBallX[i] = ballX[i];
            shotStartY[i] = prevBallY[i] = ballY[i];
        }
        if (level == 0) {
            this.goalX = levelData[0] - (this.curX - this.holeX);
        }
        this.setupView(3);
        accumX = 0;
        this.accumY = 0;
    }

    private String getLabel(int id) {
        if (id == -1) {
            return "";
        }
        return this.labels[id];
    }

}
