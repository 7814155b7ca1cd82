/*
 * A horizontal color slider. onDraw paints a seven-stop gradient bar and a round thumb filled with
 * the color under it. Touches move the thumb along the bar, and getColor turns the thumb's x into
 * a color by blending the two neighbouring stops, storing the result in currentColor. The listener
 * hears that color when the finger lifts. setColor works the other way through getPosition, which
 * finds the stop pair whose channels bracket the color and places the thumb. Both mappings derive
 * the bar's place from the measured size.
 */
package eldano.linkhome.iot.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 颜色选择控件
 */

public class LinearColorSelectorView extends View {
    /**
     * Callback that receives the opaque color chosen when a touch ends.
     */
    public interface OnColorSelectListener{
        void onColorSelected(int color);
    }

    /**
     * Null until setColorSelectListener is called; while null, ACTION_UP skips the callback.
     */
    private OnColorSelectListener listener = null;

    private Paint barPaint = new Paint();
    private RectF barRect = new RectF();
    private Paint thumbPaint = new Paint();
    private RectF bounds = new RectF();
    private float strokeWidth = 2.0f;
    /**
     * Latest color from getColor or setColor. Every draw overwrites it, because drawThumb calls
     * getColor.
     */
    private int currentColor = 0xfffff84d;
    /**
     * Snapshot taken at ACTION_DOWN and put back on ACTION_CANCEL.
     */
    private int savedColor = currentColor;

    /**
     * Thumb center in view pixels. A zero coordinate means unset, and drawThumb then moves it to
     * the bar's left end and vertical middle.
     */
    private PointF thumbPosition = new PointF();
    /**
     * Gradient stops, indexed in step with gradientPositions. The first and last are equal, so
     * both ends of the bar show the same color.
     */
    private int[] gradientColors = {
            0xfff12030,
            0xfffff84d,
            0xff3cfb42,
            0xff3ffefb,
            0xff1436f7,
            0xfff93af9,
            0xfff12030};
    /**
     * Fraction of bar width for each stop, rising from 0 to 1 in sixths. getColor and getPosition
     * index it alongside gradientColors, so both arrays must keep the same length.
     */
    private float[] gradientPositions = {
            0f,
            0.1667f,
            0.3333f,
            0.5f,
            0.6667f,
            0.83333f,
            1f
    };

    public LinearColorSelectorView(Context context) {
        super(context);
        init(context);
    }

