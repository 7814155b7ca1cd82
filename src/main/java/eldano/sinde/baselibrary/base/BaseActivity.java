/*
 * Base for the app's activities. setContentView wraps every layout in an IRootView holding a
 * vertical contentLayout, so overlays and navigation bars can be added around the content.
 * Messages sent through the activity go to UiHandler on the main looper, which offers them to
 * handleMessage before the shared built-in handling. A static count of started instances tells
 * AppDelegate when the app enters the foreground or background. Annotated fields are saved and
 * restored through BaseFragment helpers, @PerformAfterOnCreate methods run once creation is done,
 * and both the back key and an edge swipe pass through handleBackPressed.
 */
package eldano.sinde.baselibrary.base;

import android.app.Application;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import eldano.sinde.baselibrary.utility.PerformAfterOnCreate;

/**
 * Activity 基类：主线程消息（与 BaseFragment 相同的内置消息码），返回键链，根视图与覆盖层，Fragment 切换。
 * 布局层次：rootView(IRootView) > contentLayout > [导航(NavigationActivity), 内容视图]，覆盖层加在 rootView 上。
 */
public class BaseActivity extends AbstractBaseActivity {

    /**
     * Started BaseActivities of the process; the application is in the background when it drops to 0.
     */
    private static int startedCount = 0;

