/*
 * Base fragment that gives subclasses empty hooks for setup and data loading. Whenever its view is
 * created inside a NavigationActivity, it asks that activity to bind its current navigation view
 * again before normal view creation continues.
 */
package eldano.sinde.baselibrary.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 以继承重写的方式规范Fragment的ui，数据初始化。
 * 创建视图时，若宿主为 NavigationActivity 且其导航不为空，则重新绑定导航。
 *  --------- 需要接收导航的子类重写 attachNavigation 方法
 * */
public abstract class STFragment extends BaseFragment {

    /**
     * 供子类重写，默认为空实现
     */
    @SuppressWarnings("JavadocReference")
    protected void onReady() {

    }

    /**
     * 供子类重写，默认为空实现
     */
    @SuppressWarnings("JavadocReference")
    protected void onInitData() {

    }

    public String getStringRes(int id) {
        return getHostActivity().getString(id);
    }

    /**
     * 是否自动加载，默认为 false
     */
    @SuppressWarnings("JavadocReference")
    protected boolean isAutoLoad() {
        return false;
    }

    /**
     * 需要接收导航时，重写这个方法
     * */
    public void attachNavigation(NavigationView navigation){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                             Bundle savedInstanceState) {
            // Rebinds only when the host is a NavigationActivity, that activity already has a
            // navigation view and this fragment is added; the returned view still comes from the
            // superclass.
            if(getActivity() instanceof NavigationActivity){
                NavigationActivity activity = (NavigationActivity)getActivity();
                if(activity.getNavigationView()!=null && this.isAdded())
                    activity.bindNavigation(activity.getNavigationView());
            }

        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
