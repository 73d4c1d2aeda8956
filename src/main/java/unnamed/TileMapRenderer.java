/*
 * Draws layer 0 of a TileMap into a wrap-around back buffer and copies a back image to the screen
 * within a viewport. drawTiles paints each cell at its position wrapped by the buffer size, either
 * as a black square or as a frame from one of the map's tilesets. drawClippedImage trims a target
 * rectangle to the viewport and draws backImage through that clip. Map and cell sizes come from
 * loadMapMetrics, which the constructor runs; the buffer size fields must be set before drawTiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
    public int cursorX;
    public int cursorY;
    /**
     * These four start at -1, set by loadMapMetrics.
     */
    public int drawnScrollX;
    public int drawnScrollY;
    public int drawnCol;
    public int drawnRow;
    Image backImage;
    int bufferWidth;
    int bufferHeight;
    int bufferCols;
    int bufferRows;
    Graphics graphics;
    /**
     * Top-left of the viewport used by drawClippedImage; setViewport resets both to 0.
     */
    public int offsetX;
    public int offsetY;
    private int viewWidth;
    private int viewHeight;
    private TileMap mapHolder;
    int cellWidth;
    int cellHeight;
    private int mapWidth;
    private int mapHeight;

    /**
     * Map size in cells and the cell size all come from layer 0; its cellWidth and cellHeight are used as
     * cell width and height. The -1 values mean nothing is selected or marked.
     */
    public final void loadMapMetrics() {
        TileLayer layer = this.mapHolder.getLayer(0);
        this.mapWidth = layer.columns;
        layer = this.mapHolder.getLayer(0);
        this.mapHeight = layer.rows;
        layer = this.mapHolder.getLayer(0);
        this.cellWidth = layer.cellWidth;
        layer = this.mapHolder.getLayer(0);
        this.cellHeight = layer.cellHeight;
        this.drawnCol = -1;
        this.drawnRow = -1;
        this.drawnScrollX = -1;
        this.drawnScrollY = -1;
    }

    public TileMapRenderer(TileMap map) {
        this.mapHolder = map;
        System.out.println("befor kbufbg reset");
        loadMapMetrics();
        System.out.println("after kbufbg reset");
    }

    /**
     * Only width and height are stored; x and y are not read, and the origin stays 0,0.
     */
    public final void setViewport(int x, int y, int width, int height) {
        this.offsetX = 0;
        this.offsetY = 0;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    /**
     * Draws the half-open range startCol to endCol by startRow to endRow, clamped to the map. On a
     * 40-column map, -2 to 100 becomes 0 to 40. An empty range returns before the clip changes.
     */
    public final void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        if (startCol < 0) startCol = 0;
        if (startRow < 0) startRow = 0;
        if (endCol > this.mapWidth) endCol = this.mapWidth;
        if (endRow > this.mapHeight) endRow = this.mapHeight;
        if (startCol >= endCol) return;
        if (startRow >= endRow) return;
        // Resets the clip to the whole buffer so a clip left from earlier drawing cannot cut
        // tiles.
        g.setClip(0, 0, this.bufferWidth, this.bufferHeight);

        for (int col = startCol; col < endCol; ++col) {
            for (int row = startRow; row < endRow; ++row) {
                // Positions wrap modulo the buffer size, so the buffer is reused as a ring. With
                // cellWidth 16 and bufferWidth 240, column 16 gives 256 % 240 = 16. bufferWidth and
                // bufferHeight must be nonzero.
                int drawX = col * this.cellWidth % this.bufferWidth;
                int drawY = row * this.cellHeight % this.bufferHeight;
                // Cell size is read from layer 0 for each cell, the same source loadMapMetrics
                // used for the positions.
                TileLayer layer = this.mapHolder.getLayer(0);
                int cellW = layer.cellWidth;
                int cellH = layer.cellHeight;
                int tile = layer.getTileAt(col, row);
                // bits 12-15: tileset (0 = empty), bits 9-11: transform, bits 0-8: frame + 1
                int tilesetIndex = tile >> 12 & 15;
                if (tilesetIndex == 0) {
                    g.setColor(0);
                    g.fillRect(drawX, drawY, cellW, cellH);
                } else {
                    // The stored tileset number is one-based, so 0 can mean empty. Tile 0x2A05
                    // gives tileset 2, so getTileset(1); transform (0x2A05 >> 9) & 7 = 5; frame 5
                    // - 1 = 4.
                    TileSprite tileset = this.mapHolder.getTileset(tilesetIndex - 1);
                    int frame = (tile & 511) - 1;
                    int transform = tile >> 9 & 7;
                    // A missing tileset leaves that cell as it was in the buffer.
                    if (tileset != null) {
                        tileset.draw(g, drawX, drawY, frame, transform);
                    }
                }
            }
        }

    }

    /**
     * Trims the rectangle to the viewport. With offsetX 0, x -5 and width 20 become x 0 and width
     * 15. The right and bottom edges are then cut at offset plus view size, and an empty result
     * draws nothing.
     */
    public final void drawClippedImage(Graphics g, int x, int y, int width, int height, int imageX, int imageY) {
        if (x < this.offsetX) {
            width = width - this.offsetX + x;
            x = this.offsetX;
        }

        if (y < this.offsetY) {
            height = height - this.offsetY + y;
            y = this.offsetY;
        }

        if (x + width > this.offsetX + this.viewWidth) width = this.offsetX + this.viewWidth - x;
        if (y + height > this.offsetY + this.viewHeight) height = this.offsetY + this.viewHeight - y;
        if (width <= 0) return;
        if (height <= 0) return;
        g.setClip(x, y, width, height);
        // The whole image is drawn at imageX, imageY; only the clip set above limits it.
        g.drawImage(this.backImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    }
}
