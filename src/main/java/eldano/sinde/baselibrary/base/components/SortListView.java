/*
 * Extends ListView with an A–Z index drawn down its right edge and reports the letter tapped
 * there. initPaint sets the text style and the spacing in density units. dispatchDraw centres the
 * letter column vertically and stores its first baseline in topOffset, which dispatchTouchEvent
 * uses to map a tap's y to a letter. A tap counts only if both the press and the release land in
 * the 30dp strip, and the list then gets a cancel in place of the release.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class SortListView extends ListView {


    public SortListView(Context context) {
        super(context);
        initPaint();
    }

    public SortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SortListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private Paint paint;
    private float textScale = 1.0f;

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(10*getResources().getDisplayMetrics().density);
        this.textScale = getResources().getDisplayMetrics().scaledDensity; // 文字字体像素密度
        paint.setColor(Color.argb(255,72,213,212));
        paint.setTextSize(15*textScale+0.5f);
        paint.setFakeBoldText(true);
        // The gap between letters is 6dp. topOffset starts at 30dp and is replaced on the first
        // draw.
        letterGap = 6*getResources().getDisplayMetrics().density;
        topOffset = (int)(30*getResources().getDisplayMetrics().density);
    }

    private String[] letters = new String[]{"A","B","C","D","E","F","G","H","I","J","K"
            ,"L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
    private int topOffset = 0;
    private float letterGap;

    private int computeTopOffset(){//绘制开始偏移
        int fontHeight = getFontHeight();
        int columnHeight = (int)((fontHeight+letterGap)*letters.length-letterGap);//算出整个文字的高度
        // Centres the column, putting the first baseline half the spare height down.
        return (getMeasuredHeight()-columnHeight)/2;//算出中间的基准值
    }

    private int getFontHeight(){//获取字体的高度
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Takes |ascent| minus descent, rounds up and adds 2: an ascent of -30 and a descent of 8
        // give 24.
        return (int)(Math.ceil(Math.abs(fm.ascent)-fm.descent))+2;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getHeight()>0) {
            this.topOffset = computeTopOffset();
            int itemHeight = getFontHeight();
            int top = topOffset;
            for (int i=0;i<letters.length;i++){
                String text = letters[i];
                // Each letter is drawn 20dp from the right edge, with each baseline one font
                // height plus one gap below the previous one.
                canvas.drawText(text, getWidth()-20*getResources().getDisplayMetrics().density, top, paint);
                top = (int)(top+(letterGap+itemHeight));
            }
        }
    }


    private boolean pressedInStrip = false;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            int y = (int) ev.getY();
            int x = (int) ev.getX();
            int width = getWidth() - x;
            // The release must be inside the strip, below a point half a letter above the first
            // baseline, and follow a press that also started in the strip.
            if (width < 30 * getResources().getDisplayMetrics().density && pressedInStrip && y > topOffset - getFontHeight() / 2) {//校正基准 比较偏移数据
                pressedInStrip = false;
                int itemHeight = getFontHeight();
                // Adding half a letter shifts the cell boundaries up. With topOffset 100, height
                // 24, gap 12 and y=150, this gives 62/36, truncated to index 1, which is "B".
                int selectIndex = (int)((y-topOffset+itemHeight/2)/(itemHeight+letterGap));
                // A release below the last letter gives an index of 26 or more and is ignored,
                // though the list still gets the cancel.
                if (selectIndex<letters.length){
                    if (listener!=null){
                        listener.onLetterSelected(letters[selectIndex]);
                    }
                }
                // The list saw the DOWN, so it gets a cancel to end its touch.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                return true;
            } else {
                pressedInStrip = false;
            }
        }else if (ev.getAction() == MotionEvent.ACTION_DOWN){
            float width = getWidth()-ev.getX();
            if (width < 30*getResources().getDisplayMetrics().density && ev.getY()>topOffset-getFontHeight()/2) {
                // A press in the strip only sets this flag; the DOWN still goes on to the list.
                pressedInStrip = true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 设置排序监听器
     */
    private OnSortLetterListener listener;
    public void setSortListViewListener(OnSortLetterListener listener){
        this.listener = listener;
    }

    /// 排序字母选择
    public interface OnSortLetterListener{
        void onLetterSelected(String letter);
    }

}
