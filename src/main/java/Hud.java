/*
 * Draws the race HUD each frame and the results screen after the race, both painted by GameScreen.
 * draw keeps the lap, gear and nitro texts cached and rebuilds each one only when its bit in
 * Game.dirtyFlags is set, then clears the flags. It stacks the optional lines (message, bonus, the
 * mode's own readout, finish) downward from the top bar. drawResults sorts the computer cars and
 * the player by time and formats each time with time().
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The race's text HUD: lap, speed, gear, nitro and points on one line, the current message and
 * bonus under it.
 */
final class Hud implements GameConstants {
   /**
    * Texts by message id, for the ids Actor shows.
    */
   static final String[] messages = {null, null, "OUCH!", null, null, null, "PENALTY!", "DRIFT!", "DRIFT BROKEN", null, null, null, "LOCKED ON!",
         null, null, null, "HIT!"};
   /**
    * Indexed by Game.bonusKind; a null entry means the bonus shows no line.
    */
   private static final String[] bonusNames = {null, "COMBO", "COMBO", "TOP SPEED", null, "PERFECT SHIFT"};
   private static String lapText;
   private static String gearText;
   private static String nitroText;

   static void draw(Graphics g) {
      Actor player = Game.player;
      // Parts are rebuilt only when the race flags them.
      if((Game.dirtyFlags & 1) != 0 || lapText == null) {
         // The lap shown is clamped to 1..laps, so with 3 laps a lapIndex of 0 before the first
         // crossing shows L1/3 and 4 after the finish shows L3/3.
         lapText = "L" + (player.lapIndex < 1 ? 1 : player.lapIndex > Game.laps ? Game.laps : player.lapIndex) + "/" + Game.laps;
      }
      if((Game.dirtyFlags & 0x100) != 0 || gearText == null) {
         gearText = "G" + player.gear;
      }
      if((Game.dirtyFlags & 0x800) != 0 || nitroText == null) {
         nitroText = "N" + Game.nitroFuel;
      }
      // All flags are cleared here, so a text is rebuilt once after the race sets its bit and then
      // reused.
      Game.dirtyFlags = 0;
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      // The shift drops the speed's low 8 bits, e.g. 12800 >> 8 shows 50km/h.
      String line = lapText + " " + (player.speed >> 8) + "km/h " + gearText + " " + nitroText + " P" + Game.score();
      int height = g.getFont().getHeight();
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.baseWidth, height + 2);
      g.setColor(0xffffff);
      g.drawString(line, 2, 1, Graphics.TOP | Graphics.LEFT);
      // Each optional line below adds its height to y, so lines that are not shown leave no gap.
      int y = height + 4;
      if(Game.messageTime > 0 && Game.message >= 0 && Game.message < messages.length && messages[Game.message] != null) {
         g.setColor(0xffff00);
         g.drawString(messages[Game.message], GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      if(Game.bonusTime > 0 && Game.bonusKind < bonusNames.length && bonusNames[Game.bonusKind] != null) {
         g.setColor(0x00ff00);
         g.drawString(bonusNames[Game.bonusKind] + " +" + Game.bonusPoints, GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      if(Game.mode == 5) {
         // The offset bar: the computer car's recorded line in the middle.
         int left = GameScreen.baseWidth - mapWidth >> 1;
         g.setColor(0xffffff);
         g.drawRect(left, y, mapWidth, 6);
         g.setColor(0xff0000);
         // The 3-pixel marker is centred on the bar's middle plus mapOffset; an offset of 0 puts
         // it exactly in the centre.
         g.fillRect(left + (mapWidth >> 1) + Game.mapOffset - 1, y, 3, 7);
         y += 9;
      }
      if(Game.mode == 7) {
         g.setColor(Actor.chasing ? 0xff4040 : 0xffffff);
         // The lock is shown as a percentage of Tuning.lockMax, e.g. lockedTime 30 of 60 shows
         // LOCK 50%.
         g.drawString("LOCK " + Actor.lockedTime * 100 / Tuning.lockMax + "%", GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      if(Game.mode == 6) {
         g.setColor(0xffffff);
         g.drawString(shotText() + (Game.state == 13 ? " GOAL!" : ""), GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      if(Game.raceOver) {
         g.setColor(0xffffff);
         g.drawString("FINISH", GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Mode 6's shots: O scored, X missed, - still to come.
    */
   static String shotText() {
      StringBuffer text = new StringBuffer("SHOTS ");
      // Shots are listed from the last index down to index 0.
      for(int shot = Game.shotResults.length - 1; shot >= 0; --shot) {
         text.append(Game.shotResults[shot] == 1 ? 'O' : Game.shotResults[shot] == 2 ? 'X' : '-');
      }
      return text.toString();
   }

   /**
    * Race time as minutes, seconds and tenths.
    */
   static String time(int raceTime) {
      // raceTime counts 1/1024 s, so times 10 and shifted by Screen.shift gives tenths: 76800
      // becomes 750 tenths, printed as 1:15.0.
      int tenths = raceTime * 10 >> Screen.shift;
      return tenths / 600 + ":" + (tenths / 10 % 60 < 10 ? "0" : "") + tenths / 10 % 60 + "." + tenths % 10;
   }

   /**
    * The results: the finishing order by finish time, the player's time and points, mode 6's
    * shots, and fire to go on.
    */
   static void drawResults(Graphics g) {
      g.setColor(0x102040);
      g.fillRect(0, 0, GameScreen.baseWidth, GameScreen.baseHeight);
      int height = g.getFont().getHeight();
      int x = GameScreen.baseWidth >> 1;
      int y = titleHeight;
      g.setColor(0xffff00);
      g.drawString("RESULTS", x, y, Graphics.TOP | Graphics.HCENTER);
      y += height + 4;
      // Every computer car by its grid slot, and the player: ordered by time.
      int cars = Game.actors.length - 1;
      int[] order = new int[cars + 1];
      int[] times = new int[cars + 1];
      for(int i = 0; i < cars; ++i) {
         order[i] = i;
         times[i] = Game.finishTimes[i];
      }
      order[cars] = -1;
      times[cars] = Game.playerTime;
      // An insertion sort that swaps only on a strictly smaller time, so equal times keep their
      // order and a computer car tied with the player is listed first.
      for(int i = 1; i <= cars; ++i) {
         for(int j = i; j > 0 && times[j] < times[j - 1]; --j) {
            int time = times[j];
            times[j] = times[j - 1];
            times[j - 1] = time;
            int car = order[j];
            order[j] = order[j - 1];
            order[j - 1] = car;
         }
      }
      // Mode 6 skips the standings and shows its shots instead.
      for(int place = 0; place <= cars && Game.mode != 6; ++place) {
         g.setColor(order[place] < 0 ? 0x00ff00 : 0xffffff);
         g.drawString(place + 1 + ". " + (order[place] < 0 ? "YOU" : "CAR " + (order[place] + 1)) + "  " + time(times[place]), x, y,
               Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      g.setColor(0xffffff);
      if(Game.mode == 6) {
         g.drawString(shotText(), x, y, Graphics.TOP | Graphics.HCENTER);
         y += height;
      }
      g.drawString("TIME " + time(Game.playerTime) + "  POINTS " + Game.score(), x, y + 4, Graphics.TOP | Graphics.HCENTER);
      g.setColor(0xffff00);
      // The prompt is anchored to the bottom of the screen, whatever the number of lines above it.
      g.drawString("FIRE: MENU", x, GameScreen.baseHeight - height - 2, Graphics.TOP | Graphics.HCENTER);
   }
}
