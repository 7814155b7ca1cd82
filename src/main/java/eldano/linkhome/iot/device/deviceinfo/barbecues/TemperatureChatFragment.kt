/*
 * Builds the view for a temperature chart and fills it with one series of generated values and
 * three time labels offset from the host activity's start time.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.chat.ChartData
import eldano.sinde.baselibrary.chat.STChatView
import java.util.Random

class TemperatureChatFragment  : Fragment() {

    companion object factory {
        /**
         * Stores the type in the arguments under "type"; onCreateView does not read it.
         */
        fun newInstance(type: Int): TemperatureChatFragment {
            val fragment = TemperatureChatFragment()
            val args = Bundle()
            args.putInt("type", type)
            fragment.setArguments(args)
            return fragment
        }
    }

    /**
     * Turns a count of seconds into "HH:MM": 3725 gives h = 1 and m = 2, so "01:02". Hours do not
     * wrap at 24, so 90000 gives "25:00".
     */
    private fun formatTime(time: Long): String {
        val h = time / 3600
        val m = (time - h * 3600) / 60
        val builder = StringBuilder()
        builder.append(if (h > 9) "" else "0").append(h).append(':')
        builder.append(if (m > 9) "" else "0").append(m)
        return builder.toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_temperature_chat, container, false)
        val chartView = view.findViewById<STChatView<String, Int>>(R.id.chatView)
        // The host must be a TemperatureChatActivity, otherwise this cast throws.
        val activity = getActivity() as TemperatureChatActivity
        val startTime = activity.getStartTime()

        val xValues = ArrayList<String>()
        val yValues = HashMap<String, List<Int>>()
        val tValues = ArrayList<Int>()
        val random = Random()

        // The loop runs 291 times. nextInt(99) is 0..98, and % 90 maps that to 0..89, so each
        // value lies in 10..99.
        for (i in 10..300) {
            tValues.add(random.nextInt(99) % 90 + 10)
        }
        // 291 / 3 * 2 = 194, so the labels sit at startTime + 194, + 388 and + 582 seconds.
        val size = tValues.size / 3 * 2
        xValues.add(formatTime(startTime + size))
        xValues.add(formatTime(startTime + size * 2))
        xValues.add(formatTime(startTime + size * 3))

        yValues.put("1", tValues)
        chartView.setChartData(ChartData(2, xValues, yValues))
        return view
    }

}
