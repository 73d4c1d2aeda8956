/*
 * Checks that SaveManager and SmsNoteScreen read back what they wrote: a time, a slot's names, the
 * chip bonuses with their used flags, the purchase settings with the dirty flags, and the note
 * records a script writes. Each test fills static fields, saves, clears them, loads and compares.
 * The slot 9 cases show what reading an unwritten slot gives. The purchase test writes an empty
 * record again at its end, so the other tests find no purchases.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import harness.Emulator;
import harness.MidletRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The save format: what the save stores write is read back the same (time, names, chips, purchases, notes). */
@RunWith(MidletRunner.class)
public class SaveFormatTest {
    @Before
    public void boot() {
        // Runs before each test, so every test begins on a freshly started emulator.
        Emulator.boot();
    }

    @Test
    public void timeAndNamesRoundTrip() {
        // The low word has its top bit set: it must not be read back as a negative number.
        SaveManager.saveTime(0x1FFFFFFFFL, (byte) 5);
        // 0x1FFFFFFFF is 8589934591, with a high word of 1 and a low word of 0xFFFFFFFF, so both
        // halves must survive the round trip.
        assertEquals(0x1FFFFFFFFL, SaveManager.loadTime((byte) 5));
        assertEquals("a missing slot reads 0", 0L, SaveManager.loadTime((byte) 9));

        SaveManager.saveNames(new String[] {"\u4e3b\u89d2\u540d       \u58a8\u8a00", "1:5  \u5c0f\u9547"}, 5);
        String[] names = SaveManager.loadNames(5);
        assertEquals("\u4e3b\u89d2\u540d       \u58a8\u8a00", names[0]);
        assertEquals("1:5  \u5c0f\u9547", names[1]);
        // Slot 9 is never written here, yet loadNames still returns an array, with a null first
        // entry.
        assertNull("a missing slot has no name", SaveManager.loadNames(9)[0]);
    }

    @Test
    public void chipsRoundTrip() {
        Counters.resetState();
        Actor.moneyFlatBonus = 5;
        Actor.chipEffectBits = 1 << 12;
        Fighter.dodgePercentBonus = 7;
        Hero.dotResist = -3;
        Counters.usedFlags = new byte[] {1, 0, 1};
        SaveManager.saveChip(5);

        Counters.resetState();
        // The array is null before loading, so the equal array checked below can only come from
        // loadChip itself.
        Counters.usedFlags = null;
        SaveManager.loadChip(5);
        assertEquals(5, Actor.moneyFlatBonus);
        assertEquals(1 << 12, Actor.chipEffectBits);
        assertEquals(7, Fighter.dodgePercentBonus);
        assertEquals(-3, Hero.dotResist);
        assertArrayEquals(new byte[] {1, 0, 1}, Counters.usedFlags);

        Counters.resetState();
        // After resetState the bonus is 0, and loading the unwritten slot 9 must leave it at 0.
        SaveManager.loadChip(9);
        assertEquals("a missing slot changes nothing", 0, Actor.moneyFlatBonus);
    }

    @Test
    public void purchaseSettingsRoundTrip() {
        // The test's own call sets the purchase settings; nothing in the game grants them.
        SmsNoteScreen.settings = new byte[] {100, 2, 1, 10, 3, 0, 4, 1, 0};
        Counters.dirtyFlags = new byte[] {0, 1};
        SaveManager.saveBuyRecord();
        // Every field the record fills is cleared first, so each assertion below can pass only
        // through loadBuyRecord.
        SmsNoteScreen.settings = new byte[9];
        SmsNoteScreen.moneyMultiple = SmsNoteScreen.noteNum = SmsNoteScreen.shield = SmsNoteScreen.discount = 0;
        SmsNoteScreen.sendedAllNum = SmsNoteScreen.buyMoneyTime = SmsNoteScreen.haveKey = 0;
        Counters.dirtyFlags = null;

        SaveManager.loadBuyRecord();
        assertEquals(100, SmsNoteScreen.moneyMultiple);
        assertEquals(2, SmsNoteScreen.noteNum);
        assertEquals(1, SmsNoteScreen.shield);
        assertEquals(10, SmsNoteScreen.discount);
        assertEquals(3, SmsNoteScreen.sendedAllNum);
        assertEquals(4, SmsNoteScreen.buyMoneyTime);
        assertEquals(1, SmsNoteScreen.haveKey);
        assertArrayEquals(new byte[] {0, 1}, Counters.dirtyFlags);

        // Leave the stores unpaid again for the other tests.
        SmsNoteScreen.settings = new byte[9];
        SmsNoteScreen.moneyMultiple = SmsNoteScreen.noteNum = SmsNoteScreen.shield = SmsNoteScreen.discount = 0;
        SmsNoteScreen.sendedAllNum = SmsNoteScreen.buyMoneyTime = SmsNoteScreen.haveKey = 0;
        Counters.dirtyFlags = null;
        SaveManager.saveBuyRecord();
    }

    @Test
    public void noteRecordsAreReadBackAsWritten() {
        SmsNoteScreen screen = new SmsNoteScreen();
        ScriptManager.getInstance().createActor("/t/note.s", screen).runLabel("records");
        byte[] sends = (byte[]) SaveSteps.getStatic(SmsNoteScreen.class, "sendCounts");
        byte[] registers = (byte[]) SaveSteps.getStatic(SmsNoteScreen.class, "registerValues");
        assertEquals(3, sends[0]);
        assertEquals(5, registers[0]);
        // The counts are private statics read by reflection. Zeroing them and then calling
        // loadRecords shows that loadRecords puts the script's values back.
        sends[0] = 0;
        registers[0] = 0;

        SmsNoteScreen.loadRecords();
        assertEquals(3, sends[0]);
        assertEquals(5, registers[0]);
    }
}
