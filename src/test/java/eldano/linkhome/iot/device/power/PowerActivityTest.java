/*
 * Binds a metering socket that is switched on, seeds daily loads for this month and the previous
 * one, and checks what PowerActivity and PowerDetailActivity show. text reads a TextView by id.
 * row reads a list row through the HSListViewAdapter holder the view carries as its tag. The
 * second test drives the screen's lifecycle through an ActivityController to check that polling
 * stops while the screen is stopped and starts again after it resumes.
 */
package eldano.linkhome.iot.device.power;

import static eldano.linkhome.iot.AppSession.bind;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openDevice;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.HomeService;
import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.device.DeviceInfo2Activity;
import eldano.linkhome.model.Device;
import eldano.sinde.baselibrary.base.HSListViewAdapter;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.cloud.Cloud;

/** A metering socket's power use, from its device screen: the sums, its current power, a month's days. */
@RunWith(RobolectricTestRunner.class)
public class PowerActivityTest {

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int position) {
        HSListViewAdapter.Holder row = (HSListViewAdapter.Holder) list.getAdapter().getView(position, null, list).getTag();
        // Joins the holder's two texts with one space, so "1st" and "1.5 kWh" give "1st 1.5 kWh".
        return row.text1.getText() + " " + row.text2.getText();
    }

    @Test
    public void sumsCurrentPowerAndTheDaysOfAMonth() throws Exception {
        HomeService service = AppSession.logIn();
        Device socket = bind(service, "{\"type\":0,\"title\":\"Heater\",\"multis\":1,\"isPowerStat\":true,\"status\":1}");
        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. These are loads of 1.5 and 2.5 on days 1 and
        // 2 of this month.
        Cloud.addLoad(socket._id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1, "1.5");
        Cloud.addLoad(socket._id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 2, "2.5");
        // A load of 3.0 on day 5 of the previous month puts a second month in the list.
        now.add(Calendar.MONTH, -1);
        Cloud.addLoad(socket._id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 5, "3.0");
        // on, it draws the mean power of its last day (2.5 kWh / 24 h) and reports it
        waitFor(() -> service.loadDailyLoadSum(socket._id).getData().currPower == 104.2);
        DeviceInfo2Activity info = openDevice(DeviceInfo2Activity.class, socket);
        click(info, R.id.ldibLL);
        PowerActivity power = next(PowerActivity.class);

        ListView months = power.findViewById(R.id.lv1);
        // tv2 is this month's sum, 1.5 + 2.5 = 4.0; tv1 adds last month's 3.0, giving 7.0; two
        // months are listed.
        waitFor(() -> months.getAdapter() != null && text(power, R.id.tv2).equals("4.0"));
        assertEquals("7.0", text(power, R.id.tv1));
        assertEquals(2, months.getAdapter().getCount());
        assertEquals("104.2", text(power, R.id.tv3));

        // Row 0 is the current month, which lists its two days.
        pick(months, 0);
        PowerDetailActivity detail = next(PowerDetailActivity.class);
        ListView days = detail.findViewById(R.id.lv1);
        waitFor(() -> days.getAdapter() != null);
        assertEquals(2, days.getAdapter().getCount());
        assertEquals("1st 1.5 kWh", row(days, 0));
        assertEquals("2nd 2.5 kWh", row(days, 1));
    }

    @Test
    public void powerIsNotPolledWhileTheScreenIsAway() throws Exception {
        HomeService service = AppSession.logIn();
        Device socket = bind(service, "{\"type\":0,\"title\":\"Heater\",\"multis\":1,\"isPowerStat\":true,\"status\":1}");
        Calendar now = Calendar.getInstance();
        Cloud.addLoad(socket._id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1, "1.5");
        click(openDevice(DeviceInfo2Activity.class, socket), R.id.ldibLL);
        ActivityController<PowerActivity> screen = Robolectric.buildActivity(PowerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().visible();
        PowerActivity power = screen.get();
        waitFor(() -> text(power, R.id.tv2).equals("1.5"));
        screen.pause().stop(); // the user leaves it (home key)
        // If the screen kept polling while away, this day 2 load would turn tv2 into 4.0.
        Cloud.addLoad(socket._id, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 2, "2.5");
        // Advances the main looper 15 s in 5 s steps, with 500 ms of idling after each step.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            AppSession.idle(500);
        }
        // tv2 still reads 1.5, so no poll ran while the screen was stopped.
        assertEquals("1.5", text(power, R.id.tv2));
        screen.restart().resume(); // and comes back
        // After restart and resume, polling picks up the day 2 load: 1.5 + 2.5 = 4.0.
        waitFor(() -> text(power, R.id.tv2).equals("4.0"));
    }
}
