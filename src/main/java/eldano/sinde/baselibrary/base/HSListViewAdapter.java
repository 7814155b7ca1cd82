/*
 * Gives SectionListAdapter subclasses a public Holder type built from a row view. The adapter adds
 * no behaviour of its own beyond passing the context and items up.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * SectionListAdapter whose rows keep their views in a Holder stored as the row's tag.
 */
public abstract class HSListViewAdapter<T, K> extends SectionListAdapter<T, K> {

    public HSListViewAdapter(Context context, List<T> items) {
        super(context, items);
    }

    public static class Holder extends SectionListAdapter.ViewHolder {
        public Holder(View view) {
            super(view);
        }
    }
}
