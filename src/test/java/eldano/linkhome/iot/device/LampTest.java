/*
 * Opens lamp and diffuser screens bound from JSON and drives their controls with synthetic
 * touches, clicks and dialog buttons. Each check waits until the value the screen holds and the
 * value the service stored agree. page waits for a fragment's view to exist. all collects views of
 * one type from a dialog's tree. touch draws a view before sending a down and an up event at one
 * point, and tap clicks after a pause. props reads one node's map out of multiProps, keyed by the
 * node number as a string.
 */
package eldano.linkhome.iot.device;

import static eldano.linkhome.iot.AppSession.openBound;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.deviceinfo.AromatherapyLamplightFragment;
import eldano.linkhome.iot.device.deviceinfo.AromatherapySprayFragment;
import eldano.linkhome.iot.device.deviceinfo.BedDengFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Lamps and the diffuser: colour, brightness, modes and the switch-off delay go to the stand-in device and its reports come back on screen. */
@RunWith(RobolectricTestRunner.class)
public class LampTest {
    /**
     * Logged in fresh before each test; props and the assertions reload devices through it.
     */
    private HomeService service;

    @Before
    public void setUp() throws Exception {
        service = AppSession.logIn();
    }

    /** What the cloud keeps of one node of the device. */
    private Map<?, ?> props(DeviceInfo2Activity screen, String node) {
        // Reloads the device by the screen's id on every call, so polling it inside waitFor sees
        // new writes.
        return (Map<?, ?>) service.loadDeviceById(screen.getDevice()._id).getData().multiProps.get(node);
    }

    private static View page(DeviceInfo2Activity screen, Class<? extends Fragment> type) throws InterruptedException {
        // The fragment may not be attached yet, so this waits for an instance of type that already
        // has a view, then takes the first match.
        waitFor(() -> screen.getFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.getView() != null));
        return screen.getFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get().getView();
    }

    private static void tap(View view) throws InterruptedException {
        Thread.sleep(600);
        view.performClick();
    }

    private static void touch(View view, float x, float y) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888))); // drawn before it is touched
        // Both events share one down time and the up comes 100 ms later, so the view sees a short
        // tap at one point, not a drag.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Searches depth first with the root before its children, so get(0) is the first match in
     * layout order.
     */
    private static List<View> all(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @Test
    public void colourLampSendsWheelColourAndBrightness() throws Exception {
        DeviceInfo2Activity screen = openBound(service, "{\"type\":10}");
        View wheel = screen.findViewById(R.id.colorView);
        // Touches the wheel at its horizontal middle, 4 px above its bottom edge.
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() - 4);
        // The stored rgb is compared with only the low 24 bits of the screen's rgb, masked with
        // 0xffffff.
        waitFor(() -> screen.getDevice().rgb != 0 && service.loadDeviceById(screen.getDevice()._id).getData().rgb == (screen.getDevice().rgb & 0xffffff));
        assertEquals(100, service.loadDeviceById(screen.getDevice()._id).getData().cBrightness); // the pick keeps the lamp's brightness
        int picked = screen.getDevice().rgb;
        touch(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f); // a tap in the centre picks nothing
        assertEquals(picked, screen.getDevice().rgb);

        View brightness = screen.findViewById(R.id.brightnessSB);
        // A touch at the slider's middle; the wait needs a brightness above 5 that is also the
        // stored value.
        touch(brightness, brightness.getWidth() / 2f, brightness.getHeight() / 2f);
        waitFor(() -> screen.getDevice().cBrightness > 5 && service.loadDeviceById(screen.getDevice()._id).getData().cBrightness == screen.getDevice().cBrightness);
    }

    @Test
    public void diffuserSpraySpeedDelayAndLampColour() throws Exception {
        // With multis 2, props reads node "2" for the spray and node "1" for the lamp.
        DeviceInfo2Activity screen = openBound(service, "{\"type\":14,\"multis\":2}");
        View spray = page(screen, AromatherapySprayFragment.class);
        // cb2 shows the fog panel flogLL; tv3 inside it must store speed 3 on node "2".
        tap(spray.findViewById(R.id.cb2));
        waitFor(() -> spray.findViewById(R.id.flogLL).getVisibility() == View.VISIBLE);
        tap(spray.findViewById(R.id.tv3));
        waitFor(() -> Integer.valueOf(3).equals(props(screen, "2").get("speed")));

        // cb1 opens a number picker. The first picker is set to 1 and the button whose text is the
        // platform's ok string confirms it, which shows limit_time_taskRL.
        tap(spray.findViewById(R.id.cb1));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) all(picker.getWindow().getDecorView(), NumberPicker.class).get(0)).setValue(1);
        for (View b : all(picker.getWindow().getDecorView(), Button.class))
            if (((Button) b).getText().toString().equals(screen.getString(android.R.string.ok))) b.performClick();
        waitFor(() -> spray.findViewById(R.id.limit_time_taskRL).getVisibility() == View.VISIBLE);

        // rb2 switches to the lamp fragment; tapping sbr2 must store 0xff8000 as node "1"'s rgb.
        screen.findViewById(R.id.rb2).performClick();
        View lamp = page(screen, AromatherapyLamplightFragment.class);
        tap(lamp.findViewById(R.id.sbr2));
        waitFor(() -> Integer.valueOf(0xff8000).equals(props(screen, "1").get("rgb")));
    }

    @Test
    public void bedLampSwitchesEachOfItsThreeLamps() throws Exception {
        // With multis 3 the screen has three lamps, each with its own row and icon.
        DeviceInfo2Activity screen = openBound(service, "{\"type\":5,\"multis\":3}");
        View lamps = page(screen, BedDengFragment.class);
        int[] rows = {R.id.ll1, R.id.ll2, R.id.ll3};
        int[] icons = {R.id.iv1, R.id.iv2, R.id.iv3};
        for (int i = 0; i < 3; i++) {
            assertEquals(View.VISIBLE, lamps.findViewById(rows[i]).getVisibility());
            tap(lamps.findViewById(rows[i]));
            ImageView icon = lamps.findViewById(icons[i]);
            // The icon is checked by the resource it was created from, img_deng_open, which it
            // shows once that lamp is switched on.
            waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.img_deng_open);
        }
        // All three children read back from the service with status 1.
        assertTrue(service.loadDeviceById(screen.getDevice()._id).getData().getChildren().stream().allMatch(c -> c.status == 1));
    }
}
