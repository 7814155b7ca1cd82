/*
 * Creates or edits a House. onCreate fills the form from a "house" extra; with no extra it starts
 * a blank House and hides the delete link. Save disables the navigation actions and calls
 * saveHouse. saveHouse checks its inputs on the UI thread, then on a task-pool thread uploads a
 * local cover image if there is one and adds or updates the house depending on whether _id is
 * empty. Every background save path ends by sending message 65543 and re-enabling the actions. A
 * cover chosen through TakeOrPickPictureActivity is stored in houseImg as a path, and a leading
 * "/" marks it as a local file still to upload.
 */
package eldano.linkhome.iot.house

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.mine.TakeOrPickPictureActivity
import eldano.linkhome.model.House
import eldano.sinde.baselibrary.base.AutoSaveInActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.BitmapUtil
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FileUtil
import eldano.sinde.baselibrary.utility.ImageLoader
import eldano.sinde.baselibrary.utility.NetworkUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import java.io.File
import org.json.JSONException
import org.json.JSONObject

class EditHouseActivity : AppNavigationActivity() {

    /**
     * Returns false only when it stops before queuing work (empty title or no network), so the
     * caller re-enables the actions. True means the background task will re-enable them itself.
     */
    private fun saveHouse(): Boolean {
        // The title is written into house before validation, so an empty title stays on the object
        // even when the save is refused.
        house!!.title = (findViewById<View>(R.id.et1) as EditText).text.toString()
        if (TextUtils.isEmpty(house!!.title)) {
            sendMessage(obtainMessage(65539, getString(R.string.input_house_name)))
            return false
        }
        if (!NetworkUtils.isConnected(this)) {
            sendMessage(obtainMessage(65539, getString(R.string.please_check_network)))
            return false
        }
        sendMessage(obtainMessage(65538, getString(R.string.saving)))
        ThreadPools.getTaskPool().execute({
            // 上传封面图片
            if (!TextUtils.isEmpty(house!!.houseImg) && house!!.houseImg!!.indexOf("/") == 0) {
                val bitmap = BitmapUtil.decodeSampledBitmap(FileUtil.readBytesFromPath(house!!.houseImg), 1000F, 1000F)
                // Every upload reuses the same temp.png in the session photo directory,
                // overwriting the previous one.
                val file = File(UserSession.getInstance().photoDir, "temp.png")
                BitmapUtil.saveBitmap(bitmap, file)
                val data = HomeService.getInstance(this@EditHouseActivity).uploadFile(file.absolutePath)
                // A null reply stops the save before any house request is sent, so the server-side
                // house is unchanged.
                if (data == null) {
                    sendMessage(obtainMessage(65539, getString(R.string.uploading_img_fail)))
                    sendEmptyMessage(65543)
                    runOnUiThread { getNavigationView().setActionEnabled(true) }
                    return@execute
                }
                try {
                    val json = JSONObject(data)
                    // On success houseImg becomes the returned url. That url does not start with
                    // "/", so a later save skips the upload.
                    if (json.getBoolean("status")) {
                        val data = json.getJSONObject("data")
                        house!!.houseImg = data.getString("url")
                    } else {
                        sendMessage(obtainMessage(65539, String.format(getString(R.string.error_msg), json.getString("msg"))))
                        sendEmptyMessage(65543)
                        runOnUiThread { getNavigationView().setActionEnabled(true) }
                        return@execute
                    }
                } catch (e: Exception) {
                    // Malformed JSON or a missing "data" or "url" key lands here and is handled
                    // like a failed upload.
                    e.printStackTrace()
                    sendMessage(obtainMessage(65539, getString(R.string.uploading_img_fail)))
                    sendEmptyMessage(65543)
                    runOnUiThread { getNavigationView().setActionEnabled(true) }
                    return@execute
                }
            }
            // 保存到网络
            house!!.desc = (findViewById<View>(R.id.et2) as EditText).text.toString()
            // An empty _id means the house was never stored, so it is added; otherwise it is
            // updated.
            if (TextUtils.isEmpty(house!!._id)) {
                val result = HomeService.getInstance(this@EditHouseActivity).addHouse(CommonUtils.toJson(house))
                if (handleApiResult(result)) {
                    try {
                        val json = JSONObject(result.data)
                        house!!._id = json.getString("_id")
                        setResult(Activity.RESULT_OK)
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // This runs after finish() as well as on failure, so message 65543 and re-enabling
                // happen on every path.
                sendEmptyMessage(65543)
                runOnUiThread(Runnable { getNavigationView().setActionEnabled(true) })
            } else {
                val result = HomeService.getInstance(this@EditHouseActivity).updateHouse(CommonUtils.toJson(house))
                if (handleApiResult(result)) {
                    try {
                        val json = JSONObject(result.data)
                        house!!._id = json.getString("_id")
                        setResult(Activity.RESULT_OK)
                        finish()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                // As in the add branch, cleanup runs whether or not the update succeeded.
                sendEmptyMessage(65543)
                runOnUiThread(Runnable { getNavigationView().setActionEnabled(true) })
            }
        })
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_house)
        ViewInjector.inject(this)
        val serializable = intent.getSerializableExtra("house")
        // Only a non-null extra replaces house. Otherwise house keeps its current value, and the
        // null check below chooses add or edit mode.
        if (serializable != null) {
            house = serializable as House
        }
        if (house == null) {
            getNavigationView().setTitle(getString(R.string.add_house))
            house = House()
            // A new house has no _id to delete, so the delete link is hidden.
            findViewById<View>(R.id.tv1).visibility = View.GONE
        } else {
            getNavigationView().setTitle(getString(R.string.edit_house))
            (findViewById<View>(R.id.et1) as EditText).setText(house!!.title)
            if (!TextUtils.isEmpty(house!!.desc)) {
                (findViewById<View>(R.id.et2) as EditText).setText(house!!.desc)
            }
            findViewById<View>(R.id.tv1).visibility = View.VISIBLE
            if (!TextUtils.isEmpty(house!!.houseImg)) {
                ImageLoader.getInstance().display(house!!.houseImg, findViewById<View>(R.id.iv1) as ImageView, 4)
            }
        }
        // The cover is taken or picked there and comes back as "path" (request 100).
        findViewById<View>(R.id.iv1).setOnClickListener {
            startActivityForResult(Intent(this, TakeOrPickPictureActivity::class.java), 100)
        }
        findViewById<View>(R.id.tv1).setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // Confirmation sits on the negative button labelled sure; cancel is the neutral button
            // and only closes the dialog.
            builder.setTitle(R.string.notice).setMessage(R.string.delete_house)
                    .setNegativeButton(R.string.sure) { di, i ->
                        di.dismiss()
                        sendMessage(obtainMessage(65538, getString(R.string.deleting)))
                        ThreadPools.getTaskPool().execute {
                            val result = HomeService.getInstance(this@EditHouseActivity).deleteHouse(house?._id)
                            sendEmptyMessage(65543)
                            if (handleApiResult(result)) {
                                val savedHouse = UserSession.getInstance().getSavedHouse()
                                // If the deleted house is the one saved in the session, it is
                                // cleared. The !! throws if _id is null.
                                if (savedHouse != null && savedHouse._id.contentEquals(house?._id!!)) {
                                    UserSession.getInstance().saveHouse(null)
                                }
                                // RESULT_OK and finish are posted 200 ms later on the activity's
                                // handler rather than called from the pool thread.
                                getHandler().postDelayed({
                                    setResult(Activity.RESULT_OK)
                                    finish()
                                }, 200)
                            }
                        }
                    }
                    .setNeutralButton(R.string.cancel, null)
            builder.create().show()
        }
    }

    @AutoSaveInActivity
    private var house: House? = null

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        // The button gets only a label; its click is handled by onRightButtonClick.
        view!!.setRightButton(getString(R.string.save), null)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        // Actions are disabled before saveHouse runs, so another tap cannot queue a second save
        // while one is in flight.
        getNavigationView().setActionEnabled(false)
        if (!saveHouse()) {
            getNavigationView().setActionEnabled(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            // Assumes the picker returns an extras bundle with "path"; a null intent throws here.
            val path = data!!.extras!!.getString("path")
            // A local path starting with "/" is uploaded by the next saveHouse and then replaced
            // with the server url.
            house!!.houseImg = path
            ImageLoader.getInstance().display(path, findViewById<View>(R.id.iv1) as ImageView)
        }
    }
}
