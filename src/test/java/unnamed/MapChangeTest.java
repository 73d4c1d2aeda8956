package unnamed;

import static org.junit.Assert.assertEquals;

import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The road tile runs its script, which loads the other map through a wipe; and back. */
@RunWith(MidletRunner.class)
public class MapChangeTest {
    @Test
    public void roadLeadsToTheFieldAndBack() {
        MapSteps.toTown();
        MapSteps.walkTo(Canvas.DOWN, 7, 13);
        // (7,14) is the road's event tile.
        Actor hero = MapScene.routeLeader;
        // Stepping onto the event tile runs the road script, and the hero arrives at (7,2) on m2.
        MapSteps.stepOnto(Canvas.DOWN, 7, 14);
        MapSteps.waitForMap("m2");
        assertEquals(7, MapScene.routeLeader.getTileX());
        assertEquals(2, MapScene.routeLeader.getTileY());
        assertEquals("the party came along", "m2", MapScene.soldiers[1].title);
        // The same leader object is kept over the map change.
        assertEquals(hero, MapScene.routeLeader);

        // (7,1) on m2 leads back to (7,13) in town, the tile the hero left from.
        MapSteps.stepOnto(Canvas.UP, 7, 1);
        MapSteps.waitForMap("m1");
        assertEquals(7, MapScene.routeLeader.getTileX());
        assertEquals(13, MapScene.routeLeader.getTileY());
        // The town's people are back.
        assertEquals(1, MapScene.findBgObject(1).getMapObjectId());
    }
}
