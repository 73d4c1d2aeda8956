/*
 * Fills an item's fields from one of two record tables chosen by kind, applies an item's effect to
 * fighters, heroes or map units, and saves or restores all fields through a DataStream. The two
 * tables are static and shared by every instance. Each is opened the first time a load needs it
 * and stays open until closeTable sets it back to null, after which the next load opens it again.
 * The write methods and the read methods handle fields in the same fixed order, so a saved item
 * can only be read back by the matching reader.
 */
package unnamed;

import java.io.IOException;

/**
 * An item whose fields come from one of two record tables chosen by kind, and which can be
 * saved and restored through a DataStream.
 */
public final class ItemRecord extends Item {

	/**
	 * Raw value from the table. getValue adds the player bonuses only when itemType is 0.
	 */
	private int baseValue;

	public int effectType;

	public int targetKind;

	public int scope;

	private int bonus;

	public int duration;

	public int iconId;

	/**
	 * Shared by all instances. The field is null until first use and null again after closeTable.
	 */
	private static DataFile rdItemTable;
	private static DataFile chItemTable;

	public ItemRecord(int id) {
		this.id = id;
	}

	public ItemRecord() {}

	/**
	 * kind 2 reads the "ch" table and kind 0 the "rd" table; any other kind leaves
	 * every field as it is. Fields 1 to 13 of the record are read in a fixed order, so a table
	 * column cannot move without changing both branches.
	 */
	public final void loadFromTable() {
		if (kind == 2) {
			ItemRecord item = this;
			if (chItemTable == null) {
				openChTable();
			}

			// The record is looked up by the decimal text of id. fields[0] is never read, so
			// columns start at 1.
			String[] fields = chItemTable.getRecord("" + item.id);
			item.itemName = fields[1];
			item.itemType = Integer.parseInt(fields[2]);
			item.effectType = Integer.parseInt(fields[3]);
			item.baseValue = Integer.parseInt(fields[4]);
			item.duration = Integer.parseInt(fields[5]);
			item.targetKind = Integer.parseInt(fields[6]);
			item.scope = Integer.parseInt(fields[7]);
			item.bonus = Integer.parseInt(fields[8]);
			item.info = fields[9];
			// table price reduced by the combined discount percentage
			item.cost = Integer.parseInt(fields[10]) * (100 - (Actor.priceDiscount + SmsNoteScreen.discount)) / 100;
			item.sellPrice = Integer.parseInt(fields[11]);
			item.sortOrder = Integer.parseInt(fields[12]);
			item.iconId = Integer.parseInt(fields[13]);
			return;
		}

		if (kind == 0) {
			ItemRecord item = this;
			// Each kind-0 load of item 27 bumps the counter, including reloads of the same item.
			if (item.id == 27) {
				Counters.eventCount++;
			}

			if (rdItemTable == null) {
				openRdTable();
			}

			String[] fields = rdItemTable.getRecord("" + item.id);
			item.itemName = fields[1];
			item.itemType = Integer.parseInt(fields[2]);
			item.effectType = Integer.parseInt(fields[3]);
			item.baseValue = Integer.parseInt(fields[4]);
			item.duration = Integer.parseInt(fields[5]);
			item.targetKind = Integer.parseInt(fields[6]);
			item.scope = Integer.parseInt(fields[7]);
			item.bonus = Integer.parseInt(fields[8]);
			item.info = fields[9];
			// table price reduced by the combined discount percentage
			item.cost = Integer.parseInt(fields[10]) * (100 - (Actor.priceDiscount + SmsNoteScreen.discount)) / 100;
			item.sellPrice = Integer.parseInt(fields[11]);
			item.sortOrder = Integer.parseInt(fields[12]);
			item.iconId = Integer.parseInt(fields[13]);

			// Only the kind-0 branch does this: itemType 2 always overrides the table's targetKind
			// with 3.
			if (item.itemType == 2) {
				item.targetKind = 3;
			}
		}
	}

