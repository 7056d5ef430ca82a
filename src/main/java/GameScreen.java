import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The phone screen: owns the game loop thread, runs a frame every frameTime milliseconds of the
 * menu, the race or its results, paints it, and turns key and pointer events into Engine.keys.
 */
final class GameScreen extends Canvas implements Runnable {
   static int baseWidth = 240;
   static int baseHeight = 320;
   static final int frameTime = 50;
   static final int menu = 0;
   static final int race = 1;
   static final int results = 2;
   int view = menu;
   private int resultDelay;
   private volatile boolean running;
   private Thread thread;
   /**
    * Touch areas of the race screen, each giving its game key: the bottom band hard left, left,
    * brake, right, hard right; above it up, shift down and fire.
    */
   AreaKeyMap[] areas;
   private int touchedKey;
   private volatile int tapY = -1;

   GameScreen() {
      this.setFullScreenMode(true);
      baseWidth = this.getWidth();
      baseHeight = this.getHeight();
      Tuning.centerX = baseWidth >> 1;
      int band = baseHeight * 2 / 3;
      int[] bottomKeys = {7, 3, 2, 4, 9};
      int[] topKeys = {1, 6, 5};
      this.areas = new AreaKeyMap[bottomKeys.length + topKeys.length];
      for(int i = 0; i < bottomKeys.length; ++i) {
         this.areas[i] = new AreaKeyMap(bottomKeys[i], new int[] {i * baseWidth / 5, band, (i + 1) * baseWidth / 5 - 1, baseHeight - 1});
      }
      for(int i = 0; i < topKeys.length; ++i) {
         this.areas[bottomKeys.length + i] = new AreaKeyMap(topKeys[i], new int[] {i * baseWidth / 3, baseHeight / 8, (i + 1) * baseWidth / 3 - 1, band - 1});
      }
      GameState.open();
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
      // After a pause the loop may not have stopped yet; it then simply goes on.
      if(this.thread == null || !this.thread.isAlive()) {
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   void stop() {
      this.running = false;
   }

   public void run() {
      while(this.running) {
         long start = System.currentTimeMillis();
         Engine.updateKeys();
         this.frame();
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

   /**
    * One frame of whatever is on the screen: the menu starts the chosen event when its last
    * choice is made, the race shows its results a while after it ends, and fire on the results
    * releases the actors and goes back to the menu.
    */
   void frame() {
      if(this.view == menu) {
         int y = this.tapY;
         this.tapY = -1;
         if(y >= 0 ? GameState.tap(y) : GameState.update()) {
            Game.startRace(Game.world, Game.track);
            this.resultDelay = 0;
            this.view = race;
         }
      } else if(this.view == race) {
         Game.update(frameTime);
         if(Game.raceOver && ++this.resultDelay > GameConstants.scoreDelayTicks) {
            this.view = results;
         }
      } else if(Engine.keyPressed(5)) {
         for(int slot = 0; slot < Game.actors.length; ++slot) {
            Game.actors[slot].release();
         }
         GameState.open();
         this.view = menu;
      }
   }

   protected void paint(Graphics g) {
      Engine.graphics = g;
      if(this.view == menu) {
         GameState.draw(g);
      } else if(this.view == race) {
         Game.draw(g);
      } else {
         Hud.drawResults(g);
      }
   }

   protected void pointerPressed(int x, int y) {
      if(this.view == menu) {
         this.tapY = y;
         return;
      }
      // On the results any tap is fire.
      this.touchedKey = this.view == results ? 5 : 0;
      for(int i = 0; i < this.areas.length && this.view == race; ++i) {
         if(this.areas[i].contains(x, y)) {
            this.touchedKey = this.areas[i].mapIndex;
         }
      }
      Engine.setKey(this.touchedKey, true);
   }

   protected void pointerDragged(int x, int y) {
      int key = this.touchedKey;
      this.pointerPressed(x, y);
      if(key != this.touchedKey) {
         Engine.setKey(key, false);
      }
   }

   protected void pointerReleased(int x, int y) {
      Engine.setKey(this.touchedKey, false);
      this.touchedKey = 0;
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
      case KEY_NUM2:
         return 1;
      case KEY_NUM3:
         return 9;
      case KEY_NUM4:
         return 3;
      case KEY_NUM5:
         return 5;
      case KEY_NUM6:
         return 4;
      case KEY_NUM8:
         return 2;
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
