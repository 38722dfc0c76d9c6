/*
 * Checks the game's season logic by setting its fields and reflectively invoking static GameCanvas
 * methods, after one start reached the main menu and the MIDlet was paused. Each test writes
 * inputs into game fields or the standings record, then calls the game method. It recomputes the
 * expected result on its own: meetings in the round robin, shares and games behind, stat
 * accumulation, sorts and formats, and the seeded bracket and its advance. All tests share the one
 * started game and its fields, so each sets the mode and arrays it reads.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the season jobs rest on, run through the game's own methods after a start (the game
 * is taken to its main menu first): the schedule build, the standings tally and order, the
 * statistics record, sort and formats, and the postseason bracket from the standings and its
 * advance from round to round. The MIDlet is paused meanwhile, so the game thread draws no frame.
 */
public class SeasonRulesTest {
   /**
    * Each team's division, copied once; the bracket test treats divisions 0-2 as one league and
    * 3-5 as the other via DIVISION[t] / 3.
    */
   static final byte[] DIVISION = new byte[30];

   @BeforeClass
   public static void start() throws Exception {
      GameHarness.start("");
      MenuSecondStartTest.toMainMenu(false);
      System.arraycopy((byte[]) GameHarness.get("TEAM_DIVISIONS"), 0, DIVISION, 0, 30);
      // The sleep gives the game thread time to notice the pause before the tests start changing
      // its fields.
      GameHarness.gameClass("GloftBB07").getDeclaredField("paused").setBoolean(null, true);
      Thread.sleep(300);
   }

