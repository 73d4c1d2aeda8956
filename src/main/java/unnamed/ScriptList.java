package unnamed;

import java.util.Vector;

/**
 * Keeps a stack of paused calling scripts so that nested script calls can return to them.
 */
public final class ScriptList implements ApiListener {
    public static String mapScriptName;
    private static String previousScript;
    public static Vector scripts;
    public static ScriptList instance;

    public ScriptList() {
        instance = this;
        scripts = new Vector();
    }

    /**
     * The newest pair, left on the stack; null when the stack is empty.
     */
    public static ScriptHandlerPair current() {
        int size = scripts.size();
        return size < 1 ? null : (ScriptHandlerPair) scripts.elementAt(size - 1);
    }

    /**
     * Last in, first out; returns null when the stack is empty.
     */
    public static ScriptHandlerPair popScript() {
        int size;
        if ((size = scripts.size()) < 1) {
            return null;
        } else {
            ScriptHandlerPair pair = (ScriptHandlerPair) scripts.elementAt(size - 1);
            scripts.removeElementAt(size - 1);
            return pair;
        }
    }

    /**
     * loadMapScript and toSubScript both pause the caller, push it and start the new script at
     * "main". Only loadMapScript changes mapScriptName; toSubScript keeps it as the name to restore.
     * Only one earlier name is kept, so returnScript after nested map loads restores only the
     * latest one.
     */
    public final void callApi(ApiArgs args, String apiName) {
        System.out.println(new StringBuffer().append("temp callApi:").append(apiName).toString());
        if (apiName.equals("loadMapScript")) {
            String scriptName = args.readString();
            args.setRunning(false);
            ScriptHandlerPair pair;
            (pair = new ScriptHandlerPair()).callerContext = args;
            pair.calleeContext = ScriptManager.getInstance().createActor(new StringBuffer().append("").append(scriptName).toString(), pair);
            scripts.addElement(pair);
            previousScript = ScriptList.mapScriptName;
            ScriptList.mapScriptName = scriptName;
            pair.calleeContext.runLabel("main");
        } else if (apiName.equals("toSubScript")) {
            String scriptName = args.readString();
            args.setRunning(false);
            ScriptHandlerPair pair;
            (pair = new ScriptHandlerPair()).callerContext = args;
            pair.calleeContext = ScriptManager.getInstance().createActor(new StringBuffer().append("").append(scriptName).toString(), pair);
            scripts.addElement(pair);
            previousScript = ScriptList.mapScriptName;
            pair.calleeContext.runLabel("main");
        } else {
            ScriptHandlerPair pair;
            // returnScript with an empty stack changes nothing.
            if (apiName.equals("returnScript") && (pair = popScript()) != null) {
                ScriptList.mapScriptName = previousScript;
                pair.callerContext.setRunning(true);
            }
        }
    }
}
