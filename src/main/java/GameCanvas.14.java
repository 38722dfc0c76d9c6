import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/*这个是控制游戏界面和游戏操作部分的类 */
public final class GameCanvas extends Canvas implements Runnable {
    public static Object[] resources;
    private static Player musicPlayer;
    public static int[][] intTables = new int[15][];
    public static byte modeFlag;
    public static int gameState;
    public static int nextGameState;
    private static int textSpacing;
    public static Graphics panelGraphics;
    public static int frameCounter;
    public static int tickCounter;
    public static int waitTimer;
    public static byte[] dataBuffer = new byte[2491];
    public static int viewX;
    public static int viewY;
    public static int blinkPhase;
    public static int cursorRow;
    public static int cursorColumn;
    public static Actor batter;
    public static Actor pitcher;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static int statsPage;
    public static boolean hideKeyHints;
    public static boolean dialogDrawn;
    public static int pendingAction = -1;
    public static short[][] batterStats;
    public static short[][] pitcherStats;
    public static String[] playerNames;
    public static String[] teamNames;
    public static byte[] teamFlags = new byte[2];
    public static byte[][] byteTables;
    public static byte[] currentPitcher;
    public static int fieldingTeam;
    public static int battingTeam;
    public static int secondRowTeam;
    public static int firstRowTeam;
    public static boolean showInfoPanels = true;
    public static byte[] teamControllers = {25, 25};
    public static int[] intBuffer;
    public static boolean effectVisible;
    public static int panelTimer;
    public static Figure batterSprite;
    public static int menuIndex;
    public static int menuOffset = 0;
    public static int menuCount;
    public static short[][] batterSeasonStats;
    public static short[][] pitcherSeasonStats;
    public static int halfInning;
    public static int inningCount;
    public static short[] totalRuns;
    public static byte[] inningRuns;
    public static int[] effectSprite;
    public static int dialogMenuY;
    public static int keyState;
    private static int dialogChoice;
    public static String popupText;
    public static int controllerId;
    public static int pitcherId;
    public static Graphics screen;
    public static byte matchMode;

    private static void drawFrameBox(int x, int y, int width, int height) {
        // The black outline is offset one pixel down and right so it shows as a shadow under the
        // white frame.
        screen.setColor(0);
        screen.drawRoundRect(x + 1, y + 1, width - 1, height - 1, 2, 2);
        screen.setColor(16777215);
        screen.drawRoundRect(x, y, width - 1, height - 1, 2, 2);
    }

    private static void showEffect(int animation) {
        setSpritePosition(effectSprite, 64, 58);
        setSpriteAnimation(effectSprite, animation, false);
        startSprite(effectSprite);
        effectVisible = true;
    }

    private static int showDialog(int titleId, int messageId, int centerY, boolean flag, int mode) {
        return showDialog(getText(titleId), getText(messageId), centerY, mode);
    }

