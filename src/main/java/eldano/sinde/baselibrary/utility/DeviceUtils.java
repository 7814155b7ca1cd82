/*
 * Static helpers over the Android platform: permission checks and requests, the app's settings
 * page, device and app version details, values from a config asset and from manifest meta-data,
 * the locale and the storage state. The config asset is read once on first use and kept in a
 * static field for the life of the process. The other methods read fresh on every call.
 */
package eldano.sinde.baselibrary.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class DeviceUtils {

    /**
     * Asset holding the app's own settings as key=value lines.
     */
    private static final String CONFIG_ASSET = "app_config.properties";
    /**
     * Every request made here uses this code, so onRequestPermissionsResult sees 1 for them.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    private static Properties config;

    public static boolean checkPermission(String permission, Context context) {
        // Checks against this process's own pid and uid, which carry this app's grants.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests those of the permissions not granted yet. True when some were missing (and requested).
     */
    public static boolean checkPermissions(String[] permissions, Activity activity) {
        List<String> missing = new ArrayList<>();
        // An empty array finds nothing missing and returns false without asking.
        for (String permission : permissions) {
            if (!checkPermission(permission, activity))
                missing.add(permission);
        }
        if (missing.isEmpty())
            return false;
        // Only the missing permissions are asked for, so the system dialog does not list ones
        // already granted.
        requestPermissions(missing.toArray(new String[0]), activity);
        return true;
    }

    /**
     * The result comes to the activity's onRequestPermissionsResult.
     */
    public static void requestPermissions(String[] permissions, Activity activity) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
    }

    /**
     * Opens the system settings page of this app.
     */
    public static void openAppSettings(Activity activity) {
        // The "package" uri with this app's name selects this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static Map<String, String> getDeviceInfo() {
        Map<String, String> info = new HashMap<>();
        // The keys are fixed display labels, and each call builds a new map.
        info.put("Device Type", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("android System", "Android " + Build.VERSION.RELEASE);
        return info;
    }

    public static String getDeviceName(Context context) {
        return Build.MODEL;
    }

    /**
     * The versionName of this app, or null if it cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A value from the app's config asset (app_config.properties), or null if absent.
     */
    public static synchronized Object getConfigValue(Context context, String key) {
        // Loads lazily under the class lock, so concurrent first callers read the asset only once.
        if (config == null) {
            Properties properties = new Properties();
            try {
                InputStream in = context.getAssets().open(CONFIG_ASSET);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // A missing or unreadable asset leaves the Properties empty, and it is still
                // cached, so every later lookup returns null without reading the asset again.
                e.printStackTrace();
            }
            config = properties;
        }
        // getProperty returns only String values, so the Object result is always a String or null.
        return config.getProperty(key);
    }

    /**
     * A meta-data value of the application in the manifest, or null.
     */
    public static Object getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // An application with no meta-data entries has a null bundle, so that case also gives
            // null.
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isChinese(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language is matched, so zh with any region counts; the locale checked is the
        // configuration's primary one.
        return locale != null && "zh".equalsIgnoreCase(locale.getLanguage());
    }

    public static boolean isSdCardAvailable() {
        // A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and so counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
