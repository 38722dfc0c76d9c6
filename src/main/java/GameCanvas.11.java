import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static Player musicPlayer;
    private static Object soundResource;
    private static boolean soundBusy = false;
    public static int[][] dataTables = new int[15][];
    public static int stageIndex;
    public static byte[] resourceBytes;
    public static int level;
    public static int roundCount;
    public static int roundIndex;
    public static int playMode;
    public static Image backgroundImage;
    public static int scrollMode;
    public static int cameraX;
    public static int cameraY;
    public static int lastState;
    public static int subState;
    public static int savedSubState;
    public static int state;
    public static int returnState;
    public static int[] cursorPositions = new int[2];
    public static Actor hero;
    public static Actor rival;
    public static Actor ball;
    public static Sprite[] sprites = new Sprite[36];
    public static int turnPhase;
    public static byte bonusFlags;
    public static byte scoreTotal;
    public static byte landingScore;
    public static byte timingScore;
    public static int queuedState = -1;
    public static boolean screenDrawn;
    public static int gameMode;
    public static boolean trainingMode;
    public static boolean resultShown;
    public static boolean messageShown;
    public static boolean hintAvailable;
    public static Actor focusActor;
    public static Actor panTarget;
    public static int panOffsetX;
    public static int panOffsetY;
    public static int panStartX;
    public static int panStartY;
    public static boolean followTarget;
    public static boolean roundStarted;
    public static short[][] shortTables;
    public static short[][] pathTables;
    public static String[] names;
    public static short[] values;
    public static String[] labels;
    public static String[] playerNames;
    public static byte[][] levelData;
    public static byte[][] layoutData;
    public static byte[][] courseData;
    public static byte[] levelBytes;
    public static int homeSide;
    public static int awaySide;
    public static int homeChoice;
    public static int awayChoice;
    public static boolean showPrompt = true;
    public static Sprite cursorSprite;
    public static Sprite effectSprite;
    public static int[] firstMeter;
    public static int[] secondMeter;
    public static byte[] roundResults;
    public static int frameTimer;
    public static int tick;
    public static int speedFactor = 1;
    public static int markerX;
    public static int markerY;
    public static int markerColor = -1;
    public static int bonusTimer;
    public static int waitTimer;
    public static int promptTimer;
    public static int effectX = 0;
    public static int effectY = 0;
    public static int effectTime = 0;
    public static boolean replayActive;
    public static int[] animData;
    public static int selectedSlot;
    public static int[][] animTables;
    public static boolean ready;
    public static boolean introPlaying;
    public static Sprite overlaySprite;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int panSteps;
    public static int panStepX;
    public static int panStepY;
    public static boolean redraw = true;
    public static boolean handleInput = false;
    public static boolean effectActive;
    public static int targetX;
    public static int targetY;
    public static int[] trackA;
    public static int[] trackB;
    public static int[] trackC;
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    public static int distance;
    public static int bestDistance = 0;
    public static int infoPage;
    public static int scrollPos;
    public static int scrollMax;
    public static int scrollSpeed;
    public static int throwCount = 0;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int bestThrow = 0;
    public static int lastThrow = 0;
    public static int windowX;
    public static int windowY;
    public static int windowW;
    public static int messageDelay;
    public static int windowH;
    public static int windowStyle;
    public static int missStreak;
    public static int hitStreak;
    public static int comboCount;
    public static int multiplier;
    public static int bestCombo;
    public static short[] matchScores;
    public static byte[] history;
    public static byte[] stepsA;
    public static byte[] stepsB;
    public static Actor target;
    public static int deferredState;
    public static int menuIndex;
    public static int[] trailData;
    public static int optionIndex;
    public static int resultCode;
    public static int[] effectAnim;
    public static int[] extraAnim;
    public static boolean matchOver;
    public static int keyHeld;
    public static int keyReleased;
    public static int keysPressed;
    public static int lastKey;
    public static int repeatDelay;
    public static int pointerX;
    public static int pointerY;
    public static boolean comboReset = false;
    public static int difficulty = 8;
    public static int bonusLevel = 0;
    public static int loopCount = 0;
    public static int menuScroll;
    public static boolean pauseAllowed;
    public static int pageIndex;
    public static String[] textLines;
    public static String[][] textPages;
    public static String titleText;
    public static int textScroll;
    public static int textHeight;
    public static int lineCount;
    public static int pageCount;
    public static int fadeLevel;
    public static int fadeStep;
    public static int blinkTimer;
    public static int titleTimer;
    public static int introTimer;
    public static byte[] firstPicks;
    public static byte[] secondPicks;
    public static byte[] thirdPicks;
    public static byte[] fourthPicks;
    public static boolean altPrompt;
    public static byte[] penalties;
    public static byte comboLevel;
    public static byte attemptNumber;
    public static short speed;
    public static int bestSpeed;
    public static int energy;
    public static Graphics graphics;
    public static int frameDelta;
    public static Actor[] actors;

    private void updateFrame() {
        if (pauseAllowed && (keysPressed & 0x2000) != 0 && state != 8 && state != 15) {
            changeState(10);
            return;
        }
        // Drawing is limited to the 128x116 play area. Each state handler may clear redraw or
        // handleInput to skip this frame's drawing or key handling.
        graphics.setClip(0, 0, 128, 116);
        redraw = true;
        handleInput = true;
        // some states run an entry step and then fall through to their regular handler
        switch (state) {
            case 0:
                runState0();
                break;
            case 1:
                runState1();
                break;
            case 2:
                enterState2();
            case 3:
                runState3();
                break;
            case 5:
                runState0();
                break;
            case 6:
                runState6();
                break;
            case 7:
                runState7();
                break;
            case 10:
                enterState10();
            case 8:
                runState8();
                break;
            case 9:
                runState9();
                break;
            case 36:
                enterState36();
            case 11:
                runState11();
                break;
            case 39:
                enterState39();
            case 12:
                runState12();
                break;
            case 37:
            case 38:
                enterState37();
            case 13:
            case 14:
                runState13();
                break;
            case 15:
                runState15();
                break;
            case 16:
                runState16();
                break;
            case 17:
                runState17();
                break;
            case 18:
                runState18();
                break;
            case 19:
                runState19();
                break;
            case 21:
                runState21();
                break;
            case 22:
                runState22();
                break;
            case 23:
                enterState23();
            case 24:
                runState24();
                break;
            case 25:
                enterState25();
            case 26:
                runState26();
                break;
            case 27:
                runState27();
                break;
            case 28:
                runState28();
                break;
            case 29:
                runState29();
                break;
            case 30:
                enterState30();
            case 31:
                runState31();
                break;
            case 32:
            case 40:
                enterState32();
            case 33:
            case 41:
                runState33();
                break;
            case 34:
                runState34();
                break;
            case 35:
                runState35(infoPage);
                break;
            case 46:
                enterState46();
            case 42:
                enterState42();
            case 43:
                runState43();
                break;
            case 44:
                runState44();
                break;
            case 45:
                runState45();
                break;
            case 48:
                runState48();
                break;
            case 50:
                runState50();
                return;
            case 51:
                runState51();
                break;
            case 52:
                runState52();
                break;
            case 53:
                runState53();
                break;
            case 54:
                runState54();
                break;
            case 55:
                runState55();
                break;
            case 56:
                runState56();
                break;
            case 57:
                runState57();
                break;
            case 58:
                runState58();
                break;
            case 59:
                enterState59();
            case 60:
                runState60();
                break;
            case 61:
                runState61();
                break;
            default:
                break;
        }
        if (redraw) {
            redraw = false;
            drawBackground();
            drawActors();
            drawForeground();
            if (markerColor != -1) {
                graphics.setColor(markerColor);
                graphics.setClip(0, 0, 128, 116);
                // Marker coordinates are in 1/128-pixel units. The operator order is (markerX -
                // 512) >> 7, so markerX = 1536 draws the 8x8 dot at x = 8. That is a shift of 512
                // units, or 4 pixels, so the dot is centred on the marker.
                graphics.fillArc(markerX - 512 >> 7, markerY - 512 >> 7, 8, 8, 0, 360);
            }
            drawStateOverlay();
            drawHud();
            // A deferred state is entered only after the frame is drawn and any message delay has
            // run out. This lets the last frame of the current state reach the screen first.
            if (deferredState > 0 && messageDelay == 0) {
                changeState(deferredState);
            }
            if (effectActive) {
                // the first frame of each effect variant starts its sound
                if (effectAnim[7] == 2 && effectAnim[4] == 0) {
                    if (effectAnim[5] == 2) {
                        playSound(0, true);
                    } else if (effectAnim[5] == 1) {
                        playSound(1, true);
                    } else if (effectAnim[5] == 0) {
                        playSound(gameMode == 5 ? 3 : 2, true);
                    }
                }
                drawAnimation(effectAnim, graphics);
                if (isAnimationFinished(effectAnim)) {
                    effectActive = false;
                }
            }
            // The aim guide is drawn after the effect animation, so it stays on top of it.
            // Training rounds and finished matches show no guide.
            if (state == 3 && !trainingMode && !matchOver) {
                drawAimGuide(false);
            }
            // Each hint is shown through showHint with a separate bit value per hint (1, 2, 4 up
            // to 2048). Within a state, the first branch that applies wins.
            switch (state) {
                case 3:
                    if (trainingMode) {
                        if (target != null && target.phase == 1 && !matchOver) {
                            showHint(226, 128, 14811136, 14811144);
                        }
                        break;
                    }
                    if (pendingCount() > 0) {
                        if (nextPending() != null) {
                            // If the first hint is not shown, the second one in this branch is
                            // tried in its place.
                            if (!showHint(231, 2048, 15138816, 15138824)) {
                                showHint(229, 16, 15007744, 15007753);
                            }
                            break;
                        }
                        showHint(230, 4, 15073280, 15073289);
                        break;
                    }
                    if (hintAvailable) {
                        showHint(228, 8, 14942208, 14942216);
                    }
                    break;
                case 6:
                    if (Actor.scoredCount > 0) {
                        showHint(227, 64, 14876672, 14876679);
                    }
                    break;
                case 7:
                    if (gameMode != 5) {
                        if (subState == 1) {
                            showHint(224, 32, 14680064, 14680072);
                            break;
                        }
                        if (subState == 2) {
                            showHint(225, 1024, 14745600, 14745608);
                        }
                    }
                    break;
                case 18:
                    if (Actor.scoredCount > 0) {
                        showHint(235, 2, 15400960, 15400967);
                        break;
                    }
                    showHint(232, 1, 15204352, 15204355);
                    break;
                case 21:
                    if (subState > 1) {
                        drawHintArrow();
                    }
                    showHint(233, 256, 15269888, 15269891);
                    break;
                case 48:
                    showHint(234, 512, 15335424, 15335432);
                    break;
                default:
                    break;
            }
            if (gameMode == 5 && state == 3) {
                if ((ball.flags & 1) != 0) {
                    // The speed readout is only recomputed while flag bit 1 of the ball is set.
                    // Otherwise the last value stays on screen. The distance is scaled by 128/204:
                    // a distance of 204 units reads as 128.
                    speed = (short) ((ball.distanceTo(53760, 38400) << 7) / 204);
                }
                drawText("" + speed + getString(13828119), 64, 86, 2);
            }
            flushScreen();
        }
        // A queued state is applied after drawing and before key handling. The keys handled this
        // frame then go to the new state.
        if (queuedState != -1) {
            changeState(queuedState);
            queuedState = -1;
        }
        if (handleInput) {
            handleKeys();
            if ((keysPressed & 0x10000) != 0) {
                // The current sub-state is saved before entering state 25. closeTextScreen
                // restores it when it returns to returnState.
                savedSubState = subState;
                changeState(25);
            }
        }
        // While pausing is allowed and comboReset is set, the combo is cleared on every frame, not
        // just once.
        if (pauseAllowed && comboReset) {
            comboCount = 0;
            comboLevel = 0;
        }
    }

    private void drawStateOverlay() {
        switch (state) {
            case 1:
                // Before sub-state 14, this state draws an empty panel once the rival has landed,
                // and nothing else.
                if (subState < 14 && rival.landed) {
                    beginPanel();
                    endPanel();
                    return;
                }
                break;
            case 3:
                if (resultCode == 1) {
                    drawText("^" + getString(14090242), 64, 86, 1);
                    return;
                }
                if (resultCode == 2) {
                    drawText("^" + getString(14090243), 64, 86, 1);
                    return;
                }
                break;
            case 7:
                if (playMode == 2) {
                    if (gameMode == 5) {
                        drawBanner(3, 20, 75, false);
                    }
                    drawMenu(0, 36, 50, 70, 0, true);
                    messageShown = false;
                    return;
                }
                break;
            case 8:
            case 55:
                drawSoftKeys();
                drawIcons(67108864, false);
                return;
            case 11:
                if (target != null && (target.flags & 0x2004) == 0 && target.height < 64) {
                    // The prompt is built with a "^" prefix and then prefixed again when drawn, so
                    // the drawn text starts with "^^".
                    String prompt = "^" + getString(altPrompt ? 14090245 : 14090244);
                    drawText("^" + prompt, 64, 58, 1);
                    return;
                }
                break;
            case 16:
                if (introPlaying) {
                    if (messageShown && showPrompt) {
                        drawPicture(graphics, hero.team == 0 ? 52 : 1, 50, 64, 66, 0, 0);
                    }
                    // The prompt time counts down by the frame time. The intro goes on while time
                    // is left and either no key is pressed or only the 0x10000 key is. Any other
                    // key or a timeout skips ahead to state 17.
                    promptTimer -= frameDelta;
                    if (showPrompt && promptTimer > 0 && (keysPressed == 0 || (keysPressed & 0x10000) != 0)) {
                        break;
                    }
                    // The timer is reset to 3000 so the next prompt screen starts with a full
                    // countdown.
                    promptTimer = 3000;
                    subState = 0;
                    messageShown = false;
                    resetTicker(0);
                    changeState(17);
                    return;
                }
                break;
            case 17:
                if (messageShown && showPrompt) {
                    drawPicture(graphics, hero.team == 0 ? 49 : 1, 50, 78, 50, 0, 0);
                }
                promptTimer -= frameDelta;
                // Only after sub-state 2 can this screen be left. Training goes straight to state
                // 6, and a match goes to the ready screen, state 18.
                if (subState > 2) {
                    rival.running = true;
                    rival.action = 4;
                    if (showPrompt && promptTimer > 0 && (keysPressed == 0 || (keysPressed & 0x10000) != 0)) {
                        break;
                    }
                    subState = 0;
                    messageShown = false;
                    prepareMatch();
                    resetTicker(0);
                    showPrompt = false;
                    if (trainingMode) {
                        changeState(6);
                        return;
                    }
                    changeState(18);
                    return;
                }
                break;
            case 18:
                // screenDrawn makes the round start and the first ready panel happen only once. It
                // must be cleared before this state is entered again.
                if (!screenDrawn) {
                    startRound();
                    drawReadyPanel(hero.team == 0 ? 90 : 6, 75, false);
                    screenDrawn = true;
                    return;
                }
                break;
            case 19:
                if (!screenDrawn) {
                    drawReadyPanel(hero.team == 0 ? 90 : 6, 75, false);
                    screenDrawn = true;
                } else {
                    drawReadyPanel(hero.team == 0 ? 90 : 6, 75, true);
                }
                // The post-increment means the switch to state 21 happens on the sixth frame in
                // this state when subState starts at 0. Both actors are frozen first.
                if (subState++ > 4) {
                    rival.action = 4;
                    rival.frozen = true;
                    hero.frozen = true;
                    subState = 0;
                    messageShown = false;
                    screenDrawn = false;
                    changeState(21);
                    return;
                }
                break;
            case 21:
                if (!screenDrawn) {
                    drawMenu(0, 60, 41, 63, 1, false);
                    drawHud();
                    screenDrawn = true;
                    return;
                }
                break;
            case 22:
                if (Actor.statusText != null) {
                    drawWrappedText(Actor.statusText, 64, 109, 2, 1, graphics);
                    return;
                }
                break;
            case 24:
                // The score line is shown only when the target is of kind 4 and lies past x =
                // 53760. Both totals are looked up by player choice, not by side.
                if (target != null && target.kind == 4 && target.x > 53760) {
                    drawText(playerNames[awayChoice] + "  ^" + matchScores[awayChoice] + " ~- "
                            + playerNames[homeChoice] + "  ^" + matchScores[homeChoice], 64, 77, 1);
                    return;
                }
                break;
            case 34:
                drawState34();
                drawSoftKeys();
                return;
            case 45: {
                dimScreen();
                String title;
                String body;
                // Attempts 1 and 2 give a numbered title, with 4 or 2 put into the body text.
                // Attempt 3 and later use the final-attempt strings.
                if (attemptNumber < 3) {
                    title = getString(13828116) + " " + attemptNumber;
                    body = getString(13828121) + (attemptNumber == 1 ? 4 : 2) + getString(13828122);
                } else {
                    title = getString(13828115);
                    body = getString(13828123);
                }
                String text = body + "||" + getString(14090290);
                // The window height fits the text. For example, countLines = 3 gives 4 lines, so
                // height = 70 and top = (116 - 70) >> 1 = 23. This centres it vertically, since >>
                // binds looser than the subtraction.
                int lines = countLines(text) + 1;
                int height = lines * 10 + 30;
                int top = 116 - height >> 1;
                drawWindow(graphics, 4, top, 120, height, 0, title, 1, true);
                graphics.setClip(0, 0, 128, 116);
                drawTextBlock(text, 64, top + 21 + 10, 2, 1, false);
                // Any key press leaves the message, going to state 61.
                if (keysPressed != 0) {
                    changeState(61);
                    return;
                }
                break;
            }
            case 48:
                // The meter of the active turn is moved one step before the panel is drawn and
                // scored, so the score reads the value after the press.
                if ((keysPressed & 0x400040) != 0) {
                    (turnPhase == 0 ? firstMeter : secondMeter)[7]--;
                    messageShown = false;
                }
                beginPanel();
                if ((keysPressed & 0x400040) != 0) {
                    // The landing target on the second meter is 6 or 10, depending on that meter's
                    // variant in slot 5.
                    int targetMark = secondMeter[5] == 1 ? 6 : 10;
                    if (turnPhase == 0) {
                        if (firstMeter[7] == 17) {
                            bonusFlags |= 2;
                        }
                        // Timing is scored from the distance to 17. At 17 it scores 5 and sets
                        // bonus flag 2. At 20 or 21 it scores 4. Far enough away the score goes
                        // negative: at 29 it is -1.
                        timingScore = (byte) (5 - (Math.abs(firstMeter[7] - 17) >> 1));
                        scoreTotal += timingScore;
                        firstMeter[12] = 2;
                        // If the second meter has not yet fallen below targetMark - 6, the second
                        // press is still possible (turn phase 1). Otherwise turn phase 2 records
                        // that the chance has passed.
                        turnPhase = secondMeter[7] >= targetMark - 6 ? 1 : 2;
                    } else {
                        int miss = Math.abs(secondMeter[7] - targetMark);
                        // An exact landing scores 5, plus 5 more if the timing was also exact. A
                        // miss costs 2, 4 or 8 for a distance of 1, 2 or 3 and more. A distance of
                        // exactly 1 also sets bonus flag 4.
                        if (miss == 0) {
                            if ((bonusFlags & 2) != 0) {
                                sprites[22].frame = 1;
                                scoreTotal += 5;
                            }
                            landingScore = 5;
                            bonusFlags |= 1;
                        } else {
                            if (miss == 1) {
                                bonusFlags |= 4;
                            }
                            landingScore = (byte) -(1 << Math.min(miss, 3));
                        }
                        secondMeter[12] = 2;
                        energy = 14;
                        subState = 0;
                        changeState(1);
                    }
                }
                // The state != 1 check skips this once the press above has already ended the turn.
                // When the second meter's animation ends without a landing, it restarts once.
                // After that it counts as a failed landing, with a fixed penalty of -8 landing,
                // -10 total and -5 energy.
                if (state != 1 && isAnimationFinished(secondMeter)) {
                    if (turnPhase != 2) {
                        int animation = secondMeter[5] == 1 ? 2 : 1;
                        startAnimation(secondMeter, animation, false);
                        if (turnPhase == 1) {
                            turnPhase = 2;
                        }
                    } else {
                        landingScore = -8;
                        scoreTotal -= 10;
                        energy -= 5;
                        subState = 0;
                        changeState(1);
                    }
                }
                endPanel();
                return;
            case 54:
                drawState54();
                return;
            case 61:
                if (gameMode == 5) {
                    drawBanner(3, 20, 75, false);
                }
                if (playMode != 2) {
                    setMenuStyle(2);
                    // In mode 5 the menu gets a shorter last argument, 39 instead of 70, and the
                    // banner is drawn above it.
                    drawMenu(0, 36, 50, gameMode == 5 ? 39 : 70, 0, false);
                    drawMenuCursor();
                    return;
                }
                break;
            case 62:
                drawState62();
                return;
            case 63:
                drawState63();
                break;
            default:
                break;
        }
    }

    private static void drawLetterbox() {
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 24);
        graphics.fillRect(0, 92, 128, 24);
        // The clip is left on the band between the two 24-pixel bars, y 24 to 91, so later drawing
        // cannot cover them.
        graphics.setClip(0, 24, 128, 68);
    }

    private static void closeTextScreen() {
        textLines = null;
        titleText = null;
        textPages = null;
        cursorPositions[0] = 0;
        messageShown = false;
        resetTicker(0);
        freeSprite(219);
        freeSprite(220);
        sprites[24] = null;
        collectGarbage();
        // Returning to state 48 gives back 5 energy. Restoring the saved sub-state must come
        // before changeState, which may read it.
        if (returnState == 48) {
            energy += 5;
        }
        subState = savedSubState;
        changeState(returnState);
    }

    private static void resetMatch() {
        selectedSlot = -1;
        homeSide = homeChoice;
        awaySide = awayChoice;
        // An away choice of 0 means a training match.
        trainingMode = awaySide == 0;
        ready = false;
        introPlaying = false;
        // Each pick pair starts at -1 for both sides, marking it as not yet chosen.
        firstPicks = new byte[]{-1, -1};
        secondPicks = new byte[]{-1, -1};
        thirdPicks = new byte[]{-1, -1};
        fourthPicks = new byte[]{-1, -1};
        roundResults = new byte[2];
        matchScores = new short[2];
        history = new byte[20];
        target = null;
        comboCount = 0;
        hitStreak = 0;
        missStreak = 0;
        // The multiplier starts at 1, not 0, so scaled scores are not wiped out before the first
        // combo.
        multiplier = 1;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        panSteps = 0;
        panStepX = 0;
        panStepY = 0;
        roundStarted = false;
        resultShown = false;
        altPrompt = false;
        matchOver = false;
        replayActive = false;
        penalties = new byte[2];
        deferredState = 0;
        Actor.scoredCount = 0;
        stepsA = new byte[3];
        stepsB = new byte[3];
        messageDelay = 0;
    }

    private static void unloadLevel(boolean releaseLevelData) {
        stopAudio();
        // Actor slot 0 is never released here. Only slots 1 to 15 are recycled and cleared.
        for (int index = 1; index < 16; index++) {
            if (actors[index] != null) {
                recycleArray(actors[index].frames);
                actors[index] = null;
            }
        }
        rival = null;
        hero = null;
        sprites[4] = null;
        // Arrays are passed to recycleArray before their references are dropped. Each reference is
        // then set to null so it cannot be recycled twice.
        if (animTables != null) {
            for (int index = 0; index < animTables.length; index++) {
                recycleArray(animTables[index]);
            }
            animTables = null;
        }
        recycleArray(trackA);
        recycleArray(trackB);
        recycleArray(trackC);
        trackA = null;
        trackB = null;
        trackC = null;
        recycleArray(effectAnim);
        effectAnim = null;
        effectActive = false;
        recycleArray(trailData);
        trailData = null;
        recycleArray(animData);
        animData = null;
        recycleArray(extraAnim);
        extraAnim = null;
        focusActor = null;
        shortTables = null;
        pathTables = null;
        names = null;
        values = null;
        labels = null;
        playerNames = null;
        // Level data is kept unless the caller asks for its release. This lets the same level be
        // reloaded without reading it again.
        if (releaseLevelData) {
            levelData = null;
            levelBytes = null;
            layoutData = null;
            courseData = null;
        }
        overlaySprite = null;
        cursorSprite = null;
        state = 0;
        markerColor = -1;
        freeSprite(74);
        freeSprite(75);
        freeSprite(78);
        freeSprite(79);
        freeSprite(80);
        freeSprite(81);
        freeSprite(60);
        freeSprite(58);
        freeSprite(76);
        freeSprite(49);
        freeSprite(65);
        freeSprite(67);
        effectSprite = null;
        freeSprite(211);
        sprites[6] = null;
        freeSprite(221);
        // Animations 1 and 2 of sprite 2 are reset here, since that sprite outlives the level.
        sprites[2].setAnimation(1, 0, -1, false);
        sprites[2].setAnimation(2, 0, 55, false);
        collectGarbage();
        resetCamera();
    }

    /**
     * The camera frames the actor with an offset chosen from the direction (dx, dy). Offsets are
     * in 1/128-pixel units. If both are zero, the camera centres the actor and following is turned
     * off.
     */
    public static void aimCamera(int dx, int dy, Actor actor, boolean follow) {
        followTarget = follow;
        int offsetX;
        int offsetY;
        if (dx == 0 && dy == 0) {
            followTarget = false;
            offsetX = 8192;
            offsetY = 7424;
        } else if (dx == 0) {
            if (dy > 0) {
                offsetX = 8192;
                offsetY = 2944;
            } else {
                offsetX = 8192;
                offsetY = 11904;
            }
        } else if (dy == 0) {
            offsetX = dx > 0 ? 3200 : 13184;
            offsetY = 7424;
        } else {
            // The slope is |dy/dx| scaled by 128. Above 256, meaning |dy| is more than twice |dx|,
            // the view is treated as vertical. Between 64 and 256 it is diagonal, and below that
            // horizontal. For example, dx = 10, dy = 30 gives 384, which counts as vertical.
            int slope = Math.abs((dy << 7) / dx);
            if (dy > 0) {
                if (dx > 0) {
                    if (slope > 256) {
                        offsetX = 8192;
                        offsetY = 2944;
                    } else if (slope > 64) {
                        offsetX = 3200;
                        offsetY = 2944;
                    } else {
                        offsetX = 3200;
                        offsetY = 7424;
                    }
                } else if (slope > 256) {
                    offsetX = 8192;
                    offsetY = 2944;
                } else if (slope > 64) {
                    offsetX = 13184;
                    offsetY = 2944;
                } else {
                    offsetX = 13184;
                    offsetY = 7424;
                }
            } else if (dx > 0) {
                if (slope > 256) {
                    offsetX = 8192;
                    offsetY = 11904;
                } else if (slope > 64) {
                    offsetX = 3200;
                    offsetY = 11904;
                } else {
                    offsetX = 3200;
                    offsetY = 7424;
                }
            } else if (slope > 256) {
                offsetX = 8192;
                offsetY = 11904;
            } else if (slope > 64) {
                offsetX = 13184;
                offsetY = 11904;
            } else {
                offsetX = 13184;
                offsetY = 7424;
            }
        }
        panTarget = null;
        if (follow) {
            int destX = actor.x - offsetX;
            int destY = actor.y - offsetY;
            panSteps = 16;
            // The step is computed over 16 frames. Integer division drops the remainder, so a pan
            // can stop up to 15 units short of its goal.
            panStepX = (destX - (cameraX << 7)) / panSteps;
            panStepY = (destY - (cameraY << 7)) / panSteps;
            // large jumps are panned over several steps instead of snapping
            if (Math.abs(panSteps * panStepX) >= 341 || Math.abs(panSteps * panStepY) >= 341) {
                // Following pans relative to the actor's current position. A fixed pan starts from
                // the camera and clears the offset, so the camera moves from where it is now.
                if (followTarget) {
                    focusActor = actor;
                    panStartX = focusActor.x;
                    panStartY = focusActor.y;
                } else {
                    panStartX = cameraX << 7;
                    panStartY = cameraY << 7;
                    cameraOffsetX = 0;
                    cameraOffsetY = 0;
                }
                panTarget = actor;
                panOffsetX = offsetX;
                panOffsetY = offsetY;
                return;
            }
            panSteps = 0;
        }
        // These lines are reached only by a snap, not a pan. The offset is applied and the actor
        // becomes the camera focus.
        cameraOffsetX = offsetX;
        cameraOffsetY = offsetY;
        focusActor = actor;
    }
}
