package unnamed;

import basic.BeginMidlet;
import java.lang.reflect.Field;

/** Steps shared by the save tests: to the map, private fields, the layer on top. */
final class SaveSteps {
    private SaveSteps() {
    }

    /** Starts the game, takes the default name and waits until the first map runs. */
    static BeginMidlet startToMap() {
        BeginMidlet midlet = StartSteps.startToMenu();
        StartSteps.newGameToMap(midlet);
        return midlet;
    }

    /**
     * Reads a private static field. Any reflection failure is rethrown unchecked, so the test
     * fails with the cause.
     */
    static Object getStatic(Class type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            // Needed because the field is private.
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int screenState(SmsNoteScreen screen) {
        // screenState is private, so it is read by reflection.
        return ((Number) BattleSteps.get(screen, "screenState")).intValue();
    }

    static void waitTop(String message, final BaseScreen screen) {
        StartSteps.waitFor(message, new StartSteps.Condition() {
            public boolean holds() {
                // An identity check: only this screen object on top counts.
                return Display2.topLayer() == screen;
            }
        });
    }

    static void waitState(String message, final BeginMidlet midlet, final int state) {
        StartSteps.waitFor(message, new StartSteps.Condition() {
            public boolean holds() {
                return midlet.currentState == state;
            }
        });
    }

    static void waitScreenState(String message, final SmsNoteScreen screen, final int state) {
        StartSteps.waitFor(message, new StartSteps.Condition() {
            public boolean holds() {
                return screenState(screen) == state;
            }
        });
    }

    /** A listener that ignores every call, for the tests' own scripts. */
    static ApiListener quiet() {
        // For the tests' own scripts, whose calls are not checked.
        return new ApiListener() {
            public void callApi(ApiArgs args, String name) {
            }
        };
    }
}
