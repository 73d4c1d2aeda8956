package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps text to a width in Counters.font and draws a window of its lines.
 */
public final class TextRenderer {
    /** Lines of the last layout. */
    public static String[] lines = new String[0];
    private String[] rows = new String[0];
    private int visibleLines;
    private int color = 0xffffff;

    public final void setColor(int color) {
        this.color = color;
    }

    /**
     * Wraps prefix + text + suffix to width pixels, with %0 and %1 in the text replaced by value0
     * and value1 and '\n' starting a new line. Returns how many lines fit in height.
     */
    public final int layout(String text, int width, int height, int value0, int value1, String prefix, String suffix) {
        // %0 is replaced before %1, and only inside text, so the prefix and suffix are never
        // substituted.
        String full = prefix + replace(replace(text, "%0", "" + value0), "%1", "" + value1) + suffix;
        Vector result = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < full.length(); i++) {
            char c = full.charAt(i);
            if (c == '\n') {
                result.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int charWidth = Counters.font.charWidth(c);
            // A character wider than the whole width still goes onto an empty line, so every line
            // holds at least one character and the loop always moves on.
            if (lineWidth + charWidth > width && line.length() > 0) {
                result.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += charWidth;
        }
        // A final '\n' adds no empty last line, but "\n\n" inside the text does give an empty
        // line.
        if (line.length() > 0) {
            result.addElement(line.toString());
        }
        rows = new String[result.size()];
        result.copyInto(rows);
        // This static is shared by every renderer, so it always holds the most recent layout of
        // any of them.
        lines = rows;
        // At least one line, even when height is less than a line. For example, a font height of
        // 14 gives 16 px per line, so a height of 50 fits 3 lines.
        visibleLines = Math.max(height / lineHeight(), 1);
        return visibleLines;
    }

    /** Number of lines of the last layout. */
    public static int getTotalLines() {
        return lines.length;
    }

    /**
     * Draws the lines that fit, starting at firstLine, from (x, y) down.
     */
    public final void draw(Graphics g, int x, int y, int firstLine) {
        g.setFont(Counters.font);
        g.setColor(color);
        for (int i = 0; i < visibleLines && firstLine + i < rows.length; i++) {
            g.drawString(rows[firstLine + i], x, y + i * lineHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int lineHeight() {
        return Display2.fontHeight + 2;
    }

    private static String replace(String text, String key, String value) {
        int at = text.indexOf(key);
        while (at >= 0) {
            text = text.substring(0, at) + value + text.substring(at + key.length());
            // The search resumes after the inserted value, so a value that contains the key is not
            // replaced again and the loop cannot run forever.
            at = text.indexOf(key, at + value.length());
        }
        return text;
    }
}
