import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Exhibition game from the main menu's first item: the setup rows, the team select, the kit
 * picker, the pre-game menu with the starting-pitcher list, the match start and the user's first
 * pitch, counted by the game's own logic, and the pitcher card when the user bats in the bottom half.
 */
public class ExhibitionTest {
   static GameHarness.Condition play(final int playState) {
      return new GameHarness.Condition() {
         public boolean holds() {
            try {
               // appState 3 is the state the match runs in; matchState then gives the play state.
               return GameHarness.getInt("appState") == 3 && GameHarness.getInt("matchState") == playState;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
   }

   // Waits for a play state; a tip (play state 12) that pops up on the way is closed with 5.
   static boolean reach(int playState, int maxFrames) throws Exception {
      // Each loop turn counts as one frame even when a 5 press takes four, so maxFrames bounds the
      // checks rather than the frames.
      for (int i = 0; i < maxFrames; i++) {
         int now = GameHarness.getInt("matchState");
         if (now == playState) {
            return true;
         }
         if (now == 12) {
            GameHarness.press('5');
         } else {
            GameHarness.frames(1);
         }
      }
      return false;
   }

   // One key press, then a few frames so the game has handled it before the test reads the state.
   static void key(int k) throws Exception {
      GameHarness.press(k);
      // press already waits two frames held and two released. The six more let the game act on the
      // key.
      GameHarness.frames(6);
   }

   static void key(int k, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         key(k);
      }
   }

   /** The user's pitch: picked with a direction key, aimed, the meter stopped twice with 5. */
   static void pitch(int direction) throws Exception {
      key(direction);
      assertTrue("aim", reach(21, 60));
      key(GameHarness.FIRE);
      assertTrue("meter", reach(48, 30));
      key('5');
      GameHarness.frames(3);
      key('5');
   }

   /** On the main menu: the cheat code turns cheats on. */
   static void cheatsOn() throws Exception {
      // Each character is sent as its own key code, in order.
      for (char c : "19731973".toCharArray()) {
         key(c);
      }
   }

   static byte[] bytes(String field) throws Exception {
      return (byte[]) GameHarness.get(field);
   }

   static java.awt.image.BufferedImage screen(String name) throws Exception {
      GameHarness.screenshot(name);
      // The path must match the one screenshot writes, or this reads a stale or missing file.
      return javax.imageio.ImageIO.read(new java.io.File("target/screens/" + name + ".png"));
   }

   // Whether the w x h block at (ax, y) of a equals the one at (bx, y) of b.
   static boolean same(java.awt.image.BufferedImage a, int ax, java.awt.image.BufferedImage b, int bx, int y, int w, int h) {
      for (int dy = 0; dy < h; dy++) {
         for (int dx = 0; dx < w; dx++) {
            if (a.getRGB(ax + dx, y + dy) != b.getRGB(bx + dx, y + dy)) {
               return false;
            }
         }
      }
      return true;
   }

   // The at-bat's intro (play state 16) has drawn its pitcher card: the view has slid down
   // (introScrollDone) and the card is on the screen (screenDrawn).
   static boolean pitcherCard() throws Exception {
      return ExhibitionMatchTest.playState() == 16 && ((Boolean) GameHarness.get("introScrollDone")).booleanValue()
            && ((Boolean) GameHarness.get("screenDrawn")).booleanValue();
   }

   static int batterHand() throws Exception {
      return MatchPauseTest.field(GameHarness.get("batterActor"), "handedness");
   }

   @Test
   public void exhibitionFromSetupToTheFirstPitch() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());

      // Setup: the rows change with LEFT/RIGHT, back returns to the main menu.
      key(GameHarness.FIRE);
      assertTrue("setup", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      key(GameHarness.LEFT_SOFT);
      assertTrue("back to the main menu", GameHarness.waitFor(GameHarness.at(2, 2), 100));
      key(GameHarness.FIRE);
      assertTrue("setup again", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      key(GameHarness.DOWN, 2);
      int innings = bytes("menuValues")[2];
      key(GameHarness.LEFT);
      // The value steps back with a wrap over four values, so 0 becomes 3.
      assertEquals("innings row one step back", (innings + 3) % 4, bytes("menuValues")[2]);
      // The values are 9, 1, 3 and 6 innings (the singular label is the second).
      for (int i = 0; i < 8 && bytes("menuValues")[2] != 1; i++) {
         key(GameHarness.LEFT);
         GameHarness.frames(4);
      }
      key(GameHarness.DOWN);
      key(GameHarness.RIGHT);
      assertEquals("home team row changed", 0, bytes("menuValues")[3]);
      GameHarness.frames(2);
      GameHarness.screenshot("exhibition-setup");
      key(GameHarness.FIRE);
      assertTrue("team select", GameHarness.waitFor(GameHarness.at(3, 11), 100));
      assertEquals("one inning", 1, GameHarness.getInt("inningsPerGame"));

      // Team select: two of the 30 teams, LEFT/RIGHT cycles the side under the cursor.
      int team = bytes("menuValues")[0];
      key(GameHarness.RIGHT);
      // Wraps over 30 teams, so team 29 becomes 0.
      assertEquals("side 1 team changed", (team + 1) % 30, bytes("menuValues")[0]);
      GameHarness.screenshot("exhibition-teams");
      key(GameHarness.FIRE);
      key(GameHarness.FIRE);
      assertTrue("kit picker", GameHarness.waitFor(GameHarness.at(3, 76), 100));
      byte[] palettes = bytes("uniformPalettes");
      // The low bits of the two palettes form a number from 0 to 3. RIGHT must change at least one
      // of them.
      int parity = (palettes[0] & 1) * 2 + (palettes[1] & 1);
      key(GameHarness.RIGHT);
      palettes = bytes("uniformPalettes");
      assertTrue("the combination changed", parity != (palettes[0] & 1) * 2 + (palettes[1] & 1));
      GameHarness.screenshot("exhibition-sides");
      key(GameHarness.FIRE);
      assertTrue("pre-game menu", GameHarness.waitFor(GameHarness.at(3, 73), 100));

      // Starting pitcher: the bullpen list opens and back returns to the pre-game menu.
      key(GameHarness.UP);
      key(GameHarness.FIRE);
      assertTrue("pitcher list", GameHarness.waitFor(GameHarness.at(3, 74), 100));
      GameHarness.frames(3);
      GameHarness.screenshot("exhibition-pitchers");
      key(GameHarness.LEFT_SOFT);
      assertTrue("pre-game menu again", GameHarness.waitFor(GameHarness.at(3, 73), 100));
      GameHarness.frames(2);
      java.awt.image.BufferedImage pregame = screen("exhibition-pregame");
      // Each side's starter: the visitors' (STOATS, KIRBY 17 - 8 4.80) centred at x 29, the
      // home side's (PUMAS, GRADY 14 - 8 3.70) at x 96.
      assertFalse("the two sides' starters", same(pregame, 6, pregame, 73, 37, 49, 20));

      // Start: the match loads, the fielders take the field, the batting orders are shown.
      int[] cursor = (int[]) GameHarness.get("menuCursor");
      // cursor[0] UP presses bring the cursor back to the first row, where Start is.
      key(GameHarness.UP, cursor[0]);
      key(GameHarness.FIRE);
      assertTrue("match", GameHarness.waitFor(GameHarness.at(3, 17), 200));
      assertTrue("batting order", GameHarness.waitFor(play(55), 600));
      GameHarness.screenshot("exhibition-order");
      // The user's team is at home, so it fields first: the at-bat's intro shows the home
      // starter's card, then the user picks the pitch.
      for (int i = 0; i < 900 && !pitcherCard(); i++) {
         GameHarness.frames(1);
      }
      assertTrue("the pitcher's card", pitcherCard());
      java.awt.image.BufferedImage homeCard = screen("exhibition-home-card");
      // The batter's hand is kept so that the later card is compared with one drawn in the same
      // place.
      int hand = batterHand();
      assertTrue("pitch selection", reach(18, 900));
      assertFalse("the user fields", ((Boolean) GameHarness.get("userBatting")).booleanValue());
      pitch(GameHarness.UP);
      assertTrue("the pitch is thrown", reach(1, 80));
      assertTrue("next pitch", reach(18, 200));
      // One pitch adds exactly one ball or one strike.
      assertEquals("one ball or one strike on the count", 1, GameHarness.getInt("ballCount") + GameHarness.getInt("strikeCount"));
      GameHarness.screenshot("exhibition-count");
      // Where the pitch crossed the plate, kept for the mark redrawn after a menu: a fastball
      // has no curve nor drop, so that is the aimed point.
      assertEquals("the mark at the target", ExhibitionMatchTest.actorInt("targetX"), GameHarness.getInt("pitchMarkX"));
      assertEquals("the mark at the target's height", ExhibitionMatchTest.actorInt("targetY"), GameHarness.getInt("pitchMarkY"));

      // The panel shows the pitch's speed: the fastball's, then a slower pitch's.
      Object ball = ((Object[]) GameHarness.get("actorSlots"))[0];
      assertEquals("a fastball", 0, MatchPauseTest.field(ball, "state"));
      int fastball = ExhibitionMatchTest.actorInt("pitchSpeedMph");
      assertTrue("a fastball's speed " + fastball, fastball >= 90 && fastball <= 97);
      pitch(GameHarness.LEFT);
      for (int i = 0; i < 200 && ExhibitionMatchTest.actorInt("ballMode") != 1; i++) {
         GameHarness.frames(1);
      }
      assertTrue("a slower pitch", MatchPauseTest.field(ball, "state") != 0);
      assertTrue("it reads slower", ExhibitionMatchTest.actorInt("pitchSpeedMph") < fastball);
      // Paused and resumed after the pitch, the scene is redrawn with the 8x8 dot where it crossed.
      assertTrue("after the pitch", reach(22, 200));
      key(GameHarness.RIGHT_SOFT);
      assertEquals("pause menu", 26, ExhibitionMatchTest.playState());
      // The dot is drawn as the menu closes; the cards may be drawn over it in the frames after.
      org.microemu.DisplayAccess da = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
      da.keyPressed(GameHarness.LEFT_SOFT);
      // getRGB returns opaque ARGB, so the alpha byte is forced on before the colour is compared.
      int colour = GameHarness.getInt("pitchMarkColor") | 0xff000000;
      boolean dot = false;
      for (int i = 0; i < 8 && !dot; i++) {
         GameHarness.frames(1);
         // >> 7 turns the mark's 1/128-pixel coordinates into pixels.
         dot = screen("exhibition-pitch-dot").getRGB(GameHarness.getInt("pitchMarkX") >> 7, GameHarness.getInt("pitchMarkY") >> 7) == colour;
      }
      da.keyReleased(GameHarness.LEFT_SOFT);
      GameHarness.frames(2);
      assertEquals("resumed after the pitch", 22, ExhibitionMatchTest.playState());
      assertTrue("the dot in pitchMarkColor's colour", dot);

      // The pitcher card shows the record of the pitcher it names: batting in the bottom half,
      // the user sees the visitors' starter's record, not the home starter's W-L of the first
      // at-bat (the card in the same place for a batter of the same hand).
      for (int i = 0; i < 20000 && !(ExhibitionMatchTest.userBats() && pitcherCard() && batterHand() == hand); i++) {
         ExhibitionMatchTest.playOneStep();
      }
      assertTrue("the user bats", ExhibitionMatchTest.userBats() && pitcherCard());
      // The W-L under the card's left badge (the card at x 52 for a batter of hand 0, else at 1).
      int x = hand == 0 ? 58 : 7;
      assertFalse("the visitors' pitcher's record", same(homeCard, x, screen("exhibition-visitors-card"), x, 100, 32, 6));
   }
}
