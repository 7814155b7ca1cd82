/*
 * Each test logs in through AppSession, then opens the Me tab of a new MainActivity or a screen it
 * leads to, and checks what reaches the saved User in UserSession and, where the test relies on
 * it, Cloud. Screens are chained with next and back as in the other tests. logsIn proves that a
 * changed mobile or password works by logging in again through LoginActivity. The family tests
 * first leave the current family through leave, which returns the FamilyCreateActivity that
 * leaving opens; the QR test reads one account's QR image before logging in as a second account to
 * scan it.
 */
package eldano.linkhome.iot.mine;

import static eldano.linkhome.iot.AppSession.back;
import static eldano.linkhome.iot.AppSession.click;
import static eldano.linkhome.iot.AppSession.draw;
import static eldano.linkhome.iot.AppSession.next;
import static eldano.linkhome.iot.AppSession.openTab;
import static eldano.linkhome.iot.AppSession.pick;
import static eldano.linkhome.iot.AppSession.pickPicture;
import static eldano.linkhome.iot.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import eldano.linkhome.iot.AppSession;
import eldano.linkhome.iot.MainActivity;
import eldano.linkhome.iot.R;
import eldano.linkhome.iot.UserSession;
import eldano.linkhome.iot.codescan.MipcaActivityCapture;
import eldano.linkhome.iot.login.LoginActivity;
import eldano.linkhome.iot.mine.about.AboutActivity;
import eldano.linkhome.iot.mine.family.FamilyActivity;
import eldano.linkhome.iot.mine.family.FamilyCreateActivity;
import eldano.linkhome.iot.mine.model.User;
import eldano.linkhome.iot.mine.setting.SettingActivity;
import eldano.linkhome.iot.mine.setting.secondpassword.GesturePasswordActivity;
import eldano.linkhome.iot.mine.setting.secondpassword.GesturePasswordManagerActivity;
import eldano.linkhome.iot.mine.userinfo.BindPhoneActivity;
import eldano.linkhome.iot.mine.userinfo.UpdatePasswordActivity;
import eldano.linkhome.iot.mine.userinfo.UserInfoActivity;
import eldano.msales.codescan.CameraManager;
import eldano.sinde.baselibrary.base.components.ItemListAdapter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.Cloud;

