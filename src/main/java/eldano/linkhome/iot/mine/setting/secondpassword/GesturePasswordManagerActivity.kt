/*
 * Shows two actions for the stored gesture, close and update, and opens GesturePasswordActivity
 * for the tapped row. populateList fills the ListView through ItemAdapter, one Item per action.
 * The row position decides the mode, title and request code. Any RESULT_OK that comes back is
 * passed on to whoever started this screen, and the screen finishes. When GesturePasswordActivity
 * starts this screen with FLAG_ACTIVITY_FORWARD_RESULT, that result reaches the screen before it.
 */
package eldano.linkhome.iot.mine.setting.secondpassword

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.adapter.TwoLineAdapter
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnItemClick
import eldano.sinde.baselibrary.utility.ViewInjector

class GesturePasswordManagerActivity : AppNavigationActivity() {
    @FindById(id = R.id.lv1)
    private var listView: ListView? = null

    private fun populateList() {
        // Order matters: position 0 must be close and position 1 update, because onItemClick maps
        // behaviour by position.
        val dataList = ArrayList<Item>()
        var item = Item(getString(eldano.linkhome.iot.R.string.close_password))
        dataList.add(item)

        item = Item(getString(eldano.linkhome.iot.R.string.update_password))
        dataList.add(item)

        listView!!.adapter = ItemAdapter(this, dataList)
    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(eldano.linkhome.iot.R.string.manage_gesture_password))
    }

    /**
     * The request code is not checked, so RESULT_OK from either request 100 or 101 closes this
     * screen with RESULT_OK. Any other result leaves it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(eldano.linkhome.iot.R.layout.activity_gesture_password_manager)
        ViewInjector.inject(this)
        populateList()
    }

    @OnItemClick(ids = intArrayOf(R.id.lv1))
    fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val intent = Intent(this, GesturePasswordActivity::class.java)
        // Position 0 gives type 3 (verify, then clear) with request 100. Any other position gives
        // type 2, which GesturePasswordActivity handles as drawing a new gesture, with request
        // 101.
        intent.putExtra("type", if (position == 0) 3 else 2)
        intent.putExtra("title", getString(if (position == 0) eldano.linkhome.iot.R.string.close_password else eldano.linkhome.iot.R.string.update_password))
        startActivityForResult(intent, if (position == 0) 100 else 101)
    }

    private inner class ItemAdapter(c: Context, data: List<Item>) : TwoLineAdapter(c, data) {

        override fun getItemView(i: Int, view: View?, group: ViewGroup?): View {
            val v = super.getItemView(i, view, group)
            // Each row shows only the item's title, because the second text line is hidden.
            getHolder()!!.text2.visibility = View.GONE
            val item = getItem(i) as Item
            getHolder()!!.text1.text = item.title
            applyMargins(15, 15)
            return v
        }
    }

    private inner class Item(var title: String)
}
