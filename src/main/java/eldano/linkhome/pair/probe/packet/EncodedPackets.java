/*
 * Encodes pairing data into packets once, in the constructor. Each CharTable entry becomes a
 * header packet and each char from PacketBuilder.toChars becomes a data packet, both through
 * PacketCodec.toPacket and kept in their source order. The getters hand out the stored arrays
 * themselves, so a change made by one caller is seen by every later one.
 */
package eldano.linkhome.pair.probe.packet;

import eldano.linkhome.pair.probe.codec.PacketCodec;
import eldano.linkhome.pair.probe.engine.PacketSource;

import java.net.InetAddress;

public class EncodedPackets implements PacketSource {
    private final byte[][] headerPackets;
    private final byte[][] dataPackets;

    public EncodedPackets(String ssid, String bssid, String password, InetAddress ip, boolean sendSsid) {
        char[] charTable = new CharTable().getTable();
        headerPackets = new byte[charTable.length][];

        for (int i = 0; i < headerPackets.length; i++) {
            headerPackets[i] = PacketCodec.toPacket(charTable[i]);
        }

        char[] chars = new PacketBuilder(ssid, bssid, password, ip, sendSsid).toChars();
        dataPackets = new byte[chars.length][];

        for (int i = 0; i < dataPackets.length; i++) {
            dataPackets[i] = PacketCodec.toPacket(chars[i]);
        }
    }

    @Override
    public byte[][] getHeaderPackets(){
        return headerPackets;
    }

    @Override
    public byte[][] getDataPackets(){
        return dataPackets;
    }
}
