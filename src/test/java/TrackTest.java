import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What lies on the road meets the cars: the race data's items, obstacles, ramps, lanes and
 * surfaces, reached by putting the player where they are and running frames of the race.
 */
public class TrackTest {
   @BeforeClass
   public static void load() {
      RaceTest.load();
   }

   /**
    * The player alone in the mode 4 event, at lap 1 of segment, y and x, at speed km/h.
    */
   static Actor place(int event, int segment, int y, int x, int kmh) {
      Game.startRace(0, event);
      Actor player = Game.player;
      player.reset(1, segment, y, x, 0, 0);
      player.speed = Game.kmh(kmh);
      for(Actor actor : Game.actors) {
         if(actor != player) {
            actor.reset(1, Game.wrap(segment + 20), 0, 0, 0, 0);
         }
      }
      return player;
   }

   @Test
   public void solidItemsPushOrCrashAndPickupsAreTakenOnce() {
      // The solid item of segment 30 spans x -620..-380: a small overlap pushes the body clear.
      Actor player = place(3, 30, 0, -250, 100);
      Game.update(50);
      assertEquals(-380 + player.bounds[5], player.posX);
      assertEquals(2, Game.message);
      assertTrue(player.speed < Game.kmh(100) * 80 / 100);
      // Head on it crashes, with the message of the mode.
      player = place(7, 30, 300, -500, 100);
      Game.update(50);
      assertEquals(0, player.speed);
      assertEquals(0, player.posY);
      assertEquals(6, Game.message);
      place(12, 30, 300, -500, 100);
      Game.update(50);
      assertEquals(16, Game.message);
      // The pickup of segment 5 at x -300 scores once, flashes and slows a little.
      player = place(3, 5, 100, -300, 100);
      Game.update(50);
      assertEquals(100, Game.points);
      assertNotNull(Game.itemSprites[0]);
      assertEquals(Config.itemFlashTime, Actor.itemFlashTimer);
      assertTrue(player.speed < Game.kmh(100));
      player.reset(1, 5, 100, -300, 0, 0);
      Game.update(50);
      assertEquals("taken once", 100, Game.points);
      // The pickup of segment 45 lies on the road from lap 2.
      player.reset(1, 45, 100, 0, 0, 0);
      Game.update(50);
      assertEquals(100, Game.points);
      player.reset(2, 45, 100, 0, 0, 0);
      Game.update(50);
      assertEquals(200, Game.points);
      // A new race puts every item back.
      place(3, 5, 100, -300, 100);
      Game.update(50);
      assertEquals(100, Game.points);
   }

   @Test
   public void obstacleEdgesStopSlideAndCrash() {
      // The barrier along segment 12 at x -692 stops a car steering into it, and costs steering.
      Actor player = place(3, 12, 300, -692 + 200, 150);
      player.moveAngle = player.bodyAngle = -Tuning.maxSteer;
      Game.update(50);
      assertEquals(2, Game.message);
      assertEquals("a side hit costs the steering", 0, player.moveAngle);
      for(int frame = 0; frame < 5; ++frame) {
         assertTrue(player.posX - player.bounds[5 + Actor.tiltLevel] >= -692);
         Game.update(50);
      }
      // The wall across segment 15 (x 502..802 at y 500): a bump below 260 km/h, a crash above.
      player = place(3, 15, 200, 652, 200);
      Game.update(50);
      Game.update(50);
      assertTrue(player.posY < 500);
      assertTrue(player.speed < Game.kmh(30));
      player = place(3, 15, 200, 652, 280);
      Game.update(50);
      assertEquals(0, player.speed);
      // A flag 2 block crashes in any mode and costs 20 points in mode 8.
      player = place(7, 38, 100, 360, 100);
      Game.addPoints(100);
      Game.update(50);
      Game.update(50);
      assertEquals(0, player.speed);
      assertEquals(80, Game.points);
   }

   @Test
   public void carsBumpSideBySideAndFromBehind() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      Actor car = Game.actors[0];
      for(Actor actor : Game.actors) {
         actor.reset(1, 50, 0, 0, 0, 0);
      }
      // Overlapping side by side: pushed apart, the player's steering kicked and view jolted.
      player.reset(1, 2, 500, 0, 0, 0);
      car.reset(1, 2, 600, 150, 0, 0);
      Game.update(50);
      assertTrue(car.posX >= player.posX + player.bounds[5]);
      assertEquals(-Tuning.bumpSteer, player.moveAngle);
      assertTrue("view jolt", Game.viewAngle < 0);
      // Running into the car from behind pushes it on faster.
      player.reset(1, 4, 0, 0, 0, 0);
      car.reset(1, 4, 500, 0, 0, 0);
      player.speed = Game.kmh(200);
      boolean pushed = false;
      for(int frame = 0; frame < 5 && !pushed; ++frame) {
         int speed = car.speed;
         Game.update(50);
         pushed = car.speed > speed + Game.kmh(40);
      }
      assertTrue(pushed);
      assertTrue("kept ahead", car.distanceTo(player) > 0);
   }

   @Test
   public void offRoadSurfacesClosedLanesRampsAndJumps() {
      // Grass beside segment 2 cuts the target speed, by half as much when only partly off.
      Actor player = place(3, 2, 0, 0, 100);
      Game.update(50);
      Game.update(50);
      int onRoad = player.targetSpeed;
      player = place(3, 2, 0, -1100 + 100, 100);
      Game.update(50);
      Game.update(50);
      assertEquals(1, player.offRoad);
      int partly = player.targetSpeed;
      player = place(3, 2, 0, -1500, 100);
      Game.update(50);
      Game.update(50);
      assertEquals(2, player.offRoad);
      assertTrue(partly < onRoad && player.targetSpeed < partly);
      // Segment 44 has its left lane closed: x -700 is off the road there, not on segment 43.
      player = place(3, 43, 0, -700, 0);
      Game.update(50);
      assertEquals(0, player.offRoad);
      player.reset(1, 44, 0, -700, 0, 0);
      Game.update(50);
      assertTrue(player.offRoad > 0);
      // The ramp of segment 24 (x -800..-200) throws the car up, and gravity brings it down.
      player = place(3, 24, 0, -500, 150);
      int highest = 0;
      for(int frame = 0; frame < 80; ++frame) {
         Game.update(50);
         highest = Math.max(highest, player.height);
      }
      assertTrue("ramp jump " + highest, highest > 100);
      assertEquals(0, player.height);
      // The slope drops by 7 degrees from segment 16 to 17: a jump at speed.
      player = place(3, 16, 900, 0, 200);
      Game.update(50);
      Game.update(50);
      assertEquals(17, player.trackIndex);
      assertTrue(player.height > 0);
      assertFalse(player.onAnyRamp());
   }
}
