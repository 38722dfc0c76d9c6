import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The home-run contest played with keys: the hitter pick, the at-bat, leaving through the pause
 * menu (record 15 saved), Continue from the main menu, Restart round, and a round to its results
 * table. One game start; the tests run in name order and go on from each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeRunContestTest {
   static short[] entrants;
   static byte[] order;
   static short[] round1;

   static GameHarness.Condition at(final int state, final int sub) {
      return new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("language") == state && GameHarness.getInt("region") == sub;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
   }

   static GameHarness.Condition play(final int playState) {
      return new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("pathCount") == playState;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
   }

   static int actorInt(String name) throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField(name);
      f.setAccessible(true);
      return ((Number) f.get(null)).intValue();
   }

   static boolean saved() throws Exception {
      java.lang.reflect.Method m = GameHarness.gameClass("GameCanvas").getDeclaredMethod("hasSaveFlag", new Class[] {int.class});
      m.setAccessible(true);
      return ((Boolean) m.invoke(null, new Object[] {new Integer(15)})).booleanValue();
   }

   /** Main menu -> the contest item. */
   static void chooseContest() throws Exception {
      boolean promo = ((Boolean) GameHarness.get("promoLoaded")).booleanValue();
      GameHarness.press(GameHarness.DOWN, promo ? 4 : 3);
      GameHarness.press(GameHarness.FIRE);
   }

   /** Waits for the next pitch and swings far too early: a miss, so one out. */
   static void swingAndMiss() throws Exception {
      int outs = GameHarness.getInt("achievementIndex");
      for (int i = 0; i < 600; i++) {
         if (actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 8) {
            GameHarness.press('5');
            break;
         }
         if (i % 50 == 49 && GameHarness.getInt("pathCount") == 61) {
            GameHarness.press('5');
         }
         GameHarness.frames(1);
      }
      final int before = outs;
      assertTrue("the miss is an out", GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("achievementIndex") != before;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 200));
   }

   /** Pause menu (right soft key) while the next pitch is awaited, row n, then Yes. */
   static void pauseMenuConfirm(int row) throws Exception {
      assertTrue(GameHarness.waitFor(play(7), 300));
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("pause menu", GameHarness.waitFor(play(26), 50));
      GameHarness.press(GameHarness.DOWN, row);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-confirm");
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
   }

   @Test
   public void a_pickHitterBatAndLeaveSaved() throws Exception {
      GameHarness.start("");
      assertTrue(GameHarness.waitFor(at(1, 5), 1200));
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      assertTrue(GameHarness.waitFor(at(2, 0), 600));
      GameHarness.frames(20);
      GameHarness.press('5');
      assertTrue(GameHarness.waitFor(at(2, 2), 200));
      chooseContest();
      assertTrue("hitter list", GameHarness.waitFor(at(3, 85), 200));
      assertEquals(30, ((short[]) GameHarness.get("passCount"))[0]);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-pick");
      GameHarness.press(GameHarness.FIRE);
      // List row 1 is hitter 0 (row 0 shows hitter 18).
      assertEquals(0, GameHarness.getInt("moraleHome"));
      entrants = (short[]) ((short[]) GameHarness.get("historyYears")).clone();
      assertEquals(6, entrants.length);
      boolean mine = false;
      for (int i = 0; i < 6; i++) {
         mine |= entrants[i] == 0;
         for (int j = 0; j < i; j++) {
            assertTrue("six different entrants", entrants[i] != entrants[j]);
         }
      }
      assertTrue("the user's hitter is drawn", mine);
      assertTrue("contest saved", saved());

      assertTrue("at bat", GameHarness.waitFor(at(3, 81), 300));
      assertTrue("round intro", GameHarness.waitFor(play(45), 100));
      GameHarness.frames(3);
      GameHarness.screenshot("contest-round-intro");
      GameHarness.press(GameHarness.FIRE);
      for (int i = 0; i < 3; i++) {
         swingAndMiss();
      }
      GameHarness.screenshot("contest-at-bat");
      assertEquals(3, GameHarness.getInt("achievementIndex"));
      // Pause menu rows: resume, restart round, options, main menu, quit.
      pauseMenuConfirm(3);
      assertTrue("main menu", GameHarness.waitFor(at(2, 2), 300));
      assertTrue("contest still saved", saved());
      order = (byte[]) ((byte[][]) GameHarness.get("historyTeams"))[0].clone();
      round1 = (short[]) ((short[][]) GameHarness.get("historyTables"))[0].clone();
   }

   @Test
   public void b_continueRestartAndFinishARound() throws Exception {
      chooseContest();
      assertTrue("continue / new prompt", GameHarness.waitFor(at(2, 63), 100));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("resumed at bat", GameHarness.waitFor(at(3, 81), 300));
      assertEquals(0, GameHarness.getInt("moraleHome"));
      assertEquals(3, GameHarness.getInt("achievementIndex"));
      assertArrayEquals("same entrants", order, ((byte[][]) GameHarness.get("historyTeams"))[0]);
      assertArrayEquals("same round-1 homers", round1, ((short[][]) GameHarness.get("historyTables"))[0]);

      GameHarness.press(GameHarness.FIRE);
      pauseMenuConfirm(1);
      assertTrue("round intro again", GameHarness.waitFor(play(45), 100));
      assertEquals("restart: no outs", 0, GameHarness.getInt("achievementIndex"));
      assertEquals(1, GameHarness.getInt("rankAway"));

      GameHarness.press(GameHarness.FIRE);
      for (int i = 0; i < 10; i++) {
         swingAndMiss();
      }
      // The panel after the last out waits for 5, then the round ends.
      assertTrue(GameHarness.waitFor(play(61), 100));
      GameHarness.frames(10);
      GameHarness.press('5');
      boolean table = GameHarness.waitFor(play(43), 300);
      GameHarness.screenshot("contest-results");
      assertTrue("results table, play state " + GameHarness.getInt("pathCount") + " outs " + GameHarness.getInt("achievementIndex")
            + " limit " + GameHarness.getInt("rankHome") + " round " + GameHarness.getInt("rankAway"), table);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-results");
      // No home run: the user's hitter is out after round 1; the CPU hitters' rounds 2 and 3 are
      // played out and the table is final.
      assertEquals(0, ((short[][]) GameHarness.get("historyTables"))[0][0]);
      assertTrue(((Boolean) GameHarness.get("seasonOver")).booleanValue());
      assertEquals(3, GameHarness.getInt("rankAway"));
      assertFalse("finished contest: save cleared", saved());
   }
}
