package unnamed;

import java.util.Vector;

/**
 * Static helpers: stream readers, random numbers, digits and string splitting.
 */
public final class DataReader {
    private DataReader() {
    }

    /**
     * Splits text at each separator; empty parts are dropped, so "/a/b.s" gives {"a", "b.s"}.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            if (end > start) {
                parts.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
