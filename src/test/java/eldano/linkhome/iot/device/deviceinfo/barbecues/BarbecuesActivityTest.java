/*
 * Binds a grill with one probe, waits for its first report and opens BarbecuesActivity on it
 * before every test. The probe row is rebuilt from the adapter on each read. reading turns the
 * row's digit images back into text by matching their resource ids against DIGITS. Tests go from
 * the row or the title icons into settings, presets and the timer, then return with back. They
 * check both what the service stored under node "1" and what the grill screen holds, which is read
 * by reflection from its private device field.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues;

import static eldano.linkhome.iot.AppSession.back;
import static eldano.linkhome.iot.AppSession.bind;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openDevice;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.tap;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.model.Device;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A one-probe grill thermometer, opened as the Devices tab opens it; its readings come from the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class BarbecuesActivityTest {
    /**
     * Index d holds the image for digit d, so finding a drawable's resource id in this array gives
     * the digit it shows.
     */
    private static final int[] DIGITS = {R.mipmap.img_grill_number_0, R.mipmap.img_grill_number_1, R.mipmap.img_grill_number_2,
            R.mipmap.img_grill_number_3, R.mipmap.img_grill_number_4, R.mipmap.img_grill_number_5, R.mipmap.img_grill_number_6,
            R.mipmap.img_grill_number_7, R.mipmap.img_grill_number_8, R.mipmap.img_grill_number_9};
    private HomeService service;
    /**
     * The device as the service held it after its first report; tests use its _id and its start
     * prop.
     */
    private Device grill;
    private BarbecuesActivity barbecues;

    @Before
    public void openGrill() throws Exception {
        service = AppSession.logIn();
        String id = bind(service, "{\"type\":16,\"title\":\"Grill\",\"multis\":1}")._id;
        // grill is reassigned on every poll, so it ends up as the first copy that has multiProps
        // set.
        waitFor(() -> (grill = service.loadDeviceById(id).getData()).multiProps != null); // its first report
        barbecues = openDevice(BarbecuesActivity.class, grill);
        // The list adapter is only set once the screen has loaded the probe, so the tests wait for
        // it.
        waitFor(() -> ((ListView) barbecues.findViewById(R.id.lv1)).getAdapter() != null);
    }

    /**
     * Builds a new row 0 view from the adapter on each call, so the row reflects the current data
     * and not a view captured earlier.
     */
    private View probe() {
        ListView list = barbecues.findViewById(R.id.lv1);
        return list.getAdapter().getView(0, null, list);
    }

    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The probe's reading as shown: three digit images and the unit's. */
    private String reading() {
        View row = probe();
        StringBuilder shown = new StringBuilder();
        // Reads hundreds, tens, then ones (IV3 first), so images 0, 2 and 5 give "025". A position
        // that matches no digit adds nothing, which shortens the string instead of throwing.
        for (int id : new int[]{R.id.temperatureIV3, R.id.temperatureIV2, R.id.temperatureIV1}) {
            for (int d = 0; d < 10; d++) if (DIGITS[d] == image(row, id)) shown.append(d);
        }
        // Only the img_grill_temperature_c image counts as C; any other unit image reads as F.
        return shown + (image(row, R.id.temperatureType) == R.mipmap.img_grill_temperature_c ? "C" : "F");
    }

    private Map<?, ?> stored() {
        // The service's stored copy of node "1", reloaded on every call.
        return (Map<?, ?>) service.loadDeviceById(grill._id).getData().multiProps.get("1");
    }

    /** The probe's settings in the device the grill screen holds. */
    private Map<?, ?> shownProbe() {
        try {
            // Reflection reads the private device field to check the copy the screen holds, not
            // the service's. A renamed field surfaces as an AssertionError.
            Field device = BarbecuesActivity.class.getDeclaredField("device");
            device.setAccessible(true);
            return (Map<?, ?>) ((Device) device.get(barbecues)).multiProps.get("1");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private <T extends android.app.Activity> T open(int id, Class<T> screen) {
        // id names a control inside the probe row; the click goes through the listener of the
        // freshly built row view.
        probe().findViewById(id).performClick();
        return next(screen);
    }

    @Test
    public void probeReadingInCelsiusThenFahrenheit() throws Exception {
        // The first report reads 25 °C, shown as 025 with the C image.
        assertEquals("025C", reading());
        click(barbecues, R.id.settingIV);
        EditGrillActivity settings = next(EditGrillActivity.class);
        tap(settings.findViewById(R.id.rg1), 1); // °F
        // The wait is on the unit stored by the service, which becomes 1 after the tap.
        waitFor(() -> Integer.valueOf(1).equals(service.loadDeviceById(grill._id).getData().multiProps.get("unit")));
        settings.onBackPressed();
        // Back on the grill screen, 25 °C shows as 77 °F (25 × 9/5 + 32 = 77).
        back(barbecues, settings);
        waitFor(() -> reading().equals("077F"));

        click(barbecues, R.id.chatIV);
        // The chart screen is started with the grill's start prop as its start time.
        assertEquals(((Number) grill.multiProps.get("start")).longValue(), next(TemperatureChatActivity.class).getStartTime());
    }

    @Test
    public void unitPickedStaysPickedWhenTheSettingsAreRedrawn() throws Exception {
        click(barbecues, R.id.settingIV);
        EditGrillActivity settings = next(EditGrillActivity.class);
        tap(settings.findViewById(R.id.rg1), 1); // °F
        waitFor(() -> Integer.valueOf(1).equals(service.loadDeviceById(grill._id).getData().multiProps.get("unit")));
        // The tv3 view in the dialog that row 5 opens confirms the pick. The list is then redrawn,
        // so rg1 is looked up again afterwards.
        pick(settings.findViewById(R.id.lv1), 5); // the alarm interval, whose pick redraws the list
        ShadowDialog.getLatestDialog().findViewById(R.id.tv3).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View unit = settings.findViewById(R.id.rg1);
        // Tapping by x position instead of by index checks that the redrawn group still takes a
        // touch; the service must then store unit 0.
        tap(unit, unit.getWidth() * 3 / 4f); // °C again
        waitFor(() -> Integer.valueOf(0).equals(service.loadDeviceById(grill._id).getData().multiProps.get("unit")));
    }

    @Test
    public void presetCreatedPickedShownAndDeleted() throws Exception {
        SelectTemperatureAlarmActivity select = open(R.id.temperatureLL, SelectTemperatureAlarmActivity.class);
        ListView presets = select.findViewById(R.id.lv1);
        waitFor(() -> presets.getAdapter() != null && presets.getAdapter().getCount() == 12); // 11 of the system's, the add row
        // Row 11 is the add row, which opens the create screen.
        pick(presets, 11);
        TemperatureAlarmCreateActivity create = next(TemperatureAlarmCreateActivity.class);
        ((EditText) create.findViewById(R.id.et1)).setText("Brisket");
        ((EditText) create.findViewById(R.id.et2)).setText("70");
        // navigation_right saves the new preset with the name Brisket and the value 70.
        click(create, R.id.navigation_right);
        back(select, create);
        // The new preset takes index 11 and pushes the add row to 12, giving 13 rows.
        waitFor(() -> presets.getAdapter().getCount() == 13);
        Model brisket = (Model) presets.getAdapter().getItem(11);
        assertEquals("Brisket", brisket.getName());
        // The test only requires getFNo to be above 100 for the 70 entered.
        assertTrue(brisket.getFNo() > 100);
        // Picking the new preset and pressing tv3 applies it to the probe.
        pick(presets, 11);
        click(select, R.id.tv3);
        back(barbecues, select);
        // typeTV exists only in the row layout of a probe that has a preset.
        waitFor(() -> probe().findViewById(R.id.typeTV) != null); // the row of a probe with a preset
        assertEquals("Brisket", ((TextView) probe().findViewById(R.id.typeTV)).getText().toString());
        assertEquals("70", ((TextView) probe().findViewById(R.id.typeSubTV)).getText().toString());

        select = open(R.id.temperatureLL, SelectTemperatureAlarmActivity.class);
        ListView again = select.findViewById(R.id.lv1);
        waitFor(() -> again.getAdapter() != null && again.getAdapter().getCount() == 13);
        // On the select screen, navigation_right edits the preset the probe currently has.
        click(select, R.id.navigation_right); // edit the probe's preset
        TemperatureAlarmEditActivity edit = next(TemperatureAlarmEditActivity.class);
        // deleteTV is visible for a user preset and GONE for a system one, as the next test
        // checks.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteTV).getVisibility());
        click(edit, R.id.deleteTV);
        back(select, edit);
        // The list goes back to 12 rows once the preset is deleted.
        waitFor(() -> again.getAdapter().getCount() == 12);
    }

    @Test
    public void saveWithNoPresetPickedLeavesTheListUsable() throws Exception {
        SelectTemperatureAlarmActivity select = open(R.id.temperatureLL, SelectTemperatureAlarmActivity.class);
        waitFor(() -> ((ListView) select.findViewById(R.id.lv1)).getAdapter() != null);
        // tv3 saves while no preset is picked.
        click(select, R.id.tv3);
        AppSession.idle(300);
        assertNull(ShadowDialog.getLatestDialog()); // no loading dialog left up by a save that cannot run
    }

    @Test
    public void systemPresetEditedThenItsDefaultRestored() throws Exception {
        SelectTemperatureAlarmActivity select = open(R.id.temperatureLL, SelectTemperatureAlarmActivity.class);
        ListView presets = select.findViewById(R.id.lv1);
        waitFor(() -> presets.getAdapter() != null);
        // Row 0 is a system preset.
        pick(presets, 0);
        click(select, R.id.navigation_right);
        TemperatureAlarmEditActivity edit = next(TemperatureAlarmEditActivity.class);
        EditText done = edit.findViewById(R.id.et1);
        assertEquals(View.GONE, edit.findViewById(R.id.deleteTV).getVisibility());
        done.setText("58");
        click(edit, R.id.navigation_right);
        back(select, edit);
        // The edited value is stored in converter's internal unit, so 58 is converted the same way
        // before comparing.
        waitFor(() -> ((Model) presets.getAdapter().getItem(0)).getFMax() == BarbecuesActivity.converter.celsiusToInternal(58));

        click(select, R.id.navigation_right);
        TemperatureAlarmEditActivity reopened = next(TemperatureAlarmEditActivity.class);
        EditText restored = reopened.findViewById(R.id.et1);
        assertEquals("58", restored.getText().toString());
        // ttv1 restores the preset's default, which puts 63 back in et1.
        click(reopened, R.id.ttv1);
        waitFor(() -> restored.getText().toString().equals("63"));
    }

    @Test
    public void probeTimerCountsDownAndItsAlarmOpensTheDialog() throws Exception {
        EditTimerActivity timer = open(R.id.AlarmLL, EditTimerActivity.class);
        ((NumberPicker) timer.findViewById(R.id.pv1)).setValue(5);
        ((EditText) timer.findViewById(R.id.et1)).setText("Flip");
        // tv3 saves the timer with picker value 5 and the note, and stores the note as dNote on
        // node "1".
        click(timer, R.id.tv3);
        back(barbecues, timer);
        assertEquals("Flip", stored().get("dNote"));
        waitFor(() -> "Flip".equals(shownProbe().get("dNote"))); // the grill fetches the device again on return

        timer = open(R.id.AlarmLL, EditTimerActivity.class);
        assertEquals("Flip", ((EditText) timer.findViewById(R.id.et1)).getText().toString());
        // A running timer shows something other than 00:00.
        assertNotEquals("00:00", ((TextView) timer.findViewById(R.id.tv1)).getText().toString());

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Fires the alarm the timer scheduled by sending its PendingIntent directly, without
        // moving the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Runs the work the alarm posted, so the dialog activity gets started.
        AppSession.idle(0);
        GrillAlarmDialog dialog = next(GrillAlarmDialog.class);
        // tv6 shows the timer's note and tv3 shows "1".
        assertEquals("1", ((TextView) dialog.findViewById(R.id.tv3)).getText().toString());
        assertEquals("Flip", ((TextView) dialog.findViewById(R.id.tv6)).getText().toString());
    }
}
