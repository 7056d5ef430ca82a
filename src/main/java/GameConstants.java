/**
 * Shared layout and timing constants, computed once when the interface is initialized. They come
 * from GameScreen's base dimensions and scaling helpers and from GameState's row count and tick
 * conversions. Fields initialize in textual order, so the two static helpers run when their fields
 * are reached. Loading any constant therefore also loads GameScreen and GameState.
 */
interface GameConstants {

    /**
     * Shifting right by three divides a non-negative height by eight, so a base height of 240 adds
     * 30.
     */
    int menuPadding = GameScreen.baseWidth + (GameScreen.baseHeight >> 3);
    int mapWidth = GameState.rowCount << 1;
    int titleFrameCount = GameScreen.scaleUnit(12);
    int titleFrameHalfHeight = (GameScreen.baseHeight >> 4);
    /**
     * Integer division truncates, so a row count of 10 gives 2.
     */
    int frameRowSplit = (GameState.rowCount / 4);
    int splashDelayTicks = GameState.ticksToSeconds(2000);
    int scoreDelayTicks = GameState.ticksToSeconds(6000);
    int messageDurationTicks = GameState.ticksToSeconds(1100);
    int bannerDurationTicks = GameState.ticksToSeconds(3000);

    int overlayDecayTicks = GameState.ticksToSeconds(400);
    /**
     * The ten scales fall to zero and rise again symmetrically around the middle two entries.
     */
    int[] overlayWidthScale = new int[] {
        4, 3, 2, 1, 0, 0, 1, 2, 3, 4};
    int overlayPixelChunks = initOverlayPixelChunks();

    int s1 = GameState.ticksToSeconds(800);
    int s2 = GameState.ticksToSeconds(800);
    int s4 = GameState.ticksToSeconds(100);
    int s5 = GameState.ticksToSeconds(100);
    int s3 = GameState.ticksToSeconds(750);

    int circleRadiusBase = GameScreen.scalePixels(50);
    /**
     * Dividing before multiplying drops the remainder: a base height of 250 gives 2 * 70 = 140,
     * not 175.
     */
    int menuPaddingHalf = (GameScreen.baseHeight / 100 * 70);
    int scoreFlashDurationTicks = (GameScreen.baseHeight >> 1);
    /**
     * The shift left then right gives back baseHeight unless the left shift overflows.
     */
    int menuMinHeight = ((GameScreen.baseHeight << 1) >> 1);
    int classicParticleAngles = initClassicParticleAngles();
    int menuRevealDurationTicks = GameState.ticksToSpeed(60);
    int titleHeight = GameScreen.scaleUnit(3);
    int menuHeight = GameScreen.scaleUnit(10);

    static int initOverlayPixelChunks() {
        int[] weights = {2, 2, 1};
        int[][] table = new int[][] {
            {
                GameState.ticksToSeconds(400), GameState.ticksToSeconds(300), GameState.ticksToSeconds(200)},
            {
                GameState.ticksToSeconds(600), GameState.ticksToSeconds(450), GameState.ticksToSeconds(300)},
            {
                GameState.ticksToSeconds(600), GameState.ticksToSeconds(450), GameState.ticksToSeconds(300)},
            {
                GameState.ticksToSeconds(800), GameState.ticksToSeconds(600), GameState.ticksToSeconds(400)},
            {
                GameState.ticksToSeconds(200), GameState.ticksToSeconds(150), GameState.ticksToSeconds(100)}};
        return GameState.ticksToSeconds(300);
    }

    static int initClassicParticleAngles() {
        int[] steps = {9, 7, 5};
        int[] counts = new int[] {6, 5, 4, 3, 2, 1};
        return GameState.ticksToSeconds(10000);
    }
}
