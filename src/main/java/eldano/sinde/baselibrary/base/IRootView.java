/*
 * A RelativeLayout that, when removed from its window, calls onRootViewDetached on its context if
 * that context is a BaseActivity; other contexts get no call.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IRootView extends RelativeLayout {
    public IRootView(Context context) {
        super(context);
    }

    public IRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // notify the hosting activity that its root view was detached
        Context c = getContext();
        // Only a context that is itself a BaseActivity is notified; a wrapping context fails the
        // instanceof test.
        if (c != null && c instanceof BaseActivity) {
            ((BaseActivity) c).onRootViewDetached();
        }
    }
}
