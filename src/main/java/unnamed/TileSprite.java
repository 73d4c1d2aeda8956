package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tileset: an image cut into 24x24 cells, numbered row by row from 0, and the attributes of each
 * cell. The file is text (UTF-8, "#" starts a comment line):
 * <pre>
 * image /tilesets/town.png
 * cell KIND DEPTH ZONE [FRAME,DELAY ...]
 * </pre>
 * one "cell" line per cell in image order: kind 0 blocks, depth orders the upper layer's drawing,
 * zone is the ground type (MapScene.canPassZone); the optional pairs animate the cell (frame = the
 * cell drawn, delay in ms).
 */
public final class TileSprite {
    public Image image;
    /** The attributes of each cell; never null. */
    public PackedGrid[] cells;
    /** The cell each cell is drawn as now: itself, or its animation's current frame. */
    public int[] frames;
    private int columns;

    /**
     * Reads the tileset at path; null when it or its image is missing.
     */
    public static TileSprite load(String path) {
        String text = ResourceLoader.readText(path);
        if (text == null) {
            return null;
        }
        TileSprite s = new TileSprite();
        Vector cells = new Vector();
        String[] lines = DataReader.split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] words = DataReader.split(lines[i].trim(), ' ');
            // Comment lines and lines of fewer than two words are skipped.
            if (words.length < 2 || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("image")) {
                // The image line may sit anywhere in the file, because it is only checked after
                // the loop.
                s.image = ResourceLoader.loadImage(null, words[1]);
            } else if (words[0].equals("cell")) {
                int[] anim = null;
                // A cell needs KIND, DEPTH and ZONE; any words after them are animation pairs.
                if (words.length > 4) {
                    anim = new int[words.length - 4];
                    for (int j = 0; j < anim.length; j++) {
                        String[] pair = DataReader.split(words[4 + j], ',');
                        // The frame goes in the high 16 bits and the delay in the low 16: "3,200"
                        // gives 3 << 16 | 200 = 196808. A delay above 65535 would spill into the
                        // frame bits.
                        anim[j] = Integer.parseInt(pair[0]) << 16 | Integer.parseInt(pair[1]);
                    }
                }
                PackedGrid cell = new PackedGrid(Integer.parseInt(words[1]), Integer.parseInt(words[2]), 0, 0, Integer.parseInt(words[3]), anim);
                // -1 makes TileMap.updateAnimations start the animation at its first entry.
                cell.stamp = -1L;
                cells.addElement(cell);
            }
        }
        // Cells that were read are discarded when there is no image.
        if (s.image == null) {
            return null;
        }
        // At least one column, so that draw never divides by zero when the image is narrower than
        // 24 px.
        s.columns = Math.max(1, s.image.getWidth() / 24);
        s.cells = new PackedGrid[cells.size()];
        cells.copyInto(s.cells);
        s.frames = new int[s.cells.length];
        for (int i = 0; i < s.frames.length; i++) {
            // Until an animation runs, each cell is drawn as itself.
            s.frames[i] = i;
        }
        return s;
    }

    /**
     * Null for an index outside the tileset.
     */
    public final PackedGrid getCell(int index) {
        if (index < 0 || index >= this.cells.length) {
            return null;
        }
        return this.cells[index];
    }

    /**
     * Draws the cell's current frame with its top left corner at (x, y); transform is one of the
     * eight MIDP Sprite.TRANS_* values.
     */
    public final void draw(Graphics g, int x, int y, int cellIndex, int transform) {
        if (this.image == null || cellIndex < 0 || cellIndex >= this.frames.length) {
            return;
        }
        int cell = this.frames[cellIndex];
        // With 8 columns, cell 10 is cut from (48, 24).
        g.drawRegion(this.image, cell % this.columns * 24, cell / this.columns * 24, 24, 24, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