	public static void openRdTable() {
		if (rdItemTable == null) {
			try {
				// If opening fails, the error is printed and the field stays null, so the next
				// open call tries again.
				rdItemTable = DataFile.open("/data/rdaoju.db");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void openChTable() {
		if (chItemTable == null) {
			try {
				chItemTable = DataFile.open("/data/chdaoju.db");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Argument 0 closes the ch table and 1 closes the rd table; any other value does nothing.
	 * Nulling the field lets loadFromTable reopen the table later.
	 */
	public static void closeTable(int skipFlag) {
		switch (skipFlag) {
			case 0:
				if (chItemTable != null) {
					chItemTable.close();
					chItemTable = null;
				}
				break;
			case 1:
				if (rdItemTable != null) {
					rdItemTable.close();
					rdItemTable = null;
				}
				break;
		}
	}

	/**
	 * Type 0 changes HP by getValue, for every soldier when scope is 1 and otherwise only the
	 * given fighter. Type 1 clears one status bit chosen by effectType (2 clears 4, 4 clears 0x10,
	 * 5 clears 0x20) and then calls unlock. Other types and effects change nothing.
	 */
	public static void applyToPlayer(Fighter fighter, ItemRecord item) {
		if (item.itemType == 0 && item.scope == 1) {
			for (int i = 0; i < MapScene.soldiers.length; i++) {
				MapScene.soldiers[i].changeHp(item.getValue());
			}
		} else if (item.itemType == 0) {
			fighter.changeHp(item.getValue());
		} else if (item.itemType == 1) {
			switch (item.effectType) {
				case 2:
					fighter.flags &= ~4;
					fighter.unlock();
					return;
				case 4:
					fighter.flags &= ~0x10;
					fighter.unlock();
					break;
				case 5:
					fighter.flags &= ~0x20;
					fighter.unlock();
					return;
				default:
					return;
			}
		}

		return;
	}

	/**
	 * For type 0 the table value gets the percent bonus, then the flat bonus. With baseValue 200,
	 * itemPercentBonus 10 and itemFlatBonus 5 this gives 200 + 20 + 5 = 225.
	 */
	public final int getValue() {
		if (itemType == 0) {
			// Integer division drops fractions: baseValue 7 with a 10 percent bonus adds 0 before
			// the flat bonus.
			return baseValue + baseValue * Actor.itemPercentBonus / 100 + Actor.itemFlatBonus;
		}
		return baseValue;
	}

	/**
	 * Adds getValue to stats[1], then clamps it to between 0 and the equipment's maximum. For
	 * example, 90 + 25 with a maximum of 100 becomes 100, and a negative value can lower it only
	 * as far as 0.
	 */
	private static void applyHealing(EquipItem equip, ItemRecord item) {
		int amount = item.getValue();
		int[] maxStats = equip.getMaxStats();
		equip.stats[1] += amount;
		if (equip.stats[1] > maxStats[1]) {
			equip.stats[1] = maxStats[1];
		}

		if (equip.stats[1] < 0) {
			equip.stats[1] = 0;
		}

		return;
	}

	/**
	 * The checks run in order and the first match wins, so target kind 2 is handled as healing
	 * before effectType is looked at. Only targetTable entries of kind 0 point at tanks.
	 */
	public static void applyToUnit(Hero hero, ItemRecord item) {
		if (item.targetKind == 2 && item.scope == 1) {
			// Inactive actors are skipped. Each active actor also records the amount and is marked
			// changed.
			for (int i = 0; i < MapScene.actors.length; i++) {
				if (MapScene.actors[i].active) {
					applyHealing(MapScene.actors[i].equipItems[0], item);
					MapScene.actors[i].lastHpChange = item.getValue();
					MapScene.actors[i].changed = true;
				}
			}
		} else if (item.targetKind == 2 && item.scope == 0) {
			applyHealing(hero.equipItems[0], item);
			hero.lastHpChange = item.getValue();
			hero.changed = true;
		} else if (item.scope == 1 && item.effectType == 0) {
			for (int i = 0; i < MapScene.orders.length; i++) {
				// Only rows whose first entry is 0 are used, and their second entry is an index
				// into MapScene.actors.
				switch (MapScene.orders[i][0]) {
					case 0:
						MapScene.actors[MapScene.orders[i][1]].changeHp(item.getValue());
						break;
				}
			}
		} else if (item.effectType == 0) {
			hero.changeHp(item.getValue());
		} else if (item.effectType != 0) {
			switch (item.effectType) {
				case 1:
					hero.flags &= ~2;
					hero.unlock();
					break;
				case 2:
					hero.flags &= ~4;
					hero.unlock();
					break;
				case 3:
					hero.flags &= ~8;
					hero.unlock();
			}
		}

		// Runs after every branch, so healing the hero can never leave HP above getMaxHp.
		if (hero.currentHp > hero.getMaxHp()) {
			hero.currentHp = hero.getMaxHp();
		}

		return;
	}

	/**
	 * The field order must match readState exactly, since the stream carries no field names.
	 */
	public final void writeState(DataStream stream) throws IOException {
		stream.writeInt(kind);
		stream.writeInt(id);
		stream.writeUTF(itemName);
		stream.writeInt(itemType);
		stream.writeInt(effectType);
		stream.writeInt(baseValue);
		stream.writeInt(duration);
		stream.writeInt(targetKind);
		stream.writeInt(scope);
		stream.writeInt(bonus);
		stream.writeUTF(info);
		stream.writeInt(cost);
		stream.writeInt(sellPrice);
		stream.writeInt(sortOrder);
		stream.writeInt(iconId);
	}

	public final void readState(DataStream stream) throws IOException {
		kind = stream.readInt();
		id = stream.readInt();
		itemName = stream.readUTF();
		itemType = stream.readInt();
		effectType = stream.readInt();
		baseValue = stream.readInt();
		duration = stream.readInt();
		targetKind = stream.readInt();
		scope = stream.readInt();
		bonus = stream.readInt();
		info = stream.readUTF();
		cost = stream.readInt();
		sellPrice = stream.readInt();
		sortOrder = stream.readInt();
		iconId = stream.readInt();
	}

	/**
	 * Uses the same layout as readState and writeExtra, so data from either writer can be read by
	 * either reader.
	 */
	public final void readExtra(DataStream stream) throws IOException {
		kind = stream.readInt();
		id = stream.readInt();
		itemName = stream.readUTF();
		itemType = stream.readInt();
		effectType = stream.readInt();
		baseValue = stream.readInt();
		duration = stream.readInt();
		targetKind = stream.readInt();
		scope = stream.readInt();
		bonus = stream.readInt();
		info = stream.readUTF();
		cost = stream.readInt();
		sellPrice = stream.readInt();
		sortOrder = stream.readInt();
		iconId = stream.readInt();
	}

	public final void writeExtra(DataStream stream) throws IOException {
		stream.writeInt(kind);
		stream.writeInt(id);
		stream.writeUTF(itemName);
		stream.writeInt(itemType);
		stream.writeInt(effectType);
		stream.writeInt(baseValue);
		stream.writeInt(duration);
		stream.writeInt(targetKind);
		stream.writeInt(scope);
		stream.writeInt(bonus);
		stream.writeUTF(info);
		stream.writeInt(cost);
		stream.writeInt(sellPrice);
		stream.writeInt(sortOrder);
		stream.writeInt(iconId);
	}
}
