/*
 * Shows a grid of five contact channels and opens ContactUsDetailActivity for the one tapped.
 * onCreate builds a list of ContactItem entries, each pairing a label, an icon and a short type
 * code, and hands the list to ContactGridAdapter. The click listener reads the tapped item back
 * from the grid. It then forwards that item's type code, together with the Device received in this
 * activity's own intent, to the detail screen, which switches on the same codes.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView

class ContactUsActivity : AppNavigationActivity() {
    /**
     * Set in onCreate from the "device" extra and passed on unchanged to the detail screen; it
     * stays null if the extra is absent or not a Device.
     */
    private var device: Device? = null
    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view?.setTitle(getString(R.string.contact_us))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_us)
        // The safe cast leaves device null instead of throwing when the extra is missing or of
        // another type.
        device = intent.getSerializableExtra("device") as? Device

        // The order of additions is the grid order. The third argument is the type code the detail
        // screen matches on (WX, QQ, TW, FB, GO), so a code changed here must also be changed
        // there.
        val list: MutableList<ContactItem> = mutableListOf()
        list.add(ContactItem(getString(R.string.wechat), R.mipmap.img_weixin, "WX"))
        list.add(ContactItem(getString(R.string.qq), R.mipmap.img_qq, "QQ"))
        list.add(ContactItem(getString(R.string.twitter), R.mipmap.img_twitter, "TW"))
        list.add(ContactItem(getString(R.string.facebook), R.mipmap.img_facebook, "FB"))
        list.add(ContactItem(getString(R.string.google), R.mipmap.img_google, "GO"))

        findViewById<GridView>(R.id.gv).adapter = ContactGridAdapter(list)

        findViewById<GridView>(R.id.gv).onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val intent = Intent(this, ContactUsDetailActivity::class.java)
                // getItemAtPosition goes through the adapter's getItem, so this cast holds as long
                // as the adapter is built from ContactItem values.
                val item: ContactItem = parent.getItemAtPosition(position) as ContactItem
                intent.putExtra("type", item.type)
                intent.putExtra("device", device)
                startActivity(intent)
            }
    }

    private data class ContactItem(val title: String, val iconRes: Int, val type: String) {
        override fun toString(): String = "Model(title=$title, resId=$iconRes, type=$type)"
    }

    private inner class ContactGridAdapter(val items: List<ContactItem>) : BaseAdapter() {

        fun getItemAt(position: Int): ContactItem {
            return items[position]
        }

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Any = getItemAt(position)

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Reuses convertView when the grid passes one back and inflates a new view only otherwise.
         * ViewHolder stores itself as the view's tag in its init block, which is why the result of
         * ViewHolder(v) is not kept and the tag cast below works for both new and recycled views.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var v = convertView
            if (v == null) {
                v = View.inflate(this@ContactUsActivity, R.layout.adapter_contact_us, null)
                ViewHolder(v)
            }
            val holder = v!!.tag as ViewHolder
            val item = getItemAt(position)
            holder.icon?.setImageResource(item.iconRes)
            holder.label?.text = item.title
            return v
        }

        /**
         * Looks up the icon and label once per inflated view, so recycled views skip findViewById.
         */
        private inner class ViewHolder(v: View) {
            var icon: ImageView? = null
            var label: TextView? = null

            init {
                icon = v.findViewById(eldano.msales.smarthome.R.id.iv1)
                label = v.findViewById(eldano.msales.smarthome.R.id.tv1)
                v.setTag(this)
            }
        }

    }
}
