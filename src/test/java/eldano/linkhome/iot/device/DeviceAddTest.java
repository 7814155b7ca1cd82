/*
 * Drives device set-up across activities that Robolectric does not chain. Each test builds a
 * screen, takes the intent it started and builds the next screen from it, handing results back
 * with receiveResult. The first test sets Wi-Fi state through shadows, then goes from
 * BindDeviceActivity through the pairing animation to RenameDeviceActivity. The second checks
 * DeviceSelectActivity's rows for a room. The HomeService returned by AppSession.logIn both
 * prepares data and reads back what the screens did.
 */
package eldano.linkhome.iot.device;

import static eldano.linkhome.iot.AppSession.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.DeviceType;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.cloud.Cloud;

/** Adding a device as Home's add row starts it: Wi-Fi set-up with the stand-in device, then naming it in the room. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAddTest {

    @Test
    public void pairedDeviceIsNamedInItsRoomAsOneDevice() throws Exception {
        HomeService service = AppSession.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // A connected Wi-Fi network plus connection info with SSID Home, so the bind screen sees
        // the phone on that network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo router = ShadowWifiInfo.newInstance();
        shadowOf(router).setSSID("Home");
        shadowOf(router).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(router);
        House house = new House();
        house.title = "Flat";
        // House and room ids come from the _id field of the JSON data returned by the add calls.
        // The local objects are filled with the titles and ids the screens receive.
        house._id = new JSONObject(service.addHouse(new JSONObject().put("title", "Flat").toString()).getData()).getString("_id");
        UserSession.Companion.getInstance().saveHouse(house);
        Room room = new Room();
        room.title = "Study";
        room.houseId = house._id;
        room._id = new JSONObject(service.addRoom(new JSONObject().put("title", "Study").put("houseId", house._id).toString())
                .getData()).getString("_id");
        DeviceType type = null;
        // The type is picked by id; if no loaded type has the id switch, type stays null and goes
        // into the intent as null.
        for (DeviceType t : service.loadDeviceTypes().getItems()) if (t._id.equals("switch")) type = t;

        // The saved config names MyHome, not the current Home, so the password field must start
        // empty, as asserted below.
        UserSession.Companion.getInstance().saveWifiConfig("MyHome", "other1"); // paired on another network before
        Intent adding = new Intent().putExtra("deviceType", type).putExtra("room", room);
        Activity bind = Robolectric.buildActivity(BindDeviceActivity.class, adding).setup().get();
        assertEquals("", ((EditText) bind.findViewById(R.id.et1)).getText().toString());
        ((EditText) bind.findViewById(R.id.et1)).setText("secret1");
        // tv2 carries the typed password on and opens the pairing animation for a result.
        click(bind, R.id.tv2);
        ShadowActivity.IntentForResult pairing = shadowOf(bind).getNextStartedActivityForResult();
        Activity animation = Robolectric.buildActivity(BindDeviceAnimationActivity.class, pairing.intent).setup().get();
        // At most 600 rounds, each sleeping 100 ms and advancing the looper clock by 500 ms: about
        // a minute of real time and five minutes of looper time for pairing to finish.
        for (int i = 0; i < 600 && !animation.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(animation).getResultCode());
        // The animation's result is delivered to bind by hand, and the looper is then idled so
        // bind can react to it.
        shadowOf(bind).receiveResult(pairing.intent, Activity.RESULT_OK, shadowOf(animation).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Bind's reaction to the pairing result is to start the rename screen for a result.
        Intent naming = shadowOf(bind).getNextStartedActivityForResult().intent;
        assertEquals(RenameDeviceActivity.class.getName(), naming.getComponent().getClassName());
        Activity rename = Robolectric.buildActivity(RenameDeviceActivity.class, naming).setup().get();
        ((EditText) rename.findViewById(R.id.et1)).setText("Desk socket");
        click(rename, R.id.tv1);
        AppSession.waitFor(rename::isFinishing);

        // Checked through the service rather than the screen: exactly one device, with the typed
        // title, the room's title, a MAC, and online.
        List<Device> devices = service.listDevices().getItems();
        assertEquals(1, devices.size());
        assertEquals("Desk socket", devices.get(0).title);
        assertEquals("Study", devices.get(0).roomTitle);
        assertNotNull(devices.get(0).mac);
        assertTrue(devices.get(0).online);
        // the next device added on this network gets its password
        Activity again = Robolectric.buildActivity(BindDeviceActivity.class, adding).setup().get();
        assertEquals("secret1", ((EditText) again.findViewById(R.id.et1)).getText().toString());
    }

    /** Home's add row opens the devices outside the room; a socket's row switches it, and only it. */
    @Test
    public void addRowListsTheOtherDevicesAndSwitchesOnlyTheSocket() throws Exception {
        HomeService service = AppSession.logIn();
        // Two devices of types 0 and 3 are bound from JSON, each with multis 1.
        Device socket = AppSession.bind(service, "{\"type\":0,\"title\":\"Socket\",\"multis\":1}");
        Device lamp = AppSession.bind(service, "{\"type\":3,\"title\":\"Lamp\",\"multis\":1}");
        String[] kitchen = AppSession.houseWithRoom(service);
        Room room = new Room();
        room._id = kitchen[1];
        room.houseId = kitchen[0];
        room.title = "Kitchen";
        ActivityController<DeviceSelectActivity> screen = Robolectric.buildActivity(DeviceSelectActivity.class,
                new Intent().putExtra("type", 1).putExtra("room", room)).setup().visible();
        DeviceSelectActivity select = screen.get();
        // The report arrives before the adapter exists, and the screen must take it without
        // failing before the list loads.
        select.onDeviceStatus(lamp._id, 0, 1); // a report that comes before the list has loaded
        ListView list = select.findViewById(R.id.lv1);
        AppSession.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Server order is not assumed: the socket's position is worked out from the id of item 0.
        int socketRow = ((Device) list.getAdapter().getItem(0))._id.equals(socket._id) ? 0 : 1;
        View row = list.getAdapter().getView(socketRow, null, list);
        // Passing the socket's row as convertView rebinds that view to the lamp. A click on ll1
        // must then act for the lamp, and the socket's status must still be 0 after 1.5 s.
        row = list.getAdapter().getView(1 - socketRow, row, list); // the socket's row recycled for the lamp
        click(row, R.id.ll1);
        AppSession.idle(1500);
        assertEquals(0, service.loadDeviceById(socket._id).getData().status);

        // With the screen destroyed, the socket goes offline in Cloud. The wait on the service
        // confirms the change, and the list item must still read online, so the destroyed screen
        // no longer applies reports.
        screen.pause().stop().destroy();
        Cloud.online(socket._id, 0);
        AppSession.waitFor(() -> !service.loadDeviceById(socket._id).getData().online);
        AppSession.idle(300);
        assertTrue(((Device) list.getAdapter().getItem(socketRow)).online);
    }
}
