import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The phone screen: owns the game loop thread, runs a frame every frameTime milliseconds, paints
 * it, and turns key events into Engine.keys.
 */
final class GameScreen extends Canvas implements Runnable {
   static int baseWidth = 240;
   static int baseHeight = 320;
   static final int frameTime = 50;
   private volatile boolean running;

   GameScreen() {
      this.setFullScreenMode(true);
      baseWidth = this.getWidth();
      baseHeight = this.getHeight();
   }

   /**
    * n sixteenths of a tenth of the screen height: layout units that follow the screen.
    */
   static int scaleUnit(int n) {
      return n * baseHeight / 160;
   }

   /**
    * A size given for a 240 pixel wide screen, on this one.
    */
   static int scalePixels(int pixels) {
      return pixels * baseWidth / 240;
   }

   void start() {
      this.running = true;
      new Thread(this).start();
   }

   void stop() {
      this.running = false;
   }

   public void run() {
      while(this.running) {
         long start = System.currentTimeMillis();
         Engine.updateKeys();
         Game.update(frameTime);
         ++Engine.ticks;
         this.repaint();
         this.serviceRepaints();
         long rest = frameTime - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1 ? rest : 1);
         } catch(InterruptedException e) {
            this.running = false;
         }
      }
   }

   protected void paint(Graphics g) {
      Engine.graphics = g;
      Game.draw(g);
   }

   /**
    * The game key index of a phone key: 2/up 1, 8/down 2, 4/left 3, 6/right 4, 5/fire 5, 0 shift
    * down 6, 1 hard left 7, 3 hard right 9; 0 for any other key.
    */
   int gameKey(int keyCode) {
      switch(keyCode) {
      case KEY_NUM0:
         return 6;
      case KEY_NUM1:
         return 7;
      case KEY_NUM3:
         return 9;
      default:
         break;
      }
      int action;
      try {
         action = this.getGameAction(keyCode);
      } catch(IllegalArgumentException e) {
         return 0;
      }
      switch(action) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 3;
      case RIGHT:
         return 4;
      case FIRE:
         return 5;
      default:
         return 0;
      }
   }

   protected void keyPressed(int keyCode) {
      Engine.setKey(this.gameKey(keyCode), true);
   }

   protected void keyReleased(int keyCode) {
      Engine.setKey(this.gameKey(keyCode), false);
   }
}
