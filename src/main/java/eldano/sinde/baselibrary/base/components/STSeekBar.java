/*
 * Draws a horizontal seek bar and turns touches into a value. rate, the filled fraction of the
 * track, is the central state. It is derived from process and the range minValue to maxProcess by
 * getCurrentRate, set directly from the touch position, and turned back into process by
 * getProcess. onDraw paints the track, the fill up to rate and a thumb at the fill's end; the
 * track is inset on both sides by half the view height so the thumb fits at either end. Touches
 * are clamped between the minProcess position and the track's right end, and the listener hears
 * each move and the release.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import eldano.sinde.baselibrary.R;

/**
 * 一个选择进度的SeekBar控件
 */
public class STSeekBar extends View {

    private float maxProcess = 100;
    private float process = 100f;
    private float minProcess = 0;
    private float minValue = 0;
    /**
     * Fraction of the track that is filled, normally 0 to 1; the fill's right edge is the track's
     * left plus width times rate.
     */
    private float rate = 1f;
    /**
     * Track thickness in pixels; loadAttributes defaults it to 10 density units, while the
     * one-argument constructor, which skips loadAttributes, keeps 10 px.
     */
    private float barHeight = 10;
    private Drawable backgroundSrc = null;
    private Drawable processSrc = null;
    private Drawable thumbSrc = null;

    public STSeekBar(Context context) {
        // This constructor does not read attributes, so the range is 0 to 100 with process at 100,
        // and all three drawables come from the color defaults in initView.
        super(context);
        initView(context);
    }

