/*
 * Checks Checksum and HashCodec on known inputs: the CRC over the standard check string, fed whole
 * and byte by byte, and a BSSID string turned into bytes.
 */
package eldano.linkhome.pair.probe.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {
    @Test
    public void checksumIsCrc8Maxim() {
        Checksum checksum = new Checksum();
        checksum.updateAll("123456789".getBytes(StandardCharsets.US_ASCII));
        // 0xA1 is the CRC-8/MAXIM check value for the ASCII digits 1 to 9.
        assertEquals(0xA1, checksum.getValue());
        // reset must restore the initial state, or the byte-by-byte pass would continue from the
        // first result.
        checksum.reset();
        for (byte b : "123456789".getBytes(StandardCharsets.US_ASCII)) {
            checksum.update(b);
        }
        assertEquals(0xA1, checksum.getValue());
    }

    @Test
    public void bssidParsesToBytesAndEmptyBssidToNone() {
        // Hex pairs are read regardless of case ("FF" gives 0xff), and an empty string gives an
        // empty array rather than null.
        assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xbb, (byte) 0xcc, 0x0d, 0x0e, (byte) 0xff}, HashCodec.encode("aa:bb:cc:0d:0e:FF"));
        assertEquals(0, HashCodec.encode("").length);
    }
}
