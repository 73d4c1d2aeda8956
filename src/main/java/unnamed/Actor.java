/*
 * Holds one unit's progress, flags and saved state, along with the party-wide inventory that all
 * units share. Each unit keeps a ring buffer of positions. pushHistory fills it and pollHistory
 * drains it, so a follower can replay the steps of the unit ahead of it. Two static bags, one for
 * person items and one for tank items, are parallel arrays of items and stack counts. addToBag,
 * removeFromBag and the use methods keep their filled slots packed at the front. save and load
 * handle fields in one fixed order after the Sprite fields, so the two must always change
 * together.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Actor extends Sprite {
    public String name2;
    public int experience;
    /**
     * Ring buffer of x,y pairs that starts with 20 rows. historyCount and historyReadIndex grow
     * with each push and poll and are reduced modulo the buffer length on each access. Up to that
     * many unread positions fit before new ones overwrite the oldest.
     */
    private int[][] historyQueue = new int[20][2];

    public final void setRank(int rank) {
        this.rank = rank;
    }

    public final int getRank() {
        return this.rank;
    }

    public static short moneyFlatBonus;
    public static short moneyPercentBonus;
    public static short priceDiscount;
    public static short fleeBonus;
    public static short itemFlatBonus;
    public static short itemPercentBonus;
    public static int chipEffectBits;
    public boolean manned = false;
    public int posX;
    public int posY;
    public boolean active;
    public short direction = 0;
    /**
     * Number of positions pushed since the last reset. Taken modulo the buffer length, it gives
     * the next write row.
     */
    public int historyCount;
    /**
     * Number of positions already polled. historyCount minus this is the unread backlog.
     */
    public int historyReadIndex;
    public int velocityX;
    public int velocityY;
    public boolean dead;
    public byte alignment = 0;
    public byte group = 0;
    public int flags;
    public static int totalCreated;
    /**
     * Person bag of 99 slots. Each item's stack count sits at the same index in personItemCounts.
     * Stacks go up to 99, and personItemTotal counts occupied slots, not units.
     */
    public static Item[] personItems = new Item[99];
    public static int[] personItemCounts = new int[99];
    public static int personItemTotal;
    public static int tankItemTotal;
    /**
     * Tank bag, kept together with tankItemCounts and tankItemTotal in the same way as the person
     * bag.
     */
    public static Item[] tankItems = new Item[99];
    public static int[] tankItemCounts = new int[99];
    public int state2;
    public int level;
    public int mana;
    public boolean shouldDestroy = false;
    public String title;
    public int rank;
    /** The unit's row in the BattleMath tables (tk* for tanks, actor* for people). */
    public int typeId;
    /** The party's money. */
    public static int money;
    /** Set when hp changed, so the battle draws the change. */
    public boolean changed;
    /** The last hp change asked for (negative = damage). */
    public int lastHpChange;
    /** Battle only: sprite, screen place and hit animation of the unit. */
    public int spriteIndex;
    public int screenX;
    public int screenY;
    public int animOffsetX;
    public int animOffsetY;
    public int hitStep;
    public byte aimSlot;
    public byte selectedSlot;
    public boolean critFlag;
    /** On the party route: it walks the steps queued by the member before it. */
    public boolean routeActive;
    /** Set once the unit has joined the party route. */
    public boolean routed;
    /**
     * A unit taking another's place in the party takes over its movement state.
     */
    public final void setStateCodes(int state, int pendingAction, boolean paused) {
        this.state = state;
        this.pendingAction = pendingAction;
        this.paused = paused;
    }

    /**
     * True while no route or move of its own drives the unit, so it follows the party.
     */
    public final boolean isReady() {
        return this.state == 0;
    }

    public final int getSpeedX() {
        return this.moveSpeedX;
    }

    public final int getSpeedY() {
        return this.moveSpeedY;
    }

    public final int getTargetCol() {
        return this.targetTileX;
    }

    public final int getTargetRow() {
        return this.targetTileY;
    }

    public final int getTargetX() {
        return this.pixelTargetX;
    }

    public final int getTargetY() {
        return this.pixelTargetY;
    }

    /**
     * Writes at historyCount modulo the buffer length, whether or not that row was read. With 20
     * rows, the 21st push (count 20) lands in row 0 and replaces the first position.
     */
    public final void pushHistory(int x, int y) {
        this.historyQueue[this.historyCount % this.historyQueue.length][0] = x;
        this.historyQueue[this.historyCount % this.historyQueue.length][1] = y;
        ++this.historyCount;
    }

    public final void resetHistory() {
        this.historyCount = this.historyReadIndex = 0;
    }

    /**
     * Returns the live buffer, not a copy, so callers see and change the queue itself.
     */
    public final int[][] getHistory() {
        return this.historyQueue;
    }

    public final void restoreHistory(int[][] savedHistory, int readIndex, int count) {
        // Only the row references are copied, so the rows stay shared with the given array.
        // savedHistory.length must not exceed the current buffer length.
        System.arraycopy(savedHistory, 0, this.historyQueue, 0, savedHistory.length);
        // The indexes are taken as given. Rows past savedHistory.length keep their old values.
        this.historyReadIndex = readIndex;
        this.historyCount = count;
    }

    public final boolean hasPendingHistory() {
        return this.historyCount - this.historyReadIndex >= 1;
    }

    /**
     * Returns the stored row array itself, so a later push that wraps onto the same row changes
     * the returned values. Returns null when nothing is pending. Example: after 22 pushes with
     * nothing read, read index 0 maps to row 0, which now holds the 21st position.
     */
    public final int[] pollHistory() {
        Object entry = null;
        if (this.historyReadIndex < this.historyCount) {
            entry = this.historyQueue[this.historyReadIndex % this.historyQueue.length];
            ++this.historyReadIndex;
        }

        return (int[]) entry;
    }

    public final boolean hasFlag(int bit) {
        // bit is a bit index, so hasFlag(3) tests the value 8 in flags.
        return (this.flags & 1 << bit) != 0;
    }

    /**
     * Draws one icon per set flag, left to right from x with a two-pixel gap, in flag order 3, 4,
     * 1, 2, 5. Each flag uses its own fifth of the strip counted from the top, and the row of
     * icons sits just above y.
     */
    public final void drawStatusIcons(Graphics g, Image icons, int x, int y) {
        int drawX = x;
        int step = icons.getWidth() + 2;
        // the icon strip holds five icons stacked vertically
        int iconHeight = icons.getHeight() / 5;
        int drawY = y - iconHeight;
        if (this.hasFlag(3)) {
            DataReader.drawRegion(g, icons, drawX, drawY, 0, 0, icons.getWidth(), iconHeight);
            drawX += step;
        }

        if (this.hasFlag(4)) {
            DataReader.drawRegion(g, icons, drawX, drawY, 0, iconHeight, icons.getWidth(), iconHeight);
            drawX += step;
        }

        if (this.hasFlag(1)) {
            DataReader.drawRegion(g, icons, drawX, drawY, 0, iconHeight * 2, icons.getWidth(), iconHeight);
            drawX += step;
        }

        if (this.hasFlag(2)) {
            DataReader.drawRegion(g, icons, drawX, drawY, 0, iconHeight * 3, icons.getWidth(), iconHeight);
            drawX += step;
        }

        if (this.hasFlag(5)) {
            DataReader.drawRegion(g, icons, drawX, drawY, 0, iconHeight * 4, icons.getWidth(), iconHeight);
        }

    }

    /**
     * Field order here must match load exactly. The buffer length is written before its pairs so
     * that load can size the buffer.
     */
    public void save(DataStream stream) throws IOException {
        super.save(stream);
        stream.writeInt(this.experience);
        stream.writeInt(this.animation.getAction());
        stream.writeInt(this.level);
        stream.writeInt(this.historyQueue.length);

        for (int i = 0; i < this.historyQueue.length; ++i) {
            stream.writeInt(this.historyQueue[i][0]);
            stream.writeInt(this.historyQueue[i][1]);
        }

        stream.writeInt(this.historyCount);
        stream.writeInt(this.historyReadIndex);
        stream.writeInt(this.flags);
        stream.writeBoolean(this.manned);
        stream.writeBoolean(this.dead);
        stream.writeInt(this.rank);
        stream.writeInt(this.typeId);
        // the map the unit is on, so parked tanks come back on their own map
        stream.writeUTF(this.title == null ? "" : this.title);
    }

    public void load(DataStream stream) throws IOException {
        super.load(stream);
        this.experience = stream.readInt();
        // Read even when there is no animation, so the fields after it stay aligned in the stream.
        int frame = stream.readInt();
        if (this.animation != null) {
            this.animation.setAction(frame);
        }

        this.level = stream.readInt();
        // The buffer takes the saved length, replacing the default 20 rows.
        this.historyQueue = new int[stream.readInt()][2];

        for (int i = 0; i < this.historyQueue.length; ++i) {
            this.historyQueue[i][0] = stream.readInt();
            this.historyQueue[i][1] = stream.readInt();
        }

        this.historyCount = stream.readInt();
        this.historyReadIndex = stream.readInt();
        this.flags = stream.readInt();
        this.manned = stream.readBoolean();
        this.dead = stream.readBoolean();
        this.rank = stream.readInt();
        this.typeId = stream.readInt();
        // A null title was saved as an empty string and comes back as an empty string, not null.
        this.title = stream.readUTF();
    }

    /**
     * Returns the count of the first stack of this id holding fewer than 99. Full stacks are
     * skipped, so stacks of 99 and 5 give 5, and a single full stack gives 0.
     */
    public static int countPersonItem(int id) {
        int total = 0;

        for (int slot = 0; personItems != null && slot < personItems.length; ++slot) {
            if (personItems[slot] != null && personItems[slot].id == id && personItemCounts[slot] < 99) {
                return personItemCounts[slot];
            }
        }

        return 0;
    }

    /**
     * Same lookup as countPersonItem, run over the tank bag.
     */
    public static int countTankItem(int id) {
        int total = 0;

        for (int slot = 0; tankItems != null && slot < tankItems.length; ++slot) {
            if (tankItems[slot] != null && tankItems[slot].id == id && tankItemCounts[slot] < 99) {
                return tankItemCounts[slot];
            }
        }

        return 0;
    }

    /**
     * Uses one unit from a slot. Returns true while units remain. Returns false when the slot was
     * emptied and later slots moved up one, so the same index now holds the next item.
     */
    public static boolean usePersonItem(int slot) {
        if (personItemCounts[slot] > 1) {
            --personItemCounts[slot];
            return true;
        } else {
            personItemCounts[slot] = 0;
            personItems[slot] = null;
            if (personItemTotal > 0) {
                --personItemTotal;
            }

            // shiftSlots changes both arrays in place and returns the same counts array.
            personItemCounts = shiftSlots(personItems, personItemCounts, slot);
            return false;
        }
    }

    /**
     * Tank-bag version of usePersonItem, with the same meaning for its return value.
     */
    public static boolean useTankItem(int slot) {
        if (tankItemCounts[slot] > 1) {
            --tankItemCounts[slot];
            return true;
        } else {
            tankItemCounts[slot] = 0;
            tankItems[slot] = null;
            if (tankItemTotal > 0) {
                --tankItemTotal;
            }

            tankItemCounts = shiftSlots(tankItems, tankItemCounts, slot);
            return false;
        }
    }

    // closes the gap left by a removed slot
    private static int[] shiftSlots(Item[] slots, int[] counts, int removed) {
        // Later entries move one place left, and the last slot in the array ends up null with a
        // count of 0.
        for (int i = removed + 1; i < slots.length; ++i) {
            // Example: removing slot 1 from [A, empty, C, D] gives [A, C, D, null], and the counts
            // move with their items.
            slots[i - 1] = slots[i];
            slots[i] = null;
            counts[i - 1] = counts[i];
            counts[i] = 0;
        }

        return counts;
    }

    /**
     * Takes one unit of the item from the first slot with the same id and kind. Kinds 0 and 1 use
     * the person bag, and kinds 2 and 3 use the tank bag. An item that is not found, or has
     * another kind, changes nothing.
     */
    public static void removeFromBag(Item effect) {
        switch (effect.kind) {
            case 0:
            case 1:
                for (int slot = 0; slot < personItems.length; ++slot) {
                    if (personItems[slot] != null && personItems[slot].id == effect.id && effect.kind == personItems[slot].kind) {
                        if (personItemCounts[slot] > 1) {
                            --personItemCounts[slot];
                            return;
                        }

                        // Last unit: the slot is cleared, the total drops, and later slots shift
                        // up one as in usePersonItem.
                        personItemCounts[slot] = 0;
                        personItems[slot] = null;
                        if (personItemTotal > 0) {
                            --personItemTotal;
                        }

                        shiftSlots(personItems, personItemCounts, slot);
                        return;
                    }
                }

                return;
            case 2:
            case 3:
                for (int slot = 0; slot < tankItems.length; ++slot) {
                    if (tankItems[slot] != null && tankItems[slot].id == effect.id && effect.kind == tankItems[slot].kind) {
                        if (tankItemCounts[slot] > 1) {
                            --tankItemCounts[slot];
                            return;
                        }

                        tankItemCounts[slot] = 0;
                        tankItems[slot] = null;
                        if (tankItemTotal > 0) {
                            --tankItemTotal;
                        }

                        shiftSlots(tankItems, tankItemCounts, slot);
                        return;
                    }
                }
            default:
        }
    }

    /**
     * Adds one unit. Kinds 0 and 1 go to the person bag, kinds 2 and 3 go to the tank bag, and
     * other kinds are ignored. When there is no stack below 99 to join and no empty slot, nothing
     * is added. hasBagRoom tells beforehand whether a new slot is free.
     */
    public static void addToBag(Item effect) {
        switch (effect.kind) {
            case 0:
            case 1: {
                int anchor = -1;
                int matches = 0;

                // One pass looks for the last slot with the same sortOrder but another id, and for
                // a stack of the same id and kind below 99. The loop returns at the first joinable
                // stack, and joining moves nothing.
                for (int slot = 0; slot < personItems.length; ++slot) {
                    if (personItems[slot] != null && personItems[slot].sortOrder == effect.sortOrder && personItems[slot].id != effect.id) {
                        anchor = slot;
                    }

                    if (personItems[slot] != null && personItems[slot].id == effect.id && personItemCounts[slot] < 99 && effect.kind == personItems[slot].kind) {
                        ++personItemCounts[slot];
                        return;
                    }
                }

                // Otherwise the item goes into the first empty slot with a count of 1, and the
                // slot total rises by one.
                for (int slot = 0; slot < personItems.length; ++slot) {
                    if (personItems[slot] == null) {
                        personItems[slot] = effect;
                        ++personItemCounts[slot];
                        ++personItemTotal;
                        int added = slot;
                        // move the new entry right behind the last one of the same category
                        if (anchor != -1 && added != -1) {
                            // Example: with the bag [A, B, empty] and A sharing the new item D's
                            // sortOrder, anchor is 0 and added is 2. The new arrays hold A, D, B,
                            // and B's count moves with it. While filled slots stay packed at the
                            // front, anchor lies before added, so the copy lengths are not
                            // negative.
                            Item[] slots = new Item[personItems.length];
                            System.arraycopy(personItems, 0, slots, 0, anchor + 1);
                            slots[anchor + 1] = personItems[added];
                            System.arraycopy(personItems, anchor + 1, slots, anchor + 2, added - anchor - 1);
                            // The bag array is replaced by a new object, so a reference to the old
                            // array kept elsewhere no longer follows the bag.
                            personItems = slots;
                            int[] counts = new int[slots.length];
                            System.arraycopy(personItemCounts, 0, counts, 0, anchor + 1);
                            counts[anchor + 1] = personItemCounts[added];
                            System.arraycopy(personItemCounts, anchor + 1, counts, anchor + 2, added - anchor - 1);
                            personItemCounts = counts;
                        }
                        return;
                    }
                }
                break;
            }
            case 2:
            case 3: {
                int anchor = -1;
                int matches = 0;

                // Same stacking and category placement as the person bag above.
                for (int slot = 0; slot < tankItems.length; ++slot) {
                    if (tankItems[slot] != null && tankItems[slot].sortOrder == effect.sortOrder && tankItems[slot].id != effect.id) {
                        anchor = slot;
                    }

                    if (tankItems[slot] != null && tankItems[slot].id == effect.id && tankItemCounts[slot] < 99 && effect.kind == tankItems[slot].kind) {
                        ++tankItemCounts[slot];
                        return;
                    }
                }

                for (int slot = 0; slot < tankItems.length; ++slot) {
                    if (tankItems[slot] == null) {
                        tankItems[slot] = effect;
                        ++tankItemCounts[slot];
                        ++tankItemTotal;
                        int added = slot;
                        // move the new entry right behind the last one of the same category
                        if (anchor != -1 && added != -1) {
                            Item[] slots = new Item[tankItems.length];
                            System.arraycopy(tankItems, 0, slots, 0, anchor + 1);
                            slots[anchor + 1] = tankItems[added];
                            System.arraycopy(tankItems, anchor + 1, slots, anchor + 2, added - anchor - 1);
                            tankItems = slots;
                            int[] counts = new int[slots.length];
                            System.arraycopy(tankItemCounts, 0, counts, 0, anchor + 1);
                            counts[anchor + 1] = tankItemCounts[added];
                            System.arraycopy(tankItemCounts, anchor + 1, counts, anchor + 2, added - anchor - 1);
                            tankItemCounts = counts;
                        }
                        return;
                    }
                }
                return;
            }
            default:
        }
    }

    /**
     * Totals count occupied slots, so this only tells whether a new stack can start. Joining an
     * existing stack below 99 still works when it returns false. Unknown types return false.
     */
    public static boolean hasBagRoom(int type) {
        switch (type) {
            case 0:
            case 1:
                return personItemTotal < 99;
            case 2:
            case 3:
                return tankItemTotal < 99;
            default:
                return false;
        }
    }

    public Actor() {
        this.historyCount = this.historyReadIndex = 0;
    }

    public EquipItem[] getItems() {
        return null;
    }

    public int computeValue(int first, int second) {
        return 0;
    }

    /**
     * Empties both bags in place, keeping the current array objects, and zeroes both slot totals.
     */
    public static void clearAll() {
        if (tankItems != null) {
            for (int i = 0; i < tankItems.length; ++i) {
                tankItems[i] = null;
            }
        }

        if (tankItemCounts != null) {
            for (int i = 0; i < tankItemCounts.length; ++i) {
                tankItemCounts[i] = 0;
            }
        }

        if (personItems != null) {
            for (int i = 0; i < personItems.length; ++i) {
                personItems[i] = null;
            }
        }

        if (personItemCounts != null) {
            for (int i = 0; i < personItemCounts.length; ++i) {
                personItemCounts[i] = 0;
            }
        }

        tankItemTotal = personItemTotal = 0;
    }

    /**
     * Applies or removes an equipment item's effects on one unit. The slot comes from
     * item.equipType, or from fallbackSlot when item is null, and -1 runs every slot method.
     * isFighter decides whether actor is cast to Fighter (slots 1, 3 and 4) or to Hero (slots 5 to
     * 8). Any other slot value does nothing.
     */
    public static void applyEffects(EquipItem item, boolean apply, boolean isFighter, Actor actor, int fallbackSlot) {
        int applied = 0;
        int slot;
        if (item == null) {
            slot = fallbackSlot;
        } else {
            slot = item.equipType;
        }

        if (isFighter) {
            Fighter fighter = (Fighter) actor;
            switch (slot) {
                case -1:
                    fighter.equipSlot0(item, apply);
                    fighter.equipSlot1(item, apply);
                    fighter.equipSlot2(item, apply);
                    break;
                case 1:
                    fighter.equipSlot0(item, apply);
                    break;
                case 3:
                    fighter.equipSlot1(item, apply);
                    break;
                case 4:
                    fighter.equipSlot2(item, apply);
            }

        } else {
            Hero hero = (Hero) actor;
            switch (slot) {
                case -1:
                    hero.equipSlot0(item, apply);
                    hero.equipSlot1(item, apply);
                    hero.equipSlot2(item, apply);
                    hero.equipSlot3(item, apply);
                    break;
                case 5:
                    hero.equipSlot0(item, apply);
                    break;
                case 6:
                    hero.equipSlot1(item, apply);
                    break;
                case 7:
                    hero.equipSlot2(item, apply);
                    break;
                case 8:
                    hero.equipSlot3(item, apply);
            }

        }
    }
}
