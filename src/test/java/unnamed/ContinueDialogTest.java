package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import harness.MidletRunner;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Hidden and shown again, the game shows the continue dialog once and goes on after OK. */
@RunWith(MidletRunner.class)
public class ContinueDialogTest {
    /**
     * The phone covers the game (a call) and uncovers it: hideNotify and showNotify on its event
     * thread, the canvas staying the current screen.
     */
    private static void hideAndShow() {
        Display display = Emulator.display().getDisplay();
        // callSerially runs each call on the display's event thread, where the platform itself
        // delivers hideNotify and showNotify.
        display.callSerially(new Runnable() {
            public void run() {
                BeginMidlet.gameCanvas.hideNotify();
            }
        });
        Emulator.sync();
        StartSteps.sleep(300);
        // Checked before showNotify, while the game is still hidden.
        assertTrue("hidden: the game loop waits", BeginMidlet.suspended);
        display.callSerially(new Runnable() {
            public void run() {
                BeginMidlet.gameCanvas.showNotify();
            }
        });
        Emulator.sync();
        StartSteps.sleep(200);
    }

    /** The phone pauses the MIDlet and starts it again, as the emulator does for a minimized window. */
    private static void pauseAndStart(BeginMidlet midlet) throws Exception {
        // Pauses and restarts through the emulator's MIDlet access, the path the platform takes,
        // not through the game's own methods.
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        StartSteps.sleep(300);
        access.startApp();
        Emulator.sync();
        StartSteps.sleep(200);
    }

    @After
    public void stop() {
        StartSteps.stopGame();
    }

    @Test
    public void continueDialogOnceAfterHideAndShow() throws Exception {
        final BeginMidlet midlet = StartSteps.startToMenu();
        StartSteps.newGameToMap(midlet);
        // A pause and restart brings the dialog up, with the game's clock frozen while it shows.
        pauseAndStart(midlet);
        assertNotNull("the continue dialog", midlet.sideDialog);
        assertTrue(Display2.frozen);
        // The frame counter must not move in 300 ms while frozen, and must move after OK.
        long frame = Display2.frameCounter;
        StartSteps.sleep(300);
        assertEquals("the clock stands still", frame, Display2.frameCounter);
        StartSteps.holdAction(Canvas.FIRE);
        assertNull(midlet.sideDialog);
        assertFalse(Display2.frozen);
        assertEquals(1, BaseScreen.state);
        StartSteps.sleep(300);
        assertTrue("the game goes on", Display2.frameCounter > frame);

        // A second hide and show after OK must not bring the dialog back.
        hideAndShow();
        assertNull("only once", midlet.sideDialog);
    }
}
