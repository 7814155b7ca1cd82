/*
 * Stand-in for the Tencent Bugly SDK (com.tencent.bugly, an outside crash-report and upgrade
 * service), which cannot be had here: written from the calls of eldano.linkhome.iot.UserSession,
 * with only the members it calls. It keeps the settings it is given and reports nothing anywhere.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {

    static String appId;

    /** Records the app id; no crash reporting is started and nothing is sent. */
    public static void init(Context context, String appId, boolean debug) {
        // Bugly's own init starts its crash reporting at this call.
        Bugly.appId = appId;
    }
}
