/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/MulticastSmartLinker.java.
 */
package com.hiflying.smartlink;

/**
 * A module that answered the link: its MAC as text.
 */
public class SmartLinkedModule {
    private final String mac;

    public SmartLinkedModule(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }
}
