/*
 * Serializable device type record with title, image, firmware version, two link fields and a
 * multis value defaulting to 1.
 */
package eldano.linkhome.model;

import java.io.Serializable;

public class DeviceType implements Serializable {
    public String _id;
    public String title;
    public String img;
    public String firmwareVersion;
    public String product_url = "http://www.iot-vendor.example/";
    public int multis = 1;
    public String url2 = "http://www.iot-vendor.example/";
}
