package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: stream readers, random numbers, digits and string splitting.
 */
public final class DataReader {
    private static final Random random = new Random();
    private static final long startTime = System.currentTimeMillis();

    private DataReader() {
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static int nextInt(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // The mask clears the sign bit so the remainder is never negative. For example, lo 3 and
        // hi 5 give 3 + (n % 3), that is 3, 4 or 5.
        return lo + (random.nextInt() & 0x7fffffff) % (hi - lo + 1);
    }

    /**
     * Milliseconds since the game started.
     */
    public static int currentTime() {
        // The int wraps to negative after 2^31 ms, about 24.8 days of running.
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Draws the w x h part of img at (srcX, srcY) with its top left corner at (x, y).
     */
    public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        // Transform 0 is no rotation or mirroring. The anchor makes (x, y) the top left corner.
        g.drawRegion(img, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the digits of |value| from the image's first ten cells of cellWidth (0 to 9) and
     * returns the width drawn.
     */
    public static int drawDigits(Graphics g, Image digits, int value, int x, int y, int cellWidth) {
        // Only the magnitude is drawn; no minus sign is ever drawn here.
        String text = String.valueOf(Math.abs(value));
        for (int i = 0; i < text.length(); i++) {
            // Digit d starts at srcX d * cellWidth: '7' with cellWidth 8 starts at 56. The cell
            // takes the image's whole height.
            drawRegion(g, digits, x + i * cellWidth, y, (text.charAt(i) - '0') * cellWidth, 0, cellWidth, digits.getHeight());
        }
        return text.length() * cellWidth;
    }

    /**
     * One byte, 0 to 255.
     */
    public static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Four bytes; order 0 is big-endian, any other value little-endian.
     */
    public static int readInt(InputStream in, int order) throws IOException {
        int b1 = readByte(in);
        int b2 = readByte(in);
        int b3 = readByte(in);
        int b4 = readByte(in);
        if (order == 0) {
            // Bytes 01 02 03 04 give 0x01020304 here and 0x04030201 in the other order.
            return b1 << 24 | b2 << 16 | b3 << 8 | b4;
        }
        return b1 | b2 << 8 | b3 << 16 | b4 << 24;
    }

    /**
     * Two bytes as a signed short; order as in readInt.
     */
    public static int readShort(InputStream in, int order) throws IOException {
        int b1 = readByte(in);
        int b2 = readByte(in);
        if (order == 0) {
            // The cast sign-extends: bytes FF FE in order 0 give -2, not 65534.
            return (short) (b1 << 8 | b2);
        }
        return (short) (b1 | b2 << 8);
    }

    /**
     * A two-byte length (order as in readInt), then that many bytes of UTF-8.
     */
    public static String readString(InputStream in, int order) throws IOException {
        // The mask undoes readShort's sign extension, so FF FF is a length of 65535, not -1.
        int length = readShort(in, order) & 0xffff;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) readByte(in);
        }
        // This is plain UTF-8, not the modified UTF-8 of DataStream.readUTF.
        return new String(bytes, "UTF-8");
    }

    /**
     * Sorts a[from..to] (both included) by cmp.compare(x, y, criteria, desc): a positive answer
     * puts y before x. Insertion sort: stable and quick on nearly sorted lists (the map's objects
     * are sorted again every frame).
     */
    public static void sort(Object[] a, int from, int to, boolean desc, int criteria, MapScene cmp) {
        for (int i = from + 1; i <= to; i++) {
            Object x = a[i];
            int j = i - 1;
            // The strict > 0 leaves equal elements in their order; this is what keeps the sort
            // stable.
            while (j >= from && cmp.compare(a[j], x, criteria, desc) > 0) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = x;
        }
    }

    /**
     * Splits text at each separator; empty parts are dropped, so "/a/b.s" gives {"a", "b.s"}.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            // Leading, trailing or repeated separators give no empty parts. An empty text gives an
            // empty array.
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
