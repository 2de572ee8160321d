package app.notification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtils {

    /**
     * The app's ApplicationInfo with its manifest meta-data, or null when the package can't be found.
     */
    public static ApplicationInfo getApplicationInfo(Context context) {
        try {
            // GET_META_DATA is needed; without it metaData comes back null and xzh_favour never
            // reads true.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
