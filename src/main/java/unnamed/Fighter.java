package unnamed;

import java.io.IOException;

/**
 * A person of the party (MapScene.soldiers): walks on foot or drives a tank (MapScene.actors).
 * Three equipment slots: 0 weapon (equipType 1), 1 and 2 the other pieces (equipType 3 and 4).
 */
public final class Fighter extends Actor {
    /**
     * /data/chushi.db, shared with Hero (which reads only columns 0, 7 and 8): id | name | hp |
     * speed | equipment 0 | equipment 1 | equipment 2 | attribute | asset (equipment 0 = none;
     * people do not use the asset).
     */
    public static DataFile dataTable;
    /**
     * Shared by every Fighter, set by the chips (Counters); percent values are added to 100.
     */
    public static short flatHpBonus;
    public static short hpPercentBonus;
    public static short flatAttackBonus;
    public static short attackPercentBonus;
    public static short dodgePercentBonus;
    public static short flatWeaponBonus;
    public static short weaponPercentBonus;
    public static short critDamageBonus;
    public static short critRateBonus;
    public static short dotResist;
    private int baseHp = 100;
    public int currentHp = 100;
    public boolean isDead;
    public EquipItem[] equipItems = new EquipItem[3];
    /** Index in MapScene.actors of the tank this person drives; -1 on foot. */
    public int heroIndex = -1;
    /** Battle: turn speed, hit and damage of the weapon (slot 0), status-4 ticks. */
    public int speed;
    public int accuracy;
    public int firePower;
    public int hitCounter;
    /** Percent applied to the damage of tank weapon slots 0-2 while this person drives. */
    public int[] damageMultiplier = {100, 100, 100};
    /** The body drawn on the map again after a battle. */
    public AnimSprite shellSprite;
    private int critRate;

    /**
     * id is the person's role id (BattleMath.actorIds), kept as the rank.
     */
    public Fighter(int id) {
        this.rank = id;
    }

