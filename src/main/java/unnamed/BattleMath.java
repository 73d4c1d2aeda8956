/*
 * Handles actor-related script API calls and keeps static tables that scripts fill with actor
 * registrations. A "regActorTotal" or "regTkActorTotal" call sizes a family of parallel arrays.
 * Later "regActor" or "regTkActor" calls then fill one index each, so the total call must come
 * first. The indexOf lookups scan those tables, or MapScene's soldier and actor arrays, to turn an
 * id into a position. Each instance can also forward a label to the ApiArgs set as its owner.
 */
package unnamed;

public final class BattleMath implements ApiListener {
    /**
     * Set from the single string argument of "initActor"; no other code shown reads or resets it.
     */
    public static String initActorLabel;
    /**
     * Size given to the last "regActorTotal"; every actor array below has this length.
     */
    private static int actorTotal = 0;
    /**
     * Parallel arrays: entry i of each array describes the same registered actor, and "regActor"
     * writes all seven at once.
     */
    public static int[] actorIds;
    public static String[] actorDescriptions;
    public static String[] actorLabels;
    public static String[] actorSkins;
    public static String[] actorScripts;
    public static String[] actorAnimPaths;
    public static String[] actorImagePaths;
    /**
     * Size given to the last "regTkActorTotal"; the five tk arrays below are parallel, indexed the
     * same way as the actor arrays.
     */
    private static int tkActorTotal = 0;
    public static int[] tkActorIds;
    public static String[] tkActorPaths;
    public static String[] tkActorScripts;
    public static String[] tkActorAnims;
    public static String[] tkActorSkins;
    /**
     * Null until setOwner is called, so forwardToOwner needs setOwner first.
     */
    private ApiArgs owner;

    public final void setOwner(ApiArgs owner) {
        this.owner = owner;
    }

    public final void forwardToOwner(String label) {
        this.owner.runLabel(label);
    }

    /**
     * Each branch consumes arguments from args in a fixed order, which must match what the script
     * supplied. "initKSpriteX" and "appendActor" are accepted but do nothing, and unknown names
     * fall through every test silently.
     */
    public final void callApi(ApiArgs args, String apiName) {
        System.out.println(new StringBuffer().append("Actor callAPI :").append(apiName).toString());
        if (apiName.equals("initActor")) {
            // "initActor" carries six ints, a string and an int; only the string is kept, and the
            // ints are read just to move past them in order.
            args.readInt();
            args.readInt();
            args.readInt();
            args.readInt();
            args.readInt();
            args.readInt();
            initActorLabel = args.readString();
            args.readInt();
        } else if (!apiName.equals("initKSpriteX")) {
            if (apiName.equals("addActor")) {
                // Registers this listener with BoxState, then logs the resulting actor count.
                BoxState.addActor(this);
                System.out.println(new StringBuffer().append("legn = ").append(BoxState.actors.size()).toString());
            } else if (!apiName.equals("appendActor")) {
                if (apiName.equals("regActorTotal")) {
                    actorTotal = args.readInt();
                    // Reallocation discards every earlier registration; new slots start as null
                    // strings and zero ids. Dropping the old arrays first leaves them unreferenced
                    // while the new ones are allocated.
                    actorDescriptions = null;
                    actorLabels = null;
                    actorIds = null;
                    actorSkins = null;
                    actorScripts = null;
                    actorAnimPaths = null;
                    actorImagePaths = null;
                    actorDescriptions = new String[actorTotal];
                    actorLabels = new String[actorTotal];
                    actorIds = new int[actorTotal];
                    actorSkins = new String[actorTotal];
                    actorScripts = new String[actorTotal];
                    actorAnimPaths = new String[actorTotal];
                    actorImagePaths = new String[actorTotal];
                } else if (apiName.equals("regActor")) {
                    // index must lie in 0 to actorTotal - 1 from the last "regActorTotal", or the
                    // stores throw ArrayIndexOutOfBoundsException. Read order: image path, anim
                    // path, script, skin, label, description, then id.
                    int index = args.readInt();
                    actorImagePaths[index] = args.readString();
                    actorAnimPaths[index] = args.readString();
                    actorScripts[index] = args.readString();
                    actorSkins[index] = args.readString();
                    actorLabels[index] = args.readString();
                    actorDescriptions[index] = args.readString();
                    actorIds[index] = args.readInt();
                } else if (apiName.equals("regTkActorTotal")) {
                    tkActorTotal = args.readInt();
                    tkActorPaths = null;
                    tkActorScripts = null;
                    tkActorIds = null;
                    tkActorAnims = null;
                    tkActorSkins = null;
                    tkActorPaths = new String[tkActorTotal];
                    tkActorScripts = new String[tkActorTotal];
                    tkActorIds = new int[tkActorTotal];
                    tkActorAnims = new String[tkActorTotal];
                    tkActorSkins = new String[tkActorTotal];
                } else if (apiName.equals("regTkActor")) {
                    // Read order differs from "regActor": skin, anim, script, path, then id.
                    int index = args.readInt();
                    tkActorSkins[index] = args.readString();
                    tkActorAnims[index] = args.readString();
                    tkActorScripts[index] = args.readString();
                    tkActorPaths[index] = args.readString();
                    tkActorIds[index] = args.readInt();
                }
            }
        }
    }

    /**
     * Returns the first matching index or -1. With actorIds {7, 3, 3}, id 3 gives 1. actorIds is
     * null until "regActorTotal" has run.
     */
    public static int indexOfActorId(int id) {
        int result = -1;
        int count = actorIds.length;

        for (int i = 0; i < count; ++i) {
            if (id == actorIds[i]) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Compares against each soldier's getRank(), returning the first match; -1 when there is no
     * match or the soldiers array is null.
     */
    public static int indexOfLoadedActor(int id) {
        int result = -1;
        if (MapScene.soldiers == null) {
            return -1;
        } else {
            int count = MapScene.soldiers.length;

            for (int i = 0; i < count; ++i) {
                if (id == MapScene.soldiers[i].getRank()) {
                    result = i;
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Same scan over MapScene.actors by getRank(), but with no null check, so MapScene.actors must
     * already be set.
     */
    public static int indexOfSpriteId(int id) {
        int result = -1;
        int count = MapScene.actors.length;

        for (int i = 0; i < count; ++i) {
            if (id == MapScene.actors[i].getRank()) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Same first-match scan as indexOfActorId, over the tk id table filled by "regTkActor".
     */
    public static int indexOfTkActorId(int id) {
        int result = -1;
        int count = tkActorIds.length;

        for (int i = 0; i < count; ++i) {
            if (id == tkActorIds[i]) {
                result = i;
                break;
            }
        }

        return result;
    }
}
