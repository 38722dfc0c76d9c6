import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The pause menu's Main menu saves the unfinished exhibition (record 3), and the main menu's first
 * item then offers Continue or New: New asks to erase the saved match first (NO keeps it), and
 * Continue resumes the match at its inning and score.
 */
public class MatchSaveTest {
   @Test
   public void mainMenuFromThePauseMenuSavesTheMatchAndContinueResumesIt() throws Exception {
      assertTrue("main menu", GameHarness.toMainMenu());
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("setup", GameHarness.waitFor(GameHarness.at(3, 9), 100));
      MatchPauseTest.setupToMatch();
      // Pause menu: Resume, Pinch hitter, Options, Main menu, Save and quit; Main menu, then YES.
      // The game saves only when paused from the at-bat states (7, 1, 16-22), not from a tip.
      int half = 0;
      // Up to ten pauses are tried: play until the user bats in state 7, then open the pause menu.
      // Only a pause entered from state 7 counts, since a pause from elsewhere does not save;
      // otherwise LEFT_SOFT resumes and play goes on.
      for (int tries = 0; tries < 10; tries++) {
         for (int i = 0; i < 2000 && !(ExhibitionMatchTest.userBats() && ExhibitionMatchTest.playState() == 7); i++) {
            ExhibitionMatchTest.playOneStep();
         }
         // The half inning is taken before pausing so Continue can be checked against it.
         half = GameHarness.getInt("halfInning");
         ExhibitionTest.key(GameHarness.RIGHT_SOFT);
         if (ExhibitionMatchTest.playState() == 26 && GameHarness.getInt("previousMatchState") == 7) {
            break;
         }
         ExhibitionTest.key(GameHarness.LEFT_SOFT);
      }
      assertEquals("pause menu", 26, ExhibitionMatchTest.playState());
      // Three DOWN presses reach Main menu and '5' picks it; then DOWN moves to YES and '5'
      // confirms the save.
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key(GameHarness.DOWN);
      ExhibitionTest.key('5');
      ExhibitionTest.key(GameHarness.DOWN);
      GameHarness.screenshot("save-confirm");
      ExhibitionTest.key('5');
      assertTrue("main menu after the save", GameHarness.waitFor(GameHarness.at(2, 2), 300));

      // The first item now asks Continue or New; Continue resumes the match.
      ExhibitionTest.key(GameHarness.FIRE);
      GameHarness.screenshot("save-continue");
      assertTrue("continue prompt " + GameHarness.getInt("appState") + "/" + GameHarness.getInt("appSubState"), GameHarness.waitFor(GameHarness.at(2, 10), 100));
      GameHarness.screenshot("save-continue");
      ExhibitionTest.key(GameHarness.DOWN);            // New asks to erase the saved match first
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("erase asked", GameHarness.waitFor(GameHarness.at(2, 17), 100));
      // The cursor is on NO, so FIRE keeps record 3, as asserted next.
      ExhibitionTest.key(GameHarness.FIRE);            // NO
      assertTrue("back to Continue or New", GameHarness.waitFor(GameHarness.at(2, 10), 100));
      assertTrue("the match still saved", SeasonTest.saved(3));
      ExhibitionTest.key(GameHarness.FIRE);
      assertTrue("the match again", GameHarness.waitFor(GameHarness.at(3, 17), 600));
      assertEquals("the same half inning", half, GameHarness.getInt("halfInning"));
      GameHarness.frames(100);
      GameHarness.screenshot("save-resumed");
   }
}
