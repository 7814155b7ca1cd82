/*
 * Builds the bar in code: a back TextView on the left, a single-line title centred, and a right
 * TextView hidden until setRightButton shows it. All buttons share this view as their click
 * listener, and onClick forwards each click to the hosting NavigationActivity as (isLeftEvent,
 * view id); in any other context clicks are dropped. When the hosting BaseActivity is immersive,
 * top padding of the status bar height keeps the buttons below the status bar.
 */
package eldano.sinde.baselibrary.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eldano.sinde.baselibrary.R;

/**
 * 导航栏：左侧返回按钮，居中标题，右侧文字或图标按钮。状态栏透明时预留状态栏高度。
 */
public class NavigationView extends RelativeLayout implements View.OnClickListener {

    private TextView backButton;
    private TextView titleView;
    private TextView rightButton;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Converts dips to pixels: at a density of 3 each row of the bar is 144 px high.
        int height = (int) (48 * density);
        if (context instanceof BaseActivity && ((BaseActivity) context).isImmersive())
            setPadding(0, BaseActivity.getStatusBarHeight(context), 0, 0);

        backButton = createButton(context, R.id.navigation_back);
        backButton.setText(R.string.base_back);
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        backParams.addRule(ALIGN_PARENT_LEFT);
        addView(backButton, backParams);

        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.base_white));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine(true);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        titleParams.addRule(CENTER_HORIZONTAL);
        addView(titleView, titleParams);

        rightButton = createButton(context, R.id.navigation_right);
        rightButton.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(rightButton, rightParams);
    }

    private TextView createButton(Context context, int id) {
        TextView button = new TextView(context);
        button.setId(id);
        button.setTextColor(getResources().getColor(R.color.base_white));
        button.setGravity(Gravity.CENTER);
        // The 12dp side padding widens the touch area; at density 2 this is 24 px on each side.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, 0, padding, 0);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (getContext() instanceof NavigationActivity)
            ((NavigationActivity) getContext()).onNavigationClick(v == backButton, v.getId());
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Shows the right button with text, or with icon when text is null.
     */
    public void setRightButton(String text, Bitmap icon) {
        // Text and icon are set independently, so both show when both are given, and a null icon
        // removes an icon set earlier.
        rightButton.setText(text);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null,
                icon == null ? null : new BitmapDrawable(getResources(), icon), null);
        rightButton.setVisibility(VISIBLE);
    }

    /**
     * Disables the right button, e.g. while a save is running.
     */
    public void setActionEnabled(boolean enabled) {
        rightButton.setEnabled(enabled);
        // Half alpha only dims the button; it is setEnabled(false) that stops its clicks from
        // reaching onClick.
        rightButton.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Takes View visibility constants; NavigationActivity passes GONE when hasBackButton is false.
     */
    public void setBackVisibility(int visibility) {
        backButton.setVisibility(visibility);
    }

    public int getBackVisibility() {
        return backButton.getVisibility();
    }
}
