/*
 * Item-click counterpart with a fixed 500 ms interval; the subclass handler runs before the click
 * is logged with its position.
 */
package eldano.sinde.baselibrary.click;

import android.view.View;
import android.widget.AdapterView;

/**
 * 点击事件触发太多，用此截断
 */
public abstract class ThrottledItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Set at construction, so an item click within 500 ms of creating the listener is dropped.
     */
    private long lastClickTime = System.currentTimeMillis();

    private long intervalMillis = 500;

    public abstract void onThrottledItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long currentClickTime = System.currentTimeMillis();
        if (currentClickTime - lastClickTime > intervalMillis) {
            lastClickTime = currentClickTime;
            onThrottledItemClick(parent, view, position, id);
            ClickLogger.logClick(view,position);
        }
    }
}
