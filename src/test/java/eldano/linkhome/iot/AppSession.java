/*
 * Prepares Robolectric screen tests. logIn adds, on top of CloudSession.start, the UserSession
 * state that the launcher and login screens would leave, and the other helpers drive the UI.
 * Background work is advanced by sleeping and then idling the main looper. The 600 ms sleeps
 * before clicks and picks step past the base listeners' 500 ms throttle. bind, device and
 * houseWithRoom build the records that openDevice and openBound open screens for.
 */
package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.api.ApiResult;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.model.Device;
import eldano.linkhome.pair.control.DeviceStatusListener;

import java.io.File;
import java.io.FileOutputStream;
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
        // Granted up front so screens that check these permissions go ahead instead of asking.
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
        // The country is a fixed value, not taken from the account.
        user.setCountryName("China");
        UserSession.Companion.getInstance().saveUser(user);
        UserSession.Companion.getInstance().saveHouse(null); // a new login has chosen no house yet
        return service;
    }

    /** Runs the main looper until done holds (20 s at most), then fails if it doesn't. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 400 rounds of a 50 ms sleep plus a looper idle give the 20 s. The final idle runs
        // whatever the last round queued.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) idle(50);
        assertTrue("timed out", done.getAsBoolean());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle(long millis) throws InterruptedException {
        // The sleep gives background threads time to work; the idle then runs the main-thread
        // tasks they posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The base's click listeners drop clicks within 500 ms of the last one (and of their creation). */
    public static void click(Activity screen, int id) throws InterruptedException {
        click(screen.getWindow().getDecorView(), id);
    }

    /** A device bound to the account (JSON text of the bind, a new MAC added), as the device list then has it. */
    public static Device bind(HomeService service, String json) throws Exception {
        // Uses the low 48 bits of nanoTime as 12 hex digits, so every bind gets a new MAC. For
        // example, 0x123456789abcde gives 3456789abcde.
        JSONObject body = new JSONObject(json).put("mac", String.format("%012x", System.nanoTime() & 0xffffffffffffL));
        String id = service.bindSecDevice(body.toString()).getData()._id;
        // Fetched again so the returned Device is the record as stored, not the bind reply.
        return service.loadDeviceById(id).getData();
    }

    /** A device's screen (DeviceInfo2Activity, or BarbecuesActivity for a thermometer) as the Devices tab opens it. */
    public static <T extends Activity> T openDevice(Class<T> screen, Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("device", device);
        // setup drives the screen through creation to resumed, and visible shows its window so its
        // views can be clicked.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** The screen started last, created from the intent it was started with and shown. */
    public static <T extends Activity> T next(Class<T> type) {
        // Consumes the started intent. Its class must be type, or the test fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /** Waits for screen to finish, then hands its result to the screen that started it for one. */
    public static void back(Activity caller, Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing);
        // The screen's own intent serves as the request, so the caller gets the request code the
        // screen was started with.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(0);
    }

    /** A finger's tap at x on a view that reads touches (switches, segmented controls). */
    public static void tap(View view, float x) {
        // Down at time 0 and up at 10 ms, both at height 1, with no move in between.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** A tap on a list's row, as the user picks it (the base's item listeners drop taps within 500 ms). */
    public static void pick(ListView list, int position) throws InterruptedException {
        // 600 ms clears the 500 ms throttle since the previous pick or since the listener was
        // created.
        Thread.sleep(600);
        // The row view is built fresh from the adapter instead of being taken from the list.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle(0);
    }

    /** Main switched to the tab with that id; answers the tab's view. */
    public static View openTab(MainActivity main, int tab) throws InterruptedException {
        main.findViewById(tab).performClick();
        idle(0);
        // The fragment is looked up by the tab's id written as a tag string.
        return main.getFragmentManager().findFragmentByTag("" + tab).getView();
    }

    /** The same within one view (a tab's, a dialog's). */
    public static void click(View root, int id) throws InterruptedException {
        // performClick runs the listener at once. Any looper tasks it posts are left for the
        // caller to idle.
        Thread.sleep(600);
        root.findViewById(id).performClick();
    }

    /** Swipes through the dots (1..9, rows of three) of a gesture lock view. */
    public static void draw(View lock, int... dots) {
        // The square lock area is split into fifths, and the dots sit on cells 0, 2 and 4 of each
        // axis. For a 500×600 view, size is 500 and cell is 100, so dot 5 lands at (250, 300)
        // after 50 px of vertical centring.
        int size = Math.min(lock.getWidth(), lock.getHeight());
        int cell = size / 5;
        for (int i = 0; i < dots.length; i++) {
            int row = (dots[i] - 1) / 3, col = (dots[i] - 1) % 3;
            float x = col * 2 * cell + (lock.getWidth() - size) / 2f + cell / 2f;
            float y = row * 2 * cell + (lock.getHeight() - size) / 2f + cell / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // onTouchEvent is called directly, bypassing dispatch and any parent intercept. The
            // first dot goes down and the later ones move.
            lock.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            // The last dot also lifts at the same point, so a single dot gives down then up.
            if (i == dots.length - 1)
                lock.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** The _id the cloud gave a record the SDK added. */
    public static String id(ApiResult<String> added) throws Exception {
        assertTrue(added.message, added.success);
        return new JSONObject(added.getData()).getString("_id");
    }

    /** A house with one room, added through the SDK as the house and room screens add them: {houseId, roomId}. */
    public static String[] houseWithRoom(HomeService service) throws Exception {
        String houseId = id(service.addHouse("{\"title\":\"Flat\"}"));
        // The room's JSON carries the new house's _id, so the house must be added first.
        return new String[]{houseId, id(service.addRoom(new JSONObject().put("title", "Kitchen").put("houseId", houseId).toString()))};
    }

    /** The JSON text that binds a device of that type and channel count into the room {houseId, roomId}. */
    public static String device(String[] room, String title, int type, int multis) throws Exception {
        return new JSONObject().put("title", title).put("type", type).put("multis", multis)
                .put("houseId", room[0]).put("roomId", room[1]).toString();
    }

    /** Answers the picture-taking screen this one started with a picture, as TakeOrPickPictureActivity returns it. */
    public static void pickPicture(Activity screen) throws Exception {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        // Only a start of TakeOrPickPictureActivity is accepted; anything else fails the test.
        assertEquals("eldano.linkhome.iot.mine.TakeOrPickPictureActivity", pick.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40×40 JPEG at quality 90 is written to the cache dir, and its path is returned as
            // the picture.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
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
                // Reports for other devices are ignored.
                if (device._id.equals(deviceId)) online.offer(deviceId);
            }

            public void onDeviceStatusWithNode(String deviceId, int shortNum, int status, int node, int nodeStatus) {
            }
        };
        service.addListener(listener);
        boolean reported = false;
        // Rebinding by _id alone is repeated up to 40 times, waiting 500 ms each, until an online
        // report arrives: about 20 s at most.
        for (int i = 0; i < 40 && !reported; i++) {
            service.bindSecDevice(new JSONObject().put("_id", device._id).toString());
            reported = online.poll(500, TimeUnit.MILLISECONDS) != null;
        }
        // Removed before the assert, so a failed wait leaves no listener on the shared service.
        service.removeListener(listener);
        assertTrue("no online report", reported);
        DeviceInfo2Activity screen = openDevice(DeviceInfo2Activity.class, device);
        // Compares references: the wait ends once getDevice returns an object other than the one
        // passed in the intent.
        waitFor(() -> screen.getDevice() != device);
        return screen;
    }
}
