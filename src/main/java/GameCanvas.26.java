import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] intTable;
    private static Player player;
    public static int gameMode;
    public static byte[] byteData;
    public static int subMode;
    public static int timer;
    public static int ticks;
    public static int step;
    public static int offsetX;
    public static int offsetY;
    public static int cursor;
    public static int menuIndex;
    public static int menuCount;
    public static int roundStep;
    public static int scrollPos;
    public static int selection;
    public static int[] cursors = new int[2];
    public static Actor primaryActor;
    public static Actor secondaryActor;
    public static int itemIndex;
    public static SpriteSet[] sprites = new SpriteSet[36];
    public static int nextState = -1;
    public static boolean refresh;
    public static int activeId = -1;
    public static int anchorX;
    public static int anchorY;
    public static int frameCount;
    public static short[][] cardStats;
    public static String[] labels;
    public static short[] shortBuffer;
    public static String[] cardDescriptions;
    public static byte[][] orderTable;
    public static byte[][] byteTables;
    public static boolean active = true;
    public static int savedStep;
    public static boolean loaded;
    public static SpriteSet cursorSprite;
    public static SpriteSet frameSprite;
    public static int alignment;
    public static int keyState;
    public static String statusText;
    public static byte[] record;
    public static short[] scrollTop;
    public static short[] itemCounts;
    public static int activeIndex2;
    public static boolean sortFlag;
    public static byte playedCount;
    public static byte playLimit;
    public static byte stage;
    public static byte curTile;
    public static byte randomCard;
    public static short lastScore;
    public static byte hold;
    public static byte meter;
    public static boolean roundReady;
    public static boolean roundStarted;
    public static short[] bestScores;
    public static short[][] tierCounts;
    public static byte[][] rankings;
    public static short[] handCards;
    public static int[] sortKeys;
    public static int blinkCounter;
    public static final int[] barColors;
    public static Graphics screenGraphics2;
    public static Random random;
    public static byte nextScreen;

    private static void drawScoreTable(int x, int y, int width, int height) {
        String names = "";
        String descriptions = "";
        String bests = "";
        String totals = "";
        String[] tiers = new String[3];
        for (int tier = 0; tier < 3; tier++) {
            tiers[tier] = "";
        }
        resetSession();
        int[] bestTotal = new int[2];
        int[] bestTier3 = new int[2];
        int[] bestScore = new int[2];
        bestTotal[0] = 0; bestTotal[1] = 0; bestTier3[0] = 0; bestTier3[1] = 0; bestScore[0] = 0; bestScore[1] = 0;
        int top = y + 10;
        for (int row = 0; row < 6; row++) {
            short card = handCards[row];
            String prefix = "~";
            if (card == curTile) {
                drawCardRow(screenGraphics2, x, top + row * 9 + 1, width + 1);
            }
            if (row >= hold) prefix = ">";
            names += prefix + labels[card] + "|";
            descriptions += prefix + cardDescriptions[card] + "|";
            int total = 0;
            boolean played = false;
            for (int tier = 0; tier < 3; tier++) {
                tiers[tier] += prefix;
                // Tiers beyond the card's reached tier show "-". Any reached tier marks the card
                // as played and adds to its total.
                if (tier > getCardTier(card)) tiers[tier] += "-|";
                else {
                    played = true;
                    tiers[tier] += tierCounts[tier][card];
                    tiers[tier] += "|";
                    total += tierCounts[tier][card];
                }
            }
            if (played) bests += prefix + bestScores[card] + "|";
            else bests += prefix + "-|";
            if (roundReady) {
                if (bestScores[card] > bestScore[1]) { bestScore[0] = row; bestScore[1] = bestScores[card]; }
                if (total > bestTotal[1]) { bestTotal[0] = row; bestTotal[1] = total; }
                // Only the first two rows compete for the tier 3 highlight. The stored value is
                // read through rankings[0][row] while the comparison uses the row's card, so the
                // two can differ if the hand and rankings order disagree.
                if (row < 2 && tierCounts[2][card] > bestTier3[1]) { bestTier3[0] = row; bestTier3[1] = tierCounts[2][rankings[0][row]]; }
            }
            totals += prefix + total + "|";
        }
        String message;
        if (stage == 1) {
            message = getString(13828098) + labels[curTile] + getString(13828099);
        } else if (getCardTier(curTile) >= stage - 1) {
            message = labels[curTile] + getString(13828100);
            if (roundReady) {
                message = buildStatusText() + getString(13828101) + getTrailerName();
            } else {
                if (stage == 2) message += "|" + getString(13828102);
                else if (stage == 3) message += getString(13828103);
            }
        } else message = labels[curTile] + getString(13828104);
        // Alternates between the two table layouts every 10 frames
        int phase = blinkCounter++ % 20 >= 10 ? 1 : 0;
        screenGraphics2.setColor(0xFFFFFF);
        if (roundReady) {
            if (phase == 0) {
                screenGraphics2.setColor(0xFFFF00);
                // Negative width: the highlight extends leftward from the column line at x + 99.
                screenGraphics2.fillRect(x + 98 + 1, top + bestTier3[0] * 9 + 1, -31, 8);
            } else {
                screenGraphics2.setColor(0xFFD773);
                screenGraphics2.fillRect(x + 68 + 1, top + bestTotal[0] * 9 + 1, 18, 8);
                screenGraphics2.fillRect(x + 87 + 1, top + bestScore[0] * 9 + 1, x + width - 87 - 8, 8);
            }
            screenGraphics2.setColor(0xFFFFFF);
            screenGraphics2.drawLine(x, top + 9, x + width, top + 9);
        } else if (stage == 2) screenGraphics2.drawLine(x, top + 36, x + width, top + 36);
        else if (stage == 3) screenGraphics2.drawLine(x, top + 18, x + width, top + 18);
        screenGraphics2.setColor(0xFFFFFF);
        screenGraphics2.drawLine(x, top, x + width, top);
        if (phase == 0) {
            // Six rows of 9 pixels each give a table body 54 pixels tall.
            int bottom = top + 54;
            drawTextLine(message, 64, bottom + 4 - 1, 2, 1, screenGraphics2);
            screenGraphics2.drawLine(x, bottom, x + width, bottom);
            screenGraphics2.drawLine(x + 46, top, x + 46, bottom);
            screenGraphics2.drawLine(x + 68, top, x + 68, bottom);
            screenGraphics2.drawLine(x + 83, top, x + 83, bottom);
            screenGraphics2.drawLine(x + 98, top, x + 98, bottom);
            // Text is inset 5 pixels from the grid lines. The header row is drawn one row (9
            // pixels) above the table top.
            x += 5;
            top -= 9;
            drawTextLine(getString(13828105), x + 21, top, 2, 1, screenGraphics2);
            drawTextLine(getString(13828106), x + 52, top, 2, 1, screenGraphics2);
            drawTextLine(getString(13828107), x + 71 + 1, top, 2, 1, screenGraphics2);
            drawTextLine(getString(13828108), x + 86, top, 2, 1, screenGraphics2);
            drawTextLine(getString(13828109), x + 100 + 1, top, 2, 1, screenGraphics2);
            top += 10;
            drawTextLine(names, x, top, 2, 0, screenGraphics2);
            drawTextBlock(descriptions, x + 52, top, 2, 1, false);
            drawTextBlock(tiers[0], x + 71, top, 2, 1, false);
            drawTextBlock(tiers[1], x + 86, top, 2, 1, false);
            drawTextBlock(tiers[2], x + 100, top, 2, 1, false);
            return;
        }
        int bottom = top + 54;
        drawTextLine(message, 64, bottom + 4 - 1, 2, 1, screenGraphics2);
        screenGraphics2.drawLine(x, bottom, x + width, bottom);
        screenGraphics2.drawLine(x + 46, top, x + 46, bottom);
        screenGraphics2.drawLine(x + 68, top, x + 68, bottom);
        screenGraphics2.drawLine(x + 87, top, x + 87, bottom);
        x += 5;
        top -= 9;
        drawTextLine(getString(13828105), x + 21, top, 2, 1, screenGraphics2);
        drawTextLine(getString(13828106), x + 52, top, 2, 1, screenGraphics2);
        drawTextLine(getString(13828110), x + 74, top, 2, 1, screenGraphics2);
        drawTextLine(getString(13828111), x + 96, top, 2, 1, screenGraphics2);
        top += 10;
        drawTextLine(names, x, top, 2, 0, screenGraphics2);
        drawTextBlock(descriptions, x + 52, top, 2, 1, false);
        drawTextBlock(totals, x + 74, top, 2, 1, false);
        drawTextBlock(bests, x + 96, top, 2, 1, false);
    }

    private static void initGame() {
        initScreen();
        computeIndex(211);
        loadAllResources();
        itemCounts[0] = 30;
        statusText = getString(13828112);
        nextScreen = 85;
    }

    private static void handleInput() {
        if ((keyState & 0xc0028) != 0) {
            handleSoftKey();
        } else if ((keyState & 0x300280) != 0) {
            playSound(4);
        } else if ((keyState & 0x410040) != 0) {
            setFlag(9, false);
            // List position 0 holds card 18; the others follow in order, skipping it
            byte b0;
            if (cursors[0] == 0) b0 = 18;
            else {
                int i = cursors[0] - 1;
                // Skips card 18 because list position 0 already shows it. Position 18 therefore
                // maps to card 19, and the largest position maps to the largest card id.
                if (i >= 18) i++;
                b0 = (byte) i;
            }
            curTile = b0;
            // Math.abs of the remainder keeps the result in 0..29. The remainder of nextInt() % 30
            // is always within -29..29, so abs cannot overflow.
            randomCard = (byte) Math.abs(random.nextInt() % 30);
            dealCards();
            roundStep = 0;
            setRound(0);
            nextScreen = 80;
            refresh = false;
        } else if ((keyState & 0x8000) != 0) {
            setFlag(10, false);
            releaseSlot(211);
            unloadResources();
            setHighlight(true);
            setPhase(2, 1);
            refresh = false;
            return;
        }
        if (!refresh) {
            drawHeader(65537);
            drawTitledFrame(screenGraphics2, 10, 16, 108, 84, 0, "", 0, true);
            // The highlight bar's y position follows record[0] in 9-pixel rows.
            drawVerticalBar(screenGraphics2, 15, 15 + 9 * record[0] + 21 + 8, 98, 9);
            drawTextLine("^" + getString(13828105), 35, 24, 2, 1, screenGraphics2);
            drawTextLine("^" + getString(13828106), 66, 24, 2, 1, screenGraphics2);
            drawTextLine("^" + getString(13828113), 100, 24, 2, 1, screenGraphics2);
            if (cursors[activeIndex2] > 0) {
                sprites[7].draw(screenGraphics2, 10, 60, 37, 8);
            }
            if (cursors[activeIndex2] < itemCounts[activeIndex2] - 1) {
                sprites[7].draw(screenGraphics2, 10, 60, 82, 4);
            }
            String s0 = "";
            String s1 = "";
            // Shows four list rows from scrollTop[0], using the same position-to-card mapping as
            // the selection above.
            for (int i = scrollTop[0]; i < scrollTop[0] + 4; i++) {
                int i0;
                if (i == 0) i0 = 18;
                else {
                    i0 = i - 1;
                    if (i0 >= 18) ++i0;
                }
                s0 += labels[i0];
                s1 += cardDescriptions[i0];
                s0 += "|";
                s1 += "|";
                drawUnitBars(98, (45 + 9 * (i - scrollTop[0])) - 1, i0);
            }
            setTextSpacing(-1, 3, 9);
            drawTextBlock(s0, 15, 45, 2, 0, false);
            drawTextBlock(s1, 66, 45, 2, 1, false);
            refresh = true;
        }
    }

    private static void drawMenu(int x, int y, int w, boolean swapColors) {
        int rows = 5;
        if (stage == 3) rows = 2;
        else if (stage == 2) rows = 3;
        // Mirrors the panel horizontally on the 128-pixel-wide screen when the primary actor is on
        // side 1.
        if (primaryActor.side == 1) x = 128 - x - w;
        int panelHeight = rows * 10 + 30;
        if (swapColors) {
            drawPanelFrame(x, y, w + 5, panelHeight + 12);
            return;
        }
        resetSession();
        drawTitledFrame(screenGraphics2, x, y, w, panelHeight, 0, getString(13828114), 1, true);
        String s0 = "";
        String s1 = "";
        String s2 = "";
        boolean sel = false;
        for (int i0 = 0; i0 < handCards.length; i0++) {
            // Shows the first `rows` cards and always includes curTile. When curTile lies beyond
            // the visible rows, the last visible row is dropped to make room for it.
            if (i0 < rows || handCards[i0] == curTile) {
                if (handCards[i0] == curTile) {
                    sel = true;
                    s0 += "^";
                    s1 += "^";
                    s2 += "^";
                } else if (i0 == rows - 1 && !sel) continue;
                else {
                    s0 += "~";
                    s1 += "~";
                    s2 += "~";
                }
                s0 += (i0 + 1) + ".|";
                s1 += labels[handCards[i0]] + "|";
                s2 += tierCounts[stage - 1][handCards[i0]] + "|";
            }
        }
        screenGraphics2.setClip(0, 0, 128, 116);
        y += 22;
        drawTextBlock(s0, x + 5, y, 2, 0, false);
        drawTextBlock(s1, x + 18, y, 2, 0, false);
        drawTextBlock(s2, x + w - 8 + 0, y, 2, 1, false);
    }

    private static void drawUnitBars(int x, int y, int card) {
        // The number of bars is the distance of stat 12 from 15. Each bar uses barColors[i2], so
        // the count must not exceed that array's length.
        int count = Math.abs(15 - cardStats[card][12]);
        x -= 11;
        screenGraphics2.setClip(0, 0, 128, 116);
        for (int i2 = 0; i2 < count; i2++) {
            screenGraphics2.setColor(0x000000);
            screenGraphics2.drawRect(x, y, 3, 8);
            screenGraphics2.setColor(barColors[i2]);
            screenGraphics2.fillRect(x + 1, y + 1, 2, 7);
            x += 5;
        }
    }

    public static void startGame2() {
        initSortOrder(0);
        playedCount++;
        if (isRoundReady()) {
            clearSaveFlags(15, 15);
        } else {
            newGame2();
        }
        roundStarted = true;
    }

    private static void startRound(boolean bypass) {
        statusText = null;
        drawHeader(0);
        refresh = true;
        // Step 0 resets all round state and allocates the tables. Steps 1 to 5 load level data one
        // per call; later steps either resume saved state or go to phase 84. roundStep advances
        // once per call.
        if (roundStep == 0) {
            playedCount = 0;
            stage = 1;
            curTile = 0;
            playLimit = 10;
            lastScore = 0;
            hold = 6;
            meter = 0;
            roundReady = false;
            setHighlight(true);
            // Sized for card ids 0..29, matching the 30-card deck dealt in dealCards.
            tierCounts = new short[3][30];
            bestScores = new short[30];
            rankings = new byte[3][];
            rankings[0] = new byte[6];
            rankings[1] = new byte[4];
            rankings[2] = new byte[2];
            setTheme(0);
        } else if (roundStep < 6) {
            loadLevelData();
        } else {
            if (bypass) {
                loadState();
                savedStep = roundStep;
                setRound(0);
                setPhase(3, 80);
            } else {
                savedStep = 0;
                setPhase(3, 84);
            }
        }
        drawProgressBar(58, 6 + (bypass ? 10 : 0), 0xD60000, false);
        roundStep++;
    }

    private static void releaseArrays() {
        tierCounts = null;
        rankings = null;
        bestScores = null;
    }

    private static void dealCards() {
        handCards = newShortArray(30);
        shuffle(handCards, 30);
        short[] t = new short[30];
        System.arraycopy(handCards, 0, t, 0, 30);
        handCards = new short[6];
        System.arraycopy(t, 0, handCards, 0, 6);
        int curTileInCards = 0;
        for (int i = 0; i < 6; i++) {
            if (handCards[i] == curTile) {
                curTileInCards = 1;
                break;
            }
        }
        // Forces curTile into the hand by overwriting a random slot when the deal missed it.
        // Sorting comes after this, so its final position depends on its stat.
        if (curTileInCards == 0) handCards[Math.abs(random.nextInt() % 6)] = (short) curTile;
        sortKeys = new int[6];
        for (int i = 0; i < 6; i++) {
            sortKeys[i] = cardStats[handCards[i]][12];
        }
        sortFlag = true;
        sortByKeys(sortKeys, handCards);
        for (int i = 0; i < 6; i++) {
            orderTable[0][i] = (byte) handCards[i];
            // Offset of this card's stat 12 from the first card after sorting by stat 12. If the
            // sort is ascending, this offset is never negative, so higher-stat cards get larger
            // tier counts.
            int i0 = cardStats[handCards[i]][12] - cardStats[handCards[0]][12];
            if (handCards[i] != curTile) {
                // Tier 0 count is the offset plus -2 to 7. Tier 1 builds on the tier 0 value
                // computed here, before the clamp below can change it.
                tierCounts[0][handCards[i]] = (short) (i0 - 2 + Math.abs(random.nextInt() % 10));
                tierCounts[1][handCards[i]] = (short) (i0 + 1 + Math.abs(random.nextInt() % 10) + tierCounts[0][handCards[i]]);
                tierCounts[2][handCards[i]] = (short) (i0 + 3 + Math.abs(random.nextInt() % 10));
                // A zero or negative tier 0 count is replaced by 0, 1 or 2. A resulting 0 marks
                // the card as unplayed, so its best score is cleared instead of given a random
                // bonus.
                if (tierCounts[0][handCards[i]] <= 0) tierCounts[0][handCards[i]] = (short) Math.abs(random.nextInt() % 3);
                if (tierCounts[0][handCards[i]] == 0) bestScores[orderTable[0][i]] = 0;
                else {
                    // Played cards get a tier 2 count of at least 6, picked from 6 to 8 when the
                    // roll falls short.
                    if (tierCounts[2][handCards[i]] < 6) tierCounts[2][handCards[i]] = (short) (6 + Math.abs(random.nextInt() % 3));
                    bestScores[orderTable[0][i]] = randomBonus();
                }
            }
        }
        // rankings[0] is the full six-card order. Later stages rebuild it from this copy.
        System.arraycopy(orderTable[0], 0, rankings[0], 0, 6);
        sortKeys = null;
        computeMeter();
        newGame2();
    }

    public static void computeMeter() {
        // Three times the smaller of stats 11 and 12. A minimum above 42 overflows the byte cast.
        meter = (byte) (Math.min(cardStats[curTile][12], cardStats[curTile][11]) * 3);
    }

    public static void increasePower() {
        meter += 5;
        // Caps the meter at 80. Adding 5 starting from at most 80 stays well within byte range.
        if (meter > 80) meter = 80;
    }

    private static boolean isRoundReady() {
        roundReady = false;
        // The stage ends once playedCount reaches playLimit. The check uses ==, so an overshoot
        // never ends it.
        if (playedCount == playLimit) {
            if (stage == 3) roundReady = true;
            else {
                prepareHand(stage);
                // Stage 1 keeps the top 4 and stage 2 the top 2. If curTile is among them the
                // round is not over; roundReady stays true only when curTile is eliminated or
                // stage 3 ends.
                int i = (stage == 1) ? 4 : 2;
                roundReady = true;
                for (int i0 = 0; i0 < i; i0++) {
                    if (handCards[i0] == curTile) roundReady = false;
                }
            }
        }
        return roundReady;
    }

    private static void recordScore() {
        // Counts this play against the current stage's tier. stage must be 1 to 3, because
        // tierCounts has three rows.
        tierCounts[stage - 1][curTile]++;
        // Scales the measured value by 128/204. For example, a measure of 408 gives 408 << 7 =
        // 52224, and 52224 / 204 = 256.
        lastScore = (short) ((secondaryActor.measure(53760, 38400) << 7) / 204);
        if (lastScore > bestScores[curTile]) bestScores[curTile] = lastScore;
    }

    private static int getPlayCount() {
        return tierCounts[stage - 1][curTile];
    }

    private static short randomBonus() {
        // Bonus scores fall in 375..503.
        return (short) (375 + Math.abs(random.nextInt() % 129));
    }

    private static void addCard(int mode) {
        int i0 = mode - 1;
        byte tier = stage;
        prepareHand(stage);
        int i = 0;
        while (i < mode) {
            // Walks the top `mode` cards of the freshly sorted hand in reverse, so the last sorted
            // card lands at index 0. orderTable[0] and rankings[tier] are filled from the back.
            orderTable[0][i0] = (byte) handCards[i];
            // rankings has three rows. Indexing it with stage (not stage - 1) means this is only
            // valid for stage 1 or 2.
            rankings[tier][i0] = (byte) handCards[i];
            if (rankings[tier][i0] != curTile && tierCounts[tier][handCards[i]] != 0) {
                short v = randomBonus();
                if (v > bestScores[handCards[i]]) {
                    bestScores[handCards[i]] = v;
                }
            }
            i++;
            i0--;
        }
        byte[] t = new byte[6];
        // Builds the new rankings[0]: the `mode` advancing cards come first, then every other card
        // in its previous order. Later lookups rely on the advancing cards sitting in front.
        System.arraycopy(rankings[tier], 0, t, 0, mode);
        i0 = mode;
        for (int qq = 0; qq < 6; qq++) {
            int i1 = 0;
            for (int j = 0; j < mode; j++) {
                if (rankings[0][qq] == rankings[tier][j]) {
                    i1 = 1;
                    break;
                }
            }
            if (i1 == 0) t[i0++] = rankings[0][qq];
        }
        System.arraycopy(t, 0, rankings[0], 0, 6);
        // hold marks where advancing cards end. In the score table, rows at or past it get the ">"
        // prefix.
        hold = (byte) mode;
    }

    private static void prepareHand(int mode) {
        // Turns the 1-based stage into the number of lower tiers whose counts are added into each
        // sort key.
        mode--;
        handCards = newShortArray(6);
        for (int i = 0; i < 6; i++) {
            handCards[i] = (short) rankings[0][i];
        }
        sortKeys = new int[6];
        for (int i = 0; i < 6; i++) {
            int i0 = getCardTier(handCards[i]);
            // Sort key: tier, then count at that tier, then lower-tier counts, then best score
            sortKeys[i] = (i0 << 29) + (tierCounts[i0][handCards[i]] << 20) + bestScores[handCards[i]];
            for (int i1 = 0; i1 < mode; i1++) {
                sortKeys[i] += tierCounts[i1][handCards[i]] << 10;
            }
        }
        sortFlag = false;
        sortByKeys(sortKeys, handCards);
    }
}
