package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared UI images and drawing helpers: framed panels, borders, highlight bars and fades.
 */
public final class GraphicsUtil {
    public static Image cueFrameImage; // /ui/cueFrame.png
    public static Image sayBoxImage; // /ui/say.png
    public static Image yellowButtonImage; // /ui/yellowB.png
    public static Image selectorBackImage; // /ui/selorback.png
    public static Image[] arrowImages; // /ui/arrow0-3.png: up, down, left, right
    public static int panelFillColor = 0x7a6a50; // panel fill colour
    public static int bubbleColor = 3615789; // fill colour of the cue bubble
    public static int highlightColor = 0x2d6e1a; // highlight bar colour
    public static String menuHelpText;

    // battle screen
    public static Image panelImage;
    public static int panelColor = 3615789;
    public static Image yellowBar;
    public static Image hpBar;
    public static Image spBar;
    public static Image statusImage;
    public static Image[] fontImages;
    public static Image[] cachedPortraits;
    public static Image cursorImage;

    // saved with the game
    public static String[] labelsA;
    public static String[] labelsB;
    public static int[] valuesA;
    public static byte styleA;
    public static byte styleB;
    public static byte styleC;

    private GraphicsUtil() {
    }

    /**
     * A framed box. The skin is cut into 3 x 3 equal parts: the corners are drawn at the corners,
     * the edges repeated along the sides. With fill the inside is filled with color first.
     */
    public static void drawPanel(Graphics g, Image skin, int x, int y, int w, int h, boolean fill, int color) {
        // The clip is reset to the whole screen, so a clip left by earlier drawing cannot cut the
        // panel.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        if (fill) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
        }
        if (skin == null) {
            // Without a skin the panel gets a plain white outline over the fill.
            g.setColor(0xffffff);
            g.drawRect(x, y, w - 1, h - 1);
            return;
        }
        // For example, a 24 x 24 skin gives 8 x 8 parts.
        int cw = skin.getWidth() / 3;
        int ch = skin.getHeight() / 3;
        // If the skin is under 3 pixels on either side, or the box is smaller than two corners,
        // only the fill is drawn.
        if (cw == 0 || ch == 0 || w < 2 * cw || h < 2 * ch) {
            return;
        }
        for (int px = x + cw; px < x + w - cw; px += cw) {
            // The last edge piece is trimmed to the gap left before the corner. For example, w 30
            // with cw 8 draws pieces at x + 8 and x + 16, and the second is 6 wide.
            int pw = Math.min(cw, x + w - cw - px);
            DataReader.drawRegion(g, skin, px, y, cw, 0, pw, ch);
            DataReader.drawRegion(g, skin, px, y + h - ch, cw, 2 * ch, pw, ch);
        }
        for (int py = y + ch; py < y + h - ch; py += ch) {
            int ph = Math.min(ch, y + h - ch - py);
            DataReader.drawRegion(g, skin, x, py, 0, ch, cw, ph);
            DataReader.drawRegion(g, skin, x + w - cw, py, 2 * cw, ch, cw, ph);
        }
        // Corners are drawn last, over the ends of the edges.
        DataReader.drawRegion(g, skin, x, y, 0, 0, cw, ch);
        DataReader.drawRegion(g, skin, x + w - cw, y, 2 * cw, 0, cw, ch);
        DataReader.drawRegion(g, skin, x, y + h - ch, 0, 2 * ch, cw, ch);
        DataReader.drawRegion(g, skin, x + w - cw, y + h - ch, 2 * cw, 2 * ch, cw, ch);
    }

    /**
     * Two-pixel lines along the top and/or bottom edge of the area.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, boolean top, boolean bottom) {
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.setColor(0xf7e909);
        if (top) {
            g.fillRect(x, y, w, 2);
        }
        if (bottom) {
            g.fillRect(x, y + h - 2, w, 2);
        }
    }

    /** A filled bar behind the selected row. */
    public static void drawHighlight(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    /** A cursor frame around the row, with the cursor image (if any) at its left end. */
    public static void drawCursorBox(Graphics g, int x, int y, int w, int h, Image cursor) {
        g.setColor(0xffe400);
        g.drawRect(x, y, w - 1, h - 1);
        if (cursor != null) {
            g.drawImage(cursor, x, y + h / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /** The left width pixels of the bar image. */
    public static void drawBar(Graphics g, Image bar, int x, int y, int width) {
        // A width beyond the bar image is capped at the image width.
        DataReader.drawRegion(g, bar, x, y, 0, 0, Math.min(width, bar.getWidth()), bar.getHeight());
    }

    /**
     * A w x h image of one colour with the given alpha (0 clear, 255 solid).
     */
    public static Image createFadeImage(int w, int h, int rgb, int alpha) {
        int[] pixels = new int[w * h];
        // For example, alpha 128 with rgb 0xff0000 gives 0x80ff0000.
        int argb = (alpha & 0xff) << 24 | (rgb & 0xffffff);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // true keeps the alpha channel of each pixel.
        return Image.createRGBImage(pixels, w, h, true);
    }
}
