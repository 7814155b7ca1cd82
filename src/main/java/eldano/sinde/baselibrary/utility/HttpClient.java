/*
 * Sends HTTP or HTTPS requests through HttpURLConnection and wraps each reply in an HttpResponse
 * whose body is read once from the connection's input stream. Callers set headers, timeouts and an
 * optional hostname verifier first. Each request method (execute, postString, postFile) then opens
 * a fresh connection, copies those settings onto it, writes any body, and stores the connection so
 * cancel can disconnect it. The constructor must get a non-blank url before any request is made.
 * HostVerifier is a hostname check that can be plugged in through setHostnameVerifier.
 */
package eldano.sinde.baselibrary.utility;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * 基于HttpURLConnection的http请求底层实现
 */
public class HttpClient extends HttpRequestBase {

    private URL url = null;
    /**
     * Every request replaces this, so cancel only reaches the most recent connection.
     */
    private HttpURLConnection connection = null;
    /**
     * Nothing in this class reassigns this, so postString and execute both send POST.
     */
    private String method = "POST";
    private Map<String, String> headers = new HashMap<>();
    String extraInfo = null;
    File file = null;

    /**
     * Timeouts are in milliseconds. They are copied onto the connection when a request starts, so
     * a setter only affects requests begun after it is called.
     */
    private int connectTimeout = 60 * 1000;
    private int readTimeout = 60 * 1000;

    private HostnameVerifier hostnameVerifier = null;

    /**
     * @param url       url
     * @throws MalformedURLException
     */
    public HttpClient(String url) throws MalformedURLException {

        // A null or blank url leaves url null, and any later request or getUrl then throws
        // NullPointerException.
        if (null != url && !url.trim().equalsIgnoreCase("")) {
            this.url = new URL(url);
        }
    }

    /**
     * http响应数据封装
     */
    public static class HttpResponse extends HttpResponseBase {
        private HttpURLConnection connection = null;
        private InputStream inputStream = null;
        /**
         * Left null until it is first asked for. When the request fails, execute presets it with
         * an error code, so the connection is then never queried.
         */
        Integer responseCode;

        HttpResponse(HttpURLConnection connection) {
            this.connection = connection;
        }

        @Override
        public int getResponseCode() throws IOException {
            // Caches the first result; with no connection the code is -1.
            if (responseCode == null) {
                responseCode = connection == null ? -1 : connection.getResponseCode();
            }
            return responseCode;
        }

        /**
         * Null when execute got a non-200 status or failed, in which case readBytes and readString
         * return null.
         */
        public InputStream getInputStream() {
            return inputStream;
        }

