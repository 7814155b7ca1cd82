/*
 * Binds a list of items to rows inflated from the simple switch layout, each row carrying a
 * ViewHolder with text, icon and switch views. getView inflates a row only when no recycled view
 * is given. It keeps the row's holder so that subclasses can reach it through getHolder right
 * after calling super.getView.
 */
package eldano.linkhome.iot.device.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.components.STSwitch

open class SwitchAdapter<T>(context: Context,protected var data: List<T>) : BaseAdapter() {

    protected val context: Context=context
    private var holder: ViewHolder? = null
    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(i: Int): T? {
        return data[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
        var convertView = view
        if (view == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_simple_switch, null)
            ViewHolder(convertView!!)
        }
        // This is overwritten on each getView call, so getHolder returns the holder of the row
        // most recently returned.
        this.holder = convertView!!.tag as SwitchAdapter<T>.ViewHolder?
        return convertView
    }

    protected fun getHolder(): ViewHolder? {
        return holder
    }

    inner class ViewHolder(view: View) {
        val textView: TextView?
        val iconView: ImageView
        val switchView: STSwitch

        init {
            textView = view.findViewById(R.id.tv1) as TextView
            iconView = view.findViewById(R.id.iv1) as ImageView
            switchView = view.findViewById(R.id.sw1) as STSwitch
            // Storing itself as the tag lets getView recover the holder from a recycled row.
            view.tag = this
        }
    }
}
