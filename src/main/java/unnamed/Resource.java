package unnamed;

/**
 * Something laid out in pixels: a tile map or one of its layers.
 */
public abstract class Resource {
    /** Size in pixels; a map sets it from its size in tiles. */
    protected short width;
    protected short height;

    public final int getWidth() {
        // Sizes are kept in shorts, so they hold up to 32767 pixels.
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }
}
