/*
 * Shows a bitmap spinning about the view's centre. On the first draw with a measured size, a
 * matrix is built that scales the bitmap to the view and moves its centre to the origin. Every
 * later draw adds 3 degrees of rotation to that kept matrix and translates the canvas to the
 * view's centre. While running is true, each draw posts rotateTask 10 ms later, and its invalidate
 * leads to the next draw, so the animation repeats until stop clears the flag.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import eldano.sinde.baselibrary.R;

/**
 * 一个旋转进度条控件
 */
public class STProcessBar extends View {

    private Bitmap bitmap = null;
    private Matrix matrix = null;
    private int rotation = 0;
    private Paint paint = new Paint();
    private boolean running = true;
    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // The redraw requested here triggers the next onDraw, which posts this task again
            // while running.
            rotation = (rotation >= 355) ? 0 : rotation + 1;
            invalidate();
        }
    };

    public STProcessBar(Context context) {
        this(context, null);
    }

    public STProcessBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STProcessBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmap();
    }

    private void initBitmap() {
        this.bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.round_1);
        paint.setAntiAlias(true);
    }

    /**
     * 启动进度条动画
     */
    public void start() {
        // A bar that is already running just redraws; a stopped one that has not been measured
        // defers its redraw by 200 ms.
        if (!running) {
            running = true;
            if (getMeasuredWidth() <= 0) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        invalidate();
                    }
                }, 200);
                return;
            }
        }
        invalidate();
    }

    /**
     * 停止进度条动画
     */
    public void stop() {
        // The loop ends because the next onDraw no longer re-posts rotateTask; a task already
        // posted still causes one more draw.
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getMeasuredWidth() <= 0) {
            return;
        }
        if (matrix == null) {
            matrix = new Matrix();
            // For a 100x100 view and a 50x50 bitmap, the scale is 2 and the translation is
            // (-50,-50), which centres the scaled bitmap on the origin.
            float sx = getMeasuredWidth() * 1.0f / bitmap.getWidth();
            float sy = getMeasuredHeight() * 1.0f / bitmap.getHeight();
            matrix.postScale(sx, sy);
            matrix.postTranslate(-getMeasuredWidth() / 2, -getMeasuredHeight() / 2);
        }
        // The rotation accumulates in the kept matrix, so after 30 draws the bitmap has turned 90
        // degrees.
        matrix.postRotate(3);
        canvas.translate(getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        canvas.drawBitmap(bitmap, matrix, paint);
        if (running)
            postDelayed(rotateTask, 10);
    }

    public void setSource(int resource) {
        this.bitmap = BitmapFactory.decodeResource(getResources(), resource);
    }
}
