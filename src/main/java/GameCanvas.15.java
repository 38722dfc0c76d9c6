import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Game canvas: dialog, panel, frame, bar, label and status-line drawing, plus the sky theme
// and the stage-name lookup.
public final class GameCanvas extends Canvas implements Runnable {
        public static Object[] images;
        private static Player musicPlayer;
        public static int state;
        public static byte[] saveData;
        public static byte option;
        public static int timer;
        public static int frameIndex;
        public static int step;
        public static int phase;
        public static int delay;
        public static int blinkCounter;
        public static int result;
        public static int subPhase;
        public static Actor mainLayer;
        public static Actor secondActor;
        public static Actor playerActor;
        public static Sprite[] sprites = new Sprite[36];
        public static int selectedIndex = -1;
        public static int stage;
        public static String[] stageDescriptions;
        public static byte[] buffer;
        public static int leftStat;
        public static int rightStat;
        public static Sprite frameSprite;
        public static int[] tileOffsets;
        public static int cursor;
        public static int fieldLevel;
        public static int bgColor;
        public static int fgColor;
        public static int[] animOffset;
        public static Sprite markerSprite;
        public static byte vibrationLevel = 0;
        public static int availableMask;
        public static int selectedMask;
        public static int actorId;
        public static int attackCount;
        public static int balls2;
        public static int outCount;
        public static int finishTurn;
        public static short[] scoreVals;
        public static Sprite enemySprite;
        public static Sprite playerSprite;
        public static Sprite itemSprite;
        public static int[] buttonState = new int[5];
        private static int idleTicks;
        public static byte saveVersion;
        public static byte stageIndex;
        public static Graphics drawGraphics;
        public static Random randomSource;

        private static void drawSelectPanel(boolean note) {
                int i = 0;
                int text;
                int ck;

                if (note) {
                        if (subPhase == 3) {
                                makescreen(drawGraphics, 128, 116);
                        } else {
                                paintFrame(false);
                        }
                        i = 18;
                        text = buttonState[0];
                        ck = 58;
                } else {
                        // Without a note the text block comes from images[224 + idleTicks], and
                        // that index also selects the extra content drawn by drawPanelContent.
                        text = idleTicks + 224;
                        ck = 53;
                }

                int y = ck;
                int height = 0;
                String[] textBlock = (String[]) images[text];
                for (int i1 = 1; i1 < textBlock.length; i1++) {
                        // An empty line advances 8 pixels and any other line 10; the same rule is
                        // used when drawing below, so the measured height and the drawn text stay
                        // in step.
                        height += textBlock[i1].length() == 0 ? 8 : 10;
                }
                // The panel gets 24 pixels of margin over the text, plus 18 more for a note so the
                // prompt line fits at the bottom.
                int panelHeight = height + (24 + i);

                // The frame is centred on y (anchor 3), so the text starts half of (height - 16)
                // above it. For example, a title and three full lines give height 30 and
                // panelHeight 54, so top is 58 - 19 = 39.
                int top = y - (panelHeight - 16 >> 1);
                int adjustedY = top - 2;

                drawFrame(drawGraphics, 64, y, 110, panelHeight, 3, true);

                resetSession();
                drawTextLine(textBlock[0], 64, adjustedY, 2, 1, drawGraphics);
                adjustedY += 8;

                for (int i1 = 1; i1 < textBlock.length; i1++) {
                        drawTextLine(textBlock[i1], 64, adjustedY, 2, 1, drawGraphics);
                        adjustedY += textBlock[i1].length() == 0 ? 8 : 10;
                }

                if (note) {
                        // The prompt sits 19 pixels above the bottom of the panel, measured from
                        // the fixed centre at 58.
                        drawTextLine(getString(14090288), 66, 58 + (panelHeight >> 1) - 10 - 9, 2, 1, drawGraphics);
                }

                drawPanelContent(top, text);
        }

