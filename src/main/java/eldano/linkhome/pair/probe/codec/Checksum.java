/*
 * Implements java.util.zip.Checksum with a one-byte running value. Each update folds one byte in
 * with eight shift-and-xor steps, and the array overloads feed bytes one at a time in order. reset
 * returns the value to 0, so one instance can serve several packets.
 */
package eldano.linkhome.pair.probe.codec;

/**
 * CRC-8/MAXIM (reflected polynomial 0x8C, initial value 0) over the packet data.
 */
public class Checksum implements java.util.zip.Checksum {
    private int value = 0;

    @Override
    public void update(int b) {
        int data = (value ^ b) & 0xff;
        for (int i = 0; i < 8; i++) {
            data = (data & 1) != 0 ? (data >>> 1) ^ 0x8c : data >>> 1;
        }
        value = data;
    }

    @Override
    public void update(byte[] bytes, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            update(bytes[i]);
        }
    }

    @Override
    public void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public void updateAll(byte[] bytes) {
        update(bytes);
    }

    @Override
    public long getValue() {
        return value & 0xff;
    }

    @Override
    public void reset() {
        value = 0;
    }
}
