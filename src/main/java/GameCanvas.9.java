import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] resources;
    private static Player musicPlayer;
    private static Object audioData;
    public static int[] counters = new int[4];
    public static int loadStep;
    public static byte[] saveData;
    public static byte frameSkip;
    public static int tickCount;
    public static int elapsedTime;
    public static int lastTime;
    public static int startDelay;
    public static int scrollX;
    public static int cameraX;
    public static int cameraY;
    public static int scrollY;
    public static int[][] slopeRows = buildSlopes(slopeTemplate);
    public static int lives;
    public static int roundNumber;
    public static int phase2;
    public static int gameType;
    public static int[] pointerPos = new int[2];
    public static Actor playerActor;
    public static Actor partner;
    public static Actor player;
    public static Sprite[] sprites = new Sprite[36];
    public static byte displayMode;
    public static int lastLoadedIndex = -1;
    public static int scoreTotal;
    public static int zoneIndex;
    public static boolean facingLeft;
    public static boolean needsRedraw;
    public static boolean paused;
    public static boolean menuOpen;
    public static int pendingAction = -1;
    public static Actor targetActor;
    public static int selectedIndex;
    public static short[][] unitStats;
    public static short[][] rosterStats;
    public static String[] labels2;
    public static String[] labels3;
    public static String[] cardDescriptions;
    public static byte[][] labels5;
    public static int pageIndex;
    public static int activeSide2;
    public static int homeTeam;
    public static int awayTeam;
    public static Sprite stadiumSprite;
    public static int[] ballCounts;
    public static byte[] currentRecord;
    public static int phase;
    public static int bestScore;
    public static int pendingCount;
    public static int previousState = -1;
    public static int stateTimer;
    public static int countdown;
    public static boolean dialogOpen = false;
    public static boolean hasScore;
    public static boolean hudEnabled = true;
    public static boolean running = false;
    public static int ballState;
    public static int[] bufferB;
    public static boolean canContinue = true;
    public static int[] hitCosts;
    public static int[] hand;
    public static int[] discard;
    public static int coinCount;
    public static int randomOffsetY;
    public static int introStep = 0;
    public static int roundIndex;
    public static int bonusCounter;
    public static int activeAnimations;
    public static int idleTicks;
    public static int menuCursor;
    public static int menuTop;
    public static int scrollOffset;
    public static int animTick;
    public static int blinkTimer;
    public static int flashTimer;
    public static short[] scores;
    public static Actor activeDialog;
    public static int targetX;
    public static int targetY;
    public static int moveStep;
    public static int moveDelay;
    public static Sprite iconSprite;
    public static Sprite tabSprite;
    public static int[] buttonState = new int[5];
    public static int continueCount;
    public static boolean canSave;
    public static int keysHeld;
    public static int keyState;
    public static int keysRepeated;
    public static int pointerX;
    public static int pointerY;
    public static int pointerState;
    public static int lastKeyTime;
    private static int loadCursor;
    public static int menuIndex = 0;
    public static int bonusTimer;
    public static String statusText;
    public static byte[] runnerA;
    public static byte[] colorB;
    public static int soundIndex;
    public static int bonus;
    private static long[] cooldowns;
    public static Graphics screenGraphics2;
    public static int delta;
    public static Actor[] actors2;
    public static Random random2;

    private static void updateIntroScreen() {
        running = false;
        ++lives;
        // lives acts as a frame counter here, so the clip height grows one row per frame and stops
        // at 60; the background is drawn 60 minus that height higher so it slides down into view.
        int visibleHeight = Math.min(lives, 60);
        screenGraphics2.setClip(0, 0, 128, visibleHeight);
        drawBackground(screenGraphics2, 0, visibleHeight - 60);
        clearPanel(true, 116 + visibleHeight);
        if (phase2 == 33) {
            setFlag(11, true);
            drawTitles();
            drawPanel(visibleHeight);
            // The hit-cost strip slides in from the right by 3 pixels per frame.
            setAnimOffset(hitCosts, 128 - 3 * lives, 84 + visibleHeight);
            updateAndDraw(hitCosts, screenGraphics2);
            partner.scoreBuffer[3] = (short) (92 + visibleHeight);
            updateAndDraw(partner.scoreBuffer, screenGraphics2);
        }
        if (phase > 0) {
            sprites[17].mode = coinCount;
            updateAndDraw(hand, screenGraphics2);
            sprites[17].mode = randomOffsetY;
            updateAndDraw(discard, screenGraphics2);
            if (isAnimFinished(discard)) {
                // When a pile animation ends its frame is replaced by a random value from 0 to 2;
                // Math.abs is needed because nextInt can be negative, and the remainder then lies
                // in -2..2.
                randomOffsetY = Math.abs(random2.nextInt() % 3);
                phase--;
            }
            if (isAnimFinished(hand)) {
                coinCount = Math.abs(random2.nextInt() % 3);
            }
        }
        if (phase2 == 33) {
            // The phase ends after 60 frames or on a confirm key. A decided game goes straight to
            // the result state, 37 if the first score leads and 38 otherwise.
            if (lives > 60 || (keyState & 0x10040) != 0) {
                clearPiles();
                if (ballState == 3) {
                    removeFromRenderList(bufferB);
                    releaseSlot(35);
                    releaseSlot(32);
                    ballState = 1;
                }
                if (hasScore) {
                    if (scores[0] > scores[1]) {
                        setState(37);
                    } else {
                        setState(38);
                    }
                } else {
                    if ((keyState & 0x10040) != 0) {
                        clearRoundState();
                        // The bonus state is entered only with at least two bonus rounds and
                        // continue allowed; otherwise the bonus count resets and a normal round
                        // starts.
                        if (bonusCounter < 2 || !canContinue) {
                            bonusCounter = 0;
                            startRound();
                        } else {
                            bonusTimer2();
                            setState(50);
                            return;
                        }
                    } else {
                        phase2 = 23;
                    }
                }
            } else {
                drawSoftKeys(0x4000000, false);
            }
        } else if (phase2 == 41) {
            if (lives > 30) {
                int winner = 0;
                // Side 1 is shown as winner only when bit 1 of bonus is set and it strictly leads;
                // ties go to side 0.
                if ((bonus & 2) != 0 && scores[1] > scores[0]) {
                    winner = 1;
                }
                Image resultImage = null;
                if (scoreTotal == 5) {
                    resultImage = (Image) resources[70];
                } else {
                    resultImage = (Image) resources[69];
                }
                drawFrame(screenGraphics2, 4, 1, 120, 108, 0, true);
                if (scoreTotal == 5) {
                    resultImage = (Image) resources[70];
                }
                screenGraphics2.drawImage(resultImage, 64, 44, 17);
                resetSession();
                if ((winner == 1) && (phase == 0) && (lives > 120)) {
                    drawTextBlock(getString(14155785), 64, 9, 2, 1, false);
                } else if (scoreTotal == 5) {
                    drawTextBlock(
                            getString(14155786) + buildStatusText() + "!", 64, 9,
                            2, 1, false);
                } else {
                    drawTextBlock(getString(14155784) + labels3[winner], 64, 9, 2, 1, false);
                }
                // The panel animates only after frame 120 and once every pile has finished;
                // bestScore counts its frames, and past 10 the panel is fully open and waits for a
                // key.
                if ((phase == 0) && (lives > 120)) {
                    bestScore++;
                    if (scoreTotal == 5) {
                        screenGraphics2.setClip(0, 0, 128, 116);
                    } else {
                        // The result panel opens from the middle outwards.
                        if (bestScore > 10) {
                            screenGraphics2.setClip(0, 0, 128, 116);
                        } else {
                            // The clip opens by 12 pixels per frame, centred on row 58, e.g. frame
                            // 3 shows rows 40 to 75.
                            screenGraphics2.setClip(0, 58 - 6 * bestScore, 128, 12 * bestScore);
                        }
                        setPaused(winner == 0);
                    }
                    if (bestScore > 10) {
                        if (scoreTotal != 5) {
                            drawTextLine(getString(14090290), 64, 100, 2, 1, screenGraphics2);
                        } else {
                            drawTextLine(getString(14090290), 64, 106, 2, 1, screenGraphics2);
                        }
                        if (scoreTotal != 5) {
                            drawTitles();
                        }
                        if (keyState != 0) {
                            releaseSlot(70);
                            releaseSlot(69);
                            releaseSlot(216);
                            clearPiles();
                            resetSelection();
                        }

                    }
                }
            }
            // Before frame 120, or while piles are still moving, confirm skips ahead by forcing
            // frame 120 and clearing the pile count.
            if ((lives < 120) || phase > 0) {

                screenGraphics2.setClip(0, 0, 128, 116);
                drawSoftKeys(0x04000000, false);
                if ((keyState & 0x10040) != 0) {
                    lives = 120;
                    phase = 0;
                }
            }
        }
        hudEnabled = false;
    }

    private static void clearPiles() {
        removeFromRenderList(hand);
        hand = null;
        removeFromRenderList(discard);
        discard = null;
        loadAllResources();
        resetBoard();
    }

    private static void prepareFinish() {
        running = false;
        if (!facingLeft && hasScore) {
            int firstLeads = 0;
            if (scores[0] > scores[1]) {
                firstLeads = 1;
            }
            setState((firstLeads == 1) ? 37 : 38);

            hudEnabled = false;
            return;
        }
        activeDialog.x = 44544;
        activeDialog.y = 35264;
        activeDialog.role = 3;
        activeDialog.action = 4;
        activeDialog.resetPosition();
        activeDialog.direction = 4;
        placeActor(0, 0, activeDialog, false);
        countdown = 2000;
        resetActors(true);
        actors2[2].dirty = false;
        phase2 = 24;
    }

    private static void updateCountdown() {
        running = false;
        countdown -= delta;
        if ((countdown <= 0) || (keyState & 0x10040) != 0) {
            clearRoundState();
            if (bonusCounter < 2 || !canContinue) {
                bonusCounter = 0;
                startRound();
            } else {
                bonusTimer2();
                setState(50);
                return;
            }
            releaseSlot(219);
            loadAllResources();
        } else {
            drawCursorBox(64, 58);
            drawSoftKeys(0x4000000, false);
        }
    }

    private static void clearRoundState() {
        resetGame4();
        clearOpponents();
    }

    private static boolean tryConsumeItem(int unit, int mask, int extraA, int extraB) {
        // The first 0x400 request only records bit 0x1000 and does not consume; a later request
        // can then use the item.
        if ((mask == 0x400) && ((continueCount & 0x1000) <= 0)) {
            continueCount |= 0x1000;
            return false;
        }
        // An item can be used only while saving is allowed and its bit is not yet in
        // continueCount. The call arguments and the current state are stored so applyItem can
        // apply them and return to that state.
        if (canSave && ((continueCount & mask) <= 0)) {
            if ((phase2 == 18) || (phase2 == 21)) {
                drawBar(0);
            }
            buttonState[0] = unit;
            buttonState[1] = mask;
            buttonState[2] = extraA;
            buttonState[3] = extraB;
            buttonState[4] = phase2;
            if (mask == 0x400) {
                playAnim(playerActor.scoreBuffer, 7);
                playerActor.scoreBuffer[8] &= ~1;
            } else if (mask == 0x200) {
                playAnim(ballCounts, 3);
            }
            setState(39);
            return true;
        }
        return false;
    }

    private static void finishTurn() {
        running = false;
        computeIndex(buttonState[0]);
        loadAllResources();
        if (gameType != 3) {
            setRound(0);
        }
        needsRedraw = false;
        phase2 = 12;
    }

    private static void applyItem() {
        if (!needsRedraw || (buttonState[1] == 0x400) || (buttonState[1] == 0x200)) {
            drawDialog(true);
            needsRedraw = true;
        }
        if ((keyState & 0x400040) != 0) {
            if (buttonState[1] == 0x200) {
                layoutMeters();
            } else if (buttonState[1] == 0x400) {
                playAnim(playerActor.scoreBuffer, 1);
                playerActor.scoreBuffer[8] |= (playerActor.flag == 1) ? 1 : 0;
            }
            // Marking the bit in continueCount makes each item kind usable once, until
            // continueCount is cleared elsewhere.
            continueCount |= buttonState[1];
            releaseSlot(buttonState[0]);
            loadAllResources();
            needsRedraw = false;
            setState(buttonState[4]);
        }
        hudEnabled = false;
    }

    private static void selectUnit() {
        Actor candidate = null;
        // The active unit is swapped only for a queued role-3 candidate with more than two units
        // ranked above it, and the previous unit's entry 25 counts the swap.
        if (((candidate = findHighestQueued()) != null) && (candidate.role == 3) && (countRankedAbove(candidate) > 2)) {
            unitStats[activeDialog.playerId][25]++;
            activeDialog = candidate;
        }
        resetPlayerState(true);
        resetActors(true);
        placeActor(0, 0, activeDialog, false);
        Actor.cameraLocked = true;
        lives = 0;
        activeDialog.dirty = true;
        setState(11);
    }

    private static void updateDelay() {
        drawCursorBox(64, 58);
        // While no frames have passed, waiting continues until the active unit has flag 0x4. Once
        // counting has begun, each call adds a frame, and the round starts after 10 frames with no
        // active animations, or at once when a score exists.
        if ((lives == 0) && ((activeDialog == null) || ((activeDialog.flags & 0x4) == 0))) {
            return;
        }
        if (((++lives >= 10) && (activeAnimations <= 0)) || hasScore) {
            checkDoorState(false);
            if (hasScore) {
                int scoreIndex = 0;
                if (scores[0] > scores[1]) {
                    scoreIndex = 1;
                }
                hudEnabled = false;
                setState((scoreIndex == 1) ? 37 : 38);
                return;
            }
            startRound();
        }
    }

    private static void cancelInput() {
        running = false;
        hudEnabled = false;
    }

    private static void gridActive() {
        running = false;
        resetPlayerState(true);
        player.selected = false;
        player.dirty = false;
        player.x = 53760;
        player.y = 38400;
        player.flags = 0;
        clearSelection2();
        resetLineup();
        for (int index = 1; index <= 9; ++index) {
            actors2[index].timer = 0;
            actors2[index].x = 0;
            actors2[index].y = 0;
        }

        drawCardSlot(2, (pageIndex == 0) ? 99840 : 7680, 9344);
        needsRedraw = false;
        hudEnabled = true;
        dialogOpen = true;
        lives = 0;
        facingLeft = true;
        resetBoard();
        lastLoadedIndex = 54;
    }

    private static void updateEvents() {
        running = false;
        hudEnabled = true;
        screenGraphics2.setClip(0, 0, 128, 116);
        drawCursorBox(64, 58);
        // Scripted intro sequence keyed on the frame counter.
        switch (lives) {
            case 5:
                queueSprite((pageIndex == 0) ? 99840 : 7680, 34560);
                break;
            case 17:
                queueSprite((pageIndex == 0) ? 65152 : 42368, 45824);
                break;
            case 35:
                actors2[7].x = 32768;
                actors2[7].y = 18432;
                actors2[8].x = 53760;
                actors2[8].y = 15616;
                actors2[9].x = 74752;
                actors2[9].y = 18432;
                actors2[3].enterAt(72192, 32128);
                break;
            case 40:
                actors2[4].enterAt(53760, 26112);
                break;
            case 45:
                actors2[6].enterAt(49152, 26624);
                break;
            case 50:
                actors2[5].enterAt(35328, 32128);
                break;
            case 85:
                actors2[2].enterAt(53760, 41472);
                break;
            case 90:
                actors2[1].enterAt(53760, 32000);
                placeActor(0, 0, actors2[1], true);
                break;
            case 200:
                focusUnit(2, 3);
                queueSprite(actors2[7].x + 4992, actors2[7].y + 2944);
                break;
            case 220:
                focusUnit(5, 2);
                queueSprite(actors2[8].x, actors2[8].y + 2944);
                break;
            case 221:
                actors2[5].moveTo(36864, 30592);
                break;
            case 240:
                focusUnit(4, 1);
                queueSprite(actors2[9].x - 4992, actors2[9].y + 2944);
                break;
            case 241:
                actors2[4].moveTo(62464, 26624);
                break;
            case 260:
                focusUnit(3, 4);
                placeActor(0, 0, actors2[1], true);
                break;
            case 261:
                actors2[3].moveTo(69632, 29696);
                break;
            case 280:
                focusUnit(2, 5);
                placeActor(0, 0, actors2[1], true);
                break;
            case 310:
                setState(55);
                lives = 0;
                break;
        }
        ++lives;
        if ((keyState & 0x410040) != 0) {
            setState(55);
            lives = 0;
        }
    }

    private static void drawMenu() {
        running = false;
        hudEnabled = false;
        if (!needsRedraw) {
            screenGraphics2.setClip(0, 0, 128, 116);
            drawCursorBox(64, 58);
        }
        drawTitledPanel(screenGraphics2, 15, -5, 90, 126, 0, "^" + labels3[activeSide2] + " " + getString(14090293), 1, true);
        for (int row = 0; row < 9; ++row) {
            int slot;
            // The lineup rotates from the stored start slot, wrapping past 8 back to 0.
            if ((slot = (currentRecord[activeSide2] + row)) > 8) {
                slot -= 9;
            } else if (slot < 0) {
                slot = 0;
            }
            int nameIndex = (activeSide2 * 20 + labels5[activeSide2][slot]);
            drawTextLine(((row + 1) + "- " + labels2[nameIndex]), 34, 17 + 10 * row, 2, 0, screenGraphics2);
        }

        screenGraphics2.setClip(0, 0, 128, 116);
        drawSoftKeys(0x4000000, false);
        // The lineup screen closes on a key or automatically at frame 40.
        if ((keyState & 0x410040) != 0 || lives == 40) {
            setState(56);
        }

        lives++;
    }

    private static void startNewGame() {
        running = false;
        dialogOpen = false;
        releaseSprites();
        releaseStars();

        // The page decides the starting state: page 0 starts at state 0 and any other page at
        // state 5.
        facingLeft = (pageIndex != 0);
        for (int i = 1; i <= 9; i++) {
            actors2[i].timer = 0;
            actors2[i].x = 0;
            actors2[i].y = 0;
        }
        setState(facingLeft ? 5 : 0);
    }

    private static void drawSummary() {
        if (lives >= 120) {
            drawUnits();
        }
        drawBackdrop();
        drawTitles();
        String teamLine = "^" + labels3[pageIndex];
        String promptLine = "^" + getString(14090292);
        // The frame is sized to the wider of the two lines plus 12 pixels, and centred across the
        // 128-pixel screen.
        int boxWidth = Math.max(indexOfName(teamLine), indexOfName(promptLine)) + 12;
        drawFrame(screenGraphics2, (128 - boxWidth) >> 1, 87, boxWidth, 37, 0, true);
        drawTextLine(teamLine, 64, 96, 2, 1, screenGraphics2);
        drawTextLine(promptLine, 64, 106, 2, 1, screenGraphics2);
        screenGraphics2.setClip(0, 0, 128, 116);
        drawSoftKeys(67108864, false);
    }

    private static void drawUnits() {
        // Names are drawn in world coordinates; the translate is undone afterwards so later
        // drawing stays in screen space.
        screenGraphics2.translate(-cameraX, -cameraY);
        resetSession();
        for (int i = 1; i <= 9; i++) {
            drawTextLine(labels2[actors2[i].playerId], actors2[i].x >> 7, (actors2[i].y >> 7) - 26, 2, 1, screenGraphics2);
        }

        screenGraphics2.translate(cameraX, cameraY);
    }

    private static void focusUnit(int unit, int anim) {
        clearSelection2();
        actors2[unit].highlighted = true;
        player.x = actors2[unit].x;
        player.y = actors2[unit].y;
        player.selected = true;
        player.dirty = true;
        Actor.marker.dirty = true;
        actors2[unit].startAnim(anim);
    }

    private static void drawBackdrop() {
        stadiumSprite.paint(screenGraphics2, 0, 352 - cameraX, 339 - cameraY, 0, 0, 0);
        stadiumSprite.paint(screenGraphics2, 1, 488 - cameraX, 339 - cameraY, 0, 0, 0);
    }

    private static void endLevel() {
        running = false;
        if (scoreTotal == 5) {
            resetSelection();
        }
        hudEnabled = false;
        needsRedraw = false;
        computeIndex(219);
        loadAllResources();
        statusText = getString(14090294);
        setState(58);
        lives = 0;
        if (scoreTotal == 5) {
            resetSelection();
        }
    }

    private static void updateMenuSelection() {
        running = false;
        hudEnabled = false;
        if (!needsRedraw) {
            boolean homeLeads = scores[homeTeam] > scores[awayTeam];
            // Bit 0 of the flag mask is set on every page except the first, e.g. page 0 gives
            // 0x10000 and page 1 gives 0x10001.
            int msk = 0x10000 | (lives > 0 ? 1 : 0);
            setFlags(msk);
            switch (lives) {
                case 0:
                    drawPageSelector(17, 28);
                    break;

                case 1:
                    drawUnitCard(screenGraphics2, 17, 18, 100, awayTeam, homeTeam, !homeLeads);
                    drawUnitCard(screenGraphics2, 17, 56, 100, homeTeam, awayTeam, homeLeads);
                    break;

                case 20:
                    drawHeaderTable(screenGraphics2, homeTeam, 8, 26);
                    break;

                case 2:
                    drawInningCell(screenGraphics2, homeTeam, homeLeads, 8, 26);
                    break;

                case 3:
                    drawInningCell(screenGraphics2, awayTeam, !homeLeads, 8, 26);
                    break;

                case 30:
                    drawHeaderTable(screenGraphics2, awayTeam, 8, 26);
                    break;

                case 21:
                    drawTotalsTable(screenGraphics2, homeTeam, 8, 21);
                    break;

                case 31:
                    drawTotalsTable(screenGraphics2, awayTeam, 8, 21);
                    break;

            }
        }
        int previousPage = lives;
        if ((keyState & 0x8000) != 0) {
            // Pages form a small tree encoded in lives: 0..3 is the main chain, 2 and 3 open
            // sub-pages 20/21 and 30/31 by multiplying by 10. Back from 20 or 30 divides by 10,
            // e.g. 30 returns to 3; back from 21 or 31 falls to the default and steps to 20 or 30.
            switch (lives) {
                case 0:
                    break;

                case 20:

                case 30:
                    lives /= 10;
                    break;

                default:
                    --lives;
            }
        } else if ((keyState & 0x10040) != 0) {
            // Confirm on 3 or 31 leaves the screen; confirm on 21 jumps back to page 3, skipping
            // the away sub-pages, and any other page steps forward by one.
            switch (lives) {
                case 3:

                case 31:
                    resetSelection();
                    break;

                case 21:
                    lives = 3;
                    break;

                default:
                    ++lives;
            }
        } else if ((keyState & 0x1000) != 0) {
            // Only pages 2 and 3 have sub-pages; pressing this key elsewhere changes nothing.
            switch (lives) {
                case 2:

                case 3:
                    lives *= 10;
                    break;

                default:
            }

        }

        needsRedraw = (previousPage == lives);
        introStep = ((previousPage == lives) ? introStep : 0);
        // On sub-pages introStep scrolls within the table and is clamped to 0..2; reaching either
        // end returns early so needsRedraw stays as set above.
        if (lives >= 20) {
            if ((keyState & 0x40008) != 0) {
                if (introStep <= 0) {
                    return;
                }
                --introStep;
            } else {
                if (((keyState & 0x200200) == 0) || (introStep >= 2)) {
                    return;
                }
                ++introStep;
            }
            needsRedraw = false;
        }
    }

    private static void drawUnitCard(Graphics graphics, int x, int y, int w, int team, int opp, boolean home) {
        String teamLabel = getString(home ? 14090295 : 14090297);
        int rowIndex = getScoreFor(team, 1);
        // A home team's runnerA entry, or otherwise its colorB entry, overrides the roster slot
        // found by getScoreFor; -1 in either table means no override. The else-if means colorB is
        // also used for a home team whose runnerA is -1.
        if (home && (runnerA[team] != -1)) {
            rowIndex = runnerA[team];
        } else if (colorB[team] != -1) {
            rowIndex = colorB[team];
        }

        // Names are stored 20 per team with roster names starting at offset 11, while roster stats
        // use 9 rows per team, so the same slot gives different indexes, e.g. team 1 slot 2 is
        // name 33 and stat 11.
        int nameIndex = (team * 20 + 11 + rowIndex);
        int statIndex = (team * 9 + rowIndex);
        drawTeamRow(graphics, x, y, w, team, labels2[nameIndex], teamLabel, 4);
        short stat2 = rosterStats[statIndex][23];
        short stat1 = rosterStats[statIndex][20];
        int totalSum = 0;
        // The opposing total adds stat columns 21 to 24 over all nine lineup entries of the
        // opponent.
        for (int slot = 0; slot < 9; ++slot) {
            int cardIndex = (opp * 20 + labels5[opp][slot]);
            totalSum += (unitStats[cardIndex][21] + unitStats[cardIndex][22]) + unitStats[cardIndex][23] + unitStats[cardIndex][24];
        }

        drawBadge(graphics, x - 1, y + 11, 1, 14090300, Integer.toString(stat1));
        drawBadge(graphics, x + 35, y + 11, 1, 14090301, Integer.toString(stat2));
        drawBadge(graphics, x + 71, y + 11, 0, 14090302, Integer.toString(totalSum));
    }

    private static void drawTiledStrip(Graphics graphics, int x, int y, int width) {
        int end = (x + width);
        // Tiles are 60 pixels wide. The loop draws whole tiles, and any remainder is covered by
        // one extra tile aligned to the right edge, overlapping the last one. For example a width
        // of 150 from x=0 draws tiles at 0 and 60, then one at 90.
        for (; x + 60 <= end; x += 60) {
            iconSprite.paint(graphics, 1, x, y, 0, 0, 0);
        }
        if (x < end) {
            iconSprite.paint(graphics, 1, end - 60, y, 0, 0, 0);
        }
    }

    private static void drawCardButton(Graphics graphics, int x, int y, int w, int cardIndex) {
        iconSprite.mode = cardIndex;
        iconSprite.paint(graphics, 0, x, y, 0, 0, 0);
        drawTextLine(cardDescriptions[cardIndex], x + 12 + 1, y + 2, 2, 1, screenGraphics2);
        drawTiledStrip(graphics, x + 26, y + 11, w - 26);
    }

    private static void drawTeamRow(Graphics graphics, int x, int y, int w, int cardIndex, String leftText, String rightText, int badgeKind) {
        drawCardButton(graphics, x, y, w, cardIndex);
        drawTextLine(leftText, x + 26, y + 1, 2, 0, screenGraphics2);
        drawTextLine(rightText, x + 130, y + 1, 2, 2, screenGraphics2);
        if ((badgeKind == 5) || (badgeKind == 4)) {
            tabSprite.paint(graphics, badgeKind, x + 131, y + 0, 0, 0, 0);
        }
    }

    // Returns the roster slot of the team whose entry 26 equals value, or -1.
    private static int getScoreFor(int team, int value) {
        int slot = -1;
        int base = team * 9;
        for (int k = 0; k < 9;
                ++k) {
            if (rosterStats[(base + k)][26] == value) {
                slot = k;
                break;
            }
        }

        return slot;
    }

}
