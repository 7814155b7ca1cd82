/*
 * Gives ItemListAdapter subclasses a public Holder type built from a row view. The adapter itself
 * only passes the context and items up to its parent.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * ItemListAdapter whose rows slide open to show their function buttons; the row views are kept in a
 * Holder stored as the row's tag.
 */
public abstract class SlideItemAdapter<T> extends ItemListAdapter<T> {

    public SlideItemAdapter(Context context, List<T> items) {
        super(context, items);
    }

    public static class Holder extends ItemListAdapter.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
