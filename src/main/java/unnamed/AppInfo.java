package unnamed;

/**
 * The application title set by the activity; when not empty it names the licence store.
 */
public final class AppInfo {
    public static String title = "";
}
