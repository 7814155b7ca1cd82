/*
 * Stand-in for Bugly's upgrade settings (com.tencent.bugly.beta.Beta), written from the fields
 * eldano.linkhome.iot.UserSession sets. Plain settings: no upgrade is ever checked or offered.
 */
package com.tencent.bugly.beta;

import android.app.Activity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Beta {

    public static boolean autoInit = true;
    public static boolean autoCheckUpgrade = true;
    public static long initDelay;
    public static int largeIconId;
    public static int smallIconId;
    public static int defaultBannerId;
    public static File storageDir;
    public static boolean showInterruptedStrategy = true;
    /** The activities over which the upgrade dialog may show. */
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static int upgradeDialogLayoutId;
}
