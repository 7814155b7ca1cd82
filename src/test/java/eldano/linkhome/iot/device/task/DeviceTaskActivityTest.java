/*
 * Drives the socket timer screens through Robolectric against the HomeService that
 * AppSession.logIn returns: a device is bound, its info screen opened, and each step moves from
 * activity to activity with next and back before the UI and the service's schedules are both
 * checked. The helpers build on each other and must run in order: openTimers sets socket, info and
 * tasks; add calls it and then sets way; saved needs all four, so it only works after add. JUnit
 * builds a new instance for every test, so these fields never carry over between tests.
 */
package eldano.linkhome.iot.device.task;

import static eldano.linkhome.iot.AppSession.back;
import static eldano.linkhome.iot.AppSession.bind;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openDevice;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.tap;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.model.Device;
import eldano.linkhome.model.Timer;
import eldano.sinde.baselibrary.base.components.ItemListAdapter;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Timers from the device screens: a socket's, added through the chooser and the edit screen; the ceiling light's tab. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTaskActivityTest {
    private HomeService service;
    private Device socket;
    private DeviceInfo2Activity info;
    private DeviceTaskActivity tasks;
    private DeviceTaskWayActivity way;

    @Before
    public void logIn() throws Exception {
        service = AppSession.logIn();
    }

    private void openTimers() throws Exception {
        // The device is passed as raw JSON. The returned Device's _id is what addTimer and
        // listSchedules use later, so socket must be bound before either is called.
        socket = bind(service, "{\"type\":0,\"title\":\"Desk socket\",\"multis\":1}");
        info = openDevice(DeviceInfo2Activity.class, socket);
        tasks = timers();
    }

    private DeviceTaskActivity timers() throws Exception {
        // The timers screen is reached from the info screen's bottom item. The first test calls
        // this again to get a fresh list once timers have been added straight through the service.
        click(info, R.id.device_info_bottom_ll2);
        return next(DeviceTaskActivity.class);
    }

    /** Add → the chooser's row → the edit screen, whose save goes back through the chooser to the list. */
    private DeviceTaskEditActivity add(int row) throws Exception {
        openTimers();
        click(tasks, R.id.navigation_right);
        way = next(DeviceTaskWayActivity.class);
        // The chooser's row picks the kind of timer: the tests use row 0 to save type 0 and row 1
        // to save type 1.
        pick(way.findViewById(R.id.lv1), row);
        return next(DeviceTaskEditActivity.class);
    }

    private List<Timer> saved(DeviceTaskEditActivity edit) throws Exception {
        // Saving on the edit screen is followed by two back calls, innermost first, so each result
        // reaches the screen that started it. The wait for a non-empty list makes sure the save
        // has finished before the service is queried, because callers read get(0) straight away.
        click(edit, R.id.navigation_right);
        back(way, edit);
        back(tasks, way);
        ListView list = tasks.findViewById(R.id.lv1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return service.listSchedules(socket._id, null).getItems();
    }

    @Test
    public void oneTimeTimerIsSavedAtTheChosenTimeUpToEight() throws Exception {
        DeviceTaskEditActivity edit = add(0);
        // The date is set one day ahead at 07:30. Calendar.MONTH is zero-based, the same as
        // DatePicker.updateDate's month argument, so it is passed through unchanged.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) edit.findViewById(R.id.dp1)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) edit.findViewById(R.id.tp1)).setHour(7);
        ((TimePicker) edit.findViewById(R.id.tp1)).setMinute(30);
        // The second switch segment is saved as action 0, which the assertions below check.
        tap(edit.findViewById(R.id.sw1), 1); // action: close
        Timer timer = saved(edit).get(0);
        assertEquals(0, timer.type);
        assertEquals(0, timer.action);
        assertTrue(timer.enable);
        // The stored time starts with yyyyMMddHHmm. Only its first 12 characters, tomorrow's
        // yyyyMMdd followed by 0730, are compared, so the seconds are left out.
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(tomorrow.getTime()) + "0730", timer.time.substring(0, 12));

        // Seven more timers are added for i = 1 to 7, which makes eight with the one saved above.
        // They use the same 14-digit yyyyMMddHHmmss form as the stored time.
        for (int i = 1; i < 8; i++) addTimer("20991231120000");
        tasks = timers();
        ListView list = tasks.findViewById(R.id.lv1);
        // Exactly eight rows must show before add is tried again.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 8);
        click(tasks, R.id.navigation_right);
        AppSession.idle(0);
        // With eight timers, pressing add shows the timer_task_over toast and starts no activity,
        // so the chooser never opens.
        assertEquals(tasks.getString(R.string.timer_task_over), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tasks).getNextStartedActivity());
    }

    @Test
    public void cycleTimerKeepsTheSwitchTurnedOffBeforePickingWeekdays() throws Exception {
        DeviceTaskEditActivity edit = add(1);
        // The switch is turned off before the weekday picker is opened and closed.
        // assertFalse(timer.enable) then checks that the round trip did not turn it back on.
        tap(edit.findViewById(R.id.sw2), 1); // enabled: off
        click(edit, R.id.rl2);
        DeviceTaskCycleSelectActivity cycle = next(DeviceTaskCycleSelectActivity.class);
        // The picker rows are one higher than the stored day numbers: rows 2 and 4 are saved as
        // period [1, 3].
        pick(cycle.findViewById(R.id.lv1), 2); // Monday
        pick(cycle.findViewById(R.id.lv1), 4); // Wednesday
        // Back on the picker hands the days to the edit screen. Its summary joins the day names
        // with a comma in the order they were picked.
        cycle.onBackPressed();
        back(edit, cycle);
        assertEquals(edit.getString(R.string.monday) + "," + edit.getString(R.string.wednesday),
                ((TextView) edit.findViewById(R.id.tv1)).getText().toString());
        Timer timer = saved(edit).get(0);
        assertEquals(1, timer.type);
        assertFalse(timer.enable);
        // Picking only two days leaves everyday false.
        assertFalse(timer.everyday);
        assertEquals(Arrays.asList(1, 3), timer.period);
    }

    private void addTimer(String time) {
        // The JSON is built by concatenation, with action 1 and enable true fixed. It reads
        // socket._id, so a device must already be bound.
        service.addSingleSchedule("{\"deviceId\":\"" + socket._id + "\",\"type\":0,\"action\":1,\"enable\":true,\"time\":\"" + time + "\"}");
    }

    @Test
    public void twoQuickDeletesRemoveTheirOwnRows() throws Exception {
        socket = bind(service, "{\"type\":0,\"title\":\"Desk socket\",\"multis\":1}");
        // The three timers exist before the screen opens, so the first load shows all three.
        for (String time : new String[]{"20991231070000", "20991231080000", "20991231090000"}) addTimer(time);
        info = openDevice(DeviceInfo2Activity.class, socket);
        tasks = timers();
        ListView list = tasks.findViewById(R.id.lv1);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        ItemListAdapter<?> rows = (ItemListAdapter<?>) list.getAdapter();
        // The third row's timer is captured before any delete so it can be compared with what is
        // left afterwards.
        Timer last = (Timer) rows.getItem(2);
        // Both deletes are fired before either has finished. The test passes only if each one
        // removes the timer that its row showed when it was tapped: the single row left, and the
        // single timer the service still holds, must both be the one captured above.
        rows.onFunctionStart(0, 0, 0); // the first row's delete button, then the second's before the first is gone
        rows.onFunctionStart(0, 1, 0);
        waitFor(() -> rows.getCount() == 1);
        assertEquals(last._id, ((Timer) rows.getItem(0))._id);
        assertEquals(last._id, service.listSchedules(socket._id, null).getItems().get(0)._id);
    }

    @Test
    public void ceilingLightTimerTabShowsTheTimerSpaced() throws Exception {
        // This device is bound with type 9, and its timers are listed in a tab of the info screen
        // itself, not in DeviceTaskActivity.
        socket = bind(service, "{\"type\":9,\"title\":\"Ceiling\",\"multis\":1}");
        addTimer("20261216073000");
        info = openDevice(DeviceInfo2Activity.class, socket);
        click(info, R.id.timerTV);
        // instanceof is also false on null, so the wait covers both a list that is not yet in the
        // layout and a list that has no adapter yet.
        waitFor(() -> info.findViewById(R.id.lv1) instanceof ListView && ((ListView) info.findViewById(R.id.lv1)).getAdapter() != null);
        ListView list = info.findViewById(R.id.lv1);
        // The row expected is built from the timer string, the space, the open string, a comma and
        // space, and the time's first eight digits written as yyyy-MM-dd. open matches the action
        // 1 that addTimer saves.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(info.getString(R.string.timer) + " " + info.getString(R.string.open) + ", 2026-12-16",
                ((TextView) row.findViewById(R.id.tv2)).getText().toString());
    }
}
