/*
 * Runs the world-map screen. It keeps static lists of map objects, the party arrays actors (Hero)
 * and soldiers (Fighter), and orders, the route, where each entry pairs a type (0 for actors, 1
 * for soldiers) with an index. Each frame update() steps followers, pans the camera and spawns
 * markers and particles, while dispose() runs the phase machine: phase 1 reads input and phase 2
 * walks the route leader, then checks map events, tow offers and random battles. render(Graphics)
 * paints the map and HUD, and the five-argument render draws overlays or the objects sorted by
 * compare(). Scripts reach the scene through callApi by command name, pauseForScript() and
 * saveState() bracket a script run, and changes to the lists that feed cells must be followed by
 * rebuildObjectList().
 */
package unnamed;

import basic.BeginMidlet;
import java.util.Vector;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map screen: hero movement, boarding and leaving tanks, and touch
 * triggers on boxes and blocking objects.
 */
// Map scene: holds the map, actor and script state and dispatches the script API calls by name.
public final class MapScene extends BaseScreen implements ApiListener{

    // 当前显示的地图对象，null 表示尚未初始化
    public static TileMap tileMap;

    // 当前的地图界面对象
    public static MapScene instance;
    /**
     * Camera speeds are in thousandths of a pixel per frame: 12000 gives 12 px. panSpeedY is
     * used as the vertical speed.
     */
    public static int panSpeedX = 12000;
    public static int panSpeedY = 12000;
    /** Map objects drawn in depth order, including tanks and enemies. */
    // 统一的渲染/事件对象列表
    private static BaseObject[] cells;
    /** Object kept back from drawing on some maps. */
    private static BaseObject cursor;
    /** Leading actor of the current route. */
    public static Actor routeLeader;

    // 不同类型游戏对象的缓存列表
    /** Objects drawn while {@link #backgroundActive} is set. */
    private static Vector backgroundObjects = new Vector();
    /**
     * Boxes added through addSprite(). Each one blocks its own tile in isClearOfTriggers(), and
     * interact() starts its "touch" label when the leader bumps into it.
     */
    private static Vector boxList = new Vector();
    /**
     * GameState objects added through addEnemyObject(). delEnemy removes one by id, and
     * rebuildCells() leaves this list out of cells.
     */
    private static Vector enemies = new Vector();
    /** Animations drawn together with the depth-sorted objects. */
    public static Vector effects = new Vector();
    /** Animations drawn while they are on screen. */
    private static Vector overlays = new Vector();
    /** Animations removed once they finish. */
    private static Vector blasts = new Vector();
    /** An object vector of projectiles. */
    public static Vector projectileList = new Vector();
    /**
     * byte[4] entries built by addMapTileTag. Slot 0 is the id that delMapTileTag matches, slots 1
     * and 2 are the column and row that isRuleAllowed() matches, and slot 3 is the zone type
     * handed to canPassZone().
     */
    private static Vector blockRules = new Vector();
    /** Markers drawn over the objects they follow. */
    public static Vector shieldMarkers;
    /** Moving objects, dropped once they leave the screen. */
    private static Vector particleList;

    // 玩家队列与我方士兵
    public static Hero[] actors;
    /**
     * Fighter array indexed by route entries of type 1. A Hero links to one through selectedIndex
     * and a Fighter links back through heroIndex, with -1 meaning no link on either side.
     */
    public static Fighter[] soldiers;
    /**
     * Length reset() uses when it re-creates soldiers. appendActor adds one and delNpc mode 1
     * takes one away.
     */
    public static int loadedActors = 0;
    /**
     * Length reset() uses when it re-creates actors. appendTkActor adds one and delNpc mode 2
     * takes one away.
     */
    public static int actorCount = 0;

    // 当前映射或目标相关数据
    public static int[][] orders;
    /** Current step: 1 takes input, 2 walks the route. */
    public static int phase;
    /**
     * Chooses how update() moves the camera: 0 leaves it alone, 1 follows a route unit, 2 follows
     * cameraTarget and 3 walks cameraHistory. pauseForScript() zeroes it and saveState() writes
     * the saved mode back.
     */
    private static int cameraMode;

    // 主角引用
    private static Sprite cameraTarget;
    /**
     * Set by setViewToNpc when the target is a Sprite built only for that call. update() then
     * drops cameraTarget once the camera reaches it.
     */
    private boolean viewTargetIsTemp;
    /**
     * Script halted by setActiveAction() until the camera arrives. update() resumes it with
     * setRunning(true) and clears this field, so it is resumed only once.
     */
    private static ApiArgs activeAction;

    /**
     * With followBySlot true this is an index into orders, and the unit is found through that
     * entry; with it false it is an index straight into soldiers.
     */
    private static int followIndex = 0;
    private static boolean followBySlot = true;

    // 地图流程特殊状态
    /** Script started when the route leader stops on an event. */
    private static ApiArgs moveAction;
    /**
     * Box script started by interact(). The previous one is released through ScriptManager before
     * a new one replaces it.
     */
    private static ApiArgs activeScript;
    /**
     * Phase and camera mode kept by pauseForScript() while a script runs, and written back by
     * saveState().
     */
    private static int savedPhase;
    private static int savedCameraMode;
    /**
     * Corner animations loaded on first use in render() and kept for later frames.
     */
    private static AnimSprite mainMapSprite;
    private static AnimSprite buySprite;
    /**
     * spriteId of the last box touched through interact(). Scripts read it back with getBoxId.
     */
    private static int boxId;
    /**
     * ImageEntry records keyed by file name. getImage() fills it, removeImage() drops one by
     * identity, and clearLists() empties it on every map load.
     */
    private static Vector imageCache = new Vector<>();
    /** Whether input is taken in phase 1. */
    private static boolean controlActive;
    /** Whether {@link #backgroundObjects} still has something to draw. */
    private static boolean backgroundActive;
    /**
     * Portrait shown during "say". The overlay render pass draws and animates it while it is set.
     */
    public static AnimSprite hud;
    /** Labels whose cells start a script, checked after the map's own events. */
    private static Vector scriptTiles = new Vector();
    /** Created on the first spawn. */
    private static Dialog dialog;
    private static int moveMode = 2; // 2: bumping into something interacts with it
    /**
     * Ring of 20 tile waypoints {column, row} written by setFocusToSite. cameraHistoryIndex counts
     * writes and pathIndex counts waypoints reached; both return to 0 once pathIndex catches up.
     */
    private int[][] cameraHistory;
    private int pathIndex;
    private int cameraHistoryIndex;

    public static int playerSpeed = 6000;
    public static int playerSpeedX = 6000;
    /** Type of the actor offered for the route. */
    private int towKind;
    /** Index of the actor offered for the route. */
    private int towIndex;
    /** Names of the maps with random encounters. */
    private String[] layoutData;
    /** Set while the route prompt is open. */
    private boolean towPromptOpen;
    /**
     * Map path from the last loadMap command, with a leading "/map" cut off.
     */
    public static String currentMapName;
    /**
     * Rows {route index, type, unit index} saved by removeTeam, so addTeam can put a unit back on
     * the route later.
     */
    public static int teamTable[][];
    /**
     * Frames left for the map-name banner. render() draws mapNameText and counts this down while
     * it is above 0.
     */
    public int mapNameId = 0;
    private String mapNameText;
    /**
     * Last marker built by buildShields(). Every marker is also kept in shieldMarkers, which
     * render() reads.
     */
    private static MarkerSprite shieldMarker;
    private static Image shieldImage;

    /**
     * Template copied into each shield marker. It is loaded once from shieldImage and rewound
     * after each copy.
     */
    private static AnimSprite shieldSprite;
    /** Route steps since the last encounter. */
    private static int moveCount = 0;
    private boolean firstFrame = true;
    private int delay;
    /**
     * File name of the map whose marker area is live. update() and render() compare it with
     * tileMap.fileName before touching the area.
     */
    public String markerAreaMap;
    /**
     * True while the route leader stands inside the marker area. update() spawns markers only
     * while it is set.
     */
    private boolean walking = false;
    /**
     * startX/areaStartY and endX/endY are the tile corners of the marker area checked in
     * update().
     */
    public short startX;
    public short areaStartY;
    public short endX;
    public short endY;
    // 主要精灵资源
    private Image markerImage;
    private AnimSprite markerSprite;
    /**
     * Counts update() calls while walking. A marker is added when the count is a multiple of
     * stepInterval, so with the value 2 it is every second call.
     */
    private byte stepCounter = 0;
    private byte stepInterval = 2;
    /**
     * Marker animations shown in the marker area. render() drops each one when it finishes or
     * leaves the view.
     */
    private Vector moveMarkers = new Vector<>();
    private boolean effectsEnabled = true;
    /**
     * Frames since the last particle burst. update() compares it with particleGap.
     */
    private static int frame = 0;
    /**
     * Bounds for the random gap between particle bursts, both set by addThree.
     */
    private static short particleGapMin;
    private static short particleGapMax;
    private static int particleGap = 10;
    /**
     * Sprite each particle copies. addThree loads it only while it is null, and reset() releases
     * it so the next addThree loads it again.
     */
    private static AnimSprite particleTemplate;
    private static boolean particlesOn;
    /**
     * Signs multiplied into each particle's per-frame offsets. addThree sets both.
     */
    private static byte randomSignX = 1;
    private static byte randomSignY = 1;
    /**
     * Let the tow dialog wait a few rendered frames after dispose() opens the prompt; render()
     * counts towPromptDelay and shows the dialog.
     */
    private boolean towPromptPending = false;
    private byte towPromptDelay = 0;
    public static boolean hudVisible = true;
    public static boolean menuVisible = true;
    private static boolean firstEnter = true;
    private int lastEventId = 99;
    public static boolean inBattle = false;
    public static boolean dirty = false;
    public static boolean followersStopped = false;
    private static boolean waitingInput = false;
    private static String[] tipTexts;

    /**
     * Flipped by one handleInput() key, which then calls deployAll() or spawnFromTank(). It starts
     * true.
     */
    private boolean inTanks = true;
    /** Random encounters on; when off, the route markers are drawn. */
    public static boolean encountersEnabled = true;

    /**
     * Cleared by interact() when something was touched, and set again on each arrival that reaches
     * handleInput(). A random battle needs it set.
     */
    private static boolean awaitingInput = true;
    private static int stepIndex = 0;
    private static AnimSprite whitePump;
    private static int blockCounter;
    /**
     * Pair that makes encounter checks run on every other arrival. cooldownReset says animFrame
     * should be recorded; animFrame holds the moveCount recorded then.
     */
    private boolean cooldownReset = true;
    private int animFrame;
    public static int scrollY = 12000;
    public static int scrollHeight = 12000;
    /**
     * Random battles need this set. spawnEntity clears it when a map event places an enemy,
     * loadMap sets it again, and touchEnemy sets it from the script.
     */
    public static boolean enemiesEnabled = true;
    /** Steps before the next encounter may start. */
    private int encounterThreshold = 99;
    public static boolean paused = false;
    /** Whether {@link #blasts} still has something to draw. */
    private static boolean blastsActive = false;
    /**
     * Map names split from api1_setMapNameId. getMapID answers with a name's position in this
     * array.
     */
    private static String[] mapNameParts;
    /** Cleared when key 7 opens the system menu; nothing reads it. */
    public boolean selectIndex;

