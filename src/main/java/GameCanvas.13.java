import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static int soundState;
    private static Player mediaPlayer;
    private static int soundIndex;
    private static Object soundData;
    private static int loadedSound = -1;
    public static int tickCount;
    public static int[] keyStates = new int[4];
    public static int gameState;
    public static byte menuIndex;
    public static byte menuCount;
    public static int timer;
    private static int loadStep;
    public static int selection;
    public static Image backBuffer;
    public static int scrollX;
    public static int scrollY;
    public static int phaseTimer;
    public static int[][] leftBounds = {{0x0400, 0x4D80}, {0x8C00, 0x2000}, {0x11800, 0x2000}, {0x1A000, 0x4D80}};
    public static int[][] leftNormalsUpper = buildSlopes2(leftBounds);
    public static int[][] altOffsetTable = buildSlopes(floorBounds);
    public static int[][] floorNormalsLower = buildSlopes2(floorBounds);
    public static int lastEvent;
    public static int stageIndex;
    public static int subPhase;
    public static Actor playerActor;
    public static Actor partner;
    public static Actor player;
    public static int unitCount;
    public static Sprite[] sprites = new Sprite[36];
    public static byte drawCycle;
    public static int scoreTotal;
    public static boolean dragging;
    public static boolean paused2;
    public static boolean showHint;
    public static Actor activeActor;
    public static Actor cameraTarget;
    public static int targetX;
    public static int exitCode;
    public static boolean soundOn;
    public static boolean musicOn;
    public static short[][] unitStats;
    public static String[] pitcherNames;
    public static String[] cardDescriptions;
    public static byte[] teamIds = new byte[2];
    public static byte[][] lineups;
    public static byte[][] extraBytes;
    public static int activeSide2;
    public static int rightIndex;
    public static int lastSide;
    public static Sprite cursorSprite;
    public static byte[] battingOrder;
    public static int menuX;
    public static int menuY;
    public static int selectedItem = -1;
    public static int waveTimer;
    public static boolean gameOver2;
    public static boolean hasScore;
    public static Sprite logoSprite;
    public static int offsetX;
    public static int offsetY;
    public static int cameraSpeed;
    public static boolean continueFlag = false;
    public static boolean bonusActive;
    public static int ballState;
    public static int[] bufferA;
    public static int[] bufferB;
    public static int[] bufferC;
    public static Sprite effect;
    public static int pitchCount;
    public static String message;
    public static int[] bufferD;
    public static int pauseCounter;
    public static int attemptCount;
    public static int balls;
    public static int attackCount;
    public static int rallyCount;
    public static int matchType;
    public static short[] scores;
    public static byte[] armyIds;
    public static byte[] keysHeld;
    public static Actor activeDialog;
    public static int focusIndex;
    public static int[] lineupB;
    public static boolean gameOver;
    private static int delayTicks;
    public static Image[] iconImages;
    public static String[][] itemValues;
    public static byte[][][] frames;
    public static byte[][][][] animations;
    public static byte[] saved;
    public static int lineupCount;
    private static long[] cooldowns;
    public static short lastKey;
    public static Graphics drawGraphics;
    public long lastFrameTime;
    public static Actor[] actors2;
    public static Random random2;

    public static void resetQueuedFlags() {
        if (scoreTotal == 5) return;
        for (int i = 1; i <= 9; i++) {
            actors2[i].selected = false;
        }
    }

    private static void updateQueued(boolean flag, boolean flag2) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) == null || (actor.flags & 0x2000) != 0) continue;
            if (flag) {
                if (flag2) {
                    actor.state = 3;
                }
                actor.selected = true;
            } else if (actor.state == 3) {
                actor.selected = false;
            }
        }
    }

    public static int findMarkedActor() {
        for (int i = 1; i <= 9; i++) {
            if (actors2[i].selected) return i;
        }
        return 0;
    }

    private static void applyToQueued(int i, boolean flag) {
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actors2[i1]) == null || actor.energy <= 0 || (actor.flags & 0x2000) != 0) continue;
            if (flag) {
                if (actor.getCount() > 0) {
                    actor.apply(i);
                }
            } else {
                actor.apply(i);
                actor.selected = true;
            }
        }
    }

    private static void resetFocus() {
        focusIndex = 0;
        int i, i1;
        if ((player.flags & 0x01) != 0) {
            i = Actor.cx;
            i1 = Actor.cy;
        } else {
            i = player.x;
            i1 = player.y;
        }

        // The search starts from the shared Actor.cx/cy when flag bit 0x01 is set, and from the
        // player's own position otherwise. The result is dereferenced below, so it must not be
        // null.
        Actor actor = nearestEnemyInRange(i, i1, 1, 9);
        if ((player.flags & 0x100) == 0) {
            activeActor = actor;
        }
        // The selection is cleared first, so the nearest actor ends up as the only selected one
        // among slots 1..9.
        resetQueuedFlags();
        actor.selected = true;
        actor.priority = 1;
    }

    public static int countActorsAt(int i, boolean flag) {
        int tally = 0;
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actors2[i1]) != null && (actor.flags & 0x2000) == 0 && (flag && actor.getCount() == i || !flag && actor.rank == i)) {
                tally++;
            }
        }
        return tally;
    }

    public static Actor findLargestQueued() {
        Actor maxActor = null;
        int maxValue = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            // The test compares nextRank but stores rank as the running maximum, so the two fields
            // mix in the comparison. Flag bits 0x2000 and 0x04 both exclude an actor.
            if ((actor = actors2[i]) != null && (actor.flags & 0x2004) == 0 && actor.nextRank > maxValue) {
                maxValue = actor.rank;
                maxActor = actor;
            }
        }
        return maxActor;
    }

    public static Actor findSelectedActor() {
        for (int i = 1; i <= 9; i++) {
            if (actors2[i].pending) return actors2[i];
        }
        return null;
    }

    public static int computeLevel() {
        int curVal = 1;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            int thisVal;
            // Values run from 1 to 4, taken from the low two bits of rank. 1 is returned when no
            // queued actor qualifies.
            if ((actor = actors2[i]) != null && (actor.flags & 0x2000) == 0 && (thisVal = (actor.rank & 0x03) + 1) > curVal && (findLargestQueued() == null || (actor.flags & 0x04) == 0)) {
                curVal = thisVal;
            }
        }
        return curVal;
    }

    public static int findActorBySlot(int key) {
        if (key > 0) {
            for (int rank = 1; rank <= 9; rank++) {
                if (actors2[rank].getSlotId() == key) return rank;
            }
        }
        return 0;
    }

    public static boolean hasEntryWithN(int N) {
        for (int i = 1; i <= 9; i++) {
            Actor actor;
            if (((actor = actors2[i]).flags & 0x100) == 0 || actor.nextRank != N) continue;
            return true;
        }
        return false;
    }

    public static Actor findHighestQueued() {
        int maxVal = 0;
        Actor maxActor = null;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && actor.score > maxVal && (actor.flags & 0x2000) == 0) {
                maxVal = actor.score;
                maxActor = actor;
            }
        }
        return maxActor;
    }

    private static void refreshQueueCounts() {
        // armyIds and keysHeld are both cleared at indices 2..0, so they must hold at least three
        // entries.
        for (int idx = 2; idx >= 0; idx--) {
            armyIds[idx] = 0;
            keysHeld[idx] = 0;
        }
        for (int i1 = 10; i1 < 14; i1++) {
            Actor actor;
            if ((actor = actors2[i1]) == null || actor.rank >= 4) continue;
            // armyIds is indexed by rank - 1, so only ranks 1..3 land here; a rank of 0 or below
            // would give a negative index and throw.
            armyIds[actor.rank - 1] = (byte) actor.armyId;
        }
    }

    private static void commitQueue() {
        for (int i = 0; i < 3; i++) {
            byte pid = armyIds[i];
            // The array read comes before the pid == 0 check, so actors2[0] is read even for an
            // empty slot; a negative pid would throw before the skip.
            Actor member = actors2[pid];
            // Skip if slot is empty
            if (pid == 0) continue;
            if (member == null) continue;

            member.setIndex(i + 1);
            member.flags = 0x04;
            // Only pids 1..3 from armyIds are committed; each gets slot i + 1 and its flags are
            // overwritten with 0x04, dropping every other bit it held.
            member.resetState();
        }
        // Runs after the commit loop, so the front actor is only removed once the queued members
        // have been placed.
        removeFrontActor();
    }

    public static int countRankedAbove(Actor source) {
        int tally = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            // Ties count only for other actors, so the source never counts itself. The result is
            // the number of queued actors scoring lower than the source, plus those tied with it.
            if ((actor = actors2[i]) != null && (actor.flags & 0x2000) == 0 && (actor.score < source.score || actor != source && actor.score == source.score)) {
                tally++;
            }
        }
        return tally;
    }

    public static void endTurn(boolean flag) {
        // When scoreTotal is 5, endTurn takes a separate path. It skips the attempt count, the
        // state reset and the stat change.
        if (scoreTotal == 5) {
            startGame2();
        } else if (attemptCount < 2 || playerActor.stats[5] == 2) {
            attemptCount++;
        }

        setOpponentsIdle(false);
        commitQueue();
        player.flags |= 0x0400;

        if (flag) {
            player.active = false;
            player.locked = false;
        }

        if (scoreTotal != 5) {
            for (int i = 1; i <= 9; i++) {
                actors2[i].state = 0;
            }
        }

        // A third attempt, or later, ends the round here, before the stat decrement and the flag-7
        // step below.
        if (attemptCount > 2) {
            resetTurnState();
            endRound(false);
            return;
        }

        if (scoreTotal != 5) {
            if (!bonusActive) {
                // Only applies outside bonus play. This decrements the player's stat entry 19
                // without a lower bound.
                unitStats[playerActor.actorId][19]--;
            }
            setFlag(7, true);
            initSortOrder(3);
        }
    }

    public static void restart() {
        System.gc();

        lastEvent = 0;
        player.active = false;
        player.locked = false;
        player.flags &= 0xFFFFFFFE;
        gameOver = true;

        playAnim(dragging ? lineupB : lineupB, dragging ? 0 : 1);
        resetAnim(lineupB);

        if (scoreTotal == 5) {
            recordScore();
            newGame2();
            return;
        }

        // Scales power by 128/204. A result above 540 is replaced by about 540 plus two rolls of
        // -9..9, then converted back with *204 >> 7. For example, a sum of 545 gives 545*204 >> 7
        // = 868.
        int power = (player.power << 7) / 204;

        if (power > 540) {
            // Java's % keeps the sign of nextInt(), so each roll can be negative.
            int randLo = 540 + random2.nextInt() % 10;
            int randHi = random2.nextInt() % 10;
            int combined = randLo + randHi;
            combined *= 204;
            player.power = combined >> 7;
        }

        if (activeSide2 == rightIndex) {
            setFlag(8, true);
        }

        updatePlayerStats();
        markActorsExcept(true, findMarkedActor());
        resetTurnState();

        if (dragging) {
            cameraSpeed = 16;
            cameraTarget = activeDialog;
            targetX = activeActor.x;
            exitCode = activeActor.y;
            offsetX = 0x2000;
            offsetY = 0x1D00;
        }
    }

    private static void removeFrontActor() {
        if (activeDialog != null) {
            for (int i = 10; i < 14; i++) {
                if (actors2[i] == activeDialog) {
                    // The counter is guarded so it never drops below zero. The slot is nulled, so
                    // later loops over 10..13 must tolerate null.
                    if (Actor.queuedCount > 0) {
                        Actor.queuedCount--;
                    }
                    activeDialog = null;
                    actors2[i] = null;
                    return;
                }
            }
        }
    }

    private static void clearSelection2() {
        for (int i = 1; i <= 9; i++) {
            actors2[i].pending = false;
        }
    }

    public static void markActorsExcept(boolean queueFlag, int skip) {
        for (int i = 1; i <= 9; i++) {
            Actor actor;
            // Any flag bit in 0x48E qualifies an actor. Its flags are then replaced with 0x10 and
            // not merged, and the skip index keeps one slot unchanged.
            if (skip != i && ((actor = actors2[i]).flags & 0x48E) != 0) {
                actor.state = 3;
                actor.flags = 0x10;
                if (queueFlag) {
                    actor.flags |= 0x8000;
                }
            }
        }
    }

    public static void clearBlockedFlags() {
        for (int i = 1; i <= 9; i++) {
            actors2[i].flags &= 0xFFFF7FFF;
        }
    }

    private static Actor findPendingActor() {
        int maxRank = 0;
        int bestIndex = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && actor.active && (actor.flags & 0x2000) == 0 && actor.state == 2 && actor.rank > maxRank) {
                maxRank = actor.rank;
                bestIndex = i;
            }
        }
        // bestIndex stays 0 only when nothing qualified, because valid queued slots start at 10.
        return bestIndex == 0 ? null : actors2[bestIndex];
    }

    public static Actor findOtherActor(int k, Actor exclude) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && actor != exclude && actor.rank == k && (actor.flags & 0x2000) == 0) {
                return actor;
            }
        }
        return null;
    }

    public static boolean hasActiveOther(int k, Actor exclude) {
        Actor other;
        return (other = findOtherActor(k, exclude)) != null && (other.flags & 0x04) != 0;
    }

    private static int maxQueuedLevel() {
        int maxRank = 0;
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && actor.active && actor.state == 2 && actor.rank > maxRank && (actor.flags & 0x2000) == 0) {
                maxRank = actor.rank;
            }
        }
        return maxRank;
    }

    public static void setSlotPositions(boolean flag) {
        actors2[3].x = 0x11A00;
        actors2[3].y = 0x7D80;
        actors2[4].x = 0xD200;
        actors2[4].y = 0x6600;
        actors2[5].x = 0x8A00;
        actors2[5].y = 0x7D80;
        actors2[6].x = 0xC000;
        actors2[6].y = 0x6800;
        if (flag) {
            actors2[2].x = 0xD200;
            actors2[2].y = 0x9600;
        }
    }

    private static int indexOfY(int v) {
        int idx = -1;
        for (int i = 0; i < 9; i++) {
            if (saved[i + 9] == v) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    private static void advanceQueued() {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && actor.rank != 4 && (actor.flags & 0x2000) == 0) {
                actor.nextRank = actor.rank + 1;
                actor.state = 1;
            }
        }
    }

    // Moves the last byte into position idx2 and returns a copy one byte shorter
    private static byte[] removeByteAt(byte[][] arr, int idx, int idx2) {
        byte[] src;
        int len;
        // A one-element array gives null instead of an empty array. The last byte overwrites
        // src[idx2] in place, so the source row is changed too. For example, {4,7,9} with idx2 = 0
        // becomes {9,7,9}, and the returned copy is {9,7}.
        if ((len = (src = arr[idx]).length - 1) == 0) return null;
        byte[] out = new byte[len];
        src[idx2] = src[len];
        System.arraycopy(src, 0, out, 0, out.length);
        return out;
    }

    private static Actor findActorByActorId(int key) {
        for (int i = 10; i < 14; i++) {
            Actor actor;
            if ((actor = actors2[i]) != null && (actor.flags & 0x2000) == 0 && actor.actorId == key) {
                return actor;
            }
        }
        return null;
    }

    private static boolean canAct(boolean flag) {
        if (scoreTotal == 5) return false;
        // This returns false when a non-continue state is not ready, when an unforced action is
        // blocked by earlier attempts or balls or by a lineup condition, or when a forced action
        // finds the queue empty.
        if (!continueFlag && (gameOver2 || subPhase != 34 || !flag) && (subPhase != 7 || partner.state == 2)
                || (attemptCount != 0 || balls != 0 || unitStats[lineups[0][battingOrder[0]]][10] == 1 && extraBytes[0] == null) && !flag
                || Actor.queuedCount <= 0 && flag) {
            return false;
        }
        return true;
    }

    private static boolean isInRange16To21() {
        if (subPhase >= 16 && subPhase <= 21) return true;
        return false;
    }

    private static void checkDoorState(boolean i) {
        if (i) {
            // Checks only apply once rallyCount reaches 2 * matchType. For the true case the check
            // starts one rally earlier. The parity of rallyCount selects which side must lead.
            if (rallyCount + 1 < matchType << 1) return;
            if ((rallyCount & 1) != 0) {
                if (scores[rightIndex] <= scores[lastSide]) return;
            } else if (scores[lastSide] <= scores[rightIndex]) return;
        } else {
            if (hasScore) return;
            if (rallyCount < matchType << 1) return;
            if ((rallyCount & 1) != 0) return;
            if (scores[rightIndex] <= scores[lastSide]) return;

            setOpponentsActive(false);
            // '\03' is the char literal for the int 3.
            attackCount = '\03';
            player.active = false;
            player.locked = false;
        }
        // Reached only when every guard above passes. After that, hasScore stops the false branch
        // from running again.
        hasScore = true;
    }

    private static String ordinalSuffix(int j) {
        switch (suffixCode(j)) {
            case 3:
                return "ST";
            case 4:
                return "ND";
            case 5:
                return "RD";
            default:
                return "TH";
        }
    }

    /**
     * Codes 3, 4 and 5 map to ST, ND and RD. 11 to 13 always give TH, so 12 becomes "12TH" and 22
     * becomes "22ND".
     */
    private static int suffixCode(int n) {
        if (n >= 11 && n <= 13) return 6;
        if (n % 10 > 0 && n % 10 < 4) {
            switch (n % 10) {
                case 1:
                    return 3;
                case 2:
                    return 4;
                default:
                    return 5;
            }
        }
        return 6;
    }

    private static void drawPanel(int relX) {
        if (scoreTotal == 5) return;
        if (findOtherActor(2, null) == null) {
            // The caller's clip is saved here and restored after drawing, so the 48x17 panel clip
            // does not leak out.
            int clipX = drawGraphics.getClipX();
            int clipY = drawGraphics.getClipY();
            int clipW = drawGraphics.getClipWidth();
            int clipH = drawGraphics.getClipHeight();
            drawGraphics.setClip(39, 38 + relX, 48, 17);

            if (paused2 || ballState == 1 || ballState == 2) {
                drawBar(relX);
            }

            setTextSpacing(-1, 1, 9);

            if (paused2) {
                drawTextLine("^" + Actor.waveNumber + " " + getString(14090286), 64, relX + 42, 2, 1, drawGraphics);
            } else {
                switch (ballState) {
                    case 1:
                        setAnimOffset(bufferD, 64, 55 + relX);
                        sprites[2].frame = 2;
                        updateAndDraw(bufferD, drawGraphics);
                        sprites[2].frame = 0;
                        break;
                    case 2:
                        // pauseCounter cycles from 50 down to 0 and then wraps back to 50. Values
                        // 30..39 show the name, 21..29 and 40..50 show "GO", and 20 and below show
                        // nothing.
                        if (--pauseCounter <= 20) {
                            if (pauseCounter < 0) {
                                pauseCounter = 50;
                            }
                        } else if (pauseCounter >= 30 && pauseCounter < 40) {
                            // Names longer than 14 characters are swapped for the cardDescriptions
                            // entry at the same index.
                            drawTextLine("^" + (pitcherNames[rightIndex].length() > 14 ? cardDescriptions : pitcherNames)[rightIndex], 64, 42 + relX, 2, 1, drawGraphics);
                        } else {
                            drawTextLine("^GO", 64, 42 + relX, 2, 1, drawGraphics);
                        }
                        break;
                    case 3:
                        if (!isAnimDone(bufferB)) {
                            setAnimOffset(bufferB, 39, 38 + relX);
                            updateAndDraw(bufferB, drawGraphics);
                            break;
                        }
                        if (!isAnimDone(bufferD)) {
                            setAnimOffset(bufferD, 64, 55 + relX);
                            updateAndDraw(bufferD, drawGraphics);
                            break;
                        }
                        resetAnim(bufferB);
                        resetAnim(bufferD);
                        break;
                    case 4:
                        setAnimOffset(bufferC, 39, 38 + relX);
                        updateAndDraw(bufferC, drawGraphics);
                        break;
                    case 5:
                        effect.draw(drawGraphics, 0, 39, 38, 0, 0, 0);
                        break;
                    case 6:
                        setAnimOffset(bufferA, 39, 38 + relX);
                        updateAndDraw(bufferA, drawGraphics);
                        break;
                    case 7:
                        setAnimOffset(bufferA, 39, 38 + relX);
                        updateAndDraw(bufferA, drawGraphics);
                        break;
                    case 8:
                        setAnimOffset(bufferA, 39, 38 + relX);
                        updateAndDraw(bufferA, drawGraphics);
                        break;
                    case 9:
                        setAnimOffset(bufferA, 39, 38 + relX);
                        updateAndDraw(bufferA, drawGraphics);
                        break;
                    default:
                        break;
                }
            }
            drawGraphics.setClip(clipX, clipY, clipW, clipH);
        }
        // Runs on every call, including when the panel itself was skipped because a rank-2 actor
        // exists.
        resetSession();
    }

    public static void drawBar(int relX) {
        if (findOtherActor(2, null) == null) {
            drawBuffered(drawGraphics, 39, 38 + relX, 48, 17, 0, relX);
        }
    }

    // Picks a random panel event (roll 0..99; rolls of 85 and above show nothing)
    private static void spawnEvent() {
        // Math.abs is needed because the % result can be negative. Events 0..14, 15..29, 30..44,
        // 45..59 and 60..84 give states 7, 8, 2, 6 and 9, each with 15% or 25% odds.
        int event = Math.abs(random2.nextInt() % 100);
        paused2 = false;
        ballState = 0;
        // The previous animation is removed from the render list before the new roll. This stops a
        // stale bufferA from being drawn next to the new one.
        releaseBufferA();
        int from = -1, layer = -1, to = -1;

        if (event < 15) {
            from = 31;
            layer = 0;
            to = 30;
            ballState = 7;
            setFlag(8, false);
        } else if (event < 30) {
            from = 33;
            layer = 0;
            to = 31;
            ballState = 8;
            setFlag(22, false);
        } else if (event < 45) {
            pauseCounter = 50;
            ballState = 2;
            setFlag(20, false);
        } else if (event < 60) {
            from = 30;
            layer = 0;
            to = 29;
            ballState = 6;
            setFlag(20, false);
        } else if (event < 85) {
            from = 29;
            layer = 0;
            to = 32;
            ballState = 9;
            setFlag(17, false);
        }

        // Only states that need an animation create one. States 0 and 2 have no sprite indices
        // set.
        if (ballState != 0 && ballState != 1 && ballState != 2) {
            bufferA = createSpriteAt(from, to);
            sprites[to].setBounds(0, 0, -1, -1);
            sprites[to].update();
            playAnim(bufferA, layer);
        }
    }

    private static void releaseBufferA() {
        removeFromRenderList(bufferA);
        bufferA = null;
    }

    private static void drawSplitBar(int x, int y, int w, int h) {
        drawGraphics.setColor(4553766);
        // The bars are offset by one pixel. An odd h puts the extra row in the lower band: h = 7
        // gives 3 rows on top and 4 below.
        drawGraphics.fillRect(x + 1, y + 1, w, h >> 1);
        drawGraphics.setColor(6659142);
        drawGraphics.fillRect(x + 1, y + 1 + (h >> 1), w, (h >> 1) + (h & 1));
    }

    // Draws a two-colour triangular arrow pointing in direction dir (0..3)
    private static void drawArrow(int cx, int cy, int size, int dir, int c1, int c2, boolean clipped) {
        // The clip is reset to the full 128x116 area, so any caller clip is discarded and not
        // restored afterwards.
        drawGraphics.setClip(0, 0, 128, 116);
        int x1, y1, x2, y2, x3, y3;
        switch (dir) {
            case 0:
                x1 = cx - size;
                y1 = cy;
                x2 = cx;
                y2 = cy - size;
                x3 = cx + size;
                y3 = cy;
                break;
            case 1:
                x1 = cx;
                y1 = cy - size;
                x2 = cx + size;
                y2 = cy;
                x3 = cx;
                y3 = cy + size;
                break;
            case 2:
                x1 = cx + size;
                y1 = cy;
                x2 = cx;
                y2 = cy + size;
                x3 = cx - size;
                y3 = cy;
                break;
            default:
                x1 = cx;
                y1 = cy + size;
                x2 = cx - size;
                y2 = cy;
                x3 = cx;
                y3 = cy - size;
                break;
        }

        if (clipped) {
            switch (dir) {
                case 0:
                    // With clipping on, the arrow is trimmed to a band size*2 - 1 wide around the
                    // centre.
                    drawGraphics.setClip(cx - size + 1, 0, size * 2 - 1, 116);
                    break;
                case 1:
                    drawGraphics.setClip(0, cy - size + 1, 128, size * 2 - 1);
                    break;
                case 2:
                    drawGraphics.setClip(cx - size + 1, 0, size * 2 - 1, 116);
                    break;
                default:
                    drawGraphics.setClip(0, cy - size + 1, 128, size * 2 - 1);
                    break;
            }
        } else {
            drawGraphics.setClip(0, 0, 128, 116);
        }

        drawGraphics.setColor(c1);
        drawGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);

        // The inner triangle is pulled inward by one or two pixels per vertex, so colour c1 stays
        // visible as an outline.
        switch (dir) {
            case 0:
                x1 += 2;
                y1 -= 1;
                y2 += 1;
                x3 -= 2;
                y3 -= 1;
                break;
            case 1:
                x1 += 1;
                y1 += 2;
                x2 -= 1;
                x3 += 1;
                y3 -= 2;
                break;
            case 2:
                x1 -= 2;
                y1 += 1;
                y2 -= 1;
                x3 += 2;
                y3 += 1;
                break;
            default:
                x1 -= 1;
                y1 -= 2;
                x2 += 1;
                x3 -= 1;
                y3 += 2;
                break;
        }

        drawGraphics.setColor(c2);
        drawGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
