/*
 * Steps through the main menu carousel with the arrow keys and checks each entry through
 * menu.state, Display2.musicEnabled and BeginMidlet.quit. It ends by confirming exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The carousel: music off/on, help text and back, more games and exit with their confirms. */
@RunWith(MidletRunner.class)
public class MainMenuTest {
    @After
    public void stop() {
        StartSteps.stopGame();
    }

    @Test
    public void carouselMusicHelpAndExit() {
        StartSteps.startToMenu();
        final MainMenuScreen menu = MainMenuScreen.instance;
        StartSteps.openCarousel();
        // entries: 0 new game, 1 continue, 2 music, 3 help, 4 about, 5 more games, 6 exit
        StartSteps.holdAction(Canvas.RIGHT);
        // The second RIGHT reaches entry 2 (music); each FIRE there flips the flag.
        StartSteps.holdAction(Canvas.RIGHT);
        assertTrue(Display2.musicEnabled);
        StartSteps.holdAction(Canvas.FIRE);
        assertFalse("music off", Display2.musicEnabled);
        StartSteps.holdAction(Canvas.FIRE);
        assertTrue("music on again", Display2.musicEnabled);

        // Entry 3 (help) gives state 3 and more than two lines of text; RIGHT_SOFT returns to
        // state 0.
        StartSteps.holdAction(Canvas.RIGHT);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("the help text", new StartSteps.Condition() {
            public boolean holds() {
                return menu.state == 3;
            }
        });
        assertTrue(TextRenderer.getTotalLines() > 2);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        assertEquals("back to the carousel", 0, menu.state);

        // From help, two RIGHTs pass entry 4 and reach entry 5, whose confirm is state 4.
        StartSteps.holdAction(Canvas.RIGHT);
        StartSteps.holdAction(Canvas.RIGHT);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("more games asks first", new StartSteps.Condition() {
            public boolean holds() {
                return menu.state == 4;
            }
        });
        StartSteps.hold(Emulator.RIGHT_SOFT);
        assertEquals("no: back to the carousel", 0, menu.state);

        // On entry 6 the exit confirm is state 5 at once, so no wait is needed; RIGHT_SOFT
        // declines it.
        StartSteps.holdAction(Canvas.RIGHT);
        StartSteps.holdAction(Canvas.FIRE);
        assertEquals("exit asks first", 5, menu.state);
        StartSteps.hold(Emulator.RIGHT_SOFT);
        assertEquals("back keeps the game", 0, menu.state);
        assertFalse(BeginMidlet.quit);
        // The cursor is still on exit, so FIRE asks again and LEFT_SOFT confirms, setting quit.
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.hold(Emulator.LEFT_SOFT);
        assertTrue("the MIDlet ends", BeginMidlet.quit);
    }
}
