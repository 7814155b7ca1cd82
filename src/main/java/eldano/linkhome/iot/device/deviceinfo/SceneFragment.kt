/*
 * Shows four ceiling-light scenes in a grid, sends a tapped scene to the light and highlights the
 * scene the device last reported. createContentView builds the models, wires the click handler and
 * registers the fragment as a LightListener with HomeService, and onDestroyView unregisters it.
 * Taps are sent on a background pool, and the grid is redrawn through post. A method-8 status
 * report stores currScene under key "1" of the device's multiProps and then posts message 65537,
 * which interceptMessage handles by rereading the device and calling refreshView. The click
 * handler, refreshView and each adapter share the one models list, so selection flags set in one
 * place show in the others.
 */
package eldano.linkhome.iot.device.deviceinfo

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.device.DeviceInfo2Activity
import eldano.linkhome.model.Device
import eldano.linkhome.pair.control.LightListener
import eldano.sinde.baselibrary.utility.ThreadPools

class SceneFragment : AppSTFragment(), LightListener {

    private val models = ArrayList<Model>()

    private var device: Device? = null

    /**
     * Lazily created id-to-view memo; clearViewCache empties it in onDestroyView so a recreated
     * view tree is not served views from the old one.
     */
    private var viewCache: HashMap<Int, View>? = null
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            val rootView = view
            // Without a view nothing is stored, so a later call retries the lookup.
            if (rootView == null) {
                return null
            }