        @Override
        public byte[] readBytes() {

            ByteArrayOutputStream byteOutStream = null;
            byte[] b = null;

            InputStream in = getInputStream();

            if (null != in) {
                try {
                    byteOutStream = new ByteArrayOutputStream();
                    byte[] buf = new byte[512];

                    // 读取数据
                    int bufLen = 512;
                    int len = 0;
                    while ((len = in.read(buf, 0, bufLen)) != -1) {
                        // A short read is copied into an array of exactly len bytes, so bytes left
                        // over from the previous chunk are not written. For example, a 1300-byte
                        // body read as 512, 512 and 276 bytes yields 1300 bytes.
                        if (len < bufLen) {
                            byte[] tmp = new byte[len];
                            System.arraycopy(buf, 0, tmp, 0, len);
                            byteOutStream.write(tmp);
                        } else {
                            byteOutStream.write(buf);
                        }
                    }

                    in.close();

                    // If any read throws, the catch below makes the result null instead of a
                    // partial body.
                    b = byteOutStream.toByteArray();
                } catch (Exception e) {
                    e.printStackTrace();

                    b = null;
                } finally {
                    if (null != byteOutStream) {
                        try {
                            byteOutStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            return b;
        }

        @Override
        public String readString() {
            byte[] b = readBytes();
            // Decodes with the platform default charset.
            return b != null ? new String(b) : null;
        }

    }

    public HttpResponse postFile(File file) throws IOException {
        // With a verifier set, the url must be HTTPS, otherwise the cast throws
        // ClassCastException.
        if (hostnameVerifier != null) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(hostnameVerifier);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod("POST");
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }

        connection.setDoOutput(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        FileInputStream fileInputStream = null;
        // A missing file sends an empty body, but the request still goes out.
        if (file.exists()) {
            fileInputStream = new FileInputStream(file);
            try {
                byte[] bytes = new byte[512];
                int len;
                while ((len = fileInputStream.read(bytes, 0, bytes.length)) != -1) {
                    // Full chunks are written whole and the last one only up to len. For example,
                    // a 1100-byte file is written as 512, 512 and 76 bytes.
                    if (len == bytes.length) {
                        connection.getOutputStream().write(bytes);
                    } else {
                        // 不足一块的数据只写入实际读到的部分
                        connection.getOutputStream().write(bytes, 0, len);
                    }
                }
                connection.getOutputStream().flush();
            } finally {
                fileInputStream.close();
            }
        }
        connection.connect();
        connection.getOutputStream().close();

        HttpResponse response = new HttpResponse(connection);
        // HttpURLConnection.getInputStream throws IOException for error statuses, so unlike
        // execute this method reports those as exceptions.
        response.inputStream = connection.getInputStream();

        return response;
    }

    public void setConnectTimeout(int timeoutMs) {
        this.connectTimeout = timeoutMs;
    }

    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public static class HostVerifier implements HostnameVerifier {

        /**
         * The name checked against the certificate when the real hostname fits none of the
         * accepted patterns.
         */
        private String host;

        public HostVerifier(String host) {
            this.host = host;
        }

        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            // The default verifier does the actual certificate check; this method only chooses
            // which name is passed to it.
            HostnameVerifier currentHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // This one fixed host name is checked as itself.
            if (hostname.equalsIgnoreCase("api.vendor.example")) {
                return currentHostnameVerifier.verify(hostname, sslSession);
            }
            Pattern pattern = Pattern.compile("^\\w+-\\d+.vendor.example");
            Matcher matcher = pattern.matcher(hostname);

            Pattern partnerPattern = Pattern.compile("^\\w+-\\w+.partner.example");
            Matcher partnerMatcher = partnerPattern.matcher(hostname);

            // Names matching either pattern are checked as themselves. Any other name is checked
            // as though it were the configured host.
            if (matcher.matches() || partnerMatcher.matches()) {
                return currentHostnameVerifier.verify(hostname, sslSession);
            } else {
                return currentHostnameVerifier.verify(host, sslSession);
            }
        }

    }

    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        this.hostnameVerifier= hostnameVerifier;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }

    @Override
    public boolean cancel() {
        // Returns false when no request has been started yet.
        if (null != connection) {
            connection.disconnect();
            return true;
        }

        return false;
    }

    public HttpResponse postString(String str) throws IOException {
        HttpResponse response = null;
        if (hostnameVerifier != null) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(hostnameVerifier);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }


        // Method and headers are set before any output is opened, because HttpURLConnection
        // rejects request properties once connected.
        connection.setRequestMethod(this.method);
        // 设置httpclient
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setDoOutput(true);
        // Encodes the body with the platform default charset; getting the output stream opens the
        // connection implicitly.
        connection.getOutputStream().write(str.getBytes());
        connection.getOutputStream().flush();

        connection.connect();
        connection.getOutputStream().close();

        response = new HttpResponse(connection);

        response.inputStream = connection.getInputStream();
        return response;
    }

    public String getUrl() {
        // Throws NullPointerException if the constructor got a blank url.
        return this.url.toString();
    }

    public void setReadTimeout(int timeoutMs) {
        this.readTimeout = timeoutMs;
    }

    public HttpResponse execute() throws IOException {

        if (hostnameVerifier != null) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setHostnameVerifier(hostnameVerifier);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }

        // 设置httpclient
        for (String key : headers.keySet()) {
            connection.setRequestProperty(key, headers.get(key));
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        // For POST no body is written; flushing and closing the empty output stream just sends the
        // request.
        if (this.method.equalsIgnoreCase("POST"))
        {
            connection.setRequestMethod(method);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.getOutputStream().flush(); // 设置完成
            connection.connect();
            connection.getOutputStream().close();
        } else {// 设置请求方式为get
            connection.setRequestMethod("GET");
            connection.connect();
        }

        try {
            HttpResponse response = new HttpResponse(connection);

            // Only status 200 gets an input stream. Any other status is logged and returned with
            // no body, and getResponseCode then reports the real status.
            int respondCode = connection.getResponseCode();

            if (respondCode == HttpURLConnection.HTTP_OK) {
                response.inputStream = connection.getInputStream();
            } else {
                Log.e("TAG", "respond code:" + respondCode);
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();

            // The preset error code below stops getResponseCode from querying the failed
            // connection.
            HttpResponse response = new HttpResponse(connection);

            // 设置错误码
            response.responseCode = e instanceof SocketTimeoutException ? HttpConstants.ErrorCode.TIMEOUT : HttpConstants.ErrorCode.NETWORK_ERROR;

            return response;
        }
    }

    /**
     * Only stored and returned; no request method reads it.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
}
