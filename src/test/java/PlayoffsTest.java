import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playoffs-only mode from the main menu: setup, team pick, the 8-team bracket and its tree, then
 * every day simulated (our games too) to the champion, or to a final game that decides our title
 * chance, which the hub leaves to Play game. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayoffsTest {
   @Test
   public void a_playoffsReachTheirBracket() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      GameHarness.press(GameHarness.DOWN, 2);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("playoffs setup", GameHarness.waitFor(GameHarness.at(3, 19), 100));
      assertEquals("mode playoffs", 4, GameHarness.getInt("gameMode"));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("team pick", GameHarness.waitFor(GameHarness.at(3, 21), 100));
      GameHarness.press(GameHarness.FIRE);
      assertTrue("playoffs hub", GameHarness.waitFor(GameHarness.at(3, 25), 400));
      GameHarness.screenshot("playoffs-hub");
      // Playoffs-only mode saves to records 11 to 13, not to the season records 4 to 7.
      assertTrue("header saved", SeasonTest.saved(11));
      assertTrue("bracket saved", SeasonTest.saved(12));
      assertTrue("bracket teams saved", SeasonTest.saved(13));
      // Indexed [round][series][game][field]. Fields 0 and 1 of a series' first game name its two
      // teams.
      byte[][][][] rounds = (byte[][][][]) GameHarness.get("playoffSeries");
      int mine = 0;
      for (int i = 0; i < rounds[0].length; i++) {
         if (rounds[0][i][0][0] == GameHarness.getInt("userTeam") || rounds[0][i][0][1] == GameHarness.getInt("userTeam")) mine++;
      }
      assertEquals("our team in one first-round series", 1, mine);
      GameHarness.press(GameHarness.DOWN, 3);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("playoff tree", GameHarness.waitFor(GameHarness.at(3, 52), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("playoffs-tree");
      GameHarness.press(GameHarness.LEFT_SOFT);
      assertTrue("back to the hub", GameHarness.waitFor(GameHarness.at(3, 25), 200));
   }

   @Test
   public void b_everyDaySimulatedToTheChampionOrOurDecidingFinalGame() throws Exception {
      // Only the rounds simulatePostseason reports as completed are checked: 3, or 2 when the
      // final waits for Play game.
      SeasonEndTest.checkBracket(SeasonEndTest.simulatePostseason());
      assertEquals("still the playoffs", 4, GameHarness.getInt("gameMode"));
      assertTrue("saved", SeasonTest.saved(12));
      // The tree entry's label is two game strings joined by a space, exactly as the hub lists it.
      SeasonEndTest.choose(SeasonEndTest.text(14549034) + " " + SeasonEndTest.text(14549035));
      assertTrue("playoff tree", GameHarness.waitFor(GameHarness.at(3, 52), 100));
      GameHarness.frames(4);
      GameHarness.screenshot("playoffs-champion");
   }
}
