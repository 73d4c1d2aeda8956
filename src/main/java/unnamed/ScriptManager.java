/*
 * Lazily created singleton owning two fixed pools: 50 script slots of parsed ScriptFile objects
 * and 100 actor slots of running ApiArgs contexts. The static arrays are built in the private
 * constructor, so getInstance must run before any static method. createActor loads or reuses a
 * script slot and takes the lowest free actor slot. updateAll steps each live actor, and
 * releaseActor frees an actor and drops its script once the reference count hits zero. A
 * name-keyed table routes script API calls to registered listeners.
 */
package unnamed;

import java.util.Hashtable;

public final class ScriptManager {
    private static ScriptManager instance;
    /**
     * Maps a listener name to its ApiListener; Hashtable rejects null keys and values.
     */
    private Hashtable listeners;
    private static int maxSlots = 50;
    /**
     * Parallel to scripts: true while slot i holds a script that loadScriptSlot must not reuse.
     */
    public static boolean[] slotUsed;
    public static ScriptFile[] scripts;
    private static int maxActors = 100;
    public static boolean[] actorUsed;
    public static ApiArgs[] actors;

    /**
     * Fills every script slot with an empty ScriptFile whose scriptPath is null, which the path
     * scans in loadScriptSlot skip.
     */
    private ScriptManager() {
        scripts = new ScriptFile[maxSlots];
        slotUsed = new boolean[maxSlots];

        for (int i = 0; i < maxSlots; ++i) {
            scripts[i] = new ScriptFile();
        }

        actors = new ApiArgs[maxActors];
        actorUsed = new boolean[maxActors];

        for (int i = 0; i < maxActors; ++i) {
            actorUsed[i] = false;
            actors[i] = null;
        }

        this.listeners = new Hashtable();
    }

    public static ScriptManager getInstance() {
        if (instance == null) {
            instance = new ScriptManager();
        }

        return instance;
    }

    /**
     * Registering under a name already present replaces the earlier listener.
     */
    public final void registerCallback(ApiListener listener, String name) {
        this.listeners.put(name, listener);
    }

    public final void unregisterCallback(String name) {
        this.listeners.remove(name);
    }

    /**
     * A name with no registered listener is ignored without error.
     */
    public final void dispatchCallApi(ApiArgs args, String name, String apiName) {
        ApiListener listener;
        if ((listener = (ApiListener) this.listeners.get(name)) != null) {
            listener.callApi(args, apiName);
        }
    }

    /**
     * Loads the script or reuses its slot, then takes the lowest unused actor index; that index
     * and the script slot are recorded on the context so releaseActor can undo both.
     */
    public final ApiArgs createActor(String scriptPath, ApiListener listener) {
        int scriptSlot = loadScriptSlot(scriptPath);
        int actorIndex = -1;

        for (int i = 0; i < maxActors; ++i) {
            if (!actorUsed[i]) {
                actorIndex = i;
                break;
            }
        }

        actorUsed[actorIndex] = true;
        actors[actorIndex] = scripts[scriptSlot].createInstance(listener);
        actors[actorIndex].setActorIndex(actorIndex);
        actors[actorIndex].setScriptSlot(scriptSlot);
        return actors[actorIndex];
    }

    /**
     * Updates live actors in ascending slot order, skipping free or null entries.
     */
    public static void updateAll() {
        for (int i = 0; i < maxActors; ++i) {
            if (actorUsed[i] && actors[i] != null) {
                actors[i].update();
            }
        }

    }

    /**
     * Paths are compared exactly, so "/a.s" and "a.s" are different scripts. The first scan finds
     * an existing copy; otherwise the first free slot gets a fresh ScriptFile. -1 is returned when
     * all 50 slots are used.
     */
    public static int loadScriptSlot(String scriptPath) {
        boolean loaded = false;

        int slot;
        for (slot = 0; slot < maxSlots; ++slot) {
            if (scripts[slot] != null && scripts[slot].scriptPath != null && scripts[slot].scriptPath.equals(scriptPath)) {
                loaded = true;
                break;
            }
        }

        if (loaded) {
            for (slot = 0; slot < maxSlots; ++slot) {
                if (scripts[slot] != null && scripts[slot].scriptPath.equals(scriptPath)) {
                    return slot;
                }
            }
        }

        int freeSlot = -1;
        for (slot = 0; slot < maxSlots; ++slot) {
            if (!slotUsed[slot]) {
                freeSlot = slot;
                break;
            }
        }

        if (freeSlot == -1) {
            return -1;
        } else {
            scripts[freeSlot] = new ScriptFile();
            scripts[freeSlot].slotIndex = freeSlot;
            // Marked used before load, so dependency loads triggered inside load cannot claim this
            // same slot.
            slotUsed[freeSlot] = true;
            scripts[freeSlot].load(scriptPath);
            return freeSlot;
        }
    }

    /**
     * Builds the path as loadScriptSlot callers do, so "town" becomes "/town.s"; only slots marked
     * used are searched.
     */
    public static int findScriptSlot(String name) {
        String scriptPath = new StringBuffer().append("/").append(name).append(".s").toString();

        for (int i = 0; i < maxSlots; ++i) {
            if (slotUsed[i] && scripts[i].scriptPath.equals(scriptPath)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Frees the actor slot at once; the script slot is freed and nulled only when release brings
     * its count to zero.
     */
    public static void releaseActor(ApiArgs actor) {
        int scriptSlot = actor.getScriptSlot();
        int actorIndex = actor.getActorIndex();
        actorUsed[actorIndex] = false;
        actors[actorIndex] = null;
        if (scripts[scriptSlot] != null) {
            scripts[scriptSlot].release();
            if (scripts[scriptSlot].getRefCount() == 0) {
                slotUsed[scriptSlot] = false;
                scripts[scriptSlot] = null;
            }
        }

    }

    /**
     * Clears every other script and actor slot directly, without release calls; the kept script's
     * count is then reset to one for the kept actor.
     */
    public static void keepOnlyActor(ApiArgs actor) {
        int count = scripts.length;

        int i;
        for (i = 0; i < count; ++i) {
            if (actor.getScriptSlot() != i) {
                slotUsed[i] = false;
                scripts[i] = null;
            }
        }

        count = actors.length;

        for (i = 0; i < count; ++i) {
            if (actor.getActorIndex() != i) {
                actorUsed[i] = false;
                actors[i] = null;
            }
        }

        scripts[actor.getScriptSlot()].markLoaded(1);
    }
}
