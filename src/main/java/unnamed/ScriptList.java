package unnamed;

import java.util.Vector;

/**
 * Keeps a stack of paused calling scripts so that nested script calls can return to them.
 */
public final class ScriptList implements ApiListener {
    public static String currentScript;
    private static String previousScript;
    public static Vector scriptStack;
    public static ScriptList instance;

    public ScriptList() {
        instance = this;
        scriptStack = new Vector();
    }

    /**
     * Last in, first out; returns null when the stack is empty.
     */
    public static ScriptHandlerPair popScript() {
        int size;
        if ((size = scriptStack.size()) < 1) {
            return null;
        } else {
            ScriptHandlerPair pair = (ScriptHandlerPair) scriptStack.elementAt(size - 1);
            scriptStack.removeElementAt(size - 1);
            return pair;
        }
    }

    /**
     * loadMapScript and toSubScript both pause the caller, push it and start the new script at
     * "main". Only loadMapScript changes currentScript. Only one earlier name is kept, so
     * returnScript after nested map loads restores only the latest one.
     */
    public final void callApi(ApiArgs args, String apiName) {
        System.out.println(new StringBuffer().append("temp callApi:").append(apiName).toString());
        if (apiName.equals("loadMapScript")) {
            String scriptName = args.readString();
            args.setRunning(false);
            ScriptHandlerPair pair;
            (pair = new ScriptHandlerPair()).primaryContext = args;
            pair.secondaryContext = ResourceLoader.load(new StringBuffer().append("").append(scriptName).toString(), pair);
            scriptStack.addElement(pair);
            pair.secondaryContext.runLabel("main");
            previousScript = ScriptList.currentScript;
            ScriptList.currentScript = scriptName;
        } else if (apiName.equals("toSubScript")) {
            String scriptName = args.readString();
            args.setRunning(false);
            ScriptHandlerPair pair;
            (pair = new ScriptHandlerPair()).primaryContext = args;
            pair.secondaryContext = ResourceLoader.load(new StringBuffer().append("").append(scriptName).toString(), pair);
            scriptStack.addElement(pair);
            pair.secondaryContext.runLabel("main");
        } else {
            ScriptHandlerPair pair;
            // returnScript with an empty stack changes nothing.
            if (apiName.equals("returnScript") && (pair = popScript()) != null) {
                ScriptList.currentScript = previousScript;
                pair.primaryContext.setRunning(true);
            }
        }
    }
}