            cachedView = rootView.findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_ceiling_scene, container, false)

        // Assumes the host is DeviceInfo2Activity; the device is read here and read again in
        // interceptMessage.
        device = (activity as DeviceInfo2Activity).device

        // Clearing first keeps a recreated view from showing eight or more cells.
        models.clear()
        models.add(Model(getString(R.string.ceiling_light_model_sleep), R.mipmap.img_ceiling_light_model_sleep))
        models.add(Model(getString(R.string.ceiling_light_model_reading), R.mipmap.img_ceiling_light_model_reading))
        models.add(Model(getString(R.string.ceiling_light_model_life), R.mipmap.img_ceiling_light_model_life))
        models.add(Model(getString(R.string.ceiling_light_model_cinema), R.mipmap.img_ceiling_light_model_cinema))

        // The adapter holds the same models list, so changing isSelect and notifying the adapter
        // is enough to redraw.
        view.findViewById<GridView>(R.id.gridView).adapter = SceneAdapter(getActivity()!!, models)

        view.findViewById<GridView>(R.id.gridView)
            .setOnItemClickListener { parent, clickedView, position, id ->
                ThreadPools.getTaskPool().execute {
                    val homeService = HomeService.getInstance(getActivity())
                    val type = device!!.type
                    val shortNum = device!!.shortNum
                    // The command targets the first child's nodeId, so the device needs at least
                    // one child.
                    val nodeId = device!!.children[0].nodeId
                    // scenes are numbered from 1
                    val result = homeService.sendLight(type, shortNum, nodeId.toInt(), position + 1, 0, 0)
                    // The highlight moves only after sendLight reports success, so a failed
                    // command leaves the previous scene selected.
                    if (result) {
                        // Selection flags are changed on the worker thread; only the redraw is
                        // moved to the main thread.
                        val item = parent.getItemAtPosition(position) as Model
                        models.forEach {
                            it.isSelect = false
                        }
                        item.isSelect = true
                        post {
                            // The view may be destroyed before this runs, in which case the redraw
                            // is skipped.
                            val view = this@SceneFragment.view ?: return@post
                            (view.findViewById<GridView>(R.id.gridView)
                                .adapter as SceneAdapter).notifyDataSetChanged()
                        }
                    }
                }
            }
        // Applies any scene already stored in multiProps before the first status report arrives.
        refreshView(view)

        val homeService = HomeService.getInstance(getActivity())
        // Registered once per created view and removed in onDestroyView.
        homeService.addListener(this)

        return view
    }

    override fun onLightStatus(address: String?, shortNum: Int, extra: Int, method: Int, values: IntArray?) {
        // Reports arriving before createContentView has set the device are ignored.
        if (device == null) {
            return
        }

        // method 8 reports the current scene of the light
        if (shortNum == device!!.shortNum && method == 8) {
            // The first value is the 1-based scene; for example, 2 later highlights the reading
            // model.
            val currScene: Int = values!![0]
            // Creates the "1" map when it is absent, so refreshView can find currScene there.
            device?.multiProps?.let {
                val map: HashMap<Any, Any>? = it["1"] as? HashMap<Any, Any>
                if (map != null) {
                    map["currScene"] = currScene
                } else {
                    val hashMap: HashMap<Any, Any> = HashMap()
                    hashMap["currScene"] = currScene
                    it["1"] = hashMap
                }
            }
            // Routes the refresh through the fragment's message handling instead of touching views
            // from the listener callback.
            post {
                sendEmptyMessage(65537)
            }
        }
    }

    override fun interceptMessage(message: Message?): Boolean {
        when (message!!.what) {
            // refresh request sent from onLightStatus
            65537 -> {
                // Skips the refresh when the fragment is detached or its view is gone.
                if (activity == null || view == null) {
                    return super.interceptMessage(message)
                }
                device = (activity as DeviceInfo2Activity).device
                refreshView(view!!)
            }
        }
        // Both paths still hand the message to the superclass.
        return super.interceptMessage(message)
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        HomeService.getInstance(getActivity()).removeListener(this)
        clearViewCache()
    }

    private fun refreshView(view: View) {
        // Does nothing when multiProps or its "1" map is missing, so the grid keeps its current
        // highlight.
        device?.multiProps?.let {
            val map: HashMap<Any, Any>? = it["1"] as? HashMap<Any, Any>
            if (map != null) {
                val currScene: Int? = map["currScene"] as? Int
                if (currScene != null) {
                    models.forEach { it.isSelect = false }
                    // currScene is 1-based, so a reported 1 highlights the first model. Only
                    // values 1 to 4 map to one of the four models; any other leaves none highlighted.
                    models.getOrNull(currScene - 1)?.isSelect = true
                }
                // Installs a fresh adapter over the shared list instead of notifying the existing
                // one.
                view.findViewById<GridView>(R.id.gridView).adapter = SceneAdapter(activity!!, models)
            }
        }
    }

    /**
     * isSelect is mutable and takes part in data-class equality.
     */
    private data class Model(
        val title: String,
        val icon: Int,
        var isSelect: Boolean = false
    )

    private class SceneAdapter(private val context: Context, private val items: List<Model>) :
        BaseAdapter() {

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // Recycled rows reuse convertView; only new rows are inflated and get a holder.
            val view: View = convertView ?: View.inflate(
                context,
                R.layout.adapter_ceiling_scene, null
            )
            if (convertView == null) {
                // The ViewHolder constructor stores itself as the view's tag, so the cast below
                // works for both new and recycled rows.
                ViewHolder(view)
            }
            val viewHolder = view.tag as ViewHolder
            val item = getItem(position) as Model
            viewHolder.titleView!!.text = item.title
            viewHolder.iconView!!.setImageResource(item.icon)

            // The selected scene gets the select shape, and every other scene gets the gray one.
            viewHolder.backgroundView!!.setBackgroundResource(
                if (item.isSelect)
                    R.drawable.shape_top_cornor_select
                else
                    R.drawable.shape_top_cornor_gray
            )

            return view
        }

        private class ViewHolder(rootView: View) {
            val titleView: TextView?
            val iconView: ImageView?
            val backgroundView: RelativeLayout?

            init {
                rootView.tag = this
                titleView = rootView.findViewById<TextView>(eldano.msales.smarthome.R.id.tv1)
                iconView = rootView.findViewById<ImageView>(eldano.msales.smarthome.R.id.iv1)
                backgroundView = rootView.findViewById<RelativeLayout>(eldano.msales.smarthome.R.id.rl1)
            }
        }
    }
}
