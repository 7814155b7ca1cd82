/*
 * Base fragment that keeps fields marked @AutoSaveInActivity across state saving, builds its
 * content view once through the abstract createContentView, and routes posted and sent messages
 * through a FragmentHandler. onSaveInstanceState writes the marked fields into the Bundle under
 * their field names, and onCreate reads them back before creating the handler. The ready flag is
 * set in onCreate and onCreateView and cleared in onDestroyView. viewDestroyed tells onCreateView
 * whether the cached root view can be reused.
 */
package eldano.sinde.baselibrary.base;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * <p>
 * fragment 基类
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Created in onCreate; every send and post method checks it for null, so calls made before
     * onCreate are dropped.
     */
    protected Handler handler;
    /**
     * Set in onActivityCreated only when the host is a BaseActivity, or by setActivity; stays null
     * for other hosts.
     */
    private BaseActivity activity;
    private View rootView;
    boolean ready = false;
    private boolean viewDestroyed = false;

    /**
     * Scans only fields declared by the runtime class itself, not inherited ones, and stores each
     * marked non-null value under its field name. Serializable is tested before Parcelable, so a
     * value implementing both is saved as Serializable. Any other type throws RuntimeException and
     * aborts the save.
     */
    static void saveAnnotatedFields(Object target, Bundle outState) {
        Class clazz = target.getClass();
        Field[] fs = clazz.getDeclaredFields();
        for (Field f : fs) {
            if (f.isAnnotationPresent(AutoSaveInActivity.class)){
                try {
                    f.setAccessible(true);
                    Object obj = f.get(target);
                    if (obj == null)
                        continue;
                    if (obj.getClass() == int.class)
                        outState.putInt(f.getName(), (int) obj);
                    else if (obj.getClass() == float.class)
                        outState.putFloat(f.getName(), (float) obj);
                    else if (obj.getClass() == double.class)
                        outState.putDouble(f.getName(), (double) obj);
                    else if (obj instanceof Serializable)
                        outState.putSerializable(f.getName(), (Serializable) obj);
                    else if (obj instanceof Parcelable)
                        outState.putParcelable(f.getName(), (Parcelable) obj);
                    else
                        throw new RuntimeException(obj.getClass().getName() + " is not simple type or not implement Serializable,Parcelable");
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Sets each marked field whose name is a key in the bundle. Fields with no saved entry, such
     * as those that were null when saved, keep their current value.
     */
    static void restoreAnnotatedFields(Object target, Bundle savedInstanceState) {
        Class clazz = target.getClass();
        Field[] fs = clazz.getDeclaredFields();
        for (Field f : fs) {
            if (f.isAnnotationPresent(AutoSaveInActivity.class)) {
                try {
                    if (savedInstanceState.containsKey(f.getName())) {
                        Object obj = savedInstanceState.get(f.getName());
                        f.setAccessible(true);
                        f.set(target, obj);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof BaseActivity)
            activity = (BaseActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            restoreAnnotatedFields(this, savedInstanceState);
        handler = new FragmentHandler(this);
        ready = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ready = true;
        // The first call, or one after onDestroyView, builds a new root through createContentView.
        // Otherwise the same view object is returned again and only re-laid out, so
        // createContentView is not called a second time.
        if (rootView == null || viewDestroyed) {
            viewDestroyed = false;
            rootView = createContentView(inflater, container, savedInstanceState);
        } else {
            rootView.requestLayout();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
        ready = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Fields are written before super so they are in the bundle that onCreate later receives.
        saveAnnotatedFields(this, outState);
        super.onSaveInstanceState(outState);
    }

    public abstract View createContentView(LayoutInflater inflater, ViewGroup container,
                                           Bundle savedInstanceState);

    @Override
    public void onStop() {
        super.onStop();
    }

    void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    // 切换至主UI线程，让这个Runnable运行在UI线程中。
    public void post(Runnable r) {
        if (handler != null)
            handler.post(r);
    }

    /**
     * Subclasses return true to consume a message before FragmentHandler passes it on to
     * handleUiMessage.
     */
    protected boolean interceptMessage(Message msg) {
        return false;
    }

    public void sendMessage(Message msg) {
        if (handler != null)
            handler.sendMessage(msg);
    }

    public void sendEmptyMessage(int what) {
        if (handler != null)
            handler.sendEmptyMessage(what);
    }

    public Message obtainMessage(int what, Object obj) {
        if (handler != null)
            return handler.obtainMessage(what, obj);
        else
            return Message.obtain(getHandler(), what, obj);
    }

    public BaseActivity getHostActivity() {
        return activity;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * The view from createContentView; throws when there is none yet.
     */
    public View requireView() {
        View view = getView();
        if (view == null)
            throw new IllegalStateException("Fragment " + this + " has no view");
        return view;
    }

    public android.app.Activity requireActivity() {
        android.app.Activity activity = getActivity();
        if (activity == null)
            throw new IllegalStateException("Fragment " + this + " is not attached to an activity");
        return activity;
    }

    /**
     * Looks a view up in this fragment's view; subclasses may cache the lookups.
     */
    public View findCachedView(int id) {
        return getView() == null ? null : getView().findViewById(id);
    }

    public void clearViewCache() {
    }

    /**
     * Holds the fragment weakly so queued messages do not keep it alive. A message is dropped if
     * the fragment has been collected, has no activity, or its activity is finishing.
     */
    private static class FragmentHandler extends UiMessageHandler {
        WeakReference<BaseFragment> fragmentRef;

        public FragmentHandler(BaseFragment f) {
            super();
            fragmentRef = new WeakReference<BaseFragment>(f);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing())
                return;
            // interceptMessage gets first refusal; only unconsumed messages reach handleUiMessage
            // with the current activity.
            if (fragment.interceptMessage(msg))
                return;
            handleUiMessage(fragment.getActivity(), msg);
        }
    }
}
