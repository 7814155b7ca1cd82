/*
 * Holds a paired device's name and port, both public and mutable.
 */
package eldano.linkhome.pair.link;

public class DeviceInfo {
    public String deviceName;
    public int port = 0;

    public DeviceInfo(String name, int port) {
        this.deviceName = name;
        this.port = port;
    }
}
