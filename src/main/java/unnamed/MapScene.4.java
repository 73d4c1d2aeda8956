package unnamed;

import basic.BeginMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Image;

// Map scene: holds the map, actor and script state and dispatches the script API calls by name.
public final class MapScene extends BaseScreen implements ApiListener {
    public static TileMap engine;
    public static MapScene instance;
    public static int cameraSpeedY = 12000; // 镜头滚动速度
    public static int baseTimeout = 12000;
    private static BaseObject[] cells;
    public static Actor cursor2;
    private static Vector backgroundObjects = new Vector(); // 背景物件
    private static Vector enemies = new Vector();
    public static Vector effects = new Vector();
    private static Vector overlays = new Vector();
    private static Vector blasts = new Vector(); // 爆点
    public static Vector extraList = new Vector();
    private static Vector blockRules = new Vector();
    public static Vector layers;
    private static Vector floatingLabels;
    public static Hero[] actors;
    public static Fighter[] soldiers;
    /**
     * This stays equal to soldiers.length, because appendActor uses loadedActors - 1 as the index
     * of the soldier it just appended.
     */
    public static int loadedActors = 0;
    public static int actorCount = 0;
    /**
     * Each row is one party slot. Column 0 is the kind: 0 indexes actors and 1 indexes soldiers.
     * Column 1 is the index into that array, and most calls below read both columns this way.
     */
    public static int[][] orders;
    public static int phase;
    private static int busy;
    private static Sprite currentRole;
    private boolean viewTargetIsTemp;
    private static ApiArgs activeAction;
    private static int counter = 0;
    private static boolean useSprite = true;
    private static ApiArgs moveAction;
    private static ApiArgs activeScript;
    private static int frameCounter;
    private static int slotY;
    private static AnimSprite mainMapSprite;
    private static AnimSprite buySprite;
    private static int boxId;
    private static boolean controlActive;
    private static boolean backgroundActive;
    public static AnimSprite hud;
    private static Vector history = new Vector();
    /**
     * A ring buffer of camera targets. setFocusToSite writes to it at cameraHistoryIndex modulo
     * its length.
     */
    private int[][] cameraHistory;
    private int cameraHistoryIndex;
    public static int playerSpeed = 6000;
    public static int playerSpeedX = 6000;
    public static String currentMapName;
    /**
     * Each row is [party slot index, kind, array index]. removeTeam saves the row so that addTeam
     * can find the member again by soldier rank.
     */
    public static int[][] teamTable;
    public int mapNameId = 0;
    private String mapNameText;
    private static AnimSprite gateSprite;
    public short encounterCount;
    public short endY;
    private Image cachedImage;
    private static int frame = 0;
    private static short siteX;
    private static short siteY;
    private static int limit = 10;
    private static AnimSprite overlay;
    private static boolean dirtyFlag;
    private static byte randomSignX = 1;
    private static byte randomSignY = 1;
    public static boolean enemiesEnabled = true;
    public static boolean encountersEnabled = true;
    private int blinkTimer = 99;
    public static boolean dirty = false;
    public static boolean pauseFlag = false;
    private static boolean blastPending = false;
    private static String[] mapNameParts;

