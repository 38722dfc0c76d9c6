import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int VIEW_WIDTH = 128;
    private static final int VIEW_HEIGHT = 116;
    private static final int TILE = 8;
    private static final int TILE_MAP_W = 53;
    public static Object[] resources;
    private static Player player;
    public static int animCounter;
    public static int[] counters = new int[4];
    public static int frameCount;
    public static byte[] saveData;
    public static int menuIndex;
    public static int cursorX2;
    public static Graphics screenGraphics;
    public static Image background;
    public static int cursorX3;
    public static int cursorY;
    public static int columnCount;
    public static byte[] dataBuffer = new byte[2491];
    public static Image backBuffer;
    public static int cacheX;
    public static int aimAngle;
    public static int cacheRight;
    public static int cacheBottom;
    public static int cameraX;
    public static int cameraY;
    public static int pageIndex;
    public static int[][] leftBounds = {{1024, 19840}, {35840, 8192}, {71680, 8192}, {106496, 19840}};
    public static int[][] boardCells = buildSlopes(leftBounds);
    public static int[][] leftNormalsUpper = buildSlopes2(leftBounds);
    public static int[][] lookupGrid = {{1024, 17792}, {35840, 6144}, {71680, 6144}, {106496, 17792}};
    public static int[][] altPalette = buildSlopes(lookupGrid);
    public static int[][] floorBounds = {{1024, 28672}, {53248, 46080}, {54272, 46080}, {106496, 28672}};
    public static int[][] altOffsetTable = buildSlopes(floorBounds);
    public static int[][] floorNormalsLower = buildSlopes2(floorBounds);
    public static int[][] horizonBounds = {{1024, 20736}, {53760, 38400}, {106496, 20864}};
    public static int[][] horizonNormals = buildSlopes(horizonBounds);
    public static int animFrame3;
    public static int phase2;
    public static int subPhase;
    public static int[] cursorPos = new int[2];
    public static int[] actorTable = new int[390];
    public static Actor playerActor;
    public static Actor partner;
    public static Actor[] actors;
    public static Sprite[] sprites = new Sprite[36];
    public static int accuracy;
    public static int lastLoadedIndex = -1;
    public static int difficulty2;
    public static int score;
    public static boolean needsRedraw;
    public static int lastKey = -1;
    public static int exitCode;
    public static short[][] unitStats;
    public static byte[] bonusLetters = new byte[2];
    public static int idleCounter;
    public static int flags2;
    public static int activeIndex;
    public static boolean introDone;
    public static boolean hudEnabled = true;
    public static int ballState;
    public static int flag;
    public static int introStep;
    public static Actor activeDialog;
    public static boolean gameOver;
    public static byte[] optionIndices;
    public static short[] scrollOffset;
    public static short[] counters3;
    public static int drawSteps;
    public static int activeIndex2;
    public static boolean deckDirty;
    public static int bankIndex;
    public static Graphics screenGraphics2;
    public static Actor[] actors2;
    public static int animFrame;


    // Builds a unit normal for each segment between consecutive boundary points.
    private static int[][] buildSlopes2(int[][] points) {
        // One normal per segment, so a table of n points yields n - 1 rows.
        int[][] normals = new int[points.length - 1][2];
        for (int i = 0; i < normals.length; i++) {
            long slope, deltaX, deltaY;
            // Differences are scaled by 128 (<<7), the fixed-point unit used for these boundaries.
            deltaX = ((long) (points[i][0] - points[i + 1][0])) << 7;
            deltaY = ((long) (points[i][1] - points[i + 1][1])) << 7;
            // A flat segment gets a vertical normal whose sign depends on which side of y 0x5e00
            // the segment lies. A vertical segment gets a horizontal normal whose sign depends on
            // x 0xd200.
            if (deltaY == 0) {
                normals[i][0] = 0;
                normals[i][1] = (points[i][1] < 0x5e00) ? 128 : -128;
            } else if (deltaX == 0) {
                normals[i][0] = (points[i][0] < 0xd200) ? 128 : -128;
                normals[i][1] = 0;
            } else {
                // The slope is computed at scale 4096, rounded to a multiple of 32, then shifted
                // down by 5 to scale 128. With deltaX equal to deltaY: -4096, rounded -4096, then
                // -128.
                slope = -(deltaX << 12) / deltaY;
                slope = roundShift(slope, 5) >> 5;
                normals[i][0] = (points[i][0] < 0xd200) ? 128 : -128;
                normals[i][1] = normals[i][0] * (int) slope;
                normals[i][1] >>= 7;
                normalizeVector(normals[i]);
            }
        }
        return normals;
    }

    /**
     * Rounds to the nearest multiple of 2^bits by adding half first. With bits 5: 47 gives 32, and
     * 48 gives 64.
     */
    private static long roundShift(long value, int bits) {
        long mask = 1 << (bits - 1);
        return (value + mask) >> bits << bits;
    }

    private static int computeEdgeDistance(int x, int y, int[][] points, int[][] normals, boolean reverse) {
        int dir = reverse ? -1 : 1;
        int segment = findSegment(x, y, points);
        int n = points.length;
        // Segments 0 and n lie beyond the end points, so the result is a plain horizontal distance
        // whose sign is flipped when reverse is set.
        if (segment == 0) {
            return -(points[0][0] - x) * dir;
        } else if (segment == n) {
            return (points[n - 1][0] - x) * dir;
        } else {
            // Inside the boundary this is the vertical offset from the segment's line, using row
            // segment - 1 of the table.
            return y - (x * normals[segment - 1][0] >> 7) - normals[segment - 1][1];
        }
    }

    public static int distanceToLeftEdge(int x, int y) {
        return computeEdgeDistance(x, y, leftBounds, boardCells, false);
    }

    public static int distanceToRightEdge(int x, int y) {
        return computeEdgeDistance(x, y, lookupGrid, altPalette, false);
    }

    public static int distanceToRoof(int x, int y) {
        return -computeEdgeDistance(x, y, floorBounds, altOffsetTable, true);
    }

    private static int distanceToBottom(int x, int y) {
        if (x < horizonBounds[1][0]) {
            return -(y - (x * horizonNormals[0][0] >> 7) - horizonNormals[0][1]);
        } else {
            return -(y - (x * horizonNormals[1][0] >> 7) - horizonNormals[1][1]);
        }
    }

    public static int findSegment(int x, int y, int[][] points) {
        int horizon = getHorizonY();
        // End segments 0 and n are reported only when y lies between the horizon and the first
        // point's height. Otherwise the loop yields 0 to n - 1, clamped to the last point.
        boolean isBetween = (y >= Math.min(horizon, points[0][1]) && y <= Math.max(horizon, points[0][1]));
        int n = points.length;
        if (isBetween) {
            if (x < points[0][0]) {
                return 0;
            } else if (x > points[n - 1][0]) {
                return n;
            }
        }
        int i = 0;
        while (i < n - 1) {
            if (x < points[i][0]) {
                break;
            }
            i++;
        }
        return i;
    }

    public static int[] slopeNormal(int x, int y) {
        int[] result = new int[2];
        int[][] normals = (y <= getHorizonY()) ? leftNormalsUpper : floorNormalsLower;
        int[][] points = (y <= getHorizonY()) ? leftBounds : floorBounds;
        int segment = findSegment(x, y, points);
        int n = points.length;
        // Beyond the ends the normal is horizontal, +128 on the left and -128 on the right.
        if (segment == 0 || segment == n) {
            result[0] = (segment == 0) ? 128 : -128;
            result[1] = 0;
        } else {
            result[0] = normals[segment - 1][0];
            result[1] = normals[segment - 1][1];
        }
        return result;
    }

    public static int getHorizonY() {
        return horizonBounds[0][1];
    }

    /**
     * Classifies a point into region codes 127, 0, 3, 2, 1 and 4. The -512 threshold is four whole
     * units of 128.
     */
    public static int clampValue(int x, int y) {
        int dc = distanceToBottom(x, y);
        if (dc >= 0) {
            int dl = distanceToLeftEdge(x, y);
            if (dl >= 0) {
                return 127;
            } else {
                int dr = distanceToRightEdge(x, y);
                if (dr <= 0) {
                    return 0;
                } else {
                    return 3;
                }
            }
        } else {
            int dt = distanceToRoof(x, y);
            if (dt >= 0) {
                return 2;
            } else if (dt < -512) {
                return 1;
            } else {
                return 4;
            }
        }
    }

    private static void initBuffer(int cols, int rows) {
        // Rounds each size up to a multiple of TILE and adds one more tile, so a view scrolled by
        // part of a tile still fits. With 128 x 116 the buffer is 136 x 128.
        cursorX3 = (cols % TILE != 0) ? (cols / TILE + 1) * TILE : cols;
        cursorY = (rows % TILE != 0) ? (rows / TILE + 1) * TILE : rows;
        cursorX3 += TILE;
        cursorY += TILE;
        background = Image.createImage(cursorX3, cursorY);
        screenGraphics = background.getGraphics();
        // Negative cache coordinates force a full refill on the next paintView.
        cacheX = -1;
        aimAngle = -1;
    }

    // Refreshes the wrap-around tile cache for the camera position and blits it in up to four pieces.
    private static void paintView(Graphics g, int cols, int rows) {
        if (columnCount != 6) {
            setRound(6);
            fillScreen(0xff0000ff);
            cacheX = -1;
            aimAngle = -1;
        }
        // Snap the camera to the tile grid so the cache edges always fall on whole tiles.
        int left = cameraX / TILE * TILE;
        int top = cameraY / TILE * TILE;
        int right = left + cursorX3 - TILE;
        int bottom = top + cursorY - TILE;
        // Keep the cached tile span below 840 pixels wide by shifting one tile left, so the right
        // edge stays inside the map.
        if (right >= 840) {
            left -= TILE;
            right -= TILE;
        }
        // Same limit vertically: the cached span must stay below 376 pixels.
        if (bottom >= 376) {
            top -= TILE;
            bottom -= TILE;
        }
        // A jump larger than the buffer in either axis leaves no reusable tiles, so the whole span
        // is refilled. A negative cacheX marks the cache as empty.
        if (cacheX < 0 || Math.abs(left - cacheX) > cursorX3 || Math.abs(top - aimAngle) > cursorY) {
            fillTiles(left, top, right, bottom);
            cacheX = left;
            aimAngle = top;
            cacheRight = right;
            cacheBottom = bottom;
        } else {
            // Only the columns newly exposed by a horizontal scroll are drawn. Columns are updated
            // before rows, so the row fill below already uses the new left and right.
            if (cacheX != left) {
                int fillLeft;
                int fillRight;
                if (cacheX < left) {
                    fillLeft = cacheRight + TILE;
                    fillRight = right;
                } else {
                    fillLeft = left;
                    fillRight = cacheX - TILE;
                }
                fillTiles(fillLeft, top, fillRight, bottom);
                cacheX = left;
                cacheRight = right;
            }
            if (aimAngle != top) {
                int fillTop;
                int fillBottom;
                if (aimAngle < top) {
                    fillTop = cacheBottom + TILE;
                    fillBottom = bottom;
                } else {
                    fillTop = top;
                    fillBottom = aimAngle - TILE;
                }
                fillTiles(left, fillTop, right, fillBottom);
                aimAngle = top;
                cacheBottom = bottom;
            }
        }
        // Camera positions map into the buffer modulo its size. When the right or bottom edge
        // wraps past the left or top, the view is blitted in two or four pieces.
        int sleft = cameraX % cursorX3;
        int stop = cameraY % cursorY;
        int newright = (cameraX + cols) % cursorX3;
        int newbottom = (cameraY + rows) % cursorY;
        int fleft;
        int ftop;
        int fwidth;
        int fheight;
        int fdstLeft;
        int fdstTop;
        if (newright > sleft) {
            if (newbottom > stop) {
                fleft = sleft;
                ftop = stop;
                fwidth = cols;
                fheight = rows;
                fdstLeft = 0;
                fdstTop = 0;
            } else {
                drawClippedImage(g, sleft, stop, cols, rows - newbottom, 0, 0);
                fleft = sleft;
                ftop = 0;
                fwidth = cols;
                fheight = newbottom;
                fdstLeft = 0;
                fdstTop = rows - newbottom;
            }
        } else if (newbottom > stop) {
            drawClippedImage(g, sleft, stop, cols - newright, rows, 0, 0);
            fleft = 0;
            ftop = stop;
            fwidth = newright;
            fheight = rows;
            fdstLeft = cols - newright;
            fdstTop = 0;
        } else {
            // Both axes wrap, so three corner pieces are drawn here and the fourth after the
            // branch.
            drawClippedImage(g, sleft, stop, cols - newright, rows - newbottom, 0, 0);
            drawClippedImage(g, sleft, 0, cols - newright, newbottom, 0, rows - newbottom);
            drawClippedImage(g, 0, stop, newright, rows - newbottom, cols - newright, 0);
            fleft = 0;
            ftop = 0;
            fwidth = newright;
            fheight = newbottom;
            fdstLeft = cols - newright;
            fdstTop = rows - newbottom;
        }
        drawClippedImage(g, fleft, ftop, fwidth, fheight, fdstLeft, fdstTop);
        screenGraphics2.setClip(0, 0, VIEW_WIDTH, VIEW_HEIGHT);
    }

    private static void drawClippedImage(Graphics g, int srcX, int srcY, int width, int sheight, int dx, int dy) {
        g.setClip(dx, dy, width, sheight);
        // In phase 8 only the lower half of the view, rows 58 to 115, is painted.
        if (phase2 == 8) {
            g.clipRect(0, 58, VIEW_WIDTH, 58);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The whole buffer is offset so that the
        // clipped source rectangle lands at (dx, dy).
        g.drawImage(background, dx - srcX, dy - srcY, 20);
    }

    /**
     * Source coordinates are map pixels. Destination coordinates wrap at the buffer size, so the
     * buffer acts as a ring in both axes.
     */
    private static void fillTiles(int fromX, int fromY, int toX, int toY) {
        int r = fromY % cursorY;
        int c = fromX % cursorX3;
        int trow = fromY / TILE;
        for (int tileY = fromY; tileY <= toY; tileY += TILE) {
            int tx = c;
            int tcol = fromX / TILE;
            for (int tileX = fromX; tileX <= toX; tileX += TILE) {
                drawTile(tcol, trow, screenGraphics, tx, r);
                tcol++;
                if ((tx = tx + TILE) >= cursorX3) {
                    tx = 0;
                }
            }
            trow++;
            if ((r = r + TILE) >= cursorY) {
                r = 0;
            }
        }
    }

    /**
     * Callers pass the tile column first, so here "row" is the map column and "col" is the map
     * row.
     */
    private static void drawTile(int row, int col, Graphics g, int dx, int dy) {
        int value = 0;
        value = dataBuffer[combineValues(col, row)] & 0xff;
        g.setClip(dx, dy, TILE, TILE);
        // Columns inside the stored map width and mirrored columns are drawn by different calls.
        // The tile's position in the sheet is value % pageIndex, value / pageIndex.
        if (row < TILE_MAP_W) {
            g.drawRegion(backBuffer, value % pageIndex * TILE, value / pageIndex * TILE, TILE, TILE, 2, dx, dy, 20);
            return;
        }
        g.drawImage(backBuffer, dx - value % pageIndex * TILE, dy - value / pageIndex * TILE, 20);
    }

    private static void loadTileImage() {
        try {
            computeIndex(62);
            loadAllResources();
            backBuffer = (Image) resources[62];
            // Number of 8-pixel tiles in one row of the tile sheet. Any load failure is swallowed,
            // leaving backBuffer unchanged.
            pageIndex = backBuffer.getWidth() / TILE;
        } catch (Exception e) {
        }
    }

    // Tile columns past the map width are mirrored back onto the stored half.
    private static int combineValues(int value1, int value2) {
        if (value2 >= TILE_MAP_W) {
            value2 = TILE_MAP_W - (value2 - (TILE_MAP_W - 2));
        }
        return value1 * TILE_MAP_W + value2;
    }

    /**
     * Reads two 65-entry tables, one 4-byte int each, into slots 0 and 1. Each slot starts at a
     * multiple of 65.
     */
    private static void loadPalette() {
        int[] ids = new int[2];
        ids[0] = 148 + bonusLetters[0];
        ids[1] = 148 + bonusLetters[1];
        computeIndex(ids[0]);
        computeIndex(ids[1]);
        loadAllResources();
        int offset = 0;
        for (int j = 0; j < 2; j++, offset += 65) {
            byte[] data = (byte[]) resources[ids[j]];
            for (int i = 0; i < data.length; i += 4) {
                actorTable[offset + (i >> 2)] = readInt(data, i);
            }
            releaseSlot(ids[j]);
        }
        // Slots 2 and 4 copy slot 0, and slots 3 and 5 copy slot 1. Entries 34 to 38 of slots 2
        // and 3, and of slots 4 and 5, are then overwritten with two different five-colour sets.
        System.arraycopy(actorTable, 0, actorTable, 130, 65);
        System.arraycopy(actorTable, 0, actorTable, 260, 65);
        System.arraycopy(actorTable, 65, actorTable, 195, 65);
        System.arraycopy(actorTable, 65, actorTable, 325, 65);
        actorTable[164] = -10932204;
        actorTable[165] = -7187416;
        actorTable[166] = -7376821;
        actorTable[167] = -10141923;
        actorTable[168] = -11982575;
        actorTable[294] = -732488;
        actorTable[295] = -2449530;
        actorTable[296] = -7378338;
        actorTable[297] = -9811385;
        actorTable[298] = -11784406;
        actorTable[229] = -10932204;
        actorTable[230] = -7187416;
        actorTable[231] = -7376821;
        actorTable[232] = -10141923;
        actorTable[233] = -11982575;
        actorTable[359] = -732488;
        actorTable[360] = -2449530;
        actorTable[361] = -7378338;
        actorTable[362] = -9811385;
        actorTable[363] = -11784406;
    }

    private static void redrawTile(int type, int unitType, int spriteType) {
        if (!shouldRedraw(type, unitType, spriteType)) {
            return;
        }
        short paletteIndex = unitStats[unitType][16];
        int offset = type * 65;
        int[] replace = null;
        // For units with a positive stat 16, entries 34 to 38 of this slot are swapped for the set
        // picked by type. Type must be 0 or 1, because replaceWith holds only two sets of five.
        if (paletteIndex > 0) {
            replace = new int[65];
            int[] replaceWith = new int[]{
                    -10932204, -7187416, -7376821, -10141923, -11982575,
                    -732488, -2449530, -7378338, -9811385, -11784406
            };
            int replaceIndex = type * 5;
            System.arraycopy(actorTable, offset, replace, 0, replace.length);
            System.arraycopy(replaceWith, replaceIndex, actorTable, offset + 34, 5);
        }
        sprites[spriteType].setFrame(type, 0, -1, -1);
        // Puts the saved entries back, so the override lasts only for this setFrame call.
        if (paletteIndex > 0) {
            System.arraycopy(replace, 0, actorTable, offset, replace.length);
        }
        sprites[spriteType].reset();
    }

    private static void refreshSprite(int type, int unitType, int spriteType) {
        if (!shouldRedraw(type, unitType, spriteType)) {
            return;
        }
        redrawTile(type, unitType, spriteType);
        System.gc();
    }

    private static boolean shouldRedraw(int type, int unitType, int spriteType) {
        // Sprites 1 and 18 are skipped while activeIndex already equals type plus the unit's stat
        // 16. All other sprites always redraw.
        return (spriteType != 1 && spriteType != 18) || activeIndex != type + unitStats[unitType][16];
    }

    private static int paintFrame(boolean maybeDrawAll) {
        return paintFrameOverlay(maybeDrawAll, !maybeDrawAll);
    }

    private static int paintFrameOverlay(boolean maybeDrawAll, boolean drawTopDownOverlays) {
        int dy = 0;
        if (maybeDrawAll) {
            if (Actor.lives > 7424) {
                // 7424 >> 7 is 58, so dy starts near (58 - 29) / 5 = 5 and grows with lives.
                dy = ((Actor.lives >> 7) - 58 + 29) / 5;
                cameraY = -dy;
            } else {
                if (!introDone) {
                    // During the intro the view slides down 2 pixels per frame, starting 60 pixels
                    // up.
                    dy = 60 - animFrame3 * 2;
                    cameraY = -dy;
                } else {
                    // Shakes the view by 4 pixels on even frames below 6.
                    if (animFrame3 < 6 && (animFrame3 & 1) == 0) {
                        dy = 4;
                        cameraY = -dy;
                    } else {
                        cameraY = 0;
                    }
                }
            }
            // The camera is never allowed below 0 here, and dy follows it.
            if (cameraY > 0) {
                cameraY = 0;
                dy = 0;
            }
            if (dy > 0) {
                screenGraphics2.setClip(0, 0, VIEW_WIDTH, dy);
                drawBackground(screenGraphics2, 0, -60 + dy);
            }
        }
        if (columnCount != 1 && columnCount != 2 && columnCount != 3 && columnCount != 4) {
            drawHud(true);
            if (drawTopDownOverlays) {
                drawAllSlots();
            }
        }
        if (!maybeDrawAll && !needsRedraw) {
            drawBarCell(columnCount);
            clipHeader(screenGraphics2);
            if (difficulty2 == 5) {
                drawInfo(screenGraphics2);
            } else {
                drawStats(screenGraphics2);
            }
            restoreGraphics();
        }
        if (!needsRedraw) {
            clearPanel(true, VIEW_HEIGHT + dy);
        } else {
            if (phase2 == 1 || phase2 == 7 || phase2 == 22) {
                drawBuffered(screenGraphics2, 0, 6, VIEW_WIDTH, 110, 0, dy);
            } else {
                if (playerActor.visible) {
                    int matrix = playerActor.flag == 0 ? 0 : 48;
                    drawBuffered(screenGraphics2, matrix, 6, 80, 110, 0, dy);
                }
                if (partner.visible) {
                    int matrix = bankIndex == 0 ? 46 : 57;
                    drawBuffered(screenGraphics2, matrix, 53, 25, 39, 0, dy);
                }
            }
        }
        if (partner != null && hudEnabled && partner.idleCounter != 2 && phase2 != 48 && phase2 != 1 || phase2 == 22) {
            drawPanel(dy);
            if (columnCount == 2) {
                drawItem(0, 36, 50, 70, 0, false);
            }
        }
        if (!maybeDrawAll && phase2 != 9 && subPhase != 9 && phase2 != 33 && subPhase != 33) {
            drawAllSpriteSlots();
        }
        // The returned dy is the vertical offset the panels above were drawn with.
        return dy;
    }

    private static void resetView() {
        System.gc();
        needsRedraw = false;
        setRound(0);
        ballState = 0;
        setTextSpacing(partner.index, partner.posX >> 7, partner.frameTicks >> 7);
        cameraX = 0;
        cameraY = 0;
        distanceToRightEdge(playerActor.index, 1);
    }

    private static void setActorsVisible(boolean visible) {
        partner.visible = visible;
        partner.enabled = visible;
        partner.idleCounter = 4;
        playerActor.visible = visible;
        playerActor.enabled = visible;
    }

    private static void resetGame4() {
        nextRound();
        // Frees only slots 10 to 13 whose subState has bit 0x2000 set.
        for (int j = 10; j < 14; j++) {
            if (actors2[j] != null && (actors2[j].subState & 0x2000) != 0) {
                actors2[j] = null;
            }
        }
        resetActors(false);
        setLoop(false);
        resetView();
        updateActive();
        distanceToRightEdge(partner.index, 1);
        deckDirty = false;
        activeDialog = null;
        gameOver = false;
        introStep = 0;
    }

    private static void resetPlayers() {
        needsRedraw = false;
        drawSteps = -1;
        cursorPos[0] = cursorPos[1] = 0;
        optionIndices[0] = optionIndices[1] = 0;
        scrollOffset[0] = scrollOffset[1] = 0;
        counters3[0] = 1;
        activeIndex2 = 0;
    }
}
