/*
 * Callback for breaker status; JSON messages arrive with a device id and serverNumber -1.
 */
package eldano.linkhome.pair.control;

public interface BreakerListener {
    void onBreakerStatus(String deviceId, int serverNumber, int status);
}
