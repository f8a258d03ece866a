import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener
{

//=============================================
//Key Utils Vars
//=============================================
	private boolean[] keyHeld = new boolean[11];
	public boolean[] keyPressed = new boolean[11];
	private Command activeCommand = null;
	private int activeSlot = -1;
	private int activeBackSlot = -1;
//=============================================

//=============================================
//GUI Vars
//=============================================
	private Command cmdLeft;
	private Command cmdCancel;
	private Command cmdHelp;
	private Command cmdDown;
	private Command cmdFire;
	private Command cmdExit;
	private Command cancelCommand;
	private Command cmdSound;
	private static int exitState = 0;

	private int blinkToggle;
	private int musicLevel;
//=============================================

	private boolean hasSave;
	private int messageTimer;
	private Image[] artImages;
	private boolean needsRepaint;
	private int frameDelay;
	private int frameCount;

	private KeyState actionA;
	private KeyState actionB;
	private KeyState actionE;
	private KeyState actionI;
	private KeyState actionL;

	public App app;
	public Object lock;

	private int screenState;
	private int subState;
	private int menuState;

	private int columnCount;
	private int levelIndex;
	private int levelPhase;
	private int playerCount;
	private int activeIndex;
	private int cooldown;

	private int[] heights;
	private int[] colOffsets;
	private int[] energy;
	private int[] angles;
	private int[] ammo3;

	private Image background;

	private int countdown;
	private boolean canContinue;
	private byte currentMap;

	private Image ganimFrame;
	private int curPulse;
	private Image[] iconImages;

	private int bonusA;
	private int bonusB;
	private int bonusC;

	private byte[] saveData;

	private static int lineHeight;

	private boolean alertShown;

	public int nextSub;
	public int nextPending;
	public int nextCmdA;
	public int inventoryCount;
	public int exitCode;
	private int currentIndex;
	private int halfSpan;
	private int deathTimer2;
	private int maxSelection;
	private int currentLevel;
	private int poisonTimer;
	private static final int[] cycleOffsets;

	public int enemyCount2;
	public int enemyKilled;
	public int isDuel;
	public String pageText;
	public int bombCount;
	public int lineCount;
	public int keyCount;
	public int maxScroll;
	public int healthPotions;
	public int[] lineOffsets;
	public int comboTimer;
	public int counter;
	public int cameraOriginX;
	public int cameraOriginY;

	private void setLevel(int level)
	{
		currentLevel = level;
		// Example: an entry of 4 gives maxSelection 4, then 3, and halfSpan 1; an entry of 7 is
		// capped to 5, giving halfSpan 2. The selection always restarts at 0.
		currentIndex = cycleOffsets[currentLevel];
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
		poisonTimer = 4210752;
		int done = 0;
		setLevel(currentLevel);
		int idle = 0;
		tickAllActions();
		deathTimer2 = background.getHeight();
		enemyKilled = 0;
		if (saveData[0] == 95)
		{
			enemyKilled = 1;
		}
		while (done == 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			int step;
			switch ((step = nextStep()))
			{
				case 0:
				{
					isDuel = 0;
					playerCount = 1;
					pageText = null;
					System.gc();
					// With a save present (first byte 95) the dialog must return 1 to go on; any
					// other answer returns to screen 3 and leaves the save untouched.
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
					int[] ammo = ammo3;
					ammo3[1] = 0;
					ammo[0] = 0;
					levelPhase = 0;
					loadSprite(0);
					loadGanim(0);
					levelIndex = -1;
					advanceStage(0);
					saveData[60] = 0;
					saveData[78] = 0;
					writeSave();
					return;
				}
				case 1:
					isDuel = 0;
					enemyCount2 = 2;
					setLevel(2);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 2:
					isDuel = 1;
					enemyCount2 = 3;
					setLevel(3);
					releaseAllCommands();
					selectCommand(3);
					selectCommand(2);
					break;

				case 3:
					if (enemyKilled > 0)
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
					exitState = 1;
					if (exitState == 2)
					{
						try
						{
							if (showDialog("", getLabel(82), true, getLabel(38), getLabel(39), 0) == 1)
							{
								returnToMenu();
							}
						}
						catch (Exception e)
						{
						}
					}
					if (exitState == 1)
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
					cooldown = 1;
					// Only these two entries start with no cooldown.
					if ((currentLevel == 2 && currentIndex == 1) || (currentLevel == 3 && currentIndex == 0))
					{
						cooldown = 0;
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
					// The toggle is persisted by writeSaveHeader; the sound plays only when it is
					// switched on.
					blinkToggle ^= 1;
					if (blinkToggle == 1)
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
					// Turning this on gives a short vibration as feedback; devices that refuse it
					// throw IllegalStateException, which is ignored.
					musicLevel ^= 1;
					if (musicLevel == 1)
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
					subState = nextSub;
					menuState = nextPending;
					// Menu state 3 always opens at sub state 0, whatever nextSub holds.
					if (menuState == 3)
					{
						subState = 0;
					}
					selectCommand(nextCmdA);
					selectCommand(inventoryCount);
					done = 1;
					break;

				// Ignored when hasSave is set.
				case 21:
					if (hasSave)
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
					// The save is written whether or not the player confirmed.
					writeSave();
					break;

				case 25:
				case 26:
				case 27:
					levelPhase = currentIndex;
					setLevel(8);
					selectCommand(2);
					// Preselects the entry matching the stored columnCount: 18 is entry 0, 9 is
					// entry 1, 4 is entry 2. This must stay in step with the reverse mapping in
					// cases 28 to 30.
					if (columnCount == 18)
					{
						currentIndex = 0;
						break;
					}
					else if (columnCount == 9)
					{
						currentIndex = 1;
						break;
					}
					else if (columnCount == 4)
					{
						currentIndex = 2;

					}
					break;

				case 28:
				case 29:
				case 30:
				{
					// Any index other than 1 or 2 falls back to 18 columns.
					switch (currentIndex)
					{
						case 1:
							columnCount = 9;
							break;

						case 2:
							columnCount = 4;
							break;

						default:
							columnCount = 18;
							break;

					}

					writeSaveHeader();

					messageTimer = 1;
					repaint();
					serviceRepaints();
					loadGanim(0);
					levelIndex = -1;
					advanceStage(0);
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
			// Back steps out one level: level 7 goes to screen 4, level 5 on screen 8 to level 6,
			// level 8 to level 7, and anything else to the top menu.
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
			// Waits for what remains of frameDelay after this frame's work: with 100 ms and 30 ms
			// spent, it waits 70.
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
			helpText = new String(readResourceChars("LangHelps.txt", currentMap, page));
		}
		catch (IOException e)
		{
			// A missing help resource shows "err" instead of failing.
			helpText = "err";
		}
		buffer.append(helpText);
		int indexOf;
		// The "1.0.0" placeholder on page 3 is replaced by the MIDlet-Version property of the
		// running application.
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
		// The text is copied in 30 slots from the start while output is written from slot 0, so
		// output can run up to 30 inserted line breaks ahead of the characters consumed without
		// overwriting any that are still unread; scanning stops at the first 0 char.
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
			if (chars[scan] == '\n')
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
			// A single word wider than the line is split character by character, breaking just
			// before the character that would reach the width.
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
		// Screen, timer, frame delay and the active command slots are saved here and restored
		// after the loop, so a dialog can open over any screen.
		int prevScreen = screenState;
		int savedPoison = poisonTimer;
		int savedDelay = frameDelay;
		// Dialogs run at 100 ms per frame, so a timeout counts frames: a timeout of 3 closes an
		// option-less dialog after about 300 ms.
		frameDelay = 100;
		comboTimer = activeSlot;
		counter = activeBackSlot;
		frameCount = 0;
		releaseAllCommands();
		// Visible text height is the largest multiple of lineHeight not above 92, starting from 11
		// lines; with lineHeight 10 this gives 90.
		healthPotions = lineHeight * 11;
		while (healthPotions > 92)
		{
			healthPotions -= lineHeight;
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
		keyCount = 0;
		bombCount = 0;
		// Scroll range in pixels, never negative: 12 lines of height 10 in a 90-pixel view allow
		// 30.
		maxScroll = newlines * lineHeight - healthPotions;
		if (maxScroll < 0)
		{
			maxScroll = 0;
		}
		// lineOffsets[0] is 0 and each later entry is the index of a '\n'; when the text has no
		// trailing newline the last entry is the text length, closing the final line.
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
		while (!alertShown && done == 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			clearAllActions();
			// With a single option, action E closes the dialog and reports 0.
			if (actionE.pressState != 0 && opt1 != null && opt2 == null)
			{
				bombCount = 0;
				break;
			}
			if (keyPressed[3])
			{
				bombCount = 0;
				releaseAllCommands();
				done = 1;
			}
			if (actionA.triggered || actionI.triggered)
			{
				actionA.clearTrigger();
				actionI.clearTrigger();
				keyCount -= lineHeight;
				if (keyCount < 0)
				{
					keyCount = 0;
				}
			}
			if (actionB.triggered || actionL.triggered)
			{
				actionB.clearTrigger();
				actionL.clearTrigger();
				keyCount += lineHeight;
				if (keyCount > maxScroll)
				{
					keyCount = maxScroll;
				}
			}
			if (keyPressed[1])
			{
				releaseAllCommands();
				bombCount = 0;
				done = 1;
			}
			if (keyPressed[0] || tryActionE())
			{
				releaseAllCommands();
				bombCount = 1;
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
		selectCommand(comboTimer);
		selectCommand(counter);
		frameDelay = savedDelay;
		screenState = prevScreen;
		poisonTimer = savedPoison;
		needsRepaint = true;
		// Returns 1 only when key 0 or action E confirmed; back, key 1, a timeout or alertShown
		// give 0.
		return bombCount;
	}

	private void updatePalette(int value)
	{

		if (!canContinue)
		{
			return;
		}
		// Value bands map to states: (82,106] is 0, (58,82] is 1, (34,58] is 2, (8,34] is 3; e.g.
		// 70 gives 1. Values outside every band leave the state as it is. Only the first five
		// thresholds are read.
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
		int which = ammo3[index];
		// The old frame is dropped and collected before loading so that both images are never held
		// at once; an ammo3 value outside 0 to 3 or a load failure leaves it null.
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
		// Pairs of (left offset, width) for each glyph in the artImages[4] strip; glyph n uses
		// entries 2n and 2n+1, e.g. glyph 4 starts at x 26 and is 6 wide.
		int[] widths = {2, 6, 8, 6, 14, 6, 20, 6, 26, 6, 32, 6, 38, 5, 44, 7, 52, 6, 58, 6, 64, 9, 74, 6, 80, 6, 86, 6, 92,
				4, 96, 8, 104, 3, 108, 4, 114, 3, 118, 10, 128, 6};
		if (y < 0 || y >= 122)
		{
			return;
		}
		// Digits are kept without leading zeros, but inner zeros stay: 105 gives 1,0,5 and 7 gives
		// 7. Values of 1000 or more draw only the suffix glyphs.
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
		// Suffix glyphs are appended after the digits; the 10-slot array holds at most 3 digits
		// plus 3 suffix glyphs.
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
		// The first column of the strip is drawn as a one-pixel lead before the glyphs.
		graphics.setClip(x, y, 1, 10);
		graphics.drawImage(artImages[4], x, y, 20);
		x++;
		if (count == 0)
		{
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
		if (bonusC < 4)
		{
			graphics.drawImage(iconImages[bonusC], bonusA, bonusB, 20);
			return;
		}
		if (bonusC == 4)
		{
			// Images 4 to 7 reuse icons 0 to 3 through DirectGraphics flips (8192 horizontal,
			// 16384 vertical); any value above 7 draws nothing.
			directGraphics.drawImage(iconImages[0], bonusA, bonusB, 20, 8192);
			return;
		}
		if (bonusC == 5)
		{
			directGraphics.drawImage(iconImages[3], bonusA, bonusB, 20, 16384);
			return;
		}
		if (bonusC == 6)
		{
			directGraphics.drawImage(iconImages[2], bonusA, bonusB, 20, 16384);
			return;
		}
		if (bonusC == 7)
		{
			directGraphics.drawImage(iconImages[1], bonusA, bonusB, 20, 16384);
			return;
		}
	}

	private void loadPuttanImages()
	{
		Image image = null;
		int idx = ammo3[activeIndex];
		StringBuffer buffer;
		(buffer = new StringBuffer()).setLength(0);
		buffer.append("/art/puttan");
		// The sheet number is one more than the ammo3 entry, so entry 0 loads puttan1.png.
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
}
