package app.welnoro.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.welnoro.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.0";
    public static final int BETA_BUILD = 10;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
