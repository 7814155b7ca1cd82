/*
 * Static helpers shared across the SDK: JSON conversion through JsonMapper or org.json, screen
 * density, a connectivity check, an in-place list sort, and logging under one tag. Logging state
 * is process-wide: setDebug flips a static flag that gates the info and verbose calls, while
 * warnings and errors are always written.
 */
package eldano.linkhome.pair.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import eldano.linkhome.pair.json.JsonMapper;

public class HomeUtils {
    private static long lastTimestamp = 0;
    private static Callback callback = null;
    private static MediaPlayer mediaPlayer = null;

    private static String cachedValue = null;
    /**
     * Tag used by all four log methods; each message is prefixed with the caller's simple class
     * name, e.g. "PairManager started".
     */
    private static String TAG = "LinkHomeSDK";
    private static boolean debug = true;

    public interface Callback {
    }

    public static float getScreenDensity(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    /**
     * Each JSON helper creates a new JsonMapper per call, so none keeps state between calls.
     */
    public static <T> T parseObject(String jsonStr, Class<T> clazz){
        JsonMapper jsonMapper = new JsonMapper();
        return jsonMapper.fromJson(jsonStr,clazz);
    }

    public static <T> List<T> parseList(String jsonStr, Class<T> clazz) throws JSONException{

        JsonMapper jsonMapper =new JsonMapper();
        return jsonMapper.fromJsonList(jsonStr,clazz);
    }

    public static String toJson(Object obj)
    {
        JsonMapper jsonMapper =new JsonMapper();
        return jsonMapper.toJson(obj);
    }

    /**
     * A JSON object text of key/value pairs; a null value leaves its key out.
     */
    public static String jsonOf(Object... pairs)
    {
        JSONObject jsonObject = new JSONObject();
        try {
            // Expects key, value, key, value: an odd count makes pairs[i + 1] throw
            // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
            for (int i = 0; i < pairs.length; i += 2) {
                jsonObject.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException, such as one for a NaN number, is only printed; the pairs added
            // before it are still returned.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Off: info and verbose messages are dropped.
     */
    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void logInfo(Class<?> target, String message) {
        if (!debug) return;
        String className = target.getSimpleName();
        Log.i(TAG, className + " " + message);
    }

    public static void logError(Class<?> target, String message) {
        String className = target.getSimpleName();
        Log.e(TAG, className + " " + message);
    }

    public static void logWarn(Class<?> target, String message) {
        String className = target.getSimpleName();
        Log.w(TAG, className + " " + message);
    }

    public static void logVerbose(Class<?> target, String message) {
        if (!debug) return;
        String className = target.getSimpleName();
        Log.v(TAG, className + " " + message);
    }

    /**
     * Exchange sort in place: position i is compared with every later item and swapped whenever it
     * is greater, so it ends holding the smallest of the rest. For [3, 1, 2]: i=0 gives [1, 3, 2],
     * then i=1 gives [1, 2, 3]. Quadratic, not stable, and the list must support set.
     */
    public static <T> void sortList(List<T> items, Comparator<T> comparator) {
        int i = 0;
        // For an empty list size() - 1 is -1, so nothing runs.
        while (i < items.size() - 1) {
            int j = i + 1;
            while (j < items.size())  {
                if (comparator.compare(items.get(i), items.get(j)) > 0) {
                    T tempItem = items.get(i);
                    items.set(i, items.get(j));
                    items.set(j, tempItem);
                }
                j++;
            }
            i++;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        // True if any network, not just the active one, reports CONNECTED; a null array means
        // false.
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