        private static void drawPanelContent(int upperY, int note) {
                // Each case here matches one text-block index passed in from drawSelectPanel and
                // draws the picture that goes with it.
                if (note == 230) {
                        setAnimOffset(animOffset, 64, upperY + 43);
                        // The counter rises on every draw, so the frame alternates between 0 and 1
                        // every two calls.
                        drawAnim(animOffset, (blinkCounter++ & 3) < 2 ? 0 : 1, false, drawGraphics);
                } else if (note == 228) {
                        sprites[6].draw(drawGraphics, 0, 56, upperY + 15, 0);
                } else if (note == 234) {
                        setAnimOffset(tileOffsets, 47, upperY + 39);
                        updateAndDraw(tileOffsets, drawGraphics);

                        // Element 7 of the animation state chooses the caption: 0, 1..9 and 10..14
                        // each show a different text, and values above 14 show none.
                        if (tileOffsets[7] == 0) {
                                drawTextLine(getString(14024749), 64, upperY + 19, 2, 1, drawGraphics);
                        } else if (tileOffsets[7] <= 9) {
                                drawTextLine(getString(14024750), 64, upperY + 19, 2, 1, drawGraphics);
                                drawTextLine(getString(14024746), 64, upperY + 69, 2, 1, drawGraphics);
                                drawTextLine(getString(14024747), 64, upperY + 69 + 10, 2, 1, drawGraphics);
                        } else if (tileOffsets[7] <= 14) {
                                drawTextLine(getString(14024751), 64, upperY + 19, 2, 1, drawGraphics);
                                drawTextLine(getString(14024746), 64, upperY + 69, 2, 1, drawGraphics);
                                drawTextLine(getString(14024748), 64, upperY + 69 + 10, 2, 1, drawGraphics);
                        }
                } else if (note == 225) {
                        int[] anim = mainLayer.animState;
                        // Bit 0 of element 8 is cleared before drawing this preview; this changes
                        // the shared actor state, not a copy.
                        anim[8] &= ~1;
                        setAnimOffset(anim, 34, upperY + 59);
                        // The clip keeps the actor's animation inside the 100 by 87 panel area; it
                        // stays in force after this method returns.
                        drawGraphics.setClip(14, upperY, 100, 87);
                        updateAndDraw(anim, drawGraphics);

                        if (anim[7] == 0) {
                                drawTextBlock(getString(14024752), 80, upperY + 59 - 20, 2, 1, false);
                        } else if (anim[7] < 22) {
                                drawTextBlock(getString(14024753), 80, upperY + 59 - 20, 2, 1, false);
                        } else {
                                drawTextBlock(getString(14024754), 80, upperY + 59 - 20, 2, 1, false);
                        }
                } else if (note == 229) {
                        drawGraphics.setClip(0, 0, 128, 116);
                        Image img = (Image) images[65];
                        drawGraphics.drawImage(img, 16, upperY + 10, Graphics.TOP | Graphics.LEFT);
                        // left half of the image again, mirrored
                        drawGraphics.drawRegion(img, 0, 0, 16, 32, 2, 32, upperY + 10, Graphics.TOP | Graphics.LEFT);
                        drawTextLine("^2", 41, upperY + 10 + 0, 2, 1, drawGraphics);
                        drawTextLine("^8", 41, upperY + 10 + 28, 2, 1, drawGraphics);
                        drawTextLine("^4", 20, upperY + 10 + 12 - 6, 2, 2, drawGraphics);
                        drawTextLine("^6", 48, upperY + 10 + 12, 2, 0, drawGraphics);

                        drawTextBlock(getString(14024756), 80, upperY + 10, 2, 1, false);
                        drawTextBlock(getString(14024757), 80, upperY + 20, 2, 1, false);
                }
        }

