/*
 * Holds fixed error codes that are negative, so they cannot be mistaken for an http status, which
 * is always positive.
 */
package eldano.sinde.baselibrary.utility;

public class HttpConstants {
    /**
     * Response codes set when no http status could be read.
     */
    public static class ErrorCode {
        public static final int NETWORK_ERROR = -1;
        public static final int TIMEOUT = -2;
    }
}
