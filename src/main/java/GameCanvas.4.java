import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas
  implements Runnable, CommandListener {
  private boolean[]  keyHeld    = new boolean[11];
  public  boolean[]  keyPressed = new boolean[11];
  private int activeSlot = -1;  private int activeBackSlot = -1;
  private Command cmdLeft;
  private Command cmdCancel;
  private Command cmdHelp;
  private Command cmdExit;
  private Command backCommand2;
  private boolean soundOn;
  private boolean hasSlotB;
  private int blinkToggle;
  private int musicLevel;
  public int[] barColors;
  public byte[] frameCounts;
  public short[] delays;
  /**
   * 0 means no message, 1 paints one, and 2..50 count the frames it stays up.
   */
  private int messageTimer;
  private int lastIndex;
  private Image[] blockImages;
  private Image[] artImages;
  private int bonusCount;
  private boolean active;
  private int phase;
  private int keysCollected;
  public Object lock;
  private int screenState;
  private int subState;
  private int menuState;
  private int columnCount;
  private int levelIndex;
  private int bonus;
  private int scrollOffset;
  private int animTick;
  /**
   * Each column takes four ints, with 18 columns per player, so the second player's table starts
   * at 72.
   */
  private int[] hudTable;
  private int cursorX;
  private int cursorY;
  private int playerCount;
  private int activeIndex;
  private int lastKey;
  private int checkpointIndex;
  private int[] posX;
  private int[] posY;
  private int[] lastX;
  private int[] heights;
  private int[] colOffsets;
  private int[] accelX2;
  private int[] cellState;
  private int[] animFrame4;
  private int[] ammo3;
  private int[] heading2;
  private int maxHealth;
  private Image[] bodyImages;
  private Image[] faceImages;
  private Image cardBack;
  private Image background;
  private Image arrowRight;
  private Image arrowDown;
  private Image arrowLeft;
  private Image arrowLeft2;
  private Image arrowRight2;
  private int baseDamage;
  private int animId;
  private int highScore;
  private int bestTime;
  private int animFrame;
  private int blinkFrame;
  private int currentValue;
  private int currentCost;
  private int aggression;
  private int cursorRow;
  private int phase2;
  private int phaseLimit;
  private boolean flagA;
  private int ammo2;
  private int accel;
  private int barPercent;
  private boolean cursorVisible;
  private int barStart;
  private int barEnd;
  private int barStep;
  private int blinkPhase;
  private boolean canContinue;
  private int barMax;
  private int barTotal;
  private int barMin;
  private int barCapMax;
  private byte[] lineData;
  private int paletteIndex;
  private int baseOffset;
  private Image ganimFrame;
  private int curPulse;
  private int lastDetailLevel;
  public static int[] glyphMap;
  private static int lineHeight;
  /**
   * drawMenu lists end at the first null entry.
   */
  private String[] labels2;
  public int nextSub;
  public int nextPending;
  public int nextCmdA;
  public int inventoryCount;
  public int exitCode;
  private int cooldown2;
  public int myScore;
  public int otherScore;
  public int brightness;
  public int contrast;
  private int animFrame3;
  private int animLoops;
  private int currentIndex;
  private int halfSpan;
  private int deathTimer2;
  private int maxSelection;
  private int currentLevel;
  private static final int[] cycleLengths;
  private static final int[] cycleOffsets;
  public int enemyKilled;  public int isDuel;
  public String pageText;
  public int lineCount;
  public int keyCount;
  public int maxScroll;
  public int healthPotions;
  /**
   * This must hold lineCount + 1 entries.
   */
  public int[] lineOffsets;

  public final void drawScreen(Graphics g) {
    // Drawing starts from the full 128x128 clip, and every branch that narrows the clip restores
    // this rectangle.
    g.setClip(0, 0, 128, 128);
    // The message is painted only when the counter is 1. After that the counter runs up to 51 and
    // resets to 0, and every screen below is skipped until then.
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

    if (messageTimer > 0) {
      ++messageTimer;
      if (messageTimer > 50) {
        messageTimer = 0;
      }

    } else {
      switch (screenState) {
      case 1:
        switch (subState) {
        case 0:
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(blockImages[0], 64, 64, 3);
          break;
        case 1:
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(blockImages[1], 64, 64, 3);
          break;
        default:
          break;
        }
        break;
      case 2:
        if (blockImages[2] != null) {
          drawRectOrFill(g, 16777215, 1, 0, 0, 128, 128);
          g.drawImage(blockImages[2], 64, 64, 3);
          drawRectOrFill(g, 0, 1, 28, 118, 72, 5);
          // lastIndex is a percentage: 0..100 fills 0..72 px, so 50 gives 36 px.
          drawRectOrFill(g, 16711680, 1, 28, 118, lastIndex * 72 / 100, 5);
        }
        break;
      case 3:
      case 5:
      case 8: {
        drawRectOrFill(g, 8705344, 1, 0, 0, 128, 128);
        if (artImages[5] != null)
          g.drawImage(artImages[5], 0, 0, 20);
        int entry = 0;
        // The current level's list has cycleOffsets[currentLevel] rows, and its glyphMap entries
        // start at cycleLengths[currentLevel].
        int lastEntry = cycleOffsets[currentLevel] - 1;
        // The rows are centred vertically and shifted 13 px down. With maxSelection 5 and a row
        // height (deathTimer2) of 16, the first row is at 13 + (128 - 80) / 2 = 37 and the clip
        // spans y 21 to 101.
        int firstRowY = 13 + (128 - maxSelection * deathTimer2) / 2;
        int clipTop = firstRowY - deathTimer2;
        int clipHeight = maxSelection * deathTimer2;
        // Drawing starts halfSpan rows above the selection so the selection sits in the middle. A
        // negative start wraps to the end of the list, and rows past the end wrap back to 0.
        int row = currentIndex - halfSpan;
        if (row < 0)
          row += lastEntry + 1;

        // animLoops shifts every row during a scroll. The highlight is drawn only when it is 0.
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
          if (row == currentIndex && animLoops == 0) {
            // One image is drawn left-aligned at margin, then right-aligned at 128 - margin with a
            // clip on the right half. This way a single image forms both ends of the row, and
            // level 7 uses the full width.
            g.drawImage(background, margin, rowY, 36);
            g.setClip(64, clipTop, 64, clipHeight);
            g.drawImage(background, 128 - margin, rowY, 40);
            g.setClip(0, 0, 128, 128);
            g.setClip(0, clipTop, 128, clipHeight);
            g.setColor(16776960);
          } else {
            g.drawImage(cardBack, margin, rowY, 36);
            g.setClip(64, clipTop, 64, clipHeight);
            g.drawImage(cardBack, 128 - margin, rowY, 40);
            g.setClip(0, 0, 128, 128);
            g.setClip(0, clipTop, 128, clipHeight);
          }

          entry = row +
                  cycleLengths[currentLevel];
          StringBuffer text = new StringBuffer(getLabel(glyphMap[entry]));
          // Entries 14, 22 and 15 get an on/off suffix (label 7 or 8). They are greyed when
          // soundOn or hasSlotB is false, and entry 3 is greyed while enemyKilled is 0.
          if (entry == 14 ||
              entry == 22) {
            if (blinkToggle > 0)
              text.append(getLabel(7));else
              text.append(getLabel(8));
            if (!soundOn)
              g.setColor(12632256);
          }

          if (entry == 15) {
            if (musicLevel > 0)
              text.append(getLabel(7));else
              text.append(getLabel(8));
            if (!hasSlotB)
              g.setColor(12632256);
          }

          if (entry == 3)
            if (enemyKilled == 0)
              g.setColor(12632256);
          drawText(g, text.toString(), 64, rowY - 4, 65);
          g.setColor(16777215);
          rowY += deathTimer2;
          ++row;
        }

        g.setColor(16777215);
        g.setClip(0, 0, 128, 128);
        break;
      }
      case 4: {
        paintFrame(g);
        drawRectOrFill(g, 9079434, 1, 0, 12, 128, 102);
        drawRectOrFill(g, 3293995, 1, 1, 14, 126, 98);
        g.setColor(16777215);
        int player = 0;
        player = ammo3[activeIndex];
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
          // frameCounts holds four stats per player at 10 px per point. A value of 4 fills 40 of
          // the 42 px inside the 44-px track.
          drawRectOrFill(g, 16711680, 1, 14, 42 + 18 * stat + 4 + 1, 10 * frameCounts[player * 4 + stat], 4);
        }

        g.setColor(16776960);
        int width = 0;

        // Arrow heads on both sides of the title
        for (int line = 0;
             line < 7;
             ++line) {
          g.drawLine(20 - width, 21 + line, 20, 21 + line);
          g.drawLine(108, 21 + line, 108 + width, 21 + line);
          // The width goes 0,1,2,3,2,1,0 over the seven lines, which gives a triangle 7 px tall.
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

        if (menuState == 5) {
          if (subState == 2) {
            // The same rule applies as for the scorecard: the results are painted once per nonzero
            // animTick.
            if (animTick == 0) {
              break;
            }

            animTick = 0;
            paintFrame(g);
            // scoreDiff is positive when otherScore exceeds myScore. For example, 72 against 70
            // prints "+2".
            int scoreDiff = otherScore - myScore;
            StringBuffer text = new StringBuffer("A");
            g.setColor(16777215);
            drawText(g, getLabel(15), 29, 9, 65);
            int line = 0;
            text.setLength(0);
            text.append(getLabel(16));
            this.labels2[line++] = text.toString();
            if (isDuel == 1) {
              text.setLength(0);
              int winner;
              if (heading2[0] > heading2[1]) {
                winner = 0;
                text.append(getLabel(2 + ammo3[winner]));
              } else if (heading2[1] > heading2[0]) {
                winner = 1;
                text.append(getLabel(2 + ammo3[winner]));
              } else {
                // A tie (winner 2) shows label 69 and leaves out the margin line.
                winner = 2;
                text.append(getLabel(69));
              }

              this.labels2[line++] = text.toString();
              text.setLength(0);
              if (winner != 2)
                text.append("+");
              if (winner == 0)
                text.append(String.valueOf(heading2[0] - heading2[1]));else if (winner == 1) {
                text.append(String.valueOf(heading2[1] - heading2[0]));
              }

              if (winner != 2)
                this.labels2[line++] = text.toString();
              this.labels2[line] = null;
            } else if (playerCount > 1) {
              int first = 0;
              int second = 1;
              int firstDiff = scoreDiff;
              int secondDiff = contrast - brightness;
              // Player 1 is listed first when contrast is below otherScore. The loop then prints
              // the first entry, copies the second into it, and prints again.
              if (contrast < otherScore) {
                first = 1;
                second = 0;
                firstDiff = contrast - brightness;
                secondDiff = scoreDiff;
              }

              // Both players' results replace the whole list
              line = 0;
              for (int i = 0;
                   i < 2;
                   i++) {
                text.setLength(0);
                text.append(getLabel(2 + ammo3[first]));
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

              // Index 0 keeps the label-16 line written above. Indexes 1 to 3 follow it, and 4
              // ends the list.
              this.labels2[1] = text.toString();
              text.setLength(0);
              text.append(getLabel(11));
              text.append(":  ");
              text.append(String.valueOf(myScore));
              this.labels2[2] = text.toString();
              text.setLength(0);
              text.append(getLabel(13));
              text.append(":  ");
              text.append(String.valueOf(otherScore));
              this.labels2[3] = text.toString();
              this.labels2[4] = null;
            }

            drawMenu(g, this.labels2, 1, true);
            return;
          } else {
            int color = 16777215;
            StringBuffer text = new StringBuffer("A");
            // The scorecard is painted only on a frame where animTick is set. Clearing animTick
            // below means later frames skip the repaint until it is set again.
            if (animTick == 0) {
              break;
            }

            if (subState != 1) {
              break;
            }

            animTick = 0;
            paintFrame(g);
            drawRectOrFill(g, 0, 1, 6, 24, 116, 86);
            drawRectOrFill(g, 0, 1, 8, 26, 108, 78);
            g.setColor(16777215);

            // Row lines at y 44, 60, 76 and 92 and column lines at x 42, 68 and 94 split the box
            // into a label column and three score columns.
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

            // The scroll arrows reuse the bracket strip, with the 5x9 clip selecting a single
            // piece. The left arrow appears only once the view has scrolled away from column 0.
            if (scrollOffset != 0) {
              g.setClip(4, 14, 5, 9);
              g.drawImage(artImages[12], -12, 14, 20);
              g.setClip(0, 0, 128, 128);
            }

            // The view shows its last three columns when scrollOffset equals columnCount - 3, and
            // the right arrow is hidden only at exactly that value.
            if (scrollOffset != columnCount - 3) {
              g.setClip(120, 14, 5, 9);
              g.drawImage(artImages[12], 96, 14, 20);
              g.setClip(0, 0, 128, 128);
            }

            if (isDuel == 1) {
              drawColoredText(g, getLabel(10), 10, 32, color);
              drawColoredText(g, getLabel(22), 10, 48, color);
              drawColoredText(g, getLabel(23), 10, 64, color);
              int cell = 4 * scrollOffset;
              // 55 is the middle of the first 26-px column, which lies between the lines at x 42
              // and 68.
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
                // When both duel values match, the same text goes in both rows. That text is the
                // value itself if the fourth cell is 500, and "E" otherwise.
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
              drawText(g, getLabel(2 + ammo3[lastKey]), 64, 104, 65);
            // Each column takes four ints, so scrollOffset 5 starts at cell 20, or at 92 for the
            // second player.
            int cell = 4 * scrollOffset;
            // The second player's table starts 18 columns later
            if (lastKey > 0)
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
              // A result of 500 leaves the cell blank, 0 prints "E", and positive values get a
              // leading "+".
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

        // While animFrame3 is positive, the field, the cursor, the status panels and the command
        // labels are all skipped.
        if (animFrame3 > 0) {
          return;
        }

        if (menuState != 3 || subState < 2) {
          drawTileRow(g);
          if (blinkPhase >= 0) {
            paintGanim(g);
          }

          if (flagA) {
            g.translate(0, 0);
            if (phase2 < phaseLimit) {
              for (int i = 0;
                   i < playerCount;
                   i++) {
                // The other player's body is hidden while its cellState is 6 or 7, and its face is
                // hidden only at 6. Bodies appear only before phaseLimit, and each body frame
                // (animFrame4 / 2) spans two face frames.
                if (i != 1 - activeIndex ||
                    cellState[1 - activeIndex] != 7 &&
                    cellState[1 - activeIndex] != 6) {
                  g.drawImage(bodyImages[animFrame4[i] / 2], lastX[i],
                              heights[i] - baseOffset, 3);
                }
              }
            }

            for (int i = 0;
                 i < playerCount;
                 i++) {
              if (i != 1 - activeIndex || cellState[1 - activeIndex] != 6) {
                g.drawImage(faceImages[animFrame4[i]], posX[i],
                            posY[i] - baseOffset, 3);
              }
            }

            g.translate(0, 0);
          }
        }

        if (cursorVisible && keysCollected != 0) {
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
          // blinkFrame runs 0..5, and masking it with 6 gives a pulse of three steps of two frames
          // each. Frames 0-1 put the brackets 2 px further out, frames 2-3 put them 1 px out, and
          // frames 4-5 leave them at rest.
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

          // Each bracket is a clipped window into the artImages[12] strip. The top piece is at
          // strip offset 0, the bottom piece 6 px down the strip, the right piece at x offset 16
          // and the left piece at x offset 24.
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
          if (phase2 < phaseLimit) {
            drawNumber(g, accel, 8, this.cursorX - 8, cursorY - baseOffset + 10);
          }

          g.translate(0, 0);
        }

        switch (menuState) {
        case 1: {
          if (subState < 3) {
            break;
          }

          StringBuffer text = new StringBuffer("A");
          // Past phaseLimit, ammo2 is pinned to 13. Dropping back below resets it to 0 only if it
          // is still 13, and phase2 equal to phaseLimit changes nothing.
          if (phase2 > phaseLimit) {
            ammo2 = 13;
          } else if (phase2 < phaseLimit && ammo2 == 13) {
            ammo2 = 0;
          }

          // Because ammo2 can be 13, delays needs at least 14 entries.
          cursorRow = delays[ammo2];
          if (keysCollected == 0) {
            int line = 0;
            if (phase2 < phaseLimit) {
              int iconOffset = 0;
              // cellState picks a 24-px cell of the artImages[0] strip. Any state other than 1, 2
              // or 4 shows the cell at offset 0, the same as 7.
              switch (cellState[activeIndex]) {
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
            text.append(String.valueOf(levelIndex + 1));
            text.append("  ");
            text.append(getLabel(11));
            text.append(" ");
            text.append(String.valueOf(bonus));
            this.labels2[line++] = text.toString();
            text.setLength(0);
            text.append(getLabel(14));
            text.append(" ");
            if (phase2 > phaseLimit) {
              text.append(String.valueOf(aggression));
              text.append(getLabel(19));
            } else {
              text.append(String.valueOf(currentValue));
              text.append(" ");
              text.append(getLabel(20));
            }

            this.labels2[line++] = text.toString();
            text.setLength(0);
            text.append(getLabel(18));
            text.append(String.valueOf(colOffsets[activeIndex] + 1));
            this.labels2[line++] = text.toString();
            if (playerCount > 1) {
              text.setLength(0);
              text.append(getLabel(2 + ammo3[activeIndex]));
              this.labels2[line++] = text.toString();
            }

            this.labels2[line] = null;
          }

          if (phase2 > phaseLimit && keysCollected > 1 && cooldown2 == 0 && checkpointIndex == 0) {
            drawTiles(g);
          }

          if (phase2 < phaseLimit) {
            g.drawImage(arrowRight, 128, 0, 24);
            if (ammo2 >= 2) {
              g.drawImage(arrowDown, 123, 5, 24);
            }

            drawNumber(g, baseDamage, 1, 0, 24);
            int style = 4;
            int value = 1001;
            // ammo2 of 0 or 1 gives style 2 or 3, 2..9 gives style 4 showing ammo2 itself, and 10
            // and up gives style ammo2 - 5 (13 gives 8). Every style except 4 is passed 1001.
            if (ammo2 < 2) {
              style = ammo2 + 2;
            }

            if (ammo2 >= 10) {
              style = ammo2 - 5;
            }

            if (style == 4) {
              value = ammo2;
            }

            drawNumber(g, value, style, 114, 24);
            g.drawImage(arrowLeft, 0, 0, 20);
            g.setColor(16777215);
            drawAnimFrame(animId, animFrame, g, 3, 3);
            // animFrame advances once every 13 calls and cycles through 0..2.
            phase++;
            if (phase > 12) {
              phase = 0;
              animFrame++;
              if (animFrame > 2) {
                animFrame = 0;
              }
            }
          }

          if (keysCollected == 0) {
            drawMenu(g, this.labels2, 1, true);
          }
          break;
        }
        case 3: {
          g.translate(0, 0);
          if (cooldown2 == 0 && subState > 1) {
            // The bar is placed from the height of artImages[11]: a 10-px image gives barY = 128 -
            // 40 + 8 = 96.
            int barY = 128 - (artImages[11].getHeight() << 2) + 8;
            if (checkpointIndex == 0) {
              g.drawImage(artImages[11], 15, barY + 3, 20);
              drawRectOrFill(g, 0, 1, 15, barY, 97, 3);
              drawRectOrFill(g, 0, 1, 15, barY + 11, 97, 3);
              int marker = barStart;
              if (marker < barMin) {
                marker = barMin;
              }

              // The fill runs from the marker, never left of barMin, to barTotal. It is an 8-px
              // red head, then up to five 3-px segments in barColors[15..19], then the rest in one
              // colour. A 30-px fill splits as 8 + 15 + 7.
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

              // Wedges 1, 3 and 5 px wide point at the marker from above and below the bar.
              g.fillRect(marker - 1, barY + 2, 1, 1);
              g.fillRect(marker - 1, barY + 11, 1, 1);
              g.fillRect(marker - 2, barY + 1, 3, 1);
              g.fillRect(marker - 2, barY + 12, 3, 1);
              g.fillRect(marker - 3, barY, 5, 1);
              g.fillRect(marker - 3, barY + 13, 5, 1);
              // The line sits barPercent percent of barMax left of barTotal, so 50% of 80 is 40
              // px. Past phaseLimit it sits at the full length.
              int progress = barPercent * barMax / 100;
              if (phase2 > phaseLimit) {
                progress = barMax;
              }

              int progressX = barTotal - progress;
              g.setColor(16777215);
              g.drawLine(progressX, barY - 1, progressX, barY + 13);
            }

            if (canContinue) {
              int numberX = 14;
              // Values below 100 start 4 px further right.
              if (cursorRow < 100) {
                numberX = 18;
              }

              if (checkpointIndex == 0) {
                drawNumber(g, cursorRow, 9, numberX, barY - 12);
              }

              int[] frameOffsets = new int[]{
                6, 6, 12, 8, 5, 5, 6, 6
              };

              // curPulse is kept within 0..7, the eight entries of frameOffsets.
              if (curPulse > 7) {
                curPulse = 7;
              }

              if (curPulse < 0) {
                curPulse = 0;
              }

              // This part is painted only when curPulse changes. Offsets are scaled by 3/4, so
              // curPulse 4 gives frameX 60 and an offset of 12 becomes 9.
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
              (cellState[activeIndex] == 6 ||
               cellState[activeIndex] != 3 ||
               colOffsets[activeIndex] >= maxHealth)) {
            StringBuffer text = new StringBuffer("A");
            int line = 0;
            if (cellState[activeIndex] != 6 &&
                colOffsets[activeIndex] < maxHealth) {
              text.setLength(0);
              // State 3 shows an empty line. States above 3 shift down by one so the labels stay
              // consecutive: 4 maps to label 33 and 5 to label 34.
              if (cellState[activeIndex] == 3)
                text.append("");
              else if (cellState[activeIndex] < 3)
                text.append(getLabel(30 + cellState[activeIndex]));else
                text.append(getLabel(30 + cellState[activeIndex] - 1));

              this.labels2[line++] = text.toString();
              // The cost line is added only while bonusCount is 0.
              if (bonusCount == 0) {
                text.setLength(0);
                text.append(getLabel(14));
                text.append(" ");
                text.append(String.valueOf(currentCost));
                if (phase2 < phaseLimit)
                  text.append(getLabel(20));
                this.labels2[line++] = text.toString();
              }

            } else {
              if (colOffsets[activeIndex] < maxHealth) {
                text.setLength(0);
                text.append(getLabel(21));
                this.labels2[line++] = text.toString();
              }

              text.setLength(0);
              text.append("  ");
              text.append(getLabel(11));
              text.append("  ");
              text.append(String.valueOf(bonus));
              this.labels2[line++] = text.toString();
              text.setLength(0);
              text.append(getLabel(12));
              text.append(":  ");
              text.append(String.valueOf(colOffsets[activeIndex]));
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
        // The box starts at y 14 and is healthPotions + 2 high, so text may occupy y 16 to 16 +
        // healthPotions.
        drawRectOrFill(g, 0, 1, 0, 14, 128, healthPotions + 2);
        drawRectOrFill(g, 16777215, 0, 0, 14, 126, healthPotions + 2);
        // keyCount is the scroll in pixels. Each arrow shows while the scroll can still move that
        // way within 0..maxScroll.
        if (keyCount > 0) {
          g.drawImage(arrowLeft2, 126, 15, 24);
        }

        if (keyCount < maxScroll) {
          g.drawImage(arrowRight2, 126, 16 + healthPotions - 1, 40);
        }

        int bottom = 16 + healthPotions;
        g.setColor(16777215);

        // Only lines lying fully inside the text box are drawn
        for (int i = 0;
             i < lineCount;
             ++i) {
          if (0 + lineY - keyCount >= 16 &&
              0 + lineY - keyCount +
              lineHeight <= bottom) {
            // lineOffsets holds lineCount + 1 boundaries, and line i is the trimmed text between
            // boundaries i and i + 1.
            String s = pageText.substring(lineOffsets[i], lineOffsets[i + 1]).trim();
            int textX;
            if (currentLevel == 5) {
              textX = 4;
            } else {
              // Level 5 is left-aligned at x 4, and every other level is centred in 124 px.
              textX = (124 - measureString(s)) / 2;
            }
            drawText(g, s, 0 + textX + 1, 0 + lineY - keyCount, 20);       }
          lineY += lineHeight;
        }

        return;
      }
      default:
        break;
      }

      g.setColor(16777215);
      // While enemyKilled is 0 and the selection is on row 3, the left command label is left out.
      if (currentIndex == 3 && enemyKilled == 0) {
        drawCommands(g, false, true);
      } else {
        drawCommands(g, true, true);
      }

    }
  }

  /**
   * Command labels go in the bottom corners, with slot s using label 70 + s. A slot of -1 shows
   * nothing.
   */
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
    if (highScore == 0) {
      return;
    } else {
      // Both axes use a step of 10 + (3 - highScore) * 5 pixels. That is 10 at highScore 3, 15 at
      // 2 and 20 at 1, so a lower value spreads the tiles out.
      int colStep = 6 + (3 - highScore) * 5 + 4;
      int rowStep = 6 + (3 - highScore) * 5 + 4;
      int x = 4;

      for (int y = 4;
           y < 122;
           y += rowStep) {
        byte topStart = 0;
        int topEnd = 0;
        byte bottomStart = 0;
        int bottomEnd = 0;
        int topOffset = 0;
        // paletteIndex is the byte length of one lineData row, so the pairs for row y start at y *
        // paletteIndex.
        int topBase = y * paletteIndex;
        int done = 0;

        byte marker;
        while (done == 0) {
          marker = lineData[topBase + topOffset];
          if (marker == -1) {
            done = 1;
          } else {
            if (marker == 1) {
              // Type 1 sets an absolute start and resets the end to it. Every other type extends
              // the end by its length, so (1,20),(0,30) gives the span 20..50.
              topEnd = topStart = lineData[topBase + topOffset + 1];
            } else {
              topEnd += lineData[topBase + topOffset + 1];
            }

            topOffset += 2;
          }
        }

        done = 0;
        // The bottom row is read five pixels lower, which is the last row the 6-pixel tile covers.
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
          // A tile is drawn only where column x lies inside both row spans, so the tile's top and
          // bottom rows both fall inside the shape at that column. A row with no type-1 pair keeps
          // start 0, and its end is the sum of the lengths.
          if (x >= topStart && x >= bottomStart && x < topEnd && x < bottomEnd) {
            g.setClip(x, y, 6, 6);
            g.drawImage(artImages[15], x - bestTime * 6, y, 20);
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
    // The current subState, menuState and both command slots are stored before the commands are
    // released.
    nextSub = subState;
    nextPending = menuState;
    nextCmdA = activeSlot;
    inventoryCount = activeBackSlot;
    subState = 0;
    releaseAllCommands();
    selectCommand(2);
    // currentLevel 6 selects which list screen 8 draws through cycleOffsets and cycleLengths.
    currentLevel = 6;
    exitCode = 8;
  }

}
