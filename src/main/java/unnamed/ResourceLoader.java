package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images and animated sprites from the game's resources.
 */
public final class ResourceLoader {
    /** Parsed .sprite files by path: Object[] {int[] cell size, int[][][] frames}. */
    public static Hashtable cache = new Hashtable();
    public static boolean debugMode = false;
    public static boolean drawOverlay = false;

    private ResourceLoader() {
    }

    /**
     * Returns old when it is already loaded; otherwise loads path, or null when it is missing.
     */
    public static Image loadImage(Image old, String path) {
        // A field can be passed as old so the image is loaded only the first time.
        if (old != null) {
            return old;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            Log.log("no image " + path);
            return null;
        }
    }

    /**
     * Loads the sprite file with the image of pngPath; null when either is missing.
     */
    public static AnimSprite loadSprite(String spritePath, String pngPath) {
        return loadSprite(spritePath, loadImage(null, pngPath));
    }

    /**
     * Loads the sprite file over an image already loaded; null when either is missing.
     */
    public static AnimSprite loadSprite(String spritePath, Image image) {
        if (image == null) {
            return null;
        }
        // The cache key is the sprite path alone. The cell size stored is that of the first image
        // loaded with the path, and later images reuse it.
        Object[] data = (Object[]) cache.get(spritePath);
        if (data == null) {
            String text = readText(spritePath);
            if (text == null) {
                Log.log("no sprite " + spritePath);
                return null;
            }
            // At parse time the cell is the whole image.
            int[] cellSize = {image.getWidth(), image.getHeight()};
            data = new Object[] {cellSize, AnimSprite.parse(text, cellSize)};
            cache.put(spritePath, data);
        }
        int[] cellSize = (int[]) data[0];
        return new AnimSprite(image, cellSize[0], cellSize[1], (int[][][]) data[1]);
    }

    /**
     * The whole resource as UTF-8 text, or null when it is missing.
     */
    static String readText(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int n;
            // The loop stops when read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // UTF-8 keeps text that is not ASCII intact.
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
