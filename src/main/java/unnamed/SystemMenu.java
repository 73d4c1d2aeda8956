package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The system menu, state 1701 (BeginMidlet.systemMenu): save to one of three slots, the purchase
 * menu (SmsNoteScreen entry 12) and back to the map. A map script's shop (buy or sell) and the
 * main menu's continue (the three slots to load) use the same screen, pushed over the one below.
 */
public final class SystemMenu extends BaseScreen {
    private static final String[] ENTRIES = {"保存游戏", "购买道具", "返回游戏"};
    private static final String[] TITLES = {"系统菜单", "保存游戏", "商店", "出售", "读取存档"};
    /** 0 menu, 1 save slots, 2 buy, 3 sell, 4 load slots. */
    private int page;
    private int cursor;
    /** Per slot: the player name line and the "h:m  map" line, as MapScene.saveSlot builds them. */
    private String[][] slots = new String[3][2];
    private Item[] goods = new Item[0];
    /** Sell rows: {0 for personItems or 1 for tankItems, slot index}. */
    private int[][] bagRows = new int[0][];
    private int goodsKind;
    private int goodsLevel;
    private String notice;
    private int noticeTicks;

    /** Opens the menu from the map (state 1701). */
    public void open() {
        show(0);
    }

    /**
     * Script enterShop gives the goods of item kind base (0 rd item, 1 person equipment, 2 ch
     * item, 3 tank equipment) that have a price, equipment at upgrade level level; saleGoods
     * passes base -100: the bag's goods to sell.
     */
    public void openShop(int base, int level) {
        // Selling lists the bag instead of a table, so level is not used on this path.
        if (base == -100) {
            listBag();
            show(3);
            return;
        }

        goodsKind = base;
        goodsLevel = level;
        int[] ids = tableIds(base);
        Vector list = new Vector();
        for (int i = 0; i < ids.length; ++i) {
            Item good = newGood(ids[i]);
            // Items with a cost of 0 or less are not for sale and are left out.
            if (good.cost > 0) {
                list.addElement(good);
            }
        }

        goods = new Item[list.size()];
        list.copyInto(goods);
        show(2);
    }

    /** Called back by MapScene.saveSlot with the label it saved for the slot. */
    public void updateSlot(String[] slot, int index) {
        slots[index] = slot;
    }

    /** The three slots to load, for the main menu's continue. */
    public void openLoad() {
        loadSlots();
        show(4);
    }

    private void show(int newPage) {
        page = newPage;
        cursor = 0;
        notice = null;
        // The key that opened this screen is still down; it must not choose here too.
        InputState.keyMask = 0;
        Display2.pushLayer(this);
    }

