/*
 * Supplies a fixed four-entry char table, which EncodedPackets turns into header packets, and
 * prints it as hex.
 */
package eldano.linkhome.pair.probe.packet;

import eldano.linkhome.pair.probe.codec.PacketCodec;

public class CharTable {
    /**
     * A new array is built on each call, so a caller changing it does not alter later results.
     */
    public char[] getTable(){
        // 固定的头部数据包
        return new char[] {515, 514, 513, 512};
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        String str;

        char[] chars = getTable();
        for(int i = 0; i < 4; i++){
            str = PacketCodec.toHex(chars[i]);
            stringBuilder.append("0x");
            // Single-digit hex text gets a leading 0; longer text is printed unpadded.
            if(str.length()==1){
                stringBuilder.append("0");
            }
            stringBuilder.append(str).append(" ");
        }
        return stringBuilder.toString();
    }
}
