/*
 * Runs login, register and password reset against Cloud through real screens. setUp starts Cloud,
 * then waits up to 20 seconds for a PairManager callback to deliver a discovered DeviceInfo, and
 * saves it as the API server that the screens use. openRegister shows how the two screens work
 * together: LoginActivity starts RegisterActivity for a result with an int flag extra, the test
 * copies in the SMS code that Cloud recorded, and the returned intent lets receiveResult hand
 * Register's RESULT_OK back to Login.
 */
package eldano.linkhome.iot.login;

import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.iot.register.RegisterActivity;
import eldano.linkhome.pair.link.DeviceInfo;
import eldano.linkhome.pair.link.PairListener;
import eldano.linkhome.pair.link.PairManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.Cloud;

/** Log in, register (flag 0) and reset the password (flag 1) against the stand-in cloud, as a user would. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        Cloud.start();
        // The API server comes from the cloud discovery, saved as LauncherActivity saves it.
        final BlockingQueue<DeviceInfo> paired = new ArrayBlockingQueue<>(1);
        new PairManager(RuntimeEnvironment.getApplication(), new PairListener() {
            public void onPaired(DeviceInfo device) { paired.offer(device); }
            public void onError(int code, String message) { }
        });
        // poll returns null if nothing is discovered within 20 seconds, and that null is what gets
        // saved.
        UserSession.Companion.getInstance().saveApiServer(paired.poll(20, TimeUnit.SECONDS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens RegisterActivity from the login link, as LoginActivity starts it, and fills it in with the SMS code. */
    private Intent openRegister(LoginActivity login, int link, int flag, String mobile, String password) throws Exception {
        click(login, link);
        // Register is built from the very intent Login started, so it sees the same flag. The -1
        // default makes a missing extra fail the assertion.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(flag, started.getIntExtra("flag", -1));
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
        type(register, R.id.user_name, mobile);
        click(register, R.id.getyzmTV);
        // The SMS code is requested in the background, so the test waits until Cloud has recorded
        // one for this mobile.
        waitFor(() -> Cloud.smsCode(mobile) != null);
        type(register, R.id.yzm_code, Cloud.smsCode(mobile));
        type(register, R.id.psw, password);
        click(register, R.id.rl1);
        // Register finishes itself after submitting, and the result it set must be RESULT_OK.
        waitFor(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        return started;
    }

    @Test
    public void registerThenLogInSavesTheUserAndOpensMain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent register = openRegister(login, R.id.registerID, 0, "13800000011", "secret1");
        // The password is saved locally as soon as registering succeeds, before Login has even
        // received the result.
        assertEquals("secret1", UserSession.Companion.getInstance().getSavedUser().getPassword());
        // Handing Register's OK result to Login makes Login start MainActivity.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // Logged out since: the login screen offers the saved mobile and an empty password.
        UserSession.Companion.getInstance().refreshUser();
        // A new LoginActivity is built so that it reads the saved user afresh, and its mobile
        // field must already hold the registered number.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("13800000011", ((TextView) login.findViewById(R.id.user_name)).getText().toString());
        type(login, R.id.psw, "secret1");
        click(login, R.id.loginBtn);
        LoginActivity screen = login;
        waitFor(screen::isFinishing);

        User user = UserSession.Companion.getInstance().getSavedUser();
        assertEquals("secret1", user.getPassword());
        assertTrue(user.getToken() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordThenTheNewOneLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first registration is not handed back to Login. It only creates the account whose
        // password is reset next.
        openRegister(login, R.id.registerID, 0, "13800000012", "old-pass");
        UserSession.Companion.getInstance().refreshUser();

        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        openRegister(login, R.id.forgotPasswordID, 1, "13800000012", "new-pass");

        // The mobile is not typed here: the screen built after refreshUser is relied on to offer
        // the saved mobile, as the first test asserts.
        type(login, R.id.psw, "new-pass");
        click(login, R.id.loginBtn);
        LoginActivity screen = login;
        waitFor(screen::isFinishing);
    }

    @Test
    public void emptyPasswordIsRefusedAndAWrongOneShowsTheServerMessage() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, "13800000019");
        click(login, R.id.loginBtn);
        // The empty-password refusal is checked right after running the main looper, with no
        // polling, so it shows without any server reply.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(login.getString(R.string.input_password)));

        type(login, R.id.psw, "wrong");
        click(login, R.id.loginBtn);
        // The server's message is shown as the toast, and the screen stays open for another try.
        waitFor(() -> ShadowToast.showedToast("Error: wrong account or password"));
        assertTrue(!login.isFinishing());
    }
}
