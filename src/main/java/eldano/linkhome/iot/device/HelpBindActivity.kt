/*
 * Shows binding help for the device type passed as the "deviceType" extra. onCreate compares the
 * type's _id with "m1" and "m4", ignoring case, to choose one of two specific layouts, and falls
 * back to a general layout otherwise. The navigation title comes from the type's title, and the
 * tv1 button just goes back.
 */
package eldano.linkhome.iot.device

import android.os.Bundle
import android.view.View
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.DeviceType
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

class HelpBindActivity : AppNavigationActivity() {

    private lateinit var deviceType: DeviceType

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        deviceType = intent.getSerializableExtra("deviceType") as DeviceType
        view!!.setTitle(deviceType.title)

    }

    @OnClick(ids = intArrayOf(R.id.tv1))
    fun onClick(v: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceType = intent.getSerializableExtra("deviceType") as DeviceType
        setContentView(if (deviceType._id.equals("m1",true)) R.layout.activity_help_bind_chazuo else if (deviceType._id.equals("m4",true)) R.layout.activity_help_bind_deng else R.layout.activity_help_bind)
        ViewInjector.inject(this)
    }
}
