/*
 * Base type whose subclasses implement cancel with a boolean result.
 */
package eldano.sinde.baselibrary.utility;

/**
 * An http request that can be cancelled while it runs.
 */
public abstract class HttpRequestBase {
    public abstract boolean cancel();
}
