package unnamed;

/**
 * Key state shared by all screens. Display2's key handlers set bit i of keyMask while the key of
 * keyActions[i] is held; bit 0 marks that a key was released.
 */
public final class InputState {
    public static int keyMask;
    /** Key code or game action for each bit; index 0 is never matched. */
    public static int[] keyActions = new int[0];

    private InputState() {
    }

    /**
     * A new press of any key of the mask: true once, then the press is used up (its bits are
     * cleared), so one press acts once even while the key is still held.
     */
    public static boolean isPressed(int mask) {
        if ((keyMask & mask) != 0) {
            // Only the bits of this mask are cleared. Keys outside it keep their pending presses.
            keyMask &= ~mask;
            return true;
        }
        return false;
    }

    /**
     * True while any key of the mask is held (for walking); nothing is used up.
     */
    public static boolean isHeld(int mask) {
        return (keyMask & mask) != 0;
    }
}
