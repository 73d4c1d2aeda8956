package unnamed;

import java.util.Vector;

/**
 * A read-only data table (/data/*.db), loaded whole from the MIDlet's resources.
 *
 * File format (plain UTF-8 text, one line per row):
 * <pre>
 * # a comment line; empty lines are skipped too
 * int | string | short | ...      the first other line: the type of each column
 * 1   | 坦克   | 120   | ...      every further line: one row, cells separated by '|'
 * </pre>
 * Spaces around a cell are dropped. Types are short, int and string; getColumn gives a short[],
 * int[] or String[] by that type (a cell past a row's end reads 0 or ""), getRow gives every cell
 * of a row as text, getRecord the row whose first cell equals the key.
 */
public final class DataFile {
    private static final int SHORT = 0;
    private static final int INT = 1;
    private static final int STRING = 2;

    private int[] types;
    private String[][] rows;

    private DataFile() {
    }

    /**
     * Reads the table at a resource path; a missing resource throws a RuntimeException.
     */
    public static DataFile open(String path) {
        String text = ResourceLoader.readText(path);
        if (text == null) {
            throw new RuntimeException("DataFile: no " + path);
        }
        DataFile file = new DataFile();
        Vector lines = new Vector();
        int start = 0;
        // Using <= lets the last line be read even without a trailing '\n'. Text ending in '\n',
        // or empty text, makes one extra pass over an empty line, which is skipped.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF line ends, since it removes every character up to '
            // '.
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // The first line that is neither empty nor a comment is the header; every later one is
            // a row.
            if (file.types == null) {
                String[] names = splitCells(line);
                file.types = new int[names.length];
                for (int i = 0; i < names.length; i++) {
                    // Any unknown type name, including a misspelt one, reads as STRING.
                    file.types[i] = names[i].equals("short") ? SHORT : names[i].equals("int") ? INT : STRING;
                }
            } else {
                lines.addElement(splitCells(line));
            }
        }
        // A file with no header has no types, so every column reads as String[].
        if (file.types == null) {
            file.types = new int[0];
        }
        file.rows = new String[lines.size()][];
        lines.copyInto(file.rows);
        return file;
    }

    private static String[] splitCells(String line) {
        Vector cells = new Vector();
        int start = 0;
        while (true) {
            // Unlike DataReader.split, empty cells are kept: "a||b" gives three cells and a
            // trailing '|' gives a final "". So a row always has at least one cell.
            int end = line.indexOf('|', start);
            if (end < 0) {
                cells.addElement(line.substring(start).trim());
                break;
            }
            cells.addElement(line.substring(start, end).trim());
            start = end + 1;
        }
        String[] result = new String[cells.size()];
        cells.copyInto(result);
        return result;
    }

    /**
     * One column over all rows: short[], int[] or String[] by the column's type.
     */
    public Object getColumn(int column) {
        // A column past the header's end is read as text.
        int type = column < types.length ? types[column] : STRING;
        if (type == STRING) {
            String[] values = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                values[i] = column < rows[i].length ? rows[i][column] : "";
            }
            return values;
        }
        int[] ints = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            String cell = column < rows[i].length ? rows[i][column] : "";
            // An empty or missing cell gives 0; any other non-numeric cell throws
            // NumberFormatException.
            ints[i] = cell.length() == 0 ? 0 : Integer.parseInt(cell);
        }
        if (type == INT) {
            return ints;
        }
        short[] shorts = new short[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // The cast keeps the low 16 bits, so 40000 reads as -25536.
            shorts[i] = (short) ints[i];
        }
        return shorts;
    }

    /**
     * Every cell of one row as text.
     */
    public String[] getRow(int row) {
        return rows[row];
    }

    /**
     * The row whose first cell equals key, or null.
     */
    public String[] getRecord(String key) {
        for (int i = 0; i < rows.length; i++) {
            // Only the first cell is compared, and with duplicate keys the first row wins.
            if (rows[i][0].equals(key)) {
                return rows[i];
            }
        }
        return null;
    }

    /**
     * types are kept: after close, getColumn gives empty arrays and getRecord gives null.
     */
    public void close() {
        rows = new String[0][];
    }
}
