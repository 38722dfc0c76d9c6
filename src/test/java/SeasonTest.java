/*
 * Drives one running game through season mode by key presses, waiting on GameHarness.at(a, b)
 * state checks and reading game fields through GameHarness.get and getInt. Every test but the last
 * ends back at the state at(3, 25), which the assertions call the hub, so each test starts where
 * the previous one stopped. Later tests rely on earlier state: team 26, the day index, the
 * rotation edited in b and the lineup edited in g. The static helpers read save flags by
 * reflection and raw save records from the GLBBSave record store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Season mode from the main menu, as a new user plays it: setup, team pick, the built season, the
 * rotation editor, a simulated day, the schedule with its results, standings and leaders, Continue
 * from the main menu back to the same day, the lineup editor, and Play game: today's match, won
 * with the pause menu's cheat key 1, its result written to the schedule and the standings.
 * One game start; the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
   /**
    * Runs once before every test: it reaches the main menu and enables cheats so that test h can
    * force a win.
    */
   @BeforeClass
   public static void startAndOpenSeason() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      ExhibitionTest.cheatsOn();                       // for the pause menu's key 1
   }

   /**
    * Invokes GameCanvas.hasSaveFlag(int) by reflection; setAccessible lets the call through
    * whatever access it declares, and the null receiver works only because the method is static.
    */
   static boolean saved(int record) throws Exception {
      java.lang.reflect.Method m = GameHarness.gameClass("GameCanvas").getDeclaredMethod("hasSaveFlag", int.class);
      m.setAccessible(true);
      return ((Boolean) m.invoke(null, new Object[] {new Integer(record)})).booleanValue();
   }

   /** Wins of all 30 teams in the standings table. */
   static int totalWins() throws Exception {
      // Column 0 of each team's row is read as wins; with ties ruled out each game adds exactly
      // one win, so the total equals games played: 15 after day 1, 30 after day 2.
      short[][] t = (short[][]) GameHarness.get("teamStandings");
      int w = 0;
      for (int i = 0; i < 30; i++) {
         w += t[i][0];
      }
      return w;
   }

   @Test
   public void a_setupAndTeamPickBuildTheSeason() throws Exception {
      // From the main menu, one DOWN and FIRE open season setup, which the next assertions check
      // as gameMode 2.
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("season setup", GameHarness.waitFor(GameHarness.at(3, 19), 100));
      assertEquals("mode season", 2, GameHarness.getInt("gameMode"));
      // Two DOWNs reach the innings row; RIGHT then LEFT on the length row moves both ways and
      // must land back on 29.
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.LEFT);             // innings 3 -> 1
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.RIGHT);            // 29 -> 58 days
      GameHarness.press(GameHarness.LEFT);             // and back to 29
      GameHarness.screenshot("season-setup");
      GameHarness.press(GameHarness.FIRE);
      assertTrue("team pick", GameHarness.waitFor(GameHarness.at(3, 21), 100));
      GameHarness.press(GameHarness.RIGHT);
      GameHarness.frames(4);
      GameHarness.screenshot("season-team");
      GameHarness.press(GameHarness.FIRE);
      // The longer wait covers building the season before the hub appears.
      assertTrue("season hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      GameHarness.screenshot("season-hub");
      assertEquals("one inning", 1, GameHarness.getInt("inningsPerGame"));
      assertEquals("29 days", 29, GameHarness.getInt("seasonLength"));
      assertEquals("day 1", 0, GameHarness.getInt("seasonDay"));
      assertEquals("the picked team", 26, GameHarness.getInt("userTeam"));
      // Flags 4, 5, 6 and 9 are the records the labels call schedule, standings, header and
      // rosters; all must be set once the season is built.
      assertTrue("schedule saved", saved(4));
      assertTrue("standings saved", saved(5));
      assertTrue("header saved", saved(6));
      assertTrue("rosters saved", saved(9));
   }

   /**
    * Opens the existing store without creating it, reads one record by id and closes the store
    * again.
    */
   static byte[] record(int id) throws Exception {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("GLBBSave", false);
      byte[] r = rs.getRecord(id);
      rs.closeRecordStore();
      return r;
   }

   /** Games of a player of team 26 in the season's statistics (record 9: 620 bytes a team, 22 a player). */
   static int seasonGames(int player) throws Exception {
      byte[] stats = record(9);
      // Team 26's block starts at 26 * 620 = 16120, so player 3's count sits at 16120 + 66 =
      // 16186.
      int at = 26 * 620 + player * 22;
      // The low byte is masked to stay unsigned and the high byte adds 256 times its value,
      // reading a little-endian 16-bit count.
      return (stats[at] & 0xff) + (stats[at + 1] << 8);
   }

   static byte[] copy(String field) throws Exception {
      // Clones the live array so later comparisons use a snapshot that further edits cannot
      // change.
      return (byte[]) ((byte[]) GameHarness.get(field)).clone();
   }

   /** Hub -> Manage team -> row (0 lineup, 1 rotation); waits for the editor. */
   static void openEditor(int row, int state) throws Exception {
      // Assumes the hub cursor is on its first entry: two DOWNs reach Manage team, then row
      // selects the editor and state is the editor's state to wait for.
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("manage team", GameHarness.waitFor(GameHarness.at(3, 66), 100));
      GameHarness.press(GameHarness.DOWN, row);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("editor", GameHarness.waitFor(GameHarness.at(3, state), 100));
   }

   /** Editor -> Manage team -> hub. */
   static void leaveEditor() throws Exception {
      // Each LEFT_SOFT backs out one screen.
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("manage team", GameHarness.waitFor(GameHarness.at(3, 66), 100));
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("hub", GameHarness.waitFor(GameHarness.at(3, 25), 200));
   }

   @Test
   public void b_rotationEditorSwapsStartersAndCallsUpAReliever() throws Exception {
      openEditor(1, 70);
      byte[] rotation = copy("pitchingRotation");
      int free = 0;                                    // the lowest pitcher outside the rotation
      while (java.util.Arrays.binarySearch(sorted(rotation), (byte) free) >= 0) free++;
      // With rotation [a, b, ...], the swap gives [b, a, ...], and the first bullpen pitcher then
      // replaces a, giving [b, free, ...], which is what expected builds.
      GameHarness.press(GameHarness.FIRE);             // pick starter 1
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);             // swap it with starter 2
      GameHarness.press(GameHarness.FIRE);             // pick starter 2 (now the former 1)
      GameHarness.press(GameHarness.RIGHT);            // to the bullpen column
      GameHarness.press(GameHarness.FIRE);             // its first pitcher takes the slot
      GameHarness.frames(3);
      GameHarness.screenshot("season-rotation");
      byte[] expected = rotation.clone();
      expected[0] = rotation[1];
      expected[1] = (byte) free;
      assertArrayEquals(expected, (byte[]) GameHarness.get("pitchingRotation"));
      leaveEditor();
      // Reopening the editor checks that the edit survives leaving and re-entering.
      openEditor(1, 70);
      assertArrayEquals("kept on the way out and in", expected, (byte[]) GameHarness.get("pitchingRotation"));
      leaveEditor();
   }

   static byte[] sorted(byte[] a) {
      byte[] b = a.clone();
      java.util.Arrays.sort(b);
      return b;
   }

   @Test
   public void c_simulateDayPlaysEveryGameAndUpdatesStandings() throws Exception {
      // One DOWN from the top of the hub selects the day simulation.
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("asked about our game", GameHarness.waitFor(GameHarness.at(3, 58), 600));
      GameHarness.press(GameHarness.DOWN);             // Yes
      GameHarness.press(GameHarness.FIRE);
      GameHarness.frames(150);
      GameHarness.screenshot("season-day-results");
      // Presses '5' up to ten times, waiting 40 frames after each, and stops as soon as the hub
      // shows.
      for (int i = 0; i < 10 && !GameHarness.at(3, 25).holds(); i++) {
         GameHarness.press('5');
         GameHarness.waitFor(GameHarness.at(3, 25), 40);
      }
      assertTrue("back to the hub", GameHarness.at(3, 25).holds());
      assertEquals("day 2", 1, GameHarness.getInt("seasonDay"));
      // Each day holds 15 games of byte rows; byte 2 is set to 1 once played, and bytes 3 and 4
      // are the two scores, which may not be equal.
      byte[][][] days = (byte[][][]) GameHarness.get("seasonSchedule");
      for (int g = 0; g < 15; g++) {
         assertEquals("game " + g + " of day 1 played", 1, days[0][g][2]);
         assertTrue("no tie", days[0][g][3] != days[0][g][4]);
      }
      // Four DOWNs from the top reach Standings.
      GameHarness.press(GameHarness.DOWN, 4);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("standings", GameHarness.waitFor(GameHarness.at(3, 40), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("season-standings");
      assertEquals("15 games, 15 wins", 15, totalWins());
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 25), 100));
      // Bytes 15 to 19 of the header record must equal the live rotation, showing that the
      // rotation from test b was saved with the day.
      byte[] header = record(6);
      byte[] rotation = new byte[5];
      System.arraycopy(header, 15, rotation, 0, 5);
      assertArrayEquals("the edited rotation saved with the day", (byte[]) GameHarness.get("pitchingRotation"), rotation);
   }

   @Test
   public void d_scheduleShowsTheDaysAndTheirResults() throws Exception {
      // Three DOWNs from the top reach Schedule.
      GameHarness.press(GameHarness.DOWN, 3);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("schedule", GameHarness.waitFor(GameHarness.at(3, 38), 100));
      // menuCursor[0] is the day shown, zero-based, so 1 is today, day 2.
      assertEquals("opens on today, day 2", 1, ((int[]) GameHarness.get("menuCursor"))[0]);
      GameHarness.press(GameHarness.LEFT);
      assertEquals("day 1", 0, ((int[]) GameHarness.get("menuCursor"))[0]);
      GameHarness.frames(3);
      GameHarness.screenshot("season-schedule-results");
      GameHarness.press(GameHarness.DOWN);
      // listTops[0] is the first visible row, so one DOWN scrolls it from 0 to 1.
      assertEquals("scrolled one game down", 1, ((short[]) GameHarness.get("listTops"))[0]);
      GameHarness.press(GameHarness.LEFT);
      // LEFT from index 0 wraps to index 28, the last of 29 days.
      assertEquals("wraps to the last day", 28, ((int[]) GameHarness.get("menuCursor"))[0]);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 25), 100));
   }

   /** The rows as the leaders list orders them, keyed by the given column (-1: the average). */
   static void assertSortedBy(int column) throws Exception {
      short[] order = (short[]) GameHarness.get("sortOrder");
      short[][] batting = (short[][]) GameHarness.get("seasonBatterStats");
      short[] average = (short[]) GameHarness.get("menuIds");
      for (int i = 1; i < order.length; i++) {
         int before = column < 0 ? average[order[i - 1]] : batting[order[i - 1]][column];
         int after = column < 0 ? average[order[i]] : batting[order[i]][column];
         assertTrue("row " + i + " of column " + column, before >= after);
      }
   }

   @Test
   public void e_leadersShowTheSimulatedGamesAndSortByColumn() throws Exception {
      // UP from the top entry wraps around to Statistics, the last entry.
      GameHarness.press(GameHarness.UP);               // wraps to Statistics
      GameHarness.press(GameHarness.FIRE);
      assertTrue("statistics menu", GameHarness.waitFor(GameHarness.at(3, 42), 100));
      GameHarness.press(GameHarness.FIRE);             // season batting
      assertTrue("leaders", GameHarness.waitFor(GameHarness.at(3, 27), 200));
      GameHarness.frames(4);
      GameHarness.screenshot("season-leaders");
      short[][] batting = (short[][]) GameHarness.get("seasonBatterStats");
      int atBats = 0;
      // Column 1 of each batter row is at-bats; their sum must be positive after the simulated
      // day.
      for (int i = 0; i < batting.length; i++) {
         atBats += batting[i][1];
      }
      assertTrue("at-bats counted: " + atBats, atBats > 0);
      // FIRE sorts by the column under the cursor.
      GameHarness.press(GameHarness.FIRE);             // sort by the average, the first column
      assertSortedBy(-1);
      GameHarness.frames(3);
      GameHarness.screenshot("season-leaders-avg");
      // Three RIGHTs pass G and AB to R, which is column 2 of the stats rows.
      GameHarness.press(GameHarness.RIGHT, 3);          // G, AB, R
      GameHarness.press(GameHarness.FIRE);
      assertSortedBy(2);
      // Sorting must reset the scroll to the top.
      assertEquals("back on top", 0, ((short[]) GameHarness.get("listTops"))[0]);
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 42), 100));
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue(GameHarness.waitFor(GameHarness.at(3, 25), 100));
   }

   @Test
   public void f_continueReturnsToTheSameDay() throws Exception {
      // Leaving the hub returns to the main menu, after which the standings and header records
      // must be flagged as saved.
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 200));
      assertTrue("season saved", saved(5) && saved(6));
      // Steps the cursor toward entry 1 from either side until it is there.
      while (((int[]) GameHarness.get("menuCursor"))[0] != 1) {
         GameHarness.press(((int[]) GameHarness.get("menuCursor"))[0] < 1 ? GameHarness.DOWN : GameHarness.UP);
      }
      GameHarness.press(GameHarness.FIRE);
      assertTrue("continue or new", GameHarness.waitFor(GameHarness.at(2, 8), 100));
      // Continue is the first choice, so FIRE alone takes it.
      GameHarness.press(GameHarness.FIRE);             // Continue
      assertTrue("season hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      assertEquals("day 2 again", 1, GameHarness.getInt("seasonDay"));
      assertEquals("our team", 26, GameHarness.getInt("userTeam"));
      assertEquals("one inning kept", 1, GameHarness.getInt("inningsPerGame"));
   }

   @Test
   public void g_lineupEditorSwapsBattersAndBringsInABenchPlayer() throws Exception {
      openEditor(0, 68);
      // Entries 0 to 8 of userLineup are the batting order and later entries hold positions; bench
      // row 0 is cloned because the edit changes it.
      byte[] lineup = copy("userLineup");
      byte[] bench = (byte[]) ((byte[][]) GameHarness.get("benchPlayers"))[0].clone();
      GameHarness.press(GameHarness.FIRE);             // pick batter 1
      GameHarness.press(GameHarness.DOWN);
      GameHarness.press(GameHarness.FIRE);             // swap with batter 2
      GameHarness.press(GameHarness.FIRE);             // pick batter 2 (the former 1)
      GameHarness.press(GameHarness.RIGHT);            // to the bench
      GameHarness.press(GameHarness.FIRE);             // the first bench player replaces him
      GameHarness.frames(3);
      GameHarness.screenshot("season-lineup");
      // With batters [p0, p1, ...], the swap gives [p1, p0, ...] and moves their positions at 9
      // and 10 along with them; then bench[0] takes slot 1 and p0 goes to the bench.
      byte[] expected = lineup.clone();
      expected[0] = lineup[1];
      expected[1] = bench[0];
      expected[9] = lineup[10];                        // positions move with the batters
      expected[10] = lineup[9];
      byte[] now = (byte[]) GameHarness.get("userLineup");
      assertArrayEquals(expected, now);
      assertEquals("the replaced batter sits on the bench", lineup[0], ((byte[][]) GameHarness.get("benchPlayers"))[0][0]);
      leaveEditor();
      // Reopening the editor checks that the lineup survives leaving and re-entering.
      openEditor(0, 68);
      assertArrayEquals("kept on the way out and in", expected, (byte[]) GameHarness.get("userLineup"));
      leaveEditor();
   }

   @Test
   public void h_playGameStartsTodaysMatchWithTheEditedLineup() throws Exception {
      byte[] lineup = copy("userLineup");
      byte[][][] days = (byte[][][]) GameHarness.get("seasonSchedule");
      int opponent = -1;
      // Finds today's opponent from day index 1, where team 26 may be in column 0 or 1; if team 26
      // is absent, opponent stays -1 and the later assertion fails.
      for (int g = 0; g < 15; g++) {
         if (days[1][g][0] == 26) opponent = days[1][g][1];
         if (days[1][g][1] == 26) opponent = days[1][g][0];
      }
      // Takes the leadoff batter's games before the match so the saved statistics can be checked
      // for exactly one more.
      int games = seasonGames(lineup[0]);
      // Play game is the hub's first entry.
      GameHarness.press(GameHarness.FIRE);             // Play game
      assertTrue("match", GameHarness.waitFor(GameHarness.at(3, 17), 400));
      byte[] teams = (byte[]) GameHarness.get("matchTeams");
      assertEquals(26, teams[0]);
      assertEquals("today's opponent", opponent, teams[1]);
      byte[] batting = new byte[9];
      // Only the first nine entries, the batting order, are compared with the match's lineup for
      // side 0.
      System.arraycopy(lineup, 0, batting, 0, 9);
      assertArrayEquals("the edited lineup bats", batting, ((byte[][]) GameHarness.get("lineups"))[0]);
      GameHarness.frames(20);
      GameHarness.screenshot("season-match");

      MatchPauseTest.pauseAt("RESUME");
      ExhibitionTest.key('1');                         // cheat key: our side wins
      // Polls one frame at a time, for at most 600 frames, until the match reaches state 58.
      for (int i = 0; i < 600 && GameHarness.getInt("matchState") != 58; i++) {
         GameHarness.frames(1);
      }
      assertEquals("box score", 58, GameHarness.getInt("matchState"));
      ExhibitionTest.key('5', 4);
      assertTrue("the day's other games", GameHarness.waitFor(GameHarness.at(3, 44), 300));
      // Advances through the day's other results with up to 20 rounds of 60 frames followed by
      // '5'.
      for (int i = 0; i < 20 && !GameHarness.at(3, 25).holds(); i++) {
         GameHarness.frames(60);
         GameHarness.press('5');
      }
      assertTrue("back to the hub", GameHarness.waitFor(GameHarness.at(3, 25), 100));
      assertEquals("day 3", 2, GameHarness.getInt("seasonDay"));
      assertEquals("a game for the leadoff batter in the season's statistics", games + 1, seasonGames(lineup[0]));
      int ourWins = 0;
      for (int d = 0; d < 2; d++) {
         for (int g = 0; g < 15; g++) {
            byte[] game = ((byte[][][]) GameHarness.get("seasonSchedule"))[d][g];
            // us is 3 when team 26 is in column 0, 4 when it is in column 1, and 0 when it is
            // absent; 7 - us swaps 3 and 4, so us = 4 compares against byte 3.
            int us = game[0] == 26 ? 3 : game[1] == 26 ? 4 : 0;
            assertEquals("day " + (d + 1) + " game " + g + " played", 1, game[2]);
            if (us != 0 && game[us] > game[7 - us]) ourWins++;
            // Only today's game, day index 1, must be a win, because of the cheat key; day 1's
            // result is only counted.
            if (d == 1 && us != 0) assertTrue("the played game won", game[us] > game[7 - us]);
         }
      }
      GameHarness.press(GameHarness.DOWN, 4);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("standings", GameHarness.waitFor(GameHarness.at(3, 40), 100));
      // 30 games over two days must give 30 wins, and team 26's wins must equal those counted from
      // the schedule.
      assertEquals("30 games, 30 wins", 30, totalWins());
      assertEquals("our wins", ourWins, ((short[][]) GameHarness.get("teamStandings"))[26][0]);
   }
}
