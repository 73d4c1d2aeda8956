package unnamed;

import java.util.Vector;

/**
 * An enemy standing on the map, driven by its own script (map event type 2 or the addEnemy API).
 * Its script puts it into the map's enemy list with "addToMap"; it walks the tiles queued with
 * addPathPoint.
 */
public final class GameState extends BaseObject implements ApiListener {
    /** Enemies animate only while this is set. */
    public static boolean active = true;
    /** Set when a script loads a map. */
    public static boolean mapLoaded;
    /** Cleared when the map's timer runs out and its script starts. */
    public static boolean paused;
    private int health;
    private ApiArgs script;
    /** Tiles still to walk, as {x, y}. */
    private Vector path = new Vector();
    private int targetX;
    private int targetY;

    public final void setHealth(int health) {
        this.health = health;
    }

    public final void setId(int id) {
        this.mapObjectId = id;
    }

    public final int getId() {
        return this.mapObjectId;
    }

    /**
     * The tile to walk to next; the pixel target is the tile's bottom centre.
     */
    public final void setTile(int x, int y) {
        // For example, tile (3, 4) becomes pixel (84, 120).
        this.targetX = x * 24 + 12;
        this.targetY = (y + 1) * 24;
    }

    public final void addPathPoint(int x, int y) {
        this.path.addElement(new int[] {x, y});
    }

    public final void setScript(ApiArgs script) {
        this.script = script;
    }

    public final void runLabel(String label) {
        if (this.script != null) {
            this.script.runLabel(label);
        }
    }

    /**
     * Animates, then walks 2 pixels a frame toward the target; on arrival it takes the next
     * queued tile.
     */
    public final void advance() {
        super.advance();
        // A target of (0, 0) means none has been set. setTile with tiles 0 or above never produces
        // it.
        if (this.targetX == 0 && this.targetY == 0 || this.pixelX == this.targetX && this.pixelY == this.targetY) {
            if (this.targetX != 0 || this.targetY != 0) {
                // This reverses setTile, so the tile position agrees with the pixel position on
                // arrival.
                this.setTilePosition((this.targetX - 12) / 24, this.targetY / 24 - 1);
            }
            if (this.path.size() > 0) {
                int[] next = (int[]) this.path.elementAt(0);
                this.path.removeElementAt(0);
                this.setTile(next[0], next[1]);
            }
            // When a new target is taken, the enemy does not move until the next frame.
            return;
        }
        if (this.pixelX != this.targetX) {
            // The step is at most 2 and never passes the target. x and y move in the same frame,
            // so paths can run diagonally.
            this.pixelX += this.pixelX < this.targetX ? Math.min(2, this.targetX - this.pixelX) : -Math.min(2, this.pixelX - this.targetX);
        }
        if (this.pixelY != this.targetY) {
            this.pixelY += this.pixelY < this.targetY ? Math.min(2, this.targetY - this.pixelY) : -Math.min(2, this.pixelY - this.targetY);
        }
    }

    /**
     * "addToMap" puts the enemy on the map; "initKSpriteX" (image, sprite) loads its body and lets
     * a waiting script go on; "setAction" turns it.
     */
    public final void callApi(ApiArgs args, String api) {
        System.out.println("Enemy callApi:" + api);
        if (api.equals("addToMap")) {
            MapScene.addEnemyObject(this);
        } else if (api.equals("initKSpriteX")) {
            String path = args.readString();
            String spritePath = args.readString();
            this.animation = ResourceLoader.loadSprite(spritePath, path);
            if (this.endListener != null) {
                // The waiting script is resumed once and the listener dropped, so a second load
                // does not resume it again.
                this.endListener.setRunning(true);
                this.endListener = null;
            }
        } else if (api.equals("setAction")) {
            this.setFrame(args.readInt());
        }
    }
}
