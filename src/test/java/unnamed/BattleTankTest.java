/*
 * Runs real battles on the field with the hero driving the tank, picks command-bar slots through
 * BattleSteps, and checks each command's effect on ammo, bags, hit points, route order, MIDlet
 * state or money. One game lives in the static midlet for the whole class. Before each test the
 * game is brought back to the field, and the hero boards the tank only when the route does not
 * already start with it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The tank 120 (75炮, 机枪, 导弹架, 轻型底盘) driven by the hero: its guns and launcher, its items,
 * getting out and in again, the special attack's purchase offer, and a victory's money and drops.
 */
@RunWith(MidletRunner.class)
public class BattleTankTest {
    /**
     * Static so the running game outlives each test; fieldReady starts a game only while this is
     * null.
     */
    private static BeginMidlet midlet;
    private Hero tank;
    private BattleScene battle;
    private Enemy[] enemies;

    @Before
    public void inTheTankOnTheField() {
        // Called first because fieldReady may flee an open battle, and leave sets fleeBonus and
        // the speeds back itself; fleeBonus is zeroed after that. Boarding happens only while
        // orders[0][0] is not 0, so after the first test the tank already leads.
        midlet = BattleSteps.fieldReady(midlet);
        Actor.fleeBonus = 0;
        if (MapScene.orders[0][0] != 0) {
            BattleSteps.boardTank();
        }
        tank = MapScene.actors[0];
        // With speed 1 the friend's turn comes late, so unitOrder starts with the tank, as fight
        // asserts.
        MapScene.soldiers[1].speed = 1; // the friend waits: the tank has the first turn
    }

    private void fight() {
        battle = BattleSteps.walkIntoBattle(midlet);
        enemies = BattleSteps.enemies(battle);
        assertEquals("the tank fights", 0, ((int[][]) BattleSteps.get(battle, "unitOrder"))[0][0]);
    }

    /**
     * A damaged enemy and a killed one both count as hurt.
     */
    private boolean hurt(Enemy enemy) {
        return enemy.hp < enemy.maxHp || enemy.dead;
    }

    @Test
    public void mainGunHitsAndUsesAmmo() {
        fight();
        BattleSteps.waitBar(battle, 0);
        final int[] stats = tank.equipItems[0].getStats();
        // This is the count before the shot. The condition rereads stats[1] of the same array on
        // each poll: with 20 shells it passes once it reads 19.
        final int ammo = stats[1];
        BattleSteps.choose(battle, 0);
        BattleSteps.waitFor("one shell fired", new StartSteps.Condition() {
            public boolean holds() {
                return stats[1] == ammo - 1;
            }
        });
        assertTrue("an enemy hit", hurt(enemies[0]) || hurt(enemies[1]));
    }

    @Test
    public void secondGunHitsEveryEnemy() {
        fight();
        BattleSteps.command(battle, 0, 1);
        BattleSteps.waitFor("both enemies hit", new StartSteps.Condition() {
            public boolean holds() {
                return hurt(enemies[0]) && hurt(enemies[1]);
            }
        });
    }

    @Test
    public void launcherFiresRocketsFromTheBag() {
        // One triple: kind 2, id 3, count 2. After one launch, countTankItem(3) goes from 2 to 1.
        BattleSteps.bag(new int[][] {{2, 3, 2}}); // 火箭弹 x2
        fight();
        BattleSteps.command(battle, 0, 2); // the ammo list, its first entry, the first enemy
        BattleSteps.waitFor("one rocket fired", new StartSteps.Condition() {
            public boolean holds() {
                return Actor.countTankItem(3) == 1;
            }
        });
        BattleSteps.waitFor("an enemy hit", new StartSteps.Condition() {
            public boolean holds() {
                return hurt(enemies[0]) || hurt(enemies[1]);
            }
        });
    }

