/*
 * Drives the main menu and its screens with key presses, as a user would, and checks the results
 * in game fields, in the record store, in the links the game asks to open and in screenshots. One
 * game start for the whole class carries more-games links as JAD properties and passes the sound
 * prompt to reach the main menu. Tests run in name order and share that game. Each test begins on
 * the main menu, reaches an item with choose, and returns to the main menu. Option rows and the
 * visited flag written to record 2 by earlier tests stay in place for later ones.
 */
import static org.junit.Assert.*;

import java.util.Set;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The main menu and its own screens, tried with keys as a new user would: one game start (with
 * more-games links in the JAD) for all the jobs; each test begins and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
   /**
    * Base of every link in the JAD; the opened-link checks compare against it plus a suffix.
    */
   static final String LINK = "http://127.0.0.1/games/";


   static int cursor() throws Exception {
      // Element 0 of menuCursor holds the main-menu cursor.
      return ((int[]) GameHarness.get("menuCursor"))[0];
   }

   static boolean flag(String field) throws Exception {
      return ((Boolean) GameHarness.get(field)).booleanValue();
   }

   /** Moves the main-menu cursor down to the item and selects it. */
   static void choose(int item) throws Exception {
      // Precondition: state 2/2, the main menu.
      assertTrue("on the main menu", GameHarness.at(2, 2).holds());
      // Only DOWN is pressed, so this relies on the menu wrapping; an item outside 0-8 would loop
      // forever.
      while (cursor() != item) {
         GameHarness.press(GameHarness.DOWN);
      }
      GameHarness.press(GameHarness.FIRE);
   }

   static byte[] record(int id) throws Exception {
      // With false the store is not created, so a record missing from disk throws instead of
      // reading empty.
      RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
      try {
         return rs.getRecord(id);
      } finally {
         // Closing in finally keeps open and close calls paired even when getRecord throws.
         rs.closeRecordStore();
      }
   }

   @BeforeClass
   public static void startToTheMainMenu() throws Exception {
      // One property per line; the two entries set to del and the URLs of the rest fix which
      // more-games pages and links test e expects.
      GameHarness.start("URL-RF07: " + LINK + "rf\nURL-GANG: del\nURL-MHMP: " + LINK + "mh\n"
            + "URL-WH-DOFE: " + LINK + "wh1\nURL-WH-TO07: " + LINK + "wh2\nURL-WH: " + LINK + "wh\n"
            + "URL-SPORTS: " + LINK + "sports\nURL-OPERATOR: del\n");
      assertTrue("sound prompt", GameHarness.waitFor(GameHarness.at(1, 5), 900));
      GameHarness.press(GameHarness.FIRE);   // the cursor starts on No
      assertTrue("title", GameHarness.waitFor(GameHarness.at(2, 0), 600));
      // The screenshot taken before the art has loaded would show a blank title.
      GameHarness.frames(20);   // the title loads its art first
      GameHarness.screenshot("title-press-5");
      GameHarness.press('5');
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 200));
   }

   @Test
   public void a_mainMenuWrapsBothWaysAndRemembersTheCursor() throws Exception {
      assertTrue("more games item shown", flag("moreGamesAvailable"));
      // With the more-games item shown the menu has nine items, so the cursor runs 0-8.
      assertEquals("nine items", 9, ((short[]) GameHarness.get("listSizes"))[0]);
      assertEquals(0, cursor());
      GameHarness.press(GameHarness.UP);
      assertEquals("wraps to the last item", 8, cursor());
      GameHarness.screenshot("menu-exit-item");
      GameHarness.press(GameHarness.DOWN);
      assertEquals("wraps to the first item", 0, cursor());
      // '8' steps down like DOWN: three presses from 0 reach 3, four more reach 7, and '2' steps
      // back up to 6.
      GameHarness.press('8', 3);
      assertEquals(3, cursor());
      GameHarness.screenshot("menu-more-games-item");
      GameHarness.press('8', 4);
      assertEquals(7, cursor());
      GameHarness.press('2');
      assertEquals(6, cursor());
      GameHarness.screenshot("menu-help-item");
      GameHarness.press(GameHarness.FIRE);
      assertTrue("help", GameHarness.waitFor(GameHarness.at(2, 21), 100));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 100));
      // A selection stores the cursor and then clears the stored copy (as the game
      // does), so the rebuilt menu starts on the first item again.
      assertEquals("cursor back on the first item", 0, cursor());
   }

   @Test
   public void b_optionsRowsChangeAndLeavingSavesRecord2() throws Exception {
      choose(5);
      assertTrue("options", GameHarness.waitFor(GameHarness.at(2, 4), 50));
      GameHarness.frames(3);
      GameHarness.screenshot("options");
      byte[] rows = (byte[]) GameHarness.get("menuValues");
      // Sound and music start off because the sound prompt was answered with No.
      assertArrayEquals("tips on, rows 1-2 on, sound and music off (No at the prompt), row 5 off",
            new byte[] {1, 1, 1, 0, 0, 0}, rows);
      GameHarness.press(GameHarness.LEFT);         // tips off
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.RIGHT);        // row 1 off (wraps 1 -> 0)
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press('4');                      // row 2 off
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.RIGHT);        // sound on
      // The volume changes at once instead of when leaving the screen.
      assertEquals("sound volume applied at once", 100, GameHarness.getInt("soundVolume"));
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press('6');                      // music on
      assertEquals("music volume applied at once", 100, GameHarness.getInt("musicVolume"));
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.RIGHT);        // row 5 on
      GameHarness.screenshot("options-changed");
      assertArrayEquals(new byte[] {0, 0, 0, 1, 1, 1}, (byte[]) GameHarness.get("menuValues"));
      // Leaving with the left soft key writes record 2, which the checks below read back.
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 50));
      assertFalse("tips off", flag("tipsEnabled"));
      assertFalse(flag("fastPlay"));
      assertFalse(flag("autoReplay"));
      // The rows are stored out of screen order: tips at byte 2, row 1 at 4, row 5 at 6, row 2 at
      // 7, with 100 in bytes 0 and 1.
      byte[] saved = record(2);
      assertEquals(100, saved[0]);
      assertEquals(100, saved[1]);
      assertEquals("tips", 0, saved[2]);
      assertEquals("row 1", 0, saved[4]);
      assertEquals("row 5", 1, saved[6]);
      assertEquals("row 2", 0, saved[7]);
      // Byte 1 of record 1 marks record 2 as present.
      assertEquals("record 2 flagged present", 1, record(1)[1]);
   }

   @Test
   public void c_helpShowsTwelvePagesForwardAndBack() throws Exception {
      choose(6);
      assertTrue("help", GameHarness.waitFor(GameHarness.at(2, 21), 100));
      GameHarness.frames(3);
      GameHarness.screenshot("help-page-1");
      // Here keyRepeat holds the page index; eleven presses, alternating RIGHT and '5', take it
      // from 0 to 11.
      for (int page = 1; page < 12; page++) {
         GameHarness.press(page % 2 == 0 ? GameHarness.RIGHT : '5');
         assertEquals(page, GameHarness.getInt("keyRepeat"));
         if (page == 1 || page == 6 || page == 11) {
            GameHarness.frames(10);
            GameHarness.screenshot("help-page-" + (page + 1));
         }
      }
      GameHarness.press(GameHarness.FIRE);
      // FIRE on the last page does not move past index 11.
      assertEquals("stops at the last page", 11, GameHarness.getInt("keyRepeat"));
      GameHarness.press(GameHarness.LEFT, 3);
      GameHarness.press('4');
      // Three LEFT presses and one '4' step back from 11 to 7.
      assertEquals(7, GameHarness.getInt("keyRepeat"));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 50));
   }

   @Test
   public void d_aboutShowsTheTextPagesAndTheVersion() throws Exception {
      choose(7);
      assertTrue("about", GameHarness.waitFor(GameHarness.at(2, 19), 50));
      GameHarness.frames(3);
      GameHarness.screenshot("about-page-1");
      // On this screen keyRepeat starts from a large value and each RIGHT adds one: 17 presses add
      // 17 and two LEFT presses take 2 away.
      assertEquals(13762560, GameHarness.getInt("keyRepeat"));
      for (int page = 1; page < 18; page++) {
         GameHarness.press(GameHarness.RIGHT);
         if (page == 1 || page == 17) {
            GameHarness.screenshot("about-page-" + (page + 1));
         }
      }
      assertEquals("last page", 13762577, GameHarness.getInt("keyRepeat"));
      GameHarness.press(GameHarness.LEFT, 2);
      assertEquals(13762575, GameHarness.getInt("keyRepeat"));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 50));
   }

   @Test
   public void e_moreGamesPagesOpenTheirLinks() throws Exception {
      choose(3);
      assertTrue("more games", GameHarness.waitFor(GameHarness.at(2, 6), 50));
      GameHarness.frames(3);
      GameHarness.screenshot("more-games-1");
      assertEquals("first page", 0, GameHarness.getInt("promoPage"));
      GameHarness.press(GameHarness.FIRE);
      // GameHarness.opened lists the links the game asked to open, newest last.
      assertEquals(LINK + "rf", GameHarness.opened.get(GameHarness.opened.size() - 1));
      GameHarness.press(GameHarness.RIGHT);
      // One RIGHT from page 0 skips the deleted page 1 and lands on 2.
      assertEquals("page 1 is deleted", 2, GameHarness.getInt("promoPage"));
      GameHarness.press(GameHarness.RIGHT);
      assertEquals(3, GameHarness.getInt("promoPage"));
      GameHarness.frames(3);
      GameHarness.screenshot("more-games-sublinks");
      // On page 3, DOWN picks a sub-link and '5' opens it; the next DOWN skips the unset sub-link
      // 2.
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press('5');
      assertEquals(LINK + "wh2", GameHarness.opened.get(GameHarness.opened.size() - 1));
      GameHarness.press(GameHarness.DOWN);
      assertEquals("sub-link 2 is unset", 3, GameHarness.getInt("promoSubLink"));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertEquals(LINK + "wh", GameHarness.opened.get(GameHarness.opened.size() - 1));
      GameHarness.press(GameHarness.RIGHT);
      assertEquals("page 4 has no links", 5, GameHarness.getInt("promoPage"));
      GameHarness.press(GameHarness.RIGHT);
      // RIGHT from page 5 skips the deleted page 6 and wraps to 0, and LEFT wraps back to 5.
      assertEquals("page 6 is deleted", 0, GameHarness.getInt("promoPage"));
      GameHarness.press(GameHarness.LEFT);
      assertEquals(5, GameHarness.getInt("promoPage"));
      GameHarness.frames(3);
      GameHarness.screenshot("more-games-sports");
      GameHarness.press(GameHarness.FIRE);
      assertEquals(LINK + "sports", GameHarness.opened.get(GameHarness.opened.size() - 1));
      assertTrue("visited", flag("promoVisited"));
      // Opening a link sets the visited flag and writes it to byte 5 of record 2 at once.
      assertEquals("visited flag saved", 1, record(2)[5]);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 50));
   }

   @Test
   public void f_cheatCodeTurnsTheCheatsOn() throws Exception {
      assertFalse(flag("cheatsEnabled"));
      String code = "19731973";
      // The code is typed as digit keys on the main menu, with no confirm key, and the menu stays
      // on screen.
      for (int i = 0; i < code.length(); i++) {
         GameHarness.press(code.charAt(i));
      }
      assertTrue("cheats on", flag("cheatsEnabled"));
      assertTrue(GameHarness.at(2, 2).holds());
   }

   @Test
   public void g_hidingTheCanvasPausesAndShowingItResumes() throws Exception {
      final DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
      final Object canvas = da.getCurrent();
      // Putting a Form on the display takes it from the canvas, which is what triggers hideNotify.
      da.setCurrent(new Form("call"));          // another screen covers the canvas: hideNotify
      assertTrue("paused", waitUntil(new GameHarness.Condition() {
         public boolean holds() {
            return flag("GloftBB07", "paused");
         }
      }));
      // The app is then paused as the AMS would do; stateTick stays the same over 500 ms only if
      // no frames run.
      MIDletBridge.getMIDletAccess().pauseApp();
      int shown = GameHarness.getInt("stateTick");
      Thread.sleep(500);
      assertEquals("no frames while paused", shown, GameHarness.getInt("stateTick"));
      MIDletBridge.getMIDletAccess().startApp(); // the AMS resumes: the canvas is shown again
      assertTrue("canvas shown", waitUntil(new GameHarness.Condition() {
         public boolean holds() {
            return da.getCurrent() == canvas;
         }
      }));
      GameHarness.frames(10);
      assertFalse(flag("GloftBB07", "paused"));
      assertTrue("frames again", GameHarness.getInt("stateTick") > shown);
      // Resuming must not start a second game loop alongside the first.
      assertEquals("one game thread", 1, gameThreads());
      assertTrue(GameHarness.at(2, 2).holds());
      // UP after DOWN puts the cursor back on item 0 for the next test.
      GameHarness.press(GameHarness.DOWN);
      assertEquals("keys work again", 1, cursor());
      GameHarness.press(GameHarness.UP);
   }

   static boolean waitUntil(GameHarness.Condition c) throws InterruptedException {
      // Polls up to 100 times at 20 ms, about 2 s, and then checks once more, so the result
      // reflects the state at return.
      for (int i = 0; i < 100 && !c.holds(); i++) {
         Thread.sleep(20);
      }
      return c.holds();
   }

   @Test
   public void h_exitAskedAndNoReturns() throws Exception {
      // Item 8 opens the exit dialog, state 2/71.
      choose(8);
      assertTrue("exit dialog", GameHarness.waitFor(GameHarness.at(2, 71), 50));
      GameHarness.frames(3);
      GameHarness.screenshot("exit-dialog");
      GameHarness.press(GameHarness.FIRE);    // cursor on No
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 50));
      assertTrue("still running", flag("appRunning"));
   }

   static boolean flag(String cls, String field) {
      try {
         // Reads a public static boolean and rethrows reflection failures unchecked, so callers
         // need not declare them.
         return GameHarness.gameClass(cls).getField(field).getBoolean(null);
      } catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Counts the threads whose current stack holds GameCanvas.run; the break counts each thread
    * only once, even when run appears more than once in its stack.
    */
   static int gameThreads() {
      int n = 0;
      Set threads = Thread.getAllStackTraces().keySet();
      for (Object t : threads) {
         StackTraceElement[] st = ((Thread) t).getStackTrace();
         for (int i = 0; i < st.length; i++) {
            if (st[i].getClassName().equals("GameCanvas") && st[i].getMethodName().equals("run")) {
               n++;
               break;
            }
         }
      }
      return n;
   }
}
