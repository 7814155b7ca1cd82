/*
 * Base for the home screen: hides the navigation bar on attach and requires subclasses to provide
 * refreshContent.
 */
package eldano.linkhome.iot.main

import android.view.View
import eldano.linkhome.iot.AppSTFragment
import eldano.sinde.baselibrary.base.NavigationView

abstract class IHomeFragment : AppSTFragment() {

    override fun attachNavigation(view: NavigationView?) {
        super.attachNavigation(view)
        view!!.visibility = View.GONE
    }

    abstract fun refreshContent()

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