        private static void setTheme(int fl) {
                int level;
                if (fl == 3 && vibrationLevel == 1) {
                        // With the random level set, nextInt() % 4 lies in -3..3, so the absolute
                        // value minus one gives -1..2; -1 falls to the default case and picks the
                        // theme from the clock again, so on average one draw in four uses the time
                        // of day.
                        level = Math.abs(randomSource.nextInt() % 4) - 1;
                } else if (fl == 3) {
                        vibrationLevel = 1;
                        level = 0;
                } else {
                        level = fl;
                }
                fieldLevel = level;

                switch (fieldLevel) {
                        case 0:
                                bgColor = 3368703;
                                fgColor = 12316415;
                                return;

                        case 1:
                                bgColor = 4681101;
                                fgColor = 16762977;
                                return;

                        case 2:
                                bgColor = 2236996;
                                fgColor = 2250137;
                                return;

                        default:
                                // pick the theme from the local time of day
                                Calendar calendar = Calendar.getInstance();
                                // Calendar.HOUR is the 12-hour hour (0..11) and AM_PM is 0 before
                                // noon, 1 after, so both halves must be checked to tell a morning
                                // hour from an evening one.
                                int hour = calendar.get(Calendar.HOUR);
                                int am_pm = calendar.get(Calendar.AM_PM);

                                // Hours 6..9 of either half give theme 1, 10..11 am and 0..5 pm
                                // give theme 0, and the rest (0..5 am, 10..11 pm) give theme 2.
                                // The call always passes 0, 1 or 2, so the recursion ends after
                                // one level and fieldLevel holds that value.
                                setTheme((am_pm == 0 && hour >= 6 && hour <= 9) || (am_pm == 1 && hour >= 6 && hour <= 9) ? 1
                                        : (am_pm == 0 && hour > 9) || (am_pm == 1 && hour < 6) ? 0 : 2);
                                return;
                }
        }

        private static void drawBackground(Graphics g, int x, int y) {
                g.setColor(bgColor);
                // The top 60 rows are flat background colour and the next 58 blend from bgColor to
                // fgColor, 118 rows in total.
                g.fillRect(x, y, 128, 60);
                fillGradient(g, x, y + 60, 128, 58, bgColor, fgColor, 58);
                if (fieldLevel == 2) {
                        // A fixed seed makes the stars land in the same places on every frame, so
                        // the night sky does not flicker; a fresh seed each call would scatter
                        // them anew.
                        Random rand = new Random(-559038737L);
                        // Nineteen passes of three dots give 57 one-pixel stars in white, light
                        // grey and grey spread over the 128 by 118 sky.
                        for (int i = 18; i >= 0; i--) {
                                g.setColor(16777215);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                                g.setColor(12632256);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                                g.setColor(8421504);
                                g.fillRect(Math.abs(rand.nextInt() % 128), y + Math.abs(rand.nextInt() % 118), 1, 1);
                        }
                }
        }

        private static void drawFrame(Graphics g, int x, int y, int w, int h, int anchor, boolean note) {
                drawFrameBox(g, x, y, w, h, anchor, null, 0, note);
        }

        private static void drawTitledFrame(Graphics g, int x, int y, int w, int h, int anchor, String title, int sprite,
                                            boolean note) {
                drawFrameBox(g, x, y, w, h, anchor, title, sprite, note);
        }

        private static void drawAlignedFrame(Graphics g, int x, int y, int w, int h, int anchor) {
                // The anchor is worked out here and 0 is passed on, so drawFrameBox does not align
                // a second time.
                int temX = alignX(x, w, anchor);
                int temY = alignY(y, h, anchor);
                // The full-screen clip is set before and after so any clip left by earlier drawing
                // does not cut the frame and none leaks to later drawing.
                g.setClip(0, 0, 128, 116);
                drawFrameBox(g, temX, temY, w, h, 0, null, 0, false);
                g.setClip(0, 0, 128, 116);
        }

