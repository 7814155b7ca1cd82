/*
 * Runs HttpExecutor and HttpClient against a JDK HttpServer on a loopback port. Its /echo handler
 * replies with the request method and body, so each test reads back exactly what was sent. A new
 * server starts before every test and is stopped after it.
 */
package eldano.sinde.baselibrary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpExecutorTest {
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url once the server is
        // running.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers "<method>:<request body>".
        server.createContext("/echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            byte[] reply = (exchange.getRequestMethod() + ":" + body).getBytes("UTF-8");
            // Declares a length equal to the reply's bytes; closing the response stream ends the
            // exchange.
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void postsExtraInfoAsBodyAndReadsStatusAndBody() throws Exception {
        HttpClient request = new HttpClient(url + "/echo");
        request.setExtraInfo("{\"a\":1}");
        // create takes the base URL, while the request carries the full /echo URL.
        HttpExecutor.Response response = HttpExecutor.create(url).execute(request);
        assertEquals(200, response.getCode());
        assertEquals("POST:{\"a\":1}", response.getBody());
    }

    @Test
    public void unreachableServerGivesNetworkErrorCode() throws Exception {
        // With the server stopped, nothing listens on the port, so the connection fails; the
        // executor returns NETWORK_ERROR as the response code rather than throwing.
        server.stop(0);
        HttpExecutor.Response response = HttpExecutor.create(url).execute(new HttpClient(url + "/echo"));
        assertEquals(HttpConstants.ErrorCode.NETWORK_ERROR, response.getCode());
    }

    @Test
    public void requestWithoutBodyGoesAsTheDefaultPost() throws Exception {
        // Even with no extra info set, the echo shows the method was POST, with an empty body
        // after the colon.
        HttpExecutor.Response response = HttpExecutor.create(url).execute(new HttpClient(url + "/echo"));
        assertEquals("POST:", response.getBody());
    }

    @Test
    public void postFileSendsTheFileAndClosesIt() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "photo");
        assertEquals("POST:photo", new HttpClient(url + "/echo").postFile(file).readString());
        // /proc/self/fd holds one link per descriptor this process has open; none may resolve to
        // the uploaded file once postFile has returned.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
        }
    }
}
