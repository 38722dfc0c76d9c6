/*
 * Tests the count and the save of an unfinished match by calling the game's own methods through
 * reflection, with no key presses. The setup starts an exhibition at its first at-bat and sets the
 * static paused flag, so the game thread stops changing state while the tests write fields. Tests
 * run in name order and share one game. Test a changes the count, score, batting order and a
 * runner, saves record 3, overwrites some fields and checks that the load restores them. Test b
 * feeds balls and strikes to the batter and checks the count, the batting order and two
 * batter-stat columns.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Rules an exhibition game rests on, run on the started game at its first at-bat with the game
 * thread paused: the save and load of the unfinished match (record 3), and the count: four balls
 * walk the batter at the plate to first, three strikes are an out, both credited to him.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchRulesTest {
   static Class game;

   @BeforeClass
   public static void startAnExhibitionAtBat() throws Exception {
      MatchPauseTest.startAnExhibitionAtBat();
      game = GameHarness.gameClass("GameCanvas");
      // With the game thread paused, its frames do not overwrite the fields the tests set; the 300
      // ms sleep gives a frame already under way time to finish first.
      GameHarness.gameClass("GloftBB07").getDeclaredField("paused").setBoolean(null, true);
      Thread.sleep(300);
   }

   static Object call(String name, Object... args) throws Exception {
      return GameRulesTest.call(game, name, args);
   }

   static void set(String field, int value) throws Exception {
      // GameHarness.set takes an Object, so the int is boxed.
      GameHarness.set(field, new Integer(value));
   }

   static Object batter() throws Exception {
      return GameHarness.get("batterActor");
   }

   @Test
   public void a_recordThreeKeepsTheCountScoreOrderAndRunners() throws Exception {
      call("spawnActor", 2);                           // a runner on second, player 2
      set("ballCount", 2);
      set("strikeCount", 1);
      set("outCount", 1);
      // These are the game's own arrays, so writing their elements changes game state directly
      // without a setter.
      short[] runs = (short[]) GameHarness.get("teamRuns");
      runs[0] = 4;
      runs[1] = 3;
      byte[] order = (byte[]) GameHarness.get("fixtures");
      order[0] = 5;
      // The save holds count 2-1-1, score 4 and order slot 5; these fields are then zeroed so that
      // only the load can bring them back.
      call("saveGame");
      set("ballCount", 0);
      set("strikeCount", 0);
      set("outCount", 0);
      runs[0] = 0;
      order[0] = 0;
      call("loadGame", true);
      assertEquals("balls", 2, GameHarness.getInt("ballCount"));
      assertEquals("strikes", 1, GameHarness.getInt("strikeCount"));
      assertEquals("outs", 1, GameHarness.getInt("outCount"));
      assertEquals("score", 4, ((short[]) GameHarness.get("teamRuns"))[0]);
      assertEquals("batting order", 5, ((byte[]) GameHarness.get("fixtures"))[0]);
      byte[] bases = (byte[]) GameHarness.get("baseRunners");
      // Index 1 is second base, which holds player 2; -1 marks the empty first and third bases.
      assertArrayEquals("the runner on second kept as his player", new byte[] {-1, 2, -1}, bases);
   }

   @Test
   public void b_fourBallsWalkTheBatterAndThreeStrikesPutHimOut() throws Exception {
      int side = GameHarness.getInt("battingSide");
      byte[] order = (byte[]) GameHarness.get("fixtures");
      // Slot 3 makes the fourth batter in the lineup the one up for the batting side.
      order[side] = 3;
      set("ballCount", 0);
      set("strikeCount", 0);
      set("outCount", 0);
      // standIdle makes the batter actor take up the player in the current order slot, which the
      // next lines check.
      batter().getClass().getMethod("standIdle").invoke(batter());
      // The player index is side * 20 plus the lineup entry, so side 1 with entry 7 gives row 27
      // of batterStats.
      int player = side * 20 + ((byte[][]) GameHarness.get("lineups"))[side][3];
      assertEquals("the fourth batter is up", player, MatchPauseTest.field(batter(), "playerId"));
      short[][] stats = (short[][]) GameHarness.get("batterStats");
      int walks = stats[player][26];
      for (int ball = 1; ball <= 3; ball++) {
         // The cast makes varargs pass one null argument instead of a null array.
         call("registerBall", (Object) null);
         assertEquals("ball " + ball, ball, GameHarness.getInt("ballCount"));
      }
      assertEquals("no walk yet", walks, stats[player][26]);
      call("registerBall", (Object) null);
      assertEquals("a walk for him", walks + 1, stats[player][26]);
      java.lang.reflect.Field batterRunner = GameHarness.gameClass("Actor").getDeclaredField("batterRunner");
      batterRunner.setAccessible(true);
      Object runner = batterRunner.get(null);
      assertEquals("he runs to first", player, MatchPauseTest.field(runner, "playerId"));
      assertEquals("from his slot", 3, MatchPauseTest.field(runner, "lineupSlot"));
      // The walk moves the order from slot 3 to 4 and clears the ball count.
      assertEquals("the next batter", 4, order[side]);
      assertEquals("a new count", 0, GameHarness.getInt("ballCount"));

      // The order has moved, so the batter actor must take up the new player before his strikeouts
      // are read.
      batter().getClass().getMethod("standIdle").invoke(batter());
      player = MatchPauseTest.field(batter(), "playerId");
      int strikeouts = stats[player][19];
      call("registerStrike");
      call("registerStrike");
      assertEquals("two strikes", 2, GameHarness.getInt("strikeCount"));
      assertEquals("no out yet", 0, GameHarness.getInt("outCount"));
      // The third strike raises outs from 0 to 1 and clears the strike count.
      call("registerStrike");
      assertEquals("out", 1, GameHarness.getInt("outCount"));
      assertEquals("a new count", 0, GameHarness.getInt("strikeCount"));
      assertEquals("a strikeout for him", strikeouts + 1, stats[player][19]);
   }
}