        private static void drawFrameBox(Graphics g, int x, int y, int w, int h, int anchor, String title, int sprite,
                                         boolean note) {
                int xx = alignX(x, w, anchor);
                int yy = alignY(y, h, anchor);
                if (note) {
                        // With note set, the frame's own bounds stay as the clip after return, so
                        // later content is cut to the frame.
                        g.setClip(xx, yy, w, h);
                }
                // The dark fill starts 2 pixels down and stops 6 short of the bottom, between the
                // 4-pixel top bar and the 6-pixel bottom bar.
                fillDarkRect(g, xx, yy + 2, w, h - 8);
                drawProgressBar(g, xx, yy, w);
                drawThinBar(g, xx, yy + h - 6, w);
                if (title == null) {
                        drawBevel(g, xx + 1, yy + 4, w - 2, h - 11);
                } else {
                        drawTextBox(g, xx + 1, yy + 4, w - 2, title, sprite);
                        // The title strip is 13 pixels tall, so the bevel starts below it and
                        // loses 23 pixels of height instead of 11.
                        drawBevel(g, xx + 1, yy + 13 + 3, w - 2, h - 13 - 10);
                }
        }

        private static void fillDarkRect(Graphics g, int x, int y, int w, int h) {
                g.setColor(6312000);
                g.fillRect(x, y, w, h);
        }

        private static void drawBevel(Graphics g, int x, int y, int w, int h) {
                g.setColor(13152384);
                g.drawRect(x, y, w - 1, h);

                g.setColor(66577);
                g.drawRect(x + 1, y, w - 3, h);

                g.setColor(6842480);
                g.drawRect(x + 2, y + 1, w - 5, h - 2);

                g.setColor(13152384);
                g.drawRect(x + 3, y + 2, w - 7, h - 4);

                drawInset(g, x + 4, y + 3, w - 8, h - 5);
        }

        private static void drawInset(Graphics g, int x, int y, int w, int h) {
                // saveClip and drawHand bracket each clipped draw, presumably restoring the clip
                // between the pieces.
                saveClip(g);
                g.setClip(x, y, w, h);
                fillGradient(g, x, y, w, h, 16314576, 12099696, 16);
                drawHand(g);
        }

        private static void drawTextBox(Graphics g, int x, int y, int w, String title, int sprite) {
                g.setColor(13152384);
                g.fillRect(x, y, w, 13);

                g.setColor(66577);
                g.fillRect(x + 1, y, w - 2, 13);

                g.setColor(6842480);
                g.fillRect(x + 2, y + 1, w - 4, 11);

                g.setColor(13152384);
                g.fillRect(x + 3, y + 2, w - 6, 9);
                if (title != null) {
                        switch (sprite) {
                                case 1:
                                        drawTextLine(title, x + (w >> 1) + 1, y + 3, 2, 1, drawGraphics);
                                        break;

                                case 2:
                                        drawTextLine(title, x + w - 4, y + 3, 2, 2, drawGraphics);
                                        break;

                                default:
                                        drawTextLine(title, x + 4, y + 3, 2, 0, drawGraphics);
                                        break;
                        }
                }
        }

        private static void drawProgressBar(Graphics g, int x, int y, int w) {
                saveClip(g);
                // Each bar is drawn in two halves, clipped so the left end frame covers (w >> 1) +
                // 1 pixels and the right end frame, placed at x + w, covers the rest; this lets
                // fixed-size end pieces fit any width.
                g.clipRect(x, y, (w >> 1) + 1, 4);
                frameSprite.drawFrame(g, 5, x, y, 0, 0, 0);
                drawHand(g);

                g.clipRect(x + (w >> 1) + 1, y, w >> 1, 4);
                frameSprite.drawFrame(g, 6, x + w, y, 0, 0, 0);
                drawHand(g);
        }

        private static void drawThinBar(Graphics g, int x, int y, int w) {
                saveClip(g);
                g.clipRect(x, y, (w >> 1) + 1, 6);
                frameSprite.drawFrame(g, 2, x, y, 0, 0, 0);
                drawHand(g);

                g.clipRect(x + (w >> 1) + 1, y, w >> 1, 6);
                frameSprite.drawFrame(g, 3, x + w, y, 0, 0, 0);
                drawHand(g);
        }

