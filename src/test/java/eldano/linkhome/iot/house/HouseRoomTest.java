/*
 * Adds, edits and deletes houses and rooms through the screens and checks the results both on
 * screen and in the service. setUp logs in, creates one house with one room through
 * AppSession.houseWithRoom and builds a visible MainActivity. Each step drives a screen, then
 * polls until titles of the shown adapter matches, and finally asks HomeService what it stored.
 * titles joins the titles in adapter order, so "Flat Cottage" also asserts that the new house
 * comes second.
 */
package eldano.linkhome.iot.house;

import static eldano.linkhome.iot.AppSession.back;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.pickPicture;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.component.IRefreshListView;
import eldano.linkhome.iot.room.EditRoomActivity;
import eldano.linkhome.model.House;
import eldano.linkhome.model.Room;
import eldano.sinde.baselibrary.base.components.SlideItemAdapter;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Houses from Home's house button, rooms from Home's room list, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class HouseRoomTest {
    private HomeService service;
    private String[] room;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        service = AppSession.logIn();
        // room[0] is the house id, as the call to listRooms at the end of the room test shows.
        room = AppSession.houseWithRoom(service);
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    private static void sure() {
        // Pressing BUTTON_NEGATIVE on the latest alert dialog is what lets the deletes below go
        // ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private static String titles(ListAdapter list) {
        StringBuilder titles = new StringBuilder();
        // Any item that is not a House is cast to Room, so an adapter holding anything else throws
        // ClassCastException. The trailing space is trimmed, and an empty adapter gives "".
        for (Object item : ((SlideItemAdapter<?>) list).getItems())
            titles.append(item instanceof House ? ((House) item).title : ((Room) item).title).append(' ');
        return titles.toString().trim();
    }

    /** Types the title into the editor, saves it from the navigation bar and hands its result back. */
    private static void save(Activity caller, Activity editor, String title) throws InterruptedException {
        ((EditText) editor.findViewById(R.id.et1)).setText(title);
        click(editor, R.id.navigation_right);
        // caller must be the activity that started editor, or the result has nowhere to go.
        back(caller, editor);
    }

    @Test
    public void aHouseIsAddedWithItsCoverThenEditedAndDeleted() throws Exception {
        click(main, R.id.iv2);
        HouseActivity houses = next(HouseActivity.class);
        IRefreshListView list = houses.findViewById(R.id.lv1);
        waitFor(() -> list.getAdapter() != null && titles(list.getAdapter()).equals("Flat"));

        click(houses, R.id.navigation_right);
        EditHouseActivity add = next(EditHouseActivity.class);
        // The cover is picked before the title is saved.
        click(add, R.id.iv1);
        pickPicture(add);
        save(houses, add, "Cottage");
        waitFor(() -> titles(list.getAdapter()).equals("Flat Cottage"));
        List<House> stored = service.loadHouse().getItems();
        // The stored cover must be an https URL. The value itself is the assertion message, so a
        // failure shows it.
        assertTrue(stored.get(1).houseImg, stored.get(1).houseImg.startsWith("https://"));

        ((SlideItemAdapter<?>) list.getAdapter()).onFunctionStart(0, 1, 1);
        save(houses, next(EditHouseActivity.class), "Cabin");
        waitFor(() -> titles(list.getAdapter()).equals("Flat Cabin"));

        ((SlideItemAdapter<?>) list.getAdapter()).onFunctionStart(0, 1, 0);
        sure();
        waitFor(() -> titles(list.getAdapter()).equals("Flat"));
        assertEquals(1, service.loadHouse().getItems().size());
    }

    @Test
    public void aRoomIsAddedRenamedAndDeleted() throws Exception {
        IRefreshListView rooms = main.findViewById(R.id.lv1);
        waitFor(() -> rooms.getAdapter() != null && titles(rooms.getAdapter()).equals("Kitchen"));
        // The cast assumes the room list widget's first child is a ListView.
        pick((ListView) rooms.getChildAt(0), 1); // the add row
        save(main, next(EditRoomActivity.class), "Hall");
        waitFor(() -> titles(rooms.getAdapter()).equals("Kitchen Hall"));

        ((SlideItemAdapter<?>) rooms.getAdapter()).onFunctionStart(0, 1, 1);
        save(main, next(EditRoomActivity.class), "Lounge");
        waitFor(() -> titles(rooms.getAdapter()).equals("Kitchen Lounge"));

        ((SlideItemAdapter<?>) rooms.getAdapter()).onFunctionStart(0, 1, 1);
        // A room is deleted from its editor's tv2, not by a slide function. After confirming, back
        // hands the editor's result to main, which reloads the list.
        EditRoomActivity delete = next(EditRoomActivity.class);
        click(delete, R.id.tv2);
        sure();
        back(main, delete);
        waitFor(() -> titles(rooms.getAdapter()).equals("Kitchen"));
        // Only the room from setUp is left in the house.
        assertEquals(1, service.listRooms(room[0]).getItems().size());
    }
}
