/*
 * Stores one entry's values; the constructor keeps row one higher and depth two higher, and
 * ignores component.
 */
package unnamed;

public final class MapEntry {

	int tileId;
	int row;
	int count;
	int depth;
	String label;

	public MapEntry(Dialog component, int tileId, int row, int count, int depth, String label) {
		this.tileId = tileId;
		this.row = row + 1;
		this.count = count;
		this.depth = depth + 2;
		this.label = label;
	}
}
