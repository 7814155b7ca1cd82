/*
 * Checks that ViewInjector fills @FindById fields with the views of those ids, and binds @OnClick
 * and @OnItemClick methods as listeners. It covers an activity and a plain holder object that is
 * given a root view. InjectedActivity calls inject only after setContentView, so views 11 and 12
 * already exist when injection runs.
 */
package eldano.sinde.baselibrary.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewInjectorTest {

    public static class InjectedActivity extends Activity {
        @FindById(id = 11)
        private TextView title;
        @FindById(id = 12)
        private final ListView list = null;
        View clicked;
        /**
         * Stays -1 until onItemClick reports a position.
         */
        int itemPosition = -1;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setId(11);
            root.addView(text);
            ListView listView = new ListView(this);
            listView.setId(12);
            listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
            root.addView(listView);
            setContentView(root);
            ViewInjector.inject(this);
        }

        // 99 has no view and is skipped.
        @OnClick(ids = {11, 99})
        public void onClick(View v) {
            clicked = v;
        }

        @OnItemClick(ids = {12})
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemPosition = position;
        }
    }

    @Test
    public void injectsViewsAndWiresClicksOnActivity() throws Exception {
        InjectedActivity activity = Robolectric.buildActivity(InjectedActivity.class).setup().get();
        assertSame(activity.findViewById(11), activity.title);
        assertSame(activity.findViewById(12), activity.list);

        // Clicks within the throttle interval (500 ms from wiring) are dropped.
        Thread.sleep(600);
        activity.title.performClick();
        assertSame(activity.title, activity.clicked);
        // Child 1 of the list is the "b" row; clicking it must reach onItemClick with position 1.
        activity.list.performItemClick(activity.list.getChildAt(1), 1, 1);
        assertEquals(1, activity.itemPosition);
    }

    static class BaseHolder {
        @FindById(id = 21)
        TextView baseView;
    }

    static class Holder extends BaseHolder {
        @FindById(id = 22)
        TextView ownView;
    }

    @Test
    public void scansSuperclassesOnlyWhenAsked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        for (int id : new int[]{21, 22}) {
            TextView view = new TextView(activity);
            view.setId(id);
            root.addView(view);
        }

        Holder own = new Holder();
        // Without the extra flag, only fields declared in Holder itself are filled, so baseView
        // stays null.
        ViewInjector.inject(own, root, 100L);
        assertSame(root.findViewById(22), own.ownView);
        assertEquals(null, own.baseView);

        Holder all = new Holder();
        // Passing true also scans BaseHolder, so both fields get their views.
        ViewInjector.inject(all, root, 100L, true);
        assertSame(root.findViewById(21), all.baseView);
        assertSame(root.findViewById(22), all.ownView);
    }
}