    /**
     * Loads the enemy layout table once into the shared BattleScene.enemyDb and keeps its column
     * 1, the names of maps where steps can start a battle.
     */
    public MapScene() {
        this.instance = this;
        if (this.layoutData == null) {
            if (BattleScene.enemyDb == null) {
                try {
                    BattleScene.enemyDb = DataFile.open("/data/EnemyLayout.db");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // dispose() compares tileMap.fileName with every entry here before counting steps
            // toward a battle.
            this.layoutData = (String[]) BattleScene.enemyDb.getColumn(1);
        }
    }

    /**
     * 重置场景状态，并按数量重新分配雇佣兵与队员数组。
     *
     * @param isNewScene 未使用
     */
    public final void reset(boolean isNewScene) {
        // Puts the scene back to its starting flags before the next map. The party arrays are
        // re-created empty at the recorded counts, so their entries must be filled again before
        // use.
        this.state = 0;
        this.active = true;
        this.takesInput = true;
        this.canUpdate = true;
        cameraMode = 0;
        // A count of 0 leaves the previous array in place instead of replacing it.
        if (this.loadedActors > 0) {
            this.soldiers = new Fighter[this.loadedActors];
        }
        if (actorCount > 0) {
            this.actors = new Hero[actorCount];
        }
        // Clears queued camera waypoints and the route. With orders null, the follower loop in
        // update() is skipped.
        this.cameraHistory = new int[20][2];
        this.orders = null;
    }

    // ======================== 消息管理 ========================
    /**
     * 从消息历史中移除指定文本的所有消息。
     *
     * @param text 要移除的消息文本
     */
    private static void removeScriptTiles(String text) {
        // Removes every label entry whose text matches. The loop walks backward so a removal does
        // not shift an unchecked entry into the current slot.
        LabelItem item;
        int size = scriptTiles.size();
        for (int i = size - 1; i >= 0; i--) {
            item = (LabelItem) scriptTiles.elementAt(i);
            if (item.label.equals(text)) {
                scriptTiles.removeElementAt(i);
            }
        }
    }

    /**
     * 从缓存中移除指定图片
     * @param image 待移除的图片
     */
    public static void removeImage(Image image) {
        // Compares by reference, not by name, and stops after the first matching entry.
        int size = imageCache.size();
        ImageEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (ImageEntry) imageCache.elementAt(i);
            if (entry.image == image) {
                imageCache.removeElementAt(i);
                break;
            }
        }
    }

    // ======================== 图片缓存 ========================
    /**
     * 获取指定名称的图片，若未缓存则加载并缓存。
     *
     * @param imageName 图片文件名
     * @return 指定名称的图片
     */
    public static Image getImage(String imageName) {
        // Looks the name up in the cache and loads the file only on a miss, so repeated calls
        // share one Image.
        ImageEntry entry;
        int size;
        int i;
        System.out.println(new StringBuffer().append("imageName =").append(imageName).toString());
        // hasImage() and the loop below scan the same list, so a hit costs two passes over the
        // cache.
        if (hasImage(imageName)) {
            size = imageCache.size();
            for (i = size - 1; i >= 0; i--) {
                entry = (ImageEntry) imageCache.elementAt(i);
                if (entry.name.equals(imageName)) {
                    return entry.image;
                }
            }
            Log.log(new StringBuffer().append("getNpcImage wrong:").append(imageName).toString());
            return null;
        }
        // A new entry is stored even when loading yields null, so a later call with the same name
        // returns that cached null without trying the file again.
        entry = new ImageEntry(null);
        entry.name = imageName;
        entry.image = ResourceLoader.loadImage(entry.image, imageName);
        imageCache.addElement(entry);
        return entry.image;
    }

    /**
     * Scans from the end, the same direction as getImage(), and answers true on the first name
     * match.
     */
    private static boolean hasImage(String imageName) {
        ImageEntry entry;
        int size = imageCache.size();
        for (int i = size - 1; i >= 0; i--) {
            entry = (ImageEntry) imageCache.elementAt(i);
            if (entry.name.equals(imageName)) {
                return true;
            }
        }
        return false;
    }

    // ======================== 状态保存与恢复 ========================
    /**
     * 保存当前动作编号到phase变量，用于动作恢复。
     */
    public static void saveState() {
        // update() reads cameraMode. Writing savedCameraMode into it changes that mode
        // until pauseForScript() clears it to 0.
        phase = savedPhase;
        cameraMode = savedCameraMode;
    }

    /**
     * 从phase变量恢复动作编号到当前动作编号。
     */
    public static void pauseForScript() {
        // Phase 0 makes dispose() do nothing and cameraMode 0 stops update() from moving the
        // camera, until saveState() restores both. A second call before saveState() saves the
        // zeros and loses the earlier values.
        savedPhase = phase;
        phase = 0;
        savedCameraMode = cameraMode;
        cameraMode = 0;
    }

    /**
     * 设置当前动作及其状态（是否等待、相机跟随模式、动作关联脚本）。
     *
     * @param isRunning 是否等待动作完成
     * @param frames 相机跟随模式
     * @param context 动作关联脚本
     */
    private static void setActiveAction(boolean isRunning, int frames, ApiArgs context) {
        // When isRunning is set, the script is halted with setRunning(false) and kept in
        // activeAction until update() finds the camera close to or at its target. Otherwise no
        // script waits on the camera.
        cameraMode = frames;
        if (isRunning) {
            activeAction = context;
            context.setRunning(false);
        } else {
            activeAction = null;
        }
    }

    /**
     * 添加背景对象到场景。
     *
     * @param sprite 背景精灵
     */
    public static void addBgObject(Sprite sprite) {
        // Adding rebuilds cells at once, so the new object is sorted and drawn on the next frame.
        backgroundObjects.addElement(sprite);
        rebuildObjectList();
    }

    /**
     * 从背景对象列表中移除指定id的精灵。
     *
     * @param id 精灵id
     */
    private static void removeBgObjectsById(int id) {
        // Removes every match, not just one, and leaves cells alone, so callers such as delNpc
        // must call rebuildObjectList() afterwards.
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) backgroundObjects.elementAt(i);
            if (sprite.mapObjectId == id) {
                backgroundObjects.removeElementAt(i);
            }
        }
    }

    /**
     * 根据id查找背景对象。
     *
     * @param id 精灵id
     * @return 找到的背景精灵或null
     */
    public static Sprite findBgObject(int id) {
        // Scanning from the end returns the most recently added sprite when several share an id.
        // Returns null when none match.
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) backgroundObjects.elementAt(i);
            if (sprite.mapObjectId == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * 添加精灵到场景。
     *
     * @param sprite 精灵对象
     */
    public static void addSprite(Box sprite) {
        // Works like addBgObject(): the box joins boxList and cells is rebuilt.
        boxList.addElement(sprite);
        rebuildObjectList();
    }

    /**
     * 从NPC列表中移除指定id的精灵。
     *
     * @param id 精灵id
     */
    private static void removeBoxById(int id) {
        // Only the last-added box with the id is removed. cells is rebuilt even when nothing
        // matched.
        int size = boxList.size();
        for (int i = size - 1; i >= 0; i--) {
            Box sprite = (Box) boxList.elementAt(i);
            if (sprite.spriteId == id) {
                boxList.removeElementAt(i);
                break;
            }
        }
        rebuildObjectList();
    }

    /**
     * 根据id查找精灵。
     *
     * @param id 精灵id
     * @return 找到的精灵或null
     */
    private static Box findBox(int id) {
        // Returns the most recently added box with the id, or null.
        int size = boxList.size();
        for (int i = size - 1; i >= 0; i--) {
            Box sprite = (Box) boxList.elementAt(i);
            if (sprite.spriteId == id) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * 添加覆盖对象到场景。
     *
     * @param overlay 覆盖对象指令
     */
    public static void addEnemyObject(GameState overlay) {
        // The enemy joins cells right away, placed after the boxes and before the projectiles.
        enemies.addElement(overlay);
        rebuildObjectList();
    }

    /**
     * 重新构建精灵列表，将所有可绘制对象按顺序存入cells数组。
     */
    public static void rebuildObjectList() {
        int bgCount = backgroundObjects.size();
        int npcCount = boxList.size();
        int enemyCount = enemies.size();
        int extraCount = projectileList.size();
        // 队员数量
        int partyCount = 0;
        // 雇佣兵数量
        int soldierCount = 0;
        // A null party array counts as zero entries, so the scene can rebuild before any unit
        // exists.
        if (soldiers != null) {
            soldierCount = soldiers.length;
        }
        if (actors != null) {
            partyCount = actors.length;
        }
        // cells is built in a fixed order: background, boxList, enemies, projectileList, soldiers, actors.
        // Example: 3, 2, 0, 1, 4 and 2 entries give 12 cells, with actors at indices 10 and 11.
        // Call this again after any of these lists or arrays change.
        cells = new BaseObject[bgCount + 0 + npcCount + enemyCount + extraCount + soldierCount + partyCount];
        for (int i = 0; i < bgCount; i++) {
            cells[i] = (BaseObject) backgroundObjects.elementAt(i);
        }
        for (int i = 0; i < npcCount; i++) {
            cells[i + bgCount] = (BaseObject) boxList.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            cells[i + bgCount + npcCount] = (BaseObject) enemies.elementAt(i);
        }
        for (int i = 0; i < extraCount; i++) {
            cells[i + bgCount + npcCount + enemyCount] = (BaseObject) projectileList.elementAt(i);
        }
        for (int i = 0; i < soldierCount; i++) {
            cells[i + bgCount + npcCount + enemyCount + extraCount] = soldiers[i];
        }
        for (int i = 0; i < partyCount; i++) {
            cells[i + bgCount + npcCount + enemyCount + extraCount + soldierCount] = actors[i];
        }
    }

    /**
     * After a saved game is loaded or a battle ends: the party's units join the objects drawn
     * again, their route is rebuilt and the shield markers follow them.
     */
    public static void refreshScene() {
        // Order matters: cells first, then the route paths from orders, then the shield markers,
        // which take their positions from the units.
        rebuildObjectList();
        instance.rebuildRoutes();
        refreshShields();
    }

    // ======================== 地图加载 ========================
    /**
     * 加载指定地图，设置视图大小并重建对象列表。
     *
     * @param mapName 地图文件路径
     */
    public final void loadMap(String mapName) {
        // Swaps in a new TileMap. The old map is unloaded and the shared renderer cleared before
        // loading, and moveCount restarts at 0 so the battle step count begins fresh on each map.
        System.out.println(new StringBuffer().append("initBGX :").append(mapName).toString());
        if (tileMap != null) {
            tileMap.unload();
            TileMap.mapRenderer = null;
            tileMap = null;
        }
        tileMap = TileMap.loadTileMap(mapName, this, this);
        // The view is sized to the screen, so clampScroll() and the view-size checks in update()
        // work in screen pixels.
        tileMap.setViewSize(Display2.screenWidth, Display2.screenHeight);
        rebuildObjectList();
        moveCount = 0;
    }

    // ======================== 主渲染 ========================
    /**
     * 绘制场景元素，包括地图、精灵、角色、覆盖对象等。
     *
     * @param g 绘图上下文
     */
    public final void render(Graphics g) {
        // Shake applies only to the map paint and the held-back object. resetShake() runs before
        // the banner and corner animations, so those stay still.
        Display2.applyShake(g);
        if (tileMap != null) {
            tileMap.paint(g);
        }
        // cursor is the object the depth-sorted pass held back. Drawing it here puts it after
        // everything tileMap.paint() drew, and clearing it means each capture is drawn once.
        if (cursor != null) {
            cursor.draw(g, cursor.getPixelX() - tileMap.scrollX, cursor.getPixelY() - tileMap.scrollY);
            cursor = null;
        }
        Display2.resetShake(g);
        MapScene self;
        // The tow dialog is shown from render() rather than from dispose(), and input stays off
        // until the answer arrives through onSelect(), where 0 adds the offered unit.
        if (towPromptOpen) {
            self = this;
            // The post-increment fires on the fourth rendered frame after towPromptPending is set
            // (towPromptDelay values 0, 1, 2, then 3 > 2).
            if (self.towPromptPending && self.towPromptDelay++ > 2) {
                BeginMidlet.getInstance().showDialog("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
                self.takesInput = false;
                self.towPromptPending = false;
                self.towPromptDelay = 0;
            }
        }
        // Banner: a panel 20 px in from each side and one text line plus 6 px high, with the name
        // centred at y 10. mapNameId counts its remaining frames.
        if (mapNameId > 0) {
            GraphicsUtil.drawPanel(g, GraphicsUtil.cueFrameImage, 20, 5, Display2.screenWidth - 40, Counters.font.getHeight() + 6, true, GraphicsUtil.panelFillColor);
            g.setColor(0xffff00);
            g.drawString(mapNameText, Display2.screenWidth / 2, 10, Graphics.TOP | Graphics.HCENTER);
            mapNameId--;
        }
        AnimSprite animSprite;
        int markerCount;
        // Markers are drawn only on the map named in markerAreaMap. They hold map pixels and are
        // shifted by the scroll when drawn.
        if (markerAreaMap != null && tileMap.fileName.equals(markerAreaMap)) {
            markerCount = moveMarkers.size();
            for (int i = markerCount - 1; i >= 0; i--) {
                animSprite = (AnimSprite) moveMarkers.elementAt(i);
                // isInView() answers true for a point outside the view, so off-screen markers are
                // dropped instead of drawn.
                if (isInView(animSprite.getX(), animSprite.getY())) {
                    moveMarkers.removeElementAt(i);
                } else {
                    animSprite.draw(g, animSprite.getX() - tileMap.scrollX, animSprite.getY() - tileMap.scrollY);
                    if (animSprite.isFinished()) {
                        moveMarkers.removeElementAt(i);
                    } else {
                        animSprite.nextFrame();
                    }
                }
            }
            markerCount = moveMarkers.size();
        }
        // The two corner animations are hidden while a DialogBox is the top layer. Each one is
        // loaded on first use.
        if (!(Display2.topLayer() instanceof DialogBox)) {
            if (mainMapSprite == null) {
                mainMapSprite = ResourceLoader.loadSprite("/role/mainMapKsp.sprite", "/role/mainMapKsp.png");
            }
            mainMapSprite.draw(g, 2, Display2.screenHeight);
            mainMapSprite.nextFrame();
            if (buySprite == null) {
                buySprite = ResourceLoader.loadSprite("/role/buy.sprite", "/role/buy.png");
            }
            buySprite.draw(g, Display2.screenWidth, Display2.screenHeight);
            buySprite.nextFrame();
        }
    }

    /**
     * 检查指定位置是否在视野内，决定是否绘制对象。
     *
     * @param x X坐标
     * @param y Y坐标
     * @return true表示不在视野内，false表示在视野内
     */
    private static boolean isInView(int x, int y) {
        // Despite the name, this is true when the point lies outside the view. The right and
        // bottom edges get 24 and 48 px of slack: with screen width 240 and scrollX 100, x 364
        // still counts as inside and x 365 as outside.
        return x < tileMap.scrollX || x > tileMap.scrollX + Display2.screenWidth + 24 || y < tileMap.scrollY || y > tileMap.scrollY + Display2.screenHeight + 48;
    }

    /**
     * 计算是否在视野内，决定是否绘制矩形对象。
     *
     * @param x X坐标（水平中心）
     * @param y Y坐标（底边）
     * @param width 宽度
     * @param height 高度
     * @return true表示不在视野内，false表示在视野内
     */
    private static boolean isVisibleRect(int x, int y, int width, int height) {
        // True when the rectangle lies outside the view; x is its horizontal centre and y its
        // bottom edge. For width 24 at x 90 with scrollX 100, the right edge at 102 is past 100,
        // so it counts as visible.
        return x + width / 2 < tileMap.scrollX || x - width / 2 > tileMap.scrollX + Display2.screenWidth + 24 || y < tileMap.scrollY || y - height > tileMap.scrollY + Display2.screenHeight + 24;
    }

    // ======================== 逻辑更新 ========================
    /**
     * 更新场景逻辑，包括移动队员、相机跟随、地图标记与飘落效果等。
     */
    public final void update() {
        AnimSprite sprite;
        MapScene self;
        int direction;
        int type;
        int value1;
        int value2;
        int cameraX0;
        int cameraY0;
        int cameraX;
        int cameraY;
        int tempX = 0;
        int tempY = 0;
        if (!followersStopped) {
            // stopOnTeam sets followersStopped. While it is set, the follower loop below is
            // skipped but the rest of update() still runs.
            self = this;
            // 按指令表移动队员
            for (direction = 1; (this.orders != null) && (direction < this.orders.length); direction++) {
                // The loop starts at 1, so the route leader, which dispose() moves, is skipped. A
                // ready follower steps with its route index, which lets it hand the cell it
                // reaches to the entry behind it; a follower that is not ready has its queued
                // cells cleared.
                type = this.orders[direction][0];
                value1 = this.orders[direction][1];
                switch (type) {
                    case 0:
                        if ((this.actors[value1] != null) && (this.actors[value1].isReady())) {
                            self.moveTowardTarget(this.actors[value1], direction);
                            break;
                        }
                        if ((this.actors[value1] != null) && (!this.actors[value1].isReady())) {
                            this.actors[value1].resetHistory();
                        }
                        break;
                    case 1:
                        if ((this.soldiers[value1] != null) && (this.soldiers[value1].isReady())) {
                            self.moveTowardTarget(this.soldiers[value1], direction);
                            break;
                        }
                        if ((this.soldiers[value1] != null) && (!this.soldiers[value1].isReady())) {
                            this.soldiers[value1].resetHistory();
                        }
                        break;
                }
            }
        }
        self = this;
        // In cameraMode 1 the camera follows a unit picked through orders or soldiers. 2
        // follows cameraTarget. 3 walks the cameraHistory path. In modes 1 and 2 the paused
        // activeAction is re-enabled once the camera is close enough or has reached its target.
        if (cameraMode == 1) {
            // Mode 1 does nothing until a route leader exists.
            if (routeLeader != null) {
                if (followBySlot) {
                    direction = this.orders[followIndex][0];
                    type = this.orders[followIndex][1];
                    if (direction == 0) {
                        tempX = actors[type].getPixelX();
                        tempY = actors[type].getPixelY();
                    } else if (direction == 1) {
                        tempX = soldiers[type].getPixelX();
                        tempY = soldiers[type].getPixelY();
                    }
                } else {
                    tempX = soldiers[followIndex].getPixelX();
                    tempY = soldiers[followIndex].getPixelY();
                }
                // The unit counts as centred inside a box 48 px wide around the screen centre plus
                // 12, and 72 px tall around the centre. With a 240 by 320 screen and no scroll, x
                // must lie strictly between 108 and 156 and y between 124 and 196.
                if ((tileMap != null)
                        && (tempX > tileMap.scrollX + (Display2.screenWidth / 2) + (24 / 2) - 24)
                        && (tempX < tileMap.scrollX + (Display2.screenWidth / 2) + (24 / 2) + 24)
                        && (tempY > tileMap.scrollY + (Display2.screenHeight / 2) - 24 - (24 / 2))
                        && (tempY < tileMap.scrollY + (Display2.screenHeight / 2) + 24 + (24 / 2))) {
                    if (activeAction != null) {
                        activeAction.setRunning(true);
                        activeAction = null;
                    }
                } else {
                    // Outside that box the camera pans one step. The script resumes when the
                    // scroll equals the clamped target, which covers units near the map edge that
                    // can never be centred.
                    int[] clamped = clampScroll(tempX - (Display2.screenWidth / 2), tempY - (Display2.screenHeight / 2));
                    value1 = clamped[0];
                    value2 = clamped[1];
                    cameraX0 = Math.max(value1, 0);
                    cameraY0 = Math.max(value2, 0);
                    if ((tileMap.scrollX == cameraX0) && (tileMap.scrollY == cameraY0) && (activeAction != null)) {
                        activeAction.setRunning(true);
                        activeAction = null;
                    }
                }
            }
        } else if (cameraMode == 2) {
            if (cameraTarget != null) {
                // Mode 2 pans toward the target each frame and does nothing more until the scroll
                // matches exactly.
                int[] clamped = clampScroll(cameraTarget.getPixelX() - (Display2.screenWidth / 2), cameraTarget.getPixelY() - (Display2.screenHeight / 2));
                int targetX = clamped[0];
                int targetY = clamped[1];
                if ((tileMap.scrollX == targetX) && (tileMap.scrollY == targetY)) {
                    if (activeAction != null) {
                        activeAction.setRunning(true);
                        activeAction = null;
                    }
                    if (viewTargetIsTemp) {
                        cameraTarget = null;
                    }
                }
            }
        } else if (cameraMode == 3) {
            int[] step = null;
            // Waypoints are read from the ring in order. Once pathIndex reaches cameraHistoryIndex
            // the queue is empty, and mode 3 ends and clears ApiArgs.cameraPathActive. If more
            // than 20 are queued before being reached, later writes overwrite earlier slots.
            if (pathIndex < cameraHistoryIndex) {
                step = cameraHistory[pathIndex % cameraHistory.length];
            }
            if (step == null) {
                cameraMode = 0;
                pathIndex = 0;
                cameraHistoryIndex = 0;
                ApiArgs.cameraPathActive = false;
            } else {
                // Waypoints are the top-left tile of the view, so multiplying by 24 gives the
                // scroll position in pixels.
                int targetX = step[0] * 24;
                int targetY = step[1] * 24;
                // Only the panning side effect is wanted here; the clamped result is not used.
                clampScroll(targetX, targetY);
                // A waypoint counts as reached when the scroll matches it on both axes, or on one
                // axis when the other cannot be reached because the view already touches the map
                // edge there or the waypoint lies below 0.
                boolean atEdgeX = ((tileMap.scrollX == targetX) && ((tileMap.scrollY == targetY || step[1] + tileMap.getViewHeight() / 24 >= tileMap.getMapHeight() || step[1] < 0)));
                boolean atEdgeY = ((tileMap.scrollY == targetY) && (step[0] + tileMap.getViewWidth() / 24 >= tileMap.getMapWidth() || step[0] < 0));
                // 到达当前路径点后前进到下一个
                if (atEdgeX || atEdgeY) {
                    if (pathIndex < cameraHistoryIndex) {
                        pathIndex++;
                    }
                }
            }
        }
        self = this;
        int i = 0;
        // Every unit whose dead flag is clear takes a step each frame. Passing orders.length as
        // the route index makes moveTowardTarget() skip handing cells to a next entry, so only the
        // follower loop above feeds the trail.
        while ((actors != null) && (i < this.actors.length)) {
            if ((this.actors[i] != null) && !this.actors[i].dead) {
                self.moveTowardTarget(this.actors[i], this.orders.length);
            }
            i++;
        }
        int j = 0;
        while ((soldiers != null) && (j < this.soldiers.length)) {
            if ((this.soldiers[j] != null) && !this.soldiers[j].dead) {
                self.moveTowardTarget(this.soldiers[j], this.orders.length);
            }
            j++;
        }
        // dirty is set by onSelect(). relinkSteps() first stacks every follower on the unit ahead,
        // and rebuildRoutes() then lays their paths from there.
        if (dirty) {
            this.relinkSteps();
            this.rebuildRoutes();
            dirty = false;
        }
        if (tileMap != null) {
            tileMap.updateAnimations();
        }
        // The area check runs only on the marker map and needs routeLeader to be set there.
        if (markerAreaMap != null && tileMap.fileName.equals(markerAreaMap)) {
            int tileX = routeLeader.getTileX();
            int tileY = routeLeader.getTileY();
            // The area is the inclusive rectangle between corners (startX, areaStartY) and
            // (endX, endY), and the corners may come in either order.
            if ((tileX <= Math.max(startX, endX))
                    && (tileX >= Math.min(startX, endX))
                    && (tileY <= Math.max(areaStartY, endY))
                    && (tileY >= Math.min(areaStartY, endY))) {
                walking = true;
            } else {
                walking = false;
            }
        }
        // Markers appear only while the leader is inside the area, one on every stepInterval-th
        // call.
        if (walking && ++this.stepCounter % this.stepInterval == 0) {
            if (this.startX <= this.endX) {
                // DataReader.nextInt gets its bounds in ascending order, so the corners are sorted
                // first.
                cameraX = DataReader.nextInt(this.startX, this.endX);
            } else {
                cameraX = DataReader.nextInt(this.endX, this.startX);
            }
            if (this.areaStartY <= this.endY) {
                cameraY = DataReader.nextInt(this.areaStartY, this.endY);
            } else {
                cameraY = DataReader.nextInt(this.endY, this.areaStartY);
            }
            AnimSprite marker = new AnimSprite(this.markerSprite);
            // Tiles are anchored at their horizontal centre and bottom edge, the same rule as the
            // other placements here: tile (3, 5) becomes pixel (84, 144).
            marker.setPosition(cameraX * 24 + (24 / 2), (cameraY + 1) * 24);
            marker.setAction(0);
            this.moveMarkers.addElement(marker);
            // stepCounter is a byte, so it is reset after passing 100 and never reaches the byte
            // maximum of 127.
            if (this.stepCounter > 100) {
                this.stepCounter = 0;
            }
        }
        if (particlesOn) {
            sprite = particleTemplate;
            // Particles spawn in bursts, every particleGap frames. particleGap is re-rolled between particleGapMin and
            // particleGapMax after each burst.
            if (++frame > particleGap) {
                particleGap = DataReader.nextInt(particleGapMin, particleGapMax);
                frame = 0;
                // The particle list is created on the first burst and kept for the rest of the
                // scene.
                if (particleList == null) {
                    particleList = new Vector();
                }
                // DataReader.nextInt(1, 3) picks how many particles this burst adds.
                int labelCount = DataReader.nextInt(1, 3);
                for (i = 0; i < labelCount; i++) {
                    AnimSprite particleSprite = new AnimSprite(sprite);
                    Particle particle = new Particle();
                    particle.animation = particleSprite;
                    // Speeds are pixels per frame, horizontal from nextInt(1, 5) and vertical from
                    // nextInt(4, 10), with the signs set by addThree.
                    int speedX = DataReader.nextInt(1, 5);
                    int speedY = DataReader.nextInt(4, 10);
                    particle.offsetX = (short) (speedX * randomSignX);
                    // A random starting frame keeps the particles of one burst out of step with
                    // each other.
                    particle.setPhase(DataReader.nextInt(0, particleSprite.getFrameCount() - 1));
                    particle.offsetY = (short) (speedY * randomSignY);
                    int spawnX = DataReader.nextInt(0, Display2.screenWidth);
                    int spawnY;
                    // Particles more than 10 px from both side edges enter at the top when falling
                    // (randomSignY 1) or at the bottom when rising. Those near a side start at a
                    // random height, so the side edges are filled too.
                    if (spawnX > 10 && spawnX < Display2.screenWidth - 10) {
                        spawnY = randomSignY > 0 ? 0 : Display2.screenHeight;
                    } else {
                        spawnY = DataReader.nextInt(0, Display2.screenHeight);
                    }
                    // Particle positions are screen pixels, not map pixels; the overlay render
                    // pass draws them without subtracting the scroll.
                    particle.setPixelPosition(spawnX, spawnY);
                    particleList.addElement(particle);
                }
            }
        }
    }

    /**
     * 根据目标坐标修正地图滚动位置，保证视图在地图边界内。
     *
     * @param targetX 目标X坐标
     * @param targetY 目标Y坐标
     * @return 修正后的目标滚动坐标
     */
    private static int[] clampScroll(int targetX, int targetY) {
        int[] result = new int[2];
        // The largest scroll is the map size in pixels minus the screen: a 40-tile map is 960 px
        // wide, so on a 240 px screen scrollX stops at 720. The Math.max calls then keep maps
        // smaller than the screen at 0.
        int cameraX0 = Math.min(targetX, tileMap.getMapWidth() * 24 - Display2.screenWidth);
        int cameraY0 = Math.min(targetY, tileMap.getMapHeight() * 24 - Display2.screenHeight);
        int sX = Math.max(cameraX0, 0);
        int sY = Math.max(cameraY0, 0);
        // Side effect: besides returning the clamped target, this moves the camera one step toward
        // it, at most panSpeedY/1000 pixels vertically and panSpeedX/1000 horizontally per
        // call (12 px each with the defaults). Callers rely on calling it once per frame to pan
        // the camera.
        if (tileMap.scrollY < sY) {
            tileMap.scrollBy(0, Math.min(panSpeedY / 1000, sY - tileMap.scrollY));
        } else if (tileMap.scrollY > sY) {
            tileMap.scrollBy(0, Math.max(-panSpeedY / 1000, sY - tileMap.scrollY));
        }
        if (tileMap.scrollX < sX) {
            tileMap.scrollBy(Math.min(panSpeedX / 1000, sX - tileMap.scrollX), 0);
        } else if (tileMap.scrollX > sX) {
            tileMap.scrollBy(Math.max(-panSpeedX / 1000, sX - tileMap.scrollX), 0);
        }
        result[0] = sX;
        result[1] = sY;
        return result;
    }

    /**
     * 尝试让主角向左移动一格，受阻时尝试上下绕行。
     */
    private void moveLeft() {
        // Order of tries: step into the tile; if an object stands there, turn and touch it; if
        // only terrain blocks, slide around the corner; otherwise just turn and touch.
        int nextCol = this.routeLeader.getTileX() - 1;
        int row = this.routeLeader.getTileY();
        if (this.isWalkable(nextCol, row)) {
            this.routeLeader.setTile(nextCol, row);
            // Walking frames are 4 down, 5 left, 6 up and 7 right throughout this class.
            this.routeLeader.setFrame(5);
            // phase is shared with saveState()/pauseForScript().
            this.phase = 2;
        } else if (!this.isClearOfBlocks(nextCol, row) || !this.isClearOfTriggers(nextCol, row)) {
            // Objects are checked before any slide, so bumping a box or a block always touches it
            // instead of steering around it.
            this.routeLeader.setFrame(5);
            this.routeLeader.faceByStep();
            if (moveMode == 2) {
                this.interact();
            }
        } else if (this.isWalkable(nextCol, row + 1) && this.isWalkable(nextCol + 1, row + 1)) {
            // The slide down needs the tile straight below the leader to be walkable, so
            // moveDown() takes its normal step at once and never calls back here.
            this.moveDown();
        } else if (this.isWalkable(nextCol, row - 1) && this.isWalkable(nextCol + 1, row - 1)) {
            // Same for the slide up: the tile straight above is walkable, so moveUp() steps
            // immediately.
            this.moveUp();
        } else {
            this.routeLeader.setFrame(5);
            this.routeLeader.faceByStep();
            if (moveMode == 2) {
                this.interact();
            }
        }
    }

    // ================================================================
    // INPUT HANDLING
    // ================================================================

    private void moveRight() {
        // Mirror of moveLeft() with frame 7. The corner slide checks the tile beside the target
        // and the one directly below or above the leader, so moveDown() or moveUp() then steps at
        // once.
        int targetX = routeLeader.getTileX() + 1;

        // 1. NORMAL
        if (isWalkable(targetX, routeLeader.getTileY())) {
            routeLeader.setTile(targetX, routeLeader.getTileY());
            routeLeader.setFrame(7);
            // phase 2 hands control to dispose(), which walks the leader to the new target before
            // input is read again.
            phase = 2;
            return;
        }

        // 2. OBSTACLE: a block or a box stands in the way
        if (!isClearOfBlocks(targetX, routeLeader.getTileY())
                || !isClearOfTriggers(targetX, routeLeader.getTileY())) {
            routeLeader.setFrame(7);
            routeLeader.faceByStep();

            if (moveMode == 2) {
                interact();
            }
            return;
        }

        // 3. TERRAIN: try to slide around the corner
        // Priority 1: DOWN (Down and Down-Left walkable)
        if (isWalkable(targetX, routeLeader.getTileY() + 1)
                && isWalkable(targetX - 1, routeLeader.getTileY() + 1)) {
            moveDown();
            return;
        }

        // Priority 2: UP (Up and Up-Left walkable)
        if (isWalkable(targetX, routeLeader.getTileY() - 1)
                && isWalkable(targetX - 1, routeLeader.getTileY() - 1)) {
            moveUp();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        routeLeader
                .setFrame(7);
        routeLeader
                .faceByStep();

        if (moveMode == 2) {
            interact();
        }
    }

    private void moveUp() {
        // Vertical counterpart of moveLeft() with frame 6. A slide left or right needs the tile
        // beside the leader to be walkable, so moveLeft() or moveRight() then steps at once.
        int px = routeLeader.getTileX();
        int py = routeLeader.getTileY() - 1;

        // 1. NORMAL
        if (isWalkable(px, py)) {
            routeLeader.setTile(px, py);
            routeLeader.setFrame(6);
            phase = 2;
            return;
        }

        // 2. OBSTACLE
        if (!isClearOfBlocks(px, py) || !isClearOfTriggers(px, py)) {
            // Move failed
            routeLeader.setFrame(6);
            routeLeader.faceByStep();
            if (moveMode == 2) {
                interact();
            }
            return;
        }

        // 3. TERRAIN: try to slide around the corner
        // Priority 1: LEFT (Up-Left and Left walkable)
        if (isWalkable(px - 1, py) && isWalkable(px - 1, py + 1)) {
            moveLeft();
            return;
        }

        // Priority 2: RIGHT (Up-Right and Right walkable)
        if (isWalkable(px + 1, py) && isWalkable(px + 1, py + 1)) {
            moveRight();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        routeLeader.setFrame(6);
        routeLeader.faceByStep();
        if (moveMode == 2) {
            interact();
        }

    }

    private void moveDown() {
        // Same as moveUp() but toward row + 1, with frame 4.
        int px = routeLeader.getTileX();
        int py = routeLeader.getTileY() + 1;

        // 1. NORMAL
        if (isWalkable(px, py)) {
            routeLeader.setTile(px, py);
            routeLeader.setFrame(4);
            phase = 2;
            return;
        }

        // 2. OBSTACLE
        if (!isClearOfBlocks(px, py) || !isClearOfTriggers(px, py)) {
            // Move failed
            routeLeader.setFrame(4);
            routeLeader.faceByStep();
            if (moveMode == 2) {
                interact();
            }
            return;
        }

        // 3. TERRAIN: try to slide around the corner
        // Priority 1: LEFT (Down-Left and Left walkable)
        if (isWalkable(px - 1, py) && isWalkable(px - 1, py - 1)) {
            moveLeft();
            return;
        }

        // Priority 2: RIGHT (Down-Right and Right walkable)
        if (isWalkable(px + 1, py) && isWalkable(px + 1, py - 1)) {
            moveRight();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        routeLeader.setFrame(4);
        routeLeader.faceByStep();
        if (moveMode == 2) {
            interact();
        }

    }

    /**
     * Checks, in order, the map bounds, terrain on each layer, boxes, then blocking sprites; the
     * first failure answers false.
     */
    public static boolean isWalkable(int tx, int ty) {
        // 1. Bounds Check
        if (tx < 0 || tx >= tileMap.getMapWidth() || ty < 0 || ty >= tileMap.getMapHeight()) {
            return false;
        }
        // A cursor unit with experience 1 walks on any tile inside the map, skipping terrain, box
        // and block checks. routeLeader must be set before this is called.
        if (routeLeader.experience == 1) {
            return true;
        }
        // 2. Terrain Layer Check
        // We check all layers. If ANY layer blocks, the tile is solid.
        boolean terrainClear = true;
        if (tx < 0 || tx >= tileMap.getMapWidth() || ty < 0 || ty >= tileMap.getMapHeight())
            terrainClear = false;
        else {
            int layerCount = tileMap.getLayerCount();

            for (int i = 0; i < layerCount; i++) {

                // A missing layer 1 ends the layer loop, so layers above it are not checked
                // either.
                if (i == 1 && tileMap.getLayer(1) == null)
                    break; // the second layer is optional

                PackedGrid pt = tileMap.getTile(i, tx, ty);
                if (pt != null) {
                    // The tile's height value is the zone type handed to canPassZone(), and a rule
                    // from blockRules can also refuse the cell. Either check may open a message
                    // dialog when it fails, even during the probes made by the corner slides.
                    int height = pt.getHeight();
                    // a tile of kind 0 blocks, as do zone and rule restrictions
                    boolean isSolid = pt.kind == 0 || !MapScene.canPassZone(height, (byte) 0)
                            || !MapScene.isRuleAllowed(tx, ty, (byte) 0);

                    if (isSolid) {
                        terrainClear = false;
                        break;
                    }
                    // In debug mode a tile with a non-zero width also blocks.
                    if (ResourceLoader.debugMode == true) {
                        if (pt.getWidth() > 0) {
                            terrainClear = false;
                            break;
                        }
                    }
                }
            }
        }
        if (!terrainClear)
            return false;

        // 3. Box Check
        if (!isClearOfTriggers(tx, ty)) {
            return false; // Box blocks movement
        }

        // 4. Block Object Check
        if (!isClearOfBlocks(tx, ty)) {
            return false; // Block object blocks movement
        }

        // All checks passed!
        return true;
    }

    /**
     * Sprites with mirrored set never block. Others block their own tile and the inclusive
     * rectangle from (cellX, cellY) to (cellX + hitWidth, cellY + hitHeight), whose size may be
     * negative: cellX 5 with hitWidth -2 covers columns 3 to 5.
     */
    private static boolean isClearOfBlocks(int cellX, int cellY) {
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite b = (Sprite) backgroundObjects.elementAt(i);
            if (!b.mirrored) {
                // blocked on the object's own tile or anywhere inside its hit area
                if (b.getTileX() == cellX && b.getTileY() == cellY || cellX <= Math.max(b.cellX, b.cellX + b.hitWidth)
                        && cellX >= Math.min(b.cellX, b.cellX + b.hitWidth)
                        && cellY <= Math.max(b.cellY, b.cellY + b.hitHeight)
                        && cellY >= Math.min(b.cellY, b.cellY + b.hitHeight)) {
                    return false; // Found this block = blocked
                }
            }
        }
        return true;
    }

    /**
     * Only a box's own tile blocks; boxes have no larger hit area.
     */
    private static boolean isClearOfTriggers(int cellX, int cellY) {
        // Check for a box at this position
        int size = boxList.size();
        for (int i = size - 1; i >= 0; i--) {
            Box b = (Box) boxList.elementAt(i);
            if (b.getTileX() == cellX && b.getTileY() == cellY) {
                return false; // Found box = blocked
            }
        }
        return true; // No box = clear
    }

    /**
     * Zone 0 always passes. Otherwise route entries are checked in order and the first refusal
     * wins. For a route [Fighter, Hero] on zone 1 while walking, the Fighter entry passes and the
     * Hero entry refuses because the zone is not 2. On a zone 2 tile with a Hero first, true comes
     * back before later entries are looked at.
     */
    private static boolean canPassZone(int nodeType, byte moveType) {
        if (nodeType == 0)
            return true; // free tile

        if (orders != null) {
            for (int tid = 0; tid < orders.length; tid++) {
                switch (orders[tid][0]) {
                    // hero on foot
                    case 0: {
                        // A unit in state 1 may enter only zone 3; this refusal shows no message.
                        if (actors[orders[tid][1]].state == 1 && nodeType != 3) {
                            return false;
                        }

                        if (nodeType != 2) {
                            showMessage("\u8bf7\u65ad\u5f00\u62d6\u5f15\u6216\u4e0b\u673a\u5173\u4eba(\u517d)\u624d\u80fd\u8fdb\u5165",
                                    50);
                            return false;
                        }
                        // Zone 2 passes at once only when the Hero is the first entry; further
                        // down the route the loop keeps checking the other entries.
                        if (nodeType == 2 && tid == 0) {
                            return true;
                        }
                        break;
                    }

                    // tank
                    case 1: {
                        if (soldiers[orders[tid][1]].state == 1 && nodeType != 3) {
                            return false;
                        }

                        // Fighter entries: while walking (moveType 0) only zone 1 passes, and with
                        // moveType 1, as allSoldiersClear() uses, zone 1 is refused.
                        if (nodeType != 1 && moveType == 0) {
                            showMessage("\u8bf7\u7b2c\u4e00\u4e3b\u89d2\u4e58\u5750\u5766\u514b\u624d\u80fd\u901a\u884c", 50);
                            return false;
                        }
                        if (nodeType == 1 && moveType == 1) {
                            showMessage("\u6b64\u5904\u4e0d\u53ef\u4e58\u964d\u6218\u8f66", 50);
                            return false;
                        }
                        break;
                    }
                    default: {
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows a short text through the shared DialogBox with a 50-frame interval and alignment 0.
     */
    private static void showMessage(String text, int align) {
        DialogBox.frameInterval = 50;
        DialogBox.frameCounter = 0;
        DialogBox.isTalking = true;
        DialogBox.alignMode = 0;
        BeginMidlet.getInstance().showDialogText(text);
    }

    /**
     * The first rule whose slots 1 and 2 match the cell decides, by passing its slot 3 to
     * canPassZone(); a cell with no rule passes. Rule coordinates are bytes, so they only match
     * cells up to 127.
     */
    private static boolean isRuleAllowed(int cellX, int cellY, byte moveType) {
        boolean passSolid;
        for (int i = 0; i < blockRules.size(); i++) {
            byte rule[] = (byte[]) blockRules.elementAt(i);
            if (rule[1] == cellX && rule[2] == cellY) {
                passSolid = canPassZone(rule[3], moveType);
                return passSolid;
            }
        }
        return true;
    }

    /**
     * True when every route entry of type 1 stands on a tile that canPassZone() and
     * isRuleAllowed() allow with moveType 1; route entries of type 0 are not checked.
     */
    private static boolean allSoldiersClear() {
        int nodeX;
        int nodeY;
        for (int i = 0; orders != null && i < orders.length; i++) {
            switch (orders[i][0]) {
                case 1:
                {
                    nodeX = soldiers[orders[i][1]].getTileX();
                    nodeY = soldiers[orders[i][1]].getTileY();
                    int layerCount = tileMap.getLayerCount();

                    // Only layer 0 is examined: the break at the end of the body ends the loop
                    // after its first pass.
                    for (int k = 0; k < layerCount; k++) {
                        PackedGrid pt;
                        try {
                            pt = tileMap.getTile(k, nodeX, nodeY);
                        } catch (Exception e3) {
                            // Any exception from getTile() makes the whole check pass.
                            return true;
                        }
                        if (pt != null) {
                            int wall = pt.getHeight();
                            if (!canPassZone(wall, (byte) 1) || !isRuleAllowed(nodeX, nodeY, (byte) 1)) {
                                return false;
                            }
                        }
                        break;
                    }
                }
                default: {
                }
            }
        }

        return true;
    }

    /**
     * Swaps the soldier's animation for its sprite field, loading the actorDead sprite when that
     * field is empty, and keeps the current action on both the old and the new animation.
     */
    public static void resetSoldierSprite(int index) {
        int frame = soldiers[index].frame;
        soldiers[index].animation.setAction(frame);
        if (soldiers[index].sprite == null) {
        	soldiers[index].sprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
        }
        
        soldiers[index].animation = soldiers[index].sprite;
        soldiers[index].animation.setAction(frame);
    }

    /**
     * Held direction keys are checked first and the first match wins, so only one move happens per
     * call. The other keys react to a press, not a hold.
     */
    private void handleInput() {
        if(routeLeader==null)
            return;
        // 1. Movement
        if (InputState.isHeld(32800)) {
            moveLeft();
        } else if (InputState.isHeld(65664)) {
            moveRight();
        } else if (InputState.isHeld(8200)) {
            moveUp();
        } else if (InputState.isHeld(16896)) {
            moveDown();
        } else if (InputState.isPressed(2048)) {
            // no action
        } else if (InputState.isPressed(1024)) {
            // Toggle shields
            if (SmsNoteScreen.shield == 1 || SmsNoteScreen.extraFlag == 1) {
                // The toggle works only when SmsNoteScreen.shield or extraFlag is 1. Turning
                // encounters off builds the shield markers; turning them back on leaves the
                // markers in place, but render() shows them only while encounters are off.
                encountersEnabled = !encountersEnabled;
                if (!encountersEnabled) {
                    buildShields();
                    return;
                }
            }
        } else if (InputState.isPressed(4096)) {
            // no action
        } else if (InputState.isPressed(262144)) {
            // Passes a state code to the midlet and returns, skipping the rest of the input
            // handling for this call.
            midlet.onStateChange(1701, 0, 0, null);
            return;
        } else if (InputState.isPressed(524288)) {
            midlet.onStateChange(1901, 0, 0, null);
            return;
        } else if (InputState.isPressed(256)) {
            // Same state code as the first menu key but with argument 7, and selectIndex is
            // cleared.
            midlet.onStateChange(1701, 7, 0, null);
            BeginMidlet.mapScene.selectIndex = false;

        } else if (InputState.isPressed(4)) {
            // The flag flips on every press. When it turns on, each linked Hero lets its Fighter
            // out through deployAll(). When it turns off, each visible Fighter on the route is
            // matched to a parked Hero through spawnFromTank(), but only if allSoldiersClear()
            // passes; otherwise the flag stays flipped and nothing else changes.
            inTanks = !inTanks;
            if (inTanks) {
                deployAll();
                return;
            } else {
                // Leave the tanks where the ground allows it
                if (allSoldiersClear()) {
                    if (soldiers != null) {
                        for (int i = 0; i < orders.length; i++) {
                            if (orders[i][0] == 1) {
                                if (soldiers[orders[i][1]] != null) {
                                    if (soldiers[orders[i][1]].visible == true && soldiers[orders[i][1]].isDead != true) {
                                        spawnFromTank(orders[i][1], i);
                                    }
                                }
                            }

                        }
                    }
                    refreshShields();
                }
                return;
            }
        } else {
            // With no key, the leader turns to its step facing once it stands on its target.
            if (isAtTarget(routeLeader)) {
                routeLeader.faceByStep();
            }
        }

    }

    // ================================================================
    // SHIELD MANAGEMENT
    // ================================================================

    private static void buildShields() {
        // 1. LOAD IMAGE
        try {
            // The image and the template are loaded once and reused by later calls.
            if (shieldImage == null) {
                shieldImage = Image.createImage("/role/shield.png");
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        // 2. LOAD SPRITE
        if (shieldSprite == null) {
            shieldSprite = ResourceLoader.loadSprite("/role/shield.sprite", shieldImage);

        }
        // The marker list is rebuilt from scratch on each call, one marker per route entry, placed
        // on its unit. render() later moves each marker to its owner every frame.
        if (shieldMarkers != null) {
            shieldMarkers.removeAllElements();
        }
        shieldMarkers = new Vector();

        // 3. BUILD DISPLAY LIST
        for (int i = 0; i < orders.length; i++) {
            switch (orders[i][0]) {
                case 0: {

                    shieldMarker = new MarkerSprite();
                    shieldMarker.owner = actors[orders[i][1]];
                    shieldMarker.animation = new AnimSprite(shieldSprite);

                    shieldMarker.setPixelPosition(actors[orders[i][1]].getPixelX(), actors[orders[i][1]].getPixelY());
                    shieldMarker.setFrame(0); // Set to Frame 0
                    shieldMarkers.addElement(shieldMarker);
                    // restart() rewinds the shared template after each copy, so the next marker
                    // starts from the same frame.
                    shieldSprite.restart();
                    break;
                }

                case 1: {
                    shieldMarker = new MarkerSprite();
                    shieldMarker.owner = soldiers[orders[i][1]];
                    shieldMarker.animation = new AnimSprite(shieldSprite);

                    shieldMarker.setPixelPosition(soldiers[orders[i][1]].getPixelX(),
                            soldiers[orders[i][1]].getPixelY());
                    shieldMarker.setFrame(0); // Set to Frame 0
                    shieldMarkers.addElement(shieldMarker);
                    shieldSprite.restart();
                    break;
                }

                default: {
                }
            }
        }
    }

    /**
     * Rebuilds the markers only when a shield flag is set and encounters are off. Callers run it
     * after route changes so the markers follow the current units.
     */
    public static void refreshShields() {
        if (SmsNoteScreen.shield == 1 || SmsNoteScreen.extraFlag == 1) {

            if (!encountersEnabled) {
                buildShields();
            }
        }
    }

    /**
     * For each route entry of type 0 whose Hero is linked to a live Fighter, assignTankToSoldier()
     * hands the entry to that Fighter. Unlinked Heroes and dead Fighters are left alone.
     */
    private static void deployAll() {
        if (actors != null) {
            for (int i = 0; i < orders.length; i++) {
                if (orders[i][0] == 0) {
                    if (actors[orders[i][1]] != null &&
                            actors[orders[i][1]].isDead != true && actors[orders[i][1]].selectedIndex != -1 &&
                            soldiers[actors[orders[i][1]].selectedIndex] != null &&
                            soldiers[actors[orders[i][1]].selectedIndex].isDead != true) {
                        assignTankToSoldier(orders[i][1], actors[orders[i][1]].selectedIndex, i);

                    }

                }
            }

        }
        refreshShields();

    }

    /**
     * Same as deployAll() for one route index. An index past the route or an entry of type 1
     * returns at once, before the shields are refreshed.
     */
    public static void deployTank(int index) {
        int orderIndex = index;
        if (actors != null) {
            if (orderIndex >= orders.length) {
                return;
            }
            if (orders[orderIndex][0] != 0) {
                return;
            }
            if (actors[orders[orderIndex][1]] != null &&
                    actors[orders[orderIndex][1]].selectedIndex != -1 &&
                    soldiers[actors[orders[orderIndex][1]].selectedIndex] != null &&
                    soldiers[actors[orders[orderIndex][1]].selectedIndex].isDead != true) {
                assignTankToSoldier(orders[orderIndex][1], actors[orders[orderIndex][1]].selectedIndex, orderIndex);
            }
        }
        refreshShields();
    }

    /**
     * Walks the route backward so removing an entry does not move an unchecked one into the
     * current index. Example: [[1,0],[0,2],[0,3]] with Hero 2 unlinked becomes [[1,0],[0,3]].
     * Removing the last entry leaves an empty array, not null, and routeLeader is not changed
     * here.
     */
    public static void cancelUnassigned() {
        if (orders == null) {
            return;
        }
        for (int i = orders.length - 1; i >= 0; i--) {
            int kind = orders[i][0];
            int id = orders[i][1];
            if (kind == 0) {
                // Only tanks with no driver are sent back to their origin pixel and tile
                // and dropped from the order list.
                if (actors[id].selectedIndex == -1) {
                    actors[id].manned = false;
                    actors[id].dead = false;
                    actors[id].faceByStep();

                    // The unlinked Hero snaps to its target pixel and tile, with dead and manned
                    // cleared, before its entry leaves the route.
                    actors[id].setPixelPosition(actors[id].getTargetX(), actors[id].getTargetY());

                    actors[id].setTilePosition(actors[id].getTargetCol(), actors[id].getTargetRow());
                    // drop this entry from the order list
                    int[][] old = orders;
                    orders = null;

                    orders = new int[old.length - 1][2];
                    // When i is the last index only the head is copied; otherwise the entries
                    // before and after i are joined.
                    if (i == orders.length) {
                        System.arraycopy(old, 0, orders, 0, old.length - 1);
                    } else {
                        System.arraycopy(old, 0, orders, 0, i);

                        System.arraycopy(old, i + 1, orders, i, old.length - 1 - i);
                    }
                }
            }
        }
        refreshShields();
    }

    /**
     * Puts a Fighter out on the Hero's spot and gives it the Hero's route entry, carrying the
     * Hero's state codes, target cell, posX and posY. Returns false only when either index is -1.
     */
    public static boolean assignTankToSoldier(int heroIndex, int soldierIndex, int orderIndex) {
        if (heroIndex == -1 || soldierIndex == -1) {
            return false;
        }
        // Clearing selectedIndex to -1 marks the hero as parked; spawnFromTank only picks tanks
        // with selectedIndex -1.
        actors[heroIndex].selectedIndex = -1;
        soldiers[soldierIndex].visible = true;
        soldiers[soldierIndex].setPixelPosition(actors[heroIndex].getPixelX(), actors[heroIndex].getPixelY());

        // The tile is recovered from the pixel anchor: pixel (84, 144) gives tile ((84 - 12) / 24,
        // 144 / 24 - 1) = (3, 5).
        soldiers[soldierIndex].setTilePosition(
                (actors[heroIndex].getPixelX() - 12) / 24,
                (actors[heroIndex].getPixelY() / 24) - 1);

        soldiers[soldierIndex].heroIndex = -1;
        soldiers[soldierIndex].setStateCodes(
                actors[heroIndex].state,
                actors[heroIndex].pendingAction,
                actors[heroIndex].paused);
        // Copy location data from hero to soldier
        soldiers[soldierIndex].setPixelTarget(
                actors[heroIndex].getTargetX(),
                actors[heroIndex].getTargetY());
        soldiers[soldierIndex].setTile(
                actors[heroIndex].getTargetCol(),
                actors[heroIndex].getTargetRow());
        soldiers[soldierIndex].posX = actors[heroIndex].posX;
        soldiers[soldierIndex].posY = actors[heroIndex].posY;
        // The dead flags swap: the Fighter's is set and the Hero's cleared, so update()'s second
        // pass steps the parked Hero, and the Fighter moves only through its route entry.
        soldiers[soldierIndex].dead = true;
        actors[heroIndex].dead = false;
        actors[heroIndex].manned = false;
        orders[orderIndex][0] = 1;
        orders[orderIndex][1] = soldierIndex;
        soldiers[soldierIndex].title = actors[heroIndex].title;
        // The parked Hero's target becomes its own spot, so it stays where it is.
        actors[heroIndex].setPixelTarget(actors[heroIndex].getPixelX(), actors[heroIndex].getPixelY());
        actors[heroIndex].setTile(actors[heroIndex].getTileX(), actors[heroIndex].getTileY());
        soldiers[soldierIndex].setFrame(actors[heroIndex].frame);
        actors[heroIndex].faceByStep();

        // routeLeader is reassigned only when the Fighter index is 0, whatever the route index is.
        if (soldierIndex == 0)
            routeLeader = getNode(1, soldierIndex);

        return true;
    }

    /**
     * Puts one route entry of type 1 back onto a parked Hero, and only when every Fighter on the
     * route passes allSoldiersClear(). Entries of type 0 return without change.
     */
    public static void activateOrder(int orderIndex) {
        if (!allSoldiersClear()) {
            return; // tanks must stand on ground that allows leaving them
        }
        int i = orderIndex;
        if (soldiers != null) {
            if (orders[i][0] != 1) {
                return;
            }
            if (soldiers[orders[i][1]] != null) {
                if (soldiers[orders[i][1]].visible == true && soldiers[orders[i][1]].isDead != true) {

                    spawnFromTank(orders[i][1], i);

                }
            }
        }
        refreshShields();
    }

    /**
     * Links a visible Fighter to the parked Hero at its exact pixel and turns its route entry into
     * that Hero. Returns false and changes nothing when no Hero matches.
     */
    public static boolean spawnFromTank(int soldierIndex, int orderIndex) {
        int x1 = soldiers[soldierIndex].getPixelX();
        int y1 = soldiers[soldierIndex].getPixelY();
        int x2 = x1;
        int y2 = 0;

        // find the parked hero on the tank's spot
        int index = -1;
        for (int i = 0; actors != null && i < actors.length; i++) {
            if (actors[i] != null) {
                x2 = actors[i].getPixelX();
                y2 = actors[i].getPixelY();

                System.out.println("m_cTank[i].getSoldier() =" + actors[i].selectedIndex);
                // A hero matches only if its name equals tileMap.fileName, it sits on exactly the
                // tank's pixel position and it is parked; the first match wins.
                if (actors[i].title.equals(tileMap.fileName) && x1 == x2 && y1 == y2
                        && actors[i].selectedIndex == -1) {
                    index = i;
                    break;
                }
            }
        }

        if (index == -1 || actors[index] == null || actors[index].isDead == true) {
            return false;
        } else {
            // The link runs both ways: the Hero's selectedIndex names the Fighter and the
            // Fighter's heroIndex names the Hero.
            actors[index].selectedIndex = soldierIndex;

            soldiers[soldierIndex].heroIndex = index;

            // move the hero to the tank's place
            actors[index].setStateCodes(soldiers[soldierIndex].state, soldiers[soldierIndex].pendingAction,
                    soldiers[soldierIndex].paused);
            actors[index].setPixelTarget(soldiers[soldierIndex].getTargetX(), soldiers[soldierIndex].getTargetY());
            actors[index].setTile(soldiers[soldierIndex].getTargetCol(), soldiers[soldierIndex].getTargetRow());
            actors[index].posX = soldiers[soldierIndex].posX;
            actors[index].posY = soldiers[soldierIndex].posY;
            // The Hero's dead flag is set and the Fighter's cleared, the reverse of
            // assignTankToSoldier(), and the Fighter is hidden.
            actors[index].dead = true;
            actors[index].manned = true;
            soldiers[soldierIndex].manned = true;
            soldiers[soldierIndex].visible = false;
            soldiers[soldierIndex].dead = false;
            actors[index].title = tileMap.fileName;
            orders[orderIndex][0] = 0;
            orders[orderIndex][1] = index;
            // As in assignTankToSoldier(), the leader changes only for Fighter index 0.
            if (soldierIndex == 0)
                routeLeader = getNode(0, index);
            return true;
        }

    }

    // ================================================================
    // INTERACTION & TRIGGERS
    // ================================================================

    private void interact() {
        // Does nothing in state 1, or when the frame is not one of the four facings 0 to 3.
        if (routeLeader.state == 1)
            return;

        int checkX = 0, checkY = 0;

        // Determine interaction direction based on current frame
        switch (routeLeader.frame) {
            case 0: // Facing down
                checkX = routeLeader.getTileX();
                checkY = routeLeader.getTileY() + 1;
                break;
            case 1: // Facing left
                checkX = routeLeader.getTileX() - 1;
                checkY = routeLeader.getTileY();
                break;
            case 2: // Facing up
                checkX = routeLeader.getTileX();
                checkY = routeLeader.getTileY() - 1;
                break;
            case 3: // Facing right
                checkX = routeLeader.getTileX() + 1;
                checkY = routeLeader.getTileY();
                break;
            default:
                return; // Invalid frame
        }
        // A box on the cell is checked before blocking sprites, so a cell with both runs only the
        // box.
        if (!isClearOfTriggers(checkX, checkY)) {
            // Check boxes first
            int size = boxList.size();
            for (int i = size - 1; i >= 0; i--) {
                Box b = (Box) boxList.elementAt(i);
                if (b.getTileX() == checkX && b.getTileY() == checkY) {
                    // Boxes already opened in BoxState run nothing; the loop still stops at the
                    // first box on the cell.
                    if (!BoxState.isBoxOpen(b.spriteId)) {
                        if (activeScript != null) {
                            ScriptManager.releaseActor(activeScript);
                        }
                    System.out.println("scripte ="+b.label);
                    System.out.println("box id ="+b.spriteId);
                        // The script is looked up by the box's label. pauseForScript() halts the
                        // map before the "touch" label runs, and boxId lets the script ask which
                        // box it was.
                        activeScript = ScriptManager.getInstance().createActor(b.label, this);
                        if (activeScript != null) {
                            // run the box's script
                            pauseForScript();
                            boxId = b.spriteId;
                            activeScript.runLabel("touch");
                        }
                    }
                    break;
                }
            }
            // Clearing awaitingInput stops the next arrival from starting a random battle.
            awaitingInput = false;
        } else if (!isClearOfBlocks(checkX, checkY)) {
            triggerBlock(checkX, checkY, routeLeader.frame);
            awaitingInput = false;

        }
    }

    /**
     * Uses the same hit test as isClearOfBlocks() but does not skip mirrored sprites. The
     * last-added match gets "touch" through setCaption(), after pauseForScript() and with the
     * touch direction stored in Sprite.faceDirection.
     */
    private static void triggerBlock(int cellX, int cellY, int dir) {
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite b = (Sprite) backgroundObjects.elementAt(i);
            if (b.getTileX() == cellX && b.getTileY() == cellY || cellX <= Math.max(b.cellX, b.cellX + b.hitWidth)
                    && cellX >= Math.min(b.cellX, b.cellX + b.hitWidth)
                    && cellY <= Math.max(b.cellY, b.cellY + b.hitHeight)
                    && cellY >= Math.min(b.cellY, b.cellY + b.hitHeight)) {
                pauseForScript();
                Sprite.faceDirection = dir;
                b.setCaption("touch");
                break;
            }
        }

    }


    /**
     * Whether the actor stands on its target position.
     */
    private static boolean isAtTarget(Actor cursor) {
        if(cursor.getPixelX() == cursor.getTargetX() && cursor.getPixelY() == cursor.getTargetY() ) { // exactly at destination
            return true;
        }
        return false;
    }

    /**
     * Moves an actor one step toward its target.
     * @param cursor the moving actor
     * @param i its index in the route
     */
    private void moveTowardTarget(Actor cursor, int i) {
        // Speeds are thousandths of a pixel, so 6000 moves 6 px per call: from x 100 toward 110
        // the unit goes to 106, then stops at 110. Horizontal and vertical steps both happen in
        // one call, and the frame ends on the vertical direction when both move.
        int n = 0;
        int targetX;
        // Move horizontally
        if (cursor.getPixelX() < cursor.getTargetX()) { // Final destination is to the right
            targetX = Math.min(cursor.getPixelX() + cursor.getSpeedX() / 1000, cursor.getTargetX());
            cursor.setPixelPosition(targetX, cursor.getPixelY());
            cursor.setFrame(7);
        } else if (cursor.getPixelX() > cursor.getTargetX()) { // Final destination is to the left
            targetX = Math.max(cursor.getPixelX() - cursor.getSpeedX() / 1000, cursor.getTargetX());
            cursor.setPixelPosition(targetX, cursor.getPixelY());
            cursor.setFrame(5);
        }
        // Move vertically
        if (cursor.getPixelY() < cursor.getTargetY()) { // Final destination is to the bottom
            int targetY = Math.min( cursor.getTargetY(), cursor.getPixelY() + cursor.getSpeedY() / 1000);
            cursor.setPixelPosition(cursor.getPixelX(), targetY);
            cursor.setFrame(4);
        } else if (cursor.getPixelY() > cursor.getTargetY()) { // Final destination is to the top
            int targetY = Math.max(cursor.getTargetY(), cursor.getPixelY() - cursor.getSpeedY() / 1000);
            cursor.setPixelPosition(cursor.getPixelX(), targetY);
            cursor.setFrame(6);
        }
        // Subroutine: retrieve next destination
        if ( isAtTarget(cursor) ) {
            // On arrival the unit snaps to its target and tile. A routed unit then takes the next
            // queued cell as its new target and, when i is a route index with an entry behind it,
            // pushes the cell it just reached to that entry, so each follower trails one cell
            // behind.
            cursor.setPixelPosition( cursor.getTargetX(), cursor.getTargetY() );
            cursor.setTilePosition( cursor.getTargetCol(), cursor.getTargetRow() );
            if( ! cursor.routeActive  ) {
                cursor.faceByStep();
            } else {
                n = cursor.getTargetCol();
                int j = cursor.getTargetRow();
                int[] location = null;
                if( ( location = cursor.pollHistory()) != null ) {
                    cursor.setTile(location[0], location[1]);
                    // Set the next actor to follow this moving actor
                     if(i<orders.length-1) {
                         Actor onscreen;
                         onscreen = getNode( orders[i+1][0], orders[i+1][1]);
                         onscreen.pushHistory(n, j);
                     }
                }
            }
        }
    }


    /**
     * Handles the answer to the route prompt.
     * @param j 0 adds the offered actor to the route
     */
    public final void onSelect(int j) {
        // Answer 0 adds the offered unit to the end of the route. Any answer closes the prompt,
        // and dirty makes the next update() stack the followers and rebuild their paths.
        if (j == 0){
            addRouteStop(towKind, towIndex);
            rebuildObjectList();
            refreshShields();
        }
        // close the prompt
        towPromptOpen = false;
        dirty = true;
    }

    /** Runs one step of the current phase. */
    public final void dispose() {
        // Nothing runs while the tow prompt is open, which also stops the route leader mid-step.
        if( towPromptOpen ) return;
        switch (phase) {
            case 1:        // take input
                // controlActive is set by setControl; without it phase 1 ignores input.
                if(MapScene.controlActive) {
                    handleInput();
                }
                break;
            case 2:        // the route leader walks
                int i = 0;
                int j = 0;
                // Same stepping as moveTowardTarget(), using the leader's own speeds, but without
                // changing frames.
                if( routeLeader.getPixelX() < routeLeader.getTargetX() ) {
                    i = Math.min(routeLeader.getPixelX() + routeLeader.getSpeedX() / 1000, routeLeader.getTargetX());
                    j = routeLeader.getPixelY();
                    routeLeader.setPixelPosition(i, j);
                }
                else if( routeLeader.getPixelX() > routeLeader.getTargetX() ) {
                    i = Math.max( routeLeader.getPixelX() - routeLeader.getSpeedX() / 1000, routeLeader.getTargetX());
                    j = routeLeader.getPixelY();
                    routeLeader.setPixelPosition(i, j);
                }
                if( routeLeader.getPixelY() < routeLeader.getTargetY() ) {
                    i = routeLeader.getPixelX();
                    j = Math.min(routeLeader.getTargetY(), routeLeader.getPixelY() + routeLeader.getSpeedY() / 1000);
                    routeLeader.setPixelPosition(i, j);
                }
                else if( routeLeader.getPixelY() > routeLeader.getTargetY() ) {
                    i = routeLeader.getPixelX();
                    j = Math.max(routeLeader.getTargetY(), routeLeader.getPixelY() - routeLeader.getSpeedY() / 1000);
                    routeLeader.setPixelPosition(i, j);
                }
                // Arrival handling, in order: offer a tow, count the step, snap the leader, pass
                // its cell to the second entry, go back to phase 1, then run a cell event, or else
                // check for a battle, or else read input again.
                if( isAtTarget(routeLeader) ) {
                    i = routeLeader.getTargetX();
                    j = routeLeader.getPixelY();
                    int[] o = null;
                    // an unrouted hero of this map standing here is offered for the route
                    if( actors != null ) {
                        // The last matching Hero in array order wins.
                        for(int l=0; l < actors.length; l++) {
                            if( actors[l] == null ) continue;
                            if( actors[l].title.equals( tileMap.fileName) )
                                if( actors[l].getPixelX() == i &&
                                        actors[l].getPixelY() == j ) {
                                    // Only a parked tank (dead flag clear: it stands for no
                                    // party slot) that is not yet routed is offered; the tank
                                    // the party drives has the flag set. addRouteStop sets
                                    // routed, so the same tank is never offered twice.
                                    if( ! actors[l].dead && ! actors[l].routed )
                                        o =  new int[]{ 0 , l};
                                }
                        }
                    }
                    if( o != null ) {
                        towPromptOpen = true;
                        towPromptPending = true;
                        towPromptDelay = 0;
                        towKind = o[0];
                        towIndex = o[1];
                    }
                    // Every arrival counts one step toward a random battle.
                    moveCount++;
                    routeLeader.setPixelPosition(routeLeader.getTargetX(), routeLeader.getTargetY());
                    routeLeader.setTilePosition(routeLeader.getTargetCol(), routeLeader.getTargetRow());
                    if( orders.length > 1) {
                        Actor n2 = getNode( orders[0][0], orders[0][1]);
                        Actor n1 = getNode( orders[1][0], orders[1][1]);
                        // the second stop follows to where the first one arrived
                        if( n1 != null && n2 != null ) {
                            // The second entry is fed here because the leader has no
                            // moveTowardTarget() call of its own to hand the cell on.
                            n1.pushHistory( n2.getTargetCol(), n2.getTargetRow() );
                        }
                    }
                    phase = 1;
                    i = routeLeader.getTileX();
                    j = routeLeader.getTileY();

                    // Determine whether an event lies at the reached cell
                    boolean labelFound = (tileMap.findObject(i, j) != null);
                    // When the map has none, check the added labels
                    if(  ! labelFound ) {
                        for(int k = scriptTiles.size()-1; k >= 0; --k) {
                            LabelItem hist = (LabelItem) scriptTiles.elementAt(k);
                            if( hist.value == i && hist.count == j ) {
                                labelFound = true;
                                break;
                            }
                        }
                    }
                    if( labelFound ) {
                        routeLeader.faceByStep();
                        int cameraX = routeLeader.getTargetCol();
                        int cameraY = routeLeader.getTargetRow();
                        i = cameraX;
                        j = cameraY;
                        if ( moveAction != null ) {
                            ScriptManager.releaseActor( moveAction );
                            moveAction = null;
                        }
                        MenuEntry label;
                        if ((label = tileMap.findObject( i, j )) != null ) {
                            moveAction = ScriptManager.getInstance().createActor( label.path, this);
                        }
                        // The break leaves the switch with the script running and phase 0 set, so
                        // no input is read on this frame.
                        if ( moveAction != null ) {
                            pauseForScript();
                            TransitionScreen.cacheImage = null;
                            TransitionScreen.buildCache();
                            moveAction.runLabel("main");
                            break;
                        }
                        // When no map event matched, check the added labels
                        for(int k = scriptTiles.size()-1; k >= 0; --k) {
                            LabelItem hist = (LabelItem) scriptTiles.elementAt(k);
                            if( hist.value == i && hist.count == j ) {
                                moveAction = ScriptManager.getInstance().createActor( hist.label, this);
                                if( moveAction != null ) {
                                    pauseForScript();
                                    TransitionScreen.cacheImage = null;
                                    TransitionScreen.buildCache();
                                    moveAction.runLabel("main");
                                }
                                // Returns even when no script could be made for the label.
                                return;
                            }
                        }
                        // A cell event with no runnable script ends the turn without a battle
                        // check or input.
                        return;
                    }
                    boolean started = false;
                    // The battle check needs the scene active and the current map listed in
                    // layoutData.
                    if (active && layoutData != null) {
                        for(int l=0; l < layoutData.length; l++) {
                            if( tileMap.fileName.equals(layoutData[l]) ) {
                                // The cooldown pair makes the check run on every other arrival: at
                                // moveCount 5 the count is recorded and skipped, 6 is checked, 7
                                // is recorded, 8 is checked.
                                if( cooldownReset ) {
                                    animFrame = moveCount;
                                    cooldownReset = false;
                                }
                                // delay next encounter
                                if( moveCount != animFrame ) {
                                    cooldownReset = true;
                                    // The threshold is drawn again, from DataReader.nextInt(6,
                                    // 50), whenever a checked arrival lands on a multiple of 6.
                                    if( moveCount % 6 == 0 ) {
                                        encounterThreshold = DataReader.nextInt(6,50);
                                    }
                                    // A battle starts once moveCount reaches encounterThreshold and is
                                    // above 6, or at 36 steps whatever encounterThreshold holds. For
                                    // example, with encounterThreshold 20 it starts on the first checked
                                    // arrival with moveCount of 20 or more.
                                    if( encountersEnabled && awaitingInput && enemiesEnabled
                                            && ( ( moveCount >= encounterThreshold && moveCount > 6 ) || moveCount >= 36 ) ) {
                                        // Begin a new battle (BeginMidlet resets the battle on 1601)
                                        // The step count starts over after each battle.
                                        moveCount = 0;
                                        this.midlet.onStateChange(1601, 0, 0, null);
                                        started = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if( started ) {
                        // halt movement
                        routeLeader.faceByStep();
                        return;
                    }
                    // Input is read again on the arrival frame, so a held key keeps the leader
                    // moving without a pause.
                    awaitingInput = true;
                    handleInput();
                }
            default:
                break;
        }
    }

    /** Rebuilds the path of each route stop toward the stop before it. */
    public final void rebuildRoutes() {
        // For each pair of neighbouring route entries, queues cells from the later unit toward the
        // one ahead along one axis: columns when they differ, otherwise rows, otherwise its own
        // cell. Ahead at (5, 3) and behind at (2, 3) queues (3, 3), (4, 3), (5, 3), and (3, 3) is
        // taken at once as the first target. Entry 0 becomes routeLeader, and both units of each
        // pair get routeActive.
        Actor n = null, path = null;
        for(int l=1;orders != null && l < orders.length; l++) {
            n = getNode( orders[l-1][0], orders[l-1][1] );
            if( l-1 == 0 ) {
                routeLeader = n;
            }
            path = getNode( orders[l][0], orders[l][1] );
            path.resetHistory();
            // path along the row
            if( path.getTileX() != n.getTileX() ) {
                if( path.getTileX() < n.getTileX() ) {
                    for(int i=path.getTileX()+1;i <= n.getTileX(); i++) {
                        path.pushHistory(i, path.getTileY());
                    }
                }
                else {
                    for(int i=path.getTileX()-1;i >= n.getTileX(); i--) {
                        path.pushHistory(i, path.getTileY());
                    }
                }
            }
            // path along the column
            else if( path.getTileY() != n.getTileY() ) {
                if( path.getTileY() < n.getTileY() ) {
                    for(int i=path.getTileY()+1;i <= n.getTileY(); i++) {
                        path.pushHistory(path.getTileX(), i);
                    }
                }
                else {
                    for(int i=path.getTileY()-1;i >= n.getTileY(); i--) {
                        path.pushHistory(path.getTileX(), i);
                    }
                }
            }
            // same cell
            else if( path.getTileY() == n.getTileY() && path.getTileX() == n.getTileX() ) {
                path.pushHistory(path.getTileX(), path.getTileY());
            }
            int[] location = null;
            if( ( location = path.pollHistory() ) != null ) {
                path.setTile(location[0], location[1]);
            }
            path.routeActive=true;
            n.routeActive = true;
        }
    }

    /**
     * Returns an actor given type and index pointer.
     */
    private static Actor getNode(int i, int j) {
        // Type 0 reads actors and type 1 soldiers; any other type gives null.
        switch( i ) {
            case 0:
                return actors[j];
            case 1:
                return soldiers[j];
            default:
                return null;
        }
    }

    /**
     * Draws map objects; the arguments choose which group is drawn.
     */
    public final void render(Graphics g, int i, int j, int k, TileMap map ) {
        // Arguments (-1, -1, -1) draw the overlay group: look icons, blasts, overlays, the
        // portrait and particles. The depth group runs for i 1 with k above 0, i 1 with k -1 and j
        // at most 0, or (100, 100, 100); any other combination draws nothing.
        int h2;
        if (i == -1 && j == -1 && k == -1) {
            // These loops draw each unit's sprite field with draw2() when it is set, as the look
            // commands do.
            if( soldiers != null ) {
                int softCount = soldiers.length;
                for (int j2 = 0; j2 < softCount; j2++) {
                    if (soldiers[j2].sprite != null) {
                        soldiers[j2].draw2(g, soldiers[j2].getPixelX() - MapScene.tileMap.scrollX, soldiers[j2].getPixelY() - MapScene.tileMap.scrollY);
                    }
                }
            }
            if( actors != null ) {
                h2 = actors.length;
                for (int j2 = 0; j2 < h2; j2++) {
                    if (actors[j2].sprite != null) {
                        actors[j2].draw2(g, actors[j2].getPixelX() - MapScene.tileMap.scrollX, actors[j2].getPixelY() - MapScene.tileMap.scrollY);
                    }
                }
            }
            // backgroundActive stays set while any background sprite still has a sprite field to
            // draw, and clears itself once none do.
            if( backgroundActive ) {      // cleared once nothing is left to draw
                boolean e = true;
                for(int v = backgroundObjects.size()-1; v >= 0; v--) {
                    Sprite object = (Sprite) backgroundObjects.elementAt( v );
                    if( object.sprite != null ) {
                        object.draw2(g, object.getPixelX() - MapScene.tileMap.scrollX, object.getPixelY() - MapScene.tileMap.scrollY);
                        e = false;
                    }
                }
                backgroundActive = (e ? false : backgroundActive);
            }
            // -> render animations, removed once finished
            if( blastsActive ) {
                // Finished blasts are removed as soon as they turn invisible, and blastsActive
                // drops once the list is empty.
                int len = blasts.size();
                for (int v = len-1; v >= 0; v--) {
                    Projectile n = (Projectile) blasts.elementAt( v );
                    n.draw(g, n.getPixelX() - MapScene.tileMap.scrollX, n.getPixelY() - MapScene.tileMap.scrollY);
                    if ( ! n.visible) {
                        blasts.removeElement( n );
                    }
                    (n).advance();
                }
                if(blasts.size() == 0) {
                    blastsActive = false;
                }
            }
            //-> render overlays
            h2 = overlays.size();
            // Overlays are advanced and drawn only while in view, so off-screen ones keep their
            // frame.
            for(int v = h2-1; v >= 0; v--) {
                Projectile n = (Projectile) overlays.elementAt( v );
                if( ! isInView(n.getPixelX(), n.getPixelY()) ) {
                    (n).advance();
                    n.draw(g, n.getPixelX() - MapScene.tileMap.scrollX, n.getPixelY() - MapScene.tileMap.scrollY);
                }
            }
            if( hud != null ) {
                (hud).draw(g);
                (hud).nextFrame();
            }
            // Particles hold screen pixels, so the scroll is added back for the view test. Each is
            // moved by its offsets after drawing and dropped once it leaves the screen.
            if( particleList != null ) {
                for(int th = particleList.size()-1; th >= 0; --th) {
                    Particle display = (Particle) particleList.elementAt( th );
                    display.draw(g, display.getPixelX(), display.getPixelY());
                    (display).advance();
                    display.setPixelPosition(display.getPixelX() + display.offsetX, display.getPixelY() + display.offsetY);
                    if( isInView( display.getPixelX() + MapScene.tileMap.scrollX, display.getPixelY() + MapScene.tileMap.scrollY) ) {
                        particleList.removeElementAt(th);
                    }
                }
            }
            return;
        }
        // depth-sorted layer
        if ((i == 1 && k > 0)
                || (i == 1 && k == -1 && j <= 0)
                || (i == 100 && j == 100 && k == 100)) {
            //-> render effects
            h2 = effects.size();
            // Effects are drawn before the sorted objects, so they sit beneath them.
            for(int v = h2-1; v >= 0; v--) {
                Projectile n = (Projectile) effects.elementAt( v );
                if( ! isVisibleRect(n.getPixelX(), n.getPixelY(), n.animation.getWidth(), n.animation.getHeight()) ) {
                    (n).advance();
                    n.draw(g, n.getPixelX() - MapScene.tileMap.scrollX, n.getPixelY() - MapScene.tileMap.scrollY);
                }
            }
            // sort by depth, then draw
            if( cells != null ) {
                // Sorting with sort false puts smaller pixel Y first, so objects lower on screen
                // are drawn later and cover those above them.
                DataReader.sort(cells, 0, cells.length-1, false, 0, this);
                int len = cells.length;
                for (int m = 0; m < len; m++) {
                    if( cells[m] == null ) continue;
                    // Invisible objects are neither advanced nor drawn. A Hero's title holds the
                    // file name of the map it is on, so Heroes left on other maps are skipped.
                    if (cells[m].visible) {
                        // don't render players that aren't in map
                        if ((cells[m] instanceof Hero)
                                && ! ((Actor) cells[m]).title.equals( map.fileName)
                        ) {
                            continue;
                        }
                        // enemies only animate while active
                        if(cells[m] instanceof GameState
                                && ! GameState.active) {
                            // nop.
                        }
                        else {
                            cells[m].advance();
                        }
                        // Objects still advance their animation while off screen; only the draw is
                        // skipped.
                        if( ! isVisibleRect(cells[m].getPixelX(), cells[m].getPixelY(), cells[m].animation.getWidth(), cells[m].animation.getHeight())  ) {
                            // on some maps one object is kept back instead of drawn
                            if( ( cells[m].getMapObjectId() == 90 && map.fileName.equals("ankena"))
                                    || ( cells[m].getMapObjectId() == 40 && map.fileName.equals("lvguan") ) ) {
                                cursor = cells[m];
                            } else {
                                cells[m].draw(g, cells[m].getPixelX() - map.scrollX, cells[m].getPixelY() - map.scrollY);
                            }
                        }
                    }
                }
            }
            //-> render shield markers
            if( ! encountersEnabled ) {
                // Shield markers follow their owners each frame and are shown only while
                // encounters are off, and only for owners that are visible and routed.
                if( shieldMarkers != null ) {
                    for(int v = shieldMarkers.size()-1; v >= 0; v--) {
                        MarkerSprite n = (MarkerSprite) shieldMarkers.elementAt( v );
                        if( n.owner.visible
                                && n.owner.routeActive ) {
                            n.setPixelPosition( n.owner.getPixelX(), n.owner.getPixelY());
                            n.draw(g, n.getPixelX() - MapScene.tileMap.scrollX, n.getPixelY() - MapScene.tileMap.scrollY);
                            n.advance();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates an object described by a map event.
     * @return always true
     */
    public final boolean spawnEntity(int i, int j, int k, int layer, String text, int l) {
        // k and layer are pixel positions turned into tiles by dividing by 24. Kind 1 makes a
        // scripted Sprite, kind 2 a GameState enemy with health 2000, and kind 4 a Projectile
        // whose frame is j; other kinds do nothing.
        if( dialog == null ) {// create dialog
            dialog = new Dialog();
        }
        int indexX = 0;
        int indexY = 0;
        switch (i) {
            case 1:
                indexX = k / 24;
                indexY = layer / 24;
                Sprite character = new Sprite();
                character.setSpeed(1000,0);
                character.setTilePosition( indexX, indexY );
                character.setPixelPosition( indexX * 24 + 12, ( indexY + 1) * 24 );
                character.startListener = ScriptManager.getInstance().createActor(new StringBuffer().append("").append(text).toString(), character);
                character.setCaption("main");
                break;
            case 2:
                System.out.println("add ENEMY");
                // A placed enemy turns random battles off until loadMap or touchEnemy turns them
                // back on.
                enemiesEnabled =false;
                indexX = k / 24;
                indexY = layer / 24;
                GameState enemy = new GameState();
                enemy.setHealth(2000);
                enemy.setTilePosition( indexX, indexY );
                // The enemy's path starts with its own tile.
                enemy.addPathPoint(indexX, indexY);
                enemy.setPixelPosition( indexX * 24 + 12, ( indexY + 1) * 24 );
                enemy.setScript(ScriptManager.getInstance().createActor(new StringBuffer().append("").append(text).toString(), enemy));
                enemy.runLabel("main");
                break;
            case 4:
                int type = j;
                int target = l;
                indexX = k / 24;
                indexY = layer / 24;
                Projectile projectile = new Projectile();
                // Kind 4 projectiles sit one tile up and left in tile terms, and at the tile's
                // top-left corner in pixels, unlike the other kinds.
                projectile.setTilePosition( indexX - 1,  indexY - 1 );
                projectile.setPixelPosition( indexX * 24, indexY * 24 );
                projectile.animation = ResourceLoader.loadSprite(new StringBuffer().append(text).append(".sprite").toString(), new StringBuffer().append(text).append(".png").toString());
                projectile.setFrame(type);
                // Target 0 goes to projectileList and 1 to effects. Any other value joins neither list,
                // yet objects are refreshed anyway.
                if( target == 0 ) {
                    projectileList.addElement( projectile );
                }
                else if( target == 1 ) {
                    effects.addElement( projectile );
                }
                rebuildObjectList();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Appends an entry to the route, marks the unit routed so dispose() never offers it again,
     * makes it the leader when the route was empty, and lays new paths.
     */
    private void addRouteStop(int types0, int index0) {
        boolean created = false;
        if (orders == null) {
            orders = new int[1][2];
            orders[(orders.length - 1)][0] = types0;
            orders[(orders.length - 1)][1] = index0;
            created = true;
        } else {
            int v = orders.length;
            int[][] temp = orders;
            orders = new int[v + 1][2];
            // The old entries are copied first and the new one goes in the last slot.
            System.arraycopy(temp, 0, orders, 0, temp.length);
            orders[temp.length][0] = types0;
            orders[temp.length][1] = index0;
        }
        switch( types0 ) {
            case 0:
                actors[index0].routed = true;
                break;
            case 1:
                soldiers[index0].routed = true;
                break;
        }
        if(created) {
            routeLeader = getNode( types0, index0);
        }
        rebuildRoutes();
    }

    /**
     * Removes entry i, clears the unit's routeActive and makes the new first entry the leader.
     * When the only entry goes, orders becomes null and routeLeader is left as it was.
     */
    private static void removeRouteStop(int i) {
        switch( orders[i][ 0 ] ) {
            case 0:
                actors[ orders[i][ 1 ] ].routeActive = false;
                break;
            case 1:
                soldiers[ orders[i][ 1 ] ].routeActive = false;
                break;
        }
        // use temporary container array
        int[][] qs = orders;
        // Removing the head of a longer route shifts every other entry up by one.
        if( i==0 && orders.length >= 2) {
            orders = new int[qs.length - 1][ 2 ];
            System.arraycopy(qs, 1, orders, 0, qs.length - 1);
        } else if( i == orders.length-1 ) {
            // remove last node
            if( i == 0 ) {  // only one stop
                orders = null;
                return;
            }
            else {
                orders = new int[qs.length - 1][ 2 ];
                System.arraycopy(qs, 0, orders, 0, qs.length - 1);
            }
        }
        else {
            // hapus array
            orders = new int[qs.length - 1][ 2 ];
            // An entry in the middle is cut out by joining the parts before and after it.
            System.arraycopy(qs, 0, orders, 0, i);
            System.arraycopy(qs, i+1, orders, i, qs.length-1-(i));
        }
        routeLeader = getNode( orders[0][0], orders[0][1]);
    }


    // Runs one named script call; arguments are read from the given ApiArgs and results written back to it.
    public final void callApi(ApiArgs api, String s) {
        // Each branch reads its arguments from api in a fixed order, and ApiArgs reads them one
        // after another, so the reads must stay in this order. A command that matches no branch
        // does nothing.
        System.out.println(new StringBuffer().append("mapDraw callApi:").append(s).toString());
        if (s.startsWith("api1")) {
            if (s.equals("api1_setMapNameId")) {
                String str = api.readString();
                mapNameParts = DataReader.split(str, ',');
            }
        } else if (s.equals("addThree")) {
            // Reads, in order: the sign value, the longest gap, the shortest gap, then two paths.
            int idx1 = api.readInt();
            particleGapMax = (short) api.readInt();
            particleGapMin = (short) api.readInt();
            String sptPath = api.readString();
            String imgPath = api.readString();
            // The particle template is loaded once; later calls keep it even when they pass other
            // paths.
            if (particleTemplate == null) {
                particleTemplate = ResourceLoader.loadSprite(imgPath, sptPath);
            }
            // randomSignY follows the sign of the first argument, with 0 counting as negative.
            // randomSignX is chosen by comparing DataReader.nextInt(0, 100) with 50.
            if (idx1 > 0) {
                randomSignY = 1;
            } else {
                randomSignY = -1;
            }
            if (DataReader.nextInt(0, 100) < 50) {
                randomSignX = 1;
            } else {
                randomSignX = -1;
            }
            particlesOn = true;
        } else if (s.equals("upCar")) {
            // The argument is a route index, as activateOrder() expects.
            int carIdx = api.readInt();
            System.out.println(new StringBuffer().append("index =").append(carIdx).toString());
            activateOrder(carIdx);
        } else if (s.equals("addMapTileTag")) {
            byte cost = (byte) api.readInt();
            byte flags2 = (byte) api.readInt();
            byte h = (byte) api.readInt();
            byte z = (byte) api.readInt();
            // The four values land in reverse order: the fourth read is the id in slot 0, the
            // third the column, the second the row and the first the zone type in slot 3. The byte
            // casts limit each to -128 to 127.
            byte[] tileTag = { z, h, flags2, cost };
            blockRules.addElement(tileTag);
        } else if (s.equals("delMapTileTag")) {
            byte id = (byte) api.readInt();
            for (int i = 0; i < blockRules.size(); i++) {
                byte[] tileTag = (byte[]) blockRules.elementAt(i);
                if (tileTag[0] == id) {
                    // The next tag moves into slot i, so i is looked at again.
                    blockRules.removeElementAt(i--);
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
            // With an index, true when that entry is of type 0. With a negative argument, true
            // only when the route has at least one entry of type 0 and none of type 1:
            // [[0,1],[0,2]] gives true and [[0,1],[1,0]] false.
            int carIdx = api.readInt();
            boolean flag = false;
            if (carIdx >= 0) {
                if (orders[carIdx][0] == 0) {
                    flag = true;
                }
            } else {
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
            api.returnBoolean(flag);
        } else if (s.equals("getNpcNum")) {
            // Answers the tile column for background sprite ids below 100; larger ids write no
            // result.
            int getId = api.readInt();
            if (getId < 100) {
                Sprite npc = findBgObject(getId);
                api.returnInt(npc.getTileX());
            }
        } else if (s.equals("getActionIndex")) {
            int getId = api.readInt();
            Sprite npc = findBgObject(getId);
            api.returnInt(npc.frame);
        } else if (s.equals("getNpcPosition")) {
            // Ids below 100 are background sprites, 120 and up Heroes, and 100 to 119 Fighters. A
            // Fighter linked to a Hero answers with the Hero's direction.
            int param = api.readInt();
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.returnInt(npc.getDirection());
            } else if (param >= 120) {
                int index = BattleMath.indexOfSpriteId(param);
                api.returnInt(actors[index].getDirection());
            } else {
                int index = BattleMath.indexOfLoadedActor(param);
                byte direction;
                if (soldiers[index].heroIndex != -1) {
                    direction = actors[soldiers[index].heroIndex].getDirection();
                } else {
                    direction = soldiers[index].getDirection();
                }
                api.returnInt(direction);
            }
        } else if (s.equals("getActorX")) {
            // Ids 100 to 119 are Fighters; a linked one whose dead flag is clear answers its
            // Hero's column. Ids 120 and up are Heroes; one whose dead flag is clear answers its
            // linked Fighter's column. The column is pixel x / 24, since x sits at the tile
            // centre.
            int param = api.readInt();
            if (param >= 100) {
                if (param < 120) {
                    int i = BattleMath.indexOfLoadedActor(param);
                    int x;
                    if (!soldiers[i].dead && soldiers[i].heroIndex != -1) {
                        x = actors[soldiers[i].heroIndex].getPixelX() / 24;
                    } else {
                        x = soldiers[i].getPixelX() / 24;
                    }
                    api.returnInt(x);
                } else {
                    int index = BattleMath.indexOfSpriteId(param);
                    int x;
                    if (actors[index].dead) {
                        x = actors[index].getPixelX() / 24;
                    } else {
                        x = soldiers[actors[index].selectedIndex].getPixelX() / 24;
                    }
                    api.returnInt(x);
                }
            }
        } else if (s.equals("getPlayerX")) {
            // Pixel x / 24 gives the column because x sits at the tile centre.
            api.returnInt(routeLeader.getPixelX() / 24);
        } else if (s.equals("getPlayerY")) {
            // Pixel y is the tile's bottom edge, so pixel 144 gives row 144 / 24 - 1 = 5.
            api.returnInt(routeLeader.getPixelY() / 24 - 1);
        } else if (s.equals("getNpcX")) {
            int param = api.readInt();
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.returnInt(npc.getTileX());
            }
        } else if (s.equals("getNpcY")) {
            int param = api.readInt();
            if (param < 100) {
                Sprite npc = findBgObject(param);
                api.returnInt(npc.getTileY());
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
                    api.returnInt(y);
                } else {
                    int index = BattleMath.indexOfSpriteId(param);
                    int y;
                    if (actors[index].dead) {
                        y = actors[index].getPixelY() / 24 - 1;
                    } else {
                        y = soldiers[actors[index].selectedIndex].getPixelY() / 24 - 1;
                    }
                    api.returnInt(y);
                }
            }
        } else if (s.equals("linkTeamPos")) {
            relinkSteps();
            rebuildRoutes();
        } else if (s.equals("getMapID")) {
            // Answers -1 when the map is not in the list from api1_setMapNameId.
            api.returnInt(indexOfName(tileMap.fileName));
        } else if (s.equals("existNpc")) {
            // Reads the id first, then the mode that picks which table is searched.
            int idx1 = api.readInt();
            int optionType = api.readInt();
            boolean found = false;
            switch (optionType) {
                case 0:
                    for (int i = 0; i < cells.length; i++) {
                        // Mode 0 checks background cells by mapObjectId with appearanceArg 0, mode 1
                        // checks soldier ids and mode 2 checks tank ids. Any other mode answers
                        // false.
                        if (((Sprite) cells[i]).mapObjectId == idx1 && ((Sprite) cells[i]).appearanceArg == 0) {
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
            api.returnBoolean(found);
        } else if (s.equals("sayAt")) {
            // Sets the dialog to paused with no frame delay, then runs "say" on the same api so
            // its arguments are read next.
            DialogBox.isTalking = true;
            DialogBox.isPaused = true;
            DialogBox.frameInterval = 0;
            DialogBox.frameCounter = 0;
            callApi(api, "say");
        } else if (s.equals("say")) {
            // Reads, in order: a portrait flag, a value that is skipped, the alignment, the look
            // type, the text and the speaker id.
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
            // showDialogText, so no text is shown.
            if (id < 100) {
                if (id > 0 && type > -1) {
                    Sprite npc = findBgObject(id);
                    if (npc == null) {
                        Log.log(new StringBuffer().append("setNpcLook id wrong:").append(id).toString());
                        return;
                    }
                    backgroundActive = true;
                    npc.sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    npc.setLookAction(type);
                    if (headType > -1 && npc.headPic != null) {
                        hud = npc.headPic;
                        // The portrait sits 10 px from the left and three text lines plus 7 px
                        // above the bottom: with a 12 px font on a 320 px screen, y = 320 - 15 * 3
                        // - 7 = 268.
                        hud.setPosition(10, Display2.screenHeight - (Counters.font.getHeight() + 3) * 3 - 4 - 8 + 5);
                    }
                }
                DialogBox.isTalking = false;
                BeginMidlet.dialogScript = api;
                // The script is halted and handed to BeginMidlet.dialogScript before the text is
                // shown.
                api.setRunning(false);
                BeginMidlet.getInstance().showDialogText(text);
                return;
            }

            // Ids of 100 and above go through the Fighter table. A linked Fighter puts the look
            // icon on its Hero, and the dialog id becomes that Hero's rank.
            int index = BattleMath.indexOfLoadedActor(id);
            if (index != -1 && type > -1) {
                backgroundActive = true;
                if (soldiers[index].heroIndex == -1) {
                    soldiers[index].sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldiers[index].setLookAction(type);
                } else {
                    backgroundActive = true;
                    DialogBox.activeDialogId = actors[soldiers[index].heroIndex].rank;
                    actors[soldiers[index].heroIndex].sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    actors[soldiers[index].heroIndex].setLookAction(type);
                }
            }

            if (index != -1 && headType > -1) {
                int actorId = BattleMath.indexOfActorId(id);
                System.out.println("draw actor image");
                hud = ResourceLoader.loadSprite(BattleMath.actorAnimPaths[actorId], BattleMath.actorImagePaths[actorId]);
                hud.setPosition(10, Display2.screenHeight - (Counters.font.getHeight() + 3) * 3 - 4 - 8 + 5);
            }

            BeginMidlet.dialogScript = api;
            api.setRunning(false);
            BeginMidlet.getInstance().showDialogText(text);
        } else if (s.equals("delNpc")) {
            // Mode 0 removes every background sprite with the id; mode 1 removes a Fighter and
            // mode 2 a Hero, both matched by rank.
            int id = api.readInt();
            int mode = api.readInt();
            switch (mode) {
                case 0:
                    removeBgObjectsById(id);
                    rebuildObjectList();
                    return;
                case 1:
                    // Only the first Fighter with the rank is removed; an unknown rank changes
                    // nothing.
                    for (int i = 0; i < soldiers.length; i++) {
                        if (id == soldiers[i].getRank()) {
                            int selectedIndex = i;
                            // The soldier's own stop leaves the route (removeRouteStop moves the
                            // leader on), and the stops and tank drivers after it move down one.
                            for (int j = 0; orders != null && j < orders.length; j++) {
                                if (orders[j][0] == 1 && orders[j][1] == selectedIndex) {
                                    removeRouteStop(j);
                                    break;
                                }
                            }
                            for (int j = 0; orders != null && j < orders.length; j++) {
                                if (orders[j][0] == 1 && orders[j][1] > selectedIndex) {
                                    orders[j][1]--;
                                }
                            }
                            // Hero links to the removed Fighter are cleared and links to later
                            // Fighters shift down, matching the shrunk array.
                            for (int j = 0; actors != null && j < actors.length; j++) {
                                if (actors[j].selectedIndex == selectedIndex) {
                                    actors[j].selectedIndex = -1;
                                } else if (actors[j].selectedIndex > selectedIndex) {
                                    actors[j].selectedIndex--;
                                }
                            }
                            // Removing the last Fighter leaves soldiers null and loadedActors 0.
                            if (soldiers.length <= 1) {
                                soldiers = null;
                                loadedActors = 0;
                            } else {
                                Fighter[] npcTemp = soldiers;
                                soldiers = new Fighter[npcTemp.length - 1];
                                if (selectedIndex == 0) {
                                    System.arraycopy(npcTemp, 1, soldiers, 0, npcTemp.length - 1);
                                } else if (selectedIndex == npcTemp.length - 1) {
                                    System.arraycopy(npcTemp, 0, soldiers, 0, npcTemp.length - 1);
                                } else {
                                    System.arraycopy(npcTemp, 0, soldiers, 0, selectedIndex);
                                    System.arraycopy(npcTemp, selectedIndex + 1, soldiers, selectedIndex, npcTemp.length - selectedIndex - 1);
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
                            // The Hero's animation is released and its equipment cleared before
                            // the array shrinks.
                            actors[idx].animation.release();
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
            // Reads hide, id and mode. Mode 0 acts on the first background sprite with the id and
            // appearanceArg 0. Mode 1 walks the route and acts on Heroes linked to a Fighter of
            // that rank, on every unlinked Hero, and on Fighters of that rank. Mode 2 matches
            // Heroes by rank; mode 3 matches Fighters by rank, where a linked one hides its Hero
            // instead.
            boolean hide = api.readBoolean();
            int id = api.readInt();
            int mode = api.readInt();
            switch (mode) {
                case 0: {
                    int length = backgroundObjects.size();
                    for (int i = 0; i < length; i++) {
                        Sprite tempSprite = (Sprite) backgroundObjects.elementAt(i);
                        if (tempSprite.mapObjectId == id && tempSprite.appearanceArg == 0) {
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
            // Places the Fighter with rank uId at the tile of route entry select, shifted by the
            // two tuning values, visible and facing dir.
            short dir = (short) api.readInt();
            short tuningY = (short) api.readInt();
            short tuningX = (short) api.readInt();
            short select = (short) api.readInt();
            short uId = (short) api.readInt();
            int x = 0;
            int y = 0;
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
            // Types 0 and 1 count the personal bag and 2 and 3 the tank bag; other types answer 0.
            int goodsId = api.readInt();
            int type = api.readInt();
            int num = 0;
            switch (type) {
                case 0:
                case 1:
                    num = Actor.countPersonItem(goodsId);
                    break;
                case 2:
                case 3:
                    num = Actor.countTankItem(goodsId);
                    break;
                default:
                    break;
            }
            api.returnInt(num);
        } else if (s.equals("addGoods")) {
            // When pause is true, the script is halted as the dialog script and grantReward()
            // shows what was gained.
            boolean pause = api.readBoolean();
            if (pause) {
                BeginMidlet.dialogScript = api;
                api.setRunning(false);
            }
            int count = api.readInt();
            int type = api.readInt();
            int goodKind = api.readInt();
            grantReward(goodKind, type, count, (short) 0, pause);
        } else if (s.equals("addGoodsLv")) {
            boolean pause = api.readBoolean();
            if (pause) {
                BeginMidlet.dialogScript = api;
                api.setRunning(false);
            }
            int lv = api.readInt();
            int count = api.readInt();
            int type = api.readInt();
            int goodKind = api.readInt();
            grantReward(goodKind, type, count, (short) lv, pause);
        } else if (s.equals("delGoods")) {
            int num = api.readInt();
            int id = api.readInt();
            int type = api.readInt();
            // The last slot holding the id with at least num items is used num times; if no single
            // slot holds enough, nothing is removed.
            int idx = -1;
            switch (type) {
                case 0:
                case 1:
                    for (int i = 0; i < Actor.personItems.length; i++) {
                        if (Actor.personItems[i] != null && Actor.personItems[i].id == id && Actor.personItemCounts[i] >= num) {
                            idx = i;
                        }
                    }
                    if (idx != -1) {
                        for (int i = 0; i < num; i++) {
                            Actor.usePersonItem(idx);
                        }
                    }
                    break;
                case 2:
                case 3:
                    for (int i = 0; i < Actor.tankItems.length; i++) {
                        if (Actor.tankItems[i] != null && Actor.tankItems[i].id == id && Actor.tankItemCounts[i] >= num) {
                            idx = i;
                        }
                    }
                    if (idx != -1) {
                        for (int i = 0; i < num; i++) {
                            Actor.useTankItem(idx);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (s.equals("clearGoods")) {
            // Both bags are replaced by empty 99-slot arrays and their totals set to 0.
            Actor.personItemTotal = 0;
            Actor.tankItemTotal = 0;
            Actor.personItems = null;
            Actor.personItemCounts = null;
            Actor.tankItems = null;
            Actor.tankItemCounts = null;
            Actor.personItems = new Item[99];
            Actor.personItemCounts = new int[99];
            Actor.tankItems = new Item[99];
            Actor.tankItemCounts = new int[99];
        } else if (s.equals("showMapName")) {
            // Reads the frame count first, then the text.
            mapNameId = api.readInt();
            mapNameText = api.readString();
        } else if (s.equals("transfer")) {
            // ignored
        } else if (s.equals("appendTkActor")) {
            // Reads row, column, database id and frame. The new Hero is placed on the current map
            // at that tile and added at the end of actors, with appearance index actorCount - 1.
            int tileY = api.readInt();
            int tileX = api.readInt();
            int dbid = api.readInt();
            int spIdx = api.readInt();
            actorCount += 1;
            int rand = indexOfDbid(dbid, BattleMath.tkActorIds);
            if (actors != null) {
                Hero tmp = new Hero(1);
                tmp.setAppearance(actorCount - 1, 2);
                tmp.setRank(BattleMath.tkActorIds[rand]);
                tmp.loadStartingItems();
                tmp.animation = ResourceLoader.loadSprite(BattleMath.tkActorPaths[rand], BattleMath.tkActorScripts[rand]);
                tmp.title = tileMap.fileName;
                tmp.setPixelPosition(tileX * 24 + 12, (tileY + 1) * 24);
                tmp.setFrame(spIdx);
                tmp.typeId = rand;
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
                actors[0].title = tileMap.fileName;
                actors[0].setPixelPosition(tileX * 24 + 12, (tileY + 1) * 24);
                actors[0].setFrame(spIdx);
                actors[0].setTilePosition(tileX, tileY);
                actors[0].setTile(tileX, tileY);
                actors[0].typeId = rand;
                rebuildObjectList();
            }
        } else if (s.equals("moveDrTKTo")) {
            // Same command as moveTKTo, reading the same arguments.
            callApi(api, "moveTKTo");
        } else if (s.equals("moveTKTo")) {
            // The first value read is used as the row and the second as the column. With rank
            // above 0, the first Hero with a clear dead flag and that rank moves; otherwise every
            // such Hero moves, shifted right by its array index, so Hero 2 lands two columns over.
            int targetX = api.readInt();
            int targetY = api.readInt();
            String title = api.readString();
            int rank = api.readInt();
            int dir = api.readInt();
            if (rank > 0) {
                for (int i = 0; i < actors.length; i++) {
                    if (!actors[i].dead && actors[i].getRank() == rank) {
                        actors[i].title = title;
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
            // cancelUnassigned() runs first, so idx names an entry of the route after unlinked
            // Heroes are gone. The entry is then saved in teamTable, replacing an existing row for
            // idx, and removed from the route.
            int idx = api.readInt();
            cancelUnassigned();
            deployTank(idx);
            for (int j = 0; teamTable != null && j < teamTable.length; j++) {
                if (teamTable[j][0] == idx) {
                    // An existing row for this index is updated in place instead of adding
                    // another.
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
            // Looks for a saved row whose unit index names a Fighter of rank idx and appends that
            // entry to the route again.
            int idx = api.readInt();
            cancelUnassigned();
            for (int i = 0; i < teamTable.length; i++) {
                if (idx == soldiers[teamTable[i][2]].getRank()) {
                    instance.addRouteStop(teamTable[i][1], teamTable[i][2]);
                    break;
                }
            }
            refreshShields();
        } else if (s.equals("appendActor")) {
            // The first Fighter creates soldiers and becomes the only route entry. Later Fighters
            // are appended, added to the route with their mapObjectId as the index, placed on the
            // previous Fighter's spot and given paths.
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
                soldiers[0].title = tileMap.fileName;
                soldiers[0].typeId = idx;
                if (BeginMidlet.playerName != null) {
                    soldiers[0].name = BeginMidlet.playerName.toString();
                }
                // The route starts with entry (1, 0), which also makes this Fighter the leader.
                instance.addRouteStop(1, 0);
                rebuildObjectList();
            } else {
                cancelUnassigned();
                Fighter fighter = new Fighter(BattleMath.actorIds[idx]);
                fighter.setAppearance(loadedActors - 1, 1);
                fighter.setRank(BattleMath.actorIds[idx]);
                fighter.loadStartingItems();
                fighter.animation = ResourceLoader.loadSprite(BattleMath.actorDescriptions[idx], BattleMath.actorLabels[idx]);
                fighter.title = tileMap.fileName;
                Fighter[] temp = soldiers;
                soldiers = new Fighter[temp.length + 1];
                System.arraycopy(temp, 0, soldiers, 0, temp.length);
                soldiers[temp.length] = null;
                soldiers[temp.length] = fighter;
                instance.addRouteStop(1, fighter.mapObjectId);
                int spriteId = loadedActors - 1;
                soldiers[spriteId].dead = true;
                soldiers[spriteId].setPixelPosition(soldiers[spriteId - 1].getPixelX(), soldiers[spriteId - 1].getPixelY());
                soldiers[spriteId].setTilePosition(soldiers[spriteId - 1].getTileX(), soldiers[spriteId - 1].getTileY());
                soldiers[spriteId].typeId = idx;
                rebuildObjectList();
                rebuildRoutes();
            }
            refreshShields();
        } else if (s.equals("resumeRoleHP")) {
            refreshStates();
        } else if (s.equals("resumeTankSX")) {
            // The argument picks which item values applyMode() restores.
            int idx = api.readInt();
            applyMode(idx);
        } else if (s.equals("addArrow")) {
            // Reads direction, row and column. Effects are drawn straight from their list, so no
            // cells rebuild is needed.
            int direction = api.readInt();
            int y = api.readInt();
            int x = api.readInt();
            Projectile projectile = new Projectile();
            projectile.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            projectile.animation = ResourceLoader.loadSprite("/role/arrow.sprite", "/role/arrow.png");
            projectile.setFrame(direction);
            effects.addElement(projectile);
        } else if (s.equals("addTarget")) {
            // The tag lets delTarget remove the first overlay carrying it.
            int tag = api.readInt();
            int flag = api.readInt();
            int y = api.readInt();
            int x = api.readInt();
            Projectile proj = new Projectile(tag);
            proj.setPixelPosition(x * 24 + 12, (y + 1) * 24);
            proj.animation = ResourceLoader.loadSprite("/role/renwubiaoshi.sprite", "/role/renwubiaoshi.png");
            proj.setFrame(flag);
            overlays.addElement(proj);
        } else if (s.equals("delTarget")) {
            int tag = api.readInt();
            for (int i = 0; i < overlays.size(); i++) {
                Projectile proj = (Projectile) overlays.elementAt(i);
                if (proj.targetId == tag) {
                    overlays.removeElementAt(i);
                    return;
                }
            }
        } else if (s.equals("setFocusToSite")) {
            // Turns the requested centre tile into the view's top-left tile and queues it for mode
            // 3. With no scroll on a 240 by 320 screen the centre tile is (5, 6), so a request for
            // column 20 gives 15; results are clamped to the map.
            cameraMode = 3;
            int centerX = (tileMap.scrollX + (Display2.screenWidth >> 1)) / 24;
            int centerY = (tileMap.scrollY + (Display2.screenHeight >> 1)) / 24;
            boolean janeCamrea = api.readBoolean();
            int viewY = api.readInt();
            int viewX = api.readInt();
            if (janeCamrea) {
                ApiArgs.cameraPathActive = true;
            }
            // Subtracting the centre and adding the scroll in tiles moves the request from the
            // view centre to the view corner.
            viewX -= centerX;
            viewY -= centerY;
            viewX += tileMap.scrollX / 24;
            viewY += tileMap.scrollY / 24;
            if (viewX < 0) {
                viewX = 0;
            } else if (viewX + tileMap.getViewWidth() / 24 > tileMap.getMapWidth()) {
                viewX = tileMap.getMapWidth() - tileMap.getViewWidth() / 24;
            }
            if (viewY < 0) {
                viewY = 0;
            } else if (viewY + tileMap.getViewHeight() / 24 > tileMap.getMapHeight()) {
                viewY = tileMap.getMapHeight() - tileMap.getViewHeight() / 24;
            }
            // The slot is the write count modulo 20, so the ring wraps after 20 waypoints.
            cameraHistory[cameraHistoryIndex % cameraHistory.length][0] = viewX;
            cameraHistory[cameraHistoryIndex % cameraHistory.length][1] = viewY;
            cameraHistoryIndex++;
        } else if (s.equals("setWindowPosition")) {
            // The second value read is x and the first y.
            int idx1 = api.readInt();
            int idx2 = api.readInt();
            if (tileMap != null) {
                tileMap.setScroll(idx2, idx1);
            }
        } else if (s.equals("addBox")) {
            createBox(api, "/role/box.sprite", "/role/box.png");
        } else if (s.equals("addSpecialBox")) {
            createBox(api, "/role/mbox.sprite", "/role/mbox.png");
        } else if (s.equals("openBox")) {
            // The open state is stored even when no box with the id is on the map; a found box
            // shows frame 1.
            int id = api.readInt();
            BoxState.openBox(id);
            Box npc = findBox(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.setFrame(1);
        } else if (s.equals("closeBox")) {
            int id = api.readInt();
            BoxState.closeBox(id);
            Box npc = findBox(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.setFrame(0);
        } else if (s.equals("addRock")) {
            // Already opened rocks are not created again; the first value read is used as the row.
            int targetX = api.readInt();
            int targetY = api.readInt();
            String path = api.readString();
            int boxId = api.readInt();
            if (BoxState.isBoxOpen(boxId)) {
                return;
            }
            Box box = new Box(boxId);
            box.setTilePosition(targetY, targetX);
            box.label = new StringBuffer().append("").append(path).toString();
            box.endListener = api;
            box.startListener = ScriptManager.getInstance().createActor(new StringBuffer().append("").append(path).toString(), box);
            box.setCaption("main");
        } else if (s.equals("openRock")) {
            int id = api.readInt();
            BoxState.openBox(id);
            Box npc = findBox(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("openBox :").append(id).append("没有找到").toString());
                return;
            }
            npc.endListener = api;
            npc.callApi(api, "openRock");
        } else if (s.equals("delRock")) {
            int id = api.readInt();
            System.out.println(new StringBuffer().append("del Rock  id=").append(id).toString());
            removeBoxById(id);
        } else if (s.equals("setMapView")) {
            int rowIndex = api.readInt();
            int colIndex = api.readInt();
            // Centres the view on a tile: column 10 on a 240 px screen gives 10 * 24 + 12 - 120 =
            // 132. Only y is limited to the map's bottom.
            int newX = colIndex * 24 + 12 - Display2.screenWidth / 2;
            int newY = rowIndex * 24 + 12 - Display2.screenHeight / 2;
            newY = Math.min(newY, tileMap.getMapHeight() * 24 - Display2.screenHeight);
            tileMap.setScroll(newX, newY);
            // The renderer is re-initialised after the scroll changes, and cameraMode returns to 0.
            TileMap.initMapRenderer(tileMap);
            cameraMode = 0;
        } else if (s.equals("addNpc")) {
            // Reads row, column, script path and appearance value.
            int row = api.readInt();
            int column = api.readInt();
            String filePath = api.readString();
            int npcValue = api.readInt();
            // The script is halted and stored as the new Sprite's endListener before the Sprite's
            // own "main" label starts.
            api.setRunning(false);
            Sprite sprite = new Sprite();
            sprite.setAppearance(npcValue, 0);
            sprite.setTilePosition(column, row);
            sprite.setPixelPosition(column * 24 + 12, (row + 1) * 24);
            sprite.endListener = api;
            sprite.startListener = ScriptManager.getInstance().createActor(new StringBuffer().append("").append(filePath).toString(), sprite);
            sprite.setCaption("main");
        } else if (s.equals("addEnemy")) {
            // The first value is used as the row and the second as the column.
            int x = api.readInt();
            int y = api.readInt();
            String scriptPath = api.readString();
            int spriteId = api.readInt();
            GameState go = new GameState();
            go.setId(spriteId);
            go.setTilePosition(y, x);
            go.setTile(y, x);
            go.setPixelPosition(y * 24 + 12, (x + 1) * 24);
            go.setScript(ScriptManager.getInstance().createActor(new StringBuffer().append("").append(scriptPath).toString(), go));
            go.runLabel("main");
        } else if (s.equals("delEnemy")) {
            int spriteId = api.readInt();
            int size = enemies.size();
            for (int i = 0; i < size; i++) {
                GameState tempGameObject = (GameState) enemies.elementAt(i);
                if (tempGameObject.getId() == spriteId) {
                    enemies.removeElementAt(i);
                    rebuildObjectList();
                    return;
                }
            }
        } else if (s.equals("getBoxId")) {
            api.returnInt(boxId);
        } else if (s.equals("setViewToNpc")) {
            // Id -1 builds a temporary Sprite at the given tile, with the row read first;
            // otherwise a background sprite is followed. Mode 2 is set, and the script waits only
            // when desc is true.
            boolean desc = api.readBoolean();
            boolean isTemp;
            Sprite obj;
            int id = api.readInt();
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
            cameraTarget = obj;
            viewTargetIsTemp = isTemp;
            setActiveAction(desc, 2, api);
        } else if (s.equals("setViewToSoldier")) {
            boolean desc = api.readBoolean();
            // The soldier id is turned into a soldiers index with followBySlot false. setViewToPlayer
            // stores its raw value instead, with followBySlot true.
            followIndex = BattleMath.indexOfLoadedActor(api.readInt());
            followBySlot = false;
            setActiveAction(desc, 1, api);
        } else if (s.equals("setViewToPlayer")) {
            boolean desc = api.readBoolean();
            followIndex = api.readInt();
            followBySlot = true;
            setActiveAction(desc, 1, api);
        } else if (s.equals("setActorAction")) {
            // Route indices outside the route are ignored.
            int index = api.readInt();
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
            forwardToNpc(api, "setAction", false);
        } else if (s.equals("setNpcRect")) {
            forwardToNpc(api, "setRect", false);
        } else if (s.equals("setNpcPlay")) {
            forwardToNpc(api, "playAction", true);
        } else if (s.equals("setNpcRoute")) {
            forwardToNpc(api, "setRoute", false);
        } else if (s.equals("setNpcPass")) {
            forwardToNpc(api, "setPass", false);
        } else if (s.equals("setControl")) {
            boolean desc = api.readBoolean();
            // Taking control restarts at phase 1 with cameraMode 1 and followIndex 0.
            if (desc) {
                controlActive = true;
                phase = 1;
                cameraMode = 1;
                followIndex = 0;
            } else {
                controlActive = false;
            }
        } else if (s.equals("loadMap")) {
            // Cuts a leading "/map", so "/mapA1" loads "A1". The lists are cleared, the map is
            // loaded and every route unit's title moves to the new map; active stays false until
            // setMapShow.
            enemiesEnabled = true;
            GameState.mapLoaded = true;
            Display2.frozen = false;
            currentMapName = api.readString();
            if (currentMapName.startsWith("/map")) {
                currentMapName = currentMapName.substring(4, currentMapName.length());
            }
            clearLists();
            loadMap(new StringBuffer().append("").append(currentMapName).toString());
            if (orders != null) {
                int size = orders.length;
                for (int j = 0; j < size; j++) {
                    int index1 = orders[j][0];
                    int index2 = orders[j][1];
                    switch (index1) {
                        case 0:
                            actors[index2].title = tileMap.fileName;
                            break;
                        case 1:
                            soldiers[index2].title = tileMap.fileName;
                            break;
                        default:
                            break;
                    }
                }
            }
            active = false;
        } else if (s.equals("setMapShow")) {
            // Turns updates back on after loadMap left the scene inactive.
            active = true;
            canUpdate = true;
            // the map is set up: the loading box of clearMemory goes
            Display2.loading = false;
        } else if (s.equals("setNpcTo")) {
            // The first value read is used as the row and the second as the column.
            int xNum = api.readInt();
            int yNum = api.readInt();
            int uId = api.readInt();
            Sprite npc = findBgObject(uId);
            npc.setTilePosition(yNum, xNum);
            npc.setTile(yNum, xNum);
            npc.setPixelPosition(yNum * 24 + 12, (xNum + 1) * 24);
        } else if (s.equals("setActorTo")) {
            // placeAt() gets the second value first; a route index past the end is ignored.
            int moveX = api.readInt();
            int moveY = api.readInt();
            int index0 = api.readInt();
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
            // Reads row then column and sets tile, target tile and pixel anchor together.
            int rowIndex = api.readInt();
            int colIndex = api.readInt();
            if (routeLeader != null) {
                routeLeader.setTilePosition(colIndex, rowIndex);
                routeLeader.setTile(colIndex, rowIndex);
                routeLeader.setPixelPosition(colIndex * 24 + 12, (rowIndex + 1) * 24);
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
                    // A Hero is placed only when it is on the current map.
                    if (index < actors.length && actors[index] != null && actors[index].title.equals(tileMap.fileName)) {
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
            routeLeader.setFrame(index);
        } else if (s.equals("toLand")) {
            // Experience 1 lets isWalkable() pass any tile inside the map. This sets it back to 0
            // and swaps in the actor1 sprite, keeping the current action.
            if (routeLeader.experience != 0) {
                routeLeader.experience = 0;
                int step = routeLeader.frame;
                Image image = getImage("/role/actor1.png");
                routeLeader.animation = ResourceLoader.loadSprite("/role/actor1.sprite", image);
                routeLeader.animation.setAction(step);
            }
        } else if (s.equals("setActorRoute")) {
            // Reads route index, mode flag and route string; type 0 entries route a Hero and type
            // 1 a Fighter.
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
            // A linked Fighter's route goes to its Hero instead.
            if (soldiers[BattleMath.indexOfLoadedActor(id)].heroIndex != -1) {
                actors[soldiers[BattleMath.indexOfLoadedActor(id)].heroIndex].setRoute(jingXiang, way, api);
            } else {
                soldiers[BattleMath.indexOfLoadedActor(id)].setRoute(jingXiang, way, api);
            }
        } else if (s.equals("setPlayerRoute")) {
            routeLeader.callApi(api, "setRoute");
        } else if (s.equals("moveTeamTo")) {
            // Builds a route string from the leader to the given tile, with the first value as the
            // row. The leader at (10, 4) heading for column 7, row 6 gives dx 3 and dy -2, so
            // "L3D2". With both differences 0 the string is "0".
            int interval = api.readInt();
            boolean useSteps = api.readBoolean();
            int startX = api.readInt();
            int startY = api.readInt();
            int dx = routeLeader.getTileX() - startY;
            int dy = routeLeader.getTileY() - startX;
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
            // -1 leaves each unit's pendingAction as it is.
            applyStep(api.readBoolean(), api.readString(), -1, api);
        } else if (s.equals("setNpcLook")) {
            int desc = api.readInt();
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("setNpcLook id wrong:").append(id).toString());
                return;
            }
            // backgroundActive is set so the overlay pass draws the icon.
            backgroundActive = true;
            npc.sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
            npc.setLookAction(desc);
        } else if (s.equals("closeNpcLook")) {
            int id = api.readInt();
            Sprite npc = findBgObject(id);
            if (npc == null) {
                Log.log(new StringBuffer().append("closeNpcLook id wrong:").append(id).toString());
                return;
            }
            // Dropping the icon is enough; backgroundActive clears itself once no background
            // sprite has one.
            npc.sprite = null;
        } else if (s.equals("setPlayerLook")) {
            int desc = api.readInt();
            if (routeLeader != null) {
                routeLeader.sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                routeLeader.setLookAction(desc);
            }
        } else if (s.equals("setActorLook")) {
            int look = api.readInt();
            int index = api.readInt();
            if (index >= 0 && index < orders.length) {
                int index1 = orders[index][1];
                if (orders[index][0] == 0) {
                    actors[index1].sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    actors[index1].setLookAction(look);
                } else if (orders[index][0] == 1) {
                    soldiers[index1].sprite = ResourceLoader.loadSprite("/role/look.sprite", "/role/look.png");
                    soldiers[index1].setLookAction(look);
                }
            }
        } else if (s.equals("closePlayerLook")) {
            if (routeLeader != null) {
                routeLeader.sprite = null;
            }
        } else if (s.equals("closeActorLook")) {
            int index0 = api.readInt();
            if (index0 < orders.length) {
                int index1 = orders[index0][1];
                if (orders[index0][0] == 0) {
                    actors[index1].sprite = null;
                } else if (orders[index0][0] == 1) {
                    soldiers[index1].sprite = null;
                }
            }
        } else if (s.equals("addScriptTile")) {
            // Reads column, row and label. dispose() starts the label's "main" when the leader
            // stops on that cell and the map has no event there.
            int x = api.readInt();
            int y = api.readInt();
            String id = api.readString();
            LabelItem script = new LabelItem(this, new StringBuffer().append("").append(id).toString(), y, x);
            scriptTiles.addElement(script);
        } else if (s.equals("delectScriptTile")) {
            String id = api.readString();
            removeScriptTiles(new StringBuffer().append("").append(id).toString());
        } else if (s.equals("hideEnemy")) {
            // rebuildCells() builds cells without the enemies list, so they stop being drawn;
            // showEnemy puts them back through rebuildObjectList().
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
            routeLeader.callApi(api, "moveTo");
        } else if (s.equals("moveActorTo")) {
            // Reads delay, override flag, row, column and route index.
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
            // The leader moves by its offset from its own tile; followers move by their offsets
            // from the leader's destination. Leader at (4, 4) with offset (1, 0) goes to (5, 4),
            // and a follower offset of (-1, 0) then gives (4, 4).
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

            // leader, follower1 and follower2 are route indices; followers outside the route are
            // skipped.
            int num = orders[leader][1];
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
            // Reads the horizontal speed first.
            playerSpeedX = api.readInt();
            playerSpeed = api.readInt();
        } else if (s.equals("setCameraSpeed")) {
            // The vertical speed is read first; both are thousandths of a pixel per frame.
            panSpeedY = api.readInt();
            panSpeedX = api.readInt();
        } else if (s.equals("onTeam")) {
            rebuildRoutes();
        } else if (s.equals("stopOnTeam")) {
            followersStopped = api.readBoolean();
        } else if (s.equals("clearMemory")) {
            // Every script except the caller is dropped, the map and lists are freed, and
            // Display2.loading stays on until setMapShow.
            ScriptManager.keepOnlyActor(api);
            reset();
            Display2.loading = true;
        } else if (s.equals("isHasSpace")) {
            api.returnBoolean(Actor.hasBagRoom(api.readInt()));
        } else if (s.equals("enterShop")) {
            // The first value is skipped.
            api.readInt();
            int level = api.readInt();
            int base = api.readInt();
            BeginMidlet.systemMenu.openShop(base, level);
        } else if (s.equals("saleGoods")) {
            BeginMidlet.systemMenu.openShop(-100, 0);
        } else if (s.equals("setBlast")) {
            // Reads wait flag, direction, loop count, row, column and two paths. With the wait
            // flag, the script halts and is stored as the blast's startListener.
            boolean waiting = api.readBoolean();
            int direction = api.readInt();
            int count = api.readInt();
            int row = api.readInt();
            int col = api.readInt();
            String sptPath = api.readString();
            String imgPath = api.readString();
            Projectile proj = new Projectile();
            if (waiting) {
                api.setRunning(false);
                proj.startListener = api;
            }
            proj.animation = ResourceLoader.loadSprite(imgPath, sptPath);
            proj.setFrame(direction);
            proj.setTilePosition(col, row);
            proj.setPixelPosition(col * 24 + 12, (row + 1) * 24);
            proj.loopCount = count;
            blastsActive = true;
            blasts.addElement(proj);
        } else if (s.equals("isEquipment")) {
            // Names are trimmed on both sides before comparing; any Hero or Fighter with the rank
            // and the item answers true.
            boolean isActor = api.readBoolean();
            String equipName = api.readString();
            int rank = api.readInt();
            equipName = equipName.trim();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].rank == rank) {
                            EquipItem[] equips = actors[i].equipItems;
                            for (int j = 0; j < equips.length; j++) {
                                if (equips[j] != null && equips[j].itemName.trim().equals(equipName)) {
                                    api.returnBoolean(true);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (soldiers != null) {
                for (int i = 0; i < soldiers.length; i++) {
                    if (soldiers[i].rank == rank) {
                        EquipItem[] equips = soldiers[i].equipItems;
                        for (int j = 0; j < equips.length; j++) {
                            if (equips[j] != null && equips[j].itemName.trim().equals(equipName)) {
                                api.returnBoolean(true);
                                return;
                            }
                        }
                    }
                }
            }
            api.returnBoolean(false);
        } else if (s.equals("getEquipmentLv")) {
            boolean isActor = api.readBoolean();
            String equipName = api.readString();
            int rank = api.readInt();
            equipName = equipName.trim();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].rank == rank) {
                            EquipItem[] equips = actors[i].equipItems;
                            for (int j = 0; j < equips.length; j++) {
                                if (equips[j] != null && equips[j].itemName.trim().equals(equipName)) {
                                    api.returnInt(equips[j].level);
                                    return;
                                }
                            }
                        }
                    }
                }
            } else if (soldiers != null) {
                for (int i = 0; i < soldiers.length; i++) {
                    if (soldiers[i].rank == rank) {
                        EquipItem[] equips = soldiers[i].equipItems;
                        for (int j = 0; j < equips.length; j++) {
                            if (equips[j] != null && equips[j].itemName.trim().equals(equipName)) {
                                api.returnInt(equips[j].level);
                                return;
                            }
                        }
                    }
                }
            }
            api.returnBoolean(false);
        } else if (s.equals("isHaveEquip")) {
            // Types 5 to 8 check Hero slots 0 to 3 and types 1, 3 and 4 check Fighter slots 0 to
            // 2, across every unit; other types answer false.
            boolean isActor = api.readBoolean();
            int equipType = api.readInt();
            if (isActor) {
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        EquipItem[] equips = actors[i].equipItems;
                        switch (equipType) {
                            case 5:
                                if (equips[0] != null) {
                                    api.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 6:
                                if (equips[1] != null) {
                                    api.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 7:
                                if (equips[2] != null) {
                                    api.returnBoolean(true);
                                    return;
                                }
                                break;
                            case 8:
                                if (equips[3] != null) {
                                    api.returnBoolean(true);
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
                    EquipItem[] equips = soldiers[i].equipItems;
                    switch (equipType) {
                        case 1:
                            if (equips[0] != null) {
                                api.returnBoolean(true);
                                return;
                            }
                            break;
                        case 3:
                            if (equips[1] != null) {
                                api.returnBoolean(true);
                                return;
                            }
                            break;
                        case 4:
                            if (equips[2] != null) {
                                api.returnBoolean(true);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            api.returnBoolean(false);
        } else if (s.equals("getPlaneEnterX")) {
            // Uses 16 px cells: a scroll of 160 on a 240 px screen gives 10 + 15 + 1 = 26.
            api.returnInt(tileMap.scrollX / 16 + Display2.screenWidth / 16 + 1);
        } else if (s.equals("getPlaneEnterXStr")) {
            int outX = api.readInt();
            int playerX = routeLeader.getTileX();
            int outSteps;
            // outX 0 counts from the leader to the column just past the right edge; any other
            // value counts back to the left edge.
            if (outX == 0) {
                int planeX = tileMap.scrollX / 16 + Display2.screenWidth / 16 + 1;
                outSteps = planeX - playerX;
            } else {
                outSteps = playerX - tileMap.scrollX / 16;
            }
            String outXStr = "";
            // The step count is split into "L9" chunks plus the rest: 21 steps give "L9L9L3", and
            // 18 give "L9L9L0".
            int nines = outSteps / 9;
            int rest = outSteps % 9;
            for (int i = 0; i < nines; i++) {
                outXStr = new StringBuffer().append(outXStr).append("L9").toString();
            }
            api.returnString(new StringBuffer().append(outXStr).append("L").append(rest).toString());
        } else if (s.equals("getPlaneEnterY")) {
            api.returnInt(tileMap.scrollY / 16 + Display2.screenHeight / 16 + 1);
        } else if (s.equals("getPlaneEnterYStr")) {
            // Same as getPlaneEnterXStr with rows and "U" chunks.
            int outY = api.readInt();
            int playerY = routeLeader.getTileY();
            int outSteps;
            if (outY == 0) {
                int planeY = tileMap.scrollY / 16 + Display2.screenHeight / 16 + 1;
                outSteps = planeY - playerY;
            } else {
                outSteps = playerY - tileMap.scrollY / 16;
            }
            String outYStr = "";
            int nines = outSteps / 9;
            int rest = outSteps % 9;
            for (int i = 0; i < nines; i++) {
                outYStr = new StringBuffer().append(outYStr).append("U9").toString();
            }
            api.returnString(new StringBuffer().append(outYStr).append("U").append(rest).toString());
        } else if (s.equals("hideAllActor")) {
            // true hides every route unit and false shows them all again.
            boolean result = api.readBoolean();
            if (!result) {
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
            // Sets encounters directly, and builds the shield markers when they are turned off.
            encountersEnabled = api.readBoolean();
            if (!encountersEnabled) {
                buildShields();
            }
        } else if (s.equals("getMoveTKCost")) {
            // 200 for each Hero whose dead flag is clear.
            int count = 0;
            for (int j = 0; actors != null && j < actors.length; j++) {
                if (!actors[j].dead) {
                    count++;
                }
            }
            api.returnInt(count * 200);
        } else if (s.equals("touchEnemy")) {
            enemiesEnabled = api.readBoolean();
        } else if (s.equals("isHaveGoods")) {
            // Checks the personal bag, then the tank bag, then the equipment of route units.
            // Nothing is answered when the personal bag array is null.
            if (Actor.personItems != null) {
                for (int i = 0; i < Actor.personItems.length; i++) {
                    if (Actor.personItems[i] != null) {
                        api.returnBoolean(true);
                        return;
                    }
                }
                if (Actor.tankItems != null) {
                    for (int i = 0; i < Actor.tankItems.length; i++) {
                        if (Actor.tankItems[i] != null) {
                            api.returnBoolean(true);
                            return;
                        }
                    }
                }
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
                            api.returnBoolean(true);
                            return;
                        }
                    }
                }
                api.returnBoolean(false);
            }
        } else if (s.equals("isMaxLv")) {
            // True when no route unit, and no Fighter linked to one, holds an item whose level is
            // not 9.
            api.returnBoolean(!hasActiveUnits());
        } else if (s.equals("updateLv")) {
            shiftLevels((short) api.readInt());
        } else if (s.equals("clearBgBuff")) {
            TransitionScreen.cacheImage = null;
        } else if (s.equals("createBgBuff")) {
            // Drops and rebuilds the TransitionScreen cache image.
            TransitionScreen.cacheImage = null;
            TransitionScreen.buildCache();
        } else if (s.equals("registerTime")) {
            // The timer starts from the current Display2.frameCounter; clearRegister zeroes the same
            // fields.
            BeginMidlet.gameCanvas.timerStart = Display2.frameCounter;
            BeginMidlet.gameCanvas.showTimer = true;
            BeginMidlet.getInstance().shaking = 1201;
            BeginMidlet.gameCanvas.timerLimit = api.readInt();
            BeginMidlet.gameCanvas.timeUpScript = api.readString();
        } else if (s.equals("clearRegister")) {
            BeginMidlet.gameCanvas.timerStart = 0L;
            BeginMidlet.gameCanvas.showTimer = false;
            BeginMidlet.gameCanvas.timerLimit = 0;
            BeginMidlet.gameCanvas.timeUpScript = null;
            BeginMidlet.gameCanvas.timeNumImage = null;
        } else if (s.equals("isHaveKey")) {
            System.out.println(new StringBuffer().append("Sms.isHaveKey =").append(SmsNoteScreen.haveKey).toString());
            api.returnInt(SmsNoteScreen.haveKey);
        }
    }

    /**
     * Returns -1 when the id is not in the table.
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
     * Objects are packed in a fixed order: background objects, boxList, projectileList, soldiers, then
     * actors. Each offset is the sum of the sizes before it. The enemies and effects lists are
     * never copied into cells.
     */
    private static void rebuildCells() {
        int backgroundCount = backgroundObjects.size();
        int npcCount = boxList.size();
        int effectCount = projectileList.size();
        // enemyCount stays 0, which is how hideEnemy keeps enemies out of the drawn objects.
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
            cells[i + backgroundCount] = (BaseObject) boxList.elementAt(i);
        }
        for (i = 0; i < effectCount; ++i) {
            cells[i + backgroundCount + npcCount] = (BaseObject) projectileList.elementAt(i);
        }
        for (i = 0; i < soldierCount; ++i) {
            cells[i + backgroundCount + npcCount + effectCount] = soldiers[i];
        }
        for (i = 0; i < actorCountLocal; ++i) {
            cells[i + backgroundCount + npcCount + effectCount + soldierCount] = actors[i];
        }
    }

    /**
     * Only criteria 0 compares. With sort false a smaller pixel Y sorts first, with sort true it
     * sorts last, and equal Y or any other criteria give 0.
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

    /**
     * Runs on every map load and reset, emptying every per-map list and the object array.
     */
    private static void clearLists() {
        imageCache.removeAllElements();

        // ResourceLoader's cache is cleared with the image cache, so resources from the old map
        // are not reused.
        if (ResourceLoader.cache != null) {
            ResourceLoader.cache.clear();
        }

        // 对象缓存
        backgroundObjects.removeAllElements();
        effects.removeAllElements();
        overlays.removeAllElements();
        boxList.removeAllElements();
        enemies.removeAllElements();
        projectileList.removeAllElements();
        blockRules.removeAllElements();
        scriptTiles.removeAllElements();

        // 引用置空
        if (cells != null) {
            for (int i = 0; i < cells.length; ++i) {
                cells[i] = null;
            }
            cells = null;
        }

        // The script references are dropped here with the lists.
        moveAction = null;
        activeScript = null;
    }

    /**
     * Frees the map and lists and stops particles. The party arrays and the route are left for
     * clearSteps().
     */
    public static void reset() {
        phase = 0;

        if(tileMap != null) {
            tileMap.unload();
        }
        tileMap = null;

        cells = null;

        clearLists();

        cameraTarget = null;

        // Releasing the template lets the next addThree load a fresh one.
        if(particleTemplate != null) {
            particleTemplate.release();
            particleTemplate = null;
        }

        particlesOn = false;
    }

    // 专门清除行动相关数据. 不包括地图资源
    public static void clearSteps() {
        // Drops the route and both party arrays, resets the counters and Actor's shared data, and
        // leaves map resources alone.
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
        // The state moves to 1 on the first call that finds progress at 20 or more; progress keeps
        // counting after that.
        if( progress != 1 && progress != 2 && progress != 3
                && progress >= 20 ) {
            state = 1;
            active = false;
        }

        progress = progress + 1;
    }

    // 刷新血量
    private static void refreshStates() {
        // Fighters on the route, and those linked to Heroes on the route, get full HP.
        int count = 0;

        for(int orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            int index = orders[orderIndex][1];
            switch(orders[orderIndex][0]) {
                case 0:
                    // A tank with no driver (selectedIndex -1) has nobody to heal.
                    if (actors[index].selectedIndex != -1) {
                        soldiers[actors[index].selectedIndex].currentHp = soldiers[actors[index].selectedIndex].getMaxHp();
                    }
                    break;
                case 1:
                    soldiers[index].currentHp = soldiers[index].getMaxHp();
                    break;
                default:
                    break;
            }
        }

    }

    // 按模式把技能的某项数值恢复为原始数值
    private static void applyMode(int mode) {
        // Only route entries of type 0 are visited. Item types 5 to 7 restore value 2 in mode 1
        // and value 1 in mode 2; type 8 restores values 0, 2 and 3 in modes 0, 1 and 2, copying
        // from getStats().
        EquipItem[] items = null;

        int orderIndex;
        for(orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            switch(orders[orderIndex][0]) {
                case 0:
                    items = actors[orders[orderIndex][1]].equipItems;

                    for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                        EquipItem item = items[itemIndex];
                        // An empty skill slot has nothing to restore.
                        if (item == null) {
                            continue;
                        }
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
     * Needs mapNameParts set by api1_setMapNameId; returns -1 when no part matches.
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
        // Entries are processed front to back, so each unit lands on the one before it and the
        // whole route ends on the leader's cell, sharing its move speeds.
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
                    // A Hero takes the pixel, tile and both move speeds of the entry ahead.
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
        // One step from the current tile toward the reference tile, with columns taking priority:
        // a reference to the right gives "R1", and equal tiles give "".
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
        // Shortens a route by one final step, using only its last character as the count: "R3U2"
        // becomes "R3U1", "R3U1" becomes "R3", and a two-character route ending in 1 becomes "".
        // The last character must be a digit, or Integer.valueOf throws NumberFormatException.
        System.out.println(" oldS   " + oldS);

        StringBuffer newS = new StringBuffer(oldS);// 将原始字符串转为可修改的 StringBuffer
        int len = oldS.length();
        int lastDigit = 0;

        if (len < 2) return ""; // 长度小于2的字符串不需要执行以下逻辑

        // 路线以一位数字的步数结尾
        char lastChar = oldS.charAt(len-1); // 取得 old's 的最后一位字符
        lastDigit = Integer.valueOf(String.valueOf(lastChar)); // 取得最后一位数字
        if(lastDigit > 1) { // 如果这个数字大于1
            return newS.deleteCharAt(newS.length()-1).append(String.valueOf(lastDigit - 1)).toString();
        } else if(oldS.length() > 2) {
            newS.setLength(len-2);
            return newS.toString();
        } else return "";

    }

    // 下发移动 字符串
    private void applyStep(boolean disableMovement, String route, int pendingAction, ApiArgs listener) {

        // Entry 0 gets the route as given. Each later entry gets one step toward the unit ahead,
        // followed by that unit's route shortened by one step, so the team keeps its line: "R3U2"
        // with a follower at (4, 5) and the leader at (5, 5) gives "R1R3U1". Only entry 0 gets the
        // listener, and cameraMode 1 makes the camera follow.
        cameraMode = 1;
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
                    routeList[j] = (routeList[j - 1].length() > 2 ? directionCode(tempX2, tempY2, tempX, tempY) : "")
                            + nextSuffix(routeList[j - 1]);
                }

                // An empty route is skipped and does not update tempX and tempY, so the next unit
                // aims at the last unit that got a route.
                if(routeList[j] == null || routeList[j].length() == 0) {
                    continue;
                }

                actors[orders[j][1]].setRoute(pauseMovement, routeList[j], j == 0 ? listener : null);
                if(pendingAction != -1) {
                    actors[orders[j][1]].pendingAction = pendingAction;
                }

                tempX = tempX2;
                tempY = tempY2;
            } else {
                // Entries whose type is neither 0 nor 1 are skipped.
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

                if(routeList[j] == null || routeList[j].length() == 0) {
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

    /**
     * Must run before update() spawns markers, since each marker copies markerSprite.
     */
    public final void loadImages() {
        this.markerImage = ResourceLoader.loadImage(this.markerImage, "/role/bz.png");
        this.markerSprite = ResourceLoader.loadSprite("/role/bz.sprite", this.markerImage);
    }

    // 扫描当前行动列表, 判断是否还有可行动角色
    private static boolean hasActiveUnits() {
        EquipItem[] items = null;
        int orderIndex;

        // Fighters linked to route Heroes are checked as well as the route units themselves.
        for(orderIndex = 0; orderIndex < orders.length; ++orderIndex) {
            switch(orders[orderIndex][0]) {
                case 0:
                    items = actors[orders[orderIndex][1]].equipItems;

                    for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                        // 找到一个等级不为 9 的 skill 就返回
                        if(items[itemIndex] != null && items[itemIndex].level != 9) {
                            return true;
                        }
                    }

                    int soldierIndex = actors[orders[orderIndex][1]].selectedIndex;
                    if(soldierIndex != -1) {
                        // 英雄本身没有可用的 skill, 再检查士兵
                        items = soldiers[soldierIndex].equipItems;

                        for(int itemIndex = 0; itemIndex < items.length; ++itemIndex) {
                            if(items[itemIndex] != null && items[itemIndex].level != 9) {
                                return true;
                            }
                        }
                    }
                    break;
                case 1:
                    // 士兵状态单独判断
                    items = soldiers[orders[orderIndex][1]].equipItems;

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
                    items = actors[orders[orderIndex][1]].equipItems;
                    // 先处理技能
                    shiftUnits(items, false, levelDelta, actors[orders[orderIndex][1]]);
                    int soldierIndex = actors[orders[orderIndex][1]].selectedIndex;
                    if(soldierIndex == -1) {
                        // 如果没有选中的士兵，则不处理士兵
                        break;
                    }
                    // 如果有选中的士兵，则处理士兵
                    items = soldiers[soldierIndex].equipItems;
                    shiftUnits(items, true, levelDelta, soldiers[soldierIndex]);// 处理士兵数据
                    break;
                case 1:
                    items = soldiers[orders[orderIndex][1]].equipItems;
                    shiftUnits(items, true, levelDelta, soldiers[orders[orderIndex][1]]);
                default:
                    break;
            }
        }

    }

    // 技能/道具提升等级公共实现
    private static void shiftUnits(EquipItem[] items, boolean isSoldier, short levelDelta,
                                   Actor actor) {
        // For each item below level 9, the level is set to level + levelDelta, a copy of that
        // state goes to Actor.applyEffects(), and the item's level is then set again with
        // setLevel(false, levelDelta).
        for(int itemIndex = 0; items != null && itemIndex < items.length; ++itemIndex) {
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
        // Play time is (frameCounter + tickCount) * 63 ms: 60000 ticks give 3,780,000 ms, shown as
        // "1:3" with no zero padding. The slot's first line is a fixed label followed by
        // soldiers[0].name, and the map is saved under "jb2_game" plus the slot index.
        long totalTime;
        int hours;
        int minutes;
        if (multSlots == null) {
            // With no table given, the names of all three slots are read first, so the other two
            // rows stay filled.
            multSlots = new String[3][2];
            for (int i = 0; i < multSlots.length; ++i) {
                multSlots[i] = SaveManager.loadNames(i);
            }
        }

        totalTime = (Display2.frameCounter + Display2.tickCount) * 63L;
        hours = (int)(totalTime / 3600000L);
        minutes = (int)(totalTime % 3600000L / 60000L);

        multSlots[slotIndex][0] = "主角名       " + soldiers[0].name;
        System.out.println(" hour =" + hours +
                "   minute=" + minutes);
        multSlots[slotIndex][1] = hours + ":" + minutes + "  " + instance.mapNameText;
        // saveTime stores the raw tick count, not the milliseconds shown in the slot.
        SaveManager.saveTime((Display2.frameCounter + Display2.tickCount), (byte)slotIndex);
        SaveManager.saveNames(multSlots[slotIndex], slotIndex);
        SaveManager.saveMap("jb2_game" + slotIndex);
        if (BeginMidlet.systemMenu != null) BeginMidlet.systemMenu.updateSlot(multSlots[slotIndex], slotIndex);
        SaveManager.saveChip(slotIndex);
    }

    // 根据类型发放道具/技能/宝石等
    private static void grantReward(int goodKind, int goodItemId, int goodCount, short goodLevel, boolean showReward) {
        // Kinds 0 and 2 add an ItemRecord and kinds 1 and 3 an EquipItem, loaded from its table by
        // id; the same object is added goodCount times, and a level other than 0 gives a levelled
        // copy.
        String rewardName = "";

        switch(goodKind) {
            case 0: // 药品
            case 2:
                ItemRecord itemRecord = null;
                itemRecord = new ItemRecord(goodItemId);
                itemRecord.kind = goodKind;
                itemRecord.loadFromTable();
                rewardName = itemRecord.itemName;

                for(int i = 0; i < goodCount; ++i) {
                    Actor.addToBag(itemRecord);
                }
                break;
            case 1:
            case 3:
                EquipItem equipItem = null;
                equipItem = new EquipItem(goodItemId);
                equipItem.kind = goodKind;
                equipItem.loadFromTable();
                rewardName = equipItem.itemName;
                if(goodLevel != 0) {
                    equipItem.setLevel(true, goodLevel);
                    EquipItem copy = new EquipItem();
                    equipItem.copyTo(copy);
                    equipItem = copy;
                }

                for(int i = 0; i < goodCount; ++i) {
                    Actor.addToBag(equipItem);
                }
                break;
            default:
                break;
        }

        // The message is the reward name with "X" and the count after it, shown with a 60-frame
        // interval.
        if(showReward) {
            DialogBox.showingMoney = true;
            DialogBox.frameInterval = 60;
            DialogBox.frameCounter = 0;
            DialogBox.isTalking = true;
            DialogBox.alignMode = 0;
            BeginMidlet.getInstance().showDialogText("\u83b7\u5f97\uff1a" + rewardName + "X" + goodCount);
        }

    }

    // 根据脚本指令设置 NPC
    private static void forwardToNpc(ApiArgs script, String npcId, boolean bindListener) {
        // The second parameter is the command passed on to the sprite's callApi(); with
        // bindListener the script becomes the sprite's endListener. An unknown id is only logged.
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
    private static void createBox(ApiArgs script, String fileName, String confPath) {
        // Reads row, column, label and id. A box already open in BoxState starts on frame 1, and
        // addSprite() puts it into cells.
        int cell = script.readInt();
        int tileX = script.readInt();
        String text = script.readString();
        int dbid = script.readInt();

        Box box = new Box(dbid);
        box.setTilePosition(tileX, cell);

        // 计算出箱子对应的像素坐标
        int pixelX = tileX * 24 + 12;
        int pixelY = (cell + 1) * 24;
        box.setPixelPosition(pixelX, pixelY);
        box.animation = ResourceLoader.loadSprite(fileName, confPath);
        box.label = "" + text;
        if(BoxState.isBoxOpen(dbid)) {
            box.setFrame(1);
        } else {
            box.setFrame(0);
        }

        addSprite(box);
    }
}
