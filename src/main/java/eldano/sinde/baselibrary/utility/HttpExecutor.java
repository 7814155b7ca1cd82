/*
 * Wraps one HttpClient call so that every outcome becomes a Response instead of an exception.
 * Success gives the read status and body; an IOException gives a negative code and a message
 * naming baseUrl.
 */
package eldano.sinde.baselibrary.utility;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Runs an HttpClient request: a request with extraInfo posts it as the body, any other is sent with
 * HttpClient.execute(). The result carries the status code and the body text.
 */
public class HttpExecutor {

    private final String baseUrl;

    private HttpExecutor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * @param baseUrl the server the requests go to, named in error messages
     */
    public static HttpExecutor create(String baseUrl) {
        return new HttpExecutor(baseUrl);
    }

    public Response execute(HttpClient request) {
        Response response = new Response();
        try {
            HttpClient.HttpResponse httpResponse = request.getExtraInfo() != null
                    ? request.postString(request.getExtraInfo()) : request.execute();
            response.code = httpResponse.getResponseCode();
            response.body = httpResponse.readString();
        } catch (IOException e) {
            // A timeout gives TIMEOUT (-2) and any other IOException gives NETWORK_ERROR (-1); in
            // both cases body stays null.
            response.code = e instanceof SocketTimeoutException ? HttpConstants.ErrorCode.TIMEOUT : HttpConstants.ErrorCode.NETWORK_ERROR;
            response.message = baseUrl + ": " + e;
        }
        return response;
    }

    public static class Response {
        int code;
        String body;
        String message;

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        /**
         * The failure text when no response was read, else null.
         */
        public String getMessage() {
            return message;
        }
    }
}
