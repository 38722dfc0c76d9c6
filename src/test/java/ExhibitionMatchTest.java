import static org.junit.Assert.*;

import org.junit.Test;

/**
 * A whole exhibition game of one inning, played with pressed keys from the main menu to the box
 * score: the cheat code typed on the main menu, a run from the pause menu's cheat key, a solo home
 * run and its automatic replay, the user's swings and pitches, the plays Actor runs (outs, the side change), the final score, the box
 * score pages and the way back to the main menu.
 */
public class ExhibitionMatchTest {
   static int actorInt(String field) throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField(field);
      f.setAccessible(true);
      return f.getInt(null);
   }

   static int playState() throws Exception {
      return GameHarness.getInt("pathCount");
   }

   static boolean userBats() throws Exception {
      return ((Boolean) GameHarness.get("vibrationEnabled")).booleanValue();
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
         if (actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 2) {
            GameHarness.press(GameHarness.FIRE);
            GameHarness.frames(20);
         } else {
            GameHarness.frames(1);
         }
      } else if (state == 18) {
         GameHarness.press(GameHarness.UP);
      } else if (state == 21) {
         int dx = GameHarness.getInt("ballDirX") - 8192;
         int dy = GameHarness.getInt("ballDirY") - 10240;
         if (dx < -640 || dx > 640) {
            GameHarness.press(dx < 0 ? GameHarness.RIGHT : GameHarness.LEFT);
         } else if (dy < -640 || dy > 640) {
            GameHarness.press(dy < 0 ? GameHarness.DOWN : GameHarness.UP);
         } else {
            GameHarness.press(GameHarness.FIRE);
         }
      } else if (state == 48) {
         GameHarness.press('5');
         GameHarness.frames(3);
         GameHarness.press('5');
      } else {
         GameHarness.frames(1);
      }
   }

   @Test
   public void aWholeGameFromTheMainMenuToTheBoxScore() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      ExhibitionTest.cheatsOn();
      assertTrue("cheats on", ((Boolean) GameHarness.get("keyLocked")).booleanValue());

      // Exhibition of one inning, the default teams and sides, Start.
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("setup", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      ExhibitionTest.key(GameHarness.DOWN, 2);
      for (int i = 0; i < 4 && ((byte[]) GameHarness.get("saveData"))[2] != 1; i++) {
         ExhibitionTest.key(GameHarness.LEFT);
      }
      MatchPauseTest.setupToMatch();
      for (int i = 0; i < 2000 && !(userBats() && playState() == 7); i++) {
         playOneStep();
      }
      assertTrue("the user bats first", userBats() && playState() == 7);

      // The pause menu's cheat key * gives the batting side a run.
      ExhibitionTest.key(GameHarness.RIGHT_SOFT);
      assertEquals("pause menu", 26, playState());
      GameHarness.screenshot("match-pause");
      ExhibitionTest.key('*');
      short[] runs = (short[]) GameHarness.get("fontOffsets");
      assertEquals("a run for the side at bat", 1, runs[0] + runs[1]);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);

      // A solo home run (the bat's roll set to a long fly, as in HomeRunContestTest): one run and
      // no out in the play earn the automatic replay.
      for (int i = 0; i < 10 && !HomeRunContestTest.hit(3, 600); i++) {
         for (int j = 0; j < 600 && playState() != 7; j++) {
            playOneStep();
         }
      }
      for (int i = 0; i < 600 && playState() != 50; i++) {
         GameHarness.frames(1);
      }
      assertEquals("the solo home run's replay", 50, playState());

      // The top half: the user's swings until three outs change the sides. A throw that decides
      // a base brings the umpire's call there (GameCanvas.openDialog: 1 out, 2 safe).
      int maxOuts = 0;
      int call = 0;
      for (int i = 0; i < 6000 && GameHarness.getInt("dragStartX") == 1; i++) {
         playOneStep();
         maxOuts = Math.max(maxOuts, GameHarness.getInt("dragY"));
         if (call == 0 && (call = GameHarness.getInt("introStep")) != 0) {
            GameHarness.frames(2);
            GameHarness.screenshot("match-umpire-call");
         }
      }
      assertEquals("second half", 2, GameHarness.getInt("dragStartX"));
      assertEquals("three outs ended the half", 3, maxOuts);
      // The screen between the halves draws its line score once (drawInningBanner sets gameOver).
      GameHarness.frames(2);
      assertEquals("half-inning screen", 8, playState());
      assertTrue("line score drawn", ((Boolean) GameHarness.get("gameOver")).booleanValue());
      GameHarness.screenshot("match-half-inning");
      for (int i = 0; i < 1000 && userBats(); i++) {
         playOneStep();
      }
      assertFalse("the user fields in the bottom half", userBats());
      GameHarness.screenshot("match-field");

      // The bottom half and any extra innings, until the final score (13 won, 14 lost).
      for (int i = 0; i < 20000 && playState() != 13 && playState() != 14; i++) {
         playOneStep();
         if (call == 0 && (call = GameHarness.getInt("introStep")) != 0) {
            GameHarness.frames(2);
            GameHarness.screenshot("match-umpire-call");
         }
      }
      assertTrue("the umpire's call after a throw to a base", call != 0);
      assertTrue("final score", playState() == 13 || playState() == 14);
      runs = (short[]) GameHarness.get("fontOffsets");
      assertTrue("a winner", runs[0] != runs[1]);
      GameHarness.frames(100);
      GameHarness.screenshot("match-final");

      // The result panel, then the box score pages (5 steps through them) and the main menu.
      for (int i = 0; i < 400 && playState() != 58; i++) {
         GameHarness.frames(1);
      }
      assertEquals("box score", 58, playState());
      GameHarness.frames(5);
      GameHarness.screenshot("match-box-score");
      for (int page = 1; page <= 3; page++) {
         ExhibitionTest.key('5');
         assertEquals("box score page", page, GameHarness.getInt("pathIndex"));
      }
      ExhibitionTest.key('5');
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 300));
   }
}
