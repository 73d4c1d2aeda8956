package unnamed;

import static org.junit.Assert.assertTrue;

import basic.BeginMidlet;
import harness.Emulator;
import javax.microedition.lcdui.Canvas;

/** Steps shared by the start tests: start the MIDlet, hold keys, wait for the game thread. */
final class StartSteps {
    interface Condition {
        boolean holds();
    }

    private StartSteps() {
    }

    /** Waits up to 30 s for the condition; fails with the message otherwise. */
    static void waitFor(String message, Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds returns at once, however late.
            assertTrue(message, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes unchecked, so callers need no throws clause and the test fails.
            throw new RuntimeException(e);
        }
    }

    /** A key held for a few frames, so that the game loop (one look per 63 ms frame) sees it. */
    static void hold(int keyCode) {
        Emulator.display().keyPressed(keyCode);
        Emulator.sync();
        // 200 ms is over three 63 ms frames, so the loop sees the key down; the 100 ms after
        // release covers one more frame, so it also sees the release before the next key.
        sleep(200);
        Emulator.display().keyReleased(keyCode);
        Emulator.sync();
        sleep(100);
    }

    static void holdAction(int gameAction) {
        // Goes through the game canvas's own key mapping, so FIRE, UP and the rest follow whatever
        // key it maps them to.
        hold(BeginMidlet.gameCanvas.getKeyCode(gameAction));
    }

    /** Presses the key again (at most 30 times) until the condition holds, as a player would. */
    static void holdActionUntil(int gameAction, String message, Condition condition) {
        // The condition is checked before each press, so nothing is pressed if it already holds;
        // 30 presses of about 300 ms each cap the wait near 9 s.
        for (int i = 0; i < 30 && !condition.holds(); i++) {
            holdAction(gameAction);
        }
        assertTrue(message, condition.holds());
    }

    /** From the title (it takes keys once its fade-in and 5 blinks are over), FIRE opens the carousel. */
    static void openCarousel() {
        // Read once, so the condition watches this menu even if MainMenuScreen.instance is
        // replaced.
        final MainMenuScreen menu = MainMenuScreen.instance;
        holdActionUntil(Canvas.FIRE, "the carousel", new Condition() {
            public boolean holds() {
                return menu.state == 0;
            }
        });
    }

    /**
     * Ends the game thread (as the menu's exit does) and gives it time to finish with
     * notifyDestroyed, so that it cannot end the MIDlet of the next test class.
     */
    static void stopGame() {
        BeginMidlet.quit = true;
        BeginMidlet.suspended = true;
        waitFor("the game thread ends", new Condition() {
            public boolean holds() {
                return !gameThreadAlive();
            }
        });
        sleep(200);
    }

    /** Whether a thread still runs the game loop (Display2.run). */
    static boolean gameThreadAlive() {
        java.util.Iterator it = Thread.getAllStackTraces().values().iterator();
        while (it.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                // Matched by name strings: if Display2 is renamed or moved, or run renamed, this
                // never matches and stopGame returns without waiting.
                if (stack[i].getClassName().equals("unnamed.Display2") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the game and answers the music question with the left soft key (yes). */
    static BeginMidlet startToMenu() {
        final BeginMidlet midlet = (BeginMidlet) Emulator.start("basic.BeginMidlet");
        waitFor("the music question", new Condition() {
            public boolean holds() {
                return Display2.pendingMusic != null;
            }
        });
        hold(Emulator.LEFT_SOFT);
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return MainMenuScreen.instance != null && MainMenuScreen.instance.endReady;
            }
        });
        return midlet;
    }

    /** From the title: FIRE opens the carousel, FIRE on its first entry (new game) asks for the name. */
    static void openNamePrompt() {
        // Taken before openCarousel, which reads the same instance.
        final MainMenuScreen menu = MainMenuScreen.instance;
        openCarousel();
        holdAction(Canvas.FIRE);
        waitFor("the default name prompt", new Condition() {
            public boolean holds() {
                return menu.state == 1;
            }
        });
    }

    /** Yes to the default name; waits until the first map runs. */
    static void newGameToMap(final BeginMidlet midlet) {
        openNamePrompt();
        holdAction(Canvas.FIRE);
        waitFor("the first map", new Condition() {
            public boolean holds() {
                // 1201 is the state the system menu test also expects back on the map;
                // BaseScreen.state is checked as well.
                return midlet.currentState == 1201 && BaseScreen.state == 1;
            }
        });
    }
}
