/*
 * Stand-in for the HF SmartLink SDK (com.hiflying.smartlink), which is not served here: written
 * from the calls of eldano.linkhome.pair.smartlink.SmartLinkPairer, with only the members it calls.
 * Not the vendor library; its UDP exchange is described in v7/MulticastSmartLinker.java.
 */
package com.hiflying.smartlink.v7;

import android.content.Context;

import com.hiflying.smartlink.SmartLinkedModule;
import com.hiflying.smartlink.OnSmartLinkListener;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends "ssid\npassword" (UTF-8) once a second to linkhome.smartlink.target (system property,
 * default the broadcast address) port linkhome.smartlink.port (default 49999). A module answers
 * to the sender with its MAC as text; the first answer completes the link. Timeout or stop ends
 * with onTimeOut().
 */
public class MulticastSmartLinker implements com.hiflying.smartlink.ISmartLinker {
    private int timeout = 60000;
    private OnSmartLinkListener listener = null;
    private volatile DatagramSocket socket = null;

    public static com.hiflying.smartlink.ISmartLinker getInstance() {
        return new MulticastSmartLinker();
    }

    @Override
    public void setTimeoutPeriod(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setOnSmartLinkListener(OnSmartLinkListener listener) {
        this.listener = listener;
    }

    @Override
    public void start(Context context, String password, String ssid) throws Exception {
        final DatagramSocket link = new DatagramSocket();
        link.setBroadcast(true);
        link.setSoTimeout(1000);
        socket = link;
        final byte[] payload = (ssid + "\n" + password).getBytes(StandardCharsets.UTF_8);
        final InetAddress target = InetAddress.getByName(System.getProperty("linkhome.smartlink.target", "255.255.255.255"));
        final int port = Integer.getInteger("linkhome.smartlink.port", 49999);
        new Thread(new Runnable() {
            @Override
            public void run() {
                link(link, payload, target, port);
            }
        }).start();
    }

    private void link(DatagramSocket link, byte[] payload, InetAddress target, int port) {
        long end = System.currentTimeMillis() + timeout;
        byte[] buffer = new byte[64];
        try {
            while (socket == link && System.currentTimeMillis() < end) {
                link.send(new DatagramPacket(payload, payload.length, target, port));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    link.receive(reply);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                stop();
                listener.onLinked(new SmartLinkedModule(new String(buffer, 0, reply.getLength(), StandardCharsets.UTF_8).trim()));
                listener.onCompleted();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        stop();
        listener.onTimeOut();
    }

    @Override
    public void stop() {
        DatagramSocket link = socket;
        socket = null;
        if (link != null) {
            link.close();
        }
    }
}
