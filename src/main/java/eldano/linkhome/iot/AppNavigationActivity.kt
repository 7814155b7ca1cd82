/*
 * Base activity that adds shared screen behaviour on top of NavigationActivity. It sets a no-title
 * portrait window, paints the navigation bar, places a full-size background image behind the
 * content and closes overlay views on back press. It also draws a Device's state onto three
 * ImageViews. Failed ApiResult responses become messages posted through the base class's handler,
 * and code 1100 sends the user back to LoginActivity.
 */
package eldano.linkhome.iot

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import eldano.linkhome.HomeService
import eldano.linkhome.api.ApiResult
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.logger.LogManager

open class AppNavigationActivity : NavigationActivity() {

    /**
     * Created in setContentView(View) and placed behind the content, so it is null until that
     * call; subclasses can read it, but only this class assigns it.
     */
    protected var backgroundView: ImageView? = null
        private set

    /**
     * The type picks the icon family, then status (0, 1 or 2) or, for unlisted types, multis 1 to
     * 5 picks the image. A status outside 0..2 leaves the icon unchanged. Example: an online type
     * 3 with status 1 shows img_deng_open, and an online type 7 with multis 2 shows
     * img_switch_two.
     */
    fun updateDeviceIcon(device: Device, icon: ImageView, timer: ImageView, online: ImageView) {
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
                when (device.status) {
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

            // The timer view is only changed for online devices; offline, it keeps the visibility
            // an earlier call gave it.
            if (device.hasTimer) {
                timer.visibility = View.VISIBLE
                timer.setImageResource(R.mipmap.img_timer_online)
            } else {
                timer.visibility = View.GONE
            }

            online.setImageResource(R.mipmap.img_online)
        } else {
            online.setImageResource(R.mipmap.img_offline)
            // Types 15 and 16 are not in this list, so offline they are drawn from multis like a
            // switch, and multis outside 1..5 gives img_chazuo_unknow.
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


    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setBackgroundResource(R.mipmap.img_navigation_bg)
    }

    /**
     * Wraps msg in a message with code 65539 and hands it to the base class's sendMessage.
     */
    fun showMessage(msg: String) {
        sendMessage(obtainMessage(65539, msg))
    }

    /**
     * Returns response.success; on failure it also chooses a text and posts showMessage to the
     * handler, so the text appears later on the handler's thread.
     */
    fun <T> handleApiResult(response: ApiResult<T>): Boolean {
        if (!response.success) {
            // Code 1100 finishes every activity, refreshes the user and releases HomeService
            // before LoginActivity starts; the message is still shown after that.
            if (response.code == 1100) {
                AppApplication.getInstance().finishAllActivities()
                UserSession.getInstance().refreshUser()
                HomeService.getInstance(this).release()
                val intent = Intent(AppApplication.getInstance(), LoginActivity::class.java)
                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
                // context, not from an activity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                AppApplication.getInstance().startActivity(intent)
            }
            var message: String
            // A null text is checked before code -1, so a network failure that has no text shows
            // unknown_error.
            if (response.message == null) {
                message = getString(R.string.unknown_error)
            } else if (response.code != -1) {
                message = response.message!!
                // Texts over 80 characters are replaced by server_error. Shorter texts without an
                // ASCII or full-width colon are wrapped in error_msg: "timeout" is wrapped, while
                // "E1: bad" is shown as is.
                if (message.length > 80) {
                    message = String.format(getString(R.string.error_msg), getString(R.string.server_error))
                } else {
                    if (!message.contains(":", true) && !message.contains("：", true))
                        message = String.format(getString(R.string.error_msg), response.message!!)
                }
            } else {
                message = getString(R.string.error_network)
            }
            getHandler().post { showMessage(message) }
        }
        return response.success
    }

    override fun setupWindow() {
        super.setupWindow()
        // requestWindowFeature only works before content is added, so this hook has to run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }

    override fun handleBackPressed(): Boolean {
        if (interceptBackPressed())
            return true
        // The first two root children stay, and any extra child counts as an overlay that back
        // removes from the top with a fade-out. Example: with three children, index 2 is removed
        // and the press is consumed.
        if (rootView.childCount > 2) {
            val view = rootView.getChildAt(rootView.childCount - 1)
            view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.abc_fade_out))
            rootView.removeView(view)
            onTopViewRemoved()
            return true
        }
        return defaultBackPressed()
    }

    fun showDeviceOffline() {
        sendMessage(obtainMessage(65542, getString(R.string.show_device_off_line)))
    }

    override fun onResume() {
        super.onResume()
        LogManager.getInstance().log(LogManager.getInstance().format(javaClass.simpleName, "onResume", ""))
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        // The image goes into the content view's grandparent at index 0, so it is drawn beneath
        // every sibling; this throws if view or its grandparent is null.
        val parent = view!!.parent.parent as ViewGroup
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        backgroundView = ImageView(this)
        backgroundView!!.layoutParams = layoutParams
        backgroundView!!.scaleType = ImageView.ScaleType.FIT_XY
        backgroundView!!.setBackgroundColor(resources.getColor(R.color.app_style1_background))
        parent.addView(backgroundView, 0)
    }
}
