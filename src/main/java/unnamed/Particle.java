package unnamed;

public final class Particle extends BaseObject {

	public short offsetX;
	public short offsetY;

	/**
	 * Advances every call, ignoring paused and visible.
	 */
	public final void advance() {
		// There is no null check here, unlike Projectile, so the animation must be set before the
		// first call.
		this.animation.nextFrame();
	}

	/**
	 * Starts the animation at the given frame, so particles do not move in step.
	 */
	public final void setPhase(int frame) {
		this.animation.setFrame(frame);
	}
}
