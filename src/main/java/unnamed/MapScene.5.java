package unnamed;

import basic.BeginMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class MapScene extends BaseScreen implements ApiListener {

    // 当前显示的地图对象，null 表示尚未初始化
    public static TileMap engine;

    // 当前的地图界面对象
    public static MapScene instance;

    public static int baseTimeout = 12000;

    // 统一的渲染/事件对象列表
    private static BaseObject[] cells;

    // 不同类型游戏对象的缓存列表
    private static Vector backgroundObjects = new Vector();
    private static Vector npcs = new Vector();
    private static Vector enemies = new Vector();
    public static Vector effects = new Vector();
    private static Vector overlays = new Vector();
    public static Vector extraList = new Vector();
    private static Vector blockRules = new Vector();
    private static Vector floatingLabels;

    // 玩家队列与我方士兵
    public static Hero[] actors;
    public static Fighter[] soldiers;
    public static int loadedActors = 0;
    public static int actorCount = 0;

    // 当前映射或目标相关数据
    public static int[][] orders;        // 行动列表/路点
    public static int phase;        // 地图流程阶段

    private static int busy;

    // 主角引用
    private static Sprite currentRole;
    private static int counter = 0;

    // 地图流程特殊状态
    private static ScriptContext moveAction;
    private static ScriptContext activeScript;
    private static int frameCounter;
    private static int slotY;

    private static Vector imageCache = new Vector();
    private static Vector history = new Vector();
    private int cameraHistoryIndex;

    // 主要精灵资源
    private Image cachedImage;
    private Sprite2 sprite;

    private static int frame = 0;
    private static int limit = 10;

    private static Sprite2 overlay;

    private static boolean dirtyFlag;

    private int blinkTimer = 99;

    public static boolean dirty = false;

    private static String[] mapNameParts;

    /**
     * Returns -1 when the dbid is not found, so callers must check before indexing.
     */
    private static int indexOfDbid(int dbid, int[] ids) {
        for (int i = 0; i < ids.length; ++i) {
            if (dbid == ids[i]) {
                return i;
            }
        }
        System.out.println("没有找到该dbid=" + dbid);
        return -1;
    }

    /**
     * Objects are packed in a fixed order: background objects, npcs, extraList, soldiers, then
     * actors. Each offset is the sum of the sizes before it. The enemies and effects lists are
     * never copied into cells.
     */
    private static void rebuildCells() {
        int backgroundCount = backgroundObjects.size();
        int npcCount = npcs.size();
        int effectCount = extraList.size();
        int enemyCount = 0;
        int soldierCount = 0;
        int actorCountLocal = 0;

        if (soldiers != null) soldierCount = soldiers.length;
        if (actors != null) actorCountLocal = actors.length;

        cells = new BaseObject[backgroundCount + enemyCount + npcCount + effectCount
                + soldierCount + actorCountLocal];

        // 把不同列表的对象依次拼接到同一个数组里
        int i;
        for (i = 0; i < backgroundCount; ++i) {
            cells[i] = (BaseObject) backgroundObjects.elementAt(i);
        }
        for (i = 0; i < npcCount; ++i) {
            cells[i + backgroundCount] = (BaseObject) npcs.elementAt(i);
        }
        for (i = 0; i < effectCount; ++i) {
            cells[i + backgroundCount + npcCount] = (BaseObject) extraList.elementAt(i);
        }
        for (i = 0; i < soldierCount; ++i) {
            cells[i + backgroundCount + npcCount + effectCount] = soldiers[i];
        }
        for (i = 0; i < actorCountLocal; ++i) {
            cells[i + backgroundCount + npcCount + effectCount + soldierCount] = actors[i];
        }
    }

    /**
     * Only criteria 0 compares anything, and it compares pixel Y. With sort true a larger Y comes
     * first; with sort false a smaller Y comes first. Any other criteria, or equal Y values,
     * returns 0.
     */
    public final int compare(Object object, Object object1, int criteria, boolean sort) {
        if (criteria == 0) { // 0:代表用y坐标进行排序
            BaseObject baseObject = (BaseObject) object;
            BaseObject baseObject1 = (BaseObject) object1;

            if (baseObject.getPixelY() < baseObject1.getPixelY()) {
                if (sort) {
                    return 1;
                } else {
                    return -1;
                }
            } else if (baseObject.getPixelY() > baseObject1.getPixelY()) {
                if (sort) {
                    return -1;
                } else {
                    return 1;
                }
            }
        }

        return 0;
    }

    private static void clearLists() {
        imageCache.removeAllElements();

        if (ResourceLoader.cache != null) {
            ResourceLoader.cache.clear();
        }

        // 对象缓存
        backgroundObjects.removeAllElements();
        effects.removeAllElements();
        overlays.removeAllElements();
        npcs.removeAllElements();
        enemies.removeAllElements();
        extraList.removeAllElements();
        blockRules.removeAllElements();
        history.removeAllElements();

        // 引用置空
        if (cells != null) {
            for (int i = 0; i < cells.length; ++i) {
                cells[i] = null;
            }
            cells = null;
        }

        moveAction = null;
        activeScript = null;
    }

    public static void reset() {
        phase = 0;

        // The map is unloaded before the reference is dropped, so its resources are released.
        if(engine != null) {
            engine.unload();
        }
        engine = null;

        cells = null;

        clearLists();

        currentRole = null;

        if(overlay != null) {
            overlay.dispose();
            overlay = null;
        }

        dirtyFlag = false;
    }

    // 专门清除行动相关数据. 不包括地图资源
    public static void clearSteps() {
        if(orders != null) {
            for(int i = 0; i < orders.length; ++i) {
                orders[i] = null;
            }
        }
        orders = null;

        if(soldiers != null) {
            for(int i = 0; i < soldiers.length; ++i) {
                soldiers[i] = null;
            }
        }
        soldiers = null;

        if(actors != null) {
            for(int i = 0; i < actors.length; ++i) {
                actors[i] = null;
            }
        }
        actors = null;

        // 重置人物
        loadedActors = 0;
        actorCount = 0;
        // 重置技能
        Actor.clearAll();
        Actor.totalCreated = 0;
    }

    // 推进加载进度，进度达到 20 后切换状态
    public final void initialize() {
        if( progress != 1 && progress != 2 && progress != 3
                && progress >= 20 ) {
            state = 1;
            active = false;
        }

        progress = progress + 1;
    }

    // 刷新血量
    private static void refreshStates() {
        int count = 0;

        for(int orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            int index = orders[orderIndex][1];
            switch(orders[0][0]) {
                case 0:
                    soldiers[actors[index].selectedIndex].hp = soldiers[actors[index].selectedIndex].getMaxHp();
                    break;
                case 1:
                    soldiers[index].hp = soldiers[index].getMaxHp();
                    break;
                default:
                    break;
            }
        }

    }

    // 按模式把技能的某项数值恢复为原始数值
    private static void applyMode(int mode) {
        EquipItem[] items = null;

        int orderIndex;
        for(orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            switch(orders[0][0]) {
                case 0:
                    items = actors[orders[orderIndex][1]].skills;

                    for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                        EquipItem item = items[itemIndex];
                        int currentMode = mode;
                        EquipItem item2 = item;
                        int[] stats = item.getStats();
                        switch(item2.equipType) {
                            case 5:
                            case 6:
                            case 7:
                                switch(currentMode) {
                                    case 1:
                                        item2.values[2] = stats[2];
                                        break;
                                    case 2:
                                        item2.values[1] = stats[1];
                                }
                                break;
                            case 8:
                                switch(currentMode) {
                                    case 0:
                                        item2.values[0] = stats[0];
                                        break;
                                    case 1:
                                        item2.values[2] = stats[2];
                                        break;
                                    case 2:
                                        item2.values[3] = stats[3];
                                }
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Returns -1 when no part matches. mapNameParts must be set before this is called.
     */
    private static int indexOfName(String prefix) {
        int index = -1;
        int partsSize = mapNameParts.length;
        for(int i = 0; i < partsSize; ++i) {
            if(prefix.equals(mapNameParts[i])) {
                index = i;
                break;
            }
        }

        return index;
    }

    // 让每个成员同步到前一个成员的位置
    public static void relinkSteps() {
        if(orders == null || orders.length <= 1) return;
        // 从链表的第二个节点开始遍历
        int dx = 0;
        int dy = 0;
        int pathLength = 0;
        int entryIndex = 1;
        while(orders != null && entryIndex < orders.length) {
            int actorType = orders[entryIndex][0];
            int prevType = orders[entryIndex - 1][0];
            int actorId = orders[entryIndex][1];
            int prevId = orders[entryIndex - 1][1];
            Sprite prevActor; // 上一个参与者

            if (prevType == 0) {
                prevActor = actors[prevId];
            } else {
                prevActor = soldiers[prevId];
            }

            switch(actorType) {// 根据当前步骤的类型执行不同的逻辑
                case 0: // 只是同步位置信息
                    actors[actorId].setPixelPosition(prevActor.getPixelX(), prevActor.getPixelY());
                    actors[actorId].setTilePosition(prevActor.getTileX(), prevActor.getTileY());
                    actors[actorId].setTilePosition(prevActor.getTileX(), prevActor.getTileY());
                    actors[actorId].moveSpeedX = prevActor.moveSpeedX;
                    actors[actorId].moveSpeedY = prevActor.moveSpeedY;
                    break;
                case 1:
                {
                    // 与上一节点相同
                    soldiers[actorId].setPixelPosition(prevActor.getPixelX(), prevActor.getPixelY());
                    soldiers[actorId].setTilePosition(prevActor.getTileX(), prevActor.getTileY());
                    soldiers[actorId].moveSpeedX = prevActor.moveSpeedX;
                    soldiers[actorId].moveSpeedY = prevActor.moveSpeedY;
                }
                default:
                    break;
            }
            ++entryIndex;
        }
    }

    // 简单方向编码
    private static String directionCode(int curX, int curY, int refX, int refY) {
        int bx = 0;
        int by = 0;
        bx = refX - curX;
        by = refY - curY;
        if(bx != 0) {
            if(bx > 0) return "R1";
            return "L1";
        }

        if(by != 0) {
            if(by > 0) return "D1";
            return "U1";
        }
        return "";
    }

    // 把路线最后一段的步数减一，减完则去掉这一段
    private static String nextSuffix(String oldS) {
        System.out.println(" oldS   " + oldS);

        StringBuffer newS = new StringBuffer(oldS);// 将原始字符串转为可修改的 StringBuffer
        int len = oldS.length();
        int stepCount = 0;

        if (len < 2) return ""; // 长度小于2的字符串不需要执行以下逻辑

        // 路线以一位数字的步数结尾
        char lastChar = oldS.charAt(len-1); // 取得 old's 的最后一位字符
        stepCount = Integer.valueOf(String.valueOf(lastChar)); // 取得最后一位数字
        if(stepCount > 1) { // 如果这个数字大于1
            return newS.deleteCharAt(newS.length()-1).append(String.valueOf(stepCount - 1)).toString();
        } else if(oldS.length() > 2) {
            newS.setLength(len-2);
            return newS.toString();
        } else return "";

    }

    // 下发移动 字符串
    private void applyStep(boolean disableMovement, String route, int pendingAction, ScriptContext listener) {

        busy = 1;
        int orderCount = orders.length;
        String[] routeList = new String[orderCount];
        routeList[0] = route;
        int tempX = 0;
        int tempY = 0;
        int tempX2 = 0;
        int tempY2 = 0;
        int tempX3 = 0;
        int tempY3 = 0;

        for(int j = 0; j < orderCount; ++j) {
            boolean pauseMovement = disableMovement;
            if(orders[j][0] == 0) {
                tempX2 = actors[orders[j][1]].getTileX();
                tempY2 = actors[orders[j][1]].getTileY();
                if(j != 0) {
                    // The step toward the predecessor is added only when the predecessor's route
                    // has more than one pair left. Otherwise the member only replays what remains
                    // of that route.
                    routeList[j] = (routeList[j - 1].length() > 2 ? directionCode(tempX2, tempY2, tempX, tempY) : "")
                            + nextSuffix(routeList[j - 1]);
                }

                // A member with an empty route is skipped and does not update tempX and tempY. The
                // next member then lines up behind the last member that did move.
                if(routeList[j] == null || routeList[j] == "") {
                    continue;
                }

                actors[orders[j][1]].setRoute(pauseMovement, routeList[j], j == 0 ? listener : null);
                if(pendingAction != -1) {
                    actors[orders[j][1]].pendingAction = pendingAction;
                }

                tempX = tempX2;
                tempY = tempY2;
            } else {
                if(orders[j][0] != 1) {
                    continue;
                }

                tempX3 = soldiers[orders[j][1]].getTileX();
                tempY3 = soldiers[orders[j][1]].getTileY();
                if(j != 0) {
                    routeList[j] = (routeList[j - 1].length() > 2 ? directionCode(tempX3, tempY3, tempX, tempY) : "")
                            + nextSuffix(routeList[j - 1]);
                    System.out.println("11 =" + (routeList[j-1].length() > 2 ? directionCode(tempX3, tempY3, tempX, tempY) : ""));
                }

                if(routeList[j] == null || routeList[j] == "") {
                    continue;
                }

                soldiers[orders[j][1]].setRoute(pauseMovement, routeList[j], j == 0 ? listener : null);
                if(pendingAction != -1) {
                    soldiers[orders[j][1]].pendingAction = pendingAction;
                }

                tempX = tempX3;
                tempY = tempY3;
            }
        }
    }

    public final void loadImages() {
        this.cachedImage = ResourceLoader.loadImage(this.cachedImage, "/role/bz.png");
        this.sprite = ResourceLoader.loadSprite("/role/bz.sprite", this.cachedImage);
    }

    // 扫描当前行动列表, 判断是否还有可行动角色
    private static boolean hasActiveUnits() {
        EquipItem[] items = null;
        int orderIndex;

        for(orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            switch(orders[orderIndex][0]) {
                case 0:
                    items = actors[orders[orderIndex][1]].skills;

                    for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                        // 找到一个等级不为 9 的 skill 就返回
                        if(items[itemIndex] != null && items[itemIndex].level != 9) {
                            return true;
                        }
                    }

                    int soldierIndex = actors[orders[orderIndex][1]].selectedIndex;
                    if(soldierIndex != -1) {
                        // 英雄本身没有可用的 skill, 再检查士兵
                        items = soldiers[soldierIndex].skills;

                        for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                            if(items[itemIndex] != null && items[itemIndex].level != 9) {
                                return true;
                            }
                        }
                    }
                    break;
                case 1:
                    // 士兵状态单独判断
                    items = soldiers[orders[orderIndex][1]].skills;

                    for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                        if(items[itemIndex] != null && items[itemIndex].level != 9) {
                            return true;
                        }
                    }
                default:
                    break;
            }
        }

        return false;
    }

    // 对行动列表中每个成员(及其士兵)的技能调用 shiftUnits
    private void shiftLevels(short levelDelta) {
        EquipItem[] items = null;

        for(int orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            switch(orders[orderIndex][0]) {
                case 0:
                    items = actors[orders[orderIndex][1]].skills;
                    // 先处理技能
                    shiftUnits(items, false, levelDelta, actors[orders[orderIndex][1]]);
                    int soldierIndex = actors[orders[orderIndex][1]].selectedIndex;
                    if(soldierIndex == -1) {
                        // 如果没有选中的士兵，则不处理士兵
                        break;
                    }
                    // 如果有选中的士兵，则处理士兵
                    items = soldiers[soldierIndex].skills;
                    shiftUnits(items, true, levelDelta, soldiers[soldierIndex]);// 处理士兵数据
                    break;
                case 1:
                    items = soldiers[orders[orderIndex][1]].skills;
                    shiftUnits(items, true, levelDelta, soldiers[orders[orderIndex][1]]);
                default:
                    break;
            }
        }

    }

    // 技能/道具提升等级公共实现
    private static void shiftUnits(EquipItem[] items, boolean isSoldier, short levelDelta,
                                   Actor actor) {
        for(int itemIndex = 0; items != null && itemIndex < items.length; ++itemIndex) {
            // This level 9 test matches the one in hasActiveUnits.
            if(items[itemIndex] != null && items[itemIndex].level < 9) {
                items[itemIndex].setLevel(true, (short)(items[itemIndex].level + levelDelta));
                EquipItem skillCopy = new EquipItem();
                items[itemIndex].copyTo(skillCopy);
                items[itemIndex].setLevel(false, levelDelta);
                Actor.applyEffects(skillCopy, false, isSoldier, actor, -1);
            }
        }
    }

    // 保存存档槽位信息
    public static void saveSlot(String[][] multSlots, int slotIndex) {
        long totalTime;
        int hours;
        int minutes;
        // When no slot table is passed in, all three slots are loaded from storage. slotIndex must
        // then be 0, 1 or 2.
        if (multSlots == null) {
            multSlots = new String[3][2];
            for (int i = 0; i < multSlots.length; ++i) {
                multSlots[i] = SaveManager.loadNames(i);
            }
        }

        // Each counted frame is taken as 63 ms. For example, 100000 frames is 6300000 ms, which
        // gives 1 hour and 45 minutes. Minutes are not zero padded, so five minutes past one shows
        // as "1:5".
        totalTime = (Display2.frameCounter + Display2.tickCount) * 63L;
        hours = (int)(totalTime / 3600000L);
        minutes = (int)(totalTime % 3600000L / 60000L);

        // The slot label always uses the name of soldiers[0], so soldiers must be loaded before
        // saving.
        multSlots[slotIndex][0] = "主角名       " + soldiers[0].name;
        System.out.println(" hour =" + hours +
                "   minute=" + minutes);
        multSlots[slotIndex][1] = hours + ":" + minutes + "  " + instance.mapNameText;
        SaveManager.saveTime((Display2.frameCounter + Display2.tickCount), (byte)slotIndex);
        SaveManager.saveNames(multSlots[slotIndex], slotIndex);
        SaveManager.saveMap("jb2_game" + slotIndex);
        if (BeginMidlet.missionPage != null) BeginMidlet.missionPage.updateSlot(multSlots[slotIndex], slotIndex);
        SaveManager.saveChip(slotIndex);
    }

    // 根据类型发放道具/技能/宝石等
    private static void grantReward(int limit, int startFrame, int formation, short endFrame, boolean savePreview) {
        String rewardName = "";

        switch(limit) {
            case 0: // 药品
            case 2:
                ItemRecord itemRecord = null;
                itemRecord = new ItemRecord(startFrame);
                itemRecord.kind = limit;
                itemRecord.loadFromTable();
                rewardName = itemRecord.name;

                for(int i = 0; i < formation; ++i) {
                    Actor.addEffect(itemRecord);
                }
                break;
            case 1:
            case 3:
                EquipItem equipItem = null;
                equipItem = new EquipItem(startFrame);
                equipItem.kind = limit;
                equipItem.loadFromTable();
                rewardName = equipItem.name;
                // When a level is given, the levelled copy is the one granted, not the object
                // loaded from the table.
                if(endFrame != 0) {
                    equipItem.setLevel(true, endFrame);
                    EquipItem copy = new EquipItem();
                    equipItem.copyTo(copy);
                    equipItem = copy;
                }

                for(int i = 0; i < formation; ++i) {
                    Actor.addEffect(equipItem);
                }
                break;
            default:
                break;
        }

        if(savePreview) {
            DialogBox.showingMoney = true;
            BeginMidlet.getScreen().showMessage(60, 0, "\u83b7\u5f97\uff1a" + rewardName + "X" + formation);
        }

    }

    // 根据脚本指令设置 NPC
    private static void applyNpcState(ScriptContext script, String npcId, boolean bindListener) {
        int objectId = script.readInt();
        Sprite target = findBgObject(objectId);
        if(target == null) {
            Log.log("setNpc id :" + objectId);
            Log.log(npcId + " wrong:" + objectId);
        } else {
            if(bindListener) {
                target.endListener = script;
            }

            target.callApi(script, npcId);
        }
    }

    // 初始化地图上的箱子对象
    private static void createNpcLabel(ScriptContext script, String fileName, String confPath) {
        int cell = script.readInt();
        int tileX = script.readInt();
        String text = script.readString();
        int dbid = script.readInt();

        Box box = new Box(dbid);
        box.setCell(tileX, cell);

        // 计算出箱子对应的像素坐标
        int pixelX = tileX * 24 + 12;
        int pixelY = (cell + 1) * 24;
        box.setPosition(pixelX, pixelY);
        box.sprite = ResourceLoader.loadSprite(fileName, confPath);
        box.caption = "" + text;
        // A box already recorded as opened for this dbid starts in mode 1.
        if(BoxState.isBoxOpen(dbid)) {
            box.setMode(1);
        } else {
            box.setMode(0);
        }

        addSprite(box);
    }
}
