import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] resources;
    private static Player player;
    public static int displayWidth;
    public static int displayHeight;
    public static int frameTick;
    public static Graphics graphics;
    public static byte[] dataBuffer = new byte[2491];
    public static int cameraX;
    public static int cameraY;
    public static int subState;
    public static int animFrame3;
    public static int lastState;
    public static int gameState;
    public static int[] sideValues = new int[2];
    public static int[] actorTable = new int[390];
    public static Actor batter;
    public static Actor pitcher;
    public static Actor sideActor;
    public static Actor[] others;
    public static int cursorRow;
    public static int cursorCol;
    public static Sprite[] sprites = new Sprite[36];
    public static byte gameMode;
    public static int difficulty2;
    public static boolean korea;
    public static boolean ballInPlay;
    public static boolean strikeoutShown;
    public static Actor alpha;
    public static boolean highlight;
    public static short[][] unitStats;
    public static short[][] cardTable;
    public static String[] playerNames;
    public static short[] battingAverages;
    public static String[] teamNames;
    public static byte[][] myCellCodes;
    public static byte[][] reserves;
    public static byte[][] enemies;
    public static byte[] column;
    public static int side;
    public static int side2;
    public static int homeSide;
    public static int awaySide;
    public static boolean newBatter = true;
    public static Sprite ballSprite;
    public static Sprite shadowSprite;
    public static byte[] currentRecord;
    public static int announcement;
    public static int countdown;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 0;
    public static int clipHeight = 0;
    public static int batterLayer;
    public static Sprite cursorSprite;
    public static int[] batFrame;
    public static Random random;
    public static int pitchSpeed;
    public static int points;
    public static short[] sortOrder;
    public static short[][] batterStats;
    public static short[][] pitcherStats;
    public static short[][] deck;
    public static short[] sortKeys;
    public static String message;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static boolean messageBlink;
    public static int strikeCount;
    public static int ballCount;
    public static int outCount;
    public static int finishTurn;
    public static int applyItem;
    public static short[] scores;
    public static byte[] inningScores;
    public static byte[] baseOccupants;
    public static byte[] baseRunners;
    public static Actor cannon;
    public static int levelCount;
    public static byte[][][] frames;
    private static final byte[] columnGroups;
    public static int pitchX;
    public static int pitchY;
    public static int pitchType;
    public static int pitchPower;
    public static int swingTimer;
    public static int bxTimer;
    public static int pitcherHand;
    public static byte[] flags;
    public static int hitDirection;
    public static int hitPower;
    public static int hitHeight;
    public static Actor[] actors;
    public static byte currentScreen;
    public static int fielderIndex;

    private static void drawCardSlot(int num, int remX, int firstX) {
        others = new Actor[num];
        for (int i = 0; i < num; i++) {
            others[i] = new Actor(17, remX, firstX, 0, 0, false, false);
        }
        cursorRow = 0;

        cursorCol = 1;

        // A single slot has no next slot, so the cursor stays on 0.
        if (num == 1) cursorCol = 0;

        alpha = others[cursorRow];

        placeActor(0, 0, others[cursorRow], false);
    }

    private static void queueSprite(int mw, int left2) {
        cursorRow = cursorCol;
        others[cursorRow].posX = mw;
        others[cursorRow].posY = left2;
        placeActor(0, 0, others[cursorRow], true);

        cursorCol = cursorRow + 1;
        // The next free slot wraps around, so the oldest sprite gets reused.
        if (cursorCol >= others.length) cursorCol = 0;
    }

    private static void releaseSprites() {
        if (others == null) return;
        for (int i = 0; i < others.length; i++) others[i].release();
        others = null;
    }

    private static boolean updateTurn2() {
        boolean ret = false;

        if (korea) {

            int row = 9 + column[1];

            // A swap is considered when no pitcher is set, column 21 exceeds 5, or remaining
            // stamina (column 25) scaled by 128 over the maximum (column 6 times 5) is below 38,
            // roughly 30 percent.
            if ((column[1] == -1 || cardTable[row][21] > 5 || (cardTable[row][25] << 7) / (cardTable[row][6] * 5) < 38)
                    && enemies != null && enemies[1] != null) {

                byte mejor = -1;
                byte el = -1;
                for (byte i = 0; i < enemies[1].length; i++) {
                    // Reads enemies[side] while the bound and the removal use enemies[1], so both
                    // rows must be at least as long as enemies[1].
                    if (enemies[side][i] > el) {
                        mejor = i;
                        el = enemies[side][i];
                    }
                }

                if (column[1] != -1) selectSides(side, side2);

                myCellCodes[1][pitcherSlot(1)] = (byte) el;

                // Entry values are offset by 11 from the row used in column and cardTable.
                byte aux2 = (byte) (el - 11);
                byte k = column[1];
                column[1] = aux2;

                // The incoming row's column 26 is set one higher than the outgoing row's.
                cardTable[9 + aux2][26] = (short) (cardTable[9 + k][26] + 1);

                unitStats[20 + el][18]++;

                flags[1] = 0;
                clearRow();
                fillCellValues(side, cardTable[bxTimer][16], 0);
                enemies[1] = removeByteAt(enemies, 1, mejor);

                actors[1].setAction(1);

                startStage(5);

                ret = true;
            }

        } else if (unitStats[myCellCodes[1][currentRecord[1]]][10] == 1 && column[1] != -1) {

            // Evaluates to twice column 6, which is 40 percent of the maximum stamina of column 6
            // times 5.
            int pow = (cardTable[column[1]][6] * 5 << 1) / 5;

            // Shift binds looser than subtraction, so this compares against (applyItem - 1) * 2.
            if ((finishTurn >= applyItem - 1 << 1
                    || finishTurn >= 14 && (Math.abs(scores[0] - scores[1]) <= 4 || cardTable[column[1]][25] < pow))
                    && reserves != null && reserves[1] != null && enemies[1] != null) {
                int reas = 0;
                int item = 0;
                for (int i = 0; i < reserves[1].length; i++) {
                    int res;

                    // Picks the reserve with the highest mean of columns 11 and 12; a reserve
                    // scoring 0 is never chosen, so item stays 0.
                    if ((res = unitStats[reserves[1][i]][12] + unitStats[reserves[1][i]][11] >> 1) > reas) {
                        reas = res;
                        item = i;
                    }
                }

                myCellCodes[1][currentRecord[1]] = reserves[1][item];
                unitStats[myCellCodes[1][currentRecord[1]]][10] = 1;
                unitStats[myCellCodes[1][currentRecord[1]]][18]++;

                updateActive();

                reserves[1] = removeByteAt(reserves, 1, item);

                selectSides(side, side2);
                column[1] = -1;

                startStage(4);
                ret = true;
            }
        }

        if (ret) {
            animFrame3 = 0;
            // Both swap branches restart the animation and set the same countdown.
            countdown = 3000;
        }

        return ret;
    }

    private static Sprite loadLayer(int i, int w, boolean j) {
        Sprite sp = new Sprite();
        computeIndex(i);
        loadAllResources();
        sp.load((byte[]) resources[i], 0);
        sp.visible = j;
        releaseSlot(i);

        // These resource ids share a six-frame strip 65 pixels wide and take actorTable as their
        // color table.
        if (i == 5 || i == 7 || i == 82 || i == 28 || i == 26 || i == 83 || i == 21 || i == 40 || i == 15) {
            sp.frameTotal = 6;
            sp.frameWidth = 65;

            sp.colorTable = actorTable;
        }

        sp.layer = w;
        if (i == 5 || i == 82 || i == 21 || i == 40 || i == 15 || i == 9 || i == 20 || i == 21 || i == 1 || i == 13 || i == 37 || i == 14) {
            sp.altPalette = 0;
            sp.prepare();
        }

        // Called both before and after the slot is released.
        loadAllResources();

        return sp;
    }

    private static void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    private static void drawHand(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void updatePlayerStats() {
        short[] r = unitStats[cannon.actorId];
        r[25] = (short) (r[25] + Actor.shotsLeft);
        r[24]++;
        for (int i = 10; i < 14; i++)
            if (actors[i] != null) applyDamage(actors[i], true);
    }

    private static void loadSpriteData() {
        byte[] record = readSaveRecord(difficulty2 == 4 ? 12 : 7);
        allocateBoardArrays();
        packWorld(record, false);
        System.gc();
    }

    private static void loadTileMap() {
        if (hasSaveFlag(4)) {
            byte[] v = readSaveRecord(4);
            int ei = 0;

            frames = new byte[levelCount][15][5];
            for (int i = 0; i < levelCount; i++)
                for (int j = 0; j < 15; j++)
                    for (int k = 0; k < 5; k++) {
                        frames[i][j][k] = v[ei++];
                    }

            System.gc();
        }
    }

    private static void loadEnemyTable() {
        if (hasSaveFlag(5)) {

            byte[] a = readSaveRecord(5);
            deck = new short[30][4];
            int n = 0;
            for (int j = 0; j < 30; j++) {
                for (int k = 0; k < 2; k++) deck[j][k] = (short) a[n++];

                int all;

                // Column 2 is the per-mille share of column 0 in columns 0 plus 1, both read as
                // unsigned bytes; for example 30 and 10 give 750. A zero total yields 0 instead of
                // dividing by zero.
                deck[j][2] = (short) ((all = (deck[j][0] & 0xff) + (deck[j][1] & 0xff)) == 0 ? 0 : ((deck[j][0] & 0xff) * 1000) / all);
            }

            System.gc();

            // Holds the indices of one group; six slots means each group value in columnGroups may
            // occur at most six times.
            byte[] f = new byte[6];

            for (int x = 0; x < 6; x++) {
                short bv = 0;
                short bs = 0;
                short bd = 0;
                int dc = 0;
                boolean sv = false;
                for (byte i = 0; i < 30; i++) {
                    if (columnGroups[i] == x) {
                        f[dc++] = i;
                        if (deck[i][0] > 0) sv = true;
                        // Best entry in the group: highest share, with ties broken by the larger
                        // column 0 value.
                        if (deck[i][2] > bd || deck[i][2] == bd && deck[i][0] > bv) {
                            bv = deck[i][0];
                            bs = deck[i][1];

                            bd = deck[i][2];
                        }
                    }
                }

                // When no entry in the group has a positive column 0, the reference switches to
                // the entry with the smallest column 1.
                if (!sv) {
                    short min = 9999;
                    for (int i = 0; i < dc; i++) {
                        if (deck[f[i]][1] < min) {
                            min = deck[f[i]][1];
                            bv = deck[f[i]][0];
                            bs = deck[f[i]][1];
                        }
                    }
                }

                // Column 3 is the distance from the group's reference entry, scaled by 64 (shift
                // of 6); the reference entry itself always gets 0.
                for (int i = 0; i < dc; i++) deck[f[i]][3] = (short) ((bv - deck[f[i]][0]) + (deck[f[i]][1] - bs) << 6);
            }
        }
    }

    private static void initStatTables(boolean cells) {
        System.gc();
        battingAverages = new short[600];
        batterStats = new short[600][11];
        pitcherStats = new short[270][10];
        if (cells) {
            if (difficulty2 == 4) {
                loadStatRecords(13, 0, 8, 0, 0, -1);
            } else {
                loadStatRecords(10, 0, 8, 0, 0, -1);
            }
        } else {
            loadStatRecords(9, 0, 30, 0, 0, -1);
        }
    }

    private static int loadStatRecords(int record, int from, int to, int dest, int page, int team) {
        if (hasSaveFlag(record)) {
            byte[] data;
            if ((data = readSaveRecord(record)) == null) return -1;

            for (int block = from; block < to; block++) {
                int pos = page * 620;
                for (int j = 0; j < 20; j++) {
                    int row = dest + j;
                    // values are stored as little-endian 16-bit pairs
                    for (int k = 0; k < 11; k++) {
                        // Each stat is read as a little-endian 16-bit pair; every block starts at
                        // page * 620 bytes, which is 20 rows of 11 pairs (440) plus 9 rows of 10
                        // pairs (180).
                        batterStats[row][k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                    }
                    // Per-mille value: the sum of columns 3 to 6 times 1000 over column 1, kept at
                    // 0 when column 1 is zero so the division never runs.
                    battingAverages[dest + j] = batterStats[row][1] == 0 ? 0
                            : (short) ((batterStats[row][3] + batterStats[row][4] + batterStats[row][5] + batterStats[row][6]) * 1000 / batterStats[row][1]);
                    // the last nine rows of each block of twenty also carry a second table
                    if (j >= 11) {
                        // Maps row 11..19 of each block of twenty onto nine consecutive pitcher
                        // rows; for example row 35 (block 1, j = 15) gives 1 * 9 + 15 - 11 = 13.
                        int p = row / 20 * 9 + row % 20 - 11;
                        for (int k = 0; k < 10; k++) {
                            pitcherStats[p][k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            if (team >= 0 && k == 8) cardTable[team * 9 + j - 11][25] = pitcherStats[p][k];
                            pos += 2;
                        }
                    }
                }
                page++;
                dest += 20;
            }

            System.gc();
        }
        // Returns the next free destination row, so consecutive calls can append blocks; when the
        // record flag is absent, dest comes back unchanged, and -1 means the record could not be
        // read.
        return dest;
    }

    private static short[] identityOrder(int n) {
        short[] order = new short[n];
        for (short i = 0; i < n; i++) order[i] = i;
        return order;
    }

    private static void rankTeams(int col) {
        loadEnemyTable();
        sortOrder = identityOrder(30);
        fillTeamKeys(col);
        sortByKeys(sortKeys);
    }

    private static void fillTeamKeys(int col) {
        sortKeys = new short[30];
        for (int i = 0; i < 30; i++) sortKeys[i] = deck[sortOrder[i]][col];
    }

    private static void fillPitcherKeys(int stat, int count, boolean fromBatterTable) {
        sortKeys = new short[count];
        if (fromBatterTable) {
            for (int i = 0; i < count; i++) {
                // Maps a pitcher index back into the batter table: index 13 gives base 20 and
                // offset 15, so row 35, the inverse of the mapping used when loading.
                int base = sortOrder[i] / 9 * 20;
                int offset = 11 + sortOrder[i] % 9;
                sortKeys[i] = batterStats[base + offset][0];
            }
        } else {
            // Stat ids for this table start at 17, so subtracting turns them into column numbers;
            // fillBatterKeys does the same from 18.
            stat -= 17;
            for (int i = 0; i < count; i++) sortKeys[i] = pitcherStats[sortOrder[i]][stat];
        }
    }

    private static void fillBatterKeys(int stat, int count, boolean average) {
        sortKeys = new short[count];
        if (average) {
            for (int i = 0; i < count; i++) sortKeys[i] = battingAverages[sortOrder[i]];
        } else {
            stat -= 18;
            for (int i = 0; i < count; i++) sortKeys[i] = batterStats[sortOrder[i]][stat];
        }
    }

    private static void countGamesPlayed() {
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 9; j++) unitStats[i * 20 + myCellCodes[i][j]][18]++;
    }

    private static void restoreStamina() {
        for (int i = 0; i < cardTable.length; i++) {
            cardTable[i][25] += 25;
            // Stamina gains 25 per rest but is capped at column 6 times 5.
            if (cardTable[i][25] > cardTable[i][6] * 5) cardTable[i][25] = (short) (cardTable[i][6] * 5);
        }
    }

    // formats a per-mille value as ".xxx"
    private static String formatAverage(int i) {
        // A perfect average would otherwise print as ".1000".
        if (battingAverages[i] == 1000) return "1.00";
        String s = "" + battingAverages[i];
        if (s.length() == 2) return ".0" + s;
        if (s.length() == 1) return ".00" + s;
        return "." + s;
    }

    private static String formatDecimal(int value, boolean hundredths) {
        int div = hundredths ? 100 : 10;
        String whole = "" + (value / div) + ".";
        String part = "" + (value % div);
        if (div == 10) {
            // In tenths mode the single digit gets a trailing zero so both modes show two
            // decimals; for example 57 gives "5.70".
            part = part + "0";
        } else if (part.length() == 1) {
            part = "0" + part;
        }
        // On screens 27 and 28 a two-digit whole part drops the second decimal so the text keeps
        // its width.
        if ((currentScreen == 27 || currentScreen == 28) && whole.length() == 3) part = part.substring(0, 1);
        return whole + part;
    }

    private static void showMessage(String text, int x, int y, int duration, boolean blink) {
        message = text;
        messageX = x;
        messageY = y;
        messageTimer = duration;
        messageBlink = blink;
    }

    private static void drawMessage() {
        prepareOverlay();
        if (messageTimer != 0) {
            // In blink mode the text shows for five ticks out of every ten.
            if (!messageBlink || messageBlink && messageTimer % 10 < 5) drawText(message, messageX, messageY, 1);
            messageTimer--;
        }
    }

    private static void registerBall(Actor runner) {
        // The fourth ball walks the batter; earlier balls only announce the count.
        if (++ballCount > 3) {
            unitStats[batter.actorId][26]++;
            cardTable[bxTimer][22]++;
            forceAdvance();
            if (runner == null || runner.getStatus() > 0) setState(36);
        } else {
            showCall(2);
            announcement = ballCount;
        }
        ballInPlay = false;
        animFrame3 = 0;
    }

    private static void registerStrike() {
        animFrame3 = 0;
        if (++strikeCount > 2) {
            strikeCount = 0;
            ballCount = 0;
            showCall(0);
            ballInPlay = false;
            strikeoutShown = true;
            registerOut(true);
            // Announcements 5 and 6 stand for one and two outs; a third out triggers a new
            // half-inning.
            if (outCount < 3) announcement = 5 + outCount;
        } else {
            ballInPlay = false;
            announcement = 3 + strikeCount;
            showCall(1);
        }
    }

    public static void registerOut(boolean strikeout) {
        outCount++;
        if (strikeout) {
            unitStats[batter.actorId][19]++;
            unitStats[batter.actorId][27]++;
            cardTable[bxTimer][23]++;
        } else {
            recordOut(1);
        }
        // Three outs clear the bases and count before refreshInning runs.
        if (outCount == 3) {
            baseRunners[0] = 0;
            baseRunners[1] = 0;
            baseRunners[2] = 0;
            strikeCount = 0;
            ballCount = 0;
            strikeoutShown = false;
            refreshInning(true);
        }
        animFrame3 = 0;
    }

    /**
     * Every runner still on the field is forced to move on before the next batter comes up.
     */
    public static void forceAdvance() {
        cannon = new Actor(10, 53760, 38400, 0, 0, true, true);
        for (int i = 10; i < 14; i++) {
            Actor runner;
            if ((runner = actors[i]) != null && runner.getStatus() > 0) {
                runner.moveMode = 1;
                runner.stateFlags = 4097;
            }
        }
        nextBatter();
    }

    private static void clearRow() {
        bxTimer = side * 9 + column[side];
        if (flags[side] == 0 && column[side] != -1) resetPitchCount();
        if (pitcherHand == 0) {
            pitcher.frame[8] &= ~1;
            pitcher.posX = 8960;
        } else {
            pitcher.frame[8] |= 1;
            pitcher.posX = 7424;
        }
        positionFrame(pitcher.frame, (pitcher.posX >> 7) - cameraX, (pitcher.posY >> 7) - cameraY);
    }

    public static void nextBatter() {
        ballCount = 0;
        strikeCount = 0;
        newBatter = true;
        // The batting order wraps after nine entries.
        if (++currentRecord[side2] > 8) currentRecord[side2] = 0;
        Actor.playCounter = 0;
    }

    private static void updateActive() {
        batter.reset();
        if (batter.handedness == 1) {
            batter.frame[8] |= 1;
            batter.posX = 12544;
        } else {
            batter.frame[8] &= ~1;
            batter.posX = 4224;
        }
        positionFrame(batter.frame, batter.posX >> 7, 78);
        batFrame[8] = batter.frame[8];
        positionFrame(batFrame, batter.posX >> 7, 78);
        batter.update();
        if (batter.layerOffset > 0) batter.layerOffset = 0;
        sprites[1].layer = side2 + batter.layerOffset;
        batterLayer = side2 + batter.layerOffset;
    }

    public static void applyDamage(Actor runner, boolean forced) {
        // A forced or state-11 run skips the check below and always scores.
        if (!forced && gameState != 11) {
            if (!Actor.scoringAllowed) return;
            for (int i = 2; i >= 0; i--) {
                if (baseRunners[i] == runner.runnerId) return;
            }
            int active = 0;
            for (int i = 10; i < 14; i++) {
                Actor other;
                if ((other = actors[i]) != null && other != runner && (other.stateFlags & 0x2000) == 0 && other.getStatus() != 0) {
                    active++;
                }
            }
            // No run scores when the other active runners plus this one would bring the out count
            // to three.
            if (active >= 1 && outCount == 2 || active >= 2 && outCount == 1 || active == 3 && outCount == 0) return;
            unitStats[batter.actorId][25]++;
        }
        if (gameState != 11) points += 2;
        if (homeSide == side2) triggerEffect(8, true);
        unitStats[runner.actorId][20]++;
        cardTable[bxTimer][21]++;
        // Scores stop at 99 so they fit two digits; the inning total only grows with them.
        if (scores[side2] < 99) {
            boolean ahead = scores[side2] > scores[side];
            scores[side2]++;
            if (!ahead) selectSides(side, side2);
            inningScores[inningIndex()]++;
        }
        if (!forced) {
            if (Actor.shotsLeft > 0) Actor.shotsLeft--;
            runner.markScored();
        }
        if (!forced) {
            showMessage(teamNames[awaySide] + "  ^" + scores[awaySide] + " ~- " + teamNames[homeSide] + "  ^" + scores[homeSide], 64, 48, 30, false);
        }
        refreshInning(false);
    }

    public static int inningIndex() {
        // Past the last inning slot, extra innings use the final two slots by half-inning parity;
        // for example length 20 and finishTurn 23 give 18 + 0 = 18.
        return finishTurn <= inningScores.length ? finishTurn - 1 : inningScores.length - 2 + (finishTurn - 1 & 1);
    }

    public static void finishOutPlay() {
        Actor.scoringAllowed = true;
        nextBatter();
        registerOut(false);
        cannon.dispose();
        cannon = null;
        Actor.shotsLeft--;
        if (outCount < 3) {
            for (int i = 0; i < 3; i++) {
                // A runner is kept only when it is not already heading to the next base (targets
                // 128, 256 and 384).
                if (baseOccupants[i] != 0 && (i == 0 && actors[baseOccupants[i]].baseTarget != 128
                        || i == 1 && actors[baseOccupants[i]].baseTarget != 256
                        || i == 2 && actors[baseOccupants[i]].baseTarget != 384)) {
                    baseRunners[i] = baseOccupants[i];
                }
            }
        }
    }

    public static Actor nearestRunner(int x, int y) {
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (int i = 10; i < 14; i++) {
            Actor other;
            int dist;
            // Distances use whole pixels (fixed point shifted by 7), squared, so no square root is
            // needed; runners with flag 0x2000 are skipped, and null comes back when nothing
            // qualifies.
            if ((other = actors[i]) != null && (other.stateFlags & 0x2000) == 0
                    && (dist = ((x >> 7) - (other.posX >> 7)) * ((x >> 7) - (other.posX >> 7))
                    + ((y >> 7) - (other.posY >> 7)) * ((y >> 7) - (other.posY >> 7))) < best) {
                nearest = other;
                best = dist;
            }
        }
        return nearest;
    }

    public static Actor nearestActor(int x, int y, int from, int to) {
        int best = Integer.MAX_VALUE;
        int index = from;
        // Bounds are inclusive and every slot in the range must be non-null; if the range is
        // empty, actors[from] is returned.
        for (int i = from; i <= to; i++) {
            Actor other = actors[i];
            int dist;
            if ((dist = ((x >> 7) - (other.posX >> 7)) * ((x >> 7) - (other.posX >> 7))
                    + ((y >> 7) - (other.posY >> 7)) * ((y >> 7) - (other.posY >> 7))) < best) {
                best = dist;
                index = i;
            }
        }
        return actors[index];
    }
}
