/*
 * Drives the ceiling light's device-info screen, made of three fragment pages in an STViewPager
 * with a matching tab button for each. Tab clicks, page changes and device updates all go through
 * updateTabButtons, which keeps the button backgrounds in line with the current page and greys out
 * the scene tab unless status is 1. setDevice turns off swiping and sends message 65537 to every
 * page fragment. A status report of 0 moves the pager off the scene page. IPagerAdapter hands the
 * pager fixed fragment instances, adding, attaching and detaching them in one transaction per
 * update pass.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.component.STViewPager
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device

class CeilingLightActivity(activity: DeviceInfo2Activity, contentView: View) :
    DeviceInfoHolder(activity, contentView) {

    init {
        // The list order fixes the tab positions: 0 control, 1 scene, 2 timer. updateTabButtons
        // and onDeviceStatusWithNode rely on it.
        val fragmentList = arrayListOf<Fragment>()
        fragmentList.add(ControlFragment())
        fragmentList.add(SceneFragment())
        fragmentList.add(TimerFragment())
        // The adapter is built on the activity's platform FragmentManager and serves fragmentList
        // exactly as given.
        contentView.findViewById<STViewPager>(R.id.pagerView)
            .setAdapter(IPagerAdapter(activity.fragmentManager,
                fragmentList))
        activity.setBackgroundImage(R.mipmap.img_ceiling_bg)
        // Only page selection matters here. It keeps the tab highlight right after swipes and
        // after each setCurrentItem call below.
        contentView.findViewById<STViewPager>(R.id.pagerView).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                updateTabButtons(position)
            }
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}
        })
        contentView.findViewById<TextView>(R.id.switchTV).setOnClickListener {
            updateTabButtons(0)
            contentView.findViewById<STViewPager>(R.id.pagerView).setCurrentItem(0, true)
        }
        // A click on the scene tab is ignored unless the device status is 1.
        contentView.findViewById<TextView>(R.id.sceneTV).setOnClickListener {
            if(device!!.status == 1) {
                updateTabButtons(1)
                contentView.findViewById<STViewPager>(R.id.pagerView).setCurrentItem(1, true)
            }
        }
        contentView.findViewById<TextView>(R.id.timerTV).setOnClickListener {
            updateTabButtons(2)
            contentView.findViewById<STViewPager>(R.id.pagerView).setCurrentItem(2, true)
        }
    }

    /**
     * All three buttons are reset to unselected, then the one at position is highlighted, and a
     * position outside 0..2 leaves none highlighted. The scene check runs last. For example, with
     * status 0 and position 1, the scene button ends up with the invalid background and gray text.
     */
    private fun updateTabButtons(position: Int) {
        contentView.findViewById<TextView>(R.id.switchTV).setBackground(
            activity.resources.getDrawable(R.mipmap.img_bottom_button_unselected))
        contentView.findViewById<TextView>(R.id.sceneTV).setBackground(
            activity.resources.getDrawable(R.mipmap.img_bottom_button_unselected))
        contentView.findViewById<TextView>(R.id.timerTV).setBackground(
            activity.resources.getDrawable(R.mipmap.img_bottom_button_unselected))
        if (position == 0) {
            contentView.findViewById<TextView>(R.id.switchTV).setBackground(
                activity.resources.getDrawable(R.mipmap.img_bottom_button_selected))
        } else if (position == 1) {
            contentView.findViewById<TextView>(R.id.sceneTV).setBackground(
                activity.resources.getDrawable(R.mipmap.img_bottom_button_selected))
        } else if (position == 2) {
            contentView.findViewById<TextView>(R.id.timerTV).setBackground(
                activity.resources.getDrawable(R.mipmap.img_bottom_button_selected))
        }
        if(device!!.status != 1) {
            contentView.findViewById<TextView>(R.id.sceneTV).setBackground(
                activity.resources.getDrawable(R.mipmap.img_bottom_button_invalid))
            contentView.findViewById<TextView>(R.id.sceneTV).setTextColor(getColorRes(R.color.gray_normal))
        } else {
            contentView.findViewById<TextView>(R.id.sceneTV).setTextColor(getColorRes(R.color.white))
        }
    }

    /**
     * Calls assignDevice, not super.setDevice. Swiping is turned off on every call, so pages
     * change only through the tab buttons and the status-0 redirect.
     */
    override fun setDevice(device: Device) {
        assignDevice(device)
        contentView.findViewById<STViewPager>(R.id.pagerView).swipeEnabled = false
        var position = contentView.findViewById<STViewPager>(R.id.pagerView).currentItem
        updateTabButtons(position)
        val fragmentList: List<Fragment> =
            (contentView.findViewById<STViewPager>(R.id.pagerView).adapter as IPagerAdapter).getFragments()
        // Each fragment in the list must be an AppSTFragment, or this cast throws.
        for(f in fragmentList) {
            (f as AppSTFragment).sendEmptyMessage(65537)
        }
    }

    override fun isExpandable(): Boolean {
        return true
    }

    override fun onDeviceStatusWithNode(
        deviceId: String?,
        shortId: Int,
        status: Int,
        nodeId: Int,
        nodeStatus: Int
    ) {
        super.onDeviceStatusWithNode(deviceId, shortId, status, nodeId, nodeStatus)

        if(status == 0) {
            // scene tab is not available while the light is off
            activity.runOnUiThread(Runnable {
                var position = contentView.findViewById<STViewPager>(R.id.pagerView).currentItem
                if(position == 1) {
                    contentView.findViewById<STViewPager>(R.id.pagerView).setCurrentItem(0, true)
                }
            })
        }
    }

    /**
     * Serves the pages from a fixed list of fragment instances, not by creating new ones.
     * Fragments are tagged by container id and position, so one already held by the
     * FragmentManager is reattached instead of added twice.
     */
    private class IPagerAdapter : PagerAdapter {

        private var fragmentManager: FragmentManager? = null
        private var transaction: FragmentTransaction? = null
        private var fragments: List<Fragment>? = null
        private var primaryFragment: Fragment? = null

        constructor(fm: FragmentManager, list: List<Fragment>) : super() {
            this.fragmentManager = fm
            this.fragments = list
        }

        public fun getFragments(): List<Fragment> {
            return fragments!!
        }

        public fun getFragment(position: Int): Fragment {
            return fragments!!.get(position)
        }

        /**
         * The id is just the position, so tags stay stable only while the list order does not
         * change.
         */
        public fun getItemId(position: Int): Long {
            return position.toLong()
        }

        private fun makeFragmentTag(viewId: Int, id: Long): String {
            return "android:switcher:" + viewId + ":" + id;
        }

        override fun getCount(): Int {
            return fragments!!.size
        }

        /**
         * Looks up the tag first. A fragment found there is attached, and otherwise the list entry
         * is added. Any page that is not the primary one has its menu and user-visible hint turned
         * off until setPrimaryItem picks it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The transaction is created lazily and reused until finishUpdate commits it.
            if (transaction == null) {
                transaction = fragmentManager!!.beginTransaction()
            }
            val itemId = getItemId(position);
            val name = makeFragmentTag(container.id, itemId)
            var fragment = fragmentManager!!.findFragmentByTag(name)
            if (fragment != null) {
                transaction!!.attach(fragment)
            } else {
                fragment = getFragment(position)
                transaction!!.add(container.id, fragment, makeFragmentTag(container.id, itemId))
            }
            if (fragment != primaryFragment) {
                fragment.setMenuVisibility(false)
                fragment.setUserVisibleHint(false)
            }
            return fragment
        }

        /**
         * Detaches instead of removing, so the fragment stays with the manager under its tag and
         * instantiateItem finds it again.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            if (transaction == null) {
                transaction = fragmentManager!!.beginTransaction()
            }
            transaction!!.detach(obj as Fragment)
        }

        /**
         * A fragment's view exists only once its transaction has run, so this matches only after
         * finishUpdate commits.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return (obj as Fragment).view == view
        }

        /**
         * Commits once per update pass, with commitAllowingStateLoss so no exception is thrown
         * after state has been saved. Clearing the field makes the next pass start a new
         * transaction.
         */
        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)
            if (transaction != null) {
                transaction!!.commitAllowingStateLoss()
                transaction = null
            }
        }

        /**
         * Moves the menu visibility and user-visible hint from the previous primary fragment to
         * the new one. Setting the same fragment again does nothing.
         */
        override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
            val fragment = obj as Fragment
            if (fragment != primaryFragment) {
                if (primaryFragment != null) {
                    primaryFragment!!.setMenuVisibility(false);
                    primaryFragment!!.setUserVisibleHint(false);
                }
                fragment.setMenuVisibility(true)
                fragment.setUserVisibleHint(true)
                primaryFragment = fragment
            }
        }
    }

}
