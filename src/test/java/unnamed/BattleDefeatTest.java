/*
 * Runs the whole MIDlet to the field and slows the party so the enemies act first. It then sets
 * the enemies up to wipe the party and follows the states through the revive offer (1901), the
 * refusal with the right soft key, the defeat, and the return to the map (1201). There each
 * person's hp must be back at max.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Defeat: a wiped party gets the revive offer (unpaid, declined), then the defeat screen, then
 * the map again with everyone's hp back.
 */
@RunWith(MidletRunner.class)
public class BattleDefeatTest {
    @Test
    public void wipedPartyGetsTheReviveOfferThenDefeat() {
        final BeginMidlet midlet = BattleSteps.startToField();
        for (int i = 0; i < MapScene.soldiers.length; i++) {
            MapScene.soldiers[i].speed = 1; // the enemies act first
        }
        final BattleScene battle = BattleSteps.walkIntoBattle(midlet);
        Enemy[] enemies = BattleSteps.enemies(battle);
        // Enemies that cannot flee, never miss and hit for 999 are set up to wipe the party.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].fleeChance = 0;
            BattleSteps.set(enemies[i], "hitRate", new Integer(1000)); // never dodged
            BattleSteps.set(enemies[i], "attack", new Integer(999));
        }
        BattleSteps.waitState("the revive offer", midlet, 1901);
        assertEquals(10, ((Number) BattleSteps.get(midlet.smsScreen, "selectedIndex")).intValue());
        // The refusal is sent only once the offer's text is up.
        BattleSteps.waitScreenState("the offer's text", midlet.smsScreen, 1);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        BattleSteps.waitFor("the defeat", new StartSteps.Condition() {
            public boolean holds() {
                // State 1201 is accepted too, since the battle may pass mode 7 and reach the map
                // between two checks.
                return battle.mode == 7 || midlet.currentState == 1201;
            }
        });
        StartSteps.holdActionUntil(Canvas.FIRE, "back on the map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201 && Display2.topLayer() == BeginMidlet.mapScene;
            }
        });
        for (int i = 0; i < MapScene.soldiers.length; i++) {
            assertEquals("hp back", MapScene.soldiers[i].getMaxHp(), MapScene.soldiers[i].currentHp);
        }
    }
}
