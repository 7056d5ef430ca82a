import javax.microedition.lcdui.Graphics;

/**
 * The menu: its lists (the events, the gearbox, the sound), the value chosen in each, which lists
 * have a new choice, the list being chosen from, the cursor and how far the list is scrolled, and
 * the time conversions the menu constants use.
 */
final class GameState implements GameConstants {
   /**
    * Menu rows that fit on the screen below the title.
    */
   static int rowCount = (GameScreen.baseHeight - GameScreen.scaleUnit(16)) / GameScreen.scaleUnit(10);
   static int[] menuSelection = new int[3];
   static boolean[] pressedFlags = new boolean[3];
   static int currentIndex;
   static int scrollOffset2;
   /**
    * The cursor's row on screen.
    */
   static int cursor;
   /**
    * Frames left of the highlight the menu lays over the cursor's row after it moves.
    */
   static int overlayTime;
   private static final String[] titles = {"EVENT", "GEARBOX", "SOUND"};
   private static final String[][] options = {null, {"AUTOMATIC", "MANUAL"}, {"ON", "OFF"}};
   /**
    * List 0 chooses from row 0 whatever the list being chosen; the others at currentIndex.
    */
   private static final InputHandler[] handlers = {new ZeroOffsetUpdater(), new SlotUpdater(), new SlotUpdater()};

   /**
    * Frames that a time in milliseconds lasts.
    */
   static int ticksToSeconds(int milliseconds) {
      return milliseconds / GameScreen.frameTime;
   }

   /**
    * Per-frame step of an amount per second.
    */
   static int ticksToSpeed(int perSecond) {
      return perSecond * GameScreen.frameTime / 1000;
   }

   static void resetOverlay() {
      overlayTime = 0;
   }

   /**
    * Opens the menu at its first list.
    */
   static void open() {
      currentIndex = 0;
      cursor = menuSelection[0] < rowCount ? menuSelection[0] : 0;
      scrollOffset2 = menuSelection[0] - cursor;
      resetOverlay();
   }

   static int length(int list) {
      return list == 0 ? Game.trackSettings[0].length : options[list].length;
   }

   static String label(int list, int option) {
      if(list == 0) {
         return "EVENT " + (option + 1) + "  MODE " + Game.trackSettings[0][option][1];
      }
      return options[list][option];
   }

   /**
    * One menu frame: up and down move the cursor, scrolling past the screen's rows; fire chooses
    * the cursor's row. Returns true when the last choice has been made.
    */
   static boolean update() {
      if(overlayTime > 0) {
         --overlayTime;
      }
      if(Engine.keyPressed(1)) {
         move(-1);
      } else if(Engine.keyPressed(2)) {
         move(1);
      } else if(Engine.keyPressed(5)) {
         return choose(cursor);
      }
      return false;
   }

   static void move(int step) {
      int row = scrollOffset2 + cursor + step;
      if(row < 0 || row >= length(currentIndex)) {
         return;
      }
      cursor += step;
      if(cursor < 0) {
         cursor = 0;
         --scrollOffset2;
      } else if(cursor >= rowCount) {
         cursor = rowCount - 1;
         ++scrollOffset2;
      }
      overlayTime = overlayDecayTicks;
   }

   /**
    * Hands row (on screen) to the list's handler. A new choice is applied and a reselected value
    * kept, and either moves on to the next list; an ignored row stays. Returns true when the last
    * list has been chosen.
    */
   static boolean choose(int row) {
      pressedFlags[currentIndex] = false;
      boolean handled = handlers[currentIndex].tryUpdate(row);
      if(handled && !pressedFlags[currentIndex]) {
         return false;
      }
      if(pressedFlags[currentIndex]) {
         int value = menuSelection[currentIndex];
         if(currentIndex == 0) {
            Game.world = 0;
            Game.track = value;
            Game.mode = Game.trackSettings[0][value][1];
         } else if(currentIndex == 1) {
            Game.manualGears = value;
         } else {
            Game.soundOn = value == 0;
         }
      }
      if(++currentIndex == titles.length) {
         return true;
      }
      cursor = menuSelection[currentIndex];
      scrollOffset2 = 0;
      return false;
   }

   /**
    * A tap on the menu chooses the row under it.
    */
   static boolean tap(int y) {
      int top = GameScreen.scaleUnit(16);
      int row = y < top ? -1 : (y - top) / menuHeight;
      if(row >= rowCount || scrollOffset2 + row >= length(currentIndex)) {
         return false;
      }
      if(row >= 0) {
         cursor = row;
      }
      return choose(row);
   }

   static void draw(Graphics g) {
      g.setColor(0x102040);
      g.fillRect(0, 0, GameScreen.baseWidth, GameScreen.baseHeight);
      g.setColor(0xffff00);
      g.drawString(titles[currentIndex], GameScreen.baseWidth >> 1, titleHeight, Graphics.TOP | Graphics.HCENTER);
      int top = GameScreen.scaleUnit(16);
      for(int row = 0; row < rowCount && scrollOffset2 + row < length(currentIndex); ++row) {
         int option = scrollOffset2 + row;
         int y = top + row * menuHeight;
         if(row == cursor) {
            g.setColor(overlayTime > 0 ? 0x4080ff : 0x305090);
            g.fillRect(0, y, GameScreen.baseWidth, menuHeight);
         }
         g.setColor(option == menuSelection[currentIndex] ? 0xffff00 : 0xffffff);
         g.drawString(label(currentIndex, option), GameScreen.baseWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
      }
   }
}
