/*
 * Builds a new temperature preset from a name and a typed temperature, converts it to the internal
 * scale and uploads it. onCreate reads the "type" and "unit" extras and lays out the form. The
 * right navigation button calls saveAlarm, which checks the fields, converts the value through
 * BarbecuesActivity.converter and sends the request on the task pool. On success the activity
 * returns RESULT_OK and closes.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import kotlinx.android.synthetic.main.activity_temperture_alarm_create.*

class TemperatureAlarmCreateActivity : AppNavigationActivity(){
    // Set from the "type" extra in onCreate. A value of 0 shows giv1 and the et2 temperature field
    // and hides gll1; any other value does the reverse.
    private var type:Int?=0
    // With 1 the hint and the conversion use Fahrenheit; with 0 they use Celsius.
    private var unit:Int = 0

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        val bit = BitmapFactory.decodeResource(resources,R.mipmap.img_grill_gogo)
        view!!.setRightButton(null,bit)
        view.title = resources.getString(R.string.grill_create_preset)
        view.backVisibility = View.VISIBLE
    }

    override fun onRightButtonClick() {
        super.onRightButtonClick()
        saveAlarm()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperture_alarm_create)
        type = intent.getIntExtra("type",0)
        unit = intent.getIntExtra("unit",0)
        if (type ==0){
            gll1.visibility = View.GONE
            giv1.visibility = View.VISIBLE
            et2.visibility = View.VISIBLE
            et2.hint = resources.getString(if (unit == 1)R.string.grill_temperatures_hint_f else R.string.grill_temperatures_hint_c)
        }else{
            gll1.visibility = View.VISIBLE
            giv1.visibility = View.GONE
            et2.visibility = View.GONE
            et2.hint = resources.getString(if (unit == 1)R.string.grill_temperatures_hint_f else R.string.grill_temperatures_hint_c)
        }
    }

    private fun saveAlarm(){
        val name = et1.text.toString()
        val v = et2.text.toString()
        // An empty name sends message 65539 with its error text and returns before the temperature
        // is checked, so each tap sends at most one error.
        if (TextUtils.isEmpty(name)){
            sendMessage(obtainMessage(65539,getString(R.string.grill_name_not_null)))
            return
        }

        if (TextUtils.isEmpty(v)){
            sendMessage(obtainMessage(65539,getString(R.string.grill_input_temperature)))
            return
        }

        // The typed value is read as a whole number and converted, e.g. "180" with unit 0 goes
        // through celsiusToInternal(180). The text must parse as an Int or toInt throws. The other
        // numeric Model arguments are 0.
        val model = Model(0,0,name,if (unit == 0) BarbecuesActivity.converter.celsiusToInternal(v.toInt()) else BarbecuesActivity.converter.fahrenheitToInternal(v.toInt()),0)
        sendMessage(obtainMessage(65538,resources.getString(R.string.saving)))
        // The service call runs on a pool thread rather than the UI thread.
        ThreadPools.getTaskPool().execute {
            val api = HomeService.getInstance(this).newTemperaturePred(CommonUtils.toJson(model))
            // Sent on both success and failure. The screen finishes only when handleApiResult passes,
            // so a failed save leaves the form open.
            sendEmptyMessage(65543)
            if (handleApiResult(api)) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
