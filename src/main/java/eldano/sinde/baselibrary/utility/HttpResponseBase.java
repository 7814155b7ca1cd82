/*
 * Base type for a response; only getResponseCode declares IOException, so the body readers throw
 * no checked exception.
 */
package eldano.sinde.baselibrary.utility;

import java.io.IOException;

/**
 * An http response: status code and body.
 */
public abstract class HttpResponseBase {
    public abstract int getResponseCode() throws IOException;

    public abstract byte[] readBytes();

    public abstract String readString();
}
