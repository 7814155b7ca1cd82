/*
 * Exercises CountrySelectActivity through its views alone. The first test walks lv1's adapter,
 * where String items are section letters and Country items are rows, clicks a named country and
 * reads the result extra. The second counts root-view children to see the search overlay come and
 * go with back presses. The third sends raw touch events near a row's right edge and checks its
 * pressed state. Each test builds its own activity.
 */
package eldano.linkhome.iot.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import eldano.linkhome.iot.R;
import eldano.linkhome.iot.adapter.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/** The country list comes from the raw list, in letter sections, and the pick goes back as "country". */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectActivityTest {

    @Test
    public void listsTheRawCountriesBySectionAndReturnsThePick() {
        CountrySelectActivity screen = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv1);
        // Headers and countries share one adapter: item 0 is the letter header and item 1 is the
        // first country under it.
        assertEquals("A", list.getAdapter().getItem(0));
        assertEquals("Argentina", ((Country) list.getAdapter().getItem(1)).getName());
        int position = 0;
        // Steps over header strings until the Country named South Africa is found. The loop has no
        // upper bound, so that country must be in the list.
        while (!(list.getAdapter().getItem(position) instanceof Country)
                || !"South Africa".equals(((Country) list.getAdapter().getItem(position)).getName())) position++;

        // The item click alone must set the result; no confirm button is pressed.
        shadowOf(list).performItemClick(position);

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Country picked = (Country) shadow.getResultIntent().getSerializableExtra("country");
        // The extra must deserialize as a Country, and its code field is what identifies the pick.
        assertEquals(27, picked.getCode());
    }

    /** Back pops the search overlay first; only the next back finishes the screen. */
    @Test
    public void backPopsTheSearchOverlayBeforeFinishing() {
        CountrySelectActivity screen = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        // The overlay is detected only by the root view's child count: n children become n + 1
        // after the click.
        int children = screen.getRootView().getChildCount();
        screen.findViewById(R.id.searchRL).performClick();
        assertEquals(children + 1, screen.getRootView().getChildCount());

        // The first back brings the count back to n and leaves the activity open.
        screen.onBackPressed();
        assertEquals(children, screen.getRootView().getChildCount());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** A press on a row that ends on the letter strip leaves the row unpressed. */
    @Test
    public void aPressEndedOnTheLetterStripLeavesNoRowPressed() {
        CountrySelectActivity screen = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv1);
        // Idling 50 ms lets the list lay out, so getWidth and getChildAt(3) return real positions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Five pixels in from the right edge places the touch on the letter strip, and five below
        // row 3's top keeps it inside that row.
        float x = list.getWidth() - 5, y = list.getChildAt(3).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 200 ms is past the list's tap timeout, so the row shows pressed before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(list.getChildAt(3).isPressed());
        // The up event comes at the same point 200 ms later, and the row must drop its pressed
        // state on this event alone, with no further idling.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(list.getChildAt(3).isPressed());
    }
}
