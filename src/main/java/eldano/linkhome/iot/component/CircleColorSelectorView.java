/*
 * Custom View that draws a ring of 360 one-degree arcs whose colors blend through eight fixed
 * stops, and lets the user pick a color by touching the ring. onMeasure makes the view square
 * where it can and derives the ring radii from its size and the stroke width. Each draw rebuilds
 * two lookup tables, angle to color and color to angle, so touch handling can turn a touch angle
 * into a color, and the marker can turn the selected color back into a position. A drag that
 * starts on the ring updates the selection as it moves and notifies the listener only on
 * ACTION_UP, while ACTION_CANCEL restores the color saved at touch start.
 */
package eldano.linkhome.iot.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import eldano.sinde.baselibrary.utility.CommonUtils;

public class CircleColorSelectorView extends View {

    /**
     * Notified only on ACTION_UP of a touch that began outside the inner circle.
     */
    private OnColorSelectListener colorSelectListener;

    /**
     * Color.WHITE is 0xFFFFFFFF, which is -1 as an int, so with this default onDraw skips the
     * marker.
     */
    int selectedColor = Color.WHITE;
    /**
     * Snapshot taken on ACTION_DOWN and in setColor; ACTION_CANCEL restores it.
     */
    int savedColor = Color.WHITE;
    private SparseIntArray angleToColor = new SparseIntArray();     // maps input angle to color value
    private SparseIntArray colorToAngle = new SparseIntArray();     // maps color to the angle it is plotted at on the circle
    /**
     * Both radii are replaced in onMeasure, so these defaults only matter before the view is
     * measured.
     */
    private int innerRadius = 30;       // inner radius of the circle in pixels
    private int outerRadius = 50;       // outer radius of the circle in pixels
    /**
     * Starts as a dp value and becomes pixels once initView runs setCircleStrokeWidth, so every
     * later use is in pixels.
     */
    private int strokeWidth = 20;       // thickness of drawn circle

    /**
     * Built on the first draw from the size measured then, and kept afterwards, so a later size
     * change does not move the ring.
     */
    private RectF ringRect = null;      // bounding rect of the circle
    private Paint paint = new Paint();

    private boolean drawCenterCircle = false;

    /**
     * 1 while a touch that began on the ring is in progress, 0 otherwise; ACTION_MOVE and
     * ACTION_UP act only when it is 1.
     */
    private int touchState = 0;

    public CircleColorSelectorView(Context context) {
        super(context);
        initView(context);
    }

    public CircleColorSelectorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CircleColorSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Returns whole degrees in drawArc's orientation: 0 at three o'clock, increasing clockwise,
     * because screen y grows downward. Example: equal offsets right of and below centre give 45.
     * Points straight right of centre, and the centre itself, give 0.
     */
    int getAngleAt(float x, float y) {
        int cx = getMeasuredWidth() / 2;
        int cy = getMeasuredHeight() / 2;
        y = y - cy;
        x = x - cx;
        float yAbs = Math.abs(y);
        float xAbs = Math.abs(x);

        // Every branch below overwrites this value; atan2 of two non-negative values stays under
        // 90 degrees, so the results run from 0 to 359, the same keys drawColorRing stores.
        int angle = 270;

        if (x > 0 && y > 0) {
            angle = (int) (Math.atan2(yAbs, xAbs) * 180 / 3.1415928);
        } else if (x == 0 && y > 0) {
            angle = 90;
        } else if (x < 0 && y > 0) {
            // In the lower-left quadrant the angle is measured from the downward axis and then
            // shifted by 90; for example, x = -10, y = 10 gives 45 + 90 = 135.
            angle = (int) (Math.atan2(xAbs, yAbs) * 180 / 3.1415928) + 90;
        } else if (y == 0 && x < 0) {
            angle = 180;
        } else if (y < 0 && x < 0) {
            angle = (int) (Math.atan2(yAbs, xAbs) * 180 / 3.1415928) + 180;
        } else if (y < 0 && x == 0) {
            angle = 270;
        } else if (x > 0 && y < 0) {
            angle = 270 + (int) (Math.atan2(xAbs, yAbs) * 180 / 3.1415928);
        } else {
            angle = 0;
        }

        CommonUtils.logError(getClass(), "angle:" + angle);
        return angle;
    }

