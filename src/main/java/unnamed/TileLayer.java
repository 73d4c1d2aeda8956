/*
 * Holds one grid of tile values read from a stream, with cellWidth and cellHeight first, and gives
 * bounds-checked access to it by column and row.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class TileLayer extends Resource {

    int cellWidth;
    int cellHeight;
    int columns;
    int rows;
    private short[] tiles;

    private TileLayer(int cellWidth, int cellHeight, int columns, int rows, short[] tiles) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.columns = columns;
        this.rows = rows;
        this.tiles = tiles;
    }

    /**
     * Reads cellWidth, cellHeight, columns, rows, then columns*rows values, each cut to a short. Returns
     * null for a null stream or on IOException.
     */
    public static TileLayer readLayer(InputStream in) {
        if (in == null) {
            return null;
        } else {
            TileLayer layer;
            try {
                int cellWidth = DataReader.readInt(in, 1);
                int cellHeight = DataReader.readInt(in, 1);
                int columns = DataReader.readInt(in, 1);
                int rows = DataReader.readInt(in, 1);
                // A header with 0 columns or 0 rows gives an empty grid, and getTileAt then throws
                // for every position.
                short[] tiles = new short[columns * rows];

                for (int i = 0; i < tiles.length; ++i) {
                    tiles[i] = (short) DataReader.readInt(in, 1);
                }

                layer = new TileLayer(cellWidth, cellHeight, columns, rows, tiles);
                return layer;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public final int getTileAt(int i, int j) {
        // Each index is checked against its own dimension, since a column past the end would
        // otherwise read a tile from the next row.
        if (i < 0 || i >= this.columns || j < 0 || j >= this.rows) {
            throw new IndexOutOfBoundsException();
        }
        // Values are stored row by row: with 10 columns, column 3 of row 2 is at 2*10+3 = 23.
        return this.tiles[j * this.columns + i];
    }
}