    @Test
    public void repairKitMendsTheTank() {
        BattleSteps.bag(new int[][] {{2, 1, 1}}); // 修理工具 x1
        fight();
        BattleSteps.waitBar(battle, 0);
        // The damage is dealt while the command bar waits. For example, if the tank reads 150
        // after the hit, it must read 250 once the kit is gone.
        tank.changeHp(-150);
        int damaged = tank.currentHp;
        BattleSteps.choose(battle, 3); // the item list, its first entry, the tank
        BattleSteps.waitFor("the kit used", new StartSteps.Condition() {
            public boolean holds() {
                return Actor.countTankItem(1) == 0;
            }
        });
        assertEquals("修理工具: 100", damaged + 100, tank.currentHp);
    }

    @Test
    public void getOutAndBoardAgain() {
        fight();
        // Slot 4 puts the hero on foot as stop {1, 0}. The next command waits for a person's bar
        // and uses slot 2 to board again, so the tank leads unitOrder with its selection back at
        // 0.
        BattleSteps.command(battle, 0, 4); // 人物变更机关人: the driver gets out
        assertEquals("the hero on foot", 1, MapScene.orders[0][0]);
        assertEquals(0, MapScene.orders[0][1]);
        BattleSteps.command(battle, 1, 2); // 换乘: and boards the tank again
        assertEquals("in the tank again", 0, MapScene.orders[0][0]);
        assertEquals(0, ((int[][]) BattleSteps.get(battle, "unitOrder"))[0][0]);
        assertEquals(0, tank.selectedIndex);
    }

    @Test
    public void specialAttackIsOfferedForPaymentAndDeclined() {
        fight();
        SmsNoteScreen sms = midlet.smsScreen;
        // Slot 5 leads to MIDlet state 1901 and its screen. RIGHT_SOFT declines, and the test then
        // needs state 1601, mode 3 and both enemies at full hp.
        BattleSteps.command(battle, 0, 5); // UP: 太极炎
        BattleSteps.waitState("the special offer", midlet, 1901);
        BattleSteps.waitScreenState("the offer's text", sms, 1);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        BattleSteps.waitState("back in the battle", midlet, 1601);
        assertEquals("the player's turn again", 3, battle.mode);
        assertEquals("no enemy touched", enemies[0].maxHp, enemies[0].hp);
        assertEquals(enemies[1].maxHp, enemies[1].hp);
    }

    @Test
    public void victoryGivesMoneyAndDropsThenTheMap() {
        // Empty bags and 100 money give known starting counts. For example, two enemies with
        // rewards 30 and 40 must leave the money at 170.
        BattleSteps.bag(new int[0][]);
        Actor.money = 100;
        fight();
        int reward = 0;
        for (int i = 0; i < enemies.length; i++) {
            // With fleeChance 0 and hp 1, the second gun's single volley finishes every enemy.
            // Each enemy's two drops give the counts of 2 asserted below.
            enemies[i].fleeChance = 0;
            enemies[i].hp = 1;
            enemies[i].dropA = new int[] {1, 100}; // 小药包
            enemies[i].dropB = new int[] {3, 100}; // 火箭弹
            reward += enemies[i].reward;
        }
        BattleSteps.command(battle, 0, 1); // the second gun hits both
        BattleSteps.waitFor("victory", new StartSteps.Condition() {
            public boolean holds() {
                return battle.mode == 6;
            }
        });
        assertEquals("the rewards", 100 + reward, Actor.money);
        assertEquals("drop A of each enemy", 2, Actor.countPersonItem(1));
        assertEquals("drop B of each enemy", 2, Actor.countTankItem(3));
        StartSteps.holdActionUntil(Canvas.FIRE, "back on the map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201 && Display2.topLayer() == BeginMidlet.mapScene;
            }
        });
        // This is checked only once the map is back: the tank's hp must be at its maximum.
        assertEquals("the tank repaired after the battle", tank.getMaxHp(), tank.currentHp);
    }
}
