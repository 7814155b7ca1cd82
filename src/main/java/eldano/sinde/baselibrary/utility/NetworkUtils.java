/*
 * Answers connectivity questions from ConnectivityManager and reads the joined Wi-Fi's details
 * from WifiManager. Every call reads the current state fresh, with no caching.
 */
package eldano.sinde.baselibrary.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        // A null context counts as offline instead of throwing.
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * "Wi-Fi", "Mobile", or "None" when not connected.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "None";
        // Every connected type other than Wi-Fi, Ethernet for example, is reported as "Mobile".
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "Wi-Fi" : "Mobile";
    }

    private static WifiInfo wifiInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm == null ? null : wm.getConnectionInfo();
    }

    /**
     * The SSID of the connected Wi-Fi without the quotes Android adds, or null.
     */
    public static String getSsid(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0). A quoted Home becomes Home.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
            ssid = ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    /**
     * The access point's MAC (BSSID) dash-separated, e.g. "aa-bb-cc-dd-ee-ff", or null.
     */
    public static String getRouterMac(Context context) {
        WifiInfo info = wifiInfo(context);
        String bssid = info == null ? null : info.getBSSID();
        // Only the separators change: aa:bb:cc:dd:ee:ff becomes aa-bb-cc-dd-ee-ff, and letter case
        // is kept.
        return bssid == null ? null : bssid.replace(':', '-');
    }
}
