/*
 * Drives a new game through the name prompt. The second choice brings up a TextBox, and the typed
 * name is handed back by calling commandAction directly. The test then checks that the name is
 * stored, the game canvas is current again, and the first map has replaced the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** "no" to the default name asks for one; that name is the player's, and the game loads the map. */
@RunWith(MidletRunner.class)
public class NewGameNameTest {
    @After
    public void stop() {
        // Runs after every test, failing or not, so the next test does not start with this game
        // still running.
        StartSteps.stopGame();
    }

    @Test
    public void typedNameStartsTheGame() {
        final BeginMidlet midlet = StartSteps.startToMenu();
        StartSteps.openNamePrompt();
        // DOWN then FIRE picks the second choice, the one that asks for a name; the box shows up
        // only later, so the test polls for it.
        StartSteps.holdAction(Canvas.DOWN);
        StartSteps.holdAction(Canvas.FIRE);
        StartSteps.waitFor("the name box", new StartSteps.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof TextBox;
            }
        });
        TextBox box = (TextBox) Emulator.current();
        box.setString("\u5c0f\u660e");
        midlet.commandAction(null, box);
        Emulator.sync();
        assertEquals("\u5c0f\u660e", BeginMidlet.playerName);
        assertTrue(Emulator.current() instanceof Display2);
        StartSteps.waitFor("the first map", new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == 1201 && BaseScreen.state == 1;
            }
        });
        assertNotNull(BeginMidlet.mapScene);
        assertTrue(Display2.layers.contains(BeginMidlet.mapScene));
        assertEquals(null, MainMenuScreen.instance);
    }
}
