/*
 * Base for the device list screen: keeps the navigation bar visible, requires subclasses to
 * implement refresh with or without a loader, and defines the add and delete request codes.
 */
package eldano.linkhome.iot.main

import android.view.View
import eldano.linkhome.iot.AppSTFragment
import eldano.sinde.baselibrary.base.NavigationView

abstract class IDevicesFragment : AppSTFragment() {

    override fun attachNavigation(view: NavigationView?) {
        super.attachNavigation(view)
        view!!.visibility = View.VISIBLE
    }

    abstract fun refresh(showLoader: Boolean)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        const val REQUEST_CODE_ADD = 100
        const val REQUEST_CODE_DELETE = 105
    }
}
