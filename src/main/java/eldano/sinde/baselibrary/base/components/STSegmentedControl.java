/*
 * Draws a rounded, outlined row of text segments from a label array and selects one when tapped.
 * Colours, corner radius and comma-separated labels come from XML attributes or from setters.
 * initAttributes prepares three paints, which onDraw uses to draw the border, the selected
 * segment's fill and the labels. A tap released inside the view moves selectIndex, redraws and
 * reports the new index to a RadioGroup listener. The highlighted shape is computed only when
 * there are exactly two labels.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import eldano.sinde.baselibrary.R;

/**
 * 左右两个选择 iPhone风格
 */
public class STSegmentedControl extends View {
    public STSegmentedControl(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public STSegmentedControl(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public STSegmentedControl(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private int selectedColor = Color.BLUE;
    private int unselectedColor = Color.WHITE;
    private float cornerRadius = 10f;

    private RadioGroup.OnCheckedChangeListener checkedListener;

    /**
     * Replaced by the display density in initAttributes. It sets the border width and inset and
     * scales the corner radius.
     */
    private float density = 10f;//像素密度

    private void initAttributes(Context context, AttributeSet attrs){
        density = context.getResources().getDisplayMetrics().density;

        if (attrs!=null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.STSegmentedControl);
            selectedColor = array.getColor(R.styleable.STSegmentedControl_sc_selected_color, Color.BLUE);
            unselectedColor = array.getColor(R.styleable.STSegmentedControl_sc_unselected_color, Color.WHITE);

            // The radius attribute is in density-independent units: 5 on a density-2 screen gives
            // 10px. Without attributes, the 10f default is left unscaled.
            cornerRadius = array.getFloat(R.styleable.STSegmentedControl_sc_corner_radius,5.0f);//圆角半径
            cornerRadius = cornerRadius*density;

            String item = array.getString(R.styleable.STSegmentedControl_sc_actions);//逗号分割的数组
            if (item!=null){
                // String.split keeps surrounding spaces, so "A, B" gives " B" as the second label.
                actions = item.split(",");
            }
            array.recycle();
        }

        borderPaint.setAntiAlias(true); // 抗锯齿
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density); // 边框宽度为像素密度
        borderPaint.setColor(selectedColor);

        selectedPaint.setAntiAlias(true);
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(selectedColor);
        // Both text paints use a fixed 40px size, and no attribute changes it.
        selectedPaint.setTextSize(40f); // 默认字号

        unselectedPaint.setAntiAlias(true);
        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(unselectedColor);
        unselectedPaint.setTextSize(40f); // 默认字号
    }

    private Paint borderPaint = new Paint();// 边框画笔，颜色为 selectedColor
    private Paint selectedPaint = new Paint();  //选中的画笔
    private Paint unselectedPaint = new Paint();  //未选中的画笔
    private int selectIndex = 0;  //当前选中的下标
    private String[] actions;  //选项

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the measured width is 0, so nothing is drawn.
        if (getMeasuredWidth()>0) {
            // Draw only if a valid width and labels are present
            if (actions != null && actions.length > 0) {
                // The bounds are inset by one border width, density px, so the stroke isn't
                // clipped at the view's edges.
                bounds.left = density; //左
                bounds.top = density; // 上
                bounds.right = getMeasuredWidth() - density;
                bounds.bottom = getMeasuredHeight() - density;

                drawSegments(canvas);
                drawLabels(canvas);
            }
        }
    }

    private RectF bounds = new RectF(); // 控制范围
    private RectF segmentRect = new RectF();
    private Rect textBounds = new Rect();    //文字的范围

