/*
 * Holds one value that is an int, a number or a string, chosen by mode, and turns it into cached
 * display text on demand.
 */
package unnamed;

public final class CachedStringValue {
    int mode;
    volatile int intValue;
    volatile int numberValue;
    volatile String stringValue;

    /**
     * Formats by mode (0 intValue, 1 numberValue, 2 stringValue), then switches to mode 2 with the
     * text stored, so repeat calls reuse it. Mode 0 with intValue 42 gives "42"; any other mode
     * gives and caches "".
     */
    public final String getDisplayString() {
        String result = "";
        if (this.mode == 0) {
            result = new StringBuffer().append(result).append(this.intValue).toString();
        } else if (this.mode == 1) {
            result = new StringBuffer().append(result).append(this.numberValue).toString();
        } else if (this.mode == 2) {
            result = new StringBuffer().append(result).append(this.stringValue).toString();
        }

        this.mode = 2;
        this.stringValue = result;
        return result;
    }
}
