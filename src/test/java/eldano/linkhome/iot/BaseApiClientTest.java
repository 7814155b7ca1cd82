package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.pair.link.DeviceInfo;
import eldano.linkhome.pair.link.PairListener;
import eldano.linkhome.pair.link.PairManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.Cloud;

/**
 * The session store and account requests of BaseApiClient against the stand-in cloud. UserSession,
 * its only subclass, is not in the build yet (it names MainActivity), so a bare subclass carries it.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApiClientTest {
    private final BaseApiClient session = new BaseApiClient() {
        {
            setAppContext((AppApplication) RuntimeEnvironment.getApplication());
        }
    };
    private final BlockingQueue<Object> replies = new ArrayBlockingQueue<>(1);
    private String api;

    @Before
    public void setUp() throws Exception {
        Cloud.start();
        // The API server comes from the cloud discovery, as LauncherActivity gets it.
        final BlockingQueue<DeviceInfo> paired = new ArrayBlockingQueue<>(1);
        new PairManager(RuntimeEnvironment.getApplication(), new PairListener() {
            public void onPaired(DeviceInfo device) { paired.offer(device); }
            public void onError(int code, String message) { }
        });
        DeviceInfo server = paired.poll(20, TimeUnit.SECONDS);
        assertNotNull("no server from discovery", server);
        session.saveApiServer(server);
        DeviceInfo saved = session.getApiServer();
        api = "https://" + saved.deviceName + ":" + saved.port + "/api/v1.0/";
    }

    private Object send(boolean authorized, String path, JSONObject body, Class<?> type) throws Exception {
        if (authorized) {
            session.requestAuthorized(api + path, body.toString(), type, false, null,
                    (data, url) -> { replies.offer(data); return Unit.INSTANCE; },
                    (code, msg, url) -> { replies.offer(code + " " + msg); return Unit.INSTANCE; });
        } else {
            session.requestWithoutToken(api + path, body.toString(), type, false, null,
                    (data, url) -> { replies.offer(data); return Unit.INSTANCE; },
                    (code, msg, url) -> { replies.offer(code + " " + msg); return Unit.INSTANCE; });
        }
        Object reply = replies.poll(20, TimeUnit.SECONDS);
        assertNotNull("no reply for " + path, reply);
        return reply;
    }

    @Test
    public void registeredUserIsSavedAndItsTokenAuthorizesLaterRequests() throws Exception {
        send(false, "sec/vcode", new JSONObject().put("mobile", "13800000001").put("type", 0).put("ext", 86), String.class);
        Object reply = send(false, "sec/reg", new JSONObject().put("mobile", "13800000001")
                .put("vCode", Cloud.smsCode("13800000001")).put("password", "secret1").put("platform", 2).put("ext", 86), User.class);
        User user = (User) reply;
        assertNotNull(user.getToken());
        user.setPassword("secret1");
        session.saveUser(user);

        User saved = session.getSavedUser();
        assertEquals("13800000001", saved.getMobile());
        assertEquals("secret1", saved.getPassword());
        assertEquals(user.getToken(), saved.getToken());
        // The saved token is what requestAuthorized sends; without it the cloud answers 1100.
        assertEquals("", send(true, "sec/chg/nickname", new JSONObject().put("nickname", "Ann"), String.class));
    }

    @Test
    public void refusedLoginReportsTheServerCodeWithItsMessage() throws Exception {
        Object reply = send(false, "sec/login", new JSONObject().put("mobile", "13800000009").put("password", "wrong"), User.class);
        assertEquals("1001 Error: wrong account or password", reply);
    }
}
