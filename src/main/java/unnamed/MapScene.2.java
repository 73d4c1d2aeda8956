package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Map screen: hero movement, boarding and leaving tanks, and touch
 * triggers on boxes and blocking objects.
 */
public final class MapScene extends BaseScreen implements ApiListener {

    // ================================================================
    // CORE ENGINE
    // ================================================================

    public static TileMap engine;
    public static int cameraSpeedY = 12000;
    public static int baseTimeout = 12000;

    // ================================================================
    // MAP OBJECTS
    // ================================================================

    private static BaseObject[] cells;
    private static BaseObject cursor;
    public static Actor cursor2;

    // ================================================================
    // OBJECT COLLECTIONS
    // ================================================================

    private static Vector backgroundObjects  = new Vector(); // Blocking objects with touch triggers
    private static Vector npcs         = new Vector(); // Boxes with scripts
    private static Vector blasts            = new Vector();
    private static Vector blockRules     = new Vector(); // Block terrain rules
    public static Vector layers; // Shield markers
    private static Vector floatingLabels;

    // ================================================================
    // HERO & TANK STATE
    // ================================================================

    public static Hero[] actors;          // Array of heroes on the map
    public static Fighter[] soldiers;     // Array of tanks
    public static int[][] orders;         // Per unit: {0 = hero / 1 = tank, index}

    // ================================================================
    // TURN & COMBAT STATE
    // ================================================================

    public static int phase;
    
    private static int counter = 0;
    private static ApiArgs activeScript; // Active scripted event
    private static int frameCounter;
    private static int boxId;

    // ================================================================
    // MAP STATE
    // ================================================================

    private static int moveMode = 2; // 2: bumping into something interacts with it

    private int pathIndex;
    private int cameraHistoryIndex;
    private int scrollSpeed;

    // ================================================================
    // VISUALS
    // ================================================================

    private static MarkerSprite currentMarker;
    private static Image background;
    private static Sprite2 gateSprite; // Shared shield sprite

    // ================================================================
    // UI/UX STATE
    // ================================================================

    private boolean autoMode = true;
    public static boolean encountersEnabled = true;

    private static boolean awaitingInput = true;

    public static boolean dirty = false;

    // ================================================================
    // INPUT HANDLING
    // ================================================================

