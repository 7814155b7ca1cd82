/*
 * Opens DeviceInfo2Activity for a device that openBound binds from a JSON description, clicks its
 * controls and waits until the device's replies change the screen. Channel states are read as the
 * resource an icon drawable was created from, brightness and breaker state as text, and the chosen
 * scene as a background resource. Each test logs in again in setUp; the HomeService it returns is
 * passed to openBound.
 */
package eldano.linkhome.iot.device;

import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.openBound;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.power.PowerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.Cloud;

/** A device's screen as Home and Devices open it: commands go out over MQTT and the stand-in device's reports come back on screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {
    private HomeService service;

    @Before
    public void setUp() throws Exception {
        service = AppSession.logIn();
    }

    /**
     * Builds a fresh row view for the position and returns the resource its iv1 drawable came
     * from, such as img_yiguanbi_open. This does not depend on which rows the ListView has laid
     * out.
     */
    private static int rowIcon(ListView rows, int row) {
        return shadowOf(((ImageView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.iv1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void threeChannelSwitchSwitchesOneChannelThenAll() throws Exception {
        DeviceInfo2Activity screen = openBound(service, "{\"type\":1,\"multis\":3,\"isPowerStat\":true}");
        ListView rows = screen.findViewById(R.id.lv1);
        waitFor(() -> rows.getAdapter().getCount() == 3);

        // Waiting 600 ms before the direct performClick keeps it clear of the 500 ms click guard.
        Thread.sleep(600);
        // Clicking row 1 must switch channel 1 alone: its icon turns open while channel 0 stays
        // closed.
        rows.getAdapter().getView(1, null, rows).performClick();
        waitFor(() -> rowIcon(rows, 1) == R.mipmap.img_yiguanbi_open);
        assertEquals(R.mipmap.img_yiguanbi_close, rowIcon(rows, 0));

        // bottom_ll1 switches every channel, so both ends, channels 0 and 2, are awaited as open.
        click(screen, R.id.device_info_bottom_ll1);
        waitFor(() -> rowIcon(rows, 0) == R.mipmap.img_yiguanbi_open && rowIcon(rows, 2) == R.mipmap.img_yiguanbi_open);

        click(screen, R.id.ldibLL);
        // With isPowerStat set, ldibLL must open PowerActivity with this device's id as deviceId.
        assertEquals(screen.getDevice()._id, AppSession.next(PowerActivity.class).getIntent().getStringExtra("deviceId"));
    }

    @Test
    public void trippedBreakerClosesAfterConfirmation() throws Exception {
        DeviceInfo2Activity screen = openBound(service, "{\"type\":4,\"status\":1,\"breakerStatus\":0}");
        TextView circuit = screen.findViewById(R.id.ctv1);
        // Status 1 with breakerStatus 0 must show as breaker_closed before anything is clicked.
        assertEquals(screen.getString(R.string.breaker_closed), circuit.getText().toString());

        click(screen, R.id.device_info_bottom_ll1);
        // The bottom action first asks for confirmation. The base library's sure button must close
        // the dialog, and the text becomes breaker_opened only once the device reports back.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(eldano.sinde.baselibrary.R.id.dialog_handle_message_sureTV).performClick();
        assertFalse(confirm.isShowing());
        waitFor(() -> screen.getString(R.string.breaker_opened).equals(circuit.getText().toString()));
    }

    @Test
    public void ceilingLightBrightnessAndSceneComeBackFromTheLight() throws Exception {
        DeviceInfo2Activity screen = openBound(service, "{\"type\":9,\"multiProps\":{\"1\":{\"currScene\":0}}}"); // no scene chosen yet
        TextView props = screen.findViewById(R.id.tv1);
        // Clicking iv1 reveals the property line, which must start at 50% brightness and 50%
        // temperature.
        click(screen, R.id.iv1);
        waitFor(() -> props.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.brightness) + " 50%    |   " + screen.getString(R.string.temperature) + " 50%", props.getText().toString());

        // One press raises brightness from 50% to 60%, a step of 10, and the text changes only
        // after the light reports back.
        click(screen, R.id.brightnessPlusLL);
        waitFor(() -> props.getText().toString().startsWith(screen.getString(R.string.brightness) + " 60%"));

        click(screen, R.id.sceneTV);
        GridView scenes = screen.findViewById(R.id.gridView);
        // Idling lets the scene grid lay out before position 2 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        scenes.performItemClick(null, 2, 2);
        waitFor(() -> shadowOf(scenes.getAdapter().getView(2, null, scenes).findViewById(R.id.rl1).getBackground()).getCreatedFromResId()
                == R.drawable.shape_top_cornor_select);
    }

    @Test
    public void linkageOfADeviceWithoutChannelsOpensNothing() throws Exception {
        // With multis 0 the linkage action must start no activity, so the next started activity is
        // null.
        DeviceInfo2Activity screen = openBound(service, "{\"type\":12,\"multis\":0}");
        click(screen, R.id.device_info_bottom_ll3);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void deviceGoingOfflineCoversItsScreenUntilItIsBack() throws Exception {
        DeviceInfo2Activity screen = openBound(service, "{\"type\":0}");
        // A second screen is built from the same intent. Its device differs by reference from the
        // intent extra once it has loaded its own copy.
        ActivityController<DeviceInfo2Activity> closed = Robolectric.buildActivity(DeviceInfo2Activity.class, screen.getIntent()).setup();
        waitFor(() -> closed.get().getDevice() != closed.get().getIntent().getSerializableExtra("device"));
        closed.pause().stop().destroy(); // an earlier screen of the device, opened and closed
        // Going offline must add a cover with backTV to the live screen, while the destroyed
        // screen's device stays online; coming back online removes the cover.
        Cloud.online(screen.getDevice()._id, 0);
        waitFor(() -> screen.findViewById(R.id.backTV) != null);
        AppSession.idle(300);
        assertTrue(closed.get().getDevice().online);
        Cloud.online(screen.getDevice()._id, 1);
        waitFor(() -> screen.findViewById(R.id.backTV) == null);
    }
}
