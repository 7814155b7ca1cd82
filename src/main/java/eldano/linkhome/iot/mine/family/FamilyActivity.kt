/*
 * Shows the current user's family as a QR code, a member list with per-member delete actions, and
 * a button that deletes the whole family. onCreate gzips and Base64-encodes the saved user's
 * familyId and passes it to createQR, then loadMembers fetches members on the task pool and posts
 * a new adapter back to the UI thread. Deleting a member reloads the list. Deleting the family
 * clears the saved user's familyId and the saved house, then replaces this screen with
 * FamilyCreateActivity. Each request acts only when handleApiResult accepts its response.
 */
package eldano.linkhome.iot.mine.family

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.ExpanddListView
import eldano.msales.codescan.QrCodeEncoder
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.ItemListAdapter
import eldano.sinde.baselibrary.base.components.ListViewLoadMore
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ImageLoader
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector

class FamilyActivity : AppNavigationActivity() {
    /**
     * ViewInjector fills these fields from their FindById ids in onCreate, so they stay null until
     * then.
     */
    @FindById(id = R.id.lv1)
    var memberList: ExpanddListView? = null

    @FindById(id = R.id.iv1)
    private var qrImage: ImageView? = null

    @FindById(id = R.id.tv1)
    var deleteButton: TextView? = null

    /**
     * Copies a service-model user field by field into the mine-model User that the adapter shows,
     * passing null for the constructor's last three arguments.
     */
    private fun convertUser(muser: eldano.linkhome.model.User): eldano.linkhome.iot.mine.model.User {
        return eldano.linkhome.iot.mine.model.User(muser._id, muser.userId, muser.mobile, muser.password,
                muser.nickName, muser.avator, muser.token, muser.familyId, muser.countryCode, muser.countryName,
                muser.twoLevel, muser.canDelete, muser.wrapMutilDevices, muser.timezone,
                null, null, null)
    }

    private fun createQR(content: String) {
        // Null or empty content leaves qrImage untouched.
        if (TextUtils.isEmpty(content)) {
            return
        }

        // the QR image is saved in the photo directory under the first 8 characters of the content
        val masked = if (content.length > 8) content.substring(0, 8) else content
        // The encoder writes the bitmap to this path and ImageLoader reads it back from the same
        // path. For example, content of 20 characters gives an 8-character file name, and content
        // of 8 characters or fewer is used whole.
        val head = UserSession.getInstance().photoDir + "/" + masked

        // The side is 120 dp in pixels, so at density 3.0 both width and height are 360 px.
        val width = 120 * resources.displayMetrics.density
        // The default icon bitmap is passed along with the content, and the saved file is shown
        // only when encode returns true.
        if (QrCodeEncoder.encode(content, width.toInt(), (120 * resources.displayMetrics.density).toInt(),
                        BitmapFactory.decodeResource(resources, R.mipmap.img_default_icon), head)) {
            ImageLoader.getInstance().display(head, qrImage, 4)
        } else {
            CommonUtils.logError(javaClass, "createQR failed")
        }
    }

    private fun loadMembers() {
        // The member request runs on the task pool; view changes are posted back with
        // runOnUiThread.
        ThreadPools.getTaskPool().execute(Runnable {
            val instance = HomeService.getInstance(this)
            val userInstance = UserSession.getInstance().getSavedUser()
            // A null familyId is passed through when no user is saved.
            val list = instance.listFamilyMembers(userInstance?.familyId)
            if (handleApiResult(list)) {
                // canDelete becomes true as soon as any member has canDelete set, and it decides
                // the delete button's visibility below.
                var canDelete = false

                val members = arrayListOf<eldano.linkhome.iot.mine.model.User>()
                for (muser in list.items) {
                    if (muser.canDelete) {
                        canDelete = true
                    }

                    members.add(convertUser(muser))
                }

                // The list is built entirely off the UI thread, and the views are touched only
                // inside runOnUiThread.
                runOnUiThread(Runnable {
                    deleteButton!!.visibility = if (canDelete) View.GONE else View.VISIBLE
                    // A new adapter replaces the old one on every load, so a reload after deleting
                    // a member rebuilds the whole list.
                    memberList!!.setAdapter(MemberAdapter(this, members))
                })
            }
        })
    }

