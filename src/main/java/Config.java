/**
 * Fixed game settings read by Actor: times in milliseconds (the unit of dt), speeds through
 * Game.kmh, angles through Engine.degrees, distances in track units, scales on the toFixed scale.
 */
final class Config {
   static final int boostTime = 2000;
   static final int boostEffectTime = 1500;
   static final int brakeLightTime = 1000;
   static final int brakeLightFlash = 300;
   static final int chaseMinSpeed = Game.kmh(60);
   static final int crashTime = 2000;
   static final int hitTime = 500;
   static final int itemFlashTime = 600;
   static final int farScale = 400;
   static final int farScaleBall = 400;
   static final int maxSlope = Engine.degrees(30);
   static final int nearCurve = 600;
   static final int nearOffset = 500;
   static final int sideOffset = 300;
   static final int pathSteer = Engine.degrees(5);
   static final int rumbleStart = 100;
   static final int smokeRise = Engine.fixedOne;
   static final int smokeDrop = 20 << 12;
   static final int smokeInterval = 100;
   static final int smokeLife = 500;
   static final int startNitro = 3;
}
