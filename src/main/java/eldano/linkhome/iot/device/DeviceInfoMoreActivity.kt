/*
 * Shows a read-only list of details for a Device passed in the launching intent under the key
 * "device". onCreate builds InfoItem rows in a fixed order and uses rows with an empty title as
 * spacers. It hands the rows to InfoAdapter, which draws spacers with an empty-row layout and
 * every other row as a title and value pair with the icon hidden.
 */
package eldano.linkhome.iot.device

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.device.adapter.SimpleOneLineTwoAdapter
import eldano.linkhome.model.Device
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class DeviceInfoMoreActivity : AppNavigationActivity() {
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    private var device: Device? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.device_info))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_info_more)
        ViewInjector.inject(this)

        // The cast throws if the extra is missing or is not a Device, so callers must always
        // supply it.
        device = intent.getSerializableExtra("device") as Device
        val data = ArrayList<InfoItem>()

        data.add(InfoItem("", -1, ""))

        data.add(InfoItem(getString(R.string.device_type), -1, device!!.typeName))
        data.add(InfoItem("", -1, ""))
        data.add(InfoItem(getString(R.string.device_timezone), 4, device!!.timezone))
        // The MAC row is optional, so the list holds six rows without it and seven with it,
        // counting the three spacer rows.
        if (device?.mac != null) {
            data.add(InfoItem(getString(R.string.device_mac), 0, device!!.mac))
        }

        data.add(InfoItem("", -1, ""))
        data.add(InfoItem(getString(R.string.device_firmware_version), -1, device!!.firmware))
        listView!!.adapter = InfoAdapter(this, data)
    }

    private class InfoAdapter(context: Context?, data: MutableList<InfoItem>) : SimpleOneLineTwoAdapter(context, data) {

        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val type = getItemViewType(position)
            var v = convertView
            // Type 1 comes from getItemViewType for spacer rows; a recycled view handed in for
            // that type is reused as is and only inflated when absent.
            if (type == 1) {
                if (v == null) {
                    v = inflater.inflate(R.layout.layout_empty_row, null)
                }
            } else {
                v = super.getItemView(position, v, parent)
            }
            if (type == 0) {
                // Text rows fill the base adapter's viewHolder fields with the item's title and
                // value and hide its image.
                val item = getItem(position) as InfoItem
                viewHolder.text1.text = item.title
                viewHolder.text2.text = item.value
                viewHolder.image1.visibility = View.GONE
            }
            return v!!
        }

        // rows with an empty title are spacer rows
        override fun getItemViewType(position: Int): Int {
            // Spacer detection rests only on the title, so any row added with an empty title is
            // drawn as a blank row whatever its value.
            val item = items[position] as InfoItem
            if (item.title.equals("", true)) {
                return 1
            }
            return 0
        }

        /**
         * Two view types let ListView keep spacer views and text views in separate recycle pools,
         * so a spacer view is not handed back for a text row.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }
    }

    private class InfoItem(val title: String, private val function: Int, val value:String?)
}
