package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The right soft key on the map opens the purchase menu of /smsmenu.s; an entry shows its text;
 * buying answers unpaid (2) and grants nothing; back returns where it came from. The same for the battle
 * offers (revive: entry 10, special: entry 13).
 */
@RunWith(MidletRunner.class)
public class PurchaseTest {
    /**
     * Nine zero bytes are the settings of a player who bought nothing.
     */
    private static final byte[] UNPAID = new byte[9];

    /** Left soft key twice on a note: the price text, then sending; waits for the failed answer. */
    private static void buyAndFail(final SmsNoteScreen sms) {
        // From the entry's text (state 1), the first left soft key shows the price (state 5) and
        // the second sends.
        StartSteps.hold(Emulator.LEFT_SOFT);
        SaveSteps.waitScreenState("the price text", sms, 5);
        StartSteps.hold(Emulator.LEFT_SOFT);
        StartSteps.waitFor("the failed purchase", new StartSteps.Condition() {
            public boolean holds() {
                String cue = (String) BattleSteps.get(sms, "pendingText");
                // Both the screen state and the pending text must show the failure before
                // asserting; the state alone may change before the cue is set.
                return SaveSteps.screenState(sms) == 2 && cue != null && cue.startsWith("\u8d2d\u4e70\u5931\u8d25");
            }
        });
        // 2 is the unpaid answer.
        assertEquals("the answer: not sent", 2, sms.getState());
        SaveSteps.waitScreenState("the note again", sms, 1);
        assertArrayEquals("nothing granted", UNPAID, SmsNoteScreen.settings);
        assertEquals(0, SmsNoteScreen.moneyMultiple);
        assertEquals(0, SmsNoteScreen.shield);
    }

    @Test
    public void mapMenuAndBattleOffersStayUnpaid() {
        final BeginMidlet midlet = SaveSteps.startToMap();
        final SmsNoteScreen sms = midlet.smsScreen;

        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("the purchase menu", midlet, 1901);
        SaveSteps.waitTop("the purchase menu on top", sms);
        SaveSteps.waitScreenState("the menu rows", sms, 0);
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitScreenState("the first entry's text", sms, 1);
        buyAndFail(sms);
        // Reloading from the purchase record shows the failed purchase was not stored either.
        SaveManager.loadBuyRecord();
        assertArrayEquals("nothing stored either", UNPAID, SmsNoteScreen.settings);

        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitScreenState("back to the menu rows", sms, 0);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("back on the map", midlet, 1201);
        SaveSteps.waitTop("the map on top", BeginMidlet.mapScene);

        // A menu of seven rows takes the keys too (built by the test's script in place of the three).
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("the purchase menu again", midlet, 1901);
        SaveSteps.waitTop("the purchase menu on top again", sms);
        // With the count at 0, the script's rows replace the menu's rows instead of being added
        // after them.
        BattleSteps.set(sms, "itemCount", Integer.valueOf(0));
        ScriptManager.getInstance().createActor("/t/note.s", sms).runLabel("seven");
        StartSteps.holdAction(Canvas.DOWN);
        // DOWN moves from row 0 to row 1, so the new rows take keys.
        assertEquals(1, ((Number) BattleSteps.get(sms, "selectedIndex")).intValue());
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("back on the map again", midlet, 1201);

        // A battle (an encounter, as MapScene asks for it; m1 has no enemy layout, so a fixed enemy list),
        // then its two offers as BattleScene's mode 8 asks for them.
        BattleScene.levelIndex = 1;
        // m1 has no enemy layout, so the battle needs a fixed enemy list.
        BattleScene.presetEnemyIds = new int[] {1, 2};
        // The encounter is asked for the same way MapScene asks for it.
        midlet.onStateChange(1601, 0, 0, null);
        SaveSteps.waitState("the battle", midlet, 1601);
        StartSteps.waitFor("the battle loaded", new StartSteps.Condition() {
            public boolean holds() {
                return BaseScreen.state == 1;
            }
        });
        final BattleScene battle = midlet.battle;

        BattleSteps.set(battle, "skipResult", Boolean.TRUE);
        // Mode 8 asks first for the special offer (entry 13), then for the revive offer (entry
        // 10).
        battle.mode = 8;
        SaveSteps.waitState("the special offer", midlet, 1901);
        SaveSteps.waitScreenState("the special's text", sms, 1);
        assertEquals(13, ((Number) BattleSteps.get(sms, "selectedIndex")).intValue());
        buyAndFail(sms);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("back in the battle", midlet, 1601);
        assertEquals("special declined: the player's turn again", 3, battle.mode);

        battle.mode = 8;
        SaveSteps.waitState("the revive offer", midlet, 1901);
        SaveSteps.waitScreenState("the revive text", sms, 1);
        assertEquals(10, ((Number) BattleSteps.get(sms, "selectedIndex")).intValue());
        buyAndFail(sms);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("back in the battle to lose it", midlet, 1601);
        assertEquals("revive declined: defeat", 7, battle.mode);
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitState("the defeat leaves for the map", midlet, 1201);
        // levelIndex is static, so it is set back for the other tests.
        BattleScene.levelIndex = 0;
    }

    @Test
    public void aPurchaseSetByTheTestsOwnCallIsKept() {
        // Nothing in the game grants it: the test's own script call does (setShield, as the SMS script would
        // on the answer 1), and it is saved in the purchase record.
        Emulator.boot();
        SmsNoteScreen screen = new SmsNoteScreen();
        ScriptManager.getInstance().createActor("/t/note.s", screen).runLabel("shield");
        assertEquals(1, SmsNoteScreen.shield);
        // The values are cleared in memory so that the reload proves they came from the record.
        SmsNoteScreen.shield = 0;
        SmsNoteScreen.settings = new byte[9];
        SaveManager.loadBuyRecord();
        assertEquals("kept in jb2_buyRecordName", 1, SmsNoteScreen.shield);

        // Zeros are saved back so that the stored record is unpaid again for the other tests.
        SmsNoteScreen.shield = 0;
        SmsNoteScreen.settings = new byte[9];
        SaveManager.saveBuyRecord();
    }
}
