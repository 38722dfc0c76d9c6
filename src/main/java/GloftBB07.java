import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It makes the one GameCanvas, which shows itself and runs the game on its own thread.
 */
public class GloftBB07 extends MIDlet {
   // The running MIDlet, set before the canvas is made; the game thread stops when it is null.
   public static GloftBB07 instance;
   // True while the application is paused or the canvas is hidden; no frames are drawn then.
   public static boolean paused;
   // True mutes every sound.
   public static boolean soundOff;
   private GameCanvas canvas;

   public GloftBB07() {
      instance = this;
   }

   /**
    * Only the first start builds the canvas; a later start after a pause must reuse it.
    */
   protected void startApp() {
      if (canvas == null) {
         // The constructor shows the canvas; update() starts the game thread, so it is called once.
         canvas = new GameCanvas();
         canvas.update();
      } else {
         // Resuming clears the pause flag and shows the existing canvas again; the game thread is
         // already running, so update() is not called a second time.
         paused = false;
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected void pauseApp() {
      // Only the flag is set; the thread is not stopped here.
      paused = true;
   }

   // Public: the game thread calls it when the player leaves the game.
   public void destroyApp(boolean unconditional) {
      // A null instance ends the game loop without a second call here.
      instance = null;
      notifyDestroyed();
   }
}
