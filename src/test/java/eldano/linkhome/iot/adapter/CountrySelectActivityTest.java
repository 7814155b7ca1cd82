package eldano.linkhome.iot.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import eldano.linkhome.iot.R;
import eldano.linkhome.iot.adapter.model.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The country list comes from the raw list, in letter sections, and the pick goes back as "country". */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectActivityTest {

    @Test
    public void listsTheRawCountriesBySectionAndReturnsThePick() {
        CountrySelectActivity screen = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.lv1);
        assertEquals("A", list.getAdapter().getItem(0));
        assertEquals("Argentina", ((Country) list.getAdapter().getItem(1)).getName());
        int position = 0;
        while (!(list.getAdapter().getItem(position) instanceof Country)
                || !"South Africa".equals(((Country) list.getAdapter().getItem(position)).getName())) position++;

        shadowOf(list).performItemClick(position);

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Country picked = (Country) shadow.getResultIntent().getSerializableExtra("country");
        assertEquals(27, picked.getCode());
    }

    /** Back pops the search overlay first; only the next back finishes the screen. */
    @Test
    public void backPopsTheSearchOverlayBeforeFinishing() {
        CountrySelectActivity screen = Robolectric.buildActivity(CountrySelectActivity.class).setup().get();
        int children = screen.getRootView().getChildCount();
        screen.findViewById(R.id.searchRL).performClick();
        assertEquals(children + 1, screen.getRootView().getChildCount());

        screen.onBackPressed();
        assertEquals(children, screen.getRootView().getChildCount());
        assertFalse(screen.isFinishing());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
