/*
 * Shows a device's power use: the current power and monthly sum fields, a total over all months,
 * and a list of monthly sums where each row opens a detail screen. onCreate reads the LoadSum and
 * device id from the intent and fills the two fields from the LoadSum through message 65536. It
 * then fetches the monthly sums on the task pool, passes them to handleMessage as message 65537,
 * and starts polling. Each poll runs on the task pool, writes to the views on the UI thread and
 * reposts itself through the handler. onStop cancels polling and onRestart resumes it.
 */
package eldano.linkhome.iot.device.power

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.component.RoundBgTextView
import eldano.linkhome.model.LoadSum
import eldano.linkhome.model.LoadSumMonth
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.base.HSListViewAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

import java.io.Serializable

class PowerActivity : AppNavigationActivity() {
	/**
	 * Comes from the "loadSum" extra; its JSON form is the request for the monthly sums, and its
	 * deviceId is copied onto a tapped month.
	 */
	private var loadSum: LoadSum? = null
	/**
	 * Comes from the "deviceId" extra; each poll requests the daily load for this id.
	 */
	private var deviceId: String? = null
	@FindById(id = R.id.tv1)
	private var tvTotalUsage: TextView? = null
	@FindById(id = R.id.tv2)
	private var tvMonthSum: TextView? = null
	@FindById(id = R.id.tv3)
	private var tvCurrPower: TextView? = null
	@FindById(id = R.id.lv1)
	private var monthList: ListView? = null
	@FindById(id = eldano.linkhome.iot.R.id.titleTV)
	private var titleView: TextView? = null
	@FindById(id = eldano.linkhome.iot.R.id.backIV)
	private var backView: ImageView? = null
	// Set while the screen is stopped; polling waits for it to show again.
	private var stopped = false
	/**
	 * One shared Runnable instance, so removeCallbacks can find and cancel a pending poll by
	 * identity.
	 */
	private val nextPoll = Runnable { pollLoadSum() }

	// Refreshes the current power and monthly sum, then schedules itself again after 5 seconds.
	private fun pollLoadSum() {
		// The network call runs off the main thread; the views are touched only inside
		// runOnUiThread.
		ThreadPools.getTaskPool().execute {
			val resp = HomeService.getInstance(this@PowerActivity).loadDailyLoadSum(deviceId)
			// On a failed result nothing is shown, but the reschedule below still runs.
			if (handleApiResult(resp)) {
				val data = resp.data
				runOnUiThread {
					val tv1 = getCurrPowerView()
					tv1!!.text = data.currPower.toString()
					val tv2 = getMonthSumView()
					tv2!!.text = data.sumOfMonth.toString()
				}
			}
			// Reschedules after every attempt, even a failed one, so polling continues every 5
			// seconds while the screen shows and is not finishing; one poll at most waits.
			runOnUiThread {
				getHandler().removeCallbacks(nextPoll)
				if (!stopped && !isFinishing) getHandler().postDelayed(nextPoll, 5000)
			}
		}
	}

	override fun onStop() {
		super.onStop()
		// The flag is set here so that a poll still running on the pool does not repost when it
		// reaches its reschedule step.
		stopped = true
		getHandler().removeCallbacks(nextPoll)
	}

	override fun onRestart() {
		super.onRestart()
		stopped = false
		// Polls again at once instead of waiting the 5 second delay.
		pollLoadSum()
	}

    fun getMonthSumView(): TextView? {
		return tvMonthSum
	}

    fun getCurrPowerView(): TextView? {
		return tvCurrPower
	}

	override fun setupNavigation(navigationView: NavigationView?) {
		super.setupNavigation(navigationView)
		// The navigation bar gets a title but is hidden; the screen shows its own titleView, which
		// onCreate fills.
		navigationView!!.setTitle(getString(eldano.linkhome.iot.R.string.power_use_info))
		navigationView.setVisibility(View.GONE)
	}

