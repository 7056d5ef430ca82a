/**
 * The menu's state: the value chosen in each list, which lists have a new choice, the list being
 * chosen from and how far it is scrolled, and the time conversions the menu constants use.
 */
final class GameState {
   /**
    * Menu rows that fit on the screen below the title.
    */
   static int rowCount = (GameScreen.baseHeight - GameScreen.scaleUnit(16)) / GameScreen.scaleUnit(10);
   static int[] menuSelection = new int[3];
   static boolean[] pressedFlags = new boolean[3];
   static int currentIndex;
   static int scrollOffset2;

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
   }
}
