/*
 * Runs Wi-Fi pairing end to end under Robolectric. The first test fakes a connected Wi-Fi network
 * with a known BSSID and starts the cloud session and pairing. It then waits on a queue fed by the
 * progress listener, checks the SSID and password the cloud received, and checks that the cloud
 * lists exactly the reported device. The second runs SmartLinkPairer on a worker thread while the
 * test thread keeps idling the paused main looper, which the pairer needs before it starts.
 */
package eldano.linkhome.pair.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hiflying.smartlink.SmartLinkedModule;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.api.ApiResult;
import eldano.linkhome.model.Device;
import eldano.linkhome.pair.smartlink.SmartLinkPairer;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.cloud.Cloud;

/**
 * Wi-Fi set-up over UDP with the stand-in device, then prebind2 binds what it found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairControllerTest {

    @Test
    public void foundDeviceIsBoundAndListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shadows give the pairing a connected Wi-Fi network and a connection with a set
        // BSSID; nothing else in the test supplies that state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo router = ShadowWifiInfo.newInstance();
        shadowOf(router).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(router);
        wifi.setWifiEnabled(true);
        HomeService service = CloudSession.start(app);

        // Callbacks arrive off the test thread, so results go through a blocking queue; a failure
        // is offered as "code message", which is not JSON and makes the parse below throw.
        final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();
        service.startPairing("Home", "secret1", 60000, PairModel.SAME_TIME, new ProgressListener() {
            public void onStatus(int status) {
            }

            public void onMessage(String msg) {
                outcome.offer(msg);
            }

            public void onFailure(int code, String message) {
                outcome.offer(code + " " + message);
            }
        });
        // poll returns null if no callback arrives within 60 seconds, and the next assertion
        // reports that.
        String bound = outcome.poll(60, TimeUnit.SECONDS);
        assertNotNull("no pairing outcome", bound);
        // lastWifi gives the SSID and password the cloud side last received, in that order.
        assertArrayEquals(new String[]{"Home", "secret1"}, Cloud.lastWifi());
        String deviceId = new JSONObject(bound).getString("deviceId");

        // Exactly one device, with the id from the message, shows the found device was bound and
        // not only found.
        ApiResult<Device> devices = service.listDevices();
        assertEquals(1, devices.getItems().size());
        assertEquals(deviceId, devices.getItems().get(0)._id);
    }

    @Test
    public void smartLinkStartsOnceTheBusyMainLooperMadeItsLinker() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Cloud.start();
        final BlockingQueue<List<SmartLinkedModule>> found = new LinkedBlockingQueue<>();
        // pairDevices blocks, so it runs off the test thread and hands its list back through
        // found.
        new Thread(new Runnable() {
            public void run() {
                SmartLinkPairer pairer = new SmartLinkPairer(7, app, "secret1", "Home");
                pairer.setTimeout(20000);
                found.offer(pairer.pairDevices(1));
            }
        }).start();
        // Gives the worker time to reach the point where it waits on the main looper before that
        // looper is run.
        Thread.sleep(300); // the main looper is busy
        List<SmartLinkedModule> modules;
        // Robolectric's paused main looper runs posted work only when idled, so it is idled every
        // 100 ms until the worker offers its list; without this the loop would not end.
        while ((modules = found.poll(100, TimeUnit.MILLISECONDS)) == null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One module, matching the single device asked for in pairDevices(1).
        assertEquals(1, modules.size());
        assertArrayEquals(new String[]{"Home", "secret1"}, Cloud.lastWifi());
    }
}
