import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static byte   nextState;
    public static byte   menuState;

    public static int   lastKey = -1;
    public static int[] cursorPos = new int[2];
    public static int   cursorCol;
    public static short[] counters3;
    public static byte[] optionIndex;
    public static int   drawSteps;

    public static int   frameCount;
    public static int   phase2;
    public static int   accuracy;

    public static String[] menuItems;
    public static String   statusText;
    public static byte[] groupSizes;

    public static int activeIndex2;
    public static byte[] optionIndices;
    public static boolean needsRedraw;

    public static Graphics screenGraphics2;
    public static byte[] colorMap;
    public static boolean enabled;
    public static String[][] itemValues;
    public static Image background;

    public static Sprite helpImage;

    public static byte[][] nameBytes;
    public static int cursorX2;
    public static int cursorX3;
    public static short[] scrollOffset;
    public static byte[] currentRecord;
    public static int animTarget;
    private static Player musicPlayer2;
    public static byte[][] backupData;
    public static int keyState;
    public static int currentRow;

    public static short[][] cardTable;
    public static short[][] cellRows;
    
    public static short[][] unitStats;

    public static byte[][][] frames;

    public static byte[] assignedRow;
    public static int levelCount;

    public static int timer;
    public static int difficulty2;
    public static String[] labels;
    public static byte[] cachedData;

    public static Sprite[] sprites = new Sprite[32+4];

    public static int menuIndex;
    public static int anchorX;

    public long startTime;

    /**
     * Draws and runs the two-column lineup/rotation swap screen. The frame is redrawn only while
     * needsRedraw is false; any handled key clears it so the next call repaints. drawSteps holds
     * the left-column index picked as the swap source, or -1 when nothing is picked.
     */
    private static void handleMenu(boolean rotating) {
        int panelX, panelY, panelW, panelH;
        byte[] freeSlots = null;
        boolean hasSlots;

        if (!needsRedraw) {
            drawHeader(131073);
            int headerH = rotating ? 13 : 16;
            int rightW = 60;
            if (rotating) {
                panelW = 124;
                panelY = headerH + 35;
                panelX = 2;
                freeSlots = findFreeSlots();
                int leftH   = drawOptionColumn (3,                headerH, rightW, groupSizes, "ROTATION", true);
                int rightH  = drawLineupColumn (3 + rightW +   2, headerH, rightW, freeSlots, 11);
                panelH = Math.max(leftH, rightH);
                hasSlots = true;
            } else {
                panelW = 120;
                panelY = headerH + 35;
                panelX = 4;
                int leftH   = drawOptionColumn (3,                headerH, rightW, cachedData, "LINEUP", false);
                int rightH  = drawLineupColumn (3 + rightW +   2, headerH, rightW, backupData[0], 0);
                panelH = Math.max(leftH, rightH);
                hasSlots = false;
            }
            drawStatBox(panelX, panelY, panelW, panelH, hasSlots);
            needsRedraw = true;
        }
        handleSelection(rotating);
        // Confirm keys. On the left column the first press picks the source and the second swaps
        // it with the cursor row; on the right column one press swaps the picked row with the
        // chosen bench entry.
        if ((keyState & (0x410000 | 0x000040)) != 0) {
            if (rotating)
                freeSlots = findFreeSlots();

            if (activeIndex2 == 1) {
                byte b;

                // right column active
                if (rotating) {
                    b = freeSlots[cursorPos[1]];
                    freeSlots[cursorPos[1]] = groupSizes[drawSteps];
                    groupSizes[drawSteps] = b;
                    int index;
                    // When indexOfY(1) finds a row, its name byte and cachedData entry follow the
                    // new rotation value, offset by 11 as in the label lookup of drawOptionColumn.
                    if ((index = indexOfY(1)) >= 0) {
                        nameBytes[0][index] = (byte)(11 + b);
                        cachedData[index] = nameBytes[0][index];
                    }
                } else {
                    b = backupData[0][cursorPos[1]];
                    // cachedData holds unit ids at [i] and a per-row flag at [i + 9]. A unit whose
                    // stat [10] is 1 forces the flag: it becomes 1 if the outgoing unit had stat 0
                    // and 0 otherwise, so the flag tracks who is entering the row.
                    int n = cachedData[drawSteps];
                    int ok = 0;
                    int starter = 0;
                    if (unitStats[n][10] == 1)
                        ok = 1;
                    else if (unitStats[n][10] == 0)
                        starter = 1;
                    n = b;
                    if (unitStats[n][10] == 1)
                        ok = 1;
                    backupData[0][cursorPos[1]] = cachedData[drawSteps];
                    cachedData[drawSteps] = (byte)n;
                    if (starter != 0) {
                        if (ok != 0) {
                            cachedData[drawSteps + 9] = 1;
                        }
                    }
                    else if (ok != 0) {
                        cachedData[drawSteps + 9] = 0;
                    }
                }
                // After a bench swap the right column rewinds to its top and focus returns to the
                // left column, with the cursor on the row just filled.
                scrollOffset[1] = 0;
                optionIndices[1] = 0;
                cursorPos[1] = 0;

                cursorPos[0] = drawSteps;
                // The visible window is min(counters3[0], 1) rows high, so it scrolls to the
                // swapped row whenever that row is outside it, clamped to the last valid offset.
                if (cursorPos[0] < scrollOffset[0] || cursorPos[0] >= scrollOffset[0] + Math.min((int) counters3[0], 1)) {
                    scrollOffset[0] = (short)Math.min(drawSteps, counters3[0] - 1);
                }
                optionIndices[0] = (byte)(cursorPos[0] - scrollOffset[0]);

                drawSteps = -1;
                activeIndex2 = 0;
            } else {
                byte b;
                if (drawSteps == -1) {
                    drawSteps = cursorPos[0];
                } else if (rotating) {
                    b = groupSizes[drawSteps];
                    groupSizes[drawSteps] = groupSizes[cursorPos[0]];
                    groupSizes[cursorPos[0]] = b;
                    drawSteps = -1;
                } else {
                    b = cachedData[drawSteps];
                    cachedData[drawSteps] = cachedData[cursorPos[0]];
                    cachedData[cursorPos[0]] = b;
                    // A left-column swap moves the per-row flag in step with the unit, so each id
                    // keeps the flag stored nine entries after it.
                    b = cachedData[drawSteps + 9];
                    cachedData[drawSteps + 9] = cachedData[cursorPos[0] + 9];
                    cachedData[cursorPos[0] + 9] = b;
                    drawSteps = -1;
                }
            }
            needsRedraw = false;
        } else if (difficulty2 >= 2 && (keyState & 32768) != 0) {
            System.gc();
            setFlag(10, false);
            prepareNextScreen();
            needsRedraw = false;
            cursorPos[0] = 0;
            nextState = 65;
        } else {
            if ((keyState & 32768) != 0) {
                setFlag(10, false);
                releaseSlot(222);
                showMenuState(menuState, 48+8+16);
            }
        }
    }

    /**
     * Collects the values 0..8 that appear in none of groupSizes[0..4], in ascending order. At
     * most four fit, so five distinct entries in that range must be held in groupSizes; a
     * duplicate or out-of-range entry leaves room for a fifth free value and overflows the array.
     * Unfilled tail entries stay 0.
     */
    private static byte[] findFreeSlots() {
        byte[] unused = new byte[4];
        int k = 0;
        for (int i = 0; i < 9; i++) {
            int n;
            for (n = 0; n < 5; n++) {
                if (groupSizes[n] == i)
                    break;
            }
            if (n >= 5)
                unused[k++] = (byte)i;
        }
        return unused;
    }

    private static void scrollUp() {
        // The highlight row moves first; past the top of the window the window scrolls, but only
        // while the list cursor is above index 0. The list cursor is clamped at 0.
        if (--optionIndices[activeIndex2] < 0) {
            if (cursorPos[activeIndex2] > 0)
                scrollOffset[activeIndex2]--;
            optionIndices[activeIndex2] = 0;
        }
        if (--cursorPos[activeIndex2] < 0) {
            cursorPos[activeIndex2] = 0;
        }
        needsRedraw = false;
    }

    private static void playSound(int steps) {
        // Moves down within a window of min(count, steps) rows. At the window's bottom the offset
        // grows while it stays below count - n, so with count 5 and n 1 the offset stops at 4. The
        // cursor is clamped to count - 1.
        int n = (int)Math.min((int) counters3[activeIndex2], steps);
        if (++optionIndices[activeIndex2] >= n) {
            if (scrollOffset[activeIndex2] < counters3[activeIndex2] - n)
                scrollOffset[activeIndex2]++;
            optionIndices[activeIndex2]--;
        }
        if (++cursorPos[activeIndex2] >= counters3[activeIndex2]) {
            cursorPos[activeIndex2]--;
        }
        needsRedraw = false;
    }

    private static void handleSelection(boolean rotating) {
        if ((keyState & (0x40000 | 0x0008)) != 0) {
            scrollUp();
            return;
        }
        if ((keyState & (0x200000 | 0x00200)) != 0) {
            playSound(1);
            return;
        }
        // Switching columns needs a picked source row. On the lineup screen a source unit whose
        // stat [10] is 1 cannot go to the bench.
        if ((keyState & (0x180000 | 0x0000a0)) != 0 && drawSteps != -1) {
            int ok = 1;
            if (!rotating) {
                int n = cachedData[drawSteps];
                if (unitStats[n][10] == 1)
                    ok = 0;
            }

            if (ok != 0) {
                activeIndex2 = (activeIndex2 == 0 ? 1 : 0);
                needsRedraw = false;
            }
        }
    }

    /**
     * Returns the value under the left cursor, or -1 when the right column has focus. Only one row
     * is built per call, since n is capped at 1, starting from scrollOffset[0]; rows are joined
     * with '|' so drawTextLine puts them on separate lines.
     */
    private static int drawOptionColumn(int x, int y, int w, byte[] items, String title, boolean isRotation) {
        int currentVal = -1;
        String str = "";
        String str2 = "";
        String str3 = "";
        int n = 1;
        if (items != null) {
            // A null list draws the placeholder text and still reserves one row for the highlight
            // checks below.
            if ((n = items.length) > 1)
                n = 1;

            for (int i = scrollOffset[0]; i < scrollOffset[0] + n; i++) {
                str3 += (i + 1) + ".|";
                if (isRotation) {
                    // On screen 28 the rotation entries are left blank until assignedRow[0] is
                    // set.
                    if (menuIndex != 28 || assignedRow[0] != -1) {
                        str += labels[11 + items[i]];
                        str2 += "P|";
                        if (cursorPos[0] == i)
                            currentVal = 11 + items[i];
                    }
                } else {
                    str2 += (
                            menuIndex == 27 ?
                                    getStageName(cachedData[currentRecord[0] + 9]) :
                            menuIndex == 29 ?
                                    "(" + findActorByActorId(items[i]).difficulty + "B)" :
                                    getStageName(items[i + 9]));

                    str2 += "|";
                    str += labels[items[i]];
                    if (cursorPos[0] == i)
                        currentVal = items[i];
                }
                str += "|";
            }
        } else {
            str = getString(14024708);
        }

        drawTitledFrame(screenGraphics2, x, y, w, 39, 0, title, 1, true);

        if (activeIndex2 == 0) {
            drawVerticalBar(screenGraphics2, x + 5, y + 9 * optionIndices[0] + 20 - 1, w - 10, 9);
        }

        int n2;
        // The picked source row gets a filled highlight only when it falls inside the visible
        // window.
        if (drawSteps >= 0 && (n2 = drawSteps - scrollOffset[0]) >= 0 && n2 < n) {
            screenGraphics2.setColor(15777792);
            screenGraphics2.fillRect(x + 5, y + 9 * n2 + 20 - 1, w - 10, 9);
        }

        setTextSpacing(-1, 3, 9);

        if (menuIndex == 29)
            drawTextLine(str, x + 5, y + 20, 2, 0, screenGraphics2);
        else {
            drawTextLine(str3, 9, y + 20, 2, 0, screenGraphics2);
            drawTextLine(str, 18, y + 20, 2, 0, screenGraphics2);
        }

        drawTextLine(str2, x + w - 5 - 2, y + 20, 2, 2, screenGraphics2);
        drawScrollbar(x + (w >> 1) - 1, y, y + 39 - 4, 0, 1, false, false);

        if (activeIndex2 == 0)
            return currentVal;
        return -1;
    }

    private static int drawLineupColumn(int x, int y, int w, byte[] lineup, int labelBase) {
        int currentVal = -1;
        String str = getString(14024709);
        int n2 = 0;
        if (lineup != null) {
            str = "";
            int n3;
            if ((n3 = lineup.length) > 1)
                n3 = 1;
            for (int i = scrollOffset[1]; i < scrollOffset[1] + n3; i++) {
                str += labels[labelBase + lineup[i]] + "|";
            }
        }

        drawTitledFrame(screenGraphics2, x, y, w, 39, 0, getString(14024710), 1, true);
        if (lineup != null && activeIndex2 == 1) {
            currentVal = labelBase + lineup[cursorPos[1]];
            drawVerticalBar(screenGraphics2, x + 5, y + 9 * optionIndices[1] + 19, w - 10, 9);
        } else {
            // With no bench list, focus is forced back to the left column so the swap code never
            // indexes a missing right list.
            activeIndex2 = 0;
        }
        drawTextLine(str, x + 5 + 1, y + 19 + 1, 2, 0, screenGraphics2);
        drawScrollbar(x + (w >> 1) - 1, y, y + 39 - 4, 1, 1, false, false);

        return currentVal;
    }

    private static void drawStatBox(int x, int y, int w, int h, boolean isBatter) {
        if (isBatter) {
            int n5 = 0;
            screenGraphics2.setClip(x, y, w, 51 + 18 + 8);
            drawFrame(screenGraphics2, x, y, w, 58, 0, false);

            int n6 = 5;
            int value;
            int n8;
            // h comes in as a rotation value offset by 11; removing it turns it back into a row of
            // cardTable and cellRows.
            h -= 11;

            if (menuIndex == 28 && assignedRow[0] == h)
                value = cardTable[anchorX][25];
            else if (difficulty2 <= 1)
                value = cardTable[h][6] * n6;
            else
                value = cellRows[h][8];

            // value spans 0..stat*5, where n6 is 5; doubled over 5 gives a bar length, so value 50
            // gives 20 pixels out of the 41-pixel gauge.
            n8 = (value << 1) / n6;         // bar length
            y += 6;

            for (int i = 0; i < n6; i++) {
                if (i == 0) {           // total
                    String s;
                    drawTextLine(getString(14024714), x + 6, y, 2, 0, screenGraphics2);
                    drawPanel(x + 48, y, 41, 7, n8);
                    s = "" + value;
                    s = s + "/" + cardTable[h][6]  * n6;
                    drawTextLine(s, x + 92, y, 2, 0, screenGraphics2);
                } else {
                    String s;
                    int n10;
                    // Slot index 8 means no entry for this line, and the line is left blank while
                    // still taking its row space.
                    if ((n10 = findSlotIndex(i, h)) != 8) {
                        drawTextLine(getString(14024715 + n10), x + 6, y, 2, 0, screenGraphics2);
                        drawPanel(x + 48, y, 41, 7, cardTable[h][7 + n10]  << 1);
                        s = "" + cardTable[h][7 + n10] * n6;
                        drawTextLine(s, x + 92, y, 2, 0, screenGraphics2);
                    }
                }
                y += 9;
            }
        } else {
            int n11;
            String s;
            s = labels[h] + "  -  ";
            s += getString(((n11 = unitStats[h][15]) == 0 ? 14352416 : 14352415));

            screenGraphics2.setClip(x, y, w, 71);
            drawFrame(screenGraphics2, x, y + 2, w, 51, 0, false);
            y += 10;
            for (int i = 0; i < 4; i++) {
                drawTextLine(getString(14352411 + i), x + 8, y, 2, 0, screenGraphics2);
                drawPanel(x + 48, y - 1, 41, 7, unitStats[h][11 + i] << 1);
                drawTextLine(unitStats[h][11 + i] * 5 + "", x + 92, y, 2, 0, screenGraphics2);

                y += 9;
            }
        }
    }

    private static void drawScrollbar(int x, int y, int bottom, int which, int total, boolean up, boolean down) {
        // Clip is reset to the full 128x116 play area before and after, so the arrow clips do not
        // leak into later drawing.
        screenGraphics2.setClip(0, 0, 128, 116);
        screenGraphics2.setColor(16777215);
        x -= 4;

        // The up arrow shows when the list is scrolled; the down arrow shows while more than total
        // entries remain below. When down is set, the background is repainted under each arrow
        // first.
        if (up || scrollOffset[which] > 0) {
            if (down) {
                screenGraphics2.setClip(x, y - 1, 10, 8);
                screenGraphics2.drawImage(background, 0, 0, 20);
            }
            sprites[7].draw(screenGraphics2, 10, x, y, 8);
        }

        if (up || scrollOffset[which] < counters3[which] - total) {
            if (down) {
                screenGraphics2.setClip(x, bottom - 7, 10, 8);
                screenGraphics2.drawImage(background, 0, 0, 20);
            }
            sprites[7].draw(screenGraphics2, 10, x, bottom - 6, 4);
        }

        screenGraphics2.setClip(0, 0, 128, 116);
    }

    private static void resetCursorState() {
        statusText = null;

        scrollOffset[0] = 0;

        // The cursor falls back to 0 when the saved row is beyond levelCount.
        cursorPos[0] =
                currentRow >= levelCount
                        ? 0
                        : currentRow;
        counters3[0] = (short)15;

        needsRedraw = false;

        nextState = 38;
    }

    private static void handleListInput() {
        if (!needsRedraw) {
            drawHeader(1);
            drawRosterPanel();
            needsRedraw = true;
        }

        drawLabelLine(64, 2, cursorPos[0] + 1, true);

        if ((keyState & (0x80000 | 0x020)) != 0) {
            // Left and right wrap the list cursor around levelCount entries and reset the page
            // only when no wrap happens. Up and down page scrollOffset within 0..9.
            if (--cursorPos[0] < 0) {
                cursorPos[0] = levelCount - 1;
            } else {
                scrollOffset[0] = 0;
            }

            needsRedraw = false;
            return;
        }

        if ((keyState & (0x100000 | 0x0080)) != 0) {
            if (++cursorPos[0] >= levelCount)
                cursorPos[0] = 0;
            else
                scrollOffset[0] = 0;
            needsRedraw = false;
            return;
        }

        if ((keyState & (0x200000 | 0x0200)) != 0) {
            if (++scrollOffset[0] > 9) {
                scrollOffset[0]--;
            }
            needsRedraw = false;
            return;
        }

        if ((keyState & (0x40000 | 0x0008)) != 0) {
            if (--scrollOffset[0] < 0) {
                scrollOffset[0] = 0;
            }
            needsRedraw = false;
            return;
        }

        if ((keyState & 0x8000) != 0) {
            setFlag(10, false);
            System.gc();
            needsRedraw = false;
            cursorPos[0] = 0;
            nextState = 24;
        }
    }

    private static void drawLabelLine(int x, int y, int index, boolean withShadow) {
        String str = getHelpText(index);

        if (withShadow)
            drawArrowText(str, x, y, 4, -1, true, true, true, false);

        drawTextLine(str, x, y, 2, 1, screenGraphics2);
    }

    private static void drawRosterPanel() {
        String[] stats = {"", "", ""};
        for (int i = scrollOffset[0]; i < scrollOffset[0] + 6; i++) {
            stats = appendTeamStats(frames[cursorPos[0]][i], stats);
        }

        drawFrame(screenGraphics2, 2, 10, 124, 76, 0, true);

        resetSession();

        // The side columns sit half the centre text's width plus 4 pixels away from the x = 64
        // centre line. Centre, right and left alignments 1, 2 and 0 match drawTextBlock's anchor
        // argument.
        int offset = (indexOfName(stats[1]) >> 1) + 4;

        drawTextBlock(stats[1], 64, 22, 2, 1, false);
        drawTextBlock(stats[0], 64 - offset, 22, 2, 2, false);
        drawTextBlock(stats[2], 64 + offset, 22, 2, 0, false);

        drawScrollbar(64, 10, 86, 0, 6, false, false);
    }

    private static void initScreen() {
        computeIndex(212);
        loadAllResources();
        statusText = getString(14549038);
        menuItems = new String[3];
        menuItems[0] = getString(14549000);
        menuItems[1] = getString(14549001);
        menuItems[2] = getString(14549002);

        cursorPos[0] = 0;
        optionIndex = new byte[1];
        itemValues = new String[1][];
        itemValues[0] = new String[2];
        itemValues[0][0] = getString(13893636) + " " + getString(13893638);
        itemValues[0][1] = getString(13893637) + " " + getString(13893638);
        optionIndex[0] = 0;
        cursorPos[1] = 0;
        needsRedraw = false;
        nextState = 54;
    }

    private static void drawGrid(int x, int y, int w, int h, int columns) {
        screenGraphics2.setColor(10040064);

        screenGraphics2.setClip(0, 0, 128, 116);

        screenGraphics2.drawRect(x, y, w, h);

        // Integer division means the last cell also takes the remainder, for example 100 pixels
        // over 3 columns gives cells of 33, 33 and 34.
        int cellW = w / columns;
        int midY = h >> 1;

        int offset2 = 0;
        for (int col = 1; col < columns; col++) {
            offset2 += cellW;
            screenGraphics2.drawLine(x + offset2, y, x + offset2, y + h);
        }

        screenGraphics2.drawLine(x, y + midY, x + w, y + midY);
    }

}
