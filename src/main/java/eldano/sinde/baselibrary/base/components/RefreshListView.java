/*
 * A SwipeRefreshLayout that creates its own ListViewLoadMore as its first child and passes
 * adapter, divider, click and load-more calls through to it. Pull-to-refresh and load-more thus
 * live in one widget. Refreshes from the layout reach a listener typed with this class through the
 * internal swipeListener.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import eldano.sinde.baselibrary.R;

/**
 * Description: 附加滑动Layout可带下拉功能
 */
public class RefreshListView extends SwipeRefreshLayout {
    protected ListViewLoadMore listView;
    private OnRefreshListener refreshListener;

    public RefreshListView(Context context) {
        super(context);
        initListView(context);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListView(context);
    }

    /** 初始化列表 */
    private void initListView(final Context context) {
        // The list is created in each constructor and added at index 0 as the layout's scrolling
        // child, with a half-dp divider.
        listView = new ListViewLoadMore(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(layoutParams);
        listView.setCacheColorHint(context.getResources().getColor(R.color.transparent));
        listView.setDivider(context.getResources().getDrawable(R.color.half_white_88));
        listView.setDividerHeight((int) (0.5 *
                context.getResources().getDisplayMetrics().density));
        addView(listView, 0);

        setProgressBackgroundColorSchemeColor(getResources().getColor(R.color.half_white_55));
    }

    /** Also equal to the wrapped list view */
    @Override
    public boolean equals(Object o) {
        // layout.equals(list) is true, but the list's own Object equality stays false for the
        // layout.
        return (o == this) || o == listView;
    }

    public ListAdapter getAdapter() {
        return listView.getAdapter();
    }

    /**
     * Sets an {@link android.widget.ListAdapter} for the inner list view
     */
    public void setAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    public void setDivider(Drawable drawable) {
        // The default height is half a dp, truncated: 1 px at density 3, and 0 below density 2.
        setDivider(drawable, (int) (0.5 * getResources().getDisplayMetrics().density));
    }

    /** Sets the divider drawable and height for divider of {@link android.widget.ListView} */
    public void setDivider(Drawable drawable, int dividerHeight) {
        listView.setDivider(drawable);
        listView.setDividerHeight(dividerHeight);
    }

    public Drawable getDivider() {
        return listView.getDivider();
    }

    public AdapterView.OnItemClickListener getOnItemClickListener() {
        return listView.getOnItemClickListener();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        listView.setOnItemLongClickListener(listener);
    }

    public void setOnLoadingListener(ListViewLoadMore.OnLoadingListener onLoadingListener) {
        listView.setOnLoadingListener(onLoadingListener);
    }

    /** 滑动监听 */
    public void setOnRefreshListener(OnRefreshListener listener) {
        // swipeListener is always the one registered with the superclass; the caller's listener is
        // stored and may be null, in which case refreshes are ignored.
        super.setOnRefreshListener(swipeListener);
        this.refreshListener = listener;
    }

    /** 滑动刷新监听 */
    private SwipeRefreshLayout.OnRefreshListener swipeListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshListener != null) {
                refreshListener.onRefresh(RefreshListView.this);
            }
        }
    };

    public interface OnRefreshListener {
        void onRefresh(RefreshListView refreshLayout);
    }
}
