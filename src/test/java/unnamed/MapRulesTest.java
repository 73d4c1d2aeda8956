package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.MidletRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the map jobs rest on, on the town map outside the game's screens: blocked tiles, the chain, box flags. */
@RunWith(MidletRunner.class)
public class MapRulesTest {
    private MapScene scene;

    private static boolean started;

    @Before
    public void townWithoutParty() {
        // Images are read through the running MIDlet; the map scene itself is not shown.
        if (!started) {
            Emulator.start("basic.BeginMidlet");
            started = true;
        }
        scene = new MapScene();
        MapScene.reset();
        MapScene.clearSteps();
        scene.loadMap("/m1.m");
        MapScene.cursor2 = unit(7, 7);
    }

    /** A person with a body, standing on (col, row). */
    private static Fighter unit(int col, int row) {
        Fighter f = new Fighter(100);
        f.animation = ResourceLoader.loadSprite("/role/actor1.sprite", "/role/actor1.png");
        f.setTilePosition(col, row);
        f.setTile(col, row);
        return f;
    }

    @Test
    public void wallsPeopleAndBoxesBlockTheWay() {
        assertTrue(MapScene.isWalkable(7, 8));
        assertFalse("border wall", MapScene.isWalkable(0, 5));
        assertFalse("inner wall", MapScene.isWalkable(3, 6));
        assertFalse("outside the map", MapScene.isWalkable(-1, 5));
        assertFalse("outside the map", MapScene.isWalkable(14, 5));

        Sprite person = new Sprite();
        person.setTilePosition(5, 5);
        MapScene.addBgObject(person);
        assertFalse("a person stands there", MapScene.isWalkable(5, 5));
        person.mirrored = true;
        assertTrue("a person set to let others pass", MapScene.isWalkable(5, 5));

        Box box = new Box(7);
        box.setTilePosition(8, 8);
        MapScene.addSprite(box);
        assertFalse("a box stands there", MapScene.isWalkable(8, 8));

        MapScene.cursor2.experience = 1;
        assertTrue("flying passes walls", MapScene.isWalkable(3, 6));
        assertFalse("but not out of the map", MapScene.isWalkable(-1, 6));
        MapScene.cursor2.experience = 0;
    }

    @Test
    public void theFollowerWalksTheLeadersTiles() {
        Fighter leader = unit(7, 7);
        Fighter follower = unit(7, 8);
        leader.dead = true;
        follower.dead = true;
        MapScene.soldiers = new Fighter[] {leader, follower};
        MapScene.orders = new int[][] {{1, 0}, {1, 1}};
        scene.rebuildRoutes();
        assertTrue(MapScene.cursor2 == leader);

        // The leader steps up to (7,6) as its walk does (MapScene.dispose, phase 2).
        leader.setTile(7, 6);
        MapScene.phase = 2;
        for (int i = 0; i < 20 && MapScene.phase == 2; i++) {
            scene.dispose();
        }
        assertEquals(1, MapScene.phase);
        assertEquals(6, leader.getTileY());
        // The follower now walks to the tile the leader reached, over the tile it left.
        for (int i = 0; i < 20; i++) {
            scene.update();
        }
        assertEquals(7, follower.getTileX());
        assertEquals(6, follower.getTileY());
    }

    @Test
    public void boxFlagsSurviveASave() throws Exception {
        BoxState.reset();
        BoxState.openBox(3);
        BoxState.openBox(5);
        BoxState.closeBox(5);
        assertTrue(BoxState.isBoxOpen(3));
        assertFalse(BoxState.isBoxOpen(5));
        assertFalse("past the last box", BoxState.isBoxOpen(500));

        DataStream out = new DataStream();
        out.open("t_boxes", 6);
        BoxState.save(out);
        out.close();
        BoxState.reset();
        assertFalse(BoxState.isBoxOpen(3));
        DataStream in = new DataStream();
        assertTrue(in.open("t_boxes", 1));
        BoxState.load(in);
        in.close();
        assertTrue(BoxState.isBoxOpen(3));
        assertFalse(BoxState.isBoxOpen(5));
    }
}
