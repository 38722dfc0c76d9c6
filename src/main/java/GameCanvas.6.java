import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameTick;

    public static Object[] resources;

    private static Player musicPlayer2;

    private static Object audioData;

    public static int dirty;

    public static int[] counters = new int[4];

    public static int frameCount;

    public static byte mode;

    public static byte lineHeight;

    public static int menuIndex;

    public static int cursorX2;

    public static Image background;

    public static int cursorX3;

    public static int cursorY;

    public static int cacheX;

    public static int aimAngle;

    public static int cacheRight;

    public static int cameraX;

    public static int cameraY;

    public static int[][] boardCells;

    public static int[][] leftNormalsUpper;

    public static int[][] lookupGrid;

    public static int[][] altPalette;

    public static int[][] floorNormalsLower;

    public static int animFrame3;

    public static int anchorX;

    public static int phase2;

    public static int subPhase;

    public static int[] cursorPos;

    public static int[] actorTable;

    public static Actor playerActor;

    public static Actor partner;

    public static Actor player;

    public static int cursorCol;

    public static Sprite[] sprites;

    public static int accuracy;

    public static byte dirX;

    public static byte jumpFlag;

    public static byte fireFlag;

    public static int lastLoadedIndex;

    public static boolean busy;

    public static int difficulty2;

    public static boolean repaintNeeded;

    public static boolean facingLeft;

    public static boolean eventActive;

    public static boolean needsRedraw;

    public static boolean focusUnit;

    public static boolean exitRequested;

    public static Actor activeActor;

    public static Actor cameraTarget;

    public static short[][] unitStats;

    public static short[][] cardTable;

    public static String[] labels;

    public static String[] labelsA;

    public static byte[] bonusLetters;

    public static int activeSide;

    public static int activeSide2;

    public static int rightIndex;

    public static int lastSide;

    public static int[] ballCounts;

    public static int[] menuOrder;

    public static byte[] defaultSelection;

    public static int cardSlots;

    public static int idleCounter;

    public static int flags2;

    public static int difficulty;

    public static int phase;

    public static int bestScore;

    public static int goldAmount;

    public static int bonus;

    public static int highlightColor;

    public static int pointerX;

    public static int pointerY;

    public static int fieldLevel;

    public static int countdown;

    public static boolean bossActive;

    public static int[] bonusTable;

    public static Sprite menuSprite;

    public static Sprite cellSprite;

    public static int ballSpeedX;

    public static int ballSpeedY;

    public static int ballSpeedZ;

    public static int ballState;

    public static int[] bufferC;

    public static short[] starX;

    public static short[] starY;

    public static byte[] starSpeedX;

    public static byte[] starSpeedY;

    public static int[] starColor;

    public static Random random;

    public static final int[][] holeTable;

    public static int availableMask;

    public static int actorId;

    public static short[][] actorTiles;

    public static int introStep;

    public static int attackCount;

    public static Actor activeDialog;

    public static int[] gridPos;

    public static int cancelInput;

    public static int gridActive;

    public static boolean gridBlocked;

    public static int[] bufferE;

    public static boolean gameOver;

    public static int keyState;

    private static int blinkPhase;

    public static Image[] iconImages;

    public static int lastPlayerId;

    public static int bonusTimer;

    public static Graphics screenGraphics2;

    public static Actor[] actors2;

    public static boolean flagX;

    private static void paintScene() {
        // Mask 0x101 equal to 257 means both bits 0x100 and 0x1 must be set; either one alone is
        // not enough.
        if (phase2 == 3 && !facingLeft
                && (player.subState & 0x101) == 257) {
            // Actor.camX and camY are shifted right by 7 to reach the pixel units that cameraX and
            // cameraY use, so 128 camera units make one pixel.
            setAnimOffset(bonusTable, (Actor.camX >> 7) - cameraX,
                    (Actor.camY >> 7) - cameraY);
            addToRenderList(bonusTable, 1);
        }
        // Slots 0..15 of actors2 are drawn in slot order, so a higher slot paints over a lower
        // one; null or invisible slots are skipped.
        for (int slot = 0; slot < 16; slot++) {
            if (actors2[slot] != null && actors2[slot].visible) {
                // When bit 0x1 of player.subState is set, slot 0 is held back here and drawn after
                // the loop, so it ends up above every other slot.
                if (slot != 0 || (player.subState & 0x1) == 0) {
                    actors2[slot].draw(screenGraphics2);
                }
                // flushUnit runs for each visible slot even when slot 0's draw was deferred.
                flushUnit(slot);
            }
        }
        // This is the deferred draw of slot 0, but it is skipped when partner.scoreBuffer[7] is 5
        // or the player is hidden.
        if (player != null && (player.subState & 0x1) != 0
                && partner.scoreBuffer[7] != 5 && player.visible) {
            actors2[0].draw(screenGraphics2);
        }
        // renderList is called twice, first with a null Graphics and then with the screen, so the
        // first pass must accept null and do no drawing.
        renderList((Graphics) null);
        renderList(screenGraphics2);
        if (difficulty2 != 5
                && (phase2 == 3 || phase2 == 11)) {
            paintGrid();
        }
        if (difficulty2 != 5 && !gameOver
                && (player.subState & 0x400) == 0) {
            drawPanel();
        }
        if (phase2 == 3) {
            // The loop leaves slot at 10 when no actor matches, and that value is then passed to
            // showActorPanel.
            int slot = 1;
            if (facingLeft) {
                if (activeDialog != null) {
                    sprites[6].paintTransformed(screenGraphics2, 0,
                            activeDialog.scoreBuffer[2] - 7,
                            activeDialog.scoreBuffer[3] - 25, 0);
                }
            } else {
                // Marker above the first highlighted actor in slots 1..9
                for (; slot <= 9; slot++) {
                    Actor actor = actors2[slot];
                    // Only the first match in slots 1..9 gets the marker because of the break;
                    // every slot from 1 to 9 must be non-null, since the field reads here have no
                    // null check.
                    if (actor.spawned || actor == activeActor
                            || actor.kind == 5
                            || ((player.subState & 0x100) != 0
                                && lastPlayerId == actor.teamId
                                && findMarkedActor() == 0)) {
                        int frame = 0;
                        if (actor.mirrored) {
                            // Frame 4 is the mirrored version of the marker.
                            frame = 4;
                        }
                        // The marker sits 7 pixels to the left of and 25 pixels above
                        // scoreBuffer[2] and [3], which appear to be the actor's screen
                        // coordinates.
                        sprites[6].paintTransformed(screenGraphics2, frame,
                                actor.scoreBuffer[2] - 7,
                                actor.scoreBuffer[3] - 25, 0);
                        break;
                    }
                }
                if (!focusUnit) {
                    showActorPanel(slot);
                }
            }
        }
        if (gameOver) {
            // countdown is reset to 2000 on every frame while gameOver holds, so it only starts
            // running down once gameOver has cleared.
            countdown = 2000;
            if (!isAnimFinished(bufferE)) {
                if (difficulty2 != 5) {
                    if (facingLeft) {
                        if (ballSpeedX > 0) {
                            // These lines split the remaining distance to the camera target into
                            // ballSpeedX steps. The offsets 8192 and 7424 are 64 and 58 pixels in
                            // the scaled units; the same 64 and 58 are passed to slopeNormal in
                            // launchShot. The ballSpeedX > 0 guard prevents a division by zero.
                            ballSpeedY = (cameraTarget.posX - 8192 - (
                                    cameraX << 7)) / ballSpeedX;
                            ballSpeedZ = (cameraTarget.posY - 7424 - (
                                    cameraY << 7)) / ballSpeedX;
                        }
                        applyToQueued(1, true);
                    }
                    if (bufferE[7] <= 5
                            && bufferE[4] <= 12) {
                        // The shifted distance is scaled by 128/204, so a distance of 204 comes
                        // out as 128. The point (53760, 38400) is the same one that moveTo and
                        // posX/posY use elsewhere.
                        int distance = (player.distanceTo(53760, 38400) << 7) / 204;
                        int type = activeDialog.typeId;
                        // Column 24 of unitStats is always added. The second term comes from
                        // unitStats column 0 when difficulty2 is 1 or lower, and from actorTiles
                        // column 6 otherwise.
                        int rating = unitStats[type][24]
                                + (difficulty2 <= 1 ? unitStats[type][0] :
                                        actorTiles[type][6]);
                        String string = "^";
                        // Each of the dialogStyle values 1 to 3 picks its own heading string, and
                        // any other value falls through to the default.
                        switch (Actor.dialogStyle) {
                            case 1: string = string + getString(14090282);
                                    break;
                            case 2: string = string + getString(14090283);
                                    break;
                            case 3: string = string + getString(14090284);
                                    break;
                            default: string = string + getString(14090285);
                                     break;
                        }
                        // The "^" and "~" prefixes and the "|" separators are markup read by
                        // drawTextBlock.
                        String text = string + "|~"
                                + labels[type] + "|" + rating
                                    + ordinalSuffix(rating)
                                    + " " + getString(14090281) + "|"
                                    + distance + " " + getString(14090287);
                        resetSession();
                        drawFrame(screenGraphics2, 6, 58, 115, 59, 0, true);
                        cellSprite.palette = activeSide2;
                        cellSprite.paint(screenGraphics2, 1, 13, 70, 0, 0, 0);
                        drawTextBlock(text, 85, 69, 2, 1, false);
                    }
                }
                // The clip is limited to the top 58 rows so the bufferE animation cannot draw over
                // the info box, which starts at y 58.
                screenGraphics2.setClip(0, 0, 128, 58);
                setAnimOffset(bufferE, 64, 48);
                updateAndDraw(bufferE, screenGraphics2);
            } else {
                // When the bufferE animation finishes, the game moves to state 32 if facingLeft is
                // set and to state 23 otherwise; difficulty2 5 keeps the current state.
                gameOver = false;
                introStep = 0;
                animFrame3 = 0;
                if (difficulty2 != 5) {
                    if (facingLeft) {
                        setState(32);
                    } else {
                        setState(23);
                    }
                }
            }
        }
    }

    private static void resetRound() {
        player.resetState();
        if (phase2 != 3) {
            if (partner != null) {
                playAnim(partner.scoreBuffer, 1);
            }
            if (playerActor != null) {
                playerActor.standIdle();
            }
        }
    }

    public static int updateGame() {
        // When repaintNeeded is set, flag 6 is raised on every update.
        if (repaintNeeded) {
            setFlag(6, true);
        }
        playerActor.active = true;
        // difficulty2 5 skips all of the round logic and always returns 1 with lastLoadedIndex set
        // to 22.
        if (difficulty2 == 5) {
            if (bossActive) {
                startGame2();
            }
            lastLoadedIndex = 22;
            return 1;
        }
        Actor actor = findPendingActor();
        // While pressState is 1 the highlight is 0xFF0000 (red); otherwise it is 0x0000FF (blue).
        highlightColor = Actor.pressState == 1
                ? 16711680 : 255;
        if (bossActive || Actor.pressState == 1) {
            onRoundFailed();
            // After the third attack the turn ends with every actor inactive, and the method
            // returns 0.
            if (attackCount == 3) {
                eventActive = true;
                resetTurnState();
                clearActorFlags();
                return 0;
            }
        } else {
            handleDeath(actor);
            if (phase2 == 36) {
                clearActorFlags();
                return 0;
            }
        }
        if (facingLeft) {
            animFrame3 = 0;
            if (playerActor.scoreBuffer[5] == 4
                    || playerActor.scoreBuffer[5] == 5) {
                playerActor.standIdle();
            }
        }
        if (exitRequested) {
            playAnim(bufferC, 0);
            setAnimLooping(bufferC, false);
            ballState = 4;
            queueAnim(partner.scoreBuffer, 5, false);
        }
        // A pending actor starts the next play. The method returns 0 and sets lastLoadedIndex to
        // 3; without a pending actor it returns 1 and sets lastLoadedIndex to 22.
        if (actor != null) {
            if (exitRequested) {
                exitRequested = false;
                resetTurnState();
            }
            clearActiveSlot(false);
            actors2[2].mirrored = true;
            setSlotPositions(false);
            if (actor.role != 4) {
                if (actor.role == 2) {
                    actors2[4].subState = 32;
                    if (!facingLeft) {
                        actors2[4].kind = 0;
                    }
                } else if (actor.role == 3) {
                    actors2[5].subState = 32;
                    if (!facingLeft) {
                        actors2[5].kind = 0;
                    }
                }
            }
            if (facingLeft) {
                if (actor.role != 4) {
                    // Health loses 10% when flags2 is 0 and 5% when flags2 is 1. Integer division
                    // rounds the loss down, so health 95 with flags2 0 drops to 86. The value is
                    // read before assignRole and written back after it, so assignRole cannot
                    // overwrite it.
                    int health = actors2[2].health;
                    if (flags2 == 0) {
                        health -= health * 10 / 100;
                    } else if (flags2 == 1) {
                        health -= health * 5 / 100;
                    }
                    actors2[2].assignRole(actor.role);
                    actors2[2].health = health;
                    actors2[2].scoreBuffer[5] = 0;
                    resetAnim(actors2[2].scoreBuffer);
                } else {
                    actors2[2].setAction(4, false);
                }
                alignToActor(0, 0, player, false);
                updateQueued(true, false);
            } else {
                resetQueuedFlags();
                Actor.shotHeight = 64;
                actors2[2].spawned = true;
                actors2[2].stateBase = 2;
                actors2[2].posX = 53760;
                actors2[2].posY = 38400;
                alignToActor(0, 0, actors2[2], false);
            }
            // The player is moved onto slot 2 and then hidden and made inactive, while the partner
            // and playerActor are shown.
            player.posX = actors2[2].posX;
            player.posY = actors2[2].posY;
            Actor.redraw = true;
            partner.active = true;
            partner.visible = true;
            playerActor.active = true;
            playerActor.visible = true;
            player.active = false;
            player.visible = false;
            Actor.lives = 1920;
            idleCounter = -1;
            lastLoadedIndex = 3;
            return 0;
        }
        // eventActive is only set when ballState is not 4. ballState 4 is the exit animation
        // started above.
        if (ballState != 4) {
            eventActive = true;
        }
        lastLoadedIndex = 22;
        return 1;
    }

    public static void clearActorFlags() {
        playerActor.active = false;
        partner.active = false;
        player.active = false;
        player.visible = false;
    }

    /**
     * Each positive cell in columns 7..14 of the row uses up one of count, and the result is the
     * zero-based column of the last one consumed. If fewer than count cells are positive, the
     * result is 8, which is one past the last index. For example, with count 2 and positive cells
     * in columns 8 and 10, the result is 3.
     */
    private static int findSlotIndex(int count, int row) {
        int remaining = count;
        int index = 0;
        for (int column = 7; column <= 14; column++) {
            if (remaining > 0 && cardTable[row][column] > 0) {
                remaining--;
                index = column - 7;
            }
        }
        if (remaining != 0) {
            index = 8;
        }
        return index;
    }

    private static void paintMeterBoxes() {
        updateAndDraw(ballCounts, screenGraphics2);
        updateAndDraw(menuOrder, screenGraphics2);
    }

    private static void paintAccuracyText() {
        // When both bits 0x1 and 0x3 are set, the blinking PERFECT PITCH text below is shown
        // instead of these single results.
        if ((dirX & 0x3) != 3) {
            if ((dirX & 0x1) != 0) {
                drawTextLine("^PERFECT ACCURACY", 64,
                        ballCounts[3] + 14 + 15, 2, 1, screenGraphics2);
            } else if ((dirX & 0x4) != 0) {
                drawTextLine("^GOOD ACCURACY", 64,
                        ballCounts[3] + 14 + 15, 2, 1, screenGraphics2);
            } else if ((dirX & 0x2) != 0) {
                drawTextLine("^PERFECT POWER", 64,
                        ballCounts[3] + 14 + 15, 2, 1, screenGraphics2);
            }
        }
        if (accuracy == 0) {
            drawTextLine("POWER", ballCounts[2] + 18,
                    ballCounts[3] + 14, 2, 0, screenGraphics2);
        } else {
            drawTextLine("ACCURACY", ballCounts[2] + 18,
                    ballCounts[3] + 14, 2, 0, screenGraphics2);
            sprites[21].paint(screenGraphics2, 0, 43,
                    39, 0, 0, 0);
        }
        // (animFrame3 & 0x3) < 2 shows the text on two frames out of every four, which makes it
        // blink.
        if ((dirX & 0x3) == 3 && (animFrame3 & 0x3) < 2) {
            drawTextLine("^PERFECT PITCH", 64,
                    ballCounts[3] + 14 + 15, 2, 1, screenGraphics2);
            sprites[21].paint(screenGraphics2, 1,
                    43, 39, 0, 0, 0);
        }
    }

    private static void layoutMeters() {
        playAnim(ballCounts, 0);
        queueAnim(menuOrder, 1, false);
        setAnimOffset(ballCounts, 43, 39);
        setAnimOffset(menuOrder, 43, 39);
    }

    private static void setOpponentsActive(boolean active) {
        for (int slot = 10; slot < 14; slot++) {
            if (actors2[slot] != null) {
                actors2[slot].active = active;
            }
        }
    }

    private static void setLoop(boolean visible) {
        for (int slot = 10; slot < 14; slot++) {
            if (actors2[slot] != null) {
                actors2[slot].visible = visible;
            }
        }
    }

    /**
     * This does the same as setOpponentsActive; slots 10..13 hold the opponents.
     */
    private static void setOpponentsIdle(boolean active) {
        for (int slot = 10; slot < 14; slot++) {
            if (actors2[slot] != null) {
                actors2[slot].active = active;
            }
        }
    }

    private static void clearOpponents() {
        for (int slot = 10; slot < 14; slot++) {
            actors2[slot] = null;
        }
        activeDialog = null;
        Actor.dialogStyle = 0;
    }

    public static void launchShot() {
        int level;
        if (facingLeft) {
            // On the facingLeft path a shot is launched only once bestScore is more than 10 frames
            // ahead of animFrame3 and maxQueuedLevel returns a non-zero level; otherwise the
            // method returns without changing state.
            if (bestScore - animFrame3 > 10
                    && (level = maxQueuedLevel()) != 0) {
                clearActiveSlot(false);
                actors2[1].mirrored = true;
                player.posX = actors2[1].posX;
                player.posY = actors2[1].posY;
                initActorRange(1, 9);
                idleCounter = -1;
                setSlotPositions(true);
                actors2[1].assignRole(level);
                activeActor = player;
            } else {
                return;
            }
        } else if ((keyState & 0x1801) != 0) {
            clearActiveSlot(false);
            setSlotPositions(true);
            initActorRange(1, 9);
            idleCounter = -1;
            clearSelection2();
            actors2[1].mirrored = true;
            player.posX = actors2[1].posX;
            player.posY = actors2[1].posY;
            player.active = true;
            Actor.shotHeight = 115;
            if ((keyState & 0x800) != 0) {
                actors2[1].moveTo(72192, 32128);
                actors2[1].assignRole(1);
                actors2[1].scoreBuffer[7] = 4;
            } else {
                if ((keyState & 0x1) != 0) {
                    actors2[1].moveTo(53760, 26112);
                    level = 2;
                } else {
                    actors2[1].moveTo(53760, 38400);
                    level = 3;
                }
                actors2[1].assignRole(level);
            }
            for (int slot = 10; slot < 14; slot++) {
                Actor actor = actors2[slot];
                if (actor != null
                        && (actor.subState & 0x18) != 0) {
                    // Opponents with subState bits 0x18 set are also marked with 0x800 when the
                    // shot starts.
                    actor.subState |= 2048;
                }
            }
            setAnimPosition(actors2[1].scoreBuffer, actors2[1]
                    .scoreBuffer[6], 2, 0, false);
            queueAnim(actors2[1].scoreBuffer, -1, false);
            introStep = 0;
            alignToActor(0, 0, player, false);
            ballSpeedX = 0;
            slopeNormal(64, 58);
        } else {
            return;
        }
        setState(3);
    }

    private static void refreshActors() {
        Actor actor = findOtherActor(1, null);
        if (actor != null) {
            actor.updateSlot(1);
        }
        actor = findOtherActor(2, null);
        if (actor != null) {
            actor.updateSlot(2);
        }
        actor = findOtherActor(3, null);
        if (actor != null) {
            actor.updateSlot(3);
        }
        actor = findOtherActor(4, null);
        if (actor != null) {
            removeActor(4);
        }
    }

    /**
     * Only slots 1 to 3 spawn, and a slot spawns only if it is not already filled. The point in
     * each slot matches the one launchShot uses for levels 1 to 3.
     */
    private static void spawnActor(int slot) {
        Actor actor = null;
        if (slot == 1) {
            if (findOtherActor(1, null) == null) {
                actor = new Actor(10, 72192, 32128, 0,
                        0, true, true);
                actor.difficulty = 1;
                actor.role = 2;
                actor.kind = 3;
                actor.subState = 4;
                actor.lifeSpan = 372;
                actor.armTime = 0;
                actor.typeId = 11;
                actor.range = 2;
                actor.power = 128;
            } else {
                return;
            }
        } else if (slot == 2) {
            if (findOtherActor(2, null) == null) {
                actor = new Actor(10, 53760, 26112, 0,
                        0, true, true);
                actor.difficulty = 2;
                actor.role = 3;
                actor.kind = 3;
                actor.subState = 4;
                actor.lifeSpan = 376;
                actor.armTime = 0;
                actor.typeId = 2;
                actor.range = 4;
                actor.power = 256;
            } else {
                return;
            }
        } else if (slot == 3) {
            if (findOtherActor(3, null) == null) {
                actor = new Actor(10, 35328, 32128, 0,
                        0, true, true);
                actor.difficulty = 3;
                actor.role = 4;
                actor.kind = 3;
                actor.subState = 4;
                actor.lifeSpan = 376;
                actor.armTime = 0;
                actor.typeId = 1;
                actor.power = 384;
                actor.range = 8;
            } else {
                return;
            }
        } else {
            return;
        }
        actor.spawn();
    }

    private static void removeActor(int slot) {
        Actor actor = findOtherActor(slot, null);
        if (actor != null) {
            // The dialog reference is cleared before the actor is discarded, so activeDialog never
            // points at a removed actor.
            if (actor == activeDialog) {
                activeDialog = null;
            }
            discardActor(actor);
        }
    }

    public static void resetGame2() {
        playerActor.scoreBuffer[12] = 2;
        player.scoreBuffer[12] = 2;
        player.active = false;
        fillScreen2(16777215);
        animFrame3 = 0;
        setState(9);
    }

    private static void initStars() {
        starX = new short[60];
        starY = new short[60];
        starSpeedX = new byte[60];
        starSpeedY = new byte[60];
        starColor = new int[60];
        // The fixed seed gives the same star layout on every run.
        random = new Random(184594741L);
        for (int i = 0; i < 60; i++) {
            // nextInt() % 100 can be negative, so Math.abs folds x into 0..127 and y into 0..115,
            // where 134 - 18 is the play height.
            starX[i] = (short) Math.abs(random.nextInt()
                    % 100 * 128 / 100);
            starY[i] = (short) Math.abs(random.nextInt()
                    % 100 * (134 - 18) / 100);
            // No abs is taken here, so the starting X speed can range from -1 to 7.
            starSpeedX[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
            starSpeedY[i] = (byte) Math.abs(6
                    + random.nextInt() % 100 * 6 / 100);
            starColor[i] = random.nextInt() % 16777215;
        }
    }

    private static void updateStars() {
        for (int i = 0; i < 60; i++) {
            int roll = 0;
            if (i % 9 == 0) {
                // Only every ninth star draws a new roll; the others keep roll 0, which gives
                // choice 0 and so slows them by one, down to a floor of 0.
                roll = random.nextInt();
            }
            starY[i] += starSpeedY[i];
            if (starY[i] > 134 - 18) {
                starY[i] = 0;
            }
            starX[i] += starSpeedX[i];
            // The inner check after setting x to 0 can never pass. X speed is capped at 4, but a
            // negative starting speed can still make x go below 0.
            if (starX[i] > 128) {
                starX[i] = 0;
                if (starX[i] < 0) {
                    starX[i] += 128;
                }
            }
            int choice = roll % 10;
            if (choice > 8) {
                starSpeedX[i] = (byte) Math.min(starSpeedX[i] + 1, 4);
            } else if (choice < 2) {
                starSpeedX[i] = (byte) Math.max(starSpeedX[i] - 1, 0);
            }
            screenGraphics2.setColor(starColor[i]);
            int width = Math.abs(random.nextInt() % 4) + 1;
            int height = Math.abs(random.nextInt() % 4) + 1;
            screenGraphics2.fillRect(starX[i], starY[i], width, height);
        }
    }

    private static void releaseStars() {
        starX = null;
        starY = null;
        starSpeedX = null;
        starSpeedY = null;
        starColor = null;
        random = null;
    }

    private static boolean playIntro() {
        // With flagX set, the method only redraws the backdrop and keeps counting frames, and it
        // always returns true.
        if (flagX) {
            screenGraphics2.drawImage(background, 0, 0, 20);
            animFrame3++;
            return true;
        }
        // Once frame 19 is reached the intro is over, and the method returns true without drawing.
        if (animFrame3 >= 19 && !flagX) {
            animFrame3++;
            return true;
        }
        // Frame 0 draws the whole backdrop once into background, with setFlag(15) presumably
        // marking it for use; later frames only blit that image and draw overlays on top.
        if (animFrame3 == 0) {
            // Build the intro backdrop once into the background image
            releaseSlot(44);
            loadPalette();
            computeIndex(61);
            loadAllResources();
            sprites[23] = loadLayer(0, 0, false);
            sprites[25] = loadLayer(209, 0, false);
            cellSprite = loadLayer(28, 0, false);
            drawBarCell(13);
            screenGraphics2.setClip(0, 0, 128, 134 - 18);
            resetSession();
            fillGradient(screenGraphics2, 0, 0, 128, 24,
                    10855076, 12697280, 24);
            fillGradient(screenGraphics2, 0, 150, 128, 7,
                    11118248, 14342105, 24);
            fillGradient(screenGraphics2, 0, 145, 128, 38,
                    14276312, 11578799, 24);
            fillGradient(screenGraphics2, 0, 99, 128, 116 - 99, 11578799,
                    7499633, 24);
            sprites[23].paint(screenGraphics2, 1, 64, 37, 0, 0, 0);
            sprites[23].paint(screenGraphics2, 1, 64, 145, 0, 0, 0);
            screenGraphics2.drawImage((Image) resources[61], 0,
                    23, 20);
            sprites[23].paint(screenGraphics2, 0, -10, 100, 0, 0, 0);
            screenGraphics2.setColor(0);
            screenGraphics2.fillRect(45, 61, 85, 39);
            screenGraphics2.setColor(13152384);
            screenGraphics2.fillRect(46, 62, 83, 37);
            drawInset(screenGraphics2, 47, 63, 81, 35);
            drawTextBlock(getString(14352423), 48, 64, 2, 0, false);
            sprites[25].paint(screenGraphics2, 0, 64, 1, 0, 0, 0);
            restoreGraphics();
            setFlag(15, true);
        }
        if (animFrame3 < 19) {
            screenGraphics2.drawImage(background, 0, 0, 20);
        }
        if (animFrame3 == 18) {
            drawBarCell(12);
        }
        int fadeStep = 0;
        if (animFrame3 >= 5) {
            fadeStep = Math.min(animFrame3 - 5, 5);
        }
        if (animFrame3 >= 11) {
            // The slide-in moves 25 pixels per frame from frame 11 and stops at 75 from frame 13
            // onward.
            int offset = Math.min(animFrame3 - 10, 3) * 25;
            sprites[25].flipped = true;
            sprites[25].paintTransformed(screenGraphics2, 1, offset - 76,
                    23, 2);
            sprites[25].paintTransformed(screenGraphics2, 1, 128 - offset, 48, 1);
            sprites[25].flipped = false;
        }
        if (animFrame3 >= 14) {
            // The two side labels are loaded once from resource 116, which is then released.
            if (labelsA == null) {
                computeIndex(116);
                loadAllResources();
                labelsA = new String[2];
                labelsA[lastSide]
                        = getString(7602176 + defaultSelection[lastSide]);
                labelsA[rightIndex] = getString(7602176
                        + defaultSelection[rightIndex]);
                releaseSlot(116);
            }
            drawTextLine("^" + labelsA[lastSide], 30, 25, 2, 1, screenGraphics2);
            drawTextLine("^" + labelsA[rightIndex], 98, 50, 2, 1, screenGraphics2);
            sprites[25].paint(screenGraphics2, 1, 69, 43, 0, 0, 0);
        }
        animFrame3++;
        // At frame 19 the last image is drawn and the intro resources and sprites 23 and 25 are
        // freed.
        if (animFrame3 == 19) {
            restoreGraphics();
            screenGraphics2.drawImage(background, 0, 0, 20);
            releaseSlot(61);
            sprites[23] = null;
            sprites[25] = null;
        }
        return false;
    }

    private static void paintGrid() {
        if (!gridBlocked && gridActive != 0) {
            drawTileGrid(15, 15);
            setAnimOffset(gridPos, 3 + 33, 42);
            updateAndDraw(gridPos, screenGraphics2);
        }
        // holeTable row 0 is null, so holes are read from 1 to 4. Each row holds x, y and a sprite
        // frame, and the hole matching cancelInput shows the gridPos animation instead of its
        // sprite.
        for (int hole = 1; hole <= 4; hole++) {
            int x = holeTable[hole][0] - cameraX;
            int y = holeTable[hole][1] - cameraY;
            int frame = holeTable[hole][2];
            if (isNearScreen(hole)) {
                if (cancelInput != hole) {
                    sprites[8].paint(screenGraphics2, frame, x, y, 0, 0, 0);
                    appendRecord(8, x, y, 255, frame);
                } else {
                    setAnimOffset(gridPos, x, y);
                    updateAndDraw(gridPos, screenGraphics2);
                    applyScores(gridPos);
                }
            }
        }
    }

    private static void resetGridSelection() {
        cancelInput = 1;
        gridActive = 0;
        gridBlocked = true;
        queueAnim(gridPos, 0, true);
    }

    static {
        boardCells = buildSlopes(leftBounds);
        leftNormalsUpper = buildSlopes2(leftBounds);
        // The four lookup points are in the same 128-per-pixel scale used for actor positions.
        lookupGrid = new int[][]{{1024, 17792},
                {35840, 6144},
                {71680, 6144},
                {106496, 17792}};
        altPalette = buildSlopes(lookupGrid);
        floorNormalsLower = buildSlopes2(floorBounds);
        cursorPos = new int[2];
        actorTable = new int[390];
        sprites = new Sprite[36];
        lastLoadedIndex = -1;
        bonusLetters = new byte[2];
        defaultSelection = new byte[]{25, 25};
        difficulty = 1;
        highlightColor = -1;
        holeTable = new int[][]{null, {576, 256, 0}, {440, 200, 2},
                {264, 256, 1}, {428, 307, 0}};
    }
}
