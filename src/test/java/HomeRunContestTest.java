import static org.junit.Assert.*;

import org.junit.Test;

public class HomeRunContestTest {
   static GameHarness.Condition at(final int state, final int sub) {
      return new GameHarness.Condition() {
         public boolean holds() {
            try {
               return GameHarness.getInt("language") == state && GameHarness.getInt("region") == sub;
            } catch (Exception e) {
               throw new RuntimeException(e);
            }
         }
      };
   }

   static void log(String what) throws Exception {
      System.out.println("## " + what + " state=" + GameHarness.getInt("language") + "/" + GameHarness.getInt("region")
            + " play=" + GameHarness.getInt("pathCount"));
   }

   @Test
   public void explore() throws Exception {
      GameHarness.start("");
      assertTrue(GameHarness.waitFor(at(1, 5), 1200));
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      assertTrue(GameHarness.waitFor(at(2, 0), 600));
      GameHarness.frames(30);
      GameHarness.press('5');
      assertTrue(GameHarness.waitFor(at(2, 2), 200));
      boolean promo = ((Boolean) GameHarness.get("promoVisible")).booleanValue();
      GameHarness.press(GameHarness.DOWN, promo ? 4 : 3);
      GameHarness.frames(3);
      GameHarness.screenshot("x-menu");
      GameHarness.press(GameHarness.FIRE);
      for (int i = 0; i < 40; i++) {
         GameHarness.frames(5);
         log("after fire " + i);
      }
      GameHarness.screenshot("x-pick");
      GameHarness.press(GameHarness.DOWN);
      GameHarness.frames(3);
      GameHarness.screenshot("x-pick2");
      GameHarness.press(GameHarness.FIRE);
      assertTrue(GameHarness.waitFor(at(3, 81), 300));
      GameHarness.frames(10);
      GameHarness.press(GameHarness.FIRE);
      for (int i = 0; i < 12; i++) {
         boolean swung = swing(i % 3);
         log("swing " + i + " " + swung + " outs=" + GameHarness.getInt("achievementIndex") + " dist=" + GameHarness.getInt("attendance"));
         for (int k = 0; k < 30; k++) {
            GameHarness.frames(3);
            log("   after " + k + " outs=" + GameHarness.getInt("achievementIndex") + " dist=" + GameHarness.getInt("attendance") + " sel=" + GameHarness.getInt("selectedActor") + " bm=" + actorInt("ballMode"));
            if (k % 5 == 0) GameHarness.screenshot("x-s" + i + "-" + k);
            if (GameHarness.getInt("pathCount") == 7 && k > 3) break;
         }
      }
   }

   static int actorInt(String name) throws Exception {
      java.lang.reflect.Field f = GameHarness.gameClass("Actor").getDeclaredField(name);
      f.setAccessible(true);
      return ((Number) f.get(null)).intValue();
   }

   /** Waits for the next pitch and presses 5 when the ball is "early" frames before the plate. */
   static boolean swing(int early) throws Exception {
      for (int i = 0; i < 400; i++) {
         if (actorInt("ballMode") == 1 && actorInt("pitchTick") >= actorInt("pitchFrames") - 1 - early) {
            GameHarness.press('5');
            return true;
         }
         GameHarness.frames(1);
      }
      return false;
   }
}
