/*
 * Builds a connected HomeService on a fresh account for tests, talking to Cloud from stubs.cloud
 * through its accounts API. start resets the SDK singletons by reflection. It then waits on a
 * queue fed by the PairListener for one discovery reply before connect and one after. The server
 * and the account go into static fields that tests and AppSession read afterwards. Every register
 * call replaces account, so a caller that needs an earlier account must copy it first.
 */
package eldano.linkhome;

import static org.junit.Assert.assertNotNull;

import android.content.Context;

import eldano.linkhome.pair.control.DeviceMqttManager;
import eldano.linkhome.pair.link.DeviceInfo;
import eldano.linkhome.pair.link.PairListener;
import eldano.linkhome.pair.network.HttpRequest;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import stubs.cloud.Cloud;

/**
 * Test helper: the app's start against the stand-in cloud (stubs.cloud.Cloud). HomeService is
 * joined with a PairListener (as LauncherActivity does), discovery fills NetConfigStore, then a
 * new account's token goes to connect (as after login), which also connects MQTT. The SDK's
 * singletons live once per process in the app; here they are dropped before each start.
 */
public final class CloudSession {
    /**
     * Base of the accounts API; post appends paths such as sec/reg to it.
     */
    private static final String ACCOUNTS = "https://lbcx.cloud.example:8889/api/v1.0/";

    /** The API server of the last discovery reply, and the account (sec/reg's data) the last start registered. */
    public static DeviceInfo apiServer;
    public static JSONObject account;

    private CloudSession() {
    }

    public static HomeService start(Context context) throws Exception {
        Cloud.start();
        dropServices();
        final BlockingQueue<DeviceInfo> paired = new LinkedBlockingQueue<>();
        HomeService service = HomeService.getInstance(context, new PairListener() {
            public void onPaired(DeviceInfo device) {
                paired.offer(device);
            }

            public void onError(int code, String message) {
            }
        });
        // Waits up to 20 s for the first reply. A null here means discovery never answered.
        apiServer = paired.poll(20, TimeUnit.SECONDS);
        assertNotNull("no discovery reply", apiServer);
        // Drops any extra replies from the first round, so the next poll succeeds only on a reply
        // delivered after connect.
        paired.clear();
        service.connect(register());
        assertNotNull("no discovery reply after connect", paired.poll(20, TimeUnit.SECONDS));
        return service;
    }

    /** The SDK's singletons released and dropped: the next getInstance builds them anew. */
    public static void dropServices() throws Exception {
        HomeService previous = (HomeService) drop(HomeService.class);
        if (previous != null) {
            // The old instance is released before the next getInstance builds another.
            previous.release();
        }
        drop(DeviceMqttManager.class);
    }

    /** A new account (sec/vcode, then sec/reg with the issued code); answers its token. */
    static String register() throws Exception {
        // nanoTime gives each call a different mobile, so every start registers a new account.
        String mobile = String.valueOf(System.nanoTime());
        post("sec/vcode", new JSONObject().put("mobile", mobile).put("type", 0).put("ext", 86));
        JSONObject reply = post("sec/reg", new JSONObject().put("mobile", mobile).put("vCode", Cloud.smsCode(mobile))
                .put("password", "secret1").put("platform", 2).put("ext", 86));
        // The password is added to the stored data so logins later in a test can reuse it.
        account = reply.getJSONObject("data").put("password", "secret1");
        return account.getString("token");
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        HttpRequest request = new HttpRequest(ACCOUNTS + path);
        request.addHeader("Content-type", "application/json; charset=UTF-8");
        return new JSONObject(request.send(body.toString()).readString());
    }

    private static Object drop(Class<?> singleton) throws Exception {
        // Each singleton must have a static field named instance; otherwise getDeclaredField
        // throws NoSuchFieldException and start fails.
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        Object previous = instance.get(null);
        instance.set(null, null);
        return previous;
    }
}