    /**
     * Blends each channel linearly as start + (target - start) / step * angle, truncated toward
     * zero, with alpha forced to 255. Example: from (31,165,248) toward (0,0,255) with step 45 and
     * angle 15, red becomes 31 + (int) -10.33 = 21 and blue becomes 248 + (int) 2.33 = 250.
     */
    int interpolateColor(int currColor, int targetColor, float step, int angle) {
        int cRed = Color.red(currColor);
        int cGreen = Color.green(currColor);
        int cBlue = Color.blue(currColor);

        int targetRed = Color.red(targetColor);
        int targetGreen = Color.green(targetColor);
        int targetBlue = Color.blue(targetColor);

        return Color.argb(255, cRed + (int) ((targetRed - cRed) / step * angle),
                cGreen + (int) ((targetGreen - cGreen) / step * angle),
                cBlue + (int) ((targetBlue - cBlue) / step * angle));
    }

    /**
     * Despite the name, this takes a color, looks up the angle it was drawn at, and returns the
     * point halfway between the inner and outer radius at that angle. It returns null when
     * colorToAngle does not hold the color, as happens before the first draw or for a color set
     * from outside that is not on the ring.
     */
    Point getPointForAngle(int color) {
        int angle = colorToAngle.get(color, -1);
        CommonUtils.logError(getClass(), "position angle:" + angle);
        if (angle > -1) {
            Point p = new Point();
            int cx = getCenterX();
            int cy = getCenterY();
            if (angle == 0) {
                // Because onMeasure sets innerRadius to outerRadius minus strokeWidth, this
                // midpoint equals outerRadius - strokeWidth / 2, the radius the arcs are stroked
                // at. Example: inner 90 and outer 130 give cx + 110.
                p.x = cx + innerRadius + ((outerRadius - innerRadius) / 2);
                p.y = cy;
            } else if (angle < 90) {
                double rads = (Math.PI * angle / 180.0);
                int dy = (int) Math.abs((innerRadius * Math.sin(rads)));
                int iy = (int) Math.abs((outerRadius * Math.sin(rads)));
                int dx = (int) (innerRadius * Math.cos(rads));
                int ix = (int) (outerRadius * Math.cos(rads));
                p.x = dx + (ix - dx) / 2 + getCenterX();
                p.y = dy + (iy - dy) / 2 + getCenterY();
            } else if (angle == 90) {
                p.x = getCenterX();
                p.y = cy + innerRadius + ((outerRadius - innerRadius) / 2);
            } else if (angle < 180) {
                // Past 90 degrees the angle is measured from the downward axis, so sine gives the
                // leftward offset and cosine the downward offset.
                double rads = (Math.PI * (angle - 90) / 180.0);
                int dy = (int) ((innerRadius * Math.sin(rads)));
                int iy = (int) ((outerRadius * Math.sin(rads)));
                int dx = (int) (innerRadius * Math.cos(rads));
                int ix = (int) (outerRadius * Math.cos(rads));
                p.x = getCenterX() - dy - (iy - dy) / 2;
                p.y = getCenterY() + dx + (ix - dx) / 2;
            } else if (angle == 180) {
                p.x = getCenterX() - innerRadius - ((outerRadius - innerRadius) / 2);
                p.y = getCenterY();
            } else if (angle < 270) {
                double rads = (Math.PI * (angle - 180) / 180.0);
                int dy = (int) ((innerRadius * Math.sin(rads)));
                int iy = (int) ((outerRadius * Math.sin(rads)));
                int dx = (int) (innerRadius * Math.cos(rads));
                int ix = (int) (outerRadius * Math.cos(rads));
                p.x = getCenterX() - dx - (ix - dx) / 2;
                p.y = getCenterY() - dy - (iy - dy) / 2;
            } else if (angle == 270) {
                p.x = getCenterX();
                p.y = getCenterY() - innerRadius - (outerRadius - innerRadius) / 2;
            } else if (angle < 360) {
                double rads = (Math.PI * (angle - 270) / 180.0);
                int dy = (int) ((innerRadius * Math.sin(rads)));
                int iy = (int) ((outerRadius * Math.sin(rads)));
                int dx = (int) (innerRadius * Math.cos(rads));
                int ix = (int) (outerRadius * Math.cos(rads));
                p.x = getCenterX() + dy + (iy - dy) / 2;
                p.y = getCenterY() - dx - (ix - dx) / 2;
            } else {
                p.x = getCenterX() + innerRadius + (outerRadius - innerRadius) / 2;
                p.y = getCenterY();
            }

            return p;
        } else {
            return null;
        }
    }

