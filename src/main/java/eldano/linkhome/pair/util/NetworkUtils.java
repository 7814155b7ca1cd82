/*
 * Looks up network identifiers: whether Wi-Fi is the active connected network, the access point's
 * BSSID, and a dash-separated lowercase hardware address. getMacAddress prefers the Wi-Fi BSSID
 * from WifiManager when Wi-Fi is connected, and otherwise falls back to parsing the HWaddr line
 * printed by running busybox ifconfig through execAndFindLine.
 */
package eldano.linkhome.pair.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class NetworkUtils {
    private static DecimalFormat fileSizeFormat = new DecimalFormat("#.##");

    /**
     * Takes the text after "HWaddr", drops the line's last character and strips spaces: "eth0
     * HWaddr 0A:1B:2C:3D:4E:5F " gives "0A:1B:2C:3D:4E:5F". If that leaves one character or fewer,
     * the whole line is returned as is; a failed or unmatched command gives null.
     */
    private static String readMacFromIfconfig() {
        String macInfo = execAndFindLine("busybox ifconfig", "HWaddr");
        if (macInfo != null && macInfo.length() > 0) {
            if (macInfo.length() > 0 && macInfo.contains("HWaddr")) {
                String address = macInfo.substring(macInfo.indexOf("HWaddr") + 6, macInfo.length() - 1);
                if (address.length() > 1) {
                    macInfo = address.replaceAll(" ", "");
                }
            }
            return macInfo;
        } else {
            return null;
        }
    }

    /**
     * Returns the first output line containing keyword, null if output ends without one, or "" if
     * running or reading the command throws. Reading stops at the match without waiting for the
     * process.
     */
    public static String execAndFindLine(String command, String keyword) {
        String line = "";
        String linestr = "";

        try {
            Process process = Runtime.getRuntime().exec(command);
            InputStreamReader reader = new InputStreamReader(process.getInputStream());
            BufferedReader reader2 = new BufferedReader(reader);
            while (true) {
                line = reader2.readLine();
                if (line == null || line.contains(keyword)) {
                    linestr = line;
                    break;
                }
            }
        } catch (Exception exe) {
            exe.printStackTrace();
            linestr = "";
        }
        return linestr;
    }

    /**
     * Only the active network counts, and it must be connected and of Wi-Fi type.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * Null context gives ""; otherwise colons become dashes and letters lowercase, so
     * "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff". When the Wi-Fi lookup yields nothing it
     * falls back to ifconfig, whose null result is returned unchanged.
     */
    public static String getMacAddress(Context context) {
        String macInfo = null;
        if (context == null) return "";
        if (isWifiConnected(context)) {
            macInfo = getWifiBssidFromManager(context);
        }
        if(macInfo!=null&&macInfo.length()>0) {
            macInfo= macInfo.replace(":","-");
            return  macInfo.toLowerCase();
        }
        else {
            macInfo = readMacFromIfconfig();
            if(macInfo==null)
            {
                return macInfo;
            }
            else
            {
                macInfo=macInfo.replace(":","-");
                return macInfo.toLowerCase();
            }
        }        
    }

    /**
     * Returns the BSSID as the platform reports it, with colons; "" when there is no active
     * connected Wi-Fi network, the BSSID is null, or any step throws.
     */
    public static String getWifiBssid(Context context) {
        String wifiBssid = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return wifiBssid;
            }
            if (networkInfo.isAvailable() && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    wifiBssid = wifiInfo.getBSSID();
                    if (wifiBssid == null) {
                        wifiBssid = "";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiBssid;
    }

    /**
     * Returns null if Wi-Fi is disabled, the BSSID is null, or a call throws; otherwise the
     * lowercase dash form.
     */
    private static String getWifiBssidFromManager(Context context) {
        WifiManager wifiManager;
        WifiInfo wifiInfo;
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifiInfo = wifiManager.getConnectionInfo();
            if (wifiManager.isWifiEnabled()) {
                String bssid = wifiInfo.getBSSID();
                if(bssid!=null)
                    bssid=bssid.replace(":","-");
                else {
                    return bssid;
                }
                return bssid.toLowerCase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
