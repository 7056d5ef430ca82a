/*
 * Checks the fixed-point trigonometry, the segment intersection test and the per-frame key states
 * that the simulation reads. Each test calls the static Engine methods directly, and the key test
 * relies on the order setKey, then updateKeys, then a query.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The fixed-point maths and key states the car simulation rests on.
 */
public class EngineTest {
   @Test
   public void anglesInEveryQuadrant() {
      assertEquals(Engine.fixedOne, Engine.sin(Engine.degrees(90)));
      assertEquals(-Engine.fixedOne, Engine.cos(Engine.halfTurn));
      assertEquals(Engine.sin(Engine.degrees(30)), -Engine.sin(Engine.degrees(-30)));
      assertEquals(Engine.cos(Engine.degrees(-60)), Engine.cos(Engine.degrees(-60) + Engine.angleWrap));
      // A tolerance of 2 fixed-point units is allowed here, while the sine, cosine and atan2
      // checks must match exactly.
      assertEquals(Engine.fixedOne, Engine.tan(Engine.degrees(45)), 2);
      assertEquals(Engine.degrees(45), Engine.atan2(100, 100));
      assertEquals(Engine.degrees(135), Engine.atan2(100, -100));
      assertEquals(-Engine.degrees(135), Engine.atan2(-100, -100));
      assertEquals(-Engine.degrees(90), Engine.atan2(-5, 0));
      // With y zero and x negative the result is the positive half turn, not its negative.
      assertEquals(Engine.halfTurn, Engine.atan2(0, -7));
   }

   @Test
   public void segmentsCrossAtTheirCommonPoint() {
      // Only the magnitude of the result is checked, so the crossing direction is not pinned down;
      // the crossing point (50, 50) is left in hitX and hitY.
      assertEquals(1, Math.abs(Engine.intersect(0, 0, 100, 100, 0, 100, 100, 0)));
      assertEquals(50, Engine.hitX);
      assertEquals(50, Engine.hitY);
      assertEquals(0, Engine.intersect(0, 0, 10, 0, 0, 5, 10, 5));
      // The lines through these segments meet at (10, 10), but the second segment only runs from x
      // 11 to 20, so the segments do not meet.
      assertEquals(0, Engine.intersect(0, 0, 10, 10, 20, 0, 11, 9));
   }

   @Test
   public void keysGoDownAreHeldAndComeUp() {
      Engine.clearKeys();
      Engine.setKey(2, true);
      Engine.updateKeys();
      assertTrue(Engine.keyPressed(2));
      // On the second update the key is no longer newly pressed; its counter has moved past 1 to
      // mark it as held.
      Engine.updateKeys();
      assertFalse(Engine.keyPressed(2));
      assertTrue(Engine.keys[2] > 1);
      Engine.setKey(2, false);
      Engine.updateKeys();
      assertTrue(Engine.keyReleased(2));
      assertEquals(0, Engine.keys[2]);
      Engine.updateKeys();
      // A release is reported for one update only.
      assertFalse(Engine.keyReleased(2));
      // A tap between two frames still counts for one frame.
      Engine.setKey(5, true);
      Engine.setKey(5, false);
      Engine.updateKeys();
      assertTrue(Engine.keyPressed(5));
      for(int i = 0; i < 200; ++i) {
         // The upper bound 2 is exclusive: 200 draws all stay between -1 and 1.
         int value = Engine.random(-1, 2);
         assertTrue(value >= -1 && value <= 1);
      }
   }
}
