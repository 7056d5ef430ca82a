/**
 * Handling and feel: steering and view limits, drift, nitro, aiming and gravity.
 */
final class Tuning {
   /**
    * The screen's centre x, where the camera's line of sight falls.
    */
   static int centerX = GameScreen.baseWidth >> 1;
   static final int maxSteer = 250;
   static final int maxView = 400;
   static final int[] handling = {25};
   static final int[] tiltSteps = {20, 60, 110, 160};
   static final int bumpSteer = Engine.degrees(6);
   static final int bumpView = 40;
   static final int driftInner = 150;
   static final int driftOuter = 350;
   static final int driftExitSteer = 60;
   static final int driftMessageTime = 1500;
   static final int nitroCost = 250;
   static final int nitroMax = 1000;
   static final int nitroRate = 4;
   /**
    * Upshift window per gear as low and high percentages of the gear's speed span.
    */
   static final int[] shiftWindow = {0, 0, 60, 80, 60, 80, 65, 85, 65, 85, 70, 90, 70, 90};
   static final int topSpeedTime = 2000;
   static final int gravity = 60000;
   static final int gravityHeavy = 90000;
   static final int lockTime = 2000;
   static final int lockMax = 5000;
   static final int aimDelayMin = 500;
   static final int aimDelayMax = 1500;
   static final int minPush = Game.kmh(40);
   static final int pushCap = Game.kmh(120);
}
