/*
 * Starts a new game, saves it to the third slot through the system menu, then spoils money, bag
 * and play time. It loads that slot through the load page and checks that each saved value is
 * back. Keys are pressed as a player would, so each step waits for the screen or state it leads
 * to.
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

/** Continue shows the three slots and loads one: its map, party, items, money and play time. */
@RunWith(MidletRunner.class)
public class ContinueTest {
    @Test
    public void continueLoadsTheSavedSlot() {
        final BeginMidlet midlet = StartSteps.startToMenu();
        final MainMenuScreen menu = MainMenuScreen.instance;
        StartSteps.openCarousel();
        // entries: 0 new game, 1 continue
        StartSteps.holdAction(Canvas.RIGHT);
        // From entry 1 (continue), FIRE opens the slot list; here RIGHT_SOFT only backs out to the
        // menu.
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitTop("continue: the three slots", BeginMidlet.systemMenu);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        SaveSteps.waitTop("back to the main menu", menu);

        // LEFT returns to entry 0 (new game). Menu state 1 is the name prompt, which the next FIRE
        // accepts.
        StartSteps.holdAction(Canvas.LEFT);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("the default name prompt", new StartSteps.Condition() {
            public boolean holds() {
                return menu.state == 1;
            }
        });
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("the first map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201 && BaseScreen.state == 1;
            }
        });

        // The game to save: money, an item, some play time.
        String mapScript = ScriptList.mapScriptName;
        // Recorded before the save so the load can be compared against it.
        String leader = MapScene.soldiers[0].name;
        Actor.money = 4321;
        ItemRecord potion = new ItemRecord(2);
        potion.kind = 0;
        potion.loadFromTable();
        Actor.addToBag(potion);
        int potions = Actor.countPersonItem(2);
        // A large tick count stands for play time, to be found again after the load.
        Display2.tickCount = 100000;

        StartSteps.hold(Emulator.LEFT_SOFT);
        SaveSteps.waitTop("the system menu", BeginMidlet.systemMenu);
        // FIRE on the first system-menu entry, then two DOWNs and FIRE, pick slot index 2, which
        // loadNames(2) must then hold.
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        assertNotNull("slot 3 saved", SaveManager.loadNames(2)[0]);
        // RIGHT_SOFT leaves the slot page; two DOWNs and FIRE lead back to the map.
        StartSteps.hold(Emulator.RIGHT_SOFT);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        SaveSteps.waitState("back on the map", midlet, 1201);

        // Everything changes after the save ...
        Actor.money = 0;
        // Money, bags and ticks are spoiled, so only the load can bring them back.
        Actor.clearAll();
        Display2.tickCount = 0;

        // ... and continue (the page the main menu's continue opens) brings the save back.
        BeginMidlet.systemMenu.openLoad();
        SaveSteps.waitTop("the three slots", BeginMidlet.systemMenu);
        // Two DOWNs again select index 2, the slot just written.
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("the saved map", new StartSteps.Condition() {
            public boolean holds() {
                // Both states are required, so the wait ends only on a map entered after state
                // 1101.
                return midlet.previousState == 1101 && midlet.currentState == 1201 && BaseScreen.state == 1;
            }
        });
        assertEquals(leader, MapScene.soldiers[0].name);
        assertEquals(leader, BeginMidlet.playerName);
        assertEquals(4321, Actor.money);
        assertEquals(potions, Actor.countPersonItem(2));
        // At least rather than equal, since the clock keeps ticking after the load.
        assertTrue("the play time", Display2.tickCount >= 100000);
        assertTrue(Display2.layers.contains(BeginMidlet.mapScene));
        assertEquals("the saved map's script", mapScript, ScriptList.mapScriptName);
    }
}
