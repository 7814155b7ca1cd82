/*
 * Callbacks for online and status events; each call carries either a device id with serverNumber
 * -1, or a null id with a serverNumber.
 */
package eldano.linkhome.pair.control;

public interface DeviceStatusListener {
    void onDeviceStatus(String deviceId, int serverNumber, int status);
    void onDeviceStatusWithNode(String deviceId,int serverNumber, int status,int nodeIndex, int nodeStatus);
}