/** The Me tab and the screens it opens, against the stand-in cloud. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest {
    private MainActivity main;
    private View me;

    @Before
    public void setUp() throws Exception {
        // The returned service is not needed here, because every check reads the saved user or
        // Cloud.
        AppSession.logIn();
    }

    private void openMe() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // openTab returns the tab's view, whose rl rows open the screens tested below.
        me = openTab(main, R.id.tab_button_my);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String gestureRow(ListView rows) {
        // The first settings row's tv2 shows the gesture state as the opened or closed string.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tv2)).getText().toString();
    }

    private UserInfoActivity openUserInfo() throws Exception {
        openMe();
        click(me, R.id.rl6);
        return next(UserInfoActivity.class);
    }

    @Test
    public void aNewerAppIsOfferedAndAboutShowsTheVersion() throws Exception {
        Cloud.offerAppVersion("1.1", "http://127.0.0.1/app.apk");
        openMe();
        // Cloud offers 1.1 while About reports v1.0, so building Main is enough to raise the
        // new-version dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView offer = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_handle_message_tv1);
        assertEquals(main.getString(R.string.find_new_version), offer.getText().toString());

        click(me, R.id.rl4);
        // About shows "Current version: v" followed by the version.
        assertEquals("Current version: v1.0", text(next(AboutActivity.class), R.id.tv2));
        Cloud.offerAppVersion("1.0", ""); // later tests' Main: the app is the newest again
    }

    @Test
    public void logOutOpensLogin() throws Exception {
        openMe();
        click(me, R.id.rl5);
        // The Login start is read from the application's shadow, not from main's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(UserSession.Companion.getInstance().getSavedUser().getToken());
    }

    @Test
    public void userIdAndNicknameAreSavedAndMeShowsTheNickname() throws Exception {
        UserInfoActivity info = openUserInfo();
        // nanoTime gives an id that differs from any id set in an earlier run.
        String userId = "u" + System.nanoTime();
        click(info, R.id.rl2);
        type(info, R.id.et1, userId);
        click(info, R.id.rl3); // leaving the field sends it
        waitFor(() -> userId.equals(UserSession.Companion.getInstance().getSavedUser().getUserId()));
        click(info, R.id.rl3);
        type(info, R.id.et2, "Grace");
        // The nickname is sent the same way, when rl2 takes focus from its field.
        click(info, R.id.rl2);
        waitFor(() -> text(info, R.id.nickNameTV).equals("Grace"));
        assertEquals(userId, text(info, R.id.userNameTV));

        info.finish();
        // finish and then back return to main, whose Me tab must then show the new nickname in
        // tv1.
        back(main, info);
        assertEquals("Grace", ((TextView) me.findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void anUploadedAvatarIsSavedAndShown() throws Exception {
        UserInfoActivity info = openUserInfo();
        click(info, R.id.rl1);
        UserIconActivity icon = next(UserIconActivity.class);
        // The right button starts picking a picture, and pickPicture completes that pick.
        icon.onRightButtonClick();
        pickPicture(icon);

        waitFor(() -> UserSession.Companion.getInstance().getSavedUser().getAvator() != null);
        String avatar = UserSession.Companion.getInstance().getSavedUser().getAvator();
        // The avatar URL is actually fetched, and it must return at least one byte.
        try (InputStream in = new URL(avatar).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
        ImageView shown = icon.findViewById(R.id.iv1);
        // The image view's tag holds the URL it was loaded from, so the wait ends only once that
        // URL is loaded and drawn.
        waitFor(() -> avatar.equals(shown.getTag()) && shown.getDrawable() != null);
    }

    @Test
    public void aPhoneIsBoundToAnAccountWithoutOne() throws Exception {
        User user = UserSession.Companion.getInstance().getSavedUser();
        // The mobile is cleared from the saved user before the info screen opens, so rl4 leads to
        // binding a phone.
        user.setMobile(null);
        UserSession.Companion.getInstance().saveUser(user);
        UserInfoActivity info = openUserInfo();
        click(info, R.id.rl4);
        BindPhoneActivity bind = next(BindPhoneActivity.class);
        // nanoTime's digits give a mobile that no earlier run has used.
        String mobile = String.valueOf(System.nanoTime());
        type(bind, R.id.user_name, mobile);
        click(bind, R.id.getyzmTV);
        waitFor(() -> Cloud.smsCode(mobile) != null);
        type(bind, R.id.yzm_code, Cloud.smsCode(mobile));
        click(bind, R.id.rl1);

        back(info, bind);
        assertEquals(mobile, text(info, R.id.et3));
        logsIn(mobile, UserSession.Companion.getInstance().getSavedUser().getPassword()); // the cloud has the phone
    }

    /** Logged out, the login screen logs in with that account and password. */
    private static void logsIn(String account, String password) throws Exception {
        // refreshUser runs before the login screen is built, as in LoginActivityTest.
        UserSession.Companion.getInstance().refreshUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.user_name, account);
        type(login, R.id.psw, password);
        click(login, R.id.loginBtn);
        waitFor(login::isFinishing);
    }

    @Test
    public void aChangedPasswordLogsIn() throws Exception {
        UserInfoActivity info = openUserInfo();
        click(info, R.id.rl5);
        UpdatePasswordActivity update = next(UpdatePasswordActivity.class);
        // The old password typed in et1 must be the logged-in account's current password for the
        // change to succeed.
        type(update, R.id.et1, "secret1");
        type(update, R.id.et2, "secret2");
        click(update, R.id.tv3);
        waitFor(update::isFinishing);

        logsIn(UserSession.Companion.getInstance().getSavedUser().getMobile(), "secret2");
    }

    @Test
    public void aGesturePasswordIsSetThenClosed() throws Exception {
        openMe();
        click(me, R.id.rl2);
        SettingActivity settings = next(SettingActivity.class);
        ListView rows = settings.findViewById(R.id.lv1);
        pick(rows, 0);
        GesturePasswordActivity set = next(GesturePasswordActivity.class);
        draw(set.findViewById(R.id.sw1), 1, 2, 3, 5);
        // The pattern is drawn twice to confirm it, and sureTV saves it as the digits "1235".
        draw(set.findViewById(R.id.sw1), 1, 2, 3, 5);
        click(set, R.id.sureTV);
        back(settings, set);
        assertEquals("1235", UserSession.Companion.getInstance().getSavedUser().getTwoLevel());
        assertEquals(settings.getString(R.string.opened), gestureRow(rows));

        pick(rows, 0);
        // Once a pattern is set, row 0 asks for it first, and drawing it correctly opens the
        // manager.
        GesturePasswordActivity check = next(GesturePasswordActivity.class);
        draw(check.findViewById(R.id.sw1), 1, 2, 3, 5);
        GesturePasswordManagerActivity manage = next(GesturePasswordManagerActivity.class);
        ListView actions = manage.findViewById(R.id.lv1);
        // Manager action 0 asks for the pattern again, and drawing it closes the gesture password
        // and finishes the manager.
        pick(actions, 0);
        GesturePasswordActivity close = next(GesturePasswordActivity.class);
        draw(close.findViewById(R.id.sw1), 1, 2, 3, 5);
        back(manage, close);
        assertTrue(manage.isFinishing());
        // the manager's result is forwarded to Settings, which started the check
        shadowOf(settings).receiveResult(check.getIntent(), shadowOf(manage).getResultCode(), null);
        assertNull(UserSession.Companion.getInstance().getSavedUser().getTwoLevel());
        assertEquals(settings.getString(R.string.closed), gestureRow(rows));
    }

    private FamilyActivity openFamily() throws Exception {
        openMe();
        click(me, R.id.rl1);
        FamilyActivity family = next(FamilyActivity.class);
        waitFor(() -> memberCount(family) > 0);
        return family;
    }

    private static int memberCount(FamilyActivity family) {
        ListView members = family.findViewById(R.id.lv1);
        // The member list has a header, so the members are counted on the wrapped adapter. No
        // adapter yet counts as 0.
        return members.getAdapter() == null ? 0 : ((HeaderViewListAdapter) members.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Leaves the family from its screen; answers the family screen that it opens. */
    private static FamilyCreateActivity leave(FamilyActivity family) throws Exception {
        Thread.sleep(600);
        family.getDeleteButton().performClick(); // the member rows hold views of the same id
        waitFor(family::isFinishing);
        return next(FamilyCreateActivity.class);
    }

    @Test
    public void aMemberLeavesAndCreatesAFamily() throws Exception {
        String first = UserSession.Companion.getInstance().getSavedUser().getFamilyId();
        // Leaving opens the create screen, and iv2 creates a new family with an id that differs
        // from the first one.
        FamilyCreateActivity create = leave(openFamily());
        click(create, R.id.iv2);
        waitFor(create::isFinishing);
        next(FamilyActivity.class);
        String created = UserSession.Companion.getInstance().getSavedUser().getFamilyId();
        assertTrue(created != null && !created.equals(first));
    }

    /** The family QR of one account, scanned by a camera frame on another, which then removes the first. */
    @Test
    public void aFamilyIsJoinedByScanningItsQrAndAMemberRemoved() throws Exception {
        FamilyActivity shown = openFamily();
        // iv1's tag holds the file path of the QR image, which is read before the second account
        // logs in.
        BufferedImage qr = ImageIO.read(new File((String) shown.findViewById(R.id.iv1).getTag()));
        String familyId = UserSession.Companion.getInstance().getSavedUser().getFamilyId();

        // Logging in again switches to a second account, which is granted the camera before it
        // scans.
        AppSession.logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        FamilyCreateActivity create = leave(openFamily());
        click(create, R.id.iv1);
        MipcaActivityCapture scan = next(MipcaActivityCapture.class);
        // Calling surfaceCreated with the preview's holder opens the camera. The test then takes
        // it from CameraManager's private field camera by reflection.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.preview_view)).getHolder());
        Field opened = CameraManager.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(CameraManager.get());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // At 640 by 480, for example, the frame is 460800 bytes: 307200 luminance bytes first,
        // then chroma left at zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: the luminance plane, then chroma
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && y < qr.getHeight() ? qr.getRGB(x, y) & 0xff : 0xff);
        shadowOf(camera).invokePreviewCallback(frame);
        back(create, scan);
        waitFor(create::isFinishing);
        // The second account has joined the first account's family.
        assertEquals(familyId, UserSession.Companion.getInstance().getSavedUser().getFamilyId());

        FamilyActivity family = next(FamilyActivity.class);
        waitFor(() -> memberCount(family) == 2);
        ListView members = family.findViewById(R.id.lv1);
        ItemListAdapter<?> list = (ItemListAdapter<?>) ((HeaderViewListAdapter) members.getAdapter()).getWrappedAdapter();
        // Only one of the two rows has a right function text, and that row's delete is started.
        for (int i = 0; i < 2; i++)
            if (list.getRightFunctionText(0, i) != null) list.onFunctionStart(0, i, 0); // the other member
        // One member is left.
        waitFor(() -> memberCount(family) == 1);
    }
}
