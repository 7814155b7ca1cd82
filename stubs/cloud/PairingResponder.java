/*
 * STAND-IN for a device waiting for Wi-Fi set-up (ESP-Touch style, as pair.probe.packet lays the
 * datagrams out). Not the product's firmware: it listens on this machine for the set-up datagrams,
 * whose LENGTHS carry the data (guide lengths 512..515; each 6-byte PacketHeader
 * [0, crcHi<<4|dataHi, 1, index, 0, crcLo<<4|dataLo] as three lengths: byte pair + 40), decodes
 * SSID and password, then joins the "network" (the cloud marks its MAC online for prebind2) and
 * answers the phone on UDP port 18266 (or linkhome.probe.listen) with 11 bytes:
 * [ssid bytes + password bytes + 9, MAC x6, IPv4 x4].
 * It also answers the SDK's HF SmartLink stand-in (text "<ssid>\n<password>" on its own port)
 * with its MAC as 12 hex characters, to the datagram's source.
 */
package stubs.cloud;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

class PairingResponder implements Runnable {

    private final CloudApi api;
    private final DatagramSocket socket;
    private final DatagramSocket smartLink;
    private final Random random = new Random();
    private final int[] window = new int[3];
    private int seen;
    private int[] slots = new int[128];
    private SocketAddress phone;
    private byte[] mac;
    private long lastAnswer;
    private volatile String[] lastWifi;

    PairingResponder(CloudApi api) throws Exception {
        this.api = api;
        socket = new DatagramSocket(0, InetAddress.getByName(Cloud.HOST));
        smartLink = new DatagramSocket(0, InetAddress.getByName(Cloud.HOST));
        Cloud.daemon(this).start();
        Cloud.daemon(this::answerSmartLink).start();
    }

    int port() {
        return socket.getLocalPort();
    }

    int smartLinkPort() {
        return smartLink.getLocalPort();
    }

    private void answerSmartLink() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!smartLink.isClosed()) {
            try {
                smartLink.receive(packet);
                String[] wifi = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 2);
                if (wifi.length < 2) continue;
                lastWifi = wifi;
                byte[] name = macName().getBytes(StandardCharsets.US_ASCII);
                smartLink.send(new DatagramPacket(name, name.length, packet.getSocketAddress()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** This device's MAC as 12 lower-case hex, marked online at the cloud (it joined the Wi-Fi). */
    private synchronized String macName() {
        if (mac == null) {
            mac = new byte[6];
            random.nextBytes(mac);
            mac[0] = 0x02; // locally administered
        }
        StringBuilder name = new StringBuilder();
        for (byte b : mac) name.append(String.format("%02x", b & 0xff));
        api.deviceOnline(name.toString(), Cloud.HOST);
        return name.toString();
    }

    String[] lastWifi() {
        return lastWifi;
    }

    @Override
    public void run() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!socket.isClosed()) {
            try {
                socket.receive(packet);
                if (!packet.getSocketAddress().equals(phone)) { // another set-up session
                    phone = packet.getSocketAddress();
                    Arrays.fill(slots, -1);
                    synchronized (this) {
                        mac = null; // a new set-up: the next device
                    }
                    seen = 0;
                }
                take(packet.getLength(), packet.getAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void take(int length, InetAddress from) throws Exception {
        window[0] = window[1];
        window[1] = window[2];
        window[2] = length - 40;
        if (++seen < 3) return;
        int high = window[0], index = window[1] - 256, low = window[2];
        if (high < 0 || high > 255 || index < 0 || index > 127 || low < 0 || low > 255) return;
        slots[index] = (high & 0x0f) << 4 | (low & 0x0f);
        int total = slots[0];
        if (total < 9 || slots[1] < 0) return;
        int xor = 0;
        for (int i = 0; i < total; i++) {
            if (slots[i] < 0) return;
            if (i != 4) xor ^= slots[i];
        }
        if (xor != slots[4]) return;
        int passwordLength = slots[1];
        byte[] password = new byte[passwordLength];
        byte[] ssid = new byte[total - 9 - passwordLength];
        for (int i = 0; i < password.length; i++) password[i] = (byte) slots[9 + i];
        for (int i = 0; i < ssid.length; i++) ssid[i] = (byte) slots[9 + passwordLength + i];
        lastWifi = new String[]{new String(ssid, StandardCharsets.UTF_8), new String(password, StandardCharsets.UTF_8)};
        if (System.currentTimeMillis() - lastAnswer < 1000) return; // the phone repeats the set-up until answered
        lastAnswer = System.currentTimeMillis();
        answer(ssid.length + passwordLength, from);
    }

    /** Joined: mark the MAC online at the cloud and tell the phone MAC and address. */
    private void answer(int dataLength, InetAddress from) throws Exception {
        macName();
        byte[] address = InetAddress.getByName(Cloud.HOST).getAddress();
        byte[] reply = new byte[11];
        reply[0] = (byte) (dataLength + 9);
        System.arraycopy(mac, 0, reply, 1, 6);
        System.arraycopy(address, 0, reply, 7, 4);
        int port = Integer.parseInt(System.getProperty("linkhome.probe.listen", "18266"));
        socket.send(new DatagramPacket(reply, reply.length, from, port));
    }
}
