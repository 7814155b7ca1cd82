/*
 * Drives the app's Scenes tab under Robolectric against a logged-in service. setUp logs in and
 * makes a house with one room; each test then seeds devices or scenes through the service before
 * openScenes starts MainActivity. openScenes waits until a house is saved and then switches to the
 * Scenes tab. One test builds a scene in EditSceneActivity from two devices picked in the editor's
 * device dialog, saves it, runs it from the list and checks device statuses on the service. The
 * other opens an existing scene with no devices in the editor and deletes it from the list.
 */
package eldano.linkhome.iot.scene;

import static eldano.linkhome.iot.AppSession.back;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openTab;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.tap;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.iot.component.IRefreshListView;
import eldano.linkhome.model.Device;
import eldano.sinde.baselibrary.base.components.ItemListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Scenes tab and the scene editor, with devices bound into the house Home chose. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private HomeService service;
    /**
     * Holds what houseWithRoom returns: room[0] is used as the house id when a scene is added or
     * listed, and the whole array is passed to AppSession.device.
     */
    private String[] room;
    private MainActivity main;
    private View scenes;

    @Before
    public void setUp() throws Exception {
        service = AppSession.logIn();
        room = AppSession.houseWithRoom(service);
    }

    /**
     * Call it only after the test's data is seeded; it sets main and scenes, which sceneList and
     * the tests read, so neither may be used before it runs.
     */
    private void openScenes() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Waits on the shared UserSession singleton rather than on a view, so the tab is opened
        // only once a house has been saved.
        waitFor(() -> UserSession.Companion.getInstance().getSavedHouse() != null); // Home chose the first house
        scenes = openTab(main, R.id.tab_button_scene);
    }

    private ListAdapter sceneList() {
        return ((IRefreshListView) scenes.findViewById(R.id.lv1)).getAdapter();
    }

    /** Picks the device with that title from the editor's device dialog. */
    private static void addStep(ListView rows, String title) throws Exception {
        // The add row sits just before the footer views, e.g. an adapter count of 3 with one
        // footer view picks position 1.
        pick(rows, rows.getAdapter().getCount() - rows.getFooterViewsCount() - 1); // the add row
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView offered = ShadowDialog.getLatestDialog().findViewById(R.id.lv1);
        // Every entry whose showTitle equals the title is picked, so a title offered twice is
        // picked twice; with no match nothing here closes the dialog.
        for (int i = 0; i < offered.getCount(); i++)
            if (title.equals(((Device) offered.getItemAtPosition(i)).showTitle)) pick(offered, i);
        // Waiting for the dialog to close means the step row exists before the caller adds another
        // step or reads the rows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSceneOfTwoDevicesIsSavedAndRunFromTheScenesTab() throws Exception {
        Device socket = AppSession.bind(service, AppSession.device(room, "Socket", 0, 1));
        Device panel = AppSession.bind(service, AppSession.device(room, "Panel", 1, 2));
        openScenes();
        AppSession.click(scenes.findViewById(R.id.empty_rl), R.id.tv1);
        EditSceneActivity editor = next(EditSceneActivity.class);
        ((EditText) editor.findViewById(R.id.et1)).setText("Evening");
        ListView rows = editor.findViewById(R.id.lv1);
        addStep(rows, "Socket");
        addStep(rows, "Panel - 2");
        ListAdapter steps = rows.getAdapter();
        // Steps keep the order they were added in, so position 1 is the second one, added with the
        // title "Panel - 2".
        assertEquals("Panel - 2", ((TextView) steps.getView(1, null, rows).findViewById(R.id.tv1)).getText().toString());
        // Each step's switch sets the state the scene applies; after the run the assertions expect
        // the socket at status 1 and the panel's child 1 at 1.
        tap(steps.getView(0, null, rows).findViewById(R.id.sw1), 5);
        tap(steps.getView(1, null, rows).findViewById(R.id.sw1), 5);
        // Saves the scene; back then returns to main, whose list must come to show exactly one
        // scene.
        editor.onRightButtonClick();

        back(main, editor);
        waitFor(() -> sceneList().getCount() == 1);
        // The refresh view's first child is itself a ListView, and picking its row 0 runs the
        // saved scene.
        pick((ListView) ((IRefreshListView) scenes.findViewById(R.id.lv1)).getChildAt(0), 0);
        // Polled because the run is not finished when pick returns; the panel is checked only once
        // the socket has changed.
        waitFor(() -> service.loadDeviceById(socket._id).getData().status == 1);
        // Only the child at index 1 was switched on, so the child at index 0 must stay at 0.
        assertEquals(1, service.loadDeviceById(panel._id).getData().getChildren().get(1).status);
        assertEquals(0, service.loadDeviceById(panel._id).getData().getChildren().get(0).status);
    }

    @Test
    public void aSceneWithoutDevicesOpensInTheEditorAndIsDeleted() throws Exception {
        // The scene is created on the service before the activity starts, with no devices and with
        // room[0] as its house.
        AppSession.id(service.addScene("{\"title\":\"Away\",\"houseId\":\"" + room[0] + "\"}"));
        openScenes();
        waitFor(() -> sceneList().getCount() == 1);

        ((ItemListAdapter<?>) sceneList()).onFunctionStart(0, 0, 1);
        // Function 1 on row 0, called on the list adapter directly, opens the editor for that
        // scene, as next shows.
        EditSceneActivity editor = next(EditSceneActivity.class);
        // The title is checked only once the device list has an adapter, the sign the test takes
        // that the editor has loaded the scene.
        waitFor(() -> ((ListView) editor.findViewById(R.id.lv1)).getAdapter() != null);
        assertEquals("Away", ((EditText) editor.findViewById(R.id.et1)).getText().toString());

        ((ItemListAdapter<?>) sceneList()).onFunctionStart(0, 0, 0);
        // Function 0 on the same row raises a confirm dialog; clicking its sure view is what
        // deletes the scene.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_handle_message_sureTV).performClick();
        // The empty view shows once the list has no scenes, and the service is then asked directly
        // to confirm the deletion.
        waitFor(() -> scenes.findViewById(R.id.empty_rl).getVisibility() == View.VISIBLE);
        assertEquals(0, service.listScenes(room[0]).getItems().size());
    }
}
