import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Season mode from the main menu, as a new user plays it: setup, team pick, the built season, a
 * simulated day, standings and leaders, Play game up to today's match, and Continue from the
 * main menu back to the same day. One game start; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
   @BeforeClass
   public static void startAndOpenSeason() throws Exception {
      GameHarness.start("");
      assertTrue("sound prompt", GameHarness.waitFor(StartTest.at(1, 5), 900));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("title", GameHarness.waitFor(StartTest.at(2, 0), 600));
      GameHarness.frames(40);
      GameHarness.press('5');
      assertTrue("main menu", GameHarness.waitFor(StartTest.at(2, 2), 200));
   }

   static boolean saved(int record) throws Exception {
      java.lang.reflect.Method m = GameHarness.gameClass("GameCanvas").getDeclaredMethod("hasSaveFlag", int.class);
      m.setAccessible(true);
      return ((Boolean) m.invoke(null, new Object[] {new Integer(record)})).booleanValue();
   }

   /** Wins of all 30 teams in the standings table. */
   static int totalWins() throws Exception {
      short[][] t = (short[][]) GameHarness.get("animFlags");
      int w = 0;
      for (int i = 0; i < 30; i++) {
         w += t[i][0];
      }
      return w;
   }

   @Test
   public void a_setupAndTeamPickBuildTheSeason() throws Exception {
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("season setup", GameHarness.waitFor(StartTest.at(3, 19), 100));
      assertEquals("mode season", 2, GameHarness.getInt("matchTime"));
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.LEFT);             // innings 3 -> 1
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.RIGHT);            // 29 -> 58 days
      GameHarness.press(GameHarness.LEFT);             // and back to 29
      GameHarness.screenshot("season-setup");
      GameHarness.press(GameHarness.FIRE);
      assertTrue("team pick", GameHarness.waitFor(StartTest.at(3, 21), 100));
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.frames(4);
      GameHarness.screenshot("season-team");
      GameHarness.press(GameHarness.FIRE);
      assertTrue("season hub", GameHarness.waitFor(StartTest.at(3, 25), 400));
      GameHarness.screenshot("season-hub");
      assertEquals("one inning", 1, GameHarness.getInt("dragStartY"));
      assertEquals("29 days", 29, GameHarness.getInt("kitIndex"));
      assertEquals("day 1", 0, GameHarness.getInt("cupTeam"));
      assertEquals("the picked team", 26, GameHarness.getInt("cupStage"));
      assertTrue("schedule saved", saved(4));
      assertTrue("standings saved", saved(5));
      assertTrue("header saved", saved(6));
      assertTrue("rosters saved", saved(9));
   }

   @Test
   public void b_simulateDayPlaysEveryGameAndUpdatesStandings() throws Exception {
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("asked about our game", GameHarness.waitFor(StartTest.at(3, 58), 600));
      GameHarness.press(GameHarness.DOWN);             // Yes
      GameHarness.press(GameHarness.FIRE);
      GameHarness.frames(150);
      GameHarness.screenshot("season-day-results");
      for (int i = 0; i < 10 && !StartTest.at(3, 25).holds(); i++) {
         GameHarness.press('5');
         GameHarness.waitFor(StartTest.at(3, 25), 40);
      }
      assertTrue("back to the hub", StartTest.at(3, 25).holds());
      assertEquals("day 2", 1, GameHarness.getInt("cupTeam"));
      byte[][][] days = (byte[][][]) GameHarness.get("formations");
      for (int g = 0; g < 15; g++) {
         assertEquals("game " + g + " of day 1 played", 1, days[0][g][2]);
         assertTrue("no tie", days[0][g][3] != days[0][g][4]);
      }
      GameHarness.press(GameHarness.DOWN, 4);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("standings", GameHarness.waitFor(StartTest.at(3, 40), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("season-standings");
      assertEquals("15 games, 15 wins", 15, totalWins());
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(StartTest.at(3, 25), 100));
   }

   @Test
   public void c_leadersShowTheSimulatedGames() throws Exception {
      GameHarness.press(GameHarness.UP);               // wraps to Statistics
      GameHarness.press(GameHarness.FIRE);
      assertTrue("statistics menu", GameHarness.waitFor(StartTest.at(3, 42), 100));
      GameHarness.press(GameHarness.FIRE);             // season batting
      assertTrue("leaders", GameHarness.waitFor(StartTest.at(3, 27), 200));
      GameHarness.frames(4);
      GameHarness.screenshot("season-leaders");
      short[][] batting = (short[][]) GameHarness.get("animFramesX");
      int atBats = 0;
      for (int i = 0; i < batting.length; i++) {
         atBats += batting[i][1];
      }
      assertTrue("at-bats counted: " + atBats, atBats > 0);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(StartTest.at(3, 42), 100));
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(StartTest.at(3, 25), 100));
   }

   @Test
   public void d_continueReturnsToTheSameDay() throws Exception {
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("main menu", GameHarness.waitFor(StartTest.at(2, 2), 200));
      assertTrue("season saved", saved(5) && saved(6));
      while (((int[]) GameHarness.get("scores"))[0] != 1) {
         GameHarness.press(((int[]) GameHarness.get("scores"))[0] < 1 ? GameHarness.DOWN : GameHarness.UP);
      }
      GameHarness.press(GameHarness.FIRE);
      assertTrue("continue or new", GameHarness.waitFor(StartTest.at(2, 8), 100));
      GameHarness.press(GameHarness.FIRE);             // Continue
      assertTrue("season hub", GameHarness.waitFor(StartTest.at(3, 25), 400));
      assertEquals("day 2 again", 1, GameHarness.getInt("cupTeam"));
      assertEquals("our team", 26, GameHarness.getInt("cupStage"));
      assertEquals("one inning kept", 1, GameHarness.getInt("dragStartY"));
   }

   @Test
   public void e_playGameStartsTodaysMatch() throws Exception {
      byte[][][] days = (byte[][][]) GameHarness.get("formations");
      int opponent = -1;
      for (int g = 0; g < 15; g++) {
         if (days[1][g][0] == 26) opponent = days[1][g][1];
         if (days[1][g][1] == 26) opponent = days[1][g][0];
      }
      GameHarness.press(GameHarness.FIRE);             // Play game
      assertTrue("match", GameHarness.waitFor(StartTest.at(3, 17), 400));
      byte[] teams = (byte[]) GameHarness.get("staminaLevels");
      assertEquals(26, teams[0]);
      assertEquals("today's opponent", opponent, teams[1]);
      GameHarness.frames(20);
      GameHarness.screenshot("season-match");
   }
}
