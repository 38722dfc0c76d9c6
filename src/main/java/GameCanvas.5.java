import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{

    public static int oldIndex;
    public static Object[] resources;
    private static byte[] rawData;
    private static Player player1;
    private static Player player2;
    public static int[] counters = new int[4];
    public static int frameCount;
    public static int menuIndex;
    public static int cursorX3;
    public static int cursorY;
    public static int columnCount;
    public static Image backBuffer;
    public static int cacheBottom;
    public static int cameraX;
    public static int cameraY;
    public static int pageIndex;
    public static int animFrame3;
    public static int anchorX;
    public static int phase2;
    public static int[] cursorPos = new int[2];
    public static int[] actorTable = new int[390];
    public static Actor playerActor;
    public static Actor partner;
    public static Actor player;
    public static Sprite[] sprites = new Sprite[36];
    public static int lastLoadedIndex = -1;
    public static boolean busy;
    public static int difficulty2;
    public static int score;
    public static boolean facingLeft;
    public static boolean needsRedraw;
    public static Actor activeActor;
    public static int exitCode;
    public static short[][] unitStats;
    public static short[][] cardTable;
    public static String[] labels;
    public static short[] cellCodes;
    public static String[] labelsA;
    public static String[] cardDescriptions;
    public static byte[][] nameBytes;
    public static byte[][] backupData;
    public static byte[][] extraBytes;
    public static byte[] assignedRow;
    public static int activeSide;
    public static int activeSide2;
    public static int rightIndex;
    public static int lastSide;
    public static boolean firstRun = true;
    public static Sprite helpImage;
    public static byte[] defaultSelection = {
        25, 25
    };
    public static int cardSlots;
    public static int idleCounter;
    public static int flags2;
    public static int goldAmount;
    public static int turnCounter;
    public static int countdown;
    public static int[] bonusTable;
    public static boolean hasScore;
    public static Sprite cellSprite;
    public static int[] bonusA;
    public static int[] bonusB;
    public static int[] bufferC;
    public static Sprite effect;
    public static int[] hitCosts;
    public static int actorId;
    public static short[][] actorTiles;
    public static short[][] cellRows;
    public static byte[] armyIds;
    public static int[] levelBackground;
    public static int[] bonusTiles;
    public static int[] lineupA;
    public static int[] lineupB;
    public static boolean gameOver;
    private static int pendingSelection;
    public static String[][] itemValues;
    public static byte[] groupSizes;
    public static byte[] lookup;
    public static int brTimer;
    public static byte[] cachedData;
    public static byte[] classSprites;
    public static int bxTimer;
    public static byte cupCount;
    public static Graphics screenGraphics2;
    public static Actor[] actors2;
    public static byte nextState;
    public static int activeCount;

    private static void drawPanel()
    {
            if (phase2 == 3 || phase2 == 11 || phase2 == 4) {
                // Once the tracked actor is far enough into the panel, the minimap switches
                // between left (10) and right (97). The 53 and 87 limits leave a gap so it does
                // not flip back and forth.
                if (activeActor.scoreBuffer[3] > 59) {
                    if (cardSlots == 10) {
                        if (activeActor.scoreBuffer[2] < 53) {
                            cardSlots = 97;
                        }
                    } else {
                        if (activeActor.scoreBuffer[2] > 87) {
                            cardSlots = 10;
                        }
                    }
                }
               
                screenGraphics2.setClip(0, 0, 128, 116);
                screenGraphics2.drawImage((Image) resources[65], cardSlots - 4, 70, Graphics.TOP | Graphics.LEFT);
                screenGraphics2.drawRegion((Image) resources[65], 0, 0, 16, 32, 2, cardSlots - 4 + 16 - 1, 70, Graphics.TOP | Graphics.LEFT);

                for (int i = 10; i < 14; i++) {
                    if (actors2[i] != null && actors2[i].active && (actors2[i].flags1 & 0x2000) == 0) {
                        screenGraphics2.setClip(0, 0, 128, 116);
                        // Maps a world position to a minimap pixel. x is offset by 35328 and
                        // scaled by 21/32768; for example x = 68096 gives cardSlots + 21.
                        int XX = cardSlots + ((actors2[i].x - 35328) * 21 >> 15);
                        int YY = 74 + ((actors2[i].y - 26112) * 65 >> 15);
                        int frm = 0;
                        switch (actors2[i].type) {
                            case 1:
                                if (actors2[i].dir == 1)
                                {
                                    frm = 3;
                                }
                                else
                                {
                                    frm = 1;
                                }
                                break;
                            case 2:
                                if (actors2[i].dir != 2)
                                {
                                    frm = 2;
                                }
                                break;
                            case 3:
                                if (actors2[i].dir == 3)
                                {
                                    frm = 1;
                                }
                                else
                                {
                                    frm = 3;
                                }
                                break;
                            default:
                                break;                               
                        }
                        setAnimOffset(bonusTiles, XX, YY);
                        drawAnim(bonusTiles, frm, false, screenGraphics2);

                        int efID = -1;
                        // Curse 2 uses effect frame 0 and curse 4 uses frame 1; any other non-zero
                        // curse uses frame 2.
                        if (actors2[i].curse != 0) {
                            efID = 2;
                            if (actors2[i].curse == 2) {
                                efID = 0;
                            } else {
                                if (actors2[i].curse == 4) {
                                    efID = 1;
                                }
                            }
                        }
                        if (efID != -1) {
                            sprites[7].draw(screenGraphics2, efID, XX - 2, YY - 2, 0);
                        }

                    }
                }
               
                if (facingLeft == false) {
                    boolean flick = true;
                    // Blinks the selected side's label: for half of each 10-frame cycle it is
                    // hidden while an actor is selected.
                    if (animFrame3 % 10 >= 5) {
                        if (findSelectedActor() != null) {
                            flick = false;
                        }
                    }
                    if (score != 3 || (score == 3 && flick)) {
                        drawTextLine("4", cardSlots - 4, 83, 2, 0, screenGraphics2);
                    }
                    if (score != 2 || (score == 2 && flick)) {
                        drawTextLine("2", cardSlots + 9, 70, 2, 0, screenGraphics2);
                    }
                    if (score != 1 || (score == 1 && flick)) {
                        drawTextLine("6", cardSlots + 21, 83, 2, 0, screenGraphics2);
                    }
                    if (score != 4 || (score == 4 && flick)) {
                        drawTextLine("8", cardSlots + 9, 95, 2, 0, screenGraphics2);
                    }
                }
            }
        }

    private static void initActorRange(int s, int e) {
        for (int i = s; i <= e; i++) {
            // Only idle actors, with state 0, in the inclusive range s..e are started; category 2
            // uses a larger anim value and a shorter timer.
            if (actors2[i].state == 0) {
                actors2[i].flags1 = 16;
                actors2[i].state = 3;
                actors2[i].flags2 = 1;
                setAnimOffset(actors2[i].scoreBuffer, (actors2[i].x >> 7) - cameraX, (actors2[i].y >> 7) - cameraY);
                resetAnim(actors2[i].scoreBuffer);
                actors2[i].scoreBuffer[5] = 8;
                actors2[i].timer = 5;
                if (actors2[i].category == 2) {
                    actors2[i].scoreBuffer[5] = 12;
                    actors2[i].timer = 2;
                }
            }
        }
    }

    private static void resetActors(boolean flag) {
        // Difficulty 5 leaves actors 1 to 9 where they are.
        if (difficulty2 == 5) {
            return;
        }
        actors2[1].x = 53760;
        actors2[1].y = 32000;

        actors2[2].x = 53760;
        actors2[2].y = 41472;

        // In phase 2, when the player's ball count is negative, actor 2 moves up by 1536 units,
        // which is 12 pixels at the >> 7 scale.
        if (phase2 == 2 && player.balls < 0) {
            actors2[2].y -= 1536;
        }

        actors2[3].x = 69632;
        actors2[3].y = 29696;
        actors2[4].x = 62464;
        actors2[4].y = 26624;

        actors2[6].x = 49152;
        actors2[6].y = 26624;

        actors2[5].x = 36864;
        actors2[5].y = 30592;
        actors2[7].x = 32768;
        actors2[7].y = 18432;

        actors2[8].x = 53760;
        actors2[8].y = 15616;

        actors2[9].x = 74752;
        actors2[9].y = 18432;

        for (int i = 1; i <= 9; i++) {
            actors2[i].visible = flag;
            actors2[i].active = flag;
            actors2[i].state = 0;
            actors2[i].flags1 = 16;
        }
        clearSelection2();
    }

    private static void drawBackdrop(Graphics g) {
        setClipRect(0, 0, 128, 116);
        if (sprites[3] != null) {
            sprites[3].drawFrame(g, 78, 0, 75, 79, 0, 0, 0);
            sprites[3].drawFrame(g, 79, 0, 6, 84, 0, 0, 0);
        }
    }

    // Performs the loading step selected by animFrame3 - 20.
    private void runLoadStep() {
        // State 14 restores a saved game: loadGame(false) runs once at frame 0, and the matching
        // loadGame(true) follows in step 1.
        if (animFrame3 == 0 && nextState == 14) {
            loadGame(false);
        }
        if (playIntro() == false) {
            return;
        }
        // The progress bar is drawn with the frame shifted back by 20, then the frame is restored,
        // so steps 0 to 30 match frames 20 to 50.
        int step = animFrame3;
        animFrame3 -= 20;
        drawProgressBar(109, 29, 14024704, false);
        animFrame3 = step;
        step -= 20;
        System.gc();

        switch (step) {
            case 0: {
                Sprite.setFrameRange(0, 0);
                setHighlight(false);
                unloadMenu();
                resetRunners();
                computeIndex(215);
                loadAllResources();
                return;
            }
            case 1:
                if (nextState == 14) {
                    loadGame(true);
                } else {
                    loadAssets(backupData == null && extraBytes == null);
                }
                if (cachedData == null) {
                    buildLookupTable();
                }
                // The first 9 bytes of cachedData replace side 0's selection row, which is why
                // buildLookupTable must run first when that data is absent.
                System.arraycopy(cachedData, 0, nameBytes[0], 0, 9);

                if (nextState != 14) {
                    countSlotUsage();
                }
                cellSprite = loadLayer(28, 0, false);
                return;
            case 2:
                playerActor = new Actor(14, 4224, 9984, 0, 0, false, false);
                sprites[1] = loadLayer(5, activeSide2, true);
                return;
            case 3:
                sprites[1].load(activeSide2, 0, -1, -1);
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                sprites[1].unload();
                System.gc();
                return;
            case 7:
                updateActive();
                return;
            case 8:
                sprites[3] = loadLayer(15, activeSide, true);
                return;
            case 9:
                sprites[3].load(activeSide, 0, -1, -1);
                sprites[3].unload();
                return;
            case 10:
                sprites[0] = loadLayer(40, activeSide, true);
                return;
            case 11:
                redrawTile(activeSide, cardTable[bxTimer][16], 0);
                return;
            case 12:
                sprites[4] = loadLayer(82, activeSide2, true);
                return;
            case 13:
                sprites[4].load(activeSide2, 0, -1, -1);
                sprites[4].unload();
                return;
            case 14:
                hitCosts = createSpriteState(-1, 16, false);
                sprites[16] = loadLayer(21, activeSide2, true);
                return;
            case 15:
                sprites[16].load(activeSide2, 0, -1, -1);
                sprites[16].unload();
                return;
            case 16:
                lineupA = createSpriteAt(9, 10);
                sprites[10].load(0, 0, -1, -1);
                sprites[10].unload();
                return;
            case 17:
                levelBackground = createSpriteAt(14, 8);
                sprites[8].load(0, 0, -1, -1);
                sprites[8].unload();
                return;
            case 18:
                bonusTable = createSpriteAt(37, 9);
                sprites[9].load(0, 0, -1, -1);
                sprites[9].unload();
                return;
            case 19:
                sprites[6] = loadLayer(1, 0, true);
                sprites[6].load(0, 0, -1, -1);
                sprites[6].unload();
                return;
            case 20:
                lineupB = createSpriteAt(20, 11);
                sprites[11].load(0, 0, -1, -1);
                sprites[11].unload();
                return;
            case 21: {
                computeIndex(67);
                loadAllResources();
                helpImage = loadLayer(13, 0, true);
                helpImage.load(0, 0, -1, -1);
                helpImage.unload();
                return;
            }
            case 22: {
                computeIndex(65);
                loadAllResources();
                return;
            }
            case 23: {
                computeIndex(221);
                loadAllResources();
                return;
            }
            case 24:
                new Actor(1, 53760, 32000, 0, 2176, false, false);
                new Actor(2, 53760, 41472, 0, 2176, false, false);
                new Actor(3, 69632, 29696, 0, 2176, false, false);
                new Actor(4, 62464, 26624, 0, 2176, false, false);
                new Actor(5, 36864, 30592, 0, 2176, false, false);
                new Actor(6, 49152, 26624, 0, 2176, false, false);
                new Actor(7, 32768, 18432, 0, 2176, false, false);
                new Actor(8, 53760, 15616, 0, 2176, false, false);
                new Actor(9, 74752, 18432, 0, 2176, false, false);
                partner = new Actor(15, 8960, 11776, 0, 0, false, false);
                return;
            case 25:
                bonusA = newAnimState();
                setAnimSprite(bonusA, 4);
                bonusB = newAnimState();
                setAnimSprite(bonusB, 4);
                return;
            case 26:
                bufferC = createSpriteAt(36, 28);
                sprites[28].load(0, 0, -1, -1);
                sprites[28].unload();
                return;
            case 27:
                effect = loadLayer(34, 0, false);
                return;
            case 28:
                unloadResources();
                return;
            case 29:
                return;
            case 30: {
                computeIndex(74);
                computeIndex(75);
                computeIndex(78);
                computeIndex(77);
                computeIndex(79);
                computeIndex(80);
                computeIndex(81);
                computeIndex(60);
                computeIndex(58);
                computeIndex(76);
                computeIndex(49);
                if (nextState == 14) {
                    for (int i = 0; i < 3; i++) {
                        if (armyIds[i] != -1) {
                            // Rebuilds up to three saved army units; a slot of -1 becomes 0, and a
                            // valid slot is replaced by the new actor's index.
                            Actor monster = new Actor(10, 0, 0, i + 1, 0, true, true);
                            monster.actorId = armyIds[i];
                            monster.setStats(unitStats[armyIds[i]][13]);
                            monster.flags1 = 4;
                            monster.state = 3;
                            armyIds[i] = (byte) monster.index;
                        } else {
                            armyIds[i] = 0;
                        }
                    }
                } else {
                    // Marks each side's default card row: assignedRow is an offset into that
                    // side's block of 9 rows.
                    cardTable[0 + assignedRow[0]][26] = 1;
                    cardTable[9 + assignedRow[1]][26] = 1;
                }
                setState(53);
                clearKeyState();
                hasScore = false;
                firstRun = true;
                needsRedraw = false;
                animFrame3 = 0;
                // The final step changes state and resets the frame counter, so this step runs
                // only once.
                nextState = 17;
                Sprite.reset();
                Sprite.setFrameRange(0, 315);
                break;
            }
            default:
                break;
        }
    }

    private static void setRounds(int rounds) {
        newGame2();
        partner.active = true;
        partner.visible = true;
        partner.state = 4;
        queueAnim(partner.scoreBuffer, 1, false);
        playerActor.active = true;
        playerActor.visible = true;
        playerActor.reset();
        resetView();
        prepareHand(cupCount);
        player.stop();
        partner.locked = true;
        countdown = 2000;
        animFrame3 = 0;
        stopPlayback();
        lastLoadedIndex = rounds;
    }

    private static void loadLevelData(boolean includeEnemies, int setIndex, int slot, boolean paletteOnly) {
        if (unitStats == null) {
            unitStats = new short[40][29];
        }
        if (cellCodes == null) {
            cellCodes = new short[40];
        }
        if (labels == null) {
            labels = new String[40];
        }
        if (cardTable == null) {
            cardTable = new short[18][27];
        }
        if (labelsA == null) {
            labelsA = new String[2];
        }
        if (cardDescriptions == null) {
            cardDescriptions = new String[2];
        }
        if (nameBytes == null) {
            nameBytes = new byte[2][9];
        }
        if (assignedRow == null) {
            assignedRow = new byte[2];
        }

        if (paletteOnly) {
            // Text ids put the group in the upper 16 bits and the item in the lower bits; for
            // example (setIndex + 86) << 16 selects a group, and idx % 20 selects the unit within
            // it.
            labelsA[slot] = getString(7602176 + setIndex);
            cardDescriptions[slot] = getString(7602206 + setIndex);
        }

        byte[] data = (byte[]) resources[117 + setIndex];

        int slotBase = slot * 20;
        int extraCount = 0;
        int offset = 0;

        // Each side reads 20 unit records back to back from the same data array, and the offset
        // carries from one record to the next, so the loop order must stay as it is.
        for (int j = 0; j < 20; j++) {
            int idx = slotBase + j;
            if (paletteOnly) {
                labels[idx] = getString(idx % 20 + (setIndex + 86 << 16));
            }

            offset = decodeSpriteDef(data, offset, idx);

            // Integer ratio of column 6 to column 2, scaled by 1000; for example 150 and 600 give
            // 250. A zero in column 2 throws ArithmeticException, so every record must carry a
            // non-zero value there.
            cellCodes[idx] = (short) (unitStats[idx][6] * 1000 / unitStats[idx][2]);

            if (j >= 11) {
                if (difficulty2 <= 1) {
                    if (j == 11) {
                        nameBytes[slot][8] = (byte) j;
                    } else if (includeEnemies) {
                        // extraBytes rows hold 8 entries, which matches units 12 to 19 exactly
                        // when unit 11 is the default.
                        extraBytes[slot][extraCount++] = (byte) j;
                    }
                } else if (j == 11 + groupSizes[classSprites[setIndex]]) {
                    assignedRow[slot] = (byte) (j - 11);
                    nameBytes[slot][8] = (byte) j;
                } else if (includeEnemies) {
                    extraBytes[slot][extraCount++] = (byte) j;
                }

                // Units 11 to 19 of a side map to card rows slot * 9 + 0..8, so side 0 fills rows
                // 0-8 and side 1 fills rows 9-17 of the 18-row table.
                int leafOff = (slot * 9) + (j - 11);
                int n = readInt(data, offset);
                offset += 4;
                // First word of a unit's card record: bits 31-25, 24-17, 16-12, 11-7 and 6-0 go to
                // columns 0 to 4, so each column holds at most 127, 255, 31, 31 and 127.
                cardTable[leafOff][0] = (short) ((n & 0xfe000000) >>> 25);
                cardTable[leafOff][1] = (short) ((n & 0x1fe0000) >>> 17);
                cardTable[leafOff][2] = (short) ((n & 0x1f000) >>> 12);
                cardTable[leafOff][3] = (short) ((n & 0xf80) >>> 7);
                cardTable[leafOff][4] = (short) (n & 0x7f);

                n = readInt(data, offset);
                offset += 4;
                cardTable[leafOff][6] = (short) ((n & 0x3e00000) >>> 21);
                // Column 25 starts at five times column 6; a 5-bit column 6 of 31 gives 155.
                cardTable[leafOff][25] = (short) (cardTable[leafOff][6] * 5);
                cardTable[leafOff][7] = (short) ((n & 0x1f0000) >>> 16);
                cardTable[leafOff][8] = (short) ((n & 0xf800) >>> 11);
                cardTable[leafOff][9] = (short) ((n & 0x7c0) >>> 6);
                cardTable[leafOff][10] = (short) ((n & 62) >>> 1);
                cardTable[leafOff][15] = (short) (n & 1);

                n = readInt(data, offset);
                offset += 4;
                cardTable[leafOff][11] = (short) ((n & 0xf8000) >>> 15);
                cardTable[leafOff][12] = (short) ((n & 31744) >>> 10);
                cardTable[leafOff][13] = (short) ((n & 992) >>> 5);
                cardTable[leafOff][14] = (short) ((n & 31) >>> 0);
                // The record ends with one unsigned byte after the three words, so each card
                // record is 13 bytes and the offset must advance in this exact order.
                cardTable[leafOff][5] = (short) (data[offset++] & 255);
                // Keeps the unit's position within its side, 11 to 19, so later steps such as
                // redrawTile can find the unit again.
                cardTable[leafOff][16] = (short) j;
            }

            if (j < 8) {
                nameBytes[slot][j] = (byte) j;
            } else if (j < 11 && includeEnemies) {
                backupData[slot][j - 8] = (byte) j;
            }
        }
    }

    private static void loadAssets(boolean firstLoad) {
        boolean extraLoaded = false;

        // Both sides' data and text resources are requested first and loaded together by
        // loadAllResources before they are decoded.
        computeIndex(117 + defaultSelection[0]);
        computeIndex(117 + defaultSelection[1]);
        computeIndex(86 + defaultSelection[0]);
        computeIndex(86 + defaultSelection[1]);

        // Notes whether resource 116 was already loaded, so only a copy loaded here is released
        // afterward.
        if (resources[116] != null) {
            extraLoaded = true;
        }
        computeIndex(116);
        loadAllResources();

        if (firstLoad) {
            // A first load starts new extras lists; otherwise the existing lists are kept and
            // loadLevelData does not write to them.
            backupData = new byte[2][3];
            extraBytes = new byte[2][8];
        }

        loadLevelData(firstLoad, defaultSelection[0], 0, true);
        loadLevelData(firstLoad, defaultSelection[1], 1, true);

        if (!extraLoaded) {
            releaseSlot(116);
        }

        releaseSlot(117 + defaultSelection[0]);
        releaseSlot(117 + defaultSelection[1]);
        releaseSlot(86 + defaultSelection[0]);
        releaseSlot(86 + defaultSelection[1]);
        loadAllResources();
        buildTileTables();
    }

    private static void buildTileTables() {
        if (difficulty2 >= 2) {
            actorTiles = new short[40][11];
            cellRows = new short[18][10];

            short[] savedCodes = null;
            // In states 44 and 58, the ratios in cellCodes are saved here and put back at the end,
            // because loadTileRows may overwrite them.
            if (nextState == 44 || nextState == 58) {
                savedCodes = new short[40];
                System.arraycopy(cellCodes, 0, savedCodes, 0, 40);
            }

            if (difficulty2 == 4) {
                if (nextState != 75) {
                    for (int g = 0; g < 8; g++) {
                        if (lookup[g] == defaultSelection[0]) {
                            loadTileRows(13, lookup[g], lookup[g] + 1, 0, g, 0);
                        } else if (lookup[g] == defaultSelection[1]) {
                            loadTileRows(13, lookup[g], lookup[g] + 1, 20, g, 1);
                        }
                    }
                }
            } else {
                int tileCount = 0;
                int rowCount = 10;
                int actorIndex = 0;
                if (difficulty2 == 2) {
                    rowCount = 9;
                }
                for (int side = 0; side < 2; side++) {
                    if (difficulty2 != 2) {
                        for (int m = 0; m < 8; m++) {
                            if (lookup[m] == defaultSelection[side]) {
                                actorIndex = m;
                                break;
                            }
                        }
                    } else {
                        actorIndex = defaultSelection[side];
                    }
                    // tileCount returned by the first side is the start position for the second
                    // side, so the sides fill their rows one after the other.
                    tileCount = loadTileRows(rowCount, defaultSelection[side], defaultSelection[side] + 1, tileCount, actorIndex, side);
                }
            }

            if (nextState == 44 || nextState == 58) {
                cellCodes = savedCodes;
            }
        }
    }

    // Unpacks the bit fields of one unit record and returns the offset after it.
    private static int decodeSpriteDef(byte[] data, int offset, int slot) {
        int n = readInt(data, offset);
        offset += 4;
        // The first word holds seven packed fields, and the second holds four: bits 31-25, 24-19,
        // 18-9 and 8-0. Four single bytes follow, so a unit record is 12 bytes before any card
        // data.
        unitStats[slot][15] = (short) ((n & 0x80000000) >>> 31);
        unitStats[slot][11] = (short) ((n & 0x7c000000) >>> 26);
        unitStats[slot][12] = (short) ((n & 0x3e00000) >>> 21);
        unitStats[slot][14] = (short) ((n & 0x1f0000) >>> 16);
        unitStats[slot][13] = (short) ((n & 0xf800) >>> 11);
        unitStats[slot][10] = (short) ((n & 0x780) >>> 7);
        unitStats[slot][0] = (short) (n & 0x7f);

        n = readInt(data, offset);
        offset += 4;
        unitStats[slot][4] = (short) ((n & 0xfe000000) >>> 25);
        unitStats[slot][5] = (short) ((n & 0x1f80000) >>> 19);
        unitStats[slot][2] = (short) ((n & 0x7fe00) >>> 9);
        unitStats[slot][6] = (short) (n & 0x1ff);

        int flags = data[offset++] & 255;
        unitStats[slot][8] = (short) ((flags & 0xfc) >>> 2);
        unitStats[slot][16] = (short) (flags & 0x3);
        unitStats[slot][9] = (short) (data[offset++] & 255);
        unitStats[slot][1] = (short) (data[offset++] & 255);
        unitStats[slot][3] = (short) (data[offset++] & 255);

        // Column 7 is what remains of column 6 after taking away columns 8, 9 and 0, and it can be
        // negative when those add up to more.
        unitStats[slot][7] = (short) (unitStats[slot][6] - unitStats[slot][8] - unitStats[slot][9] - unitStats[slot][0]);

        return offset;
    }

    public static void removeActor(Actor actor)// アクター登録解除
    {
        // The slot is picked by the actor's own index; registering another actor with the same
        // index replaces the earlier one.
        actors2[actor.index] = null;
    }

    public static void addActor(Actor actor)// アクター登録
    {
        actors2[actor.index] = actor;
    }

    private static void updateActors() {
        if (Actor.unitCount > 0 && gameOver == false) {
            for (int i = 1; i < 4; i++) {
                // Any lane from 1 to 3 holding more than one actor resets the countdown to 2000.
                if (countActorsAt(i, true) > 1) {
                    countdown = 2000;
                    break;
                }
            }
        }
        // Only the first 16 slots are updated; empty and hidden slots are skipped.
        for (int i = 0; i < 16; i++) {
            if (actors2[i] == null || actors2[i].visible == false) {
                continue;
            }
            actors2[i].update();
        }
    }

}
