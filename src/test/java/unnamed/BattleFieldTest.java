/*
 * Battle tests on the field map m2 that share one running MIDlet. Each test is brought back to the
 * field and walks into a battle. It then either checks the encounter's enemies and background, or
 * drives one command with the hit or flight roll forced and waits for its effect. The flight tests
 * end either still in battle (state 1601) or back on the map (state 1201).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Jobs 9 and 10 on foot: walking on the field m2 (listed in EnemyLayout.db) starts a battle with that map's
 * enemies; the people's commands (weapon, item, flight) and the flight's way back to the map.
 */
@RunWith(MidletRunner.class)
public class BattleFieldTest {
    /**
     * Static because JUnit builds a new test instance per method; fieldReady gets the previous
     * value, null before the first test.
     */
    private static BeginMidlet midlet;

    @Before
    public void toField() {
        midlet = BattleSteps.fieldReady(midlet);
        // fleeBonus is static and the flight tests change it, so it is reset before every test.
        Actor.fleeBonus = 0;
    }

    @Test
    public void encounterOnTheFieldBringsItsEnemies() {
        BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        Enemy[] enemies = BattleSteps.enemies(battle);
        assertEquals("one enemy per living person", 2, enemies.length);
        for (int i = 0; i < enemies.length; i++) {
            assertTrue(enemies[i].name, "野狗".equals(enemies[i].name) || "沙虫".equals(enemies[i].name));
            assertEquals(enemies[i].hp, enemies[i].maxHp);
        }
        assertEquals("the background of the m2 row", "1", BattleScene.backgroundId);
        assertEquals("both people fight", 2, ((int[][]) BattleSteps.get(battle, "unitOrder")).length);
    }

    @Test
    public void weaponHitsAnEnemy() {
        BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        final Enemy[] enemies = BattleSteps.enemies(battle);
        for (int i = 0; i < MapScene.soldiers.length; i++) {
            // Accuracy 1000 leaves the hit to no roll.
            MapScene.soldiers[i].accuracy = 1000;
        }
        // Command 0 is the weapon here; 3 is flight in the tests below.
        BattleSteps.command(battle, 1, 0);
        BattleSteps.waitFor("an enemy hit", new StartSteps.Condition() {
            public boolean holds() {
                // Either enemy counts, since the test does not pick the target.
                return enemies[0].hp < enemies[0].maxHp || enemies[1].hp < enemies[1].maxHp;
            }
        });
    }

    @Test
    public void itemHealsAPerson() {
        // The bag is stocked before the battle starts; countPersonItem(1) must then read 1.
        BattleSteps.bag(new int[][] {{0, 1, 1}});
        BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        BattleSteps.waitBar(battle, 1);
        Fighter hero = MapScene.soldiers[0];
        // The final check needs the healed hp below max, so the damage has to be more than the 50
        // the medicine heals.
        hero.changeHp(-60);
        int hurt = hero.currentHp;
        assertEquals(1, Actor.countPersonItem(1));
        BattleSteps.choose(battle, 1); // the item list, its first entry, the first person
        BattleSteps.waitFor("the medicine used", new StartSteps.Condition() {
            public boolean holds() {
                return Actor.countPersonItem(1) == 0;
            }
        });
        assertEquals("小药包: 50 hp", hurt + 50, hero.currentHp);
    }

    @Test
    public void failedFlightUsesTheTurn() {
        Actor.fleeBonus = -100; // 65 + 100: no roll of 0..100 reaches it
        final BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        BattleSteps.command(battle, 1, 3);
        BattleSteps.waitFor("the turn spent", new StartSteps.Condition() {
            public boolean holds() {
                // Leaving mode 3 or reaching subState 6 both mean the failed attempt spent the
                // turn.
                return battle.mode != 3 || BattleSteps.num(battle, "subState") == 6;
            }
        });
        // 1601 is the battle state; the map is 1201.
        assertEquals("still in battle", 1601, midlet.currentState);
        assertTrue(battle.mode != 9);
    }

    @Test
    public void flightReturnsToTheMap() {
        Actor.fleeBonus = 100; // 65 - 100: every roll succeeds
        BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        BattleSteps.command(battle, 1, 3);
        StartSteps.holdActionUntil(Canvas.FIRE, "逃跑成功, then a key: back on the map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201;
            }
        });
        assertTrue("the map on top", Display2.topLayer() == BeginMidlet.mapScene);
        assertEquals("the field", "m2", MapScene.tileMap.fileName);
        assertTrue(BeginMidlet.mapScene.active);
        assertEquals("hp restored after the battle", MapScene.soldiers[0].getMaxHp(), MapScene.soldiers[0].currentHp);
    }
}