   /**
    * Takes the first declared method with that name and argument count, in getDeclaredMethods
    * order, without comparing parameter types. Invoking on null works only for static methods;
    * boxed Integer arguments are unboxed into int parameters.
    */
   static Object call(String name, Object... args) throws Exception {
      for (Method m : GameHarness.gameClass("GameCanvas").getDeclaredMethods()) {
         if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(name);
   }

   static int callInt(String name, Object... args) throws Exception {
      // Casting to Number accepts byte, short or int results alike.
      return ((Number) call(name, args)).intValue();
   }

   static short[] order() throws Exception {
      // Row indices that the sort methods reorder in place of the rows themselves.
      return (short[]) GameHarness.get("sortOrder");
   }

   /** Standings record 5: wins and losses per team. */
   static void writeStandings(int[] wins, int[] losses) throws Exception {
      // Two bytes per team: wins at 2t and losses at 2t+1, 60 bytes for 30 teams; each count must
      // fit a byte.
      byte[] r = new byte[60];
      for (int t = 0; t < 30; t++) {
         r[2 * t] = (byte) wins[t];
         r[2 * t + 1] = (byte) losses[t];
      }
      call("writeSaveRecord", 5, r, 60);
   }

   @Test
   public void scheduleIsARoundRobinEveryTeamPlaysOnceADay() throws Exception {
      // With 29 days each pair must meet once, a full round robin of 30 teams; with 58 days,
      // twice.
      for (int length = 29; length <= 58; length += 29) {
         GameHarness.set("seasonLength", new Integer(length));
         // With stateTick at 33, loadStageData fills the seasonSchedule read below.
         GameHarness.set("stateTick", new Integer(33));
         call("loadStageData");
         byte[][][] days = (byte[][][]) GameHarness.get("seasonSchedule");
         assertEquals(length, days.length);
         int[][] met = new int[30][30];
         for (int d = 0; d < length; d++) {
            boolean[] plays = new boolean[30];
            // Fifteen games a day cover all 30 teams, and plays[] rejects any team appearing twice
            // on one day.
            for (int g = 0; g < 15; g++) {
               int a = days[d][g][0], b = days[d][g][1];
               assertFalse("day " + d + ": team " + a + " twice", plays[a]);
               assertFalse("day " + d + ": team " + b + " twice", plays[b]);
               plays[a] = plays[b] = true;
               met[a][b]++;
               met[b][a]++;
               // Byte 2 of a game is its played flag, still 0 in a fresh schedule.
               assertEquals("not played yet", 0, days[d][g][2]);
            }
         }
         for (int a = 0; a < 30; a++) {
            for (int b = 0; b < 30; b++) {
               assertEquals(a + " meets " + b, a == b ? 0 : length / 29, met[a][b]);
            }
         }
      }
   }

   @Test
   public void standingsCountTheWinnerAndOrderTheTeamsByShare() throws Exception {
      GameHarness.set("gameMode", new Integer(2));
      int[] w = new int[30], l = new int[30];
      for (int t = 0; t < 30; t++) {
         // Team t starts at t % 10 wins and 9 - t % 10 losses, so shares repeat every ten teams
         // and ties exist for the tie-order check.
         w[t] = t % 10;
         l[t] = 9 - t % 10;
      }
      writeStandings(w, l);
      // One match: team 3 (side 0) beats team 17 (side 1) 5-2; then 17 beats 3 at 1-0 the other way.
      byte[] sides = (byte[]) GameHarness.get("matchTeams");
      short[] runs = new short[2];
      GameHarness.set("teamRuns", runs);
      sides[0] = 3;
      sides[1] = 17;
      runs[0] = 5;
      runs[1] = 2;
      // updateTally reads matchTeams and teamRuns: 5-2 gives team 3 a win and 17 a loss, then 0-1
      // gives 17 a win and 3 a loss, hence the four increments below.
      call("updateTally");
      runs[0] = 0;
      runs[1] = 1;
      call("updateTally");
      w[3]++; l[3]++; w[17]++; l[17]++;
      call("rankTeams", 2);
      short[][] table = (short[][]) GameHarness.get("teamStandings");
      for (int t = 0; t < 30; t++) {
         assertEquals("wins of " + t, w[t], table[t][0]);
         assertEquals("losses of " + t, l[t], table[t][1]);
         // Share is wins per thousand in integer division: team 3 ends 4-7, so 4000 / 11 = 363.
         assertEquals("share of " + t, w[t] * 1000 / (w[t] + l[t]), table[t][2]);
      }
      short[] o = order();
      for (int i = 1; i < 30; i++) {
         // Order is by share, high to low; equal shares keep ascending team index.
         assertTrue("ordered by share at " + i, table[o[i - 1]][2] >= table[o[i]][2]);
         if (table[o[i - 1]][2] == table[o[i]][2]) assertTrue("ties keep team order", o[i - 1] < o[i]);
      }
      // Games behind, in 64ths of a game's half: the division leader's wins and losses against each team.
      for (int t = 0; t < 30; t++) {
         // The division leader has the best share, and on equal shares the most wins.
         int lead = -1;
         for (int u = 0; u < 30; u++) {
            if (DIVISION[u] == DIVISION[t] && (lead < 0 || table[u][2] > table[lead][2]
                  || table[u][2] == table[lead][2] && w[u] > w[lead])) lead = u;
         }
         // Example: leader 9-0 and team 4-5 give (9 - 4) + (5 - 0) = 10, shifted to 640; the
         // leader itself gets 0.
         assertEquals("behind of " + t, (w[lead] - w[t] + l[t] - l[lead]) << 6, table[t][3]);
      }
   }

   @Test
   public void statisticsAccumulateSortAndFormat() throws Exception {
      // The season record (9) adds each match's columns; the ERA column is innings x runs x 100 / IP.
      GameHarness.set("inningsPerGame", new Integer(3));
      // The test reads only batter columns 18-28 and pitcher columns 20-21 of these arrays.
      short[][] batters = new short[40][29];
      short[][] pitchers = new short[18][27];
      GameHarness.set("batterStats", batters);
      GameHarness.set("pitcherStats", pitchers);
      // Columns 18-28 of batter row 0 get 1 to 11, so after two patchCells calls record column c
      // must hold 2(c + 1).
      for (int c = 18; c < 29; c++) batters[0][c] = (short) (c - 17);
      pitchers[0][20] = 4;                              // innings pitched
      pitchers[0][21] = 2;                              // runs
      byte[] r = new byte[620];
      call("patchCells", 0, 0, 0, r);
      call("patchCells", 0, 0, 0, r);
      for (int c = 0; c < 11; c++) {
         // Each record column is a little-endian 16-bit value.
         assertEquals("batting column " + c + " twice", 2 * (c + 1), (r[2 * c] & 255) + ((r[2 * c + 1] & 255) << 8));
      }
      // Offsets count 22 bytes per row; pitching columns start after row 11's 22 batting bytes,
      // two bytes each, with ERA at column 2, IP at 3 and runs at 4.
      int pitcher = 11 * 22;                            // row 11: batting columns, then pitching
      assertEquals("IP", 8, r[pitcher + 22 + 2 * 3]);
      assertEquals("runs", 4, r[pitcher + 22 + 2 * 4]);
      // 3 x 4 x 100 / 8 = 150, above 127, so only the low byte is compared, unsigned.
      assertEquals("ERA over 3 innings", 3 * 4 * 100 / 8, r[pitcher + 22 + 2 * 2] & 255);

      // Leaders: keys from a column, sorted high to low with the rows (ERA low to high).
      short[][] table = new short[5][11];
      // fillBatterKeys with -1 takes these averages from menuIds as keys, instead of a table
      // column.
      short[] average = {300, 1000, 45, 5, 333};
      int[] homeRuns = {2, 7, 7, 0, 3};
      for (int i = 0; i < 5; i++) table[i][6] = (short) homeRuns[i];
      GameHarness.set("seasonBatterStats", table);
      GameHarness.set("menuIds", average);
      GameHarness.set("sortOrder", call("identityOrder", 5));
      call("fillBatterKeys", 18 + 6, 5, false);
      call("sortShortsByKey", GameHarness.get("sortKeys"));
      // Home runs 7, 7, 3, 2, 0: rows 1 and 2 tie and stay in row order.
      assertArrayEquals("by HR, ties in row order", new short[] {1, 2, 4, 0, 3}, order());
      call("fillBatterKeys", -1, 5, true);
      call("sortShortsByKey", GameHarness.get("sortKeys"));
      // Averages 1000, 333, 300, 45, 5 give rows 1, 4, 0, 2, 3.
      assertArrayEquals("by average", new short[] {1, 4, 0, 2, 3}, order());
      // The ascending sort keeps tied row 1 before row 3, and the flag is cleared again so later
      // sorts run high to low.
      GameHarness.set("sortAscending", Boolean.TRUE);
      short[] era = {450, 125, 900, 125};
      GameHarness.set("sortOrder", call("identityOrder", 4));
      call("sortShortsByKey", era);
      GameHarness.set("sortAscending", Boolean.FALSE);
      assertArrayEquals("ERA low to high", new short[] {1, 3, 0, 2}, order());

      // formatAverage takes a row of menuIds: 1000 gives 1.00 and 45 gives .045.
      assertEquals("1.00", call("formatAverage", 1));
      assertEquals(".045", call("formatAverage", 2));
      assertEquals(".005", call("formatAverage", 3));
      assertEquals(".333", call("formatAverage", 4));
      // With true the value is hundredths (905 gives 9.05); with false it is tenths shown to two
      // places (57 gives 5.70).
      assertEquals("9.05", call("formatDecimal", 905, true));
      assertEquals("5.70", call("formatDecimal", 57, false));
      assertEquals("12.34 outside the leaders", "12.34", call("formatDecimal", 1234, true));
   }

   @Test
   public void bracketTakesDivisionWinnersAndAWildCardAndAdvancesTheWinners() throws Exception {
      GameHarness.set("gameMode", new Integer(2));
      int[] w = new int[30], l = new int[30];
      for (int t = 0; t < 30; t++) {
         // Since 7 and 30 share no factor, w covers 0-29 once each, giving every team a distinct
         // 29-game record.
         w[t] = (t * 7) % 30;                           // all shares differ
         l[t] = 29 - w[t];
      }
      writeStandings(w, l);
      GameHarness.set("userTeam", new Integer(0));
      call("setupBoard");
      call("loadPlayoffSeries");
      byte[][][][] rounds = (byte[][][][]) GameHarness.get("playoffSeries");
      // Expected: per league (divisions 0-2 and 3-5) the three division leaders by rank, then the
      // best other team; series 2k: first vs fourth, 2k+1: second vs third.
      for (int league = 0; league < 2; league++) {
         int[] seeds = new int[4];
         boolean[] led = new boolean[6];
         int n = 0, wild = -1;
         // Walking shares from high to low, the first team of each division is its leader, so
         // leaders enter in rank order; the first non-leader becomes the wild card.
         for (int share = 29; share >= 0; share--) {
            for (int t = 0; t < 30; t++) {
               if (w[t] != share || DIVISION[t] / 3 != league) continue;
               if (!led[DIVISION[t]]) {
                  led[DIVISION[t]] = true;
                  seeds[n++] = t;
               } else if (wild < 0) {
                  wild = t;
               }
            }
         }
         seeds[3] = wild;
         for (int k = 0; k < 2; k++) {
            byte[][] series = rounds[0][2 * league + k];
            // Series k pairs seed k with seed 3 - k: first against fourth and second against
            // third.
            int a = seeds[k], b = seeds[3 - k];
            for (int g = 0; g < 5; g++) {
               // Side a is listed first in games 2 and 3; side b is first in games 0, 1 and 4.
               boolean firstAtHome = g >= 2 && g != 4;
               assertEquals("league " + league + " series " + k + " game " + g, firstAtHome ? a : b, series[g][0]);
               assertEquals(firstAtHome ? b : a, series[g][1]);
            }
         }
      }
      // Taking a team from the built bracket guarantees that ours is in it before the advance is
      // tested.
      int team = rounds[0][1][0][0];
      GameHarness.set("userTeam", new Integer(team));
      call("setupBoard");
      assertEquals("our team is in", 1, GameHarness.getInt("teamInPlayoffs"));
      call("loadPlayoffSeries");
      rounds = (byte[][][][]) GameHarness.get("playoffSeries");

      // Round 1: series s is won by its side s % 2, 3-1 in four days; the fifth game is not needed.
      GameHarness.set("playoffRound", new Integer(0));
      for (int day = 0; day < 4; day++) {
         GameHarness.set("playoffDay", new Integer(day));
         for (int s = 0; s < 4; s++) {
            byte[] game = rounds[0][s][day];
            // Side s % 2 of game 0 wins every day but day 1, so each series stands 3-1 after day
            // 3.
            boolean winnerFirst = game[0] == rounds[0][s][0][s % 2];
            boolean winnerWins = day != 1;
            // The 4-1 score goes to whichever listed side should win that game.
            game[3] = (byte) (winnerFirst == winnerWins ? 4 : 1);
            game[4] = (byte) (winnerFirst == winnerWins ? 1 : 4);
            game[2] = 1;
         }
         // advanceWorld returns true once every game of the day is played, then moves the day or
         // the round.
         assertEquals("the day is over", Boolean.TRUE, call("advanceWorld"));
         if (day < 3) {
            assertEquals("same round", 0, GameHarness.getInt("playoffRound"));
            assertEquals("next day", day + 1, GameHarness.getInt("playoffDay"));
         }
      }
      assertEquals("the next round", 1, GameHarness.getInt("playoffRound"));
      assertEquals("from its first day", 0, GameHarness.getInt("playoffDay"));
      for (int s = 0; s < 2; s++) {
         // The winners are side 0 of series 2s and side 1 of series 2s + 1, and they meet in round
         // 2 with the listed order swapped in games 2 to 4.
         byte first = rounds[0][2 * s][0][0], second = rounds[0][2 * s + 1][0][1];
         assertEquals("series winner 3-1", 3, callInt("countPlayerWins", rounds[0][2 * s], 0));
         for (int g = 0; g < 7; g++) {
            boolean swapped = g >= 2 && g <= 4;
            assertEquals("round 2 series " + s + " game " + g, swapped ? second : first, rounds[1][s][g][0]);
            assertEquals(swapped ? first : second, rounds[1][s][g][1]);
         }
      }
      // A day with a game still open does not advance.
      GameHarness.set("playoffDay", new Integer(0));
      assertEquals(Boolean.FALSE, call("advanceWorld"));
   }
}
