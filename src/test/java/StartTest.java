/*
 * Starts the game once and checks each screen in turn up to the main menu, waiting on harness
 * states and saving a screenshot at each step.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** First start: loading, the sound prompt, the title screen and the main menu. */
public class StartTest {

   @Test
   public void firstStartReachesTheMainMenu() throws Exception {
      GameHarness.start("");
      assertTrue("save store created", GameHarness.waitFor(GameHarness.at(1, 77), 600));
      assertTrue("sound prompt", GameHarness.waitFor(GameHarness.at(1, 5), 600));
      GameHarness.frames(5);
      GameHarness.screenshot("sound-prompt");
      // UP moves to the other choice on the sound prompt before FIRE confirms it.
      GameHarness.press(GameHarness.UP);
      GameHarness.press(GameHarness.FIRE);
      assertTrue("title", GameHarness.waitFor(GameHarness.at(2, 0), 600));
      GameHarness.frames(60);
      GameHarness.screenshot("title");
      // Key '5' leaves the title for the main menu.
      GameHarness.press('5');
      assertTrue("main menu", GameHarness.waitFor(GameHarness.at(2, 2), 200));
      GameHarness.screenshot("menu");
   }
}
