/*
 * Shows pages of TemperatureChatFragment in a pager, titled with the grill temperature graph
 * string. onCreate reads the "device" extra, takes the "start" entry of its multiProps as
 * startTime (exposed by getStartTime) and gives three fragments to a private pager adapter. The
 * adapter tags each fragment by container id and position and reattaches a tagged fragment or adds
 * it from the list. It detaches pages that leave and groups these steps in one transaction
 * committed in finishUpdate. It also keeps menu visibility and userVisibleHint on only for the
 * current page.
 */
package eldano.linkhome.iot.device.deviceinfo.barbecues

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.model.Device
import eldano.sinde.baselibrary.base.NavigationView
import kotlinx.android.synthetic.main.activity_temperature_chat.*

class TemperatureChatActivity : AppNavigationActivity(){
    private var device: Device?=null
    // Stays 0 when the device has no multiProps. When multiProps exists, its "start" entry must be
    // an Int or the cast fails.
    private var startTime:Long = 0

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(resources.getString(R.string.grill_temperature_graph))
    }

    fun getStartTime():Long{
        return startTime
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_temperature_chat)
        device = intent.getSerializableExtra("device") as Device
        val props = device?.multiProps
        if (props!=null){
            startTime = (props["start"] as Int).toLong()
        }

        val fs = ArrayList<Fragment>()

        fs.add(TemperatureChatFragment.factory.newInstance(1))
        fs.add(TemperatureChatFragment.factory.newInstance(1))
        fs.add(TemperatureChatFragment.factory.newInstance(1))

        // This is the platform FragmentManager, which matches the android.app.Fragment pages.
        vp1.adapter = FragmentListPagerAdapter(fragmentManager,fs)
    }

    private class FragmentListPagerAdapter(fm: FragmentManager,list:List<Fragment>) : PagerAdapter() {
        private var currentPrimaryItem:Fragment?=null
        private var currentTransaction: FragmentTransaction?=null

        private var fragments:List<Fragment> = list
        private var fragmentManager:FragmentManager = fm

        /**
         * For example, container id 7 and item id 2 give "android:switcher:7:2". instantiateItem
         * uses this tag to find a fragment already in the manager.
         */
        private fun makeFragmentName(viewId: Int, id: Long): String {
            return "android:switcher:" + viewId + ":" + id
        }

        fun getItem(position:Int):Fragment{
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * The first call in an update pass opens the transaction. Later calls and destroyItem add
         * to it until finishUpdate commits it.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            if (currentTransaction == null)
               currentTransaction = fragmentManager.beginTransaction()

            val itemId = getItemId(position)
            val name = makeFragmentName(container.id,itemId)
            var fragment = fragmentManager.findFragmentByTag(name)
            // A fragment found by its tag was detached earlier, so it is reattached rather than
            // added a second time.
            if (fragment!=null)
                currentTransaction?.attach(fragment)
            else{
                fragment = getItem(position)
                currentTransaction?.add(container.id,fragment,makeFragmentName(container.id,itemId))
            }

            // New pages start with menus and user-visible hints off; setPrimaryItem turns them on
            // for the current page.
            if (fragment!=currentPrimaryItem){
                fragment.setMenuVisibility(false)
                fragment.userVisibleHint = false
            }
            return fragment
        }

        /**
         * Ids equal positions, so a tag stays tied to the same page only while the list order
         * stays the same.
         */
        fun getItemId(position:Int):Long{
            return position.toLong()
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            if (currentTransaction == null)
                currentTransaction = fragmentManager.beginTransaction()
            // Detaching keeps the fragment in the manager under its tag but drops its view, so
            // instantiateItem can reattach it later.
            currentTransaction?.detach(`object` as Fragment)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return (`object`as Fragment).view == view
        }

        override fun finishUpdate(container: ViewGroup) {
            super.finishUpdate(container)
            if (currentTransaction!=null){
                // Committing with state loss allowed means a pass that ends after state is saved
                // does not throw. The transaction is then cleared so the next pass opens a new
                // one.
                currentTransaction!!.commitAllowingStateLoss()
                currentTransaction = null
            }
        }

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            val fragment = `object` as Fragment
            // Acts only on a change: the old primary is hidden and the new one shown, so at most
            // one page has its menu and hint on.
            if (fragment!=currentPrimaryItem){
                currentPrimaryItem?.setMenuVisibility(false)
                currentPrimaryItem?.userVisibleHint = false
                fragment.setMenuVisibility(true)
                fragment.userVisibleHint = true
                currentPrimaryItem = fragment
            }
        }
    }

}