    private void drawSegments(Canvas canvas) {// Draw border
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
        //绘选中圆角矩形
        if (actions.length==2){
            segmentRect.top = density; // 上
            // Index 0 covers the left half and index 1 the right half, with all four corners
            // rounded.
            segmentRect.left = selectIndex==0? density : getMeasuredWidth()/2; //左
            segmentRect.bottom = getMeasuredHeight() - density; // 下
            segmentRect.right = selectIndex==0? getMeasuredWidth()/2 : getMeasuredWidth()-density; // 右
        }

        canvas.drawRoundRect(segmentRect, cornerRadius, cornerRadius, selectedPaint);
        //绘选中矩形 把中间一侧的圆角补平
        if (actions.length==2){
            segmentRect.top = density; // 上
            // A plain rectangle drawn over the rounded one covers its rounded corners along the
            // middle edge, so the outer corners stay rounded.
            segmentRect.left = selectIndex==0? getMeasuredWidth()/2-8*density : getMeasuredWidth()/2; //左
            segmentRect.bottom = getMeasuredHeight() - density; // 下
            segmentRect.right = selectIndex==0? getMeasuredWidth()/2 : getMeasuredWidth()-8*density; // 右
        }
        canvas.drawRect(segmentRect, selectedPaint);
    }

    /**
     * 根据选项个数 横向平均分割宽度，每份各绘一个标签
     */
    private void drawLabels(Canvas canvas){//绘制文字
        // Cells split the inner width evenly, truncated to an int: width 300px, density 2 and two
        // labels give (300-4)/2 = 148px cells.
        int step = (int)((getMeasuredWidth()-density*2)/(actions.length));
        textBounds.top = 0; // 上
        textBounds.bottom = getMeasuredHeight(); // 下
        // 根据Paint获取文字度量，用于垂直居中
        Paint.FontMetricsInt fontMetrics = selectedPaint.getFontMetricsInt();
        for (int i = 0; i < actions.length; i++) {
            textBounds.left = step * i; // 左
            textBounds.right = step*i+step; // 右
            // Centres text vertically: height 100, font top -40 and font bottom 10 give a baseline
            // of (100+0-10+40)/2 = 65.
            int baselineY = (textBounds.bottom + textBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;
            selectedPaint.setTextAlign(Paint.Align.CENTER);
            unselectedPaint.setTextAlign(Paint.Align.CENTER);
            // 绘制文字
            if (i == selectIndex) {
                // The colours are swapped so the selected label shows in the unselected colour on
                // top of the filled segment. Every other label uses the selected colour.
                canvas.drawText(actions[i], textBounds.centerX(), baselineY, unselectedPaint);
            } else {
                canvas.drawText(actions[i], textBounds.centerX(), baselineY, selectedPaint);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 处理点击事件
        int currentAction = event.getAction();
        if (actions!=null && actions.length>1) {
            if (currentAction == MotionEvent.ACTION_DOWN) {
                // Consuming DOWN is what makes the later UP arrive here.
                return true;
            } else if (currentAction == MotionEvent.ACTION_UP) {
                //计算当前点落在第几个选项
                int selectIndex = (int) (event.getX() / (getMeasuredWidth() / actions.length));
                // The x >= 0 test is needed because a small negative quotient truncates to 0. The
                // upper bound rejects releases past the right edge.
                if (selectIndex != this.selectIndex && event.getX() >= 0 && selectIndex < actions.length) {
                    this.selectIndex = selectIndex;
                    invalidate();
                    // 触发点击事件
                    if (checkedListener != null) {
                        // The listener gets a null group and the segment index as the checked id.
                        // It fires only on a real change, released inside the view.
                        checkedListener.onCheckedChanged(null, selectIndex);
                    }
                }
            }
        }
        // UP also falls through to the default View handling.
        return super.onTouchEvent(event);
    }

    /** 设置标签 **/
    public void setAction(String[] labels) {
        this.actions = labels;
        invalidate();
    }

    /** 设置颜色 **/
    public void setColor(int selectedColor, int unselectedColor) {
        this.selectedColor = selectedColor;
        this.unselectedColor = unselectedColor;
        borderPaint.setColor(selectedColor);
        selectedPaint.setColor(selectedColor);
        unselectedPaint.setColor(unselectedColor);
        invalidate();
    }

    /** 设置点击事件 **/
    public void setOnCheckedListener(RadioGroup.OnCheckedChangeListener listener) {
        this.checkedListener = listener;
    }
    /**
     * 自定义设置默认选中第index个
     */
    public void setSelectIndex(int index){
        // Moves the highlight without calling the listener.
        this.selectIndex = index;
        invalidate();
    }
}
