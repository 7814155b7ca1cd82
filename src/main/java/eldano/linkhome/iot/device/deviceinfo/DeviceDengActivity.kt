/*
 * Reuses the one-node switch page of DeviceOneActivity. After its setDevice has run, the big
 * button's name and lamp icon are redrawn from the device's own status and title: status 1 shows
 * the open lamp and open text colour, and any other value shows the closed ones.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device

/**
 * 灯: a one-node lamp (type 3). It switches, opens timers and multi-control like a one-gang
 * switch; the big button shows the lamp and the lamp's own name.
 */
class DeviceDengActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceOneActivity(activity, contentView) {

    override fun setDevice(device2: Device) {
        super.setDevice(device2)
        val opened = device2.status == 1
        val nameText = contentView.findViewById<TextView>(R.id.ctv1)
        nameText.text = device2.title
        nameText.setTextColor(getColorRes(if (opened) R.color.app_style1_device_info_opened_text_color else R.color.app_style1_device_info_closed_text_color))
        contentView.findViewById<ImageView>(R.id.civ1).setImageResource(if (opened) R.mipmap.img_deng_open else R.mipmap.img_deng_close)
    }
}
