/*
 * Click listener that drops clicks arriving within intervalMillis (500 by default) of the last
 * accepted one, and logs and forwards only the accepted clicks.
 */
package eldano.sinde.baselibrary.click;

import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {
    private long lastClickTime = System.currentTimeMillis();

    private long intervalMillis = 500;

    public ThrottledClickListener() {
    }

    public ThrottledClickListener(long milli) {
        intervalMillis = milli;
    }

    public abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        long currentClickTime = System.currentTimeMillis();
        // Strictly greater: after a click accepted at 1000 ms, one at 1400 is dropped without
        // moving the timer, and one at 1501 passes.
        if (currentClickTime - lastClickTime > intervalMillis) {
            lastClickTime = currentClickTime;
            ClickLogger.logClick(v,ClickLogger.ON_CLICK_FLAG);
            onThrottledClick(v);
        }
    }
}
