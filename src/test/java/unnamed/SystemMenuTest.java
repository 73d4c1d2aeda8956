/*
 * Starts the game onto the map and opens the system menu with the left soft key, then walks its
 * entries by game actions. It saves into the second slot and reads the save back through
 * SaveManager. It opens and leaves the purchase screen with the right soft key, then picks the
 * last entry to return to the map. Each move is checked by the MIDlet's state code and by which
 * layer is on top.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The left soft key on the map opens the system menu: save to a slot, the purchase menu, back. */
@RunWith(MidletRunner.class)
public class SystemMenuTest {
    @Test
    public void saveToASlotPurchaseMenuAndBack() {
        final BeginMidlet midlet = SaveSteps.startToMap();
        final SystemMenu menu = BeginMidlet.systemMenu;

        StartSteps.hold(Emulator.LEFT_SOFT);
        SaveSteps.waitState("the system menu", midlet, 1701);
        SaveSteps.waitTop("the system menu on top", menu);

        // entries: 0 save, 1 purchases, 2 back to the map
        StartSteps.holdAction(Canvas.FIRE);
        // FIRE on entry 0 opened the slot list; DOWN moves to the second slot, which SaveManager
        // reads back as slot index 1.
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        String[] names = SaveManager.loadNames(1);
        assertNotNull("slot 2 holds a save", names[0]);
        assertTrue(names[0], names[0].endsWith(MapScene.soldiers[0].name));
        assertTrue(names[1], names[1].indexOf(':') > 0);
        assertTrue("the play time is saved", SaveManager.loadTime((byte) 1) > 0);

        StartSteps.hold(Emulator.RIGHT_SOFT);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitState("the purchase screen", midlet, 1901);
        SaveSteps.waitTop("the purchase screen on top", midlet.smsScreen);
        assertEquals("entry 12: a note, not the menu", 1, SaveSteps.screenState(midlet.smsScreen));

        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitState("back in the system menu", midlet, 1701);
        SaveSteps.waitTop("the system menu on top again", menu);

        // One DOWN from the purchases entry, where the cursor was left, reaches entry 2, back to
        // the map.
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitState("back on the map", midlet, 1201);
        SaveSteps.waitTop("the map on top", BeginMidlet.mapScene);
    }
}