    void initView(Context context) {
        // Converts the default 20 dp to pixels; for example, density 2 gives a stroke of 40 px.
        setCircleStrokeWidth(strokeWidth);
    }

    void drawColorRing(Canvas c) {
        if (ringRect == null) {
            // The rectangle is inset by half the stroke, so the stroked band spans from
            // innerRadius to outerRadius.
            ringRect = new RectF(getCenterX() - outerRadius + (strokeWidth / 2), getCenterY() - outerRadius + (strokeWidth / 2),
                    getCenterX() + outerRadius - (strokeWidth / 2), getCenterY() + outerRadius - (strokeWidth / 2));
            paint.setAntiAlias(true);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Both tables are cleared and refilled on every draw, so a lookup is only valid after at
        // least one draw.
        angleToColor.clear();
        colorToAngle.clear();

        // This first stop is also the final target set at the 315 stop, so the blend closes back
        // on itself at 360 degrees.
        int currColor = Color.argb(255, 31, 165, 248);
        int targetColor = Color.argb(255, 0, 0, 255);
        for (int f = 0; f < 360; f++) {
            int color;
            if (f < 45) {
                color = interpolateColor(currColor, targetColor, 45.0f, f);
            } else if (f == 45) {
                // at each stop the previous target is drawn and becomes the start of the next segment
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 244, 36, 230);
            } else if (f < 90) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 45);
            } else if (f == 90) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 255, 0, 0);
            } else if (f < 135) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 90);
            } else if (f == 135) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 134, 104, 32);
            } else if (f < 180) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 135);
            } else if (f == 180) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 0, 255, 0);
            } else if (f < 225) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 180);
            } else if (f == 225) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 53, 247, 62);
            } else if (f < 270) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 225);
            } else if (f == 270) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 39, 233, 205);
            } else if (f < 315) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 270);
            } else if (f == 315) {
                color = targetColor;
                currColor = targetColor;
                targetColor = Color.argb(255, 31, 165, 248);
            } else if (f <= 360) {
                color = interpolateColor(currColor, targetColor, 45.0f, f - 315);
            } else {
                color = currColor;
            }

            angleToColor.put(f, color);
            // If two angles produce the same color, the later angle overwrites the earlier one,
            // and the marker is placed at the later angle.
            colorToAngle.put(color, f);
            paint.setColor(color);
            // Each arc sweeps 2 degrees from a 1-degree start, so neighbouring arcs overlap by one
            // degree.
            c.drawArc(ringRect, f, 2, false, paint);
        }
    }

    /**
     * This method draws the center dot filled with the selected color
     */
    void drawCenterDot(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(selectedColor);
        // The dot's radius is one sixth of the view width; for example, a 300 px view gets a 50 px
        // dot.
        c.drawCircle(getCenterX(), getCenterY(), getMeasuredWidth() / 6, paint);
    }

    /**
     * this method draws the marker for selected colors
     */
    void drawSelectedMarker(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        paint.setColor(selectedColor);
        Point pt = getPointForAngle(selectedColor);
        if (pt != null) {
            // The marker radius is four fifths of the stroke; for example, a 40 px stroke gives 32
            // px.
            c.drawCircle((float) pt.x, (float) pt.y, strokeWidth * 4 / 5, paint);
        }
    }

    int getCenterX() {
        return getMeasuredWidth() / 2;
    }

    int getCenterY() {
        return getMeasuredHeight() / 2;
    }

    /**
     * returns the default color for the attached circle.
     */
    public int getDefaultColor() {
        // This differs by one in green and blue from the ring's first stop (31,165,248), so it
        // gets a marker only if some interpolated angle produces exactly this value.
        return Color.argb(255, 31, 164, 247);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn and no tables are filled until the view has a width.
        if (getMeasuredWidth() > 0) {
            drawColorRing(canvas);
            if (drawCenterCircle) {
                drawCenterDot(canvas);
            }
            if (selectedColor != -1) {
                drawSelectedMarker(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // When one side is EXACTLY and the other is free, the exact spec is copied to the free
        // side so the view comes out square.
        if (widthMode == MeasureSpec.UNSPECIFIED || widthMode == MeasureSpec.AT_MOST) {
            if (heightMode == MeasureSpec.EXACTLY) {
                widthMeasureSpec = heightMeasureSpec;
            }
        } else if (heightMode == MeasureSpec.UNSPECIFIED || heightMode == MeasureSpec.AT_MOST) {
            if (widthMode == MeasureSpec.EXACTLY) {
                heightMeasureSpec = widthMeasureSpec;
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the smaller measured side is used below, so it does not matter which variable holds
        // which dimension.
        int height = getMeasuredWidth();
        int width = getMeasuredHeight();
        int newWidth = 0;
        if (width > height) {
            newWidth = height;
        } else {
            newWidth = width;
        }
        // Example: a 300 px side with a 40 px stroke gives outerRadius 150 - 20 = 130 and
        // innerRadius 90.
        outerRadius = (newWidth / 2) - (strokeWidth / 2);
        innerRadius = outerRadius - strokeWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        final int action = event.getAction();
        int angle = 0;
        // These integer coordinates serve only the distance test; angle lookups use the raw float
        // coordinates.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int dist = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // ignore touches inside the inner circle
                dist = (int) Math.sqrt((getCenterX() - x) * (getCenterX() - x) + (getCenterY() - y) * (getCenterY() - y));
                // Returning here leaves touchState at 0, so the rest of this gesture is ignored.
                // There is no outer bound, so a touch outside the ring still selects by angle.
                if (dist <= innerRadius) {
                    return true;
                }
                touchState = 1;
                // Kept so that ACTION_CANCEL can restore the color from before this touch.
                savedColor = selectedColor;
                angle = getAngleAt(event.getX(), event.getY());
                // SparseIntArray.get returns 0 for a missing key, so before the first draw this
                // selects 0.
                selectedColor = angleToColor.get(angle);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchState == 1) {
                    // Keeps a parent such as a scroll container from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    angle = getAngleAt(event.getX(), event.getY());
                    selectedColor = angleToColor.get(angle);
                } else {
                    // no touch has started on the ring yet
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Releases the parent for every ACTION_UP, including one from a touch that began
                // inside the inner circle.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (touchState == 1) {
                    angle = getAngleAt(event.getX(), event.getY());
                    selectedColor = angleToColor.get(angle);
                    // send update to the interface
                    if (colorSelectListener != null) {
                        colorSelectListener.onColorSelected(selectedColor);
                    }
                }
                touchState = 0;
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                selectedColor = savedColor;      // revert to old color
                touchState = 0;
                break;
            default:
                // Other actions, such as extra pointers, are consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    /**
     * This method sets the thickness of the circle in dp
     *
     * @param width width of the circle in dp, this is converted to pixels using current device screen.
     */
    public void setCircleStrokeWidth(int width) {
        // The value is scaled by density on every call, so a pixel value passed in would be scaled
        // again; for example, density 3 turns 20 into 60.
        width = (int) (width * getResources().getDisplayMetrics().density);
        strokeWidth = width;
    }

    /**
     * Sets the selected color and redraws the view.
     *
     * @param color color to select
     */
    public void setColor(int color) {
        // savedColor is set too, so a later ACTION_CANCEL returns to this color; the listener is
        // not called.
        savedColor = color;
        selectedColor = color;
        invalidate();
    }

    public void setColorSelectListener(OnColorSelectListener colorSelectListener) {
        this.colorSelectListener = colorSelectListener;
    }

    public void setNeedDrawCenterCircle(boolean needDrawCenterCircle) {
        drawCenterCircle = needDrawCenterCircle;
        invalidate();
    }

    /**
     * Receives the value read from angleToColor at the release angle.
     */
    public interface OnColorSelectListener {
        void onColorSelected(int color);
    }
}
