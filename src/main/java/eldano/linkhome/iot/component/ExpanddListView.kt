/*
 * Shows a load-more list that reports its full content height, so a scrolling parent shows all
 * rows.
 */
package eldano.linkhome.iot.component

import android.content.Context
import android.util.AttributeSet
import eldano.sinde.baselibrary.base.components.ListViewLoadMore

class ExpanddListView: ListViewLoadMore {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr){

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec becomes AT_MOST with MAX_VALUE shr 2, which keeps the size clear of the
        // two mode bits a MeasureSpec packs in.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
