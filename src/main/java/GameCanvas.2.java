import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{   
    /**
     * Eleven slots each; resetGame clears both arrays together.
     */
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    private Command activeCommand = null;
    private Command backCommand = null;
    private int lowPriority = 3;
    private int highPriority = 4;
    private Command cmdLeft = new Command("", this.lowPriority, 1);
    private Command cmdCancel = new Command("", this.lowPriority, 1);
    private Command cmdHelp = new Command("", this.lowPriority, 1);
    private Command cmdDown = new Command("", this.highPriority, 1);
    private Command cmdFire = new Command("", this.highPriority, 1);
    private Command cmdExit = new Command("", this.highPriority, 1);
    private Command backCommand2 = new Command("", this.lowPriority, 1);
    private Command cmdPause = new Command("", this.lowPriority, 1);
    private Command cmdExit2 = new Command("", this.highPriority, 1);
    private Command cancelCommand = new Command("", this.highPriority, 1);
    private Command cmdSound = new Command("", this.highPriority, 1);
    private boolean soundOn = true;
    private boolean hasSlotB = true;
    private int blinkToggle = 1;
    private int musicLevel = 1;
    private boolean gameOver = false;
    public int[] barColors = new int[] {0x60, 0x84D540, 0xBF40, 0xFF00, 0xF2D280, 0xFF, 0x0, 0xBF40, 0xFFFFFF, 0xFFFFFF, 0xFF0000, 0xFF00, 0xC5AB61, 0xF3E2B2, 0x0, 0xFE6700, 0xFC8E00, 0xF4BA00, 0xF8DE00, 0xF7EA00, 0x0, 0x0};
    public byte[] frameCounts = new byte[] {4, 3, 3, 2, 4, 2, 3, 2, 1, 2, 2, 4, 2, 3, 4, 2};
    public short[] delays = new short[] {250, 220, 200, 190, 180, 170, 160, 150, 140, 130, 120, 100, 75, 50};
    public int[] enemyX = new int[] {30, 34, 40, 50, 60, 70, 75, 80, 85, 90, 100, 110, 120, 0, 0};
    public int[] cosTable = new int[] {0, 44, 87, 131, 174, 216, 259, 301, 342, 383, 423, 462, 500, 538, 574, 609, 643, 676, 707};
    public int[] curveValues = new int[] {1000, 999, 996, 991, 985, 976, 966, 954, 940, 924, 906, 887, 866, 843, 819, 793, 766, 737, 707};
    public int[] angleSteps = new int[] {45, 90, 135, 181, 227, 274, 323, 373, 424, 477, 533, 591, 652, 717, 786, 875, 938};
    private byte[] rowCounts = new byte[18];
    private boolean firstRun = true;
    private boolean hasSave = false;
    private int messageTimer = 0;
    private int lastIndex = 0;
    private Image[] enemyImages = new Image[4];
    private int bonusCount = 0;
    private int frameIndex = 0;
    private int selectedSlot = 0;
    private boolean active;
    private boolean needsRepaint;
    private int frameDelay = 1;
    private int frameCount = 0;
    private int coins = 0;
    private int phase = 0;
    private int keysCollected = 0;
    private KeyState actionA = new KeyState();
    private KeyState actionB = new KeyState();
    private KeyState actionC = new KeyState();
    private KeyState actionD = new KeyState();
    private KeyState actionE = new KeyState();
    private KeyState actionF = new KeyState();
    private KeyState actionG = new KeyState();
    private KeyState aboutScreen = new KeyState();
    private KeyState actionI = new KeyState();
    private KeyState actionJ = new KeyState();
    private KeyState actionK = new KeyState();
    private KeyState actionL = new KeyState();
    private KeyState actionM = new KeyState();
    public App app;
    public Object lock;
    private int screenState;
    private int subState;
    private int menuState;
    private int columnCount = 18;
    private int levelIndex = 0;
    private int levelPhase = 0;
    private int bonus = 0;
    private int scrollOffset = 0;
    private int animTick = 0;
    private int[] hudTable;
    private int accumX = 0;
    private int accumY = 0;
    private int pauseTimer = 0;
    private int hasHint = 0;
    private int playerCount = 1;
    private int activeIndex = 0;
    private int lastKey = 0;
    private int cooldown = 0;
    private int checkpointIndex = 0;
    private int[] originX = new int[2];
    private int[] originY = new int[2];
    private int[] posX = new int[2];
    private int[] posY = new int[2];
    private int[] lastX = new int[2];
    private int[] heights = new int[2];
    private int[] colOffsets = new int[2];
    private int[] energy = new int[2];
    private int[] aliveFlags = new int[2];
    private int[] angles = new int[2];
    private int[] accelX2 = new int[2];
    private int[] accelY2 = new int[2];
    private int[] cellState = new int[2];
    private int[] animFrame4 = new int[2];
    private int[] ammo3 = new int[2];
    private int[] heading2 = new int[2];
    private int maxHealth = 10;
    private Image[] bodyImages = new Image[2];
    private Graphics[] spriteGraphics = new Graphics[2];
    private Image[] faceImages = new Image[4];
    private Graphics[] spriteGraphics2 = new Graphics[4];
    private int baseDamage = 0;
    private int animId = 0;
    private int highScore = 0;
    private int bestTime = 0;
    private int animFrame = 0;
    private int explosionTimer = 0;
    private int dialogIndex = 0;
    private int kills = 0;
    private int deaths = 0;
    private int deathTimer = 0;
    private int levelTime = 0;
    private int blinkFrame = 0;
    private int enemyCount = 0;
    private int lastRetreat = 0;
    private int currentValue = 0;
    private int currentCost = 0;
    private int lastDistance = 0;
    private int aggression = 0;
    private int cursorRow = 0;
    private int phase2 = 1;
    private int cellSize = 8;
    private int phaseLimit = 3;
    private boolean flagA = false;
    private int ammo2 = 0;
    private int deltaX = 0;
    private int deltaY = 0;
    private int accel = 0;
    private int barPercent = 0;
    private int currentSpeed = 0;
    private int angleCopy = 0;
    private int heading = 0;
    private boolean cursorVisible = false;
    private int countdown = 0;
    private int blinkPhase = -1;
    private boolean canContinue = false;
    private boolean exitRequested = false;
    private int barMax;
    private int barTotal;
    private int barMin;
    private int barCapMax;
    private byte currentMap = 0;
    private short bulletY;
    private int paletteIndex = 32;
    private int[] levelData = new int[5 * 16];
    private short[] entityData = new short[4];
    private short[][] levelLayers;
    private short[][] collisionLayers;
    private int curPulse = 0;
    private int lastDetailLevel = 0;
    private Image[] iconImages = new Image [4];
    private int bonusA = 0;
    private int bonusB = 0;
    private int bonusC = 0;
    private byte[] inputBuffer = new byte[ 700 ];
    private byte[] saveData = new byte[ 150 ];
    public static String[] languageCodes = new String[] {"en"};
    public short languageIndex = -1;
    private boolean isSaving = false;
    private byte[] tempBuffer = new byte[ 150 ];
    private RecordStore recordStore;
    public boolean isReady = false;
    private Display display;
    private Alert alert;
    private boolean alertShown = false;
    
    public byte[] audioData = new byte[] {(byte)0x2, (byte)0x4A, (byte)0x3A, (byte)0x40,
                                   (byte)0x4,(byte)0x0, (byte)0xB, (byte)0x1C,
                                   (byte)0x83, (byte)0x10, (byte)0x49, (byte)0x16,
                                   (byte)0x80, (byte)0x0};
    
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
    
    public Sound[] sounds = new Sound[5];
    private String[] labels2 = new String[12];
    private int cameraAngle = 180;
    private int difficulty = 3;
    private int animFrame3 = 0;
    private int animSpeed = 0;
    private int animLoops = 0;
    private int currentIndex;
    public int isDuel = -9;
    
    private void loadRecord(int action)
    {
      // Once showSaveError has run, isReady stays true and every later load or save returns here
      // without touching the store.
      if (this.isReady) return;
      
      // index records how far the store work got, so finally knows whether to close it
      int index = 0, errorCode=0, index2 = 0;
      
      try 
          {
          // Only actions 0 and 1 open the store; any other action reuses whatever recordStore
          // already holds.
          if (action < 2) this.recordStore = RecordStore.openRecordStore("gamepars5", true);

          index=1;
          
          if (this.recordStore.getNumRecords() != 0) 
              {
              index=2;
              
              this.tempBuffer = this.recordStore.getRecord(1);
              
              // Action 0 copies bytes 1 to 138 and action 1 copies bytes 140 to 145 (end is
              // exclusive); bytes 139 and 146 to 149 are never read back here.
              int start=1, end=139;
              
              if (action == 1) {start=140; end=146;}
              
              if (action < 2)
                {
                // Byte 0 is copied for both actions; callers treat 0 as "no save present".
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
          // index 0 means the store was never opened here and 5 means it was already closed, so
          // only the states in between still hold an open store that needs closing.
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
    
    public final void saveRecord(int action)
      { 
      if (this.isReady) return;
        
      int index = 0, errorCode=0;
      
      // The whole 150-byte buffer is staged, so the stored record is always 150 bytes long
      // whichever action is used.
      for (int index2=0; index2<150; index2++) this.tempBuffer[index2] = this.saveData[index2];
 
      try 
        {
        index=0;
        
        // Only action 0 opens and writes; other actions skip both and just close the existing
        // handle.
        if (action == 0) this.recordStore = RecordStore.openRecordStore("gamepars5", true);
        
        index=1;
        
        // All data lives in a single record: it is added as record 1 on the first save and
        // overwritten in place afterwards.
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
     * action 1 means a general store error and 2 means the store is full.
     */
    private void showSaveError(int action)
      {
      // Set before the alert so that no load or save can run again while or after the error is
      // shown.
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
        // The Force-Locale app property takes precedence; if reading it throws, the device locale
        // is used.
        lang = ((MIDlet) this.app).getAppProperty("Force-Locale");
      }
      catch (Exception e) {}

      if (lang == null) lang = System.getProperty("microedition.locale");

      if (lang != null)
      {
        // Substring checks run in this order and the first match wins; "menu" is checked first,
        // and it leaves languageIndex at -1, as does a locale matching none of them.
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

    public final void pauseGame()
    {
      this.alertShown = true;
      notifyFrame();
    }

    public final void wakeGame()
    {
        // After the first reset, waking also drops any pending hasSave request.
        if (!this.firstRun) this.hasSave = false;
        
        // Wakes every thread waiting on lock.
        synchronized (this.lock) {this.lock.notifyAll();}
    }

    public final void resetGame()
    {
      synchronized (this.lock) {this.lock.notifyAll();}

      this.frameDelay = 60;
      this.playerCount = 1;
      this.activeIndex = 0;
      this.cooldown = 0;
      this.checkpointIndex = 0;
      this.ammo3[0] = this.ammo3[1] = 0;
      this.messageTimer = 0;
      this.animFrame3 = 0;

        // A pending hasSave is consumed here; without one, firstRun is cleared instead.
        if (this.hasSave)
        {
          this.hasSave = false;
        } else {this.firstRun = false;}

      // Cleared first so that a load which returns early or fails still leaves 0 here, and the
      // defaults below are applied.
      this.saveData[0] = 0;
      loadRecord(1);

      // No save found: zero all 150 bytes, then seed the settings bytes that loadRecord(1) reads
      // back (140 to 143) along with their matching fields.
      if (this.saveData[0] == 0)
      {
        for (int i = 0; i < 150; i++) this.saveData[i] = 0;
        // Byte 140 mirrors blinkToggle, which gates playSound.
        this.saveData[140] = 1;
        this.blinkToggle = 1;
        this.saveData[143] = 1;
        this.musicLevel = 1;
        this.saveData[142] = ((byte)this.languageIndex);
        // Byte 141 mirrors columnCount, default 18.
        this.saveData[141] = 18;
        this.columnCount = 18;
        writeSaveHeader();
      }
      
      this.currentMap = 0;
      
      for (int i = 0; i < 2; i++)
      {
        // Body sprites are 3x3 for i = 0 and 2x2 for i = 1.
        this.bodyImages[i] = Image.createImage(3 - i, 3 - i);
        this.spriteGraphics[i] = this.bodyImages[i].getGraphics();
        drawRectOrFill(this.spriteGraphics[i], 3158064, 1, 0, 0, 3 - i, 3 - i);
      }
      
      for (int i = 0; i < 4; i++)
      {
        // A zero ARGB fill leaves the background transparent, so the corners the shapes below
        // leave unpainted stay see-through.
        this.faceImages[i] = DirectUtils.createImage(2 + i, 2 + i, 0);
        this.spriteGraphics2[i] = faceImages[i].getGraphics();
        this.spriteGraphics2[i].setColor(16777215);
        // Size 2 is a full square; larger sizes get their corners cut. For i = 1 this gives a 3x3
        // plus, and for i = 3 a 5x5 block missing its four corner pixels.
        if (i == 0) this.spriteGraphics2[i].fillRect(0, 0, 2 + i, 2 + i);
        else
        {
          this.spriteGraphics2[i].fillRect(1, 0, i, 1);
          this.spriteGraphics2[i].fillRect(0, 1, 2 + i, i);
          this.spriteGraphics2[i].fillRect(1, 2 + i, i, 1);
        }
      }
      
      releaseAllCommands();
      
      this.screenState = 0;
      this.subState = 0;
      this.menuState = 0;


        for (int i = 0; i < 11; i++)
        {
            this.keyHeld[i] = false;
            this.keyPressed[i] = false;
        }
        this.needsRepaint = true;
        this.active = true;

    }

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
      
      // One int per cell of an 18 by 18 grid.
      this.hudTable = new int[18 * 18];
      
      // 102 - 24 = 78.
      this.barMax = 102-24;
      this.barTotal = 102;
      this.barMin = 18;
      this.barCapMax = 110;
    }

    private void playSound(int num)
    {
      // Sound plays only when the setting stored in byte 140 is on, soundOn is true and the clip
      // is loaded.
      if (this.blinkToggle != 0)
      {
        if ((this.soundOn) && (this.sounds[num] != null)) this.sounds[num].play(1);
      }
    }

    public final void handleKey(int code, int action, boolean pressed)
    {
      // Digit codes 49 to 56 are the keys '1' to '8' and are matched before game actions, so these
      // keys drive their own states even on devices that also map them to directions.
      switch (code)
      {
        case -8: this.actionM.setPressed(pressed); break;
        case 49: this.actionG.setPressed(pressed); break;
        case 50: this.actionI.setPressed(pressed); break;
        case 51: this.aboutScreen.setPressed(pressed); break;
        case 52: this.actionJ.setPressed(pressed); break;
        // Key '5' sets both actionF and actionE, so it also acts as the FIRE action.
        case 53: this.actionF.setPressed(pressed); this.actionE.setPressed(pressed); break;
        case 54: this.actionK.setPressed(pressed); break;
        case 56: this.actionL.setPressed(pressed); break;
        default:
          // MIDP game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE.
          switch (action)
          {
            case 1: this.actionA.setPressed(pressed); break;
            case 5: this.actionD.setPressed(pressed); break;
            case 6: this.actionB.setPressed(pressed); break;
            case 2: this.actionC.setPressed(pressed); break;
            case 8: this.actionE.setPressed(pressed); break;
          }
      }
    }

    public final void keyReleased(int code)
    {
      // Releases are dropped once gameOver is set, as are presses further down.
      if (this.gameOver) return;
      handleKey(code, getGameAction(code), false);
    }

    public final void keyPressed(int code)
    {
      // Key code -10 is always ignored.
      if (code == -10) return;

      // The language list is handled before the gameOver check, so it still responds once gameOver
      // is set.
      if (this.screenState == 100)
      {
        int i = 0;

        // getGameAction throws IllegalArgumentException for a code with no game action; i then
        // stays 0 and only the -6 test below can match.
        try {
          i = getGameAction(code);
        } catch (Exception e) {
        }
        if (i == 1)
        {
          this.currentIndex -= 1;

          // UP and DOWN wrap around the list; with the single entry in languageCodes both leave
          // currentIndex at 0.
          if (this.currentIndex < 0) this.currentIndex = (languageCodes.length - 1);
        }
        else if (i == 6)
        {
          this.currentIndex += 1;

          if (this.currentIndex >= languageCodes.length) this.currentIndex = 0;
        }
        else if ((code == -6) || (i == 8))
        {
          this.languageIndex = ((short)this.currentIndex);
          this.currentIndex = 0;
          this.isSaving = true;
        }
        return;
      }

      if (this.gameOver) return;

      // FullCanvas shows no command labels, so the Nokia soft keys -6 and -7 are passed straight
      // to commandAction with the current left and right commands.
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
     * Each tryAction consumes one pending press of its state and reports whether there was one.
     * The method letters do not match the state letters from tryActionF on.
     */
    private boolean tryActionA() {if (this.actionA.count > 0) {this.actionA.tick(); return true;} else return false;}
    private boolean tryActionB() {if (this.actionB.count > 0) {this.actionB.tick(); return true;} else return false;}
    private boolean tryActionC() {if (this.actionC.count > 0) {this.actionC.tick(); return true;} else return false;}
    private boolean tryActionD() {if (this.actionD.count > 0) {this.actionD.tick(); return true;} else return false;}
    /**
     * actionF is ticked too because key '5' sets actionF and actionE together.
     */
    private boolean tryActionE() {if (this.actionE.count > 0) {this.actionE.tick(); this.actionF.tick(); return true;} else return false;}
    private boolean tryActionF() {if (this.actionG.count > 0) {this.actionG.tick(); return true;} else return false;}
    private boolean tryActionG() {if (this.actionI.count > 0) {this.actionI.tick(); return true;} else return false;}
    private boolean tryActionH() {if (this.actionJ.count > 0) {this.actionJ.tick(); return true;} else return false;}
    private boolean tryActionI() {if (this.actionK.count > 0) {this.actionK.tick(); return true;} else return false;}
    private boolean tryActionJ() {if (this.actionL.count > 0) {this.actionL.tick(); return true;} else return false;}
    private boolean tryActionK() {if (this.aboutScreen.count > 0) {this.aboutScreen.tick(); return true;} else return false;}

    /**
     * Covers all 13 states, including actionM, which no tryAction method reads.
     */
    private void tickAllActions()
    {
      this.actionA.tick();
      this.actionB.tick();
      this.actionC.tick();
      this.actionD.tick();
      this.actionE.tick();
      this.actionG.tick();
      this.actionI.tick();
      this.aboutScreen.tick();
      this.actionJ.tick();
      this.actionF.tick();
      this.actionK.tick();
      this.actionL.tick();
      this.actionM.tick();
    }

    private void clearAllActions()
    {
      this.actionA.clear();
      this.actionB.clear();
      this.actionC.clear();
      this.actionD.clear();
      this.actionE.clear();
      this.actionG.clear();
      this.actionI.clear();
      this.aboutScreen.clear();
      this.actionJ.clear();
      this.actionF.clear();
      this.actionK.clear();
      this.actionL.clear();
      this.actionM.clear();
    }

    public final void requestRedraw()
    {
      // Only sets hasSave; wakeGame and resetGame read and clear it.
      this.hasSave = true;
    }

    public final void hideNotify()
    {
      // Leaving the screen in state 6 ends key handling and flags hasSave, except while menuState
      // is 5.
      if ((this.screenState == 6) && (this.menuState != 5))
      {
        this.gameOver = true;
        this.hasSave = true;
        pushState();
      }
    }
}
