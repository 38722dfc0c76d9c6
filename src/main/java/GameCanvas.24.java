import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	// Declarations for GameCanvas

    private static Player musicPlayer;

    public static int tickCount;

    public static int frameIndex;

    public static int pageIndex;

    public static int stepCount;

    public static int menuLevel;

    public static int scrollOffset;

    public static int fadeColor;

    public static int animFrame3;

    public static int loadProgress;

    public static int savedValue;

    public static int[] cursorPos = new int[2];

    public static int lastLoadedIndex = -1;

    public static int difficulty2;

    public static boolean needsRedraw;

    public static int pendingIndex = -1;

    public static boolean isFinished;

    public static short[] cellCodes;

    public static byte[] bonusLetters = new byte[2];

    public static byte[] turnData;

    public static int[] countTable;

    public static byte[] currentRecord;

    public static byte[] defaultSelection = { 25, 25 };

    public static int cardSlots;

    public static byte flagByte = 0;

    public static short[] cellIds;

    public static short[][] actorTiles;

    public static short[][] cellRows;

    public static short[][] dealtCards;

    public static short[] cursorCells;

    public static int applyItem;

    public static int keyState;

    private static int blinkPhase;

    public static String[] menuItems;

    public static String[][] itemValues;

    public static String statusText;

    public static byte[] optionIndex;

    public static byte[][] boardRecords;

    public static int[] attackerSlots;

    public static int[] moraleValues;

    public static int chosenLevel;

    public static int currentRow;

    public static int currentIndex;

    public static byte encodedTag;

    public static int levelCount;

    public static byte[][][] frames;

    public static byte[][][][] animations;

    public static int boardIndex;

    public static int currentTeam;

    public static int brTimer;

    private static final byte columnGroups[];

    public static boolean promptActive;

    public static int bestItemIndex;

    public static int attackBonus;

    public static byte[] cardOrder;

    public static boolean deckDirty;

    public static Graphics screenGraphics2;

    public static byte nextState;

    private static void handleTeamSelect() {
        if (!needsRedraw) {
            drawHeader(1);
            drawTextLine(menuItems[cursorPos[0]], 64,
                    14, 2, 1, screenGraphics2);
            if (cursorPos[1] == 0)
                drawArrowText(menuItems[cursorPos[0]], 64,
                        14, 4, -1, true, false, true, false);
            setTextSpacing(-1, 3, 12);
            byte xPos = 25;
            int rowHeight = 39;
            byte cols = 7;
            if (cursorPos[0] != 0)
                xPos = 10;
            if (cursorPos[0] != 2) {
                if (cursorPos[0] == 0)
                    cols = 5;
                rowHeight = 39;
            } else {
                rowHeight = 0;
            }
            int startY = 25;
            if (cursorPos[0] == 0) {
                int y = startY - 1;
                drawTextLine(itemValues[0][optionIndex[0]], 64,
                        y, 2, 1, screenGraphics2);
                if (cursorPos[1] == 1)
                    drawArrowText(itemValues[0][optionIndex[0]],
                                  64, startY, 4, -1, true, false, true, false);
            }
            if (cursorPos[0] == 1) {
                drawTextLine(
                             (new StringBuffer())
                                     .append(getString(13893636))
                                     .append(" ")
                                     .append(
                                             getString(13893638))
                                     .toString(), 64, 24, 2, 1,
                             screenGraphics2);
                drawTextLine(
                        (new StringBuffer())
                                .append(getString(13893637))
                                .append(" ")
                                .append(
                                        getString(13893638))
                                .toString(), 64, 24 + rowHeight, 2,
                        1, screenGraphics2);
            }
            if (cursorPos[0] == 2) {
                drawTextLine(getString(14549002),
                        64, 24, 2, 1, screenGraphics2);
            }
            int i, k;
            if (cursorPos[0] != 0) {
                i = 0;
                k = animations[cursorPos[0]].length;
            } else {
                // two rows per selected option
                i = optionIndex[0] << 1;
                k = (optionIndex[0] + 1) << 1;
            }
            // For option 0 the range covers only the two rows of the selected option: optionIndex
            // 1 gives rows 2 and 3; other pages draw every row of the page.
            for (int l = i; l < k; l++) {
                int i1 = -10;
                // Odd rows are shifted down by rowHeight, so rows pair up as top and bottom; on
                // page 2 rowHeight is 0 and both rows of a pair share one line.
                int j1 = (l & 1) * rowHeight;
                drawRowPanel(xPos + 20 - 10, 36 + j1, cols * 12, 24, cols);
                byte byte0 = animations[cursorPos[0]][l][0][0];
                byte byte1 = animations[cursorPos[0]][l][0][1];
                for (int k2 = 0; k2 < animations[cursorPos[0]][l].length;
                     k2++) {
                    // Entries are skipped unless field 2 is 1 and at least one of fields 3 and 4
                    // is non-zero.
                    if (animations[cursorPos[0]][l][k2][2] != 1 ||
                        animations[cursorPos[0]][l][k2][3] == 0 &&
                        animations[cursorPos[0]][l][k2][4] == 0)
                        continue;
                    // Scores are printed in the order of the row's first entry, so fields 3 and 4
                    // are swapped when this entry lists its teams the other way round.
                    if (byte0 == animations[cursorPos[0]][l][k2][0])
                        drawTextBlock((new StringBuffer())
                                .append(animations[cursorPos[0]][l][k2][3])
                                .append("|")
                                .append(animations[cursorPos[0]][l][k2][4])
                                .toString(), xPos + 26 + i1, 38 + j1, 2, 1,
                                false);
                    else
                        drawTextBlock((new StringBuffer())
                                .append(animations[cursorPos[0]][l][k2][4])
                                .append("|")
                                .append(animations[cursorPos[0]][l][k2][3])
                                .toString(), xPos + 26 + i1, 38 + j1, 2, 1,
                                false);
                    // Each score column advances 12 pixels, matching the cols * 12 panel width.
                    i1 += 12;
                }
                String s1 = "";
                String s2;
                // A row whose first entry has both team bytes zero is shown as "?|?".
                if (animations[cursorPos[0]][l][0][0] == 0
                        && animations[cursorPos[0]][l][0][1] == 0) {
                    s2 = "?|?";
                } else {
                    // "^" before a name marks the player's team.
                    if (byte0 == chosenLevel)
                        s1 = "^";
                    s2 = (new StringBuffer()).append(s1)
                            .append(getString(7602206 + byte0))
                            .append("|").toString();
                    s1 = "";
                    if (byte1 == chosenLevel)
                        s1 = "^";
                    s2 = (new StringBuffer()).append(s2).append(s1).append(
                            getString(7602206 + byte1))
                            .toString();
                }
                String s = s2;
                drawTextBlock(s2, xPos + 18 - 10, 38 + j1, 2, 2, false);
            }
            // needsRedraw is set only after a full draw; every input branch below clears it to
            // force the next full redraw.
            resetSession();
            needsRedraw = true;
        }
        if (cursorPos[0] == 0) {
            if (cursorPos[1] == 1) {
                // Left and right cycle the option with wraparound: below 0 goes to the last entry,
                // past the end goes back to 0.
                if ((keyState & 0x80020) != 0) {
                    optionIndex[0]--;
                    if (optionIndex[0] < 0)
                        optionIndex[0] = (byte) (itemValues[0].length - 1);
                    needsRedraw = false;
                } else if ((keyState & 0x100080) != 0) {
                    optionIndex[0]++;
                    if (optionIndex[0] >= itemValues[0].length)
                        optionIndex[0] = 0;
                    needsRedraw = false;
                }
            } else {
                moveCursor(524320, 1048704);
                needsRedraw = false;
            }
            // Up and down toggle cursorPos[1] between 0 and 1 only; both directions wrap within
            // those two values.
            if ((keyState & 0x40008) != 0) {
                cursorPos[1]--;
                if (cursorPos[1] < 0)
                    cursorPos[1] = 1;
                needsRedraw = false;
            } else if ((keyState & 0x200200) != 0) {
                cursorPos[1]++;
                if (cursorPos[1] > 1)
                    cursorPos[1] = 0;
                needsRedraw = false;
            }
        } else {
            moveCursor(786472, 3146368);
            needsRedraw = false;
        }
        // Back releases slot 212, clears flag 10 and returns to state 24 with the cursor reset to
        // the first page.
        if ((keyState & 0x8000) != 0) {
            releaseSlot(212);
            setFlag(10, false);
            cursorPos[0] = 0;
            needsRedraw = false;
            nextState = 24;
        }
    }

    /**
     * Appends one result to three parallel column strings and returns the same array; the caller
     * must pass strings that already exist, as drawPlayerDetail does with three empty strings.
     */
    private static String[] appendTeamStats(byte[] abyte0, String as[]) {
        byte byte0 = abyte0[0];
        byte byte1 = abyte0[1];
        // "^" marks a match of the player's own team, "~" any other
        if (byte0 == chosenLevel || byte1 == chosenLevel) {
            as[0] = (new StringBuffer()).append(as[0]).append("^").toString();
            as[1] = (new StringBuffer()).append(as[1]).append("^").toString();
            as[2] = (new StringBuffer()).append(as[2]).append("^").toString();
        } else {
            as[0] = (new StringBuffer()).append(as[0]).append("~").toString();
            as[1] = (new StringBuffer()).append(as[1]).append("~").toString();
            as[2] = (new StringBuffer()).append(as[2]).append("~").toString();
        }
        as[0] = (new StringBuffer()).append(as[0]).append(
                getString(7602206 + byte0)).toString();
        // The score in parentheses is added only when field 2 is 1.
        if (abyte0[2] == 1)
            as[0] = (new StringBuffer()).append(as[0]).append(" (").append(
                    abyte0[3]).append(")").toString();
        as[1] = (new StringBuffer()).append(as[1]).append(
                getString(14024712)).toString();
        as[2] = (new StringBuffer()).append(as[2]).append(
                getString(7602206 + byte1)).toString();
        if (abyte0[2] == 1)
            as[2] = (new StringBuffer()).append(as[2]).append(" (").append(
                    abyte0[4]).append(")").toString();
        // Each column ends with "|", so every result adds exactly one line to all three columns.
        as[0] = (new StringBuffer()).append(as[0]).append("|").toString();
        as[1] = (new StringBuffer()).append(as[1]).append("|").toString();
        as[2] = (new StringBuffer()).append(as[2]).append("|").toString();
        return as;
    }

    /**
     * Builds two option lists: list 0 has 2 entries and list 1 has 3, matching the optionIndex
     * bounds used by handleOptionMenu.
     */
    private static void initMainMenu() {
        computeIndex(212);
        loadAllResources();
        statusText = getString(14549010);
        // In mode 3 an extra prefix string is put in front of the status text.
        if (difficulty2 == 3)
            statusText = (new StringBuffer()).append(
                    getString(14549033)).append(" ").append(
                    statusText).toString();
        optionIndex = new byte[2];
        itemValues = new String[2][];
        itemValues[0] = new String[2];
        itemValues[1] = new String[3];
        itemValues[0][0] = (new StringBuffer()).append(
        		getString(13893636)).append(" ").append(
        				getString(13893638)).toString();
        itemValues[0][1] = (new StringBuffer()).append(
        		getString(13893637)).append(" ").append(
        				getString(13893638)).toString();
        // Ids 13893633 to 13893635 fill itemValues[1] slots 0 to 2.
        for (int i = 13893633; i < 13893636; i++)
            itemValues[1][i - 13893633] = (new StringBuffer()).append(getString(i)).append(" ").append(getString(13893632)).toString();
        // deckDirty is true only while setCooldown(3) runs and is cleared again straight after.
        deckDirty = true;
        setCooldown(3);
        deckDirty = false;
        cursorPos[0] = 0;
        needsRedraw = false;
        nextState = 40;
    }

    private static void handleOptionMenu() {
        if (!needsRedraw) {
            drawHeader(1);
            drawSummaryPanel();
            needsRedraw = true;
        }
        // Only the selected line gets arrows; its y is 2 + cursor * 10, so it follows the row
        // spacing used by drawSummaryPanel.
        drawArrowText(itemValues[cursorPos[0]][optionIndex[cursorPos[0]]],
                64, 2 + cursorPos[0] * 10, 4, -1, true, true, true,
                false);
        if ((keyState & 0x80020) != 0) {
            optionIndex[cursorPos[0]]--;
            if (optionIndex[cursorPos[0]] < 0)
                optionIndex[cursorPos[0]] = (byte) (itemValues[cursorPos[0]].length - 1);
            needsRedraw = false;
        } else if ((keyState & 0x100080) != 0) {
            optionIndex[cursorPos[0]]++;
            if (optionIndex[cursorPos[0]] >= itemValues[cursorPos[0]].length)
                optionIndex[cursorPos[0]] = 0;
            needsRedraw = false;
        } else if ((keyState & 0x40008) != 0) {
            cursorPos[0]--;
            if (cursorPos[0] < 0)
                cursorPos[0] = itemValues.length - 1;
            needsRedraw = false;
        } else if ((keyState & 0x200200) != 0) {
            cursorPos[0]++;
            if (cursorPos[0] >= itemValues.length)
                cursorPos[0] = 0;
            needsRedraw = false;
        } else if ((keyState & 0x8000) != 0) {
            optionIndex = null;
            itemValues = (String[][]) null;
            boardRecords = (byte[][]) null;
            dealtCards = (short[][]) null;
            cellIds = null;
            cursorCells = null;
            releaseSlot(212);
            loadAllResources();
            setFlag(10, false);
            cursorPos[0] = 0;
            needsRedraw = false;
            nextState = 24;
        }
    }

    private static void drawSummaryPanel() {
        if (!needsRedraw) {
            drawBarCell(16);
            restoreGraphics();
            drawBuffered(screenGraphics2, 2, -6, 124, 36, 0, 0);
        }
        for (int i = 0; i < itemValues.length; i++)
            drawTextLine(itemValues[i][optionIndex[i]], 64,
                    -6 + i * 10 + 7 + 1, 2, 1, screenGraphics2);

        String s = "";
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        int i = 0;
        for (int j = 0; j < 30; j++)
            if (optionIndex[0] * 3 + optionIndex[1] == columnGroups[cellIds[j]]) {
                // Field 3 holds halves in units of 128: the high bits give the whole part, and any
                // low bits show as ".5". For example 384 prints "3.0" and 400 prints "3.5"; 0
                // prints "-".
                if (dealtCards[cellIds[j]][3] == 0)
                    s3 = (new StringBuffer()).append(s3).append("-").toString();
                else
                    s3 = (new StringBuffer())
                            .append(s3)
                            .append(dealtCards[cellIds[j]][3] >> 7)
                            .append(".")
                            .append(
                                    (dealtCards[cellIds[j]][3] & 0x7f) != 0 ? 5
                                            : 0).toString();
                s3 = (new StringBuffer()).append(s3).append("|").toString();
                if (cellIds[j] == chosenLevel)
                    s1 = (new StringBuffer()).append(s1).append("^").toString();
                else
                    s1 = (new StringBuffer()).append(s1).append("~")
                            .toString();
                i++;
                s = (new StringBuffer()).append(s).append(i).append(".|").toString();
                s1 = (new StringBuffer()).append(s1).append(
                        getString(7602206 + cellIds[j])).append(
                        "|").toString();
                s2 = (new StringBuffer()).append(s2).append(
                        dealtCards[cellIds[j]][0]).append("|").toString();
                s4 = (new StringBuffer()).append(s4).append(
                        dealtCards[cellIds[j]][1]).append("|").toString();
                s5 = (new StringBuffer()).append(s5).append(".").append(
                        dealtCards[cellIds[j]][2]).append("|").toString();
            }

        // Panel height grows by 10 per listed row, so i must count only the matching teams.
        drawTablePanel(screenGraphics2, 2, 22, 124, 10 * i + 30 - 7, 0, " ", 0, true);
        // The clip is reset because drawTablePanel may leave a narrower clip on the shared
        // Graphics.
        screenGraphics2.setClip(0, 0, 128, 116);
        drawTextLine(getString(14549050), 45, 29, 2, 1,
                screenGraphics2);
        drawTextLine(getString(14549051), 61, 29, 2, 1,
                screenGraphics2);
        drawTextLine(getString(14549052), 75, 29, 2, 0,
                screenGraphics2);
        drawTextLine(getString(14549053), 106, 29, 2, 1,
                screenGraphics2);
        drawTextLine(s, 8, 43, 2, 0, screenGraphics2);
        drawTextLine(s1, 22, 43, 2, 0, screenGraphics2);
        drawTextBlock(s2, 45, 43, 2, 1, false);
        drawTextBlock(s4, 61, 43, 2, 1, false);
        drawTextLine(s5, 75, 43, 2, 0, screenGraphics2);
        drawTextBlock(s3, 106, 43, 2, 1, false);
    }

    private static void initLabelMenu() {
        computeIndex(222);
        computeIndex(213);
        loadAllResources();
        // Mode 3 shows four labels starting at 14549012; mode 4 shows two starting at 14549014;
        // any other mode shows the first two.
        int id = 14549012;
        if (difficulty2 == 3)
            menuItems = new String[4];
        else {
            menuItems = new String[2];
            if (difficulty2 == 4)
                id = 14549014;
        }
        statusText = getString(14549011);
        for (int i = 0; i < menuItems.length; i++)
            menuItems[i] = getString(id + i);

        cursorPos[0] = 0;
        needsRedraw = false;
        nextState = 42;
    }

    private static void handleTitleInput() {
        drawHeader(65537);
        drawItemList(2, 58, 124, 12, false, null);
        moveCursor(786472, 3146368);
        if ((keyState & 0x410040) != 0) {
            setFlag(9, false);
            int i = cursorPos[0];
            // In mode 4 only two items are listed, but they map to cases 2 and 3, so the cursor is
            // shifted by 2.
            if (difficulty2 == 4)
                i += 2;
            switch (i) {
                case 0:
                    nextState = 26;
                    break;

                case 1:
                    nextState = 29;
                    break;

                case 2:
                    nextState = 33;
                    break;

                case 3:
                    nextState = 31;
                    break;
            }
            needsRedraw = false;
            animFrame3 = 1;
        } else if ((keyState & 0x8000) != 0) {
            System.gc();
            setFlag(10, false);
            needsRedraw = false;
            cursorPos[0] = 0;
            nextState = 24;
        }
    }

    private static void prepareRankings() {
        // In mode 3 and above, board indices beyond 2 end the round at once and go back to state
        // 24.
        if (difficulty2 >= 3) {
            if (boardIndex > 2) {
                needsRedraw = false;
                nextState = 24;
                return;
            }
            buildTeamOrder();
        } else {
            // Outside mode 3, a fixed 15 results are played; buildTeamOrder sets the count
            // otherwise.
            cardSlots = 15;
        }
        currentIndex = 0;
        currentTeam = 0;
        needsRedraw = false;
        Actor.confirmed = false;
        statusText = getString(14286898);
        nextState = 44;
    }

    private static void drawPlayerDetail() {
        statusText = getString(14286898);
        drawHeader(0);
        drawSectionHeader(64, 16, currentRow + 1, false);
        String as[] = {
                "", "", ""
        };
        int i = 0;
        // show at most the last four results
        if (currentIndex > 4)
            i = currentIndex - 4;
        for (; i < currentIndex; i++)
            if (difficulty2 >= 3)
                as = appendTeamStats(animations[boardIndex][cardOrder[i]][brTimer], as);
            else
                as = appendTeamStats(frames[currentRow][i], as);

        // The list has one header row plus up to four result rows.
        int j = cardSlots >= 4 ? 4 + 1 : cardSlots + 1;
        drawStripedList(2, 31, 124, 10, j);
        // The side columns are placed half the middle column's width plus 4 pixels away from the
        // centre.
        int k = (indexOfName(as[1]) >> 1) + 4;
        drawTextBlock(as[1], 64, 33, 2, 1, false);
        drawTextBlock(as[0], 64 - k, 33, 2, 2, false);
        drawTextBlock(as[2], 64 + k, 33, 2, 0, false);
        int l = 14549031;
        // The caption sits below the last shown row; at most four rows are counted.
        int i1 = 33 + Math.min(4, i) * 10;
        // Once every slot is done, the finishing caption and extra line replace the soft keys.
        if (i == cardSlots) {
            l = 14549029;
            drawTextLine(getString(14549030), 64,
                    i1 + 10 + 2, 2, 1, screenGraphics2);
        } else {
            drawSoftKeys(1, true);
        }
        drawTextLine(getString(l), 64, i1, 2, 1, screenGraphics2);
        needsRedraw = true;
    }

    private static void handleDetailInput() {
        if ((keyState & 0x8000) != 0) {
            attackerSlots = null;
            moraleValues = null;
        } else {
            if (!needsRedraw) {
                drawPlayerDetail();
                return;
            }
            if (currentIndex < cardSlots) {
                if (difficulty2 >= 3) {
                    currentTeam = cardOrder[currentIndex];
                    currentRecord = animations[boardIndex][cardOrder[currentIndex]][brTimer];
                } else {
                    currentRecord = frames[currentRow][currentIndex];
                }
                defaultSelection[0] = currentRecord[0];
                defaultSelection[1] = currentRecord[1];
                // A match of the player's team that is not yet confirmed and not yet played goes
                // to the confirm screen in state 58; otherwise a played match is skipped.
                if (!Actor.confirmed
                        && (defaultSelection[0] == chosenLevel || defaultSelection[1] == chosenLevel)) {
                    if (currentRecord[2] != 1) {
                        blinkPhase = 0;
                        nextState = 58;
                    } else {
                        currentIndex++;
                    }
                } else {
                    Actor.confirmed = false;
                    // Only unplayed matches, where field 2 is 0, start a game; played ones simply
                    // advance.
                    if (currentRecord[2] == 0) {
                        newGame();
                        nextState = 59;
                    } else {
                        currentIndex++;
                    }
                }
                needsRedraw = false;
                return;
            } else if (currentIndex < cardSlots || keyState == 0) {
                return;
            }
        }
        finishGame();
    }

    private static void finishGame() {
        setHighlight(true);
        setFlag(9, false);
        // In mode 3 and above, the world advance decides whether the header is written; in other
        // modes the level-clear check decides.
        if (difficulty2 >= 3 ? advanceWorld() : checkLevelClear()) {
            writeHeader();
        }
        needsRedraw = false;
        nextState = 24;
    }

    private static void confirmAction() {
        drawHeader(0);
        promptActive = true;
        String s = currentRecord[2] != 0 ? (new StringBuffer()).append(
                getString(14549020)).append(
                getString(14549021)).toString() : getString(14549020);
        s = (new StringBuffer()).append(s).append("?").toString();
        int i;
        if ((i = showDialog(getString(14549007), s, 53, 2)) > 0) {
            byte byte0;
            byte byte1;
            // Mode 4 passes 14 for both arguments; all other modes pass 8.
            if (difficulty2 == 4) {
                byte0 = 14;
                byte1 = 14;
            } else {
                byte0 = 8;
                byte1 = 8;
            }
            clearSaveFlags(byte0, byte1);
            Actor.confirmed = true;
        } else {
            // A result of 0 means no answer yet, so the dialog stays; a negative result skips this
            // match.
            if (i >= 0) {
                return;
            }
            currentIndex++;
        }
        needsRedraw = false;
        nextState = 44;
    }

    private static void handleConfirm(boolean flag) {
        drawHeader(1);
        drawPageSelector(17, 30);
        if ((keyState & 0x8000) != 0) {
            attackerSlots = null;
            moraleValues = null;
            finishGame();
        } else if (flag)
            if (animFrame3++ == 0)
                drawTextLine(getString(14024704),
                        64, 87, 2, 1, screenGraphics2);
            else {
                finishLevelStats();
                currentIndex++;
                nextState = 44;
            }
        else if (runBattleTurn()) {
            animFrame3 = 0;
            nextState = 60;
        }
        needsRedraw = false;
    }

    /**
     * Fills cardOrder with boards still needing a result and counts them in cardSlots; boards for
     * which the check passes are marked played in field 2 instead. cardOrder must hold at least as
     * many entries as the board has rows.
     */
    private static void buildTeamOrder() {
        cardSlots = 0;
        for (byte i = 0; i < animations[boardIndex].length; i++)
            if (ensureTargetPresent(animations[boardIndex][i])) {
                animations[boardIndex][i][brTimer][2] = 1;
            } else {
                cardOrder[cardSlots++] = i;
            }

    }

    private static void showNameEntry() {
        needsRedraw = false;
        statusText = getString(14549039);
        nextState = 46;
    }

    // rank of the player's team among the teams of its group
    private static int countMatchingItems() {
        int count = 0;
        setCooldown(2);
        // Walks the 30 ranked ids in order and counts teams of the same group, stopping at the
        // player's team, so the count is its rank within the group.
        for (int i = 0; i < 30; i++) {
            if (columnGroups[cellIds[i]] == columnGroups[chosenLevel]) {
                count++;
                if (cellIds[i] == chosenLevel) {
                    return count;
                }
            }
        }
        return count;
    }

    private static void drawResultScreen() {
        if (!needsRedraw) {
            drawHeader(65536);
            if (encodedTag == 1) {
                drawTextLine(getString(14549040),
                        64, 16, 2, 1, screenGraphics2);
                drawTextBlock(getString(14549045),
                        64, 95, 2, 1, false);
            } else {
                drawTextBlock(getString(14549041),
                        64, 16, 2, 1, false);
                drawTextLine(getString(14549044),
                        64, 85, 2, 1, screenGraphics2);
            }
            int i = countMatchingItems();
            drawTextBlock((new StringBuffer()).append(
                    getString(14549042)).append(" ").append(i).append(
                    ordinalSuffix(i)).append("|").append(
                    getString(14549043))
                    .toString(), 64, 51, 2, 1, false);
            needsRedraw = true;
        } else {
            // bestItemIndex is -1 until the picks are computed; they are computed once, on the
            // first call after the screen is drawn.
            if (bestItemIndex == -1)
                computeBestPicks();
            if ((keyState & 0x410040) != 0)
                nextState = 47;
        }
    }

    private static void computeBestPicks() {
        initLevelData(false);
        int i = -9999;
        attackBonus = 0;
        for (int j = 0; j < 600; j++) {
            // Only entries with at least half of levelCount in field 0 are considered.
            if (actorTiles[j][0] < (levelCount >> 1))
                continue;
            // Field 1 is scaled by 128 and divided by field 0; below 45, which is about 35
            // percent, the entry is dropped.
            int k = (actorTiles[j][1] << 7) / actorTiles[j][0];
            if (k < 45)
                continue;
            int l = (cellCodes[j] / 10) + (actorTiles[j][6] << 2)
                    + actorTiles[j][7];
            if (l > i) {
                i = l;
                attackBonus = j;
            }
        }
        i = -9999;
        bestItemIndex = 0;
        // The thresholds grow with levelCount / 29; for example levelCount 290 gives a unit of 10,
        // so applyItem 3 needs at least 140 in field 3.
        int l = levelCount / 29;
        for (int k1 = 0; k1 < 270; k1++) {
            short val = cellRows[k1][3];
            // Only applyItem values 1, 3, 6 and 9 can pass; any other value skips every row,
            // leaving bestItemIndex at 0.
            if (!(applyItem == 1 && val >= 9 * l || applyItem == 3
                    && val >= 14 * l || applyItem == 6 && val >= 18 * l || applyItem == 9
                    && val >= 26 * l))
                continue;
            int i1 = cellRows[k1][3] + cellRows[k1][6]
                    + (cellRows[k1][0] - cellRows[k1][1]) * 15
                    - (cellRows[k1][4] << 1);
            if (i1 > i) {
                i = i1;
                bestItemIndex = k1;
            }
        }
        // The level tables are released after use, so initLevelData must run again before they are
        // read.
        cellCodes = null;
        actorTiles = (short[][]) null;
        cellRows = (short[][]) null;
        System.gc();
    }

    private static void showLoadingScreen(boolean reset) {
        if (reset) {
            computeIndex(70);
            nextState = 50;
        } else {
            computeIndex(71);
            nextState = 48;
        }
        // Indices 86 to 115 are computed in order, followed by 116.
        for (int i = 86; i < 116; i++)
            computeIndex(i);

        computeIndex(116);
        loadAllResources();
        initLevelData(false);
        statusText = getString(14549036);
        needsRedraw = false;
    }

}
