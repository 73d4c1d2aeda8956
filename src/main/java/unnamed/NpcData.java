/*
 * Holds an NPC's index and name; the constructor leaves both unset.
 */
package unnamed;

public final class NpcData {
	public int index;
	public String name; // npc名字

	public NpcData(ScriptFile source) {
	}
}
