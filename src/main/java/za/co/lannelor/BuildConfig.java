package za.co.lannelor;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "za.co.lannelor.clinicalteacher";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "themeStoreNewstandLive";
    public static final int VERSION_CODE = 138;
    public static final String VERSION_NAME = "3.0.1";
    // Field from product flavor: theme
    public static final String FLAVOR_theme = "theme";
    // Field from product flavor: store
    public static final String FLAVOR_storetype = "store";
    // Field from product flavor: newstand
    public static final String FLAVOR_resources = "newstand";
    // Field from product flavor: live
    public static final String FLAVOR_environment = "live";
}
