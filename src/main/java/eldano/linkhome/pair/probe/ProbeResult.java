/*
 * Read-only view of a probed device's name, online state and auto-connect flag.
 */
package eldano.linkhome.pair.probe;

public interface ProbeResult {
    String getName();
    boolean isOnline();
    boolean isAutoConnect();
}
