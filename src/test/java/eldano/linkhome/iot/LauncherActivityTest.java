/*
 * Checks which screen LauncherActivity starts for different saved users. setUp grants two
 * permissions and stores an API server. nextScreen then saves a user into the shared UserSession
 * singleton, builds the launcher from a launcher intent, and reads the class name of the first
 * activity it starts. The single test calls nextScreen three times, building a new launcher each
 * time.
 */
package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.login.secondpassword.SecondPasswordActivity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.pair.link.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher opens Login, Main or the gesture unlock from the saved user. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Before
    public void setUp() {
        // Granting both permissions up front means the test never has to answer a permission
        // request the way StartApp does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // An API server saved by an earlier start: the launcher goes on without waiting for discovery.
        UserSession.Companion.getInstance().saveApiServer(new DeviceInfo("127.0.0.1", 1));
    }

    /**
     * Returns the class name of the activity the launcher started during setup(), for a user with
     * the given password and twoLevel; every other field is fixed. If the launcher started
     * nothing, getNextStartedActivity returns null and the call chain throws a
     * NullPointerException.
     */
    private String nextScreen(String password, String twoLevel) {
        User user = new User();
        user.setUserId("u1");
        user.setMobile("13800000021");
        user.setPassword(password);
        user.setToken("t1");
        user.setTwoLevel(twoLevel);
        UserSession.Companion.getInstance().saveUser(user);
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().get();
        return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensLoginMainOrGestureUnlockFromTheSavedUser() {
        // A password with null twoLevel leads to Main, and the same password with a twoLevel leads
        // to SecondPasswordActivity. Null password and twoLevel lead to Login.
        assertEquals(MainActivity.class.getName(), nextScreen("secret1", null));
        assertEquals(SecondPasswordActivity.class.getName(), nextScreen("secret1", "1235"));
        assertEquals(LoginActivity.class.getName(), nextScreen(null, null));
    }
}
