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
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.model.Device;

import java.io.File;
import java.io.FileOutputStream;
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
        UserSession.Companion.getInstance().saveHouse(null); // a new login has chosen no house yet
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

    /** Main as the launcher opens it for the saved user, switched to the tab with that id; answers the tab's view. */
    public static View openTab(MainActivity main, int tab) throws InterruptedException {
        main.findViewById(tab).performClick();
        idle(0);
        return main.getFragmentManager().findFragmentByTag("" + tab).getView();
    }

    public static void click(View root, int id) throws InterruptedException {
        Thread.sleep(600);
        root.findViewById(id).performClick();
    }

    /** The screen that this one started last, created as the system creates it from the intent. */
    public static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().visible().get();
    }

    /** Hands the result the finished screen set back to the one that started it. */
    public static void returnTo(Activity caller, Activity screen) {
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Swipes through the dots (1..9, rows of three) of a gesture lock view. */
    public static void draw(View lock, int... dots) {
        int size = Math.min(lock.getWidth(), lock.getHeight());
        int cell = size / 5;
        for (int i = 0; i < dots.length; i++) {
            int row = (dots[i] - 1) / 3, col = (dots[i] - 1) % 3;
            float x = col * 2 * cell + (lock.getWidth() - size) / 2f + cell / 2f;
            float y = row * 2 * cell + (lock.getHeight() - size) / 2f + cell / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            lock.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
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
        String houseId = id(service.loadStringByName("{\"title\":\"Flat\"}"));
        return new String[]{houseId, id(service.loadStringByKey(new JSONObject().put("title", "Kitchen").put("houseId", houseId).toString()))};
    }

    /** A device of that type and channel count bound into the room through the SDK (device/sec/sdk/bind). */
    public static Device bind(HomeService service, String[] room, String title, int type, int multis) throws Exception {
        JSONObject device = new JSONObject().put("mac", Long.toHexString(System.nanoTime())).put("title", title)
                .put("type", type).put("multis", multis).put("houseId", room[0]).put("roomId", room[1]);
        ApiResult<Device> bound = service.loadDeviceDetail(device.toString());
        assertTrue(bound.message, bound.success);
        return bound.getData();
    }

    /** Item clicks within 500 ms of the last one (or of the list's creation) are dropped, as in click. */
    public static void tap(ListView list, int position) throws InterruptedException {
        Thread.sleep(600);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Answers the picture-taking screen this one started with a picture, as TakeOrPickPictureActivity returns it. */
    public static void pickPicture(Activity screen) throws Exception {
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals("eldano.linkhome.iot.mine.TakeOrPickPictureActivity", pick.getComponent().getClassName());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
    }
}
