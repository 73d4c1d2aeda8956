/*
 * Tests the map rules directly on a MapScene loaded from /m1.m, without the game's screens. It
 * covers tile blocking, the follower chain, box flags saved and loaded, party changes made by a
 * script, a person's walk and a saved route, and painting without a painter. The emulator starts
 * once per class so images can load. Before each test the static map state is reset and a bare
 * leader is placed at (7,7).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules walking, talking and boxes rest on, on the town map outside the game's screens: blocked tiles, the chain, box
 * flags, the party changed by a script, people walking and saved mid-route, the map drawn alone.
 */
@RunWith(MidletRunner.class)
public class MapRulesTest {
    private MapScene scene;

    /**
     * Static so the emulator is started only once per class.
     */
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
        // isWalkable depends on the leader's experience, as the flying check shows, so each test
        // gets a fresh leader.
        MapScene.routeLeader = unit(7, 7);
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
        // The mirrored flag alone makes the same person passable.
        person.mirrored = true;
        assertTrue("a person set to let others pass", MapScene.isWalkable(5, 5));

        Box box = new Box(7);
        box.setTilePosition(8, 8);
        MapScene.addSprite(box);
        assertFalse("a box stands there", MapScene.isWalkable(8, 8));

        // With experience 1 on the leader, walls pass but the map's edge does not; the value is
        // set back to 0 afterwards.
        MapScene.routeLeader.experience = 1;
        assertTrue("flying passes walls", MapScene.isWalkable(3, 6));
        assertFalse("but not out of the map", MapScene.isWalkable(-1, 6));
        MapScene.routeLeader.experience = 0;
    }

    @Test
    public void theFollowerWalksTheLeadersTiles() {
        Fighter leader = unit(7, 7);
        Fighter follower = unit(7, 8);
        leader.dead = true;
        follower.dead = true;
        MapScene.soldiers = new Fighter[] {leader, follower};
        MapScene.orders = new int[][] {{1, 0}, {1, 1}};
        // rebuildRoutes takes the leader from the first stop of orders, here person 0.
        scene.rebuildRoutes();
        assertTrue(MapScene.routeLeader == leader);

        // The leader steps up to (7,6) as its walk does (MapScene.dispose, phase 2).
        leader.setTile(7, 6);
        // dispose runs frame by frame while phase is 2, for at most 20 frames. It must bring phase
        // back to 1 with the leader on row 6.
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
        // An index past every box reads as closed rather than failing.
        assertFalse("past the last box", BoxState.isBoxOpen(500));

        DataStream out = new DataStream();
        // The flags are written under t_boxes, reset, then read back: box 3 open and box 5 closed
        // must return.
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

    @Test
    public void peopleLeaveAndJoinTheParty() {
        // The hero 100 leads, the towed tank comes second and the friend 101 third.
        Fighter hero = unit(7, 7);
        hero.setRank(100);
        Fighter friend = unit(7, 9);
        friend.setRank(101);
        Hero tank = new Hero(1);
        MapScene.actors = new Hero[] {tank};
        MapScene.soldiers = new Fighter[] {hero, friend};
        // Stops are kind and index pairs (1 a person, 0 a tank) in route order.
        MapScene.orders = new int[][] {{1, 0}, {0, 0}, {1, 1}};
        MapScene.loadedActors = 2;
        ApiArgs script = ScriptManager.getInstance().createActor("/t/party.s", scene);

        // Once the hero leaves, soldiers holds only the friend. The friend's stop {1, 1} becomes
        // {1, 0}, and the tank, now first, leads.
        script.runLabel("heroLeaves");
        assertArrayEquals("the hero's stop goes, the friend's follows its new index", new int[][] {{0, 0}, {1, 0}},
                MapScene.orders);
        assertSame(friend, MapScene.soldiers[0]);
        assertSame("the tank leads", tank, MapScene.routeLeader);

        script.runLabel("friendLeaves");
        // With the last person gone soldiers is null, and heroJoins then builds an array of
        // exactly one.
        assertNull(MapScene.soldiers);
        script.runLabel("heroJoins");
        assertEquals("no empty slot", 1, MapScene.soldiers.length);
        assertArrayEquals(new int[][] {{0, 0}, {1, 0}}, MapScene.orders);

        // With no tanks and only the hero's stop left, his leaving must null orders.
        MapScene.actors = null;
        MapScene.orders = new int[][] {{1, 0}};
        script.runLabel("heroLeaves");
        assertNull("the only stop leaving clears the route", MapScene.orders);
    }

    @Test
    public void restoringPassesAnEmptyDriverSeatAndSkillSlot() {
        // Passes only if restore gets past the tank's empty seat and skill slots and still heals
        // the hero from 1 to full hp.
        Fighter hero = unit(7, 7);
        hero.currentHp = 1;
        // A parked tank with no driver and empty skill slots, ahead of the hero.
        MapScene.actors = new Hero[] {new Hero(1)};
        MapScene.soldiers = new Fighter[] {hero};
        MapScene.orders = new int[][] {{0, 0}, {1, 0}};
        ScriptManager.getInstance().createActor("/t/party.s", scene).runLabel("restore");
        assertEquals(hero.getMaxHp(), hero.currentHp);
    }

    @Test
    public void aPersonResumesItsScriptOnceAndASavedRouteIsWalkedToItsEnd() throws Exception {
        Sprite person = new Sprite();
        person.name = "p";
        person.animation = ResourceLoader.loadSprite("/role/npc1.sprite", "/role/npc1.png");
        person.placeAt(5, 5);
        // The quiet scene hosts the waiting script, which moveTo resumes when the walk ends.
        ApiArgs waiting = ScriptManager.getInstance().createActor("/t/party.s", SaveSteps.quiet());
        person.moveTo(5, 3, true, -1, waiting);
        // At most 40 steps: the walk from row 5 must end on row 3 with stopListener cleared.
        for (int i = 0; i < 40 && person.state != 0; i++) {
            person.advance();
        }
        assertEquals(3, person.getTileY());
        assertNull("the waiting script is resumed once, then let go", person.stopListener);

        person.setRoute(false, "D2", null);
        // Two steps leave the route under way, so the save holds a half-walked route.
        person.advance();
        person.advance();
        DataStream out = new DataStream();
        out.open("t_route", 6);
        person.save(out);
        out.close();
        Sprite loaded = new Sprite();
        // Only the body is set here; position and route must come from the stream.
        loaded.animation = person.animation;
        DataStream in = new DataStream();
        assertTrue(in.open("t_route", 1));
        loaded.load(in);
        in.close();
        for (int i = 0; i < 40 && loaded.state != 0; i++) {
            loaded.advance();
        }
        // The resumed route must finish, in state 0, on row 5.
        assertEquals("the loaded route ends", 0, loaded.state);
        assertEquals(5, loaded.getTileY());
    }

    @Test
    public void theMapIsDrawnWithNoPainter() {
        // Passes if painting a 240 by 320 image with a null painter throws nothing.
        MapScene.tileMap.setPainter(null);
        MapScene.tileMap.paint(Image.createImage(240, 320).getGraphics());
    }
}
