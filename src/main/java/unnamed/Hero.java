/*
 * Models the player's fighter, whose name, crit rate and four starting items come from a table row
 * matched by rank. Its hp and stats are derived from slot 3's item and the class-wide bonus
 * fields. attackTarget resolves an enemy hit in order: hit roll, optional status effect, then
 * damage reduced by slot 3's item, applied through applyDamage and changeHp. The equipSlot methods
 * swap items with the bag while keeping equipValue, peakEquipValue or the hp share in step.
 * writeState and readState store the fields and items in one fixed order.
 */
package unnamed;

import java.io.IOException;

/**
 * Player-side actor: four equipment slots, hp scaled by the static percent and flat bonuses, and a
 * status lock count raised by hits.
 */
public final class Hero extends Actor {
   /**
    * Static, so every Hero shares these bonuses; each is added to 100 and divided by 100, so 20
    * means 20 percent more.
    */
   public static short hpPercentBonus;
   public static short attackPercentBonus;
   public static short dodgePercentBonus;
   public static short weaponPercentBonus;
   public static short armorPercentBonus;
   public static short shieldPercentBonus;
   public static short critDamageBonus;
   public static short dotResist;
   /**
    * Hp before bonuses; set from slot 3's item stat 0 and changed by equipSlot3.
    */
   private int baseHp = 100;
   public int currentHp = 10;
   /**
    * Sum of stat 1 over the items in slots 0 to 2, kept by equipSlot0 to equipSlot2.
    */
   private int equipValue;
   private int peakEquipValue;
   public int selectedIndex;
   public String assetName;
   public String roleType;
   int critRate;
   public int level;
   public boolean isDead;
   public EquipItem[] equipItems;
   int comboCounter;
   int baseHitRate = 100;
   /**
    * Flat bonuses, added after the percent scaling.
    */
   public static short flatHpBonus;
   public static short flatAttackBonus;
   public static short flatWeaponBonus;
   public static short flatArmorBonus;
   public static short flatShieldBonus;
   public static short critRateBonus;
   /**
    * Raised by lock on each new status effect and lowered by unlock.
    */
   private byte attackLockCounter = 0;

   public Hero(int level) {
      this.currentHp = 1000;
      this.baseHp = 1000;
      this.assetName = "aa";
      this.isDead = false;
      this.equipItems = new EquipItem[4];
      this.level = level;
      this.selectedIndex = -1;
      this.roleType = "tank";
   }

