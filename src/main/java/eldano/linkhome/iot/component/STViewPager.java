/*
 * A ViewPager whose touch paging can be switched off. With swipeEnabled false, both touch hooks
 * return false without calling ViewPager, so the pager neither intercepts nor consumes touches and
 * child views still receive them.
 */
package eldano.linkhome.iot.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 可禁用滑动的ViewPager控件
 */
public class STViewPager extends ViewPager {
    public boolean swipeEnabled = true;

    public STViewPager(Context context) {
        super(context);
    }

    public STViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
