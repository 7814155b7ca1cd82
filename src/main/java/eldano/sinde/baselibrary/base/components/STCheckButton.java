/*
 * Draws a toggle view. Each click flips the checked flag, unless a CheckListener is set and
 * returns false. Once the view has a measured width, onDraw paints the background first: a fixed
 * color or ColorDrawable fills a rounded rectangle over the padded area, and a BitmapDrawable is
 * scaled to the padded height. While checked, the selected bitmap is then painted on top. The
 * rects and paints are fields reused by every draw, and getBackGroundRect recomputes the padded
 * area from the current measured size before each use.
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
import android.view.View;

import eldano.sinde.baselibrary.R;

/**
 * 点击后，切换选中和非选中状态
 */
public class STCheckButton extends View {

    /**
     * Display density, read in initView and used to turn the 3-unit corner radius into pixels; at
     * density 2 the radius is 6 px.
     */
    private float density = 1;

    private Drawable selectedSrc = null;
    private Drawable backgroundSrc = null;
    /**
     * -1 means no color is set; any other value takes precedence over backgroundSrc in
     * drawBackground, so a color of exactly -1 cannot be chosen through this field.
     */
    private int backgroundColor = -1;

    private boolean checked = false;    // 是否被选中

    public STCheckButton(Context context) {
        this(context, null);
    }

    public STCheckButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STCheckButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        fillPaint.setAntiAlias(true);
        bitmapPaint.setAntiAlias(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles when no listener is set, or when the listener, given the state
                // the click would produce, returns true; otherwise checked and the drawing stay as
                // they are.
                if (listener == null || listener.onCheckRequested(!checked)) {
                    checked = !checked;
                    // invalidate schedules onDraw, which reads checked to decide whether the
                    // selected image is painted.
                    invalidate();
                }
            }
        });
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.STCheckButton);
        backgroundSrc = ta.getDrawable(R.styleable.STCheckButton_backgroundIMG);
        selectedSrc = ta.getDrawable(R.styleable.STCheckButton_selectedSrc);
        // The TypedArray is recycled once both drawables have been read, so it must not be read
        // after this line.
        ta.recycle();
    }

    public void setBackgroundSrc(int color) {
        // Only stores the color; it shows on the next redraw, since no invalidate follows here.
        backgroundColor = color;
    }

   /**
    * The branches are checked in order: backgroundColor, then BitmapDrawable, then ColorDrawable;
    * any other drawable type draws nothing. After assigning the default the method calls itself
    * once, and that second call takes the else branch because backgroundSrc is no longer null.
    */
   private void drawBackground(Canvas canvas) {
        if (backgroundSrc == null && backgroundColor == -1) {
            // Without a background the white default is kept and drawn.
            backgroundSrc = getResources().getDrawable(R.color.base_white);
            drawBackground(canvas);
        } else {
            if (backgroundColor != -1) {
                fillPaint.setColor(backgroundColor);
            } else if (backgroundSrc instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) backgroundSrc).getBitmap();
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                getBackGroundRect();
                // The bitmap keeps its aspect ratio at the padded height and is drawn from the
                // view's top-left corner, not the padding offset; a 50x20 bitmap with a padded
                // height of 40 gives scale 2 and a 100x40 destination at (0,0).
                float scale = backgroundRect.height() / bmpHeight;
                srcRect.set(0, 0, bmpWidth, bmpHeight);
                dstRect.set(0, 0, (int) (bmpWidth * scale), (int) backgroundRect.height());
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
                // Returning here skips the rounded-rectangle fill below, which only the color
                // cases use.
                return;
            } else if (backgroundSrc instanceof ColorDrawable) {
                int color = ((ColorDrawable) backgroundSrc).getColor();
                fillPaint.setColor(color);
            } else {
                return;
            }
            fillPaint.setStyle(Paint.Style.FILL);
            getBackGroundRect();
            canvas.drawRoundRect(backgroundRect, 3 * density, 3 * density, fillPaint);
        }
    }

    private void drawSelected(Canvas canvas) {
        // Only a BitmapDrawable is drawn; any other selected drawable type leaves the checked
        // state without a visible mark.
        if (selectedSrc instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) selectedSrc).getBitmap();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            getBackGroundRect();
            // The image is 4/5 of the padded width and height, centred on the measured size. For
            // example, a 100x50 view with no padding gives an 80x40 image at (10,5).
            int drawHeight = (int) (backgroundRect.height() * 4 / 5);
            int drawWidth = (int) (backgroundRect.width() * 4 / 5);
            srcRect.set(0, 0, bmpWidth, bmpHeight);
            int left = (getMeasuredWidth() - drawWidth) / 2;
            int top = (getMeasuredHeight() - drawHeight) / 2;
            dstRect.set(left, top, left + drawWidth, top + drawHeight);
            canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
        }
    }

    Rect srcRect = new Rect();
    Rect dstRect = new Rect();
    RectF backgroundRect = new RectF();
    Paint fillPaint = new Paint();
    Paint bitmapPaint = new Paint();

    private RectF getBackGroundRect() {
        backgroundRect.set(getPaddingLeft(), getPaddingTop(),
                getMeasuredWidth() - getPaddingRight(),
                getMeasuredHeight() - getPaddingBottom());
        return backgroundRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the measured width is 0, so nothing is painted until the view has been
        // measured.
        if (getMeasuredWidth() > 0) {

            // 绘制背景
            drawBackground(canvas);

            // 绘制被选中的状态
            if (checked && selectedSrc != null) {
                // Painted after the background so the selected image lies on top of it.
                drawSelected(canvas);
            }
        }
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Setting the state this way does not consult the CheckListener.
        this.checked = selected;
        if (getMeasuredWidth() <= 0) {
            // Without a measured size onDraw would paint nothing, so the redraw is posted to run
            // 300 ms later instead.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 300);
        } else {
            invalidate();
        }
    }

    public void setSelectedSrc(int selectedDrawableID) {
        // Loads the drawable by resource id; drawSelected paints it only if the result is a
        // BitmapDrawable.
        selectedSrc = getResources().getDrawable(selectedDrawableID);
        if (getMeasuredWidth() <= 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 300);
        } else {
            invalidate();
        }
    }

    /**
     * 点击事件的回调接口
     */
    public interface CheckListener {

        /**
         * 当点击后，切换选中状态
         * 可以通过这个接口获取自己是否要进行切换选中状态
         *
         * @return true表示允许本控件切换选中状态，否则控件的选中状态不发生改变
         */
        boolean onCheckRequested(boolean targetCheckedState);
    }

    /**
     * Read by the click handler; while it is null every click toggles.
     */
    private CheckListener listener;
}
