import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Frames painted as GameScreen paints them, into an image of the emulator's device set up without
 * a window as its Headless start does; the blank art's colours show what is drawn where.
 */
public class DrawTest {
   static final int body = 0x2040ff;
   static final int shadow = 0x202020;
   static final int smoke = 0xd0d0e0;
   static final int flash = 0xff80ff;
   static final int flame = 0xffa020;
   static Image image;
   static Graphics graphics;

   @BeforeClass
   public static void device() {
      System.setProperty("java.awt.headless", "true");
      org.microemu.app.Headless.main(new String[0]);
      image = Image.createImage(GameScreen.baseWidth, GameScreen.baseHeight);
      graphics = image.getGraphics();
      RaceTest.load();
   }

   @Before
   public void clear() {
      Engine.clearKeys();
   }

   /**
    * Updates and paints one frame with the given keys held, as the game loop does.
    */
   static void frame(int... keys) {
      for(int key : keys) {
         Engine.setKey(key, true);
      }
      Engine.updateKeys();
      Game.update(50);
      Engine.graphics = graphics;
      Game.draw(graphics);
      for(int key : keys) {
         Engine.setKey(key, false);
      }
   }

   static int count(int colour) {
      int[] pixels = new int[GameScreen.baseWidth * GameScreen.baseHeight];
      image.getRGB(pixels, 0, GameScreen.baseWidth, 0, 0, GameScreen.baseWidth, GameScreen.baseHeight);
      int found = 0;
      for(int pixel : pixels) {
         if((pixel & 0xffffff) == colour) {
            ++found;
         }
      }
      return found;
   }

   static int colourAt(int x, int y) {
      int[] pixel = new int[1];
      image.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xffffff;
   }

