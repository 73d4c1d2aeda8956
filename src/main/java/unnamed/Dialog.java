package unnamed;

/**
 * The map's dialog component. Made by MapScene.spawnEntity and not used further.
 */
public final class Dialog {
}
