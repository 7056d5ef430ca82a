/*
 * Runs each game mode from its entry in the race data: Game.startRace(0, event) sets up the
 * actors, then repeated Game.update calls of 50 ms, with keys held through RaceTest.drive or
 * keepOnRoad, move them. TrackTest.place puts the player at a given event, segment, offset and
 * speed for single-frame comparisons. The tests check start positions, opponent placement by
 * entity type, jumps, scoring, shots, lock-on and weather. Game keeps its state in static fields,
 * so each test starts its own race before it checks anything.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each game mode from its event in the race data, started and run as the program runs it.
 */
public class ModesTest {
   @BeforeClass
   public static void load() {
      RaceTest.load();
   }

   /**
    * Scans the actors in slot order and returns the first of the given type, or null if there is
    * none.
    */
   static Actor first(int entityType) {
      for(Actor actor : Game.actors) {
         if(actor.entityType == entityType) {
            return actor;
         }
      }
      return null;
   }

   /**
    * Places the player at segment 24 of the event, runs 80 frames of 50 ms (4 seconds) and returns
    * the greatest height reached, so the jumps of two events can be compared.
    */
   static int peak(int event) {
      Actor player = TrackTest.place(event, 24, 0, -500, 150);
      int highest = 0;
      for(int frame = 0; frame < 80; ++frame) {
         Game.update(50);
         highest = Math.max(highest, player.height);
      }
      return highest;
   }

   @Test
   public void mode1StartsAtARandomStartPointWithHeavierGravity() {
      // Thirty starts give both random start choices a high chance of showing up at least once.
      boolean[] seen = new boolean[2];
      for(int race = 0; race < 30; ++race) {
         Game.startRace(0, 1);
         assertEquals(1, Game.mode);
         // Start points are indexed by track, then event, then three entries per choice; the first
         // entry of each choice is a segment, and the player starts within one wrapped segment
         // before it.
         int start = Game.startPoints[0][1][Game.startChoice * 3];
         assertTrue(Game.wrap(start - 1 - Game.player.trackIndex) <= 1);
         seen[Game.startChoice] = true;
      }
      assertTrue(seen[0] && seen[1]);
      // The heavier gravity of event 1 gives a lower jump than event 0 from the same place and
      // speed.
      assertTrue(peak(1) < peak(0));
   }

   @Test
   public void modes2And15PlaceOpponentsByType() {
      Game.startRace(0, 2);
      // The type 5 opponent starts 834 units to one side, and the type 6 opponent starts 300 units
      // up.
      assertEquals(834, Math.abs(first(5).posX));
      assertEquals(300, first(6).height);
      RaceTest.keepOnRoad(100);
      assertEquals("held at its lane", 834, first(5).posX);
      assertTrue(first(9).speed > Game.kmh(60));
      // Mode 15 lists code 2 first: the player takes the first index.
      Game.startRace(0, 13);
      assertEquals(Game.player, Game.actors[0]);
      assertEquals(300, first(6).height);
   }

   @Test
   public void modes4And9DriveAloneHalfSidewaysScoringTiltedDistance() {
      Game.startRace(0, 3);
      assertEquals(1, Game.actors.length);
      // The same body and move angle of 100 are used on event 3 and on event 0, so the difference
      // in sideways motion comes from the mode alone.
      Actor player = TrackTest.place(3, 2, 0, 0, 150);
      player.moveAngle = player.bodyAngle = 100;
      Game.update(50);
      int alone = player.posX;
      player = TrackTest.place(0, 2, 0, 0, 150);
      player.moveAngle = player.bodyAngle = 100;
      Game.update(50);
      assertEquals("half the sideways motion", player.posX / 2, alone, 2);
      Game.startRace(0, 8);
      assertEquals(9, Game.mode);
      RaceTest.keepOnRoad(100);
      // Holds key 4 for 10 frames to build up distance for the score.
      RaceTest.drive(10, 4);
      assertTrue(Game.distanceScore > 0);
      // Mode 4: a hit while drifting shows message 8 (the solid item on the bend at segment 22).
      player = TrackTest.place(3, 22, 0, 250, 100);
      player.drifting = true;
      Game.update(50);
      assertEquals(8, Game.message);
   }

   @Test
   public void mode5PaceCarRecordsItsLineAndTheOffsetScores() {
      // The pace car is the actor of type 13, and it starts on the player's segment.
      Game.startRace(0, 4);
      Actor car = first(13);
      Actor player = Game.player;
      assertEquals("level start", car.trackIndex, player.trackIndex);
      RaceTest.keepOnRoad(300);
      // Staying within 6 << 10 distance units of the player counts as keeping pace.
      assertTrue("keeps pace", Math.abs(car.distanceTo(player)) < 6 << 10);
      int recorded = 0;
      // Counts the segments whose recorded centre is non-zero, each one a point of the pace car's
      // line.
      for(int i = 0; i < Game.segmentCount; ++i) {
         recorded += Game.segmentCenter[i] != 0 ? 1 : 0;
      }
      assertTrue("its line is recorded", recorded > 10);
      assertTrue(Game.offsetScore > 0);
      assertTrue(Math.abs(Game.mapOffset) <= Hud.mapWidth >> 1);
      // Near the end of the lap it looks past the line at the pickup of segment 1, and dodges it.
      player.reset(2, 60, 0, 0, 0, 0);
      player.speed = Game.kmh(100);
      car.reset(0, 63, 0, 500, 0, 0);
      Game.update(50);
      Game.update(50);
      assertTrue(car.posX != 500);
   }

