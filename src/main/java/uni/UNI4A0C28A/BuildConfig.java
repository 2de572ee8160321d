package uni.UNI4A0C28A;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "uni.UNI4A0C28A";

    public static final int VERSION_CODE = 4225;

    public static final String VERSION_NAME = "4.2.25";

    public static final String OAK = "YOUR_OAK";

    public static final String BUILD_TYPE = "release";

    public static final String UTSVersion = "34413043323841";
}
