import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] resources;
    private static Player player;
    public static int musicVolume;
    public static int soundVolume;
    public static int[] values = new int[4];
    public static int offset;
    public static int index;
    public static int level;
    public static Image background;
    public static int amount;
    public static int total;
    public static int limit;
    public static int step;
    public static int delay;
    public static int[][] basePositions = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};
    public static int[][] screenBasePositions = toScreenPositions(basePositions);
    public static int counter;
    public static int state;
    public static int timer;
    public static int[] selection = new int[2];
    public static Actor menuActor;
    public static Sprite[] sprites = new Sprite[36];
    public static int gameMode;
    public static boolean drawn;
    public static int selectedItem = -1;
    public static String[] texts;
    public static Sprite overlaySprite;
    public static Sprite highlightSprite;
    public static int[] cursorAnimation;
    public static boolean secondOption = true;
    public static boolean thirdOption = true;
    public static int strikes;
    public static int balls;
    public static int outs;
    public static short[] scores;
    public static int optionCounter;
    public static boolean firstOption;
    public static int keyState;
    private static int page;
    public static boolean hardcodeHit = false;
    public static boolean unlimitedOuts = false;
    public static boolean pitchCenter = false;
    public static boolean forcedPitch = false;
    public static int nextPitch = 8;
    public static int ballPower = 0;
    public static int verticalAngle = 0;
    public static int horizontalAngle = 0;
    public static int cheatCodeStep;
    public static boolean cheatsEnabled;
    public static final short[] splashImageIds = {66, 63, 64};
    public static Sprite logoSprite;
    public static Image[] splashImages;
    public static Sprite splashSprite;
    public static int menuState;
    public static int menuPage;
    public static int menuScroll;
    public static int menuOffset;
    public static boolean settingsSaved;
    public static boolean slotDataPresent;
    public static boolean saveDataPresent;
    public static String[] menuLabels;
    public static String[][] menuValues;
    public static String menuTitle;
    public static byte[] menuChoices;
    public static byte[][] menuItemInfo;
    public static byte[] listStates;
    public static short[] listOffsets;
    public static short[] listCounts;
    public static byte homeRunOuts;
    public static byte homeRunLevel;
    public static byte homeRunSlot;
    public static short[][] homeRunRecords;
    public static byte sixthOption;
    public static Graphics graphics;
    public static byte optionsSource;
    public static byte progress;

    /**
     * Steps through a fixed run of 12 help or info pages, clamped to 0..11 with no wraparound; the
     * back key leaves through exitPages before any redraw.
     */
    private void updatePages() {
        int previousPage = page;
        // Several key bits map to "next" here. Holding next on the last page keeps page at 11, so
        // the animation reset below does not fire.
        if ((keyState & 0x5000c0) != 0) {
            page++;
            if (page >= 12) {
                page = 11;
            }
            drawn = false;
        } else if ((keyState & 0x80020) != 0) {
            if (--page < 0) {
                page = 0;
            }
            drawn = false;
        } else if ((keyState & 0x10000) != 0) {
            exitPages();
            return;
        }
        // Cursor and actor animations restart only when the page really changed, not on every key
        // press at either end.
        if (page != previousPage) {
            setAnimation(menuActor.animation, 7);
            setAnimation(cursorAnimation, 3);
        }
        if (!drawn) {
            setCommands(524288);
            // The indicator is 1-based: page 0 shows as "1/12" and page 11 as "12/12".
            drawPageIndicator(page + 1, 1, 12);
        }
        // Pages 1, 6 and 10 repaint every frame even when nothing changed, while the other pages
        // repaint only after a change.
        if (!drawn || page == 1 || page == 6 || page == 10) {
            repaintScreen(false);
        }
        drawn = true;
    }

    // Draws the scroll arrows and the "current/last" page counter.
    private static void drawPageIndicator(int current, int first, int last) {
        // The up arrow is hidden on the first page and the down arrow on the last, so a
        // single-page range (first == last) shows neither, only "1/1".
        if (current != first) {
            sprites[7].drawFrame(graphics, 10, 5, 106, 1);
        }
        if (current != last) {
            sprites[7].drawFrame(graphics, 10, 41, 106, 0);
        }
        drawString(current + "/" + last, 26, 106, 2, 1, graphics);
    }

    /**
     * Builds the six option rows. The menu edits menuChoices, and the stored flags and volumes
     * change only when updateOptionsMenu applies them.
     */
    private static void initOptionsMenu() {
        menuTitle = null;
        menuLabels = new String[6];
        menuValues = new String[6][];
        menuChoices = new byte[6];
        menuLabels[0] = getText(14352394);
        menuValues[0] = new String[]{getText(14352406), getText(14352405)};
        menuChoices[0] = (byte) (firstOption ? 1 : 0);
        menuLabels[1] = getText(14352403);
        // Rows 0 to 2 share one two-entry value array, and rows 3 to 5 share another. Editing a
        // shared array changes every row that uses it.
        menuValues[1] = menuValues[0];
        menuChoices[1] = (byte) (secondOption ? 1 : 0);
        menuLabels[2] = getText(14352422);
        menuValues[2] = menuValues[1];
        menuChoices[2] = (byte) (thirdOption ? 1 : 0);
        menuLabels[3] = getText(14352395);
        menuValues[3] = new String[]{getText(14352409), getText(14352410)};
        // Any nonzero volume shows as choice 1. Applying choice 1 sets the volume to 100, so a
        // partial volume is not kept once it is changed here.
        menuChoices[3] = (byte) (musicVolume == 0 ? 0 : 1);
        menuLabels[4] = getText(14352396);
        menuValues[4] = menuValues[3];
        menuChoices[4] = (byte) (soundVolume == 0 ? 0 : 1);
        menuLabels[5] = getText(14352418);
        menuValues[5] = menuValues[4];
        menuChoices[5] = sixthOption;
        drawn = false;
        selection[0] = 0;
        counter = 0;
        // progress moves from 3 to 4 only the first time this menu opens at that stage, and other
        // values are left alone.
        if (progress == 3) {
            progress = 4;
        }
    }

    private static void updateOptionsMenu() {
        if (!drawn) {
            if (optionsSource == 2) {
                setCommands(1);
            } else {
                drawBackground(false);
                drawPanel(1, true);
            }
        }
        drawMenu(7, 58, 113, 10, true, optionsSource == 2 ? null : menuTitle);
        drawn = true;
        handleMenuInput();
        // Volume and the sixth option take effect at once while the row is changed, so the sound
        // can be heard. Rows 0 to 2 are stored only on leaving the menu.
        if ((keyState & 0x1800a0) != 0) {
            if (selection[0] == 3) {
                setMusicVolume(menuChoices[3] == 0 ? 0 : 100);
                playSound(3, true);
            }
            if (selection[0] == 4) {
                setSoundVolume(menuChoices[4] == 0 ? 0 : 100);
                if (soundVolume == 0) {
                    stopSound();
                } else {
                    playSound(17, true);
                }
            }
            if (selection[0] == 5) {
                sixthOption = menuChoices[5];
                // A nonzero sixth option calls Actor.reset and returns right away, so this frame
                // ends before the leave-menu branch can run.
                if (sixthOption != 0) {
                    Actor.reset();
                    return;
                }
            }
        } else if ((keyState & 0x8000) != 0) {
            boolean enabled;
            if (menuChoices[0] == 0) {
                enabled = false;
            } else {
                // optionCounter is cleared only when firstOption turns from off to on, not when it
                // is already on.
                if (!firstOption) {
                    optionCounter = 0;
                }
                enabled = true;
            }
            firstOption = enabled;
            secondOption = menuChoices[1] == 1;
            thirdOption = menuChoices[2] == 1;
            saveSettings();
            // The menu arrays are dropped after saving. The next menu to open must rebuild them
            // through its init method before drawMenu runs.
            menuLabels = null;
            menuValues = null;
            menuChoices = null;
            menuItemInfo = null;
            // optionsSource 2 returns by switching screens, while any other source goes back to
            // state 25.
            if (optionsSource == 2) {
                playSound(10, false);
                switchScreen(2, 1);
                return;
            }
            selection[0] = 0;
            state = 25;
        }
    }

    // Each entry of menuItemInfo holds the cheat action id and the index of its value list.
    private static void initCheatMenu() {
        // Mode 5 gets 3 own rows plus the 4 shared ones (7 in all). Other modes get 11 plus 4
        // (15). itemCount must match the rows filled below, or the last writes go out of bounds.
        int itemCount = gameMode == 5 ? 7 : 15;
        menuTitle = "CHEAT MENU";
        menuLabels = new String[itemCount];
        menuValues = new String[itemCount][];
        menuChoices = new byte[itemCount];
        menuItemInfo = new byte[itemCount][2];
        int item;
        if (gameMode == 5) {
            menuLabels[0] = "Unlimited Outs";
            menuValues[0] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[0] = (byte) (unlimitedOuts ? 1 : 0);
            menuItemInfo[0][0] = 12;
            menuItemInfo[0][1] = 0;
            menuLabels[1] = "Outs";
            menuValues[1] = new String[]{"" + homeRunOuts};
            menuChoices[1] = 0;
            menuItemInfo[1][0] = 30;
            menuItemInfo[1][1] = 1;
            menuLabels[2] = "HomeRuns";
            // homeRunLevel is 1-based here, so it must be at least 1 before this menu opens.
            menuValues[2] = new String[]{"" + homeRunRecords[homeRunLevel - 1][homeRunSlot]};
            menuChoices[2] = 0;
            menuItemInfo[2][0] = 31;
            menuItemInfo[2][1] = 2;
            item = 3;
        } else {
            menuLabels[0] = "Runner on first";
            menuValues[0] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[0] = (byte) (getRunner(1, null) != null ? 1 : 0);
            menuItemInfo[0][0] = 0;
            menuItemInfo[0][1] = 0;
            menuLabels[1] = "Runner on second";
            menuValues[1] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[1] = (byte) (getRunner(2, null) != null ? 1 : 0);
            menuItemInfo[1][0] = 1;
            menuItemInfo[1][1] = 1;
            menuLabels[2] = "Runner on third";
            menuValues[2] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[2] = (byte) (getRunner(3, null) != null ? 1 : 0);
            menuItemInfo[2][0] = 2;
            menuItemInfo[2][1] = 2;
            menuLabels[3] = "Unlimited Outs";
            menuValues[3] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[3] = (byte) (unlimitedOuts ? 1 : 0);
            menuItemInfo[3][0] = 12;
            menuItemInfo[3][1] = 3;
            menuLabels[4] = "Outs";
            menuValues[4] = new String[]{"0", "1", "2"};
            // Stored counts above the menu range are clamped for display, for example outs 3 shows
            // as "2".
            menuChoices[4] = (byte) Math.min(outs, 2);
            menuItemInfo[4][0] = 3;
            menuItemInfo[4][1] = 4;
            menuLabels[5] = "Strikes";
            menuValues[5] = new String[]{"0", "1", "2"};
            menuChoices[5] = (byte) Math.min(strikes, 2);
            menuItemInfo[5][0] = 4;
            menuItemInfo[5][1] = 5;
            menuLabels[6] = "Balls";
            menuValues[6] = new String[]{"0", "1", "2", "3"};
            menuChoices[6] = (byte) Math.min(balls, 3);
            menuItemInfo[6][0] = 5;
            menuItemInfo[6][1] = 6;
            menuLabels[7] = "Player Score";
            menuValues[7] = new String[]{"" + scores[0]};
            menuChoices[7] = 0;
            menuItemInfo[7][0] = 6;
            menuItemInfo[7][1] = 7;
            menuLabels[8] = "CPU Score";
            menuValues[8] = new String[]{"" + scores[1]};
            menuChoices[8] = 0;
            menuItemInfo[8][0] = 7;
            menuItemInfo[8][1] = 8;
            menuLabels[9] = "Next Pitch";
            menuValues[9] = new String[]{"FastBall", "Slider", "CurveBall", "ChangeUp", "SuperFB", "ScrewBall",
                    "Knuckle", "Splitter", "Random"};
            // nextPitch indexes the nine names, and 8 ("Random") means no forced pitch.
            menuChoices[9] = (byte) nextPitch;
            menuItemInfo[9][0] = 13;
            menuItemInfo[9][1] = 9;
            menuLabels[10] = "Pitch Center";
            menuValues[10] = new String[]{getText(14352406), getText(14352405)};
            menuChoices[10] = (byte) (pitchCenter ? 1 : 0);
            menuItemInfo[10][0] = 14;
            menuItemInfo[10][1] = 10;
            item = 11;
        }
        menuLabels[item] = "Hardcode Hit";
        menuValues[item] = new String[]{getText(14352406), getText(14352405)};
        menuChoices[item] = (byte) (hardcodeHit ? 1 : 0);
        menuItemInfo[item][0] = 8;
        // The value-list index equals the row index, which updateCheatMenu relies on to write the
        // shown value back.
        menuItemInfo[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Ball Power";
        menuValues[item] = new String[]{"" + ballPower};
        menuChoices[item] = 0;
        menuItemInfo[item][0] = 9;
        menuItemInfo[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Vertical Angle";
        menuValues[item] = new String[]{"" + verticalAngle};
        menuChoices[item] = 0;
        menuItemInfo[item][0] = 10;
        menuItemInfo[item][1] = (byte) item;
        item++;
        menuLabels[item] = "Horizontal Angle";
        menuValues[item] = new String[]{"" + horizontalAngle};
        menuChoices[item] = 0;
        menuItemInfo[item][0] = 11;
        menuItemInfo[item][1] = (byte) item;
        drawn = false;
        selection[0] = 0;
        counter = 0;
    }

    private static void updateCheatMenu() {
        if (!drawn) {
            drawBackground(false);
            drawPanel(1, true);
        }
        drawMenu(2, 58, 124, 10, true, menuTitle);
        drawn = true;
        handleMenuInput();
        if ((keyState & 0x8000) != 0) {
            menuLabels = null;
            menuValues = null;
            menuChoices = null;
            menuItemInfo = null;
            selection[0] = 0;
            state = 25;
            return;
        }
        // Reading the selected row's action is safe only because the leave branch above returned
        // before the arrays were nulled.
        int action = menuItemInfo[selection[0]][0];
        int valueIndex = menuItemInfo[selection[0]][1];
        int delta = 0;
        // Toggle and list rows return straight after copying menuChoices, which handleMenuInput
        // has already changed. Only numeric rows use delta and refresh their label.
        if ((keyState & 0x100080) != 0) {
            delta = 1;
        } else if ((keyState & 0x80020) != 0) {
            delta = -1;
        } else if (action == 9 || action == 10 || action == 11) {
            // Numeric cheats also accept larger steps.
            if ((keyState & 0x10) != 0) {
                delta = 10;
            } else if ((keyState & 4) != 0) {
                delta = -10;
            } else if ((keyState & 0x400) != 0) {
                delta = 100;
            } else if ((keyState & 0x100) != 0) {
                delta = -100;
            }
        }
        int value;
        switch (action) {
            case 0:
                if (menuChoices[valueIndex] == 1) {
                    addRunner(1);
                    return;
                }
                removeRunner(1);
                return;
            case 1:
                if (menuChoices[valueIndex] == 1) {
                    addRunner(2);
                    return;
                }
                removeRunner(2);
                return;
            case 2:
                if (menuChoices[valueIndex] == 1) {
                    addRunner(3);
                    return;
                }
                removeRunner(3);
                return;
            case 3:
                outs = menuChoices[valueIndex];
                return;
            case 4:
                strikes = menuChoices[valueIndex];
                return;
            case 5:
                balls = menuChoices[valueIndex];
                return;
            case 6:
                // The score changes only while it is below 99, so one step can reach 99 and then
                // it sticks. Decrements are not clamped at 0, so the score can go negative.
                if (scores[0] < 99) {
                    scores[0] += delta;
                }
                value = scores[0];
                break;
            case 7:
                if (scores[1] < 99) {
                    scores[1] += delta;
                }
                value = scores[1];
                break;
            case 8:
                hardcodeHit = menuChoices[valueIndex] == 1;
                return;
            case 9:
                ballPower += delta;
                // Clamped to 0..20000. For example 19950 + 100 gives 20000.
                if (ballPower < 0) {
                    ballPower = 0;
                } else if (ballPower > 20000) {
                    ballPower = 20000;
                }
                value = ballPower;
                break;
            case 10:
                verticalAngle += delta;
                if (verticalAngle < -180) {
                    verticalAngle = -180;
                } else if (verticalAngle > 180) {
                    verticalAngle = 180;
                }
                value = verticalAngle;
                break;
            case 11:
                horizontalAngle += delta;
                if (horizontalAngle < -255) {
                    horizontalAngle = -255;
                } else if (horizontalAngle > 255) {
                    horizontalAngle = 255;
                }
                value = horizontalAngle;
                break;
            case 12:
                unlimitedOuts = menuChoices[valueIndex] == 1;
                return;
            case 13:
                nextPitch = menuChoices[valueIndex];
                forcedPitch = nextPitch != 8;
                return;
            case 14:
                pitchCenter = menuChoices[valueIndex] == 1;
                return;
            case 30:
                // homeRunOuts is a byte, and the adding step narrows it back. It is clamped to
                // 0..9.
                homeRunOuts += delta;
                if (homeRunOuts < 0) {
                    homeRunOuts = 0;
                } else if (homeRunOuts > 9) {
                    homeRunOuts = 9;
                }
                value = homeRunOuts;
                break;
            case 31:
                // The home-run record is clamped to 0..100 after the step, for example 95 + 10
                // gives 100.
                homeRunRecords[homeRunLevel - 1][homeRunSlot] += delta;
                if (homeRunRecords[homeRunLevel - 1][homeRunSlot] < 0) {
                    homeRunRecords[homeRunLevel - 1][homeRunSlot] = 0;
                } else if (homeRunRecords[homeRunLevel - 1][homeRunSlot] > 100) {
                    homeRunRecords[homeRunLevel - 1][homeRunSlot] = 100;
                }
                value = homeRunRecords[homeRunLevel - 1][homeRunSlot];
                break;
            default:
                return;
        }
        // Numeric rows hold a single value, which is shown as text in entry 0.
        menuValues[valueIndex][0] = "" + value;
    }

    private static void initConfirmMenu() {
        menuLabels = new String[2];
        menuLabels[0] = getText(14286859);
        menuLabels[1] = getText(14286858);
        selection[0] = 0;
        // Confirm dialogs reuse list slot 0 for a two-entry list that starts at the top.
        listOffsets[0] = 0;
        listStates[0] = 0;
        listCounts[0] = 2;
        setMenuSprite(2, (Sprite) null, 0);
        drawn = false;
        // Each confirm dialog step moves progress one stage forward (9 to 10, 62 to 63, 55 to 56,
        // 7 to 8). Any other value is left as is.
        if (progress == 9) {
            progress = 10;
        } else if (progress == 62) {
            progress = 63;
        } else if (progress == 55) {
            progress = 56;
        } else if (progress == 7) {
            progress = 8;
        }
        graphics.drawImage(background, 0, 0, 20);
    }

    /**
     * The text blinks with a 16-frame cycle, shown while the low four bits of counter are 0..7.
     * The backing box is always cleared first, so the hidden half shows blank.
     */
    private static void drawBlinkingText(String text, int x, int y, boolean advance) {
        if (advance) {
            counter++;
        }
        int width = textWidth(text);
        // The box is centred on x: for width 20 at x 64 it spans 53 to 73.
        fillBox(graphics, x - (width >> 1) - 1, y, width + 1, 9, 0, 0);
        if ((counter & 0xf) < 8) {
            drawString(text, x, y, 2, 1, graphics);
        }
    }

    // Tracks a key sequence that is entered twice; completing it toggles the cheats.
    private static void updateCheatCode() {
        // The code is down, right, left, up, in keypad terms 4, 0x400, 0x100, 0x10, entered twice
        // (steps 0 to 7). Any other key resets it to 0. A frame with no key leaves the step
        // unchanged.
        if (keyState != 0) {
            int nextStep;
            if ((cheatCodeStep == 0 || cheatCodeStep == 4) && (keyState & 4) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 1 || cheatCodeStep == 5) && (keyState & 0x400) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 2 || cheatCodeStep == 6) && (keyState & 0x100) != 0) {
                nextStep = cheatCodeStep + 1;
            } else if ((cheatCodeStep == 3 || cheatCodeStep == 7) && (keyState & 0x10) != 0) {
                // On the eighth key the step becomes 8, which matches no branch. The next key
                // press then resets it to 0, so a new entry can start.
                if (cheatCodeStep++ == 7) {
                    cheatsEnabled = !cheatsEnabled;
                    if (cheatsEnabled) {
                        playSound(9, true);
                        return;
                    }
                    playSound(10, true);
                }
                return;
            } else {
                nextStep = 0;
            }
            cheatCodeStep = nextStep;
        }
    }

    private static void checkSaves() {
        menuState = 6;
        saveDataPresent = hasSaveData();
        slotDataPresent = hasSlotData(1);
    }

    // Loads the splash resources one step per call.
    private static void updateLoading() {
        // counter must be 0 on entry. Each call runs one stage, and stage 8 resets the counter and
        // sets progress to 6.
        switch (++counter) {
            case 1:
                menuState = -1;
                clearGroup(14);
                freeSprites();
                freeSounds();
                freeCaches();
                break;
            case 2:
                for (int i = 0; i < splashImageIds.length; i++) {
                    requestResource(splashImageIds[i]);
                }
                requestResource(22);
                requestResource(23);
                // The splash images and the two sprite resources are requested together and loaded
                // in one batch.
                loadRequested();
                break;
            case 3:
                logoSprite = loadSprite(23, 0, false);
                logoSprite.setPosition(0, 0, -1, -1);
                logoSprite.update();
                break;
            case 4:
                splashSprite = loadSprite(22, 0, false);
                splashImages = new Image[3];
                break;
            case 5:
            case 6:
            case 7: {
                // Stages 5 to 7 map to splash images 0 to 2. If an image is still pending, its
                // slot stays null and is not retried, because the counter moves on.
                int imageIndex = counter - 5;
                if (!loadPending(imageIndex, 0)) {
                    splashImages[imageIndex] = (Image) resources[splashImageIds[imageIndex]];
                }
                break;
            }
            case 8:
                menuScroll = 0;
                menuOffset = 0;
                menuState = 6;
                menuPage = 1;
                // Settings are saved on the first load only, because settingsSaved guards the
                // save.
                if (!settingsSaved) {
                    settingsSaved = true;
                    saveSettings();
                }
                // Resources 22 and 23 are released once their sprites are built, and loadRequested
                // runs again to process the release.
                releaseResource(22);
                releaseResource(23);
                loadRequested();
                counter = 0;
                progress = 6;
                break;
            default:
                break;
        }
        if (!drawn) {
            // The clip is limited to the area above the loading bar, so the background covers only
            // that region.
            graphics.setClip(0, 0, 128, 116);
            graphics.drawImage(background, 0, 0, 20);
            drawn = true;
        }
        drawLoadingBar(109, 7, 14024704, false);
    }
}
