/*
 * Shows one editable name row per DeviceChild and writes every edit straight back into that child.
 * The first row is labelled as the device name and later rows as numbered children. Each
 * NameHolder adds one TextWatcher to its input when the row view is created, and that watcher
 * stays for the life of the view.
 */
package eldano.linkhome.iot.device.adapter

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import eldano.linkhome.iot.R
import eldano.linkhome.model.DeviceChild
import eldano.sinde.baselibrary.base.HSListViewAdapter

class EditDeviceNameAdapter<T>(context: Context, data: List<T>) : HSListViewAdapter<T, Any>(context, data) {

    override fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
        var convertView = view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_edit_device_name, null)
            NameHolder(convertView!!)
        }

        val holder = convertView!!.tag as Holder
        val item = getItem(i) as DeviceChild
        // The tag must be set before the setText below, because setText fires the watcher, which
        // reads the tag. This way the text lands on the item now bound, not on the one a recycled
        // row held before.
        holder.input1.tag = item
        if (i == 0) holder.text1.text = context.getString(R.string.device_name)
        else holder.text1.text = String.format(context.getString(R.string.device_child_name), "" + i)
        holder.input1.setText(item.title)
        return convertView
    }

    private inner class NameHolder(view: View) : Holder(view) {
        private val nameWatcher = object: TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Write the edited text back to the child bound to this row
                val child = input1.tag as DeviceChild
                child?.title = s.toString()
            }

        }

        init {
            input1.addTextChangedListener( nameWatcher)
        }
    }
}
