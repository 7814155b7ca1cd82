package eldano.linkhome.iot.login.secondpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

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

    /** Swipes through the dots (1..9, rows of three) of the lock view. */
    private void draw(int... dots) {
        View lock = screen.findViewById(R.id.mLocusPassWordView);
        int size = Math.min(lock.getWidth(), lock.getHeight());
        int cell = size / 5;
        for (int i = 0; i < dots.length; i++) {
            int row = (dots[i] - 1) / 3, col = (dots[i] - 1) % 3;
            float x = col * 2 * cell + (lock.getWidth() - size) / 2f + cell / 2f;
            float y = row * 2 * cell + (lock.getHeight() - size) / 2f + cell / 2f;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            lock.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            if (i == dots.length - 1)
                lock.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    @Test
    public void theSavedPatternOpensMain() {
        draw(1, 2, 3, 5);
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFifthWrongPatternLogsOut() {
        for (int i = 0; i < 4; i++) draw(1, 4, 7, 8);
        assertTrue(!screen.isFinishing());
        draw(1, 4, 7, 8);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserSession.Companion.getInstance().getSavedUser().getPassword());
    }
}
