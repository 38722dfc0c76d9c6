/*
 * Sprite data format (one sprite resource, stored as a raw resource: any type byte but 3 and 4, so
 * the loader hands over a byte[]; load(data, offset) reads it from offset). Big-endian throughout.
 *
 *   u8   'S' (0x53)          u8  version = 1            (read past, not checked)
 *   u8   P  palettes in the file (>= 1; may be 0 only for the resources loadLayer gives the
 *           external 6 x 65 table: 5, 7, 15, 21, 26, 28, 40, 82, 83)
 *   u8   C  colours per palette (>= 2)
 *   u16  M  modules           u16 F  frames            u16 A  animations
 *   u8   B  0 = every module is a flat rectangle in colour 1 of the current palette
 *            1 = every module has a 1-bit bitmap (below)
 *   P*C  x u32 ARGB           colour k of palette p is entry p*C + k; alpha 0 is transparent
 *   M    x (u8 w, u8 h)       module sizes; kept as charWidths (2 bytes per module)
 *   F    x (u8 n, n x (u16 module, s8 dx, s8 dy, u8 flags))               a frame: n modules
 *   A    x (u8 n, n x (u16 frame, u8 duration, s8 dx, s8 dy, u8 flags))   an animation: n frames
 *   if B == 1, for each module in order: h rows of (w + 7) / 8 bytes, most significant bit
 *           first; a 1 bit is colour 1 of the current palette, a 0 bit is not drawn.
 *
 * Flags (caller and data alike): 1 = mirror left-right, 2 = mirror top-bottom, 4 = turn 90 degrees
 * clockwise, 8 = turn 270 degrees clockwise; mirroring is applied before turning.
 * Positions: a module is drawn with its top-left at the given point. A frame is drawn with its own
 * origin at the given point, each module at (dx, dy) from it; an animation frame adds its own
 * (dx, dy). Flipping a frame flips it about its origin. Durations are in ticks and must be >= 1,
 * and duration times the callers' multiplier must stay <= 128.
 * Every animation needs at least one frame. Indexes are not checked: the data must hold every
 * module, frame, animation and palette a caller names.
 *
 * When the loader sets colorTable (with frameTotal palettes of frameWidth colours each), colour k
 * of palette p is colorTable[p * frameWidth + k] instead of the file's own.
 */

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
   // Matrices (x' = a x + b y, y' = c x + d y) of the eight MIDP transforms, by transform number.
   private static final int[] MA = {1, 1, -1, -1, 0, 0, 0, 0};
   private static final int[] MB = {0, 0, 0, 0, 1, -1, 1, -1};
   private static final int[] MC = {0, 0, 0, 0, 1, 1, -1, -1};
   private static final int[] MD = {1, -1, 1, -1, 0, 0, 0, 0};

   // Cache budget per pool (0 = game and menu, 1 = font), as the loading steps last set it.
   private static int[] poolSize = new int[2];

   // The palette every draw uses.
   public int paletteIndex;
   // The cache pool this sprite joins on prepare(): 0 or 1, -1 for none.
   public int altPalette = -1;
   // External palettes set by the loader: frameTotal palettes of frameWidth colours in colorTable.
   public int frameTotal;
   public int frameWidth;
   public int[] colorTable;
   // The loader's third argument.
   public boolean visible;
   public boolean flipped;
   // Width and height of every module, two bytes per module.
   public byte[] charWidths;

   private int paletteCount;
   private int paletteSize;
   private int[] palettes;
   private int moduleCount;
   // Frame entries, 5 bytes each (module hi, lo, dx, dy, flags); frame i has entries
   // frameStart[i] .. frameStart[i + 1] - 1.
   private byte[] frameData;
   private int[] frameStart;
   // Animation entries, 6 bytes each (frame hi, lo, duration, dx, dy, flags).
   private byte[] animData;
   private int[] animStart;
   // 1-bit pixels of every module (null for flat modules, or once freed), and where each starts.
   private byte[] pixels;
   private int[] pixelStart;
   // Cached module images, [palette][module].
   private Image[][] cache;

   public void load(byte[] data, int offset) {
      // Skips the 'S' marker and the version byte, which are never checked.
      int p = offset + 2;
      paletteCount = data[p++] & 0xFF;
      paletteSize = data[p++] & 0xFF;
      moduleCount = ((data[p] & 0xFF) << 8) | (data[p + 1] & 0xFF);
      int frames = ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
      int anims = ((data[p + 4] & 0xFF) << 8) | (data[p + 5] & 0xFF);
      boolean bitmaps = data[p + 6] != 0;
      p += 7;
      palettes = new int[paletteCount * paletteSize];
      for (int i = 0; i < palettes.length; i++, p += 4) {
         // The top byte needs no mask: shifting it by 24 pushes out the sign bits it would carry.
         palettes[i] = (data[p] << 24) | ((data[p + 1] & 0xFF) << 16) | ((data[p + 2] & 0xFF) << 8) | (data[p + 3] & 0xFF);
      }
      charWidths = new byte[moduleCount * 2];
      System.arraycopy(data, p, charWidths, 0, charWidths.length);
      p += charWidths.length;

      frameStart = new int[frames + 1];
      int start = p;
      for (int i = 0; i < frames; i++) {
         // This first pass only counts: frameStart becomes a running total of entries, so frames
         // of 2 and 3 modules give {0, 2, 5} and a 25-byte frameData; the copy then rereads from
         // the saved start.
         frameStart[i + 1] = frameStart[i] + (data[p] & 0xFF);
         p += 1 + (data[p] & 0xFF) * 5;
      }
      frameData = new byte[frameStart[frames] * 5];
      copyEntries(data, start, frames, 5, frameData);

      animStart = new int[anims + 1];
      start = p;
      for (int i = 0; i < anims; i++) {
         animStart[i + 1] = animStart[i] + (data[p] & 0xFF);
         p += 1 + (data[p] & 0xFF) * 6;
      }
      animData = new byte[animStart[anims] * 6];
      copyEntries(data, start, anims, 6, animData);

      if (bitmaps) {
         pixelStart = new int[moduleCount + 1];
         for (int i = 0; i < moduleCount; i++) {
            // Rows are padded to whole bytes: a 10 x 4 module takes (10 + 7) >> 3 = 2 bytes per
            // row, 8 in all.
            pixelStart[i + 1] = pixelStart[i] + ((moduleWidth(i) + 7) >> 3) * moduleHeight(i);
         }
         pixels = new byte[pixelStart[moduleCount]];
         // The bitmaps sit right after the animation lists, where p now points.
         System.arraycopy(data, p, pixels, 0, pixels.length);
      }
   }

   // Copies count lists of (u8 n, n entries of size bytes) into one array without the counts.
   private static void copyEntries(byte[] data, int p, int count, int size, byte[] to) {
      int q = 0;
      for (int i = 0; i < count; i++) {
         int len = (data[p] & 0xFF) * size;
         System.arraycopy(data, p + 1, to, q, len);
         q += len;
         p += 1 + len;
      }
   }

   /** Sets the cache budget of a pool; 0 empties it as a new loading sequence starts. */
   public static void resetCache(int pool, int size) {
      poolSize[pool] = size;
   }

   /**
    * Called once the sprites of pool 0 are prepared, just before its budget is set again. This
    * placeholder keeps no shared cache, so there is nothing to commit.
    */
   public static void commitCache() {
   }

   /** Joins the pool named by altPalette. The caches are per sprite here, so nothing is shared. */
   public void prepare() {
   }

   /**
    * Builds the images of modules first..last (-1 = the last module) in one palette, with the
    * colours as they are now. The callers always pass -1 as the fourth argument.
    */
   public void buildCache(int palette, int first, int last, int from) {
      if (last == -1) {
         last = moduleCount - 1;
      }
      for (int m = first; m <= last; m++) {
         moduleImage(palette, m);
      }
   }

   /** Drops the module pixels once the images are built; uncached bitmap modules then draw nothing. */
   public void freeCacheData() {
      pixels = null;
   }

   /** Drops the images of modules first..last (-1 = the last module) in one palette. */
   public void release(int palette, int first, int last, boolean flag) {
      // Nothing was built yet for this palette, so there is nothing to drop.
      if (cache == null || cache[palette] == null) {
         return;
      }
      if (last == -1) {
         last = moduleCount - 1;
      }
      for (int m = first; m <= last; m++) {
         cache[palette][m] = null;
      }
   }

   public int frameCount(int anim) {
      return animStart[anim + 1] - animStart[anim];
   }

   public int frameDuration(int anim, int frame) {
      return animData[(animStart[anim] + frame) * 6 + 2] & 0xFF;
   }

   public int frameWidth(int frame) {
      return frameBounds(frame, 2) - frameBounds(frame, 0);
   }

   public int frameHeight(int frame) {
      return frameBounds(frame, 3) - frameBounds(frame, 1);
   }

   // Side of the box around a frame: 0 left, 1 top, 2 right, 3 bottom.
   private int frameBounds(int frame, int side) {
      int result = 0;
      for (int e = frameStart[frame]; e < frameStart[frame + 1]; e++) {
         int q = e * 5;
         int m = ((frameData[q] & 0xFF) << 8) | (frameData[q + 1] & 0xFF);
         // Flags 4 and 8 turn the module, so its width and height trade places in the box.
         boolean turned = (frameData[q + 4] & 12) != 0;
         int v;
         if (side == 0) {
            v = frameData[q + 2];
         } else if (side == 1) {
            v = frameData[q + 3];
         } else if (side == 2) {
            v = frameData[q + 2] + (turned ? moduleHeight(m) : moduleWidth(m));
         } else {
            v = frameData[q + 3] + (turned ? moduleWidth(m) : moduleHeight(m));
         }
         // The first entry seeds the result; after it, left and top keep the smallest value, right
         // and bottom the largest. A frame with no modules measures 0.
         if (e == frameStart[frame] || (side < 2 ? v < result : v > result)) {
            result = v;
         }
      }
      return result;
   }

   /** Draws one module with its top-left corner at (x, y). */
   public void paintModule(Graphics g, int module, int x, int y, int flags) {
      drawModule(g, module, x, y, transform(flags));
   }

   /** Draws one frame with its origin at (x + dx, y + dy). */
   public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      drawFrame(g, frame, x + dx, y + dy, transform(flags));
   }

   /** Draws frame aframe of animation anim with its origin at (x + dx, y + dy). */
   public void drawAnimationFrame(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
      int q = (animStart[anim] + aframe) * 6;
      int t = transform(flags);
      // The animation's own offset is turned with the caller's transform before it is added: an
      // offset (3, 0) drawn with flag 1 lands 3 pixels left of the point.
      int ox = animData[q + 3];
      int oy = animData[q + 4];
      // The animation's flags act first, then the caller's.
      drawFrame(g, ((animData[q] & 0xFF) << 8) | (animData[q + 1] & 0xFF),
            x + dx + MA[t] * ox + MB[t] * oy, y + dy + MC[t] * ox + MD[t] * oy,
            compose(t, transform(animData[q + 5])));
   }

   private void drawFrame(Graphics g, int frame, int x, int y, int t) {
      for (int e = frameStart[frame]; e < frameStart[frame + 1]; e++) {
         int q = e * 5;
         int m = ((frameData[q] & 0xFF) << 8) | (frameData[q + 1] & 0xFF);
         int et = transform(frameData[q + 4]);
         int w = moduleWidth(m);
         int h = moduleHeight(m);
         // A zero in MA marks a quarter turn, so the module's box in frame space is h wide and w
         // high.
         if (MA[et] == 0) {
            w = h;
            h = moduleWidth(m);
         }
         // The module's box in frame space, turned with the frame; its new top-left corner is
         // the smaller of the two turned corners.
         int x0 = frameData[q + 2];
         int y0 = frameData[q + 3];
         // Example: a 4 x 3 box at (2, 1) mirrored left-right (t = 2) gives ax = -2 and bx = -6,
         // so its corner sits 6 pixels left of the origin.
         int ax = MA[t] * x0 + MB[t] * y0;
         int bx = MA[t] * (x0 + w) + MB[t] * (y0 + h);
         int ay = MC[t] * x0 + MD[t] * y0;
         int by = MC[t] * (x0 + w) + MD[t] * (y0 + h);
         // The module's own transform acts first, then the frame's.
         drawModule(g, m, x + Math.min(ax, bx), y + Math.min(ay, by), compose(t, et));
      }
   }

   private void drawModule(Graphics g, int m, int x, int y, int t) {
      int w = moduleWidth(m);
      int h = moduleHeight(m);
      // A palette number past the count wraps around, counted in the external table when it is
      // set.
      int palette = paletteIndex % (colorTable != null ? frameTotal : paletteCount);
      if (pixelStart == null) {
         int c = color(palette, 1);
         // A colour with alpha 0 is transparent, so the fill is skipped.
         if ((c >>> 24) != 0) {
            g.setColor(c);
            // A quarter turn swaps the rectangle's sides.
            if (MA[t] == 0) {
               g.fillRect(x, y, h, w);
            } else {
               g.fillRect(x, y, w, h);
            }
         }
         return;
      }
      Image image = moduleImage(palette, m);
      if (image != null) {
         // With the TOP | LEFT anchor the transformed region's top-left corner lands on (x, y),
         // whatever the transform.
         g.drawRegion(image, 0, 0, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // The cached image of a bitmap module, built on first use while the pixels are still held.
   private Image moduleImage(int palette, int m) {
      if (pixelStart == null) {
         return null;
      }
      if (cache == null) {
         // Sized by the palette count of whichever colour source is active when the first image is
         // built.
         cache = new Image[colorTable != null ? frameTotal : paletteCount][];
      }
      if (cache[palette] == null) {
         cache[palette] = new Image[moduleCount];
      }
      // A cached image keeps the colours it was built with; later palette changes do not reach it
      // until it is released.
      Image image = cache[palette][m];
      if (image == null && pixels != null) {
         int w = moduleWidth(m);
         int h = moduleHeight(m);
         int[] rgb = new int[w * h];
         int c = color(palette, 1);
         int row = (w + 7) >> 3;
         for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
               // Most significant bit first: pixel 10 of a row is in byte 1 under mask 0x80 >> 2 =
               // 0x20.
               if ((pixels[pixelStart[m] + j * row + (i >> 3)] & (0x80 >> (i & 7))) != 0) {
                  rgb[j * w + i] = c;
               }
            }
         }
         // Unset entries stay 0, and with alpha processing on they are transparent.
         image = Image.createRGBImage(rgb, w, h, true);
         cache[palette][m] = image;
      }
      return image;
   }

   private int color(int palette, int k) {
      if (colorTable != null) {
         return colorTable[palette * frameWidth + k];
      }
      return palettes[palette * paletteSize + k];
   }

   private int moduleWidth(int m) {
      return charWidths[m << 1] & 0xFF;
   }

   private int moduleHeight(int m) {
      return charWidths[(m << 1) + 1] & 0xFF;
   }

   // The MIDP transform for caller flags: mirror left-right (1), mirror top-bottom (2), then turn
   // 90 (4) or 270 (8) degrees clockwise.
   private static int transform(int flags) {
      // The flags map onto MIDP's numbering: mirror left-right is transform 2, top-bottom 1, 90
      // degrees 5, 270 degrees 6.
      int t = (flags & 1) != 0 ? 2 : 0;
      if ((flags & 2) != 0) {
         t = compose(1, t);
      }
      if ((flags & 4) != 0) {
         t = compose(5, t);
      }
      if ((flags & 8) != 0) {
         t = compose(6, t);
      }
      return t;
   }

   // The transform that applies inner first and then outer.
   private static int compose(int outer, int inner) {
      // Matrix product outer times inner, so inner acts on a point first.
      int a = MA[outer] * MA[inner] + MB[outer] * MC[inner];
      int b = MA[outer] * MB[inner] + MB[outer] * MD[inner];
      int c = MC[outer] * MA[inner] + MD[outer] * MC[inner];
      int d = MC[outer] * MB[inner] + MD[outer] * MD[inner];
      // The eight transforms are closed under composition, so the search always stops within them.
      for (int t = 0; ; t++) {
         if (MA[t] == a && MB[t] == b && MC[t] == c && MD[t] == d) {
            return t;
         }
      }
   }
}
