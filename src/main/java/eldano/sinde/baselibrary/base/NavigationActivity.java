/*
 * Wraps BaseActivity so that every content view set through setContentView(View) gets a
 * NavigationView above it, and routes that bar's clicks. NavigationView calls onNavigationClick,
 * which lets consumeEvent take a click first and otherwise goes back or calls onRightButtonClick.
 * Subclasses shape the bar through the hooks hasBackButton, isNavigationHidden and
 * setupNavigation, which run in that order once the bar exists. After each switchFragment the bar
 * is handed to the new fragment when it is an STFragment.
 */
package eldano.sinde.baselibrary.base;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 带导航栏的 Activity：导航栏位于内容视图之上，左侧按钮返回，右侧按钮回调 onRightButtonClick。
 */
public class NavigationActivity extends BaseActivity {

    private NavigationView navigationView;

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        navigationView = new NavigationView(this);
        // Index 0 puts the bar before the content that super.setContentView added, so it sits on
        // top of that content in contentLayout.
        contentLayout.addView(navigationView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!hasBackButton())
            navigationView.setBackVisibility(View.GONE);
        if (isNavigationHidden())
            navigationView.setVisibility(View.GONE);
        // Runs last, after the visibility hooks; an override that skips super loses the default
        // background.
        setupNavigation(navigationView);
    }

    /**
     * Null until setContentView runs.
     */
    public NavigationView getNavigationView() {
        return navigationView;
    }

    /**
     * Sets up the navigation bar once it exists; subclasses set title and buttons here.
     */
    protected void setupNavigation(NavigationView view) {
        view.setBackgroundResource(eldano.sinde.baselibrary.R.color.base_navigation);
    }

    /**
     * Hands the navigation bar to the current STFragment.
     */
    public void bindNavigation(NavigationView navigation) {
        Fragment fragment = currentFragment();
        if (fragment instanceof STFragment)
            ((STFragment) fragment).attachNavigation(navigation);
    }

    @Override
    public void switchFragment(Fragment fragment, int containerId, String tag) {
        super.switchFragment(fragment, containerId, tag);
        // Before setContentView there is no bar to hand over, so the bind is skipped; a null
        // fragment is skipped too.
        if (navigationView != null && fragment != null)
            bindNavigation(navigationView);
    }

    /**
     * Clicks on the navigation buttons: consumeEvent first, then back (left) or
     * onRightButtonClick (right, if hasRightAction).
     */
    void onNavigationClick(boolean isLeftEvent, int itemId) {
        if (consumeEvent(isLeftEvent, itemId, 0))
            return;
        // When hasRightAction returns false, right-button clicks do nothing.
        if (isLeftEvent)
            onBackPressed();
        else if (hasRightAction())
            onRightButtonClick();
    }

    /**
     * Return true to take a navigation click (eventId 0 = click) before the default handling.
     */
    protected boolean consumeEvent(boolean isLeftEvent, int itemId, int eventId) {
        return false;
    }

    /**
     * By default the right button goes to the current STFragment's onInitData.
     */
    protected void onRightButtonClick() {
        Fragment fragment = currentFragment();
        if (fragment instanceof STFragment)
            ((STFragment) fragment).onInitData();
    }

    protected boolean hasRightAction() {
        return true;
    }

    protected boolean hasBackButton() {
        return true;
    }

    protected boolean isNavigationHidden() {
        return false;
    }
}
