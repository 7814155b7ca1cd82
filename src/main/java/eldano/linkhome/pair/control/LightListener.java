/*
 * Callback for light events; the length and meaning of values depend on actionIndex.
 */
package eldano.linkhome.pair.control;

public interface LightListener {
    void onLightStatus(String deviceId, int serverNumber, int nodeIndex, int actionIndex, int[] values);
}
