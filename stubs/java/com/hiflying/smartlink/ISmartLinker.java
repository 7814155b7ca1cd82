/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/MulticastSmartLinker.java.
 */
package com.hiflying.smartlink;

import android.content.Context;

/**
 * The linker: setTimeoutPeriod in ms, setOnSmartLinkListener, start(Context, password, ssid), stop.
 */
public interface ISmartLinker {
    void setTimeoutPeriod(int timeout);

    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void start(Context context, String password, String ssid) throws Exception;

    void stop();
}
