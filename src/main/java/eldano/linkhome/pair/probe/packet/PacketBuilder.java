/*
 * Lays out pairing data as indexed PacketHeader slots: a count, the password byte length, ssid and
 * bssid hashes and an XOR check value in slots 0 to 4. These are followed by the address octets,
 * the password bytes and, when asked, the ssid bytes. Everything is built in the constructor, and
 * slot 4 is filled last because its value depends on all the others. toBytes concatenates six
 * bytes per slot, toChars folds them into the chars that EncodedPackets encodes, and toString
 * prints the bytes as hex.
 */
package eldano.linkhome.pair.probe.packet;

import eldano.linkhome.pair.probe.codec.Checksum;
import eldano.linkhome.pair.probe.codec.HashCodec;
import eldano.linkhome.pair.probe.codec.PacketCodec;

import java.net.InetAddress;

public class PacketBuilder {
    private final PacketHeader[] packets;

    /**
     * Slot order: 0 total count, 1 password byte length, 2 ssid hash, 3 bssid hash, 4 XOR crc.
     * These are followed by one slot per IP octet, the password bytes, and the ssid bytes only if
     * sendSsid.
     */
    public PacketBuilder(String s_ssid, String bssid, String password, InetAddress ipApValue, boolean sendSsid) {
		char passwordLength = (char) PacketCodec.getBytes(password).length;
        Checksum checksum = new Checksum();
        checksum.updateAll(PacketCodec.getBytes(s_ssid));
        // The char cast keeps the low 16 bits of the checksum value, so each hash fits one slot.
        char ssidHashValue = (char) checksum.getValue();
        checksum.reset();
        checksum.updateAll(HashCodec.encode(bssid));
        char bssidHashValue = (char) checksum.getValue();
        char ssidLength = (char) PacketCodec.getBytes(s_ssid).length;

		// The host address text is split on dots, so an IPv4 address gives four octets of 0 to
		// 255; text without dots reaches Integer.parseInt whole and throws NumberFormatException.
		char[] ipApValueInt = new char[ipApValue.getHostAddress().split("\\.").length];
		String[] ipApValueStr = ipApValue.getHostAddress().split("\\.");
		for (int i = 0; i < ipApValue.getHostAddress().split("\\.").length; i++) {
			ipApValueInt[i] = (char) Integer.parseInt(ipApValueStr[i]);
		}

		// Example: 4 octets and a 3-byte password give 5+3+4=12 slots. A 5-byte ssid makes
		// totalWithSsid 17, and slot 0 carries 17 even when the array has only 12 slots.
		char totalPackets = (char) (5 + passwordLength + ipApValueInt.length);
		// 包头中的总数始终包含ssid长度
		char totalWithSsid = (char) (totalPackets + ssidLength);

        // PacketHeader rejects an index above 127, so more than 128 slots in all, for example from
        // a long password, makes this constructor throw.
        packets = new PacketHeader[sendSsid ? totalWithSsid : totalPackets];

        this.packets[0] = new PacketHeader(totalWithSsid, 0);
        this.packets[1] = new PacketHeader(passwordLength, 1);
        this.packets[2] = new PacketHeader(ssidHashValue, 2);
        this.packets[3] = new PacketHeader(bssidHashValue, 3);
        this.packets[4] = null;

        // The crc starts as the XOR of the four header values and later absorbs every IP, password and
        // ssid char.
        char crc = (char) (totalWithSsid ^ passwordLength ^ ssidHashValue ^ bssidHashValue);

        int ipApLength = ipApValueInt.length;
        for (int i = 0; i < ipApLength; i++) {
        	this.packets[(5 + i)] = new PacketHeader(ipApValueInt[i], 5 + i); //写入ip_ap周期字符数据包
            crc = (char) (crc ^ ipApValueInt[i]); //累计异或
        }

        char[] passwordChars = new char[PacketCodec.getBytes(password).length];

        for(int si_index = 0; si_index < PacketCodec.getBytes(password).length; si_index++){
        	passwordChars[si_index] = PacketCodec.toChar(PacketCodec.getBytes(password)[si_index]); //数据包打包转码
        }

        for(int si_index = 0; si_index < passwordChars.length; si_index++){
        	this.packets[ipApLength + 5 + si_index] = new PacketHeader(passwordChars[si_index], ipApLength + 5 + si_index); //写入密码字符数据包
            crc = (char) (crc ^ passwordChars[si_index]); //累计异或
        }

        char[] ssidChars = new char[PacketCodec.getBytes(s_ssid).length];

        for(int si_index = 0; si_index < PacketCodec.getBytes(s_ssid).length; si_index++){
        	ssidChars[si_index] = PacketCodec.toChar(PacketCodec.getBytes(s_ssid)[si_index]); //数据打包转码
            // The ssid chars are computed and XORed into crc even when sendSsid is false, so the
            // crc covers the ssid either way.
            crc = (char) (crc ^ ssidChars[si_index]); //累计异或
        }

	if (sendSsid) {
	        for(int si_index = 0; si_index < ssidChars.length; si_index++){
	        	this.packets[ipApLength + 5 + si_index + passwordChars.length] = new PacketHeader(ssidChars[si_index], ipApLength + 5 + si_index + passwordChars.length); //写入ssid字符数据包
		}
	}

		this.packets[4] = new PacketHeader(crc, 4);
	}

    public byte[] toBytes(){
        // Each slot takes six bytes, so 12 slots make 72 bytes.
        byte[] bytes = new byte[packets.length * 6];

        for(int i = 0; i < packets.length; i++){
            System.arraycopy(packets[i].toBytes(), 0, bytes, i * 6, 6);
        }
        return bytes;
    }

    public char[] toChars(){
        byte[] bytes = toBytes();
        // Two consecutive bytes are joined into one char and offset by 0x28, so each slot yields
        // three chars and 72 bytes give 36.
        char[] chars = new char[bytes.length / 2];

        for(int i = 0; i < chars.length; i++){
            chars[i] = (char) (PacketCodec.joinBytes(bytes[i * 2], bytes[i * 2 + 1]) + 0x28);
        }

        return chars;
    }

    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();
        String str;

        byte[] bytes = toBytes();
        for(int i = 0; i < bytes.length; i++){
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
