import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{
    private boolean keyHeld[] = new boolean[11];
    public boolean keyPressed[] = new boolean[11];
    private Command activeCommand = null;
    private Command backCommand = null;
    private int activeSlot = -1;
    private int activeBackSlot = -1;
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
    private boolean resumed;
    public short delays[];
    public static Random random = new Random();
    private boolean firstRun;
    private boolean hasSave;
    private Image artImages[];
    private boolean active;
    private boolean needsRepaint;
    private int frameDelay;
    private long distanceScale;
    private int frameCount;
    private int coins;
    public Object lock;
    private int screenState;
    private int subState;
    private int levelIndex;
    private int levelPhase;
    private int animTick;
    private int heights[];
    private int energy[];
    private int aliveFlags[];
    private int angles[];
    private int animFrame2;
    private int holeCount;
    private Image bannerImages[];
    private byte holeIndex;
    private boolean isSaving;
    private static int lineHeight;
    private Display display;

    public final void showNotify()
    {
        needsRepaint = true;
        resumed = false;
        hasSave = false;
        active = true;
        animTick = 1;
        tickAllActions();
        // This wakes the run loop if it is parked in waitFrame, so drawing resumes as soon as the
        // canvas is shown again.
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
        // Zero or negative means the frame already used its budget, so there is no sleep.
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

    public final void run()
    {
        Thread.yield();
        display.setCurrent(this);
        resetGame();
        // The outer loop catches any Throwable from a frame, prints it and re-enters the inner
        // loop, so one failing frame does not end the game thread.
        while (true) {
            try {
                while (true) {
                    // A pending save is handled before the frame is drawn. It forces screenState 3
                    // and subState 0 while the header is written.
                    if (this.isSaving) {
                        this.screenState = 3;
                        this.subState = 0;
                        this.writeSaveHeader();
                        this.isSaving = false;
                    }

                    if (this.firstRun) {
                        this.needsRepaint = true;
                        this.repaint();
                        this.serviceRepaints();
                        // This blocks until something calls notifyAll on lock, such as showNotify
                        // or notifyFrame, so this branch advances one frame per wake-up.
                        this.waitFrame(Integer.MAX_VALUE);
                        ++this.frameCount;
                    }

                    else {
                        this.distanceScale = System.currentTimeMillis();
                        this.updateState();
                        this.repaint();
                        this.serviceRepaints();
                        // Remaining frame time is frameDelay minus the time this frame took. With
                        // frameDelay 100 and a 30 ms frame it waits 70 ms. When a frame overruns,
                        // the value is zero or negative and waitFrame returns at once, so slow
                        // frames run back to back.
                        this.waitFrame((int)(this.frameDelay - (System.currentTimeMillis() - this.distanceScale)));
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

    private void drawColoredText(Graphics graphics, String s, int x, int y, int color)
    {
        graphics.setColor(color);
        drawText(graphics, s, x, y, 20);
    }

    private void selectScreen(int level)
    {
        // The level must load before setupView runs.
        loadLevel(level);
        setupView(0);
    }

    private void drawTileRow(Graphics graphics)
    {
        int x = 0;
        active = false;
        // holeIndex must be below holeCount, and bannerImages must hold at least holeCount images.
        int tile = holeIndex;
        int y = 0;
        if((animFrame2 & 3) != 0)
            y = -2;
        // 33 rows every 4 px start at y 0 through 128, or -2 through 126 when shifted, so the 128
        // px screen stays covered either way.
        for(int k = 0; k < 33; k++)
        {
            graphics.drawImage(bannerImages[tile], x, y, 20);
            y += 4;
            tile++;
            if(tile >= holeCount)
                tile = 0;
        }

        active = true;
    }

    private void releaseAllCommands()
    {
        // Only held slots are cleared, but both slot indices are reset afterwards regardless.
        for(int i = 0; i < 11; i++)
            if(keyHeld[i])
                clearCommand(i);

        activeBackSlot = -1;
        activeSlot = -1;
    }

    /**
     * Each command sets the keyPressed slot that getCommandForSlot maps back to it. Both tables
     * must change together. Commands not listed are ignored.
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

    private Command getCommandForSlot(int slot)
    {
        // Any slot outside 0..10 falls through to cmdSound, the same command as slot 4.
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

    private void clearCommand(int slot)
    {
        // Negative slots mean no slot is active. A slot above 10 would overrun keyPressed.
        if(slot < 0)
            return;
        keyPressed[slot] = false;
        keyHeld[slot] = false;
        Command command = getCommandForSlot(slot);
        // Commands are compared by reference. If the same command were both active and back, only
        // the active one would be cleared.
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

    private void selectCommand(int slot)
    {
        if(slot < 0)
            return;
        Command command = getCommandForSlot(slot);
        if(command == null)
            return;
        keyPressed[slot] = false;
        keyHeld[slot] = true;
        // OK-type commands are tracked separately from the others, so one of each can be held at
        // once.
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
            stringbuffer.append(String.valueOf(levelPhase));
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
            // Type 1 numbers files as levelPhase * 18 + levelIndex + 1. For example, "lv" with
            // phase 1 and index 2 gives "/art/lv21.bin". Types not listed get no extension.
            stringbuffer.append(String.valueOf(levelPhase * 18 + (levelIndex + 1)));
            stringbuffer.append(".bin");
            break;
        default:
            break;
        }

        s = stringbuffer.toString();
        return s;
    }

    private void drawRectOrFill(Graphics graphics, int color, int type, int x, int y, int w, int h)
    {
        graphics.setColor(color);
        // Type 1 fills the rectangle; any other value draws only its outline.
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
        // A null entry is required; without one the scan runs past the array.
        for(k = 0; lines[k] != null; k++)
            lineCount++;

        rowHeight += 2;
        // One row is added beyond the text lines, and at least 2 rows are always reserved.
        if(++lineCount < 2)
            lineCount = 2;
        if(!fullScreen)
        {
            x = 22;
            // For example, with lineHeight 10 rowHeight is 12, so 3 lines give 4 rows and top is
            // (128 - 48) / 2 + 14 = 54.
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
            // Anchor 24 puts the image's top-right corner at this point.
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
        // The table holds 48 values, so direction must be 0..7.
        int index = direction * 6;
        int offsetX = table[index++];
        int offsetY = table[index++];
        int shaftX = table[index++];
        int shaftY = table[index++];
        int stepX = table[index++];
        int stepY = table[index];
        int baseX = offsetX + x;
        int baseY = offsetY + y;
        // The arrow moves by step times the step delta. For direction 0 with step 1, the shaft
        // runs from (x+8, y+6) to (x+8, y+10).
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
        // Directions 2 and 6 have horizontal shafts, so they are thickened one pixel downward. The
        // rest are thickened one pixel to the right.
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

}
