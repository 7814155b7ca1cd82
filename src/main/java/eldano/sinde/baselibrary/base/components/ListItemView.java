/*
 * Lays out a swipeable list row and runs its touch gestures. The last child wraps the row content;
 * up to two earlier RelativeLayout children, tagged with a FunctionViewPosition, hold the left or
 * right buttons. onMeasure gives every child the parent's width, gives each button area the
 * content's height, and enables a swipe direction for each button area it finds. onLayout pins the
 * button areas to their edges and shifts the content by scrollOffset toward swipePosition, which
 * uncovers the buttons. onTouchEvent changes that state: a horizontal drag moves the content, and
 * a release snaps the row open or closed or counts as a row click. A touch on an already open row
 * either hits a button or closes the row, and AdapterCallback receives the button clicks and the
 * open or closed state.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import eldano.sinde.baselibrary.utility.CommonUtils;

/**
 * Description: 滑动条目布局，最后一个子View包裹条目内容，左右两个按钮区域为以FunctionViewPosition为tag的RelativeLayout。
 * </br></>
 *      点击左侧按钮回调onFunctionEnd方法，点击右侧按钮回调onFunctionStart方法，方法会返回按钮序号，从0开始。
 * </br></></br>
 */
public class ListItemView extends ViewGroup {

    private String TAG = "ListItemView";

    /**
     * Row index reported to the callback, with groupPosition for the group. ACTION_DOWN is only
     * handled when at least one of the two is zero or more. In an ExpandableListView a negative
     * position marks a group row (see the ACTION_UP click branch).
     */
    int position = -1;
    int groupPosition = -1;

    /**
     * Obtained or cleared on a handled ACTION_DOWN, fed by later moves, and recycled and set to
     * null on ACTION_UP.
     */
    private VelocityTracker velocityTracker;

    // 按钮宽度
    private int buttonWidth = 0;
    // 按钮间隔
    private int spacing = 0;
    // 滑动宽度
    private int leftWidth = 0;
    /**
     * Total pixel width of each button area, set by addButtons. It is both the fully open
     * scrollOffset for that side and the hit range for button taps.
     */
    private int rightWidth = 0;

    // 最小滑动距离
    private int touchSlop = 0;

    /**
     * Receives button clicks, the open or closed state and refresh requests. On a group row click
     * in an ExpandableListView it is cast to ExpandableFunctionAdapter.
     */
    AdapterCallback callback = null;

    // 按钮可滑动
    private boolean leftEnabled = false;
    /**
     * Recomputed on each onMeasure from the button areas that are present.
     */
    private boolean rightEnabled = false;

    // 是否绘制底部分割线
    boolean showDivider = false;

    private int drawColor = Color.GRAY;

    private Paint dividerPaint = null;

    /**
     * Tags that mark button areas. "all" never tags an area: it is the closed value of
     * swipePosition and means "both sides" in removeButtons.
     */
    protected enum FunctionViewPosition {
        left, right, all;
    }

    /**
     * Together with scrollOffset, gives the side the content is shifted toward and by how many
     * pixels; "all" with offset 0 is the closed state.
     */
    private FunctionViewPosition swipePosition = FunctionViewPosition.all;
    private int scrollOffset = 0;
    // 是否滚动
    boolean isScrolling = false;

    /**
     * Set when an ACTION_DOWN closes an open row or taps a button, so the MOVE and UP of that same
     * gesture neither swipe nor click.
     */
    private boolean consumed = false;

    // touch down点
    private int downX = 0;
    private int downY = 0;

    public ListItemView(Context context) {
        super(context);
        init();
    }

