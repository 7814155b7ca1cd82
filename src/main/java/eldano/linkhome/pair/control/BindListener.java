/*
 * Callback for the bind topic; it receives the raw payload text as deviceId.
 */
package eldano.linkhome.pair.control;

public interface BindListener {
    void onBindStatus(String deviceId);
}
