/*
 * Drives the game through two starts on one record store. The first start must create the save
 * store, and each record's size is checked. Options are then toggled and saved, and Exit with Yes
 * is confirmed once the MIDlet's static instance field turns null. The storage manager from the
 * first run is handed to the second start before the game reaches its store check. The second run
 * must therefore skip creation and read back every option. toMainMenu is also the route other
 * tests use from the sound prompt to the main menu.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * First start creates the save store; options are changed and saved; Exit with Yes ends the
 * MIDlet; a second start on the same phone storage skips the creation and reads the options back.
 */
public class MenuSecondStartTest {
   /**
    * Expected byte size of each of the 15 records, indexed by record id minus one, since record
    * ids start at 1.
    */
   static final int[] SIZES = {15, 9, 1360, 4350, 60, 50, 205, 1360, 18600, 4960, 50, 205, 4960, 1360, 143};

   /**
    * Each wait asserts with the step's name, so a screen that never comes fails at that step
    * rather than later; the prompt's cursor starts on No.
    */
   static void toMainMenu(boolean soundOn) throws Exception {
      assertTrue("sound prompt", GameHarness.waitFor(GameHarness.at(1, 5), 900));
      if (soundOn) {
         GameHarness.press(GameHarness.UP);      // from No to Yes
      }
      GameHarness.press(GameHarness.FIRE);
      assertTrue("title", GameHarness.waitFor(GameHarness.at(2, 0), 600));
      GameHarness.frames(20);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 200));
   }

   static boolean flag(String field) throws Exception {
      return ((Boolean) GameHarness.get(field)).booleanValue();
   }

   @Test
   public void firstStartCreatesTheStoreAndTheSecondStartReadsTheOptionsBack() throws Exception {
      GameHarness.start("");
      // The creation screen has to appear before the sound prompt, which shows the store was
      // absent and built on this start.
      assertTrue("creating the save store", GameHarness.waitFor(GameHarness.at(1, 77), 900));
      assertTrue(GameHarness.waitFor(GameHarness.at(1, 5), 100));
      // With createIfNecessary false the open throws if the store is missing, so this also proves
      // it exists.
      RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
      assertEquals("15 records", 15, rs.getNumRecords());
      for (int id = 1; id <= 15; id++) {
         assertEquals("size of record " + id, SIZES[id - 1], rs.getRecordSize(id));
      }
      rs.closeRecordStore();
      toMainMenu(true);
      // Yes at the sound prompt sets both volumes to 100.
      assertEquals("sound on", 100, GameHarness.getInt("soundVolume"));
      assertEquals("music on", 100, GameHarness.getInt("musicVolume"));

      // Options: tips off, row 2 off, music off, row 5 on; leave with the left soft key.
      GameHarness.press(GameHarness.DOWN, 5);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("options", GameHarness.waitFor(GameHarness.at(2, 4), 50));
      // RIGHT toggles the row under the cursor: row 0 (tips), then row 2, then row 4, which the
      // next assertion shows is music.
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.RIGHT);
      assertEquals("music off at once", 0, GameHarness.getInt("musicVolume"));
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.LEFT);
      // Leaving with the left soft key returns to the main menu, and the read-back on the second
      // start shows that this step stored the options.
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(2, 2), 50));

      // Exit: the dialog opens on No; DOWN moves to Yes, FIRE ends the MIDlet.
      GameHarness.press(GameHarness.UP);
      // The single UP must leave the main menu cursor on row 8, the Exit entry.
      assertEquals(8, MenuJobsTest.cursor());
      GameHarness.press(GameHarness.FIRE);
      assertTrue("exit dialog", GameHarness.waitFor(GameHarness.at(2, 71), 50));
      GameHarness.press(GameHarness.DOWN);
      GameHarness.screenshot("exit-yes");
      // Fetched before the key press so its static instance field can still be polled after the
      // MIDlet has ended.
      final Class midlet = GameHarness.gameClass("GloftBB07");
      // Sent straight to the emulator's display, so no game frames are awaited; the loop then
      // polls every 20 ms for up to 200 rounds, about 4 seconds.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
      boolean ended = false;
      for (int i = 0; i < 200 && !ended; i++) {
         Thread.sleep(20);
         ended = midlet.getField("instance").get(null) == null;
      }
      assertTrue("destroyApp ran", ended);

      // Second start on the same storage: no records are created.
      RecordStoreManager storage = MIDletBridge.getRecordStoreManager();
      // A new start brings its own record store manager, so the first run's manager is put back at
      // once.
      GameHarness.start("");
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
      // Only app state 1 at substate 0 or 4, or substate 3 with stateTick below 20, counts as
      // early enough; later, the store would have been looked up in the fresh storage.
      int sub = GameHarness.getInt("appSubState");
      assertTrue("storage handed over before the store check (loading step 23)", GameHarness.getInt("appState") == 1
            && (sub == 0 || sub == 4 || sub == 3 && GameHarness.getInt("stateTick") < 20));
      boolean created = false;
      // Steps one frame at a time up to the sound prompt, noting whether the creation screen held
      // on any frame in between.
      while (!GameHarness.at(1, 5).holds()) {
         created |= GameHarness.at(1, 77).holds();
         GameHarness.frames(1);
      }
      assertFalse("store found, creation skipped", created);
      toMainMenu(true);
      // Each expected value follows from the toggles made on the first start.
      assertFalse("tips off read back", flag("tipsEnabled"));
      assertTrue("row 1 read back", flag("fastPlay"));
      assertFalse("row 2 read back", flag("autoReplay"));
      assertEquals("row 5 read back", 1, GameHarness.getInt("vibrationMode"));
      assertEquals("sound read back", 100, GameHarness.getInt("soundVolume"));
      // A stored volume of 0 counts as unset and becomes 100 when the sound prompt says Yes.
      assertEquals("music: saved 0 becomes 100", 100, GameHarness.getInt("musicVolume"));
      GameHarness.press(GameHarness.DOWN, 5);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("options", GameHarness.waitFor(GameHarness.at(2, 4), 50));
      GameHarness.frames(3);
      GameHarness.screenshot("options-second-start");
      // Index 0 is tips off, 1 the row read back as on, 2 row 2 off, 4 music (shown on again after
      // its volume became 100), and 5 row 5 on.
      assertArrayEquals(new byte[] {0, 1, 0, 1, 1, 1}, (byte[]) GameHarness.get("menuValues"));
   }
}
