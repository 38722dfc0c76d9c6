/*
 * Drives an exhibition game through the pause menu and cheat keys with simulated key presses,
 * reading and sometimes writing the game's static fields through GameHarness to check each effect.
 * Class setup reaches the main menu, turns cheats on, passes the setup screens and plays until the
 * user is at bat in play state 7. All tests share one running match and run in name order, each
 * starting where the one before left the game, so renaming or inserting a test changes the state
 * the later ones begin in. Helpers open the pause menu at a labelled row, carry out substitutions
 * and find runners by base among actor slots 10 to 13.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu of an exhibition game with cheats on, as a player uses it: opened by hiding the
 * canvas, the CPU's relief of a tired pitcher, pinch hitter, the cheat menu, pinch runner, the cheat
 * key 9, pitching change, the stamina a pitch costs and the pick-off throw with #, the replay of the
 * last play, the cheat key 7 and the cheat key 3 that loses the game. One game start; the tests run
 * in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchPauseTest {
   @BeforeClass
   public static void startAnExhibitionAtBat() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      ExhibitionTest.cheatsOn();
      // FIRE on the row the main menu opens at leads to the exhibition setup, screen (3, 9).
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("setup", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      setupToMatch();
      // Up to 2000 steps to reach play state 7, the next pitch awaited with the user batting.
      playUntil(7, 2000);
      assertTrue("the user bats", ExhibitionMatchTest.userBats());
   }

   /** From the exhibition setup with its rows as they are: the default teams and kits, Start. */
   static void setupToMatch() throws Exception {
      // Three FIREs accept the setup rows as they stand; the kit picker (3, 76), the pre-game menu
      // (3, 73) and the match (3, 17) then each take one more.
      ExhibitionTest.key(GameHarness.FIRE);
      ExhibitionTest.key(GameHarness.FIRE);
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("kit picker", GameHarness.waitFor(GameHarness.at(3, 76), 100));
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("pre-game menu", GameHarness.waitFor(GameHarness.at(3, 73), 100));
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("match", GameHarness.waitFor(GameHarness.at(3, 17), 200));
   }

   static void playUntil(int state, int frames) throws Exception {
      // Stops as soon as the state matches; if the step budget runs out, the assert reports the
      // state actually reached.
      for (int i = 0; i < frames && ExhibitionMatchTest.playState() != state; i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertEquals("play state", state, ExhibitionMatchTest.playState());
   }

   static int field(Object actor, String name) throws Exception {
      // Uses getField, so the actor's field must be public; getInt also widens byte, short and
      // char fields.
      return actor.getClass().getField(name).getInt(actor);
   }

   /** The runner standing on second, or null. */
   static Object runnerOnSecond() throws Exception {
      return runnerOn(2);
   }

   /** The runner on that base, not out, or null. */
   static Object runnerOn(int base) throws Exception {
      Object[] slots = (Object[]) GameHarness.get("actorSlots");
      // Slots 10 to 13 of actorSlots hold the runners; a set 0x2000 bit in stateFlags marks one
      // already out, who is skipped, and the first match in slot order is returned.
      for (int i = 10; i < 14; i++) {
         if (slots[i] != null && field(slots[i], "currentBase") == base && (field(slots[i], "stateFlags") & 0x2000) == 0) {
            return slots[i];
         }
      }
      return null;
   }

   /** Opens the pause menu and moves to the row of that text. */
   static void pauseAt(String row) throws Exception {
      // Up to five tries: each waits up to 3000 steps for state 7 or 18 and then presses the right
      // soft key, which opens the pause menu (26) from those states; a press that reaches another
      // screen is retried.
      for (int i = 0; i < 5 && ExhibitionMatchTest.playState() != 26; i++) {
         for (int j = 0; j < 3000 && ExhibitionMatchTest.playState() != 7 && ExhibitionMatchTest.playState() != 18; j++) {
            ExhibitionMatchTest.playOneStep();
         }
         ExhibitionTest.key(GameHarness.RIGHT_SOFT);
      }
      assertEquals("pause menu", 26, ExhibitionMatchTest.playState());
      String[] rows = (String[]) GameHarness.get("menuLabels");
      // The cursor moves DOWN by the label's index, which needs the menu to open on row 0.
      int index = java.util.Arrays.asList(rows).indexOf(row);
      assertTrue(row + " in " + java.util.Arrays.toString(rows), index >= 0);
      ExhibitionTest.key(GameHarness.DOWN, index);
   }

   /** On a substitution screen: the player to replace (that row), the first reserve, YES. */
   static void substitute(int screen, int row) throws Exception {
      // FIRE on the menu row must open the substitution screen given; DOWN row and FIRE pick the
      // player to replace, the next FIRE takes the first reserve, and DOWN then 5 answer YES.
      ExhibitionTest.key(GameHarness.FIRE);
      assertEquals("substitution screen", screen, ExhibitionMatchTest.playState());
      ExhibitionTest.key(GameHarness.DOWN, row);
      ExhibitionTest.key(GameHarness.FIRE);
      ExhibitionTest.key(GameHarness.FIRE);
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key('5');
   }

   static byte[] lineup() throws Exception {
      // Returns copies of row 0, so a later change in the game does not alter a value already
      // read.
      return ((byte[][]) GameHarness.get("lineups"))[0].clone();
   }

   static byte[] reserves(String field) throws Exception {
      return ((byte[][]) GameHarness.get(field))[0].clone();
   }

   @Test
   public void a0_hidingTheCanvasOpensThePauseMenu() throws Exception {
      // Making another Displayable current hides the game canvas, and the game then sets the
      // MIDlet's paused flag.
      org.microemu.DisplayAccess da = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
      da.setCurrent(new javax.microedition.lcdui.Form("call"));
      assertTrue("paused", MenuJobsTest.waitUntil(new GameHarness.Condition() {
         public boolean holds() {
            return MenuJobsTest.flag("GloftBB07", "paused");
         }
      }));
      // A pause and restart of the MIDlet must come back on the pause menu (26), which the left
      // soft key then leaves.
      org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
      org.microemu.MIDletBridge.getMIDletAccess().startApp();
      GameHarness.frames(10);
      assertEquals("pause menu", 26, ExhibitionMatchTest.playState());
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
   }

   @Test
   public void a1_theCpuRelievesATiredPitcher() throws Exception {
      // pitcherSlots[1] is the pitcher whose card is pitcherStats[9 + slot], e.g. slot 2 uses card
      // 11; entry 25 of a card is the stamina gauge.
      byte[] bullpen = (byte[]) GameHarness.get("pitcherSlots");
      int pitcher = bullpen[1];
      short[] card = ((short[][]) GameHarness.get("pitcherStats"))[9 + pitcher];
      // Rounds 190 * card[6] / 128 up: with card[6] at 64 it is (12160 + 127) / 128 = 95.
      card[25] = (short) ((38 * card[6] * 5 + 127) / 128);   // the last point before tired
      for (int i = 0; i < 8000 && bullpen[1] == pitcher; i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertTrue("a reliever", bullpen[1] != pitcher);
   }

   @Test
   public void a_pinchHitterBatsInTheBattersPlace() throws Exception {
      // The pitch that brought in the reliever may have ended the half: the user bats again first.
      for (int i = 0; i < 8000 && !ExhibitionMatchTest.userBats(); i++) {
         ExhibitionMatchTest.playOneStep();
      }
      byte bench = reserves("benchPlayers")[0];
      pauseAt("PINCH HITTER");
      // The batter's slot once the menu is open: a play that ended while pauseAt waited has moved
      // the order on.
      int slot = ((byte[]) GameHarness.get("fixtures"))[0];
      substitute(27, 0);
      // The bench player must now fill the batter's slot and be gone from benchPlayers.
      assertEquals("in the lineup", bench, lineup()[slot]);
      assertEquals("off the bench", -1, java.util.Arrays.asList(box(reserves("benchPlayers"))).indexOf(bench));
      // Only back at play state 7 is batterActor checked for the new playerId.
      playUntil(7, 600);
      GameHarness.screenshot("pause-pinch-hitter");
      assertEquals("the new batter is up", bench, field(GameHarness.get("batterActor"), "playerId"));
   }

   /**
    * Boxes each byte so Arrays.asList gives a list of Byte values; asList on a byte[] would give a
    * one-element list holding the array.
    */
   static Byte[] box(byte[] a) {
      Byte[] b = new Byte[a.length];
      for (int i = 0; i < a.length; i++) {
         b[i] = new Byte(a[i]);
      }
      return b;
   }

   /** Pause menu -> CHEATS, down to the row. */
   static void cheatRow(int row) throws Exception {
      pauseAt("CHEATS");
      ExhibitionTest.key(GameHarness.FIRE);
      assertEquals("cheat menu", 60, ExhibitionMatchTest.playState());
      ExhibitionTest.key(GameHarness.DOWN, row);
   }

   @Test
   public void b_cheatMenuPutsARunnerOnSecondAndSetsTheNextPitch() throws Exception {
      // Row 1 of the cheat menu is the runner on second, and RIGHT steps a row's choice.
      cheatRow(1);
      ExhibitionTest.key(GameHarness.RIGHT);           // runner on second: yes
      ExhibitionTest.key(GameHarness.DOWN, 8);
      ExhibitionTest.key(GameHarness.RIGHT, 3);        // next pitch: random -> fastball, slider, curve
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key(GameHarness.RIGHT);           // pitch center: yes
      GameHarness.screenshot("pause-cheats");
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      assertEquals("back to the pause menu", 26, ExhibitionMatchTest.playState());
      assertNotNull("a runner on second", runnerOnSecond());
      ExhibitionTest.key('9');                         // count 0-0: the pitch ends no at-bat or half
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      // Waits for ballMode 1, a pitch on its way; a tip screen (play state 12) is closed with 5
      // rather than swung at.
      for (int i = 0; i < 600 && ExhibitionMatchTest.actorInt("ballMode") != 1; i++) {
         if (ExhibitionMatchTest.playState() == 12) {
            ExhibitionTest.key('5');                   // a tip closed; no swing
         } else {
            GameHarness.frames(1);
         }
      }
      assertEquals("the pitch is thrown", 1, ExhibitionMatchTest.actorInt("ballMode"));
      // Slot 0's state reads 2 for the curve chosen above, and targetX 8128 is where the
      // pitch-center cheat aims.
      assertEquals("a curve", 2, field(((Object[]) GameHarness.get("actorSlots"))[0], "state"));
      assertEquals("down the middle", 8128, ExhibitionMatchTest.actorInt("targetX"));
   }

   @Test
   public void c_pinchRunnerTakesTheRunnersPlace() throws Exception {
      byte bench = reserves("benchPlayers")[0];
      pauseAt("PINCH RUNNER");
      Object runner = runnerOnSecond();
      // The runner's batting-order slot, where the bench player must appear after the swap.
      int slot = field(runner, "lineupSlot");
      // The screen lists the runners in registry order, every slot of 10-13 that holds one.
      Object[] slots = (Object[]) GameHarness.get("actorSlots");
      int row = 0;
      // Counts the filled slots before the runner's: with runners in slots 10 and 12 and the
      // target in 12, his row is 1.
      for (int i = 10; i < 14 && slots[i] != runner; i++) {
         row += slots[i] != null ? 1 : 0;
      }
      substitute(29, row);
      playUntil(7, 600);
      assertEquals("the new runner on second", bench, field(runnerOnSecond(), "playerId"));
      assertEquals("in the lineup", bench, lineup()[slot]);
   }

   /** Swings at the pitches until the bat meets the ball and Actor launches it. */
   static void batUntilLaunched() throws Exception {
      // -1 marks no hit yet, so any launch that writes camX ends the loop; camX is public, so no
      // setAccessible is needed.
      java.lang.reflect.Field camX = GameHarness.gameClass("Actor").getDeclaredField("camX");
      camX.setInt(null, -1);
      for (int i = 0; i < 6000 && camX.getInt(null) == -1; i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertTrue("the ball is hit", camX.getInt(null) != -1);
   }

   static boolean homeRun() throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField("homeRun");
      f.setAccessible(true);
      return f.getBoolean(null);
   }

   @Test
   public void cb_hardcodeHitLaunchesTheSetBall() throws Exception {
      cheatRow(11);
      ExhibitionTest.key(GameHarness.RIGHT);           // hardcode hit: yes
      ExhibitionTest.key(GameHarness.DOWN);
      // Each 9 adds 100 and the value stops at 20000, so 200 presses reach it from any start
      // between 0 and 20000.
      GameHarness.press('9', 200);                     // ball power +100 a press, to its top
      ExhibitionTest.key(GameHarness.DOWN);
      // Each 3 adds 10 to the vertical angle: three presses take it from 0 to 30.
      ExhibitionTest.key('3', 3);                      // vertical angle 30; horizontal stays 0
      assertEquals("ball power", 20000, GameHarness.getInt("cheatBallPower"));
      assertEquals("vertical angle", 30, GameHarness.getInt("cheatVerticalAngle"));
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      short[] runs = (short[]) GameHarness.get("teamRuns");
      int before = runs[0] + runs[1];
      batUntilLaunched();
      assertTrue("a home run", homeRun());
      // 53760 is the camX of a ball sent with horizontal angle 0.
      assertEquals("straight to centre field", 53760, ExhibitionMatchTest.actorInt("camX"));
      for (int i = 0; i < 300 && runs[0] + runs[1] == before; i++) {
         GameHarness.frames(1);
      }
      assertTrue("it scores", runs[0] + runs[1] > before);

      // Row 12 is the ball power row just below hardcode hit; each 7 takes off 100, and 150
      // presses take 20000 down to 5000.
      cheatRow(12);
      GameHarness.press('7', 150);                     // ball power 5000
      assertEquals("ball power", 5000, GameHarness.getInt("cheatBallPower"));
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      batUntilLaunched();
      GameHarness.frames(10);
      GameHarness.screenshot("pause-hardcode-hit-infield");
      int landY = ExhibitionMatchTest.actorInt("camY");
      assertFalse("no home run", homeRun());
      assertTrue("lands in the infield, short of second base: " + landY, landY > 26112 && landY < 38400);

      // Hardcode hit is a toggle: RIGHT on row 11 turns it off again, so later tests bat with the
      // normal roll.
      cheatRow(11);
      ExhibitionTest.key(GameHarness.RIGHT);           // hardcode hit: no
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      assertFalse("hardcode hit off", ((Boolean) GameHarness.get("hardcodeHit")).booleanValue());
   }

   @Test
   public void d_cheatMenuSetsTheCountAndKey9ResetsIt() throws Exception {
      // Row 5 holds strikes and the row below it balls; each RIGHT steps one up by one.
      cheatRow(5);
      ExhibitionTest.key(GameHarness.RIGHT, 2);        // strikes 2
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key(GameHarness.RIGHT, 3);        // balls 3
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      assertEquals("strikes", 2, GameHarness.getInt("strikeCount"));
      assertEquals("balls", 3, GameHarness.getInt("ballCount"));
      // Key 9 on the pause menu resets both counts to 0.
      ExhibitionTest.key('9');
      assertEquals("balls", 0, GameHarness.getInt("ballCount"));
      assertEquals("strikes", 0, GameHarness.getInt("strikeCount"));
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      // Plays until the user fields and reaches pitch select (18), where e_ can change the
      // pitcher.
      for (int i = 0; i < 8000 && (ExhibitionMatchTest.userBats() || ExhibitionMatchTest.playState() != 18); i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertFalse("the user fields", ExhibitionMatchTest.userBats());
      assertEquals("pitch select", 18, ExhibitionMatchTest.playState());
   }

   @Test
   public void e_pitchingChangeBringsAReliever() throws Exception {
      // The first bullpen reserve; his id minus 11 is his pitcherSlots value, e.g. id 14 gives 3,
      // and he takes lineup slot 8.
      byte reliever = reserves("bullpenIds")[0];
      pauseAt("CHANGE PITCHER");
      substitute(28, 0);
      assertEquals("the reliever pitches", reliever, lineup()[8]);
      assertEquals("his bullpen slot", reliever - 11, ((byte[]) GameHarness.get("pitcherSlots"))[0]);
      playUntil(18, 600);
   }

   /** The fielding side's pitcher's stamina (his card's gauge). */
   static int stamina() throws Exception {
      return ((short[][]) GameHarness.get("pitcherStats"))[GameHarness.getInt("currentPitcher")][25];
   }

   @Test
   public void eb_pitchesCostStaminaAndHashThrowsToFirst() throws Exception {
      int full = stamina();
      // Plays until some pitch lowers the gauge.
      for (int i = 0; i < 3000 && stamina() == full; i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertTrue("the pitches cost stamina", stamina() < full);
      playUntil(18, 3000);
      cheatRow(0);
      // RIGHT flips the row, so it is pressed only when nobody stands on first already.
      if (runnerOn(1) == null) {
         ExhibitionTest.key(GameHarness.RIGHT);        // runner on first: yes
      }
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
      assertTrue("pitch select", ExhibitionTest.reach(18, 600));
      GameHarness.frames(5);
      assertTrue("pitch select, a tip closed", ExhibitionTest.reach(18, 100));
      int strikes = GameHarness.getInt("strikeCount");
      Object runner = runnerOn(1);
      // Waits until the runner's posX reaches 72192 - 512 = 71680, so he is back near the base
      // before the throw.
      for (int i = 0; i < 300 && field(runner, "posX") < 72192 - (4 << 7); i++) {
         GameHarness.frames(1);                        // near his base, he gets back
      }
      for (int i = 0; i < 5 && ExhibitionMatchTest.actorInt("ballMode") != 5; i++) {
         // # throws over; ballMode 5 with throwBase 1 is the throw to first.
         GameHarness.press(ExhibitionMatchTest.playState() == 12 ? '5' : '#');   // a tip closed
      }
      assertEquals("the pitcher throws over", 5, ExhibitionMatchTest.actorInt("ballMode"));
      assertEquals("to first", 1, ExhibitionMatchTest.actorInt("throwBase"));
      // The throw over is no pitch: the count stays, and the pitcher waits to pitch again.
      assertTrue("pitch select after the throw", ExhibitionTest.reach(18, 600));
      assertEquals("no strike", strikes, GameHarness.getInt("strikeCount"));
      // The CPU's runner creeps off first while the pitcher waits; thrown over to far off, he is out.
      assertSame("safe back on first", runner, runnerOn(1));
      // Waits for the lead to grow past 72192 - (56 << 7) = 65024, far enough for the next throw
      // to get him out.
      for (int i = 0; i < 300 && field(runner, "posX") > 72192 - (56 << 7); i++) {
         GameHarness.frames(1);
      }
      int outs = GameHarness.getInt("outCount");
      GameHarness.press('#');
      for (int i = 0; i < 100 && GameHarness.getInt("outCount") == outs; i++) {
         if (ExhibitionMatchTest.playState() == 12) {
            GameHarness.press('5');                    // a tip closed
         } else {
            GameHarness.frames(1);
         }
      }
      assertEquals("an out", outs + 1, GameHarness.getInt("outCount"));
      GameHarness.frames(2);
      GameHarness.screenshot("pick-off");
      assertNull("picked off", runnerOn(1));
   }

   @Test
   public void f_replayShowsTheLastPlay() throws Exception {
      // Plays until at least 15 replay frames are recorded and play is back at 7 or 18, where
      // pauseAt can open the menu.
      for (int i = 0; i < 8000 && !(GameHarness.getInt("replayFramesRecorded") >= 15
            && (ExhibitionMatchTest.playState() == 7 || ExhibitionMatchTest.playState() == 18)); i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertTrue("a recorded ball in play", GameHarness.getInt("replayFramesRecorded") >= 15);
      pauseAt("REPLAY");
      ExhibitionTest.key(GameHarness.FIRE);
      // FIRE on REPLAY opens the replay (50); 5 plays it, replayCursor moves, and the right soft
      // key goes back to the pause menu.
      assertEquals("replay", 50, ExhibitionMatchTest.playState());
      int start = GameHarness.getInt("replayCursor");
      ExhibitionTest.key('5');                         // play
      GameHarness.frames(20);
      GameHarness.screenshot("pause-replay");
      assertTrue("the recorded frames run", GameHarness.getInt("replayCursor") != start);
      ExhibitionTest.key(GameHarness.RIGHT_SOFT);
      for (int i = 0; i < 100 && ExhibitionMatchTest.playState() != 26; i++) {
         GameHarness.frames(1);
      }
      assertEquals("back to the pause menu", 26, ExhibitionMatchTest.playState());
      ExhibitionTest.key(GameHarness.LEFT_SOFT);
   }

   @Test
   public void g_cheatKey7SwitchesSides() throws Exception {
      pauseAt("RESUME");
      // Key 7 on the pause menu hands the bat back to the user; play then runs on to state 7.
      ExhibitionTest.key('7');
      assertTrue("the user bats", ExhibitionMatchTest.userBats());
      playUntil(7, 1000);
   }

   @Test
   public void h_cheatKey3LosesTheGame() throws Exception {
      pauseAt("RESUME");
      // Key 3 leaves team 1 one run ahead of team 0 and the game goes on to the box score (58);
      // four presses of 5 lead from there to the main menu.
      ExhibitionTest.key('3');
      short[] runs = (short[]) GameHarness.get("teamRuns");
      assertEquals("one run behind", runs[0] + 1, runs[1]);
      for (int i = 0; i < 600 && ExhibitionMatchTest.playState() != 58; i++) {
         GameHarness.frames(1);
      }
      assertEquals("box score", 58, ExhibitionMatchTest.playState());
      ExhibitionTest.key('5', 4);
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 300));
   }
}
