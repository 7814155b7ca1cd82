package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that draws a fixed 200x200 overlay view in its top-left corner.
 */
public class LevitationListView extends ListView {
    private View overlayView;

    public LevitationListView(Context context) {
        super(context);
        initOverlay();
    }

    public LevitationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOverlay();
    }

    public LevitationListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOverlay();
    }

    /**
     * The overlay is a plain gray view of 200x200 raw pixels, not dp.
     */
    private void initOverlay() {
        overlayView = new View(this.getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(200, 200);
        overlayView.setBackgroundColor(Color.GRAY);
        overlayView.setLayoutParams(lp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so it sits above the list rows.
        overlayView.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The overlay is no child of the list, so rows keep their places; each pass places it at
        // 0,0 to 200,200 for dispatchDraw.
        overlayView.layout(0, 0, 200, 200);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
