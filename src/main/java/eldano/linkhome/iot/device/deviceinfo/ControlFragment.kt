/*
 * Shows the on/off state and the brightness and temperature values of a device's first child node,
 * and sends control commands for them. Each button sends one step of 10 on a tap, and on a long
 * press loops on a pool thread, sending a step every 200 ms until a limit is reached or the
 * adjusting flag is cleared. Status reports from HomeService arrive through onLightStatus, which
 * writes them into device.multiProps and posts message 0x00010001. interceptMessage handles that
 * message by redrawing the views through refreshViews. The listener is registered at the end of
 * createContentView and removed in onDestroyView, and the adjusting flag is shared between the UI
 * thread and the pool threads.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.model.DeviceChild
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import org.json.JSONObject

class ControlFragment : AppSTFragment(), LightListener {

    /**
     * Taken from the hosting DeviceInfo2Activity, so the fragment must only be attached to that
     * activity; every handler below dereferences it with !!.
     */
    private var device: Device? = null
    /**
     * Set to true by a long press and cleared by the click that follows on release; the loops
     * running on pool threads poll it to know when to stop.
     */
    private var adjusting: Boolean = false

    override fun createContentView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater!!.inflate(R.layout.fragment_control, container, false)

        device = (activity as DeviceInfo2Activity).device
        view.findViewById<ImageView>(R.id.iv1).setOnClickListener {
            // Toggles the power: a status of 1 sends 0, and any other status sends 1.
            val state = (if (device!!.status == 1) 0 else 1)
            // Targets node 1 when the device has children and node 0 otherwise.
            val nodeId = if (device!!.hasChildren()) 1 else 0
            // The send runs on the task pool, keeping the UI thread free.
            ThreadPools.getTaskPool().execute {
                HomeService.getInstance(activity).sendState(device!!.type, device!!.shortNum, nodeId, state)
            }
        }

        view.findViewById<LinearLayout>(R.id.brightnessPlusLL).setOnLongClickListener {
            setAdjusting(true)
            ThreadPools.getTaskPool().execute(Runnable {
                // Reads the cached values of the first child node, falling back to 5 for any key
                // not yet reported; the loop steps from this snapshot, not from later status
                // reports.
                val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                var brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                val temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                // With a starting brightness of 75, the loop sends 85, 95 and then 100, where it
                // stops, with 200 ms between sends.
                while (isAdjusting()) {
                    brightness += 10
                    if (brightness > 100)
                        brightness = 100
                    // Passes -1 as the rgb value and 0 as the ray type, so only brightness and
                    // temperature change.
                    sendDeviceState(-1, brightness, 0, temperature)
                    if (brightness == 100) break
                    CommonUtils.logError(this@ControlFragment.javaClass, "brightness:$brightness")
                    Thread.sleep(200)
                }
            })
            // Returning false leaves the long press unconsumed, so Android still delivers the
            // click on release; that click clears adjusting and stops the loop.
            false
        }

        view.findViewById<LinearLayout>(R.id.brightnessPlusLL).setOnClickListener {
            // When a long press has just run, the tap sends no extra step and only clears the
            // flag.
            if (!isAdjusting()) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    var brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                    val temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                    // A brightness of 95 becomes 105 and is clamped to 100 before sending.
                    brightness += 10
                    if (brightness > 100)
                        brightness = 100
                    if (brightness <= 100)
                        sendDeviceState(-1, brightness, 0, temperature)
                })
            }
            // Runs on every tap, including the one that ends a long press, which is how the loop
            // above is stopped.
            setAdjusting(false)
        }

        view.findViewById<LinearLayout>(R.id.brightnessCutLL).setOnLongClickListener {
            setAdjusting(true)
            ThreadPools.getTaskPool().execute(Runnable {
                val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                var brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                val temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                while (isAdjusting()) {
                    // With a starting brightness of 30, the loop sends 20, 10 and then the clamped
                    // floor of 5, and stops there.
                    brightness -= 10
                    if (brightness < 5)
                        brightness = 5
                    sendDeviceState(-1, brightness, 0, temperature)
                    if (brightness == 5) break
                    CommonUtils.logError(this@ControlFragment.javaClass, "brightness:$brightness")
                    Thread.sleep(200)
                }
            })
            false
        }

        view.findViewById<LinearLayout>(R.id.brightnessCutLL).setOnClickListener {
            if (!isAdjusting()) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    var brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                    val temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                    // A brightness of 12 drops to 2 and is clamped up to 5, so the lowest value
                    // sent is 5.
                    brightness -= 10
                    if (brightness < 5)
                        brightness = 5
                    if (brightness >= 5)
                        sendDeviceState(-1, brightness, 0, temperature)
                })
            }
            setAdjusting(false)
        }

        // Lowers the temperature value in steps of 10 down to 5, keeping brightness fixed at the
        // snapshot value.
        view.findViewById<LinearLayout>(R.id.coolLL).setOnLongClickListener {
            setAdjusting(true)
            ThreadPools.getTaskPool().execute(Runnable {
                val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                val brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                var temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                while (isAdjusting()) {
                    temperature -= 10
                    if (temperature < 5)
                        temperature = 5
                    sendDeviceState(-1, brightness, 0, temperature)
                    if (temperature == 5) break
                    Thread.sleep(200)
                }
            })
            false
        }

        view.findViewById<LinearLayout>(R.id.coolLL).setOnClickListener {
            if (!isAdjusting()) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    val brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                    var temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                    temperature -= 10
                    if (temperature < 5)
                        temperature = 5
                    if (temperature >= 5)
                        sendDeviceState(-1, brightness, 0, temperature)
                })
            }
            setAdjusting(false)
        }

        // Raises the temperature value in steps of 10 up to 100, keeping brightness fixed at the
        // snapshot value.
        view.findViewById<LinearLayout>(R.id.warmLL).setOnLongClickListener {
            setAdjusting(true)
            ThreadPools.getTaskPool().execute(Runnable {
                val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                val brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                var temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                while (isAdjusting()) {
                    temperature += 10
                    if (temperature > 100)
                        temperature = 100
                    sendDeviceState(-1, brightness, 0, temperature)
                    if (temperature == 100) break
                    CommonUtils.logError(this@ControlFragment.javaClass, "brightness:$temperature")
                    Thread.sleep(200)
                }
            })
            false
        }

        view.findViewById<LinearLayout>(R.id.warmLL).setOnClickListener {
            if (!isAdjusting()) {
                ThreadPools.getTaskPool().execute(Runnable {
                    val lightP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    val brightness = if (lightP.containsKey("brightness")) lightP["brightness"] as Int else 5
                    var temperature = if (lightP.containsKey("temperature")) lightP["temperature"] as Int else 5
                    // A temperature of 95 becomes 105 and is clamped to 100.
                    temperature += 10
                    if (temperature > 100)
                        temperature = 100
                    if (temperature <= 100)
                        sendDeviceState(-1, brightness, 0, temperature)
                })
            }
            setAdjusting(false)
        }
        // Draws the current state once before any status report arrives.
        refreshViews(view)
        HomeService.getInstance(activity).addListener(this)
        return view
    }

    /**
     * p[0] carries the new value. cmdType 1 updates brightness, 2 updates temperature, and 5
     * updates both, using p[1] as the temperature. Reports for other short numbers are ignored,
     * while any other cmdType for this device still triggers a redraw.
     */
    override fun onLightStatus(switchId: String?, shortId: Int, nodeId: Int, cmdType: Int, p: IntArray?) {
        // p is read before the shortId check, so every report, even one for another device, must
        // carry at least one value.
        val p0 = p!![0]
        if (shortId == device!!.shortNum) {

            when (cmdType) {
                1 -> {
                    // Writes into the shared map that the button handlers read, so the next step
                    // starts from the reported value.
                    val lightMultiP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    lightMultiP["brightness"] = p0
                }
                2 -> {
                    val lightMultiP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    lightMultiP["temperature"] = p0
                }
                5 -> {
                    val p1 = p[1]
                    val lightMultiP = device!!.multiProps[(device!!.children[0] as DeviceChild).nodeId] as MutableMap<String, Any>
                    if (lightMultiP != null) {
                        lightMultiP["brightness"] = p0
                        lightMultiP["temperature"] = p1
                    }
                }
            }
            // handled in interceptMessage, which refreshes the views
            sendEmptyMessage(0x00010001)
        }
    }

    /**
     * Re-fetches the device from the activity, then shows the open image and the value row when
     * status is 1, or the closed image with the row hidden otherwise.
     */
    private fun refreshViews(view: View) {
        device = (activity as DeviceInfo2Activity).device
        if (device!!.status == 1) {
            view.findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_ceiling_light_open)
            view.findViewById<LinearLayout>(R.id.ll1).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv1).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_ceiling_light_closed)
            view.findViewById<LinearLayout>(R.id.ll1).visibility = View.GONE
            view.findViewById<TextView>(R.id.tv1).visibility = View.GONE
        }
        var multiProps = device!!.multiProps
        // The safe cast gives null when the entry is missing or is not a map, leaving both values
        // at 0; the button handlers default to 5 instead.
        var lightProps = if (multiProps != null) {
            multiProps[(device!!.children[0] as DeviceChild).nodeId] as? Map<String, Any>
        } else null

        var currentBrightness = 0
        var currentTemperature = 0
        if (lightProps != null) {
            if (lightProps!!.containsKey("brightness"))
                currentBrightness = lightProps!!["brightness"] as Int
            if (lightProps!!.containsKey("temperature"))
                currentTemperature = lightProps!!["temperature"] as Int
        }
        // With brightness 40 and temperature 60, the text reads the brightness label, 40%, a bar
        // separator, the temperature label and 60%.
        view.findViewById<TextView>(R.id.tv1).text = String.format("%s %s%s    |   %s %s%s", resources.getString(R.string.brightness), currentBrightness, "%", resources.getString(R.string.temperature), currentTemperature, "%")
    }

    /**
     * Redraws only while the fragment is attached and still has a view, since a report can arrive
     * after the view is gone. The message is always passed on to the superclass.
     */
    override fun interceptMessage(msg: Message?): Boolean {
        when {
            msg!!.what == 0x00010001 ->
                if (activity != null && view != null)
                    refreshViews(view!!)
        }
        return super.interceptMessage(msg)
    }

    /**
     * Builds a JSON command for the first child node from the given rgb, brightness, ray type and
     * temperature, and hands it to HomeService.changeLight. It is called from pool threads.
     */
    private fun sendDeviceState(r: Int, b: Int, type: Int, t:Int) {
        val jb = JSONObject()
        jb.put("deviceId", device!!._id)
        jb.put("nodeId", (device!!.children[0] as DeviceChild).nodeId)
        jb.put("rgb", r)
        jb.put("brightness", b)
        jb.put("rayType", type)
        jb.put("temperature", t)
        HomeService.getInstance(activity).changeLight(jb.toString())
    }

    fun isAdjusting(): Boolean {
        return adjusting
    }

    fun setAdjusting(adjusting: Boolean) {
        this.adjusting = adjusting
    }

    /**
     * Unregisters the listener so that later status reports no longer reach this fragment once its
     * view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        HomeService.getInstance(activity).removeListener(this)
    }


}