    /* mode 0 only shows the message, 1 and 2 also ask for a choice; returns 1 or -1 once one is made, else 0 */
    private static int showDialog(String title, String message, int centerY, int mode) {
        int result = 0;
        if (mode != 0) {
            if ((keyState & 0x3c02a8) != 0) {
                if (++dialogChoice > 1) {
                    dialogChoice = 0;
                }
            } else {
                int answer;
                if ((keyState & 0x410040) != 0) {
                    if (dialogChoice != 0) {
                        answer = 1;
                    } else {
                        answer = -1;
                    }
                    result = answer;
                } else if ((keyState & 0x8000) != 0) {
                    answer = -1;
                    result = answer;
                }
            }
        }
        resetTextStyle();
        int boxWidth = Math.max(110, textWidth(title) + 6);
        // Subtraction binds tighter than the shift, so this is (128 - boxWidth) / 2. A 110 wide
        // box gives boxX 9, which centres it on the 128 pixel screen.
        int boxX = 128 - boxWidth >> 1;
        // The box, text and background are drawn only on the first call after dialogDrawn is
        // cleared. Later frames repaint just the choice line, and only when a key is down.
        if (!dialogDrawn) {
            String text;
            // The height is 10 pixels per line plus two lines of margin and 5 pixels. A two line
            // message gives 10*(2+2)+5 = 45, then 82 with the 37 pixel choice area. The "~" is
            // prepended before counting, so it is counted together with the message.
            int boxHeight = 10 * (lineCount(text = new StringBuffer().append("~").append(message).toString()) + 2) + 5;
            if (mode != 0) {
                boxHeight += 37;
            } else {
                boxHeight += 10;
            }
            int boxY;
            // The menu line sits 31 pixels above the bottom edge of the box, and the highlight and
            // the choice text both use this Y.
            dialogMenuY = (boxY = centerY - (boxHeight >> 1)) + boxHeight - 31;
            screen.setClip(0, 0, 128, 116);
            if (mode == 1) {
                redrawField(false, 116);
            } else if (mode == 2) {
                popupText = null;
                refreshPopup(0);
            }
            setTextMode(16);
            drawTitledBox(screen, boxX, boxY, boxWidth, boxHeight, 0, title, 1, !dialogDrawn);
            boxY += 6;
            screen.setClip(0, 0, 128, 116);
            drawText(text, 64, boxY + 20 + 0, 2, 1, false);
            restoreTextStyle();
            restoreBackground(screen, 0, boxY - 10, 128, 116 - boxY, 0, 0);
        }
        if (mode != 0 && (!dialogDrawn || keyState != 0)) {
            if (!dialogDrawn) {
                setSoftKeys(131073, true);
            }
            restoreBackground(screen, boxX + 5, dialogMenuY - 1, boxWidth - 10, 20, 0, 0);
            // The highlight moves 10 pixels per choice, matching the 10 pixel line height of the
            // two joined choice labels below.
            drawHighlight(screen, boxX + 5, dialogMenuY - 1 + dialogChoice * 10, boxWidth - 10);
            drawText(new StringBuffer().append(getText(14352406)).append("|").append(getText(14352405)).toString(), 64, dialogMenuY, 2, 1, false);
        }
        // This is set after drawing so the next frame skips the full redraw. Whoever opens a new
        // dialog has to clear it first.
        dialogDrawn = true;
        return result;
    }

    private static void clearScreen(int color) {
        screen.setColor(color);
        screen.setClip(0, 0, 128, 116);
        screen.fillRect(0, 0, 128, 116);
    }

    private static void redrawField(boolean resetClip, int height) {
        if (resetClip) {
            screen.setClip(0, 0, 128, 116);
        }
        drawField(0, height, resetClip);
    }