    public ListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // Converts dp to pixels and truncates. At density 2: buttons 100 px, spacing 1 px, touch
        // slop 30 px. At density 1.5 the spacing truncates from 0.75 to 0.
        buttonWidth = (int) (50 * getResources().getDisplayMetrics().density);
        spacing = (int) (0.5 * getResources().getDisplayMetrics().density);
        touchSlop = (int) (15 * getResources().getDisplayMetrics().density);

        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density / 2);
        dividerPaint.setAntiAlias(true);
        dividerPaint.setColor(drawColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 动画方式收回滑块
     *
     * @param steps    剩余步数
     * @param delay    每步间隔毫秒
     * @param interval 每步移动的像素个数
     * @param position 结束后的滑动位置
     */
    private void animateScroll(final int steps, final long delay, final int interval,
                               final FunctionViewPosition position) {
        // Subtracts at least one pixel per pass and reposts itself after delay ms until
        // scrollOffset hits 0. An interval of 0, which comes from offsets below 12, still ends.
        // Example: offset 120 gives interval 10, so 12 passes 5 ms apart.
        if (scrollOffset > 0) {
            // 至少移动1像素，保证能够复位
            scrollOffset -= Math.max(interval, 1);
            scrollOffset = (scrollOffset >= 0) ? scrollOffset : 0;
            requestLayout();

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateScroll(steps - 1, delay, interval, position);
                }
            }, delay);
        } else {
            // swipePosition changes only once the content is fully back. During the animation it
            // keeps the old side, so onLayout keeps shifting the content in that direction.
            swipePosition = position;
            callback.setOpenedItem(false, this);
        }
    }

    /**
     * 设置左右滑动位移
     *
     * @param position
     * @param offset
     */
    private void setSwipeOffset(FunctionViewPosition position, int offset) {
        // Clamps to the range from 0 to the side's width. With leftWidth 200, an offset of 250
        // becomes 200 and -5 becomes 0. For "all" the offset is stored as given, and every caller
        // passes 0.
        swipePosition = position;
        if (position == FunctionViewPosition.left) {
            scrollOffset = (offset > leftWidth) ? leftWidth : offset;
            scrollOffset = scrollOffset >= 0 ? scrollOffset : 0;
        } else if (position == FunctionViewPosition.right) {
            scrollOffset = (offset > rightWidth) ? rightWidth : offset;
            scrollOffset = scrollOffset >= 0 ? scrollOffset : 0;
        } else {
            scrollOffset = offset;
        }
        requestLayout();
    }


    /**
     * 设置左右滑动位移，复位时以动画的方式收回
     *
     * @param position
     * @param offset
     */
    private void setSwipeOffsetAnimated(FunctionViewPosition position, int offset) {
        // Unlike setSwipeOffset, this does not write swipePosition. For "all" it ignores offset
        // and animates the current scrollOffset down to 0; when that is already 0 it only requests
        // a layout.
        if (position == FunctionViewPosition.left) {
            scrollOffset = (offset > leftWidth) ? leftWidth : offset;
            scrollOffset = scrollOffset >= 0 ? scrollOffset : 0;
        } else if (position == FunctionViewPosition.right) {
            scrollOffset = (offset > rightWidth) ? rightWidth : offset;
            scrollOffset = scrollOffset >= 0 ? scrollOffset : 0;
        } else if (scrollOffset != 0) {
            // Twelve steps 5 ms apart, each moving a twelfth of the offset (offset * 5 / 60).
            animateScroll(12, 5, scrollOffset * 5 / 60, position);
            return;
        }
        requestLayout();
    }

    /**
     * child是否可以滑动
     *
     * @param position
     * @return
     */
    private boolean canSwipe(FunctionViewPosition position) {
        if (position == FunctionViewPosition.left) {
            return leftEnabled;
        } else if (position == FunctionViewPosition.right) {
            return rightEnabled;
        } else {
            return false;
        }
    }

    /**
     * 找到当前位置布局
     *
     * @param position
     * @return
     */
    private RelativeLayout findPositionLayout(FunctionViewPosition position) {
        // Scans every child except the last, which is the content wrapper. Returns the first area
        // tagged with this side, or null when there is none.
        RelativeLayout layout = null;
        for (int i = 0; i < getChildCount() - 1; i++) {
            View v = getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                if (tag instanceof FunctionViewPosition) {
                    if (tag == position) {
                        layout = (RelativeLayout) v;
                        break;
                    }
                }
            }
        }
        return layout;
    }

    /**
     * 添加布局ItemView
     *
     * @param view 条目布局
     */
    public void addItemView(View view) {
        // The white wrapper is appended last, so it draws over the button areas and hides them
        // until the content slides.
        RelativeLayout layout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(view, layoutParams);
        layout.setBackgroundColor(Color.WHITE);

        addView(layout);
    }

    /**
     * 重置滑块位置
     * @param animated
     */
    void resetSwipe(boolean animated) {
        // Also clears the per-gesture flags so the next touch starts fresh.
        if (animated) {
            setSwipeOffsetAnimated(FunctionViewPosition.all, 0);
        } else
            setSwipeOffset(FunctionViewPosition.all, 0);

        isScrolling = false;
        consumed = false;
    }

    /**
     * 添加按钮
     * @param buttons
     * @param position
     */
    public void addButtons(View[] buttons, FunctionViewPosition position) {
        // The callback width is taken in dp and converted to pixels. The first button sets the
        // area width: its own positive layout width, or else buttonWidth. Each further button
        // widens the area by buttonWidth plus spacing and sits that far from the edge. At density
        // 2 (100 px buttons, 1 px spacing): one button gives 100, a second gives area 201 with a
        // 101 margin, and a third gives 302 with a 202 margin.
        RelativeLayout layout = findPositionLayout(position);
        if (callback != null) {
            buttonWidth = ((position == FunctionViewPosition.left) ?
                    callback.getRightButtonWidth(groupPosition, this.position) :
                    callback.getLeftButtonWidth(groupPosition, this.position));
            buttonWidth = (int) (buttonWidth * getResources().getDisplayMetrics().density);
        }
        if (buttons != null) {
            // A null or empty array leaves any existing buttons in place.
            if (buttons.length > 0) {
                // New buttons replace the old ones in a new layout.
                if (layout != null) {
                    layout.removeAllViews();
                    removeView(layout);
                    layout = null;
                }

                for (int i = 0; i < buttons.length; i++) {
                    // layout of buttons
                    View v = buttons[i];

                    // Button layout params must be RelativeLayout.LayoutParams or null, otherwise
                    // this cast throws.
                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) v.getLayoutParams();

                    int width = buttonWidth;
                    if (layout == null) {
                        layout = new RelativeLayout(getContext());
                        width = (layoutParams == null || layoutParams.width <= 0) ?
                                buttonWidth : layoutParams.width;
                        if (position == FunctionViewPosition.left) {
                            leftWidth = width;
                        } else {
                            rightWidth = width;
                        }
                        ViewGroup.LayoutParams areaParams = new ViewGroup.LayoutParams(width,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        layout.setLayoutParams(areaParams);
                        layout.setTag(position);

                        if (layoutParams == null)
                            layoutParams =
                                    new RelativeLayout.LayoutParams(buttonWidth, LayoutParams.MATCH_PARENT);
                        else
                            layoutParams.height = LayoutParams.MATCH_PARENT;

                        int layoutId = position == FunctionViewPosition.right ?
                                RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;

                        // Only right-side buttons get an alignment rule; left buttons keep
                        // RelativeLayout's default top-left placement.
                        if (position == FunctionViewPosition.right) {
                            layoutParams.addRule(layoutId);
                        }

                        // Inserted at index 0 so the content wrapper stays the last child, which
                        // getItemView and findPositionLayout rely on. The addView override drops
                        // it if three children already exist.
                        this.addView(layout, 0);
                    } else {
                        ViewGroup.LayoutParams areaParams = layout.getLayoutParams();
                        if (position == FunctionViewPosition.left) {
                            leftWidth = buttonWidth + areaParams.width + spacing;
                            areaParams.width = leftWidth;
                        } else {
                            rightWidth = buttonWidth + areaParams.width + spacing;
                            areaParams.width = rightWidth;
                        }
                        layout.setLayoutParams(areaParams);

                        layoutParams =
                                new RelativeLayout.LayoutParams(buttonWidth,
                                        LayoutParams.MATCH_PARENT);
                        int layoutId = position == FunctionViewPosition.right ?
                                RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
                        if (position == FunctionViewPosition.right) {
                            layoutParams.addRule(layoutId);
                            layoutParams.rightMargin = rightWidth - buttonWidth;
                        } else {
                            layoutParams.leftMargin = leftWidth - buttonWidth;
                        }
                    }

                    v.setLayoutParams(layoutParams);
                    layout.addView(v);
                }
            }
        }
    }

    /**
     * 获取按钮
     * @param position
     * @return
     */
    View[] getButtons(FunctionViewPosition position) {
        // Returns null when that side has no button area.
        RelativeLayout layout = findPositionLayout(position);
        View[] buttons = null;
        if (layout != null) {
            buttons = new View[layout.getChildCount()];
            for (int i = 0; i < layout.getChildCount(); i++) {
                buttons[i] = layout.getChildAt(i);
            }
        }

        return buttons;
    }

    /**
     * add child，最多3个。
     * @param child
     * @param index
     * @param params
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads of ViewGroup arrive here, so any child past the third is
        // dropped without an error.
        if (getChildCount() < 3)
            super.addView(child, index, params);
    }

    /**
     * 删除左右按钮
     * @param position
     */
    public void removeButtons(FunctionViewPosition position) {
        // Walks backwards so a removal never shifts a child that has not been visited yet. Every
        // tagged child must carry a FunctionViewPosition tag for the cast. The content wrapper has
        // no tag and is kept.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Object tag = getChildAt(i).getTag();
            if (tag != null) {
                FunctionViewPosition buttonPosition = (FunctionViewPosition) tag;
                if (buttonPosition == position
                        || position == FunctionViewPosition.all) {
                    removeView(getChildAt(i));
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so it sits on top. At density 2 the stroke is 1 px wide, at y =
        // height - 1.
        if (showDivider)
            canvas.drawLine(0, getMeasuredHeight() - getResources().getDisplayMetrics().density / 2,
                    getMeasuredWidth(), getMeasuredHeight() -
                            getResources().getDisplayMetrics().density / 2, dividerPaint);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }


    /**
     * 返回条目View
     * @return
     */
    public View getItemView() {
        // The last child is the wrapper made by addItemView; its first child is the view that was
        // passed in.
        ViewGroup layout = (ViewGroup) getChildAt(getChildCount() - 1);
        return layout.getChildAt(0);

    }

    /**
     * 重写onLayout方法
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int mW = child.getMeasuredWidth();
            int mH = child.getMeasuredHeight();
            Object tag = child.getTag();

            // Button areas ignore scrollOffset. The left area spans the row's full measured
            // height, and the right area is anchored to the right edge.
            if (tag != null && tag instanceof FunctionViewPosition) {
                FunctionViewPosition position = (FunctionViewPosition) tag;
                int width = getMeasuredWidth();
                if (position == FunctionViewPosition.left) {
                    mH = getMeasuredHeight();
                    child.layout(0, 0, mW, mH);
                } else if (position == FunctionViewPosition.right) {
                    child.layout(width - mW, 0, width, getMeasuredHeight());
                }
                continue;
            }
            // Content shifted left keeps its right edge at mW; content shifted right is moved as a
            // whole. With width 720 and rightWidth 201 open, the content spans -201 to 519 and the
            // right area 519 to 720 shows.
            if (swipePosition != FunctionViewPosition.all) {
                if (swipePosition == FunctionViewPosition.left) {
                    child.layout(scrollOffset, 0, mW, mH);
                } else if (swipePosition == FunctionViewPosition.right) {
                    child.layout(-scrollOffset, 0, mW - scrollOffset, mH);
                }
                continue;
            }
            child.layout(0, 0, mW, mH);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Width comes from the parent's measured width, or the screen width with no parent, and
        // the incoming width spec is not used. (1 << 30) - 1 is the largest size a MeasureSpec
        // holds, which leaves child height effectively unbounded.
        ViewGroup parentView = (ViewGroup) getParent();
        int width = (parentView != null) ? parentView.getMeasuredWidth() :
                getResources().getDisplayMetrics().widthPixels;
        int size = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int childSize = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        // 子View高度不受限制
        int childHSize = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1,
                View.MeasureSpec.AT_MOST);
        int h = 0;
        View contentView = null;
        // Cleared first so a removed button area disables its swipe direction on the next measure.
        leftEnabled = false;
        rightEnabled = false;

        // Iterates from the end so the content, the last child, is measured before the button
        // areas that copy its height.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View v = getChildAt(i);
            if (v.getVisibility() == View.GONE)
                continue;

            if (v.getTag() != null && v.getTag() instanceof FunctionViewPosition) {
                // Falls back to WRAP_CONTENT when the content is GONE or missing.
                int height =
                        (contentView != null) ? contentView.getMeasuredHeight() :
                                ViewGroup.LayoutParams.WRAP_CONTENT;
                LayoutParams layoutParams = v.getLayoutParams();
                if (layoutParams == null)
                    layoutParams = new LayoutParams(buttonWidth, height);
                else
                    layoutParams.height = height;

                v.setLayoutParams(layoutParams);
                FunctionViewPosition position = (FunctionViewPosition) v.getTag();
                if (position == FunctionViewPosition.left) {
                    // Swipe directions are enabled by the presence of a button layout, and
                    // disabled above when it has been removed.
                    leftEnabled = true;
                } else if (position == FunctionViewPosition.right) {
                    rightEnabled = true;
                }
            } else {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(width, LayoutParams.MATCH_PARENT);
                } else {
                    params.height = LayoutParams.MATCH_PARENT;
                    params.width = width;
                }
                v.setLayoutParams(params);
                contentView = v;
            }

            measureChild(v, childSize, childHSize);
            if (v.getMeasuredHeight() > h) {
                h = v.getMeasuredHeight();
            }
        }

        // The measured height is the tallest child plus vertical padding.
        setMeasuredDimension(size, View.MeasureSpec.makeMeasureSpec(h + getPaddingTop() +
                getPaddingBottom(), View.MeasureSpec.AT_MOST));
    }


    /**
     * 处理条目点击、按钮点击与左右滑动
     * @param ev
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean superResult = super.onTouchEvent(ev);
        boolean result = superResult;

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // When the callback reports an open row, this ACTION_DOWN is consumed: it first hit-tests
        // a button on this row, then closes the row.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN)
                && (position >= 0 || groupPosition >= 0)) {
            consumed = false;
            if (callback.isOpened()) {
                if (swipePosition != FunctionViewPosition.all) {
                    if (swipePosition == FunctionViewPosition.left) {
                        // Left button index counts from the left edge: with 100 px buttons, x =
                        // 150 gives index 1. A single button always reports 0.
                        if (x <= leftWidth) {
                            if (getButtons(FunctionViewPosition.left).length == 1) {
                                x = 0;
                            } else {
                                x = x / buttonWidth;
                            }
                            callback.onFunctionEnd(groupPosition, position, x);
                        }
                    } else if (swipePosition == FunctionViewPosition.right) {
                        if (x >= getMeasuredWidth() - rightWidth) {
                            if (getButtons(FunctionViewPosition.right).length == 1) {
                                x = 0;
                            } else {
                                // Right button index counts from the right edge: with width 720, x
                                // = 650 gives 70 / 100 = 0, and x = 560 gives 160 / 100 = 1.
                                x = (getMeasuredWidth() - x) / buttonWidth;
                            }
                            callback.onFunctionStart(groupPosition, position, x);
                        }
                    }

                    if (callback.canSwipe()) {
                        setSwipeOffsetAnimated(FunctionViewPosition.all, 0);
                    } else {
                        setSwipeOffset(FunctionViewPosition.all, 0);
                    }
                } else {
                    // The callback reports an open row, but this row is not shifted, so it asks
                    // for a refresh instead of animating.
                    callback.refreshItem();
                }

                consumed = true;
                callback.setOpenedItem(false, this);
                // Keeps the parent list from intercepting the rest of this gesture.
                requestDisallowInterceptTouchEvent(true);
                result = true;
            } else {
                // 按下坐标
                downX = x;
                downY = y;

                if (velocityTracker == null) {
                    velocityTracker = VelocityTracker.obtain();
                } else {
                    velocityTracker.clear();
                }
                velocityTracker.addMovement(ev);

                // Returns the inverse of the superclass result. When the superclass declined,
                // returning true keeps the later MOVE and UP events coming here.
                result = !superResult;
            }

        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (!consumed) {
                int velocity = 0;
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    // Units of 1000 give pixels per second. A horizontal speed above 1000 that
                    // beats the vertical speed counts as a swipe, and a speed above 500 counts
                    // only for some touch-down positions.
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = (int) velocityTracker.getXVelocity();
                    int velocityY = (int) velocityTracker.getYVelocity();

                    int velocityAbs = Math.abs(velocity);
                    if (((velocityAbs > Math.abs(velocityY)) && (velocityAbs > 1000))
                            || (velocityAbs > 500 &&
                            (downY < 20 * getResources().getDisplayMetrics().density
                                    || downY > getMeasuredWidth() -
                                    20 * getResources().getDisplayMetrics().density))) {
                        isScrolling = true;
                    }

                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                // isScrolling may already be true from a MOVE past the slop. A release with
                // negative velocity opens the right side fully and positive velocity opens the
                // left; anything else, such as a release at zero velocity, closes the row.
                if (isScrolling) {
                    if ((velocity < 0) && canSwipe(FunctionViewPosition.right)) {
                        callback.setOpenedItem(true, this);
                        setSwipeOffset(FunctionViewPosition.right, rightWidth);
                    } else if ((velocity > 0) && canSwipe(FunctionViewPosition.left)) {
                        callback.setOpenedItem(true, this);
                        setSwipeOffset(FunctionViewPosition.left, leftWidth);
                    } else {
                        callback.setOpenedItem(false, this);
                        if (callback.canSwipe()) {
                            setSwipeOffsetAnimated(FunctionViewPosition.all, 0);
                        } else {
                            setSwipeOffset(FunctionViewPosition.all, 0);
                        }
                    }

                } else {
                    // No swipe happened, so the gesture counts as a click on this row. A plain
                    // ListView gets the row position as both position and id.
                    ViewGroup parent = (ViewGroup) getParent();
                    if (parent != null && parent instanceof ListView) {

                        if (parent instanceof ExpandableListView) {
                            ExpandableListView listView = (ExpandableListView) parent;
                            if (position >= 0) {
                                // The list passes the click to its child click listener.
                                listView.performItemClick(getItemView(), listView.getFlatListPosition(
                                        ExpandableListView.getPackedPositionForChild(groupPosition, position)), position);
                            } else {
                                // A group row click is passed to the adapter along with the row's
                                // content view.
                                ExpandableFunctionAdapter adapter = (ExpandableFunctionAdapter)callback;
                                adapter.getChildrenCount(groupPosition);
                                adapter.onViewUpdated(groupPosition, getItemView());
                            }
                        } else {
                            ListView listView = (ListView) parent;
                            if (listView.getOnItemClickListener() != null) {
                                listView.getOnItemClickListener().onItemClick(listView, this,
                                        position, position);
                                CommonUtils.logError(getClass(), "onItemClick");
                            }
                        }
                    }
                }
            }

            // Resets the per-gesture state and lets the parent intercept again.
            consumed = false;
            isScrolling = false;
            requestDisallowInterceptTouchEvent(false);

            result = true;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (!consumed) {
                // Rows that never handled ACTION_DOWN have no tracker to feed.
                if (position >= 0 || groupPosition >= 0)
                    velocityTracker.addMovement(ev);

                int xD = x - downX;
                int yD = y - downY;

                // 水平移动超过最小滑动距离
                boolean xMove = Math.abs(xD) > Math.abs(yD)
                        && Math.abs(xD) > touchSlop;

                if (xMove) {
                    requestDisallowInterceptTouchEvent(true);
                    isScrolling = true;
                    // Subtracting the slop makes the content start from 0 once the threshold is
                    // crossed. With a 30 px slop, xD = -100 gives a right offset of 70, which
                    // setSwipeOffset then clamps to rightWidth.
                    int offset = Math.abs(xD) - touchSlop;
                    FunctionViewPosition position = null;
                    if ((xD > 0) && canSwipe(FunctionViewPosition.left)) {
                        position = FunctionViewPosition.left;
                    } else if ((xD < 0) && canSwipe(FunctionViewPosition.right)) {
                        position = FunctionViewPosition.right;
                    }

                    // A drag toward a side with no buttons leaves the content where it is.
                    if (position == null)
                        return superResult;

                    setSwipeOffset(position, offset);

                    result = superResult;
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // 判断滑动
            int xD = x - downX;
            FunctionViewPosition position = null;
            int offset = 0;
            // On cancel the row settles by distance: past half the side's width it opens fully,
            // otherwise it closes. With leftWidth 200, xD = 120 opens to 200 and xD = 80 closes.
            if (xD > 0 && (xD >= leftWidth / 2) && leftEnabled) {
                position = FunctionViewPosition.left;
                offset = leftWidth;
                setSwipeOffset(position, offset);
                callback.setOpenedItem(true, this);
            } else if (xD < 0 && (Math.abs(xD) >= rightWidth / 2) && rightEnabled) {
                position = FunctionViewPosition.right;
                offset = rightWidth;
                setSwipeOffset(position, offset);
                callback.setOpenedItem(true, this);
            } else {
                setSwipeOffset(FunctionViewPosition.all, 0);
                callback.setOpenedItem(false, this);
            }

            requestDisallowInterceptTouchEvent(false);
            isScrolling = false;
            consumed = false;
        }
        return result;
    }

    /**
     * 条目divider
     * @param color
     */
    public void setDrawColor(int color) {
        // Updates the paint as well, since the divider is drawn with dividerPaint rather than
        // drawColor.
        dividerPaint.setColor(color);
        this.drawColor = color;
        invalidate();
    }
}
