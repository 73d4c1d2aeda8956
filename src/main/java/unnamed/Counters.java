/*
 * Turns rows of /data/chip.db into stat bonuses on Fighter, Hero and Actor, and into SmsNoteScreen
 * settings, and it saves, restores and clears those bonuses. An instance holds one chip id.
 * applyChip finds that id's row, marks the row in usedFlags and passes the row's four comma lists
 * to applyEffects. applyEffects adds each value to the static field picked by effect id, subtype
 * and target. loadChipData lazily fills the shared name, description and index columns and the two
 * flag arrays that applyChip indexes. writeState and readState share one fixed field order, and
 * resetState zeroes the same bonus fields.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;

public final class Counters {
    public static final Font font = Font.getFont(0, 0, 8); // 默认字体
  /**
   * Id looked up in column 0 of the chip table; set once by the constructor.
   */
  private short chipId;
  /**
   * These four hold the row's comma lists: values from column 4, ids from column 2, subtypes from
   * column 3 and targets from column 5. Entries at the same position describe one effect.
   */
  private String effectValues;
  private String effectIds;
  private String effectSubtypes;
  private String effectTargets;
  /**
   * Columns 1, 6 and 7 of the table, filled together by loadChipData; chipNames.length sets the
   * size of both flag arrays.
   */
  private static String[] chipNames;
  public static String[] chipDescriptions;
  /**
   * One byte per table row. usedFlags gets 1 when applyChip runs that row and is saved by
   * writeState. dirtyFlags gets 1 when an effect changes SmsNoteScreen settings and is not part of
   * writeState.
   */
  public static byte[] usedFlags;
  public static byte[] dirtyFlags;
  public static int[] chipIndexes;
  public static int lastChip;
  /** Counted by ItemRecord (rd item 27) and kept in the game save (SaveManager's first count). */
  public static int eventCount;
  /**
   * Opened lazily; applyChip drops it after reading its row, so each later use opens the file
   * again.
   */
  private static DataFile chipFile = null;

    public String chipName;

  public Counters(short id)
  {
    this.chipId = id;
  }

    /**
     * Loads the three shared columns only while chipNames is null, so repeated calls reuse them.
     * The two flag arrays are created independently, so an array restored by readState is kept
     * even when the other one is new. An exception from DataFile.open is printed, not rethrown.
     */
    public static void loadChipData() {
      if (chipNames == null) {
        try {
          if (chipFile == null) {
          Counters.chipFile = DataFile.open("/data/chip.db");
        }
      } catch (Exception e) {
          System.out.println("error is " + e.toString());
          e.printStackTrace();
      }
      chipNames = (String[]) chipFile.getColumn(1);
      chipDescriptions = (String[]) chipFile.getColumn(6);
      chipIndexes = (int[]) chipFile.getColumn(7);
    }
    if (usedFlags == null) {
      usedFlags = new byte[chipNames.length];
    }
    if (dirtyFlags == null) {
      dirtyFlags = new byte[chipNames.length];
    }
  }

    public final void applyChip() {
      try {
          if (chipFile == null) {
              chipFile = DataFile.open("/data/chip.db");
          }
      } catch (Exception e) {
          System.out.println("error is " + e.toString());
          e.printStackTrace();
      }
    // Column 0 holds chip ids, and the linear search below maps chipId to its row position. If no
    // id matches, chipIndex stays 0 and row 0 is used.
    int[] chipIds = (int[]) chipFile.getColumn(0);

    short chipIndex = 0;
    for (short i = 0; i < chipIds.length; i++) {
      if (chipIds[i] == chipId) {
        chipIndex = i;
        break;
      }
    }

    // Both flag arrays must exist before indexing; after readState restores usedFlags, dirtyFlags
    // can still be null here.
    if ((usedFlags == null) || (dirtyFlags == null)) {
      loadChipData();
    }

    usedFlags[chipIndex] = 1;

    // Row layout as read here: 1 name, 2 effect ids, 3 subtypes, 4 values, 5 targets.
    String[] fields = chipFile.getRow(chipIndex);
    chipName = fields[1];
    effectIds = fields[2];
    effectSubtypes = fields[3];
    effectValues = fields[4];
    effectTargets = fields[5];
    // Dropped before the effects are applied, so the table is reopened by the next call that needs
    // it.
    chipFile = null;
    applyEffects(effectIds, effectSubtypes, effectValues, effectTargets, chipIndex);
  }

    /**
     * Walks the id list and, for each position i, parses the matching subtype, target and value,
     * then adds the value to one static bonus. Each of the other three lists must have at least as
     * many entries as the id list. Example: ids "2,4", subtypes "1,0", values "10,5" and targets
     * "1,0" add 10 to Hero.attackPercentBonus and 5 to Actor.moneyFlatBonus. Unknown ids, subtypes
     * or targets change nothing. Sums are cast to short, so 32767 + 1 becomes -32768.
     */
    private static void applyEffects(String idStr, String subStr, String valueStr, String targetStr, int chipIndex) {
    String[] idArr = DataReader.split(idStr, ',');
    String[] subArr = DataReader.split(subStr, ',');
    String[] valueArr = DataReader.split(valueStr, ',');
    String[] targetArr = DataReader.split(targetStr, ',');
    for (int i = 0; i < idArr.length; i++) {
      byte subType = Byte.parseByte(subArr[i]);
      byte target = Byte.parseByte(targetArr[i]);
      short value = Short.parseShort(valueArr[i]);
      // Inside the switches, target 0 picks the flat field and target 1 the percent field. Which
      // subtype means Fighter or Hero depends on the effect id.
      switch (Integer.parseInt(idArr[i])) {
        case 1:
          switch (subType) {
            case 0:
              if (target == 0) {
                  Fighter.flatWeaponBonus = (short)(Fighter.flatWeaponBonus + value);
              }
              else
                if (target == 1) {
                    Fighter.weaponPercentBonus = (short)(Fighter.weaponPercentBonus + value);
                    System.out.println("Soldier.exAttackPercent =" + Fighter.weaponPercentBonus);
                }
              break;
            case 1:
            // Subtype 1 and any unlisted subtype add nothing for effect 1.
            default:

              break;
            case 2:
              if (target == 0) {
                  Hero.flatWeaponBonus = (short)(Hero.flatWeaponBonus + value);
              }
              else
                if (target == 1) {
                    Hero.weaponPercentBonus = (short)(Hero.weaponPercentBonus + value);
                }
              break;
            case 3:
              if (target == 0) {
                  Hero.flatArmorBonus = (short)(Hero.flatArmorBonus + value);
              }
              else
                if (target == 1) {
                    Hero.armorPercentBonus = (short)(Hero.armorPercentBonus + value);
                }
              break;
            case 4:
              if (target == 0) {
                  Hero.flatShieldBonus = (short)(Hero.flatShieldBonus + value);
              }
              else
                if (target == 1) {
                    Hero.shieldPercentBonus = (short)(Hero.shieldPercentBonus + value);
                }
              break;
          }

          break;
        case 2:
          switch (subType) {
            case 0:
              if (target == 0) {
                  Fighter.flatAttackBonus = (short)(Fighter.flatAttackBonus + value);
              }
              else
                if (target == 1) {
                    Fighter.attackPercentBonus = (short)(Fighter.attackPercentBonus + value);
                }
              break;
            case 1:
              if (target == 0) {
                  Hero.flatAttackBonus = (short)(Hero.flatAttackBonus + value);
              }
              else
                if (target == 1) {
                    Hero.attackPercentBonus = (short)(Hero.attackPercentBonus + value);
                }
              break;
          }

          break;
        case 3:
          switch (subType) {
            case 0:
              if (target == 0) {
                  Fighter.flatHpBonus = (short)(Fighter.flatHpBonus + value);
              }
              else
                if (target == 1) {
                    Fighter.hpPercentBonus = (short)(Fighter.hpPercentBonus + value);
                }
              break;
            case 1:
              if (target == 0) {
                  Hero.flatHpBonus = (short)(Hero.flatHpBonus + value);
              }
              else
                if (target == 1) {
                    Hero.hpPercentBonus = (short)(Hero.hpPercentBonus + value);
                }
              break;
          }

          break;
        // Target 2 adds to the money multiple instead of a bonus, copies it into settings slot 0,
        // marks the row dirty and saves the buy record at once.
        case 4:
          if (target == 0) {
              Actor.moneyFlatBonus = (short)(Actor.moneyFlatBonus + value);
          }
          else
            if (target == 1) {
                Actor.moneyPercentBonus = (short)(Actor.moneyPercentBonus + value);
            }
            else
              if (target == 2) {
                  SmsNoteScreen.moneyMultiple += value;
                SmsNoteScreen.settings[0] = SmsNoteScreen.moneyMultiple;
                dirtyFlags[chipIndex] = 1;
                SaveManager.saveBuyRecord();
              }
          break;
        case 5:
          // Any target other than 2 goes to the price discount.
          if (target == 2) {
              SmsNoteScreen.discount += value;
            SmsNoteScreen.settings[3] = SmsNoteScreen.discount;
            dirtyFlags[chipIndex] = 1;
            SaveManager.saveBuyRecord();
          } else {
              Actor.priceDiscount = (short)(Actor.priceDiscount + value);
          }
          break;
        // Subtype and target are not read for this effect, nor for effects 10 and 11.
        case 6:
            Actor.fleeBonus = (short)(Actor.fleeBonus + value);
          break;
        case 7:
          if (target == 0) {
              Actor.itemFlatBonus = (short)(Actor.itemFlatBonus + value);
          }
          else
            if (target == 1) {
                Actor.itemPercentBonus = (short)(Actor.itemPercentBonus + value);
            }
          break;
        case 8:
          switch (subType) {
            case 0:
                Fighter.critDamageBonus = (short)(Fighter.critDamageBonus + value);
              break;
            case 1:
                Hero.critDamageBonus = (short)(Hero.critDamageBonus + value);
              break;
          }

          break;
        // Replaces the shield setting rather than adding to it. The value is cast to byte, so only
        // its low eight bits are kept: 300 becomes 44.
        case 9:
          SmsNoteScreen.shield = (byte)value;
          SmsNoteScreen.settings[2] = SmsNoteScreen.shield;
          dirtyFlags[chipIndex] = 1;
          SaveManager.saveBuyRecord();
          break;
        case 10:
            Fighter.dotResist = (short)(Fighter.dotResist + value);
          break;
        case 11:
            Hero.dotResist = (short)(Hero.dotResist + value);
          break;
        case 12:
        case 13:
        case 14:
        case 15:
          // 对应效果编号的位尚未置位时置位
          if ((Actor.chipEffectBits & 1 << Integer.parseInt(idArr[i])) == 0) {
              Actor.chipEffectBits |= 1 << Integer.parseInt(idArr[i]);
          }
          break;
        case 16:
          // Only target 0 is handled for dodge; target 1 adds nothing.
          switch (subType) {
            case 0:
              if (target == 0) {
                  Fighter.dodgePercentBonus = (short)(Fighter.dodgePercentBonus + value);
              }
              break;
            case 1:
              if (target == 0) {
                  Hero.dodgePercentBonus = (short)(Hero.dodgePercentBonus + value);
              }
              break;
          }

          break;
        case 17:
          switch (subType) {
            case 0:
                Fighter.critRateBonus = (short)(Fighter.critRateBonus + value);
              break;
            case 1:
                Hero.critRateBonus = (short)(Hero.critRateBonus + value);
              break;
          }

          break;
      }
    }
  }

  /**
   * Writes six Actor shorts, Actor.chipEffectBits as an int, ten Fighter shorts and fourteen Hero
   * shorts. It then writes either a 0 byte, or a 1 byte followed by the usedFlags length and
   * bytes. readState must read in exactly this order, so adding a field means changing both
   * methods together. dirtyFlags and the SmsNoteScreen values are not written here.
   */
  public static void writeState(DataStream stream) throws IOException {
    stream.writeShort(Actor.moneyFlatBonus);
    stream.writeShort(Actor.moneyPercentBonus);
    stream.writeShort(Actor.priceDiscount);
    stream.writeShort(Actor.fleeBonus);
    stream.writeShort(Actor.itemFlatBonus);
    stream.writeShort(Actor.itemPercentBonus);
    stream.writeInt(Actor.chipEffectBits);
    stream.writeShort(Fighter.flatHpBonus);
    stream.writeShort(Fighter.hpPercentBonus);
    stream.writeShort(Fighter.flatAttackBonus);
    stream.writeShort(Fighter.attackPercentBonus);
    stream.writeShort(Fighter.dodgePercentBonus);
    stream.writeShort(Fighter.flatWeaponBonus);
    stream.writeShort(Fighter.weaponPercentBonus);
    stream.writeShort(Fighter.critDamageBonus);
    stream.writeShort(Fighter.critRateBonus);
    stream.writeShort(Fighter.dotResist);
    stream.writeShort(Hero.flatHpBonus);
    stream.writeShort(Hero.hpPercentBonus);
    stream.writeShort(Hero.flatAttackBonus);
    stream.writeShort(Hero.attackPercentBonus);
    stream.writeShort(Hero.dodgePercentBonus);
    stream.writeShort(Hero.flatWeaponBonus);
    stream.writeShort(Hero.weaponPercentBonus);
    stream.writeShort(Hero.flatArmorBonus);
    stream.writeShort(Hero.armorPercentBonus);
    stream.writeShort(Hero.flatShieldBonus);
    stream.writeShort(Hero.shieldPercentBonus);
    stream.writeShort(Hero.critDamageBonus);
    stream.writeShort(Hero.critRateBonus);
    stream.writeShort(Hero.dotResist);

    if (usedFlags == null) {
      stream.writeByte(0);
    } else {
      stream.writeByte(1);
      stream.writeInt(usedFlags.length);
      stream.writeBytes(usedFlags);
    }
  }

  public static void readState(DataStream stream) throws IOException {
    Actor.moneyFlatBonus = (short)stream.readShort();
    Actor.moneyPercentBonus = (short)stream.readShort();
    Actor.priceDiscount = (short)stream.readShort();
    Actor.fleeBonus = (short)stream.readShort();
    Actor.itemFlatBonus = (short)stream.readShort();
    Actor.itemPercentBonus = (short)stream.readShort();
    Actor.chipEffectBits = stream.readInt();
    Fighter.flatHpBonus = (short)stream.readShort();
    Fighter.hpPercentBonus = (short)stream.readShort();
    Fighter.flatAttackBonus = (short)stream.readShort();
    Fighter.attackPercentBonus = (short)stream.readShort();
    Fighter.dodgePercentBonus = (short)stream.readShort();
    Fighter.flatWeaponBonus = (short)stream.readShort();
    Fighter.weaponPercentBonus = (short)stream.readShort();
    Fighter.critDamageBonus = (short)stream.readShort();
    Fighter.critRateBonus = (short)stream.readShort();
    Fighter.dotResist = (short)stream.readShort();
    Hero.flatHpBonus = (short)stream.readShort();
    Hero.hpPercentBonus = (short)stream.readShort();
    Hero.flatAttackBonus = (short)stream.readShort();
    Hero.attackPercentBonus = (short)stream.readShort();
    Hero.dodgePercentBonus = (short)stream.readShort();
    Hero.flatWeaponBonus = (short)stream.readShort();
    Hero.weaponPercentBonus = (short)stream.readShort();
    Hero.flatArmorBonus = (short)stream.readShort();
    Hero.armorPercentBonus = (short)stream.readShort();
    Hero.flatShieldBonus = (short)stream.readShort();
    Hero.shieldPercentBonus = (short)stream.readShort();
    Hero.critDamageBonus = (short)stream.readShort();
    Hero.critRateBonus = (short)stream.readShort();
    Hero.dotResist = (short)stream.readShort();

    // Any flag byte other than 1 leaves usedFlags null. The next applyChip then rebuilds it
    // through loadChipData with all rows unused.
    if (stream.readByte() == 1) {
      usedFlags = new byte[stream.readInt()];
      stream.readBytes(usedFlags);
    } else {
      usedFlags = null;
    }
  }

  /**
   * Zeroes the same bonus fields that writeState saves; usedFlags, dirtyFlags and the
   * SmsNoteScreen settings are left unchanged.
   */
  public static void resetState() {
      Actor.moneyFlatBonus = 0;
      Actor.moneyPercentBonus = 0;
      Actor.priceDiscount = 0;
      Actor.fleeBonus = 0;
      Actor.itemFlatBonus = 0;
      Actor.itemPercentBonus = 0;
      Actor.chipEffectBits = 0;
      Fighter.flatHpBonus = 0;
      Fighter.hpPercentBonus = 0;
      Fighter.flatAttackBonus = 0;
      Fighter.attackPercentBonus = 0;
      Fighter.dodgePercentBonus = 0;
      Fighter.flatWeaponBonus = 0;
      Fighter.weaponPercentBonus = 0;
      Fighter.critDamageBonus = 0;
      Fighter.critRateBonus = 0;
      Fighter.dotResist = 0;
      Hero.flatHpBonus = 0;
      Hero.hpPercentBonus = 0;
      Hero.flatAttackBonus = 0;
      Hero.attackPercentBonus = 0;
      Hero.dodgePercentBonus = 0;
      Hero.flatWeaponBonus = 0;
      Hero.weaponPercentBonus = 0;
      Hero.flatArmorBonus = 0;
      Hero.armorPercentBonus = 0;
      Hero.flatShieldBonus = 0;
      Hero.shieldPercentBonus = 0;
      Hero.critDamageBonus = 0;
      Hero.critRateBonus = 0;
      Hero.dotResist = 0;
  }
}