        private static void drawShadowRect(Graphics g, int x, int y, int w, int h) {
                g.setColor(66577);
                g.fillRect(x - 2, y - 2, w + 4, h + 4);

                g.setColor(6312000);
                g.fillRect(x - 1, y - 1, w + 2, h + 2);
        }

        private static void drawCardRow(Graphics g, int x, int y, int w) {
                drawVerticalBar(g, x, y - 1, w, 9);
        }

        private static void drawVerticalBar(Graphics g, int x, int y, int w, int h) {
                saveClip(g);
                // The 9-pixel piece is centred vertically in h; with h = 9 the offset is 0.
                int hh = h - 9 >> 1;
                g.clipRect(x, y + hh, (w >> 1) + 1, h);
                frameSprite.drawFrame(g, 0, x, y + hh, 0, 0, 0);
                drawHand(g);

                g.clipRect(x + (w >> 1), y + hh, w >> 1, h);
                frameSprite.drawFrame(g, 1, x + w, y + hh, 0, 0, 0);
                drawHand(g);
        }

        private static void drawPanelFill(Graphics g, int x, int y, int w, int h, boolean flag, int color) {
                saveClip(g);
                if (color != -1) {
                        g.setColor(color);
                        g.fillRect(x, y, w, h);
                } else {
                        drawBuffered(g, x, y, w, h, 0, 0);
                        drawHand(g);
                }
                if (flag) {
                        g.clipRect(x, y, w, h);
                        frameSprite.drawFrame(g, 4, x, y + (h - 9 >> 1), 0, 0, 0);
                }
                drawHand(g);
        }

        // anchor bit 1 centres horizontally, bit 8 aligns right
        private static int alignX(int x, int w, int anchor) {
                if ((anchor & 0x01) != 0) {
                        // Rounds up, so an odd width places the extra pixel left of x: w = 5 gives
                        // x - 3.
                        return x - (w + 1 >> 1);
                }
                if ((anchor & 0x08) != 0) {
                        return x - w;
                }
                return x;
        }

        // anchor bit 2 centres vertically, bit 0x20 aligns bottom
        private static int alignY(int y, int h, int anchor) {
                if ((anchor & 0x02) != 0) {
                        return y - (h + 1 >> 1);
                }
                if ((anchor & 0x20) != 0) {
                        return y - h;
                }
                return y;
        }

        private static void drawNamedRow(Graphics g, int x, int y, int level, String name, int numLevel) {
                enemySprite.variant = level;
                enemySprite.drawFrame(g, 0, x, y, 0, 0, 0);
                drawTextLine(stageDescriptions[level], x + 10 + 1, y + 2, 2, 1, drawGraphics);
                enemySprite.drawFrame(g, 1, x + 20 + 1, y + 11, 0, 0, 0);
                drawTextLine(name, x + 20 + 1, y + 2, 2, 0, drawGraphics);

                if (numLevel == 5 || numLevel == 4) {
                        playerSprite.drawFrame(g, numLevel, x + 74, y, 0, 0, 0);
                }
        }

        private static void drawBadge(Graphics g, int x, int y, int anchor, int tit, String lab) {
                int wdt;

                if (anchor == 1) {
                        playerSprite.drawFrame(g, 1, x, y, 0, 0, 0);
                        wdt = 41;
                } else if (anchor == 2) {
                        playerSprite.drawFrame(g, 2, x, y, 0, 0, 0);
                        wdt = 62;
                } else {
                        playerSprite.drawFrame(g, 0, x, y, 0, 0, 0);
                        wdt = 22;
                }

                if (tit != -1) {
                        drawTextLine(getString(tit), x + (wdt >> 1), y + 2 + 1, 2, 1, drawGraphics);
                }

                if (lab != null) {
                        drawTextLine(lab, x + (wdt >> 1), y + 12, 2, 1, drawGraphics);
                }
        }

