/*
 * Puts each of the base library's custom views into an activity window and drives it with
 * synthetic touch sequences, then checks listeners, adapter callbacks and scheduled work. show
 * replaces the host's content with a FrameLayout that holds the view at a fixed size, then idles
 * 50 ms so layout and posted tasks finish. draw renders into an off-screen bitmap of the view's
 * laid-out size, so it must come after show. gesture advances 50 ms per event, so tap and swipe
 * detection sees an even, user-paced movement.
 */
package eldano.sinde.baselibrary.base.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The base library's views, each in a window as a screen holds it, touched as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ComponentsTest {

    /**
     * A fresh resumed Activity for each test, created in setUp, whose content show replaces.
     */
    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void show(View view, int width, int height) {
        FrameLayout root = new FrameLayout(host);
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        host.setContentView(root);
        idle(50);
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs every task due by then,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void draw(View view) {
        // createBitmap throws on a width or height of 0, so this only works on a view that show
        // has already laid out.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Down at each x in turn with the given time steps, then up at the last x. */
    private static void gesture(View view, float y, float... xs) {
        // All events share down time t. With xs {50, 250}, the move is at t+50 and the up at
        // t+100, lifted at x 250.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * xs.length, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
    }

    @Test
    public void seekBarFromLayoutReportsValuesOfItsRange() {
        // The attributes set process 30, minValue 10 and minProcess 20, as a layout file would;
        // the background attribute names a mipmap resource of the library.
        STSeekBar bar = new STSeekBar(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.process, "30").addAttribute(R.attr.minValue, "10").addAttribute(R.attr.minProcess, "20")
                .addAttribute(R.attr.backgroundSrc, "@mipmap/img_aromatherapy_selected").build());
        float[] finished = new float[1];
        bar.setListener(new STSeekBar.SeekBarListener() {
            public void onProgressMoved(STSeekBar view, float value) {}
            public void onProgressFinished(STSeekBar view, float value) { finished[0] = value; }
        });
        show(bar, 250, 50);
        draw(bar);
        gesture(bar, 25, 125); // the middle of the bar: 10 + (100 - 10) / 2
        // The 0.5 tolerance covers the rounding of a touch x to a value.
        assertEquals(55f, finished[0], 0.5f);
        gesture(bar, 25, 30); // near its left end the bar stops at minProcess
        assertEquals(20f, finished[0], 0.5f);
    }

    @Test
    public void segmentReleasedPastTheEdgeSelectsNothing() {
        STSegmentedControl control = new STSegmentedControl(host);
        control.setAction(new String[] {"Day", "Week"});
        List<Integer> picked = new ArrayList<>();
        control.setOnCheckedListener((group, id) -> picked.add(id));
        show(control, 200, 40);
        // The first gesture starts on the second segment at x 150 and is lifted at 260, past the
        // 200-wide control, so nothing is picked. The second is a plain tap at 150 and picks id 1,
        // the only entry expected in picked.
        gesture(control, 20, 150, 260);
        gesture(control, 20, 150);
        assertEquals(Arrays.asList(1), picked);
    }

    /**
     * Encodes each item's function buttons in its text. A leading "Pin" gives a left button, and
     * whatever follows "Pin" and an optional "+" is split on commas into right buttons, or none if
     * it is empty. For example, "Pin+Delete" gives left Pin and right {Delete}, while
     * "Delete,Edit,Share" gives three right buttons.
     */
    private static class Rows extends ItemListAdapter<String> {
        /**
         * Positions passed to onFunctionEnd, in the order the adapter reported them.
         */
        final List<Integer> ended = new ArrayList<>();

        Rows(Activity screen, List<String> items) { super(screen, items); }

        @Override
        public View createItemView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView, so a recycled row keeps its TextView and only its text changes.
            // The fixed 100-pixel height lets exactly one row fit a 100-pixel-tall list.
            TextView text = convertView == null ? new TextView(parent.getContext()) : (TextView) convertView;
            text.setHeight(100);
            text.setText(getItem(position));
            return text;
        }

        @Override
        public String getLeftFunctionText(int group, int position) {
            return getItem(position).startsWith("Pin") ? "Pin" : null;
        }

        @Override
        public String[] getRightFunctionTexts(int group, int position) {
            String texts = getItem(position).replaceFirst("^Pin\\+?", "");
            return texts.isEmpty() ? null : texts.split(",");
        }

        @Override
        public void onFunctionEnd(int group, int position, int button) {
            ended.add(position);
        }
    }

    @Test
    public void recycledSwipeRowsTakeTheButtonsAndPositionOfTheirItem() {
        ListView list = new ListView(host);
        // Two rows take turns: the first shows items 0, 2 and 4, the second items 1 and 3.
        Rows rows = new Rows(host, Arrays.asList("Pin", "Delete", "Pin+Delete", "Delete,Edit,Share", "Pin"));
        list.setAdapter(rows);
        List<Integer> clicked = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicked.add(position));
        show(list, 400, 100);

        ListItemView row = (ListItemView) list.getChildAt(0);
        gesture(row, 50, 50, 250); // a swipe to the right shows Pin
        assertTrue(rows.isOpened());
        // A tap at x 10 while the row is open ends the left function for position 0 and records it
        // in ended.
        gesture(row, 50, 10);
        assertEquals(Arrays.asList(0), rows.ended);

        // Scrolls one item at a time so each step recycles the row views before item 3 is checked.
        for (int position = 1; position <= 3; position++) {
            list.setSelection(position);
            idle(50);
        }
        row = (ListItemView) list.getChildAt(0);
        View[] buttons = row.getButtons(ListItemView.FunctionViewPosition.right);
        assertEquals(3, buttons.length);
        assertEquals("Share", ((TextView) buttons[2]).getText().toString());
        // The right-button container is as wide as its three buttons together.
        assertEquals(3 * buttons[0].getLayoutParams().width, ((View) buttons[0].getParent()).getLayoutParams().width);

        list.setSelection(4);
        idle(50);
        row = (ListItemView) list.getChildAt(0);
        // Item 4 is "Pin", which has no right buttons, so a leftward swipe must not open the row,
        // even though this recycled view showed three buttons for item 3.
        gesture(row, 50, 350, 150); // no buttons on the right any more
        assertFalse(rows.isOpened());
        // With no row open, a tap reaches the list's item click listener with position 4.
        gesture(row, 50, 200);
        assertEquals(Arrays.asList(4), clicked);
    }

    /**
     * Reuses the view passed in when there is one, and gives every row a height of 100 pixels.
     */
    private TextView text(View reusable, String text) {
        TextView view = reusable == null ? new TextView(host) : (TextView) reusable;
        view.setHeight(100);
        view.setText(text);
        return view;
    }

    @Test
    public void childRowTappedInAnExpandableListSubclassReachesItsListener() {
        // The {} makes the list an anonymous subclass of ExpandableListView rather than the class
        // itself.
        ExpandableListView list = new ExpandableListView(host) {};
        list.setAdapter(new ExpandableFunctionAdapter(host) {
            public View buildChildView(int group, int child, boolean last, View view, ViewGroup parent) { return text(view, "Lamp"); }
            public View buildGroupView(int group, boolean expanded, View view, ViewGroup parent) { return text(view, "Room"); }
            public String getRightText(int group, int child) { return "Delete"; }
            public int getGroupCount() { return 1; }
            public int getChildrenCount(int group) { return 1; }
            public Object getGroup(int group) { return group; }
            public Object getChild(int group, int child) { return child; }
            public long getGroupId(int group) { return group; }
            public long getChildId(int group, int child) { return child; }
        });
        List<String> clicked = new ArrayList<>();
        list.setOnChildClickListener((parent, view, group, child, id) -> clicked.add(group + "/" + child));
        show(list, 400, 300);
        list.expandGroup(0);
        idle(50);
        // After expanding, child 0 is the group row and child 1 is its only child row; a tap there
        // must report group 0, child 0.
        gesture(list.getChildAt(1), 50, 200);
        assertEquals(Arrays.asList("0/0"), clicked);
    }

    @Test
    public void levitationListKeepsItsRowsInPlace() {
        LevitationListView list = new LevitationListView(host);
        list.setAdapter(new Rows(host, Arrays.asList("Pin", "Delete")));
        show(list, 400, 400);
        // Two rows of 100 pixels fit in 400, and the list must wrap both in ListItemView.
        assertEquals(2, list.getChildCount());
        assertTrue(list.getChildAt(0) instanceof ListItemView);
    }

    @Test
    public void checkButtonsToggleAndReportTheirSelection() {
        List<Boolean> asked = new ArrayList<>();
        STCheckRoundButton round = new STCheckRoundButton(host);
        // The listener records the target state it is asked about and answers false; one click
        // asks once, with true.
        round.setListener(target -> { asked.add(target); return false; });
        round.performClick();
        assertEquals(Arrays.asList(true), asked);

        STCheckButton button = new STCheckButton(host);
        button.setSelected(true);
        assertTrue(button.isSelected());
    }

    @Test
    public void batteryRedrawsOnceEveryHalfSecondWhileCharging() {
        int[] redraws = new int[1];
        // Counts redraw requests instead of redrawing, so the test can see how many the charging
        // animation schedules.
        BatteryView battery = new BatteryView(host) {
            @Override
            public void invalidate() {
                redraws[0]++;
            }
        };
        show(battery, 40, 100);
        battery.startCharging();
        draw(battery);
        draw(battery); // a layout pass or a parent draws it again
        // Two draws must not start two timers. The count is reset so that only requests in the
        // next 500 ms are counted, and exactly one is expected.
        redraws[0] = 0;
        idle(500);
        assertEquals(1, redraws[0]);
    }

    @Test
    public void switchSetBeforeLayoutStopsPollingWhenNotInAWindow() {
        // The switch is never shown, so it has no window; 100 ms after setState, no task may be
        // left on the main looper, which getNextScheduledTaskTime reports as zero.
        STSwitch sw = new STSwitch(host);
        sw.setState(true);
        idle(100);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
