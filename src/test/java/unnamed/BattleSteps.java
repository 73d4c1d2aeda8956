package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;

/** Steps shared by the battle tests: to the field m2, an encounter, the battle's private state. */
final class BattleSteps {
    private BattleSteps() {
    }

    /** Waits up to 30 s (the machine may be slow) for the condition; fails with the message otherwise. */
    static void waitFor(String message, StartSteps.Condition condition) {
        // The condition is checked before every 20 ms sleep, so one that already holds returns at
        // once. The assert fails only after the 30 s deadline has passed.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(message, System.currentTimeMillis() < end);
            StartSteps.sleep(20);
        }
    }

    /**
     * Polls the MIDlet's currentState until it equals the given state, under the same 30 s limit.
     * The tests use 1201 for the map and 1601 for a battle.
     */
    static void waitState(String message, final BeginMidlet midlet, final int state) {
        waitFor(message, new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == state;
            }
        });
    }

    static void waitScreenState(String message, final SmsNoteScreen screen, final int state) {
        waitFor(message, new StartSteps.Condition() {
            public boolean holds() {
                return SaveSteps.screenState(screen) == state;
            }
        });
    }

    /** A new game, then the road south of the town to the field m2, where monsters live. */
    static BeginMidlet startToField() {
        final BeginMidlet midlet = SaveSteps.startToMap();
        // The door script of m1 is run from its main label instead of walking there. The wait
        // below covers the change to m2.
        ScriptManager.getInstance().createActor("/map/m1/door.s", SaveSteps.quiet()).runLabel("main");
        waitFor("the field m2", new StartSteps.Condition() {
            public boolean holds() {
                // All four must hold: m2 loaded, state 1201, the screen settled (state 1) and the
                // map scene on top.
                return MapScene.tileMap != null && "m2".equals(MapScene.tileMap.fileName)
                        && midlet.currentState == 1201 && BaseScreen.state == 1
                        && Display2.topLayer() == BeginMidlet.mapScene;
            }
        });
        return midlet;
    }

    /** Walks on the field as a player would (DOWN, then UP) until the encounter starts the battle. */
    static BattleScene walkIntoBattle(final BeginMidlet midlet) {
        // Presets MapScene's private moveCount through reflection before walking. The loop below
        // allows at most 20 steps for the encounter.
        setStatic(MapScene.class, "moveCount", new Integer(40));
        for (int i = 0; i < 20 && midlet.currentState != 1601; i++) {
            // Two steps down, then two up (i % 4 < 2), so the hero paces back and forth near where
            // it started.
            StartSteps.holdAction(i % 4 < 2 ? Canvas.DOWN : Canvas.UP);
        }
        // Fails here if no encounter came within the 20 steps.
        assertEquals("an encounter", 1601, midlet.currentState);
        return waitLoaded(midlet);
    }

    static BattleScene waitLoaded(final BeginMidlet midlet) {
        waitFor("the battle loaded", new StartSteps.Condition() {
            public boolean holds() {
                // Loaded means the screen has settled (state 1) and the battle is the top layer.
                // State 1601 is already set before this holds.
                return BaseScreen.state == 1 && Display2.topLayer() == midlet.battle;
            }
        });
        return midlet.battle;
    }

    /** Game started once per test class, on the field m2 with the map on top (a battle left by flight). */
    static BeginMidlet fieldReady(BeginMidlet midlet) {
        // The static midlet is null only in the first test of a class. Later tests reuse the
        // running game.
        if (midlet == null) {
            return startToField();
        }
        final BeginMidlet running = midlet;
        // A previous test may have left a battle running; it is ended by flight first.
        if (running.currentState == 1601 && running.battle != null) {
            leave(running, running.battle);
        }
        waitFor("the map on top", new StartSteps.Condition() {
            public boolean holds() {
                return running.currentState == 1201 && BaseScreen.state == 1
                        && Display2.topLayer() == BeginMidlet.mapScene;
            }
        });
        return running;
    }

    /**
     * Ends a battle as a player would: a person flees (the flight bonus makes it certain); a tank's
     * turn fires the second gun. A victory on the way ends it as well.
     */
    static void leave(final BeginMidlet midlet, final BattleScene battle) {
        Actor.fleeBonus = 100;
        // Every soldier's speed is saved here so the loop at the end can put it back.
        int[] speeds = new int[MapScene.soldiers.length];
        for (int i = 0; i < speeds.length; i++) {
            speeds[i] = MapScene.soldiers[i].speed;
            MapScene.soldiers[i].speed = 40; // a person's turn soon
        }
        // At most 20 rounds. The loop stops once the battle has ended (mode 6) or the state is no
        // longer 1601.
        for (int i = 0; i < 20 && midlet.currentState == 1601 && battle.mode != 6; i++) {
            waitFor("a command bar or the end", new StartSteps.Condition() {
                public boolean holds() {
                    return battle.mode == 6 || battle.mode == 3 && num(battle, "subState") == 0 && bool(battle, "actionDone");
                }
            });
            if (battle.mode == 3) {
                // A person (kind 1) takes slot 3, a tank slot 1.
                choose(battle, currentUnit(battle)[0] == 1 ? 3 : 1);
                waitFor("the flight or the shot", new StartSteps.Condition() {
                    public boolean holds() {
                        return battle.mode == 9 || battle.mode == 6 || battle.mode == 1 || battle.mode == 2;
                    }
                });
                // Mode 9 follows a flight, so no more turns are waited for.
                if (battle.mode == 9) {
                    break;
                }
            }
        }
        // FIRE is held until the map is back, which also passes any screens a victory shows.
        StartSteps.holdActionUntil(Canvas.FIRE, "back on the map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201 && Display2.topLayer() == BeginMidlet.mapScene;
            }
        });
        // The bonus and speeds are restored only after the map is back, so they stay in force for
        // the whole battle.
        Actor.fleeBonus = 0;
        for (int i = 0; i < speeds.length; i++) {
            MapScene.soldiers[i].speed = speeds[i];
        }
    }

    /** Boards the parked tank 120 with the hero (person 0) where he stands, as spawnFromTank does on the map. */
    static Hero boardTank() {
        // Actor 0 is the tank and soldier 0 the hero. The tank takes the hero's map and pixel
        // position before boarding.
        Hero tank = MapScene.actors[0];
        Fighter hero = MapScene.soldiers[0];
        tank.title = MapScene.tileMap.fileName;
        tank.setPixelPosition(hero.getPixelX(), hero.getPixelY());
        for (int i = 0; i < MapScene.orders.length; i++) {
            // Every order entry for person 0 ({1, 0}) is boarded through spawnFromTank, which must
            // report success.
            if (MapScene.orders[i][0] == 1 && MapScene.orders[i][1] == 0) {
                assertEquals("boarded", true, MapScene.spawnFromTank(0, i));
            }
        }
        return tank;
    }

    /** Puts exactly these goods (kind, id, count triples) in the bags. */
    static void bag(int[][] goods) {
        // The bags are cleared first, so the goods given are the only ones. An empty array leaves
        // the bags empty.
        Actor.clearAll();
        for (int i = 0; i < goods.length; i++) {
            // One record is added per unit, so {2, 3, 2} adds two records of id 3 and kind 2.
            for (int n = 0; n < goods[i][2]; n++) {
                ItemRecord item = new ItemRecord(goods[i][1]);
                item.kind = goods[i][0];
                item.loadFromTable();
                Actor.addToBag(item);
            }
        }
    }

    /**
     * Waits for the command bar of a unit of this kind (0 tank, 1 person), chooses the slot as the
     * cursor keys would (selectedSlot/aimSlot, which update() copies every frame) and confirms with FIRE
     * (held for a few frames: it also confirms the first target or list entry).
     */
    static void command(final BattleScene battle, final int kind, int slot) {
        waitBar(battle, kind);
        choose(battle, slot);
    }

    /** Waits for the command bar of a unit of this kind (0 tank, 1 person); enemies wait meanwhile. */
    static void waitBar(final BattleScene battle, final int kind) {
        waitFor("a command bar of kind " + kind, new StartSteps.Condition() {
            public boolean holds() {
                return battle.mode == 3 && num(battle, "subState") == 0 && bool(battle, "actionDone")
                        && currentUnit(battle)[0] == kind;
            }
        });
    }

    /** Chooses a slot of the command bar on screen and confirms it (see command). */
    static void choose(final BattleScene battle, int slot) {
        // The unit's kind picks the array for its index: actors for a tank, soldiers for a person.
        int kind = currentUnit(battle)[0];
        int[] unit = currentUnit(battle);
        Actor actor = kind == 0 ? (Actor) MapScene.actors[unit[1]] : (Actor) MapScene.soldiers[unit[1]];
        actor.selectedSlot = (byte) slot;
        actor.aimSlot = (byte) slot;
        final int chosen = slot;
        // Waits until update() has taken the slot into selectedIndex and lastSelectedIndex, so
        // FIRE confirms the chosen slot and not the previous one.
        waitFor("the cursor on slot " + slot, new StartSteps.Condition() {
            public boolean holds() {
                return bool(battle, "actionDone") && num(battle, "selectedIndex") == chosen
                        && num(battle, "lastSelectedIndex") == chosen;
            }
        });
        StartSteps.holdAction(Canvas.FIRE);
        // the list entry and the target take their own FIRE, as a player presses it again
        StartSteps.holdActionUntil(Canvas.FIRE, "the action under way", new StartSteps.Condition() {
            public boolean holds() {
                int subState = num(battle, "subState");
                // FIRE is held until the bar is gone or the sub-state is none of 1, 2 and 3.
                return battle.mode != 3 || subState != 1 && subState != 2 && subState != 3;
            }
        });
    }

    /** Waits until a party unit's bar is full and its command bar takes keys. */
    static void waitCommandBar(final BattleScene battle) {
        waitFor("the command bar", new StartSteps.Condition() {
            public boolean holds() {
                return battle.mode == 3 && num(battle, "subState") == 0 && bool(battle, "actionDone");
            }
        });
    }

    /** Waits until the action ended and the bars fill again (or the battle ended). */
    static void waitTurnOver(final BattleScene battle) {
        waitFor("the turn over", new StartSteps.Condition() {
            public boolean holds() {
                // Holds for any mode other than 2, 3 and 4, mode 1 included.
                return battle.mode != 3 && battle.mode != 4 && battle.mode != 2 || battle.mode == 1;
            }
        });
    }

    /** The kind (0 tank, 1 person) and index of the unit whose turn it is. */
    static int[] currentUnit(BattleScene battle) {
        // unitOrder holds one {kind, index} pair per unit, indexed by currentUnit.
        int[][] order = (int[][]) get(battle, "unitOrder");
        return order[num(battle, "currentUnit")];
    }

    static Enemy[] enemies(BattleScene battle) {
        return (Enemy[]) get(battle, "enemies");
    }

    static int num(Object target, String name) {
        // Any numeric field (byte, short, int) reads as an int through Number.
        return ((Number) get(target, name)).intValue();
    }

    static boolean bool(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static Object get(Object target, String name) {
        try {
            // Finds only fields declared by the target's own class, not inherited ones. Any
            // failure becomes an unchecked exception, so tests need no throws clause.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void setStatic(Class type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The null receiver is what Field.set takes for a static field.
            field.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Class[] types, Object[] args) {
        try {
            // The types must match the declared parameter types exactly, with primitives given as
            // int.class and the like.
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
