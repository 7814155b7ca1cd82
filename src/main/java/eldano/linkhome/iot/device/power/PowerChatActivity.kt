/*
 * Charts one month's daily power sums. The month and its list of days come in through the intent.
 * The month total is shown above a chart whose x labels are the day numbers and whose one series,
 * "day", holds each day's sum. The labels and series are kept so that the navigation bar's right
 * button can rebuild the chart, switching between chart types 0 and 2.
 */
package eldano.linkhome.iot.device.power

import android.os.Bundle
import android.text.Html
import android.widget.TextView

import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.LoadSumMonth
import eldano.linkhome.model.LoadSumMonthDay
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.chat.ChartData
import eldano.sinde.baselibrary.chat.STChatView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class PowerChatActivity : AppNavigationActivity() {
	@FindById(id = R.id.tv1)
	private var tvSummary: TextView? = null
	@FindById(id = eldano.linkhome.iot.R.id.chatView)
	private var chatView: STChatView<String, Float>? = null

	@AutoSaveInActivity
	private var dailySums: ArrayList<LoadSumMonthDay>? = null
	private var monthSum: LoadSumMonth? = null

	override fun setupNavigation(navigationView: NavigationView?) {
		super.setupNavigation(navigationView)
		monthSum = intent.getSerializableExtra("month") as LoadSumMonth
		// A Chinese locale puts the month number before the title string; others use the short
		// name and a space, such as "Mar ", and a month outside 1 to 12 leaves only " ".
		navigationView!!.setTitle((if (DeviceUtils.isChinese(this)) monthSum!!.month.toString() else monthName(monthSum!!.month) + " ") + getString(eldano.linkhome.iot.R.string.electricity))
		navigationView.setRightButton(getString(eldano.linkhome.iot.R.string.change), null)
	}

	override fun onRightButtonClick() {
		super.onRightButtonClick()
		switchMode()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(eldano.linkhome.iot.R.layout.activity_power_chat)
		ViewInjector.inject(this)
		// A missing "daysSum" extra makes this cast throw.
		dailySums = intent.getSerializableExtra("daysSum") as ArrayList<LoadSumMonthDay>;

		monthSum = intent.getSerializableExtra("month") as LoadSumMonth
		val detail = String.format("<font color='#3386da'><big>%s</big></font> %s",
                monthSum!!.sum,
				resources.getString(eldano.linkhome.iot.R.string.du))

		tvSummary!!.text = getString(eldano.linkhome.iot.R.string.power_of_the_month)
		tvSummary!!.append("\n")
		tvSummary!!.append(Html.fromHtml(detail))
		var xyDatas = ArrayList<String>()
		val hashMap = HashMap<String, List<Float>>()
		var sums = ArrayList<Float>()
		// Days keep the order they came in; day 5 with sum 2.4 adds the label "5" and the value
		// 2.4 at the same index.
		for (day in dailySums!!) {
			xyDatas.add("" + day.day)
			sums.add(day.sum.toFloat())
		}
		hashMap.put("day", sums)
		val chartData: ChartData<String, Float> = ChartData(xyDatas as ArrayList<String>?, hashMap)
		chatView!!.setChartData(chartData)
		// Kept for switchMode, which rebuilds the chart from these same labels and series.
		labels = xyDatas
		series = hashMap
	}

	private var chartType = 0
	private var labels: List<String>? = null
	private var series: Map<String, List<Float>>? = null

	/**
	 * Redraws the same days as a line (type 2) after bars (type 0), and back again.
	 */
	private fun switchMode() {
		// Starts at 0, so the first tap selects 2 and the second returns to 0.
		chartType = if (chartType == 0) 2 else 0
		chatView!!.setChartData(ChartData(chartType, labels, series))
	}

	/**
	 * Returns an empty string for any value outside 1 to 12.
	 */
	private fun monthName(month: Int): String {
		when (month) {
			1 -> return "Jan"
			2 -> return "Feb"
			3 -> return "Mar"
			4 -> return "Apr"
			5 -> return "May"
			6 -> return "Jun"
			7 -> return "Jul"
			8 -> return "Aug"
			9 -> return "Sep"
			10 -> return "Oct"
			11 -> return "Nov"
			12 -> return "Dec"
		}
		return ""
	}
}
