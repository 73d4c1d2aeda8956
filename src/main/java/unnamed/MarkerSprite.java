package unnamed;

/**
 * A shield marker drawn over the party member it follows while random encounters are off.
 */
public final class MarkerSprite extends BaseObject {
    /** The unit the marker follows; MapScene moves the marker onto it every frame. */
    public Actor owner;
}