    /* vertical gradient in the given number of bands, colour channels kept with 7 fraction bits */
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor, int steps) {
        int red = (fromColor & 0xff0000) >> 16 << 7;
        int green = (fromColor & 0xff00) >> 8 << 7;
        int blue = (fromColor & 0xff) << 7;
        int redStep = (((toColor & 0xff0000) >> 16 << 7) - red) / steps;
        int greenStep = (((toColor & 0xff00) >> 8 << 7) - green) / steps;
        int blueStep = (((toColor & 0xff) << 7) - blue) / steps;
        for (int step = 0; step < steps; step++) {
            int offset = step * height / steps;
            graphics.setColor((red + 64 >> 7 << 16) + (green + 64 >> 7 << 8) + (blue + 64 >> 7));
            // The band height is rounded up, so consecutive bands overlap instead of leaving gaps.
            // With height 20 and steps 3 the offsets are 0, 6 and 13 with bands 7 high, which
            // covers rows 0 to 19.
            graphics.fillRect(x, y + offset, width, (height + steps) / steps);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    private static void drawPitcherName(int team, int x, int y, int anchor) {
        // Each team owns a block of 20 name slots, and pitchers start at slot 11 of that block,
        // indexed by the team's current pitcher.
        drawLabel(playerNames[team * 20 + 11 + currentPitcher[team]], x, y, 2, anchor, screen);
    }

    private static void drawPitcherLine(int pitcherIndex, int x, int y, boolean breakLine, boolean rightAligned) {
        String average;
        short wins;
        short[] stats;
        int lossesColumn;
        // Pages above 1 read season stats, where wins, losses and average sit in columns 0, 1 and
        // 2. Game stats keep them in columns 2, 3 and 4, and the average is formatted with a
        // different flag.
        if (statsPage > 1) {
            average = formatAverage(pitcherSeasonStats[pitcherIndex][2], true);
            wins = pitcherSeasonStats[pitcherIndex][0];
            stats = pitcherSeasonStats[pitcherIndex];
            lossesColumn = 1;
        } else {
            average = formatAverage(pitcherStats[pitcherIndex][4], false);
            wins = pitcherStats[pitcherIndex][2];
            stats = pitcherStats[pitcherIndex];
            lossesColumn = 3;
        }
        short losses = stats[lossesColumn];
        String record = new StringBuffer().append("").append(wins).append(" - ").append(losses).toString();
        if (breakLine) {
            record = new StringBuffer().append(record).append("|").toString();
        }
        String withAverage = new StringBuffer().append(record).append(" ").append(average).append(" ").append(getText(14024745)).toString();
        StringBuffer buffer;
        String hand;
        if (pitcherStats[pitcherIndex][15] != 0) {
            buffer = new StringBuffer().append(withAverage);
            hand = " LH";
        } else {
            buffer = new StringBuffer().append(withAverage);
            hand = " RH";
        }
        String text = buffer.append(hand).toString();
        if (rightAligned) {
            drawText(text, x, y, 2, 2, false);
            return;
        }
        drawText(text, x, y, 2, 1, false);
    }

    private static void drawPitcherPanel(int x, int y) {
        if (!showInfoPanels) {
            return;
        }
        // The panel is mirrored to the opposite side from the batter.
        int panelX = batter.side == 0 ? 64 - x - 11 : x;
        int panelY = y;
        drawPanel(screen, panelX, panelY, 64, 66, 0, true);
        drawTeamLabel(screen, panelX + 3, panelY + 5, fieldingTeam, playerNames[fieldingTeam * 20 + 11 + currentPitcher[fieldingTeam]], 4);
        drawPortrait(screen, panelX + 3, panelY + 18);
        byte pitcherIndex = currentPitcher[fieldingTeam];
        String average;
        short wins;
        short[] stats;
        int lossesColumn;
        if (statsPage > 1) {
            average = formatAverage(pitcherSeasonStats[pitcherIndex][2], true);
            wins = pitcherSeasonStats[pitcherIndex][0];
            stats = pitcherSeasonStats[pitcherIndex];
            lossesColumn = 1;
        } else {
            average = formatAverage(pitcherStats[pitcherIndex][4], false);
            wins = pitcherStats[pitcherIndex][2];
            stats = pitcherStats[pitcherIndex];
            lossesColumn = 3;
        }
        short losses = stats[lossesColumn];
        drawStat(screen, panelX + 3, panelY + 37, 1, 14024713, new StringBuffer().append(wins).append("-").append(losses).toString());
        drawStat(screen, panelX + 38, panelY + 37, 0, 14024745, average);
    }

    private static void drawStaminaBar() {
        int x = batter.side == 0 ? 76 : 13;
        drawLabel(getText(14024714), x + 19, 136, 2, 1, screen);
        drawStaminaGauge(x, 131, 39, 4);
    }

    /* pitch choices around the selector image; 8 marks a direction without a pitch */
    private static void drawPitchSelector(int x, int y, boolean highlight) {
        resetTextStyle();
        int selected = -1;
        int bounce = 0;
        screen.drawImage((Image) resources[67], x, y, 20);
        if (highlight) {
            selected = pitcher.state;
            // The bounce runs 0,1,2,1,0 as blinkPhase goes 0 to 4, so the selected arrow pulses by
            // up to 2 pixels.
            bounce = blinkPhase > 2 ? 2 - (blinkPhase - 2) : blinkPhase;
        }
        int upPitch;
        // Slots 1 to 4 are the up, left, right and down positions. The selector is anchored at x
        // 90 or x 6 depending on batter.side.
        if ((upPitch = pitchAt(1, pitcherId)) != 8) {
            drawArrow((batter.side == 0 ? 90 : 6) + 16, 73 - (selected == upPitch ? bounce : 0), 4, 0, 0, selected == upPitch ? 16755268 : 16777215, true);
            screen.setClip(0, 0, 128, 116);
            String label;
            drawLabel(label = new StringBuffer().append(selected == upPitch ? "^" : "").append(getText(14090262 + upPitch)).toString(),
                    (batter.side == 0 ? 90 : 6) + 16 + 1, 77, 2, 1, screen);
        }
        int leftPitch;
        if ((leftPitch = pitchAt(2, pitcherId)) != 8) {
            int arrowX;
            drawArrow(arrowX = (batter.side == 0 ? 90 : 6) - 2 - (selected == leftPitch ? bounce : 0), 91, 4, 3, 0, selected == leftPitch ? 16755268 : 16777215, true);
            String label;
            drawText(label = new StringBuffer().append(selected == leftPitch ? "^" : "").append(getText(14090262 + leftPitch)).toString(),
                    (batter.side == 0 ? 90 : 6) + 2, 92, 2, 0, true);
        }
        int rightPitch;
        if ((rightPitch = pitchAt(3, pitcherId)) != 8) {
            int arrowX;
            drawArrow(arrowX = (batter.side == 0 ? 90 : 6) + 32 + 1 + (selected == rightPitch ? bounce : 0), 91, 4, 1, 0, selected == rightPitch ? 16755268 : 16777215,
                    true);
            String label;
            drawText(label = new StringBuffer().append(selected == rightPitch ? "^" : "").append(getText(14090262 + rightPitch)).toString(),
                    (batter.side == 0 ? 90 : 6) + 32 - 2, 92, 2, 2, true);
        }
        int downPitch;
        if ((downPitch = pitchAt(4, pitcherId)) != 8) {
            drawArrow((batter.side == 0 ? 90 : 6) + 16, 108 + (selected == downPitch ? bounce : 0), 4, 2, 0, selected == downPitch ? 16755268 : 16777215, true);
            screen.setClip(0, 0, 128, 116);
            String label;
            drawLabel(label = new StringBuffer().append(selected == downPitch ? "^" : "").append(getText(14090262 + downPitch)).toString(),
                    (batter.side == 0 ? 90 : 6) + 16 + 1, 97, 2, 1, screen);
        }
    }

    private static void drawStaminaGauge(int x, int y, int width, int height) {
        screen.setClip(0, 0, 128, 116);
        screen.setColor(0);
        screen.fillRect(x, y, width, height);
        // The fill length is stat 25 scaled to the inner width (width - 2) against five times stat
        // 6. With width 39, a full stat 25 fills 37 pixels.
        int remaining = pitcherStats[pitcherId][25] * (width - 2) / (pitcherStats[pitcherId][6] * 5);
        int[] colors = {15537237, 16624217, 15000898, 1560409, 16711680, 65280, 255};
        // The gauge is split into three segments. Width 39 gives segments of 12 pixels, each
        // blending from one colour in the table to the next.
        int segmentLength = (width - 1) / 3;
        int colorIndex = 0;
        // Each pass draws at most one segment, moves x past the columns it drew and moves on to
        // the next colour pair.
        while (remaining > 0) {
            int fromColor = colors[colorIndex];
            colorIndex++;
            int drawn = drawGradientSegment(x + 1, y + 1, height - 2, remaining, segmentLength, fromColor, colors[colorIndex]);
            remaining -= drawn;
            x += drawn;
        }
    }

    /* draws up to fullLength one-pixel columns blending between the colours, returns the columns drawn */
    private static int drawGradientSegment(int x, int y, int height, int length, int fullLength, int fromColor, int toColor) {
        int count = Math.min(length, fullLength);
        int red = (fromColor & 0xff0000) >> 16;
        int green = (fromColor & 0xff00) >> 8;
        int blue = fromColor & 0xff;
        int targetRed = (toColor & 0xff0000) >> 16;
        int targetGreen = (toColor & 0xff00) >> 8;
        int targetBlue = toColor & 0xff;
        // The per-column step is an integer and truncates toward zero over the full segment
        // length. A partial segment therefore stops short of toColor.
        int redStep = (targetRed - red) / fullLength;
        int greenStep = (targetGreen - green) / fullLength;
        int blueStep = (targetBlue - blue) / fullLength;
        for (int column = 0; column < count; column++) {
            screen.setColor(red << 16 | green << 8 | blue);
            screen.fillRect(x + column, y, 1, height);
            red += redStep;
            green += greenStep;
            blue += blueStep;
            // Clamping keeps each channel inside 0..255, so one channel cannot spill into its
            // neighbour when they are packed together.
            if (red < 0) {
                red = 0;
            }
            if (green < 0) {
                green = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            if (red > 255) {
                red = 255;
            }
            if (green > 255) {
                green = 255;
            }
            if (blue > 255) {
                blue = 255;
            }
        }
        // The caller subtracts this count from the remaining length and moves x forward by the
        // same amount.
        return count;
    }

    private static void drawBatterPanel(int x, int y, int side) {
        if (!showInfoPanels) {
            return;
        }
        // These expressions are constant: slide is 0 and visibleHeight is 25, so the panel is
        // always 50 high.
        int slide = Math.max(-722, 0);
        int visibleHeight = Math.min(5 * Math.max(90, 0), 25);
        int panelX = side == 0 ? 50 - x + slide : x - slide;
        int panelY = y;
        int panelHeight = 25;
        if (slide == 0) {
            panelHeight = 25 + visibleHeight;
        }
        drawPanel(screen, panelX, panelY, 78, panelHeight, 0, true);
        int playerId = batter.playerId;
        drawTeamLabel(screen, panelX + 2, panelY + 5, battingTeam,
                new StringBuffer().append("").append(batter.battingOrder + 1).append("- ").append(playerNames[batter.playerId]).toString(), 5);
        String position;
        short firstStat;
        int secondStat;
        if (statsPage >= 2) {
            position = positionName(playerId);
            firstStat = batterSeasonStats[playerId][6];
            secondStat = batterSeasonStats[playerId][7];
        } else {
            position = positionName(playerId);
            firstStat = batterStats[playerId][0];
            // Only the low 8 bits of this game stat are shown.
            secondStat = batterStats[playerId][1] & 0xff;
        }
        int secondValue = secondStat;
        // The clip limits the stat row to visibleHeight pixels below the name line.
        screen.setClip(panelX, panelY + 19 - 1, 78, visibleHeight);
        drawStat(screen, panelX + 5, panelY + 19, 0, 14024731, position);
        drawStat(screen, panelX + 28, panelY + 19, 0, 14024732, Integer.toString(firstStat));
        drawStat(screen, panelX + 51, panelY + 19, 0, 14024733, Integer.toString(secondValue));
        panelTimer = 5;
        Figure figure;
        int facing;
        if (batterStats[batter.playerId][16] == 0) {
            figure = batterSprite;
            facing = 0;
        } else {
            figure = batterSprite;
            facing = 1;
        }
        figure.facing = facing;
    }

    private static void setPreviewClip() {
        screen.setClip(39, 38, 48, 17);
    }

    /* line score: as many innings as fit in 90 pixels, then the run totals */
    private static void drawScoreboard(int x, int y) {
        // The line score keeps two runs per inning: index column*2 for the first row and
        // column*2+1 for the second.
        screen.setColor(16777215);
        textSpacing = 2;
        int currentInning;
        int lastColumn;
        // currentInning is (halfInning - 2) / 2, so halfInning 5 gives 1. Column 9 is the last one
        // shown, and later innings reuse it.
        int firstColumn = (lastColumn = Math.min(currentInning = halfInning - 1 - 1 >> 1, 9)) + 1;
        int usedWidth = 0;
        int width;
        // This walks back from the last column and adds cells, each at least 9 pixels wide, until
        // the next one would go past 90 pixels. The earliest innings are the ones dropped.
        while (true) {
            width = usedWidth;
            if (firstColumn <= 0) {
                break;
            }
            int cellWidth = Math.max(2 + Math.max(textWidth(new StringBuffer().append("").append(inningRuns[firstColumn - 1 << 1]).toString()),
                    textWidth(new StringBuffer().append("").append(inningRuns[(firstColumn - 1 << 1) + 1]).toString())) + 1, 9);
            if (width + cellWidth > 90) {
                break;
            }
            firstColumn--;
            usedWidth = width + cellWidth;
        }
        // When every played inning fits, empty 9 pixel columns fill the remaining width. Outside 9
        // inning games this is capped to the innings still to come.
        if (firstColumn == 0) {
            int extraColumns = (90 - width) / 9;
            if (inningCount != 9) {
                extraColumns = Math.min(extraColumns, Math.max(0, inningCount - currentInning - 1));
            }
            lastColumn += extraColumns;
            width += extraColumns * 9;
            // In a 9 inning game before inning 10, one padding column is taken back.
            if (inningCount == 9 && currentInning < 9) {
                lastColumn--;
                width -= 9;
            }
        }
        int left = x + ((90 - width >> 1) - 0);
        int column = firstColumn;
        int runIndex = firstColumn << 1;
        int cellX = left;
        while (true) {
            int cellLeft = cellX;
            if (column > lastColumn) {
                break;
            }
            int cellWidth = Math.max(2 + Math.max(textWidth(new StringBuffer().append("").append(inningRuns[column << 1]).toString()),
                    textWidth(new StringBuffer().append("").append(inningRuns[(column << 1) + 1]).toString())) + 1, 9);
            int centerX = cellLeft + 1 + (cellWidth - 1 >> 1);
            String header;
            drawLabel(header = column == Math.min(currentInning, 9) ? new StringBuffer().append("^").append(currentInning + 1).toString()
                    : column < 9 ? new StringBuffer().append("~").append(column + 1).toString() : "", centerX, y - 9 - 1, 2, 1,
                    screen);
            // Only half innings that have already finished show a run count. The second row of the
            // last column appears only when halfInning is odd.
            if (runIndex < halfInning - 1 && runIndex < inningRuns.length) {
                drawLabel(new StringBuffer().append("").append(inningRuns[runIndex]).toString(), centerX, y + 3, 2, 1, screen);
                if (column < lastColumn && runIndex + 1 < halfInning - 1 || column == lastColumn && halfInning % 2 == 1) {
                    drawLabel(new StringBuffer().append("").append(inningRuns[runIndex + 1]).toString(), centerX, y + 12 + 3, 2, 1, screen);
                }
            }
            screen.setClip(0, 0, 128, 116);
            screen.drawRect(cellLeft, y + 0, cellWidth, 24);
            column++;
            runIndex += 2;
            cellX = cellLeft + cellWidth;
        }
        screen.drawLine(left, y + 12 + 0, left + width, y + 12 + 0);
        String firstName = teamNames[firstRowTeam];
        String secondName = teamNames[secondRowTeam];
        StringBuffer buffer;
        // The "^" prefix marks the user's team. Match modes 59 and 60 use controllerId to choose
        // the team, and all other modes mark team 0.
        if (matchMode != 59 && matchMode != 60) {
            if (firstRowTeam == 0) {
                firstName = new StringBuffer().append("^").append(firstName).toString();
            } else {
                buffer = new StringBuffer();
                secondName = buffer.append("^").append(secondName).toString();
            }
        } else if (teamControllers[firstRowTeam] == controllerId) {
            firstName = new StringBuffer().append("^").append(firstName).toString();
        } else if (teamControllers[secondRowTeam] == controllerId) {
            buffer = new StringBuffer();
            secondName = buffer.append("^").append(secondName).toString();
        }
        drawLabel(firstName, left - 2, y + 3, 2, 2, screen);
        drawLabel(secondName, left - 2, y + 12 + 3, 2, 2, screen);
        drawLabel("T", left + width + 6, y - 9 - 1, 2, 1, screen);
        drawLabel(new StringBuffer().append("").append(totalRuns[firstRowTeam]).toString(), left + width + 6, y + 3, 2, 1, screen);
        drawLabel(new StringBuffer().append("").append(totalRuns[secondRowTeam]).toString(), left + width + 6, y + 12 + 3, 2, 1, screen);
    }

    private static void drawInningBanner(int mode) {
        screen.setClip(0, 0, 128, 116);
        if (mode == 0) {
            // Two half innings make one inning, so halfInning 3 is inning 2. Bit 0 chooses which
            // half label is shown.
            int inning = halfInning + 1 >> 1;
            String prefix = "^";
            StringBuffer buffer;
            int halfTextId;
            if ((halfInning & 1) == 0) {
                buffer = new StringBuffer().append(prefix);
                halfTextId = 14090246;
            } else {
                buffer = new StringBuffer().append(prefix);
                halfTextId = 14090247;
            }
            String half = buffer.append(getText(halfTextId)).toString();
            String text = new StringBuffer().append(half).append(" ").append(getText(14090248)).append(" ").append(inning)
                    .append(ordinalSuffix(inning)).append(" ").append(getText(14024711)).toString();
            drawTitledBox(screen, 0, 0, 128, 62, 0, text, 1, true);
        } else {
            drawTitledBox(screen, 0, 0, 128, 62, 0, getText(14090250), 1, true);
            drawScoreboard(17, 29);
        }
        dialogDrawn = true;
    }

    private static void drawBaseView(Graphics graphics, int x, int y, int tileX, int tileY, int base) {
        graphics.setClip(0, 0, 128, 116);
        // Nothing is drawn for an empty base.
        if (findRunner(base, null) == null) {
            return;
        }
        int rowY = y;
        // The 3 by 2 grid of 8 pixel tiles fills the 24 by 16 frame.
        drawFrame(graphics, x, y, 24, 16);
        int row = 0;
        while (row < 2) {
            int columnX = x;
            int column = 0;
            while (column < 3) {
                drawTile(tileX + column, tileY + row, graphics, columnX, rowY);
                column++;
                columnX += 8;
            }
            row++;
            rowY += 8;
        }
        graphics.setClip(0, 0, 128, 116);
        resetTextStyle();
        if (!hideKeyHints) {
            String label = getText(14090271);
            StringBuffer buffer;
            String key;
            // Bases 1, 2 and 3 show the key hints "#", "0" and "*".
            if (base == 1) {
                buffer = new StringBuffer().append(label);
                key = " ^#";
            } else if (base == 2) {
                buffer = new StringBuffer().append(label);
                key = " ^0";
            } else {
                buffer = new StringBuffer().append(label);
                key = " ^*";
            }
            String text;
            drawLabel(text = buffer.append(key).toString(), x + 12, y + 16 + 2, 2, 1, graphics);
        }
    }

    /* positions are fixed point with 7 fraction bits */
    private static void drawBaseRunner(int base, int originX, int originY, int offsetX, int offsetY, int screenX, int screenY) {
        Actor runner;
        if ((runner = findRunner(base, null)) == null) {
            return;
        }
        restoreBackground(screen, screenX - 2, screenY - 2, 28, 20, 0, 0);
        int spriteX = runner.posX - (originX - offsetX);
        int spriteY = runner.posY - (originY - offsetY);
        // Slot 11 of the runner sprite is reset to 0 before each draw.
        runner.sprite[11] = 0;
        setViewport(screenX - viewX + 1, screenY - viewY, 24, 15);
        // Only runners in state 3 have their pose advanced while the inset is drawn.
        if (runner.state == 3) {
            runner.updatePose();
        }
        setSpritePosition(runner.sprite, spriteX >> 7, spriteY >> 7);
        drawSprite(runner.sprite, screen);
    }

    private static void drawBaseViews() {
        drawBaseView(panelGraphics, 95, 15, 68, 30, 1);
        drawBaseView(panelGraphics, 54, 15, 51, 24, 2);
        drawBaseView(panelGraphics, 13, 15, 34, 30, 3);
    }

    private static void drawBaseRunners() {
        // The screen coordinates here match the base view frames drawn by drawBaseViews.
        drawBaseRunner(1, 72192, 32128, 14080, 4224, 95, 15);
        drawBaseRunner(2, 53760, 26112, 8064, 3328, 54, 15);
        drawBaseRunner(3, 35328, 32128, 2176, 3328, 13, 15);
    }
}
