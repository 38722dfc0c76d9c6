import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The home-run contest played with keys: the hitter pick, the at-bat, leaving through the pause
 * menu (record 15 saved), Continue from the main menu, Restart round, a round to its results
 * table, and a contest won with hits. One game start; the tests run in name order and go on
 * from each other.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeRunContestTest {
   static short[] entrants;
   static byte[] order;
   static short[] round1;


   /**
    * holds() cannot throw checked exceptions, so reflection failures are wrapped.
    */
   static GameHarness.Condition play(final int playState) {
      return new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("matchState") == playState;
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
      boolean promo = ((Boolean) GameHarness.get("moreGamesAvailable")).booleanValue();
      // When the more-games item is shown it adds a row above the contest item.
      GameHarness.press(GameHarness.DOWN, promo ? 4 : 3);
      GameHarness.press(GameHarness.FIRE);
   }

   /** Waits for the next pitch and swings far too early: a miss, so one out. */
   static void swingAndMiss() throws Exception {
      int outs = GameHarness.getInt("contestOuts");
      for (int i = 0; i < 600; i++) {
         // Swings once the pitch is 8 ticks short of pitchFrames, well before hit()'s one tick, so
         // the bat misses.
         if (actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 8) {
            GameHarness.press('5');
            break;
         }
         // Every 50 frames, if the panel (state 61) is up and waiting, 5 moves past it.
         if (i % 50 == 49 && GameHarness.getInt("matchState") == 61) {
            GameHarness.press('5');
         }
         GameHarness.frames(1);
      }
      // The anonymous Condition can read only final locals, so outs is copied.
      final int before = outs;
      assertTrue("the miss is an out", GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("contestOuts") != before;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 200));
   }

   static void setActor(String name, Object value) throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField(name);
      f.setAccessible(true);
      f.set(null, value);
   }

   /**
    * Swings as the pitch reaches the plate. The bat's roll (kind of hit, length) is random, so
    * once the bat meets the ball the hit is set to the one wanted, straight to centre field:
    * kind 3 longer than the fence is a home run, kind 2 lands in the field. Returns whether the
    * bat met the ball.
    */
   static boolean hit(int kind, int length) throws Exception {
      for (int i = 0; i < 600 && !(actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 1); i++) {
         if (i % 50 == 49 && GameHarness.getInt("matchState") == 61) {
            GameHarness.press('5');
         }
         GameHarness.frames(1);
      }
      DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
      // The key is pressed directly and released only after the hit has been set, so it stays held
      // while hitPending is polled.
      da.keyPressed('5');
      boolean met = false;
      // The game thread runs on its own, so hitPending is polled by wall clock for up to 1.5 s;
      // the roll is overwritten only once the bat has met the ball.
      for (long end = System.currentTimeMillis() + 1500; !met && System.currentTimeMillis() < end; Thread.sleep(1)) {
         java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField("hitPending");
         f.setAccessible(true);
         met = f.getBoolean(null);
      }
      if (met) {
         setActor("battedBallType", new Integer(kind));
         setActor("hitDistance", new Integer(length));
         setActor("hitAngle", new Integer(0));
      }
      GameHarness.frames(2);
      da.keyReleased('5');
      GameHarness.frames(2);
      return met;
   }

   /** Swings until the bat meets the ball (a miss is an out). */
   static void hitOnce(int kind, int length) throws Exception {
      // Every swing that misses costs an out before the next pitch is awaited.
      while (!hit(kind, length)) {
         nextPitch();
      }
   }

   /** The pixels of the status strip at the top of the screen, columns x to x + w - 1. */
   static int[] strip(int x, int w) throws Exception {
      java.lang.reflect.Field f = GameHarness.class.getDeclaredField("screen");
      f.setAccessible(true);
      Object image = ((org.microemu.DisplayComponent) f.get(null)).getDisplayImage();
      // getRGB fills w * 12 values, row by row, from the top 12 pixel rows starting at column x.
      return ((java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) image).getImage()).getRGB(x, 0, w, 12, null, 0, w);
   }

   static short homers(int round, int hitter) throws Exception {
      return ((short[][]) GameHarness.get("roundHomers"))[round][hitter];
   }

   /** Misses to the round's last out; its panel waits for 5, then the round's results table. */
   static void missToRoundEnd() throws Exception {
      while (GameHarness.getInt("contestOuts") < GameHarness.getInt("contestOutLimit")) {
         swingAndMiss();
      }
      assertTrue(GameHarness.waitFor(play(61), 300));
      GameHarness.frames(10);
      GameHarness.press('5');
      assertTrue("results table", GameHarness.waitFor(play(43), 300));
      GameHarness.frames(3);
   }

   /** Waits for the next pitch; the panel before it (play state 61) may wait for 5. */
   static void nextPitch() throws Exception {
      for (int i = 0; i < 300 && GameHarness.getInt("matchState") != 7; i++) {
         if (i % 50 == 49 && GameHarness.getInt("matchState") == 61) {
            GameHarness.press('5');
         }
         GameHarness.frames(1);
      }
      assertEquals("next pitch", 7, GameHarness.getInt("matchState"));
   }

   /** Pause menu (right soft key) while the next pitch is awaited, row n, then Yes. */
   static void pauseMenuConfirm(int row) throws Exception {
      nextPitch();
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("pause menu", GameHarness.waitFor(play(26), 50));
      GameHarness.press(GameHarness.DOWN, row);
      GameHarness.press(GameHarness.FIRE);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-confirm");
      // Yes is the row above the confirm's default, so UP then FIRE confirms.
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
   }

   @Test
   public void a_pickHitterBatAndLeaveSaved() throws Exception {
      // A fresh game start: b_ and c_ go on from the state this test leaves.
      GameHarness.start("");
      assertTrue(GameHarness.waitFor(GameHarness.at(1, 5), 1200));
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      assertTrue(GameHarness.waitFor(GameHarness.at(2, 0), 600));
      GameHarness.frames(20);
      GameHarness.press('5');
      assertTrue(GameHarness.waitFor(GameHarness.at(2, 2), 200));
      chooseContest();
      assertTrue("hitter list", GameHarness.waitFor(GameHarness.at(3, 85), 200));
      assertEquals(30, ((short[]) GameHarness.get("listSizes"))[0]);
      GameHarness.press(GameHarness.DOWN);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-pick");
      GameHarness.press(GameHarness.FIRE);
      // List row 1 is hitter 0 (row 0 shows hitter 18).
      assertEquals(0, GameHarness.getInt("contestHitter"));
      // Cloned so that later changes to the game's array leave the drawn entrants as they were at
      // the pick.
      entrants = (short[]) ((short[]) GameHarness.get("rankedEntrants")).clone();
      assertEquals(6, entrants.length);
      boolean mine = false;
      for (int i = 0; i < 6; i++) {
         mine |= entrants[i] == 0;
         for (int j = 0; j < i; j++) {
            assertTrue("six different entrants", entrants[i] != entrants[j]);
         }
      }
      assertTrue("the user's hitter is drawn", mine);
      // Record 15's flag is set as soon as the hitter is picked.
      assertTrue("contest saved", saved());

      assertTrue("at bat", GameHarness.waitFor(GameHarness.at(3, 81), 300));
      assertTrue("round intro", GameHarness.waitFor(play(45), 100));
      GameHarness.frames(3);
      GameHarness.screenshot("contest-round-intro");
      GameHarness.press(GameHarness.FIRE);
      for (int i = 0; i < 3; i++) {
         swingAndMiss();
      }
      GameHarness.screenshot("contest-at-bat");
      assertEquals(3, GameHarness.getInt("contestOuts"));
      // Pause menu rows: resume, restart round, options, main menu, quit.
      pauseMenuConfirm(3);
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 300));
      assertTrue("contest still saved", saved());
      // Kept so that b_ can check that Continue restores the same entrants and round-1 homers.
      order = (byte[]) ((byte[][]) GameHarness.get("roundEntrants"))[0].clone();
      round1 = (short[]) ((short[][]) GameHarness.get("roundHomers"))[0].clone();
   }

   @Test
   public void b_continueRestartAndFinishARound() throws Exception {
      // With cheats on, the pause menu gains its CHEATS row.
      ExhibitionTest.cheatsOn();
      chooseContest();
      assertTrue("continue / new prompt", GameHarness.waitFor(GameHarness.at(2, 63), 100));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("resumed at bat", GameHarness.waitFor(GameHarness.at(3, 81), 300));
      assertEquals(0, GameHarness.getInt("contestHitter"));
      assertEquals(3, GameHarness.getInt("contestOuts"));
      assertArrayEquals("same entrants", order, ((byte[][]) GameHarness.get("roundEntrants"))[0]);
      assertArrayEquals("same round-1 homers", round1, ((short[][]) GameHarness.get("roundHomers"))[0]);

      GameHarness.press(GameHarness.FIRE);
      // Cheats on: the pause menu's CHEATS opens the contest's cheat menu (the user's home runs
      // of the round), then back to the pause menu and the game.
      nextPitch();
      GameHarness.press(GameHarness.RIGHT_SOFT);
      assertTrue("pause menu", GameHarness.waitFor(play(26), 50));
      // The CHEATS row is found by its label, since its place depends on the rows shown.
      GameHarness.press(GameHarness.DOWN, java.util.Arrays.asList((String[]) GameHarness.get("menuLabels")).indexOf("CHEATS"));
      GameHarness.press(GameHarness.FIRE);
      assertEquals("cheat menu, home runs", "60 0", GameHarness.getInt("matchState") + " " + ((String[][]) GameHarness.get("menuChoices"))[2][0]);
      // The first soft key leaves the cheat menu for the pause menu, and the second resumes the
      // game.
      GameHarness.press(GameHarness.LEFT_SOFT);
      GameHarness.press(GameHarness.LEFT_SOFT);
      // Row 1 is restart round.
      pauseMenuConfirm(1);
      assertTrue("round intro again", GameHarness.waitFor(play(45), 100));
      assertEquals("restart: no outs", 0, GameHarness.getInt("contestOuts"));
      assertEquals(1, GameHarness.getInt("contestRound"));
      // A CPU hitter may have rolled no homer, and a tie at none could let the user through:
      // each CPU hitter gets at least one, so a round without a homer puts the user out.
      short[][] rolled = (short[][]) GameHarness.get("roundHomers");
      for (int i = 0; i < 6; i++) {
         // order[i] != 0 skips hitter 0, the user's, so the user's homers stay at none.
         if (order[i] != 0 && rolled[0][order[i]] == 0) {
            rolled[0][order[i]] = 1;
         }
      }

      GameHarness.press(GameHarness.FIRE);
      // The strip's OUT number (x 61..72) changes with the round's first out.
      nextPitch();
      GameHarness.frames(3);
      int[] noOut = strip(61, 12);
      // Ten misses: the game's own out limit for a round.
      for (int i = 0; i < 10; i++) {
         swingAndMiss();
         if (i == 0) {
            // The strip is drawn anew for the next pitch, once the screen after the pitch is over.
            for (int j = 0; j < 100 && java.util.Arrays.equals(noOut, strip(61, 12)); j++) {
               GameHarness.frames(1);
            }
            assertFalse("the strip counts the out", java.util.Arrays.equals(noOut, strip(61, 12)));
         }
      }
      // The panel after the last out waits for 5, then the round ends.
      assertTrue(GameHarness.waitFor(play(61), 100));
      GameHarness.frames(10);
      GameHarness.press('5');
      boolean table = GameHarness.waitFor(play(43), 300);
      GameHarness.screenshot("contest-results");
      assertTrue("results table, play state " + GameHarness.getInt("matchState") + " outs " + GameHarness.getInt("contestOuts")
            + " limit " + GameHarness.getInt("contestOutLimit") + " round " + GameHarness.getInt("contestRound"), table);
      GameHarness.frames(3);
      GameHarness.screenshot("contest-results");
      // No home run: the user's hitter is out after round 1; the CPU hitters' rounds 2 and 3 are
      // played out and the table is final.
      assertEquals(0, ((short[][]) GameHarness.get("roundHomers"))[0][0]);
      assertTrue(((Boolean) GameHarness.get("contestOver")).booleanValue());
      assertEquals(3, GameHarness.getInt("contestRound"));
      assertFalse("finished contest: save cleared", saved());
   }

   @Test
   public void c_hitsMeasuredAndTheUserWins() throws Exception {
      // Leave the finished contest for the main menu and start a new one with hitter 18.
      for (int i = 0; i < 30 && !GameHarness.at(2, 2).holds(); i++) {
         GameHarness.press(GameHarness.FIRE);
         GameHarness.frames(10);
      }
      assertTrue(GameHarness.at(2, 2).holds());
      chooseContest();
      assertTrue("hitter list", GameHarness.waitFor(GameHarness.at(3, 85), 300));
      GameHarness.press(GameHarness.FIRE);
      int me = GameHarness.getInt("contestHitter");
      assertEquals(18, me);
      // For test time: three outs a round (the game's 10 are played in b_), and the CPU hitters'
      // rolled homers cleared, so the user's homers decide who goes on.
      GameHarness.set("contestOutLimit", new Byte((byte) 3));
      short[][] rolled = (short[][]) GameHarness.get("roundHomers");
      short[] drawn = (short[]) GameHarness.get("rankedEntrants");
      // The CPU hitters' homers are cleared for all three rounds, so no CPU tie or lead can block
      // the user.
      for (int r = 0; r < 3; r++) {
         for (int i = 0; i < 6; i++) {
            if (drawn[i] != me) {
               rolled[r][drawn[i]] = 0;
            }
         }
      }
      // This is the game's own array, not a copy, so best[me] read later sees the distances the
      // game stores.
      short[] best = (short[]) GameHarness.get("bestDistances");
      assertTrue(GameHarness.waitFor(play(45), 300));
      GameHarness.press(GameHarness.FIRE);
      // The strip's round number (right of x 110) as round 1 shows it.
      nextPitch();
      GameHarness.frames(3);
      int[] round1Shown = strip(110, 14);

      // The hitter's power meter: three times the lower of his two contest ratings.
      short[] ratings = ((short[][]) GameHarness.get("batterStats"))[me];
      int meter = GameHarness.getInt("powerMeter");
      assertEquals("meter", 3 * Math.min(ratings[11], ratings[12]), meter);

      // Round 1: a ball landing in the field (an out), its length the set one plus the meter in
      // percent: (300 * (100 + meter) / 100) / 2 pixels, 3/4 of it for kind 2, shown * 2 * 128 / 204.
      int shorter = landedOut();
      // Integer steps run in this order and each one truncates. With a meter of 60: 300 * 160 /
      // 100 = 480, >> 1 = 240, * 3 / 4 = 180, * 2 = 360, * 128 = 46080, / 204 = 225. That gives a
      // tolerance of 225 / 15 = 15.
      int expected = (300 * (100 + meter) / 100 >> 1) * 3 / 4 * 2 * 128 / 204;
      assertTrue("landing distance " + shorter + ", " + expected, Math.abs(shorter - expected) <= expected / 15);

      // A home run (no out), measured where it lands (shown as half pixels * 128 / 204), kept as
      // the best; the meter grows by 5.
      hitOnce(3, 600);
      final int outs = GameHarness.getInt("contestOuts");
      assertTrue("field view", GameHarness.waitFor(play(3), 100));
      GameHarness.frames(25);
      GameHarness.screenshot("contest-homer-flight");
      assertTrue("home run", GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            try {
               return homers(0, 18) == 1;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 200));
      int homerLength = GameHarness.getInt("lastHitDistance");
      // With a meter of 60: 600 * 160 / 100 = 960, * 128 / 204 = 602, and the accepted range is
      // 583 to 638.
      expected = 600 * (100 + meter) / 100 * 128 / 204;
      assertTrue("home run length " + homerLength + ", " + expected, homerLength >= expected * 97 / 100 && homerLength <= expected * 106 / 100);
      assertEquals("the meter grows", meter + 5, GameHarness.getInt("powerMeter"));
      // The home run is the hitter's longest hit so far, so it is stored as his best.
      assertEquals(homerLength, best[me]);
      assertEquals("a home run is no out", outs, GameHarness.getInt("contestOuts"));
      GameHarness.frames(3);
      GameHarness.screenshot("contest-homer");

      // The same hit with the grown meter goes farther.
      int landed = landedOut();
      assertTrue("landing distance " + landed + " beyond " + shorter, landed > shorter);
      assertEquals("the home run stays the best", homerLength, best[me]);
      missToRoundEnd();
      GameHarness.screenshot("contest-round1-won");
      assertEquals(2, GameHarness.getInt("contestRound"));
      // roundEntrants[1] holds the hitters of round 2.
      assertTrue("the user goes on to round 2", holds(((byte[][]) GameHarness.get("roundEntrants"))[1], me));
      assertTrue("contest saved", saved());

      // Round 2: the round-1 homer carries over and leads the top 2; three misses end it.
      GameHarness.press(GameHarness.FIRE);
      assertTrue("round 2 intro", GameHarness.waitFor(play(45), 300));
      GameHarness.press(GameHarness.FIRE);
      nextPitch();
      GameHarness.frames(3);
      assertFalse("the strip shows round 2", java.util.Arrays.equals(round1Shown, strip(110, 14)));
      missToRoundEnd();
      assertEquals(3, GameHarness.getInt("contestRound"));
      assertTrue("the user is in the final", holds(((byte[][]) GameHarness.get("roundEntrants"))[2], me));

      // Final: a home run, then misses; the user wins and the winner screen follows.
      GameHarness.press(GameHarness.FIRE);
      assertTrue("final intro", GameHarness.waitFor(play(45), 300));
      GameHarness.press(GameHarness.FIRE);
      hitOnce(3, 600);
      assertTrue(GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            try {
               return homers(2, 18) == 1;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 300));
      // Two home runs, each adding 5 to the meter.
      assertEquals("the meter grows again", meter + 10, GameHarness.getInt("powerMeter"));
      missToRoundEnd();
      GameHarness.screenshot("contest-final-table");
      assertTrue(((Boolean) GameHarness.get("contestOver")).booleanValue());
      GameHarness.press(GameHarness.FIRE);
      assertTrue("winner screen", GameHarness.waitFor(play(41), 200));
      GameHarness.frames(20);
      GameHarness.screenshot("contest-winner");
      assertFalse("finished contest: save cleared", saved());
   }

   /** A kind 2 hit of length 300 straight to centre: it lands, an out; returns its length shown. */
   static int landedOut() throws Exception {
      hitOnce(2, 300);
      final int before = GameHarness.getInt("contestOuts");
      assertTrue(GameHarness.waitFor(play(3), 100));
      assertTrue("the ball lands: out", GameHarness.waitFor(new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("contestOuts") == before + 1;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      }, 200));
      GameHarness.screenshot("contest-hit-landed");
      return GameHarness.getInt("lastHitDistance");
   }

   static boolean holds(byte[] slots, int hitter) {
      for (int i = 0; i < slots.length; i++) {
         if (slots[i] == hitter) {
            return true;
         }
      }
      return false;
   }
}
