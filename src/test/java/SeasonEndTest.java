import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/**
 * A whole 29-day season as a player who simulates every day: day 1, Exit, a real second start on
 * the same phone storage and Continue on day 2, the other 28 days, the end-of-season screens (rank
 * in the division, playoffs or not, pitcher and batter of the year), and the postseason hub
 * simulated day by day to the champion. The tests run in name order and share one storage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonEndTest {
   @BeforeClass
   public static void startAndOpenSeason() throws Exception {
      GameHarness.start("");
      MenuSecondStartTest.toMainMenu(false);
   }

   static int[] cursor() throws Exception {
      return (int[]) GameHarness.get("menuCursor");
   }

   /**
    * A null type means the static method takes no argument. Both forms invoke with a null target,
    * so only static methods work.
    */
   static Object call(String name, Class type, Object arg) throws Exception {
      java.lang.reflect.Method m = type == null ? GameHarness.gameClass("GameCanvas").getDeclaredMethod(name)
            : GameHarness.gameClass("GameCanvas").getDeclaredMethod(name, new Class[] {type});
      m.setAccessible(true);
      return type == null ? m.invoke(null) : m.invoke(null, new Object[] {arg});
   }

   static final java.util.Map texts = new java.util.HashMap();

   /** A game string, looked up once (a reflective call made many times fails in the MIDlet's loader). */
   static String text(int id) throws Exception {
      Integer key = new Integer(id);
      if (!texts.containsKey(key)) texts.put(key, call("getString", int.class, key));
      return (String) texts.get(key);
   }

   /** Moves the hub cursor to the entry with that text and presses it. */
   static void choose(String label) throws Exception {
      String[] items = (String[]) GameHarness.get("menuLabels");
      int row = -1;
      for (int i = 0; i < items.length; i++) {
         if (label.equals(items[i])) row = i;
      }
      assertTrue(label + " in the hub", row >= 0);
      while (cursor()[0] != row) {
         GameHarness.press(GameHarness.DOWN);
      }
      GameHarness.press(GameHarness.FIRE);
   }

   /**
    * Simulate day from the hub: Yes to simulating the player's own game too, then any key once
    * all games are played. Ends on the hub or, after the last day, on the end-of-season screen.
    */
   static void simulateDay() throws Exception {
      choose(text(14549007));
      // Waiting to leave the hub first keeps the loop's hub check from returning before the day
      // has begun.
      assertTrue("day started", GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            return !GameHarness.at(3, 25).holds();
         }
      }, 100));
      // Budget of 3000 frames, in steps of 2. Running out fails the test rather than hanging.
      for (int f = 0; f < 3000; f += 2) {
         if (GameHarness.at(3, 58).holds()) {
            GameHarness.press(GameHarness.DOWN);        // Yes
            GameHarness.press(GameHarness.FIRE);
         } else if (GameHarness.at(3, 44).holds() && ((Boolean) GameHarness.get("screenDrawn")).booleanValue()
               && GameHarness.getInt("dayGameIndex") >= GameHarness.getInt("leagueRound")) {
            GameHarness.press('5');
         } else if (GameHarness.at(3, 25).holds() || GameHarness.at(3, 46).holds()) {
            return;
         } else {
            GameHarness.frames(2);
         }
      }
      fail("the day did not end");
   }

   /**
    * Opened without create, so a missing store fails instead of reading empty data.
    */
   static byte[] record(int id) throws Exception {
      RecordStore rs = RecordStore.openRecordStore("GLBBSave", false);
      byte[] r = rs.getRecord(id);
      rs.closeRecordStore();
      return r;
   }

   @Test
   public void a_dayOneThenExitAndASecondStartContinuesOnDayTwo() throws Exception {
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("season setup", GameHarness.waitFor(GameHarness.at(3, 19), 100));
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.LEFT);             // one inning
      GameHarness.press(GameHarness.FIRE);
      assertTrue("team pick", GameHarness.waitFor(GameHarness.at(3, 21), 100));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("season hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      int team = GameHarness.getInt("userTeam");
      simulateDay();
      // seasonDay counts from 0, so 1 is day 2.
      assertEquals("day 2", 1, GameHarness.getInt("seasonDay"));
      // Standings are kept before Exit so they can be compared byte for byte after the restart.
      byte[] standings = record(5);

      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 200));
      while (cursor()[0] != 8) {
         GameHarness.press(GameHarness.UP);            // Exit
      }
      GameHarness.press(GameHarness.FIRE);
      assertTrue("exit dialog", GameHarness.waitFor(GameHarness.at(2, 71), 50));
      GameHarness.press(GameHarness.DOWN);             // Yes
      Class midlet = GameHarness.gameClass("GloftBB07");
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
      for (int i = 0; i < 200 && midlet.getField("instance").get(null) != null; i++) {
         Thread.sleep(20);
      }
      assertNull("destroyApp ran", midlet.getField("instance").get(null));

      RecordStoreManager storage = MIDletBridge.getRecordStoreManager();
      GameHarness.start("");
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(storage);
      MenuSecondStartTest.toMainMenu(false);
      assertTrue("the season's records are there", SeasonTest.saved(4) && SeasonTest.saved(5) && SeasonTest.saved(6));
      while (cursor()[0] != 1) {
         GameHarness.press(cursor()[0] < 1 ? GameHarness.DOWN : GameHarness.UP);
      }
      GameHarness.press(GameHarness.FIRE);
      assertTrue("continue or new", GameHarness.waitFor(GameHarness.at(2, 8), 100));
      GameHarness.press(GameHarness.FIRE);             // Continue
      assertTrue("season hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      GameHarness.screenshot("season-after-restart");
      assertEquals("day 2 again", 1, GameHarness.getInt("seasonDay"));
      assertEquals("our team", team, GameHarness.getInt("userTeam"));
      assertEquals("one inning", 1, GameHarness.getInt("inningsPerGame"));
      byte[][][] days = (byte[][][]) GameHarness.get("seasonSchedule");
      // Fifteen games make up a day for 30 teams. Field 2 set to 1 means the game was saved as
      // played.
      for (int g = 0; g < 15; g++) {
         assertEquals("day 1 results read back", 1, days[0][g][2]);
      }
      assertArrayEquals("standings read back", standings, record(5));
   }

   @Test
   public void b_theOther28DaysEndTheSeason() throws Exception {
      for (int day = 2; day <= 29; day++) {
         simulateDay();
         if (day < 29) assertEquals("day " + (day + 1), day, GameHarness.getInt("seasonDay"));
      }
      assertTrue("end of season", GameHarness.waitFor(GameHarness.at(3, 46), 400));
      byte[] r = record(5);
      int games = 0;
      // Record 5 keeps wins at byte 2t and losses at 2t+1. Each team plays once a day, so it has
      // 29 games. Each game has one winner, so wins total 15 x 29 = 435.
      for (int t = 0; t < 30; t++) {
         assertEquals("29 games of team " + t, 29, r[2 * t] + r[2 * t + 1]);
         games += r[2 * t];
      }
      assertEquals("435 games won", 15 * 29, games);
   }

   @Test
   public void c_endOfSeasonTellsTheRankThePlayoffsAndTheAwards() throws Exception {
      GameHarness.frames(5);
      GameHarness.screenshot("season-end");
      int team = GameHarness.getInt("userTeam");
      int rank = ((Integer) call("countMatchingItems", null, null)).intValue();
      // The rank among the five teams of the division, by winning share (ties in either order).
      byte[] division = (byte[]) GameHarness.get("TEAM_DIVISIONS");
      byte[] r = record(5);
      int better = 0, level = 0;
      for (int t = 0; t < 30; t++) {
         if (division[t] != division[team] || t == team) continue;
         // Compares win shares by cross-multiplying, which avoids division. Example: t at 18-11
         // against us at 15-14 gives 18*29 - 15*29 = 87 > 0, so t is ahead.
         int d = r[2 * t] * (r[2 * team] + r[2 * team + 1]) - r[2 * team] * (r[2 * t] + r[2 * t + 1]);
         if (d > 0) better++;
         if (d == 0) level++;
      }
      // Tied teams may be ordered either way, so the rank lies between better + 1 and better +
      // level + 1.
      assertTrue("rank " + rank + " after " + better + " better and " + level + " level", rank > better && rank <= better + level + 1);
      // Playoffs: the bracket (record 7) holds the eight teams; ours is in it exactly when qualified.
      byte[] world = record(7);
      boolean inBracket = false;
      // The four first-round series take 25 bytes each in record 7, with their two teams at
      // offsets 0 and 1.
      for (int s = 0; s < 4; s++) {
         inBracket |= world[s * 25] == team || world[s * 25 + 1] == team;
      }
      assertEquals("qualified", inBracket, GameHarness.getInt("teamInPlayoffs") == 1);
      if (rank == 1) assertTrue("a division winner plays on", inBracket);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("pitcher of the year", GameHarness.waitFor(GameHarness.at(3, 48), 100));
      GameHarness.frames(5);
      GameHarness.screenshot("season-pitcher-award");
      assertTrue("a pitcher picked", GameHarness.getInt("bestPitcher") >= 0);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("batter of the year", GameHarness.waitFor(GameHarness.at(3, 50), 100));
      GameHarness.frames(5);
      GameHarness.screenshot("season-batter-award");
      assertTrue("a batter picked", GameHarness.getInt("bestBatter") >= 0);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("postseason hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      // The postseason after a season is mode 3; playoffs-only mode is 4.
      assertEquals("postseason mode", 3, GameHarness.getInt("gameMode"));
   }

   @Test
   public void d_postseasonSimulatedToTheChampionOrOurDecidingFinalGame() throws Exception {
      choose(text(14549034) + " " + text(14549035));   // playoff tree
      assertTrue("playoff tree", GameHarness.waitFor(GameHarness.at(3, 52), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("postseason-tree");
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 25), 200));
      int rounds = simulatePostseason();
      checkBracket(rounds);
      choose(text(14549034) + " " + text(14549035));
      assertTrue("playoff tree", GameHarness.waitFor(GameHarness.at(3, 52), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("postseason-champion");
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 25), 200));
   }

   static boolean offered(String label) throws Exception {
      String[] items = (String[]) GameHarness.get("menuLabels");
      for (int i = 0; i < items.length; i++) {
         if (label.equals(items[i])) return true;
      }
      return false;
   }

   /**
    * Simulates postseason days while the hub offers it; returns the rounds completed: 3, or 2
    * when our team is in the final and a side is one win from the title, a game the hub leaves
    * to Play game (no Simulate day then).
    */
   static int simulatePostseason() throws Exception {
      int days = 0;
      while (GameHarness.getInt("playoffRound") <= 2 && offered(text(14549007))) {
         simulateDay();
         // The bound is one best-of-five round and two best-of-seven rounds: 5 + 7 + 7 = 19 days.
         assertTrue("at most 5 + 7 + 7 days", ++days <= 19);
      }
      if (GameHarness.getInt("playoffRound") > 2) return 3;
      assertEquals("stopped in the final", 2, GameHarness.getInt("playoffRound"));
      assertEquals("with our team", 1, GameHarness.getInt("teamInPlayoffs"));
      byte[][] last = ((byte[][][][]) GameHarness.get("playoffSeries"))[2][0];
      // The final needs 4 wins, so 3 is one win from the title.
      assertEquals("a side one win from the title", 3, Math.max(countWins(last, 0), countWins(last, 1)));
      assertTrue("Play game offered", offered(text(14549006)));
      return 2;
   }

   /** Each completed round's series is decided, and its winner plays on in the next round. */
   static void checkBracket(int completed) throws Exception {
      byte[][][][] rounds = (byte[][][][]) GameHarness.get("playoffSeries");
      int[] need = {3, 4, 4};
      for (int round = 0; round < completed; round++) {
         for (int s = 0; s < rounds[round].length; s++) {
            int a = countWins(rounds[round][s], 0);
            int b = countWins(rounds[round][s], 1);
            // A decided series has its winner at exactly the needed wins and its loser below them:
            // 3 in round 0, 4 in rounds 1 and 2.
            assertTrue("round " + round + " series " + s + " decided " + a + "-" + b, Math.max(a, b) == need[round] && Math.min(a, b) < need[round]);
            if (round < 2) {
               byte winner = rounds[round][s][0][a > b ? 0 : 1];
               // Series 2k and 2k+1 feed series k of the next round.
               byte[] next = rounds[round + 1][s >> 1][0];
               assertTrue("the winner goes on", next[0] == winner || next[1] == winner);
            }
         }
      }
   }

   /** Wins of the team in slot side of the series' first game, over its played games. */
   static int countWins(byte[][] series, int side) {
      int wins = 0;
      // Counts only up to the first unplayed game (field 2 not 1). The team comes from game 0
      // because the sides swap slots between games. Fields 3 and 4 are the runs of slots 0 and 1.
      for (int g = 0; g < series.length && series[g][2] == 1; g++) {
         int team = series[0][side];
         if (series[g][0] == team && series[g][3] > series[g][4] || series[g][1] == team && series[g][4] > series[g][3]) wins++;
      }
      return wins;
   }
}