    /**
     * The handler is created with the instance, so messages can be sent before onCreate; they are
     * handled only while the activity is not finishing.
     */
    private final UiHandler handler = new UiHandler(this);
    private IRootView rootView;
    LinearLayout contentLayout;
    private View contentView;
    private Fragment currentFragment;
    /**
     * -1 means no swipe is being tracked; otherwise the field holds the x of a press that began at
     * the left edge.
     */
    private float slideStartX = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set.
        setupWindow();
        super.onCreate(savedInstanceState);
        // Fields are restored inside super.onCreate, so a subclass that calls super first already
        // sees the saved values.
        if (savedInstanceState != null)
            BaseFragment.restoreAnnotatedFields(this, savedInstanceState);
    }

    /**
     * Runs after the subclass onCreate has returned, so @PerformAfterOnCreate methods see the fields
     * it assigned.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // getDeclaredMethods covers only the runtime class, so annotated methods in superclasses
        // do not run, and the order of several annotated methods is not defined.
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(PerformAfterOnCreate.class)) {
                try {
                    m.setAccessible(true);
                    m.invoke(this);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    // A failure inside an annotated method is rethrown with its own cause and
                    // stops creation, while an access failure is only logged.
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        BaseFragment.saveAnnotatedFields(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Application application = getApplication();
        // Counting across activities keeps a switch from A to B silent: B starts (2) before A
        // stops (1), so only the first start and the last stop reach AppDelegate. The inForeground
        // test avoids reporting the foreground twice.
        if (++startedCount == 1 && application instanceof AppDelegate && !((AppDelegate) application).inForeground)
            ((AppDelegate) application).onEnterForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Application application = getApplication();
        if (--startedCount == 0 && application instanceof AppDelegate)
            ((AppDelegate) application).onEnterBackground();
    }

    /**
     * Called from onCreate before any content view; the status bar is translucent and navigation
     * bars reserve its height.
     */
    protected void setupWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * True while the status bar is translucent, i.e. layouts reserve its height themselves.
     */
    @Override
    public boolean isImmersive() {
        // This override reports the translucent status flag, not the platform's immersive mode, so
        // callers of isImmersive get that meaning here.
        return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
    }

    public static int getStatusBarHeight(Context context) {
        // The system dimension is looked up by name, and 0 is returned where it does not exist.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Routed through setContentView(View) so overrides of that form also run for layout ids.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Each call builds a new root and content layout, so overlays and navigation from an
        // earlier call are dropped with the old root.
        rootView = new IRootView(this);
        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        rootView.addView(contentLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Height 0 with weight 1 lets the content fill the height left over by the other children
        // of contentLayout.
        contentLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        contentView = view;
        super.setContentView(rootView);
    }

    /**
     * The view given to setContentView.
     */
    public View getContentView() {
        return contentView;
    }

    public IRootView getRootView() {
        return rootView;
    }

    /**
     * Adds an overlay above the content; the back key removes the top one first.
     */
    public void addView(View view) {
        // An overlay without layout params is given match_parent both ways, so it covers the whole
        // root.
        if (view.getLayoutParams() == null)
            view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView.addView(view);
    }

    public void removeView(View view) {
        rootView.removeView(view);
    }

    public View findCachedView(int id) {
        // Nothing is cached; this is a plain findViewById.
        return findViewById(id);
    }

    public Handler getHandler() {
        return handler;
    }

    public Message obtainMessage(int what, Object obj) {
        return handler.obtainMessage(what, obj);
    }

    public Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return handler.obtainMessage(what, arg1, arg2, obj);
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    public void sendEmptyMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    /**
     * Runs on the main thread before the built-in codes (65538 show/update loading, 65539 toast,
     * 65542 message dialog, 65543 hide loading). Return true to consume the message.
     */
    protected boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onBackPressed() {
        // The Activity's own onBackPressed never runs; finishing happens only in
        // defaultBackPressed.
        handleBackPressed();
    }

    /**
     * The back chain: interceptBackPressed, then defaultBackPressed. Returns true when consumed.
     */
    protected boolean handleBackPressed() {
        if (interceptBackPressed())
            return true;
        return defaultBackPressed();
    }

    protected boolean interceptBackPressed() {
        return false;
    }

    /**
     * Hides the keyboard and finishes unless shouldFinish says otherwise.
     */
    protected boolean defaultBackPressed() {
        hideKeyboard();
        // True is returned even when shouldFinish says no, so the back key is always consumed.
        if (shouldFinish())
            finish();
        return true;
    }

    protected boolean shouldFinish() {
        return true;
    }

    /**
     * Called after the back key removed an overlay.
     */
    protected void onTopViewRemoved() {
    }

    /**
     * Swipe right from the left edge goes back, unless this returns false.
     */
    protected boolean isSlidingEnabled() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (isSlidingEnabled()) {
            // The edge is 20 dp and the swipe must exceed a third of the screen width. At density
            // 3 on a 1080-pixel screen, a press within 60 pixels of the edge that lifts more than
            // 360 pixels further right goes back.
            float edge = 20 * getResources().getDisplayMetrics().density;
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
                slideStartX = ev.getX() <= edge ? ev.getX() : -1;
            else if (ev.getAction() == MotionEvent.ACTION_UP && slideStartX >= 0) {
                boolean slid = ev.getX() - slideStartX > getResources().getDisplayMetrics().widthPixels / 3f;
                slideStartX = -1;
                if (slid) {
                    onBackPressed();
                    // Once the lifting event has triggered back, it is not passed to the views.
                    return true;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null)
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : getWindow().getDecorView().getWindowToken(), 0);
    }

    public void showKeyBoard(EditText editText) {
        if (editText == null)
            return;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows fragment in containerId (adding it under tag the first time) and hides the current one.
     * A null fragment is ignored.
     */
    public void switchFragment(Fragment fragment, int containerId, String tag) {
        // Switching to the fragment already shown does nothing.
        if (fragment == null || fragment == currentFragment)
            return;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (currentFragment != null)
            transaction.hide(currentFragment);
        if (fragment.isAdded())
            transaction.show(fragment);
        else
            transaction.add(containerId, fragment, tag);
        currentFragment = fragment;
        if (fragment instanceof BaseFragment)
            ((BaseFragment) fragment).setActivity(this);
        // commitAllowingStateLoss lets a switch happen after the state was saved without an
        // exception, though that change may be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    public Fragment currentFragment() {
        return currentFragment;
    }

    /**
     * The root view left the window: a loading dialog still showing would leak it.
     */
    void onRootViewDetached() {
        handler.dismissLoading();
    }

    /**
     * The back key while the loading dialog shows closes the dialog.
     */
    void onProcessDialogBack() {
        handler.dismissLoading();
    }

    /**
     * Bound to the main looper and holding the activity weakly, like BaseFragment's handler.
     */
    private static class UiHandler extends UiMessageHandler {
        WeakReference<BaseActivity> activityRef;

        UiHandler(BaseActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<BaseActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseActivity activity = activityRef.get();
            // The weak reference lets a finished activity be collected while messages for it are
            // queued; those messages are then dropped.
            if (activity == null || activity.isFinishing())
                return;
            // The activity's hook runs first and can consume the message before the built-in
            // codes.
            if (activity.handleMessage(msg))
                return;
            handleUiMessage(activity, msg);
        }
    }
}
