/*
 * Binds a device through the cloud session and registers a status listener. After a pause for the
 * MQTT connection, it sends a switch command and waits on a queue for the matching node status. A
 * second send, with a different first argument, must be refused.
 */
package eldano.linkhome.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.api.ApiResult;
import eldano.linkhome.model.Device;
import eldano.linkhome.pair.control.DeviceStatusListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A switch frame goes out on MQTT topic "c"; the stand-in device switches and reports on topic "1".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlManagerTest {
    /**
     * Filled from the SDK's callback thread and drained by the test, hence a blocking queue.
     */
    private final BlockingQueue<int[]> statuses = new LinkedBlockingQueue<>();
    /** Kept here: the SDK holds its listeners weakly. */
    private final DeviceStatusListener listener = new DeviceStatusListener() {
        public void onDeviceStatus(String deviceId, int serverNumber, int status) {
        }

        public void onDeviceStatusWithNode(String deviceId, int serverNumber, int status, int nodeIndex, int nodeStatus) {
            // Stores server number, node index and node status in that order, the shape the
            // assertion compares.
            statuses.offer(new int[]{serverNumber, nodeIndex, nodeStatus});
        }
    };

    @Test
    public void sendStateSwitchesTheDeviceAndItsStatusComesBack() throws Exception {
        HomeService service = CloudSession.start(RuntimeEnvironment.getApplication());
        ApiResult<Device> bound = service.bindSecDevice("{\"mac\":\"0a1b2c3d4e60\",\"type\":1}");
        // bound.message is the failure text, so a refused bind shows the service's reason.
        assertTrue(bound.message, bound.success);
        // shortNum names the device in sendState and comes back as serverNumber in the status
        // callback.
        int shortNum = bound.getData().shortNum;
        service.addListener(listener);

        // MQTT connects in the background after connect; a frame sent before that goes to device/exec.
        Thread.sleep(2000);
        assertTrue(service.sendState(1, shortNum, 2, 1));
        // The reported node index and status equal sendState's last two arguments, 2 and 1.
        assertArrayEquals(new int[]{shortNum, 2, 1}, statuses.poll(10, TimeUnit.SECONDS));
        // The same device and node, sent with 2 instead of 1 as the first argument, must return
        // false.
        assertFalse(service.sendState(2, shortNum, 2, 0));
    }
}
