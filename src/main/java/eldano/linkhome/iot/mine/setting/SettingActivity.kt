/*
 * Shows a two-row settings list built from the saved session user: a gesture-password row with an
 * opened or closed subtitle, and a device-wrap row with a switch. onCreate injects views and then
 * builds the list. onActivityResult rebuilds it, so the subtitle shows any change made in
 * GesturePasswordActivity. Tapping row 0 opens that activity with request code 100. Toggling the
 * switch writes wrapMutilDevices back to the saved user.
 */
package eldano.linkhome.iot.mine.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.adapter.TwoLineAdapter
import eldano.linkhome.iot.mine.setting.secondpassword.GesturePasswordActivity
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.STSwitch
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ViewInjector

class SettingActivity: AppNavigationActivity(){

    /**
     * Stays null until ViewInjector.inject fills it from the annotation, so loadItems must not run
     * before that.
     */
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Rebuilds on every result, whatever the request or result code, so the gesture row
        // re-reads twoLevel.
        loadItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Must come after setContentView, so R.id.lv1 exists, and before loadItems, which
        // dereferences listView with !!.
        ViewInjector.inject(this)

        loadItems()
    }

    private fun loadItems() {
        val list = ArrayList<SettingItem>()
        // The String constructor gives the row a subtitle: twoLevel null shows closed, and any
        // other value shows opened.
        list.add(SettingItem(getString(R.string.gesture_password), getString(if (UserSession.getInstance().getSavedUser()?.twoLevel == null) R.string.closed else R.string.opened)))
        // The Boolean constructor leaves the subtitle null, which makes the adapter draw a switch.
        // This throws if no user is saved.
        list.add(SettingItem(getString(R.string.device_wrap), UserSession.getInstance().getSavedUser()!!.wrapMutilDevices))
        listView!!.adapter = SettingAdapter(this, list)
    }

    @OnItemClick(ids = [R.id.lv1])
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {

        // Positions follow the order loadItems adds rows: 0 is the gesture row, and the switch row
        // needs no click handling.
        when (position) {
            0-> {
                val yy = Intent(this, GesturePasswordActivity::class.java)
                // Passes type 0 when no twoLevel is set and 1 otherwise, the same test as the row
                // subtitle.
                yy.putExtra("type", if (UserSession.getInstance().getSavedUser()?.twoLevel == null) 0 else 1)
                yy.putExtra("title", getString(R.string.draw_unlock_gesture))
                startActivityForResult(yy, 100)
            }
            else ->{

            }
        }
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.sys_setting))
    }

    private class SettingAdapter(c:Context, data:MutableList<SettingItem>):TwoLineAdapter(c, data){

        override fun getItemView(i: Int, convertView: View?, parent: ViewGroup?): View {
            val v = super.getItemView(i, convertView, parent)
            val item = getItem(i) as SettingItem
            getHolder()!!.text1.text = item.title
            // A null subtitle marks a switch row; otherwise the row shows subtitle text and image2
            // and hides the switch.
            if (item.subtitle == null){
                getHolder()!!.text2.visibility = View.GONE
                getHolder()!!.getSwitch()!!.visibility = View.VISIBLE
                getHolder()!!.image2.visibility = View.GONE
                applyMargins(20, 20)
                getHolder()!!.getSwitch()!!.setState(item.isOpen)
                // One shared listener object serves every switch row, and it always writes the
                // same user field.
                getHolder()!!.getSwitch()!!.setOnChangeListener(WrapDeviceSwitchListener)
            }else {
                getHolder()!!.text2.visibility = View.VISIBLE
                getHolder()!!.text2.text = item.subtitle
                getHolder()!!.getSwitch()!!.visibility = View.GONE
                getHolder()!!.image2.visibility = View.VISIBLE
            }
            return v
        }

        object WrapDeviceSwitchListener : STSwitch.OnSwitchChangeListener{
            override fun onBeforeToggle(v: View?, sb: Boolean): Boolean {
                // Reads the saved user again at toggle time, so the change goes onto the latest
                // stored copy.
                val user = UserSession.getInstance().getSavedUser()
                user?.wrapMutilDevices = sb
                UserSession.getInstance().saveUser(user)
                return false
            }

        }
    }

    /**
     * The constructor chosen decides the row kind: a text subtitle with isOpen false, or a null
     * subtitle with a switch state.
     */
    private class SettingItem{
        val title: String
        val subtitle: String?
        val isOpen: Boolean

        constructor(title: String, sub: String){
            this.title = title
            this.subtitle = sub
            this.isOpen = false
        }

        constructor(title: String, isOpen: Boolean){
            this.title = title
            this.subtitle = null
            this.isOpen = isOpen
        }
    }
}