   @Test
   public void mode6ShotsScoreMissAndEndTheEvent() {
      Game.startRace(0, 5);
      Actor target = first(12);
      Actor player = Game.player;
      // Each shot has four entries in targetSpots; shotOrder picks the spot. The target starts 3
      // segments after the spot and the player 1 segment before it.
      int spot = Game.targetSpots[0][5][Game.shotOrder[0] << 2];
      assertEquals(spot + 3, target.trackIndex);
      assertEquals(spot - 1, player.trackIndex);
      // Push the target straight down the road into the goal.
      for(int frame = 0; frame < 600 && !Game.shotDone; ++frame) {
         RaceTest.drive(1, 1);
      }
      assertTrue(Game.shotScored);
      // The first shot's result goes in slot 2 and later shots fill slots 1 and 0; a value of 1 is
      // a goal and 2 is a miss.
      assertEquals(1, Game.shotResults[2]);
      assertEquals(13, Game.state);
      assertEquals(1, Game.shotNumber);
      // The next shot is placed once the result has shown.
      RaceTest.drive(GameConstants.bannerDurationTicks + 2);
      assertFalse(Game.shotDone);
      assertEquals(Game.targetSpots[0][5][Game.shotOrder[1] << 2] + 3, target.trackIndex);
      // Driving off the road leaves the target behind: a miss.
      for(int frame = 0; frame < 600 && !Game.shotDone; ++frame) {
         RaceTest.drive(1, 4);
      }
      assertEquals(2, Game.shotResults[1]);
      RaceTest.drive(GameConstants.bannerDurationTicks + 2);
      // A hit on a goal post (shape flag 1) is a miss too, and the last shot ends the event.
      Game.targetHit = true;
      RaceTest.drive(1);
      assertEquals(2, Game.shotResults[0]);
      assertEquals(0, Game.shotsLeft);
      RaceTest.drive(GameConstants.bannerDurationTicks + 2);
      assertTrue(Game.raceOver);
      // Crossing the goal row on the road but right of the goal is a miss.
      Game.startRace(0, 5);
      target = first(12);
      // Puts the target one segment past its start, 900 units up and 700 units to the right, then
      // lets it roll at 60 km/h across the goal row.
      target.reset(target.lapIndex, spot + 4, 900, 700, 0, 0);
      target.speed = Game.kmh(60);
      RaceTest.drive(5);
      assertTrue(Game.shotDone);
      assertFalse(Game.shotScored || Game.targetHit);
      assertEquals(2, Game.shotResults[2]);
   }

   @Test
   public void mode7FollowerAimsAndLocksOn() {
      Game.startRace(0, 6);
      Actor follower = first(6);
      Actor player = Game.player;
      // Runs until the lock time reaches its cap, at most 400 frames, holding key 4 each frame.
      for(int frame = 0; frame < 400 && Actor.lockedTime < Tuning.lockMax; ++frame) {
         RaceTest.drive(1, 4);
         // The follower holds exactly 64 units behind the player and stays between heights 240 and
         // 360.
         assertEquals(-64, follower.distanceTo(player));
         assertTrue(follower.height > 240 && follower.height < 360);
         if(Actor.lockedTime > 0) {
            assertEquals(12, Game.message);
         }
      }
      assertTrue(Actor.chasing);
      assertEquals(Tuning.lockMax, Actor.lockedTime);
   }

   @Test
   public void modes13And10GridAndHeldLanes() {
      Game.startRace(0, 11);
      RaceTest.keepOnRoad(50);
      for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
         // All computer cars, every slot but the last, keep lane 650 after 50 frames.
         assertEquals(650, Game.actors[slot].posX);
      }
      Game.startRace(0, 9);
      assertEquals(5, Game.actors.length);
      for(int slot = 0; slot < Game.actors.length - 1; ++slot) {
         // Event 9 grids five actors 512 units apart along the track, behind slot 0.
         assertEquals(-512 * slot, Game.actors[slot].distanceTo(Game.actors[0]));
      }
      // The player starts behind the car in slot 3.
      assertTrue(Game.player.distanceTo(Game.actors[3]) < 0);
   }

   @Test
   public void weatherOneCutsDragAndAcceleration() {
      Actor player = TrackTest.place(0, 2, 0, 0, 100);
      Game.update(50);
      Game.update(50);
      int dry = player.speed;
      // Event 2 at the same segment and speed has weather 1; after two frames its speed is lower
      // than on event 0.
      player = TrackTest.place(2, 2, 0, 0, 100);
      assertEquals(1, Game.weather);
      Game.update(50);
      Game.update(50);
      assertTrue(player.speed < dry);
   }
}