    public LinearColorSelectorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LinearColorSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        barPaint.setAntiAlias(true);
        thumbPaint.setAntiAlias(true);
        // Ring width of 2 dp converted to pixels; for example, density 3 gives 6.
        strokeWidth = 2.0f * context.getResources()
                .getDisplayMetrics().density;
    }

    private void drawBar(Canvas canvas) {
        float width = getMeasuredWidth();
        float height = getMeasuredHeight();
        // Null positions spread the colors evenly, which matches the sixths in gradientPositions.
        // The shader is rebuilt on every draw, so it follows size changes.
        LinearGradient gradient = new LinearGradient(0, 0, width - height, 1, gradientColors, null, Shader.TileMode.CLAMP);
        barPaint.setShader(gradient);
        // The bar is inset by half the height on each side and fills the middle half vertically,
        // so a thumb of radius height/2 fits at either end. For example, 400×40 gives left 20,
        // right 380, top 10 and bottom 30.
        barRect.left = height / 2;
        barRect.top = height / 4;
        barRect.right = width - barRect.left;
        barRect.bottom = 3 * height / 4;
        // barRect is set only here, and getColor and touch hit-testing read it.
        canvas.drawRect(barRect, barPaint);
    }

    private void drawThumb(Canvas canvas) {
        float height = getMeasuredHeight();

        if (thumbPosition.x == 0) {
            thumbPosition.x = height / 2;
        }
        if (thumbPosition.y == 0) {
            thumbPosition.y = height / 2;
        }

        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setStrokeWidth(strokeWidth);
        thumbPaint.setColor(0xffffffff);
        // A white ring of radius height/2 is drawn first, then a filled disc inset by half the
        // stroke, so the ring stays visible around the fill.
        canvas.drawCircle(thumbPosition.x,
                thumbPosition.y,
                height / 2,
                thumbPaint);

        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setStrokeWidth(0);
        // getColor also refreshes currentColor from the thumb's x, so each redraw brings the
        // stored color back in line with the thumb.
        thumbPaint.setColor(getColor());
        canvas.drawCircle(thumbPosition.x,
                thumbPosition.y,
                height / 2 - strokeWidth / 2,
                thumbPaint);

    }

    /**
     * Works from the fraction of bar width left of the thumb. For example, bar left 20, width 360
     * and thumb x 50 give 0.0833. The first stop above that is index 1, so percent is about 0.5
     * and the color lies halfway between stops 0 and 1.
     */
    private int getColor() {
        float position = (thumbPosition.x - barRect.left) / barRect.width();
        int start = gradientColors[0];
        int end = gradientColors[0];
        float percent = 0f;

        for (int i = 0; i < gradientPositions.length; i++) {
            if (gradientPositions[i] > position) {
                start = gradientColors[i - 1];
                end = gradientColors[i];
                percent = (position - gradientPositions[i - 1]) / (gradientPositions[i] - gradientPositions[i - 1]);
                break;
            }
        }
        // start stays equal to end only when no stop lies above the position, that is, at the
        // right end. The last segment is then used: position 1 gives percent 1 and the final stop.
        if (start == end) {
            start = gradientColors[gradientColors.length - 2];
            end = gradientColors[gradientColors.length - 1];
            percent = (position - gradientPositions[gradientColors.length - 2]) / (gradientPositions[gradientColors.length - 1] - gradientPositions[gradientColors.length - 2]);
        }

        int startR = Color.red(start);
        int startG = Color.green(start);
        int startB = Color.blue(start);
        int endR = Color.red(end);
        int endG = Color.green(end);
        int endB = Color.blue(end);

        // Each channel is blended linearly and truncated to an int, and alpha is always 255.
        currentColor = Color.argb(255,
                (int) (startR + (endR - startR) * percent),
                (int) (startG + (endG - startG) * percent),
                (int) (startB + (endB - startB) * percent));

        return currentColor;
    }

    /**
     * Inverse of getColor. It scans adjacent stop pairs for the first pair whose red, green and
     * blue ranges all contain currentColor, then takes the fraction along the channel that changes
     * most. For example, a color equal to gradientColors[1] fits segment 0 with percent 1, which
     * gives position 0.1667. If no pair fits, percent stays -1 and the thumb keeps its place.
     */
    private void getPosition() {
        int currentR = Color.red(currentColor);
        int currentG = Color.green(currentColor);
        int currentB = Color.blue(currentColor);

        int startIndex = 0;
        float percent = -1f;
        for(int i = 0; i < gradientColors.length - 1; i++) {
            int start = gradientColors[i];
            int end = gradientColors[i + 1];

            int startR = Color.red(start);
            int startG = Color.green(start);
            int startB = Color.blue(start);

            int endR = Color.red(end);
            int endG = Color.green(end);
            int endB = Color.blue(end);

            int maxR = Math.abs(endR - startR);
            int maxG = Math.abs(endG - startG);
            int maxB = Math.abs(endB - startB);

            int sub1R = Math.abs(currentR - startR);
            int sub1G = Math.abs(currentG - startG);
            int sub1B = Math.abs(currentB - startB);

            if ((currentR >= startR && currentR <= endR) || (currentR >= endR && currentR <= startR)) {
                if (sub1R <= maxR) {
                    if ((currentG >= startG && currentG <= endG) || (currentG >= endG && currentG <= startG)) {
                        if (sub1G <= maxG) {
                            if ((currentB >= startB && currentB <= endB) || (currentB >= endB && currentB <= startB)) {
                                if (sub1B <= maxB) {
                                    if (maxR >= maxG && maxR >= maxB) {
                                        percent = sub1R * 1.0f / maxR;
                                    } else if (maxG >= maxR && maxG >= maxB) {
                                        percent = sub1G * 1.0f / maxG;
                                    } else if (maxB >= maxR && maxB >= maxG) {
                                        percent = sub1B * 1.0f / maxB;
                                    } else {
                                        percent = -1f;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when segment i doesn't fit. After a break, startIndex still equals the
            // matching i.
            startIndex = i + 1;
        }

        if (percent != -1f) {
            float position = gradientPositions[startIndex] + (gradientPositions[startIndex + 1] - gradientPositions[startIndex]) * percent;
            // The bar's place is taken from the measured size, as drawBar sets it, so this also
            // works before the first draw. For example, bar left 20, width 360 and position 0.5
            // give x = 200.
            thumbPosition.x = getMeasuredHeight() / 2f + (getMeasuredWidth() - getMeasuredHeight()) * position;
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        // Nothing is drawn until the view is laid out, because the bar and thumb sizes come from
        // the measured size.
        if (width > 0) {
            drawBar(canvas);
            drawThumb(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        // A gesture is claimed only if it starts on the bar. The parent is then told not to
        // intercept, so scrolling containers don't take over the drag.
        if (action == MotionEvent.ACTION_DOWN) {
            if (barRect.contains(x, y)) {
                getParent().requestDisallowInterceptTouchEvent(true);
                thumbPosition.x = x;
                thumbPosition.y = getMeasuredHeight() / 2;
                getColor();
                invalidate();
                savedColor = currentColor;
                return true;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move outside the bar's x range leaves the thumb where it was; y is not checked
            // while dragging.
            if (x >= barRect.left && x <= barRect.right) {
                thumbPosition.x = x;
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // The reported color is read before this event's x is applied, so it matches the
            // thumb's place after the last move.
            int color = getColor();
            if (barRect.contains(x, y)) {
                thumbPosition.x = x;
                invalidate();
            }
            if(listener != null){
                listener.onColorSelected(color);
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            // Puts back the color saved at ACTION_DOWN.
            currentColor = savedColor;
            invalidate();
        }

        return super.onTouchEvent(event);
    }

    public void setColor(int currentColor) {
        this.currentColor = currentColor;
        // Before layout the measured size is zero and the thumb can't be placed, so one retry is
        // posted 200 ms later.
        if (getMeasuredHeight() > 0) {
            getPosition();
            invalidate();
        }else{
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPosition();
                    invalidate();
                }
            }, 200);
        }
    }

    public void setColorSelectListener(OnColorSelectListener listener){
        this.listener = listener;
    }
}
