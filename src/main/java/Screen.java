/**
 * Screen timing: raceTime counts 1/1024 seconds, so a time in seconds shifts left by shift.
 */
final class Screen {
   static final int shift = 10;
}