    // Runs one named script call; arguments are read from the given ApiArgs and results written back to it.
    public final void callApi(ApiArgs api, String s) {
        System.out.println(new StringBuffer().append("mapDraw callApi:").append(s).toString());
        // Any name starting with "api1" stops here. Only api1_setMapNameId does anything, and
        // other api1 names never reach the branches below. A name that matches no branch is only
        // logged.
        if (s.startsWith("api1")) {
            if (s.equals("api1_setMapNameId")) {
                String str = api.readString();
                mapNameParts = Random.split(str, ',');
            }
        } else if (s.equals("addThree")) {
            int idx1 = api.readInt();
            siteY = (short) api.readInt();
            siteX = (short) api.readInt();
            String sptPath = api.readString();
            String imgPath = api.readString();
            // The overlay sprite is loaded once; later calls keep it even when they pass other
            // paths.
            if (overlay == null) {
                overlay = ResourceLoader.loadSprite(imgPath, sptPath);
            }
            // randomSignY follows the sign of the first argument, with 0 counting as negative.
            // randomSignX is chosen by comparing Random.nextInt(0, 100) with 50.
            if (idx1 > 0) {
                randomSignY = 1;
            } else {
                randomSignY = -1;
            }
            if (Random.nextInt(0, 100) < 50) {
                randomSignX = 1;
            } else {
                randomSignX = -1;
            }
            dirtyFlag = true;
        } else if (s.equals("upCar")) {
            int carIdx = api.readInt();
            System.out.println(new StringBuffer().append("index =").append(carIdx).toString());
            activateOrder(carIdx);
        } else if (s.equals("addMapTileTag")) {
            byte cost = (byte) api.readInt();
            byte flags2 = (byte) api.readInt();
            byte h = (byte) api.readInt();
            byte z = (byte) api.readInt();
            // The tag is stored in reverse of the read order, so the last value read becomes
            // element 0, which is the key delMapTileTag matches. Reading 5, 1, 2, 7 stores {7, 2,
            // 1, 5}, and id 7 removes it.
            byte[] tileTag = { z, h, flags2, cost };
            blockRules.addElement(tileTag);
        } else if (s.equals("delMapTileTag")) {
            byte id = (byte) api.readInt();
            for (int i = 0; i < blockRules.size(); i++) {
                byte[] tileTag = (byte[]) blockRules.elementAt(i);
                if (tileTag[0] == id) {
                    blockRules.removeElementAt(i);
                }
            }
        } else if (s.equals("openSysMenu")) {
            midlet.onStateChange(1701, 0, 0, null);
        } else if (s.equals("downCar")) {
            int carIdx = api.readInt();
            deployTank(carIdx);
        } else if (s.equals("downAllCar")) {
            deployAll();
        } else if (s.equals("isUpCar")) {
            int carIdx = api.readInt();
            boolean flag = false;
            if (carIdx >= 0) {
                if (orders[carIdx][0] == 0) {
                    flag = true;
                }
            } else {
                // With a negative index every slot is scanned. The result is true if a kind-0 slot
                // is seen before any kind-1 slot, and a kind-1 slot forces false and stops the
                // scan. Kinds [0, 0] give true, [0, 1, 0] give false, and a null or empty orders
                // gives false.
                for (int i = 0; orders != null && i < orders.length; i++) {
                    int command = orders[i][0];
                    if (command == 0) {
                        flag = true;
                    } else if (command == 1) {
                        flag = false;
                        break;
                    }
                }
            }
            api.writeBoolean(flag);
        } else if (s.equals("getNpcNum")) {
            int getId = api.readInt();
            if (getId < 100) {
                Sprite npc = findBgObject(getId);
                api.writeInt(npc.getTileX());
            }
        } else if (s.equals("getActionIndex")) {
            int getId = api.readInt();
            Sprite npc = findBgObject(getId);
            api.writeInt(npc.frame);
        } else if (s.equals("getNpcPosition")) {
            int param = api.readInt();
            // Ids below 100 are background objects, 120 and above are tanks in actors, and 100 to
            // 119 are soldiers. A soldier linked to a hero reports the hero's direction.
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.writeInt(npc.getDirection());
            } else if (param >= 120) {
                int index = BattleMath.indexOfTkActorId(param);
                api.writeInt(actors[index].getDirection());
            } else {
                int index = BattleMath.indexOfActorId(param);
                byte direction;
                if (soldiers[index].heroIndex != -1) {
                    direction = actors[soldiers[index].heroIndex].getDirection();
                } else {
                    direction = soldiers[index].getDirection();
                }
                api.writeInt(direction);
            }
        } else if (s.equals("getActorX")) {
            int param = api.readInt();
            // Ids below 100 write no result. A living soldier linked to a hero reports the hero's
            // column. A tank that is not dead reports the column of its selected soldier, and a
            // dead tank reports its own.
            if (param >= 100) {
                if (param < 120) {
                    int i = BattleMath.indexOfLoadedActor(param);
                    int x;
                    if (!soldiers[i].dead && soldiers[i].heroIndex != -1) {
                        x = actors[soldiers[i].heroIndex].getPixelX() / 24;
                    } else {
                        x = soldiers[i].getPixelX() / 24;
                    }
                    api.writeInt(x);
                } else {
                    int index = BattleMath.indexOfTkActorId(param);
                    int x;
                    if (actors[index].dead) {
                        x = actors[index].getPixelX() / 24;
                    } else {
                        x = soldiers[actors[index].selectedIndex].getPixelX() / 24;
                    }
                    api.writeInt(x);
                }
            }
        } else if (s.equals("getPlayerX")) {
            api.writeInt(cursor2.getPixelX() / 24);
        } else if (s.equals("getPlayerY")) {
            // Pixel Y is kept at the bottom edge of the tile, (tileY + 1) * 24, so the tile row is
            // one less than pixelY / 24. Tile row 5 is stored as pixel 144, and 144 / 24 - 1 = 5.
            api.writeInt(cursor2.getPixelY() / 24 - 1);
        } else if (s.equals("getNpcX")) {
            int param = api.readInt();
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.writeInt(npc.getTileX());
            }
        } else if (s.equals("getNpcY")) {
            int param = api.readInt();
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.writeInt(npc.getTileY());
            }
        } else if (s.equals("getActorY")) {
            int param = api.readInt();
            if (param >= 100) {
                if (param < 120) {
                    int i = BattleMath.indexOfLoadedActor(param);
                    int y;
                    if (!soldiers[i].dead && soldiers[i].heroIndex != -1) {
                        y = actors[soldiers[i].heroIndex].getPixelY() / 24 - 1;
                    } else {
                        y = soldiers[i].getPixelY() / 24 - 1;
                    }
                    api.writeInt(y);
                } else {
                    int index = BattleMath.indexOfTkActorId(param);
                    int y;
                    if (actors[index].dead) {
                        y = actors[index].getPixelY() / 24 - 1;
                    } else {
                        y = soldiers[actors[index].selectedIndex].getPixelY() / 24 - 1;
                    }
                    api.writeInt(y);
                }
            }
        } else if (s.equals("linkTeamPos")) {
            // Steps are relinked before the routes are rebuilt from them.
            relinkSteps();
            rebuildRoutes();
        } else if (s.equals("getMapID")) {
            api.writeInt(indexOfName(engine.fileName));
        } else if (s.equals("existNpc")) {
            int idx1 = api.readInt();
            int optionType = api.readInt();
            boolean found = false;
            switch (optionType) {
                case 0:
                    for (int i = 0; i < cells.length; i++) {
                        // Mode 0 checks background cells by zOrder with appearanceArg 0, mode 1
                        // checks soldier ids and mode 2 checks tank ids. Any other mode answers
                        // false.
                        if (((Sprite) cells[i]).zOrder == idx1 && ((Sprite) cells[i]).appearanceArg == 0) {
                            found = true;
                            break;
                        }
                    }
                    break;
                case 1:
                    for (int i = 0; i < BattleMath.actorIds.length; i++) {
                        if (idx1 == BattleMath.actorIds[i]) {
                            found = true;
                            break;
                        }
                    }
                    break;
                case 2:
                    for (int i = 0; i < BattleMath.tkActorIds.length; i++) {
                        if (idx1 == BattleMath.tkActorIds[i]) {
                            found = true;
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            api.writeBoolean(found);
        } else if (s.equals("sayAt")) {
            DialogBox.isTalking = true;
            DialogBox.isPaused = true;
            DialogBox.frameInterval = 0;
            DialogBox.frameCounter = 0;
            // The dialog flags are set first, then "say" runs on the same arguments, so both names
            // share one argument layout.
            callApi(api, "say");
        } else if (s.equals("say")) {
            int headType = api.readInt();
            api.readInt();
            int position = api.readInt();
            DialogBox.alignMode = position;
            int type = api.readInt();
            String text = api.readString();
            int id = api.readInt();
            DialogBox.activeDialogId = id;
            // Ids below 100 are background NPCs and return here. Id 0 or a negative type skips the
            // look icon, but the text is still shown. An id that finds no NPC returns before
            // setMessage, so no text is shown.
            if (id < 100) {
                if (id > 0 && type > -1) {
                    Sprite npc = findBgObject(id);
                    if (npc == null) {
                        Log.log(new StringBuffer().append("setNpcLook id wrong:").append(id).toString());
                        return;
                    }
                    backgroundActive = true;
                    npc.buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    npc.setLookAction(type);
                    if (headType > -1 && npc.headPic != null) {
                        hud = npc.headPic;
                        // The portrait sits above three dialog lines, each the font height plus 3.
                        // With a 320-pixel screen and a 16-pixel font the Y is 320 - 57 - 7 = 256.
                        hud.setPosition(10, GameView.screenHeight - (TextStyle.font.getHeight() + 3) * 3 - 4 - 8 + 5);
                    }
                }
                DialogBox.isTalking = false;
                BeginMidlet.adviceScript = api;
                api.setWaiting(false);
                BeginMidlet.getInstance().setMessage(text);
                return;
            }

            int index = BattleMath.indexOfLoadedActor(id);
            if (index != -1 && type > -1) {
                backgroundActive = true;
                if (soldiers[index].heroIndex == -1) {
                    soldiers[index].buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldiers[index].setLookAction(type);
                } else {
                    backgroundActive = true;
                    // For a soldier linked to a hero, the hero's rank becomes the dialog id and
                    // the hero gets the look icon.
                    DialogBox.activeDialogId = actors[soldiers[index].heroIndex].rank;
                    actors[soldiers[index].heroIndex].buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    actors[soldiers[index].heroIndex].setLookAction(type);
                }
            }

            if (index != -1 && headType > -1) {
                int actorId = BattleMath.indexOfActorId(id);
                System.out.println("draw actor image");
                hud = ResourceLoader.loadSprite(BattleMath.actorAnimPaths[actorId], BattleMath.actorImagePaths[actorId]);
                hud.setPosition(10, GameView.screenHeight - (TextStyle.font.getHeight() + 3) * 3 - 4 - 8 + 5);
            }

            BeginMidlet.adviceScript = api;
            api.setWaiting(false);
            BeginMidlet.getInstance().setMessage(text);
        } else if (s.equals("delNpc")) {
            int id = api.readInt();
            int mode = api.readInt();
            switch (mode) {
                case 0:
                    removeBgObjectsById(id);
                    rebuildObjectList();
                    return;
                case 1:
                    for (int i = 0; i < soldiers.length; i++) {
                        if (id == soldiers[i].getRank()) {
                            int selectedIndex = i;
                            if (soldiers.length <= 1) {
                                soldiers = null;
                            } else {
                                Fighter[] npcTemp = soldiers;
                                int[][] tempTeams = orders;
                                soldiers = new Fighter[npcTemp.length - 1];
                                orders = new int[tempTeams.length - 1][tempTeams[0].length];
                                if (selectedIndex == 0) {
                                    System.arraycopy(npcTemp, 1, soldiers, 0, npcTemp.length - 1);
                                    System.arraycopy(tempTeams, 0, orders, 0, tempTeams.length - 1);
                                    if (orders[0][0] == 1) {
                                        // Only when slot 0 is a soldier does cursor2 move to the
                                        // new first soldier.
                                        cursor2 = soldiers[0];
                                    }
                                } else if (selectedIndex == npcTemp.length - 1) {
                                    System.arraycopy(npcTemp, 0, soldiers, 0, npcTemp.length - 1);
                                    System.arraycopy(tempTeams, 0, orders, 0, tempTeams.length - 1);
                                } else {
                                    System.arraycopy(npcTemp, 0, soldiers, 0, selectedIndex);
                                    System.arraycopy(npcTemp, selectedIndex + 1, soldiers, selectedIndex, npcTemp.length - selectedIndex - 1);
                                    System.arraycopy(tempTeams, 0, orders, 0, tempTeams.length - 1);
                                    if (orders[0][0] == 1) {
                                        cursor2 = soldiers[0];
                                    }
                                }
                                if (loadedActors > 0) {
                                    loadedActors -= 1;
                                }
                                refreshShields();
                            }
                            rebuildObjectList();
                            return;
                        }
                    }
                    return;
                case 2:
                    for (int i = 0; actors != null && i < actors.length; i++) {
                        if (id == actors[i].getRank()) {
                            int idx = i;
                            Hero[] temp = actors;
                            // The animation and equipment are released before the hero leaves the
                            // array. The array becomes null when the last hero is removed.
                            actors[idx].animation.dispose();
                            actors[idx].clearEquipment();
                            actors[idx] = null;
                            if (actorCount > 0) {
                                actorCount -= 1;
                            }
                            if (temp.length == 1) {
                                actors = null;
                            } else {
                                actors = new Hero[temp.length - 1];
                                if (idx == 0) {
                                    System.arraycopy(temp, 1, actors, 0, temp.length - 1);
                                } else if (idx == temp.length - 1) {
                                    System.arraycopy(temp, 0, actors, 0, temp.length - 1);
                                } else {
                                    System.arraycopy(temp, 0, actors, 0, idx);
                                    System.arraycopy(temp, idx + 1, actors, idx, temp.length - idx - 1);
                                }
                            }
                            rebuildObjectList();
                            return;
                        }
                    }
                    return;
                default:
                    break;
            }
        } else if (s.equals("hideNpc")) {
            boolean hide = api.readBoolean();
            int id = api.readInt();
            int mode = api.readInt();
            switch (mode) {
                case 0: {
                    int length = backgroundObjects.size();
                    for (int i = 0; i < length; i++) {
                        Sprite tempSprite = (Sprite) backgroundObjects.elementAt(i);
                        if (tempSprite.zOrder == id && tempSprite.appearanceArg == 0) {
                            tempSprite.visible = !hide;
                            return;
                        }
                    }
                    return;
                }
                case 1:
                    for (int i = 0; orders != null && i < orders.length; i++) {
                        switch (orders[i][0]) {
                            case 0:
                                // A hero slot with a selected soldier changes only when that
                                // soldier's rank matches id. A hero slot with no selected soldier
                                // changes for any id.
                                if (actors[orders[i][1]].selectedIndex != -1) {
                                    if (soldiers[actors[orders[i][1]].selectedIndex].getRank() == id) {
                                        actors[orders[i][1]].visible = !hide;
                                    }
                                    break;
                                }
                                actors[orders[i][1]].visible = !hide;
                                break;
                            case 1:
                                if (soldiers[orders[i][1]].getRank() == id) {
                                    soldiers[orders[i][1]].visible = !hide;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                case 2:
                    for (int i = 0; actors != null && i < actors.length; i++) {
                        if (actors[i].getRank() == id) {
                            actors[i].visible = !hide;
                            return;
                        }
                    }
                    return;
                case 3:
                    for (int i = 0; i < soldiers.length; i++) {
                        if (soldiers[i].getRank() == id) {
                            // A soldier linked to a hero hides or shows the hero instead.
                            if (soldiers[i].heroIndex != -1) {
                                actors[soldiers[i].heroIndex].visible = !hide;
                                return;
                            }
                            soldiers[i].visible = !hide;
                            return;
                        }
                    }
                    return;
                default:
                    break;
            }
        } else if (s.equals("setActorSite")) {
            short dir = (short) api.readInt();
            short tuningY = (short) api.readInt();
            short tuningX = (short) api.readInt();
            short select = (short) api.readInt();
            short uId = (short) api.readInt();
            int x = 0;
            int y = 0;
            // The new position is an offset from the party member at slot select. An unknown kind
            // leaves the base at (0, 0).
            switch (orders[select][0]) {
                case 0:
                    x = actors[orders[select][1]].getTileX();
                    y = actors[orders[select][1]].getTileY();
                    break;
                case 1:
                    x = soldiers[orders[select][1]].getTileX();
                    y = soldiers[orders[select][1]].getTileY();
                    break;
                default:
                    break;
            }
            for (int i = 0; i < soldiers.length; i++) {
                if (soldiers[i].getRank() == uId) {
                    soldiers[i].visible = true;
                    soldiers[i].setTilePosition(x + tuningX, y + tuningY);
                    soldiers[i].setTile(x + tuningX, y + tuningY);
                    soldiers[i].setFrame(dir);
                    return;
                }
            }
        } else if (s.equals("getGoodsNum")) {
            int goodsId = api.readInt();
            int type = api.readInt();
            int num = 0;
            // Types 0 and 1 count buffs, types 2 and 3 count debuffs, and any other type answers
            // 0.
            switch (type) {
                case 0:
                case 1:
                    num = Actor.getBuffCount(goodsId);
                    break;
                case 2:
                case 3:
                    num = Actor.getDebuffCount(goodsId);
                    break;
                default:
                    break;
            }
            api.writeInt(num);
        } else if (s.equals("addGoods")) {
            boolean pause = api.readBoolean();
            // With pause set, the script is registered and its wait cleared before the reward is
            // granted.
            if (pause) {
                BeginMidlet.adviceScript = api;
                api.setWaiting(false);
            }
            int count = api.readInt();
            int type = api.readInt();
            int goodId = api.readInt();
            grantReward(goodId, type, count, (short) 0, pause);
        } else if (s.equals("addGoodsLv")) {
            boolean pause = api.readBoolean();
            if (pause) {
                BeginMidlet.adviceScript = api;
                api.setWaiting(false);
            }
            int lv = api.readInt();
            int count = api.readInt();
            int type = api.readInt();
            int goodId = api.readInt();
            grantReward(goodId, type, count, (short) lv, pause);
        } else if (s.equals("delGoods")) {
            int num = api.readInt();
            int id = api.readInt();
            int type = api.readInt();
            int idx = -1;
            switch (type) {
                case 0:
                case 1:
                    for (int i = 0; i < Actor.buffSlots.length; i++) {
                        if (Actor.buffSlots[i] != null && Actor.buffSlots[i].itemId == id && Actor.buffCounts[i] >= num) {
                            idx = i;
                        }
                    }
                    // Only one slot holding at least num of the item is used, the last such slot
                    // found. A count spread over several slots removes nothing.
                    if (idx != -1) {
                        for (int i = 0; i < num; i++) {
                            Actor.releaseBuff(idx);
                        }
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < Actor.debuffSlots.length; i++) {
                        if (Actor.debuffSlots[i] != null && Actor.debuffSlots[i].itemId == id && Actor.debuffCounts[i] >= num) {
                            idx = i;
                        }
                    }
                    if (idx != -1) {
                        for (int i = 0; i < num; i++) {
                            Actor.releaseDebuff(idx);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (s.equals("clearGoods")) {
            Actor.buffCount = 0;
            Actor.debuffCount = 0;
            Actor.buffSlots = null;
            Actor.buffCounts = null;
            Actor.debuffSlots = null;
            Actor.debuffCounts = null;
            // Fresh 99-slot arrays replace the old ones, so later lookups never meet null arrays.
            Actor.buffSlots = new Item[99];
            Actor.buffCounts = new int[99];
            Actor.debuffSlots = new Item[99];
            Actor.debuffCounts = new int[99];
        } else if (s.equals("showMapName")) {
            mapNameId = api.readInt();
            mapNameText = api.readString();
        } else if (s.equals("transfer")) {
            // ignored
        } else if (s.equals("appendTkActor")) {
            int tileY = api.readInt();
            int tileX = api.readInt();
            int dbid = api.readInt();
            int spIdx = api.readInt();
            // actorCount is raised before it is used, so the first tank gets an array of length
            // actorCount, which is 1 when starting from zero.
            actorCount += 1;
            int rand = indexOfDbid(dbid, BattleMath.tkActorIds);
            if (actors != null) {
                Hero tmp = new Hero(1);
                actors[0].setAppearance(actorCount - 1, 2);
                tmp.setRank(BattleMath.tkActorIds[rand]);
                tmp.loadStartingItems();
                tmp.animation = ResourceLoader.loadSprite(BattleMath.tkActorPaths[rand], BattleMath.tkActorScripts[rand]);
                tmp.title = engine.fileName;
                // Pixel position is the tile's horizontal centre and bottom edge, the convention
                // used by every placement in this method. Tile (3, 5) becomes pixel (84, 144).
                tmp.setPixelPosition(tileX * 24 + 12, (tileY + 1) * 24);
                tmp.setFrame(spIdx);
                // gold holds the row index into the BattleMath tank tables that was found for
                // dbid.
                tmp.gold = rand;
                tmp.setTilePosition(tileX, tileY);
                tmp.setTile(tileX, tileY);
                Hero[] temp = actors;
                actors = new Hero[temp.length + 1];
                System.arraycopy(temp, 0, actors, 0, temp.length);
                actors[temp.length] = null;
                actors[temp.length] = tmp;
                rebuildObjectList();
            } else {
                actors = new Hero[actorCount];
                actors[0] = new Hero(1);
                actors[0].setAppearance(0, 2);
                actors[0].setRank(BattleMath.tkActorIds[rand]);
                actors[0].loadStartingItems();
                actors[0].animation = ResourceLoader.loadSprite(BattleMath.tkActorPaths[rand], BattleMath.tkActorScripts[rand]);
                actors[0].title = engine.fileName;
                actors[0].setPixelPosition(tileX * 24 + 12, (tileY + 1) * 24);
                actors[0].setFrame(spIdx);
                actors[0].setTilePosition(tileX, tileY);
                actors[0].setTile(tileX, tileY);
                actors[0].gold = rand;
                rebuildObjectList();
            }
        } else if (s.equals("moveDrTKTo")) {
            callApi(api, "moveTKTo");
        } else if (s.equals("moveTKTo")) {
            int targetX = api.readInt();
            int targetY = api.readInt();
            String title = api.readString();
            int rank = api.readInt();
            int dir = api.readInt();
            if (rank > 0) {
                for (int i = 0; i < actors.length; i++) {
                    if (!actors[i].dead && actors[i].getRank() == rank) {
                        actors[i].title = title;
                        // The first value read (targetX) is used as the row and the second
                        // (targetY) as the column. With rank 0 or less, every living tank is lined
                        // up one tile apart to the right. Tank i goes to column targetY + i, at
                        // pixel targetY * 24 + 12 + i * 24.
                        actors[i].setTilePosition(targetY, targetX);
                        actors[i].setPixelPosition(targetY * 24 + 12, (targetX + 1) * 24);
                        actors[i].setTile(targetY, targetX);
                        actors[i].setFrame(dir);
                        return;
                    }
                }
            } else {
                for (int i = 0; i < actors.length; i++) {
                    if (!actors[i].dead) {
                        actors[i].title = title;
                        actors[i].setTilePosition(targetY + i, targetX);
                        actors[i].setPixelPosition(targetY * 24 + 12 + i * 24, (targetX + 1) * 24);
                        actors[i].setTile(targetY + i, targetX);
                        actors[i].setFrame(dir);
                    }
                }
            }
        } else if (s.equals("resetNpcArray")) {
            rebuildObjectList();
        } else if (s.equals("removeTeam")) {
            int idx = api.readInt();
            cancelUnassigned();
            deployTank(idx);
            // The slot is recorded with its current kind and index before removeRouteStop runs. An
            // existing row for the same slot is updated; otherwise a row is appended.
            for (int j = 0; teamTable != null && j < teamTable.length; j++) {
                if (teamTable[j][0] == idx) {
                    teamTable[j][1] = orders[idx][0];
                    teamTable[j][2] = orders[idx][1];
                    removeRouteStop(idx);
                    refreshShields();
                    return;
                }
            }
            if (teamTable == null) {
                teamTable = new int[1][3];
            } else {
                int[][] oldTable = teamTable;
                teamTable = new int[oldTable.length + 1][3];
                System.arraycopy(oldTable, 0, teamTable, 0, oldTable.length);
            }
            teamTable[teamTable.length - 1][0] = idx;
            teamTable[teamTable.length - 1][1] = orders[idx][0];
            teamTable[teamTable.length - 1][2] = orders[idx][1];
            removeRouteStop(idx);
            refreshShields();
        } else if (s.equals("addTeam")) {
            int idx = api.readInt();
            cancelUnassigned();
            for (int i = 0; i < teamTable.length; i++) {
                // Matches on the rank of the soldier saved in column 2 and restores the saved
                // route stop. Only the first match is used.
                if (idx == soldiers[teamTable[i][2]].getRank()) {
                    instance.addRouteStop(teamTable[i][1], teamTable[i][2]);
                    break;
                }
            }
            refreshShields();
        } else if (s.equals("appendActor")) {
            int dbid = api.readInt();
            loadedActors += 1;
            int idx = indexOfDbid(dbid, BattleMath.actorIds);
            if (soldiers == null) {
                soldiers = new Fighter[loadedActors];
                soldiers[0] = new Fighter(BattleMath.actorIds[idx]);
                soldiers[0].setAppearance(0, 1);
                soldiers[0].setRank(BattleMath.actorIds[idx]);
                soldiers[0].loadStartingItems();
                soldiers[0].animation = ResourceLoader.loadSprite(BattleMath.actorDescriptions[idx], BattleMath.actorLabels[idx]);
                soldiers[0].dead = true;
                soldiers[0].title = engine.fileName;
                soldiers[0].gold = idx;
                if (BeginMidlet.playerName != null) {
                    soldiers[0].displayName = BeginMidlet.playerName.toString();
                }
                // The first soldier becomes route stop (1, 0) at once. Later soldiers go through
                // cancelUnassigned first and rebuildRoutes afterwards.
                instance.addRouteStop(1, 0);
                rebuildObjectList();
            } else {
                cancelUnassigned();
                Fighter fighter = new Fighter(BattleMath.actorIds[idx]);
                fighter.setAppearance(loadedActors - 1, 1);
                fighter.setRank(BattleMath.actorIds[idx]);
                fighter.loadStartingItems();
                fighter.animation = ResourceLoader.loadSprite(BattleMath.actorDescriptions[idx], BattleMath.actorLabels[idx]);
                fighter.title = engine.fileName;
                Fighter[] temp = soldiers;
                soldiers = new Fighter[temp.length + 1];
                System.arraycopy(temp, 0, soldiers, 0, temp.length);
                soldiers[temp.length] = null;
                soldiers[temp.length] = fighter;
                instance.addRouteStop(1, fighter.zOrder);
                // Relies on loadedActors matching soldiers.length, so that spriteId is the new
                // soldier. The new soldier starts on the previous soldier's tile and pixel
                // position.
                int spriteId = loadedActors - 1;
                soldiers[spriteId].dead = true;
                soldiers[spriteId].setPixelPosition(soldiers[spriteId - 1].getPixelX(), soldiers[spriteId - 1].getPixelY());
                soldiers[spriteId].setTilePosition(soldiers[spriteId - 1].getTileX(), soldiers[spriteId - 1].getTileY());
                soldiers[spriteId].gold = idx;
                rebuildObjectList();
                rebuildRoutes();
            }
            refreshShields();
        } else if (s.equals("resumeRoleHP")) {
            refreshStates();
        } else if (s.equals("resumeTankSX")) {
            int idx = api.readInt();
            applyMode(idx);
        } else if (s.equals("addArrow")) {
            int direction = api.readInt();
            int y = api.readInt();
            int x = api.readInt();
            Projectile projectile = new Projectile();
            projectile.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            projectile.animation = ResourceLoader.loadSprite("/role/arrow.sprite", "/role/arrow.png");
            projectile.setDirection(direction);
            effects.addElement(projectile);
        } else if (s.equals("addTarget")) {
            int tag = api.readInt();
            int flag = api.readInt();
            int y = api.readInt();
            int x = api.readInt();
            Projectile proj = new Projectile(tag);
            proj.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            proj.animation = ResourceLoader.loadSprite("/role/renwubiaoshi.sprite", "/role/renwubiaoshi.png");
            proj.setDirection(flag);
            overlays.addElement(proj);
        } else if (s.equals("delTarget")) {
            int tag = api.readInt();
            for (int i = 0; i < overlays.size(); i++) {
                Projectile proj = (Projectile) overlays.elementAt(i);
                if (proj.targetId == tag) {
                    // Only the first overlay whose targetId equals the tag is removed.
                    overlays.removeElementAt(i);
                    return;
                }
            }
        } else if (s.equals("setFocusToSite")) {
            busy = 3;
            int centerX = (engine.scrollX + (GameView.screenWidth >> 1)) / 24;
            int centerY = (engine.scrollY + (GameView.screenHeight >> 1)) / 24;
            boolean janeCamrea = api.readBoolean();
            int viewY = api.readInt();
            int viewX = api.readInt();
            if (janeCamrea) {
                ApiArgs.focusPending = true;
            }
            // Turns the target tile into a scroll origin, in tiles, that puts the target at screen
            // centre: target minus current centre tile plus current scroll tile. With a 240-pixel
            // screen, scrollX 0 and target column 12, the origin is 12 - 5 + 0 = 7.
            viewX -= centerX;
            viewY -= centerY;
            viewX += engine.scrollX / 24;
            viewY += engine.scrollY / 24;
            // Clamped so the view stays inside the map. With a view 10 tiles wide on a 15-tile
            // map, the origin cannot exceed 5.
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX + engine.getViewWidth() / 24 > engine.getMapWidth()) {
                viewX = engine.getMapWidth() - engine.getViewWidth() / 24;
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY + engine.getViewHeight() / 24 > engine.getMapHeight()) {
                viewY = engine.getMapHeight() - engine.getViewHeight() / 24;
            }
            cameraHistory[cameraHistoryIndex % cameraHistory.length][0] = viewX;
            cameraHistory[cameraHistoryIndex % cameraHistory.length][1] = viewY;
            // The index only grows, and the modulo wraps the writes around the buffer.
            cameraHistoryIndex++;
        } else if (s.equals("setWindowPosition")) {
            int idx1 = api.readInt();
            int idx2 = api.readInt();
            if (engine != null) {
                // The first value read is passed as the second setScroll argument.
                engine.setScroll(idx2, idx1);
            }
        } else if (s.equals("addBox")) {
            createNpcLabel(api, "/role/box.sprite", "/role/box.png");
        } else if (s.equals("addSpecialBox")) {
            createNpcLabel(api, "/role/mbox.sprite", "/role/mbox.png");
        } else if (s.equals("openBox")) {
            int id = api.readInt();
            // BoxState is updated even when no sprite with this id is found.
            BoxState.openBox(id);
            Box npc = findSprite(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.setOpen(1);
        } else if (s.equals("closeBox")) {
            int id = api.readInt();
            BoxState.closeBox(id);
            Box npc = findSprite(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.setOpen(0);
        } else if (s.equals("addRock")) {
            int targetX = api.readInt();
            int targetY = api.readInt();
            String path = api.readString();
            int boxId = api.readInt();
            // A box id already recorded as open is never created again.
            if (BoxState.isBoxOpen(boxId)) {
                return;
            }
            Box box = new Box(boxId);
            box.setTilePosition(targetY, targetX);
            box.boxText = new StringBuffer().append("").append(path).toString();
            box.callbackApi = api;
            box.startListener = ResourceLoader.loadScript(new StringBuffer().append("").append(path).toString(), box);
            box.setState("main");
        } else if (s.equals("openRock")) {
            int id = api.readInt();
            BoxState.openBox(id);
            Box npc = findSprite(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.callbackApi = api;
            npc.callApi(api, "openRock");
        } else if (s.equals("delRock")) {
            int id = api.readInt();
            System.out.println(new StringBuffer().append("del Rock  id=").append(id).toString());
            removeSpriteById(id);
        } else if (s.equals("setMapView")) {
            int rowIndex = api.readInt();
            int colIndex = api.readInt();
            // Centres the tile on screen in pixels, then clamps only the bottom edge. Row 20,
            // column 10 on a 240x320 screen gives X 132 and Y 332, and a 20-row map caps Y at 480
            // - 320 = 160.
            int newX = colIndex * 24 + 12 - GameView.screenWidth / 2;
            int newY = rowIndex * 24 + 12 - GameView.screenHeight / 2;
            newY = Math.min(newY, engine.getMapHeight() * 24 - GameView.screenHeight);
            engine.setScroll(newX, newY);
            // The renderer is re-initialised after the scroll changes, and busy returns to 0.
            TileMap.initMapRenderer(engine);
            busy = 0;
        } else if (s.equals("addNpc")) {
            int row = api.readInt();
            int column = api.readInt();
            String filePath = api.readString();
            int npcValue = api.readInt();
            api.setWaiting(false);
            Sprite sprite = new Sprite();
            sprite.setAppearance(npcValue, 0);
            sprite.setTilePosition(column, row);
            sprite.setPixelPosition(column * 24 + 12, (row + 1) * 24);
            sprite.callbackApi = api;
            sprite.startListener = ResourceLoader.loadScript(new StringBuffer().append("").append(filePath).toString(), sprite);
            sprite.setState("main");
        } else if (s.equals("addEnemy")) {
            int x = api.readInt();
            int y = api.readInt();
            String scriptPath = api.readString();
            int spriteId = api.readInt();
            GameState go = new GameState();
            go.setId(spriteId);
            // The first value read is used as the row here and the second as the column, matching
            // moveTKTo.
            go.setTilePosition(y, x);
            go.setTile(y, x);
            go.setPixelPosition(y * 24 + 12, (x + 1) * 24);
            go.setScript(ResourceLoader.loadScript(new StringBuffer().append("").append(scriptPath).toString(), go));
            go.setState("main");
        } else if (s.equals("delEnemy")) {
            int spriteId = api.readInt();
            int size = enemies.size();
            for (int i = 0; i < size; i++) {
                GameState tempGameObject = (GameState) enemies.elementAt(i);
                if (tempGameObject.getId() == spriteId) {
                    // Only the first enemy with this id is removed, and then the object list is
                    // rebuilt.
                    enemies.removeElementAt(i);
                    rebuildObjectList();
                    return;
                }
            }
        } else if (s.equals("getBoxId")) {
            api.writeInt(boxId);
        } else if (s.equals("setViewToNpc")) {
            boolean desc = api.readBoolean();
            boolean isTemp;
            Sprite obj;
            int id = api.readInt();
            // Id -1 makes a temporary sprite at the given tile, with the row read first.
            // viewTargetIsTemp records that the target is such a sprite.
            if (id == -1) {
                int y = api.readInt();
                int x = api.readInt();
                obj = new Sprite();
                obj.setTilePosition(x, y);
                obj.setPixelPosition(x * 24 + 12, (y + 1) * 24);
                isTemp = true;
            } else {
                obj = findBgObject(id);
                if (obj == null) {
                    Log.log(new StringBuffer().append("setViewToNpc id 错误：").append(id).toString());
                    return;
                }
                isTemp = false;
            }
            currentRole = obj;
            viewTargetIsTemp = isTemp;
            setActiveAction(desc, 2, api);
        } else if (s.equals("setViewToSoldier")) {
            boolean desc = api.readBoolean();
            // The soldier id is turned into a soldiers index with useSprite false. setViewToPlayer
            // stores its raw value instead, with useSprite true.
            counter = BattleMath.indexOfLoadedActor(api.readInt());
            useSprite = false;
            setActiveAction(desc, 1, api);
        } else if (s.equals("setViewToPlayer")) {
            boolean desc = api.readBoolean();
            counter = api.readInt();
            useSprite = true;
            setActiveAction(desc, 1, api);
        } else if (s.equals("setActorAction")) {
            int index = api.readInt();
            // An index outside orders is ignored.
            if (index >= 0 && index < orders.length) {
                int idx = orders[index][1];
                if (orders[index][0] == 0) {
                    actors[idx].callApi(api, "setAction");
                } else if (orders[index][0] == 1) {
                    soldiers[idx].callApi(api, "setAction");
                }
            }
        } else if (s.equals("setSoldierAction")) {
            int index = api.readInt();
            soldiers[BattleMath.indexOfLoadedActor(index)].callApi(api, "setAction");
        } else if (s.equals("setNpcAction")) {
            applyNpcState(api, "setAction", false);
        } else if (s.equals("setNpcRect")) {
            applyNpcState(api, "setRect", false);
        } else if (s.equals("setNpcPlay")) {
            applyNpcState(api, "playAction", true);
        } else if (s.equals("setNpcRoute")) {
            applyNpcState(api, "setRoute", false);
        } else if (s.equals("setNpcPass")) {
            applyNpcState(api, "setPass", false);
        } else if (s.equals("setControl")) {
            boolean desc = api.readBoolean();
            // Taking control restarts at phase 1 with busy 1 and counter 0.
            if (desc) {
                controlActive = true;
                phase = 1;
                busy = 1;
                counter = 0;
            } else {
                controlActive = false;
            }
        } else if (s.equals("loadMap")) {
            enemiesEnabled = true;
            GameState.mapLoaded = true;
            GameView.frozen = false;
            currentMapName = api.readString();
            if (currentMapName.startsWith("/map")) {
                // A leading "/map" is stripped, so "/map/a1" becomes "/a1".
                currentMapName = currentMapName.substring(4, currentMapName.length());
            }
            // Lists are cleared before the new map loads. Afterwards every party member's title is
            // set to the new file name, which setRoleTo checks before moving a tank.
            clearLists();
            loadMap(new StringBuffer().append("").append(currentMapName).toString());
            if (orders != null) {
                int size = orders.length;
                for (int j = 0; j < size; j++) {
                    int index1 = orders[j][0];
                    int index2 = orders[j][1];
                    switch (index1) {
                        case 0:
                            actors[index2].title = engine.fileName;
                            break;
                        case 1:
                            soldiers[index2].title = engine.fileName;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The map stays inactive until setMapShow sets active again.
            active = false;
        } else if (s.equals("setMapShow")) {
            active = true;
            canUpdate = true;
        } else if (s.equals("setNpcTo")) {
            int xNum = api.readInt();
            int yNum = api.readInt();
            int uId = api.readInt();
            Sprite npc = findBgObject(uId);
            // The first value read is used as the row here and the second as the column.
            npc.setTilePosition(yNum, xNum);
            npc.setTile(yNum, xNum);
            npc.setPixelPosition(yNum * 24 + 12, (xNum + 1) * 24);
        } else if (s.equals("setActorTo")) {
            int moveX = api.readInt();
            int moveY = api.readInt();
            int index0 = api.readInt();
            // Slots past the end of orders are ignored. The first value read is passed as the
            // second placeAt argument.
            if (index0 >= orders.length) {
                return;
            }
            switch (orders[index0][0]) {
                case 0:
                    actors[orders[index0][1]].placeAt(moveY, moveX);
                    break;
                case 1:
                    soldiers[orders[index0][1]].placeAt(moveY, moveX);
                    break;
                default:
                    break;
            }
        } else if (s.equals("setPlayerTo")) {
            int rowIndex = api.readInt();
            int colIndex = api.readInt();
            if (cursor2 != null) {
                cursor2.setTilePosition(colIndex, rowIndex);
                cursor2.setTile(colIndex, rowIndex);
                cursor2.setPixelPosition(colIndex * 24 + 12, (rowIndex + 1) * 24);
            }
        } else if (s.equals("setRoleTo")) {
            int direction = api.readInt();
            int rowIndex = api.readInt();
            int colIndex = api.readInt();
            int type = api.readInt();
            int index0 = api.readInt();
            switch (type) {
                case 0: {
                    int index = BattleMath.indexOfSpriteId(index0);
                    // Only tanks whose title matches the current map file are moved.
                    if (index < actors.length && actors[index] != null && actors[index].title.equals(engine.fileName)) {
                        actors[index].setTilePosition(colIndex, rowIndex);
                        actors[index].setPixelPosition(colIndex * 24 + 12, (rowIndex + 1) * 24);
                        actors[index].setFrame(direction);
                    }
                    break;
                }
                case 1: {
                    int index = BattleMath.indexOfLoadedActor(index0);
                    if (index < soldiers.length && soldiers[index] != null) {
                        soldiers[index].setTilePosition(colIndex, rowIndex);
                        soldiers[index].setPixelPosition(colIndex * 24 + 12, (rowIndex + 1) * 24);
                        soldiers[index].setFrame(direction);
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (s.equals("setPlayerAction")) {
            int index = api.readInt();
            cursor2.setFrame(index);
        } else if (s.equals("toLand")) {
            // A nonzero experience is reset to 0 and the actor1 sprite is reloaded, keeping the
            // current frame as the action.
            if (cursor2.experience != 0) {
                cursor2.experience = 0;
                int step = cursor2.frame;
                Image image = getImage("/role/actor1.png");
                cursor2.animation = ResourceLoader.loadSprite("/role/actor1.sprite", image);
                cursor2.animation.setAction(step);
            }
        } else if (s.equals("setActorRoute")) {
            int index1 = api.readInt();
            boolean hasMode = api.readBoolean();
            String mode = api.readString();
            if (index1 >= 0 && index1 < orders.length) {
                int i = index1;
                if (orders[i][0] != 0) {
                    if (orders[i][0] == 1) {
                        soldiers[orders[i][1]].setRoute(hasMode, mode, api);
                    }
                } else {
                    System.out.println(new StringBuffer().append("route =").append(mode).toString());
                    actors[orders[i][1]].setRoute(hasMode, mode, api);
                }
            } else {
                Log.log(new StringBuffer().append("setActorAction index1 :").append(index1).toString());
                Log.log(new StringBuffer().append("setActorAction wrong:").append(index1).toString());
            }
        } else if (s.equals("setTKRoute")) {
            int id = api.readInt();
            boolean jingXiang = api.readBoolean();
            String way = api.readString();
            actors[BattleMath.indexOfSpriteId(id)].setRoute(jingXiang, way, api);
        } else if (s.equals("setSoldierRoute")) {
            int id = api.readInt();
            boolean jingXiang = api.readBoolean();
            String way = api.readString();
            if (soldiers[BattleMath.indexOfLoadedActor(id)].heroIndex != -1) {
                actors[soldiers[BattleMath.indexOfLoadedActor(id)].heroIndex].setRoute(jingXiang, way, api);
            } else {
                soldiers[BattleMath.indexOfLoadedActor(id)].setRoute(jingXiang, way, api);
            }
        } else if (s.equals("setPlayerRoute")) {
            cursor2.callApi(api, "setRoute");
        } else if (s.equals("moveTeamTo")) {
            int interval = api.readInt();
            boolean useSteps = api.readBoolean();
            int startX = api.readInt();
            int startY = api.readInt();
            // The first value read (startX) is compared with the row and the second (startY) with
            // the column. The horizontal part comes first: a player at column 8, row 3 with a
            // target at column 5, row 1 gives "L3U2".
            int dx = cursor2.getTileX() - startY;
            int dy = cursor2.getTileY() - startX;
            String horizontal = dx == 0 ? "" : dx > 0 ? "L" : "R";
            String vertical = dy == 0 ? "" : dy > 0 ? "U" : "D";
            String desc;
            if (dx != 0 && dy != 0) {
                desc = new StringBuffer().append(horizontal).append(Math.abs(dx)).append(vertical).append(Math.abs(dy)).toString();
            } else if (dx != 0) {
                desc = new StringBuffer().append(horizontal).append(Math.abs(dx)).toString();
            } else {
                desc = new StringBuffer().append(vertical).append(Math.abs(dy)).toString();
            }
            if (desc != null && desc != "") {
                applyStep(useSteps, desc, interval, api);
            }
        } else if (s.equals("setTeamRouteBy")) {
            int numSteps = api.readInt();
            applyStep(api.readBoolean(), api.readString(), numSteps, api);
        } else if (s.equals("setTeamRoute")) {
            // -1 means no step count is given; setTeamRouteBy passes its own count instead.
            applyStep(api.readBoolean(), api.readString(), -1, api);
        } else if (s.equals("setNpcLook")) {
            int desc = api.readInt();
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("setNpcLook id wrong:").append(id).toString());
                return;
            }
            backgroundActive = true;
            npc.buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
            npc.setLookAction(desc);
        } else if (s.equals("closeNpcLook")) {
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("closeNpcLook id wrong:").append(id).toString());
                return;
            }
            npc.buySprite = null;
        } else if (s.equals("setPlayerLook")) {
            int desc = api.readInt();
            if (cursor2 != null) {
                cursor2.buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                cursor2.setLookAction(desc);
            }
        } else if (s.equals("setActorLook")) {
            int look = api.readInt();
            int index = api.readInt();
            int index1 = orders[index][1];
            if (index >= 0 && index < orders.length) {
                if (orders[index][0] == 0) {
                    actors[index1].buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    actors[index1].setLookAction(look);
                } else if (orders[index][0] == 1) {
                    soldiers[index1].buySprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldiers[index1].setLookAction(look);
                }
            }
        } else if (s.equals("closePlayerLook")) {
            if (cursor2 != null) {
                cursor2.buySprite = null;
            }
        } else if (s.equals("closeActorLook")) {
            int index0 = api.readInt();
            if (index0 < orders.length) {
                int index1 = orders[index0][1];
                if (orders[index0][0] == 0) {
                    actors[index1].buySprite = null;
                } else if (orders[index0][0] == 1) {
                    soldiers[index1].buySprite = null;
                }
            }
        } else if (s.equals("addScriptTile")) {
            int x = api.readInt();
            int y = api.readInt();
            String id = api.readString();
            LabelItem script = new LabelItem(this, new StringBuffer().append("").append(id).toString(), y, x);
            history.addElement(script);
        } else if (s.equals("delectScriptTile")) {
            String id = api.readString();
            removeMessage(new StringBuffer().append("").append(id).toString());
        } else if (s.equals("hideEnemy")) {
            rebuildCells();
        } else if (s.equals("showEnemy")) {
            rebuildObjectList();
        } else if (s.equals("moveNpcTo")) {
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("moveNpcTo id wrong:").append(id).toString());
                return;
            }
            npc.callApi(api, "moveTo");
        } else if (s.equals("movePlayerTo")) {
            cursor2.callApi(api, "moveTo");
        } else if (s.equals("moveActorTo")) {
            int delay = api.readInt();
            boolean override = api.readBoolean();
            int y = api.readInt();
            int x = api.readInt();
            int index = api.readInt();
            if (orders[index][0] != 0) {
                if (orders[index][0] == 1) {
                    soldiers[orders[index][1]].moveTo(x, y, override, delay, api);
                }
            } else {
                actors[orders[index][1]].moveTo(x, y, override, delay, api);
            }
        } else if (s.equals("setActorDispose")) {
            int follower1Delay = api.readInt();
            int follower2Delay = api.readInt();
            int leaderDelay = api.readInt();
            int follower1DY = api.readInt();
            int follower1DX = api.readInt();
            int follower2DY = api.readInt();
            int follower2DX = api.readInt();
            int leaderDY = api.readInt();
            int leaderDX = api.readInt();
            int follower1 = api.readInt();
            int follower2 = api.readInt();
            int leader = api.readInt();

            int num = orders[leader][1];
            // If the leader's kind is neither 0 nor 1, the target stays at (0, 0) and the
            // followers are placed relative to that.
            int x1 = 0;
            int y1 = 0;
            if (orders[leader][0] == 0) {
                x1 = actors[num].getTileX() + leaderDX;
                y1 = actors[num].getTileY() + leaderDY;
                actors[num].moveTo(x1, y1, false, leaderDelay, api);
            } else if (orders[leader][0] == 1) {
                x1 = soldiers[num].getTileX() + leaderDX;
                y1 = soldiers[num].getTileY() + leaderDY;
                soldiers[num].moveTo(x1, y1, false, leaderDelay, api);
            }

            // the second follower waits on the script only when there is no first follower
            boolean flag = true;
            if (follower1 >= 0 && follower1 < orders.length) {
                // Followers are placed relative to the leader's target tile, not their own tiles.
                // A leader at (4, 6) with leaderDX 1 goes to (5, 6), and follower1DX -1 then sends
                // the follower to (4, 6).
                int x2 = x1 + follower1DX;
                int y2 = y1 + follower1DY;
                int n = orders[follower1][1];
                if (orders[follower1][0] == 0) {
                    actors[n].moveTo(x2, y2, true, follower1Delay, api);
                } else if (orders[follower1][0] == 1) {
                    soldiers[n].moveTo(x2, y2, true, follower1Delay, api);
                }
                flag = false;
            }

            if (follower2 >= 0 && follower2 < orders.length) {
                int x2 = x1 + follower2DX;
                int y2 = y1 + follower2DY;
                int n = orders[follower2][1];
                if (orders[follower2][0] == 0) {
                    actors[n].moveTo(x2, y2, flag, follower2Delay, api);
                } else if (orders[follower2][0] == 1) {
                    soldiers[n].moveTo(x2, y2, flag, follower2Delay, api);
                }
            }
        } else if (s.equals("setNpcSpeed")) {
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString());
                return;
            }
            npc.callApi(api, "setSpeed");
        } else if (s.equals("setNpcMove")) {
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("setNpcSpeed id wrong:").append(id).toString());
                return;
            }
            npc.callApi(api, "setMove");
        } else if (s.equals("setPlayerSpeed")) {
            playerSpeedX = api.readInt();
            playerSpeed = api.readInt();
        } else if (s.equals("setCameraSpeed")) {
            baseTimeout = api.readInt();
            cameraSpeedY = api.readInt();
        } else if (s.equals("onTeam")) {
            rebuildRoutes();
        } else if (s.equals("stopOnTeam")) {
            pauseFlag = api.readBoolean();
        } else if (s.equals("clearMemory")) {
            // Scripts are cleared before reset, and loading is raised last.
            BeginMidlet.clearScripts(api);
            reset();
            GameView.loading = true;
        } else if (s.equals("isHasSpace")) {
            api.writeBoolean(Actor.canAddEffect(api.readInt()));
        } else if (s.equals("enterShop")) {
            api.readInt();
            int level = api.readInt();
            int base = api.readInt();
            BeginMidlet.missionPage.openShop(base, level);
        } else if (s.equals("saleGoods")) {
            BeginMidlet.missionPage.openShop(-100, 0);
        } else if (s.equals("setBlast")) {
            boolean waiting = api.readBoolean();
            int direction = api.readInt();
            int count = api.readInt();
            int row = api.readInt();
            int col = api.readInt();
            String sptPath = api.readString();
            String imgPath = api.readString();
            Projectile proj = new Projectile();
            if (waiting) {
                api.setWaiting(false);
                // When waiting is set, the projectile holds the api as its start listener after
                // the script's wait is cleared.
                proj.startListener = api;
            }
            proj.animation = ResourceLoader.loadSprite(imgPath, sptPath);
            proj.setDirection(direction);
            proj.setTilePosition(col, row);
            proj.setPixelPosition(col * 24 + 12, (row + 1) * 24);
            proj.loopCount = count;
            blastPending = true;
            blasts.addElement(proj);
        } else if (s.equals("isEquipment")) {
            boolean isActor = api.readBoolean();
            String equipName = api.readString();
            int rank = api.readInt();
            // Both names are trimmed before they are compared. Every member with this rank is
            // searched, and the first matching item answers.
            equipName = equipName.trim();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].rank == rank) {
                            EquipItem[] equips = actors[i].equipSlots;
                            for (int j = 0; j < equips.length; j++) {
                                if (equips[j] != null && equips[j].name.trim().equals(equipName)) {
                                    api.writeBoolean(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (soldiers != null) {
                for (int i = 0; i < soldiers.length; i++) {
                    if (soldiers[i].rank == rank) {
                        EquipItem[] equips = soldiers[i].equipSlots;
                        for (int j = 0; j < equips.length; j++) {
                            if (equips[j] != null && equips[j].name.trim().equals(equipName)) {
                                api.writeBoolean(true);
                                return;
                            }
                        }
                    }
                }
            }
            api.writeBoolean(false);
        } else if (s.equals("getEquipmentLv")) {
            boolean isActor = api.readBoolean();
            String equipName = api.readString();
            int rank = api.readInt();
            equipName = equipName.trim();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].rank == rank) {
                            EquipItem[] equips = actors[i].equipSlots;
                            for (int j = 0; j < equips.length; j++) {
                                if (equips[j] != null && equips[j].name.trim().equals(equipName)) {
                                    api.writeInt(equips[j].level);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (soldiers != null) {
                for (int i = 0; i < soldiers.length; i++) {
                    if (soldiers[i].rank == rank) {
                        EquipItem[] equips = soldiers[i].equipSlots;
                        for (int j = 0; j < equips.length; j++) {
                            if (equips[j] != null && equips[j].name.trim().equals(equipName)) {
                                api.writeInt(equips[j].level);
                                return;
                            }
                        }
                    }
                }
            }
            api.writeBoolean(false);
        } else if (s.equals("isHaveEquip")) {
            boolean isActor = api.readBoolean();
            int equipType = api.readInt();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        EquipItem[] equips = actors[i].equipSlots;
                        switch (equipType) {
                            case 5:
                                // For actors, equipment types 5 to 8 map to slots 0 to 3. For
                                // soldiers, types 1, 3 and 4 map to slots 0, 1 and 2. The result
                                // is true if any member has that slot filled.
                                if (equips[0] != null) {
                                    api.writeBoolean(true);
                                    return;
                                }
                                break;
                            case 6:
                                if (equips[1] != null) {
                                    api.writeBoolean(true);
                                    return;
                                }
                                break;
                            case 7:
                                if (equips[2] != null) {
                                    api.writeBoolean(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (equips[3] != null) {
                                    api.writeBoolean(true);
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else if (soldiers != null) {
                for (int i = 0; i < soldiers.length; i++) {
                    EquipItem[] equips = soldiers[i].equipSlots;
                    switch (equipType) {
                        case 1:
                            if (equips[0] != null) {
                                api.writeBoolean(true);
                                return;
                            }
                            break;
                        case 3:
                            if (equips[1] != null) {
                                api.writeBoolean(true);
                                return;
                            }
                            break;
                        case 4:
                            if (equips[2] != null) {
                                api.writeBoolean(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            api.writeBoolean(false);
        } else if (s.equals("getPlaneEnterX")) {
            api.writeInt(engine.scrollX / 16 + GameView.screenWidth / 16 + 1);
        } else if (s.equals("getPlaneEnterXStr")) {
            int outX = api.readInt();
            int playerX = cursor2.getTileX();
            int outSteps;
            if (outX == 0) {
                // Measured in 16-pixel units rather than the 24-pixel tiles used elsewhere, one
                // unit past the right screen edge.
                int planeX = engine.scrollX / 16 + GameView.screenWidth / 16 + 1;
                outSteps = planeX - playerX;
            } else {
                outSteps = playerX - engine.scrollX / 16;
            }
            String outXStr = "";
            // The distance is split into steps of at most 9, so 22 gives "L9L9L4". An exact
            // multiple ends with a zero step: 18 gives "L9L9L0".
            int nines = outSteps / 9;
            int rest = outSteps % 9;
            for (int i = 0; i < nines; i++) {
                outXStr = new StringBuffer().append(outXStr).append("L9").toString();
            }
            api.writeString(new StringBuffer().append(outXStr).append("L").append(rest).toString());
        } else if (s.equals("getPlaneEnterY")) {
            api.writeInt(engine.scrollY / 16 + GameView.screenHeight / 16 + 1);
        } else if (s.equals("getPlaneEnterYStr")) {
            int outY = api.readInt();
            int playerY = cursor2.getTileY();
            int outSteps;
            if (outY == 0) {
                int planeY = engine.scrollY / 16 + GameView.screenHeight / 16 + 1;
                outSteps = planeY - playerY;
            } else {
                outSteps = playerY - engine.scrollY / 16;
            }
            String outYStr = "";
            // Same split as getPlaneEnterXStr, using "U" steps and 16-pixel units below the
            // screen.
            int nines = outSteps / 9;
            int rest = outSteps % 9;
            for (int i = 0; i < nines; i++) {
                outYStr = new StringBuffer().append(outYStr).append("U9").toString();
            }
            api.writeString(new StringBuffer().append(outYStr).append("U").append(rest).toString());
        } else if (s.equals("hideAllActor")) {
            boolean result = api.readBoolean();
            if (!result) {
                // false shows every party member and true hides them all.
                for (int i = 0; i < orders.length; i++) {
                    switch (orders[i][0]) {
                        case 0:
                            actors[orders[i][1]].visible = true;
                            break;
                        case 1:
                            soldiers[orders[i][1]].visible = true;
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            for (int i = 0; i < orders.length; i++) {
                switch (orders[i][0]) {
                    case 0:
                        actors[orders[i][1]].visible = false;
                        break;
                    case 1:
                        soldiers[orders[i][1]].visible = false;
                        break;
                    default:
                        break;
                }
            }
        } else if (s.equals("cutTow")) {
            cancelUnassigned();
        } else if (s.equals("upDateShield")) {
            refreshShields();
        } else if (s.equals("alterShield")) {
            encountersEnabled = api.readBoolean();
            if (!encountersEnabled) {
                // Shields are rebuilt only when encounters are turned off.
                buildShields();
            }
        } else if (s.equals("getMoveTKCost")) {
            int count = 0;
            for (int j = 0; actors != null && j < actors.length; j++) {
                if (!actors[j].dead) {
                    count++;
                }
            }
            // 200 per tank that is not dead, so three living tanks give 600.
            api.writeInt(count * 200);
        } else if (s.equals("touchEnemy")) {
            enemiesEnabled = api.readBoolean();
        } else if (s.equals("isHaveGoods")) {
            if (Actor.buffSlots != null) {
                for (int i = 0; i < Actor.buffSlots.length; i++) {
                    if (Actor.buffSlots[i] != null) {
                        api.writeBoolean(true);
                        return;
                    }
                }
                if (Actor.debuffSlots != null) {
                    for (int i = 0; i < Actor.debuffSlots.length; i++) {
                        if (Actor.debuffSlots[i] != null) {
                            api.writeBoolean(true);
                            return;
                        }
                    }
                }
                // Checks buffs, then debuffs, then every party member's items. The first non-null
                // entry answers true.
                for (int i = 0; i < orders.length; i++) {
                    Actor obj;
                    if (orders[i][0] == 0) {
                        obj = actors[orders[i][1]];
                    } else {
                        obj = soldiers[orders[i][1]];
                    }
                    EquipItem[] items = obj.getItems();
                    for (int index = 0; items != null && index < items.length; index++) {
                        if (items[index] != null) {
                            api.writeBoolean(true);
                            return;
                        }
                    }
                }
                api.writeBoolean(false);
            }
        } else if (s.equals("isMaxLv")) {
            api.writeBoolean(isMaxLevel());
        } else if (s.equals("updateLv")) {
            shiftLevels((short) api.readInt());
        } else if (s.equals("clearBgBuff")) {
            TransitionScreen.cacheImage = null;
        } else if (s.equals("createBgBuff")) {
            TransitionScreen.cacheImage = null;
            TransitionScreen.buildCache();
        } else if (s.equals("registerTime")) {
            // The timer starts from the current GameView.time; clearRegister zeroes the same
            // fields.
            BeginMidlet.gameCanvas.timerStart = GameView.time;
            BeginMidlet.gameCanvas.showTimer = true;
            BeginMidlet.getInstance().shaking = 1201;
            BeginMidlet.gameCanvas.timerLimit = api.readInt();
            BeginMidlet.gameCanvas.nextStage = api.readString();
        } else if (s.equals("clearRegister")) {
            BeginMidlet.gameCanvas.timerStart = 0L;
            BeginMidlet.gameCanvas.showTimer = false;
            BeginMidlet.gameCanvas.timerLimit = 0;
            BeginMidlet.gameCanvas.nextStage = null;
            BeginMidlet.gameCanvas.timeNumImage = null;
        } else if (s.equals("isHaveKey")) {
            System.out.println(new StringBuffer().append("Sms.isHaveKey =").append(SmsNoteScreen.haveKey).toString());
            api.writeInt(SmsNoteScreen.haveKey);
        }
    }
}
