package unnamed;

import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import javax.microedition.lcdui.Canvas;

/** Steps shared by the map tests: a new game to the town, walking with held keys, dialogs. */
final class MapSteps {
    private MapSteps() {
    }

    /** Starts the MIDlet, takes a new game with the default name and waits until the town takes keys. */
    static BeginMidlet toTown() {
        BeginMidlet midlet = StartSteps.startToMenu();
        StartSteps.newGameToMap(midlet);
        waitForMap("m1");
        return midlet;
    }

    /** Waits until the named map is shown, on top, and waits for the player's keys. */
    static void waitForMap(final String name) {
        StartSteps.waitFor("the map " + name + " shown and taking keys", new StartSteps.Condition() {
            public boolean holds() {
                // A loaded map is not enough: the file name rules out the previous map, the top
                // layer rules out a dialog over it, and standing() rules out a leader still
                // between tiles.
                return MapScene.instance != null && MapScene.instance.active && MapScene.tileMap != null
                        && name.equals(MapScene.tileMap.fileName) && MapScene.phase == 1
                        && Display2.topLayer() == MapScene.instance && standing();
            }
        });
    }

    /** The leader stands on the tile it walked to. */
    static boolean standing() {
        Actor leader = MapScene.routeLeader;
        // Pixel and target positions differ while a step is under way and match only once it ends.
        return leader != null && leader.getPixelX() == leader.getTargetX() && leader.getPixelY() == leader.getTargetY();
    }

    static int keyCode(int gameAction) {
        // Game actions are turned into key codes by the game's own canvas, so the tests never
        // depend on one device's codes.
        return ((Canvas) BeginMidlet.gameCanvas).getKeyCode(gameAction);
    }

    /** Holds the direction until the leader heads for (col, row), lets go and waits until it stands there. */
    static void walkTo(int gameAction, final int col, final int row) {
        stepOnto(gameAction, col, row);
        StartSteps.waitFor("standing on (" + col + "," + row + ")", new StartSteps.Condition() {
            public boolean holds() {
                // The tile alone is not enough: the step must end and the map must take keys again
                // before the next walk starts.
                return MapScene.routeLeader.getTileX() == col && MapScene.routeLeader.getTileY() == row && standing()
                        && MapScene.phase == 1;
            }
        });
    }

    /** Holds the direction until the leader heads for (col, row), then lets go (an event tile takes over). */
    static void stepOnto(int gameAction, final int col, final int row) {
        int key = keyCode(gameAction);
        // The key stays pressed so the leader keeps walking tile after tile.
        Emulator.display().keyPressed(key);
        try {
            // Waiting for the target rather than the arrival lets go as the last step begins, so
            // the leader does not walk one tile too far.
            StartSteps.waitFor("heading for (" + col + "," + row + ")", new StartSteps.Condition() {
                public boolean holds() {
                    return MapScene.routeLeader.getTargetCol() == col && MapScene.routeLeader.getTargetRow() == row;
                }
            });
        } finally {
            // Released in finally so that a timed-out wait never leaves the key pressed for the
            // next step.
            Emulator.display().keyReleased(key);
            // The release must reach the game before the next step reads its state.
            Emulator.sync();
        }
    }

    /**
     * Holds the direction into something in the way: the leader turns and touches it. The key is
     * let go as soon as the touch stops the map's input (or after a few frames when nothing happens).
     */
    static void bump(int gameAction) {
        int key = keyCode(gameAction);
        Emulator.display().keyPressed(key);
        // A bump that starts nothing would otherwise leave the loop waiting forever, so it gives
        // up after 400 ms.
        long end = System.currentTimeMillis() + 400;
        while (MapScene.phase == 1 && !talking() && System.currentTimeMillis() < end) {
            StartSteps.sleep(5);
        }
        Emulator.display().keyReleased(key);
        Emulator.sync();
        StartSteps.sleep(100);
    }

    /** A key by key code held for a few frames. */
    static void hold(int keyCode) {
        StartSteps.hold(keyCode);
    }

    static boolean talking() {
        return Display2.topLayer() instanceof DialogBox;
    }

    /** FIRE until the dialog boxes on the map are gone and the map takes keys again. */
    static void closeDialogs() {
        StartSteps.holdActionUntil(Canvas.FIRE, "the dialogs closed", new StartSteps.Condition() {
            public boolean holds() {
                // One dialog can open another, so FIRE repeats until none is on top and the map's
                // input runs again.
                return !talking() && MapScene.phase == 1;
            }
        });
    }

    static void waitFor(String message, StartSteps.Condition condition) {
        StartSteps.waitFor(message, condition);
    }

    static void check(String message, boolean condition) {
        assertTrue(message, condition);
    }
}