        private static void drawHeader(Graphics g, int x, int y) {
                drawBadge(g, x, y, 2, 14024714, null);
                drawBar(x + 3, y + 12, 51, 6);
        }

        private static void drawStats(Graphics g) {
                drawStatCell(g, 1, 1, leftStat);
                drawStatCell(g, 32, 1, rightStat);
                drawSummary(g, 62, 1);
        }

        private static void drawStatCell(Graphics g, int x, int y, int idx) {
                drawLabelValue(g, x, y, idx, stageDescriptions[idx], "" + scoreVals[idx]);
        }

        private static void drawLabelValue(Graphics g, int x, int y, int level, String label, String value) {
                enemySprite.variant = level;
                enemySprite.drawFrame(g, 0, x, y, 0, 0, 0);
                drawTextLine(label, x + 10, y + 2, 2, 1, drawGraphics);
                drawTextLine(value, x + 24, y + 2, 2, 1, drawGraphics);
        }

        private static void drawRank(int i) {
                drawBuffered(drawGraphics, 67, 1, 60, 12, 0, 0);
                String text;
                int x;
                int align;
                if (i == 4) {
                        text = "^" + attackCount;
                        x = 122;
                        align = 1;
                } else if (i == 2) {
                        text = "^" + balls2;
                        x = 116;
                        align = 1;
                } else {
                        if (i != 1) {
                                return;
                        }
                        String outs = "^" + outCount + " " + getString(14090254);
                        // The letter "S" is added for two or more outs; the word for zero outs
                        // stays singular.
                        if (outCount >= 2) {
                                outs = outs + "S";
                        }
                        text = outs;
                        x = 107;
                        align = 2;
                }
                drawTextLine(text, x, 3, 2, align, drawGraphics);
        }

        private static void drawSummary(Graphics g, int x, int y) {
                itemSprite.drawFrame(g, 0, x, y, 0, 0, 0);

                drawTextLine("" + balls2, x + 54, y + 2, 2, 1, drawGraphics);
                drawTextLine("" + attackCount, x + 60, y + 2, 2, 1, drawGraphics);

                String outs = outCount + " " + getString(14090254);
                if (outCount >= 2) {
                        outs = outs + "S";
                }
                drawTextLine(outs, x + 45, y + 2, 2, 2, drawGraphics);

                // two turns per numbered round; odd and even turns show the arrow up or down
                int round = finishTurn + 1 >> 1;
                drawTextLine(round + "", x + 12, y + 2, 2, 0, drawGraphics);

                drawGraphics.setClip(0, 0, 128, 116);

                // Even turns draw the arrow 4 pixels down with direction 2 and odd turns 8 pixels
                // down with direction 0.
                drawArrow(x + 6, y + ((finishTurn & 1) == 0 ? 4 : 8), 3, (finishTurn & 1) == 0 ? 2 : 0,
                        0, 16777215, true);
        }

        private static void drawInfo(Graphics g) {
                drawLabelValue(g, 4, 1, 0, getString(13828117), "" + currentScore());
                drawLabelValue(g, 41, 1, 0, getString(13828118), "" + saveVersion);
                drawLabelBox(g, 78, 1);
        }

        private static void drawLabelBox(Graphics g, int x, int y) {
                itemSprite.drawFrame(g, 1, x, y, 0, 0, 0);
                drawTextLine(getString(13828116), x + 3, y + 2, 2, 0, drawGraphics);
                drawTextLine("" + stageIndex, x + 45 - 4, y + 2, 2, 2, drawGraphics);
        }

        private static void clipHeader(Graphics g) {
                g.setClip(0, 0, 128, 12);
        }

