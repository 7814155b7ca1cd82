/*
 * Shows the customer-service accounts for one contact channel, chosen by the "type" extra (WX, TW,
 * QQ, GO or FB) sent from ContactUsActivity. onCreate reads type and device, fills the notice text
 * for that channel and then starts loadContactsAsync. That method posts the device's agent and the
 * type from a pool thread, stores the returned ContactDetailItem list and sets the ListView
 * adapter on the UI thread. ContactDetailAdapter reads type back from the activity through its
 * context to build row labels. Each row's copy control puts the channel string on the clipboard
 * and sends a message to the activity's handler.
 */
package eldano.linkhome.iot.device

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.SectionListAdapter
import eldano.sinde.baselibrary.utility.ThreadPools
import org.json.JSONObject

class ContactUsDetailActivity : AppNavigationActivity() {
    /**
     * Defaults to "QQ" until onCreate overwrites it with the intent extra; it is read by
     * setupNavigation and by the adapter through its context.
     */
    var type: String = "QQ"
        private set
    var device: Device? = null
        private set
    /**
     * Empty until a request succeeds, then replaced as a whole by the response list.
     */
    var items: List<ContactDetailItem>

    init {
        items = mutableListOf()
    }

    /**
     * 异步任务：获取返回list.
     */
    private fun loadContactsAsync() {
        // Runs off the UI thread; the request body is a JSON object with exactly two keys, agent
        // and type, for example type "WX".
        ThreadPools.getTaskPool().execute(Runnable {
            val body = JSONObject()
            body.put("agent", device!!.agent)
            body.put("type", type)
            // The success callback casts the parsed data to a ContactDetailItem list, stores it in
            // items and builds the adapter inside runOnUiThread, since views may only be touched
            // on the UI thread. The error callback does nothing, so a failed request leaves the
            // list view without an adapter.
            UserSession.getInstance().requestAuthorized(
                ApiPaths.v1Url(ApiPaths.appSupportPath)!!,
                body.toString(),
                ContactDetailItem::class.java,
                true,
                null,
                { data, message ->
                    items = data as List<ContactDetailItem>
                    runOnUiThread(Runnable {
                        findViewById<ListView>(R.id.lv1).setAdapter(ContactDetailAdapter(this, items))
                    })
                },
                { ecode: Int?, emsg: String?, url: String? -> })
        })
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        // A type code not listed here leaves the title as the base class set it.
        when (type) {
            "WX" -> view!!.setTitle(getString(R.string.wechat_customer_service))
            "TW" -> view!!.setTitle(getString(R.string.twitter_customer_service))
            "QQ" -> view!!.setTitle(getString(R.string.qq_customer_service))
            "GO" -> view!!.setTitle(getString(R.string.google_customer_service))
            "FB" -> view!!.setTitle(getString(R.string.facebook_customer_service))
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Requires the "type" extra; without it the !! throws before the layout is set.
        type = intent.getStringExtra("type")!!
        device = intent.getSerializableExtra("device") as? Device
        setContentView(R.layout.activity_contact_us_detail)

        // 显示公告
        var resId = 0
        // resId stays 0 for an unknown code, and the check below then leaves the notice TextView
        // with its layout text.
        when (type) {
            "WX" -> resId = R.string.contact_us_detail_wechat_info
            "TW" -> resId = R.string.contact_us_detail_twitter_info
            "QQ" -> resId = R.string.contact_us_detail_qq_info
            "GO" -> resId = R.string.contact_us_detail_google_info
            "FB" -> resId = R.string.contact_us_detail_facebook_info
            else -> {
            }
        }
        if (resId != 0) findViewById<TextView>(R.id.noticeTV).setText(getString(resId))

        // Called last, so type and device have already been read when the request body is built.
        loadContactsAsync()
    }

    class ContactDetailAdapter(context: Context, data: List<ContactDetailItem>) :
        SectionListAdapter<ContactDetailItem?, Any?>(context, data) {
        /**
         * Recomputed on every access from the activity's current type; an unknown code falls back
         * to the WeChat service title.
         */
        private val serviceTitle: String
            get() {
                var serviceTitle = 0
                when ((context as ContactUsDetailActivity).type) {
                    "WX" -> serviceTitle = R.string.wechat_customer_service
                    "TW" -> serviceTitle = R.string.twitter_customer_service
                    "QQ" -> serviceTitle = R.string.qq_customer_service
                    "GO" -> serviceTitle = R.string.google_customer_service
                    "FB" -> serviceTitle = R.string.facebook_customer_service
                    else -> serviceTitle = R.string.wechat_customer_service
                }
                return context.getString(serviceTitle)
            }

        /**
         * Same lookup for the platform label, except that an unknown code falls back to the
         * Facebook name.
         */
        private val platformName: String
            get() {
                var platformName = 0
                when ((context as ContactUsDetailActivity).type) {
                    "WX" -> platformName = R.string.wechat
                    "TW" -> platformName = R.string.twitter
                    "QQ" -> platformName = R.string.qq
                    "GO" -> platformName = R.string.google
                    "FB" -> platformName = R.string.facebook
                    else -> platformName = R.string.facebook
                }
                return context.getString(platformName)
            }

        override fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
            var convertView = view
            val item = getItem(i) as ContactDetailItem
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_contact_detail, null)
                viewHolder = ViewHolder(convertView)
            }
            viewHolder = convertView!!.tag as ViewHolder
            // Rows are numbered from 1: row 0 shows serviceTitle followed by "1", row 1 by "2",
            // and so on.
            viewHolder.text1.text = serviceTitle + (i + 1)
            viewHolder.text2.text = platformName + ":" + item.channel
            // item is captured per call, so a recycled view gets a new listener bound to the row
            // it now shows, and the copied text always matches the visible channel.
            viewHolder.text3.setOnClickListener(View.OnClickListener { v: View? ->
                val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.text = item.channel
                // message 65539 carries the copy-success text to the activity's handler
                val handler: Handler = (context as ContactUsDetailActivity).handler
                handler.sendMessage(
                    handler.obtainMessage(
                        65539,
                        context.getString(R.string.copy_success)
                    )
                )
            })
            return convertView
        }
    }

    //region ContactDetailItem
    class ContactDetailItem(val icon: Int?, val title: String?, val suTitle: String?, val channel: String) {
        /**
         * Equal when all four fields match, with two null values counting as equal.
         */
        override fun equals(obj: Any?): Boolean {
            if (this === obj) return true
            if (obj !is ContactDetailItem) return false

            if (icon != obj.icon) return false
            if (title != obj.title) return false
            if (suTitle != obj.suTitle) return false
            return channel == obj.channel
        }

        /**
         * Combines the same four fields in the same order with the usual 31 multiplier, counting
         * null as 0, so items that are equal always share a hash code.
         */
        override fun hashCode(): Int {
            var result = icon?.hashCode() ?: 0
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (suTitle?.hashCode() ?: 0)
            result = 31 * result + channel.hashCode()
            return result
        }

        override fun toString(): String = "Model(icon=$icon, title=$title, suTitle=$suTitle, channel=$channel)"
    } //endregion
}
