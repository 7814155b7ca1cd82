/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/MulticastSmartLinker.java.
 */
package com.hiflying.smartlink.v3;

/**
 * Chip version 3 uses the same exchange as version 7.
 */
public class SnifferSmartLinker extends com.hiflying.smartlink.v7.MulticastSmartLinker {
    public static com.hiflying.smartlink.ISmartLinker getInstance() {
        return new SnifferSmartLinker();
    }
}
