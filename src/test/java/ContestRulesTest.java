import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The home-run contest's ranking rules, run through the contest's own code while the game waits
 * on the hitter list: who advances after each round (top 4, then top 2, then the winner), and
 * the distance of a hit measured from home plate with the longest one kept.
 */
public class ContestRulesTest {
   /**
    * Invokes a static no-argument method of GameCanvas by name. setAccessible lets it reach one
    * that is not public, and the null target works only for static methods.
    */
   static Object call(String name) throws Exception {
      Method m = GameHarness.gameClass("GameCanvas").getDeclaredMethod(name, new Class[0]);
      m.setAccessible(true);
      return m.invoke(null, new Object[0]);
   }


   /**
    * Compares each byte slot with an int, so a hitter number is only found if it fits in a byte.
    */
   static boolean holds(byte[] slots, int hitter) {
      for (int i = 0; i < slots.length; i++) {
         if (slots[i] == hitter) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void roundsAdvanceTheTopHittersAndDistancesKeepTheLongest() throws Exception {
      GameHarness.start("");
      assertTrue(GameHarness.waitFor(GameHarness.at(1, 5), 1200));
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      assertTrue(GameHarness.waitFor(GameHarness.at(2, 0), 600));
      GameHarness.frames(20);
      GameHarness.press('5');
      assertTrue(GameHarness.waitFor(GameHarness.at(2, 2), 200));
      boolean promo = ((Boolean) GameHarness.get("moreGamesAvailable")).booleanValue();
      // With moreGamesAvailable true the target row is one step further down, so one more DOWN is
      // needed.
      GameHarness.press(GameHarness.DOWN, promo ? 4 : 3);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("hitter list", GameHarness.waitFor(GameHarness.at(3, 85), 200));

      // The user's hitter 0 and five CPU hitters; round-1 homers as the deal rolled them.
      GameHarness.set("contestHitter", new Byte((byte) 0));
      call("dealCards");
      short[][] homers = (short[][]) GameHarness.get("roundHomers");
      byte[][] slots = (byte[][]) GameHarness.get("roundEntrants");
      short[] best = (short[]) GameHarness.get("bestDistances");
      for (int i = 0; i < 6; i++) {
         int h = slots[0][i];
         // Only CPU hitters who hit at least one homer have a best distance to check; the user (0)
         // is skipped.
         if (h != 0 && homers[0][h] != 0) {
            assertTrue("CPU best homer 375..503", best[h] >= 375 && best[h] <= 503);
         }
      }
      // The user hits 30 homers in round 1: first, so among the four who go on.
      homers[0][0] = 30;
      call("advanceRound");
      assertEquals(2, GameHarness.getInt("contestRound"));
      assertEquals(0, GameHarness.getInt("contestOuts"));
      assertTrue(holds(slots[1], 0));
      // Starts above any count used here, so the minimum comes from the four who advanced.
      int least = 99;
      for (int i = 0; i < 4; i++) {
         least = Math.min(least, homers[0][slots[1][i]]);
      }
      // Relies on slots[0] being ordered by advanceRound, so positions 4 and 5 hold the two
      // eliminated hitters.
      for (int i = 4; i < 6; i++) {
         assertTrue("the two left out hit fewer", homers[0][slots[0][i]] <= least);
      }

      // Round 2: no homer for the user, so the two CPU hitters ahead go to the final, which is
      // then played out without the user.
      homers[1][0] = 0;
      call("advanceRound");
      assertFalse(holds(slots[2], 0));
      assertEquals(3, GameHarness.getInt("contestRound"));
      assertTrue(((Boolean) GameHarness.get("contestOver")).booleanValue());

      // A hit landing 100 pixels straight out from home plate (53760, 38400 in 1/128 pixel):
      // 200 distance units, shown as 200 * 128 / 204 = 125, and kept as the best.
      GameHarness.set("contestRound", new Byte((byte) 1));
      Object ball = GameHarness.get("ballSprite");
      ball.getClass().getField("posX").setInt(ball, 53760);
      ball.getClass().getField("posY").setInt(ball, 38400 - 100 * 128);
      // Cleared so the first hit becomes the best.
      best[0] = 0;
      call("recordScore");
      assertEquals(125, GameHarness.getInt("lastHitDistance"));
      assertEquals(125, best[0]);
      // Fifty pixels give 100 units, and 100 * 128 / 204 = 62 after integer division.
      ball.getClass().getField("posY").setInt(ball, 38400 - 50 * 128);
      call("recordScore");
      assertEquals(62, GameHarness.getInt("lastHitDistance"));
      assertEquals("the longest stays", 125, best[0]);
   }
}
