import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] resources;
    private static Player musicPlayer;
    private static Player musicPlayer2;
    public static int soundLevel;
    public static byte[] saveData;
    public static int cacheBottom;
    public static Image background;
    public static int cursorY;
    public static int columnCount;
    public static int loadedLayout;
    public static int cursorX3;
    public static int frameCount;
    public static int applyItem;
    public static int modeId;
    public static int subPhase;
    public static int[] cursorPos = new int[2];
    public static Sprite[] sprites = new Sprite[36];
    public static int focusedIndex = -1;
    public static int phase2;
    public static boolean soundOn;
    public static boolean needsRedraw;
    public static int pendingIndex = -1;
    public static int difficulty2;
    public static byte[] bonusLetters = new byte[2];
    public static byte[] colorMap;
    public static byte[][] extraBytes;
    public static int rightIndex;
    public static int lastSide;
    public static Sprite mainSprite;
    public static Sprite overlaySprite;
    public static byte[] defaultSelection = {25, 25};
    public static int flags2;
    public static int difficulty = 1;
    public static int[][] levelData;
    public static Sprite effectSprite;
    public static int matchType;
    public static int keyState;
    public static final String[] linkIds = {"RF07", "GANG", "MHMP"};
    public static final short[] menuIds = {66, 63, 64};
    public static final int[] titleKeys = {14286870, 14286871, 14286872};
    public static final String[] whKeys = {"DOFE", "TO07", "ASP3"};
    public static final String[] bsKeys;
    public static final String[] extraKeys;
    public static Sprite headerSprite;
    public static Image[] iconImages;
    public static Sprite footerSprite;
    public static int currentPage;
    public static int pageMode;
    public static int bonusTimer2;
    public static int animFrame2;
    public static String[] linkCache;
    public static String currentUrl;
    public static boolean canPitch;
    public static String[] menuItems;
    public static String[][] itemValues;
    public static String statusText;
    public static byte[] optionIndex;
    public static byte[][] gridData;
    public static int lastPlayerId;
    public static int hoverIndex;
    public static int chosenLevel;
    public static byte[] cachedData;
    public static Graphics screenGraphics2;
    public static byte nextState;

    private static void updateAndDraw() {
        animFrame2++;
        animFrame2 %= 32;

        if (pageMode != 0) {
            moveToPage(pageMode);
            pageMode = 0;
            drawPageContent();
            needsRedraw = false;
        }

        // Confirm opens the current page's link through the platform; any failure of the request
        // is swallowed so the screen keeps running.
        if ((keyState & 0x410040) != 0 && currentUrl != null) {
            try {
                ((MIDlet) GloftBB07.instance).platformRequest(currentUrl);
            } catch (Exception ignored) {
            }
        } else if ((keyState & 0x1800a0) != 0) {
            pageMode = (keyState & 0x80020) != 0 ? -1 : 1;
        }

        if (currentPage == 3 || currentPage == 4) {
            if ((keyState & 0x240208) != 0) {
                moveToSubPage((keyState & 0x40008) != 0 ? -1 : 1);
                needsRedraw = false;
            }
        } else if (animFrame2 % 16 == 0 && currentUrl != null) {
            needsRedraw = false;
        }

        if (!needsRedraw) {
            screenGraphics2.setClip(0, 0, 128, 116);
            screenGraphics2.drawImage(background, 0, 0, 20);
            int rowY;
            int i;
            if (currentPage <= 2) {
                if (animFrame2 >= 16 && currentUrl != null) {
                    screenGraphics2.setColor(16711680);
                    screenGraphics2.fillRect(39, 46, 50, 25);
                    drawTextBlock(getString(14286862), 64, 59, 2, 1, true);
                }
            } else if (currentPage == 3 || currentPage == 4) {
                rowY = 39;
                // Stacks an 18-pixel row per enabled sub-link above the selected one, matching the
                // row spacing in drawPageContent, so the highlight box sits on the selected entry.
                for (i = 0; i < bonusTimer2; i++) {
                    if (!isLinkDisabled(currentPage, i)) {
                        rowY += 18;
                    }
                }
                screenGraphics2.setColor(16646144);
                screenGraphics2.drawRect(19, rowY, 90, 20);
                screenGraphics2.drawRect(20, rowY + 1, 88, 18);
            } else if (animFrame2 >= 16 && currentUrl != null) {
                screenGraphics2.setColor(16711680);
                screenGraphics2.fillRect(24, 97, 80, 13);
                resetSession();
                drawTextBlock(getString(14286863), 64, 99, 2, 1, false);
            }
            needsRedraw = true;
        } else {
            screenGraphics2.setClip(-1, 45, 17, 27);
            screenGraphics2.drawImage(background, 0, 0, 20);
            screenGraphics2.setClip(112, 45, 17, 27);
            screenGraphics2.drawImage(background, 0, 0, 20);
            screenGraphics2.setClip(0, 0, 128, 116);
        }

        if (canPitch) {
            // frameCount / 2 % 4 runs 0,1,2,3 and 3 folds back to 1, giving the arrow offset
            // sequence 0,1,2,1.
            int offset = ++frameCount / 2 % 4;
            if (offset > 2) {
                offset = 4 - offset;
            }
            headerSprite.paintFrame(screenGraphics2, (keyState & 0x80020) != 0 ? 10 : 1, 10 + offset * 2, 58, 0, 0, 0);
            headerSprite.paintFrame(screenGraphics2, (keyState & 0x100080) != 0 ? 11 : 2, 118 - offset * 2, 58, 0, 0, 0);
        }

        if (currentUrl != null) {
            headerSprite.paintFrame(screenGraphics2, 6, 120, 108, 0, 0, 0);
        }

        // Back frees the slots and drops every page image and link so the next entry reloads them,
        // then returns to the menu state.
        if ((keyState & 32768) != 0) {
            int i;
            for (i = 0; i < menuIds.length; i++) {
                releaseSlot(menuIds[i]);
            }
            loadAllResources();
            headerSprite = null;
            iconImages = null;
            footerSprite = null;
            linkCache = null;
            currentUrl = null;
            enterState(2, 1);
        }
    }

    /**
     * Walks forward through all seven pages and stops at the second usable one it meets; returns
     * false if a full lap finds fewer than two.
     */
    private static boolean advanceToValidPage() {
        int startPage = currentPage;
        boolean found = false;
        int count = 0;
        do {
            // Adding 7 before the modulo keeps the index non-negative; the step here is always
            // forward by one, so 6 wraps to 0.
            currentPage = (currentPage + 7 + 1) % 7;
            bonusTimer2 = 0;
            if (!isLinkDisabled(currentPage, bonusTimer2) && currentPage != 3 && currentPage != 4) {
                if (++count >= 2) {
                    found = true;
                    break;
                }
            } else if (currentPage == 3 || currentPage == 4) {
                if (moveToSubPage(1) && ++count >= 2) {
                    found = true;
                    break;
                }
            }
        } while (currentPage != startPage);
        animFrame2 = 0;
        return found;
    }

    /**
     * Step is -1 or 1; adding 7 first keeps (currentPage + step) % 7 non-negative, so page 0
     * stepping back lands on 6. Returns false after a full lap with no usable page, leaving
     * currentPage back where it started.
     */
    private static boolean moveToPage(int step) {
        int startPage = currentPage;
        step += 7;
        boolean found;
        while (true) {
            currentPage = (currentPage + step) % 7;
            bonusTimer2 = 0;
            if (!isLinkDisabled(currentPage, bonusTimer2)) {
                currentUrl = getLink(currentPage, bonusTimer2);
                found = true;
                break;
            }
            if ((currentPage == 3 || currentPage == 4) && moveToSubPage(1)) {
                found = true;
                break;
            }
            if (currentPage == startPage) {
                found = false;
                break;
            }
        }
        boolean result = found;
        animFrame2 = 0;
        return result;
    }

    /**
     * Pages 3 and 4 hold four sub-links; this cycles bonusTimer2 through them by step, adding 4 so
     * that -1 from 0 gives 3. Returns false once it comes back to the starting slot without an
     * enabled link.
     */
    private static boolean moveToSubPage(int step) {
        int startSub = bonusTimer2;
        step += 4;
        boolean found;
        while (true) {
            bonusTimer2 += step;
            bonusTimer2 %= 4;
            if (!isLinkDisabled(currentPage, bonusTimer2)) {
                currentUrl = getLink(currentPage, bonusTimer2);
                found = true;
                break;
            }
            if (bonusTimer2 == startSub) {
                found = false;
                break;
            }
        }
        boolean result = found;
        return found;
    }

    private static void drawGradientBackground() {
        int startRgb, endRgb;
        if (currentPage == 5) {
            startRgb = 5405;
            endRgb = 31625;
        } else {
            startRgb = 0;
            endRgb = 250;
        }
        int endColor = endRgb;
        // Only the green and blue bytes of each RGB value are used, held in 8.8 fixed point so
        // small per-line steps add up; for example 0 to 250 blue over 58 lines steps by (250 << 8)
        // / 58 = 1103 per line.
        int red = (startRgb >> 8 & 255) << 8;
        int blue = (startRgb >> 0 & 255) << 8;
        int redStep = (((endColor >> 8 & 255) << 8) - red) / 58;
        int blueStep = (((endColor >> 0 & 255) << 8) - blue) / 58;
        int line = 0;
        // Each pass draws one line from the top and its mirror from the bottom of the 116-pixel
        // area, so both edges start at startRgb and meet at the middle near endRgb.
        while (line <= 58) {
            // The mask 65280 keeps the whole green byte from the fixed-point value; blue is
            // shifted back down from 8.8.
            screenGraphics2.setColor(0 | red & 65280 | blue >> 8 & 255);
            screenGraphics2.drawLine(0, line, 128, line);
            screenGraphics2.drawLine(0, 116 - line, 128, 116 - line);
            red += redStep;
            blue += blueStep;
            line++;
        }
    }

    private static void drawPageContent() {
        int i;
        drawBarCell(14);
        drawGradientBackground();
        if (currentPage <= 2) {
            int index = currentPage - 0;
            screenGraphics2.drawImage(iconImages[index], 64, 43, 3);
            String text = getString(titleKeys[index]);
            resetSession();
            drawTextBlock(text, 64, 96, 2, 1, true);
        } else if (currentPage == 3 || currentPage == 4) {
            boolean isThree = currentPage == 3;
            headerSprite.paintFrame(screenGraphics2, 9, 64, 0, 0, 0, 0);
            int titleKey = isThree ? 14286873 : 14286878;
            setLargeSpacing();
            drawTextBlock(getString(titleKey), 64, 28, 19, 1, false);
            int spriteIndex = isThree ? 0 : 4;
            int spriteX = 42;
            int spriteY = 49;
            // spriteIndex advances even for hidden entries so each sub-link keeps its own module,
            // while positions move only for shown ones.
            for (i = 0; i < 4; i++) {
                if (!isLinkDisabled(currentPage, i)) {
                    footerSprite.paintModule(screenGraphics2, spriteIndex, 24, spriteX, 0);
                    int textKey = (isThree ? 14286874 : 14286879) + i;
                    resetSession();
                    if (i != 3) {
                        drawTextBlock(getString(textKey), 41, spriteY + 1, 2, 0, true);
                    } else {
                        drawTextBlock(getString(textKey), 41, spriteY + 1, 19, 0, true);
                    }
                    spriteX += 18;
                    spriteY += 18;
                }
                spriteIndex++;
            }
        } else {
            boolean isFive = currentPage == 5;
            headerSprite.paintFrame(screenGraphics2, isFive ? 8 : 0, 64, 0, 0, 0, 0);
            String text;
            if (isFive) {
                text = getString(14286869);
            } else {
                text = getString(14286867);
                setLargeSpacing();
                drawTextBlock(getString(14286868), 64, 32, 19, 1, true);
            }
            setLargeSpacing();
            drawTextBlock(text, 64, 46, 19, 1, false);
        }
        headerSprite.paintFrame(screenGraphics2, 7, 8, 108, 0, 0, 0);
        restoreGraphics();
    }

    /**
     * Cache order is pages 0 to 2, four slots for page 3, four for page 4, then pages 5 and 6: 3 +
     * 4 + 4 + 2 = 13 entries.
     */
    private static void buildLinkCache() {
        linkCache = new String[13];
        int outIndex = 0;
        for (int page = 0; page < 7; page++) {
            if (page == 3 || page == 4) {
                for (int sub = 0; sub < 4; sub++) {
                    linkCache[outIndex] = readLink(page, sub);
                    outIndex++;
                }
            } else {
                linkCache[outIndex] = readLink(page, 0);
                outIndex++;
            }
        }
    }

    // pages 3 and 4 take four cache slots each, the other pages one
    private static String getCachedLink(int page, int sub) {
        int index = page;
        if (page > 3) {
            index += 3;
        }
        if (page > 4) {
            index += 3;
        }
        if (page == 3 || page == 4) {
            index += sub;
        }
        return linkCache[index];
    }

    private static String readLink(int page, int sub) {
        String key;
        String value = null;
        if (page <= 2) {
            key = "URL-" + linkIds[page];
        } else if (page == 3) {
            key = "URL-WH";
            // Sub 3 uses the bare key with no suffix, so the suffix tables only need three
            // entries.
            if (sub < 3) {
                key = key + '-' + whKeys[sub];
            }
        } else if (page == 4) {
            key = "URL-BS";
            if (sub < 3) {
                key = key + '-' + bsKeys[sub];
            }
        } else {
            key = "URL-" + extraKeys[page - 5];
        }
        value = ((MIDlet) GloftBB07.instance).getAppProperty(key);
        // An empty property or "no" (any case) counts as no link at all.
        if (value != null && (value.length() == 0 || value.toLowerCase().equals("no"))) {
            value = null;
        }
        return value;
    }

    private static String getLink(int page, int sub) {
        String value;
        if (linkCache == null) {
            value = readLink(page, sub);
        } else {
            value = getCachedLink(page, sub);
        }
        return value;
    }

    /**
     * Pages 0 to 2 and 6 stay shown when their property is absent and are hidden only by "del";
     * pages 3 to 5 are hidden unless a link is set and is not "del".
     */
    private static boolean isLinkDisabled(int page, int sub) {
        String link = getLink(page, sub);
        boolean disabled;
        if (page <= 2 || page == 6) {
            disabled = link != null && link.toLowerCase().equals("del");
        } else {
            disabled = link == null || link.toLowerCase().equals("del");
        }
        return disabled;
    }

    private static void drawBars(int i, int n, int a, int b) {
        menuItems[i] = getString(n);
        itemValues[i] = new String[b - a + 1];
        int valueIndex = 0;
        int keyId = a;
        while (keyId <= b) {
            itemValues[i][valueIndex] = getString(keyId);
            // For this one menu every value gets a suffix string; key 13959178 takes a different
            // suffix from the rest.
            if (n == 13959176) {
                itemValues[i][valueIndex] = keyId == 13959178 ? itemValues[i][valueIndex] + " " + getString(14024711) : itemValues[i][valueIndex] + " " + getString(13959169);
            }
            valueIndex++;
            keyId++;
        }
    }

    /**
     * Moves the menu cursor down on keys in b and up on keys in a, wrapping at both ends, and
     * records the previous row in hoverIndex.
     */
    private static void moveCursor(int a, int b) {
        if ((keyState & b) != 0) {
            hoverIndex = cursorPos[0];
            if (++cursorPos[0] < menuItems.length) {
                return;
            }
            cursorPos[0] = 0;
        } else if ((keyState & a) != 0) {
            hoverIndex = cursorPos[0];
            if (--cursorPos[0] >= 0) {
                return;
            }
            cursorPos[0] = menuItems.length - 1;
        }
    }

    private static void handleOptionInput() {
        byte flag;
        if ((keyState & 0x80020) != 0) {
            hoverIndex = -1;
            if (--optionIndex[cursorPos[0]] < 0) {
                optionIndex[cursorPos[0]] = (byte) (itemValues[cursorPos[0]].length - 1);
            }
        } else if ((keyState & 0x100080) != 0) {
            hoverIndex = -1;
            if (++optionIndex[cursorPos[0]] >= itemValues[cursorPos[0]].length) {
                optionIndex[cursorPos[0]] = 0;
            }
        } else if ((keyState & 1300) != 0 && modeId == 60) {
            hoverIndex = -1;
        }
        // After a change on the first row, the second row is forced to 1 when the first is 0 or 1
        // and to 0 otherwise, except in mode 60.
        if (hoverIndex == -1 && cursorPos[0] == 0 && modeId != 60) {
            flag = (byte) (optionIndex[0] <= 1 ? 1 : 0);
            if (optionIndex[1] != flag) {
                optionIndex[1] = flag;
                needsRedraw = false;
            }
        }
        moveCursor(262152, 2097664);
    }

    private static void initMenu() {
        menuItems = new String[5];
        itemValues = new String[5][];
        optionIndex = new byte[5];
        statusText = getString(13959170);
        drawBars(0, 14286893, 14286894, 14286897);
        optionIndex[0] = (byte) flags2;
        drawBars(1, 14286890, 14286891, 14286892);
        optionIndex[1] = (byte) difficulty;
        drawBars(2, 13959176, 13959177, 13959180);
        setSortMode(2);
        drawBars(3, 13959171, 13959172, 13959173);
        optionIndex[3] = (byte) rightIndex;
        drawBars(4, 13959181, 13959182, 13959185);
        optionIndex[4] = 0;
        needsRedraw = false;
        cursorPos[0] = 0;
        nextState = 9;
    }

    private static void handleMainInput() {
        if (!needsRedraw) {
            drawHeader(65537);
        }
        drawItemList(2, 63, 124, 12, true, null);
        handleOptionInput();
        if ((keyState & 0x410040) != 0) {
            setFlag(9, false);
            flags2 = optionIndex[0];
            int selectedIndex = optionIndex[1];
            difficulty = selectedIndex;
            // The match type is read from the first character of the chosen label, so each label
            // of that row must start with a digit.
            matchType = Integer.parseInt(itemValues[2][optionIndex[2]].substring(0, 1));
            rightIndex = optionIndex[3];
            lastSide = rightIndex == 1 ? 0 : 1;
            // Choices past the fourth map to -1.
            setTheme(optionIndex[4] <= 3 ? (int) optionIndex[4] : -1);
            nextState = 10;
        } else if ((keyState & 32768) != 0) {
            setFlag(10, false);
            unloadResources();
            enterState(2, 1);
        }
    }

    private static void loadLevelData() {
        computeIndex(116);
        computeIndex(147);
        loadAllResources();
        int dataPos = 0;
        gridData = new byte[30][5];
        byte[] levelBytes = (byte[]) resources[147];
        statusText = getString(13959186);
        // State 20 edits a single selection; any other state edits two.
        optionIndex = new byte[nextState == 20 ? 1 : 2];
        menuItems = new String[]{"^" + getString(13959172), "^" + getString(13959173)};
        itemValues = new String[1][30];
        byte rowIndex = 0;
        // Each of the 30 rows takes five bytes from resource 147, so the resource must hold at
        // least 150 bytes.
        while (rowIndex < 30) {
            byte row = rowIndex;
            itemValues[0][row] = getString(7602176 + row);
            for (int col = 0; col < 5; col++) {
                gridData[row][col] = levelBytes[dataPos++];
            }
            rowIndex = (byte) (row + 1);
        }
        // A stored selection of -1 falls back to entry 25.
        optionIndex[0] = defaultSelection[0] == -1 ? (byte) 25 : defaultSelection[0];
        bonusLetters[0] = colorMap[optionIndex[0]];
        if (phase2 <= 1) {
            optionIndex[1] = defaultSelection[1] == -1 ? (byte) 25 : defaultSelection[1];
            bonusLetters[1] = colorMap[optionIndex[1]];
            // The side marked by rightIndex gets its colour value one above the table entry.
            if (rightIndex == 0) {
                bonusLetters[0]++;
            } else {
                bonusLetters[1]++;
            }
        }
        levelData = new int[2][];
        levelData[0] = createSpriteState(83, 14, true);
        levelData[1] = createSpriteState(83, 14, false);
        setAnimOffset(levelData[0], 35, 71);
        setAnimOffset(levelData[1], 94, 71);
        queueAnim(levelData[0], 0, true);
        queueAnim(levelData[1], 1, true);
        lastPlayerId = 0;
        cursorPos[0] = 0;
        needsRedraw = false;
        loadPalette();
        nextState = 11;
        drawHeader(0);
    }

    private static void updateOptionMenu2() {
        if (!needsRedraw) {
            int menuId;
            if (optionIndex.length == 1) {
                menuId = 10;
            } else {
                menuId = 11;
            }
            if (loadedLayout != menuId) {
                drawBarCell(menuId);
                drawHeader(65537);
                for (int i = 0; i < optionIndex.length; i++) {
                    setTextSpacing(-1, 3, 10);
                    if (i > 0) {
                        drawTextLine(getString(14024712), 64, 17, 2, 1, screenGraphics2);
                    }
                }
                restoreGraphics();
            }
            screenGraphics2.drawImage(background, 0, 0, 20);
            int i2 = 124;
            if (optionIndex.length == 1) {
                i2 = 105;
            }
            drawFrame(screenGraphics2, 2, 38, i2, 66, 20, true);
            for (int i = 0; i < optionIndex.length; i++) {
                int leftX = -5;
                if (i > 0) {
                    leftX = 79;
                }
                drawOptionRow(leftX, 45, i, i == 0);
            }
            setTextSpacing(-1, 3, 10);
            drawTextBlock(getString(13959190) + "|" + getString(14352411) + "|" + getString(13959193) + "|" + getString(14352412) + "|" + getString(14024705) + "|", 64, 46, 2, 1, false);
            needsRedraw = true;
        }
        drawArrowText(itemValues[0][optionIndex[cursorPos[0]]], 35 + cursorPos[0] * 59, 27, 4, 13882323, true, true, true, false);
        frameCount--;
        for (int i = 0; i < optionIndex.length; i++) {
            screenGraphics2.setClip(0, 0, 128, 116);
            drawTextLine(itemValues[0][optionIndex[i]], 35 + i * 59, 27, 2, 1, screenGraphics2);
        }
        if (optionIndex.length != 1) {
            drawTextLine(menuItems[1], 95, 16, 2, 1, screenGraphics2);
        }
        drawTextLine(menuItems[0], 28, 16, 2, 1, screenGraphics2);
        drawArrowText(itemValues[0][optionIndex[cursorPos[0]]], 35 + cursorPos[0] * 59, 27, 4, 13882323, false, true, true, false);
        boolean leftPressed = (keyState & 0x300280) != 0;
        boolean rightPressed = (keyState & 0xc0028) != 0;
        if (!leftPressed && !rightPressed) {
            if ((keyState & 0x410040) != 0) {
                setFlag(9, false);
                saveSelection();
                if (nextState == 21) {
                    setRound(0);
                    chosenLevel = defaultSelection[0];
                    if (phase2 == 4) {
                        nextState = 75;
                        frameCount = -2;
                    } else {
                        nextState = 22;
                    }
                } else if (cursorPos[0] == 0) {
                    cursorPos[0] = 1;
                } else {
                    phase2 = 1;
                    nextState = 76;
                }
                needsRedraw = false;
            } else if ((keyState & 32768) != 0) {
                setFlag(10, false);
                if (cursorPos[0] == 0) {
                    saveSelection();
                    nextState = nextState == 21 ? (byte) 18 : (byte) 8;
                    setRound(0);
                } else {
                    cursorPos[0] = 0;
                }
                needsRedraw = false;
            }
        } else {
            byte oldColor;
            if (leftPressed) {
                if (++optionIndex[cursorPos[0]] >= itemValues[0].length) {
                    optionIndex[cursorPos[0]] = 0;
                }
            } else if (--optionIndex[cursorPos[0]] < 0) {
                optionIndex[cursorPos[0]] = (byte) (itemValues[0].length - 1);
            }
            oldColor = bonusLetters[cursorPos[0]];
            bonusLetters[cursorPos[0]] = colorMap[optionIndex[cursorPos[0]]];
            if (rightIndex == cursorPos[0]) {
                bonusLetters[cursorPos[0]]++;
            }
            // The animation restarts only when the colour actually changed and does not match the
            // other side's colour.
            if (oldColor != bonusLetters[cursorPos[0]] && oldColor != bonusLetters[cursorPos[0] == 0 ? 1 : 0]) {
                sprites[14].setAnimation(cursorPos[0], 0, -1, true);
            }
            loadPalette();
            needsRedraw = false;
        }
    }

    /**
     * Changing the first selection drops cachedData so it is rebuilt for the new choice; the
     * second selection is stored only outside state 21.
     */
    private static void saveSelection() {
        if (defaultSelection[0] != optionIndex[0]) {
            cachedData = null;
            defaultSelection[0] = optionIndex[0];
        }
        if (nextState != 21) {
            defaultSelection[1] = optionIndex[1];
        }
    }
}
