/*
 * Callback receiving either the paired device or an error code and message.
 */
package eldano.linkhome.pair.link;

public interface PairListener {
    void onPaired(DeviceInfo device);

    void onError(int code, String message);
}