   public final void loadStartingItems() {
      try {
         // The table is static in Fighter, so later calls reuse it once it is open.
         if(Fighter.dataTable == null) {
            Fighter.dataTable = DataFile.open("/data/chushi.db");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      short[] ids = (short[])Fighter.dataTable.getColumn(0);
      int row = 0;

      // Looks for the row whose id matches rank; if none does, row 0 is used.
      while(true) {
         if(row >= ids.length) {
            row = 0;
            break;
         }

         if(ids[row] == this.rank) {
            break;
         }

         ++row;
      }

      String[] columns = Fighter.dataTable.getRow(row);
      this.name = columns[1];
      this.critRate = Integer.parseInt(columns[7]);
      this.assetName = columns[8];
      System.out.println(this.assetName);
      // The item table must be open while loadFromTable runs and is closed after all four slots.
      EquipItem.openTable(0);
      // Ranks 120 to 126 pick the starting set; any other rank leaves the slots as they were.
      switch(this.rank) {
      case 120:
         this.equipItems[0] = new EquipItem(1);
         this.equipItems[1] = new EquipItem(6);
         this.equipItems[2] = new EquipItem(11);
         this.equipItems[3] = new EquipItem(16);
         break;
      case 121:
         this.equipItems[0] = new EquipItem(2);
         this.equipItems[1] = new EquipItem(7);
         this.equipItems[2] = new EquipItem(12);
         this.equipItems[3] = new EquipItem(17);
         break;
      case 122:
         this.equipItems[0] = new EquipItem(21);
         this.equipItems[1] = new EquipItem(8);
         this.equipItems[2] = new EquipItem(13);
         this.equipItems[3] = new EquipItem(18);
         break;
      case 123:
         this.equipItems[0] = new EquipItem(3);
         this.equipItems[1] = new EquipItem(22);
         this.equipItems[2] = new EquipItem(13);
         this.equipItems[3] = new EquipItem(18);
         break;
      case 124:
         this.equipItems[0] = new EquipItem(3);
         this.equipItems[1] = new EquipItem(8);
         this.equipItems[2] = new EquipItem(23);
         this.equipItems[3] = new EquipItem(18);
         break;
      case 125:
         this.equipItems[0] = new EquipItem(3);
         this.equipItems[1] = new EquipItem(8);
         this.equipItems[2] = new EquipItem(13);
         this.equipItems[3] = new EquipItem(18);
         break;
      case 126:
         this.equipItems[0] = new EquipItem(3);
         this.equipItems[1] = new EquipItem(8);
         this.equipItems[2] = new EquipItem(13);
         this.equipItems[3] = new EquipItem(18);
      }

      int slot = 0;

      while(slot < this.equipItems.length) {
         if(this.equipItems[slot] != null) {
            this.equipItems[slot].kind = 3;
            this.equipItems[slot].loadFromTable();
         }

         ++slot;
      }

      EquipItem.closeTable();
      // Slot 3's item sets hp: base and current hp both take its base stat 0.
      if(this.equipItems[3] != null) {
         this.baseHp = this.currentHp = this.equipItems[3].getBaseStats()[0];
      }

   }

   public final int getMaxHp() {
      // Integer math: base 1000 with 20 percent and 50 flat gives 1000 * 120 / 100 + 50 = 1250.
      return this.baseHp * (100 + hpPercentBonus) / 100 + flatHpBonus;
   }

   public final void changeHp(int amount) {
      this.currentHp += amount;
      this.lastHpChange = amount;
      // Hp is kept between 0 and max, and isDead follows whether it reached 0.
      if(this.currentHp <= 0) {
         this.currentHp = 0;
         this.isDead = true;
      } else {
         this.isDead = false;
      }

      if(this.currentHp > this.getMaxHp()) {
         this.currentHp = this.getMaxHp();
      }

      this.changed = true;
   }

   public final void restoreHp() {
      this.currentHp = this.getMaxHp();
      this.isDead = false;
   }

   public final EquipItem[] getEquipSlots() {
      return this.equipItems;
   }

   /**
    * Replaces slot 0; with applyBonus set, the old item goes into the bag and the new one leaves
    * it. equipValue drops by the old item's stat 1 and rises by the new one's. peakEquipValue
    * becomes the new total when it matched the total before the swap or now exceeds it; a null
    * item leaves it unchanged.
    */
   public final void equipSlot0(EquipItem item, boolean applyBonus) {
      boolean updatePeak = false;
      if(this.peakEquipValue == this.equipValue) {
         updatePeak = true;
      }

      if(this.equipItems[0] != null) {
         int[] oldStats = this.equipItems[0].getBaseStats();
         if(applyBonus) {
            Actor.addToBag(this.equipItems[0]);
         }

         this.equipValue -= oldStats[1];
         this.equipItems[0] = null;
      }

      if(item != null) {
         this.equipItems[0] = item;
         if(applyBonus) {
            Actor.removeFromBag(item);
         }

         int[] newStats = this.equipItems[0].getBaseStats();
         this.equipValue += newStats[1];
         if(this.peakEquipValue > this.equipValue) {
            updatePeak = true;
         }

         if(updatePeak) {
            this.peakEquipValue = this.equipValue;
         }

      }
   }

   /**
    * Same as equipSlot0, for slot 1.
    */
   public final void equipSlot1(EquipItem item, boolean applyBonus) {
      boolean updatePeak = false;
      if(this.peakEquipValue == this.equipValue) {
         updatePeak = true;
      }

      if(this.equipItems[1] != null) {
         int[] oldStats = this.equipItems[1].getBaseStats();
         if(applyBonus) {
            Actor.addToBag(this.equipItems[1]);
         }

         this.equipValue -= oldStats[1];
         this.equipItems[1] = null;
      }

      if(item != null) {
         this.equipItems[1] = item;
         if(applyBonus) {
            Actor.removeFromBag(item);
         }

         int[] newStats = this.equipItems[1].getBaseStats();
         this.equipValue += newStats[1];
         if(this.peakEquipValue > this.equipValue) {
            updatePeak = true;
         }

         if(updatePeak) {
            this.peakEquipValue = this.equipValue;
         }

      }
   }

   /**
    * Same as equipSlot0, for slot 2.
    */
   public final void equipSlot2(EquipItem item, boolean applyBonus) {
      boolean updatePeak = false;
      if(this.peakEquipValue == this.equipValue) {
         updatePeak = true;
      }

      if(this.equipItems[2] != null) {
         int[] oldStats = this.equipItems[2].getBaseStats();
         if(applyBonus) {
            Actor.addToBag(this.equipItems[2]);
         }

         this.equipValue -= oldStats[1];
         this.equipItems[2] = null;
      }

      if(item != null) {
         this.equipItems[2] = item;
         if(applyBonus) {
            Actor.removeFromBag(item);
         }

         int[] newStats = this.equipItems[2].getBaseStats();
         this.equipValue += newStats[1];
         if(this.peakEquipValue > this.equipValue) {
            updatePeak = true;
         }

         if(updatePeak) {
            this.peakEquipValue = this.equipValue;
         }

      }
   }

   /**
    * Slot 3 changes base hp instead of equipValue. Current hp keeps its share of max, so 500 of
    * 1000 becomes 625 of 1250. Removing without a replacement lowers base hp but leaves current hp
    * as it is.
    */
   public final void equipSlot3(EquipItem item, boolean applyBonus) {
      // hp ratio in hundredths of a percent, kept across the change of max hp
      int hpRatio = this.currentHp * 10000 / this.getMaxHp();
      if(this.equipItems[3] != null) {
         int[] oldStats = this.equipItems[3].getBaseStats();
         if(applyBonus) {
            Actor.addToBag(this.equipItems[3]);
         }

         this.baseHp -= oldStats[0];
         this.equipItems[3] = null;
      }

      if(item != null) {
         this.equipItems[3] = item;
         if(applyBonus) {
            Actor.removeFromBag(item);
         }

         int[] newStats = this.equipItems[3].getBaseStats();
         this.baseHp += newStats[0];
         this.currentHp = hpRatio * this.getMaxHp() / 10000;
      }
   }

   /**
    * Scales a slot 0, 1 or 2 value by that slot's bonuses: 40 with 25 percent and 5 flat gives 40
    * * 125 / 100 + 5 = 55. Other slots give 0.
    */
   public static int applyStatBonus(int slot, int value) {
      int result = 0;
      if(slot == 0) {
         result = value * (100 + weaponPercentBonus) / 100 + flatWeaponBonus;
      } else if(slot == 1) {
         result = value * (100 + armorPercentBonus) / 100 + flatArmorBonus;
      } else if(slot == 2) {
         result = value * (100 + shieldPercentBonus) / 100 + flatShieldBonus;
      }

      return result;
   }

   /**
    * Returns false on a miss and true once damage is applied; packedDamage is used as its absolute
    * value.
    */
   public final boolean attackTarget(int packedDamage, Enemy attacker) {
      int value = Math.abs(packedDamage);
      this.changed = true;
      int roll = DataReader.nextInt(0, 100);
      int hitRate = attacker.getHitRate();
      int attackerRank = attacker.rank;
      // Block and twice the attacker's rank shift the hit chance: hit rate 90, block 30 and rank 5
      // give a threshold of 90 - (30 - 10) = 70, and a roll above it misses.
      if(roll > hitRate - (this.getBlockValue() - (attackerRank << 1))) {
         return false;
      } else {
         // the top byte carries a status effect, the low 24 bits the damage
         int status;
         // A status needs a second roll above 70 and applies only if its flag bit, 1 << status, is
         // not set yet; status 2 also resets comboCounter. Values above 3 do nothing.
         if((status = value >>> 24) > 0 && DataReader.nextInt(0, 100) > 70) {
            switch(status) {
            case 1:
               if(!this.hasFlag(status)) {
                  this.flags |= 1 << status;
                  this.lock();
               }
               break;
            case 2:
               if(!this.hasFlag(status)) {
                  this.comboCounter = 0;
                  this.flags |= 1 << status;
                  this.lock();
               }
               break;
            case 3:
               if(!this.hasFlag(status)) {
                  this.flags |= 1 << status;
                  this.lock();
               }
               break;
            default:
               break;
            }
         }

         int damage = value & 16777215;
         int reduction = this.getAttackPower();
         int dealt;
         // When reduction cancels the hit, a small random amount is still dealt, from nextInt(1,
         // 9) under 100 damage and from nextInt(10, 20) otherwise. Damage 150 against reduction 60
         // deals 90.
         if(damage < 100 && damage - reduction <= 0) {
            dealt = DataReader.nextInt(1, 9);
         } else if(damage >= 100 && damage - reduction <= 0) {
            dealt = DataReader.nextInt(10, 20);
         } else {
            dealt = damage - reduction;
         }

         this.applyDamage(dealt, false);
         return true;
      }
   }

   void applyDamage(int amount, boolean percent) {
      if(percent) {
         // Percent mode takes that share of current hp plus one, so 10 against 300 hp removes 31.
         this.changeHp(-(this.currentHp * amount / 100 + 1));
      } else {
         this.changeHp(-amount);
      }

   }

   /**
    * Slot 3's stat 1 scaled by the attack bonuses; attackTarget uses it as damage reduction, and
    * it needs slot 3 filled.
    */
   private int getAttackPower() {
      int[] stats = this.equipItems[3].getStats();
      return stats[1] * (100 + attackPercentBonus) / 100 + flatAttackBonus;
   }

   /**
    * Slot 3's stat 4, set against the attacker's hit rate.
    */
   private int getBlockValue() {
      int[] stats = this.equipItems[3].getStats();
      return stats[4];
   }

   private void lock() {
      ++this.attackLockCounter;
   }

   public final void unlock() {
      --this.attackLockCounter;
   }

   /**
    * The order must match readState: actor data, the fields, then for each slot a marker byte,
    * either 1 followed by id, level and the item's own state, or 0.
    */
   public final void writeState(DataStream out) throws IOException {
      super.save(out);
      out.writeUTF(this.assetName);
      out.writeInt(this.baseHp);
      out.writeInt(this.currentHp);
      out.writeInt(this.equipValue);
      out.writeInt(this.peakEquipValue);
      out.writeInt(this.selectedIndex);
      out.writeInt(this.level);
      out.writeBoolean(this.isDead);

      for(int slot = 0; slot < this.equipItems.length; ++slot) {
         if(this.equipItems[slot] != null) {
            out.writeByte(1);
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
      this.assetName = in.readUTF();
      this.baseHp = in.readInt();
      this.currentHp = in.readInt();
      this.equipValue = in.readInt();
      this.peakEquipValue = in.readInt();
      this.selectedIndex = in.readInt();
      this.level = in.readInt();
      this.isDead = in.readBoolean();

      for(int slot = 0; slot < this.equipItems.length; ++slot) {
         // A 0 marker leaves the slot's current item in place.
         if(in.readByte() == 1) {
            int itemId = in.readInt();
            int upgradeLevel = in.readInt();
            this.equipItems[slot] = new EquipItem(itemId);
            this.equipItems[slot].kind = 3;
            this.equipItems[slot].level = upgradeLevel;
            this.equipItems[slot].readState(in);
         }
      }
   }

   /**
    * Afterwards equipItems is null, so the equip, stat and attack methods cannot run until it is
    * set again.
    */
   public final void clearEquipment() {
      if(this.equipItems != null) {
         for(int slot = 0; slot < this.equipItems.length; ++slot) {
            if(this.equipItems[slot] != null) {
               EquipItem item = this.equipItems[slot];
               item.itemName = null;
               item.info = null;
               item.baseValues = null;
               item.stats = null;
               item.values = null;
               item.limitValues = null;
               this.equipItems[slot] = null;
            }
         }

         this.equipItems = null;
      }
   }

   /**
    * Types 1 and 2 ignore slot and read slot 3. Type 0 returns the slot's stat 0 through
    * applyStatBonus, or 0 for an empty slot or slot 3. Type 4 scales critRate by critRateBonus.
    */
   public final int getStat(int slot, int statType) {
      int[] stats;
      if(this.equipItems[slot] != null) {
         stats = this.equipItems[slot].getStats();
      } else {
         stats = null;
      }

      switch(statType) {
      case 0:
         if(stats == null) {
            return 0;
         }
         break;
      case 1:
         return this.getAttackPower();
      case 2:
         return this.getBlockValue();
      case 3:
         int speed;
         if(stats == null) {
            speed = 0;
         } else {
            speed = stats[3];
         }

         // Speed is added to baseHitRate, starting at 100, so an empty slot gives 100.
         return speed + this.baseHitRate;
      case 4:
         return this.critRate * (100 + critRateBonus) / 100;
      default:
         return 0;
      }

      return applyStatBonus(slot, stats[0]);
   }
}
