package unnamed;

import basic.BeginMidlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapScene extends BaseScreen implements ApiListener {
    public static TileMap engine;
    public static MapScene instance;
    /** Map objects drawn in depth order, including heroes and enemies. */
    private static BaseObject[] cells;
    /** Object kept back from drawing on some maps. */
    private static BaseObject cursor;
    /** Leading actor of the current route. */
    public static Actor cursor2;
    /** Objects drawn while {@link #flashEffect} is set. */
    private static Vector backgroundObjects = new Vector();
    /** Animations drawn together with the depth-sorted objects. */
    public static Vector effects = new Vector();
    /** Animations drawn while they are on screen. */
    private static Vector overlays = new Vector();
    /** Animations removed once they finish. */
    private static Vector blasts = new Vector();
    /** An object vector of projectiles. */
    public static Vector extraList = new Vector();
    /** Markers drawn over the objects they follow. */
    public static Vector layers;
    /** Moving objects, dropped once they leave the screen. */
    private static Vector floatingLabels;
    /** An object group for heros. */
    public static Hero[] actors;
    /** Actors of the second group (type 1 in routes). */
    public static Fighter[] soldiers;
    /** Route stops as {type, index} pairs. */
    public static int[][] orders;
    /** Current step: 1 takes input, 2 walks the route. */
    public static int phase;
    private static int stepIndex = 0;
    /** Script started when the route leader stops on an event. */
    private static ApiArgs moveAction;
    private static int counter;
    private static AnimSprite whitePump;
    private static int blockCounter;
    /** Whether {@link #backgroundObjects} still has something to draw. */
    private static boolean flashEffect;
    public static AnimSprite hud;
    /** Labels whose cells start a script, checked after the map's own events. */
    private static Vector history = new Vector();
    /** Whether input is taken in phase 1. */
    private static boolean isActive;
    /** Created on the first spawn. */
    private static Dialog dialog;

    private int cameraHistoryIndex;
    /** Type of the actor offered for the route. */
    private int scrollSpeed;
    /** Index of the actor offered for the route. */
    private int targetCol;
    /** Names of the maps with random encounters. */
    private String[] layoutData;
    /** Set while the route prompt is open. */
    private boolean moving;
    private boolean cooldownReset = true;
    private int animFrame;
    public short encounterCount;
    public static int scrollY = 12000;
    public static int scrollHeight = 12000;
    /** Route steps since the last encounter. */
    private static int moveCount = 0;
    private boolean exitPending = false;
    private byte exitCounter = 0;
    public static boolean enemiesEnabled = true;
    /** Random encounters on; when off, the route markers are drawn. */
    public static boolean encountersEnabled = true;
    private static boolean awaitingInput = true;
    /** Steps before the next encounter may start. */
    private int blinkTimer = 99;
    public static boolean paused = false;
    /** Whether {@link #blasts} still has something to draw. */
    private static boolean blastsActive = false;

    /**
     * Whether the actor stands on its target position.
     */
    private static boolean isAtTarget(Actor cursor) {
        // Exact equality is enough because every move is clamped to the target.
        if(cursor.getX() == cursor.getTargetX() && cursor.getY() == cursor.getTargetY() ) { // exactly at destination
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
        int n = 0;
        int targetX;
        // Move horizontally
        if (cursor.getX() < cursor.getTargetX()) { // Final destination is to the right
            // Speeds are held in thousandths of a pixel, so setSpeed(1000,0) gives one pixel per
            // step. The clamp keeps the actor from overshooting. For example, x 100, speed 3500
            // and target 102 give min(103, 102) = 102.
            targetX = Math.min(cursor.getX() + cursor.getSpeedX() / 1000, cursor.getTargetX());
            cursor.setPosition(targetX, cursor.getY());
            // The direction codes are 7 right, 5 left, 4 down and 6 up. The vertical move runs
            // last, so its direction wins when both axes move.
            cursor.setDirection(7);
        } else if (cursor.getX() > cursor.getTargetX()) { // Final destination is to the left
            targetX = Math.max(cursor.getX() - cursor.getSpeedX() / 1000, cursor.getTargetX());
            cursor.setPosition(targetX, cursor.getY());
            cursor.setDirection(5);
        }
        // Move vertically
        if (cursor.getY() < cursor.getTargetY()) { // Final destination is to the bottom
            int targetY = Math.min( cursor.getTargetY(), cursor.getY() + cursor.getSpeedY() / 1000);
            cursor.setPosition(cursor.getX(), targetY);
            cursor.setDirection(4);
        } else if (cursor.getY() > cursor.getTargetY()) { // Final destination is to the top
            int targetY = Math.max(cursor.getTargetY(), cursor.getY() - cursor.getSpeedY() / 1000);
            cursor.setPosition(cursor.getX(), targetY);
            cursor.setDirection(6);
        }
        // Subroutine: retrieve next destination
        if ( isAtTarget(cursor) ) {
            // This snaps to the target before the cell is updated, so the pixel position and the
            // cell agree.
            cursor.setPosition( cursor.getTargetX(), cursor.getTargetY() );
            cursor.setCell( cursor.getTargetCol(), cursor.getTargetRow() );
            if( ! cursor.routeActive  ) {
                cursor.stop();
            } else {
                // These hold the cell just reached, read before setTargetCell moves the target on.
                // The next stop is sent here, so followers walk the same cells as this actor.
                n = cursor.getTargetCol();
                int j = cursor.getTargetRow();
                int[] location = null;
                if( ( location = cursor.nextPathStep()) != null ) {
                    cursor.setTargetCell(location[0], location[1]);
                    // Set the next actor to follow this moving actor
                     if(i<orders.length-1) {
                         Actor onscreen;
                         onscreen = getNode( orders[i+1][0], orders[i+1][1]);
                         onscreen.addPathPoint(n, j);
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
        // Only answer 0 adds the actor, but any answer closes the prompt.
        if (j == 0){
            addRouteStop(scrollSpeed, targetCol);
            refreshObjects();
            refreshSelection();
        }
        // close the prompt
        moving = false;
        dirty = true;
    }

    /** Runs one step of the current phase. */
    public final void dispose() {
        // Nothing advances while the route prompt is open.
        if( moving ) return;
        switch (phase) {
            case 1:        // take input
                if(MapScene.isActive) {
                    handleInput();
                }
                break;
            case 2:        // the route leader walks
                int i = 0;
                int j = 0;
                if( cursor2.getX() < cursor2.getTargetX() ) {
                    i = Math.min(cursor2.getX() + cursor2.getSpeedX() / 1000, cursor2.getTargetX());
                    j = cursor2.getY();
                    cursor2.setPosition(i, j);
                }
                else if( cursor2.getX() > cursor2.getTargetX() ) {
                    i = Math.max( cursor2.getX() - cursor2.getSpeedX() / 1000, cursor2.getTargetX());
                    j = cursor2.getY();
                    cursor2.setPosition(i, j);
                }
                if( cursor2.getY() < cursor2.getTargetY() ) {
                    i = cursor2.getX();
                    j = Math.min(cursor2.getTargetY(), cursor2.getY() + cursor2.getSpeedY() / 1000);
                    cursor2.setPosition(i, j);
                }
                else if( cursor2.getY() > cursor2.getTargetY() ) {
                    i = cursor2.getX();
                    j = Math.max(cursor2.getTargetY(), cursor2.getY() - cursor2.getSpeedY() / 1000);
                    cursor2.setPosition(i, j);
                }
                if( isAtTarget(cursor2) ) {
                    // Heroes are matched by pixel position against the leader's arrival point.
                    i = cursor2.getTargetX();
                    j = cursor2.getY();
                    int[] o = null;
                    // an unrouted hero of this map standing here is offered for the route
                    if( actors != null ) {
                        for(int l=0; l < actors.length; l++) {
                            if( actors[l] == null ) continue;
                            if( actors[l].name.equals( engine.fileName) )
                                if( actors[l].getX() == i &&
                                        actors[l].getY() == j ) {
                                    // Only a hero whose dead flag is set and that is not yet
                                    // routed is offered. addRouteStop sets routed, so the same
                                    // hero is never offered twice.
                                    if( actors[l].dead && ! actors[l].routed )
                                        o =  new int[]{ 0 , l};
                                }
                        }
                    }
                    if( o != null ) {
                        moving = true;
                        exitPending = true;
                        exitCounter = 0;
                        scrollSpeed = o[0];
                        targetCol = o[1];
                    }
                    moveCount++;
                    cursor2.setPosition(cursor2.getTargetX(), cursor2.getTargetY());
                    cursor2.setCell(cursor2.getTargetCol(), cursor2.getTargetRow());
                    if( orders.length > 1) {
                        Actor n2 = getNode( orders[0][0], orders[0][1]);
                        Actor n1 = getNode( orders[1][0], orders[1][1]);
                        // the second stop follows to where the first one arrived
                        if( n1 != null && n2 != null ) {
                            n1.addPathPoint( n2.getTargetCol(), n2.getTargetRow() );
                        }
                    }
                    // Phase goes back to 1 before any event runs, so input resumes once a started
                    // script returns.
                    phase = 1;
                    i = cursor2.getCol();
                    j = cursor2.getRow();

                    // Determine whether an event lies at the reached cell
                    boolean labelFound = (engine.findObject(i, j) != null);
                    // When the map has none, check the added labels
                    if(  ! labelFound ) {
                        // Added labels are searched newest first, so a later label at the same
                        // cell wins.
                        for(int k = history.size()-1; k >= 0; --k) {
                            LabelItem hist = (LabelItem) history.elementAt(k);
                            if( hist.value == i && hist.count == j ) {
                                labelFound = true;
                                break;
                            }
                        }
                    }
                    if( labelFound ) {
                        cursor2.stop();
                        int cameraX = cursor2.getTargetCol();
                        int cameraY = cursor2.getTargetRow();
                        i = cameraX;
                        j = cameraY;
                        // The previous script is released before a new one is loaded, so only one
                        // route script is held at a time.
                        if ( moveAction != null ) {
                            BeginMidlet.releaseScript( moveAction );
                            moveAction = null;
                        }
                        MenuEntry label;
                        if ((label = engine.findObject( i, j )) != null ) {
                            moveAction = ResourceLoader.loadScript( label.path, this);
                        }
                        if ( moveAction != null ) {
                            prepareTransition();
                            TransitionScreen.cacheImage = null;
                            TransitionScreen.buildCache();
                            moveAction.start("main");
                            // This leaves the switch, so no encounter check or input happens on a
                            // step that started a script.
                            break;
                        }
                        // When no map event matched, check the added labels
                        for(int k = history.size()-1; k >= 0; --k) {
                            LabelItem hist = (LabelItem) history.elementAt(k);
                            if( hist.value == i && hist.count == j ) {
                                moveAction = ResourceLoader.loadScript( hist.label, this);
                                if( moveAction != null ) {
                                    prepareTransition();
                                    TransitionScreen.cacheImage = null;
                                    TransitionScreen.buildCache();
                                    moveAction.start("main");
                                }
                                // The step ends at the first matching label even when its script
                                // fails to load.
                                return;
                            }
                        }
                        // A map event whose script failed to load still ends the step, so no
                        // encounter check runs on that cell.
                        return;
                    }
                    boolean started = false;
                    if (sceneActive && layoutData != null) {
                        for(int l=0; l < layoutData.length; l++) {
                            if( engine.fileName.equals(layoutData[l]) ) {
                                // Encounter checks run only on every other arrival. The first
                                // arrival after a reset records moveCount in animFrame and skips
                                // the check. The next arrival differs from it, runs the check and
                                // sets the reset again.
                                if( cooldownReset ) {
                                    animFrame = moveCount;
                                    cooldownReset = false;
                                }
                                // delay next encounter
                                if( moveCount != animFrame ) {
                                    cooldownReset = true;
                                    // Every sixth step that is checked rolls a new threshold
                                    // between 6 and 50, so the encounter point keeps moving.
                                    if( moveCount % 6 == 0 ) {
                                        blinkTimer = Box.randomInt(6,50);
                                    }
                                    // A battle starts once moveCount reaches blinkTimer and is
                                    // above 6, or at 36 steps whatever blinkTimer holds. For
                                    // example, with blinkTimer 20 it starts on the first checked
                                    // arrival with moveCount of 20 or more.
                                    if( encountersEnabled && awaitingInput && enemiesEnabled
                                            && ( ( moveCount >= blinkTimer && moveCount > 6 ) || moveCount >= 36 ) ) {
                                        // Begin a new battle
                                        BattleScene.startMode = 1;
                                        BattleScene.needsInit = true;
                                        BattleScene.needsReset = true;
                                        BattleScene.needsLoad = true;
                                        BattleScene.needsIntro = true;
                                        BattleScene.cycle = 0;
                                        // The step count starts over after each battle.
                                        moveCount = 0;
                                        this.midlet.onStateChange(1601, 0, 0, null);
                                        started = true;
                                        // This leaves only the map-name loop; the started flag
                                        // stops the walk below.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if( started ) {
                        // halt movement
                        cursor2.stop();
                        return;
                    }
                    // With no event and no battle, input is taken in the same step, so walking
                    // continues without a pause.
                    awaitingInput = true;
                    handleInput();
                }
            default:
                break;
        }
    }

    /** Rebuilds the path of each route stop toward the stop before it. */
    public final void rebuildRoutes() {
        Actor n = null, path = null;
        // A null or single-stop route builds no paths.
        for(int l=1;orders != null && l < orders.length; l++) {
            n = getNode( orders[l-1][0], orders[l-1][1] );
            // The first stop always becomes the route leader.
            if( l-1 == 0 ) {
                cursor2 = n;
            }
            path = getNode( orders[l][0], orders[l][1] );
            path.clearPath();
            // path along the row
            if( path.getCol() != n.getCol() ) {
                if( path.getCol() < n.getCol() ) {
                    // The steps run from the follower's cell toward the stop before it, leaving
                    // out its own cell and including the other one. For example, a follower at
                    // column 3 behind a stop at column 6 gets (4,row), (5,row), (6,row).
                    for(int i=path.getCol()+1;i <= n.getCol(); i++) {
                        path.addPathPoint(i, path.getRow());
                    }
                }
                else {
                    for(int i=path.getCol()-1;i >= n.getCol(); i--) {
                        path.addPathPoint(i, path.getRow());
                    }
                }
            }
            // path along the column
            else if( path.getRow() != n.getRow() ) {
                if( path.getRow() < n.getRow() ) {
                    for(int i=path.getRow()+1;i <= n.getRow(); i++) {
                        path.addPathPoint(path.getCol(), i);
                    }
                }
                else {
                    for(int i=path.getRow()-1;i >= n.getRow(); i--) {
                        path.addPathPoint(path.getCol(), i);
                    }
                }
            }
            // same cell
            else if( path.getRow() == n.getRow() && path.getCol() == n.getCol() ) {
                // When both share a cell, that cell is added anyway so that nextPathStep still
                // yields a target.
                path.addPathPoint(path.getCol(), path.getRow());
            }
            int[] location = null;
            // The first path point becomes the target at once, so the actor starts moving on the
            // next step.
            if( ( location = path.nextPathStep() ) != null ) {
                path.setTargetCell(location[0], location[1]);
            }
            path.routeActive=true;
            n.routeActive = true;
        }
    }

    /**
     * Returns an actor given type and index pointer.
     */
    private static Actor getNode(int i, int j) {
        // Type 0 reads actors and type 1 reads soldiers; any other type gives null. The index is
        // not range-checked.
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
        int h2;
        // All three arguments set to -1 draw the unsorted groups and return.
        if (i == -1 && j == -1 && k == -1) {
            if( soldiers != null ) {
                int softCount = soldiers.length;
                for (int j2 = 0; j2 < softCount; j2++) {
                    if (soldiers[j2].sprite != null) {
                        soldiers[j2].drawSprite(g, soldiers[j2].getX() - MapScene.engine.scrollX, soldiers[j2].getY() - MapScene.engine.scrollY);
                    }
                }
            }
            if( actors != null ) {
                h2 = actors.length;
                for (int j2 = 0; j2 < h2; j2++) {
                    if (actors[j2].sprite != null) {
                        actors[j2].drawSprite(g, actors[j2].getX() - MapScene.engine.scrollX, actors[j2].getY() - MapScene.engine.scrollY);
                    }
                }
            }
            if( flashEffect ) {      // cleared once nothing is left to draw
                boolean e = true;
                for(int v = backgroundObjects.size()-1; v >= 0; v--) {
                    Sprite object = (Sprite) backgroundObjects.elementAt( v );
                    if( object.sprite != null ) {
                        object.drawSprite(g, object.getX() - MapScene.engine.scrollX, object.getY() - MapScene.engine.scrollY);
                        e = false;
                    }
                }
                // The flag is cleared only when no object in the vector still has a sprite.
                flashEffect = (e ? false : flashEffect);
            }
            // -> render animations, removed once finished
            if( blastsActive ) {
                int len = blasts.size();
                for (int v = len-1; v >= 0; v--) {
                    Projectile n = (Projectile) blasts.elementAt( v );
                    n.draw(g, n.getX() - MapScene.engine.scrollX, n.getY() - MapScene.engine.scrollY);
                    if ( ! n.visible) {
                        blasts.removeElement( n );
                        v--;
                    }
                    (n).updateFrame();
                }
                if(blasts.size() == 0) {
                    blastsActive = false;
                }
            }
            //-> render overlays
            h2 = overlays.size();
            for(int v = h2-1; v >= 0; v--) {
                Projectile n = (Projectile) overlays.elementAt( v );
                if( ! isInView(n.getX(), n.getY()) ) {
                    (n).updateFrame();
                    n.draw(g, n.getX() - MapScene.engine.scrollX, n.getY() - MapScene.engine.scrollY);
                }
            }
            if( hud != null ) {
                (hud).draw(g);
                (hud).nextFrame();
            }
            if( floatingLabels != null ) {
                for(int th = floatingLabels.size()-1; th >= 0; --th) {
                    Actor2 display = (Actor2) floatingLabels.elementAt( th );
                    // Floating labels are drawn at their own coordinates without scroll. The view
                    // test adds the scroll back to get their map position.
                    display.draw(g, display.getX(), display.getY());
                    (display).updateFrame();
                    display.setPosition(display.getX() + display.velocityX, display.getY() + display.velocityY);
                    if( isInView( display.getX() + MapScene.engine.scrollX, display.getY() + MapScene.engine.scrollY) ) {
                        floatingLabels.removeElementAt(th);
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
            for(int v = h2-1; v >= 0; v--) {
                Projectile n = (Projectile) effects.elementAt( v );
                if( ! isVisibleRect(n.getX(), n.getY(), n.animation.getWidth(), n.animation.getHeight()) ) {
                    (n).updateFrame();
                    n.draw(g, n.getX() - MapScene.engine.scrollX, n.getY() - MapScene.engine.scrollY);
                }
            }
            // sort by depth, then draw
            if( cells != null ) {
                // The objects are re-sorted on every draw, so draw order follows the current depth
                // even after moves.
                Box.sort(cells, 0, cells.length-1, false, 0, this);
                int len = cells.length;
                for (int m = 0; m < len; m++) {
                    if( cells[m] == null ) continue;
                    if (cells[m].visible) {
                        // don't render players that aren't in map
                        if ((cells[m] instanceof Hero)
                                && ! cells[m].name.equals( map.fileName)
                        ) {
                            continue;
                        }
                        // enemies only animate while active
                        if(cells[m] instanceof GameState
                                && ! GameState.active) {
                            // nop.
                        }
                        else {
                            cells[m].updateFrame();
                        }
                        if( ! isVisibleRect(cells[m].getX(), cells[m].getY(), cells[m].animation.getWidth(), cells[m].animation.getHeight())  ) {
                            // on some maps one object is kept back instead of drawn
                            if( ( cells[m].getId() == 90 && map.fileName.equals("ankena"))
                                    || ( cells[m].getId() == 40 && map.fileName.equals("lvguan") ) ) {
                                cursor = cells[m];
                            } else {
                                cells[m].draw(g, cells[m].getX() - map.scrollX, cells[m].getY() - map.scrollY);
                            }
                        }
                    }
                }
            }
            //-> render layers
            if( ! encountersEnabled ) {
                if( layers != null ) {
                    for(int v = layers.size()-1; v >= 0; v--) {
                        MarkerSprite n = (MarkerSprite) layers.elementAt( v );
                        MarkerSprite sprite = n;
                        MarkerSprite sprite2 = n;
                        if( sprite2.host.visible
                                && sprite.host.routeActive ) {
                            // Each marker is moved onto its host every frame, and only hosts that
                            // are visible and on the route get one.
                            sprite2.setPosition( sprite2.host.getX(), sprite2.host.getY());
                            sprite.draw(g, sprite.getX() - MapScene.engine.scrollX, sprite.getY() - MapScene.engine.scrollY);
                            sprite.updateFrame();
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
        // The dialog is created on the first spawn and reused afterwards.
        if( dialog == null ) {// create dialog
            dialog = new Dialog();
        }
        int indexX = 0;
        int indexY = 0;
        switch (i) {
            case 1:
                // Event coordinates are pixels, cut into 24-pixel cells. The object stands centred
                // horizontally on the cell's bottom edge. For example, k 60 and layer 50 give cell
                // (2,2) and position (60,72).
                indexX = k / 24;
                indexY = layer / 24;
                Sprite character = new Sprite();
                character.setSpeed(1000,0);
                character.setCell( indexX, indexY );
                character.setPosition( indexX * 24 + 12, ( indexY + 1) * 24 );
                character.script = ResourceLoader.loadScript(new StringBuffer().append("").append(text).toString(), character);
                character.runLabel("main");
                break;
            case 2:
                System.out.println("add ENEMY");
                // Spawning an enemy turns off random encounters.
                enemiesEnabled =false;
                indexX = k / 24;
                indexY = layer / 24;
                GameState enemy = new GameState();
                enemy.setHealth(2000);
                enemy.setCell( indexX, indexY );
                enemy.addPathPoint(indexX, indexY);
                enemy.setPosition( indexX * 24 + 12, ( indexY + 1) * 24 );
                enemy.setScript(ResourceLoader.loadScript(new StringBuffer().append("").append(text).toString(), enemy));
                enemy.runLabel("main");
                break;
            case 4:
                int type = j;
                int target = l;
                indexX = k / 24;
                indexY = layer / 24;
                Projectile projectile = new Projectile();
                // The projectile takes the cell up and to the left, placed at that cell's far
                // corner. For example, k 60 gives indexX 2, cell 1 and x 48.
                projectile.setCell( indexX - 1,  indexY - 1 );
                projectile.setPosition( indexX * 24, indexY * 24 );
                AnimSprite animation = ResourceLoader.loadAnimation(new StringBuffer().append(text).append(".sprite").toString(), new StringBuffer().append(text).append(".png").toString());
                projectile.animation = animation;
                projectile.setDirection(type);
                // Target 0 goes to extraList and 1 to effects. Any other value joins neither list,
                // yet objects are refreshed anyway.
                if( target == 0 ) {
                    extraList.addElement( projectile );
                }
                else if( target == 1 ) {
                    effects.addElement( projectile );
                }
                refreshObjects();
                break;
            default:
                break;
        }
        return true;
    }

    private void addRouteStop(int types0, int index0) {
        boolean created = false;
        if (orders == null) {
            // The first stop creates the array; later stops grow it by one, so stops keep the
            // order in which they were added.
            orders = new int[1][2];
            orders[(orders.length - 1)][0] = types0;
            orders[(orders.length - 1)][1] = index0;
            created = true;
        } else {
            int v = orders.length;
            int[][] temp = orders;
            orders = new int[v + 1][2];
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
        // The leader is set only for the first stop; later stops just get new paths.
        if(created) {
            cursor2 = getNode( types0, index0);
        }
        // All paths are rebuilt, so a new stop follows the current last stop.
        rebuildRoutes();
    }

    private static void removeRouteStop(int i) {
        // The actor leaves the route before the array shrinks, so it stops following its path.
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
        // Removing the first of several stops shifts the rest up, and the old second stop becomes
        // the leader.
        if( i==0 && orders.length >= 2) {
            orders = new int[qs.length - 1][ 2 ];
            System.arraycopy(qs, 1, orders, 0, qs.length - 1);
        } else if( i == orders.length-1 ) {
            // remove last node
            if( i == 0 ) {  // only one stop
                // Removing the only stop clears the route.
                orders = null;
            }
            else {
                orders = new int[qs.length - 1][ 2 ];
                System.arraycopy(qs, 0, orders, 0, qs.length - 1);
            }
        }
        else {
            // hapus array
            orders = new int[qs.length - 1][ 2 ];
            // A middle stop is cut out by copying both sides. For example, length 4 and i 1 keep
            // entry 0, then copy entries 2 and 3 into slots 1 and 2.
            System.arraycopy(qs, 0, orders, 0, i);
            System.arraycopy(qs, i+1, orders, i, qs.length-1-(i));
        }
        cursor2 = getNode( orders[0][0], orders[0][1]);
    }

}
