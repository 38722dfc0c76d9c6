/*
 * Checks the game's low-level rules through reflection. It covers the resource table's request,
 * release and update cycle and how string ids index it, the mapping of key codes to bit masks with
 * the per-frame latch of pressed, held and released keys, and the save store's records with their
 * presence flags and settings layout. Setup loads GameCanvas twice: plainly in the test's loader
 * for the key and before-setup checks, and inside the started game, whose MIDlet is then paused.
 * The call, get and set helpers find static members by name (and, for methods, argument count) and
 * open them up first.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the menu jobs rest on: the resource loader, string ids, key masks and the save records.
 * The key rules run on GameCanvas's static code in the test's own class loader (nothing started);
 * the others run in the started game, paused on the sound prompt, so the real packed data and the
 * emulator's storage are used.
 */
public class GameRulesTest {
   /**
    * GameCanvas in the test's own class loader, where no table setup has run, so initTables can be
    * seen failing nothing and then refusing a second call.
    */
   static Class plain;
   /**
    * GameCanvas inside the started game; the helpers without a Class argument act on it.
    */
   static Class game;

   @BeforeClass
   public static void setUp() throws Exception {
      plain = Class.forName("GameCanvas");
      GameHarness.start("");
      assertTrue("sound prompt", GameHarness.waitFor(GameHarness.at(1, 5), 900));
      game = GameHarness.gameClass("GameCanvas");
      // The game thread draws no frame while the MIDlet is paused, so the loader is the test's alone.
      Field paused = GameHarness.gameClass("GloftBB07").getDeclaredField("paused");
      paused.setBoolean(null, true);
      // Gives the game thread time to finish a frame already under way before the tests read or
      // change its state.
      Thread.sleep(300);
   }

   static Object call(String name, Object... args) throws Exception {
      return call(game, name, args);
   }

