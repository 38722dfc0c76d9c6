import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet GloftBB07 inside MicroEmulator in the test's own JVM, without a window.
 * The game's classes live in the emulator's MIDlet class loader (which serves their resources),
 * so a test reads and sets the game's static fields by name through get and set. Keys arrive
 * through the emulator's display, as a phone key does. One game start per test class (the pom
 * gives each test class a fresh JVM).
 */
public class GameHarness {
   /**
    * Codes are passed straight to keyPressed. Digit and star keys are sent as their char values
    * ('5', '*').
    */
   public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LEFT_SOFT = -21, RIGHT_SOFT = -22;

   /**
    * Incremented by the emulator's repaint callback and read by the test thread, so volatile keeps
    * each read current.
    */
   private static volatile int frames;
   private static DisplayComponent screen;
   /** The links that the game opened through platformRequest. */
   public static final List opened = new ArrayList();

   /** Starts the game with the given extra JAD lines (for example URL-* properties). */
   public static void start(String jadExtra) throws Exception {
      screen = new NoUiDisplayComponent();
      EmulatorContext context = new EmulatorContext() {
         private final InputMethod input = new J2SEInputMethod();
         private final DeviceDisplay display = new J2SEDeviceDisplay(this);
         private final FontManager fonts = new J2SEFontManager();
         public DisplayComponent getDisplayComponent() { return screen; }
         public InputMethod getDeviceInputMethod() { return input; }
         public DeviceDisplay getDeviceDisplay() { return display; }
         public FontManager getDeviceFontManager() { return fonts; }
         public InputStream getResourceAsStream(String name) {
            // Resources are looked up through the MIDlet's own class, so they come from the
            // emulator's MIDlet class loader.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
         }
         // Every requested link is recorded, and false is returned to the game.
         public boolean platformRequest(String url) { opened.add(url); return false; }
      };
      screen.addDisplayRepaintListener(new DisplayRepaintListener() {
         public void repaintInvoked(MutableImage image) { frames++; }
      });
      File jad = new File("target/test.jad");
      FileWriter w = new FileWriter(jad);
      // jadExtra is appended after the MIDlet-1 line, so each extra line must end with its own
      // newline.
      w.write("MIDlet-Name: Baseball\nMIDlet-Vendor: Baseball game project\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: Baseball, , GloftBB07\n" + jadExtra);
      w.close();
      Common emulator = new Common(context);
      List args = new ArrayList();
      // The record store is kept in memory, so nothing saved carries over between runs.
      args.add("--rms"); args.add("memory");
      args.add("GloftBB07");
      args.add("--propertiesjad"); args.add(jad.getAbsolutePath());
      emulator.initParams(args, new DeviceEntry("Phone 128x116", null,
            "org/microemu/device/default/phone128x116.xml", true, false), J2SEDevice.class);
      emulator.initMIDlet(true);
   }

   /** Starts the game and goes through the sound prompt and the title to the main menu. */
   public static boolean toMainMenu() throws Exception {
      start("");
      if (!waitFor(at(1, 5), 900)) {
         return false;
      }
      press(FIRE);
      frames(6);
      if (!waitFor(at(2, 0), 600)) {
         return false;
      }
      frames(40);
      press('5');
      frames(6);
      return waitFor(at(2, 2), 200);
   }

   /** The game class of that name, as the emulator loaded it. */
   public static Class gameClass(String name) throws Exception {
      // The class must come from the MIDlet's class loader. Any other copy of the class would have
      // separate static fields.
      return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
   }

   /** A static field of GameCanvas. */
   public static Object get(String field) throws Exception {
      java.lang.reflect.Field f = gameClass("GameCanvas").getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
   }

   public static int getInt(String field) throws Exception {
      return ((Number) get(field)).intValue();
   }

   public static void set(String field, Object value) throws Exception {
      java.lang.reflect.Field f = gameClass("GameCanvas").getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   /** Waits until the game has drawn n more frames (each frame is one game update). */
   public static void frames(int n) throws InterruptedException {
      // The target is relative to the current count. The deadline allows 200 ms a frame plus 5 s,
      // so n = 20 gets 9 s. On a timeout this throws rather than returning, so a stalled game
      // fails the test.
      int end = frames + n;
      long deadline = System.currentTimeMillis() + 200L * n + 5000;
      while (frames < end && System.currentTimeMillis() < deadline) {
         Thread.sleep(5);
      }
      if (frames < end) {
         throw new IllegalStateException("the game stopped drawing frames");
      }
   }

   /** Presses and releases one key, each held for two frames. */
   public static void press(int key) throws InterruptedException {
      DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // The key stays down for two frames so at least one game update sees it held.
      da.keyPressed(key);
      frames(2);
      da.keyReleased(key);
      frames(2);
   }

   public static void press(int key, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /** Waits up to maxFrames frames until the condition holds; returns whether it did. */
   public static boolean waitFor(Condition c, int maxFrames) throws InterruptedException {
      for (int i = 0; i < maxFrames; i++) {
         if (c.holds()) {
            return true;
         }
         frames(1);
      }
      // One last check after the final frame; with maxFrames 0 this is the only check.
      return c.holds();
   }

   public interface Condition {
      boolean holds();
   }

   /** The game is at top-level state `state` and sub-state `sub` (fields appState and appSubState). */
   public static Condition at(final int state, final int sub) {
      return new Condition() {
         public boolean holds() {
            try {
               return getInt("appState") == state && getInt("appSubState") == sub;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
   }

   /** Writes the current screen to target/screens/NAME.png. */
   public static void screenshot(String name) throws Exception {
      // The cast relies on the J2SE device that start sets up.
      BufferedImage img = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
      File dir = new File("target/screens");
      dir.mkdirs();
      ImageIO.write(img, "png", new File(dir, name + ".png"));
   }
}
