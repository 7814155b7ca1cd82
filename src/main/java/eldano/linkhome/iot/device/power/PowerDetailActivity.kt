/*
 * Shows one month's electricity use as a summary line with the month's total and a list of per-day
 * totals. onCreate reads the month from the "month" intent extra and posts message 65536 to render
 * the summary. It then serializes the month to JSON and calls loadMonthDayLoadSum on a task-pool
 * thread; if handleApiResult accepts the result, its items are posted as message 65537.
 * handleMessage stores that list in days and binds it to DaySumAdapter. The navigation right
 * button opens PowerChatActivity with days and month, and does nothing while days is still null.
 */
package eldano.linkhome.iot.device.power

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.LoadSumMonth
import eldano.linkhome.model.LoadSumMonthDay
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.HSListViewAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

class PowerDetailActivity : AppNavigationActivity() {
    @FindById(id = R.id.tv1)
    private var summaryView: TextView? = null

    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    private var month: LoadSumMonth? = null
    @AutoSaveInActivity
    private var days: ArrayList<LoadSumMonthDay>? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        // Chinese locales get the bare month number before the electricity string; others get the
        // short English name plus a space, so month 3 gives "Mar " followed by that string.
        this.month = intent.getSerializableExtra("month") as LoadSumMonth
        navigationView!!.setTitle(
            (if (DeviceUtils.isChinese(this)) this.month!!.month.toString() else
                StringBuilder().append(monthName(this.month!!.month)).append(" ")).toString() + getString(
                eldano.linkhome.iot.R.string.electricity
            )
        )
        navigationView.setRightButton(getString(eldano.linkhome.iot.R.string.change), null)
    }

    /**
     * Maps 1 through 12 to three-letter English names; any other value yields an empty string,
     * which leaves only the electricity text in the title.
     */
    private fun monthName(month: Int): String {
        return when (month) {
            1 -> "Jan"
            2 -> "Feb"
            3 -> "Mar"
            4 -> "Apr"
            5 -> "May"
            6 -> "Jun"
            7 -> "Jul"
            8 -> "Aug"
            9 -> "Sep"
            10 -> "Oct"
            11 -> "Nov"
            12 -> "Dec"
            else -> ""
        }
    }

    override fun handleMessage(msg: Message): Boolean {
        when {
            msg.what == 65536 -> {
                // The total is wrapped in a colored big-font tag and passed through Html.fromHtml
                // so that only the number is styled; the unit string follows after a space.
                val summary = String.format(
                    "<font color='#3386da'><big>%s</big></font> %s",
                    this.month!!.sum,
                    resources.getString(eldano.linkhome.iot.R.string.du)
                )
                summaryView!!.text = getString(eldano.linkhome.iot.R.string.power_of_the_month)
                summaryView!!.append("\n")
                summaryView!!.append(Html.fromHtml(summary))
            }
            msg.what == 65537 -> {
                // Kept in days so onRightButtonClick can forward the same list; until this arrives,
                // the chart is not opened.
                this.days = msg.obj as ArrayList<LoadSumMonthDay>
                listView!!.adapter = DaySumAdapter(this, this.days!!)
            }
        }
        return super.handleMessage(msg)
    }

    /**
     * Forwards the same month and day list this screen shows, so the chart opens on identical
     * data.
     */
    override fun onRightButtonClick() {
        super.onRightButtonClick()
        if (this.days == null) return
        val intent = Intent(this, PowerChatActivity::class.java)
        intent.putExtra("daysSum", this.days)
        intent.putExtra("month", this.month)
        startActivity(intent)
    }

    /**
     * 日用电列表适配器
     */
    private inner class DaySumAdapter(c: Context, l: List<LoadSumMonthDay>) :
        HSListViewAdapter<LoadSumMonthDay, Any>(c, l) {

        /**
         * A row is inflated only when convertView is null; in both cases the Holder is read back
         * from the view's tag.
         */
        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                view = this.inflater.inflate(eldano.linkhome.iot.R.layout.adapter_device_sum_month, null)
                // the holder attaches itself to the view as its tag
                HSListViewAdapter.Holder(view)
            }
            val holder = view!!.tag as HSListViewAdapter.Holder

            val day = getItem(position) as LoadSumMonthDay

            // Chinese locales show the day number followed by the day string, so day 5 becomes "5"
            // plus that string; other locales use the English ordinal.
            val text = if (DeviceUtils.isChinese(context))
                String.format(
                    "%s%s",
                    day.day,
                    this@PowerDetailActivity.getString(eldano.linkhome.iot.R.string.day)
                )
            else
                ordinalSuffix(day.day)

            holder.text1!!.text = text

            val sum = String.format(
                "<font color='#3386da'>%s</font> %s",
                day.sum,
                this@PowerDetailActivity.getResources().getString(eldano.linkhome.iot.R.string.du)
            )
            holder.text2!!.text = Html.fromHtml(sum)
            // image2 is hidden on every row, including recycled ones, so rows never show it.
            holder.image2!!.visibility = View.GONE

            return view
        }

        /**
         * Returns English ordinals for 1 through 31, for example 12 gives "12th" and 22 gives
         * "22nd"; values outside that range give an empty string.
         */
        private fun ordinalSuffix(day: Int): String {
            return if (day == 1)
                "1st"
            else if (day == 2)
                "2nd"
            else if (day == 3)
                "3rd"
            else if (3 <= day && 20 >= day)
                // In practice this covers 4 through 20, because 3 is matched above; 11 gives
                // "11th".
                day.toString() + "th"
            else if (day == 21)
                "21st"
            else if (day == 22)
                "22nd"
            else if (day == 23)
                "23rd"
            else if (23 <= day && 30 >= day)
                day.toString() + "th"
            else if (day == 31)
                "31st"
            else
                ""
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_power_detail)
        ViewInjector.inject(this)

        //获取用电量
        this.month = this.intent.getSerializableExtra("month") as LoadSumMonth
        // The summary is rendered as soon as month is read, before the per-day list has loaded.
        this.sendEmptyMessage(65536)

        // The service call runs off the main thread, and its results reach the UI only through the
        // posted message; nothing is posted when handleApiResult rejects the result, so the list
        // stays empty.
        ThreadPools.getTaskPool().execute {
            val result = HomeService.getInstance(this@PowerDetailActivity)
                .loadMonthDayLoadSum(CommonUtils.toJson(this@PowerDetailActivity.month))

            if (handleApiResult(result))
                sendMessage(
                    obtainMessage(
                        65537,
                        result.items
                    )
                )
        }
    }
}
