/*
 * Runs scripts from the test packs through ScriptManager, with a Recorder as their listener, and
 * compares the calls it logs. The cases cover argument reading and defaults, branching on a
 * returned value, resuming from another thread, calls into another pack, map modules, release and
 * restart inside a call, a missing pack, and returning from a sub-script. JUnit makes a new
 * instance per test, so each test starts with an empty Recorder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import harness.MidletRunner;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The script interpreter as the game uses it: scripts built from src/test/scripts into .rc packs. */
@RunWith(MidletRunner.class)
public class ScriptEngineTest {
    /** Records every call as "name:args" and answers "answer" with {@link #answer}. */
    static final class Recorder implements ApiListener {
        /**
         * Vector's toString gives the "[a, b]" form the tests compare against.
         */
        final Vector calls = new Vector();
        /**
         * A test sets this before the script asks; "answer" passes it back as the call's result.
         */
        int answer;

        public void callApi(ApiArgs args, String name) {
            if (name.equals("show")) {
                // The string is read before the int but logged after it, so the "args" label logs
                // "show:7,seven".
                String text = args.readString();
                calls.addElement(name + ":" + args.readInt() + "," + text);
            } else if (name.equals("answer")) {
                args.returnInt(answer);
            } else if (name.equals("wait")) {
                // Pauses the script inside its own call; it goes on only after setRunning(true)
                // and the next updateAll.
                args.setRunning(false);
            } else if (name.equals("many") || name.equals("step") || name.equals("got")) {
                calls.addElement(name + ":" + args.readInt());
            } else if (name.equals("few")) {
                calls.addElement(name + ":" + args.readInt() + "," + args.readInt() + "," + args.readString() + ","
                        + args.readBoolean());
            } else if (name.equals("quit")) {
                // Releases the calling script during its own call; the release test then finds its
                // slot null and unused.
                ScriptManager.releaseActor(args);
            } else if (name.equals("again")) {
                args.runLabel("other");
            } else {
                // Any other name logs itself with one string argument, except "after", which logs
                // only its name.
                calls.addElement(name + (name.equals("after") ? "" : ":" + args.readString()));
            }
        }
    }

    private final Recorder recorder = new Recorder();

    /**
     * Runs the label at once, so the calls made before the first pause are already logged when
     * this returns.
     */
    private ApiArgs start(String path, String entry) {
        ApiArgs script = ScriptManager.getInstance().createActor(path, recorder);
        script.runLabel(entry);
        return script;
    }

    @Test
    public void handlerReadsIntAndStringLastArgumentFirst() {
        start("/t/interpreter.s", "args");
        assertEquals("[show:7,seven]", recorder.calls.toString());
    }

    @Test
    public void branchesOnTheReturnedValue() {
        // The same actor runs the label twice, with answer 1 and then 0, so each branch is logged
        // once.
        recorder.answer = 1;
        ApiArgs script = start("/t/interpreter.s", "branch");
        recorder.answer = 0;
        script.runLabel("branch");
        assertEquals("[picked:yes, picked:no]", recorder.calls.toString());
    }

    @Test
    public void pausedScriptGoesOnAtNextUpdateAfterResumeFromAnotherThread() throws Exception {
        final ApiArgs script = start("/t/interpreter.s", "pause");
        assertEquals("[step:1]", recorder.calls.toString());
        Thread worker = new Thread() {
            public void run() {
                script.returnInt(42);
                script.setRunning(true);
            }
        };
        worker.start();
        worker.join();
        // The worker has finished, yet nothing new is logged; the resume takes effect only at
        // updateAll, which then logs the returned 42.
        assertEquals("[step:1]", recorder.calls.toString());
        ScriptManager.updateAll();
        assertEquals("[step:1, step:42]", recorder.calls.toString());
    }

    @Test
    public void callsExportedFunctionOfDependencyInAnotherPack() {
        start("/t/dep.s", "main");
        assertEquals("[got:42]", recorder.calls.toString());
        ScriptFile lib = ScriptManager.scripts[ScriptManager.findScriptSlot("u/lib")];
        assertEquals(1, lib.globalValues[lib.getLabelOffset("calls")].intValue);
    }

    @Test
    public void mapScriptIsFoundInItsOwnPackAndReachesARegisteredModule() {
        ScriptManager.getInstance().registerCallback(recorder, "map");
        start("/map/tmap/hello.s", "main");
        assertEquals("[hello:tmap]", recorder.calls.toString());
    }

    @Test
    public void readingPastTheArgumentsGivesDefaultsAndLeftoversAreDropped() {
        start("/t/interpreter.s", "defaults");
        // few reads two ints, a string and a boolean, and those past the script's arguments come
        // back as 0, "" and false.
        assertEquals("[many:3, few:5,0,,false]", recorder.calls.toString());
    }

    @Test
    public void scriptReleasedDuringItsOwnCallStops() {
        ApiArgs script = start("/t/interpreter.s", "release");
        assertNull(ScriptManager.actors[script.getActorIndex()]);
        assertFalse(ScriptManager.actorUsed[script.getActorIndex()]);
        ScriptManager.updateAll();
        assertEquals("[]", recorder.calls.toString());
    }

    @Test
    public void entryStartedDuringItsOwnCallReplacesTheRun() {
        start("/t/interpreter.s", "restart");
        ScriptManager.updateAll();
        assertEquals("[picked:other]", recorder.calls.toString());
    }

    @Test
    public void aScriptInAMissingPackLoadsEmptyAndRunsNothing() {
        start("/nopack/none.s", "main");
        assertEquals("[]", recorder.calls.toString());
    }

    @Test
    public void returningFromASubScriptKeepsTheMapScriptsName() {
        ScriptManager.getInstance().registerCallback(new ScriptList(), "list");
        ScriptList.mapScriptName = "/map/m1/enter.s";
        start("/t/interpreter.s", "sub");
        assertEquals(0, ScriptList.scripts.size());
        assertEquals("/map/m1/enter.s", ScriptList.mapScriptName);
    }
}
