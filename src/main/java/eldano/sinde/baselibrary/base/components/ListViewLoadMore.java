/*
 * Shows a hidden footer and asks for more data when scrolling stops at the end of the list. It
 * listens to its own scroll events: onScroll records the last visible index and the item count,
 * and onScrollStateChanged compares them once the list goes idle. When they match, it shows the
 * footer and calls OnLoadingListener once. isLoading blocks further requests until finishLoading
 * hides the footer again.
 */
package eldano.sinde.baselibrary.base.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import eldano.sinde.baselibrary.R;

/**
 * Description: 加载更多ListView
 */
public class ListViewLoadMore extends ListView implements AbsListView.OnScrollListener {
    View footerView;
    // 正在加载更多标志
    boolean isLoading = false;
    /**
     * The item count includes the footer row.
     */
    int totalItemCount;
    int lastVisibleItem;
    // 加载更多接口监听
    OnLoadingListener loadingListener;

    public ListViewLoadMore(Context context) {
        super(context);
        initFooter(context);
    }

    /** 完成加载 */
    public void finishLoading() {
        isLoading = false;
        footerView.findViewById(R.id.foot_layout).setVisibility(GONE);
    }

    /** 初始化底部成员标志 */
    void initFooter(Context context) {
        // The footer is added in every constructor, so ListView wraps any adapter set later in a
        // HeaderViewListAdapter.
        footerView = LayoutInflater.from(context).inflate(R.layout.foot_layout, null);
        addFooterView(footerView);
        footerView.findViewById(R.id.foot_layout).setVisibility(GONE);
        // The list registers itself as its own scroll listener; a later outside
        // setOnScrollListener call replaces it and stops load-more.
        setOnScrollListener(this);
    }

    public ListViewLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFooter(context);
    }

    public ListViewLoadMore(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFooter(context);
    }

    @Override
    public ListAdapter getAdapter() {
        return super.getAdapter();
    }

    public ListAdapter getWrappedAdapter() {
        ListAdapter adapter = super.getAdapter();
        if (adapter != null) {
            // The cast relies on the footer being added in the constructor.
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) adapter;
            return headerViewListAdapter.getWrappedAdapter();
        }
        return adapter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int itemCount) {
        // One past the last visible index. First 5 plus 10 visible gives 15, which equals a count
        // of 15 only when the footer row is on screen.
        lastVisibleItem = firstVisibleItem + visibleItemCount;
        totalItemCount = itemCount;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // 是否停止在最后一项
        if (lastVisibleItem == totalItemCount && scrollState == SCROLL_STATE_IDLE) {
            if (!isLoading) {
                // Set before the listener runs, so an idle event during loading does not request
                // again.
                isLoading = true;
                footerView.findViewById(R.id.foot_layout).setVisibility(View.VISIBLE);

                if (loadingListener != null)
                    loadingListener.onLoadMore(this);
            }
        }
    }

    public OnLoadingListener getOnLoadingListener() {
        return loadingListener;
    }

    public void setOnLoadingListener(OnLoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    /** 加载更多数据 */
    public interface OnLoadingListener {
        void onLoadMore(ListViewLoadMore listView);
    }
}
