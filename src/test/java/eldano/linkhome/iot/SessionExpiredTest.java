/*
 * Sends a reply with code 1100 straight into handleApiResult on a CountrySelectActivity and checks
 * every effect. The call returns false, the saved user keeps its mobile but loses password and
 * token, the screen finishes, and LoginActivity is started with FLAG_ACTIVITY_NEW_TASK. The second
 * test sends the same reply after a recreate().
 */
package eldano.linkhome.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import eldano.linkhome.api.ApiResult;
import eldano.linkhome.iot.adapter.CountrySelectActivity;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.mine.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A reply with code 1100 on any AppNavigationActivity drops the session and starts over at login. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {

    @Test
    public void code1100ClearsTheSessionAndOpensLogin() {
        // A full login with password and token is saved first, so the assertions can tell what
        // code 1100 clears and what it keeps.
        User user = new User();
        user.setUserId("u1");
        user.setMobile("13800000001");
        user.setPassword("secret1");
        user.setToken("t1");
        UserSession.Companion.getInstance().saveUser(user);
        ActivityController<CountrySelectActivity> screen = Robolectric.buildActivity(CountrySelectActivity.class).setup();

        ApiResult<Object> expired = new ApiResult<>();
        expired.code = 1100;
        expired.message = "token expired, please log in again";
        // No network is involved: handleApiResult is called directly, so the code field alone
        // decides the outcome.
        assertFalse(screen.get().handleApiResult(expired));

        User saved = UserSession.Companion.getInstance().getSavedUser();
        assertEquals("13800000001", saved.getMobile());
        assertNull(saved.getPassword());
        assertNull(saved.getToken());
        assertTrue(screen.get().isFinishing());
        // The new screen is read from the application shadow, not the activity's. The flag check
        // below requires LoginActivity to be launched as a new task.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A screen recreated by a rotation is still one of the app's screens, so code 1100 closes it too. */
    @Test
    public void code1100AlsoFinishesAScreenRecreatedByRotation() {
        ActivityController<CountrySelectActivity> screen = Robolectric.buildActivity(CountrySelectActivity.class).setup();
        // recreate() swaps in a new activity instance, and screen.get() afterwards returns that
        // new instance, so the reply reaches the recreated screen.
        screen.recreate();
        ApiResult<Object> expired = new ApiResult<>();
        expired.code = 1100;
        screen.get().handleApiResult(expired);
        assertTrue(screen.get().isFinishing());
    }
}
