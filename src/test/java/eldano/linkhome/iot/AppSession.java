package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.model.Device;
import eldano.linkhome.pair.control.DeviceStatusListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper for the app's screens: a new account of the stand-in cloud, logged in as the launcher
 * and the login screen leave it (API server and user with token saved, HomeService connected), and
 * the waits and clicks a user's steps need.
 */
public final class AppSession {

    private AppSession() {
    }

    public static HomeService logIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        HomeService service = CloudSession.start(app);
        UserSession.Companion.getInstance().saveApiServer(CloudSession.apiServer);
        JSONObject account = CloudSession.account;
        User user = new User();
        user.set_id(account.getString("_id"));
        user.setUserId(account.getString("userId"));
        user.setMobile(account.getString("mobile"));
        user.setNickName(account.getString("nickName"));
        user.setFamilyId(account.getString("familyId"));
        user.setToken(account.getString("token"));
        user.setPassword(account.getString("password"));
        user.setCountryName("China");
        UserSession.Companion.getInstance().saveUser(user);
        return service;
    }

    /** Runs the main looper until done holds (20 s at most), then fails if it doesn't. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) idle(50);
        assertTrue("timed out", done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The base's click listeners drop clicks within 500 ms of the last one (and of their creation). */
    public static void click(Activity screen, int id) throws InterruptedException {
        Thread.sleep(600);
        screen.findViewById(id).performClick();
    }

    /**
     * A new device (a new MAC) bound on the stand-in (device/sec/sdk/bind with this JSON), once its
     * online report has come over MQTT, so the reports of what it is sent reach the app too.
     */
    public static Device bind(HomeService service, String json) throws Exception {
        String body = new JSONObject(json).put("mac", Long.toHexString(System.nanoTime())).toString();
        BlockingQueue<String> online = new LinkedBlockingQueue<>();
        DeviceStatusListener listener = new DeviceStatusListener() {
            public void onDeviceStatus(String deviceId, int shortNum, int status) {
                if (deviceId != null) online.offer(deviceId);
            }

            public void onDeviceStatusWithNode(String deviceId, int shortNum, int status, int node, int nodeStatus) {
            }
        };
        service.addListener(listener);
        Device device = null;
        for (int i = 0; i < 40 && online.poll(500, TimeUnit.MILLISECONDS) == null; i++) device = service.loadDeviceDetail(body).getData();
        service.removeListener(listener);
        assertTrue("no online report", device != null && device.online);
        return device;
    }

    /**
     * The device's screen as the Home and Devices tabs open it, once it has fetched the device
     * again (a report that comes while that is under way is lost with the object it changed).
     */
    public static DeviceInfo2Activity open(Device device) throws InterruptedException {
        DeviceInfo2Activity screen = Robolectric.buildActivity(DeviceInfo2Activity.class, new Intent().putExtra("device", device))
                .setup().visible().get();
        waitFor(() -> screen.getDevice() != device);
        return screen;
    }

    /** The screen that one started last, created as Android would create it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
