/*
 * Lists the scenes of the saved house in a pull-to-refresh list, runs a scene when its row is
 * tapped, and lets rows be deleted or edited through swipe menu buttons. HomeService calls run on
 * the ThreadPools task pool, and their results come back to the UI thread through post or as
 * message 65537. interceptMessage turns 65537 into adapter items, stops the refresh indicator and
 * toggles the empty placeholder, while 65536 fills the placeholder's image and text.
 * EditSceneActivity is opened with request code 100 for adding or editing, and any RESULT_OK
 * return reloads the list.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.IRefreshListView
import eldano.linkhome.iot.scene.EditSceneActivity
import eldano.linkhome.model.Scene
import eldano.sinde.baselibrary.base.HandleMessageDialog
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.RefreshListView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.ThreadPools
import java.io.Serializable

class SceneFragment : AppSTFragment() {

    private fun loadScenes(refreshing: Boolean) {
        if (refreshing) {
            // Posted rather than run directly because during createContentView the fragment's view
            // is not yet set; the null check also covers a view destroyed before the post runs.
            handler.post {
                if (view != null) {
                    requireView().findViewById<IRefreshListView>(R.id.lv1).setRefreshing(true)
                }
            }
        }
        val house = UserSession.getInstance().getSavedHouse()
        // Nothing is fetched when there is no saved house.
        if (house != null) {
            ThreadPools.getTaskPool().execute(Runnable {
                val result = HomeService.getInstance(activity).listScenes(house._id)
                // On success the items go to the UI thread as message 65537; on failure only the
                // indicator is stopped, so the list keeps its previous items.
                if (handleApiResult(result)) {
                    sendMessage(obtainMessage(65537, result.items))
                } else {
                    post(Runnable {
                        if (view != null) {
                            requireView().findViewById<IRefreshListView>(R.id.lv1).setRefreshing(false)
                        }
                    })
                }
            })
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentView = inflater.inflate(R.layout.fragment_scene, container, false)
        // Queued before loadScenes and handled later on the UI thread, after this method has
        // returned and requireView() can find the placeholder.
        sendEmptyMessage(65536)
        contentView.findViewById<IRefreshListView>(R.id.lv1).divider = resources.getDrawable(R.color.app_style1_line)
        // The adapter starts with an empty list; rows arrive only through message 65537.
        contentView.findViewById<IRefreshListView>(R.id.lv1).adapter = SceneAdapter(requireActivity(), ArrayList())
        //准备加载数据
        loadScenes(true)
        // Passes false because the refresh gesture comes from the list itself, so loadScenes skips
        // posting setRefreshing(true).
        contentView.findViewById<IRefreshListView>(R.id.lv1).setOnRefreshListener { _ -> loadScenes(false) }
        contentView.findViewById<IRefreshListView>(R.id.lv1).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val list = requireView().findViewById<IRefreshListView>(R.id.lv1)
                val sceneAdapter = list.adapter as SceneAdapter
                //处于编辑状态的时候，关闭编辑状态
                if (sceneAdapter.isOpened)
                    sceneAdapter.refreshItem()
                else {
                    //选择场景
                    val scene = parent.getItemAtPosition(position) as Scene
                    //当选择时，先获取当前场景的代码
                    ThreadPools.getTaskPool().execute(Runnable {
                        // The scene's action runs on a background thread; handleApiResult handles
                        // the outcome, and the posted block below clears the selection either way.
                        val result = HomeService.getInstance(activity).runSceneAction(scene._id)
                        handleApiResult(result)
                        //无论成功与否，都执行一下操作
                        post(Runnable {
                            sceneAdapter.setSelectedScene(null)
                            sceneAdapter.notifyDataSetChanged()
                        })
                    })
                    // These run at once on the UI thread while the action is still pending; for
                    // example, tapping scene A sets selectedScene to A so A's row shows its
                    // progress bar, and when the call returns the selection is reset to null and
                    // the bar is hidden again.
                    sceneAdapter.setSelectedScene(scene)
                    sceneAdapter.notifyDataSetChanged()
                }
            }
        }

        val view = contentView.findViewById<View>(R.id.empty_rl)
        view.findViewById<TextView>(R.id.tv1).setOnClickListener(object : View.OnClickListener {
            override  fun onClick(v: View?) {
                val intent = Intent(hostActivity, EditSceneActivity::class.java)
                // The placeholder's button opens the editor with request code 100, so saving a
                // first scene there reloads the list through onActivityResult.
                startActivityForResult(intent, 100)
            }
        })
        return contentView
    }

    override fun attachNavigation(nv: NavigationView) {
        super.attachNavigation(nv)
        nv.visibility = View.VISIBLE
        nv.setBackVisibility(View.GONE)
        // The right button shows only an add icon, with null text.
        nv.setRightButton(null, BitmapFactory.decodeResource(hostActivity.resources, R.mipmap.img_add_big_big))
        nv.setTitle(getStringRes(R.string.mine_scenes))
    }

    override fun interceptMessage(msg: Message): Boolean {
        when (msg.what) {
            65536 -> {
                if (DeviceUtils.isChinese(activity))
                    requireView().findViewById<View>(R.id.empty_rl).findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_my_scene)
                else
                    requireView().findViewById<View>(R.id.empty_rl).findViewById<ImageView>(R.id.iv1).setImageResource(R.mipmap.img_my_scene_en)
                val view = requireView().findViewById<View>(R.id.empty_rl).findViewById<TextView>(R.id.tv1)
                view.setText(R.string.add_scenes)
            }
            65537 -> {
                // msg.obj is either the list from listScenes or the adapter's own items after a
                // delete empties it.
                val scenes = msg.obj as List<Scene>
                val camera = requireView().findViewById<IRefreshListView>(R.id.lv1)
                (camera.adapter as SceneAdapter).setSelectedScene(null)
                (camera.adapter as SceneAdapter).setItems(scenes)
                (camera.adapter as SceneAdapter).notifyDataSetChanged()
                requireView().findViewById<IRefreshListView>(R.id.lv1).setRefreshing(false)
                // Zero scenes show the placeholder; one or more hide it.
                if (scenes.isEmpty())
                    requireView().findViewById<View>( R.id.empty_rl).visibility = View.VISIBLE
                else
                    requireView().findViewById<View>( R.id.empty_rl).visibility = View.GONE
            }
        }
        return super.interceptMessage(msg)
    }


    override fun onInitData() {
        super.onInitData()
        // Opens the editor with no "scene" extra and the same request code 100 used by every other
        // editor launch.
        val intent = Intent(hostActivity, EditSceneActivity::class.java)
        startActivityForResult(intent, 100)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any RESULT_OK reloads the list, whatever the request code.
        if (resultCode == Activity.RESULT_OK) {
            loadScenes(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The data list is cast to MutableList<Any> so ItemListAdapter<Any> can hold scenes;
     * selectedScene marks the row whose action is running.
     */
    private inner class SceneAdapter(c: Context, data: MutableList<out Scene>) : ItemListAdapter<Any>(c, data as MutableList<Any>) {
        private var selectedScene: Scene? = null
        fun setSelectedScene(scene: Scene?) {
            this.selectedScene = scene
        }

        override fun getRightFunctionTextSize(menuIndex: Int, position: Int): Float {
            return 16f
        }

        override fun getRightFunctionTexts(menuIndex: Int, position: Int): Array<String>? {
            // Rows of view type 0 get Delete then Edit, and this order is why onFunctionStart
            // treats menu 0 as delete and any other index as edit; other view types get no
            // buttons.
            return if (getItemViewType(position) == 0) arrayOf(getString(R.string.delete), getString(R.string.edit)) else null
        }

        override fun getLeftButtonWidth(menuIndex: Int, position: Int): Int {
            return 70
        }

        override fun onFunctionStart(view: Int, position: Int, menu: Int) {
            // Menu 0 asks for confirmation before deleting; any other menu opens the editor with
            // the scene passed as a Serializable "scene" extra.
            val scene = getItem(position) as Scene
            if (menu == 0) {
                val dialog = HandleMessageDialog(activity)
                dialog.setMessage(getString(R.string.delete_scene))
                dialog.setCancelButton(getString(R.string.cancel), null)
                dialog.setSureButton(getString(R.string.sure), View.OnClickListener {
                    ThreadPools.getTaskPool().execute(Runnable {
                        val result = HomeService.getInstance(activity).deleteScene(scene._id)
                        if (handleApiResult(result)) {
                            post(Runnable {
                                // Removal happens on the UI thread only after a successful delete;
                                // when the last scene is removed, the now empty items go through
                                // message 65537 so the placeholder appears.
                                items.remove(scene)
                                notifyDataSetChanged()
                                if (items.isEmpty()) {
                                    sendMessage(obtainMessage(65537, items))
                                }
                            })
                        }
                    })
                    // The dialog closes as soon as the delete is queued, before the call finishes;
                    // a failed delete leaves the row in place.
                    dialog.dismiss()
                })
                dialog.show()
            } else {
                val intent = Intent(hostActivity, EditSceneActivity::class.java)
                intent.putExtra("scene", scene as Serializable)
                startActivityForResult(intent, 100)
            }
        }

        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView?:inflater.inflate(R.layout.adapter_scene, null).apply { SceneHolder(this) }
            // Both recycled and newly inflated rows are read through view.tag as a SceneHolder.
            val holder = view.tag as SceneHolder
            val scene = getItem(position) as Scene
            holder.text1.text = scene.title
            // A null or empty desc becomes an empty string, so a recycled row does not keep an
            // earlier scene's description.
            holder.text2.text = if (!TextUtils.isEmpty(scene.desc)) scene.desc else ""
            holder.image1.isEnabled = true
            holder.image1.setBackgroundColor(resources.getColor(R.color.transparent))
            //当是选择状态时进度条为可见
            if (selectedScene != null && selectedScene == scene) {
                holder.progressBar?.visibility = View.VISIBLE
            } else {
                holder.progressBar?.visibility = View.GONE
            }
            return view
        }

        private inner class SceneHolder(view: View) : ItemListAdapter.ViewHolder(view) {
            val progressBar: ProgressBar?
            init {
                // The bar is looked up once per inflated row, so createItemView only toggles its
                // visibility.
                progressBar = view.findViewById<View>(eldano.msales.smarthome.R.id.pb1) as ProgressBar
            }
        }
    }
}