   /**
    * Matches on name and argument count only, never on parameter types, and invokes with a null
    * receiver, so only static methods can be reached; reflection boxes and unboxes the int
    * arguments.
    */
   static Object call(Class game, String name, Object... args) throws Exception {
      Method[] ms = game.getDeclaredMethods();
      for (int i = 0; i < ms.length; i++) {
         if (ms[i].getName().equals(name) && ms[i].getParameterTypes().length == args.length) {
            ms[i].setAccessible(true);
            return ms[i].invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   /**
    * The cast fails with ClassCastException if the method returns anything but an Integer.
    */
   static int calli(String name, Object... args) throws Exception {
      return ((Integer) call(name, args)).intValue();
   }

   static Object get(String name) throws Exception {
      return get(game, name);
   }

   static Object get(Class game, String name) throws Exception {
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(null);
   }

   static void set(String name, Object value) throws Exception {
      Field f = game.getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }

   /**
    * Reads one slot of the game's resources array; null there means the table is not loaded.
    */
   static Object resource(int index) throws Exception {
      return ((Object[]) get("resources"))[index];
   }

   @Test
   public void resourceLoaderQueuesLoadsAndReleasesAndStringIdsReadTheTables() throws Exception {
      // Before initTables, requestResource answers -7 and getString an empty string; 14352395 is
      // 219 << 16 | 11, the same id that reads SOUND further down.
      assertEquals("nothing works before the tables are set up", -7, call(plain, "requestResource", 219));
      assertEquals("", call(plain, "getString", 14352395));
      // initTables gives 0 the first time and -5 after that; with nothing queued, updateResources
      // gives -1.
      assertEquals(0, call(plain, "initTables"));
      assertEquals("set up once only", -5, call(plain, "initTables"));
      assertEquals("nothing pending", -1, call(plain, "updateResources"));

      // In the game: the prompt's tables 218 and 219 are loaded, 210 (About) is not.
      assertEquals("ENABLE SOUND?", call("getString", 218 << 16 | 39));
      assertNull(resource(210));
      // Asking for a loaded table gives -2; a release followed by a new request both return 0, and
      // the request cancels the pending release.
      assertEquals("already requested", -2, calli("requestResource", 219));
      assertEquals(0, calli("releaseResource", 219));
      assertEquals(0, calli("requestResource", 219));
      assertEquals(0, calli("requestResource", 210));
      // Requests are only queued: the slot stays null until updateResources does the reads and
      // frees.
      assertNull("nothing read before the update", resource(210));
      assertEquals(0, calli("updateResources"));
      assertTrue("the release was taken back", resource(219) instanceof String[]);
      assertTrue(resource(210) instanceof String[]);
      // A string id is the table in the high 16 bits and the entry in the low ones.
      assertEquals("SOUND", call("getString", 219 << 16 | 11));
      // 14352396 is 219 << 16 | 12, the entry right after SOUND.
      assertEquals("MUSIC", call("getString", 14352396));
      assertEquals("an entry past the table is empty", "", call("getString", 219 << 16 | 9999));

      assertEquals(0, calli("releaseResource", 219));
      assertEquals(0, calli("releaseResource", 210));
      // A second release of the same table before the update gives -3.
      assertEquals("not requested any more", -3, calli("releaseResource", 210));
      assertNotNull("freed only by the update", resource(210));
      assertEquals(0, calli("updateResources"));
      assertNull(resource(210));
      assertEquals("a table not loaded is empty", "", call("getString", 210 << 16));

      // A request and a release of 224 with no update in between cancel each other, so the update
      // reads nothing for it.
      assertEquals(0, calli("requestResource", 224));
      assertEquals("a load taken back reads nothing", 0, calli("releaseResource", 224));
      assertEquals(0, calli("updateResources"));
      assertNull(resource(224));
      // 239 lies past the last slot, so the request is refused with -9.
      assertEquals("past the last slot", -9, calli("requestResource", 239));
   }

   @Test
   public void keysMapToMasksPressedForOneFrameAndHeldUntilReleased() throws Exception {
      // Parallel arrays: codes[i] must map to masks[i]; -20 and 8 share one mask, and -3 and -7
      // map to no key at all.
      int[] codes = {-1, -2, -5, -6, -20, 8, -21, -22, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '#', '*', -3, -7};
      int[] masks = {0x40000, 0x80000, 0x100000, 0x200000, 0x400000, 0x400000, 0x8000, 0x10000,
            1, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000, 0, 0};
      for (int i = 0; i < codes.length; i++) {
         assertEquals("key " + codes[i], masks[i], call(plain, "keyCodeToMask", codes[i]));
      }
      // Starts the latch from no keys, whatever earlier calls left behind.
      call(plain, "clearKeyState");
      // updateKeyMask with 1 marks the key down and with 0 marks it up; keysPressed, keysHeld and
      // keysReleased only change when latchKeyState runs.
      call(plain, "updateKeyMask", 0x40, 1);
      call(plain, "latchKeyState");
      assertEquals("pressed this frame", 0x40, get(plain, "keysPressed"));
      assertEquals("held", 0x40, get(plain, "keysHeld"));
      call(plain, "latchKeyState");
      assertEquals("pressed is seen for one frame only", 0, get(plain, "keysPressed"));
      assertEquals("still held", 0x40, get(plain, "keysHeld"));
      call(plain, "updateKeyMask", 0x40, 0);
      call(plain, "latchKeyState");
      assertEquals("released this frame", 0x40, get(plain, "keysReleased"));
      assertEquals(0, get(plain, "keysHeld"));
   }

   @Test
   public void saveRecordsCarryPresenceFlagsAndTheSettingsLayout() throws Exception {
      // The game created the store on this first start.
      assertTrue(((Boolean) call("saveExists")).booleanValue());
      // Deleting the store makes saveExists false; it is then rebuilt with one zeroed record per
      // entry of MenuSecondStartTest.SIZES, at those sizes, so no flag is set.
      RecordStore.deleteRecordStore("GLBBSave");
      assertFalse(((Boolean) call("saveExists")).booleanValue());
      RecordStore rs = RecordStore.openRecordStore("GLBBSave", true);
      for (int i = 0; i < MenuSecondStartTest.SIZES.length; i++) {
         rs.addRecord(new byte[MenuSecondStartTest.SIZES[i]], 0, MenuSecondStartTest.SIZES[i]);
      }
      rs.closeRecordStore();
      assertFalse(((Boolean) call("hasSaveFlag", 3)).booleanValue());

      byte[] data = {7, 8, 9};
      // Writing record 3 sets its flag; record 1 holds the 15 flag bytes, and record n's flag is
      // byte n - 1, so record 3's is flags[2].
      assertTrue(((Boolean) call("writeSaveRecord", 3, data, 3)).booleanValue());
      assertTrue("writing sets the record's flag", ((Boolean) call("hasSaveFlag", 3)).booleanValue());
      assertArrayEquals(data, (byte[]) call("readSaveRecord", 3));
      byte[] flags = (byte[]) call("readSaveRecord", 1);
      assertEquals(15, flags.length);
      assertEquals(1, flags[2]);
      call("writeSaveRecord", 5, data, 3);
      // Record 5, written just before, lies outside the cleared range 3 to 4 and keeps its flag.
      call("clearSaveFlags", 3, 4);
      assertFalse(((Boolean) call("hasSaveFlag", 3)).booleanValue());
      assertTrue("outside the range", ((Boolean) call("hasSaveFlag", 5)).booleanValue());

      // Record 2: sound, music, tips, control mode, row 1, more-games visited, row 5, row 2, byte 8.
      set("soundVolume", 100);
      set("musicVolume", 0);
      set("tipsEnabled", true);
      set("shownTipsMask", 0);
      set("controlMode", 2);
      set("fastPlay", false);
      set("promoVisited", true);
      set("vibrationMode", (byte) 1);
      set("autoReplay", true);
      set("cameraMode", (byte) 3);
      call("saveSettings");
      // Nine bytes in the order the fields are set above; with tipsEnabled true and shownTipsMask
      // 0, the tips byte is 1.
      assertArrayEquals(new byte[] {100, 0, 1, 2, 0, 1, 1, 1, 3}, (byte[]) call("readSaveRecord", 2));
      set("shownTipsMask", 5);
      call("saveSettings");
      assertEquals("tips already shown store tips as off", 0, ((byte[]) call("readSaveRecord", 2))[2]);

      // Storage full: saving is off and every flag reads as absent.
      set("storageFull", true);
      // With storageFull set, the write returns false and even record 5's existing flag reads as
      // absent.
      assertFalse(((Boolean) call("writeSaveRecord", 3, data, 3)).booleanValue());
      assertFalse(((Boolean) call("hasSaveFlag", 5)).booleanValue());
      set("storageFull", false);
   }
}
