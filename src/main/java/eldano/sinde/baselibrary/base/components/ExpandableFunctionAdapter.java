/*
 * Wraps every group and child row of an expandable list in a ListItemView, so that swipe-revealed
 * function buttons can sit on the row's left and right. Subclasses draw the row content through
 * buildGroupView and buildChildView. They override the hook methods to supply button texts,
 * colors, text sizes or whole custom button views. getGroupView and getChildView query those hooks
 * on each bind, passing -1 as the child position for groups. The adapter is also the rows'
 * callback: setOpenedItem records which row is swiped open, and refreshItem rebinds just that row
 * in place, or the whole list when none is open.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

public abstract class ExpandableFunctionAdapter extends BaseExpandableListAdapter implements AdapterCallback {
    /**
     * Used to create the ListItemView wrappers and the TextView labels that serve as buttons.
     */
    protected Context context;

    public ExpandableFunctionAdapter(Context context){
        this.context = context;
    }

    /**
     * Passed to each row's setDrawColor on every bind as the divider color; gray unless a subclass
     * overrides it.
     */
    public int getDrawColor(){
        return Color.GRAY;
    }

    /**
     * The label hooks default to null, so a row gets no buttons on a side unless a subclass
     * overrides a text hook or a function-view hook for it. When buttons already exist, a non-null
     * array wins over the single text. When buttons are created, the array must also be non-empty
     * to win.
     */
    public String[] getRightTexts(int groupPosition, int childPosition){
        return null;
    }

    public String getRightText(int groupPosition, int childPosition){
        return null;
    }

    public String[] getLeftTexts(int groupPosition, int childPosition){
        return null;
    }

    public String getLeftText(int groupPosition, int childPosition){
        return null;
    }

    /**
     * Fallback background for a label whenever the color array is null or shorter than the text
     * array. It is also the only color used for a button built from the single text.
     */
    public int getLeftDefaultColor(int groupPosition, int childPosition){
        return Color.RED;
    }

    public int getRightDefaultColor(int groupPosition, int childPosition){
        return Color.RED;
    }

    /**
     * Color i goes to label i only when the array has at least as many entries as there are texts.
     * With these two defaults, two texts get red and gray, while three texts all fall back to
     * getLeftDefaultColor. The hook is queried up to three times per label, so an override should
     * return the same array on each call.
     */
    public int[] getLeftColors(int groupPosition, int childPosition){
        return new int[]{Color.RED, Color.GRAY};
    }

    public int[] getRightColors(int groupPosition, int childPosition){
        return new int[]{Color.RED, Color.GRAY};
    }

    /**
     * Passed to TextView.setTextSize, which reads the value in scaled pixels.
     */
    public float getLeftTextSize(int groupPosition, int childPosition){
        return 13f;
    }

    public float getRightTextSize(int groupPosition, int childPosition){
        return 13f;
    }

    @Override
    public int getLeftButtonWidth(int groupPosition, int childPosition){
        return 50;
    }

    @Override
    public int getRightButtonWidth(int groupPosition, int childPosition){
        return 50;
    }

    /**
     * Empty AdapterCallback defaults; subclasses override them to react to a row's function
     * buttons.
     */
    @Override
    public void onFunctionStart(int groupPosition, int childPosition, int position){}

    @Override
    public void onFunctionEnd(int groupPosition, int childPosition, int position){}

    /**
     * Passed to every resetSwipe call made while binding, including rebinds of recycled rows.
     */
    @Override
    public boolean canSwipe(){
        return true;
    }

    /**
     * Custom button hooks. When buttons already exist, the current first button is passed, and a
     * non-null return keeps the existing buttons untouched. When none exist, null is passed, and a
     * non-null return becomes the only button on that side; the text hooks are then not consulted.
     */
    public View getRightFunctionView(View view, int groupPosition, int childPosition){
        return null;
    }

    public View getLeftFunctionView(View view, int groupPosition, int childPosition){
        return null;
    }

    /**
     * Must create a new content view when view is null. Otherwise it must bind data into the given
     * view, because the return value is ignored on reuse.
     */
    public abstract View buildChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent);

    public abstract View buildGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent);

    protected void onViewUpdated(int position, View view){}

    /**
     * Builds one function button: white, centered text on the given background color.
     */
    private TextView createLabel(int color, String text, float textSize){
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.WHITE);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(textSize);
        label.setBackgroundColor(color);
        return label;
    }

    /**
     * True while a row reports itself swiped open. swipingItem holds that row and is null whenever
     * the flag is false.
     */
    private boolean swiping;
    private ListItemView swipingItem;
    /**
     * Called by rows through AdapterCallback; a call with isOpen false from any row clears the
     * stored item.
     */
    @Override
    public void setOpenedItem(boolean isOpen, ListItemView item) {
        swiping = isOpen;
        if(swiping)
            swipingItem = item;
        else
            swipingItem = null;
    }

    @Override
    public boolean isOpened() {
        return swiping;
    }

    /**
     * Rebinds the open row in place by passing it back as the convert view with a null parent, so
     * only its content and buttons are refreshed; with no open row, the whole list is notified
     * instead. A negative position selects the group path, and getGroupView never assigns
     * position.
     */
    @Override
    public void refreshItem(){
        if(swipingItem == null)
            this.notifyDataSetChanged();
        else {
            if(swipingItem.position < 0)
                getGroupView(swipingItem.groupPosition, false, swipingItem, null);
            else
                getChildView(swipingItem.groupPosition, swipingItem.position, false, swipingItem, null);
        }
    }

    /**
     * Every child is selectable, so the list delivers child clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Both branches leave view as a ListItemView. A null view gets a new wrapper around freshly
     * built content. A reused view must already be a wrapper, because it is cast without a check.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            View itemView = buildChildView(groupPosition, childPosition, isLastChild, null, parent);

            view = new ListItemView(context);
            ((ListItemView) view).addItemView(itemView);
            ((ListItemView) view).callback = this;
        }
        else {
            // Rebinds into the wrapper's existing content view after resetting its swipe state,
            // before the buttons are reconsidered.
            View itemView = ((ListItemView) view).getItemView();
            ((ListItemView) view).resetSwipe(canSwipe());
            buildChildView(groupPosition, childPosition, isLastChild, itemView, parent);
        }
        ListItemView rawView = (ListItemView) view;
        rawView.showDivider = true;
        //设置item分割线颜色
        rawView.setDrawColor(getDrawColor());
        // 设置左侧功能按钮
        View[] leftViews = rawView.getButtons(ListItemView.FunctionViewPosition.left);
        // Existing buttons are kept for a custom view; texts replace them with new labels.
        if(leftViews != null && leftViews.length > 0){
            // Only a null answer from getLeftFunctionView rebuilds the labels. If getLeftTexts
            // returns null, the single getLeftText becomes a one-label array even when it is null
            // or empty, so a row that already had buttons keeps at least one label on that side.
            if(getLeftFunctionView(leftViews[0], groupPosition, childPosition) == null){
                String[] texts = getLeftTexts(groupPosition, childPosition);
                if(texts == null)
                    texts = new String[]{getLeftText(groupPosition, childPosition)};
                leftViews = new View[texts.length];
                for (int i = 0; i < texts.length; i ++)
                    leftViews[i] = createLabel(getLeftColors(groupPosition, childPosition) != null && getLeftColors(groupPosition, childPosition).length >= texts.length ? getLeftColors(groupPosition, childPosition)[i] : getLeftDefaultColor(groupPosition, childPosition), texts[i], getLeftTextSize(groupPosition, childPosition));
                rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
            }
            // Positions and swipe state are refreshed whether or not the labels were rebuilt.
            rawView.position = childPosition;
            rawView.groupPosition = groupPosition;
            rawView.resetSwipe(canSwipe());
        }
        else {
            // With no buttons yet, the order is: custom view, then the text array if non-empty,
            // then the single text if non-empty. If all are absent, the row gets no left buttons,
            // and the positions are left for the right-side code to set.
            View leftFunctionView = getLeftFunctionView(null, groupPosition, childPosition);
            if(leftFunctionView != null){
                leftViews = new View[]{leftFunctionView};
                rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                rawView.position = childPosition;
                rawView.groupPosition = groupPosition;
            }
            else {
                String[] texts = getLeftTexts(groupPosition, childPosition);
                if(texts != null && texts.length > 0){
                    leftViews = new View[texts.length];
                    for(int i = 0; i < leftViews.length; i ++ ){
                        // Left labels are added in one call, in the order of the texts.
                        leftViews[i] = createLabel(getLeftColors(groupPosition, childPosition) != null
                                        && getLeftColors(groupPosition, childPosition).length >= texts.length ? getLeftColors(groupPosition, childPosition)[i] : getLeftDefaultColor(groupPosition, childPosition)
                                , texts[i], getLeftTextSize(groupPosition, childPosition));
                    }
                    rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                    rawView.position = childPosition;
                    rawView.groupPosition = groupPosition;
                }
                else {
                    // A single non-empty text yields one label colored by getLeftDefaultColor,
                    // never by the color array.
                    String text = getLeftText(groupPosition, childPosition);
                    if(!TextUtils.isEmpty(text)){
                        leftViews = new View[]{createLabel(getLeftDefaultColor(groupPosition, childPosition), text, getLeftTextSize(groupPosition, childPosition))};
                        rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                        rawView.position = childPosition;
                        rawView.groupPosition = groupPosition;
                    }
                }
            }
        }



        //设置右侧功能按钮
        View[] rightViews = rawView.getButtons(ListItemView.FunctionViewPosition.right);
        // Buttons already exist, so they are replaced with new labels and the method returns.
        if(rightViews != null && rightViews.length > 0) {
            // Same rebuild rule as the left side. This branch always returns, so the code after
            // the if-else only runs for a row that had no right buttons.
            if(getRightFunctionView(rightViews[0], groupPosition, childPosition) == null){
                String[] texts = getRightTexts(groupPosition, childPosition);
                if(texts == null)
                    texts = new String[]{getRightText(groupPosition, childPosition)};
                rightViews = new View[texts.length];
                for (int i = 0; i < texts.length; i ++)
                    rightViews[i] = createLabel(getRightColors(groupPosition, childPosition) != null && getRightColors(groupPosition, childPosition).length >= texts.length ? getRightColors(groupPosition, childPosition)[i] : getRightDefaultColor(groupPosition, childPosition), texts[i], getRightTextSize(groupPosition, childPosition));
                rawView.addButtons(rightViews, ListItemView.FunctionViewPosition.right);
            }
            rawView.position = childPosition;
            rawView.groupPosition = groupPosition;
            rawView.resetSwipe(canSwipe());
            return view;
        }
        else {
            // Same order as the left side: custom view, text array, single text. The chosen views
            // are added after the if-else.
            View rightFunctionView = getRightFunctionView(null, groupPosition, childPosition);
            if(rightFunctionView != null)
                rightViews = new View[]{rightFunctionView};
            else {
                String[] texts = getRightTexts(groupPosition, childPosition);
                if(texts != null && texts.length > 0){
                    rightViews = new View[texts.length];
                    for(int i = 0; i < rightViews.length; i ++ ){
                        rightViews[i] = createLabel(getRightColors(groupPosition, childPosition) != null
                                && getRightColors(groupPosition, childPosition).length >= texts.length ? getRightColors(groupPosition, childPosition)[i]: getRightDefaultColor(groupPosition, childPosition), texts[i], getRightTextSize(groupPosition, childPosition));
                    }
                }
                else {
                    String text = getRightText(groupPosition, childPosition);
                    // With nothing to show on the right, the method returns here without assigning
                    // positions, so they are set only if left buttons were added above.
                    if(TextUtils.isEmpty(text))
                        return view;
                    rightViews = new View[]{createLabel(getRightDefaultColor(groupPosition, childPosition), text, getRightTextSize(groupPosition, childPosition))};
                }
            }
        }
        // The positions stored on the wrapper let refreshItem rebind it later.
        rawView.addButtons(rightViews, ListItemView.FunctionViewPosition.right);

        rawView.position = childPosition;
        rawView.groupPosition = groupPosition;
        return view;
    }

    /**
     * Same flow as getChildView, with -1 as the child position for every hook. Only groupPosition
     * is assigned here, never position.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            View itemView = buildGroupView(groupPosition, isExpanded, view, parent);
            view = new ListItemView(context);
            ((ListItemView) view).addItemView(itemView);
            ((ListItemView) view).callback = this;
        }
        else {
            View itemView = ((ListItemView) view).getItemView();
            ((ListItemView) view).resetSwipe(canSwipe());
            buildGroupView(groupPosition, isExpanded, itemView, parent);
        }
        ListItemView rawView = (ListItemView) view;
        rawView.showDivider = true;
        //设置item分割线颜色
        rawView.setDrawColor(getDrawColor());
        // 设置左侧功能按钮
        View[] leftViews = rawView.getButtons(ListItemView.FunctionViewPosition.left);
        if(leftViews != null && leftViews.length > 0){
            // As for children, a null custom view rebuilds the labels, and a null text array falls
            // back to one label from getLeftText.
            if(getLeftFunctionView(leftViews[0], groupPosition, -1) == null){
                String[] texts = getLeftTexts(groupPosition, -1);
                if(texts == null)
                    texts = new String[]{getLeftText(groupPosition, -1)};
                leftViews = new View[texts.length];
                for (int i = 0; i < texts.length; i ++)
                    leftViews[i] = createLabel(getLeftColors(groupPosition, -1) != null && getLeftColors(groupPosition, -1).length >= texts.length ? getLeftColors(groupPosition, -1)[i] : getLeftDefaultColor(groupPosition, -1), texts[i], getLeftTextSize(groupPosition, -1));
                rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
            }
            rawView.groupPosition = groupPosition;
            rawView.resetSwipe(canSwipe());
        }
        else {
            View leftFunctionView = getLeftFunctionView(null, groupPosition, -1);
            if(leftFunctionView != null){
                leftViews = new View[]{leftFunctionView};
                rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                rawView.groupPosition = groupPosition;
            }
            else {
                String[] texts = getLeftTexts(groupPosition, -1);
                if(texts != null && texts.length > 0){
                    leftViews = new View[texts.length];
                    for(int i = 0; i < leftViews.length; i ++ ){
                        leftViews[i] = createLabel(getLeftColors(groupPosition, -1) != null
                                        && getLeftColors(groupPosition, -1).length >= texts.length ? getLeftColors(groupPosition, -1)[i] : getLeftDefaultColor(groupPosition, -1)
                                , texts[i], getLeftTextSize(groupPosition, -1));
                    }
                    rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                    rawView.groupPosition = groupPosition;
                }
                else {
                    String text = getLeftText(groupPosition, -1);
                    if(!TextUtils.isEmpty(text)){
                        leftViews = new View[]{createLabel(getLeftDefaultColor(groupPosition, -1), text, getLeftTextSize(groupPosition, -1))};
                        rawView.addButtons(leftViews, ListItemView.FunctionViewPosition.left);
                        rawView.groupPosition = groupPosition;
                    }
                }
            }
        }



        //设置右侧功能按钮
        View[] rightViews = rawView.getButtons(ListItemView.FunctionViewPosition.right);
        if(rightViews != null && rightViews.length > 0) {
            if(getRightFunctionView(rightViews[0], groupPosition, -1) == null){
                String[] texts = getRightTexts(groupPosition, -1);
                if(texts == null)
                    texts = new String[]{getRightText(groupPosition, -1)};
                rightViews = new View[texts.length];
                for (int i = 0; i < texts.length; i ++)
                    rightViews[i] = createLabel(getRightColors(groupPosition, -1) != null && getRightColors(groupPosition, -1).length >= texts.length ? getRightColors(groupPosition, -1)[i] : getRightDefaultColor(groupPosition, -1), texts[i], getRightTextSize(groupPosition, -1));
                rawView.addButtons(rightViews, ListItemView.FunctionViewPosition.right);
            }
            rawView.groupPosition = groupPosition;
            rawView.resetSwipe(canSwipe());
            return view;
        }
        else {
            // Custom view first, then the text array, then the single text; the views are added
            // after the if-else.
            View rightFunctionView = getRightFunctionView(null, groupPosition, -1);
            if(rightFunctionView != null)
                rightViews = new View[]{rightFunctionView};
            else {
                String[] texts = getRightTexts(groupPosition, -1);
                if(texts != null && texts.length > 0){
                    rightViews = new View[texts.length];
                    for(int i = 0; i < rightViews.length; i ++ ){
                        rightViews[i] = createLabel(getRightColors(groupPosition, -1) != null
                                && getRightColors(groupPosition, -1).length >= texts.length ? getRightColors(groupPosition, -1)[i]: getRightDefaultColor(groupPosition, -1), texts[i], getRightTextSize(groupPosition, -1));
                    }
                }
                else {
                    String text = getRightText(groupPosition, -1);
                    // No right content: returns without assigning groupPosition unless left
                    // buttons were added.
                    if(TextUtils.isEmpty(text))
                        return view;
                    rightViews = new View[]{createLabel(getRightDefaultColor(groupPosition, -1), text, getRightTextSize(groupPosition, -1))};
                }
            }
        }
        rawView.addButtons(rightViews, ListItemView.FunctionViewPosition.right);

        rawView.groupPosition = groupPosition;
        return view;
    }

    /**
     * False tells the list view that item ids are not tied to the same data across changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }
}
