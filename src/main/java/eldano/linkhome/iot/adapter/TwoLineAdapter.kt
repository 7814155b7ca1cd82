/*
 * Renders rows from the adapter_two_line layout and remembers the holder of the most recently
 * bound row, which getHolder and applyMargins then act on, so subclasses call them after
 * getItemView for the row being styled.
 */
package eldano.linkhome.iot.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.SectionListAdapter
import eldano.sinde.baselibrary.base.components.STSwitch

open class TwoLineAdapter(context: Context, data: List<Any>) :
        SectionListAdapter<Any, Any>(context, data){
    private var holder:TwoLineHolder? = null

    override fun getItemView(i:Int,view:View?,viewGroup:ViewGroup?):View{
        var vLayout = view
        if(view==null) {
            vLayout = this.inflater.inflate(R.layout.adapter_two_line, null)
            // The new holder is not kept in a variable; the next step reads it back from the
            // view's tag, so the tag must hold a TwoLineHolder by then.
            TwoLineHolder(vLayout!!)
        }

        this.holder = vLayout!!.tag as TwoLineHolder
        this.viewHolder = this.holder

        return vLayout
    }

    protected fun getHolder():TwoLineHolder?{
        return this.holder
    }

    protected fun applyMargins(topM:Int,bottomM:Int){
        var layout = this.holder!!.layout1
        var rLayoutParams = layout.layoutParams as RelativeLayout.LayoutParams
        var rDM = this.context!!.resources!!.displayMetrics
        // Converts dp to pixels and keeps the left and right margins, e.g. top 8 at density 3
        // becomes 24 px; the existing LayoutParams object is changed in place.
        rLayoutParams.setMargins(rLayoutParams.leftMargin,
                (topM * rDM.density).toInt(),
                rLayoutParams.rightMargin,
                (bottomM * rDM.density).toInt())
    }

    class TwoLineHolder(view:View):ViewHolder(view){
        /**
         * The switch id comes from another package's R class; the nullable cast allows a layout
         * without that view.
         */
        private var switchView:STSwitch? = view.findViewById(eldano.msales.smarthome.R.id.sw1) as STSwitch?
        fun getSwitch():STSwitch?{
            return this.switchView
        }
    }
}
