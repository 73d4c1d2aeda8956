package unnamed;

import java.io.IOException;

/**
 * Base for saved items; subclasses keep two separate serial forms, the state pair and the extra
 * pair, and each read must match its write field for field.
 */
public abstract class Item {
    public int id;
    public int kind;
    public String info = "这是信息";
    public String itemName = "物品名字";
    public int cost;
    public int amount;
    public int flag = 0;
    public int power;
    public int cooldown;
    public int range;
    public int itemType; // kind of use: for rd items 0 heal, 1 cure, 2 attack; in battle 4 = launcher ammo
    public int sellPrice;
    public int sortOrder; // bag group: a new item goes after the last one of its group

    public Item() {
    }

    /**
     * Used by SaveManager for the items array; readExtra and writeExtra are used for actorItems.
     */
    public abstract void readState(DataStream stream) throws IOException;

    public abstract void writeState(DataStream stream) throws IOException;

    public abstract void readExtra(DataStream stream) throws IOException;

    public abstract void writeExtra(DataStream stream) throws IOException;
}
