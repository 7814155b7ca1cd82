/*
 * Drops every non-hex character of the BSSID and reads the rest two digits at a time; a null BSSID
 * counts as empty.
 */
package eldano.linkhome.pair.probe.codec;

public class HashCodec {
    /**
     * Parses a BSSID such as "aa:bb:cc:dd:ee:ff" into its bytes. An empty BSSID (not on Wi-Fi)
     * gives an empty array.
     */
    public static byte[] encode(String bssid) {
        String hex = bssid == null ? "" : bssid.replaceAll("[^0-9a-fA-F]", "");
        // An odd digit count drops the last digit, so "abc" gives the single byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
