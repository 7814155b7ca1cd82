/*
 * Shows the triggered-alarm screen: a navigation bar with its title and a delete icon on the
 * right, above the activity_grill_message layout. The activity itself attaches no click handling
 * or data.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.graphics.BitmapFactory
import android.os.Bundle
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.sinde.baselibrary.base.NavigationView

class GrillMessageActivity:AppNavigationActivity(){

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        // The right button gets only an image, with null as its first argument.
        navigationView!!.setRightButton(null, BitmapFactory.decodeResource(resources,R.mipmap.img_grill_delete))
        navigationView!!.setTitle(resources.getString(R.string.grill_triggered_alarm))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_grill_message)
    }
}
