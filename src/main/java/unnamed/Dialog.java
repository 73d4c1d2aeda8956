package unnamed;

/**
 * The map's dialog component: MapScene makes one on the first map event and passes it to the
 * entries that belong to it (MapEntry). It holds no state of its own.
 */
public final class Dialog {
}
