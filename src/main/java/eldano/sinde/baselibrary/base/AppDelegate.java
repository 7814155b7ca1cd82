/*
 * Application subclass that tracks live activities and sets up shared paths. On create it stores
 * itself as a static context and takes the runtime class's simple name as the log tag. It then
 * builds a root directory from external storage plus the package name, puts a cache directory
 * below it, and passes that path to FileUtil.createDir. AbstractBaseActivity adds each activity on
 * create and removes it on destroy. onTerminate, also reachable through terminate, finishes every
 * listed activity first.
 */
package eldano.sinde.baselibrary.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Environment;

import eldano.sinde.baselibrary.utility.CommonUtils;
import eldano.sinde.baselibrary.utility.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class AppDelegate extends Application {

    /**
     * Null until onCreate has run.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static String logTag = "AppDelegate";

    public static String cacheDir;

    public static String rootDir;

    boolean inForeground = true;

    List<Activity> activities = new ArrayList<Activity>();

    protected void onEnterForeground() {

        inForeground = true;

        //applicationWillEnterForeground
        CommonUtils.logError(getClass(), "applicationWillEnterForeground");
    }

    protected void onEnterBackground() {

        inForeground = false;

        //applicationDidEnterBackground
        CommonUtils.logError(getClass(), "applicationDidEnterBackground");

    }

    void registerActivity(Activity activity) {
        // fix重复添加
        if (activities.size() == 0 || activities.get(activities.size() - 1) != activity) {
            activities.add(activity);
        }
    }

    void unregisterActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivities() {
        for (Activity act : activities)
            act.finish();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public void terminate() {
        onTerminate();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        logTag = this.getClass().getSimpleName();
        rootDir = Environment.getExternalStorageDirectory() + "/" + this.getApplicationInfo().packageName;
        cacheDir = rootDir + "/cache";
        FileUtil.createDir(cacheDir);
    }

    @Override
    public void onTerminate() {
        //finish all tracked activities first
        finishAllActivities();
        super.onTerminate();
        //onTerminate
        CommonUtils.logError(getClass(), "onTerminate");
    }
}
