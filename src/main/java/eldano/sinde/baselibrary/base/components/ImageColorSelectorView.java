/*
 * A horizontal color bar with a circular thumb. Touches pick a color from a piecewise-linear
 * gradient across seven anchor colors. onDraw recomputes the bar bounds from the view size each
 * frame. colorAt maps an x offset within those bounds to a packed RGB color, and the gradient, the
 * thumb search and touch handling all use it. A touch sequence updates the selection live,
 * notifies the listener only on release, and restores the previous color on cancel.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import eldano.sinde.baselibrary.R;
import eldano.sinde.baselibrary.utility.ColorUtil;

/**
 * <p>ImageColorSelectorView is a UI define to display a color bar and accept color select of user.</p>
 * <p>Usage:</p>
 * Declare <i>colorSelector</i> = new ImageColorSelectorView(this); // Hold a reference to
 * an instance of <strong>ImageColorSelector</strong> and keep it alive whole the activity
 * Add <i>colorSelector</i> to the parent view hierachy
 * <i>colorSelector</i>.setColorSelectListener(new ImageColorSelectorView.ColorSelectListener() {
 * public void onColorSelected(int color) { // Get selected color from the color bar }
 * });
 */
public class ImageColorSelectorView extends View {
    /**
     * A listener interface for user's color selector action
     * Usage:
     * colorSelector.setColorSelectListener(this);
     * public void onColorSelected(int color) {
     * // Do operation to selected color
     * }
     */
    public interface ColorSelectListener {
        /**
         * Get the selected color value
         * @param color The selected color
         */
        public void onColorSelected(int color);
    }
    /**
     * Seven packed 0xRRGGBB anchors without alpha, blended pairwise over six equal segments. The
     * drawing code adds full alpha through ColorUtil.
     */
    private int[] gradientColors = new int[]{16519195, 16579639, 2948399, 2948605, 730363, 16525561, 16518430};
    private float strokeWidth = 2f;
    /**
     * Starts at the second anchor, which colorAt returns exactly at the end of the first segment.
     */
    private int selectedColor = this.gradientColors[1];
    private int previousColor = this.selectedColor;
    private Drawable backgroundDrawable = null;
    private Rect bounds = new Rect();
    private Paint barPaint = new Paint();
    private Paint thumbPaint = new Paint();
    private float scale = 1.0f;
    private ColorSelectListener colorListener = null;
    private Point thumbPosition = new Point();
    
    /**
     * This constructor skips applyAttributes, so there is no background drawable, no
     * anti-aliasing, and the stroke width stays at 2 pixels instead of scaling with density.
     */
    public ImageColorSelectorView(Context context) {
        super(context);
    }
    
