package ir.lanbefen.manager;

/** Build configuration constants. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ir.lanbefen.manager";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.3";
    public static final int VERSION_CODE = 6;
    public static final String DEFAULT_BASE_URL = "https://server.example";
}
