/*
 * Builds a two-page ViewPager holding a spray fragment and a lamplight fragment, and keeps it in
 * step with a two-segment SegmentedGroup: checking a segment moves the pager, and selecting a page
 * checks the matching segment. The private adapter batches fragment add, attach and detach calls
 * into one pending FragmentTransaction, which instantiateItem or destroyItem opens when none is
 * open and finishUpdate commits. setDevice sets the background and forwards message 65537 to every
 * page fragment that is not detached.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.SegmentedGroup

class AromatherapyActivity(activity: DeviceInfo2Activity, contentView: View) : DeviceInfoHolder(activity, contentView) {
    init {
        contentView.findViewById<SegmentedGroup>(R.id.sg1)
                .setStateDrawable(R.drawable.segmentedgroup_left, R.drawable.segmentedgroup_left_checked,
                        R.drawable.segmentedgroup_right, R.drawable.segmentedgroup_right_checked)
        contentView.findViewById<SegmentedGroup>(R.id.sg1)
                .setTintColor(getColorRes(R.color.segmented_group_tint_color), getColorRes(R.color.segmented_group_unchecked_color),
                        getColorRes(R.color.segmented_group_checked_color))
        // The first segment is checked before the listener below is set, so this does not move the
        // pager; the pager is put on page 0 separately.
        contentView.findViewById<SegmentedGroup>(R.id.sg1).check(R.id.rb1)

        val list = ArrayList<Fragment>()
        list.add(AromatherapySprayFragment())
        list.add(AromatherapyLamplightFragment())
        contentView.findViewById<ViewPager>(R.id.viewPager).adapter = IPagerAdapter(activity.fragmentManager, list)
        contentView.findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        contentView.findViewById<SegmentedGroup>(R.id.sg1).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, i: Int) {
                // rb1 maps to page 0 and any other checked id to page 1, so this mapping only fits
                // two segments.
                if (i == R.id.rb1) {
                    contentView.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(0, true)
                }
                else {
                    contentView.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(1, true)
                }
            }
        })
        contentView.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(i: Int) {
            }

            override fun onPageScrolled(i: Int, f: Float, i1: Int) {
            }

            // This is the reverse of the segment listener; when a segment change started the move,
            // the echoed setCurrentItem lands on the page already shown.
            override fun onPageSelected(i: Int) {
                if (i == 0) {
                    contentView.findViewById<SegmentedGroup>(R.id.sg1).check(R.id.rb1)
                }
                else {
                    contentView.findViewById<SegmentedGroup>(R.id.sg1).check(R.id.rb2)
                }
            }
        })
    }

    /**
     * Keeps fragments in the FragmentManager under position-based tags, so a detached page is
     * re-attached later rather than created again.
     */
    private class IPagerAdapter(fm: FragmentManager, list: List<Fragment>) : PagerAdapter() {
        private var fragmentManager: FragmentManager
        private var fragments: List<Fragment> = ArrayList()
        /**
         * The page last made primary by setPrimaryItem; it alone has its menu and user-visible
         * hint turned on.
         */
        private var currentFragment: Fragment? = null
        /**
         * The transaction still pending for the current update pass, or null once finishUpdate has
         * committed it.
         */
        private var transaction: FragmentTransaction? = null

        init {
            fragmentManager = fm
            fragments = list
        }

        /**
         * For example container id 42 and item id 1 give "android:switcher:42:1".
         */
        private fun makeTag(i: Int, l: Long): String {
            return "android:switcher:" + i + ":" + l
        }

        override fun getCount() = fragments.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction()
            }

            val itemId = getItemId(position)

            val tag = makeTag(container.id, itemId)
            // A fragment found under this tag was detached by destroyItem earlier and only needs
            // attaching again.
            var fragment: Fragment? = fragmentManager.findFragmentByTag(tag)

            if (fragment != null) {
                transaction?.attach(fragment)
            } else {
                fragment = getItem(position)
                transaction?.add(container.id, fragment, makeTag(container.id, itemId))
            }

            // A page that is not primary gets its menu and visible hint switched off until
            // setPrimaryItem picks it.
            if (fragment != currentFragment) {
                fragment.setMenuVisibility(false)
                fragment.userVisibleHint = false
            }

            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            if (transaction == null) {
                transaction = fragmentManager.beginTransaction()
            }

            // Detach, not remove, keeps the fragment and its tag in the manager so instantiateItem
            // can find it again.
            transaction?.detach(item as Fragment)
        }

        override fun isViewFromObject(view: View, o: Any) = (o as Fragment).view == view

        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)

            // Commits the batched changes once per update pass and clears the field so the next
            // pass starts a new transaction.
            if (transaction != null) {
                transaction!!.commitAllowingStateLoss()
                transaction = null
            }
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
            val fragment = item as Fragment
            if (fragment != currentFragment) {
                currentFragment?.setMenuVisibility(false)
                currentFragment?.userVisibleHint = false
                fragment.setMenuVisibility(true)
                fragment.userVisibleHint = true
                currentFragment = fragment
            }
        }

        fun getItem(position: Int) = fragments[position]

        fun getFragments() = fragments

        fun getItemId(position: Int) = position.toLong()
    }

    /**
     * Each page fragment is cast to AppSTFragment, so every fragment put in the list must extend
     * it.
     */
    override fun setDevice(device: Device) {
        activity.setBackgroundImage(R.mipmap.img_aromatherapy_bg00)

        val adapter = contentView.findViewById<ViewPager>(R.id.viewPager).adapter as IPagerAdapter
        for (f in adapter.getFragments()) {
            if (!f.isDetached) {
                (f as AppSTFragment).sendEmptyMessage(65537)
            }
        }
    }

}
