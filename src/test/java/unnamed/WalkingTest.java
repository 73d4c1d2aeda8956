package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The leader walks tile by tile, walls stop it, the camera follows, the party follows in a chain. */
@RunWith(MidletRunner.class)
public class WalkingTest {
    @Test
    public void walksBlockedByWallsWithCameraAndPartyFollowing() {
        MapSteps.toTown();
        // Captured once; the later checks read this leader.
        final Actor leader = MapScene.routeLeader;
        assertSame("the hero leads", MapScene.soldiers[0], leader);
        assertEquals(7, leader.getTileX());
        assertEquals(7, leader.getTileY());

        // Four tiles left; the friend comes after along the same tiles.
        MapSteps.walkTo(Canvas.LEFT, 3, 7);
        final Fighter friend = MapScene.soldiers[1];
        // The friend lags behind, so this waits for it to reach the leader's last tile.
        MapSteps.waitFor("the friend follows onto the leader's last tile", new StartSteps.Condition() {
            public boolean holds() {
                return friend.getTileX() == 3 && friend.getTileY() == 7;
            }
        });

        // (2,6), (3,6) and (4,6) are walls: no way round the corner, the leader only turns up.
        MapSteps.bump(Canvas.UP);
        // Blocked: the tile is unchanged and only the direction turns.
        assertEquals(3, leader.getTileX());
        assertEquals(7, leader.getTileY());
        assertEquals("facing up", 2, leader.getDirection());

        // Far right: the camera scrolls to the map's right edge (14 tiles = 336 px on a 240 px screen).
        MapSteps.walkTo(Canvas.RIGHT, 11, 7);
        MapSteps.waitFor("the camera follows to the right edge", new StartSteps.Condition() {
            public boolean holds() {
                // Tiles are 24 px (336 / 14), so the right edge is reached at 336 - 240 = 96.
                return MapScene.tileMap.scrollX == 96;
            }
        });
    }
}
