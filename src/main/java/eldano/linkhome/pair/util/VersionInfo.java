/*
 * Reads the calling app's own package data through PackageManager. Each getter looks the package
 * up again. A failed look-up is logged and becomes null for the version name and 0 for the version
 * code.
 */
package eldano.linkhome.pair.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * App version, package name and permission look-ups sent along with the SDK requests.
 */
public class VersionInfo {
    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 ask for the basic package data only.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            HomeUtils.logError(VersionInfo.class, "package not found: " + e.getMessage());
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    /**
     * The app's version code.
     */
    public static int getVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean hasPermission(String permission, Context context) {
        // The check runs for this process's own pid and uid, so the answer concerns the app
        // itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
