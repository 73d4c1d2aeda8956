package unnamed;

import java.io.IOException;

/**
 * A piece of equipment. kind 1 is a person's (equipType 1 weapon, 3 and 4 the other slots), kind 3
 * a tank's (equipType 5 main gun, 6 second gun, 7 launcher, 8 chassis). Rows come from
 * /data/rzhuangbei.db (kind 1) and /data/chzhuangbei.db (kind 3), one row per id:
 * id | name | equipType | range | six base stats | five values | price | sellPrice | sortOrder | info
 * Tank weapon stats: 0 attack, 1 ammo, 3 hit bonus, 5 effect code of the next launcher shot;
 * chassis: 0 hp, 1 armour, 4 block, 5 speed. values[4] (tank weapon) or values[3] (person weapon)
 * is the range of a shot: 0 one enemy, 1 every enemy. range picks the bullet pattern.
 * Level L (0 to 9) scales every base stat by (10 + L) / 10.
 */
public final class EquipItem extends Item {
    public int equipType;
    public int level;
    public int slot; // battle: sprite index of the weapon's muzzle effect
    public int[] baseValues; // the table's stats, level 0
    public int[] limitValues; // the stats at this level, full ammo
    public int[] stats; // live stats: ammo left, effect code
    public int[] values;

    private static DataFile tankTable;
    private static DataFile personTable;

    public EquipItem() {
    }

    public EquipItem(int id) {
        this.id = id;
    }

    /**
     * 0 opens the tank equipment table, 1 the person equipment table; closeTable closes both.
     * A load with the table closed opens it itself.
     */
    public static void openTable(int table) {
        // Each table is opened only once until closeTable. A table number other than 0 or 1 opens
        // nothing.
        if (table == 0 && tankTable == null) {
            tankTable = DataFile.open("/data/chzhuangbei.db");
        } else if (table == 1 && personTable == null) {
            personTable = DataFile.open("/data/rzhuangbei.db");
        }
    }

    public static void closeTable() {
        if (tankTable != null) {
            tankTable.close();
            tankTable = null;
        }
        if (personTable != null) {
            personTable.close();
            personTable = null;
        }
    }

    /**
     * Reads this id's row from the table of its kind (1 person, anything else tank) and sets the
     * stats for the current level.
     */
    public final void loadFromTable() {
        // kind and id must be set first.
        openTable(kind == 1 ? 1 : 0);
        // id must have a row in that table; a null row throws at fields[1].
        String[] fields = (kind == 1 ? personTable : tankTable).getRecord("" + id);
        itemName = fields[1];
        equipType = Integer.parseInt(fields[2]);
        range = Integer.parseInt(fields[3]);
        baseValues = new int[6];
        for (int i = 0; i < baseValues.length; i++) {
            // Cells 4 to 9 are the base stats and 10 to 14 the values, as in the row layout above.
            baseValues[i] = Integer.parseInt(fields[4 + i]);
        }
        values = new int[5];
        for (int i = 0; i < values.length; i++) {
            values[i] = Integer.parseInt(fields[10 + i]);
        }
        cost = Integer.parseInt(fields[15]);
        sellPrice = Integer.parseInt(fields[16]);
        sortOrder = Integer.parseInt(fields[17]);
        info = fields[18];
        // The current level is kept, so it must be set before loading; a new item is level 0.
        setLevel(true, (short) level);
    }

    /**
     * Sets the level; with recompute the stats are worked out again for it (full ammo).
     */
    public final void setLevel(boolean recompute, short level) {
        this.level = level;
        if (recompute) {
            limitValues = new int[baseValues.length];
            for (int i = 0; i < limitValues.length; i++) {
                // Integer division rounds down. Base 120 at level 5 gives 120 * 15 / 10 = 180,
                // while 7 at level 1 gives 77 / 10 = 7.
                limitValues[i] = baseValues[i] * (10 + level) / 10;
            }
            stats = new int[limitValues.length];
            // stats is a separate array: battle spends ammo in it while limitValues keeps the full
            // amount.
            System.arraycopy(limitValues, 0, stats, 0, stats.length);
        }
    }

    public final void copyTo(EquipItem item) {
        item.id = id;
        item.kind = kind;
        item.itemName = itemName;
        item.info = info;
        item.cost = cost;
        item.sellPrice = sellPrice;
        item.sortOrder = sortOrder;
        item.itemType = itemType;
        item.range = range;
        item.equipType = equipType;
        item.level = level;
        item.slot = slot;
        // The arrays are copied so the two items never share live stats. The strings are shared,
        // being immutable.
        item.baseValues = copy(baseValues);
        item.limitValues = copy(limitValues);
        item.stats = copy(stats);
        item.values = copy(values);
    }

    private static int[] copy(int[] array) {
        if (array == null) {
            return null;
        }
        int[] result = new int[array.length];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    /** The live stats; battle changes them in place. */
    public final int[] getStats() {
        // The array itself is returned, not a copy.
        return stats;
    }

    public final int[] getBaseStats() {
        return baseValues;
    }

    public final int[] getMaxStats() {
        return limitValues;
    }

    public final int[] getValues() {
        return values;
    }

    /**
     * The whole item is written, so reading it back needs no table.
     */
    public final void writeState(DataStream stream) throws IOException {
        // The field order must match readState exactly; a new field goes into both at the same
        // place. slot is not saved and keeps its old value on reading.
        stream.writeInt(kind);
        stream.writeInt(id);
        stream.writeInt(level);
        // itemName and info must not be null, and writeUTF allows at most 65535 encoded bytes.
        stream.writeUTF(itemName);
        stream.writeUTF(info);
        stream.writeInt(equipType);
        stream.writeInt(range);
        stream.writeInt(cost);
        stream.writeInt(sellPrice);
        stream.writeInt(sortOrder);
        stream.writeInt(itemType);
        // Each array is written as its length, then its values; all four arrays must be non-null.
        writeArray(stream, baseValues);
        writeArray(stream, limitValues);
        writeArray(stream, stats);
        writeArray(stream, values);
    }

    public final void readState(DataStream stream) throws IOException {
        kind = stream.readInt();
        id = stream.readInt();
        level = stream.readInt();
        itemName = stream.readUTF();
        info = stream.readUTF();
        equipType = stream.readInt();
        range = stream.readInt();
        cost = stream.readInt();
        sellPrice = stream.readInt();
        sortOrder = stream.readInt();
        itemType = stream.readInt();
        baseValues = readArray(stream);
        limitValues = readArray(stream);
        stats = readArray(stream);
        values = readArray(stream);
    }

    /** The same layout as writeState. */
    public final void writeExtra(DataStream stream) throws IOException {
        // writeExtra and readExtra use the same bytes as writeState and readState, so either pair
        // can read what the other wrote.
        writeState(stream);
    }

    public final void readExtra(DataStream stream) throws IOException {
        readState(stream);
    }

    private static void writeArray(DataStream stream, int[] array) throws IOException {
        stream.writeInt(array.length);
        for (int i = 0; i < array.length; i++) {
            stream.writeInt(array[i]);
        }
    }

    private static int[] readArray(DataStream stream) throws IOException {
        int[] array = new int[stream.readInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = stream.readInt();
        }
        return array;
    }
}
