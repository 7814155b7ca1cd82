/*
 * Single-method callback taking one ProbeResult, so a lambda can implement it.
 */
package eldano.linkhome.pair.probe;

public interface ResultListener {
    void onResult(ProbeResult result);
}
