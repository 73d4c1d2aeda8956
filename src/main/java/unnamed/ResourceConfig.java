package unnamed;

/**
 * Resource settings: the folder map event scripts are found under, and two values kept in saves.
 */
public final class ResourceConfig {
    /** Joined before each map event's script path (MenuEntry); map files hold full paths. */
    public static String basePath = "";
    /**
     * This single shared instance holds levelK and levelL for saving.
     */
    public static ResourceConfig config = new ResourceConfig();
    public int levelK;
    public int levelL;
}
