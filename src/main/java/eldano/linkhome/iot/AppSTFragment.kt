/*
 * Base fragment that repeats the activity layer's device-icon drawing and API-error handling,
 * sending messages through STFragment under codes 65539 and 65542. handleApiResult chooses the
 * text to show, runs the 1100 re-login path and posts the message to the handler. updateDeviceIcon
 * is open, so subclasses can change how devices are drawn.
 */
package eldano.linkhome.iot

import android.content.Intent
import android.view.View
import android.widget.ImageView
import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.STFragment

abstract class AppSTFragment : STFragment() {

    /**
     * Private, so subclasses reach it only through handleApiResult.
     */
    private fun showMessage(msg: String) {
        sendMessage(obtainMessage(65539, msg))
    }

    /**
     * Sends the show_device_off_line string under code 65542.
     */
    fun showOfflineMessage() {
        sendMessage(obtainMessage(65542, getString(R.string.show_device_off_line)))
    }

    /**
     * Uses the same mapping as AppNavigationActivity: values outside status 0..2 leave the icon
     * unchanged, and values outside multis 1..5 fall back to img_chazuo_unknow. Example: an
     * offline type 15 with multis 3 shows img_switch_three_unselect.
     */
    open fun updateDeviceIcon(device: Device, icon: ImageView, timer: ImageView, online: ImageView) {
        if (device.online) {
            if (device.type == 0 || device.type == 12) {
                when (device.status) {
                    0 -> icon.setImageResource(R.mipmap.img_chazuo_close)
                    1 -> icon.setImageResource(R.mipmap.img_chazuo_open)
                    2 -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else if (device.type == 3 || device.type == 10) {
                when (device.status) {
                    0 -> icon.setImageResource(R.mipmap.img_deng_close)
                    1 -> icon.setImageResource(R.mipmap.img_deng_open)
                    2 -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else if (device.type == 4) {
                when (device.status) {
                    0 -> icon.setImageResource(R.mipmap.icon_list_duanluqi_close)
                    1 -> icon.setImageResource(R.mipmap.icon_list_duanluqi)
                    2 -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else if (device.type == 5) {
                // getStatus() is the getter behind the status property used in the other branches.
                when (device.getStatus()) {
                    0 -> icon.setImageResource(R.mipmap.icon_list_chuangtoudeng_close)
                    1 -> icon.setImageResource(R.mipmap.icon_list_chuangtoudeng)
                    2 -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else if (device.type == 9) {
                when (device.status) {
                    0 -> icon.setImageResource(R.mipmap.img_deng_close)
                    1 -> icon.setImageResource(R.mipmap.img_deng_open)
                    2 -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            } else if (device.type == 14 || device.type == 15) {
                icon.setImageResource(R.mipmap.img_xiangxunji_online)
            } else if (device.type == 16) {
                icon.setImageResource(R.mipmap.img_list_wenduji)
            } else {
                when (device.multis) {
                    1 -> icon.setImageResource(R.mipmap.img_switch_one)
                    2 -> icon.setImageResource(R.mipmap.img_switch_two)
                    3 -> icon.setImageResource(R.mipmap.img_switch_three)
                    4 -> icon.setImageResource(R.mipmap.img_switch_four)
                    5 -> icon.setImageResource(R.mipmap.img_switch_five)
                    else -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            }

            // Only online devices update the timer view; offline ones leave its visibility as an
            // earlier call set it.
            if (device.hasTimer) {
                timer.visibility = View.VISIBLE
                timer.setImageResource(R.mipmap.img_timer_online)
            } else {
                timer.visibility = View.GONE
            }

            online.setImageResource(R.mipmap.img_online)
        } else {
            online.setImageResource(R.mipmap.img_offline)
            // Type 14 is listed but 15 and 16 are not, so those types fall to the multis switch
            // when offline.
            if (device.type == 0 || device.type == 12
                    || device.type == 3 || device.type == 10
                    || device.type == 4 || device.type == 5
                    || device.type == 9 || device.type == 14) {
                icon.setImageResource(R.mipmap.img_chazuo_unknow)
            } else {
                when (device.multis) {
                    1 -> icon.setImageResource(R.mipmap.img_switch_one_unselect)
                    2 -> icon.setImageResource(R.mipmap.img_switch_two_unselect)
                    3 -> icon.setImageResource(R.mipmap.img_switch_three_unselect)
                    4 -> icon.setImageResource(R.mipmap.img_switch_four_unselect)
                    5 -> icon.setImageResource(R.mipmap.img_switch_five_unselect)
                    else -> icon.setImageResource(R.mipmap.img_chazuo_unknow)
                }
            }
        }
    }

    /**
     * Returns response.success; on failure it posts showMessage, so the text appears later on the
     * handler's thread.
     */
    fun <T> handleApiResult(response: ApiResult<T>): Boolean {
        if (!response.success) {
            // Code 1100 ends the session and opens LoginActivity from the application context with
            // FLAG_ACTIVITY_NEW_TASK, then still shows the message.
            if (response.code == 1100) {
                AppApplication.getInstance().finishAllActivities()
                UserSession.getInstance().refreshUser()
                HomeService.getInstance(getActivity()).release()
                val intent = Intent(AppApplication.getInstance(), LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppApplication.getInstance().startActivity(intent)
            }
            var message = response.message
            // getString may throw while the fragment is detached
            try {
                // The checks run in order: null, then code -1, then length over 80, then the colon
                // test. Example: code -1 with text gives error_network, while a null text gives
                // unknown_error whatever the code.
                message = if (message == null) {
                    getString(R.string.unknown_error)
                } else if (response.code == -1) {
                    getString(R.string.error_network)
                } else if (message.length > 80) {
                    String.format(getString(R.string.error_msg), getString(R.string.server_error))
                } else {
                    // Texts that already contain an ASCII or full-width colon are kept as is; all
                    // others are wrapped in error_msg.
                    if (!message.contains(":", true) && !message.contains("：", true))
                        message = String.format(getString(R.string.error_msg), message)
                    message
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            getHandler().post { showMessage(message) }
        }
        return response.success
    }
}
