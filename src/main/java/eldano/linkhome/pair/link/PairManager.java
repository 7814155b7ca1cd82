/*
 * Thin facade that builds one PairController from the context and listener, then forwards every
 * call to it; the listener given to connect travels with that call's token instead of the
 * constructor's.
 */
package eldano.linkhome.pair.link;

import android.content.Context;

public class PairManager {
    private PairController manager = null;
    public PairManager(Context context, PairListener listener) {
        manager = new PairController(context, listener);
    }

    /**
     * Forwards to reset, while release forwards to stop, so the method names differ between the
     * two layers.
     */
    public void stop() {
        manager.reset();
    }

    public void connect(final String token, PairListener listener) {
        manager.fetchBizServer(token, listener);
    }

    public void startPairing(final String ssid, final String password, final long timeout,
                             PairModel model, ProgressListener progressListener) {

        manager.configure(ssid, password, timeout, model, progressListener);
    }

    public void initialize() {
        manager.initialize();
    }

    public void release() {
        manager.stop();
    }
}
