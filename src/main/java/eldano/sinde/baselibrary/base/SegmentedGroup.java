package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import eldano.sinde.baselibrary.R;

/**
 * Configurable switch buttons group.
 * <p>
 * Contains common logic to make group of checkable controls appear like one
 * switch button group.
 */
public class SegmentedGroup extends RadioGroup {

    private int tintColor;
    private int checkedTextColor = 0xFFFFFFFF;
    private int uncheckedTextColor = 0xFFFFFFFF;

    private Resources resources;

    private int strokeWidth;
    Integer leftCheckedRes;
    Integer leftUncheckedRes;
    Integer rightCheckedRes;
    Integer rightUncheckedRes;

    Integer singleCheckedRes;
    Integer singleUncheckedRes;

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = getResources();
        // The XML constructor and the code constructor start from different tint colours;
        // setTintColor overrides either.
        tintColor = 0xffff0000;
        // One dp is converted to pixels and truncated. For example, density 2.0 gives 2 px and
        // density 0.75 gives 0 px.
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
    }

    public SegmentedGroup(Context context) {
        super(context);
        resources = getResources();
        tintColor = 0xffffffff;
        strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());
    }

    /**
     * Both resources must be GradientDrawables or the casts throw. mutate() gives each button its
     * own drawable state, so colouring one does not recolour other users of the same resource. The
     * checked shape is filled with the tint; the unchecked one is only outlined.
     */
    private void styleButton(RadioButton button, int checked,
                             int unchecked) {
        // The first matching row wins. Pressed comes first, so a pressed button shows grey whether
        // or not it is checked.
        ColorStateList colorStateList = new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_pressed },
                new int[] { -android.R.attr.state_pressed,
                        -android.R.attr.state_checked },
                new int[] { -android.R.attr.state_pressed,
                        android.R.attr.state_checked } }, new int[] {
                0xFF888888, uncheckedTextColor, checkedTextColor });
        button.setTextColor(colorStateList);

        Drawable checkedDrawable = resources.getDrawable(checked)
                .mutate();
        Drawable uncheckedDrawable = resources
                .getDrawable(unchecked).mutate();

        ((GradientDrawable) checkedDrawable).setColor(tintColor);
        ((GradientDrawable) uncheckedDrawable).setStroke(strokeWidth, tintColor);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{-android.R.attr.state_checked}, uncheckedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);

        button.setBackground(stateListDrawable);

    }

    /**
     * Restyles every child, so all children must be RadioButtons. With no children this does
     * nothing, and one child gets the single drawables. Two or more children get left, middle and
     * right drawables; for example, four children give left, middle, middle, right.
     */
    public void updateAppearance() {
        RadioButton radioButton;
        int checkRes;
        int uncheckRes;

        int count = super.getChildCount();

        if (count <= 1) {
            if (count != 1) {
            return;
        } else if (this.singleCheckedRes == null) {
                radioButton = (RadioButton) getChildAt(0);
                checkRes = R.drawable.radio_checked_default;
                uncheckRes = R.drawable.radio_unchecked_default;
            } else {
                // With exactly one child, count - 1 is 0, the same child as the branch above.
                radioButton = (RadioButton) getChildAt(count - 1);
                // setStateDrawable sets both single fields together, so the unchecked one is
                // non-null here. The same holds for the left and right pairs.
                checkRes = this.singleCheckedRes;
                uncheckRes = this.singleUncheckedRes;
            }
            this.styleButton(radioButton, checkRes, uncheckRes);
            return;
        } else {
            View child = getChildAt(0);
            RadioGroup.LayoutParams firstParams = (LayoutParams) child
                    .getLayoutParams();
            // Every child except the last gets a negative right margin of one stroke width, so
            // neighbouring outlines overlap into one line. The new params keep only width, height
            // and weight.
            RadioGroup.LayoutParams firstMarginParams = new RadioGroup.LayoutParams(firstParams.width, firstParams.height, firstParams.weight);
            firstMarginParams.setMargins(0, 0, -strokeWidth, 0);
            child.setLayoutParams(firstMarginParams);

            if(leftCheckedRes!=null) {
                RadioButton left = (RadioButton) getChildAt(0);
                styleButton(left, leftCheckedRes, leftUncheckedRes);
            } else {
                RadioButton left = (RadioButton) getChildAt(0);
                styleButton(left, R.drawable.radio_checked_left, R.drawable.radio_unchecked_left);
            }

            int i = 1;

            while(true) {
                // With two children the loop exits at once and no middle drawable is used.
                if(i >= count - 1) {
                    if(rightCheckedRes == null) {
                        radioButton = (RadioButton) getChildAt(count - 1);
                        checkRes = R.drawable.radio_checked_right;
                        uncheckRes = R.drawable.radio_unchecked_right;
                    } else {
                        radioButton = (RadioButton) getChildAt(count - 1);
                        checkRes = this.rightCheckedRes;
                        uncheckRes = this.rightUncheckedRes;
                    }
                    break;
                }

                styleButton((RadioButton)getChildAt(i), R.drawable
                        .radio_checked_middle, R.drawable
                        .radio_unchecked_middle);
                View view = getChildAt(i);
                LayoutParams childParams = (LayoutParams)view.getLayoutParams();
                LayoutParams childMarginParams = new LayoutParams(childParams.width, childParams.height, childParams.weight);
                childMarginParams.setMargins(0, 0, -strokeWidth, 0);
                view.setLayoutParams(childMarginParams);
                ++i;
            }
        }

        this.styleButton(radioButton, checkRes, uncheckRes);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present after inflation are styled here. Children added later stay
        // unstyled until updateAppearance is called.
        updateAppearance();
    }

    /**
     * Sets the state drawables used when the group has a single child view.
     * */
    public void setStateDrawable(int singleUncheckedRes, int singleCheckedRes){

        this.singleCheckedRes = singleCheckedRes;
        this.singleUncheckedRes = singleUncheckedRes;

        updateAppearance();
    }

    /**
     * Sets the state drawables for the first and the last child views.
     * */
    public void setStateDrawable(int leftUncheckedRes, int leftCheckedRes,
                                int rightUncheckedRes, int rightCheckedRes){

        this.leftUncheckedRes = leftUncheckedRes;
        this.leftCheckedRes = leftCheckedRes;

        this.rightCheckedRes = rightCheckedRes;
        this.rightUncheckedRes = rightUncheckedRes;

        updateAppearance();
    }

    /**
     * Sets the color of checked/unchecked states to a single color, which will be used as both stroke
     * and background colors (depending on the state).
     */
    public void setTintColor(final int tintColor) {
        this.tintColor = tintColor;
        updateAppearance();
    }

    /**
     * Sets the color of checked/unchecked states to a color with different text colors for those states.
     *
     * @param tintColor color of the stroke in unchecked state and of the background in checked state.
     * @param checkedTextColor color of the text in checked state.
     */
    public void setTintColor(final int tintColor, final int checkedTextColor) {
        this.tintColor = tintColor;
        this.checkedTextColor = checkedTextColor;
        updateAppearance();
    }

    /**
     * Sets the color of checked/unchecked states as well as different text colors for those states.
     *
     * @param tintColor color of the stroke in unchecked state and of the background in checked state.
     * @param uncheckedTextColor color of the text in unchecked state.
     * @param checkedTextColor color of the text in checked state.
     */
    public void setTintColor(final int tintColor, final int uncheckedTextColor, final int checkedTextColor) {

        this.tintColor = tintColor;
        this.checkedTextColor = checkedTextColor;
        this.uncheckedTextColor = uncheckedTextColor;
        updateAppearance();
    }

}
