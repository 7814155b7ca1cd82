/*
 * Edits an existing temperature preset passed in as the "model" extra, with step buttons around
 * the temperature field. Message 65537 redraws the form from the model. onCreate sends it once,
 * and the ttv1 handler sends it again after loading system values for the preset's fNo. The right
 * button converts the field back to the internal scale and uploads the whole model, while deleteTV
 * removes the preset by fNo. Both close with RESULT_OK on success.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.View
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import kotlinx.android.synthetic.main.activity_temperature_alarm_edit.*

class TemperatureAlarmEditActivity : AppNavigationActivity() {
    // Non-null after onCreate, because the "model" extra must be present: casting a missing extra
    // throws. Every later use unwraps it with !!.
    private var model: Model? =null
    // With 0 the field is shown and read in Celsius; with any other value it uses Fahrenheit.
    private var unit:Int =0
    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.title = getString(R.string.edit)
        val bit = BitmapFactory.decodeResource(resources,R.mipmap.img_grill_gogo)
        view.setRightButton(null,bit)
    }

    override fun handleMessage(message: Message?): Boolean {
        // Message 65537 refreshes the form from model. Every message, including this one, is still
        // passed to the base handler below.
        if (message!!.what == 65537){
            if (model!!.fType ==0){
                gll1.visibility = View.GONE
            }

            // Presets numbered above 100 show deleteTV, and the others show ttv1 instead. For
            // example, fNo 101 shows deleteTV and fNo 100 shows ttv1.
            if (model!!.fNo > 100){
                deleteTV.visibility = View.VISIBLE
                ttv1.visibility = View.GONE
            }else{
                deleteTV.visibility = View.GONE
                ttv1.visibility = View.VISIBLE
            }
            // The field shows fMax converted back to the display unit.
            et1.setText((if (unit == 0)BarbecuesActivity.converter.internalToCelsius(model!!.fMax) else BarbecuesActivity.converter.internalToFahrenheit(model!!.fMax)).toString())
        }
        return super.handleMessage(message)
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        saveAlarm()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperature_alarm_edit)
        model = intent.getSerializableExtra("model") as Model
        unit = intent.getIntExtra("unit",0)
        // Steps the field down by one, e.g. "25" becomes "24". An empty field is refilled from the
        // stored fMax instead. The text must parse as an Int.
        htv1.setOnClickListener{
            val v = et1.text.toString()
            if (TextUtils.isEmpty(v))
                et1.setText((if (unit == 0)BarbecuesActivity.converter.internalToCelsius(model!!.fMax) else BarbecuesActivity.converter.internalToFahrenheit(model!!.fMax)).toString())
            else
                et1.setText((v.toInt() - 1).toString())
        }

        // Works like htv1 but steps up, e.g. "25" becomes "26".
        htv2.setOnClickListener {
            val v = et1.text.toString()
            if (TextUtils.isEmpty(v))
                et1.setText((if (unit == 0)BarbecuesActivity.converter.internalToCelsius(model!!.fMax) else BarbecuesActivity.converter.internalToFahrenheit(model!!.fMax)).toString())
            else
                et1.setText((v.toInt() + 1).toString())
        }

        deleteTV.setOnClickListener { deleteAlarm() }

        ttv1.setOnClickListener {
            // Fetches the system values for this fNo off the UI thread. On success only fMax and
            // fMin are copied onto model, on the UI thread, and then the form is redrawn. The
            // copied values are not uploaded until the right button saves.
            ThreadPools.getTaskPool().execute {
                val api = HomeService.getInstance(this).getSysPred(model!!.fNo)
                if (handleApiResult(api)){
                    val fetched = CommonUtils.fromJson(api.data,Model::class.java)
                    runOnUiThread{
                        model!!.fMax = fetched.fMax
                        model!!.fMin = fetched.fMin
                        sendEmptyMessage(65537)
                    }
                }

            }
        }

        // Sent after the listeners are set, so the form is filled from the model as the screen
        // opens.
        sendEmptyMessage(65537)
    }

    private fun saveAlarm(){
        val v = et1.text.toString()
        if (TextUtils.isEmpty(v)){
            sendMessage(obtainMessage(65539,getString(R.string.grill_input_temperature)))
            return
        }

        // fMax is written into model before the upload, so it stays changed in memory even if the
        // request fails.
        model!!.fMax = if (unit == 0) BarbecuesActivity.converter.celsiusToInternal(v.toInt()) else BarbecuesActivity.converter.fahrenheitToInternal(v.toInt())

        sendMessage(obtainMessage(65538,resources.getString(R.string.saving)))
        ThreadPools.getTaskPool().execute {
            val api = HomeService.getInstance(this).updateTemperaturePred(CommonUtils.toJson(model))
            // Sent whether or not the request succeeded; only a passing handleApiResult finishes
            // the screen.
            sendEmptyMessage(65543)
            if (handleApiResult(api)){
                setResult(Activity.RESULT_OK)
                finish()
            }

        }
    }

    private fun deleteAlarm(){

        sendMessage(obtainMessage(65538,resources.getString(R.string.deleting)))
        ThreadPools.getTaskPool().execute {
            // Deletion uses fNo alone. As in saveAlarm, 65543 is sent before the result is
            // checked.
            val api = HomeService.getInstance(this).deleteTemperaturePred(model!!.fNo)
            sendEmptyMessage(65543)
            if (handleApiResult(api)){
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
