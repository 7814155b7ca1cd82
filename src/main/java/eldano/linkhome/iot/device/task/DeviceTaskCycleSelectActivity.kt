/*
 * Lets the user choose on which days a Timer repeats, either every day or a set of weekdays, and
 * returns the edited Timer to the caller. onCreate reads the Timer from the "timer" extra and
 * builds the rows: an everyday row, a spacer and Monday to Sunday. It pre-checks those rows from
 * the Timer. onItemClick keeps the everyday row and the weekday rows mutually exclusive. On back,
 * defaultBackPressed writes the checked rows into the Timer and sets it as the result, so it
 * relies on onCreate having set both the timer and the adapter.
 */
package eldano.linkhome.iot.device.task

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.model.Timer
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.HSListViewAdapter
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ViewInjector

class DeviceTaskCycleSelectActivity : AppNavigationActivity() {

    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    /**
     * Set in onCreate from the launching intent, then edited and sent back on back press.
     */
    private var timer: Timer? = null


    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(eldano.linkhome.iot.R.string.cycle))
    }

    /**
     * Builds the result from the rows' checked state before calling super. For example, with
     * Monday and Wednesday checked, everyday becomes false and period becomes [1, 3].
     */
    override fun defaultBackPressed(): Boolean {
        val list = (listView!!.adapter as CycleAdapter).items
        if (list[0].isSelected()) {
            timer?.everyday = true
            // A null period marks the every-day case, so any weekday picks are not sent back.
            timer?.period = null
        } else {
            timer?.everyday = false
            timer?.period = ArrayList<Int>()
            val s: Int = list.size
            // index 0 is "everyday", index 1 is the spacer row
            for (i in 2 until s) {
                if (list[i].isSelected())
                    timer!!.period.add(list[i].getDay())
            }
        }
        val i = Intent()
        i.putExtra("timer", timer)
        setResult(Activity.RESULT_OK, i)
        return super.defaultBackPressed()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_device_task_cycle_select)
        ViewInjector.inject(this)
        // The same Timer object is changed and returned, so the fields the screen does not touch
        // pass through unchanged.
        timer = intent.getSerializableExtra("timer") as Timer
        val list = ArrayList<Cycle>()
        list.add(Cycle(-1, getString(eldano.linkhome.iot.R.string.everyday), false))
        // The spacer uses day -10 and has no name. The adapter shows it as an empty 20dp row, and
        // clicks on it are ignored.
        list.add(Cycle(-10, null, false))
        list.add(Cycle(1, getString(eldano.linkhome.iot.R.string.monday), false))
        list.add(Cycle(2, getString(eldano.linkhome.iot.R.string.tuesday), false))
        list.add(Cycle(3, getString(eldano.linkhome.iot.R.string.wednesday), false))
        list.add(Cycle(4, getString(eldano.linkhome.iot.R.string.thursday), false))
        list.add(Cycle(5, getString(eldano.linkhome.iot.R.string.friday), false))
        list.add(Cycle(6, getString(eldano.linkhome.iot.R.string.saturday), false))
        list.add(Cycle(7, getString(eldano.linkhome.iot.R.string.sunday), false))
        if (timer?.everyday ?: false)
            list[0].setSelected(true)
        else {
            timer?.period?.let {
                for (i in it)
                    // Weekday values 1..7 sit at list indexes 2..8 because of the two leading
                    // rows. For example, a period of [1, 3] checks indexes 2 (Monday) and 4
                    // (Wednesday).
                    list[i + 1].setSelected(true)
            }
        }
        listView!!.adapter = CycleAdapter(this, list)
    }


    @OnItemClick(ids = [R.id.lv1])
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item: Cycle = parent.getItemAtPosition(position) as Cycle
        if (item.getDay() == -10)
            return
        if (item.getDay() == -1) {//选取的是 "每天",其他全部设为“未选中”
            // Tapping everyday when it is already checked leaves it checked, so it cannot be
            // turned off directly.
            item.setSelected(true)
            val adapter: CycleAdapter = parent.adapter as CycleAdapter
            val list = adapter.items
            for (i in 0 until list.size) {
                if (list[i].getDay() == -10)
                    continue
                if (list[i].getDay() != -1)
                    list[i].setSelected(false)
            }
        } else {
            item.setSelected(!item.isSelected())
            (parent.adapter as CycleAdapter).let {
                val list = it.items
                // o becomes true as soon as any row is checked, the everyday row included. For
                // example, if Monday was the only weekday checked and is just turned off, o stays
                // false and everyday is checked again.
                var o = false
                for (i in list) {
                    if (o || i.isSelected())
                        o = true
                }
                list[0].setSelected(!o)
            }
        }
        (parent.adapter as CycleAdapter).notifyDataSetChanged()
    }


    /**
     * day holds -1 for everyday, -10 for the spacer, and 1..7 for Monday to Sunday. That value is
     * what gets stored in Timer.period.
     */
    private class Cycle(private var day: Int, private var days: String?, private var isSelect: Boolean) {

        fun getDay(): Int {
            return day
        }

        fun setSelected(selected: Boolean) {
            this.isSelect = selected
        }

        fun getName(): String? {
            return days
        }

        fun isSelected(): Boolean {
            return isSelect
        }
    }


    private inner class CycleAdapter : HSListViewAdapter<Cycle, Any> {

        constructor(c: Context, data: List<Cycle>) : super(c, data)

        override fun getItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val type = getItemViewType(position)
            var view = convertView
            if (view == null) {
                // Spacer rows get a transparent background and a fixed height of 20dp converted to
                // pixels. For example, at a density of 2.0 the height is 40px.
                if (type == 1) {
                    view = inflater.inflate(android.R.layout.simple_list_item_1, null)
                    view!!.setBackgroundColor(getResources().getColor(eldano.linkhome.iot.R.color.transparent))
                    val i: Int = (resources.displayMetrics.density * 20).toInt()
                    view!!.setLayoutParams(AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, i))
                } else {
                    view = inflater.inflate(eldano.linkhome.iot.R.layout.adapter_device_task_cycle_select, null)
                    // The text1 and image1 of this row are read back through the view's tag
                    // further down.
                    HSListViewAdapter.Holder(view!!)
                }
            }

            if (type == 0) {
                val vh = view!!.getTag() as HSListViewAdapter.Holder
                val item = getItem(position) as Cycle
                vh.text1.text = item.getName()
                // The check mark is hidden with GONE instead of INVISIBLE when the row is not
                // selected.
                vh.image1.visibility = if (item.isSelected()) View.VISIBLE else View.GONE
            }

            return view!!
        }

        override fun getItemViewType(position: Int): Int {
            return if ((getItem(position) as Cycle).getDay() == -10) 1 else 0
        }

        /**
         * Reporting two view types makes ListView recycle spacer views and day views separately.
         * That way a convertView passed to getItemView matches the type of its position.
         */
        override fun getViewTypeCount(): Int {
            return 2
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return getItemView(position, convertView, parent)
        }


    }

}
