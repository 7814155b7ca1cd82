/*
 * Lets the user take a photo or pick an image, processes the result on ThreadPools' task pool, and
 * saves it as a JPEG under photoDir. It then returns that file's absolute path as the "path" extra
 * with RESULT_OK and finishes. The camera writes into tempFile through a FileProvider URI under
 * request code 100, while picking uses request code 101 with the intent from createPickIntent.
 * Permissions are requested on every create. If the first permission is denied, a dialog offers to
 * open the app settings.
 */
package eldano.linkhome.iot.mine

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.sinde.baselibrary.base.AbstractBaseActivity
import eldano.sinde.baselibrary.utility.BitmapUtil
import eldano.sinde.baselibrary.utility.DateUtils
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FileUtil
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

import java.io.File
import java.io.FileNotFoundException

class TakeOrPickPictureActivity : AbstractBaseActivity() {
    /**
     * The camera output target. The same name is reused, so each capture overwrites the previous
     * one.
     */
    private val tempFile: File = File(UserSession.getInstance().externalDir, "temp.jpg")
    /**
     * Runs only when DeviceUtils reports an SD card. The com.android.camera package is targeted
     * only if it has a launch intent; otherwise the system picks a camera app.
     */
    private fun launchCamera() {
        if (DeviceUtils.isSdCardAvailable()) {
            try {
                tempFile.parentFile?.mkdirs()
                val intent = Intent()
                intent.action = MediaStore.ACTION_IMAGE_CAPTURE
                if (packageManager.getLaunchIntentForPackage("com.android.camera") != null) {
                    intent.setPackage("com.android.camera")
                }
                // The authority "$packageName.fileProvider" must match a FileProvider declared in
                // the manifest, or getUriForFile throws.
                val uri: Uri = FileProvider.getUriForFile(this, "$packageName.fileProvider", tempFile)
                intent.putExtra("orientation", 0)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                startActivityForResult(intent, CAMERA_REQUEST_CODE)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A camera result is used only if the app actually wrote tempFile.
            if (tempFile.exists()) {
                // The decode and the save run off the main thread; setResult and finish are then
                // called from the pool thread.
                ThreadPools.getTaskPool().execute {
                    val bytes = FileUtil.readBytes(tempFile)
                    if (bytes != null) {
                        // Passes 800 as both bounds to decodeSampledBitmap.
                        var bitmap = BitmapUtil.decodeSampledBitmap(bytes, 800.0f, 800.0f)
                        // The camera result is always stored as user_icon.jpg, replacing any
                        // earlier file.
                        val file = File(UserSession.getInstance().photoDir, "user_icon.jpg")
                        BitmapUtil.saveBitmap(bitmap, file)
                        val intent = Intent()
                        intent.putExtra("path", file.absolutePath)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        runOnUiThread { Toast.makeText(this@TakeOrPickPictureActivity, getString(R.string.take_photo_failed), Toast.LENGTH_SHORT).show() }
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.take_photo_failed), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // Picked images get a name built from DateUtils.formatNow().
            val file: File = File(UserSession.getInstance().photoDir, "${DateUtils.formatNow()}.jpg")
            if (data != null) {
                val extras = data.extras
                // A pick can come back as a content URI, or with no URI and a bitmap under the
                // "data" extra, which createPickIntent asks for with return-data.
                val uri = data.data
                ThreadPools.getTaskPool().execute {
                    if (uri != null) {
                        try {
                            val source = contentResolver.openInputStream(uri)
                            val bitmap = BitmapFactory.decodeStream(source)
                            val bytes = BitmapUtil.bitmapToBytes(bitmap)
                            // The stream is decoded, re-encoded to bytes, and decoded again with
                            // 1500 bounds. It is then saved at quality 80.
                            var bitmap1 = BitmapUtil.decodeSampledBitmap(bytes, 1500.0f, 1500.0f)
                            BitmapUtil.saveBitmapToPath(bitmap1, file.absolutePath, 80)
                            val dataIntent = Intent()
                            dataIntent.putExtra("path", file.absolutePath)
                            setResult(Activity.RESULT_OK, dataIntent)
                            finish()
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                            runOnUiThread { Toast.makeText(this@TakeOrPickPictureActivity, getString(R.string.select_photo_failed), Toast.LENGTH_SHORT).show() }
                        } catch (e: NullPointerException) {
                            e.printStackTrace()
                            runOnUiThread { Toast.makeText(this@TakeOrPickPictureActivity, getString(R.string.please_select_system_photo), Toast.LENGTH_SHORT).show() }
                        }

                    } else {
                        // This branch is taken when the result has no URI; it reads the returned
                        // bitmap from the extras.
                        val bitmap = extras!!.getParcelable<Bitmap>("data")
                        val bytes = BitmapUtil.bitmapToBytes(bitmap)
                        val bitmap1 = BitmapUtil.decodeSampledBitmap(bytes, 1500.0f, 1500.0f)
                        BitmapUtil.saveBitmap(bitmap1, file)
                        val dataIntent = Intent()
                        dataIntent.putExtra("path", file.absolutePath)
                        setResult(Activity.RESULT_OK, dataIntent)
                        finish()
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.please_select_system_photo), Toast.LENGTH_SHORT).show()
            }
        }
        // Super is called for every request code, after any background work has been queued.
        super.onActivityResult(requestCode, resultCode, data)
    }

    @OnClick(ids = intArrayOf(R.id.rl1, R.id.tv1, R.id.tv2, R.id.tv3))
    @Synchronized
    fun onClick(v: View) {
        when (v.id) {
            R.id.tv1 ->
                if (!DeviceUtils.checkPermissions(arrayOf(Manifest.permission.CAMERA), this)) {
                    launchCamera()
                }
            R.id.tv2 -> {
                try {
                    startActivityForResult(createPickIntent(), 101)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // rl1 and tv3 close the activity without setting a result.
            R.id.rl1, R.id.tv3 -> finish()
        }
    }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_take_or_pick_picture)
        // Makes the window fill the screen in both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        ViewInjector.inject(this)
        TakeOrPickPictureActivity.requestPermissions(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry of grantResults is checked. The dialog cannot be dismissed by
        // touching outside it, and its only button opens the app settings.
        if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage(R.string.request_open_app_permission)
                    .setNegativeButton(R.string.go) { dialog1: DialogInterface, which: Int ->
                        try {
                            DeviceUtils.openAppSettings(this@TakeOrPickPictureActivity)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }.create()
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    companion object {
        private const val CAMERA_REQUEST_CODE = 100

        fun requestPermissions(activity: Activity) {
            DeviceUtils.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            ), activity)
        }

        /**
         * Builds a GET_CONTENT request for images with crop extras for a 1:1 ratio and a 200 by
         * 200 output. It also sets return-data to true.
         */
        fun createPickIntent(): Intent {
            val pickIntent = Intent(Intent.ACTION_GET_CONTENT, null)

            pickIntent.type = "image/*"
            pickIntent.putExtra("crop", "true")
            pickIntent.putExtra("aspectX", 1)
            pickIntent.putExtra("aspectY", 1)
            pickIntent.putExtra("outputX", 200)
            pickIntent.putExtra("outputY", 200)
            pickIntent.putExtra("return-data", true)
            return pickIntent
        }
    }
}
