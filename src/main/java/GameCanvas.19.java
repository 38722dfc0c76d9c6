import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static Player player;
    public static int frameCounter;
    public static byte[] resourceData;
    public static int menuIndex;
    public static int menuTop;
    public static int menuCount;
    public static int scrollOffset;
    public static int selection;
    public static int subState;
    public static int tick;
    public static int stateTimer;
    public static int phase2;
    public static int nextState;
    public static int[] nCursor = new int[2];
    public static int loadStep;
    public static Sprite[] sprites = new Sprite[36];
    public static int pendingAction = -1;
    public static int gameMode;
    public static boolean screenDrawn;
    public static int activeSlot = -1;
    public static int slotCount;
    public static byte[] sideSelection = new byte[2];
    public static byte[][] lineups;
    public static byte[][] rosterData;
    public static byte[][] teamData;
    public static byte[] teamOffsets;
    public static int opponentTeam;
    public static int playerTeam;
    public static Sprite iconSprite;
    public static int[][] previewAnims;
    public static Sprite menuSprite;
    public static boolean softKeyFlag = false;
    public static int matchType;
    public static int nKeyState;
    public static String[] menuItems;
    public static String[][] menuValues;
    public static String screenTitle;
    public static byte[] optionValues;
    public static byte[][] extraData;
    public static byte[][] statTable;
    public static int lastCursor;
    public static byte[] savedLineup;
    public static short[] menuCounts;
    public static Graphics gfx;
    public static byte nReturnState;
    public static byte nState;

    private static void updateSideSelect() {
        // The static frame and both labels are only repainted when screenDrawn is false, which the
        // key handlers reset after every change.
        if (!screenDrawn) {
            drawScreenFrame(65537);
            for (int x = 0; x < 2; x++) {
                drawTextLine(menuItems[x], 32 + (x * 64), 17, 2, 1, gfx);
                drawTextLine(getString((sideSelection[x] & 1) == 0 ? 13959175 : 13959174), 32 + (x * 64), 83, 2, 1, gfx);
            }
            screenDrawn = true;
        }
        int xLeft = 0;
        // Each side is a 64-pixel column. The 7x7 grid of 8-pixel tiles starts at x=4 and y=26, so
        // it covers 56x56 pixels inside the 60x60 clip set below.
        for (int i = 0; i < 2; i++) {
            int yTop = 26;
            for (int y = 0; y < 7; y++) {
                int removeFromRenderList = 4 + xLeft;
                for (int x2 = 0; x2 < 7; x2++) {
                    drawTile(43 + x2, 14 + y, gfx, removeFromRenderList, yTop);
                    removeFromRenderList += 8;
                }
                yTop += 8;
            }
            // The clip keeps the preview animation inside its tile window. It is widened back to
            // the full 128x116 area before the next side.
            gfx.setClip(xLeft + 4, 25, 60, 60);
            sprites[14].paletteIndex = i;
            updateAndDraw(previewAnims[i], gfx);
            drawTextLine(menuValues[0][optionValues[i]], xLeft + 32, 75, 2, 1, gfx);
            gfx.setColor(13158600);
            gfx.setClip(0, 0, 128, 116);
            xLeft += 64;
        }
        drawTextLine(getString(14024712), 64, 17, 2, 1, gfx);
        drawSelectionArrows(getString(13959187), 64, 93, 4, -1, true, true, true, false);
        drawTextLine(getString(13959187), 64, 93, 2, 1, gfx);
        boolean z = false;
        // the parity of both entries encodes which side is picked; left/right step through the combinations
        if ((nKeyState & 524320) != 0) {
            z = true;
            if ((sideSelection[0] & 1) == (sideSelection[1] & 1)) {
                if ((sideSelection[0] & 1) == 0) {
                    sideSelection[1] = (byte) (sideSelection[1] + 1);
                } else {
                    sideSelection[0] = (byte) (sideSelection[0] - 1);
                    sideSelection[1] = (byte) (sideSelection[1] - 1);
                }
            } else if ((sideSelection[0] & 1) == 0) {
                sideSelection[0] = (byte) (sideSelection[0] + 1);
                sideSelection[1] = (byte) (sideSelection[1] - 1);
            } else {
                sideSelection[1] = (byte) (sideSelection[1] + 1);
            }
            screenDrawn = false;
        } else if ((nKeyState & 1048704) != 0) {
            z = true;
            if ((sideSelection[0] & 1) == (sideSelection[1] & 1)) {
                if ((sideSelection[0] & 1) == 0) {
                    sideSelection[0] = (byte) (sideSelection[0] + 1);
                    sideSelection[1] = (byte) (sideSelection[1] + 1);
                } else {
                    sideSelection[1] = (byte) (sideSelection[1] - 1);
                }
            } else if ((sideSelection[0] & 1) == 0) {
                sideSelection[1] = (byte) (sideSelection[1] - 1);
            } else {
                sideSelection[0] = (byte) (sideSelection[0] - 1);
                sideSelection[1] = (byte) (sideSelection[1] + 1);
            }
            screenDrawn = false;
        } else if ((nKeyState & 4259904) != 0) {
            setFlag(9, false);
            gameMode = 1;
            tick = 0;
            nCursor[0] = 0;
            screenDrawn = false;
            setRound(0);
            nState = 72;
        } else if ((nKeyState & 32768) != 0) {
            screenDrawn = false;
            nState = 11;
        }
        // Both preview animations restart from frame 0 after any change so the two sides stay in
        // step.
        if (z) {
            sprites[14].setAnimation(0, 0, -1, true);
            sprites[14].setAnimation(1, 0, -1, true);
            onSelectionChanged();
        }
    }

    private static void drawStatBars(int x, int y, int i, boolean z) {
        // The row count comes from the entry at nCursor[0], while the values come from
        // optionValues[i]. Both entries are expected to have the same number of rows.
        for (int row = 0; row < statTable[nCursor[0]].length; row++) {
            // Each bar length is the stat divided by 5 and doubled. A stat of 50 gives 20 pixels,
            // and the integer division drops any remainder under 5.
            drawPanel(z ? x + 12 : x, y, 41, 7, statTable[optionValues[i]][row] / 5 << 1);
            y += 10;
        }
    }

    private static void drawPanel(int x, int y, int width, int height, int value) {
        gfx.setClip(0, 0, 128, 116);
        gfx.setColor(16777215);
        gfx.drawRect(x, y, width, height);
        gfx.setColor(11053224);
        gfx.fillRect(x + 1, y + 1, width - 1, height - 1);
        drawSplitBar(x, y, value, height - 1);
    }

    private static void drawItemList(int x, int y, int width, int itemHeight, boolean drawValues, String title) {
        int listHeight = (itemHeight * menuItems.length) + 16;
        // z is true when the cursor has not moved since the last full draw. In that case only the
        // value arrows are redrawn.
        boolean z = lastCursor == nCursor[0] && lastCursor != -1;
        int i = y - (listHeight >> 1);
        if (screenDrawn && z) {
            if (drawValues && title != null) {
                i += 11;
            } else {
                i += 4;
            }
        } else {
            String str = "";
            String str2 = "";
            for (int i2 = 0; i2 < menuItems.length; i2++) {
                // After the first draw, only the old and new highlighted rows get text. Separators
                // are still added for every row so that later rows keep their vertical position.
                if (!screenDrawn || lastCursor == i2 || nCursor[0] == i2) {
                    if (drawValues) {
                        str2 = new StringBuffer().append(str2).append(menuValues[i2][optionValues[i2]]).toString();
                    }
                    str = new StringBuffer().append(str).append(menuItems[i2]).toString();
                }
                str2 = new StringBuffer().append(str2).append("|").toString();
                str = new StringBuffer().append(str).append("|").toString();
            }
            if (title != null) {
                // A title adds 14 pixels to the frame and moves it up by 7, so the list stays
                // centred on y.
                listHeight += 14;
                i -= 7;
            }
            setTextSpacing(-1, 3, itemHeight);
            int i3 = i;
            if (title != null) {
                i += itemHeight + 3;
            }
            i += 4;
            if (screenDrawn && !z) {
                // only the previously highlighted row is restored
                int rowY = i + (lastCursor == -1 ? nCursor[0] : lastCursor) * itemHeight + 2;
                gfx.setClip(0, rowY, 128, itemHeight + 2);
                drawBuffered(gfx, x, rowY, width, itemHeight + 2, 0, 0);
            } else {
                drawBarCell(16);
                gfx.setClip(0, i3, 128, listHeight);
                if (phase2 == 26) {
                    drawFramedImage(gfx, x, i3, width, listHeight, 0);
                } else {
                    drawTitledFrame(gfx, x, i3, width, listHeight, 0, title, 1, !screenDrawn);
                }
                restoreGraphics();
                // In phase 26 the whole 128x116 screen is copied back, not just the list
                // rectangle.
                if (phase2 == 26) {
                    drawBuffered(gfx, 0, 0, 128, 116, 0, 0);
                } else {
                    drawBuffered(gfx, x, i3, width, listHeight, 0, 0);
                }
            }
            gfx.setClip(0, 0, 128, 116);
            drawCardRow(gfx, x + 5, i + (nCursor[0] * itemHeight) + 4, width - 10);
            if (drawValues) {
                String str3 = str2;
                int i5 = x + 7;
                if (nState == 4) {
                }
                drawTextLine(str, x + 7, i + 4, 2, 0, gfx);
                drawTextLine(str3, i5 + 70, i + 4, 2, 0, gfx);
            } else {
                drawTextBlock(str, 64, i + 4, 2, 1, false);
            }
            // lastCursor is recorded only after a redraw. The next call uses it to restore just
            // that row.
            lastCursor = nCursor[0];
            screenDrawn = true;
        }
        if (drawValues) {
            gfx.setClip(x + 5, 0, width - 10, 116);
            String str4 = menuValues[nCursor[0]][optionValues[nCursor[0]]];
            int i6 = x + 7;
            if (nState == 4) {
            }
            drawSelectionArrows(str4, i6 + 70, i + 4 + (nCursor[0] * itemHeight), 4, -1, true, true, false, true);
        }
    }

    private static void drawStripedRows(int x, int y, int width, int itemHeight, int count) {
        setTextSpacing(-1, 3, itemHeight);
        gfx.setClip(0, 0, 128, 116);
        gfx.setColor(16777215);
        gfx.drawRoundRect(x, y, width - 1, ((count * itemHeight) + 1) - 1, 2, 2);
        for (int i = 0; i < count; i++) {
            int i2 = 6312000;
            if ((i & 1) != 0) {
                i2 = 10362624;
            }
            gfx.setColor(i2);
            gfx.fillRect(x + 1, y + 1 + (i * itemHeight), width - 1, itemHeight);
        }
    }

    private static void drawSelectionArrows(String str, int x, int y, int numParts, int i, boolean padding, boolean z, boolean centered, boolean isSelected) {
        int paintEngine = indexOfName(str);
        // i2 runs 0,0,1,1,2,2 and then 3,3,2,2,1,1 over 12 ticks, so the arrows move out and back
        // in. Each call advances tick by one.
        int i2 = tick % 6 >> 1;
        if ((tick / 6 & 1) != 0) {
            i2 = 3 - i2;
        }
        int i3 = numParts >> 2;
        if (centered) {
            // With centering, the text width from indexOfName is halved and taken from x, so the
            // arrows sit around a centred label.
            x -= paintEngine >> 1;
        }
        int i4 = x - i3;
        int i5 = y - 1;
        // Arrow background panels are drawn only when padding is set and either z is true or a
        // colour index other than -1 is given.
        if (padding && (z || i != -1)) {
            drawPanelFill(gfx, (i4 - 6) - 6, i5, 13, 9, isSelected, i);
            drawPanelFill(gfx, ((i4 + paintEngine) + (i3 << 1)) - 1, i5, 12, 9, isSelected, i);
        }
        gfx.setClip(0, 0, 128, 116);
        int i6 = i4 - (i2 - 1);
        sprites[7].drawFrame(gfx, 10, (i6 - 6) - 1, i5, 1);
        sprites[7].drawFrame(gfx, 10, (((i6 + paintEngine) + (i3 << 1)) + (i2 << 1)) - 1, i5, 0);
        tick++;
    }

    private static void drawScreenFrame(int i) {
        int i2;
        // Everything here runs only when the screen is not drawn yet. Callers can call it every
        // frame at no extra cost.
        if (!screenDrawn) {
            prepareScreen();
            drawTitle();
            gfx.setClip(0, 0, 128, 116);
            if (iconSprite != null) {
                switch (gameMode) {
                    case 1:
                        i2 = 2;
                        break;
                    case 2:
                        i2 = 5;
                        break;
                    case 3:
                    case 4:
                        i2 = 3;
                        break;
                    case 5:
                        i2 = 6;
                        break;
                    case 6:
                        i2 = 4;
                        break;
                    case 7:
                        i2 = 7;
                        break;
                    case 8:
                        i2 = 8;
                        break;
                    default:
                        i2 = -1;
                        break;
                }
                int i3 = i2;
                // Icon frame -1 means the current gameMode has no icon, and nothing is drawn.
                if (i2 != -1) {
                    iconSprite.drawFrameAt(gfx, i3, 62, 15, 0, 0, 0);
                }
            }
            if (screenTitle != null) {
                drawTextLine(screenTitle, 37, 5, 2, 0, gfx);
            }
            // A flags value of -1 leaves out the soft-key bar.
            if (i != -1) {
                drawSoftKeys(i, true);
            }
        }
    }

    private static void drawSoftKeys(int flags, boolean drawBackground) {
        String str = "";
        loadSlot(219);
        // Only the lowest matching bit picks each label. If several left-key bits are set, the
        // earlier test wins, and the same holds for the right key.
        if ((flags & 1) != 0) {
            str = getString(14352388);
        } else if ((flags & 2) != 0) {
            str = getString(14352406);
        } else if ((flags & 4) != 0) {
            str = getString(14352386);
        } else if ((flags & 8) != 0) {
            str = getString(14352407);
        } else if ((flags & 33554432) != 0) {
            str = getString(14352390);
        } else if ((flags & 16777216) != 0) {
            str = getString(14352391);
        }
        String str2 = "";
        if ((flags & 65536) != 0) {
            str2 = getString(14352387);
        } else if ((flags & 131072) != 0) {
            str2 = getString(14352389);
        } else if ((flags & 262144) != 0) {
            str2 = getString(14352405);
        } else if ((flags & 524288) != 0) {
            str2 = getString(14352407);
        } else if ((flags & 67108864) != 0) {
            loadSlot(219);
            str2 = getString(14024755);
        } else if ((flags & 134217728) != 0) {
            str2 = getString(14352393);
        }
        if (drawBackground) {
            gfx.setClip(0, 0, 128, 116);
            gfx.setColor(6312000);
            gfx.fillRect(0, 105, 128, 11);
            gfx.setColor(66577);
            gfx.fillRect(0, 103, 128, 2);
            gfx.setColor(16777215);
            gfx.drawLine(0, 102, 128, 102);
        }
        drawTextLine(str, 2, 106, 2, 0, gfx);
        drawTextLine(str2, 126, 106, 2, 2, gfx);
        // This is a reference comparison. Only an untouched empty literal counts as "no right
        // label", and any string from getString clears softKeyFlag.
        if (str2 != "") {
            softKeyFlag = false;
        }
    }

    private static void updateOptions() {
        // Releasing every menu array and preview animation lets the next screen rebuild them. The
        // preview animations must also leave the render list before the reference is dropped.
        menuItems = null;
        menuValues = null;
        optionValues = null;
        screenTitle = null;
        extraData = null;
        if (previewAnims != null) {
            removeFromRenderList(previewAnims[0]);
            removeFromRenderList(previewAnims[1]);
            previewAnims = null;
        }
        statTable = null;
        releaseSlot(147);
        menuSprite = null;
        releaseSlot(116);
        releaseSlot(213);
        loadAllResources();
    }

    private static void applyMatchType(int i) {
        byte compute = 0;
        // Only match types 1, 3 and 6 map to an option value, 1 to 3 in that order. Any other type
        // leaves optionValues[i] unchanged.
        if (matchType == 1) {
            compute = 1;
        } else if (matchType == 3) {
            compute = 2;
        } else if (matchType == 6) {
            compute = 3;
        } else {
            return;
        }
        optionValues[i] = compute;
    }

    private static void loadOptions() {
        prepareScreen();
        // If a lineup was saved earlier, its first 9 bytes are copied back into lineups[0] in
        // place of reloading. loadData gets true only when neither roster nor team data is loaded.
        if (savedLineup == null) {
            loadData(rosterData == null && teamData == null);
            buildLookupTable();
        } else {
            System.arraycopy(savedLineup, 0, lineups[0], 0, 9);
        }
        screenTitle = getString(13959192);
        menuItems = new String[]{screenTitle, getString(13959189), getString(14024706)};
        screenDrawn = false;
        nCursor[0] = 0;
        nState = 73;
    }

    private static void updateOptionsMenu() {
        if (!screenDrawn) {
            drawScreenFrame(131073);
            drawFrame(gfx, 1, 13, 126, 52, 0, true);
            drawTextLine(getString(13959191), 64, 22, 2, 1, gfx);
            drawTextLine(getString(14024712), 64, 37, 2, 1, gfx);
            drawItemName(playerTeam, 29, 29, 1);
            // Each team's entries are 9 wide, and the per-team offset in teamOffsets picks one of
            // them.
            drawItemInfo((playerTeam * 9) + teamOffsets[playerTeam], 29, 39, true, false);
            drawItemName(opponentTeam, 96, 29, 1);
            drawItemInfo((opponentTeam * 9) + teamOffsets[opponentTeam], 96, 39, true, false);
            gfx.setClip(0, 62, 128, 40);
        }
        drawItemList(1, 82, 126, 10, false, null);
        drawSoftKeys(131073, true);
        moveCursor(786472, 3146368);
        if ((nKeyState & 32768) != 0) {
            nState = 10;
        } else if ((nKeyState & 4259904) != 0) {
            byte b;
            int i;
            switch (nCursor[0]) {
                case 0:
                    // Choosing the first item frees the menu resources before moving to state 13,
                    // then returns without setting a menu state.
                    updateOptions();
                    tick = 0;
                    nState = 13;
                    return;
                case 1:
                    b = nReturnState;
                    i = 67;
                    break;
                case 2:
                    resetPlayers();
                    screenTitle = getString(14024706);
                    // The narrowing casts keep only the low 8 bits of the length, so a length over
                    // 127 would be stored as a negative value.
                    menuCounts[1] = (short) (byte) teamData[0].length;
                    b = nReturnState;
                    i = 74;
                    break;
                default:
                    return;
            }
            setMenuState(b, i);
        }
    }
}
