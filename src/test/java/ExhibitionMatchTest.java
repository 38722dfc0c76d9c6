import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A whole exhibition game of one inning, played with pressed keys from the main menu to the box
 * score: the cheat code typed on the main menu, a run from the pause menu's cheat key, a solo home
 * run and its automatic replay, the user's swings and pitches, the plays Actor runs (outs, the side change), the final score, the box
 * score pages (each batter's at-bats and hits as the game showed them) and the way back to the
 * main menu; the pause menu and the last dialog leave nothing behind on the screens after them.
 */
public class ExhibitionMatchTest {
   /**
    * Reads a static int field of Actor, which get and set do not reach because they only look in
    * GameCanvas.
    */
   static int actorInt(String field) throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField(field);
      f.setAccessible(true);
      return f.getInt(null);
   }

   static int playState() throws Exception {
      return GameHarness.getInt("matchState");
   }

   static boolean userBats() throws Exception {
      return ((Boolean) GameHarness.get("userBatting")).booleanValue();
   }

   /**
    * One frame of a player's reaction: a tip is closed; batting, the swing comes as the pitch
    * reaches the plate; fielding, a pitch is picked, the pointer moved into the zone with the
    * direction keys, and the meter stopped twice.
    */
   static void playOneStep() throws Exception {
      int state = playState();
      if (state == 12) {
         GameHarness.press('5');
      } else if (userBats()) {
         // FIRE goes two frames early because press holds the key for two frames before its
         // release. The 20 frames after let the swing play out.
         if (actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 2) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(20);
         } else {
            GameHarness.frames(1);
         }
      } else if (state == 18) {
         GameHarness.press(GameHarness.UP);
      } else if (state == 21) {
         // Steers the pointer into a window of ±640 around (8192, 10240), one axis at a time. FIRE
         // is pressed only once both offsets are inside the window.
         int dx = GameHarness.getInt("pitchAimX") - 8192;
         int dy = GameHarness.getInt("pitchAimY") - 10240;
         if (dx < -640 || dx > 640) {
            GameHarness.press(dx < 0 ? GameHarness.RIGHT : GameHarness.LEFT);
         } else if (dy < -640 || dy > 640) {
            GameHarness.press(dy < 0 ? GameHarness.DOWN : GameHarness.UP);
         } else {
            GameHarness.press(GameHarness.FIRE);
         }
      } else if (state == 48) {
         // Two presses three frames apart stop the meter twice.
         GameHarness.press('5');
         GameHarness.frames(3);
         GameHarness.press('5');
      } else {
         GameHarness.frames(1);
      }
   }

   // What the game shows of each at-bat, by player row (side * 20 + roster id): the turns at bat
   // that ended (the side's batting order moved on), the walks among them, and the balls put in
   // play after which the batter stood on a base. A turn that ends with the half over is unseen:
   // the bases are cleared before the test looks.
   static int[] turns = new int[40], walks = new int[40], onBase = new int[40];
   /**
    * unseen counts the turns whose result the test could not check because the half ended with
    * them. half and order are the state seen at the end of the previous step.
    */
   static int unseen, half;
   static byte[] order;

   /** A step of play, and a look at the turn at bat that it ended, if any. */
   static void step() throws Exception {
      playOneStep();
      byte[] fixtures = (byte[]) GameHarness.get("fixtures");
      byte[][] lineups = (byte[][]) GameHarness.get("lineups");
      short[][] stats = (short[][]) GameHarness.get("batterStats");
      // On the first step the batting positions are copied. Without the clone, order would alias
      // the game's array and never differ from it.
      if (order == null) {
         order = fixtures.clone();
         half = GameHarness.getInt("halfInning");
      }
      for (int side = 0; side < 2; side++) {
         if (fixtures[side] != order[side]) {
            // Each step must be short enough that at most one batter per side finishes, or this
            // check fails.
            assertEquals("the next batter in the order", (order[side] + 1) % 9, fixtures[side]);
            int row = side * 20 + lineups[side][order[side]];
            turns[row]++;
            // A rise in the walk column since the last look means this turn was a walk.
            if (stats[row][26] > walks[row]) {
               walks[row] = stats[row][26];
            } else if (half != GameHarness.getInt("halfInning")) {
               unseen++;
            } else {
               for (int base = 1; base <= 3; base++) {
                  Object runner = MatchPauseTest.runnerOn(base);
                  // playerId is compared in row numbering (side * 20 + roster id).
                  onBase[row] += runner != null && MatchPauseTest.field(runner, "playerId") == row ? 1 : 0;
               }
            }
            order[side] = fixtures[side];
         }
      }
      half = GameHarness.getInt("halfInning");
   }

   // Whether the pixels of the screen at these (x, y) points are all of one colour.
   static boolean plain(String name, int[] points) throws Exception {
      java.awt.image.BufferedImage screen = ExhibitionTest.screen(name);
      // points holds x, y pairs. The first pair is the reference colour, and every other pair must
      // match it.
      for (int i = 2; i < points.length; i += 2) {
         if (screen.getRGB(points[i], points[i + 1]) != screen.getRGB(points[0], points[1])) {
            return false;
         }
      }
      return true;
   }

   @Test
   public void aWholeGameFromTheMainMenuToTheBoxScore() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      ExhibitionTest.cheatsOn();
      assertTrue("cheats on", ((Boolean) GameHarness.get("cheatsEnabled")).booleanValue());

      // Exhibition of one inning, the default teams and sides, Start.
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("setup", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      ExhibitionTest.key(GameHarness.DOWN, 2);
      // At most four LEFT presses, since the row has four values; this stops at the one-inning
      // value.
      for (int i = 0; i < 4 && ((byte[]) GameHarness.get("menuValues"))[2] != 1; i++) {
         ExhibitionTest.key(GameHarness.LEFT);
      }
      MatchPauseTest.setupToMatch();
      for (int i = 0; i < 2000 && !(userBats() && playState() == 7); i++) {
         step();
      }
      assertTrue("the user bats first", userBats() && playState() == 7);

      // The pause menu's cheat key * gives the batting side a run.
      ExhibitionTest.key(GameHarness.RIGHT_SOFT);
      assertEquals("pause menu", 26, playState());
      GameHarness.screenshot("match-pause");
      ExhibitionTest.key('*');
      short[] runs = (short[]) GameHarness.get("teamRuns");
      assertEquals("a run for the side at bat", 1, runs[0] + runs[1]);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      // The menu's panel is gone from the batter's view: below the horizon, left of the zone and
      // under the key legend, the field is plain.
      for (int i = 0; i < 100 && playState() != 7; i++) {
         playOneStep();
      }
      assertTrue("the view below the horizon after the pause menu", plain("match-after-pause", new int[] {20, 66, 30, 110, 110, 108}));

      // A solo home run (the bat's roll set to a long fly, as in HomeRunContestTest): one run and
      // no out in the play earn the automatic replay.
      for (int i = 0; i < 10 && !HomeRunContestTest.hit(3, 600); i++) {
         for (int j = 0; j < 600 && playState() != 7; j++) {
            step();
         }
      }
      for (int i = 0; i < 600 && playState() != 50; i++) {
         GameHarness.frames(1);
      }
      assertEquals("the solo home run's replay", 50, playState());

      // After the replay, a fourth ball (three on the count, one more called with the game thread
      // held) walks the batter, and the next one comes to the plate.
      for (int i = 0; i < 2000 && playState() != 7; i++) {
         step();
      }
      // While paused is set, no frame runs between the change of ballCount and registerBall. The
      // sleep gives a frame already in progress time to end.
      java.lang.reflect.Field paused = GameHarness.gameClass("GloftBB07").getDeclaredField("paused");
      paused.setBoolean(null, true);
      Thread.sleep(300);
      // With three balls set, registerBall adds the fourth.
      GameHarness.set("ballCount", new Integer(3));
      GameRulesTest.call(GameHarness.gameClass("GameCanvas"), "registerBall", (Object) null);
      paused.setBoolean(null, false);
      for (int i = 0; i < 1000 && playState() != 7; i++) {
         step();
      }
      assertEquals("the next batter at the plate after a walk", 7, playState());

      // The top half: the user's swings until three outs change the sides. A throw that decides
      // a base brings the umpire's call there (GameCanvas.showUmpireCall: 1 out, 2 safe).
      int maxOuts = 0;
      int call = 0;
      for (int i = 0; i < 6000 && GameHarness.getInt("halfInning") == 1; i++) {
         step();
         maxOuts = Math.max(maxOuts, GameHarness.getInt("outCount"));
         // Once call is nonzero, the assignment is never evaluated again, so only the first
         // umpire's call is kept and photographed.
         if (call == 0 && (call = GameHarness.getInt("umpireCall")) != 0) {
            GameHarness.frames(2);
            GameHarness.screenshot("match-umpire-call");
         }
      }
      assertEquals("second half", 2, GameHarness.getInt("halfInning"));
      assertEquals("three outs ended the half", 3, maxOuts);
      // The screen between the halves draws its line score once (drawInningBanner sets screenDrawn).
      GameHarness.frames(2);
      assertEquals("half-inning screen", 8, playState());
      assertTrue("line score drawn", ((Boolean) GameHarness.get("screenDrawn")).booleanValue());
      GameHarness.screenshot("match-half-inning");
      for (int i = 0; i < 1000 && userBats(); i++) {
         step();
      }
      assertFalse("the user fields in the bottom half", userBats());
      GameHarness.screenshot("match-field");

      // The bottom half and any extra innings, until the final score (13 won, 14 lost).
      for (int i = 0; i < 20000 && playState() != 13 && playState() != 14; i++) {
         step();
         if (call == 0 && (call = GameHarness.getInt("umpireCall")) != 0) {
            GameHarness.frames(2);
            GameHarness.screenshot("match-umpire-call");
         }
      }
      assertTrue("the umpire's call after a throw to a base", call != 0);
      assertTrue("final score: state " + playState() + ", half " + GameHarness.getInt("halfInning") + ", outs " + GameHarness.getInt("outCount")
            + ", runs " + java.util.Arrays.toString((short[]) GameHarness.get("teamRuns")), playState() == 13 || playState() == 14);
      runs = (short[]) GameHarness.get("teamRuns");
      assertTrue("a winner", runs[0] != runs[1]);
      // The box score's columns: AB counts the turns at bat that did not end in a walk (a foul
      // takes back the at-bat of its contact), H (1B + 2B + 3B + HR) is at most AB, and the
      // singles, doubles and triples are the balls in play after which the batter stood on base.
      short[][] stats = (short[][]) GameHarness.get("batterStats");
      byte[][] lineups = (byte[][]) GameHarness.get("lineups");
      int hits = 0;
      int seen = 0;
      for (int side = 0; side < 2; side++) {
         for (int slot = 0; slot < 9; slot++) {
            int row = side * 20 + lineups[side][slot];
            short[] s = stats[row];
            // Column 26 is walks and column 19 is at-bats. For example, five turns with one walk
            // give 4 at-bats.
            assertEquals("at-bats of player " + row, turns[row] - s[26], s[19]);
            assertTrue("hits of player " + row + " within his at-bats", s[21] + s[22] + s[23] + s[24] <= s[19]);
            // Home runs (column 24) are left out because the batter is not on a base after one.
            hits += s[21] + s[22] + s[23];
            seen += onBase[row];
         }
      }
      // Every on-base result the test saw is a hit, and any other hit can only be among the unseen
      // turns.
      assertTrue("hits " + hits + ": " + seen + " seen, " + unseen + " unseen", seen <= hits && hits <= seen + unseen);
      GameHarness.frames(100);
      GameHarness.screenshot("match-final");

      // The result panel, then the box score pages (5 steps through them) and the main menu.
      for (int i = 0; i < 400 && playState() != 58; i++) {
         GameHarness.frames(1);
      }
      assertEquals("box score", 58, playState());
      GameHarness.frames(5);
      GameHarness.screenshot("match-box-score");
      // Each 5 advances stateTick to the page number, 1 to 3; the press after the last page leaves
      // the box score.
      for (int page = 1; page <= 3; page++) {
         ExhibitionTest.key('5');
         assertEquals("box score page", page, GameHarness.getInt("stateTick"));
         GameHarness.screenshot("match-box-score-" + page);
      }
      ExhibitionTest.key('5');
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 300));
      GameHarness.frames(10);
      // Pairs of x, y points on the menu's background that must share one colour.
      assertTrue("the menu's background, no old dialog", plain("match-main-menu", new int[] {2, 2, 4, 40, 124, 40}));
   }
}
