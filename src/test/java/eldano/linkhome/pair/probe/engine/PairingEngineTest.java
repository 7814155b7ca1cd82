/*
 * Tests PairingEngine's UDP credential broadcast by acting as the device on the loopback address.
 * setUp binds the device socket, finds a free port for the engine's reply listener and points the
 * engine at both through system properties, which tearDown restores. The main test skips the
 * opening lengths and decodes each slot with readSlot. It checks the count, checksum, XOR,
 * address, password and SSID slots, then answers and reads the found device. The second test shows
 * that a search with no answer still returns one result.
 */
package eldano.linkhome.pair.probe.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.pair.probe.ProbeResult;
import eldano.linkhome.pair.probe.codec.Checksum;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The test plays the device on 127.0.0.1: it reads the datagram lengths, decodes the 6-byte
 * slots of probe.packet and answers with its MAC and address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairingEngineTest {
    private DatagramSocket device;
    private int listenPort;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String[] SETTINGS = {"linkhome.probe.target", "linkhome.probe.port", "linkhome.probe.listen"};
    private final Properties previous = new Properties();

    @Before
    public void setUp() throws Exception {
        // Bound to loopback on any free port; the 10 second receive timeout makes a missing
        // datagram fail the test instead of hanging it.
        device = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        device.setSoTimeout(10000);
        // The port is found by binding and closing a socket, leaving it free for the engine to
        // bind later.
        try (DatagramSocket free = new DatagramSocket(0)) {
            listenPort = free.getLocalPort();
        }
        for (String setting : SETTINGS) {
            // Properties cannot hold null, so an unset property is recorded as an empty string,
            // which tearDown turns back into a cleared property.
            previous.setProperty(setting, System.getProperty(setting, ""));
        }
        System.setProperty("linkhome.probe.target", "127.0.0.1");
        System.setProperty("linkhome.probe.port", String.valueOf(device.getLocalPort()));
        System.setProperty("linkhome.probe.listen", String.valueOf(listenPort));
    }

    @After
    public void tearDown() {
        device.close();
        // shutdownNow attempts to interrupt a search still running so it does not outlive the
        // test.
        executor.shutdownNow();
        for (String setting : SETTINGS) {
            if (previous.getProperty(setting).isEmpty()) {
                System.clearProperty(setting);
            } else {
                System.setProperty(setting, previous.getProperty(setting));
            }
        }
    }

    private Future<List<ProbeResult>> search(String ssid, String bssid, String password, int timeout) {
        PairingConfig config = new DefaultPairingConfig();
        config.setTimeout(timeout);
        PairingEngine engine = new PairingEngine(ssid, bssid, password, RuntimeEnvironment.getApplication(), config, true);
        // search blocks until an answer arrives or the timeout passes, so it runs on the executor
        // while the test thread plays the device.
        return executor.submit(() -> engine.search(1));
    }

    private int receiveLength() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        device.receive(packet);
        // Only the length is used: the engine carries its data in datagram sizes, not contents.
        return packet.getLength();
    }

    /**
     * Three lengths make one slot: [0, crcHi|dataHi] [1, index] [0, crcLo|dataLo], each + 40.
     */
    private int readSlot(int first, int index) throws Exception {
        // The caller has already received the first length. With data 0x48 and checksum c, the
        // lengths are 40 + ((c & 0xf0) | 4), then 40 + 256 + index, then 40 + ((c & 0x0f) << 4 |
        // 8).
        int high = first - 40;
        // The middle length is 256 + index, e.g. 40 + 259 = 299 for slot 3.
        assertEquals(256 + index, receiveLength() - 40);
        int low = receiveLength() - 40;
        int data = (high & 0x0f) << 4 | (low & 0x0f);
        Checksum checksum = new Checksum();
        checksum.update(new byte[]{(byte) data});
        checksum.update(index);
        // The checksum covers the data byte followed by the index; its high and low nibbles are
        // rebuilt from the two outer lengths.
        assertEquals(checksum.getValue(), (high & 0xf0) | (low >> 4));
        return data;
    }

    @Test
    public void sendsTheCredentialsAsLengthsAndReturnsTheAnsweringDevice() throws Exception {
        Future<List<ProbeResult>> results = search("Home", "aa:bb:cc:dd:ee:ff", "secret1", 20000);
        int length;
        // Waits for a length of 512, then skips every length at or above 512, so the first length
        // below 512 opens slot 0.
        do {
            length = receiveLength();
        } while (length != 512);
        do {
            length = receiveLength();
        } while (length >= 512);

        byte[] ssid = "Home".getBytes(StandardCharsets.US_ASCII);
        byte[] password = "secret1".getBytes(StandardCharsets.US_ASCII);
        // Slot 0 holds the number of slots.
        int total = readSlot(length, 0);
        // Five header slots (count, password length, SSID checksum, BSSID checksum, XOR), four
        // address slots, then the password and SSID bytes: 5 + 7 + 4 + 4 = 20 here.
        assertEquals(5 + password.length + 4 + ssid.length, total);
        int[] slots = new int[total];
        slots[0] = total;
        int xor = 0;
        for (int i = 1; i < total; i++) {
            slots[i] = readSlot(receiveLength(), i);
            // Slot 4 holds the XOR itself, so it is left out; it must equal the XOR of the other
            // slots from 1 onward, combined with the total.
            xor ^= i == 4 ? 0 : slots[i];
        }
        Checksum checksum = new Checksum();
        checksum.update(ssid);
        assertEquals(checksum.getValue(), slots[2]);
        checksum.reset();
        // The BSSID checksum is over the six bytes of the BSSID given to search.
        checksum.update(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff});
        assertEquals(checksum.getValue(), slots[3]);
        assertEquals(password.length, slots[1]);
        assertEquals(xor ^ total, slots[4]);
        int[] address = {slots[5], slots[6], slots[7], slots[8]};
        // Slots 5 to 8 hold an IPv4 address, which must be the loopback address here.
        assertEquals(InetAddress.getLoopbackAddress(), InetAddress.getByAddress(new byte[]{(byte) address[0], (byte) address[1], (byte) address[2], (byte) address[3]}));
        for (int i = 0; i < password.length; i++) {
            assertEquals(password[i], slots[9 + i]);
        }
        for (int i = 0; i < ssid.length; i++) {
            assertEquals(ssid[i], slots[9 + password.length + i]);
        }

        // The first byte, 4 + 7 + 9 = 20, equals slot 0's total; six MAC bytes and four address
        // bytes follow.
        byte[] reply = {(byte) (ssid.length + password.length + 9), 0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, (byte) 192, (byte) 168, 1, 20};
        // Sent to listenPort, the port given to the engine through linkhome.probe.listen.
        device.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), listenPort));
        ProbeResult found = results.get(10, TimeUnit.SECONDS).get(0);
        // The name is the six MAC bytes of the reply as lowercase hex: 0x0a, 0x1b ... 0x5f gives
        // "0a1b2c3d4e5f".
        assertEquals("0a1b2c3d4e5f", found.getName());
        assertTrue(found.isAutoConnect());
        assertFalse(found.isOnline());
    }

    @Test
    public void noAnswerStillGivesOneResultThatIsNotAutoConnect() throws Exception {
        // An empty BSSID and a timeout of 500 with nobody answering still give one result rather
        // than an empty list.
        List<ProbeResult> results = search("Home", "", "secret1", 500).get(10, TimeUnit.SECONDS);
        assertEquals(1, results.size());
        assertFalse(results.get(0).isAutoConnect());
    }
}