   @Test
   public void playerCarWithShadowLightsSmokeFlashFlameAndBubble() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      RaceTest.keepOnRoad(60);
      frame();
      assertEquals(body, colourAt(Tuning.centerX, player.screenY - 14));
      assertEquals("shadow under the body", shadow, colourAt(Tuning.centerX - 25, player.screenY));
      assertEquals("no smoke when driving on", 0, count(smoke));
      frame(2);
      assertTrue("brake lights", Game.lightsOn);
      for(int i = 0; i < 4; ++i) {
         frame(2);
      }
      assertTrue("tyre smoke while braking", count(smoke) > 0);
      frame();
      assertFalse(Game.lightsOn);
      // A side hit on the solid item at x -500 of segment 30 flashes beside the car.
      assertEquals(0, count(flash));
      player.reset(player.lapIndex, 30, 0, -250, 0, 0);
      frame();
      assertTrue("hit flash", count(flash) > 0);
      Game.nitroFuel = Tuning.nitroMax;
      frame(5);
      frame(5);
      assertTrue("boost flame", count(flame) > 0);
      // A head-on crash into a solid item shows the smoke bubble in place of the car.
      player.reset(player.lapIndex, 30, 0, -500, 0, 0);
      player.speed = Game.kmh(150);
      frame();
      frame();
      assertEquals(0, player.speed);
      assertEquals("no shadow while crashed", shadow == colourAt(Tuning.centerX - 25, player.screenY), false);
      assertEquals(body, colourAt(Tuning.centerX, player.screenY - 20));
   }

   @Test
   public void computerCarsScaledByDepthSideOnWhenBesideWithMarkersAndNoneBehindTheCamera() {
      Game.startRace(0, 0);
      Actor player = Game.player;
      // Type 11 is drawn in its own colour with marker 96 above it; the other cars go out of view.
      Actor car = Game.actors[2];
      assertEquals(11, car.entityType);
      Game.actors[0].reset(1, 40, 0, 0, 0, 0);
      Game.actors[1].reset(1, 44, 0, 0, 0, 0);
      int purple = 0xa020a0;
      int marker = 0x0000ff;
      player.reset(1, 0, 512, 0, 0, 0);
      car.reset(1, 1, 512, 0, 0, 0);
      frame();
      int near = count(purple);
      assertTrue(near > 0);
      assertTrue("marker", count(marker) > 0);
      car.reset(1, 5, 512, 0, 0, 0);
      frame();
      int far = count(purple);
      assertTrue("smaller further away", far > 0 && far < near);
      car.reset(1, 1, 512, 700, 0, 0);
      frame();
      assertTrue("side on beside the player", count(purple) > near * 5 / 4);
      car.reset(0, 63, 0, 0, 0, 0);
      frame();
      assertEquals("behind the camera", 0, count(purple));
      assertEquals(0, count(marker));
   }

   @Test
   public void followerBlockerAndTargetAreDrawn() {
      // Mode 7's follower on a style 7 event: fixed-size sprites of banks 0 and 3.
      Game.startRace(0, 6);
      frame();
      assertTrue(count(0xa0a000) > 0);
      assertTrue(count(0x404040) > 0);
      // Mode 12's blocker: image 92 shaded by its shade, marker 95 above.
      Game.startRace(0, 10);
      frame();
      assertTrue("shaded", count(0x606000) > 0);
      assertTrue(count(0x00ff00) > 0);
      // Mode 6's target, and its particles once hit.
      Game.startRace(0, 5);
      frame();
      assertTrue(count(0xf0f0a0) > 0);
      Game.targetHit = true;
      Game.update(50);
      Game.draw(graphics);
      assertTrue(count(0xffe040) > 0);
   }

   @Test
   public void modes16And17LeaveNoTyreSmoke() {
      Game.startRace(0, 14);
      RaceTest.keepOnRoad(60);
      for(int i = 0; i < 5; ++i) {
         frame(2);
      }
      assertEquals(0, count(smoke));
   }

   /**
    * The screen point of the ground x across and along units into visible row row, projected as
    * Actor.project projects a car.
    */
   static int[] ground(int row, int x, int along) {
      int depth = Game.rowDepth[row] + Engine.fromFixed(Game.rowDepthSlope[row] * along);
      return new int[] {Tuning.centerX + (Game.rowX[row] + x + Engine.fromFixed(Game.rowXSlope[row] * along)) * Game.focal / depth,
            Game.horizonY - (Game.rowY[row] + Engine.fromFixed(Game.rowYSlope[row] * along)) * Game.focal / depth};
   }

   static int row(int segment) {
      for(int row = 0; row < Game.rows; ++row) {
         if(Game.visibleSegments[row] == segment) {
            return row;
         }
      }
      return -1;
   }

   /**
    * Whether a pixel of the colour lies within one pixel of point.
    */
   static boolean near(int colour, int[] point) {
      for(int dx = -1; dx <= 1; ++dx) {
         for(int dy = -1; dy <= 1; ++dy) {
            if(colourAt(point[0] + dx, point[1] + dy) == colour) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * The colour just above the ground point of an item at x at the start of segment.
    */
   static int itemColour(int segment, int x) {
      int[] point = ground(row(segment), x, 0);
      return colourAt(point[0], point[1] - 2);
   }

   /**
    * Puts the computer cars at the start of segment, out of the way of the checks.
    */
   static void carsTo(int segment) {
      for(Actor car : Game.actors) {
         if(car != null && car != Game.player) {
            car.reset(1, segment, 0, 0, 0, 0);
         }
      }
   }

   @Test
   public void roadBendsAheadWithItemsAndObstaclesAndATakenPickupGoes() {
      int road = 0x505050;
      int gold = 0xffd700;
      int red = 0xff2020;
      Game.startRace(0, 0);
      carsTo(40);
      frame();
      int[] middle = ground(row(0), 0, 512);
      assertEquals(road, colourAt(middle[0], middle[1]));
      int[] beside = ground(row(63), -1300, 512);
      assertEquals("snow beside segment 63", 0xf0f0f0, colourAt(beside[0], beside[1]));
      assertEquals("solid item", 0xe08020, itemColour(62, 400));
      assertEquals("pickup", gold, itemColour(1, 600));
      // Segment 5: the left bend from segment 8 and the obstacles along segment 12 ahead.
      while(Game.player.trackIndex != 5) {
         RaceTest.keepOnRoad(1);
      }
      frame();
      for(int segment = 6; segment < 12; ++segment) {
         middle = ground(row(segment), 0, 512);
         assertEquals("road at segment " + segment, road, colourAt(middle[0], middle[1]));
      }
      assertTrue("the road bends", ground(row(12), 0, 512)[0] < ground(row(7), 0, 512)[0] - 10);
      beside = ground(row(8), 1300, 512);
      assertEquals("grass beside the bend", 0x407030, colourAt(beside[0], beside[1]));
      for(int side = -1; side <= 1; side += 2) {
         int[] start = ground(row(12), side * 692, 200);
         int[] end = ground(row(12), side * 692, 800);
         assertTrue("obstacle edge along segment 12", near(red, new int[] {start[0] + end[0] >> 1, start[1] + end[1] >> 1}));
      }
      assertEquals(gold, itemColour(10, 0));
      while(Game.itemTaken[10 * Game.slotsPerSegment] == 0) {
         RaceTest.keepOnRoad(1);
      }
      // Once its flash is over, the taken pickup is not drawn.
      Actor.itemFlashTimer = 0;
      Game.draw(graphics);
      assertFalse("taken pickup", itemColour(10, 0) == gold);
      // The pickup at segment 45 is on the road from lap 2.
      carsTo(20);
      Game.player.reset(1, 40, 0, 0, 0, 0);
      frame();
      assertEquals(0, count(gold));
      Game.player.reset(2, 40, 0, 0, 0, 0);
      frame();
      assertEquals(gold, itemColour(45, 0));
   }
}