    public ImageColorSelectorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }
    
    public ImageColorSelectorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
    }
    
    /**
     * x is an offset from bounds.left. The nested checks pick the segment holding x and rebase x
     * to that segment's start. Each channel is then interpolated with integer math. For width 600,
     * seg is 100, and x = 250 falls in the third segment: x becomes 50, and each channel lands
     * halfway between anchors 2 and 3.
     */
    private int colorAt(int x) {
        int start = this.gradientColors[0];
        int end = this.gradientColors[1];
        
        int width = this.bounds.width();
        int seg = width / 6;
        
        if (x > seg) {
            int seg2 = width * 2 / 6;
            
            if (x > seg2) {
                seg2 = width * 3 / 6;
                
                if (x > seg2) {
                    seg2 = width * 4 / 6;
                    
                    if (x > seg2) {
                        seg2 = width * 5 / 6;
                        
                        if (x > seg2) {
                            start = this.gradientColors[5];
                            end = this.gradientColors[6];
                            x -= seg2;
                        }
                        else {
                            start = this.gradientColors[4];
                            end = this.gradientColors[5];
                            x -= width * 4 / 6;
                        }
                    }
                    else {
                        start = this.gradientColors[3];
                        end = this.gradientColors[4];
                        x -= width * 3 / 6;
                    }
                }
                else {
                    start = this.gradientColors[2];
                    end = this.gradientColors[3];
                    x -= width * 2 / 6;
                }
            }
            else {
                start = this.gradientColors[1];
                end = this.gradientColors[2];
                x -= seg;
            }
        }
        
        // Extracts the 8-bit red, green and blue channels from the packed ints; any alpha byte is
        // ignored.
        int r0 = (start >> 16) & 0xFF;
        int g0 = (start >> 8) & 0xFF;
        int b0 = start & 0xFF;
        
        int r1 = (end >> 16) & 0xFF;
        int g1 = (end >> 8) & 0xFF;
        int b1 = end & 0xFF;
        
        r0 += (r1 - r0) * x / seg;
        g0 += (g1 - g0) * x / seg;
        b0 += (b1 - b0) * x / seg;
        
        // The result carries no alpha byte, so callers add full alpha before painting with it.
        return (r0 << 16) | (g0 << 8) | b0;
    }
    
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ImageColorSelectorView);
        this.backgroundDrawable = attr.getDrawable(R.styleable.ImageColorSelectorView_srb_backgroundSrc);
        attr.recycle();
        
        this.barPaint.setAntiAlias(true);
        this.thumbPaint.setAntiAlias(true);
        
        this.strokeWidth = context.getResources().getDisplayMetrics().density * 2f;
    }
    
    private void drawGradient(Canvas canvas) {
        // Paints one vertical line per pixel column, each with its own colorAt value.
        for (int x = this.bounds.left; x < this.bounds.right; ++x) {
            this.barPaint.setColor(ColorUtil.withFullAlpha(this.colorAt(x - this.bounds.left)));
            
            canvas.drawLine(x,
                    this.bounds.top,
                    x,
                    this.bounds.bottom,
                    this.barPaint);
        }
    }
    
    /**
     * Scans from the left for the first column whose channels are all within 2 of the given color,
     * and centers the thumb vertically there. With no match, thumbPosition keeps its previous
     * value. When several columns match, the leftmost one wins.
     */
    private void moveThumbTo(int color) {
        int width = this.bounds.width();
        
        for (int x = 0; x < width; ++x) {
            int c0 = this.colorAt(x);
            
            if (Math.abs(((c0 >> 16) & 0xFF) - ((color >> 16) & 0xFF)) < 3 &&
                    Math.abs(((c0 >> 8) & 0xFF) - ((color >> 8) & 0xFF)) < 3 &&
                    Math.abs((c0 & 0xFF) - (color & 0xFF)) < 3) {
                this.thumbPosition.x = x + this.bounds.left;
                this.thumbPosition.y = this.getMeasuredHeight() / 2;
                
                return;
            }
        }
    }
    
    private void drawThumb(Canvas canvas) {
        int height = this.getMeasuredHeight();
        
        // The thumb is found again from selectedColor on every draw, rather than from the touch
        // position.
        this.moveThumbTo(this.selectedColor);
        
        this.thumbPaint.setStyle(Paint.Style.STROKE);
        this.thumbPaint.setStrokeWidth(this.strokeWidth);
        this.thumbPaint.setColor(Color.WHITE);
        
        // The outer white ring has a radius of half the view height. The fill inside it is shrunk
        // by half the stroke width so the ring stays visible.
        canvas.drawCircle(
                this.thumbPosition.x,
                this.thumbPosition.y,
                height / 2,
                this.thumbPaint);
        
        this.thumbPaint.setStyle(Paint.Style.FILL);
        this.thumbPaint.setStrokeWidth(0);
        this.thumbPaint.setColor(ColorUtil.withFullAlpha(this.selectedColor));
        
        canvas.drawCircle(
                this.thumbPosition.x,
                this.thumbPosition.y,
                height / 2 - this.strokeWidth / 2f,
                this.thumbPaint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.getMeasuredWidth() > 0) {
            int width = this.getMeasuredWidth();
            int height = this.getMeasuredHeight();
            // The bar is inset by half the height on each side so the thumb circle fits at the
            // ends, and it occupies the middle half vertically. A 300x40 view gives bounds of 20
            // to 280 horizontally and 10 to 30 vertically.
            int margin = height / 2;
            
            this.bounds.left = margin;
            this.bounds.right = width - margin;
            this.bounds.top = height / 4;
            this.bounds.bottom = height * 3 / 4;
        
            this.drawGradient(canvas);
            
            // A disabled view shows only the gradient and ignores touches.
            if (this.isEnabled()) {
                this.drawThumb(canvas);
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.isEnabled()) {
            int action = event.getAction();
            int touchX = (int) event.getX();
            int touchY = (int) event.getY();
            
            if (action == MotionEvent.ACTION_DOWN) {
                // Only a press inside the bar starts a selection and returns true, which keeps the
                // following move and up events coming. Asking the parent not to intercept stops,
                // for example, a scrolling container from taking the drag.
                if (this.bounds.contains(touchX, touchY)) {
                    ViewParent parent = this.getParent();
                    parent.requestDisallowInterceptTouchEvent(true);
    
                    // The color before the press is kept so that ACTION_CANCEL can restore it.
                    this.previousColor = this.selectedColor;
                    this.selectedColor = this.colorAt(touchX - this.bounds.left);
                    this.invalidate();
    
                    return true;
                }
            }
            else if (action == MotionEvent.ACTION_MOVE) {
                // Moves outside the bar's horizontal range leave the selection unchanged instead
                // of clamping.
                if (touchX >= this.bounds.left && touchX < this.bounds.right) {
                    this.selectedColor = this.colorAt(touchX - this.bounds.left);
                    this.invalidate();
                }
            }
            else if (action == MotionEvent.ACTION_UP) {
                ViewParent parent = this.getParent();
                parent.requestDisallowInterceptTouchEvent(false);
                
                // Release positions are clamped into the bar. Only this step notifies the
                // listener, once per gesture.
                touchX = touchX > this.bounds.right ? this.bounds.right : touchX;
                touchX = touchX < this.bounds.left ? this.bounds.left : touchX;
                
                this.selectedColor = this.colorAt(touchX - this.bounds.left);
                this.invalidate();
    
                if (this.colorListener != null) {
                    this.colorListener.onColorSelected(this.selectedColor);
                }
            }
            else if (action == MotionEvent.ACTION_CANCEL) {
                ViewParent parent = this.getParent();
                parent.requestDisallowInterceptTouchEvent(false);
                
                this.selectedColor = this.previousColor;
                this.invalidate();
            }
        }
        
        return super.onTouchEvent(event);
    }
    
    public void setColorSelectListener(ColorSelectListener listener) {
        this.colorListener = listener;
    }
    
    /**
     * Redraws so the thumb appears or disappears with the enabled state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.invalidate();
    }
}
