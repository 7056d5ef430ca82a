/**
 * Applies the inherited slot update to slot zero instead of the current index.
 */
final class ZeroOffsetUpdater extends SlotUpdater {

    public final boolean tryUpdate(int i) {
        return updateSlot(i, 0);
    }
}
