import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static int progress;
    public static Object[] resources;
    private static Player musicPlayer;
    private static Player musicPlayer2;
    private static Object audioData;
    private static int currentSoundId = -1;
    public static int soundVolume;
    public static int effectsVolume;
    private static boolean soundDirty = false;
    public static int[] counters = new int[4];
    public static int[][] drawList = new int[15][];
    public static int drawListCount;
    public static byte[] saveData;
    public static byte letterSpacing;
    public static byte mode;
    public static byte lineHeight;
    public static int menuIndex;
    public static int tokenStart;
    private static int fontSprite;
    public static Graphics screenGraphics;
    public static Image background;
    public static int cursorX3;
    public static int cursorY;
    public static int columnCount;
    public static Graphics screenGraphics2;
    public static byte[] terrainData = new byte[2491];
    public static int cameraX;
    public static int cameraY;
    public static int scrollPosition;
    // Qualified access: the source table is declared further down in the class.
    public static int[][] convertedBounds = convertBounds(GameCanvas.sourceBounds);
    public static int[][] floorBounds = {{1024, 28672}, {53248, 46080}, {54272, 46080}, {106496, 28672}};
    public static int[][] floorSlopes = buildSlopes(floorBounds);
    public static int subPhase;
    public static int stateParam;
    public static int gameState;
    public static int lastState;
    public static Actor playerActor;
    public static Actor partner;
    public static Actor player;
    public static int frameCount;
    public static int frameTick;
    public static Sprite[] sprites = new Sprite[36];
    public static byte menuState;
    public static int difficulty2;
    public static boolean animating;
    public static boolean needsRedraw;
    public static String[] labels;
    public static Sprite hud;
    public static Sprite statusBar;
    public static Sprite overlay;
    public static Sprite bannerSprite;
    public static int phase2;
    public static int fieldLevel;
    public static int[] linkedAnim;
    public static boolean showEffects = true;
    public static int[] fontAnim;
    public static String statusText;
    public static Graphics drawGraphics;
    public static Random random2;

    public static boolean playTrack(int assetId) {
        boolean ok = false;
        // The same id that is already prepared is not loaded again.
        if (currentSoundId == assetId && soundDirty) {
            ok = true;
        } else {
            try {
                if (currentSoundId != assetId) {
                    playSound2(assetId);
                }
                applyItem(audioData, assetId);
                soundDirty = true;
                ok = true;
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    private static void playSound(int soundId, boolean forceRestart) {
        // Ids from 12 upwards follow the second volume setting.
        boolean enabled = soundId >= 12 ? effectsVolume > 0 : soundVolume > 0;
        if (!GloftBB07.soundOff && enabled) {
            // Sound 11 is never restarted while it is playing.
            if (soundId == 11 && isPlaying(11)) {
                return;
            }
            // A playing sound is kept unless forceRestart is set, and even then the same id is not
            // restarted.
            if (isPlaying(-1)) {
                if (!forceRestart || isPlaying(soundId)) {
                    return;
                }
                stopPlayback();
            }
            try {
                playTrack(soundId);
                startSound(audioData, soundId);
            } catch (Exception ex) {
            }
        }
    }

    private static void playRandomSound(int minId, int maxId, boolean forceRestart) {
        // Picks an id from minId to maxId inclusive; the abs is needed because the remainder of a
        // negative nextInt is negative.
        playSound(minId + Math.abs(random2.nextInt() % (maxId - minId + 1)), forceRestart);
    }

    private static boolean isSoundPlaying(int soundId) {
        return GameCanvas.isPlaying(soundId);
    }

    private static void stopPlayback() {
        try {
            stopPlayer();
        } catch (Exception ex) {
        }
    }

    /**
     * Reads four bytes as a big-endian signed 32-bit int; offset + 3 must be inside the array.
     */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
                + ((data[offset + 3] & 0xff) << 0);
    }

    private static int[] createSpriteState(int resourceId, int slot, boolean load) {
        int[] state = newAnimState();
        if (load) {
            sprites[slot] = loadLayer(resourceId, 0, true);
        }
        state[1] = slot;
        return state;
    }

    public static int[] createSpriteAt(int res, int slot) {
        return createSpriteState(res, slot, true);
    }

    public static int[] newAnimState() {
        int[] s = new int[14];
        initAnimState(s);
        return s;
    }

    // Animation state slots: 0 depth, 1 sprite slot, 2 x, 3 y, 4 tick, 5 animation,
    // 6 queued animation, 7 frame, 8 flags, 9 frame duration, 10 loop, 11 no clip,
    // 12 active, 13 duration multiplier.
    private static void initAnimState(int[] state) {
        for (int k = 0; k < state.length; k++) {
            if (k != 1) {
                state[k] = 0;
            }
        }
        state[9] = 1;
        state[13] = 1;
        state[10] = 1;
        state[11] = 1;
        state[12] = 1;
    }

    public static void setAnimSprite(int[] state, int slot) {
        state[1] = slot;
    }

    public static void updateAnim(int[] state) {
        if (state[12] == 1) {
            state[4]++;
            Sprite sprite = sprites[state[1]];
            // A queued animation (-1 means none) replaces the current one on the next tick and
            // starts from frame 0. A fresh state has slot 6 = 0, so its first update switches to
            // animation 0.
            if (state[6] != -1) {
                state[5] = state[6];
                state[7] = 0;
                state[4] = 0;
                state[6] = -1;
            } else if (state[4] >= state[9]) {
                state[7]++;
                if (state[7] >= sprite.frameCount(state[5])) {
                    if (state[10] == 0) {
                        // Not looping: hold the last frame.
                        state[4] = (byte) (state[9] - 1);
                        state[7] = state[7] - 1;
                    } else {
                        state[4] = 0;
                        state[7] = 0;
                    }
                } else {
                    state[4] = 0;
                }
            }
            // The duration is re-read every tick, so a frame's own length times the multiplier in
            // slot 13 always applies.
            state[9] = sprite.frameDuration(state[5], state[7]) * state[13];
        }
    }

    public static void queueAnim(int[] state, int animation, boolean loop) {
        state[6] = animation;
        state[10] = loop ? 1 : 0;
    }

    public static void setAnimFrame(int[] state, int animation, int frame, int tick, boolean loop) {
        state[5] = animation;
        state[7] = frame;
        state[4] = tick;
        state[10] = loop ? 1 : 0;
    }

    public static void playAnim(int[] a, int i) { queueAnim(a, i, true); }

    private static void setAnimLoop(int[] state, boolean loop) {
        state[10] = loop ? 1 : 0;
    }

    public static void setAnimPosition(int[] state, int x, int y) {
        state[2] = x;
        state[3] = y;
    }

    public static boolean isAnimFinished(int[] state) {
        // True only while a non-looping animation holds its last frame; a looping one is at this
        // point for just one tick.
        if (state[7] == sprites[state[1]].frameCount(state[5]) - 1 && state[4] == state[9] - 1) {
            return true;
        }
        return false;
    }

    public static void resetAnim(int[] state) {
        state[7] = 0;
        // The tick is set equal to the duration so that the next update advances the frame at
        // once.
        state[4] = state[9];
    }

    private static void drawAnim(int[] a, int i, boolean f, Graphics g) {
        Sprite s = sprites[a[1]];
        // Slot 11 = 0 means the drawing is clipped to the rectangle set by setClipRect.
        if (a[11] == 0) {
            g.setClip(counters[0], counters[1], counters[2], counters[3]);
        }
        if (f)
            s.draw(g, a[5], i, a[2], a[3], a[8], 0, 0);
        else
            s.draw(g, i, a[2], a[3], a[8], 0, 0);

        // Sprite slot 1 is always drawn a second time with sprite 18 on top, using the same frame
        // and position.
        if (a[1] == 1) {
            s = sprites[18];
            if (f) 
                s.draw(g, a[5], i, a[2], a[3], a[8], 0, 0);
            else 
                s.draw(g, i, a[2], a[3], a[8], 0, 0);
        }
    }

    // Inserts the state into the draw list, kept sorted by depth.
    public static void addToDrawList(int[] state, int depth) {
        if (state == null) {
            return;
        }
        state[0] = depth;
        int pos;
        // This is an insertion sort with a strict <, so equal depths keep their insertion order.
        // The list holds at most 15 entries.
        for (pos = drawListCount; pos > 0 && depth < drawList[pos - 1][0]; pos--) {
            drawList[pos] = drawList[pos - 1];
        }
        drawList[pos] = state;
        drawListCount++;
    }

    // With a null graphics only advances the animations, otherwise draws them.
    private static void processDrawList(Graphics graphics) {
        for (int k = 0; k < drawListCount; k++) {
            int[] state = drawList[k];
            if (graphics == null) {
                // Sprite slot 1 has a companion animation whose timing fields are copied from this
                // state each tick, so both play in step. It is drawn just before this state.
                if (state[1] == 1) {
                    linkedAnim[5] = state[5];
                    linkedAnim[6] = state[6];
                    linkedAnim[4] = state[4];
                    linkedAnim[7] = state[7];
                    updateAnim(linkedAnim);
                }
                updateAnim(state);
            } else {
                if (state[1] == 5 && showEffects) {
                    if (gameState != 3 && player.state >= 0 && player.state <= 7) {
                        int savedX = state[2];
                        int savedY = state[3];
                        int savedAnim = state[5];
                        int savedFrame = state[7];
                        int trailIndex;
                        int trailSteps;
                        // The trail is a ring of (size, x, y) triples. Until it has filled, it is
                        // read from index 0; after that, reading starts at the write position and
                        // the index wraps at the array end.
                        if (Actor.trailCount < Actor.trail.length) {
                            trailIndex = 0;
                            trailSteps = Actor.trailCount >> 2;
                        } else {
                            trailIndex = Actor.trailCount % Actor.trail.length;
                            trailSteps = 7;
                        }
                        graphics.setClip(0, 0, 128, 116);
                        for (int step = trailSteps; step > 0; step--) {
                            if (trailIndex == Actor.trail.length) {
                                trailIndex = 0;
                            }
                            int size = Actor.trail[trailIndex++];
                            // Each mark is centred by shifting it half its size up and to the
                            // left.
                            state[2] = (short) (Actor.trail[trailIndex++] - cameraX - (size >> 1));
                            state[3] = (short) (Actor.trail[trailIndex++] - cameraY - (size >> 1));
                            state[7] = 0;
                            if (state[5] == 0) {
                                drawAnim(state, state[7], true, graphics);
                            } else {
                                int frame = 2;
                                if (size > 8) {
                                    frame = 0;
                                } else if (size > 6) {
                                    frame = 1;
                                }
                                if ((player.flags & 1) == 0) {
                                    sprites[22].draw(graphics, frame, state[2], state[3], 0);
                                }
                            }
                        }
                        // The trail loop reuses this state's position, animation and frame, so
                        // they are restored before the normal draw below.
                        state[2] = savedX;
                        state[3] = savedY;
                        state[5] = savedAnim;
                        state[7] = savedFrame;
                    } else if ((player.flags & 0x101) == 257 && animating && player.power > 1800) {
                        int x = player.posX;
                        int y = player.posY;
                        int z = Actor.posZ;
                        int stepX = player.velX >> 2;
                        int stepY = player.velY >> 2;
                        int stepZ = Actor.velZ >> 2;
                        // Five ghosts are drawn, each a quarter of the velocity further back.
                        // Positions are in 1/128 pixel, hence the >> 7, and the height z is
                        // subtracted from y before converting.
                        for (int ghost = 0; ghost < 5; ghost++) {
                            x -= stepX;
                            y -= stepY;
                            z -= stepZ;
                            if (gameState != 63) {
                                sprites[22].draw(graphics, ghost, (x >> 7) - cameraX, (y - z >> 7) - cameraY, 0, 0, 0);
                            }
                        }
                    }
                }
                if (state[1] == 1) {
                    setAnimPosition(linkedAnim, state[2], state[3]);
                    drawAnim(linkedAnim, linkedAnim[7], true, graphics);
                }
                if ((state[1] == 0 || state[1] == 1) && gameState != 48 && gameState != 1) {
                    beforeActorDraw();
                }
                drawAnim(state, state[7], true, graphics);
                if (state[1] == 0 && gameState != 16 && gameState != 17 && gameState != 62 && gameState != 63
                        && (gameState != 1 || gameState == 1 && (subPhase >= 14 || subPhase == 0 && lastState == 48))) {
                    graphics.setClip(0, 0, 128, 116);
                    if (gameState != 1 && gameState != 48
                            || gameState == 1 && (subPhase >= 6 || subPhase == 0 && lastState == 48)) {
                        int color;
                        if (gameState != 22 && player.posY >= 12544 && player.posY <= 15360 && player.isInZone()) {
                            color = 16711680;
                        } else if (animating && gameState != 22 && partner.state == 2
                                && Actor.highlightTick >= Actor.highlightStart - 1
                                && Actor.highlightTick <= Actor.highlightEnd - 1
                                && (phase2 == 0 || phase2 == 1)) {
                            color = 65280;
                        } else {
                            color = 16777215;
                        }
                        graphics.setColor(color);
                        // This counter advances once per drawn frame and only here, so the green
                        // window is measured in frames in which the outline was drawn.
                        Actor.highlightTick++;
                        graphics.drawRoundRect(51, 67 - cameraY, 25, 31, 5, 5);
                    }
                }
            }
        }
    }

    private static void updateAndDrawAnim(int[] state, Graphics graphics) {
        updateAnim(state);
        drawAnim(state, state[7], true, graphics);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        counters[0] = x;
        counters[1] = y;
        counters[2] = w;
        counters[3] = h;
    }

    public static void releaseAnimSprite(int[] state) {
        if (state != null) {
            sprites[state[1]] = null;
        }
    }

    private static void loadFont() {
        requestResource(236);
        loadAllResources();
        Sprite.configure(1, 0);
        fontAnim = createSpriteState(17, 2, true);
        sprites[2].palette = 1;
        sprites[2].prepare();
        Sprite.configure(1, 25);
        sprites[2].cacheFrames(0, 0, 55, -1);
        sprites[2].cacheFrames(2, 57, -1, -1);
        // The glyph table is kept as a reference after its resource slot is freed.
        saveData = (byte[]) resources[236];
        freeResource(236);
        loadAllResources();
        setSmallFont();
    }

    // Returns the next '|'-separated line of the text, or null when none is left.
    private static String nextToken(String text) {
        if (menuIndex == 0) {
            tokenStart = 0;
        }
        if (tokenStart == -1) {
            return null;
        }
        boolean found = false;
        byte[] bytes = text.getBytes();
        for (menuIndex = tokenStart; menuIndex < bytes.length; menuIndex++) {
            if (bytes[menuIndex] == '|') {
                found = true;
                break;
            }
        }
        String token;
        if (found) {
            if (menuIndex - tokenStart == 0) {
                token = "";
                tokenStart = menuIndex + 1;
                menuIndex++;
                return token;
            }
            token = text.substring(tokenStart, menuIndex);
            tokenStart = menuIndex + 1;
        } else {
            token = text.substring(tokenStart, bytes.length);
            tokenStart = -1;
        }
        return token;
    }

    /**
     * This counts separators plus one, so it matches how many lines nextToken returns; an empty
     * string counts as one line.
     */
    private static int countTokens(String s) {
        int n = 1;
        int i = s.length() - 1;
        while (i >= 0) {
            if (s.charAt(i) == '|') n++;
            i--;
        }
        return n;
    }

    private static int drawTextBlock(String text, int x, int y, int font, int align, boolean centerVert) {
        if (text == "") {
            return y;
        }
        menuIndex = 0;
        String line;

        // Moves the start up by half the total height of all lines.
        if (centerVert)
            y -= countTokens(text) * lineHeight >> 1;

        int baseY = y;
        // After the first line, the font is whatever the previous line switched to, so font codes
        // carry over between lines.
        for (; (line = nextToken(text)) != null; font = fontSprite) {
            drawTextLine(line, x, y, font, align, drawGraphics);
            y += lineHeight;
        }
        return baseY;
    }

    /**
     * The control bytes are: '>', '\\', '^' and '~' select sprite 2 with modes 1, 3, 2 and 0; '{'
     * and '}' select sprite 19 with modes 0 and 1; and '|' starts a new line. Align 1 centres the
     * text and align 2 right-aligns it.
     */
    private static void drawTextLine(String text, int x, int y, int font, int align, Graphics g) {
        if (text == "") {
            return;
        }
        int px = 0;
        int py = 0;
        byte[] bytes = text.getBytes();
        fontSprite = font;
        if (align == 1) {
            x = x - (indexOfName(text) + 1 >> 1);
        } else if (align == 2) {
            x = x - indexOfName(text);
        }

        for (int i = 0; i < bytes.length; ++i) {
            switch (bytes[i]) {
                case 62:
                    fontSprite = 2;
                    sprites[fontSprite].mode = 1;
                    break;

                case 92:
                    fontSprite = 2;
                    sprites[fontSprite].mode = 3;
                    break;

                case 94:
                    fontSprite = 2;
                    sprites[fontSprite].mode = 2;
                    break;

                case 123:
                    fontSprite = 19;
                    sprites[fontSprite].mode = 0;
                    break;

                case 124:
                    px = 0;
                    py += lineHeight;
                    break;

                case 125:
                    fontSprite = 19;
                    sprites[fontSprite].mode = 1;
                    break;

                case 126:
                    fontSprite = 2;
                    sprites[fontSprite].mode = 0;
                    break;

                default: {
                    // Glyph indices are looked up from the table loaded from resource 236,
                    // starting at character 32. Bytes below 32 would give a negative index.
                    byte glyphIndex = saveData[bytes[i] - 32];

                    // Glyph index 99 marks a character without a glyph.
                    if (glyphIndex != 99) {
                        sprites[fontSprite].draw(g, glyphIndex, x + px, y + py + 0, 0);
                        px += (sprites[fontSprite].charWidths[glyphIndex << 1] & 0xFF);
                        px += letterSpacing;
                    } else {
                        px += mode;
                    }
                }
                    break;
            }
        }

        // The mode is reset so that colour codes never leak into the next call.
        sprites[2].mode = 0;
    }

    // Width of the widest line of the text.
    private static int indexOfName(String s) {
        int totalWidth = 0;
        int maxWidth = 0;
        int curFont = fontSprite;
        byte[] codes = s.getBytes();
        int i = 0;
        while (i < codes.length) {
            switch (codes[i]) {
                case 62:
                case 92:
                case 94:
                case 126:
                    curFont = 2;
                    break;
                case 123:
                case 125:
                    curFont = 19;
                    break;
                case 124:
                    if (totalWidth > maxWidth) {
                        maxWidth = totalWidth;
                    }
                    totalWidth = 0;
                    break;
                default:
                    byte idx = saveData[codes[i] - 32];
                    if (idx != 99) {
                        totalWidth += sprites[curFont].charWidths[idx << 1] & 0xFF;
                        if (i < codes.length - 1) {
                            totalWidth += letterSpacing;
                        }
                    } else {
                        totalWidth += mode;
                    }
                    break;
            }
            i++;
        }
        if (totalWidth > maxWidth)
            maxWidth = totalWidth;
        return maxWidth;
    }

    private static void setFontMetrics(int spacing, int spaceWidth, int height) {
        letterSpacing = (byte) spacing;
        mode = (byte) spaceWidth;
        lineHeight = (byte) height;
    }

    private static void setSmallFont() {
        letterSpacing = -1;
        mode = 3;
        lineHeight = 9;
    }

    private static void setLargeFont() {
        letterSpacing = 1;
        mode = 4;
        lineHeight = 12;
    }

    public static void setRound(int layout) {
        columnCount = layout;
        // Changing the layout clears the redraw request.
        needsRedraw = false;
    }

    private static void popGraphics() {
        drawGraphics = screenGraphics2;
        screenGraphics2 = null;
    }

    private static void fillScreen(int i) {
        screenGraphics.setClip(0, 0, cursorX3, cursorY);
        screenGraphics.setColor(i);
        screenGraphics.fillRect(0, 0, cursorX3, cursorY);
    }

    private static void drawBarCell(int cell) {
        setRound(cell);
        // This swaps the target to the screen buffer; popGraphics restores the saved target and
        // must follow.
        screenGraphics2 = drawGraphics;
        drawGraphics = screenGraphics;
    }

    private static void drawPanelFrame(int x, int y, int w, int h) {
        screenGraphics.setClip(x, y, w, h);
        drawHud(false);
    }

    private static void drawBuffered(Graphics g, int x, int y, int w, int h, int x2, int y2) {
        g.setClip(x, y, w, h);
        drawGraphics.drawImage(background, x2, y2, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawHud(boolean forceBack) {
        // Only layouts 1 to 4 are valid here; any other value resets the layout to 1 before
        // drawing.
        if (columnCount != 1 && columnCount != 2 && columnCount != 3 && columnCount != 4) {
            setRound(1);
        }
        if (forceBack) {
            screenGraphics.setClip(0, 0, 128, 116);
        }
        drawBackground(screenGraphics, 0, -60);
        bannerSprite.mode = fieldLevel;
        bannerSprite.draw(screenGraphics, 0, 0, 0, 0, 0, 0);
        bannerSprite.draw(screenGraphics, 1, 128, 0, 0, 0, 0);
        hud.draw(screenGraphics, 1, 0, 16, 0, 0, 0);
        statusBar.draw(screenGraphics, 0, 0, -8, 0, 0, 0);
        if (difficulty2 != 5) {
            drawBackdrop(screenGraphics);
        }
        if (fieldLevel == 2) {
            if (overlay == null) {
                overlay = loadLayer(85, 0, false);
            }
            overlay.draw(screenGraphics, 0, 38, -32, 0, 0, 0);
            overlay.draw(screenGraphics, 1, 90, -32, 0, 0, 0);
            overlay.draw(screenGraphics, 2, 0, 13, 0, 0, 0);
            overlay.draw(screenGraphics, 3, 128, 13, 0, 0, 0);
        }
    }

    private static void drawHudAt(int x, int y, boolean forceBack) {
        if (columnCount != 1 && columnCount != 2 && columnCount != 4 && columnCount != 3) {
            drawHud(forceBack);
        }
        drawGraphics.drawImage(background, x, y - 116, 20);
    }

    private static void drawGradientScreen() {
        // The gradient is redrawn only when the layout changes; otherwise the buffered background
        // image is reused.
        int layout = statusText == null ? 8 : 9;
        if (columnCount != layout) {
            fillScreen(0);
            setRound(layout);
            fillGradient(screenGraphics, 0, 0, 128, 116, 14935525, 9343894, 116);
        }
        drawGraphics.drawImage(background, 0, 0, 20);
    }

    // Fixed-point square root by Newton's method.
    private static int sqrtFixed(int value) {
        if (value >= 0 && value != 0) {
            int root = value + 128 >> 1;
            for (int step = 0; step < 8; step++) {
                // This is the Newton step root = (root + value / root) / 2, where value * 128 /
                // root keeps the 7-bit scale. A fixed 8 steps are taken from the initial guess
                // (value + 1.0) / 2.
                root = root + (int) (((long) value << 14) / root >> 7) >> 1;
            }
            return root;
        }
        return 0;
    }

    private static int vectorLength(int[] vector) {
        if (vector[0] == 0) {
            return Math.abs(vector[1]);
        }
        if (vector[1] == 0) {
            return Math.abs(vector[0]);
        }
        // Each square is shifted down by 7 to stay in the same fixed-point scale. The long
        // products avoid int overflow before the shift.
        return sqrtFixed((int) ((long) vector[0] * vector[0] >> 7) + (int) ((long) vector[1] * vector[1] >> 7));
    }

    /**
     * Afterwards the vector has length 128 (1.0). A zero vector stays zero instead of dividing by
     * zero.
     */
    private static void normalize(int[] vector) {
        int length = vectorLength(vector);
        if (length != 0) {
            vector[0] = (int) (((long) vector[0] << 14) / length >> 7);
            vector[1] = (int) (((long) vector[1] << 14) / length >> 7);
        } else {
            vector[0] = 0;
            vector[1] = 0;
        }
    }

    private static void loadTerrain() {
        InputStream resourceAsStream = GloftBB07.instance.getClass().getResourceAsStream("/terrain.mda");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try {
            stream.readFully(terrainData);
            stream.close();
        } catch (IOException ex) {
        }
    }

    private static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        // The camera point plus (64, 87) pixels is the focus point, converted to 1/128 units to
        // compare with terrain coordinates.
        int worldX = cameraX + 64 << 7;
        int worldY = cameraY + 87 << 7;
        // When the focus point lies below the horizon but outside the roof, the camera is pulled
        // back onto the floor line of the segment containing x.
        if (worldY > horizonY() && distanceToRoof(worldX, worldY) < 0) {
            for (int k = 0; k < floorSlopes.length; k++) {
                if (worldX < floorBounds[k + 1][0]) {
                    cameraY = (floorSlopes[k][0] * worldX >> 7) + floorSlopes[k][1] >> 7;
                    cameraY -= 87;
                    break;
                }
            }
        }
        // The clamping comes last, so it also bounds the y taken from the floor line: x stays in
        // 0..712 and y in 0..260.
        cameraX = Math.max(cameraX, 0);
        cameraY = Math.max(cameraY, 0);
        cameraX = Math.min(cameraX, 712);
        cameraY = Math.min(cameraY, 260);
    }

    // Slope and offset of each segment between consecutive points.
    private static int[][] buildSlopes(int[][] terrain) {
        int[][] slopeTable = new int[terrain.length - 1][2];
        int i = 0;
        while (i < slopeTable.length) {
            // The differences are taken in long so that the shifts cannot overflow.
            long dx = (long) (terrain[i][0] - terrain[i + 1][0]) << 7;
            long dy = (long) (terrain[i][1] - terrain[i + 1][1]) << 7;
            long slope = (dy << 12) / dx;
            long offset = (terrain[i][1] << 12) - terrain[i][0] * slope;
            slopeTable[i][0] = (int) (roundShift(slope, 5) >> 5);
            slopeTable[i][1] = (int) (roundShift(offset, 17) >> 12);
            i++;
        }
        return slopeTable;
    }
}
