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
   static final String[] messages = {null, null, "OUCH!", null, null, null, "-20 POINTS", "DRIFT!", "DRIFT BROKEN", null, null, null, "LOCKED ON!",
         null, null, null, "HIT!"};
   private static final String[] bonusNames = {null, "COMBO", "COMBO", "TOP SPEED", null, "PERFECT SHIFT"};
   private static String lapText;
   private static String gearText;
   private static String nitroText;

   static void draw(Graphics g) {
      Actor player = Game.player;
      // Parts are rebuilt only when the race flags them.
      if((Game.dirtyFlags & 1) != 0 || lapText == null) {
         lapText = "L" + (player.lapIndex < 1 ? 1 : player.lapIndex > Game.laps ? Game.laps : player.lapIndex) + "/" + Game.laps;
      }
      if((Game.dirtyFlags & 0x100) != 0 || gearText == null) {
         gearText = "G" + player.gear;
      }
      if((Game.dirtyFlags & 0x800) != 0 || nitroText == null) {
         nitroText = "N" + Game.nitroFuel;
      }
      Game.dirtyFlags = 0;
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
      String line = lapText + " " + (player.speed >> 8) + "km/h " + gearText + " " + nitroText + " P" + Game.score();
      int height = g.getFont().getHeight();
      g.setColor(0);
      g.fillRect(0, 0, GameScreen.baseWidth, height + 2);
      g.setColor(0xffffff);
      g.drawString(line, 2, 1, Graphics.TOP | Graphics.LEFT);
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
         g.fillRect(left + (mapWidth >> 1) + Game.mapOffset - 1, y, 3, 7);
         y += 9;
      }
      if(Game.mode == 7) {
         g.setColor(Actor.chasing ? 0xff4040 : 0xffffff);
         g.drawString("LOCK " + Actor.lapCounter * 100 / Tuning.lockMax + "%", GameScreen.baseWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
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
      for(int shot = Game.shotResults.length - 1; shot >= 0; --shot) {
         text.append(Game.shotResults[shot] == 1 ? 'O' : Game.shotResults[shot] == 2 ? 'X' : '-');
      }
      return text.toString();
   }
}
