/*
 * Draws a circular check control. A click flips the checked flag unless a CheckRoundListener
 * returns true. onDraw paints the background circle or bitmap, then, while checked, the selected
 * bitmap scaled by selectScale and centred on the view. The background comes from a set color,
 * which is always filled, or from backgroundSrc, where a ColorDrawable is filled or only outlined
 * depending on filled. Nothing is drawn until the view has a measured width, and the shared rects
 * and paints are refreshed from the padded area on each draw.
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
 * 内部绘制图类似于CheckBox，但是支持填充的图
 * <p>
 * 可以设置自定义填充色
 * 可以自定义边框色
 */
public class STCheckRoundButton extends View {

    private Drawable selectedSrc = null;
    private Drawable backgroundSrc = null;

    /**
     * -1 means no color; a set color overrides backgroundSrc and is always filled, whatever filled
     * says.
     */
    private int backgroundColor = -1;
    private boolean filled = true;                 // 是否填充背景圆，否则只绘制边框

    /**
     * Every constructor reaches loadAttributes, which replaces this 1f with the attribute value or
     * 0.8.
     */
    private float selectScale = 1f;                 // 选中后，绘制的选中图标比例

    private float density = 1;

    public STCheckRoundButton(Context context) {
        this(context, null);
    }

    public STCheckRoundButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public STCheckRoundButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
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
                // The listener's answer works the opposite way to STCheckButton: the click toggles
                // when there is no listener or when it returns false, and a true return keeps the
                // current state.
                if (listener == null || !listener.onCheckRequested(!checked)) {
                    checked = !checked;
                    invalidate();
                }
            }
        });
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.STCheckRoundButton);
        backgroundSrc = ta.getDrawable(R.styleable.STCheckRoundButton_srb_backgroundSrc);
        selectedSrc = ta.getDrawable(R.styleable.STCheckRoundButton_srb_selectedSrc);
        filled = ta.getBoolean(R.styleable.STCheckRoundButton_srb_isFill, true);
        // Used as a fraction of the padded width and height when sizing the selected image.
        selectScale = ta.getFloat(R.styleable.STCheckRoundButton_srb_selectSrc_scale, 0.8f);
        ta.recycle();
    }

    /**
     * Priority is backgroundColor, then a BitmapDrawable, then a ColorDrawable; other drawable
     * types draw nothing.
     */
    private void drawBackground(Canvas canvas) {
        if (backgroundSrc == null && backgroundColor == -1) {
            // Without a background the white default is kept and drawn.
            backgroundSrc = getResources().getDrawable(R.color.base_white);
            // The second call reaches the else branch, since backgroundSrc is no longer null.
            drawBackground(canvas);
        } else {
            if (backgroundColor != -1) {
                fillPaint.setColor(backgroundColor);
                fillPaint.setStyle(Paint.Style.FILL);
            } else if (backgroundSrc instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) backgroundSrc).getBitmap();
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                getBackGroundRect();
                float scale = backgroundRect.height() / bmpHeight;
                srcRect.set(0, 0, bmpWidth, bmpHeight);
                // The bitmap keeps its proportions at the padded height and is anchored at (0,0);
                // the early return means no circle is drawn for it.
                dstRect.set(0, 0, (int) (bmpWidth * scale), (int) backgroundRect.height());
                canvas.drawBitmap(bitmap, srcRect, dstRect, bitmapPaint);
                return;
            } else if (backgroundSrc instanceof ColorDrawable) {
                int color = ((ColorDrawable) backgroundSrc).getColor();
                fillPaint.setColor(color);
                // An unfilled color background is stroked one density unit wide, so 1 px at
                // density 1 and 3 px at density 3.
                if (!filled) {
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(density);
                } else {
                    fillPaint.setStyle(Paint.Style.FILL);
                }
            } else {
                return;
            }
            getBackGroundRect();
            // The circle is centred on the padded area with a radius of half its height; a 60x40
            // view without padding gives a circle at (30,20) with radius 20, and a padded area
            // narrower than it is tall lets the circle reach past its sides.
            canvas.drawCircle(backgroundRect.centerX(), backgroundRect.centerY(), backgroundRect.height() / 2, fillPaint);
        }
    }

    private void drawSelected(Canvas canvas) {
        if (selectedSrc instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) selectedSrc).getBitmap();
            int bmpWidth = bitmap.getWidth();
            int bmpHeight = bitmap.getHeight();
            getBackGroundRect();
            // With the default 0.8, a 50x50 view without padding gives a 40x40 image at (5,5),
            // centred on the measured size.
            int drawHeight = (int) (backgroundRect.height() * selectScale);
            int drawWidth = (int) (backgroundRect.width() * selectScale);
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
    /**
     * Flipped by clicks and set by setSelected; onDraw paints the selected image only while it is
     * true.
     */
    private boolean checked = false;    // 是否被选中

    private RectF getBackGroundRect() {
        backgroundRect.set(getPaddingLeft(), getPaddingTop(),
                getMeasuredWidth() - getPaddingRight(),
                getMeasuredHeight() - getPaddingBottom());
        return backgroundRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is painted until a measured width exists.
        if (getMeasuredWidth() > 0) {

            // 绘制背景
            drawBackground(canvas);

            // 绘制被选中的状态
            if (checked && selectedSrc != null) {
                drawSelected(canvas);
            }
        }
    }

    public void setBackgroundSrc(int color) {
        backgroundColor = color;
        // Once a color other than -1 is set, a drawable passed to the other setBackgroundSrc has
        // no visible effect until the color is set back to -1.
        invalidate();
    }

    public void setBackgroundSrc(Drawable drawable) {
        this.backgroundSrc = drawable;
        // The drawable is used only while backgroundColor is -1.
        invalidate();
    }

    public void setListener(CheckRoundListener listener) {
        // Replaces any earlier listener; passing null makes every click toggle again.
        this.listener = listener;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // This path does not consult the listener.
        this.checked = selected;
        if (getMeasuredWidth() <= 0) {
            // For an unmeasured view the redraw is posted 300 ms later, since onDraw paints
            // nothing without a width.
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
     * While null, every click toggles.
     */
    private CheckRoundListener listener;

    /**
     * 点击事件的回调接口
     */
    public interface CheckRoundListener {

        /**
         * 当点击后，切换选中状态
         * 可以通过这个接口获取自己是否要进行切换选中状态
         *
         * @return false表示允许本控件切换选中状态，否则控件的选中状态不发生改变
         */
        boolean onCheckRequested(boolean targetCheckedState);
    }
}
