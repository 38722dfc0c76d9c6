import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] images;
    private static int[] scratchBuffer;
    private static Player player;
    private static int playerStatus;
    private static Object mediaData;
    public static int[] scratchRect = new int[4];
    public static int pendingState;
    public static int lastMode;
    public static int frameTicks;
    public static Graphics bufferGraphics;
    public static int gameTicks;
    public static int half;
    public static int gameNo;
    public static int flag;
    public static int menuCursor;
    public static int menuTop;
    public static int menuRows;
    public static int camX;
    public static int camY;
    public static int messageTimer;
    public static int[][] tileTable = expandTable(packedTable);
    public static int progress;
    public static int phase2;
    public static int menuState;
    public static int[] selection = new int[2];
    public static Actor mainLayer;
    public static Actor menuB;
    public static Actor playerActor;
    public static Sprite[] sprites = new Sprite[36];
    public static int waitTicks;
    public static int scoreTotal;
    public static int comboCount;
    public static boolean dragging;
    public static boolean paused2;
    public static boolean screenPrepared;
    public static boolean actorDrawn;
    public static boolean soundOn;
    public static int pendingAction = -1;
    public static Actor activeActor;
    public static Actor cameraTarget;
    public static int pendingOffsetX;
    public static int pendingOffsetY;
    public static int targetX;
    public static int targetY;
    public static boolean followTarget;
    public static boolean loaded;
    public static boolean scrolling;
    public static short[][] levelLayout;
    public static short[][] batterStats;
    public static String[] menuLabels;
    public static String[] pitcherNames;
    public static byte[][] lineup;
    public static byte[][] benchPlayers;
    public static byte[][] reliefPlayers;
    public static byte[] reliefSlot;
    public static int currentTeam;
    public static int currentSlot;
    public static int batting;
    public static int shiftCount;
    public static int[] screenImage;
    public static byte[] lineupCursor;
    public static int nextTier;
    public static int resumeState;
    public static int stateBase;
    public static int selectedRow = -1;
    public static int savedState;
    public static int roundNumber;
    public static int countdown;
    public static boolean lineupChanged;
    public static int[][] levelData;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int panFrames;
    public static int panStepX;
    public static int panStepY;
    public static boolean trailLoaded;
    public static byte vibrationLevel = 0;
    public static int resultCode;
    public static short[] trailX = new short[200];
    public static short[] trailY = new short[200];
    public static int trailIndex = 0;
    public static short[] scores;
    public static int touchIndex;
    public static boolean gameOver;
    public static int keyState;
    private static int animFrame;
    public static Image[] layerImages;
    public static String menuTitle;
    public static int replayIndex;
    public static boolean confirmPending;
    public static byte[] cachedData;
    public static byte[] listScroll;
    public static short[] listOffsets;
    public static short[] listCounts;
    public static int bonusCount;
    public static int pickedIndex;
    public static int listFocus;
    public static int batterIndex;
    public static int selectedPlayer;
    public static byte[] fatigue;
    public static int bankIndex;
    public static Graphics screenGraphics2;
    public static int pitchCount;
    public static Actor[] actors2;
    public static byte previousScreen;
    public static byte nextState;
    public static int bullpenIndex;

    // Lineup swap menu: 27 swaps a batter, 28 and -1 change the relief slot, other modes swap a fielded actor.
    private static void updateSwapMenu(int mode) {
        if (!screenPrepared) {
            if (mode != -1) {
                clearMenuArea(false);
                if (!confirmPending) {
                    // Modes 28 and -1 lift the title three pixels, matching the list rows at y 13
                    // instead of 16 in that branch.
                    int titleY = mode != 28 && mode != -1 ? 0 : -3;
                    // Modes 27 and 29 use a frame nine pixels shorter than the other modes.
                    drawTitledFrame(screenGraphics2, 2, titleY, 124, 62 - (mode != 27 && mode != 29 ? 0 : 9), 0, menuTitle, 1, true);
                }
                showSoftKeys(131073, true);
            } else {
                // Mode -1 draws no frame and hides the soft keys instead of showing them.
                hideSoftKeys(131073);
            }
            if (!confirmPending) {
                int rows;
                int top;
                int listHeight;
                boolean compact;
                if (mode == 27) {
                    listHeight = Math.max(drawRosterList(3, 16, 60, new byte[]{lineup[0][lineupCursor[0]]}, getText(14352420), false),
                            drawCandidateList(65, 16, 60, benchPlayers[0], 0));
                    rows = 2;
                    top = 51;
                    compact = false;
                } else if (mode == 28 || mode == -1) {
                    byte[] current = {reliefSlot[0]};
                    String caption = mode == -1 ? "" : getText(14352419);
                    listHeight = Math.max(drawRosterList(3, 13, 60, current, caption, true), drawCandidateList(65, 13, 60, reliefPlayers[0], 0));
                    rows = 2;
                    top = 48;
                    compact = true;
                } else {
                    // Stays null when no actor is fielded, so the roster list is drawn with no
                    // entries.
                    byte[] fielded = null;
                    if (Actor.fieldedCount > 0) {
                        short count = 0;
                        fielded = new byte[Actor.fieldedCount];
                        // Slots 10 to 13 hold the fielded actors; the array is sized by
                        // Actor.fieldedCount, so more non-null slots than that count would overrun
                        // it.
                        for (byte slot = 10; slot < 14; slot++) {
                            if (actors2[slot] != null) {
                                fielded[count++] = (byte) actors2[slot].playerId;
                            }
                        }
                        listCounts[0] = count;
                    }
                    listHeight = Math.max(drawRosterList(3, 16, 60, fielded, getText(14352421), false), drawCandidateList(65, 16, 60, benchPlayers[0], 0));
                    rows = 4;
                    top = 51;
                    compact = false;
                }
                setListLayout(rows, top, 124, listHeight, compact);
                // Set only after the list is laid out, so the layout is rebuilt on the next call
                // whenever another step clears it.
                screenPrepared = true;
            }
        }
        if (confirmPending) {
            // Mode -1 passes 2 as the last argument, the other modes pass 1.
            int choice = showConfirmDialog(getText(14352397), getText(14352398) + getText(14352399), 53, mode == -1 ? 2 : 1);
            // A choice of 0 leaves the dialog open and the state untouched until the next call.
            if (choice != 0) {
                if (choice == 1) {
                    int result;
                    if (mode == 27) {
                        // The byte nine places past the cursor records whether this lineup entry
                        // was in the relief slot; it is written back after refreshLineup so the
                        // refresh cannot lose it.
                        short wasRelief = (short) cachedData[lineupCursor[0] + 9];
                        if (wasRelief == 1) {
                            // A relief player leaving the lineup also gives up the relief slot,
                            // which -1 marks as empty.
                            swapPositions(currentTeam, currentSlot);
                            reliefSlot[0] = -1;
                        }
                        lineup[0][lineupCursor[0]] = benchPlayers[0][selection[1]];
                        cachedData[lineupCursor[0]] = benchPlayers[0][selection[1]];
                        refreshLineup();
                        cachedData[lineupCursor[0] + 9] = (byte) wasRelief;
                        // Column 18 of a player's row counts how often the player was brought in.
                        levelLayout[lineup[0][lineupCursor[0]]][18]++;
                        // removeEntry may return null once the bench is empty, so the list count
                        // is only updated when entries remain.
                        benchPlayers[0] = removeEntry(benchPlayers, 0, selection[1]);
                        if (benchPlayers[0] != null) {
                            listCounts[1] = (short) (byte) benchPlayers[0].length;
                        }
                        menuState = 35;
                        result = 4;
                    } else if (mode != 28 && mode != -1) {
                        int seen = 0;
                        int slot;
                        // Walks the fielded slots to find the one at list position selection[0];
                        // if fewer are present the loop ends at 14 and the index goes past the
                        // fielded range.
                        for (slot = 10; slot < 14; slot++) {
                            if (actors2[slot] != null) {
                                if (seen == selection[0]) {
                                    break;
                                }
                                seen++;
                            }
                        }
                        // Slots 10 to 13 map to result codes 1 to 4.
                        int position = slot - 10 + 1;
                        boolean replace = true;
                        // Player ids from 11 up belong to relievers, so replacing one needs a free
                        // reliever to take over the relief slot first, and without one the swap is
                        // skipped.
                        if (actors2[slot].playerId >= 11) {
                            if (reliefPlayers != null && reliefPlayers[0] != null) {
                                swapPositions(currentTeam, currentSlot);
                                reliefSlot[0] = -1;
                            } else {
                                replace = false;
                            }
                        }
                        if (replace) {
                            lineup[0][actors2[slot].rosterSlot] = benchPlayers[0][selection[1]];
                            cachedData[lineupCursor[0]] = benchPlayers[0][selection[1]];
                            actors2[slot].playerId = benchPlayers[0][selection[1]];
                            // Column 13 of the incoming player's row sets the actor's ability.
                            actors2[slot].setAbility(levelLayout[actors2[slot].playerId][13]);
                            levelLayout[actors2[slot].playerId][18]++;
                            benchPlayers[0] = removeEntry(benchPlayers, 0, selection[1]);
                            if (benchPlayers[0] != null) {
                                listCounts[1] = (short) (byte) benchPlayers[0].length;
                            }
                        }
                        // Set even when the swap was skipped, so the lineup is marked changed in
                        // both cases.
                        lineupChanged = true;
                        menuState = 35;
                        result = position;
                    } else {
                        int slot;
                        // A negative result from findOpenSlot means no slot was free and the
                        // lineup is left as it was.
                        if ((slot = findOpenSlot(1)) >= 0) {
                            lineup[0][slot] = reliefPlayers[0][selection[1]];
                            cachedData[slot] = reliefPlayers[0][selection[1]];
                        }
                        if (mode != -1) {
                            swapPositions(currentTeam, currentSlot);
                            levelLayout[reliefPlayers[0][selection[1]]][18]++;
                        }
                        int previous;
                        // With no current relief slot, the batter with the highest value in column
                        // 26 stands in as the previous one; the strict comparison keeps the first
                        // of equal values.
                        if ((previous = reliefSlot[0]) == -1) {
                            // No relief slot yet: take the one with the highest order value
                            short best = -1;
                            for (int k = 0; k < 9; k++) {
                                if (best < batterStats[k][26]) {
                                    best = batterStats[k][26];
                                    previous = k;
                                }
                            }
                        }
                        // Relief ids start at 11, so id 14 becomes relief slot 3.
                        byte chosen = (byte) (reliefPlayers[0][selection[1]] - 11);
                        reliefSlot[0] = chosen;
                        if (mode != -1) {
                            // Everything below applies only outside mode -1: fatigue resets, the
                            // pitcher is reassigned and the reliever leaves the list.
                            fatigue[0] = 0;
                            refreshBullpen();
                            assignPitcher(currentTeam, batterStats[batterIndex][16], 0);
                            reliefPlayers[0] = removeEntry(reliefPlayers, 0, selection[1]);
                            if (reliefPlayers[0] != null) {
                                listCounts[1] = (short) (byte) reliefPlayers[0].length;
                            }
                            actors2[1].setPose(1);
                            // The new relief entry's order value is one above the previous
                            // entry's; for example 5 becomes 6, so the most recent change ranks
                            // highest in the search above.
                            batterStats[chosen][26] = (short) (batterStats[previous][26] + 1);
                        } else {
                            // In mode -1 the picked entry is exchanged for the previous relief
                            // slot, turning slot 3 back into id 14, so the list keeps its length.
                            reliefPlayers[0][selection[1]] = (byte) (11 + previous);
                        }
                        menuState = 35;
                        result = 5;
                    }
                    resultCode = result;
                    // Mode -1 sets the result code but does not commit the changes.
                    if (mode != -1) {
                        commitChanges();
                    }
                } else if (mode == 28 && reliefSlot[0] == -1) {
                    confirmPending = false;
                    screenPrepared = false;
                    return;
                }
                // After any other outcome both lists return to the top with nothing picked;
                // selection[1] at -1 means no candidate is chosen.
                listFocus = 0;
                selection[0] = 0;
                selection[1] = -1;
                listScroll[0] = 0;
                listScroll[1] = -1;
                listOffsets[1] = 0;
                pickedIndex = -1;
                confirmPending = false;
                screenPrepared = false;
                return;
            }
        } else {
            handleInput(false);
            // These bits mark the select keys.
            if ((keyState & 0x410040) != 0) {
                byte[][] source;
                // Modes 28 and -1 pick from the relievers, all other modes from the bench; an
                // empty source list ignores the key.
                if ((source = mode != 28 && mode != -1 ? benchPlayers : reliefPlayers)[0] != null) {
                    // A second select on the candidate list asks for confirmation, the first one
                    // picks the roster row and moves focus to the candidates.
                    if (listFocus == 1) {
                        animFrame = 0;
                        confirmPending = true;
                    } else {
                        int picked;
                        if (pickedIndex == -1) {
                            listFocus = 1;
                            selection[1] = 0;
                            listScroll[1] = 0;
                            picked = selection[0];
                        } else {
                            // Selecting again while a row is already picked clears the pick.
                            picked = -1;
                        }
                        pickedIndex = picked;
                    }
                    screenPrepared = false;
                    return;
                }
            } else if ((keyState & 0x8000) != 0) {
                if (mode == -1) {
                    selectPair(previousScreen, 72);
                    return;
                }
                selection[0] = 0;
                screenPrepared = false;
                phase2 = 25;
            }
        }
    }

    private static void prepareLevel() {
        // scoreTotal selects the flow: 5 and 0 or 1 return to a set pair of screens, while 2 and
        // up settle the round.
        if (scoreTotal == 5) {
            clearScreen();
            setCursorSize(15, 15);
            setFlag(12, true);
            selectPair(2, 1);
        } else if (scoreTotal >= 2) {
            // In state 41 the leader on score is declared winner before the results are committed;
            // a tie counts as a win for side 1.
            if (phase2 == 41) {
                int winner;
                int loser;
                if (scores[0] > scores[1]) {
                    winner = 0;
                    loser = 1;
                } else {
                    winner = 1;
                    loser = 0;
                }
                selectWinner(winner, loser);
            }
            commitRoundResults();
            clearDialog();
            writeHeader();
            markCellDone();
            cachedData = null;
            boolean cleared;
            // Values 3 and 4 use the row-match check with cursor size 8 or 14; value 2 uses the
            // level-clear check with size 8.
            if (scoreTotal >= 3) {
                int size;
                if (scoreTotal == 4) {
                    size = 14;
                } else {
                    size = 8;
                }
                setCursorSize(size, size);
                writeLevelData();
                updateCellStates();
                cleared = checkRowsMatch();
            } else {
                setCursorSize(8, 8);
                writeCellStates();
                updateTally();
                updateStandings();
                cleared = checkLevelClear();
            }
            clearScreen();
            // A cleared level leads to state 24, otherwise a new round starts and leads to state
            // 43.
            if (cleared) {
                writeHeader();
                nextState = 24;
            } else {
                startGameRound();
                nextState = 43;
            }
        } else {
            if (scoreTotal == 1) {
                setCursorSize(3, 3);
            }
            clearScreen();
            selectPair(2, 1);
            setFlag(12, true);
        }
        // Runs in every branch, after the chosen screen has been set up.
        releaseSlot(215);
        loadAllResources();
    }

    /**
     * Releases the screen image, the backdrop data, playback and the image slots 72, 73 and 216
     * that the result screens use.
     */
    private static void clearScreen() {
        screenImage = null;
        sprites[13] = null;
        releaseStars();
        levelData = null;
        stopPlayback();
        releaseSlot(73);
        releaseSlot(72);
        releaseSlot(216);
        setHighlight(true);
        unloadTransient();
    }

    private static void loadScreenImage(int n) {
        screenImage = createSpriteAt(238, 13);
        // Arguments of -1 for width and height are passed to cover the sprite's whole region.
        sprites[13].setRegion(0, 0, -1, -1);
        sprites[13].update();
        // The animation is placed at 64, 19.
        setAnimOffset(screenImage, 64, 19);
        queueAnim(screenImage, n, false);
    }

    private static void drawFinalScore() {
        // Up to 90 ticks the screen builds the final score; from 90 on the result panel is shown.
        if (progress >= 90) {
            // bonusCount bit 0 stands for side 0 and bit 1 for side 1; a strict win by the marked
            // side leads to state 40 with progress set back to 0.
            if (scoreTotal >= 3 && ((bonusCount & 1) != 0 && scores[0] > scores[1] || (bonusCount & 2) != 0 && scores[1] > scores[0])) {
                startLevel(40);
                return;
            }
            // The result panel opens from the middle over the first ten frames
            if (++stateBase > 10) {
                screenGraphics2.setClip(0, 0, 128, 116);
            } else {
                // Clip grows six pixels above and below the centre line at 58, for example 46 to
                // 70 when stateBase is 2, until it reaches full height.
                screenGraphics2.setClip(0, 58 - 6 * stateBase, 128, 12 * stateBase);
            }
            setPaused(phase2 == 13);
            if (stateBase > 10) {
                updateAndDraw(screenImage, screenGraphics2);
                if (phase2 == 13 && scoreTotal != 5) {
                    drawResultOverlay();
                }
            }
            // The panel ends at tick 231 or on a key once the animation has finished; the first
            // time through progress jumps to 232 and the leave happens on the next call, so the
            // prompt shows for one frame.
            if (progress > 230 || isAnimFinished(screenImage) && keyState != 0) {
                setTextSpacing(-1, 3, 9);
                displayMessage(getText(14024704), 64, 106, 2, 1, screenGraphics2);
                if (progress <= 231) {
                    progress = 232;
                    return;
                }
                if (scoreTotal != 5) {
                    int winner;
                    int loser;
                    if (scores[0] > scores[1]) {
                        winner = 0;
                        loser = 1;
                    } else {
                        winner = 1;
                        loser = 0;
                    }
                    selectWinner(winner, loser);
                }
                startStage(57);
                return;
            }
            // The prompt blinks, shown during four of every eight ticks.
            if (isAnimFinished(screenImage) && (progress & 7) < 4) {
                displayMessage(getText(14090290), 64, 106, 2, 1, screenGraphics2);
            }
        } else if (scoreTotal != 5) {
            displayMessage("FINAL SCORE", 64, 34, 2, 1, screenGraphics2);
            if (progress >= 30) {
                // Ranks appear in turn: the first at tick 30, the second at tick 60.
                drawRank(shiftCount, 43);
            }
            if (progress >= 60) {
                drawRank(batting, 74);
            }
        }
    }

    private static void setPaused(boolean bl) {
        // State 25 skips the panel entirely.
        if (phase2 == 25) {
            return;
        }
        // Image 73 is used when paused, 72 otherwise; both fill a 128 by 116 area centred at 64,
        // 58.
        Image image = (Image) images[!bl ? 72 : 73];
        screenGraphics2.setColor(333660);
        screenGraphics2.fillRect(0, 0, 128, 116);
        screenGraphics2.drawImage(image, 64, 58, 3);
        if (scoreTotal == 5) {
            return;
        }
        image.getHeight();
        setTextSpacing(-1, 3, 10);
        // Pick the best performer among the 40 players and the 18 batters
        int best = 0;
        int bestIndex = 0;
        // A player's rating doubles the sum of columns 20 to 25; a batter's is column 20 plus
        // twice column 23 minus twice column 21. Only a rating above zero can win, and otherwise
        // entry 0 is used.
        for (int player = 0; player < 40; player++) {
            int rating;
            if ((rating = (levelLayout[player][21] + levelLayout[player][22] + levelLayout[player][23] + levelLayout[player][24]
                    + levelLayout[player][20] + levelLayout[player][25]) << 1) > best) {
                best = rating;
                bestIndex = player;
            }
        }
        for (int batter = 0; batter < 18; batter++) {
            int rating;
            if ((rating = batterStats[batter][20] + (batterStats[batter][23] << 1) - (batterStats[batter][21] << 1)) > best) {
                best = rating;
                // Batters are numbered after the 40 players, so index 40 to 57 means batter 0 to
                // 17.
                bestIndex = 40 + batter;
            }
        }
        String prefix = getText(14155777);
        StringBuffer buffer;
        int suffixKey;
        if (bestIndex < 40) {
            // Players 0 to 19 belong to team 0 and 20 to 39 to team 1.
            int team = bestIndex / 20;
            int hits = levelLayout[bestIndex][21] + levelLayout[bestIndex][22] + levelLayout[bestIndex][23] + levelLayout[bestIndex][24];
            // The vertical bar splits the text into lines for drawTextBlock.
            buffer = new StringBuffer().append(prefix).append(menuLabels[bestIndex]).append(", ").append(pitcherNames[team]).append("|").append(hits)
                    .append("/").append(levelLayout[bestIndex][19]).append(" ").append(levelLayout[bestIndex][20]).append(getText(14155780)).append(" ")
                    .append(levelLayout[bestIndex][24]).append(getText(14155778)).append(" ").append(levelLayout[bestIndex][25]).append(getText(14155779))
                    .append(" ").append(levelLayout[bestIndex][28]);
            suffixKey = 14155781;
        } else {
            bestIndex -= 40;
            int team = bestIndex / 9;
            // Label rows hold 20 per team with batters starting at offset 11; batter 12 maps to 20
            // + 11 + 3 = 34.
            int labelIndex = bestIndex / 9 * 20 + 11 + bestIndex % 9;
            buffer = new StringBuffer().append(prefix).append(menuLabels[labelIndex]).append(", ").append(pitcherNames[team]).append("|")
                    .append(batterStats[bestIndex][20]).append(" ").append(getText(14155782)).append(" ").append(batterStats[bestIndex][21]).append(" ")
                    .append(getText(14155780)).append(" ").append(batterStats[bestIndex][23]).append(" ");
            suffixKey = 14155783;
        }
        String summary = buffer.append(getText(suffixKey)).toString();
        drawTextBlock(summary, 64, 82, 2, 1, true);
        screenPrepared = true;
    }

    private static void startLevel(int n) {
        startStage(n);
        progress = 0;
        screenPrepared = false;
    }

    // Moves the camera towards the followed actor and draws the backdrop.
    private static void slopeNormal(int slopeFlag, int n) {
        // Tile coordinates times 128 give the fixed-point units used by posX and posY.
        int baseX = slopeFlag << 7;
        int baseY = n << 7;
        int focusX;
        int focusY;
        if (cameraTarget != null) {
            // When the pan has finished, the pending target becomes the active actor and its
            // stored offsets take effect.
            if (panFrames == 0) {
                activeActor = cameraTarget;
                camOffsetX = pendingOffsetX;
                camOffsetY = pendingOffsetY;
                cameraTarget = null;
                focusX = activeActor.posX;
                focusY = activeActor.posY;
            } else if (!followTarget) {
                focusX = targetX;
                focusY = targetY;
            } else {
                focusX = activeActor.posX;
                focusY = activeActor.posY;
            }
        } else if (dragging && activeActor == playerActor) {
            focusX = activeActor.posX;
            // While dragging the player, the focus stays at height 30720 unless the actor is more
            // than 39 units above it.
            focusY = 30720;
            if (30720 - activeActor.posY > 39) {
                focusY = activeActor.posY;
            }
        } else {
            focusX = activeActor.posX;
            focusY = activeActor.posY;
        }
        int newX;
        int newY;
        if (!dragging && phase2 == 3) {
            // Each pan frame moves the offset one step, so the view eases towards the focus over
            // panFrames calls.
            if (panFrames-- > 0) {
                camOffsetX -= panStepX;
                camOffsetY -= panStepY;
            }
            newX = focusX - camOffsetX;
            newY = focusY - camOffsetY;
            if ((playerActor.subState & 0x100) == 0) {
                if (!scrolling) {
                    focusX = camX << 7;
                    focusY = camY << 7;
                }
                // The bounded area runs from 32512 to 75008 across and 24192 to 39552 down.
                if (focusX >= 32512 && focusX + 128 <= 75008 && focusY >= 24192 && focusY + 116 <= 39552) {
                    // Inside the bounded area: keep the view within its edges
                    scrolling = true;
                    if (newX < 32512) {
                        newX = 32512;
                    } else if (newX + 16384 > 75008) {
                        newX = 58624;
                    }
                    if (newY < 24192) {
                        newY = 24192;
                    } else if (newY + 14848 > 39552) {
                        newY = 24704;
                    }
                } else if (scrolling) {
                    scrolling = false;
                    if (cameraTarget != null) {
                        activeActor = cameraTarget;
                        camOffsetX = pendingOffsetX;
                        camOffsetY = pendingOffsetY;
                        cameraTarget = null;
                        panFrames = 0;
                        newX = activeActor.posX - camOffsetX;
                        newY = activeActor.posY - camOffsetY;
                    }
                }
            }
        } else {
            if (dragging && gameOver && panFrames-- > 0) {
                newX = (camX << 7) + panStepX;
                newY = (camY << 7) + panStepY;
            } else {
                if ((playerActor.subState & 0x100) == 0 || gameOver) {
                    if (panFrames-- > 0) {
                        camOffsetX -= panStepX;
                        camOffsetY -= panStepY;
                        baseX = camOffsetX;
                        baseY = camOffsetY;
                    }
                } else {
                    baseX = camOffsetX;
                    baseY = camOffsetY;
                }
                newX = focusX - baseX;
                newY = focusY - baseY;
            }
        }
        boolean bl = false;
        if (!gameOver && activeActor == playerActor) {
            // Looks four velocity steps ahead; when the roof check gives 0 or 1 the camera is held
            // in place.
            int tile = distanceToRoof(playerActor.posX + (playerActor.velX << 2), playerActor.posY + (playerActor.velY << 2));
            bl = tile == 1 || tile == 0;
        }
        // A finished drag still moves the camera, except when scoreTotal is 5.
        if (!bl || gameOver && dragging && scoreTotal != 5) {
            setCameraPosition(newX >> 7, newY >> 7);
        }
        if (phase2 == 3 && !gameOver) {
            // The trail records the camera position at trailIndex, which has room for 200 entries.
            trailX[trailIndex] = (short) camX;
            trailY[trailIndex] = (short) camY;
        }
        drawBackdropFrame(screenGraphics2, 128, 116);
    }

    private static void nextRound() {
        releaseSlots();
        loadLayerImages(true, true);
        loadTileData(true);
        trailLoaded = false;
        loaded = false;
        buildTileTable(menuB.cursorY, 1);
        resetGridSelection();
        System.gc();
    }

    private static void resetRoundState(boolean bl) {
        System.gc();
        menuB.needsRedraw = false;
        menuB.dirty = false;
        mainLayer.needsRedraw = false;
        mainLayer.dirty = false;
        playerActor.setDrawMode(4);
        selectedRow = -1;
        resetQueuedFlags(true);
        resetTurnState(true);
        paused2 = false;
        progress = 0;
        screenPrepared = false;
        touchIndex = 0;
        scrolling = false;
        // The largest int value keeps the countdown from running out until a real value is set.
        countdown = Integer.MAX_VALUE;
        // Tier 97 survives a round reset, any other tier returns to 10.
        if (nextTier != 97) {
            nextTier = 10;
        }
        Actor.ballSpeedY = 0;
        if (bl) {
            resetPlayers();
        }
        // Actors are reset unless scoreTotal is 5 outside states 3 and 11.
        if (scoreTotal != 5 || phase2 == 3 || phase2 == 11) {
            resetActors();
        }
        comboCount = 0;
        bankIndex = 14;
    }

    // Draws an arrow at the screen edge pointing towards the actor.
    private static void followActor(int n) {
        actorDrawn = false;
        if (actors2[n] != null && !actors2[n].isRemoved()) {
            boolean top = false;
            boolean left = false;
            boolean bottom = false;
            boolean right = false;
            int direction = 4;
            int x;
            int y;
            // Actor 0 with subState bit 0 set is tracked through Actor.camX and Actor.camY instead
            // of its own position.
            if (n == 0 && (actors2[n].subState & 1) != 0) {
                x = Actor.camX >> 7;
                y = Actor.camY >> 7;
            } else {
                x = actors2[n].posX >> 7;
                y = actors2[n].posY >> 7;
            }
            // An actor within 5 pixels of an edge counts as off screen; the bottom limit of 95
            // leaves room for the 11-pixel band along the foot.
            if (x - camX > 123) {
                right = true;
            } else if (x - camX < 5) {
                left = true;
            }
            if (y - camY > 95) {
                bottom = true;
            } else if (y - camY < 5) {
                top = true;
            }
            if (top) {
                y = 5;
                if (right) {
                    x = 128 - sprites[6].frameWidth(3) - 5;
                    direction = 3;
                } else if (left) {
                    x = 5;
                    direction = 7;
                } else {
                    x = x - camX - (sprites[6].frameWidth(0) >> 1);
                    direction = 4;
                }
            } else if (bottom) {
                if (right) {
                    x = 128 - sprites[6].frameWidth(2) - 5;
                    y = 116 - sprites[6].frameHeight(2) - 5 - 11;
                    direction = 6;
                } else if (left) {
                    x = 5;
                    y = 116 - sprites[6].frameHeight(2) - 5 - 11;
                    direction = 2;
                } else {
                    x = x - camX - (sprites[6].frameWidth(0) >> 1);
                    y = 116 - sprites[6].frameHeight(0) - 5 - 11;
                    direction = 0;
                }
            } else if (right) {
                x = 128 - sprites[6].frameWidth(1) - 5;
                y = y - camY - (sprites[6].frameHeight(1) >> 1);
                direction = 5;
            } else if (left) {
                x = 5;
                y = y - camY - (sprites[6].frameHeight(1) >> 1);
                direction = 1;
            }
            // Directions 0 to 7 go round the screen; the low two bits pick the arrow frame and the
            // last argument flips it, 4 meaning straight up, which is also the default when the
            // actor is on screen.
            sprites[6].draw(screenGraphics2, direction & 3, x, y, direction > 3 ? direction == 4 ? 2 : 1 : 0);
            actorDrawn = true;
        }
    }
}
