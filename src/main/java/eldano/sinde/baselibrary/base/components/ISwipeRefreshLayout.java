/*
 * Subclasses SwipeRefreshLayout with only the two standard constructors and no added behaviour,
 * usable from code or XML.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class ISwipeRefreshLayout extends SwipeRefreshLayout {

    public ISwipeRefreshLayout(Context context) {
        super(context);
    }

    public ISwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
