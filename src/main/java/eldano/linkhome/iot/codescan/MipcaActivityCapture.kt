/*
 * Runs a barcode scan screen on top of the library capture activity and returns the decoded text
 * to the caller. onCreate sets the layout, requests permissions, initializes the camera manager
 * with the application, and wires the viewfinder and back button. It then creates a fresh
 * CaptureHandler with capturing switched off. When the base class delivers a decode, handleDecode
 * notifies the handler and calls onScanned. It then either toasts on an empty result or sets
 * RESULT_OK with the text under the "result" extra; the activity finishes in both cases.
 */
package eldano.linkhome.iot.codescan

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import eldano.linkhome.iot.AppApplication
import eldano.linkhome.iot.R
import eldano.msales.codescan.CameraManager
import eldano.msales.codescan.CaptureHandler
import eldano.sinde.baselibrary.utility.DeviceUtils

class MipcaActivityCapture: eldano.msales.codescan.MipcaActivityCapture() {

    override fun handleDecode(result: String, barcode: Bitmap) {
        super.handleDecode(result, barcode)

        captureHandler.onResult()
        onScanned()

        // An empty string finishes without calling setResult, so the caller gets no "result"
        // extra.
        if (result == "") {
            Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
        } else {
            val intent = Intent()
            val bundle = Bundle()
            bundle.putString("result", result)
            intent.putExtras(bundle);
            this@MipcaActivityCapture.setResult(Activity.RESULT_OK, intent);
            Log.e("MipcaActivityCapture", "result:" + result)
        }
        this@MipcaActivityCapture.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)

        PermissionHelper.requestPermissions(this)
        CameraManager.init(application);

        viewfinderView = findViewById(R.id.viewfinder_view);

        findViewById<ImageView>(R.id.button_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        isCapturing = false
        captureHandler = CaptureHandler(this)
    }

    companion object PermissionHelper {
        public fun requestPermissions(activity: Activity) {
            // Only the camera permission is checked, but storage read/write and camera are
            // requested together under request code 1.
            if (!DeviceUtils.checkPermission(Manifest.permission.CAMERA, AppApplication.getInstance())) {

                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), 1);
            }
        }
    }

}
