/*
 * Draws the scan overlay from the view's current size on each onDraw: four translucent bands
 * surround a centred square, then a blue outline marks its edge.
 */
package eldano.msales.codescan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dimmed screen with a clear square in the middle, where the code
 * is to be held.
 */
public final class ViewfinderView extends View {
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = 0xFF2B7BD8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // The square is five eighths of the shorter side, so a 1080x1920 view gives a side of 675
        // at left 202 and top 622.
        int side = Math.min(width, height) * 5 / 8;
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The top band, the left and right strips and the bottom band tile the area round the
        // square, leaving the square undimmed.
        canvas.drawRect(0, 0, width, top, paint);
        canvas.drawRect(0, top, left, top + side, paint);
        canvas.drawRect(left + side, top, width, top + side, paint);
        canvas.drawRect(0, top + side, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The 2 dp outline is scaled by density, so it is 6 pixels at density 3.
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        paint.setColor(FRAME_COLOR);
        canvas.drawRect(left, top, left + side, top + side, paint);
    }
}
