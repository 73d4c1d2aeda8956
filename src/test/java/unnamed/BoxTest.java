/*
 * Walks the hero in town to a closed box and bumps it open. It bumps the box a second time to
 * check that the open flag stays set and no second reward is given.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Walking into a closed box opens it, gives its item, and it stays open. */
@RunWith(MidletRunner.class)
public class BoxTest {
    @Test
    public void opensTheBoxOnce() {
        MapSteps.toTown();
        assertFalse(BoxState.isBoxOpen(1));
        final int before = Actor.countPersonItem(1);
        MapSteps.walkTo(Canvas.DOWN, 7, 10);
        MapSteps.walkTo(Canvas.LEFT, 4, 10);

        // Box 1 stands at (3,10).
        MapSteps.bump(Canvas.LEFT);
        // Flag and bag are checked only after the reward message shows.
        MapSteps.waitFor("the reward message", new StartSteps.Condition() {
            public boolean holds() {
                return MapSteps.talking();
            }
        });
        assertTrue("the box is open for good", BoxState.isBoxOpen(1));
        assertEquals("two more small medicines (item 1)", before + 2, Actor.countPersonItem(1));
        MapSteps.closeDialogs();

        // An open box gives nothing more.
        MapSteps.bump(Canvas.LEFT);
        // The pause gives a second message, if any, time to appear before talking() and the count
        // are checked again.
        StartSteps.sleep(300);
        assertFalse(MapSteps.talking());
        assertEquals(before + 2, Actor.countPersonItem(1));
        assertEquals(1, MapScene.phase);
    }
}