	override fun handleMessage(msg: Message): Boolean {
		when (msg.what) {
			// Fills both fields from the LoadSum passed in the intent before any poll result
			// arrives; a null sumOfMonth shows as empty.
			65536 -> {
				tvMonthSum!!.text = loadSum!!.sumOfMonth ?: ""
				tvCurrPower!!.text = loadSum!!.currPower.toString()
				return super.handleMessage(msg)
			}
			65537 -> {
				// Adds up every month's sum as a float: sums 12.5 and 30 give 42.5, and an empty
				// list shows "0.0".
				val months = msg.obj as List<LoadSumMonth>
				var sumFloat = 0f
				for (loadSumMonth in months) {
					val sum = loadSumMonth.sum
					sumFloat += sum.toFloat()
				}
				tvTotalUsage!!.text = "" + sumFloat.toString()
				// Builds a new adapter for each 65537 message.
				monthList!!.adapter = MonthAdapter(this, months)
			}
		}
		return super.handleMessage(msg)
	}

	@OnClick(ids = [R.id.backIV])
	fun onClick(view: View) {
		onBackPressed()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(eldano.linkhome.iot.R.layout.activity_power)
		ViewInjector.inject(this)
		// Without an immersive status bar, drop the space reserved for it above the title bar.
		if (!isImmersive()) {
			val layoutParams = titleView!!.layoutParams as RelativeLayout.LayoutParams
			// Subtracts the status bar height from the top margin; an 80 px margin with a 24 px
			// bar leaves 56 px.
			layoutParams.topMargin = layoutParams.topMargin - BaseActivity.getStatusBarHeight(this)
			titleView!!.layoutParams = layoutParams
			val backViewParams = backView!!.layoutParams as RelativeLayout.LayoutParams
			backViewParams.topMargin = backViewParams.topMargin - BaseActivity.getStatusBarHeight(this)
			backView!!.layoutParams = backViewParams
		}
		titleView!!.text = getString(eldano.linkhome.iot.R.string.power_use_info)
		// Throws if the intent has no extras, and the cast fails if "loadSum" is missing.
		loadSum = intent.extras!!.getSerializable("loadSum") as LoadSum
		deviceId = intent.getStringExtra("deviceId")
		ThreadPools.getTaskPool().execute {
			val resp = HomeService.getInstance(this@PowerActivity).loadMonthLoadSum(CommonUtils.toJson(loadSum))
			if (handleApiResult(resp)) {
				// The items become msg.obj for the 65537 branch, so the list is built in
				// handleMessage and not on the pool thread.
				sendMessage(obtainMessage(65537, resp.items))
			}
		}
		// Shows the intent values at once, while the monthly fetch and the first poll are still
		// running.
		sendEmptyMessage(65536)
		pollLoadSum()
	}

	@OnItemClick(ids = [R.id.lv1])
	fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		val intent = Intent(this, PowerDetailActivity::class.java)
		val month = parent.getItemAtPosition(position) as LoadSumMonth
		// The detail screen gets the month with this screen's device id attached.
		month.deviceId = loadSum!!.deviceId
		intent.putExtra("month", month as Serializable)
		startActivity(intent)
	}

	private inner class MonthAdapter(context: Context, list: List<LoadSumMonth>) : HSListViewAdapter<LoadSumMonth, Any>(context, list) {

		/**
		 * Maps 1 to 12 to short English names; any other value, such as 0 or 13, gives an empty
		 * string.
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

        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
			var convertView = convertView
			// Inflates a row only when no recycled view is given; a recycled row reuses the holder
			// kept in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(eldano.linkhome.iot.R.layout.adapter_device_sum_month, null)
				HSListViewAdapter.Holder(convertView)
			}
			val holder = convertView!!.tag as HSListViewAdapter.Holder
			val loadSumMonth = getItem(position) as LoadSumMonth
			// A Chinese locale shows the month number followed by the month string; other locales
			// show the short name, such as "Mar" for 3.
			if (DeviceUtils.isChinese(context)) {
				holder.text1.text = String.format("%s%s", loadSumMonth.month, getString(eldano.linkhome.iot.R.string.month))
			} else {
				holder.text1.text = monthName(loadSumMonth.month)
			}
			// Shows the sum in blue followed by the unit string, turned into styled text by
			// Html.fromHtml.
			var detail = String.format("<font color='#3386da'>%s</font> %s", loadSumMonth.sum, this@PowerActivity.resources.getString(eldano.linkhome.iot.R.string.du))
			holder.text2.text = Html.fromHtml(detail)
			holder.image1.setImageResource(eldano.linkhome.iot.R.mipmap.img_list_month)
			(holder.text1 as RoundBgTextView).setCircleHidden(true)
			return convertView
		}
	}
}
