/*
 * Shows the user's avatar in a PhotoView and lets the user replace it. The right "more" button
 * opens TakeOrPickPictureActivity under request code 100. The returned path is resampled and
 * overwritten in place, then uploaded with HomeService.uploadFile on the task pool. On a true
 * status, the saved user's avator is set and message 65537 redraws the image. Progress and result
 * messages go through the base class's handler; handleMessage itself reacts only to 65537 before
 * delegating.
 */
package eldano.linkhome.iot.mine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.widget.ImageView

import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.photo.PhotoView
import eldano.sinde.baselibrary.utility.BitmapUtil
import eldano.sinde.baselibrary.utility.FileUtil
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ImageLoader
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

import java.io.File

import org.json.JSONObject

class UserIconActivity : AppNavigationActivity() {
    @FindById(id = R.id.iv1)
    private var mImageView: PhotoView? = null

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.user_icon))
        navigationView.setRightButton(getString(R.string.more), null)
    }

    /**
     * A null or empty path does nothing at all, not even the final 65543 message.
     */
    private fun runUploadUserIcon(path: String?) {
        ThreadPools.getTaskPool().execute {
            if (!TextUtils.isEmpty(path)) {
                try {
                    // Message 65538 carries a fixed text and is sent before the file is read.
                    sendMessage(obtainMessage(65538, "正在上传..."))
                    val bytes = FileUtil.readBytesFromPath(path)
                    val bitmap = BitmapUtil.decodeSampledBitmap(bytes, 1800.00f, 1800.00f)
                    // The resampled bitmap (bounds 1800) replaces the original file at path, so
                    // the upload sends the resized copy.
                    val file = File(path!!)
                    BitmapUtil.saveBitmap(bitmap, file)
                    val json = HomeService.getInstance(this@UserIconActivity).uploadFile(path)
                    // A null response from uploadFile is reported as uploading_img_fail.
                    if (json == null) {
                        sendMessage(obtainMessage(65539, getString(R.string.uploading_img_fail)))
                    } else {
                        val user = UserSession.getInstance().getSavedUser()
                        try {
                            val jo = JSONObject(json)
                            // On success, the saved user's avatar is set to the returned url and
                            // shown. On failure, the server's msg is shown.
                            if (jo.getBoolean("status")) {
                                val jd = jo.getJSONObject("data")
                                user?.avator = jd.getString("url")
                                UserSession.getInstance().saveUser(user)
                                sendEmptyMessage(65537)
                            } else {
                                // The error_msg resource is used as a format string, with the
                                // server's "msg" filled in.
                                val pharmacist = getString(R.string.error_msg)
                                val msg = String.format(pharmacist, jo.getString("msg"))
                                sendMessage(obtainMessage(65539, msg))
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                            sendMessage(obtainMessage(65539, getString(R.string.uploading_img_fail)))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // 65543 is sent for every non-empty path, whether the upload succeeded, failed
                    // or threw.
                    sendEmptyMessage(65543)
                }
            }
        }

    }

    override fun handleMessage(msg: Message): Boolean {
        // The saved user is read fresh on each redraw. An empty avator falls back to
        // img_default_icon.
        if (msg.what == 65537) {
            val user = UserSession.getInstance().getSavedUser()
            if (!TextUtils.isEmpty(user?.avator)) {
                ImageLoader.getInstance().display(UserSession.getInstance().getSavedUser()?.avator, mImageView, 4)
            } else {
                mImageView!!.setImageResource(R.mipmap.img_default_icon)
            }
        }
        // Every message, including 65537, is also passed to the base handler.
        return super.handleMessage(msg)
    }

    override fun defaultBackPressed(): Boolean {
        // The caller always gets RESULT_OK on back, whether or not an upload happened.
        setResult(Activity.RESULT_OK)
        return super.defaultBackPressed()
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        val intent = Intent(this@UserIconActivity, TakeOrPickPictureActivity::class.java)
        // Request code 100 matches the check in onActivityResult.
        startActivityForResult(intent, 100)
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            val path = data?.extras!!.getString("path")
            runUploadUserIcon(path)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_icon)
        ViewInjector.inject(this)
        // The view is reset and set to FIT_CENTER before 65537 triggers the first display through
        // handleMessage.
        mImageView!!.reset()
        mImageView!!.scaleType = ImageView.ScaleType.FIT_CENTER
        sendEmptyMessage(65537)
    }
}