    /**
     * Persists the user with a null familyId together with a null house, so later screens see no
     * family. It then opens FamilyCreateActivity and closes this screen.
     */
    private fun exitFamily() {
        val user = UserSession.getInstance().getSavedUser()
        if (user != null) {
            user.familyId = null
        }

        UserSession.getInstance().saveHouse(null)
        UserSession.getInstance().saveUser(user)
        startActivity(Intent(this, FamilyCreateActivity::class.java))
        finish()
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)

        navigationView!!.setTitle(getString(R.string.family_members))
    }

    @OnClick(ids = [R.id.tv1])
    fun onClick(v: View) {
        // Only tv1 is routed here, and any other id falls into the empty else branch.
        when (v.id) {
            R.id.tv1 -> {
                ThreadPools.getTaskPool().execute(Runnable {
                    val instance = HomeService.getInstance(this@FamilyActivity)
                    // The response type is String, and exitFamily runs only when handleApiResult
                    // accepts obj.
                    val obj = instance.deleteFamily(String::class.java)
                    if (handleApiResult(obj)) {
                        exitFamily()
                    }
                })
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family)
        ViewInjector.inject(this)
        val instance = UserSession.getInstance().getSavedUser()
        val familyId = instance?.familyId
        try {
            // The QR content is the familyId gzipped and then Base64-encoded with CRLF.
            // FamilyCreateActivity's onActivityResult reverses exactly these two steps on the
            // scanned text.
            val buffer = CommonUtils.gzip(familyId)
            createQR(String(Base64.encode(buffer, Base64.CRLF), Charsets.UTF_8))
        } catch (e: Exception) {
            // A failure while compressing or encoding only prints the stack trace, and the member
            // list still loads.
            e.printStackTrace()
        }

        loadMembers()
        // Each load-more request is ended at once, because loadMembers fetches the whole list in
        // one call.
        memberList!!.setOnLoadingListener(LoadMoreListener)
    }

    private object LoadMoreListener : ListViewLoadMore.OnLoadingListener {
        override fun onLoadMore(listViewLoadMore: ListViewLoadMore) {
            listViewLoadMore.finishLoading()
        }
    }

    /**
     * This is an inner class, so getString, handleApiResult and loadMembers reach the enclosing
     * activity.
     */
    private inner class MemberAdapter(context: Context, data: MutableList<eldano.linkhome.iot.mine.model.User>) : ItemListAdapter<eldano.linkhome.iot.mine.model.User>(context, data) {
        init {
            // Each new adapter resets ImageLoader's shared loading placeholder to the default
            // icon.
            ImageLoader.getInstance().setLoadingImage(R.mipmap.img_default_icon)
        }

        /**
         * A row is inflated only when convertView is null. In both cases the holder is then read
         * from the view's tag.
         */
        override fun createItemView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            var holder: ViewHolder? = null
            if (view == null) {
                view = inflater.inflate(R.layout.adapter_family, null)!!
                holder = ViewHolder(view)
            }
            holder = view!!.tag as ViewHolder
            val user = getItem(position)
            // Members without an avator value get the default icon and a cleared image tag. The
            // others load their avator through ImageLoader.
            if (TextUtils.isEmpty(user.avator)) {
                holder.image1.tag = null
                holder.image1.setImageResource(R.mipmap.img_default_icon)
            } else {
                ImageLoader.getInstance().display(user.avator, holder.image1, 0, true)
            }

            holder.text1.text = user.nickName
            holder.text2.visibility = if (user.canDelete) View.VISIBLE else View.GONE
            holder.text2.visibility = View.GONE
            return view
        }

        /**
         * A null text means the row offers no right-side function, so only members with canDelete
         * get a delete action.
         */
        override fun getRightFunctionText(groupPosition: Int, childPosition: Int): String? {
            var user = getItem(childPosition) as eldano.linkhome.iot.mine.model.User
            return if (user.canDelete) this@FamilyActivity.getString(R.string.delete) else null
        }

        /**
         * Deletes the member by its _id on the task pool and reloads the whole list once
         * handleApiResult accepts the response. groupPosition and position are not used.
         */
        override fun onFunctionStart(groupPosition: Int, childPosition: Int, position: Int) {
            val actuser = getItem(childPosition) as eldano.linkhome.iot.mine.model.User
            ThreadPools.getTaskPool().execute(Runnable {
                val instance = HomeService.getInstance(this@FamilyActivity)
                val res = instance.deleteOtherFamilyMember(actuser._id)
                if (handleApiResult(res)) {
                    loadMembers()
                }
            })
        }
    }
}
