/*
 * Tests single battle rules on a BattleScene built by hand rather than by play. The device is
 * booted and the enemy tables are loaded into Enemy's statics. One enemy, one person and one tank
 * are then set by reflection into the scene's private unit fields. Each test calls the private
 * attackEnemy directly, the enemy's changeHp, the tank's attackTarget, or one update() of the
 * scene. It checks hp, status bits and display flags against numbers worked from the tables.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import harness.Emulator;
import harness.MidletRunner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The hit, critical, dodge and status rules the battle uses, on one tank (75炮, 机枪, 导弹架, 轻型底盘), its
 * driver (person 100) and enemy 1 (野狗: hp 60, defense 10, armour 2) from the tables. Chances are pushed to
 * 0 or 100% so that no roll decides.
 */
@RunWith(MidletRunner.class)
public class BattleRulesTest {
    private BattleScene battle;
    private Hero tank;
    private Fighter driver;
    private Enemy enemy;

    /**
     * Tank parts are read with kind 3; ids 1, 6, 11 and 16 give the four parts named above.
     */
    private static EquipItem tankPart(int id) {
        EquipItem item = new EquipItem(id);
        item.kind = 3;
        item.loadFromTable();
        return item;
    }

    @Before
    public void setUp() {
        Emulator.boot();
        // Enemy data comes from these static tables, so they are set before new Enemy(1).
        Enemy.npcDb = DataFile.open("/data/NPC.db");
        Enemy.npcSkillDb = DataFile.open("/data/NPCSkill.db");
        enemy = new Enemy(1);
        driver = new Fighter(100);
        driver.loadStartingItems();
        tank = new Hero(0);
        tank.equipItems = new EquipItem[] {tankPart(1), tankPart(6), tankPart(11), tankPart(16)};
        tank.selectedIndex = 0;
        tank.critRate = -1000; // never a critical hit
        BattleSteps.set(driver, "critRate", new Integer(-1000)); // never a critical hit
        battle = new BattleScene();
        battle.reset();
        BattleSteps.set(battle, "tankUnits", new Hero[] {tank});
        BattleSteps.set(battle, "crew", new Fighter[] {driver});
        BattleSteps.set(battle, "enemies", new Enemy[] {enemy});
    }

    /**
     * Both the slot number and the weapon object are set; attackEnemy's first argument 0 is the
     * tank side, where personStrikes passes 1.
     */
    private void tankFires(int gunSlot) {
        BattleSteps.set(battle, "attackType", new Integer(gunSlot));
        BattleSteps.set(battle, "activeWeapon", tank.equipItems[gunSlot]);
        BattleSteps.call(battle, "attackEnemy", new Class[] {Integer.TYPE, Integer.TYPE, Enemy.class},
                new Object[] {new Integer(0), new Integer(0), enemy});
    }

    private void personStrikes() {
        BattleSteps.call(battle, "attackEnemy", new Class[] {Integer.TYPE, Integer.TYPE, Enemy.class},
                new Object[] {new Integer(1), new Integer(0), enemy});
    }

    @Test
    public void tankHitDealsWeaponDamageLessArmour() {
        // hit chance 100 (speed) + 10 (gun) - 10 (defense) = 100: every roll 0..100 hits
        tankFires(0);
        assertEquals("30 attack, 2 armour", 60 - 28, enemy.hp);
        assertEquals(-28, enemy.damageDisplay);
        assertTrue(enemy.damaged);
        assertFalse(enemy.flashFlag);
    }

    @Test
    public void driverScalesTheTankDamage() {
        // First entry 150: 30 * 150 / 100 = 45, less 2 armour is 43.
        driver.damageMultiplier = new int[] {150, 100, 100};
        tankFires(0);
        assertEquals("30 * 150% - 2", 60 - 43, enemy.hp);
    }

    @Test
    public void highDefenseDodgesTheTankShot() {
        // Hit chance 100 + 10 - 500 = -390, below every roll.
        enemy.defense = 500;
        tankFires(0);
        assertEquals("a miss", 60, enemy.hp);
        assertTrue("shown as miss", enemy.damaged);
        assertEquals(0, enemy.damageDisplay);
    }

    @Test
    public void criticalHitDoublesTheDamage() {
        tank.critRate = 1000;
        tankFires(0);
        assertEquals("30 + 30 * 100%, less 2 armour", 60 - 58, enemy.hp);
        assertTrue("the red flash", enemy.flashFlag);
        assertFalse("the flag is spent", tank.critFlag);
    }

