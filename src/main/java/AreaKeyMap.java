/**
 * Pairs a map index with an inclusive rectangle in bounds, indices 0..3 as minX, minY, maxX, maxY,
 * and tests points against it.
 */
final class AreaKeyMap {

    int[] bounds;
    int mapIndex;

    public AreaKeyMap(int mapIndex, int[] bounds) {
        this.mapIndex = mapIndex;
        this.bounds = bounds;
    }

    final boolean contains(int x, int y) {
        // Both edges count as inside: with bounds {0,0,10,10}, the point (10,5) passes.
        boolean insideX = x >= bounds[0] && x <= bounds[2];
        boolean insideY = y >= bounds[1] && y <= bounds[3];
        return insideX && insideY;
    }

    public final String toString() {
        return ((((("[AreaKeyMap:" + mapIndex) + "]") + bounds[0]) + ",")
            + bounds[1] + ",") + bounds[2] + "," + bounds[3];
    }
}
