/*
 * Binds devices into the house and room from houseWithRoom, builds MainActivity and checks Home's
 * device list, Home's room list and the Devices tab. Open and closed states are read from the row
 * icons: icon asks Robolectric for the resource id the drawable was made from and compares it with
 * the R.mipmap ids. homeDevices polls until the group count is as expected, which is how every
 * Home test waits for data to load.
 */
package eldano.linkhome.iot.main;

import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.openTab;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.iot.component.IRefreshListView;
import eldano.linkhome.iot.device.DeviceAddActivity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.model.Device;
import eldano.sinde.baselibrary.base.components.ExpandableFunctionAdapter;
import eldano.sinde.baselibrary.base.components.SlideItemAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Home and Devices tabs with devices bound through the SDK (device/sec/sdk/bind, as the app
 * binds) into a house and room the SDK added; switching goes over MQTT to the stand-in devices.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private HomeService service;
    private String[] room; // house and room ids

    @Before
    public void setUp() throws Exception {
        service = AppSession.logIn();
        room = AppSession.houseWithRoom(service);
    }

    private Device bind(String title, int type, int multis) throws Exception {
        // Binds one device with this title, type and channel count into setUp's room.
        return AppSession.bind(service, AppSession.device(room, title, type, multis));
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the resource the drawable came from, so a drawable not loaded
        // from a resource matches neither mipmap.
        return shadowOf(((ImageView) row.findViewById(R.id.iv1)).getDrawable()).getCreatedFromResId();
    }

    private static void sure() {
        // The confirm button is found by id in the latest dialog's own layout, unlike the
        // AlertDialog button used in HouseRoomTest.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_handle_message_sureTV).performClick();
    }

    private static ExpandableListView homeDevices(MainActivity main, int groups) throws InterruptedException {
        ExpandableListView devices = main.findViewById(R.id.eplv1);
        // In these tests the group count is one more than the number of bound devices: two devices
        // give 3, one gives 2, none gives 1.
        waitFor(() -> devices.getExpandableListAdapter() != null && devices.getExpandableListAdapter().getGroupCount() == groups);
        return devices;
    }

    @Test
    public void homeSwitchesADeviceAndAChannelAndShowsTheirStatus() throws Exception {
        bind("Socket", 0, 1);
        bind("Panel", 1, 2);
        User user = UserSession.Companion.getInstance().getSavedUser();
        // The flag is saved before MainActivity is built so that Home reads it when it loads.
        user.setWrapMutilDevices(true); // Settings' multi-device switch: Home lists the channels
        UserSession.Companion.getInstance().saveUser(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ExpandableListView list = homeDevices(main, 3);
        ExpandableListAdapter devices = list.getExpandableListAdapter();
        Thread.sleep(2000); // MQTT connects in the background

        // Group 0 is the socket. Clicking its ll1 switches it, and the wait lasts until the row is
        // rebuilt with the open icon.
        click(devices.getGroupView(0, true, null, list), R.id.ll1);
        waitFor(() -> icon(devices.getGroupView(0, true, null, list)) == R.mipmap.img_chazuo_open);

        View channel = devices.getChildView(1, 1, false, null, list);
        // performItemClick needs a flat list position. The packed position of group 1, child 1
        // (the panel's second channel) is turned into one with getFlatListPosition.
        list.performItemClick(channel, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        waitFor(() -> icon(devices.getChildView(1, 1, false, null, list)) == R.mipmap.img_chazuo_open);
        // Switching the second channel leaves the first one closed.
        assertEquals(R.mipmap.img_chazuo_close, icon(devices.getChildView(1, 0, false, null, list)));
    }

    @Test
    public void homeDeletesADeviceThenTheRoom() throws Exception {
        bind("Socket", 0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ExpandableListView list = homeDevices(main, 2);

        ((ExpandableFunctionAdapter) list.getExpandableListAdapter()).onFunctionStart(0, -1, 1);
        sure();
        homeDevices(main, 1);
        assertEquals(0, service.listDevices().getItems().size());

        IRefreshListView rooms = main.findViewById(R.id.lv1);
        ((SlideItemAdapter<?>) rooms.getAdapter()).onFunctionStart(0, 0, 0);
        sure();
        waitFor(() -> rooms.getAdapter().getCount() == 1); // the add row alone
        // The room from setUp is removed from the house as well as from the list.
        assertEquals(0, service.listRooms(room[0]).getItems().size());
    }

    @Test
    public void devicesShowsTheEmptyViewThatOpensAddDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View tab = openTab(main, R.id.tab_button_devices);
        waitFor(() -> tab.findViewById(R.id.empty_rl).getVisibility() == View.VISIBLE);
        // The empty view's tv1 starts DeviceAddActivity.
        click(tab.findViewById(R.id.empty_rl), R.id.tv1);
        assertEquals(DeviceAddActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void devicesQuickSwitchesADevice() throws Exception {
        Device socket = bind("Socket", 0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View tab = openTab(main, R.id.tab_button_devices);
        IRefreshListView list = tab.findViewById(R.id.lv1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        Thread.sleep(2000); // MQTT connects in the background

        click(list.getAdapter().getView(0, null, null), R.id.ll1);
        // Each poll builds a new row with getView and a null convertView, so the icon follows the
        // adapter's current data rather than an old view.
        waitFor(() -> icon(list.getAdapter().getView(0, null, null)) == R.mipmap.img_chazuo_open);
        // The switch is stored on the service as status 1.
        assertEquals(1, service.loadDeviceById(socket._id).getData().status);
    }
}
