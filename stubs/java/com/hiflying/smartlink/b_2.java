/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/a_2.java.
 */
package com.hiflying.smartlink;

/**
 * Linker callbacks: a() completed, a(module) a module linked, b() timed out or stopped.
 */
public interface b_2 {
    void a();

    void a(SmartLinkedModule module);

    void b();
}
