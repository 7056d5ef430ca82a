import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: the host calls startApp, which opens the screen, reads the race data and
 * sets the game loop going on the menu.
 */
public final class RaceMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if(this.screen == null) {
         this.screen = new GameScreen();
         Game.init();
         Display.getDisplay(this).setCurrent(this.screen);
      }
      this.screen.start();
   }

   protected void pauseApp() {
      this.screen.stop();
   }

   protected void destroyApp(boolean unconditional) {
      this.screen.stop();
   }
}
