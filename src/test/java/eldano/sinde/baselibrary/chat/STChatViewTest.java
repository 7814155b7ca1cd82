/*
 * Builds an STChatView with a single "kWh" series and lays it out in a 600 x 400 frame. The tests
 * check that unusual data draws without throwing and that a tap and a drag are told apart. chart
 * passes its first argument as the ChartData type; these tests use 0 for bars and 2 for lines.
 * Touches go through the parent frame, so the chart receives them by normal dispatch, always at y
 * 100.
 */
package eldano.sinde.baselibrary.chat;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The chart drawn and touched in a 600 x 400 frame. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class STChatViewTest {

    private static <V extends Number> STChatView<String, V> chart(int type, List<String> labels, List<V> values) {
        Map<String, List<V>> series = new HashMap<>();
        series.put("kWh", values);
        STChatView<String, V> view = new STChatView<>(RuntimeEnvironment.getApplication());
        view.setChartData(new ChartData<>(type, labels, series));
        FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
        frame.addView(view);
        frame.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 600, 400);
        return view;
    }

    private static void draw(View view) {
        // A Canvas with no bitmap; these tests only check that drawing completes without an
        // exception.
        view.draw(new Canvas());
    }

    /**
     * Events carry down time 0 and the given event time, so the gap between two calls is what the
     * view sees as elapsed time.
     */
    private static void touch(View view, int action, long time, float x) {
        ((View) view.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 100, 0));
    }

    @Test
    public void barsOfIntegersUpToOneAndBarsBeyondTheLabelsDraw() {
        // Integer values 0 and 1 in the first chart; in the second, two float values against a
        // single label.
        draw(chart(0, List.of("1", "2"), List.of(0, 1)));
        draw(chart(0, List.of("1"), List.of(2f, 3f)));
    }

    @Test
    public void linesOfAnEmptySeriesAndPointsWithoutLabelsDraw() {
        draw(chart(2, List.of("1", "2"), Collections.<Float>emptyList()));
        // The second chart has three points but no labels at all.
        draw(chart(2, Collections.<String>emptyList(), new ArrayList<>(List.of(1f, 2f, 3f))));
    }

    @Test
    public void tapOnALineChartClicksAndADragAcrossBarsDoesNot() {
        int[] clicks = {0};
        STChatView<String, Float> line = chart(2, List.of("1", "2"), List.of(1f, 2f));
        line.setOnClickListener(v -> clicks[0]++);
        // Down and up at the same x, 100 ms apart, count as one click.
        touch(line, MotionEvent.ACTION_DOWN, 0, 300);
        touch(line, MotionEvent.ACTION_UP, 100, 300);
        assertEquals(1, clicks[0]);

        List<Float> days = new ArrayList<>(Collections.nCopies(20, 2f));
        STChatView<String, Float> bars = chart(0, Collections.nCopies(20, "1"), days);
        bars.setOnClickListener(v -> clicks[0]++);
        draw(bars); // which finds the bars wider than the view
        // A drag from x 400 to 200 within 40 ms, then held still until 1000 ms before lifting. The
        // movement makes it a drag, so no click is added and the count stays 1.
        touch(bars, MotionEvent.ACTION_DOWN, 0, 400);
        touch(bars, MotionEvent.ACTION_MOVE, 20, 300);
        touch(bars, MotionEvent.ACTION_MOVE, 40, 200);
        touch(bars, MotionEvent.ACTION_MOVE, 1000, 200); // held still, then lifted
        touch(bars, MotionEvent.ACTION_UP, 1010, 200);
        assertEquals(1, clicks[0]);
    }
}
