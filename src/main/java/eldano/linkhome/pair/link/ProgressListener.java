/*
 * Receives pairing progress as status codes, text messages and failures.
 */
package eldano.linkhome.pair.link;

public interface ProgressListener {
    void onStatus(int status);

    void onMessage(String msg);

    void onFailure(int code, String message);
}
