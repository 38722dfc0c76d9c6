import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static Object[] resources;
    private static Player musicPlayer;
    public static int frameCounter;
    public static int tickCounter;
    public static int gameState;
    public static byte[] dataBuffer = new byte[2491];
    public static int menuIndex;
    public static int pageIndex;
    public static int progress;
    public static int repeatCounter;
    public static int[] cursorPos = new int[2];
    public static Actor playerActor;
    public static Actor partner;
    public static Sprite[] sprites = new Sprite[36];
    public static int selectedIndex = -1;
    public static int screenMode;
    public static int scrollOffset;
    public static boolean facingLeft;
    public static boolean screenDrawn;
    public static int lastLoadedIndex = -1;
    public static short[][] cardTable;
    public static String[] labels;
    public static short[] cellCodes;
    public static String[] extraLabels;
    public static byte[] matchTeams = new byte[2];
    public static byte[] teamOrder;
    public static byte[][] primaryRoster;
    public static byte[] currentPitcher;
    public static int activeSide;
    public static int activeSide2;
    public static int rightIndex;
    public static int lastSide;
    public static Sprite helpImage;
    public static byte[] defaultSelection = {(byte) 25, (byte) 25};
    public static int flags2;
    public static int progressOffset;
    public static Sprite menuBackground;
    public static Sprite titleSprite;
    public static short[] cellIds;   // companion of the values sorted by sortShortsByKey
    public static short[][] batterStats;
    public static short[][] pitcherStats;
    public static int applyItem;
    public static short[] scores;
    public static byte[] levelData;
    public static int[] firstLayout;
    public static int[] secondLayout;
    public static int keyState;
    public static String statusText;
    public static int playerTeam;
    public static int currentRow;
    public static int currentIndex;
    public static byte[] rotationOrder;
    public static byte encodedTag;
    public static byte[] levelDigits;
    public static int bonusWeight;
    public static byte[][][] frames;
    public static byte[][][][] bracket;
    public static int boardIndex;
    public static int currentTeam;
    public static int roundStep;
    public static byte[] winningPitcher;
    public static byte[] losingPitcher;
    public static byte[] prevWinningPitcher;
    public static byte[] prevLosingPitcher;
    public static byte[] lastPitcher;
    public static byte[] teamData;
    public static byte[] rotationIndex;  // per team, cycles 0..4
    public static int featuredPitcher;
    public static int featuredBatter;
    public static int fxCounter;
    public static boolean sortAscending;
    private static long[] crcTable;
    public static byte[] hitCounts;
    public static byte[] rankOrder;
    public static byte[] sharePct;
    public static int batterIndex;
    public static int batterRating;
    public static byte[] atBatFlags;
    public static byte firstTeam;
    public static byte secondTeam;
    public static boolean started;
    public static Graphics screenGraphics;
    public static Actor[] actors;
    public static byte nextState;
    public static int fxTimer;

    private static void drawPitcherPanel(boolean showBatter) {
        if (!screenDrawn) {
            drawHeader((screenMode == 3) ? 65537 : 65536);
            screenGraphics.setClip(0, 0, 128, 116);
            if (showBatter) {
                screenGraphics.drawImage((Image) resources[70], 64, 49, 3);
                drawTextLine("^" + getString(14549047), 64, 16, 2, 1, screenGraphics);
                if (featuredBatter != -1) {
                    int rankIdx = featuredBatter / 20;
                    drawTextBlock(getString(featuredBatter % 20 + ((rankIdx + 86) << 16)) + ", " + getString(7602176 + rankIdx) + "|" + formatRatio(featuredBatter) + " " + batterStats[featuredBatter][6] + " HR " + batterStats[featuredBatter][7] + " RBI", 64, 75, 2, 1, false);
                }
            } else {
                screenGraphics.drawImage((Image) resources[71], 64, 49, 3);
                drawTextLine("^" + getString(14549046), 64, 16, 2, 1, screenGraphics);
                if (featuredPitcher != -1) {
                    // This maps a pitcher index (9 per team) to a roster index (20 per team),
                    // starting at slot 11. For example, pitcher 10 gives 20 * 1 + 11 + 1 = 32,
                    // which is team 1, entry 12.
                    int ip = (20 * (featuredPitcher / 9) + 11) + (featuredPitcher % 9);
                    int rankIdx = ip / 20;
                    drawTextBlock(getString(ip % 20 + ((rankIdx + 86) << 16)) + ", " + getString(7602176 + rankIdx) + "|" + pitcherStats[featuredPitcher][0] + "-" + pitcherStats[featuredPitcher][1] + " " + formatNumber(pitcherStats[featuredPitcher][2], true) + " ERA|" + pitcherStats[featuredPitcher][3] + " IP " + pitcherStats[featuredPitcher][6] + " K", 64, 75, 2, 1, false);
                }
            }
            screenDrawn = true;
        }
        if (screenMode == 3) {
            // In mode 3, the same key that opens the other panel returns to state 0x18 and clears
            // the pitch data instead.
            if ((!showBatter && ((keyState & 0x8000) != 0)) || (showBatter && (keyState & 0x410040) != 0)) {
                clearPitchData();
                nextState = 0x18;
            } else if (showBatter && (keyState & 0x8000) != 0) {
                setFlag(10, false);
                nextState = 0x2f;
            } else if (!showBatter && (keyState & 0x410040) != 0) {
                setFlag(9, false);
                nextState = 0x31;
            }
            return;
        }
        if ((keyState & 0x410040) != 0) {
            clearPitchData();
            if (showBatter) {
                // Mode 3 is set and the header is saved before leaving, so later entries take the
                // mode-3 branch above.
                screenMode = 3;
                writeHeader();
                nextState = 0x18;
            } else {
                nextState = 0x31;
            }
        }
    }

    private static void clearPitchData() {
        setFlag(9, false);
        // Slots 86..115 hold thirty per-team entries, which matches the 86 + rankIdx string groups
        // above.
        for (int i1 = 86; i1 < 116; i1++) {
            releaseSlot(i1);
        }
        releaseSlot(116);
        cellCodes = null;
        batterStats = null;
        pitcherStats = null;
        releaseSlot(70);
        releaseSlot(71);
        loadAllResources();
    }

    private static void finishPitchStep() {
        // Resource 69 is needed only from board 3 onward, where the final round draws it.
        if (boardIndex > 2) {
            preloadIndex(69);
            loadAllResources();
        }
        screenDrawn = false;
        nextState = 0x34;
    }

    private static void runPitchSelect() {
        if (!screenDrawn) {
            drawHeader(1);
            drawTickGrid(5, 23, 22, 11, 8);
            drawLineupTable();
            screenDrawn = true;
        }
        if ((keyState & 0x8000) != 0) {
            releaseSlot(69);
            loadAllResources();
            setFlag(10, false);
            nextState = 0x18;
        }
    }

    private static void drawLineupTable() {
        int ly = 16;
        int rowStep = 11;
        for (int r = 0; r <= 3; r++) {
            // The vertical offset grows by 0, 5, 10 and 15 over the rounds, so each bracket column
            // starts lower than the one before.
            ly += r * 5;
            int tx = 5 + r * 22 + ((r > 0) ? 2 : 0);
            if (r == 3) {
                if (r == boardIndex) {
                    int finalW = 0;
                    // With exactly 4 wins the first team of the final series is shown as the
                    // champion, otherwise the second team is. This assumes the final is decided at
                    // 4 wins.
                    if (countPlayerWins(bracket[2][0], 0) == 4) {
                        finalW = bracket[2][0][0][0];
                    } else {
                        finalW = bracket[2][0][0][1];
                    }
                    String dot = "";
                    if (finalW == playerTeam) {
                        dot = "^";
                    }
                    drawTextLine(dot + getString(7602206 + finalW), tx, ly + 9, 2, 0, screenGraphics);
                    screenGraphics.setClip(0, 0, 128, 116);
                    screenGraphics.drawImage((Image) resources[69], 124, ly + 9 + 10, 10);
                }
            } else {
                setTextSpacing(-1, 3, rowStep);
                // Row spacing doubles for every round: 22, 44, 88, matching the halving number of
                // matches per round.
                rowStep += rowStep;
                for (int i = 0; i < bracket[r].length; i++) {
                    if (r <= boardIndex) {
                        String name1 = "";
                        String dot1 = "";
                        if (bracket[r][i][0][0] == playerTeam) {
                            dot1 = "^";
                        }
                        name1 = name1 + getString(7602206 + bracket[r][i][0][0]) + "|";
                        String score1 = dot1 + countPlayerWins(bracket[r][i], 0) + "|";
                        String dot2 = "";
                        if (bracket[r][i][0][1] == playerTeam) {
                            dot2 = "^";
                        } else {
                            dot2 = "~";
                        }
                        score1 += dot2;
                        name1 += getString(7602206 + bracket[r][i][0][1]);
                        score1 += countPlayerWins(bracket[r][i], 1);
                        drawTextLine(name1, tx, ly + rowStep * i, 2, 0, screenGraphics);
                        drawTextBlock(score1, tx + 22 - 2, ly + rowStep * i, 2, 2, false);
                    }
                }
            }
        }
        resetSession();
    }

    private static void drawTickGrid(int startX, int startY, int width, int height, int rows) {
        screenGraphics.setClip(0, 0, 128, 116);
        screenGraphics.setColor(10040064);
        if (rows == 0) {
            return;
        }
        for (int y = 0; y < rows; y++) {
            screenGraphics.drawLine(startX, startY + y * height, startX + width, startY + y * height);
        }
        // The vertical joins pair rows 0-1, 2-3 and so on, so an odd last row gets no join.
        rows >>= 1;
        for (int x = 0; x < rows; x++) {
            screenGraphics.drawLine(startX + width, startY + (x << 1) * height, startX + width, startY + ((x << 1) + 1) * height);
        }
        // Each recursive level draws half as many rows at double spacing, shifted right by one
        // column and down half a row. This forms the joins of a knockout bracket. For example, 8
        // rows give 4 joins, then 2, then 1, and the recursion ends when rows reaches 0.
        drawTickGrid(startX + width, startY + (height >> 1), width, height + height, rows);
    }

    private static int countPlayerWins(byte[][] matches, int off) {
        int tt = 0;
        // The team is taken from the first match, column off. A win counts whichever side of a
        // later match that team appears on.
        byte thisIdForTeam = matches[0][off];
        for (int i = 0; i < matches.length; i++) {
            // Only leading entries with column 2 equal to 1 count. Counting stops at the first
            // entry where that column is not 1, so later entries are ignored even if they are set.
            if (matches[i][2] != 1) {
                break;
            }
            if (matches[i][0] == thisIdForTeam) {
                if (matches[i][3] > matches[i][4]) {
                    tt++;
                }
            } else if (matches[i][1] == thisIdForTeam && matches[i][4] > matches[i][3]) {
                tt++;
            }
        }
        return tt;
    }

    private static String formatDateLabel(int day) {
        String name = "";
        // Day numbers run cumulatively through six periods: 1-31, 32-61, 62-92, 93-123, 124-153,
        // then 154 and above. Subtracting the previous total gives the day within the period; for
        // example, day 75 becomes 75 - 61 = 14 of the third period.
        if (day < 32) {
            name += getString(14549022);
        } else if (day < 62) {
            name += getString(14549023);
            day -= 31;
        } else if (day < 93) {
            name += getString(14549024);
            day -= 61;
        } else if (day < 124) {
            name += getString(14549025);
            day -= 92;
        } else if (day < 154) {
            name += getString(14549026);
            day -= 123;
        } else {
            name += getString(14549027);
            day -= 153;
        }
        name += day;
        name += getString(14549028);
        return name;
    }

    private static void releaseSeasonData(boolean all) {
        if (all) {
            rotationIndex = null;
            teamData = null;
            rotationOrder = null;
            levelDigits = null;
        }
        frames = null;
        bracket = null;
        releaseSlot(222);
        for (int d = 0; d < 30; ++d) {
            releaseSlot(86 + d);
        }
        unloadResources();
        setHighlight(true);
    }

    private static void advanceRotation() {
        // step both selected teams to their next rotation slot
        for (int i2 = 0; i2 < 2; i2++) {
            // Each team's rotation slot wraps from 4 back to 0, so only five starters (0..4) are
            // ever used in turn.
            if (++rotationIndex[defaultSelection[i2]] > 4) {
                rotationIndex[defaultSelection[i2]] = 0;
            }
        }
    }

    private static void updatePitchersOfRecord(int side, int otherSide) {
        if (scores[side] > scores[otherSide]) {
            // A new decision is only assigned while the lead is new. Once the recorded winner
            // matches the previous one, it stays put even if the pitcher changes.
            if (winningPitcher[side] == -1 || winningPitcher[side] != prevWinningPitcher[side]) {
                winningPitcher[side] = currentPitcher[side];
                losingPitcher[side] = -1;
                winningPitcher[otherSide] = -1;
                losingPitcher[otherSide] = currentPitcher[otherSide];
            }
        } else if (scores[side] < scores[otherSide]) {
            if (losingPitcher[side] == -1 || losingPitcher[side] != prevLosingPitcher[side]) {
                winningPitcher[side] = -1;
                losingPitcher[side] = currentPitcher[side];
                winningPitcher[otherSide] = currentPitcher[otherSide];
                losingPitcher[otherSide] = -1;
            }
        } else {
            // A tie clears every pending decision. The next lead change then assigns them afresh.
            winningPitcher[side] = -1;
            winningPitcher[otherSide] = -1;
            losingPitcher[side] = -1;
            losingPitcher[otherSide] = -1;
        }
        // The previous values are copied after every call so that the next call can tell whether a
        // decision changed.
        for (int i = 0; i < 2; i++) {
            prevLosingPitcher[i] = losingPitcher[i];
            prevWinningPitcher[i] = winningPitcher[i];
        }
    }

    private static void recordPitcherDecisions(int winSide, int loseSide) {
        // If no winner of record was set, the pitcher still in the game is credited (column 17). A
        // credited winner who was relieved gives column 24 to the last pitcher.
        if (winningPitcher[winSide] == -1) {
            if (currentPitcher[winSide] != -1) {
                // Rows of cardTable are laid out 9 per side, so side * 9 + pitcher gives the row
                // index.
                cardTable[winSide * 9 + currentPitcher[winSide]][17]++;
            }
        } else {
            cardTable[winSide * 9 + winningPitcher[winSide]][17]++;
            if (lastPitcher[winSide] != winningPitcher[winSide]) {
                cardTable[winSide * 9 + lastPitcher[winSide]][24]++;
            }
        }
        if (losingPitcher[loseSide] == -1) {
            if (currentPitcher[loseSide] == -1) {
                return;
            }
            cardTable[loseSide * 9 + currentPitcher[loseSide]][18]++;
        } else {
            cardTable[loseSide * 9 + losingPitcher[loseSide]][18]++;
        }
    }

    private static void runLoadStep() {
        screenGraphics.setClip(0, 0, 128, 116);
        drawHeader(0);
        screenDrawn = true;

        drawProgressBar(58, 14, 13959194, false);
        System.gc();

        int i;
        switch (progress) {
            case 0:
                rotationOrder = new byte[]{(byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4};
                rotationIndex = new byte[30];
                break;

            case 1:
                resetBattleCounters();
                bonusWeight = 0;
                encodedTag = 1;
                writeHeader();
                break;

            case 2:
                setupBoard();
                loadSpriteData();
                levelData = new byte[4960];
                break;

            case 3:
                for (i = 0; i < 8; i++) {
                    preloadIndex(117 + levelDigits[i]);
                }
                loadAllResources();
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // Cases 4..11 each draw one of the eight level blocks, one per frame, using
                // progress - 4 as the block index 0..7.
                int li = progress - 4;
                drawLevelBlock(levelData, li, levelDigits[li]);
                break;
            }

            case 12:
                // This comes after all eight blocks are drawn, so the complete buffer is saved.
                writeSaveRecord(13, levelData, levelData.length);
                break;

            case 13:
                writeHeader();
                break;

            case 14:
                // The buffer is dropped before the slots are released, so that loadAllResources
                // can reclaim the memory.
                levelData = null;
                for (i = 0; i < 8; i++) {
                    releaseSlot(117 + levelDigits[i]);
                }
                loadAllResources();
                nextState = 0x18;
                break;
        }
        // progress advances once per call, so each case runs on its own frame while the progress
        // bar is redrawn in between.
        progress++;
    }

    private static void resetBattleCounters() {
        currentRow = 0;
        currentIndex = 0;
        boardIndex = 0;
        roundStep = 0;
        currentTeam = 0;
    }

    private static void sortShortsByKey(short vals[]) {
        // This exits early when the array is already ordered, skipping the insertion pass.
        if (isShortsSorted(vals)) {
            return;
        }
        for (int i = 1; i < vals.length; i++) {
            short val = vals[i];
            short key = cellIds[i];
            int j = i;
            while (j > 0) {
                if (sortAscending) {
                    // Equal values break out of the loop, so the sort is stable and ties keep
                    // their previous order.
                    if (val - vals[j - 1] >= 0) {
                        break;
                    }
                } else if (vals[j - 1] - val >= 0) {
                    break;
                }
                // The value and its cellIds entry move together, so the two arrays stay paired.
                // cellIds must be at least as long as vals.
                vals[j] = vals[j - 1];
                cellIds[j] = cellIds[j - 1];
                j--;
            }
            vals[j] = val;
            cellIds[j] = key;
        }
    }

    /**
     * This is the same stable insertion sort, but keys is passed in instead of using cellIds.
     */
    private static void sortByKeys(int vals[], short keys[]) {
        if (isIntsSorted(vals)) {
            return;
        }
        for (int i = 1; i < vals.length; i++) {
            int val = vals[i];
            short key = keys[i];
            int j = i;
            while (j > 0) {
                if (sortAscending) {
                    // The comparison is done by subtraction, which can overflow for int values far
                    // apart. The sort is only correct while the differences fit in an int.
                    if (val - vals[j - 1] >= 0) {
                        break;
                    }
                } else if (vals[j - 1] - val >= 0) {
                    break;
                }
                vals[j] = vals[j - 1];
                keys[j] = keys[j - 1];
                j--;
            }
            vals[j] = val;
            keys[j] = key;
        }
    }

    private static boolean isShortsSorted(short vals[]) {
        for (int i = 1; i < vals.length; i++) {
            if (sortAscending) {
                if (vals[i] - vals[i - 1] < 0) {
                    return false;
                }
            } else if ((vals[i - 1] - vals[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isIntsSorted(int vals[]) {
        for (int i = 1; i < vals.length; i++) {
            if (sortAscending) {
                if (vals[i] - vals[i - 1] < 0) {
                    return false;
                }
            } else if ((vals[i - 1] - vals[i]) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int writeShortLE(byte[] arr, int off, int value) {
        // Writes the low byte first (little-endian) and returns the offset just past the two
        // bytes.
        arr[off] = (byte) (value & 0xFF);
        arr[off + 1] = (byte) ((value >> 8) & 0xFF);
        return off + 2;
    }

    // CRC-32 lookup table
    private static void initCrcTable() {
        // The table is built once and kept; later calls return at once.
        if (crcTable != null) {
            return;
        }
        // Values are held in longs so that the 32-bit polynomial stays non-negative and c >> 1
        // cannot sign-extend.
        crcTable = new long[256];
        for (int i = 0; i < 256; i++) {
            long c = i;

            for (int j = 0; j < 8; j++) {
                if ((c & 1L) != 0L) {
                    // Standard reflected CRC-32 step: when the low bit is set, shift right and XOR
                    // with the reversed polynomial 0xEDB88320, otherwise just shift. Eight rounds
                    // process one byte.
                    c = 0xedb88320L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }

            }
            crcTable[i] = c;
        }
    }

    private static void assignBatterStats() {
        partner.bonus = 0;
        batterRating = cardTable[batterIndex][15];

        cardTable[batterIndex][20]++;
        hitCounts[0] = (byte) cardTable[batterIndex][7];
        hitCounts[1] = (byte) cardTable[batterIndex][8];
        hitCounts[2] = (byte) cardTable[batterIndex][9];
        hitCounts[3] = (byte) cardTable[batterIndex][10];
        hitCounts[4] = (byte) cardTable[batterIndex][11];
        hitCounts[5] = (byte) cardTable[batterIndex][12];
        hitCounts[6] = (byte) cardTable[batterIndex][13];
        hitCounts[7] = (byte) cardTable[batterIndex][14];
        // If all eight counts are zero, total is zero and the divisions below throw
        // ArithmeticException. Each count is also cut to a byte first, so values above 127 wrap.
        int total = hitCounts[0] + hitCounts[1] + hitCounts[2] + hitCounts[3] + hitCounts[4] + hitCounts[5] + hitCounts[6] + hitCounts[7];
        // This is a truncated percentage. For example, 3 of 7 gives 42, so the eight shares may
        // sum to less than 100.
        sharePct[0] = (byte) (hitCounts[0] * 100 / total);
        sharePct[1] = (byte) (hitCounts[1] * 100 / total);
        sharePct[2] = (byte) (hitCounts[2] * 100 / total);
        sharePct[3] = (byte) (hitCounts[3] * 100 / total);
        sharePct[4] = (byte) (hitCounts[4] * 100 / total);
        sharePct[5] = (byte) (hitCounts[5] * 100 / total);
        sharePct[6] = (byte) (hitCounts[6] * 100 / total);
        sharePct[7] = (byte) (hitCounts[7] * 100 / total);
        sortSharesDesc();
        atBatFlags[activeSide] = 1;
    }

    // ranks entries 1..3 of hitCounts into rankOrder
    private static void sortSharesDesc() {
        int b, c;

        // When counts are tied, the lower index wins the top rank.
        if (hitCounts[1] >= hitCounts[2] && hitCounts[1] >= hitCounts[3]) {
            b = 2;
            c = 3;
            rankOrder[0] = 1;
        } else if (hitCounts[2] >= hitCounts[1] && hitCounts[2] >= hitCounts[3]) {
            b = 1;
            c = 3;
            rankOrder[0] = 2;
        } else {
            b = 1;
            c = 2;
            rankOrder[0] = 3;
        }

        setPosition(b, c);
    }

    private static void setPosition(int b, int c) {
        // When the two counts are equal, b keeps the higher rank, and b is always the lower index.
        if (hitCounts[b] >= hitCounts[c]) {
            rankOrder[1] = (byte) b;
            rankOrder[2] = (byte) c;
        } else {
            rankOrder[1] = (byte) c;
            rankOrder[2] = (byte) b;
        }
    }

    public static int computeEnergyRatio(int curValue) {
        if (applyItem == 6 || applyItem == 9) {
            if (activeSide == 0 || (activeSide == 1 && (flags2 == 3 || flags2 == 2))) {
                partner.bonus++;
                // In these item cases the value drops only on every second call, when bonus is
                // even.
                if ((partner.bonus & 1) == 0) {
                    cardTable[batterIndex][25]--;
                }
            }
        } else {
            cardTable[batterIndex][25]--;
            // A curValue of 4 costs a second point.
            if (curValue == 4) {
                cardTable[batterIndex][25]--;
            }
        }
        // The value is clamped at zero so that the ratio below is never negative.
        if (cardTable[batterIndex][25] < 0) {
            cardTable[batterIndex][25] = 0;
        }

        // This scales column 25 against column 6 * 5 into a 0..128 range. For example, 25 of 50
        // gives 25 * 128 / 50 = 64. A zero in column 6 throws.
        int ratio = cardTable[batterIndex][25] << 7;
        ratio /= (cardTable[batterIndex][6] * 5);

        return ratio;
    }

    private static void runSetupStep() {
        System.gc();
        // Steps are counted from progressOffset, so this sequence can start partway through a
        // larger progress run. Step 4 has no case and only redraws the bar.
        int step = progress - progressOffset;

        switch (step) {
            case 0:
                releaseSlot(4);
                menuBackground = null;
                releaseSlot(3);
                titleSprite = null;

                loadAllResources();
                Sprite.resetSprites(0, 0);

                statusText = null;
                screenDrawn = false;
                drawHeader(0);
                break;

            case 1:
                resetMatchState();

                firstLayout = createSpriteAt(9, 10);
                secondLayout = createSpriteAt(20, 11);
                lastSide = 0;
                activeSide2 = 0;
                rightIndex = 1;
                activeSide = 1;
                facingLeft = true;
                started = false;
                break;

            case 2:
                matchTeams[0] = teamOrder[firstTeam];
                matchTeams[1] = teamOrder[secondTeam];
                loadPalette();
                break;

            case 3:
                playerActor = new Actor(14, 4224, 9984, 0, 0, false, false);
                sprites[1] = loadLayer(5, 0, true);
                sprites[1].mode = 0;
                break;

            case 5:
                actors[1] = new Actor(1, 53760, 32000, 0, 2176, false, true);
                sprites[3] = loadLayer(15, 1, true);
                break;

            case 6:
                partner = new Actor(15, 8960, 11776, 0, 0, false, false);
                sprites[0] = loadLayer(40, 1, true);
                break;

            case 7:
                // The bounds are set only after step 6 has created sprites[0], one frame later.
                sprites[0].setBounds(1, 0, -1, -1);
                sprites[0].update();
                break;

            case 8:
                animFrame();
                break;
            case 9:
                actors[2] = new Actor(2, 53760, 38400, 0, 2176, false, true);
                break;
            case 10: {
                preloadIndex(215);
                preloadIndex(211);
                loadAllResources();

                setRounds(-1);
                setState(45);

                // Sprites are cleared after nextState is set. The switch itself happens on a later
                // frame.
                nextState = 0x51;
                Sprite.clearAll();
                Sprite.resetSprites(0, 315);
                break;
            }
        }
        int barW = 58;
        int barFill = progressOffset + 10;
        drawProgressBar(barW, barFill, 14024704, false);
        progress++;
    }

}
