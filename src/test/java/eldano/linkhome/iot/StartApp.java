/*
 * Runs the app end to end in one test. launch resolves the package's launcher entry, builds
 * LauncherActivity, grants each permission request it makes, then builds the screen it starts
 * next; show prints that screen's visible texts. Between two launches the test fills in the
 * register screen with phone, SMS code and password and waits for it to finish. Every wait is a
 * bounded loop of 50 ms sleeps, each followed by a main-looper idle, so background threads and the
 * callbacks they post both get to run.
 */
package eldano.linkhome.iot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eldano.linkhome.iot.register.RegisterActivity;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.cloud.Cloud;

/**
 * The start command (README): starts the app from its launcher intent, hosted by Robolectric, against
 * the stand-in cloud, grants what the launcher asks for as a user would, and prints each screen that
 * opens with the texts it shows. First start: Login; after registering, the saved login opens Main.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The Robolectric application that launches resolve against and that permissions are granted
     * on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        Cloud.start();
        // Starts logged out: a test run earlier in this JVM may have left a login in the session.
        UserSession.Companion.getInstance().logout(false);
        Activity login = launch();
        show(login);

        // The user registers from the login screen with the SMS code the cloud sent; that saves the login.
        click(login, R.id.registerID);
        // Register is opened for a result, so its intent comes from the for-result queue.
        // Robolectric does not start the activity, so the test builds RegisterActivity from that
        // intent itself.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().visible().get();
        ((EditText) register.findViewById(R.id.user_name)).setText("13800000001");
        click(register, R.id.getyzmTV);
        // The SMS code reaches Cloud asynchronously. waitFor returns silently after its 400
        // rounds, so the next line reads the code again rather than trusting the wait.
        waitFor(() -> Cloud.smsCode("13800000001") != null);
        ((EditText) register.findViewById(R.id.yzm_code)).setText(Cloud.smsCode("13800000001"));
        ((EditText) register.findViewById(R.id.psw)).setText("secret1");
        // rl1 submits the registration; the only success signal waited on is the register screen
        // finishing.
        click(register, R.id.rl1);
        waitFor(register::isFinishing);

        // On the second launch the login saved by registering should send the launcher to Main.
        show(launch());
    }

    /** Starts LauncherActivity as the launcher does and returns the screen it opens. */
    private Activity launch() throws Exception {
        // Resolving through the package manager uses the manifest's launcher entry, as a home
        // screen would. setClassName only records the resolved name on the intent, while
        // buildActivity still instantiates LauncherActivity.
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcherEntry = app.getPackageManager().resolveActivity(start, 0);
        start.setClassName(app, launcherEntry.activityInfo.name);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class, start).setup().visible().get();
        // asked holds the last request already answered. getLastRequestedPermission keeps
        // returning the same object on later rounds, and this check grants it only once.
        ShadowActivity.PermissionsRequest asked = null;
        // Polls at most 400 rounds of 50 ms, about 20 s plus idling, until the launcher finishes,
        // answering any new permission request along the way.
        for (int i = 0; i < 400 && !launcher.isFinishing(); i++) {
            ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
            if (request != null && request != asked) {
                asked = request;
                System.out.println("Asks for " + Arrays.toString(request.requestedPermissions) + ": granted");
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // Every requested permission is reported granted; for two permissions the result
                // is {PERMISSION_GRANTED, PERMISSION_GRANTED}. The grant on the app shadow keeps
                // later permission checks consistent with this callback.
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            idle(50);
        }
        // If the launcher started nothing inside the loop, next is null and the line below throws.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // The class is loaded by name, so launch works for Login, Main or any other target, and it
        // is built with the exact intent the launcher sent.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().visible().get();
        // About 2 s of paced idling lets the new screen finish its first loads before its texts
        // are read.
        for (int i = 0; i < 40; i++) idle(50);
        return screen;
    }

    /**
     * Prints the screen's simple class name followed by each shown text in brackets, in view-tree
     * order.
     */
    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Opens " + screen.getClass().getSimpleName() + " showing:" + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false if the view or any ancestor is hidden, so a hidden container skips its
        // whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty EditText still reports what it
            // asks for; a view with neither adds nothing. Buttons are TextViews too and are
            // included.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) texts.append(" [").append(shown).append(']');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** The base's click listeners drop clicks within 500 ms of the last one. */
    private static void click(Activity screen, int id) throws InterruptedException {
        // 600 ms is past the 500 ms window, so each click is accepted even straight after the
        // previous one.
        Thread.sleep(600);
        screen.findViewById(id).performClick();
    }

    /**
     * Returns as soon as done is true; otherwise it gives up after 400 rounds, roughly 20 s,
     * without failing.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) idle(50);
    }

    /**
     * The sleep lets background threads make progress; the idle then runs whatever they posted to
     * the main thread.
     */
    private static void idle(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
