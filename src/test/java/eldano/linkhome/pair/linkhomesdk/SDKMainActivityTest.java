/*
 * Starts the cloud session, drops its services, then launches SDKMainActivity and checks it did
 * not finish. It then reads back what NetConfigStore holds for the application. Reflection
 * confirms that one PairController object is both the service's pair callback and the listener of
 * the pair manager's inner manager.
 */
package eldano.linkhome.pair.linkhomesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eldano.linkhome.CloudSession;
import eldano.linkhome.HomeService;
import eldano.linkhome.pair.network.NetConfigStore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's sample screen, started first in a process that knows the stand-in cloud (discovery
 * stored): every call of its list runs to its end on the sample's empty ids (failed replies,
 * refused commands), with the sample as the SDK's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SDKMainActivityTest {

    @Test
    public void runsEveryCallThroughWithItsListenersRegistered() throws Exception {
        CloudSession.start(RuntimeEnvironment.getApplication());
        CloudSession.dropServices();
        SDKMainActivity screen = Robolectric.buildActivity(SDKMainActivity.class).setup().visible().get();
        assertFalse(screen.isFinishing());

        Application app = RuntimeEnvironment.getApplication();
        assertEquals("YOUR_APP_KEY", NetConfigStore.getAppKey(app));
        assertEquals("", NetConfigStore.getToken(app));
        // null is the default, so a region that was never stored fails this equality.
        assertEquals("1", NetConfigStore.getSetting(app, "region", null));

        // the sample's controller is the pair callback of the service and the progress listener of its pairing
        HomeService service = HomeService.getInstance(app);
        Object controller = field(service, "pairCallback");
        assertTrue(controller instanceof PairController);
        // assertSame requires the very same object in both places; the chain reads the private
        // fields pairManager, then manager, then listener.
        assertSame(controller, field(field(field(service, "pairManager"), "manager"), "listener"));
    }

    /**
     * Looks only at fields declared on the runtime class, so an inherited field throws
     * NoSuchFieldException and fails the test; setAccessible lets private fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
