package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene extends BaseScreen implements ApiListener{
    public static TileMap engine;
    public static MapScene instance;
    /**
     * Camera speeds are in thousandths of a pixel per frame: 12000 gives 12 px. baseTimeout is
     * used as the vertical speed.
     */
    public static int cameraSpeedY = 12000;
    public static int baseTimeout = 12000;
    private static BaseObject[] cells;
    private static BaseObject cursor;
    public static Actor cursor2;
    private static Vector backgroundObjects = new Vector<>();
    private static Vector npcs = new Vector<>();
    private static Vector enemies = new Vector<>();
    public static Vector effects = new Vector<>();
    private static Vector overlays = new Vector<>();
    private static Vector blasts = new Vector<>();
    public static Vector extraList = new Vector<>();
    private static Vector blockRules = new Vector<>();
    public static Vector layers;
    private static Vector floatingLabels;
    public static Hero actors[];
    public static Fighter soldiers[];
    public static int loadedActors = 0;
    public static int actorCount = 0;
    public static int orders[][];
    public static int phase;
    private static int busy;
    private static Sprite currentRole;
    private boolean viewTargetIsTemp;
    private static ScriptContext activeAction;

    private static int counter = 0;
    private static boolean useSprite = true;

    private static ScriptContext moveAction;
    private static ScriptContext activeScript;
    private static int frameCounter;
    private static int slotY;
    private static AnimSprite mainMapSprite;
    private static AnimSprite buySprite;
    private static int boxId;
    private static Vector imageCache = new Vector<>();
    private static boolean controlActive;
    private static boolean backgroundActive;
    public static AnimSprite hud;
    private static Vector history = new Vector<>();
    private static Overlay dialog;
    private static int moveMode = 2;
    private int[][] cameraHistory;
    private int pathIndex;
    private int cameraHistoryIndex;

    public static int playerSpeed = 6000;
    public static int playerSpeedX = 6000;
    private int scrollSpeed;
    private int targetCol;
    private String[] layoutData;
    private boolean moving;
    public static String currentMapName;
    public static int teamTable[][];
    public int mapNameId = 0;
    private String mapNameText;
    private static MarkerSprite currentMarker;
    private static Image background;

    private static AnimSprite gateSprite;
    private static int moveCount = 0;
    private boolean firstFrame = true;
    private int delay;
    public String mapKey;
    private boolean walking = false;
    /**
     * startX/encounterCount and endX/endY are the tile corners of the marker area checked in
     * update().
     */
    public short startX;
    public short encounterCount;
    public short endX;
    public short endY;
    private Image markerImage;
    private AnimSprite markerSprite;
    private byte stepCounter = 0;
    private byte stepInterval = 2;
    private Vector moveMarkers = new Vector<>();
    private boolean effectsEnabled = true;
    private static int frame = 0;
    private static short siteX;
    private static short siteY;
    private static int limit = 10;
    private static AnimSprite overlay;
    private static boolean dirtyFlag;
    /**
     * These signs (+1 or -1) set the particle drift direction on each axis.
     */
    private static byte randomSignX = 1;
    private static byte randomSignY = 1;
    private boolean exitPending = false;
    private byte exitCounter = 0;
    public static boolean hudVisible = true;
    public static boolean menuVisible = true;
    private static boolean firstEnter = true;
    private int lastEventId = 99;
    public static boolean inBattle = false;
    public static boolean dirty = false;
    public static boolean pauseFlag = false;
    private static boolean waitingInput = false;
    private static String[] tipTexts;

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
            // The enemy layout file is opened once and shared through BattleScene.enemyDb. Table 1
            // holds the layout strings.
            this.layoutData = (String[]) BattleScene.enemyDb.readTable(1);
        }
    }

    /**
     * 重置场景状态，并按数量重新分配雇佣兵与队员数组。
     *
     * @param isNewScene 未使用
     */
    public final void reset(boolean isNewScene) {
        this.state = 0;
        this.active = true;
        this.canDraw = true;
        this.canUpdate = true;
        busy = 0;
        // Arrays are only replaced when the count is positive. A count of 0 keeps the previous
        // arrays and their units.
        if (this.loadedActors > 0) {
            this.soldiers = new Fighter[this.loadedActors];
        }
        if (actorCount > 0) {
            this.actors = new Hero[actorCount];
        }
        // This holds 20 camera path points of {tileX, tileY}, used by camera mode 3.
        this.cameraHistory = new int[20][2];
        this.orders = (int[][]) null;
    }

    // ======================== 消息管理 ========================
    /**
     * 从消息历史中移除指定文本的所有消息。
     *
     * @param text 要移除的消息文本
     */
    private static void removeMessage(String text) {
        LabelItem item;
        int size = history.size();
        // The loop runs backwards so removing an element does not skip its neighbour. Every
        // message with this text is removed.
        for (int i = size - 1; i >= 0; i--) {
            item = (LabelItem) history.elementAt(i);
            if (item.label.equals(text)) {
                history.removeElementAt(i);
            }
        }
    }

    /**
     * 从缓存中移除指定图片
     * @param image 待移除的图片
     */
    public static void removeImage(Image image) {
        int size = imageCache.size();
        ImageEntry entry = null;
        for (int i = 0; i < size; i++) {
            entry = (ImageEntry) imageCache.elementAt(i);
            if (entry.image == image) {
                // Only the first entry holding this exact image instance is removed.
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
        ImageEntry entry;
        int size;
        int i;
        System.out.println(new StringBuffer().append("imageName =").append(imageName).toString());
        if (hasImage(imageName)) {
            size = imageCache.size();
            // The newest cache entry wins when names repeat.
            for (i = size - 1; i >= 0; i--) {
                entry = (ImageEntry) imageCache.elementAt(i);
                if (entry.name.equals(imageName)) {
                    return entry.image;
                }
            }
            Logger.log(new StringBuffer().append("getNpcImage wrong:").append(imageName).toString());
            return null;
        }
        entry = new ImageEntry(null);
        entry.name = imageName;
        entry.image = ImageLoader2.loadImage(entry.image, imageName);
        imageCache.addElement(entry);
        return entry.image;
    }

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
        // busy is also the camera mode read by update(). Writing slotY into it changes that mode
        // until restoreState() clears it to 0.
        phase = frameCounter;
        busy = slotY;
    }

    /**
     * 从phase变量恢复动作编号到当前动作编号。
     */
    public static void restoreState() {
        frameCounter = phase;
        phase = 0;
        slotY = busy;
        busy = 0;
    }

    /**
     * 设置当前动作及其状态（是否等待、相机跟随模式、动作关联脚本）。
     *
     * @param isRunning 是否等待动作完成
     * @param frames 相机跟随模式
     * @param context 动作关联脚本
     */
    private static void setActiveAction(boolean isRunning, int frames, ScriptContext context) {
        // When isRunning is true, context must be non-null. It stays disabled until update() sees
        // the camera arrive, and only then continues.
        busy = frames;
        if (isRunning) {
            activeAction = context;
            context.setEnabled(false);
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
        backgroundObjects.addElement(sprite);
        rebuildObjectList();
    }

    /**
     * 从背景对象列表中移除指定id的精灵。
     *
     * @param id 精灵id
     */
    private static void removeBgObjectsById(int id) {
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) backgroundObjects.elementAt(i);
            if (sprite.id == id) {
                // All matching sprites are removed, but cells is not rebuilt. The removed sprites
                // stay in cells until the next rebuildObjectList().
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
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) backgroundObjects.elementAt(i);
            // Searching from the end returns the most recently added sprite with this id.
            if (sprite.id == id) {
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
        npcs.addElement(sprite);
        rebuildObjectList();
    }

    /**
     * 从NPC列表中移除指定id的精灵。
     *
     * @param id 精灵id
     */
    private static void removeSpriteById(int id) {
        int size = npcs.size();
        for (int i = size - 1; i >= 0; i--) {
            Box sprite = (Box) npcs.elementAt(i);
            if (sprite.id == id) {
                npcs.removeElementAt(i);
                // Only the first match from the end is removed, and then cells is rebuilt.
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
    private static Box findSprite(int id) {
        int size = npcs.size();
        for (int i = size - 1; i >= 0; i--) {
            Box sprite = (Box) npcs.elementAt(i);
            if (sprite.id == id) {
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
    public static void addOverlay(GameState overlay) {
        // Overlays are stored in the enemies list and share its slot range in cells.
        enemies.addElement(overlay);
        rebuildObjectList();
    }

    /**
     * 重新构建精灵列表，将所有可绘制对象按顺序存入cells数组。
     */
    public static void rebuildObjectList() {
        int bgCount = backgroundObjects.size();
        int npcCount = npcs.size();
        int enemyCount = enemies.size();
        int extraCount = extraList.size();
        // 队员数量
        int partyCount = 0;
        // 雇佣兵数量
        int soldierCount = 0;
        if (soldiers != null) {
            soldierCount = soldiers.length;
        }
        if (actors != null) {
            partyCount = actors.length;
        }
        // cells is built in a fixed order: background, npcs, enemies, extraList, soldiers, actors.
        // Example: 3, 2, 0, 1, 4 and 2 entries give 12 cells, with actors at indices 10 and 11.
        // Call this again after any of these lists or arrays change.
        cells = new BaseObject[bgCount + 0 + npcCount + enemyCount + extraCount + soldierCount + partyCount];
        for (int i = 0; i < bgCount; i++) {
            cells[i] = (BaseObject) backgroundObjects.elementAt(i);
        }
        for (int i = 0; i < npcCount; i++) {
            cells[i + bgCount] = (BaseObject) npcs.elementAt(i);
        }
        for (int i = 0; i < enemyCount; i++) {
            cells[i + bgCount + npcCount] = (BaseObject) enemies.elementAt(i);
        }
        for (int i = 0; i < extraCount; i++) {
            cells[i + bgCount + npcCount + enemyCount] = (BaseObject) extraList.elementAt(i);
        }
        for (int i = 0; i < soldierCount; i++) {
            cells[i + bgCount + npcCount + enemyCount + extraCount] = soldiers[i];
        }
        for (int i = 0; i < partyCount; i++) {
            cells[i + bgCount + npcCount + enemyCount + extraCount + soldierCount] = actors[i];
        }
    }

    // ======================== 地图加载 ========================
    /**
     * 加载指定地图，设置视图大小并重建对象列表。
     *
     * @param mapName 地图文件路径
     */
    public final void loadMap(String mapName) {
        System.out.println(new StringBuffer().append("initBGX :").append(mapName).toString());
        if (engine != null) {
            // The previous map is unloaded and the shared renderer cleared before the next map is
            // loaded.
            engine.unload();
            TileMap.mapRenderer = null;
            engine = null;
        }
        engine = ImageLoader2.loadTileMap(mapName, this, this);
        engine.setViewSize(Display2.screenWidth, Display2.screenHeight);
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
        Display2.applyShake(g);
        if (engine != null) {
            engine.paint(g);
        }
        if (cursor != null) {
            // cursor is drawn for one frame only and then cleared, so it must be set again every
            // frame to stay visible.
            cursor.draw(g, cursor.getPixelX() - engine.scrollX, cursor.getPixelY() - engine.scrollY);
            cursor = null;
        }
        // Shake applies only to the map and cursor. Banner and HUD are drawn unshaken.
        Display2.resetShake(g);
        MapScene self;
        if (moving) {
            self = this;
            // The post-increment fires on the fourth rendered frame after exitPending is set
            // (counter values 0, 1, 2, then 3 > 2).
            if (self.exitPending && self.exitCounter++ > 2) {
                BeginMidlet.getInstance().showDialog("\u7275\u5f15,\u4e0d\u7275\u5f15", true, 0);
                self.canDraw = false;
                self.exitPending = false;
                self.exitCounter = 0;
            }
        }
        // mapNameId counts the frames the map name banner is still shown.
        if (mapNameId > 0) {
            ImageHelper.drawPanel(g, 20, 5, Display2.screenWidth - 40, Counters.font.getHeight() + 6);
            g.setColor(0xffff00);
            // Anchor 17 is Graphics.HCENTER | Graphics.TOP.
            g.drawString(mapNameText, Display2.screenWidth / 2, 10, 17);
            mapNameId--;
        }
        AnimSprite animSprite;
        int markerCount;
        if (mapKey != null && engine.fileName.equals(mapKey)) {
            markerCount = moveMarkers.size();
            for (int i = markerCount - 1; i >= 0; i--) {
                animSprite = (AnimSprite) moveMarkers.elementAt(i);
                // isInView returns true when the point is outside the view. Such markers are
                // dropped rather than drawn. The loop runs backwards so removals do not skip
                // elements.
                if (isInView(animSprite.getX(), animSprite.getY())) {
                    moveMarkers.removeElementAt(i);
                } else {
                    animSprite.draw(g, animSprite.getX() - engine.scrollX, animSprite.getY() - engine.scrollY);
                    if (animSprite.isFinished()) {
                        moveMarkers.removeElementAt(i);
                    } else {
                        animSprite.advance();
                    }
                }
            }
            markerCount = moveMarkers.size();
        }
        // HUD sprites are loaded lazily on first use and hidden while a DialogBox is the top
        // layer.
        if (!(Display2.topLayer() instanceof DialogBox)) {
            if (mainMapSprite == null) {
                mainMapSprite = ImageLoader2.loadSprite("/role/mainMapKsp.sprite", "/role/mainMapKsp.png");
            }
            mainMapSprite.draw(g, 2, Display2.screenHeight);
            mainMapSprite.advance();
            if (buySprite == null) {
                buySprite = ImageLoader2.loadSprite("/role/buy.sprite", "/role/buy.png");
            }
            buySprite.draw(g, Display2.screenWidth, Display2.screenHeight);
            buySprite.advance();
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
        // Returns true when the point is outside the view. The view is widened by 24 px to the
        // right and 48 px below. Example: scrollX 100 on a 240 px screen keeps x from 100 to 364.
        return x < engine.scrollX || x > engine.scrollX + Display2.screenWidth + 24 || y < engine.scrollY || y > engine.scrollY + Display2.screenHeight + 48;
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
        // x is the horizontal centre and y the bottom edge. Returns true when the rectangle lies
        // wholly outside the view plus a 24 px margin.
        return x + width / 2 < engine.scrollX || x - width / 2 > engine.scrollX + Display2.screenWidth + 24 || y < engine.scrollY || y - height > engine.scrollY + Display2.screenHeight + 24;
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
        if (!pauseFlag) {
            self = this;
            // 按指令表移动队员
            for (direction = 1; (this.orders != null) && (direction < this.orders.length); direction++) {
                type = this.orders[direction][0];
                value1 = this.orders[direction][1];
                switch (type) {
                    case 0:
                        if ((this.actors[value1] != null) && (this.actors[value1].isReady())) {
                            self.moveUnit(this.actors[value1], direction);
                            break;
                        }
                        if ((this.actors[value1] != null) && (!this.actors[value1].isReady())) {
                            this.actors[value1].advanceMove();
                        }
                        break;
                    case 1:
                        if ((this.soldiers[value1] != null) && (this.soldiers[value1].isReady())) {
                            self.moveUnit(this.soldiers[value1], direction);
                            break;
                        }
                        if ((this.soldiers[value1] != null) && (!this.soldiers[value1].isReady())) {
                            this.soldiers[value1].advanceMove();
                        }
                        break;
                }
            }
        }
        self = this;
        // busy selects the camera mode. 1 follows a unit picked through orders or soldiers. 2
        // follows currentRole. 3 walks the cameraHistory path. In modes 1 and 2 the paused
        // activeAction is re-enabled once the camera is close enough or has reached its target.
        if (busy == 1) {
            if (cursor2 != null) {
                if (useSprite) {
                    direction = this.orders[counter][0];
                    type = this.orders[counter][1];
                    if (direction == 0) {
                        tempX = actors[type].getX();
                        tempY = actors[type].getY();
                    } else if (direction == 1) {
                        tempX = soldiers[type].getX();
                        tempY = soldiers[type].getY();
                    }
                } else {
                    tempX = soldiers[counter].getX();
                    tempY = soldiers[counter].getY();
                }
                // The unit counts as centred inside an open window 48 px wide, offset 12 px right
                // of screen centre. Example: width 240, scrollX 0 gives 108 < x < 156. Vertically
                // the window is 72 px tall around the centre.
                if ((engine != null)
                        && (tempX > engine.scrollX + (Display2.screenWidth / 2) + (24 / 2) - 24)
                        && (tempX < engine.scrollX + (Display2.screenWidth / 2) + (24 / 2) + 24)
                        && (tempY > engine.scrollY + (Display2.screenHeight / 2) - 24 - (24 / 2))
                        && (tempY < engine.scrollY + (Display2.screenHeight / 2) + 24 + (24 / 2))) {
                    if (activeAction != null) {
                        activeAction.setEnabled(true);
                        activeAction = null;
                    }
                } else {
                    int[] clamped = clampScroll(tempX - (Display2.screenWidth / 2), tempY - (Display2.screenHeight / 2));
                    value1 = clamped[0];
                    value2 = clamped[1];
                    cameraX0 = Math.max(value1, 0);
                    cameraY0 = Math.max(value2, 0);
                    if ((engine.scrollX == cameraX0) && (engine.scrollY == cameraY0) && (activeAction != null)) {
                        activeAction.setEnabled(true);
                        activeAction = null;
                    }
                }
            }
        } else if (busy == 2) {
            if (currentRole != null) {
                int[] clamped = clampScroll(currentRole.getPixelX() - (Display2.screenWidth / 2), currentRole.getPixelY() - (Display2.screenHeight / 2));
                int targetX = clamped[0];
                int targetY = clamped[1];
                if ((engine.scrollX == targetX) && (engine.scrollY == targetY)) {
                    if (activeAction != null) {
                        activeAction.setEnabled(true);
                        activeAction = null;
                    }
                    if (viewTargetIsTemp) {
                        currentRole = null;
                    }
                }
            }
        } else if (busy == 3) {
            int[] step = null;
            // cameraHistory is used as a ring of 20 tile points, so only the last 20 of the
            // cameraHistoryIndex entries are reachable. The path ends when pathIndex catches up
            // with cameraHistoryIndex.
            if (pathIndex < cameraHistoryIndex) {
                step = cameraHistory[pathIndex % cameraHistory.length];
            }
            if (step == null) {
                busy = 0;
                pathIndex = 0;
                cameraHistoryIndex = 0;
                ScriptContext.cameraPathActive = false;
            } else {
                // Path points are tile coordinates; 24 is the tile size in pixels, so tile (3,2)
                // targets scroll (72,48).
                int targetX = step[0] * 24;
                int targetY = step[1] * 24;
                clampScroll(targetX, targetY);
                // A point also counts as reached when the map edge stops the camera short of it.
                // Otherwise a point near the right or bottom edge, or with a negative coordinate,
                // would never be reached and the path would stall.
                boolean atEdgeX = ((engine.scrollX == targetX) && ((engine.scrollY == targetY || step[1] + engine.getViewHeight() / 24 >= engine.getMapHeight() || step[0] < 0)));
                boolean atEdgeY = ((engine.scrollY == targetY) && (step[0] + engine.getViewWidth() / 24 >= engine.getMapWidth() || step[1] < 0));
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
        while ((actors != null) && (i < this.actors.length)) {
            if ((this.actors[i] != null) && !this.actors[i].dead) {
                // orders must be non-null here whenever a live actor or soldier exists, because
                // its length is read.
                self.moveUnit(this.actors[i], this.orders.length);
            }
            i++;
        }
        int j = 0;
        while ((soldiers != null) && (j < this.soldiers.length)) {
            if ((this.soldiers[j] != null) && !this.soldiers[j].dead) {
                self.moveUnit(this.soldiers[j], this.orders.length);
            }
            j++;
        }
        if (dirty) {
            // Steps are relinked before routes are rebuilt. The flag is cleared only after both
            // have run.
            this.relinkSteps();
            this.rebuildRoutes();
            dirty = false;
        }
        if (engine != null) {
            engine.updateAnimations();
        }
        if (mapKey != null && engine.fileName.equals(mapKey)) {
            int tileX = cursor2.getTileX();
            int tileY = cursor2.getTileY();
            // The area is the inclusive rectangle between corners (startX, encounterCount) and
            // (endX, endY), and the corners may come in either order.
            if ((tileX <= Math.max((int) startX, (int) endX))
                    && (tileX >= Math.min((int) startX, (int) endX))
                    && (tileY <= Math.max((int) encounterCount, (int) endY))
                    && (tileY >= Math.min((int) encounterCount, (int) endY))) {
                walking = true;
            } else {
                walking = false;
            }
        }
        // A marker is spawned every stepInterval frames while walking.
        if (walking && ++this.stepCounter % this.stepInterval == 0) {
            if (this.startX <= this.endX) {
                cameraX = DataReader.randomInt(this.startX, this.endX);
            } else {
                cameraX = DataReader.randomInt(this.endX, this.startX);
            }
            if (this.encounterCount <= this.endY) {
                cameraY = DataReader.randomInt(this.encounterCount, this.endY);
            } else {
                cameraY = DataReader.randomInt(this.endY, this.encounterCount);
            }
            AnimSprite marker = new AnimSprite(this.markerSprite);
            // The marker sits at the tile's horizontal centre and bottom edge. Example: tile (3,4)
            // gives (84,120).
            marker.setPosition(cameraX * 24 + (24 / 2), (cameraY + 1) * 24);
            marker.setState(0);
            this.moveMarkers.addElement(marker);
            // stepCounter is a byte, so it is reset after passing 100 and never reaches the byte
            // limit of 127.
            if (this.stepCounter > 100) {
                this.stepCounter = 0;
            }
        }
        if (dirtyFlag) {
            sprite = overlay;
            // Particles spawn in bursts, every limit frames. limit is re-rolled between siteX and
            // siteY after each burst.
            if (++frame > limit) {
                limit = DataReader.randomInt(siteX, siteY);
                frame = 0;
                if (floatingLabels == null) {
                    floatingLabels = new Vector();
                }
                int labelCount = DataReader.randomInt(1, 3);
                for (i = 0; i < labelCount; i++) {
                    AnimSprite particleSprite = ImageLoader2.copySprite(sprite);
                    Actor2 particle = new Actor2();
                    particle.sprite = particleSprite;
                    int speedX = DataReader.randomInt(1, 5);
                    int speedY = DataReader.randomInt(4, 10);
                    particle.offsetX = (short) ((short) speedX * randomSignX);
                    particle.setPhase(DataReader.scale(particleSprite.getDuration()));
                    particle.offsetY = (short) ((short) speedY * randomSignY);
                    int spawnX = DataReader.randomInt(0, Display2.screenWidth);
                    int spawnY;
                    // Particles away from the side edges start on the top edge when falling down
                    // (randomSignY > 0), otherwise on the bottom edge. Near the left or right edge
                    // they start at a random height.
                    if (spawnX > 10 && spawnX < Display2.screenWidth - 10) {
                        spawnY = randomSignY > 0 ? 0 : Display2.screenHeight;
                    } else {
                        spawnY = DataReader.randomInt(0, Display2.screenHeight);
                    }
                    particle.setPosition(spawnX, spawnY);
                    floatingLabels.addElement(particle);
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
        // The target is clamped to 0..mapPixels-screen. Example: a 40-tile map is 960 px wide; on
        // a 240 px screen the largest scrollX is 720, so a target of 800 becomes 720. If the map
        // is narrower than the screen, the bound goes negative and the max below turns it into 0.
        int cameraX0 = Math.min(targetX, engine.getMapWidth() * 24 - Display2.screenWidth);
        int cameraY0 = Math.min(targetY, engine.getMapHeight() * 24 - Display2.screenHeight);
        int sX = Math.max(cameraX0, 0);
        int sY = Math.max(cameraY0, 0);
        // Side effect: besides returning the clamped target, this moves the camera one step toward
        // it, at most baseTimeout/1000 pixels vertically and cameraSpeedY/1000 horizontally per
        // call (12 px each with the defaults). Callers rely on calling it once per frame to pan
        // the camera.
        if (engine.scrollY < sY) {
            engine.scrollBy(0, Math.min(baseTimeout / 1000, sY - engine.scrollY));
        } else if (engine.scrollY > sY) {
            engine.scrollBy(0, Math.max(-baseTimeout / 1000, sY - engine.scrollY));
        }
        if (engine.scrollX < sX) {
            engine.scrollBy(Math.min(cameraSpeedY / 1000, sX - engine.scrollX), 0);
        } else if (engine.scrollX > sX) {
            engine.scrollBy(Math.max(-cameraSpeedY / 1000, sX - engine.scrollX), 0);
        }
        result[0] = sX;
        result[1] = sY;
        return result;
    }

    /**
     * 尝试让主角向左移动一格，受阻时尝试上下绕行。
     */
    private void stepHero() {
        int nextCol = this.cursor2.getTileX() - 1;
        int row = this.cursor2.getTileY();
        // The hero steps one tile left. When blocked by blocks or triggers it halts and, in
        // moveMode 2, interacts. Otherwise it detours down, then up, provided both the target
        // column and the current column are walkable on that row.
        if (this.isWalkable(nextCol, row)) {
            this.cursor2.setCell(nextCol, row);
            this.cursor2.setFrame(5);
            // phase is shared with saveState()/restoreState().
            this.phase = 2;
        } else if (!this.isClearOfBlocks(nextCol, row) || !this.isClearOfTriggers(nextCol, row)) {
            this.cursor2.setFrame(5);
            this.cursor2.halt();
            if (moveMode == 2) {
                this.interact();
            }
        } else if (this.isWalkable(nextCol, row + 1) && this.isWalkable(nextCol + 1, row + 1)) {
            this.moveDown();
        } else if (this.isWalkable(nextCol, row - 1) && this.isWalkable(nextCol + 1, row - 1)) {
            this.moveUp();
        } else {
            this.cursor2.setFrame(5);
            this.cursor2.halt();
            if (moveMode == 2) {
                this.interact();
            }
        }
    }
}
