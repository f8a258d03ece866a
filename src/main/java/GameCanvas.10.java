import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable, CommandListener {
    private boolean[] keyHeld = new boolean[11];
    public boolean[] keyPressed = new boolean[11];
    private Command command;
    private Image[] blockImages;
    public Object lock;
    private int levelIndex;
    private int levelPhase;
    private int accumX;
    private int accumY;
    private int playerCount;
    private int activeIndex;
    private int[] originX;
    private int[] originY;
    private int[] posX;
    private int[] posY;
    private int[] lastX;
    private int[] heights;
    private int[] auxX;
    private int[] auxY;
    private int[] cellState;
    private int phase2;
    private int goalX2;
    private int goalY2;
    private int curX;
    private int curY;
    private int tickCount;
    private short defaultPosX;
    private short defaultPosY;
    private short bulletX;
    private short bulletY;
    private int boundsHeight;
    private byte[] colHeights;
    private byte[] collisionMap;
    private byte[] attributeMap;
    private int dataLength;
    private byte[] lineData;
    private int paletteIndex;
    private int[] levelData;
    private short[] objectCounts;
    private short[][] objectX;
    private short[][] objectY;
    private int animFrame2;
    private int baseOffset;
    private int holeWidth;
    private int holeCount;
    private byte holeIndex;
    private byte[] inputBuffer;
    private String[] labels;
    public int cameraOriginX;
    public int cameraOriginY;
    public int goalX;
    public int goalY;

    private void loadLevel(int level) {
        String prefix = buildArtPath("eholes", (short) 5);
        try {
            // Exceptions are ignored, and parsing continues on whatever inputBuffer holds.
            loadStageData(prefix, levelIndex);
        } catch (Exception e) {
        }
        bulletY = 0;
        int pos = 0;
        byte flags = inputBuffer[pos++];
        pos++;
        // The high bit of the first byte sets bulletY to 9. The second byte is skipped.
        if ((flags & 0x80) == 128) {
            bulletY = 9;
        }
        bulletX = (short) inputBuffer[pos++];
        // For these stages a fixed block count overrides the stored one.
        if (levelPhase == 0 && (levelIndex == 5 || levelIndex == 8 || levelIndex == 11 || levelIndex == 17)) {
            bulletX = 10;
        }
        if (levelPhase == 0 && levelIndex == 12) {
            bulletX = 9;
        }
        if (levelPhase == 1 && (levelIndex == 1 || levelIndex == 5 || levelIndex == 13 || levelIndex == 17)) {
            bulletX = 9;
        }
        defaultPosX = (short) inputBuffer[pos++];
        defaultPosY = (short) (inputBuffer[pos++] - 10);
        // Start Y is given within the bottom 32-row block, less 10. With bulletX 9 and a stored
        // 20, defaultPosY = 8*32 + 10 = 266.
        defaultPosY = (short) ((bulletX - 1) * 32 + defaultPosY);
        // Level height in rows, 32 per block.
        boundsHeight = 32 * bulletX;
        // (left offset, width) pairs of the nine-row start marker
        byte[] markerShape = {3, 3, 2, 5, 1, 7, 0, 9, 0, 9, 0, 9, 1, 7, 2, 5, 3, 3};
        colHeights = null;
        collisionMap = null;
        attributeMap = null;
        colHeights = new byte[boundsHeight];
        collisionMap = new byte[2 * boundsHeight];
        attributeMap = new byte[2 * boundsHeight];
        dataLength = paletteIndex * boundsHeight;
        lineData = null;
        lineData = new byte[dataLength];
        // Each row holds up to ten (color, left, width) triples; a negative color marks a free slot.
        byte[] trapezoid = new byte[30 * boundsHeight];
        byte[] xMap = new byte[200];
        for (int i = 0; i < boundsHeight; ++i) {
            // 64 is the middle of the 128 encoded columns.
            colHeights[i] = 64;
        }
        for (int i = 0; i < dataLength; ++i) {
            lineData[i] = -1;
        }
        for (int i = 0; i < trapezoid.length; ++i) {
            trapezoid[i] = -1;
        }
        for (int i = 0; i < 2 * boundsHeight; ++i) {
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
                bodyIndex = inputBuffer[pos++];
                cadrCount++;
            }
            byte bodyType;
            // -3 closes the current body and the next byte is read as a new bodyIndex. Body 5 is
            // the exception: its data ends the stream.
            if ((bodyType = inputBuffer[pos++]) == -3) {
                if (bodyIndex == 5) {
                    curX = goalX2 = inputBuffer[pos++];
                    curY = goalY2 = inputBuffer[pos++];
                    // Y is stored as a row within a 32-row block followed by the block number: low
                    // 5 and high 2 give row 69.
                    curY = goalY2 = (short) (inputBuffer[pos++] * 32 + goalY2);
                    for (int layer = 0; layer < 4; layer++) {
                        objectCounts[layer] = (short) inputBuffer[pos++];
                    }
                    for (int layer = 0; layer < 4; layer++) {
                        short count = objectCounts[layer];
                        for (int j = 0; j < count; j++) {
                            objectX[layer][j] = (short) inputBuffer[pos++];
                            byte low = inputBuffer[pos++];
                            byte high = inputBuffer[pos++];
                            objectY[layer][j] = (short) (high * 32 + low);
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
                        for (int j = 0; j < objectCounts[layer]; j++) {
                            short objX = objectX[layer][j];
                            short objY = objectY[layer][j];
                            // Unclipped, an object covers rows objY - size/2 up to objY + size/2,
                            // one fewer at the bottom for even sizes. When clipped, rows is
                            // counted between the clipped ends.
                            int top = objY - size / 2;
                            int bottom = objY + size / 2;
                            int rows;
                            if (top >= 0 && bottom < boundsHeight) {
                                rows = size;
                            } else {
                                if (top < 0) {
                                    top = 0;
                                }
                                if (bottom > boundsHeight - 1) {
                                    bottom = boundsHeight - 1;
                                }
                                rows = bottom - top;
                            }
                            int startRow = top;
                            if (rows != 0) {
                                // Colours start at 20, 40, 60 or 80 by layer and rise by one per
                                // row.
                                int color = layer * 20 + 20;
                                int left = objX - size / 2;
                                int rowOffset = 30 * startRow;
                                for (int r = 0; r < rows; r++) {
                                    int slot;
                                    // Finds the first free triple in the row. A row holds at most
                                    // ten spans.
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
                    // The marker is centred on the start position: nine rows from defaultPosY - 4,
                    // columns from defaultPosX - 4, in colour 7.
                    int markerLeft = defaultPosX - 4;
                    int markerOffset = 30 * (defaultPosY - 4);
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
                    while (row < boundsHeight) {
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
                        // Only columns 0-127 are encoded. Each run becomes a (value, length) byte
                        // pair, so a row's pairs must fit in paletteIndex bytes.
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
                            // The last colour-2 run in a row sets attributeMap and sets
                            // colHeights[row] to that run's centre. Rows without one keep 64.
                            if (value == 2) {
                                attributeMap[attrOffset] = (byte) x;
                                attributeMap[attrOffset + 1] = (byte) run;
                                colHeights[row] = (byte) (x + run / 2);
                            }
                            // Each colour-3 run appends a left,right pair to levelData from index
                            // 3. Only the first such run records its row in levelData[1].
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
                    // The pair list ends at the first zero entry, which relies on levelData being
                    // cleared above.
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
                    // levelData[0] is the midpoint of all holes. Holes 40-50 and 70-80 give centre
                    // 60 and stored bounds -20,-10,10,20.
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
            // Two bytes in base 100, high byte first: 2 and 37 give row 237. Java evaluates the
            // two reads left to right.
            int startRow = inputBuffer[pos++] * 100 + inputBuffer[pos++];
            if (bodyType == 1 || bodyType == 3) {
                pointCount = inputBuffer[pos++] * 100 + inputBuffer[pos++];
            }
            if (bodyType == 2) {
                // Interpolate left and right edges across blocks of eight rows.
                int attrIndex = 0;
                int rowOffset = 0;
                byte left = inputBuffer[pos++];
                byte right = inputBuffer[pos++];
                // Type 2 always fills from row 0 and reads boundsHeight / 8 + 1 edge pairs, one
                // per block boundary. It also stores each row's left edge and width in
                // collisionMap.
                for (int block = 0; block < boundsHeight / 8; block++) {
                    byte prevLeft = left;
                    byte prevRight = right;
                    left = inputBuffer[pos++];
                    right = inputBuffer[pos++];
                    // Shift binds looser than subtraction, so this is the edge change in 8.8 fixed
                    // point spread over eight rows: prevLeft 10 to left 14 gives 128 per row, so
                    // x0 runs 10,10,11,11,12,12,13,13.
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
                int x = inputBuffer[pos++];
                int width = inputBuffer[pos++];
                int slot;
                for (slot = 0; slot < 30 && trapezoid[spanOffset + slot] >= 0; slot += 3) {
                }
                trapezoid[spanOffset + slot] = bodyIndex;
                trapezoid[spanOffset + slot + 1] = (byte) x;
                trapezoid[spanOffset + slot + 2] = (byte) width;
                int rowOffset = spanOffset + 30;
                for (int p = 1; p < pointCount; p++) {
                    byte delta = inputBuffer[pos++];
                    // Delta byte: bits 0-2 are the width change, bit 3 makes it a decrease, bits
                    // 4-6 shift x and bit 7 shifts it left. The shift changes width by the
                    // opposite amount, so the right edge stays put before the width change. For
                    // example, x 20, width 10 and delta 0x9A give x 19, width 9.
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
                int x = inputBuffer[pos++];
                int width = inputBuffer[pos++];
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
                    byte delta = inputBuffer[pos++];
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
                    // When pointCount is even, the last point gets a single row and the loop stops
                    // here.
                    if (p == pointCount - 1) {
                        trapezoid[rowOffset + rowSlot] = bodyIndex;
                        trapezoid[rowOffset + rowSlot + 1] = (byte) x;
                        trapezoid[rowOffset + rowSlot + 2] = (byte) width;
                        break;
                    }
                    int midX = (prevX + x) / 2;
                    int widthSum;
                    // The midpoint width rounds up, so widths 7 and 10 give 9. midX rounds toward
                    // zero.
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
     * View 3 rewrites only the first 128 lineData rows. This needs boundsHeight of at least 128
     * and paletteIndex of at least 6 for the marker rows.
     */
    private void setupView(int typeView) {
        if (typeView == 3) {
            for (int i = 0; i < 128 * paletteIndex; ++i) {
                lineData[i] = -1;
            }
            int row = 0;
            // Every row becomes two colour-3 runs, 60 and 68 wide, covering all 128 columns.
            for (int i = 0; i < 128; ++i) {
                int cadrVal = row * paletteIndex;
                lineData[cadrVal++] = 3;
                lineData[cadrVal++] = 60;
                lineData[cadrVal++] = 3;
                lineData[cadrVal] = 68;
                row++;
            }
            // Draws a colour-6 block around (goalX2, goalY2) on rows goalY2 - 2 to goalY2 + 2, so
            // goalY2 must be at least 2.
            int markX = this.goalX2;
            int markY = this.goalY2;
            int bS1 = (markY - 2) * paletteIndex;
            lineData[bS1++] = 3;
            lineData[bS1++] = (byte) (markX - 1);
            lineData[bS1++] = 6;
            lineData[bS1++] = 3;
            lineData[bS1++] = 3;
            lineData[bS1] = (byte) (128 - markX - 1);
            for (int k = 0; k < 3; ++k) {
                int offset = (markY - 1 + k) * paletteIndex;
                lineData[offset++] = 3;
                lineData[offset++] = (byte) (markX - 2);
                lineData[offset++] = 6;
                lineData[offset++] = 5;
                lineData[offset++] = 3;
                lineData[offset] = (byte) (128 - markX - 2);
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
            holeIndex = 0;
            this.animFrame2 = 0;
            baseOffset = this.animFrame2;
            holeWidth = 0;
            return;
        }
        phase2 = 1;
        this.animFrame2 = 0;
        holeCount = 32;
        holeIndex = 0;
        holeWidth = 0;
        // Taller levels start four blocks above the bottom, less four rows. bulletX 9 gives 156,
        // so 33 rows of step 4 reach 284, and baseOffset becomes 160.
        if (bulletX > 4) {
            holeCount = 33;
            holeIndex = 1;
            this.animFrame2 = (bulletX - 4) * 32;
            this.animFrame2 -= 4;
            holeIndex = 1;
            holeWidth = 4;
        }
        this.animFrame2 -= 0;
        if (this.animFrame2 < 0) {
            this.animFrame2 = 0;
        }
        int rowY = this.animFrame2;
        // Each drawn entry advances four source rows, so 32 entries cover 128.
        for (int i = 0; i < holeCount; ++i) {
            this.drawRow(i, rowY);
            rowY += 4;
        }
        baseOffset = this.animFrame2 + holeWidth;
    }

    /**
     * length becomes the scale in phase2, with 2 treated as 1. When level is 0, length must not be
     * 0, because 64 is divided by it.
     */
    private void updateCamera(int level, int length) {
        int prevPhase2 = this.phase2;
        this.phase2 = length;
        if (this.phase2 == 2) {
            this.phase2 = 1;
        }
        // Leaving a scaled view at level 0 maps players back around cur by dividing their offsets
        // from the old goal point by 8. The goal point is then reset to cur.
        if (prevPhase2 > 1 && level == 0) {
            for (int i = 0; i < playerCount; ++i) {
                int dx = this.goalX2 - posX[i];
                int dy = this.goalY2 - posY[i];
                posX[i] = this.curX - (this.goalX2 - posX[i]) / 8;
                posY[i] = this.curY - (this.goalY2 - posY[i]) / 8;
                // A player landing exactly on cur is moved one unit diagonally away, on the side
                // it came from.
                if (posX[i] == this.curX && posY[i] == this.curY) {
                    if (dx < 0) {
                        posX[i] = this.curX + 1;
                    } else {
                        posX[i] = this.curX - 1;
                    }
                    if (dy < 0) {
                        posY[i] = this.curY + 1;
                    } else {
                        posY[i] = this.curY - 1;
                    }
                }
            }
            this.goalX2 = this.curX;
            this.goalY2 = this.curY;
        }
        // At scale 1 the active player is held within 14 units of cur on each axis. Any player
        // within one unit on both axes is pushed to a diagonal neighbour.
        if (prevPhase2 == 1) {
            if (this.curY > posY[activeIndex] && this.curY - posY[activeIndex] > 14) {
                posY[activeIndex] = this.curY - 14;
            }
            if (this.curY < posY[activeIndex] && posY[activeIndex] - this.curY > 14) {
                posY[activeIndex] = this.curY + 14;
            }
            if (this.curX > posX[activeIndex] && this.curX - posX[activeIndex] > 14) {
                posX[activeIndex] = this.curX - 14;
            }
            if (this.curX < posX[activeIndex] && posX[activeIndex] - this.curX > 14) {
                posX[activeIndex] = this.curX + 14;
            }
            for (int j = 0; j < playerCount; ++j) {
                int bS = this.curX - posX[j];
                int pb = this.curY - posY[j];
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
                    posX[j] = this.curX + 1;
                } else {
                    posX[j] = this.curX - 1;
                }
                if (pb < 0) {
                    posY[j] = this.curY + 1;
                } else {
                    posY[j] = this.curY - 1;
                }
            }
        }
        if (level == 0) {
            int midY;
            if ((midY = (this.curY + posY[activeIndex]) / 2) < 0) {
                midY = -midY;
            }
            // levelData[1] is the first hole row found by loadLevel.
            this.goalY = levelData[1] - midY;
            this.goalY += 64 / this.phase2;
        }
        int scaledX = this.curX * this.phase2;
        int scaledY = this.curY * this.phase2;
        if (level == 0) {
            // Centres the midpoint of cur and the active player at 64, half the 128-wide view. At
            // scale 1, curX 40 and posX 60 give origin 14.
            this.cameraOriginX = 64 - (scaledX + posX[activeIndex] * this.phase2) / 2;
            this.cameraOriginY = 64 - (scaledY + posY[activeIndex] * this.phase2) / 2;
        }
        // From here goalX2/goalY2 hold cur in view coordinates.
        this.goalX2 = this.cameraOriginX + scaledX;
        this.goalY2 = this.cameraOriginY + scaledY;
        for (int i = 0; i < playerCount; ++i) {
            // Players in state 6 snap to cur. The others are rescaled only at level 0.
            if (cellState[i] == 6) {
                posX[i] = this.goalX2;
                posY[i] = this.goalY2;
            } else if (level == 0) {
                posX[i] = this.cameraOriginX + posX[i] * this.phase2;
                posY[i] = this.cameraOriginY + posY[i] * this.phase2;
            }
            // Previous and current positions are set equal, so no movement carries over from
            // before the change.
            originX[i] = lastX[i] = posX[i];
            originY[i] = heights[i] = posY[i];
        }
        if (level == 0) {
            this.goalX = levelData[0] - (this.curX - this.goalX2);
        }
        // This replaces the first 128 rows of lineData built by loadLevel.
        this.setupView(3);
        accumX = 0;
        this.accumY = 0;
    }

    private String getLabel(int id) {
        // -1 means no label. Any other id must be a valid index into labels.
        if (id == -1) {
            return "";
        }
        return this.labels[id];
    }
}
