/*
 * Saves a user whose twoLevel is "1235" before SecondPasswordActivity is built, so the screen has
 * a pattern to check drawings against. draw passes dot numbers to AppSession.draw on the locus
 * view; drawing 1, 2, 3, 5 matches the saved "1235", while 1, 4, 7, 8 does not.
 */
package eldano.linkhome.iot.login.secondpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.mine.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gesture unlock: the saved pattern opens Main; the fifth wrong one logs out to Login. */
@RunWith(RobolectricTestRunner.class)
public class SecondPasswordActivityTest {
    private SecondPasswordActivity screen;

    @Before
    public void setUp() {
        User user = new User();
        user.setUserId("u1");
        user.setMobile("13800000031");
        user.setPassword("secret1");
        user.setToken("t1");
        user.setTwoLevel("1235");
        UserSession.Companion.getInstance().saveUser(user);
        screen = Robolectric.buildActivity(SecondPasswordActivity.class).setup().visible().get();
    }

    private void draw(int... dots) {
        AppSession.draw(screen.findViewById(R.id.mLocusPassWordView), dots);
    }

    @Test
    public void theSavedPatternOpensMain() {
        draw(1, 2, 3, 5);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFifthWrongPatternLogsOut() {
        // Four wrong drawings still leave the screen open. The fifth, on the same screen instance,
        // starts Login, so the failures are counted on this one screen.
        for (int i = 0; i < 4; i++) draw(1, 4, 7, 8);
        assertTrue(!screen.isFinishing());
        draw(1, 4, 7, 8);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserSession.Companion.getInstance().getSavedUser().getPassword());
    }
}
