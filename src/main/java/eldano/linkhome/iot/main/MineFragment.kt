/*
 * Shows the signed-in user's avatar and nickname from the saved session and sends taps on its rows
 * to other screens. createContentView fills the header once from UserSession and wires each
 * tappable view to one shared MineClickListener. That listener picks a target by comparing the
 * clicked view with views looked up in this fragment's view. Screens started with request code 101
 * come back to onActivityResult, which on RESULT_OK re-reads the saved user and repaints the
 * header, so edits made elsewhere appear without rebuilding the fragment.
 */
package eldano.linkhome.iot.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import eldano.linkhome.iot.AppSTFragment
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.component.RoundImageView
import eldano.linkhome.iot.mine.about.AboutActivity
import eldano.linkhome.iot.mine.family.FamilyActivity
import eldano.linkhome.iot.mine.family.FamilyCreateActivity
import eldano.linkhome.iot.mine.setting.SettingActivity
import eldano.linkhome.iot.mine.thirdload.IntegrationActivity
import eldano.linkhome.iot.mine.userinfo.UserInfoActivity
import eldano.sinde.baselibrary.click.ThrottledClickListener
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.ImageLoader

class MineFragment : AppSTFragment() {
    /**
     * One instance serves every row; as an inner class it reaches requireView(), hostActivity and
     * the fragment's startActivity methods.
     */
    private val clickListener = MineClickListener()
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_mine, null)
        // The avatar is displayed only when the saved user has a non-empty avator; a null user or
        // empty value leaves the image view as inflated, while the nickname line below is still
        // assigned and becomes empty text for a null user.
        if (!TextUtils.isEmpty((UserSession.getInstance().getSavedUser()?.avator))) ImageLoader.getInstance().display(
                UserSession.getInstance().getSavedUser()?.avator, view.findViewById<RoundImageView>(R.id.iv1), 0)
        (view.findViewById<View>(R.id.tv1) as TextView).text = UserSession.getInstance().getSavedUser()?.nickName
        view.findViewById<View>(R.id.iv1).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl1).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl2).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl4).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl5).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl6).setOnClickListener(clickListener)
        view.findViewById<View>(R.id.rl7).setOnClickListener(clickListener)
        return view
    }

    override fun attachNavigation(nv: NavigationView?) {
        super.attachNavigation(nv)
        // nv is nullable, so every call here is a safe call and the whole block does nothing when
        // no navigation bar is passed in.
        nv?.setTitle(getStringRes(R.string.mine))
        nv?.setRightButton("", null)
        nv?.setBackVisibility(View.GONE);
        nv?.visibility = View.VISIBLE;
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Only results for request code 101 repaint the header; unlike createContentView, the
            // avatar is displayed here without an empty check.
            if (requestCode == 101) {
                // view!! requires the fragment to still hold its view when the result is
                // delivered.
                ImageLoader.getInstance().display(UserSession.getInstance().getSavedUser()?.avator, view!!.findViewById<RoundImageView>(R.id.iv1), 0)
                (view!!.findViewById<View>(R.id.tv1) as TextView).text = UserSession.getInstance().getSavedUser()?.nickName
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class MineClickListener: ThrottledClickListener() {
        override fun onThrottledClick(view: View?) {
            val intent : Intent
            // Views are matched by identity against fresh findViewById lookups, so a click on iv1
            // is matched by the first branch, and any view not listed reaches the final return
            // without starting anything.
            if (view == requireView().findViewById<View>(R.id.iv1)) {
                intent = Intent(hostActivity, UserInfoActivity::class.java)
            }else if (view == requireView().findViewById<View>(R.id.rl1)){
                intent = Intent()
                // An empty or null familyId opens FamilyCreateActivity, otherwise FamilyActivity;
                // it is started without a request code, so returning from it does not repaint the
                // header.
                intent.setClass(hostActivity, if (TextUtils.isEmpty(UserSession.getInstance().getSavedUser()?.familyId))
                    FamilyCreateActivity::class.java  else FamilyActivity::class.java)
                startActivity(intent)
                return
            }else if (view == requireView().findViewById<View>(R.id.rl2)){
                intent = Intent(activity, SettingActivity::class.java)
                startActivity(intent)
                return
            }else if (view == requireView().findViewById<View>(R.id.rl3)){
                return
            }else if (view == requireView().findViewById<View>(R.id.rl4)){
                intent = Intent(hostActivity, AboutActivity::class.java)
                startActivity(intent)
                return
            }else if (view == requireView().findViewById<View>(R.id.rl5)){
                UserSession.getInstance().logout(true)
                return
            }else if (view == requireView().findViewById<View>(R.id.rl6))
                // iv1, rl6 and rl7 only assign the intent and fall through to the shared
                // startActivityForResult below, so their results refresh the header.
                intent = Intent(hostActivity, UserInfoActivity::class.java)
            else if (view == requireView().findViewById<View>(R.id.rl7))
                intent = Intent(hostActivity, IntegrationActivity::class.java)
            else {
                return
            }
            // Reached only by branches that assign intent without returning.
            startActivityForResult(intent, 101)
        }
    }
}
