/*
 * Static helpers only, behind a private constructor. They cover hex text, fixed-content datagrams
 * whose length carries a value, ISO-8859-1 conversion, and packing or splitting bytes into chars
 * and nibbles.
 */
package eldano.linkhome.pair.probe.codec;

import java.nio.charset.StandardCharsets;

/**
 * Byte and char helpers for the probe packets. A data value travels as the length of a datagram,
 * so toPacket only needs the length.
 */
public final class PacketCodec {
    private PacketCodec() {
    }

    public static String toHex(char value) {
        return Integer.toHexString(value);
    }

    public static String toHex(byte value) {
        return Integer.toHexString(value & 0xff);
    }

    /**
     * A datagram of the given length filled with '1'.
     */
    public static byte[] toPacket(char length) {
        // Every byte is the same, so only the length carries data, and a length of 0 gives an
        // empty array.
        byte[] packet = new byte[length];
        for (int i = 0; i < length; i++) {
            packet[i] = '1';
        }
        return packet;
    }

    /**
     * ISO-8859-1, one byte per char: the pairing code has already turned each UTF-8 byte of the
     * SSID and password into one char.
     */
    public static byte[] getBytes(String value) {
        return value.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static char toChar(byte value) {
        return (char) (value & 0xff);
    }

    /**
     * Masking stops a negative byte from sign-extending. For example, high 0x01 and low 0xFF give
     * 0x01FF, not 0xFFFF.
     */
    public static char joinBytes(byte high, byte low) {
        return (char) (((high & 0xff) << 8) | (low & 0xff));
    }

    /**
     * Splits a value of 0..255 into its high and low nibble.
     */
    public static byte[] splitChar(char value) {
        if (value > 0xff)
            throw new RuntimeException("value > 0xff");
        // For example, 0xAB gives {0x0A, 0x0B}.
        return new byte[]{(byte) (value >> 4), (byte) (value & 0x0f)};
    }

    public static byte[] charToBytes(char value) {
        // Only the low eight bits survive the cast, so 0x1234 gives {0x34}.
        return new byte[]{(byte) value};
    }

    /**
     * Joins two nibbles into one byte, high first.
     */
    public static byte combine(byte high, byte low) {
        // Only each argument's low nibble reaches the result, so 0x0A and 0x0B give 0xAB, which
        // reverses splitChar.
        return (byte) ((high << 4) | (low & 0x0f));
    }
}
