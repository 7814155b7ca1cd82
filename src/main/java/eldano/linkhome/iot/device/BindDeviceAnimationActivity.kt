/*
 * Runs the pairing call with the SSID and password from the intent and shows a climbing percentage
 * until pairing finishes, fails or is cancelled. The pairing listener only writes fields: onStatus
 * sets targetProgress, onMessage records deviceId, and onFailure sets cancelled and returns -4
 * with the error code and message. A self-reposting message with what=1 moves the displayed value
 * toward targetProgress. When both values reach 100, it returns RESULT_OK with the device id under
 * "mac". Pressing back or btn1 stops pairing, returns -3 and sets cancelled, which halts the loop.
 */
package eldano.linkhome.iot.device

import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.pair.link.PairModel
import eldano.linkhome.pair.link.ProgressListener
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.base.components.STProcessBar
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject

class BindDeviceAnimationActivity : BaseActivity() {

    @FindById(id = R.id.tv1)
    private var percentText: TextView? = null

    @FindById(id = R.id.pb1)
    private var progressBar: STProcessBar? = null

    /**
     * Starts at 10 so that the display climbs before the first status arrives.
     */
    private var targetProgress: Int = 0
    /**
     * Checked on every tick. Once it is true, no further ticks are posted.
     */
    private var cancelled: Boolean = false
    private var deviceId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_bind_device_animation)
        ViewInjector.inject(this)
        progressBar!!.setSource(eldano.linkhome.iot.R.drawable.img_bind01)
        progressBar!!.start()
        val intent = intent
        val ssid = intent.getStringExtra("ssid")
        val wifiPwd = intent.getStringExtra("password")

        // This first tick, with arg1 = 0, starts the display loop.
        this.sendMessage(this.obtainMessage(1, 0, -1, null))
        targetProgress = 10
        HomeService.getInstance(this).startPairing(ssid, wifiPwd, 240000, PairModel.SAME_TIME, object : ProgressListener {
            override fun onStatus(process: Int) {

                this@BindDeviceAnimationActivity.setTargetProgress(process)
            }

            override fun onMessage(s: String?) {

                val json = JSONObject(s)
                // Only a message that contains a "deviceId" key changes state. Its value becomes
                // the MAC reported on success.
                if (json.has("deviceId")) {
                    this@BindDeviceAnimationActivity.setDeviceId(json!!.getString("deviceId"))
                }


            }

            override fun onFailure(errCode: Int, s: String?) {

                // Setting cancelled first stops the pending tick from posting again after the
                // failure result is set.
                this@BindDeviceAnimationActivity.setCancelled(true)
                val result = Intent()
                result.putExtra("errCode", errCode)
                result.putExtra("errMSG", s)
                this@BindDeviceAnimationActivity.setResult(-4, result)
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        progressBar!!.stop()
    }

    // Steps the shown percentage towards targetProgress; once it is reached the current value is re-posted.
    override fun handleMessage(msg: Message?): Boolean {

        if (msg != null) {
            when (msg.what) {
                1 -> if (cancelled) {
                    return true
                } else {
                    val process: Int = msg.arg1

                    // The screen finishes only when both the target and the shown value reach 100.
                    if (targetProgress == 100 && process == 100) {
                        val intent = Intent()
                        intent.putExtra("mac", deviceId)
                        setResult(RESULT_OK, intent)

                        finish()
                    } else if (targetProgress == 100 && process < 100) {
                        // Once the target is 100, the display climbs 1% every 50 ms, so going from
                        // 90 to 100 takes about half a second.
                        percentText!!.text = String.format("%s%s", process, "%")
                        getHandler().sendMessageDelayed(obtainMessage(1, process + 1, -1, null), 50)
                    } else if (process >= targetProgress || targetProgress >= 60) {
                        if (process < targetProgress && targetProgress < 70) {
                            percentText!!.text = String.format("%s%s", process, "%")
                            getHandler().sendMessageDelayed(obtainMessage(1, process + 1, -1, null), 200)
                        } else if (process >= targetProgress || targetProgress != 70) {
                            percentText!!.text = String.format("%s%s", process, "%")
                            getHandler().sendMessageDelayed(obtainMessage(1, process, -1, null), 1000)
                        } else {
                            percentText!!.text = String.format("%s%s", process, "%")
                            getHandler().sendMessageDelayed(obtainMessage(1, process + 1, -1, null), 200)
                        }
                    } else {
                        percentText!!.text = String.format("%s%s", process, "%")
                        getHandler().sendMessageDelayed(obtainMessage(1, process + 1, -1, null), 500)
                    }
                }
            }
        }
        return super.handleMessage(msg)
    }

    override fun handleBackPressed(): Boolean {

        // Stops pairing and returns -3, the same as btn1.
        HomeService.getInstance(this).stopPairing()
        this@BindDeviceAnimationActivity.setResult(-3)
        cancelled = true
        return super.handleBackPressed()
    }

    fun setTargetProgress(targetProgress: Int) {

        this.targetProgress = targetProgress
    }

    fun setDeviceId(deviceId: String?) {

        this.deviceId = deviceId
    }

    fun setCancelled(isCancelled: Boolean) {

        cancelled = isCancelled
    }

    @OnClick(ids = intArrayOf(R.id.btn1))
    fun onClick(v: View) {

        HomeService.getInstance(this).stopPairing()
        this@BindDeviceAnimationActivity.setResult(-3)
        cancelled = true
        finish()
    }

    companion object {

        private val UPDATE_ACTION = "eldano.msales.smarthome.device.BindDeviceAnimationActivity.update"
    }
}
