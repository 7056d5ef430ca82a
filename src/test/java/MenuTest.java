/*
 * Drives a fresh GameScreen through its key and pointer handlers, with a frame after each event,
 * through the menu pages, the touch areas on the race view and the results screen. GameState, Game
 * and Engine keep their state in static fields. open resets the menu selection, the sound, the
 * gearbox and the keys before each test, and automatic puts the gearbox and sound back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menu, the touch keys and the results, through the screen the MIDlet shows: its key and
 * pointer events and its frames.
 */
public class MenuTest {
   GameScreen screen;

   @BeforeClass
   public static void device() {
      // Reuses DrawTest's headless device, so DrawTest.graphics exists for the paint call in the
      // results test.
      DrawTest.device();
   }

   @Before
   public void open() {
      // The selections are static, so a new array stops the choices of an earlier test from
      // carrying over into this one.
      GameState.menuSelection = new int[3];
      Game.soundOn = false;
      Game.manualGears = 0;
      this.screen = new GameScreen();
      Engine.clearKeys();
   }

   @After
   public void automatic() {
      Game.manualGears = 0;
      Game.soundOn = false;
   }

   /**
    * Presses and releases a phone key, a frame each.
    */
   void key(int keyCode) {
      // The press and the release each get their own frame, so updateKeys sees the key go down and
      // come up on separate frames.
      this.screen.keyPressed(keyCode);
      this.frame();
      this.screen.keyReleased(keyCode);
      this.frame();
   }

   void frame() {
      Engine.updateKeys();
      this.screen.frame();
   }

   int down() {
      // Asks the canvas for the key code it maps to the DOWN game action, rather than assuming a
      // phone key.
      return this.screen.getKeyCode(Canvas.DOWN);
   }

   int fire() {
      return this.screen.getKeyCode(Canvas.FIRE);
   }

   @Test
   public void chooseAnEventAndTheOptionsThenRaceIt() {
      assertEquals(GameScreen.menu, this.screen.view);
      // Three moves down, then fire, choose entry 3 on page 0 and advance to page 1.
      this.key(this.down());
      this.key(this.down());
      this.key(this.down());
      this.key(this.fire());
      assertEquals("on to the gearbox", 1, GameState.currentIndex);
      assertEquals(3, GameState.menuSelection[0]);
      // One move down on the gearbox page, then fire, sets manual gears to 1.
      this.key(this.down());
      this.key(this.fire());
      assertEquals(1, Game.manualGears);
      // Sound stays off: reselecting the shown value changes nothing and moves on.
      GameState.menuSelection[2] = 1;
      this.key(this.down());
      this.key(this.fire());
      assertFalse(Game.soundOn);
      assertFalse(GameState.pressedFlags[2]);
      assertEquals(GameScreen.race, this.screen.view);
      // Event entry 3 starts track 3 in mode 4.
      assertEquals(3, Game.track);
      assertEquals(4, Game.mode);
      this.frame();
      // After one race frame the manual gearbox has the player in gear 1.
      assertEquals(1, Game.player.gear);
   }

   @Test
   public void aTapAboveTheListIsIgnoredAndTheListScrolls() {
      // A tap at y 0 lies above the list: it returns false and leaves the page and selection
      // unchanged.
      assertFalse(GameState.tap(0));
      assertEquals(0, GameState.currentIndex);
      assertEquals(0, GameState.menuSelection[0]);
      // Pressing down two more times than there are entries stops at the last entry, with the list
      // scrolled so that the last row shows it.
      for(int row = 0; row < GameState.length(0) + 2; ++row) {
         this.key(this.down());
      }
      assertEquals(GameState.length(0) - GameState.rowCount, GameState.scrollOffset2);
      assertEquals(GameState.rowCount - 1, GameState.cursor);
      this.key(this.fire());
      assertEquals(GameState.length(0) - 1, GameState.menuSelection[0]);
      // A tap on a row chooses it.
      assertEquals(1, GameState.currentIndex);
      // A y one pixel below the header plus 16 scaled units falls on row 1 of page 1, which
      // chooses it and advances to page 2.
      GameState.tap(GameScreen.scaleUnit(16) + GameConstants.menuHeight + 1);
      assertEquals(1, GameState.menuSelection[1]);
      assertEquals(2, GameState.currentIndex);
   }

   @Test
   public void touchAreasDriveTheCar() {
      Game.startRace(0, 3);
      this.screen.view = GameScreen.race;
      AreaKeyMap right = this.screen.areas[3];
      // Area 3 drives game key 4, the key that steers right in RaceTest.
      assertEquals(4, right.mapIndex);
      // The border counts as inside.
      this.screen.pointerPressed(right.bounds[0], right.bounds[1]);
      for(int frame = 0; frame < 60; ++frame) {
         this.frame();
      }
      assertTrue(Game.player.speed > Game.kmh(60));
      assertTrue("steered right", Game.player.posX > 0);
      // Dragging onto the bottom right corner of area 2 moves the touch there: the brake engages
      // and steering key 4 is released.
      this.screen.pointerDragged(this.screen.areas[2].bounds[2], GameScreen.baseHeight - 1);
      this.frame();
      assertEquals("brake", 0, Game.player.phase);
      assertEquals(0, Engine.keys[4]);
      // Lifting the pointer anywhere releases the brake key too.
      this.screen.pointerReleased(0, 0);
      this.frame();
      assertEquals(0, Engine.keys[2]);
   }

   @Test
   public void resultsAfterTheRaceThenBackToTheMenu() {
      // Jumps straight to the last menu page with event 5 chosen, so one fire starts the race.
      GameState.menuSelection[0] = 5;
      GameState.currentIndex = 2;
      this.key(this.fire());
      assertEquals(GameScreen.race, this.screen.view);
      // With 50 ms frames a 500 limit runs out after about 10 updates; the results then wait
      // scoreDelayTicks more frames.
      Game.timeLimit = 500;
      for(int frame = 0; frame < 11 + GameConstants.scoreDelayTicks; ++frame) {
         this.frame();
      }
      assertEquals(GameScreen.results, this.screen.view);
      this.screen.paint(DrawTest.graphics);
      assertTrue("the shots", Hud.shotText().startsWith("SHOTS "));
      // The actor array is kept before the screen goes back to the menu, so its actors can be
      // checked as released afterwards.
      Actor[] actors = Game.actors;
      this.screen.pointerPressed(10, 10);
      this.frame();
      this.screen.pointerReleased(10, 10);
      assertEquals(GameScreen.menu, this.screen.view);
      for(Actor actor : actors) {
         assertNull("released", actor.bounds);
      }
      assertEquals(0, GameState.currentIndex);
      // The menu reopens on its first page with event 5 under the cursor.
      assertEquals(5, GameState.cursor + GameState.scrollOffset2);
   }
}
