/*
 * Draws an on/off toggle as a rounded track with a round thumb at one end, and flips it on a tap.
 * onMeasure fixes the width at one and a half times the height. drawTrack and drawThumb use those
 * sizes and the checked flag on every draw. An inner Handler redraws and recomputes thumbPosition
 * after layout or setState. A listener can veto a tap-driven change before it happens, while
 * setState changes the state without asking it.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 设置开关控件
 */
public class STSwitch extends View {
    private OnSwitchChangeListener changeListener;
    public STSwitch(Context context) {
        super(context);
    }

    public STSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public STSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Touch-down coordinates; only downX is compared on release.
     */
    float downX = 0;
    float downY = 0;
    /**
     * Horizontal thumb offset, recomputed from the current size and state by toggle and by message
     * 2.
     */
    private float thumbPosition;

    private RectF thumbRect = new RectF();
    private RectF trackRect = new RectF();
    private boolean  checked = false;

    private void drawThumb(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        float strokeWidth = getDensity()*2;
        paint.setStyle(Paint.Style.FILL);
        if (checked) {
            // When checked, the thumb is a square of the track's height at the right end. When
            // unchecked, it starts half a stroke left of the track. Both reach 1.5 strokes below
            // the track's height.
            thumbRect.set(trackRect.right - trackRect.height(), trackRect.top, trackRect.right, trackRect.height()+3*strokeWidth/2);
        } else {
            thumbRect.set(trackRect.left-strokeWidth/2, trackRect.top,
                     trackRect.height()+3*strokeWidth/2, trackRect.height()+3*strokeWidth/2);
        }
        //滑块填充
        canvas.drawRoundRect(thumbRect, thumbRect.width(), thumbRect.height(), paint);
        //边框
        paint.setStyle(Paint.Style.STROKE);
        // The outline is gray when off, so the white thumb shows against the light track, and
        // white when on.
        paint.setStrokeWidth(getDensity()*1.5f);
        if (!checked) {
            paint.setColor(Color.argb(255, 234, 235, 235));
        } else {
            paint.setColor(Color.WHITE);
        }
        canvas.drawRoundRect(thumbRect, thumbRect.width(), thumbRect.height(), paint);
    }

    /**
     * Message 2 recomputes the thumb offset once the view has a width. Until then it re-posts
     * itself every 10 ms while the view is shown; a hidden or detached view gets it again from
     * onSizeChanged once it is laid out. Message 1 only redraws.
     */
    private final class SwitchHandler extends Handler {

        WeakReference<STSwitch> owner;

        SwitchHandler(STSwitch owner) {
            this.owner = new WeakReference<STSwitch>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    STSwitch.this.invalidate();
                    break;
                case 2:
                    if (getWidth() > 1) {
                        // Integer arithmetic: width 120 and height 80 give 17*3 - 1 = 50 when
                        // checked and 80/30 = 2 when unchecked.
                        thumbPosition = STSwitch.this.checked ? (getWidth() / 7)*3 -getHeight()/60:getHeight()/30;
                        STSwitch.this.invalidate();
                    } else if (isShown()) {
                        // 尚未完成布局，稍后重试
                        sendEmptyMessageDelayed(2, 10);
                    }
                    break;
                case 0:
                default:
                    break;
            }
        }
    };

    private SwitchHandler handler = new SwitchHandler(this);

    private final void toggle() {
        // onBeforeToggle gets the proposed new state. Returning true cancels the toggle, so
        // nothing changes and nothing is redrawn.
        if (changeListener != null && changeListener.onBeforeToggle(this, !checked)) {
            return;
        }
        checked = !checked;
        thumbPosition = checked ? (getWidth() / 7)*3 -getHeight()/60:getHeight()/30;
        this.invalidate();
    }

    private void drawTrack(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is two density units wide. The outline rect is inset by one stroke at the
        // top-left and two at the bottom-right, using the sizes saved by onMeasure.
        float strokeWidth = getDensity()*2;
        paint.setStrokeWidth(strokeWidth);
        if (!checked) {
            paint.setColor(Color.argb(255, 234, 235, 235));
        } else {
            paint.setColor(Color.argb(255, 82, 213, 104));
        }
        //背景框
        trackRect.set(strokeWidth, strokeWidth, viewWidth-2*strokeWidth,viewHeight-2*strokeWidth);
        canvas.drawRoundRect(trackRect, trackRect.height(), trackRect.height(), paint);
        //背景填色
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        if (!checked) {
            paint.setColor(Color.argb(255, 250, 253, 254));
        } else {
            paint.setColor(Color.argb(255, 82, 213, 104));
        }
        //背景填充色
        trackRect.set(trackRect.left+strokeWidth/2, trackRect.top+strokeWidth/2,
                trackRect.width()+strokeWidth/2,trackRect.height()+strokeWidth/2);
        canvas.drawRoundRect(trackRect, trackRect.height(), trackRect.height(), paint);
    }

    public boolean  isChecked() {
        return checked;
    }

    float getDensity(){
        return this.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawing is skipped until the view has a width.
        if (getWidth() > 0){
            drawTrack(canvas);
            drawThumb(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            float density = getDensity();
            // Without an exact height the switch is 40dp tall: on density 2 that is 80px, which
            // makes it 120px wide.
            viewHeight = (int) (40*density);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        }else {
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        }
        // The width ignores the parent's width spec and is always 1.5 times the height.
        viewWidth = viewHeight*3/2;
        super.onMeasure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the thumb offset for the new size.
        handler.sendEmptyMessage(2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // A disabled switch leaves touches to the default View handling.
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                final float x = event.getX();
                // A release within 20px horizontally of the press counts as a tap; longer drags do
                // nothing.
                if(Math.abs(x - downX) < 20){
                    toggle();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
        }
        // Returning true for DOWN keeps the following MOVE and UP events coming here.
        return true;
    }

    public void setOnChangeListener(OnSwitchChangeListener listener) {
        this.changeListener = listener;
    }

    public void setState(boolean on) {
        // Sets the state without consulting the listener, and queues message 2 after 10ms to place
        // the thumb and redraw.
        this.checked = on;
        this.handler.sendMessageDelayed(this.handler.obtainMessage(2), 10);
    }

    public static interface OnSwitchChangeListener {
        /**
         * Return true to block the change; checked is the state the switch would move to.
         */
        boolean onBeforeToggle(View view, boolean checked);
    }
}