    public STSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
        initView(context);
    }

    public STSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);
        // rate must be derived after loadAttributes has set process and the range; with the
        // defaults, (100 - 0) / 100 gives a full bar.
        rate = getCurrentRate();
        if (backgroundSrc == null)
            backgroundSrc = getResources().getDrawable(R.color.base_gray_normal);
        if (processSrc == null)
            processSrc = getResources().getDrawable(R.color.base_white);
        if (thumbSrc == null)
            thumbSrc = getResources().getDrawable(android.R.color.holo_purple);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.STSeekBar);
        maxProcess = ta.getFloat(R.styleable.STSeekBar_maxProcess, 100);
        process = ta.getFloat(R.styleable.STSeekBar_process, 100);
        minProcess = ta.getFloat(R.styleable.STSeekBar_minProcess, 0);
        minValue = ta.getFloat(R.styleable.STSeekBar_minValue, 0);
        backgroundSrc = ta.getDrawable(R.styleable.STSeekBar_backgroundSrc);
        processSrc = ta.getDrawable(R.styleable.STSeekBar_processSrc);
        thumbSrc = ta.getDrawable(R.styleable.STSeekBar_thumbSrc);
        // getDimension returns pixels, so the fallback is 10 density units converted to pixels.
        barHeight = ta.getDimension(R.styleable.STSeekBar_processHeight,
                getResources().getDisplayMetrics().density * 10);
        ta.recycle();
    }

    private void drawProcess(Canvas canvas) {
        if (processSrc == null)
            return;
        // The fill runs from the track's left end to left plus width times rate; its top uses the
        // 6/5-taller fill height, while its bottom is the track's bottom, so a 24 px view with a
        // 10 px track gives a fill from y 6 to 17.
        processRect.set(getBackgroundLeft(), getProcessTop(),
                getBackgroundWidth() * rate + getBackgroundLeft(), getBackgroundTop() + getBackgroundHeight());
        if (processSrc instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) processSrc).getBitmap();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // The bitmap is stretched over the bar and shown up to rate.
            srcRect.set(0, 0, (int) (bmpWidth * rate), bmpHeight);
            canvas.drawBitmap(bitmap, srcRect, processRect, bitmapPaint);
        } else if (processSrc instanceof ColorDrawable) {
            int color = ((ColorDrawable) processSrc).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(processRect, 3 * getDensity(), 3 * getDensity(), fillPaint);
        } else {
            processSrc.setBounds((int) processRect.left, (int) processRect.top, (int) processRect.right, (int) processRect.bottom);
            // Drawables other than bitmaps and colors draw themselves into the fill's bounds.
            processSrc.draw(canvas);
        }
    }

    void drawBackground(Canvas canvas) {
        if (backgroundSrc == null)
            return;
        // backgroundRect is also read by onTouchEvent, so touch positions are mapped against the
        // track from the latest draw.
        backgroundRect.set(getBackgroundLeft(), getBackgroundTop(),
                getBackgroundLeft() + getBackgroundWidth(), getBackgroundTop() + getBackgroundHeight());
        if (backgroundSrc instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) backgroundSrc).getBitmap();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            // A bitmap track does not use backgroundRect; it is scaled to the full view height
            // with its proportions kept and drawn from (0,0).
            float scale = getMeasuredHeight() * 1.0f / bmpHeight;
            srcRect.set(0, 0, bmpWidth, bmpHeight);
            dstRect.set(0, 0, (int) (scale * bmpWidth), getMeasuredHeight());
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        } else if (backgroundSrc instanceof ColorDrawable) {
            int color = ((ColorDrawable) backgroundSrc).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(backgroundRect, 3 * getDensity(), 3 * getDensity(), fillPaint);
        } else {
            backgroundSrc.setBounds((int) backgroundRect.left, (int) backgroundRect.top, (int) backgroundRect.right, (int) backgroundRect.bottom);
            backgroundSrc.draw(canvas);
        }
    }

    void drawThumb(Canvas canvas) {
        if (thumbSrc == null)
            return;
        if (thumbSrc instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) thumbSrc).getBitmap();
            // srcRect and dstRect are shared with the other draw methods, so they are recomputed
            // for the thumb.
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            float scale = getMeasuredHeight() * 1.0f / bmpHeight;
            srcRect.set(0, 0, bmpWidth, bmpHeight);
            dstRect.set(0, 0, (int) (scale * bmpWidth), getMeasuredHeight());
            // The thumb's width is rounded down to an even number and centred on the fill's end; a
            // 20x40 bitmap in a 24 px view scales by 0.6 to 12 px wide, spanning 6 px on each
            // side.
            int halfWidth = dstRect.width() / 2;
            dstRect.left = (int) (processRect.right - halfWidth);
            dstRect.right = dstRect.left + halfWidth * 2;
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        } else if (thumbSrc instanceof ColorDrawable) {
            int color = ((ColorDrawable) thumbSrc).getColor();
            fillPaint.setColor(color);
            fillPaint.setStyle(Paint.Style.FILL);
            // The radius is half the view height, matching the track inset, so at rate 0 or 1 the
            // circle just reaches the view's edge.
            canvas.drawCircle(processRect.right, processRect.centerY(), getMeasuredHeight() / 2, fillPaint);
        } else {
            // Other drawables get a square as tall as the view, centred on the fill's end.
            thumbSrc.setBounds((int) processRect.right - getMeasuredHeight() / 2, 0, (int) processRect.right + getMeasuredHeight() / 2, getMeasuredHeight());
            thumbSrc.draw(canvas);
        }
    }

    float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public float getProcess() {
        // This writes process back from rate as minValue plus rate times (maxProcess - minValue).
        // For example, a range of 0 to 100 at rate 0.5 gives 50.
        return process = rate * getTotalProcess() + minValue;
    }

    public int getValue() {
        // %.0f rounds to the nearest whole number before parsing, so 49.6 becomes 50; calling this
        // also updates process through getProcess.
        return Integer.valueOf(String.format("%.0f", getProcess()));
    }

    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    RectF backgroundRect = new RectF();
    RectF processRect = new RectF();
    Paint fillPaint = new Paint();
    Paint bitmapPaint = new Paint();

    private int getProcessHeight() {
        // For a 10 px track the fill is 12 px high, slightly taller than the track.
        return getBackgroundHeight() * 6 / 5;
    }

    private int getProcessTop() {
        return (getMeasuredHeight() - getProcessHeight()) / 2;
    }

    private int getBackgroundHeight() {
        return (int) barHeight;
    }

    private int getBackgroundWidth() {
        // The track spans the view width minus half the height on each side; a 224x24 view gives a
        // 200 px track starting at x 12.
        return getMeasuredWidth() - 2 * getBackgroundLeft();
    }

    private int getBackgroundLeft() {
        return getMeasuredHeight() / 2;
    }

    private int getBackgroundTop() {
        return (getMeasuredHeight() - getBackgroundHeight()) / 2;
    }

    private float getCurrentRate() { // 进度百分比
        // Also stores the result in rate; process 30 in a range of 0 to 100 gives 0.3, and if
        // maxProcess equals minValue the float division gives Infinity or NaN instead of throwing.
        return rate = (process - minValue) / getTotalProcess();
    }

    private float getTotalProcess() { // 进度的总范围
        // minProcess is not part of this range; it only limits how low touches and setProcess can
        // go.
        return maxProcess - minValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted until the view has a measured height.
        if (getMeasuredHeight() <= 0)
            return;

        // 绘制背景
        drawBackground(canvas);

        // 绘制进度条
        drawProcess(canvas);

        // The order matters: drawBackground sets backgroundRect for touch handling, and
        // drawProcess sets processRect, whose right edge positions the thumb drawn here.
        drawThumb(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height that is not exact, such as wrap_content, is replaced by exactly 25 density
        // units, 50 px at density 2; the width spec is passed through unchanged.
        int heightLimit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? heightMeasureSpec :
                MeasureSpec.makeMeasureSpec((int) (25 * getDensity()), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightLimit);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        int x = (int) event.getX();

        // DOWN returns true so that the following MOVE and UP events reach this view; it sets rate
        // but does not call the listener.
        if (action == MotionEvent.ACTION_DOWN) {
            float touchX = x;
            // backgroundRect is set by drawBackground and stays empty before the first draw. x is
            // clamped to the bar's right end, and on the left only to the minProcess position. For
            // example, minProcess 20 with minValue 0, a total of 100, a 200px bar and a 12px inset
            // gives 52.
            if (touchX > backgroundRect.right)
                touchX = backgroundRect.right;
            float touchWidth = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
            if (touchWidth > touchX) {
                touchX = touchWidth;
            }
            rate = (touchX - backgroundRect.left) / backgroundRect.width();
            invalidate();
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            float touchX = x;
            if (touchX > backgroundRect.right)
                touchX = backgroundRect.right;
            float touchWidth = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
            if (touchWidth > touchX) {
                touchX = touchWidth;
            }
            rate = (touchX - backgroundRect.left) / backgroundRect.width();
            if (listener != null)
                listener.onProgressMoved(this, getValue());
            // Stops a scrolling parent from taking over the gesture while the thumb is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
            invalidate();
        } else {
            if (action == MotionEvent.ACTION_UP) {
                float touchX = x;
                if (touchX > backgroundRect.right)
                    touchX = backgroundRect.right;
                float touchWidth = (minProcess - minValue) / getTotalProcess() * backgroundRect.width() + getBackgroundLeft();
                if (touchWidth > touchX) {
                    touchX = touchWidth;
                }
                rate = (touchX - backgroundRect.left) / backgroundRect.width();
                // The finished callback gets the released value after the same clamping as a move.
                if (listener != null)
                    listener.onProgressFinished(this, getValue());
                invalidate();
            } else {
                // Other actions, such as CANCEL, rebuild rate and the fill's end from the stored
                // process; process follows touches only through getProcess, which the MOVE and UP
                // branches reach only when a listener is set.
                float currentRate = getCurrentRate();
                processRect.right = backgroundRect.width() * currentRate + getBackgroundLeft();
                // setProcess clamps to minProcess, recomputes rate again and redraws.
                setProcess(process);
            }
            // Reached for every action except DOWN and MOVE, letting the parent intercept again
            // once the gesture ends.
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // MOVE, UP and all other actions still pass through View's own touch handling.
        return super.onTouchEvent(event);
    }

    public void setListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public void setMaxProcess(float maxProcessValue) {
        maxProcess = maxProcessValue;
        // Recomputes rate so the fill shows process against the new maximum.
        getCurrentRate();
        invalidate();

    }

    public void setMinProcess(float process) {
        // Only stored: it limits later touches and setProcess calls, but does not move the current
        // value or redraw.
        this.minProcess = process;
    }

    public void setProcess(float process) {
        // Values at or below minProcess become minProcess; there is no upper bound, so a value
        // above maxProcess gives a rate above 1. With minProcess 20 and a range of 0 to 100,
        // setProcess(10) gives process 20 and rate 0.2.
        if (process > minProcess)
            this.process = process;
        else
            this.process = minProcess;

        getCurrentRate();
        invalidate();

    }

    /**
     * Both callbacks receive getValue's rounded whole number, widened to float.
     */
    public interface SeekBarListener {

        /**
         * 当该视图的进度值改变后，会调用这个回调函数
         *
         * @param view         被改变后的控件
         * @param value        当前的进度值
         */
        void onProgressMoved(STSeekBar view, float value);

        /**
         * 当该视图的进度停止改变属性后，会调用这个回调函数
         *
         * @param view         被改变后的控件
         * @param value        当前的进度值
         */
        void onProgressFinished(STSeekBar view, float value);
    }

    /**
     * While null, touches still move the bar, but no callbacks run.
     */
    private SeekBarListener listener = null;
}
