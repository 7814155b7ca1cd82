package eldano.linkhome.iot.device.deviceinfo

import android.view.View
import eldano.linkhome.iot.device.DeviceInfo2Activity

/**
 * 多路设备 with four or more channels: the same channel list and bottom bar as
 * LessFourChildActivity, in the taller list layout activity_device_info2_4.
 */
class MoreThirdChildActivity(activity: DeviceInfo2Activity, contentView: View) : LessFourChildActivity(activity, contentView)
