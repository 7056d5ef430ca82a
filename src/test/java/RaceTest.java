import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race as the MIDlet runs it: Game.startRace, then a Game.update a frame with the keys held
 * as a player holds them.
 */
public class RaceTest {
   @BeforeClass
   public static void load() {
      Game.init();
      Game.soundOn = false;
   }

   /**
    * Runs frames with the given game keys held, then releases them.
    */
   static void drive(int frames, int... keys) {
      for(int frame = 0; frame < frames; ++frame) {
         for(int key : keys) {
            Engine.setKey(key, true);
         }
         Engine.updateKeys();
         Game.update(50);
      }
      Engine.clearKeys();
   }

   /**
    * Steers the player back to the middle of the road, as a player does, for the given frames.
    */
   static void keepOnRoad(int frames) {
      for(int frame = 0; frame < frames && !Game.raceOver; ++frame) {
         Actor player = Game.player;
         int wanted = Game.clampAbs(-player.posX / 8, 120);
         Engine.setKey(3, player.bodyAngle > wanted + 25);
         Engine.setKey(4, player.bodyAngle < wanted - 25);
         Engine.updateKeys();
         Game.update(50);
      }
      Engine.clearKeys();
   }

   @Test
   public void playerAcceleratesThroughTheGearsBrakesAndSteers() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      assertEquals(1, player.gear);
      keepOnRoad(140);
      assertTrue("gear " + player.gear, player.gear >= 4);
      assertTrue(player.speed > Game.kmh(150));
      int speed = player.speed;
      drive(20, 2);
      assertEquals("braking", 0, player.phase);
      assertTrue(player.speed < speed - Game.kmh(50));
      int x = player.posX;
      drive(10, 4);
      assertTrue("steered right", player.posX > x);
      assertTrue(player.bodyAngle > 0);
      assertTrue("tilt follows the steering", Actor.tiltLevel > 0);
      assertTrue("view follows the steering", Game.viewAngle > 0);
   }

   @Test
   public void driftOnACurveFillsNitro() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      // The left bend starts at segment 8; arrive there fast and on the road.
      while(player.trackIndex < 8 || player.lapIndex < 1) {
         keepOnRoad(1);
      }
      assertTrue(player.speed > Game.kmh(80));
      drive(1, 7);
      assertTrue("hard left drifts on a left bend", player.drifting);
      drive(15, 7);
      assertTrue("drifting fills nitro", Game.nitroFuel > 0);
      keepOnRoad(40);
      assertFalse("the drift ends on the straight", player.drifting);
   }

   @Test
   public void fireBoostsOnNitro() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      keepOnRoad(60);
      drive(1, 5);
      assertEquals("no nitro, no boost", 2, player.phase);
      Game.nitroFuel = Tuning.nitroMax;
      int top = player.speedTable[player.speedTable.length - 1];
      drive(1, 5);
      assertEquals(3, player.phase);
      assertEquals(Tuning.nitroMax - Tuning.nitroCost, Game.nitroFuel);
      keepOnRoad(1);
      assertEquals("boost raises the gear's target", player.speedTable[player.gear] + player.boostTopSpeed - top, player.targetSpeed);
      keepOnRoad(50);
      assertEquals("the boost runs out", 2, player.phase);
   }

   @Test
   public void lapsCountAndTheRaceEndsAfterTheLast() {
      Game.startRace(0, 0);
      Game.laps = 1;
      Actor player = Game.player;
      keepOnRoad(60);
      assertEquals(1, player.lapIndex);
      keepOnRoad(2000);
      assertTrue(Game.raceOver);
      assertTrue(player.lapIndex > 1);
      assertTrue(Game.playerTime > 0);
      // Every computer car has a finish time, real or estimated, once the race is over.
      drive(2);
      for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
         assertTrue(Game.finishTimes[Game.actors[slot].drawSlot] > 0);
      }
      // After the race the player coasts to a stop.
      drive(100);
      assertEquals(0, player.speed);
   }

   @Test
   public void theTimeLimitEndsTheRace() {
      Game.startRace(0, 0);
      assertEquals(300 << Screen.shift, Game.timeLimit);
      Game.timeLimit = 1000;
      drive(19);
      assertFalse(Game.raceOver);
      drive(2);
      assertTrue(Game.raceOver);
   }

   @Test
   public void computerCarsRaceAhead() {
      Game.startRace(0, 0);
      keepOnRoad(200);
      for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
         Actor car = Game.actors[slot];
         assertTrue(car.entityType >= 9);
         assertTrue("moving", car.speed > Game.kmh(60));
         assertTrue("ahead of the start", car.lapIndex >= 1);
      }
   }

   @Test
   public void computerCarsRubberBandAndEdgeAway() {
      Game.startRace(0, 0);
      keepOnRoad(100);
      Actor player = Game.player;
      Actor car = Game.actors[0];
      // The player far ahead: the car runs at 105% of the player's speed.
      player.reset(car.lapIndex, Game.wrap(car.trackIndex + 8), car.posY, 0, 0, 0);
      player.lapIndex = car.lapIndex + (player.trackIndex < car.trackIndex ? 1 : 0);
      player.speed = Game.kmh(100);
      drive(1);
      assertEquals(Game.kmh(100) * 105 / 100, car.speed);
      // The player far behind: half the player's speed.
      player.reset(car.lapIndex - 1, car.trackIndex, car.posY, 0, 0, 0);
      player.speed = Game.kmh(100);
      drive(1);
      assertEquals(Game.kmh(100) * 50 / 100, car.speed);
      // Close beside the player, steering right, the car edges left.
      player.reset(car.lapIndex, car.trackIndex, car.posY > 600 ? car.posY - 600 : car.posY + 600, car.posX + 100, 0, 0);
      player.moveAngle = 50;
      int x = car.posX;
      Game.update(50);
      assertTrue(car.posX < x);
   }

   @Test
   public void curveComboTopSpeedAndStyleAddPoints() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      // The sharp right bend runs from segment 20 to 27; the straight after it ends the combo.
      while(player.lapIndex < 1 || player.trackIndex < 20) {
         keepOnRoad(1);
      }
      int before = Game.points;
      while(player.trackIndex != 28) {
         keepOnRoad(1);
      }
      assertEquals(1, Game.comboCount);
      assertEquals(1, Game.bonusKind);
      assertEquals(before + 500, Game.points);
      boolean topSpeedBonus = false;
      for(int frame = 0; frame < 2000 && !topSpeedBonus; ++frame) {
         keepOnRoad(1);
         topSpeedBonus = Game.bonusKind == 3;
         if(player.speed >= player.topSpeed && Game.stylePoints == 0) {
            Game.nitroFuel = Tuning.nitroMax;
            drive(3, 5);
            assertEquals("crossing top speed on a boost", 5, Game.stylePoints);
         }
      }
      assertTrue("holding top speed", topSpeedBonus);
      assertEquals(Game.points + 5, Game.score());
   }
}
