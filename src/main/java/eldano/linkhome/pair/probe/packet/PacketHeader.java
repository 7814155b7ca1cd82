/*
 * Packs one 16-bit value and its slot index into a six-byte packet. The constructor splits the
 * value into high and low bytes and checksums its bytes together with the index. The checksum's
 * high and low bytes are merged with the value's through PacketCodec.combine, and toBytes places
 * the results around the index with fixed filler bytes. All fields are final, so a packet never
 * changes after construction.
 */
package eldano.linkhome.pair.probe.packet;

import eldano.linkhome.pair.probe.codec.Checksum;
import eldano.linkhome.pair.probe.codec.PacketCodec;

// 单个6字节数据包
public class PacketHeader {
    private final byte hashHigh;
    private final byte hashLow;
    private final byte seedHigh;
    private final byte seedLow;
    private final byte index;

    public PacketHeader(char seed, int index){
        // Capping the index at 127 keeps (byte)index non-negative; 128 would be stored as -128.
        if(index > 127)
            throw new RuntimeException("index > INDEX_MAX");

        byte[] seeds = PacketCodec.splitChar(seed);
        this.seedHigh = seeds[0];
        this.seedLow = seeds[1];

        Checksum checksum = new Checksum();
        byte[] bytes = PacketCodec.charToBytes(seed);
        checksum.update(bytes);
        checksum.update(index);

        // The char cast keeps only the low 16 bits of the checksum.
        bytes = PacketCodec.splitChar((char) checksum.getValue());
        this.hashHigh = bytes[0];
        this.hashLow = bytes[1];
        this.index = (byte)index;
    }

    public byte[] toBytes(){
        return new byte[]{
                0,
                PacketCodec.combine(hashHigh, seedHigh),
                (byte)1,
                index,
                0,
                PacketCodec.combine(hashLow, seedLow)
        };
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        String str;
        byte[] bytes = toBytes();
        for(int i = 0; i < 6; i++){
            str = PacketCodec.toHex(bytes[i]);
            stringBuilder.append("0x");
            if(str.length()==1){
                stringBuilder.append("0");
            }
            stringBuilder.append(str).append(" ");
        }
        return stringBuilder.toString();
    }
}
