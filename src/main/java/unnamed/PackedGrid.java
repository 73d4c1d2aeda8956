/*
 * Holds a kind, a width and a height as bytes, plus an int array in which each entry packs two
 * 16-bit values. The cursor field picks which entry getPackedHigh and getPackedLow decode. The
 * constructor ignores its third and fourth arguments.
 */
package unnamed;

public final class PackedGrid {

	public byte kind;

	private byte width;

	private byte height;

	private int[] packedData;

	int cursor;

	long stamp;

	public PackedGrid(int kind, int width, int unused1, int unused2, int height, int[] packedData) {
		this.kind = (byte) kind;
		this.width = (byte) width;
		this.height = (byte) height;
		this.packedData = packedData;
	}

	public final int getWidth() {
		// The mask undoes sign extension: a width of 200 is stored as -56 and read back as 200.
		return width & 255;
	}

	public final int getHeight() {
		return height & 255;
	}

	public final int getLength() {
		if (packedData == null) {
			return 0;
		} else {
			return packedData.length;
		}
	}

	private int getPacked(int index) {
		// With null data the length is 0, so every cursor throws.
		if (index < 0 || index >= getLength()) {
			throw new IndexOutOfBoundsException();
		}
		return packedData[index];
	}

	// each entry packs two 16-bit values: high half and low half
	public final int getPackedHigh() {
		// For example, 0x00030005 gives high 3 and low 5. The mask also drops the sign bits that
		// the arithmetic shift brings in.
		return getPacked(cursor) >> 16 & 0xFFFF;
	}

	public final int getPackedLow() {
		return getPacked(cursor) & 0xFFFF;
	}
}
