/*
 * Drives a NavigationActivity subclass under Robolectric. Screen records which hooks the base
 * class calls, and start builds a resumed instance of it. Each test sends messages, clicks buttons
 * or recreates the activity, then checks dialogs, toasts, the view tree or Screen's fields.
 * Messages are posted, so the main looper must be idled before an assertion can see their effect.
 * Screen's flags are set after start, and the overridden hooks read them each time the base class
 * calls them, so changing a flag mid-test takes effect at once.
 */
package eldano.sinde.baselibrary.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import eldano.sinde.baselibrary.R;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import eldano.sinde.baselibrary.utility.PerformAfterOnCreate;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseActivityTest {

    public static class Screen extends NavigationActivity {
        /**
         * A plain switch the tests flip after start; interceptBackPressed returns it unchanged on
         * every call.
         */
        boolean intercept;
        boolean consumeCode1;
        int rightClicks;
        /**
         * The recreate test relies on the base class writing this field into the saved state and
         * restoring it on the new instance.
         */
        @AutoSaveInActivity
        String saved;
        TextView content;
        String seenAfterCreate;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            content = new TextView(this);
            setContentView(content);
        }

        /**
         * Sets seenAfterCreate to "content" only if onCreate had already assigned content, so a
         * non-null value proves this ran after onCreate finished.
         */
        @PerformAfterOnCreate
        private void afterCreate() {
            seenAfterCreate = content == null ? null : "content";
        }

        @Override
        protected boolean handleMessage(Message msg) {
            // True only for code 65539 and only while consumeCode1 is set; every other message is
            // left to the base class's own handling.
            return consumeCode1 && msg.what == 65539;
        }

        @Override
        protected boolean interceptBackPressed() {
            return intercept;
        }

        @Override
        protected void onRightButtonClick() {
            rightClicks++;
        }
    }

    private static Screen start() {
        // setup() runs create, start, resume and visible, so the navigation bar and content view
        // exist before any test touches the Screen.
        return Robolectric.buildActivity(Screen.class).setup().get();
    }

    @Test
    public void builtInMessageCodesDriveDialogsAndToasts() {
        Screen screen = start();
        screen.sendMessage(screen.obtainMessage(65538, "saving"));
        // ProcessDialog sets the text 100 ms later when its view did not exist yet.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProcessDialog && loading.isShowing());
        assertEquals("saving", ((TextView) loading.findViewById(R.id.layout_stprocessTV)).getText().toString());

        // The code is sent with no payload and closes the loading dialog opened above; the test
        // keeps that Dialog reference rather than asking for the latest dialog.
        screen.sendEmptyMessage(65543);
        ShadowLooper.idleMainLooper();
        assertFalse(loading.isShowing());

        screen.sendMessage(screen.obtainMessage(65539, "hello"));
        ShadowLooper.idleMainLooper();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());

        // getLatestDialog now returns the newer dialog, because the loading dialog was opened
        // earlier in this test.
        screen.sendMessage(screen.obtainMessage(65542, "offline"));
        ShadowLooper.idleMainLooper();
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message instanceof ShowMessageDialog && message.isShowing());
    }

    @Test
    public void handleMessageReturningTrueConsumesBuiltInCode() {
        Screen screen = start();
        screen.consumeCode1 = true;
        screen.sendMessage(screen.obtainMessage(65539, "hidden"));
        ShadowLooper.idleMainLooper();
        // Because handleMessage consumed 65539, the toast that the same code produced in the
        // previous test never appears, so the latest toast text is null.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentSitsTwoLevelsUnderRootBelowNavigationAndOverlaysGoOnRoot() {
        Screen screen = start();
        // The tree is root > wrapper > {navigation view first, ..., content}: content's parent is
        // the wrapper, and the wrapper is the root's only child.
        View wrapper = (View) screen.content.getParent();
        assertSame(screen.getRootView(), wrapper.getParent());
        assertEquals(1, screen.getRootView().getChildCount());
        assertSame(screen.getNavigationView(), ((android.view.ViewGroup) wrapper).getChildAt(0));

        View overlay = new View(screen);
        screen.addView(overlay);
        // addView puts an overlay on the root beside the wrapper, so the first overlay becomes
        // child 1.
        assertSame(overlay, screen.getRootView().getChildAt(1));
    }

    @Test
    public void backKeyInterceptedOrFinishes() {
        Screen screen = start();
        screen.intercept = true;
        // With interceptBackPressed returning true, the back press is swallowed and the activity
        // stays alive.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        screen.intercept = false;
        // The navigation back button goes through the same check; with intercept false it finishes
        // the activity.
        screen.findViewById(R.id.navigation_back).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void navigationRightButtonCallsOnRightButtonClick() {
        Screen screen = start();
        // The right button must exist before its view can be clicked; even with no listener
        // passed, the click reaches onRightButtonClick exactly once.
        screen.getNavigationView().setRightButton("Save", null);
        screen.findViewById(R.id.navigation_right).performClick();
        assertEquals(1, screen.rightClicks);
    }

    @Test
    public void performAfterOnCreateRunsAfterOnCreateAndAutoSaveSurvivesRecreate() {
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        assertEquals("content", controller.get().seenAfterCreate);

        controller.get().saved = "kept";
        // recreate destroys this instance and builds a new Screen from the saved state;
        // controller.get() then returns the new one, so "kept" can only have come back through the
        // saved state.
        controller.recreate();
        assertEquals("kept", controller.get().saved);
    }

    /** Suggestions for an earlier text that arrive after those for the later text do not replace them. */
    @Test
    public void searchPanelKeepsTheLatestTextsSuggestions() throws Exception {
        Screen screen = start();
        // Until this latch is counted down, the lookup for "a" cannot return. The result for "ab"
        // therefore lands first and the stale "a" result lands later.
        CountDownLatch slow = new CountDownLatch(1);
        SearchPanel panel = new SearchPanel(screen, false);
        panel.setSuggestionProvider(new SearchPanel.SuggestionProvider() {
            @Override
            public BaseAdapter suggest(String query) {
                // The lookup for "a" is slow and does not heed interrupts.
                while (query.equals("a") && slow.getCount() > 0) Thread.yield();
                return new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, new String[] {query});
            }

            @Override
            public boolean choose(Object selected) {
                return false;
            }
        }, true);
        panel.show();
        EditText text = screen.findViewById(R.id.searchET);
        ListView list = screen.findViewById(R.id.activity_search_contentLV);
        text.setText("a");
        text.setText("ab");
        // Waits up to 500 turns of 10 ms for the "ab" suggestions to reach the list, running
        // posted work on each turn.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Releases the "a" lookup, then gives its result 300 ms to arrive; it must not replace the
        // adapter already shown for "ab".
        slow.countDown();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("ab", list.getAdapter().getItem(0));
    }

    @Test
    public void alertActionDialogShowsWithoutCustomView() {
        AlertActionDialog dialog = new AlertActionDialog(start()).setLeftButton("OK", null);
        dialog.show();
        assertTrue(dialog.isShowing());
    }
}
