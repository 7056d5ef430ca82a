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
      // Mode 12's blocker: image 92 shaded by its weight, marker 95 above.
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
}
