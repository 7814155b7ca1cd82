/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/a_2.java.
 */
package com.hiflying.smartlink;

import android.content.Context;

/**
 * The linker: a(int) timeout in ms, a(b_2) listener, a(Context, password, ssid) start, a() stop.
 */
public interface a_2 {
    void a(int timeout);

    void a(b_2 listener);

    void a(Context context, String password, String ssid) throws Exception;

    void a();
}