        private static void drawCenteredLabel(String label, int x, int y, int level) {
                // The box is at least as wide as the sample "999 FEET", so short labels give it a
                // steady size.
                int max = indexOfName("999 FEET");
                if (max < indexOfName(label)) {
                        max = indexOfName(label);
                }
                int width = 15 + max;
                drawGraphics.setClip(0, 0, 128, 116);
                drawSplitBar(x - (width + 1 >> 1), y, width - 1, 13);
                drawRoundFrame(x - (width + 1 >> 1), y, width, 14);
                // For right (2) or left (0) alignment the anchor moves half the text width so the
                // text still sits inside the centred box.
                if (level == 2) {
                        x = x + (max >> 1);
                } else if (level == 0) {
                        x = x - (max >> 1);
                }
                drawTextLine(label, x, y + 4, 2, level, drawGraphics);
        }

        private static void drawItem(int x, int y, int width, int height, int index, boolean isFull) {
                if (mainLayer.facing == 0) {
                        // When the main actor faces direction 0 the item is mirrored to the other
                        // side of the 128-pixel screen.
                        x = 128 - x - width;
                }

                if (isFull) {
                        // In full mode only the frame is drawn and the round is set; none of the
                        // content below is drawn.
                        drawPanelFrame(x - 3, y, width + 6, height + 8);
                        setRound(1);
                        return;
                }

                drawGraphics.setClip(0, 0, 128, 116);
                drawGraphics.setColor(16777215);

                if (stage == 5) {
                        // Stage 5 uses a shorter panel and different title texts below.
                        height -= 10;
                }

                resetSession();
                switch (index) {
                        case 0: {
                                drawFrame(drawGraphics, x, y, width, height, 0, true);
                                x += 13;
                                int title;
                                int lin;
                                if (stage == 5) {
                                        title = 14090274;
                                        lin = 14090275;
                                } else {
                                        title = 14090272;
                                        lin = 14090273;
                                }
                                x--;
                                drawTextBlock(getString(title), x + 2, y + 6 + 2, 2, 2, false);
                                drawTextLine(getString(lin), x + 1 + 2, y + 6 + 2, 2, 0, drawGraphics);
                                return;
                        }
                        case 1: {
                                // The title string id is offset by the player actor's kind, so
                                // each kind needs its own consecutive string.
                                String title = getString(14024723 + playerActor.kind);
                                drawTitledFrame(drawGraphics, x, y, width, height, 0, title, 1, true);
                                drawTextBlock(getString(14090276), x + (width + 1 >> 1), y + 20 + 2, 2, 1, false);
                                return;
                        }
                        case 2: {
                                String title = getString(14090277);
                                drawTitledFrame(drawGraphics, x, y, width, height, 0, title, 1, true);
                                y += 24;
                                for (int i = 1; i <= 3; i++) {
                                        // Only options 1 to 3 whose bit is set in availableMask
                                        // are listed, each 12 pixels below the last; selected ones
                                        // are marked '^' and the others '~'.
                                        if ((availableMask & 1 << i) != 0) {
                                                String format = getString(14090277 + i);
                                                int dc = (selectedMask & 1 << i) == 0 ? '~' : '^';
                                                drawTextLine("" + ((char) dc) + format, x + (width + 1 >> 1),
                                                        y, 2, 1, drawGraphics);
                                                y += 12;
                                        }
                                }
                                break;
                        }
                        default:
                                break;
                }
        }

        /**
         * Stages 1 to 9 have their own names; any other value, including 0 or a negative one, gets
         * the default name.
         */
        private static String getStageName(int stage) {
                switch (stage) {
                        case 1:
                                return getString(14024735);

                        case 2:
                                return getString(14024736);

                        case 3:
                                return getString(14024737);

                        case 4:
                                return getString(14024738);

                        case 5:
                                return getString(14024739);

                        case 6:
                                return getString(14024740);

                        case 7:
                                return getString(14024741);

                        case 8:
                                return getString(14024742);

                        case 9:
                                return getString(14024743);

                        default:
                                return getString(14024744);
                }
        }
}
