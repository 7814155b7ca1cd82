/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/MulticastSmartLinker.java.
 */
package com.hiflying.smartlink;

/**
 * Linker callbacks: onCompleted, onLinked(module) a module linked, onTimeOut timed out or stopped.
 */
public interface OnSmartLinkListener {
    void onCompleted();

    void onLinked(SmartLinkedModule module);

    void onTimeOut();
}
