/*
 * Callback for upgrade results, giving the device id and its upgrade flag.
 */
package eldano.linkhome.pair.control;

public interface UpgradeListener {
    void onUpgradeResult(String deviceId, boolean status);
}
