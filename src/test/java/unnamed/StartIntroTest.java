/*
 * Drives one full start of the game MIDlet in the emulator: it checks the 240 by 320 screen, the
 * tips and the intro logo, and waits for the game thread to raise the music question. It then
 * answers with the left soft key and waits for the title menu. Last, it runs an intro script by
 * hand on a fresh IntroScene. After each test, stop ends the game thread so it cannot outlive this
 * class.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The MIDlet starts, the intro shows its logo, asks about music, then opens the main menu. */
@RunWith(MidletRunner.class)
public class StartIntroTest {
    @After
    public void stop() {
        StartSteps.stopGame();
    }

    @Test
    public void introShowsLogoAsksMusicThenMenu() {
        BeginMidlet midlet = (BeginMidlet) Emulator.start("basic.BeginMidlet");
        assertTrue(Emulator.current() instanceof Display2);
        assertEquals(240, Display2.screenWidth);
        assertEquals(320, Display2.screenHeight);
        assertTrue(BaseScreen.tips.length > 1);
        assertNotNull("the logo", IntroScene.startImage);
        assertTrue(Display2.topLayer() instanceof IntroScene);
        // The game thread sets pendingMusic on its own schedule, so the test polls for up to 30 s
        // instead of checking once.
        StartSteps.waitFor("the music question", new StartSteps.Condition() {
            public boolean holds() {
                return Display2.pendingMusic != null;
            }
        });
        // The MIDlet's state code while the question waits; the test expects 1002 once the menu is
        // up.
        assertEquals(1001, midlet.currentState);
        StartSteps.hold(Emulator.LEFT_SOFT);
        StartSteps.waitFor("the main menu", new StartSteps.Condition() {
            public boolean holds() {
                return MainMenuScreen.instance != null && MainMenuScreen.instance.endReady;
            }
        });
        assertTrue("left soft key turns music on", Display2.musicEnabled);
        assertEquals(1002, midlet.currentState);
        assertTrue(Display2.topLayer() instanceof MainMenuScreen);
        assertEquals("blinking start prompt", 2, MainMenuScreen.instance.state);

        // An intro whose logo and animation fail to load goes on to the music question.
        IntroScene intro = new IntroScene();
        intro.listener = ScriptManager.getInstance().createActor("/t/intro.s", intro);
        intro.listener.runLabel("main");
        assertEquals("/music/none.mid", Display2.pendingMusic);
    }
}
