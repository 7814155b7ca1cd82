/*
 * Hosts a two-tab bar whose tabs swap a lamp fragment and a timer fragment through the host
 * activity's switchFragment, tagging each fragment with its tab's checked id. setDevice forwards
 * message 65537 to whichever of the two is current.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.app.Fragment
import android.view.View
import android.widget.RadioGroup

import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

class BedDengActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView) {
    @FindById(id = R.id.tab_bar)
    private var tabBar: RadioGroup? = null
    /**
     * Holds the last checked view id, not a position; -1 lets the first check pass.
     */
    private var selectedIndex: Int = -1
    private val checkListener = object: RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            if (checkedId != selectedIndex) {
                selectedIndex = checkedId

                activity.switchFragment(createFragment(checkedId), R.id.contentLayoutID, "$checkedId")
            }
        }
    }

    init {
        ViewInjector.inject(this, contentView)
        tabBar!!.setOnCheckedChangeListener(checkListener)
        // The listener is already set, so this check shows the first tab's fragment.
        tabBar!!.check(eldano.linkhome.iot.R.id.rb1)
    }

    private fun createFragment(id: Int): Fragment? {
        // A fragment already under this tag is reused; an id matching neither tab returns null.
        var fragment: Fragment? = activity.fragmentManager.findFragmentByTag("$id")
        if (fragment == null) {
            when (id) {
                eldano.linkhome.iot.R.id.rb1 -> {
                    val f1 = BedDengFragment()
                    f1.setActivity(this)
                    fragment = f1
                }
                eldano.linkhome.iot.R.id.rb2 -> {
                    val f1 = BedDengTimerFragment()
                    f1.setDevice(device)
                    fragment = f1
                }
            }
        }

        return fragment
    }

    override fun setDevice(device: Device) {
        super.setDevice(device)

        val fragment = activity.currentFragment()
        if (fragment is BedDengFragment) {
            fragment.sendEmptyMessage(65537)
        } else if (fragment is BedDengTimerFragment) {
            fragment.sendEmptyMessage(65537)
        }
    }

    override fun refreshView() {
    }
}