    @Test
    public void launcherAmmoMayPoisonTheEnemy() {
        ItemRecord ammo = new ItemRecord(3);
        ammo.kind = 2;
        ammo.loadFromTable();
        assertEquals("launcher ammo", 4, ammo.itemType);
        // Duration 100 takes the poison out of the roll, as the class rule requires.
        ammo.duration = 100;
        BattleSteps.set(battle, "ammoOptions", new ItemRecord[] {ammo});
        tankFires(2);
        assertEquals("status code 2 is bit 4", 4, enemy.statusFlags);
        assertEquals("40 attack, 2 armour", 60 - 38, enemy.hp);
        // Stat 5 of the launcher drops to 0 after the one shot.
        assertEquals("one shot only", 0, tank.equipItems[2].getStats()[5]);
    }

    @Test
    public void personHitAndMiss() {
        // Accuracy 1000 then -1000 forces a hit (12 - 2 = 10) and then a miss.
        driver.accuracy = 1000;
        personStrikes();
        assertEquals("手枪 12, 2 armour", 60 - 10, enemy.hp);
        driver.accuracy = -1000;
        personStrikes();
        assertEquals("a miss", 50, enemy.hp);
    }

    @Test
    public void enemyStatusTicksWhenItsBarFills() {
        enemy.fleeChance = 0;
        enemy.statusFlags = 0x10;
        // Empty person arrays leave the enemy as the only unit. A timer of 10 in mode 1 lets one
        // update reach its turn, and fleeChance 0 keeps it from fleeing instead.
        BattleSteps.set(battle, "unitOrder", new int[0][]);
        BattleSteps.set(battle, "unitProgress", new int[0]);
        BattleSteps.set(battle, "moveBarProgress", new int[0]);
        BattleSteps.set(battle, "enemyTimer", new int[] {10});
        BattleSteps.set(battle, "enemyProgress", new int[1]);
        battle.mode = 1;
        battle.update();
        // Flag 0x10 costs 60 * 5 / 100 + 1 = 4 hp.
        assertEquals("5% + 1 of 60", 56, enemy.hp);
        assertEquals("the damage is shown", 4, battle.mode);

        // Flag 0x20 loses the turn: mode stays 1, the flag clears and the timer restarts at 0.
        enemy.statusFlags = 0x20;
        enemy.damageDisplay = 0;
        BattleSteps.set(battle, "enemyTimer", new int[] {10});
        battle.mode = 1;
        battle.update();
        assertEquals("a lost turn", 1, battle.mode);
        assertEquals("and the status is gone", 0, enemy.statusFlags);
        assertEquals(0, ((int[]) BattleSteps.get(battle, "enemyTimer"))[0]);
    }

    @Test
    public void enemyHitsStatusAndArmour() {
        // Status sits from bit 24 up and damage in the low bits: status 3, 5 damage. 5 - 2 = 3
        // leaves 57, and status n sets bit 1 << n (3 gives 8, 2 gave 4).
        enemy.changeHp(3 << 24 | 5, false);
        assertEquals("5 less 2 armour", 57, enemy.hp);
        assertEquals("status 3 is bit 8", 8, enemy.statusFlags);
        enemy.changeHp(1, false);
        assertEquals("armour leaves at least 1", 56, enemy.hp);
        // The one-argument changeHp heals.
        enemy.changeHp(500);
        assertEquals("healing stops at max hp", 60, enemy.hp);
        // Damage of hp plus armour kills exactly: 60 + 2 - 2 = 60, leaving 0.
        enemy.changeHp(enemy.hp + enemy.damageReduction, false);
        assertTrue(enemy.dead);
        assertTrue(enemy.justDied);
        assertEquals(0, enemy.hp);
    }

    @Test
    public void enemyAttackOnTheTankHitsOrIsDodged() {
        // Restoring first gives a known full hp to measure from.
        tank.restoreHp();
        int full = tank.currentHp;
        BattleSteps.set(enemy, "hitRate", new Integer(-1000));
        assertFalse("dodged", tank.attackTarget(enemy.getAttackValue(), enemy));
        assertEquals(full, tank.currentHp);
        BattleSteps.set(enemy, "hitRate", new Integer(1000));
        assertTrue(tank.attackTarget(enemy.getAttackValue(), enemy));
        assertEquals("14 attack less 5 armour", full - 9, tank.currentHp);
        // Skill 0: 14 * 150 / 100 = 21, less 5 armour is 16.
        enemy.chosenSkill = 0; // 150% of attack
        tank.attackTarget(enemy.getAttackValue(), enemy);
        assertEquals("21 less 5", full - 9 - 16, tank.currentHp);
    }
}
