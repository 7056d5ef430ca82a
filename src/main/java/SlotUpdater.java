class SlotUpdater implements InputHandler {

    // Shifts the slot value by the current scroll offset; a negative result is ignored but still counts as handled.
    public static boolean updateSlot(int delta, int index) {
        int target = delta + GameState.scrollOffset2;
        if (target < 0) {
            return true;
        }
        // Reselecting the current value returns false, so a caller can tell a no-op from a real
        // change.
        if (target == GameState.menuSelection[index]) {
            return false;
        }
        // Storing the value, flagging the press and resetting the overlay belong together; a new
        // selection always clears the overlay.
        GameState.menuSelection[index] = target;
        GameState.pressedFlags[index] = true;
        GameState.resetOverlay();
        return true;
    }

    public boolean tryUpdate(int i) {
        return updateSlot(i, GameState.currentIndex);
    }

    @Override
    public void onEvent(int i) {
    }
}
