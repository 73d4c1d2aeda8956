/*
 * Base state for a drawn map object: a position kept both in 24-pixel tiles and in pixels, an
 * animation, a visibility flag and start and end listeners. advance steps the animation once per
 * call. While paused, it stops on the last frame, and the first call that finds it there sets both
 * listeners running; bindPaused resets that count. save and load move the same seven fields in the
 * same order, so the two must change together.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class BaseObject {

    protected int pixelX;
    protected int pixelY;
    protected int tileX;
    protected int tileY;
    public ApiArgs startListener;
    public ApiArgs stopListener;

    public AnimSprite animation;
    public boolean paused;

    public int mapObjectId;
    public int frame;
    private int loopCount;

    public boolean mirrored;
    public boolean visible;
    public String name;
    public short cellX;
    public short cellY;
    public short hitWidth;
    public short hitHeight;
    public ApiArgs endListener;

    public BaseObject() {
        this.paused = false;
        this.mirrored = false;
        this.visible = true;
    }

    /**
     * Pixel position is the bottom centre of the tile: tile (3, 2) gives pixelX 3*24+12 = 84 and
     * pixelY 2*24+24 = 72, while cellX and cellY keep the tile as shorts.
     */
    public void setTilePosition(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.cellX = (short) tileX;
        this.cellY = (short) tileY;
        this.pixelX = tileX * 24 + (24 >> 1);
        this.pixelY = tileY * 24 + 24;
    }

    /**
     * Moves only the pixel position; tileX, tileY and the cell fields keep their old values.
     */
    public final void setPixelPosition(int pixelX, int pixelY) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public final int getTileX() {
        return this.tileX;
    }

    public final int getTileY() {
        return this.tileY;
    }

    public final int getPixelX() {
        return this.pixelX;
    }

    public final int getPixelY() {
        return this.pixelY;
    }

    public final void setFrame(int index) {
        // Indexes at or past the animation's action count are ignored. The action (and frame)
        // changes only when it differs from the current action.
        if (index >= this.animation.getActionCount()) {
            return;
        }

        if (this.animation.getAction() != index) {
            this.animation.setAction(index);
            this.frame = index;
        }
    }

    public void advance() {
        if (this.animation != null && this.visible) {
            if (this.paused) {
                // loopCount grows once per call spent on the last frame, so only the first such
                // call (count 1) starts the listeners; later calls do nothing until bindPaused
                // sets the count back to 0.
                if (this.animation.getFrame() >= this.animation.getFrameCount() - 1) {
                    ++this.loopCount;
                    if (this.loopCount <= 1) {
                        if (this.startListener != null) {
                            this.startListener.setRunning(true);
                        }

                        if (this.endListener != null) {
                            this.endListener.setRunning(true);
                        }
                    }
                } else {
                    this.animation.nextFrame();
                }
            } else {
                this.animation.nextFrame();
            }
        }
    }

    public void draw(Graphics g, int xWorld, int yWorld) {
        if (this.animation != null && this.visible) {
            this.animation.draw(g, xWorld, yWorld);
        }
    }

    public void save(DataStream out) throws IOException {
        // The cell, hit size, mirrored and paused fields are not written, so load leaves them as
        // they were.
        out.writeUTF(this.name);
        out.writeInt(this.pixelX);
        out.writeInt(this.pixelY);
        out.writeInt(this.tileX);
        out.writeInt(this.tileY);
        out.writeInt(this.frame);
        out.writeBoolean(this.visible);
        System.out.println("is Show =" + this.visible);
    }

    public void load(DataStream in) throws IOException {
        this.name = in.readUTF();
        this.pixelX = in.readInt();
        this.pixelY = in.readInt();
        this.tileX = in.readInt();
        this.tileY = in.readInt();
        this.frame = in.readInt();
        this.visible = in.readBoolean();
    }

    /**
     * Frames 0 to 3 and 4 to 7 both map to directions 0 to 3, so frame 5 gives 1; any other frame
     * leaves -1, returned as byte -1.
     */
    public final byte getDirection() {
        int dir = -1;
        switch (this.frame) {
            case 0:
            case 4:
                dir = 0;
                break;
            case 1:
            case 5:
                dir = 1;
                break;
            case 2:
            case 6:
                dir = 2;
                break;
            case 3:
            case 7:
                dir = 3;
                break;
        }

        return (byte) dir;
    }

    public int getMapObjectId() {
        return this.mapObjectId;
    }

    /**
     * Passes the caption to the start listener's runLabel; without a start listener it does
     * nothing.
     */
    public void setCaption(String caption) {
        if (this.startListener != null) {
            this.startListener.runLabel(caption);
        }
    }

    /**
     * Reads one boolean from the arguments as the paused flag, lets each present listener run only
     * while not paused, and resets loopCount so advance can start the listeners again on the next
     * hold.
     */
    public final void bindPaused(ApiArgs id) {
        this.paused = id.readBoolean();
        if (this.startListener != null) {
            this.startListener.setRunning(!this.paused);
        }

        if (this.endListener != null) {
            this.endListener.setRunning(!this.paused);
        }

        this.loopCount = 0;
    }
}
