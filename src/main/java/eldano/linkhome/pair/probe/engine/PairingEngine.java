/*
 * Runs one pairing search. A receiver bound on the listen port is read by a second thread, while
 * the calling thread alternates header and data packets from EncodedPackets. Both threads share
 * results, guarded by locking on the list itself. stopped and listener are volatile, so stop works
 * from any thread. Closing the receiver ends the reading thread, and the results are then copied
 * out.
 */
package eldano.linkhome.pair.probe.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import eldano.linkhome.pair.probe.DeviceResult;
import eldano.linkhome.pair.probe.ProbeResult;
import eldano.linkhome.pair.probe.codec.PacketCodec;
import eldano.linkhome.pair.probe.packet.EncodedPackets;
import eldano.linkhome.pair.util.HomeUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sends the SSID, BSSID and password as datagram lengths (see probe.packet) and collects the
 * devices that answer. Blocks; must not run on the main thread.
 */
public class PairingEngine {
    private final String ssid;
    private final String bssid;
    private final String password;
    private final Context context;
    private final PairingConfig config;
    private final boolean sendSsid;
    private final List<ProbeResult> results = new ArrayList<>();
    private volatile boolean stopped = false;
    /**
     * Kept so that stop can close the socket and unblock a waiting receive.
     */
    private volatile DatagramSocket listener = null;

    public PairingEngine(String ssid, String bssid, String password, Context context, PairingConfig config, boolean sendSsid) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.context = context;
        this.config = config;
        this.sendSsid = sendSsid;
    }

    /**
     * Sends until expectedCount devices answered (no limit when 0 or less), the timeout passed or
     * stop was called. Never returns an empty list: a run without an answer gives one result that
     * is not auto connect.
     */
    public List<ProbeResult> search(int expectedCount) {
        // An expectedCount of 0 or less becomes Integer.MAX_VALUE, so only the timeout or stop
        // ends the run.
        final int expected = expectedCount <= 0 ? Integer.MAX_VALUE : expectedCount;
        long end = System.currentTimeMillis() + config.getTimeout();
        try (DatagramSocket sender = new DatagramSocket(); DatagramSocket receiver = new DatagramSocket(null)) {
            // setReuseAddress only takes effect before binding, which is why the socket is created
            // unbound and bound afterwards.
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(config.getListenPort()));
            // Published only now, so stop can close it. A stop that comes earlier is still seen
            // through stopped.
            listener = receiver;
            sender.setBroadcast(true);
            InetAddress target = InetAddress.getByName(config.getTargetHostname());
            PacketSource packets = new EncodedPackets(ssid, bssid, password, getLocalAddress(target), sendSsid);
            Thread receiving = new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(receiver, expected);
                }
            });
            // The receiver starts before the first packet, so an early reply is not missed.
            receiving.start();
            while (!stopped && isWaiting(expected) && System.currentTimeMillis() < end) {
                // Each phase ends at its own duration or at the overall end, whichever comes
                // first. With the defaults, a 60000 ms timeout allows ten rounds of 2000 ms header
                // plus 4000 ms data.
                send(sender, target, packets.getHeaderPackets(), Math.min(end, System.currentTimeMillis() + config.getHeaderDuration()), expected);
                send(sender, target, packets.getDataPackets(), Math.min(end, System.currentTimeMillis() + config.getDataDuration()), expected);
            }
            // Closing makes the blocked receive throw, so the thread returns and join can finish.
            receiver.close();
            receiving.join();
        } catch (IOException | InterruptedException e) {
            HomeUtils.logError(PairingEngine.class, "search failed: " + e);
        }
        synchronized (results) {
            if (results.isEmpty()) {
                results.add(new DeviceResult(false, null, null));
            }
            return new ArrayList<>(results);
        }
    }

    /**
     * Closing the socket makes a waiting receive return at once. The send loops notice stopped
     * before their next pass.
     */
    public void stop() {
        stopped = true;
        DatagramSocket socket = listener;
        if (socket != null) {
            socket.close();
        }
    }

    private boolean isWaiting(int expected) {
        synchronized (results) {
            return results.size() < expected;
        }
    }

    private void send(DatagramSocket sender, InetAddress target, byte[][] packets, long until, int expected) throws IOException, InterruptedException {
        // Time is checked only between whole passes, so a pass that starts just before until still
        // sends every packet.
        while (!stopped && isWaiting(expected) && System.currentTimeMillis() < until) {
            for (byte[] packet : packets) {
                sender.send(new DatagramPacket(packet, packet.length, target, config.getTargetPort()));
                Thread.sleep(config.getPacketInterval());
            }
        }
    }

    /**
     * Reply: [0] = SSID bytes + password bytes + 9, [1..6] device MAC, [7..10] device IPv4.
     */
    private void receive(DatagramSocket receiver, int expected) {
        byte[] buffer = new byte[64];
        // Only low bytes are compared. For example, a 5-byte SSID and an 8-byte password give 22.
        int check = PacketCodec.getBytes(ssid).length + PacketCodec.getBytes(password).length + 9;
        while (!stopped && isWaiting(expected)) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                receiver.receive(packet);
            } catch (IOException e) {
                return;
            }
            if (packet.getLength() != config.getReplyLength() || (buffer[0] & 0xff) != (check & 0xff))
                continue;
            StringBuilder mac = new StringBuilder();
            for (int i = 1; i < 7; i++) {
                // Six bytes become 12 lower-case hex digits without separators, such as
                // aabbccddeeff.
                mac.append(String.format("%02x", buffer[i] & 0xff));
            }
            try {
                DeviceResult result = new DeviceResult(true, mac.toString(), InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11)));
                synchronized (results) {
                    boolean known = false;
                    // A MAC already listed is not added again, so a device that keeps answering
                    // counts once toward expected.
                    for (ProbeResult r : results) {
                        known |= mac.toString().equals(r.getName());
                    }
                    if (!known) {
                        results.add(result);
                    }
                }
            } catch (IOException e) {
                HomeUtils.logError(PairingEngine.class, "bad reply: " + e);
            }
        }
    }

    /**
     * The phone's Wi-Fi IPv4, else the local address that reaches the target.
     */
    private InetAddress getLocalAddress(InetAddress target) throws IOException {
        WifiManager wifi = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            // Connecting a UDP socket sends nothing; it only picks a route, whose source address
            // is then read.
            socket.connect(target, config.getTargetPort());
            return socket.getLocalAddress();
        }
    }
}
