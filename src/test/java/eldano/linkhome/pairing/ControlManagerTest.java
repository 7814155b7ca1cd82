package eldano.linkhome.pairing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import eldano.linkhome.LocalHttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Without an MQTT session the control frame goes to device/exec as Base64 text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlManagerTest {
    private static final String EXEC = "/api/v3.0/device/exec";

    @Test
    public void sendStateSendsTheSwitchFrame() throws Exception {
        try (LocalHttpsServer server = new LocalHttpsServer()) {
            server.useFor(RuntimeEnvironment.getApplication());
            server.replies.put(EXEC, "{\"code\":200,\"status\":true,\"msg\":\"ok\"}");
            ControlManager control = new ControlManager(RuntimeEnvironment.getApplication());

            assertTrue(control.sendState(3, 0x1234, 5, 1));
            assertArrayEquals(new byte[]{1, 0x34, 0x12, 3, 0x15}, Base64.decode(server.bodies.remove(EXEC), Base64.NO_WRAP));

            assertFalse(control.sendState(2, 0x1234, 5, 0));
            assertNull(server.bodies.get(EXEC));
        }
    }
}
