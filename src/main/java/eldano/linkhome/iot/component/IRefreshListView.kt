/*
 * Wraps a refresh list so that it stays registered as its own load-more listener and forwards load
 * requests to a listener stored separately. When no outside listener is set, onLoadMore tells the
 * inner list to finish loading right away. getAdapter unwraps the HeaderViewListAdapter that the
 * inner list holds, so callers get their own adapter back.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.util.AttributeSet
import android.widget.HeaderViewListAdapter
import android.widget.ListAdapter
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.base.components.RefreshListView

class IRefreshListView @JvmOverloads constructor(context:Context?, attrs: AttributeSet? = null): RefreshListView(context, attrs), ListViewLoadMore.OnLoadingListener{

    private var loadListener: ListViewLoadMore.OnLoadingListener? = null

    init {
        super.setOnLoadingListener(this)
    }

    override fun onLoadMore(more: ListViewLoadMore?) {
        if(loadListener != null) {
            loadListener?.onLoadMore(more)
        } else {
            listView.finishLoading()
        }
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun getAdapter(): ListAdapter? {
        if (listView.adapter == null) return null
        // The cast throws if the inner list's adapter is not a HeaderViewListAdapter.
        return (listView.adapter as HeaderViewListAdapter).getWrappedAdapter()
    }

    override fun setOnLoadingListener(listener: ListViewLoadMore.OnLoadingListener?) {
        loadListener = listener
        // Re-registers this object so the base always calls onLoadMore here; the caller's listener
        // is reached only through the forward.
        super.setOnLoadingListener(this)
    }
}
