/*
 * Shows the user's houses in a pull-to-refresh list and lets them pick, add, edit or delete one.
 * refreshHouses loads houses on a pool thread through HomeService and posts message 65537 with the
 * items. handleMessage then builds or refills the HouseAdapter on the handler. Adding and editing
 * open EditHouseActivity with request code 100, and any returning result triggers another
 * refreshHouses. The chosen house is kept in UserSession: tapping a row saves it and finishes with
 * RESULT_OK, while tapping the row's image only saves it and redraws the marks.
 */
package eldano.linkhome.iot.house

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.IRefreshListView
import eldano.linkhome.model.House
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.base.components.SlideItemAdapter
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import java.io.Serializable

class HouseActivity : AppNavigationActivity() {
    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.title = getString(R.string.house_list)
        navigationView!!.setRightButton(null, BitmapFactory.decodeResource(resources, R.mipmap.img_add_big))
    }

    override fun handleMessage(msg: Message?): Boolean {
        when(msg?.what){
            // the loaded house list arrives in msg.obj
            65537 -> {
                val listView = findViewById(R.id.lv1) as IRefreshListView
                // The first load creates the adapter; later loads keep the same adapter and only
                // swap its items, so scroll state and listeners on the list stay in place.
                if(listView.adapter == null) {
                    val adapter = HouseAdapter(this, msg!!.obj as List<House>)
                    (findViewById(R.id.lv1) as IRefreshListView).adapter = adapter
                } else {
                    val adapter = listView.adapter as HouseAdapter
                    adapter.setItems(msg!!.obj as List<House>)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        // Every message, 65537 included, is still passed on to the base handler.
        return super.handleMessage(msg)
    }

    protected override fun onRightButtonClick() {
        super.onRightButtonClick()
        // Uses the same request code 100 as the row edit actions, and onActivityResult does not
        // tell them apart.
        startActivityForResult(Intent(this, EditHouseActivity::class.java),100)
    }

    /**
     * Can be called from any thread: the spinner is toggled through runOnUiThread and the network
     * call runs on the task pool, so the caller never blocks.
     */
    fun refreshHouses() {
        runOnUiThread(Runnable { (findViewById(R.id.lv1) as IRefreshListView).setRefreshing(true) })
        ThreadPools.getTaskPool().execute(Runnable {
            val result = HomeService.getInstance(this).loadHouse()
            if (handleApiResult(result)) {
                // The first house becomes the saved house only when no house is saved and the list
                // is non-empty. An empty list leaves the session unchanged.
                if (UserSession.getInstance().getSavedHouse() == null && result.items.size > 0) {
                    UserSession.getInstance().saveHouse(result.items[0])
                }
                // The list is only posted when handleApiResult accepts the result; on failure the
                // list on screen stays as it was.
                sendMessage(obtainMessage(65537, result.items))
            }
            // The spinner is stopped whether the load succeeded or not.
            runOnUiThread (Runnable{ (findViewById(R.id.lv1) as IRefreshListView).setRefreshing(false) })
        })
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads after every returned result, whatever the request code or resultCode, so a
        // cancelled edit also refreshes.
        refreshHouses()
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hourse)
        ViewInjector.inject(this)
        (findViewById(R.id.lv1) as IRefreshListView).setDivider(resources.getDrawable(R.color.app_style1_line))
        (findViewById(R.id.lv1) as IRefreshListView).setOnRefreshListener(object : RefreshListView.OnRefreshListener {
            override fun onRefresh(listView: RefreshListView) {
                refreshHouses()
            }
        })
        // The first load starts only after the refresh listener is set.
        refreshHouses()
        (findViewById(R.id.lv1) as IRefreshListView).setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Tapping a row makes that house the saved one and hands RESULT_OK back to the
                // caller.
                val house = parent.getItemAtPosition(position) as House
                UserSession.getInstance().saveHouse(house)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
    }

    private inner class HouseAdapter(context: Context, data: List<House>) : SlideItemAdapter<House>(context, data) {

        override fun createItemView(position: Int, view: View?, parent: ViewGroup?): View {
            var view = view
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_house, null)
                // the holder is kept as the view's tag
                SlideItemAdapter.Holder(view!!)
            }
            // The holder is read back from the view's tag, so recycled views reuse the holder made
            // when they were first inflated.
            val holder = view!!.tag as SlideItemAdapter.Holder
            val house = getItem(position) as House
            holder.text1.setText(house.title)
            holder.text2.setText(house.desc)
            (if (UserSession.getInstance().getSavedHouse()?._id?.contentEquals(house._id) == true) holder.image3.setImageResource(R.mipmap.img_choiced) else holder.image3.setImageResource(R.mipmap.img_unchoice))
            // Listeners are attached again on every bind, so a recycled row acts on the house now
            // at this position, not the one it showed before.
            holder.text4.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    val i = Intent(this@HouseActivity, EditHouseActivity::class.java)
                    i.putExtra("house", house as Serializable)
                    startActivityForResult(i, 100)
                }
            })
            holder.text3.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    showDeleteDialog(house)
                }
            })
            holder.image3.setOnClickListener(object : ThrottledClickListener() {
                override fun onThrottledClick(v: View) {
                    UserSession.getInstance().saveHouse(house)
                    // Redraws every row so that only the newly saved house shows the checked
                    // image.
                    notifyDataSetChanged()
                }
            })
            return view
        }

        /**
         * The confirming "sure" action sits on the negative button. On success the saved house is
         * cleared if it is the one deleted, then the list reloads; 65543 is sent in both outcomes.
         */
        private fun showDeleteDialog(house: House) {
            val builder = AlertDialog.Builder(this@HouseActivity)
            builder.setTitle(R.string.notice).setMessage(R.string.delete_house)
                    .setNegativeButton(R.string.sure, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            sendMessage(obtainMessage(65538, getString(R.string.deleting)));
                            ThreadPools.getTaskPool().execute(Runnable {
                                val result = HomeService.getInstance(this@HouseActivity).deleteHouse(house._id)
                                if (handleApiResult(result)) {
                                    val session = UserSession.getInstance().getSavedHouse()
                                    if(session != null) {
                                        if (session._id.contentEquals(house._id))
                                            UserSession.getInstance().saveHouse(null)
                                    }
                                    refreshHouses()
                                }
                                sendEmptyMessage(65543)
                            })
                        }
                    }).setNeutralButton(R.string.cancel, null)
            builder.create().show()
        }

        /**
         * Index 0 is the first swipe text, delete; any other index edits, matching the order
         * returned by getRightFunctionTexts.
         */
        override fun onFunctionStart(position: Int, id: Int, index: Int) {
            val house = items[id] as House
            if (index == 0) {
                showDeleteDialog(house)
            } else {
                val i = Intent(this@HouseActivity, EditHouseActivity::class.java)
                i.putExtra("house", house as Serializable)
                startActivityForResult(i, 100)
            }
        }

        override fun getRightFunctionTexts(position: Int, id: Int): Array<String>? {
            // Only rows of view type 0 get the delete and edit swipe actions; other types get
            // none.
            if(getItemViewType(id) == 0) {
                return arrayOf(getString(R.string.delete), getString(R.string.edit))
            }
            return null
        }
    }
}
