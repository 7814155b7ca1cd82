/*
 * Keeps SDK state in separate SharedPreferences files: app key, token, GPS position, server
 * configuration and general settings. It also builds endpoint URLs from the saved
 * ConfigureNetModel. Every URL builder goes through getNetConfig and returns null until
 * saveNetConfig has stored a configuration with an apiServer. Loading the class also loads the
 * native library.
 */
package eldano.linkhome.pair.network;

import android.content.Context;
import android.content.SharedPreferences;

import eldano.linkhome.pair.util.HomeUtils;

public class NetConfigStore
{
    /**
     * Runs once, the first time the class is used; if the library cannot be found, class
     * initialization fails with UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("native-lib");
    }
    public static String getLbcxUrl()
    {
        return "https://lbcx.cloud.example:8889/api/v2.0/cloud/get";
    }

    /**
     * Returns null when no key has been saved.
     */
    public static String getAppKey(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences("link_home_app_Key",Context.MODE_PRIVATE);
        return  preferences.getString("app_key",null);
    }

    public static void saveAppKey(Context context,String appKey)
    {
        // A null key is ignored, so this method cannot clear a key that is already stored.
        if(appKey!=null) {
            SharedPreferences preferences = context.getSharedPreferences("link_home_app_Key", Context.MODE_PRIVATE);
            preferences.edit().putString("app_key", appKey).apply();
        }
    }

    /**
     * location must hold at least two values, latitude then longitude. Both are narrowed to float,
     * which keeps about seven significant digits.
     */
    public static void saveGpsInfo(Context context,double[] location)
    {
        context.getSharedPreferences("gps_info",Context.MODE_PRIVATE).edit()
                .putFloat("lat", (float) location[0])
                .putFloat("lon",(float)location[1])
                .apply();
        HomeUtils.logVerbose(NetConfigStore.class,"lat:"+location[0]+",lon:"+location[1]);
    }

    public static void saveNetConfig(ConfigureNetModel configureNetModel,Context context)
    {
        // A null model writes nothing. apply updates the in-memory values at once and writes to
        // disk in the background.
        if(configureNetModel!=null) {
            context.getSharedPreferences("ConfigureNetModel", Context.MODE_PRIVATE).edit()
                    .putString("apiServer", configureNetModel.apiServer)
                    .putInt("apiPort", configureNetModel.apiPort)
                    .putString("notifyServer", configureNetModel.notifyServer)
                    .putInt("notifyPort", configureNetModel.notifyPort)
                    .putString("resServer", configureNetModel.resServer)
                    .putInt("bizPort", configureNetModel.bizPort)
                    .putString("bizServer", configureNetModel.bizServer)
                    .putInt("resPort", configureNetModel.resPort)
                    .apply();
        }
    }

    /**
     * A null token is ignored, like a null app key.
     */
    public static void saveToken(String token,Context context)
    {
        if(token!=null) context.getSharedPreferences("link_home_sdk_token",Context.MODE_PRIVATE).edit().putString("token",token).apply();
    }

    public static ConfigureNetModel getNetConfig(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences("ConfigureNetModel",Context.MODE_PRIVATE);
        String apiServer=preferences.getString("apiServer",null);
        // Whether apiServer is present decides if any configuration exists; a missing port reads
        // back as 0. Each call returns a new object.
        if(apiServer!=null){
            ConfigureNetModel configureNetModel=new ConfigureNetModel();
            configureNetModel.apiServer=apiServer;
            configureNetModel.apiPort=preferences.getInt("apiPort",0);
            configureNetModel.notifyServer=preferences.getString("notifyServer",null);
            configureNetModel.notifyPort=preferences.getInt("notifyPort",0);
            configureNetModel.resServer=preferences.getString("resServer",null);
            configureNetModel.resPort=preferences.getInt("resPort",0);
            configureNetModel.bizServer=preferences.getString("bizServer",null);
            configureNetModel.bizPort=preferences.getInt("bizPort",0);
            return configureNetModel;
        }
        return null;
    }

    public static String getToken(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences("link_home_sdk_token",Context.MODE_PRIVATE);
        return preferences.getString("token",null);
    }

    public static String getDeviceExecUrl(Context context)
    {
        ConfigureNetModel configureNetModel=getNetConfig(context);
        if(configureNetModel==null) return null;
        return String.format("https://%s/api/%s/%s",configureNetModel.apiServer+":"+configureNetModel.apiPort,"v3.0","device/exec");
    }

    public static String getDeviceStatusUrl(Context context)
    {
        ConfigureNetModel configureNetModel=getNetConfig(context);
        if(configureNetModel==null) return null;
        return String.format("https://%s/api/%s/%s",configureNetModel.apiServer+":"+configureNetModel.apiPort,"v2.0","device/status/all");
    }

    public static String getLightChangeUrl(Context context)
    {
        ConfigureNetModel configureNetModel=getNetConfig(context);
        if(configureNetModel==null) return null;
        return String.format("https://%s/api/%s/%s",configureNetModel.apiServer+":"+configureNetModel.apiPort,"v2.0","device/light/chg");

    }

    public static String getBedSceneUrl(Context context)
    {
        ConfigureNetModel configureNetModel=getNetConfig(context);
        if(configureNetModel==null) return null;
        return String.format("https://%s/api/%s/%s",configureNetModel.apiServer+":"+configureNetModel.apiPort,"v2.0","device/light/bed/sence/do");
    }

    public final static String getImageUploadUrl(Context context)
    {
        ConfigureNetModel configureNetModel=getNetConfig(context);
        if(configureNetModel==null) return null;
        return String.format("https://%s/api/v1.0/up/imgs",configureNetModel.resServer+":"+configureNetModel.resPort);
    }

    public final static String getLogUploadUrl(Context context)
    {
        String imageUploadUrl=getImageUploadUrl(context);
        return imageUploadUrl==null ? null : imageUploadUrl.replace("/up/imgs","/up/logs");
    }

    /**
     * A control post beside device/status/all (v2.0).
     */
    public static String getControlUrl(Context context,String action)
    {
        String statusUrl=getDeviceStatusUrl(context);
        return statusUrl==null ? null : statusUrl.replace("device/status/all",action);
    }

    /**
     * The SDK's own settings (region, current device, launch class); null removes one.
     */
    public static void saveSetting(Context context,String key,String value)
    {
        context.getSharedPreferences("link_home_sdk_settings",Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }

    /**
     * All settings share the one preferences file that saveSetting writes; defaultValue is
     * returned when the key is absent.
     */
    public static String getSetting(Context context,String key,String defaultValue)
    {
        return context.getSharedPreferences("link_home_sdk_settings",Context.MODE_PRIVATE).getString(key,defaultValue);
    }

    public static double[] getGpsInfo(Context context)
    {
        SharedPreferences preferences=context.getSharedPreferences("gps_info",Context.MODE_PRIVATE);
        // When nothing has been saved, this returns {0, 0}; the stored floats come back widened to
        // double.
        return new double[]{preferences.getFloat("lat",0),preferences.getFloat("lon",0)};
    }
}
