/*
 * Drives a device's edit menu under Robolectric against a logged-in HomeService. Each test binds a
 * device described in JSON, opens its screen and presses the title bar's right button to reach the
 * menu. It then picks a menu row by position and follows the screen that row starts. Results are
 * checked on screen (list rows, toasts, dialogs) and again by reloading the device from the
 * service, so each assertion covers the full round trip. Row positions are fixed indexes into the
 * menu's lv1 list, so any change to the menu's row order moves every pick.
 */
package eldano.linkhome.iot.device;

import static eldano.linkhome.iot.AppSession.bind;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openBound;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.deviceinfo.DeviceEditActivity;
import eldano.linkhome.iot.device.deviceinfo.barbecues.EditGrillActivity;
import eldano.linkhome.model.Device;

import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.Cloud;

/** The edit menu a device's screen opens (Edit in its title bar): device info, rename, firmware, contact us, delete. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEditTest {
    /**
     * The session from the last login; edit binds devices through it and the assertions read them
     * back through it.
     */
    private HomeService service;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test works in its own fresh login.
        service = AppSession.logIn();
    }

    /** The device's edit menu, as its screen opens it from Edit. */
    private <T extends Activity> T edit(String json, Class<T> menu) throws Exception {
        // openBound binds the device described by json and opens its screen; next then takes the
        // activity that the right-button click started, typed as menu.
        openBound(service, json).onRightButtonClick();
        return next(menu);
    }

    /**
     * Clicks row index row of the menu's lv1 list. A null type means the row starts no screen
     * (delete only shows a dialog), so next is skipped and null is returned.
     */
    private static <T extends Activity> T pick(Activity menu, int row, Class<T> type) throws InterruptedException {
        AppSession.pick(menu.findViewById(R.id.lv1), row);
        return type == null ? null : next(type);
    }

    /**
     * Builds the row's view from the adapter instead of reading a laid-out child, so rows that are
     * off screen can be read too; text is the id of the TextView inside that row.
     */
    private static String row(Activity screen, int row, int text) {
        ListView list = screen.findViewById(R.id.lv1);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(text)).getText().toString();
    }

    @Test
    public void deviceInfoShowsFirmwareAndTimeZone() throws Exception {
        // Menu row 1 is device info. In that screen, row 3 holds the time zone and row 6 holds the
        // firmware passed in the JSON.
        Activity info = pick(edit("{\"type\":0,\"firmware\":\"1.3\"}", DeviceEditActivity.class), 1, DeviceInfoMoreActivity.class);
        assertEquals(TimeZone.getDefault().getID(), row(info, 3, R.id.tv2));
        assertEquals("1.3", row(info, 6, R.id.tv2));
    }

    @Test
    public void renameRefusesRepeatedChannelTitles() throws Exception {
        // With multis 2, row 0 edits the device title and rows 1 and 2 edit the channels; the loop
        // fills all three rows.
        DeviceUpdateActivity rename = pick(edit("{\"type\":1,\"multis\":2}", DeviceEditActivity.class), 4, DeviceUpdateActivity.class);
        ListView rows = rename.findViewById(R.id.lv1);
        // "Lamp" and "lamp" differ only in case, yet the save is refused, so the repeated-title
        // check ignores case.
        String[] titles = {"Hall", "Lamp", "lamp"};
        for (int i = 0; i < 3; i++) ((EditText) rows.getAdapter().getView(i, null, rows).findViewById(R.id.et1)).setText(titles[i]);
        View save = ((View) rename.findViewById(R.id.tv2).getParent()).findViewById(R.id.tv1); // the rows have a tv1 too
        Thread.sleep(600);
        save.performClick();
        assertEquals(rename.getString(R.string.device_child_name_do_not_same), ShadowToast.getTextOfLatestToast());

        ((EditText) rows.getAdapter().getView(2, null, rows).findViewById(R.id.et1)).setText("Fan");
        Thread.sleep(600);
        save.performClick();
        waitFor(() -> { // it closes 300 ms after the save
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return rename.isFinishing();
        });
        // The device is reloaded by the id in the screen's own intent extra, so the check sees
        // what the service stored, not what the screen shows.
        Device saved = service.loadDeviceById(((Device) rename.getIntent().getSerializableExtra("device"))._id).getData();
        assertEquals("Hall", saved.title);
        assertEquals("Fan", saved.getChildren().get(1).title);
    }

    @Test
    public void firmwareUpgradeResultIsShown() throws Exception {
        // Registers a device type whose firmwareVersion 2.0 is newer than the device's 1.0, so the
        // firmware screen has an upgrade to offer.
        Cloud.addDeviceType("{\"_id\":\"lamp-v2\",\"title\":\"Lamp\",\"type\":3,\"multis\":1,\"firmwareVersion\":\"2.0\"}");
        Activity menu = edit("{\"type\":3,\"modelId\":\"lamp-v2\",\"firmware\":\"1.0\"}", DeviceEditActivity.class);
        // A second firmware screen for the same device is created here, so two of them exist at
        // once; the upgrade result must still reach the one the menu opens.
        ActivityController<?> earlier = Robolectric.buildActivity(eldano.linkhome.iot.device.firmware.DeviceUpdateActivity.class,
                new Intent().putExtra("device", menu.getIntent().getSerializableExtra("device"))).setup();
        // Menu row 6 opens the firmware screen.
        Activity firmware = pick(menu, 6, eldano.linkhome.iot.device.firmware.DeviceUpdateActivity.class);
        earlier.pause().stop().destroy(); // a screen closed before, destroyed only once this one opened
        TextView version = firmware.findViewById(R.id.tv1);
        // tv1 first shows the offered version, ending in 2.0; after the upgrade it starts with the
        // has_latest_version text.
        waitFor(() -> version.getText().toString().endsWith("2.0"));
        // bt1 starts the upgrade. The test waits for the success toast and the changed label, then
        // checks that the stored firmware is 2.0.
        click(firmware, R.id.bt1);
        waitFor(() -> firmware.getString(R.string.update_firmware_success).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> version.getText().toString().startsWith(firmware.getString(R.string.has_latest_version)));
        assertEquals("2.0", service.loadDeviceById(((Device) firmware.getIntent().getSerializableExtra("device"))._id).getData().firmware);
    }

    @Test
    public void destroyedFirmwareScreenTakesNoLaterUpgradeResult() throws Exception {
        Cloud.addDeviceType("{\"_id\":\"lamp-v2\",\"title\":\"Lamp\",\"type\":3,\"multis\":1,\"firmwareVersion\":\"2.0\"}");
        // getDevice gives the device the screen holds, including the _id the upgrade below uses.
        Device lamp = openBound(service, "{\"type\":3,\"modelId\":\"lamp-v2\",\"firmware\":\"1.0\"}").getDevice();
        ActivityController<?> screen = Robolectric.buildActivity(eldano.linkhome.iot.device.firmware.DeviceUpdateActivity.class,
                new Intent().putExtra("device", lamp)).setup();
        TextView version = screen.get().findViewById(R.id.tv1);
        waitFor(() -> version.getText().toString().endsWith("2.0"));
        screen.pause().stop().destroy(); // as a rotation destroys it
        // The upgrade goes through the service directly, not through the screen.
        assertTrue(service.upgradeFirmware(lamp._id).success); // upgraded from elsewhere; the result goes out over MQTT
        // Allows 1000 ms for the result to arrive, so a result delivered to the destroyed screen
        // would have landed before the check.
        AppSession.idle(1000);
        // The destroyed screen's label must keep its pre-upgrade text; a listener still registered
        // after destroy would have changed it.
        assertFalse(version.getText().toString().startsWith(screen.get().getString(R.string.has_latest_version)));
    }

    @Test
    public void contactUsListsTheChannelsFromBothEditMenus() throws Exception {
        // Adds the support channel lamp-help under the key WX; both contact screens must list it.
        Cloud.addSupport("WX", "{\"channel\":\"lamp-help\"}");
        // This edit menu lives in another package, but it is reached the same way as
        // DeviceEditActivity.
        Activity dorvador = edit("{\"type\":13}", com.dorvador.iot.device.deviceinfo.DeviceEditActivity.class);
        Device grill = bind(service, "{\"type\":16,\"multiProps\":{\"unit\":1}}");
        // The grill's settings screen also serves as its edit menu and is opened directly on the
        // bound device.
        Activity grillMenu = AppSession.openDevice(EditGrillActivity.class, grill);
        // Row 10 of one menu and row 17 of the other both open ContactUsActivity; the loop runs
        // the same checks on each.
        for (Activity contact : new Activity[]{pick(dorvador, 10, ContactUsActivity.class), pick(grillMenu, 17, ContactUsActivity.class)}) {
            AdapterView<?> grid = contact.findViewById(R.id.gv);
            // Clicks the first grid cell without passing a view; next then returns the detail
            // screen the click started.
            grid.performItemClick(null, 0, 0);
            Activity list = next(ContactUsDetailActivity.class);
            waitFor(() -> ((ListView) list.findViewById(R.id.lv1)).getAdapter() != null);
            // The row text ends with ":lamp-help", so the channel that came from the cloud is
            // shown after a label.
            assertTrue(row(list, 0, R.id.tv2).endsWith(":lamp-help"));
        }
    }

    @Test
    public void deleteRemovesTheDeviceAndClosesItsScreen() throws Exception {
        // Menu row 5 is delete; it opens a confirm dialog instead of a screen, which is why pick
        // gets a null type.
        DeviceEditActivity menu = edit("{\"type\":0}", DeviceEditActivity.class);
        pick(menu, 5, null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(menu::isFinishing);
        // After the delete the menu finishes with RESULT_OK, and the service lists no devices.
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        assertEquals(0, service.listDevices().getItems().size());
    }
}
