/*
 * Hands the whole page to an AromatherapyLamplightFragment placed in contentLayoutID at
 * construction. setDevice only records the device with assignDevice and pokes the fragment with
 * message 65537. That message is sent only once the fragment is added, so updates before then are
 * not delivered to it.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device

/**
 * 灯 (types 13, 18): a colour lamp driven like the diffuser's lamp (node "1": on/off, modes with
 * speeds, colour presets, brightness, auto-off), so its page is the diffuser's lamp page.
 */
class PatLightActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView) {

    private val lampFragment = AromatherapyLamplightFragment()

    init {
        activity.switchFragment(lampFragment, R.id.contentLayoutID, "lamp")
    }

    override fun setDevice(device: Device) {
        assignDevice(device)
        // the page reloads the device from the activity and redraws
        if (lampFragment.isAdded)
            lampFragment.sendEmptyMessage(65537)
    }
}
