package unnamed;

import static org.junit.Assert.assertEquals;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The shopkeeper's script opens the goods with prices; buying takes money and adds the item; the
 * buyer's script opens the bag's goods; selling pays the sell price.
 */
@RunWith(MidletRunner.class)
public class ShopTest {
    /** FIRE through the person's dialog until the screen their script opens is on top. */
    private static void talkUntil(final BaseScreen screen) {
        StartSteps.holdActionUntil(Canvas.FIRE, "the shop page", new StartSteps.Condition() {
            public boolean holds() {
                return Display2.topLayer() == screen;
            }
        });
    }

    @Test
    public void buyFromTheShopkeeperAndSellToTheBuyer() {
        MapSteps.toTown();
        final SystemMenu shop = BeginMidlet.systemMenu;
        // Items and money start from known values, so every count below follows from the prices.
        Actor.clearAll();
        Actor.money = 500;

        // The shopkeeper (NPC 3) stands at (10,9), the buyer (NPC 4) at (11,9).
        MapSteps.walkTo(Canvas.DOWN, 7, 9);
        MapSteps.walkTo(Canvas.RIGHT, 9, 9);
        // From (9,9), RIGHT faces the shopkeeper at (10,9).
        MapSteps.bump(Canvas.RIGHT);
        talkUntil(shop);
        // rdaoju.db: 1 (50, sells for 25), 2 (150, sells for 75), ...
        StartSteps.holdAction(Canvas.FIRE);
        // 500 - 50 = 450.
        assertEquals(450, Actor.money);
        assertEquals(1, Actor.countPersonItem(1));
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        // 450 - 150 = 300.
        assertEquals(300, Actor.money);
        assertEquals(1, Actor.countPersonItem(2));
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.holdAction(Canvas.FIRE);
        // Two more at 150 take 300 to 0, and the third FIRE is refused.
        assertEquals("two more, then too little money", 0, Actor.money);
        assertEquals(3, Actor.countPersonItem(2));
        StartSteps.hold(Emulator.RIGHT_SOFT);
        MapSteps.waitForMap("m1");

        MapSteps.walkTo(Canvas.DOWN, 9, 10);
        MapSteps.walkTo(Canvas.RIGHT, 11, 10);
        // (11,10) is right below the buyer at (11,9), so the bump goes UP.
        MapSteps.bump(Canvas.UP);
        talkUntil(shop);
        // One item 1 and three item 2 are sold: 25 + 3 * 75 = 250.
        for (int i = 0; i < 4; i++) {
            StartSteps.holdAction(Canvas.FIRE);
        }
        assertEquals(25 + 3 * 75, Actor.money);
        assertEquals(0, Actor.countPersonItem(1));
        assertEquals(0, Actor.countPersonItem(2));
        StartSteps.hold(Emulator.RIGHT_SOFT);
        MapSteps.waitForMap("m1");
    }
}