    private void moveRight() {
        int targetX = ((Actor) cursor2).getTileX() + 1;

        // 1. NORMAL
        if (isWalkable(targetX, ((Actor) cursor2).getTileY())) {
            ((Actor) cursor2).setTile(targetX, ((Actor) cursor2).getTileY());
            ((Actor) cursor2).setFrame(7);
            phase = 2;
            return;
        }

        // 2. OBSTACLE: a block or a box stands in the way
        if (!isClearOfBlocks(targetX, ((Actor) cursor2).getTileY())
                || !isClearOfTriggers(targetX, ((Actor) cursor2).getTileY())) {
            ((Actor) cursor2).setFrame(7);
            ((Actor) cursor2).refresh();

            if (moveMode == 2) {
                interact();
            }
            return;
        }

        // 3. TERRAIN: try to slide around the corner
        // Priority 1: DOWN (Down and Down-Left walkable)
        if (isWalkable(targetX, ((Actor) cursor2).getTileY() + 1)
                && isWalkable(targetX - 1, ((Actor) cursor2).getTileY() + 1)) {
            // moveDown succeeds on its first check here because (x, y + 1) was just found
            // walkable, so a slide never bounces back.
            moveDown();
            return;
        }

        // Priority 2: UP (Up and Up-Left walkable)
        if (isWalkable(targetX, ((Actor) cursor2).getTileY() - 1)
                && isWalkable(targetX - 1, ((Actor) cursor2).getTileY() - 1)) {
            // moveUp succeeds at once here because (x, y - 1) was just found walkable.
            moveUp();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        ((Actor) cursor2)
                .setFrame(7);
        ((Actor) cursor2)
                .refresh();

        if (moveMode == 2) {
            interact();
        }
    }

    private void moveUp() {
        int px = ((Actor) cursor2).getTileX();
        int py = ((Actor) cursor2).getTileY() - 1;

        // 1. NORMAL
        if (isWalkable(px, py)) {
            ((Actor) cursor2).setTile(px, py);
            ((Actor) cursor2).setFrame(6);
            phase = 2;
            return;
        }

        // 2. OBSTACLE
        if (!isClearOfBlocks(px, py) || !isClearOfTriggers(px, py)) {
            // Move failed
            ((Actor) cursor2).setFrame(6);
            ((Actor) cursor2).refresh();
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
            // (x + 1, y) was just found walkable, so moveRight takes its normal step.
            moveRight();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        ((Actor) cursor2).setFrame(6);
        ((Actor) cursor2).refresh();
        if (moveMode == 2) {
            interact();
        }

    }

    private void moveDown() {
        int px = ((Actor) cursor2).getTileX();
        int py = ((Actor) cursor2).getTileY() + 1;

        // 1. NORMAL
        if (isWalkable(px, py)) {
            ((Actor) cursor2).setTile(px, py);
            ((Actor) cursor2).setFrame(4);
            phase = 2;
            return;
        }

        // 2. OBSTACLE
        if (!isClearOfBlocks(px, py) || !isClearOfTriggers(px, py)) {
            // Move failed
            ((Actor) cursor2).setFrame(4);
            ((Actor) cursor2).refresh();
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
            // (x + 1, y) was just found walkable, so moveRight takes its normal step.
            moveRight();
            return;
        }

        // 4. FINAL FALLBACK: bump & interact
        ((Actor) cursor2).setFrame(4);
        ((Actor) cursor2).refresh();
        if (moveMode == 2) {
            interact();
        }

    }

    public static boolean isWalkable(int tx, int ty) {
        // 1. Bounds Check
        if (tx < 0 || tx >= engine.getMapWidth() || ty < 0 || ty >= engine.getMapHeight()) {
            return false;
        }
        // A cursor unit with experience 1 walks on any tile inside the map, skipping terrain, box
        // and block checks. cursor2 must be set before this is called.
        if (((Actor) cursor2).experience == 1) {
            return true;
        }
        // 2. Terrain Layer Check
        // We check all layers. If ANY layer blocks, the tile is solid.
        boolean terrainClear = true;
        if (tx < 0 || tx >= engine.getMapWidth() || ty < 0 || ty >= engine.getMapHeight())
            terrainClear = false;
        else {
            int layerCount = engine.getLayerCount();

            for (int i = 0; i < layerCount; i++) {

                // A missing second layer ends the scan, so layers after it are not checked either.
                if (i == 1 && engine.getLayer(1) == null)
                    break; // the second layer is optional

                PackedGrid pt = engine.getTile(i, tx, ty);
                if (pt != null) {
                    int height = pt.getHeight();
                    // a tile of kind 0 blocks, as do zone and rule restrictions
                    boolean isSolid = pt.kind == 0 || !MapScene.canPassZone(height, (byte) 0)
                            || !MapScene.isRuleAllowed(tx, ty, (byte) 0);

                    if (isSolid) {
                        terrainClear = false;
                        break;
                    }
                    // In debug mode any tile with a positive width also blocks.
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

    private static boolean isClearOfBlocks(int cellX, int cellY) {
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite b = (Sprite) backgroundObjects.elementAt(i);
            // Mirrored objects never block movement. The hit area is taken with min and max, so a
            // negative hitWidth reaches left: cellX 5 with hitWidth -2 covers columns 3 to 5.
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

    private static boolean isClearOfTriggers(int cellX, int cellY) {
        // Check for a box at this position
        int size = npcs.size();
        // Boxes block only their own tile.
        for (int i = size - 1; i >= 0; i--) {
            Box b = (Box) npcs.elementAt(i);
            if (b.getTileX() == cellX && b.getTileY() == cellY) {
                return false; // Found box = blocked
            }
        }
        return true; // No box = clear
    }

    /**
     * Type 0 always passes. Otherwise each order entry is checked in turn. A unit with state 1
     * blocks every type except 3. A hero entry blocks any type other than 2, and the first entry
     * on type 2 passes at once. A tank entry blocks types other than 1 when moving (moveType 0),
     * and blocks type 1 when leaving a tank (moveType 1). Every refusal that shows a tip does so
     * as a side effect, so a walkability test can pop a message.
     */
    private static boolean canPassZone(int nodeType, byte moveType) {
        if (nodeType == 0)
            return true; // free tile

        if (orders != null) {
            for (int tid = 0; tid < orders.length; tid++) {
                switch (orders[tid][0]) {
                    // hero on foot
                    case 0 -> {
                        if (actors[orders[tid][1]].state == 1 && nodeType != 3) {
                            return false;
                        }

                        if (nodeType != 2) {
                            showMessage("\u8bf7\u65ad\u5f00\u62d6\u5f15\u6216\u4e0b\u673a\u5173\u4eba(\u517d)\u624d\u80fd\u8fdb\u5165",
                                    50);
                            return false;
                        }
                        if (nodeType == 2 && tid == 0) {
                            return true;
                        }
                    }

                    // tank
                    case 1 -> {
                        if (soldiers[orders[tid][1]].state == 1 && nodeType != 3) {
                            return false;
                        }

                        if (nodeType != 1 && moveType == 0) {
                            showMessage("\u8bf7\u7b2c\u4e00\u4e3b\u89d2\u4e58\u5750\u5766\u514b\u624d\u80fd\u901a\u884c", 50);
                            return false;
                        }
                        if (nodeType == 1 && moveType == 1) {
                            showMessage("\u6b64\u5904\u4e0d\u53ef\u4e58\u964d\u6218\u8f66", 50);
                            return false;
                        }
                    }
                    default -> {
                    }
                }
            }
        }
        return true;
    }

    private static void showMessage(String text, int align) {
        // Resets the message box timing and shows the text as a tip.
        MessageBox.frameInterval = 50;
        MessageBox.frameCounter = 0;
        MessageBox.isTalking = true;
        MessageBox.alignMode = 0;
        BeginMidlet.getInstance().showTip(text);
    }

    /**
     * The first rule whose cell matches decides through canPassZone with the rule's type. Rule
     * bytes are signed, so cells above 127 in either axis never match a rule.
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
     * Only tank entries are tested, with moveType 1. Every layer under each tank must pass zone
     * and rule checks. A tile lookup that throws ends the whole check as clear.
     */
    private static boolean allSoldiersClear() {
        int nodeX;
        int nodeY;
        for (int i = 0; orders != null && i < orders.length; i++) {
            switch (orders[i][0]) {
                case 1 ->
                {
                    nodeX = soldiers[orders[i][1]].getTileX();
                    nodeY = soldiers[orders[i][1]].getTileY();
                    int layerCount = engine.getLayerCount();

                    for (int k = 0; k < layerCount; k++) {
                        PackedGrid pt;
                        try {
                            pt = engine.getTile(k, nodeX, nodeY);
                        } catch (Exception e3) {
                            return true;
                        }
                        if (pt != null) {
                            int wall = pt.getHeight();
                            if (!canPassZone(wall, (byte) 1) || !isRuleAllowed(nodeX, nodeY, (byte) 1)) {
                                return false;
                            }
                        }
                    }
                }
                default -> {
                }
            }
        }

        return true;
    }

    public static void resetSoldierSprite(int index) {
        // The frame is read before the sprite swap and applied again after it, so the new
        // animation shows the same frame.
        int frame = soldiers[index].frame;
        soldiers[index].animation.setAnimFrame(frame);
        // Tanks without a sprite fall back to the dead sprite, loaded once per tank.
        if (soldiers[index].sprite == null) {
        	soldiers[index].sprite = ResourceLoader.loadSprite("/role/actorDead.sprite", "/role/actorDead.png");
        }
        
        soldiers[index].animation = soldiers[index].sprite;
        soldiers[index].animation.setAnimFrame(frame);
    }

    private void stepHero() {
        if(cursor2==null)
            return;
        // 1. Movement
        if (InputManager.isHeld(32800)) {
            moveLeft();
        } else if (InputManager.isHeld(65664)) {
            moveRight();
        } else if (InputManager.isHeld(8200)) {
            moveUp();
        } else if (InputManager.isHeld(16896)) {
            moveDown();
        } else if (InputManager.isPressed(2048)) {
            // no action
        } else if (InputManager.isPressed(1024)) {
            // Toggle shields
            if (SmsNoteScreen.shield == 1 || SmsNoteScreen.extraFlag == 1) {
                encountersEnabled = !encountersEnabled;
                if (!encountersEnabled) {
                    buildShields();
                    return;
                }
            }
        } else if (InputManager.isPressed(4096)) {
            // no action
        } else if (InputManager.isPressed(262144)) {
            controller.onStateChange(1701, 0, 0, null);
            return;
        } else if (InputManager.isPressed(524288)) {
            controller.onStateChange(1901, 0, 0, null);
            return;
        } else if (InputManager.isPressed(256)) {
            controller.onStateChange(1701, 7, 0, null);
            BeginMidlet.mapScene.selectIndex = false;

        } else if (InputManager.isPressed(4)) {
            // Turning auto mode on boards every hero into its selected tank; turning it off leaves
            // the tanks.
            autoMode = !autoMode;
            if (autoMode) {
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
            // With no key input, the cursor unit is refreshed once it has reached its target.
            if (isAtTarget(((Actor) cursor2))) {
                ((Actor) cursor2).refresh();
            }
        }

    }

    // ================================================================
    // SHIELD MANAGEMENT
    // ================================================================

    private static void buildShields() {
        // 1. LOAD IMAGE
        try {
            // The image and sprite are loaded once and shared by every marker.
            if (background == null) {
                background = Image.createImage("/role/shield.png");
            }
        } catch (IOException e) {

            e.printStackTrace();
        }
        // 2. LOAD SPRITE
        if (gateSprite == null) {
            gateSprite = ResourceLoader.loadSprite("/role/shield.sprite", background);

        }
        // The marker list is rebuilt from scratch on each call, one marker per order entry, placed
        // at the unit's pixel position. orders must not be null.
        if (layers != null) {
            layers.removeAllElements();
        }
        layers = new Vector();

        // 3. BUILD DISPLAY LIST
        for (int i = 0; i < orders.length; i++) {
            switch (orders[i][0]) {
                case 0 -> {

                    currentMarker = new MarkerSprite();
                    currentMarker.owner = actors[orders[i][1]];
                    // Each marker gets its own Sprite2 built from the shared sprite.
                    currentMarker.animation = new Sprite2(gateSprite);

                    currentMarker.setPixelPosition(actors[orders[i][1]].getPixelX(), actors[orders[i][1]].getPixelY());
                    currentMarker.setMarkerIndex(0); // Set to Frame 0
                    layers.addElement(currentMarker);
                    gateSprite.restart();
                }

                case 1 -> {
                    currentMarker = new MarkerSprite();
                    currentMarker.owner = soldiers[orders[i][1]];
                    currentMarker.animation = new Sprite2(gateSprite);

                    currentMarker.setPixelPosition(soldiers[orders[i][1]].getPixelX(),
                            soldiers[orders[i][1]].getPixelY());
                    currentMarker.setMarkerIndex(0); // Set to Frame 0
                    layers.addElement(currentMarker);
                    gateSprite.restart();
                }

                default -> {
                }
            }
        }
    }

    /**
     * Markers are rebuilt only while a shield flag is on and encounters are off.
     */
    public static void refreshShields() {
        if (SmsNoteScreen.shield == 1 || SmsNoteScreen.extraFlag == 1) {

            if (!encountersEnabled) {
                buildShields();
            }
        }
    }

    private static void deployAll() {
        // A hero boards only when it is alive and its selected tank exists and is alive. soldiers
        // must be set whenever actors is.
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
     * index is an order index. It is ignored when past the end of orders or when the entry is not
     * a hero.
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

    public static void cancelUnassigned() {
        if (orders == null) {
            return;
        }
        // Walks backwards because removing entry i shifts every later entry down by one. With four
        // entries and i = 1, old[0] and old[2..3] are copied into a new array of three.
        for (int i = orders.length - 1; i >= 0; i--) {
            int kind = orders[i][0];
            int id = orders[i][1];
            if (kind == 0) {
                // Only heroes without a selected tank are sent back to their origin pixel and tile
                // and dropped from the order list.
                if (actors[id].selectedIndex == -1) {
                    actors[id].visible2 = false;
                    actors[id].dead = false;
                    actors[id].refresh();

                    actors[id].setPixelPosition(actors[id].getOriginX(), actors[id].getOriginY());

                    actors[id].setTilePosition(actors[id].getOriginTileX(), actors[id].getOriginTileY());
                    // drop this entry from the order list
                    int[][] old = orders;
                    orders = null;

                    orders = new int[old.length - 1][2];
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
     * Returns false only when either index is -1. On success the tank takes the hero's state,
     * origin, tile, position, name and appearance, and the hero is hidden.
     */
    public static boolean assignTankToSoldier(int heroIndex, int soldierIndex, int orderIndex) {
        if (heroIndex == -1 || soldierIndex == -1) {
            return false;
        }
        // Clearing selectedIndex to -1 marks the hero as parked; spawnFromTank only picks heroes
        // with selectedIndex -1.
        actors[heroIndex].selectedIndex = -1;
        soldiers[soldierIndex].visible = true;
        soldiers[soldierIndex].setPixelPosition(actors[heroIndex].getPixelX(), actors[heroIndex].getPixelY());

        // The tile comes from the hero's pixel position: (x - 12) / 24 and y / 24 - 1, so pixel
        // (132, 96) gives tile (5, 3).
        soldiers[soldierIndex].setTilePosition(
                (actors[heroIndex].getPixelX() - 12) / 24,
                (actors[heroIndex].getPixelY() / 24) - 1);

        soldiers[soldierIndex].linkedHero = -1;
        soldiers[soldierIndex].setStateCodes(
                actors[heroIndex].getStateCode(),
                actors[heroIndex].stateArg,
                actors[heroIndex].stateFlag);
        // Copy location data from hero to soldier
        soldiers[soldierIndex].setOrigin(
                actors[heroIndex].getOriginX(),
                actors[heroIndex].getOriginY());
        soldiers[soldierIndex].setTile(
                actors[heroIndex].getOriginTileX(),
                actors[heroIndex].getOriginTileY());
        soldiers[soldierIndex].posX = actors[heroIndex].posX;
        soldiers[soldierIndex].posY = actors[heroIndex].posY;
        soldiers[soldierIndex].dead = true;
        actors[heroIndex].dead = false;
        actors[heroIndex].visible2 = false;
        // The hero's order entry is rewritten in place as a tank entry, so indexes into orders
        // stay valid during deployAll's loop.
        orders[orderIndex][0] = 1;
        orders[orderIndex][1] = soldierIndex;
        soldiers[soldierIndex].name = actors[heroIndex].name;
        // The hero stays parked at the boarding spot with its origin set to its current pixels;
        // spawnFromTank finds it again only if the tank's pixel position still equals these.
        actors[heroIndex].setOrigin(actors[heroIndex].getPixelX(), actors[heroIndex].getPixelY());
        actors[heroIndex].setTile(actors[heroIndex].getTileX(), actors[heroIndex].getTileY());
        soldiers[soldierIndex].setAppearance(actors[heroIndex].frame);
        actors[heroIndex].refresh();

        // Input control follows the unit in tank slot 0 when it is boarded.
        if (soldierIndex == 0)
            cursor2 = getNode(1, soldierIndex);

        return true;
    }

    public static void activateOrder(int orderIndex) {
        // Leaving one tank still requires every tank to stand on ground that allows leaving.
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
     * Leaves a tank by bringing back its parked hero. Returns false when no matching hero is
     * found.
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
                // A hero matches only if its name equals engine.fileName, it sits on exactly the
                // tank's pixel position and it is parked; the first match wins.
                if (actors[i].name.equals(engine.fileName) && x1 == x2 && y1 == y2
                        && actors[i].selectedIndex == -1) {
                    index = i;
                    break;
                }
            }
        }

        // With no matching live hero the tank keeps its order entry and nothing changes.
        if (index == -1 || actors[index] == null || actors[index].isDead == true) {
            return false;
        } else {
            actors[index].selectedIndex = soldierIndex;

            soldiers[soldierIndex].linkedHero = index;

            // move the hero to the tank's place
            actors[index].setStateCodes(soldiers[soldierIndex].getStateCode(), soldiers[soldierIndex].stateArg,
                    soldiers[soldierIndex].stateFlag);
            actors[index].setOrigin(soldiers[soldierIndex].getOriginX(), soldiers[soldierIndex].getOriginY());
            actors[index].setTile(soldiers[soldierIndex].getOriginTileX(), soldiers[soldierIndex].getOriginTileY());
            actors[index].posX = soldiers[soldierIndex].posX;
            actors[index].posY = soldiers[soldierIndex].posY;
            actors[index].dead = true;
            actors[index].visible2 = true;
            soldiers[soldierIndex].visible2 = true;
            soldiers[soldierIndex].visible = false;
            soldiers[soldierIndex].dead = false;
            actors[index].name = engine.fileName;
            // The order entry turns back into a hero entry, so the order list keeps its length.
            orders[orderIndex][0] = 0;
            orders[orderIndex][1] = index;
            if (soldierIndex == 0)
                cursor2 = getNode(0, index);
            return true;
        }

    }

    // ================================================================
    // INTERACTION & TRIGGERS
    // ================================================================

    private void interact() {
        // Units with state 1 never interact.
        if (((Actor) cursor2).state == 1)
            return;

        int checkX = 0, checkY = 0;

        // Determine interaction direction based on current frame
        switch (((Actor) cursor2).frame) {
            case 0: // Facing down
                checkX = ((Actor) cursor2).getTileX();
                checkY = ((Actor) cursor2).getTileY() + 1;
                break;
            case 1: // Facing left
                checkX = ((Actor) cursor2).getTileX() - 1;
                checkY = ((Actor) cursor2).getTileY();
                break;
            case 2: // Facing up
                checkX = ((Actor) cursor2).getTileX();
                checkY = ((Actor) cursor2).getTileY() - 1;
                break;
            case 3: // Facing right
                checkX = ((Actor) cursor2).getTileX() + 1;
                checkY = ((Actor) cursor2).getTileY();
                break;
            default:
                return; // Invalid frame
        }
        // Boxes are checked before blocks. An already opened box does nothing but still ends the
        // wait for input.
        if (!isClearOfTriggers(checkX, checkY)) {
            // Check boxes first
            int size = npcs.size();
            for (int i = size - 1; i >= 0; i--) {
                Box b = (Box) npcs.elementAt(i);
                if (b.getTileX() == checkX && b.getTileY() == checkY) {
                    if (!BoxState.isBoxOpen(b.boxId)) {
                        // Any running script is released before the box's script is loaded, so
                        // only one is active.
                        if (activeScript != null) {
                            BeginMidlet.releaseScript(activeScript);
                        }
                    System.out.println("scripte ="+b.scriptName);
                    System.out.println("box id ="+b.boxId);
                        activeScript = ResourceLoader.loadScript(b.scriptName, this);
                        if (activeScript != null) {
                            // run the box's script
                            restoreState();
                            // boxId is set before the event fires so the script can read which box
                            // it came from.
                            boxId = b.boxId;
                            activeScript.triggerEvent("touch");
                        }
                    }
                    break;
                }
            }
            awaitingInput = false;
        } else if (!isClearOfBlocks(checkX, checkY)) {
            triggerBlock(checkX, checkY, ((Actor) cursor2).frame);
            awaitingInput = false;

        }
    }

    private static void triggerBlock(int cellX, int cellY, int dir) {
        int size = backgroundObjects.size();
        for (int i = size - 1; i >= 0; i--) {
            Sprite b = (Sprite) backgroundObjects.elementAt(i);
            if (b.getTileX() == cellX && b.getTileY() == cellY || cellX <= Math.max(b.cellX, b.cellX + b.hitWidth)
                    && cellX >= Math.min(b.cellX, b.cellX + b.hitWidth)
                    && cellY <= Math.max(b.cellY, b.cellY + b.hitHeight)
                    && cellY >= Math.min(b.cellY, b.cellY + b.hitHeight)) {
                restoreState();
                // The facing is stored before the event so the object's script can read it. Only
                // the last-added object covering the cell is triggered.
                Sprite.faceDirection = dir;
                b.triggerEvent("touch");
                break;
            }
        }

    }

}
