/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/a_2.java.
 */
package com.hiflying.smartlink.v3;

/**
 * Chip version 3 uses the same exchange as version 7.
 */
public class a_2 extends com.hiflying.smartlink.v7.a_2 {
    public static com.hiflying.smartlink.a_2 f() {
        return new a_2();
    }
}
