/*
 * Walks the two-person party onto the tank parked at (5,12) in town and declines the tow prompt.
 * It boards with key 1, drives two tiles right, and gets out again with key 1. At each step it
 * checks which actor leads the route, the links between tank and hero (selectedIndex and
 * heroIndex), the hero's visibility and the first entry of MapScene.orders.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The tow prompt on a parked tank, boarding it (key 1), driving it, getting out (key 1). */
@RunWith(MidletRunner.class)
public class TankTest {
    @Test
    public void boardsDrivesAndLeavesTheTank() {
        final BeginMidlet midlet = MapSteps.toTown();
        // actors[0] is the tank and soldiers[0] the hero on foot; both references are kept to
        // check they change roles and back.
        final Hero tank = MapScene.actors[0];
        final Fighter hero = MapScene.soldiers[0];
        assertEquals(5, tank.getTileX());
        assertEquals(12, tank.getTileY());

        MapSteps.walkTo(Canvas.DOWN, 7, 12);
        MapSteps.walkTo(Canvas.LEFT, 5, 12);
        // Standing on the parked tank: "tow / don't tow?".
        MapSteps.waitFor("the tow prompt", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.sideDialog != null;
            }
        });
        // DOWN moves from the first answer to the second, and FIRE picks it, so the party is not
        // towed.
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        MapSteps.waitFor("no tow; the map takes keys", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.sideDialog == null;
            }
        });
        assertEquals("not towed: the party is still the two people", 2, MapScene.orders.length);

        // Key 1: every person standing on a free tank gets in.
        MapSteps.hold(Canvas.KEY_NUM1);
        MapSteps.waitFor("in the tank", new StartSteps.Condition() {
            public boolean holds() {
                return MapScene.routeLeader == tank;
            }
        });
        // While the hero drives, both links are 0; after leaving, both are reset to -1, as checked
        // below.
        assertEquals("the hero drives", 0, tank.selectedIndex);
        assertEquals(0, hero.heroIndex);
        assertFalse("the hero is inside", hero.visible);
        // orders[0][0] reads 0 while driving and 1 again on foot.
        assertEquals(0, MapScene.orders[0][0]);

        // Driving moves the tank itself from tile 5 to tile 7; the hero later steps out onto that
        // same tile.
        MapSteps.walkTo(Canvas.RIGHT, 7, 12);
        assertEquals(7, tank.getTileX());

        // Key 1 again: out of the tank, which stays parked where it is.
        MapSteps.hold(Canvas.KEY_NUM1);
        MapSteps.waitFor("on foot", new StartSteps.Condition() {
            public boolean holds() {
                return MapScene.routeLeader == hero;
            }
        });
        assertTrue(hero.visible);
        assertEquals(7, hero.getTileX());
        assertEquals(12, hero.getTileY());
        assertEquals(-1, tank.selectedIndex);
        assertEquals(-1, hero.heroIndex);
        assertEquals(1, MapScene.orders[0][0]);
        assertEquals(7, tank.getTileX());
        assertNull(midlet.sideDialog);
        // The tank keeps its animation after being left, standing parked at (7,12).
        assertNotNull(tank.animation);
        assertSame(hero, MapScene.soldiers[0]);
    }
}
