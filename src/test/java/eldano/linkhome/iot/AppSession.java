package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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

    /** A device bound to the account (JSON text of the bind, a new MAC added), as the device list then has it. */
    public static Device bind(HomeService service, String json) throws Exception {
        JSONObject body = new JSONObject(json).put("mac", String.format("%012x", System.nanoTime() & 0xffffffffffffL));
        String id = service.loadDeviceDetail(body.toString()).getData()._id;
        return service.loadDeviceById(id).getData();
    }

    /** A device's screen (DeviceInfo2Activity, or BarbecuesActivity for a thermometer) as the Devices tab opens it. */
    public static <T extends Activity> T openDevice(Class<T> screen, Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device", device);
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** The screen started last, created from the intent it was started with and shown. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Waits for screen to finish, then hands its result to the screen that started it for one. */
    public static void back(Activity caller, Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing);
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
    }

    /** A finger's tap at x on a view that reads touches (switches, segmented controls). */
    public static void tap(View view, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** A tap on a list's row, as the user picks it (the base's item listeners drop taps within 500 ms). */
    public static void pick(ListView list, int position) throws InterruptedException {
        Thread.sleep(600);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle(0);
    }

    /**
     * A device bound (bind) whose reports reach the app over MQTT (bound again until its online
     * report comes), with its screen opened (openDevice) once that has fetched the device again:
     * a report that comes while the fetch is under way is lost with the object it changed.
     */
    public static DeviceInfo2Activity openBound(HomeService service, String json) throws Exception {
        Device device = bind(service, json);
        BlockingQueue<String> online = new LinkedBlockingQueue<>();
        DeviceStatusListener listener = new DeviceStatusListener() {
            public void onDeviceStatus(String deviceId, int shortNum, int status) {
                if (device._id.equals(deviceId)) online.offer(deviceId);
            }

            public void onDeviceStatusWithNode(String deviceId, int shortNum, int status, int node, int nodeStatus) {
            }
        };
        service.addListener(listener);
        boolean reported = false;
        for (int i = 0; i < 40 && !reported; i++) {
            service.loadDeviceDetail(new JSONObject().put("_id", device._id).toString());
            reported = online.poll(500, TimeUnit.MILLISECONDS) != null;
        }
        service.removeListener(listener);
        assertTrue("no online report", reported);
        DeviceInfo2Activity screen = openDevice(DeviceInfo2Activity.class, device);
        waitFor(() -> screen.getDevice() != device);
        return screen;
    }
}
