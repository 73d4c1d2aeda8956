/*
 * Checks the game's data layer without starting a MIDlet. DataFile tables hand back columns typed
 * per table (String[], int[], short[]), along with rows and records found by key. An EquipItem
 * read from its table scales its stats by level and comes back whole from a record store through
 * DataStream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import harness.Emulator;
import harness.MidletRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The tables the battle reads (typed columns, rows, records) and equipment levels and saves. */
@RunWith(MidletRunner.class)
public class BattleDataTest {
    @Test
    public void tablesGiveTypedColumnsRowsAndRecords() {
        DataFile layout = DataFile.open("/data/EnemyLayout.db");
        assertArrayEquals(new String[] {"m2"}, (String[]) layout.getColumn(1));
        assertEquals("11 cells: 4 pairs and the background", 11, layout.getRow(0).length);
        // The same getColumn call yields int[] here and short[] below, so each caller must know
        // its table's column type.
        assertArrayEquals(new int[] {1, 2}, (int[]) DataFile.open("/data/NPC.db").getColumn(0));
        short[] roles = (short[]) DataFile.open("/data/chushi.db").getColumn(0);
        assertEquals(120, roles[0]);
        String[] medicine = DataFile.open("/data/rdaoju.db").getRecord("1");
        assertEquals("小药包", medicine[1]);
        // A key with no record gives null, not an exception.
        assertNull(DataFile.open("/data/rdaoju.db").getRecord("99"));
    }

    @Test
    public void equipmentLevelsAndSaves() throws Exception {
        // Record stores need the booted device; the first test reads tables only and does not
        // boot.
        Emulator.boot();
        EquipItem gun = new EquipItem(1);
        gun.kind = 3;
        gun.loadFromTable();
        assertEquals("75炮", gun.itemName);
        assertEquals("main gun", 5, gun.equipType);
        assertEquals(30, gun.getStats()[0]);
        // Level 5 applies 15/10 to the base: 30 * 15 / 10 = 45.
        gun.setLevel(true, (short) 5);
        assertEquals("level 5: 15/10 of the base", 45, gun.getStats()[0]);
        assertEquals(30, gun.getMaxStats()[1]);
        gun.getStats()[1]--; // a shell fired

        // Deleting first makes the save start from an empty store.
        DataStream.deleteStore("battle_test");
        DataStream out = new DataStream();
        out.open("battle_test", 6);
        gun.writeState(out);
        out.close();
        DataStream in = new DataStream();
        assertEquals(true, in.open("battle_test", 1));
        EquipItem back = new EquipItem();
        back.readState(in);
        in.close();
        assertEquals(5, back.level);
        assertEquals("75炮", back.itemName);
        // Comparing whole arrays checks that both the level-scaled stats and the spent shell (29
        // of 30) survive the save.
        assertArrayEquals(gun.getStats(), back.getStats());
        assertArrayEquals(gun.getBaseStats(), back.getBaseStats());
        assertEquals(29, back.getStats()[1]);
        assertEquals(false, new DataStream().open("no_such_store", 1));
    }
}
