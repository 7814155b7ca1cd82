/*
 * Shows a fixed list of three icons and, on a tap, opens WebActivity on a bundled HTML page chosen
 * by the row's position. IconAdapter holds the icon IDs in the same order as the position branches
 * in the click listener, so rows 0, 1 and 2 pair the first, second and third icon with the first,
 * second and third page. ViewInjector fills listView from its FindById annotation, so onCreate
 * sets the layout and injects before touching the list.
 */
package eldano.linkhome.iot.mine.thirdload

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView

import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.WebActivity
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.click.ThrottledItemClickListener
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class IntegrationActivity : AppNavigationActivity() {
    /**
     * Filled by ViewInjector.inject in onCreate and null before that call.
     */
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(eldano.linkhome.iot.R.string.third_load))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_integration)
        ViewInjector.inject(this)
        listView!!.adapter = IconAdapter()
        // Taps reach onThrottledItemClick through ThrottledItemClickListener rather than a plain
        // OnItemClickListener.
        listView!!.onItemClickListener = object : ThrottledItemClickListener() {
            override fun onThrottledItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Each branch adds a "title" and a "url" extra to this one intent, which is
                // started after the branches whatever the position.
                val intent = Intent(this@IntegrationActivity, WebActivity::class.java)
                if (position == 0) {
                    intent.putExtra("title", getString(eldano.linkhome.iot.R.string.how_to_use_echo))
                    // The first two pages each have two asset files picked by
                    // DeviceUtils.isChinese; the third row uses one page for every locale.
                    val str = if (DeviceUtils.isChinese(this@IntegrationActivity)) {
                        "file:///android_asset/amazon_echo.html"
                    } else {
                        "file:///android_asset/amazon_echo_english.html"
                    }
                    intent.putExtra("url", str)
                } else if (position == 1) {
                    intent.putExtra("title", getString(eldano.linkhome.iot.R.string.how_to_use_google_home))
                    val str = if (DeviceUtils.isChinese(this@IntegrationActivity)) {
                        "file:///android_asset/google_home.html"
                    } else {
                        "file:///android_asset/google_home_english.html"
                    }
                    intent.putExtra("url", str)
                } else if (position == 2) {
                    intent.putExtra("title", getString(eldano.linkhome.iot.R.string.how_to_use_tmall))
                    val str = "file:///android_asset/tmall.html"
                    intent.putExtra("url", str)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Inner class so getView can inflate rows with the activity as context.
     */
    private inner class IconAdapter : BaseAdapter() {
        /**
         * Drawable resource IDs; their order must match the position branches in the click
         * listener, or icons and pages will pair up wrongly.
         */
        private val icons = ArrayList<Int>()

        init {
            icons.add(eldano.linkhome.iot.R.mipmap.img_amazon_echo)
            icons.add(eldano.linkhome.iot.R.mipmap.img_googlehome)
            icons.add(eldano.linkhome.iot.R.mipmap.img_tianmao)
        }

        fun getIconId(position: Int): Int? {
            return icons[position]
        }

        override fun getCount(): Int {
            return icons.size
        }

        override fun getItem(position: Int): Any? {
            return getIconId(position)
        }

        /**
         * The row position doubles as its ID, so the id handed to the click listener equals the
         * position.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            // Reuses a recycled row when the list passes one in, inflating
            // adapter_integration_list only when convertView is null.
            if (view == null) {
                view = View.inflate(this@IntegrationActivity, eldano.linkhome.iot.R.layout.adapter_integration_list, null)
            }
            // Looks up iv1 in the row on every call, since no view holder is kept.
            val imageView = view!!.findViewById<View>(R.id.iv1) as ImageView
            imageView.setImageResource(icons[position])
            return view
        }
    }
}