    private void loadSlots() {
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = SaveManager.loadNames(i);
        }
    }

    /** Column 0 (the ids) of the item table of a kind. */
    private static int[] tableIds(int kind) {
        String[] tables = {"/data/rdaoju.db", "/data/rzhuangbei.db", "/data/chdaoju.db", "/data/chzhuangbei.db"};
        // The table index is the kind, so a kind outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        return (int[]) DataFile.open(tables[kind]).getColumn(0);
    }

    /** A new good of the shop's kind, made the way MapScene.grantReward makes a reward. */
    private Item newGood(int id) {
        // Kinds 0 and 2 are plain items; 1 and 3 are equipment.
        if (goodsKind == 0 || goodsKind == 2) {
            ItemRecord item = new ItemRecord(id);
            item.kind = goodsKind;
            item.loadFromTable();
            return item;
        }

        EquipItem equip = new EquipItem(id);
        equip.kind = goodsKind;
        equip.loadFromTable();
        if (goodsLevel != 0) {
            equip.setLevel(true, (short) goodsLevel);
            // Once setLevel has run, the good handed out is a copy of the levelled piece.
            EquipItem copy = new EquipItem();
            equip.copyTo(copy);
            equip = copy;
        }
        return equip;
    }

    private void listBag() {
        Vector rows = new Vector();
        for (int i = 0; Actor.personItems != null && i < Actor.personItems.length; ++i) {
            if (Actor.personItems[i] != null) {
                rows.addElement(new int[]{0, i});
            }
        }
        for (int i = 0; Actor.tankItems != null && i < Actor.tankItems.length; ++i) {
            if (Actor.tankItems[i] != null) {
                rows.addElement(new int[]{1, i});
            }
        }

        bagRows = new int[rows.size()][];
        rows.copyInto(bagRows);
        // After a sale shrinks the list, the cursor is kept on a real row, or on 0 when the list
        // is empty.
        if (cursor >= bagRows.length) {
            cursor = bagRows.length - 1;
        }
        if (cursor < 0) {
            cursor = 0;
        }
    }

    private Item bagItem(int row) {
        return bagRows[row][0] == 0 ? Actor.personItems[bagRows[row][1]] : Actor.tankItems[bagRows[row][1]];
    }

    private int bagCount(int row) {
        return bagRows[row][0] == 0 ? Actor.personItemCounts[bagRows[row][1]] : Actor.tankItemCounts[bagRows[row][1]];
    }

    private int rowCount() {
        switch (page) {
            case 0:
                return ENTRIES.length;
            case 2:
                return goods.length;
            case 3:
                return bagRows.length;
            default:
                return slots.length;
        }
    }

    private void say(String text) {
        notice = text;
        noticeTicks = 30;
    }

    private void choose() {
        switch (page) {
            case 0:
                if (cursor == 0) {
                    // The slot labels are read fresh before the save page shows them.
                    loadSlots();
                    page = 1;
                    cursor = 0;
                } else if (cursor == 1) {
                    // State 1901 with entry 12 is the purchase menu.
                    midlet.onStateChange(1901, 12, 0, null);
                } else {
                    midlet.onStateChange(1201, 0, 1701, null);
                }
                break;
            case 1:
                // saveSlot calls updateSlot back, so the row shows the new label.
                MapScene.saveSlot(slots, cursor);
                say("保存成功");
                break;
            case 2: {
                Item good = goods[cursor];
                // Money is checked before bag room, and nothing is charged when either check
                // fails.
                if (Actor.money < good.cost) {
                    say("金钱不足");
                } else if (!Actor.hasBagRoom(goodsKind)) {
                    say("背包已满");
                } else {
                    Actor.money -= good.cost;
                    // A fresh good goes into the bag, so the listed good stays for later
                    // purchases.
                    Actor.addToBag(newGood(good.id));
                    say("购买成功");
                }
                break;
            }
            case 3: {
                // The price is credited before usePersonItem or useTankItem runs on the slot. The
                // list is then rebuilt, since the slot may now be empty.
                Actor.money += bagItem(cursor).sellPrice;
                if (bagRows[cursor][0] == 0) {
                    Actor.usePersonItem(bagRows[cursor][1]);
                } else {
                    Actor.useTankItem(bagRows[cursor][1]);
                }
                listBag();
                say("出售成功");
                break;
            }
            case 4:
                // A null name line means the slot holds no save.
                if (slots[cursor][0] == null) {
                    say("没有存档");
                } else {
                    midlet.onStateChange(1101, cursor, 1701, null);
                }
                break;
            default:
                break;
        }
    }

    private void back() {
        switch (page) {
            case 0:
                midlet.onStateChange(1201, 0, 1701, null);
                break;
            case 1:
                page = 0;
                cursor = 0;
                notice = null;
                break;
            default:
                // Shops and the load page were pushed over the screen below without a state change.
                Display2.removeLayer(this);
                break;
        }
    }

    public void initialize() {
    }

    public void update() {
        // A notice stays up for 30 updates.
        if (noticeTicks > 0 && --noticeTicks == 0) {
            notice = null;
        }
    }

    /** The input step: UP/DOWN move, FIRE/5/left soft key choose, right soft key goes back. */
    public void dispose() {
        int rows = rowCount();
        // With no rows, moving and choosing do nothing, but going back still works.
        if (InputState.isPressed(8200)) {
            if (rows > 0) {
                // The cursor wraps around at both ends of the list.
                cursor = cursor <= 0 ? rows - 1 : cursor - 1;
            }
        } else if (InputState.isPressed(16896)) {
            if (rows > 0) {
                cursor = cursor >= rows - 1 ? 0 : cursor + 1;
            }
        } else if (InputState.isPressed(393280)) {
            if (rows > 0) {
                choose();
            }
        } else if (InputState.isPressed(524288)) {
            back();
        } else {
            // No handled key leaves keyMask untouched.
            return;
        }

        // After a handled key every pending press is dropped, so nothing else acts on the same
        // frame.
        InputState.keyMask = 0;
    }

    public void render(Graphics g) {
        int width = Display2.screenWidth;
        int height = Display2.screenHeight;
        int lineHeight = Counters.font.getHeight() + 6;
        // Slot pages need two lines per row: the name and the time with the map.
        int rowHeight = page == 1 || page == 4 ? lineHeight * 2 : lineHeight;
        g.setFont(Counters.font);
        GraphicsUtil.drawPanel(g, GraphicsUtil.cueFrameImage, 0, 0, width, height, true, GraphicsUtil.panelFillColor);
        g.setColor(0xffffff);
        g.drawString(TITLES[page], width >> 1, 8, Graphics.TOP | Graphics.HCENTER);

        int rows = rowCount();
        // Rows fit between the title area (30 pixels) and three lines at the bottom. For example,
        // height 320 with lineHeight 20 gives (320 - 30 - 60) / 20 = 11 rows.
        int visible = (height - 30 - 3 * lineHeight) / rowHeight;
        // Past the first screen, the list scrolls so the cursor is on the last visible row. For
        // example, with 11 visible and cursor 14, the first row shown is 4.
        int first = cursor < visible ? 0 : cursor - visible + 1;
        int y = 30;
        for (int i = first; i < rows && i < first + visible; ++i) {
            if (i == cursor) {
                GraphicsUtil.drawHighlight(g, 10, y, width - 20, rowHeight - 2, GraphicsUtil.highlightColor);
            }
            g.setColor(0xffffff);
            drawRow(g, i, 15, width - 15, y + 3, lineHeight);
            y += rowHeight;
        }
        if (rows == 0) {
            g.drawString("没有物品", width >> 1, y + 3, Graphics.TOP | Graphics.HCENTER);
        }

        if (page == 2 || page == 3) {
            g.drawString("金钱：" + Actor.money, 10, height - 2 * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (notice != null) {
            g.setColor(0xffff00);
            g.drawString(notice, width >> 1, height - 3 * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(0xffffff);
        g.drawString("确定", 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void drawRow(Graphics g, int row, int left, int right, int y, int lineHeight) {
        switch (page) {
            case 0:
                g.drawString(ENTRIES[row], (left + right) >> 1, y, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                g.drawString(goods[row].itemName, left, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + goods[row].cost, right, y, Graphics.TOP | Graphics.RIGHT);
                break;
            case 3:
                g.drawString(bagItem(row).itemName + " x" + bagCount(row), left, y, Graphics.TOP | Graphics.LEFT);
                g.drawString("" + bagItem(row).sellPrice, right, y, Graphics.TOP | Graphics.RIGHT);
                break;
            default:
                if (slots[row][0] == null) {
                    g.drawString("存档" + (row + 1) + "：空", left, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(slots[row][0], left, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString(slots[row][1], left, y + lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                break;
        }
    }
}
