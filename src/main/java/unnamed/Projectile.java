package unnamed;

/**
 * A map animation: an arrow, a quest marker, a blast or an object placed by a map event. It plays
 * its animation; with a loop count it hides itself after that many loops.
 */
public final class Projectile extends BaseObject {
    /** The tag a quest marker is removed by (addTarget / delTarget). */
    public int targetId;
    /** Loops left before the object hides; 0 plays for ever. */
    public int loopCount;

    public Projectile() {
    }

    public Projectile(int targetId) {
        this.targetId = targetId;
    }

    /**
     * One frame. When the last counted loop ends the object hides, and a script waiting on it
     * (startListener) goes on.
     */
    public final void advance() {
        // A hidden or bodiless object does not advance, so its loop count stops counting.
        if (this.animation == null || !this.visible) {
            return;
        }
        this.animation.nextFrame();
        // A loop counts as ended when nextFrame comes back to frame 0.
        if (this.loopCount > 0 && this.animation.getFrame() == 0) {
            this.loopCount--;
            if (this.loopCount == 0) {
                this.visible = false;
                if (this.startListener != null) {
                    this.startListener.setRunning(true);
                    // The listener is dropped so the script is resumed only once.
                    this.startListener = null;
                }
            }
        }
    }
}