    /**
     * Reads this person's row (by rank) from the shared table: name, hp, speed, the starting
     * equipment and attribute. A rank missing from the table takes row 0.
     */
    public final void loadStartingItems() {
        if (dataTable == null) {
            dataTable = DataFile.open("/data/chushi.db");
        }
        // Matched by a linear search. The first row whose id equals the rank wins, and row 0 stays
        // in use when none matches.
        short[] ids = (short[]) dataTable.getColumn(0);
        int row = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == this.rank) {
                row = i;
                break;
            }
        }
        String[] columns = dataTable.getRow(row);
        this.name = columns[1];
        // Both come from column 2, so a fresh person starts at base hp. The chip bonuses can make
        // getMaxHp higher than this.
        this.baseHp = this.currentHp = Integer.parseInt(columns[2]);
        this.speed = Integer.parseInt(columns[3]);
        this.critRate = Integer.parseInt(columns[7]);
        // The starting pieces load while item table 1 is open. It is closed again after the three
        // slots, even when every column holds 0.
        EquipItem.openTable(1);
        for (int slot = 0; slot < this.equipItems.length; slot++) {
            int itemId = Integer.parseInt(columns[4 + slot]);
            if (itemId != 0) {
                this.equipItems[slot] = new EquipItem(itemId);
                // Kind 1 is also what readState gives a piece, so loaded and restored pieces
                // agree.
                this.equipItems[slot].kind = 1;
                this.equipItems[slot].loadFromTable();
            }
        }
        EquipItem.closeTable();
        // firePower and accuracy follow the weapon just put in slot 0.
        this.unlock();
    }

    /**
     * Works the battle values out again from the weapon (slot 0): base stat 0 is its damage and
     * base stat 3 its hit bonus. Called after equipment or a status changes.
     */
    public final void unlock() {
        if (this.equipItems[0] != null && this.equipItems[0].getBaseStats() != null) {
            int[] stats = this.equipItems[0].getBaseStats();
            this.firePower = stats[0];
            this.accuracy = stats[3];
        } else {
            // With no weapon, or a weapon without base stats, the person fights with 10 damage and
            // no hit bonus.
            this.firePower = 10;
            this.accuracy = 0;
        }
    }

    /**
     * The weapon damage with the chips' weapon bonuses.
     */
    public static int getBaseDamage(int firePower) {
        // Truncated before the flat bonus is added. For example, firePower 50 with
        // weaponPercentBonus 20 and flatWeaponBonus 5 gives 50 * 120 / 100 + 5 = 65.
        return firePower * (100 + weaponPercentBonus) / 100 + flatWeaponBonus;
    }

    /**
     * statType 4 gives the critical chance in percent, from the attribute; other types give 0.
     */
    public final int getCritChance(int slot, int statType) {
        if (statType == 4) {
            // For example, critRate 10 with critRateBonus 50 gives 15.
            return this.critRate * (100 + critRateBonus) / 100;
        }
        return 0;
    }

    /**
     * Returns false on a miss. A hit may add the status in the top byte (1 to 5) and always deals
     * at least 1 damage; the armour piece (slot 1, base stat 1) takes its share off.
     */
    public final boolean attackTarget(int packedDamage, Enemy attacker) {
        int value = Math.abs(packedDamage);
        this.changed = true;
        int roll = DataReader.nextInt(0, 100);
        // The person's speed makes the dodge, like the tank's block.
        if (roll > attacker.getHitRate() - (this.speed * (100 + dodgePercentBonus) / 100 - (attacker.rank << 1))) {
            return false;
        }
        // The top byte is read unsigned, so the damage bits below never leak into the status.
        int status = value >>> 24;
        // A status is added only when a second roll is above 70 and the person does not already
        // have it. A repeated status therefore leaves hitCounter alone.
        if (status > 0 && status <= 5 && DataReader.nextInt(0, 100) > 70 && !this.hasFlag(status)) {
            this.flags |= 1 << status;
            if (status == 4) {
                // Status 4 starts its tick count again from 0.
                this.hitCounter = 0;
            }
        }
        // The low 24 bits are the damage: 0x03000050 is status 3 with 80 damage.
        int damage = value & 16777215;
        int armour = 0;
        if (this.equipItems[1] != null && this.equipItems[1].getBaseStats() != null) {
            // For example, base stat 20 with attackPercentBonus 10 and flatAttackBonus 3 gives 20
            // * 110 / 100 + 3 = 25 armour.
            armour = this.equipItems[1].getBaseStats()[1] * (100 + attackPercentBonus) / 100 + flatAttackBonus;
        }
        int dealt = damage - armour;
        if (dealt <= 0) {
            // When armour takes all the damage, a small random amount still lands: from nextInt(1,
            // 9) under 100 raw damage, otherwise from nextInt(10, 20).
            dealt = damage < 100 ? DataReader.nextInt(1, 9) : DataReader.nextInt(10, 20);
        }
        this.changeHp(-dealt);
        return true;
    }

    public final int getMaxHp() {
        // For example, baseHp 100 with hpPercentBonus 20 and flatHpBonus 10 gives 130.
        return this.baseHp * (100 + hpPercentBonus) / 100 + flatHpBonus;
    }

    /**
     * Negative amounts damage, positive ones heal; hp stays within 0 and getMaxHp, and 0 sets
     * isDead.
     */
    public final void changeHp(int amount) {
        this.currentHp += amount;
        // This records the amount asked for, not the amount applied after clamping.
        this.lastHpChange = amount;
        if (this.currentHp <= 0) {
            this.currentHp = 0;
            this.isDead = true;
        } else {
            // Any change that leaves hp above 0 revives the person, so healing a dead person
            // brings them back.
            this.isDead = false;
        }
        // The cap is applied after the death check, and only positive hp can exceed the maximum.
        if (this.currentHp > this.getMaxHp()) {
            this.currentHp = this.getMaxHp();
        }
        this.changed = true;
    }

    public final void restoreHp() {
        // Unlike changeHp, this leaves changed and lastHpChange as they were.
        this.currentHp = this.getMaxHp();
        this.isDead = false;
    }

    public final void equipSlot0(EquipItem item, boolean applyBonus) {
        this.equipSlot(0, item, applyBonus);
    }

    public final void equipSlot1(EquipItem item, boolean applyBonus) {
        this.equipSlot(1, item, applyBonus);
    }

    public final void equipSlot2(EquipItem item, boolean applyBonus) {
        this.equipSlot(2, item, applyBonus);
    }

    /**
     * Takes the old piece off the slot and puts the new one (which may be null) on, with its
     * bonuses when applyBonus is set.
     */
    private void equipSlot(int slot, EquipItem item, boolean applyBonus) {
        // With applyBonus, the old piece goes back to the bag and the new one leaves it. Without
        // it only the slot changes. firePower and accuracy are not worked out here; unlock does
        // that.
        if (this.equipItems[slot] != null && applyBonus) {
            Actor.addToBag(this.equipItems[slot]);
        }
        this.equipItems[slot] = item;
        if (item != null && applyBonus) {
            Actor.removeFromBag(item);
        }
    }

    public final EquipItem[] getItems() {
        // This is the live array, so writing to it changes the person's equipment.
        return this.equipItems;
    }

    /**
     * The order must match readState: Actor's fields, hp, the tank link, then each slot as a
     * presence byte, its id, level and state.
     */
    public final void writeState(DataStream out) throws IOException {
        super.save(out);
        out.writeInt(this.baseHp);
        out.writeInt(this.currentHp);
        out.writeBoolean(this.isDead);
        out.writeInt(this.heroIndex);
        out.writeInt(this.speed);
        out.writeInt(this.critRate);
        for (int slot = 0; slot < this.equipItems.length; slot++) {
            if (this.equipItems[slot] != null) {
                out.writeByte(1);
                // Each piece writes its id and level before its own state, which is the order
                // readState needs to rebuild it.
                out.writeInt(this.equipItems[slot].id);
                out.writeInt(this.equipItems[slot].level);
                this.equipItems[slot].writeState(out);
            } else {
                out.writeByte(0);
            }
        }
    }

    public final void readState(DataStream in) throws IOException {
        super.load(in);
        this.baseHp = in.readInt();
        this.currentHp = in.readInt();
        this.isDead = in.readBoolean();
        this.heroIndex = in.readInt();
        this.speed = in.readInt();
        this.critRate = in.readInt();
        for (int slot = 0; slot < this.equipItems.length; slot++) {
            // The slot is cleared first, so an absent piece never leaves the previous one in
            // place.
            this.equipItems[slot] = null;
            if (in.readByte() == 1) {
                this.equipItems[slot] = new EquipItem(in.readInt());
                this.equipItems[slot].kind = 1;
                this.equipItems[slot].level = in.readInt();
                this.equipItems[slot].readState(in);
            }
        }
        // firePower and accuracy are not saved; they come back from the restored weapon.
        this.unlock();
    }
}
