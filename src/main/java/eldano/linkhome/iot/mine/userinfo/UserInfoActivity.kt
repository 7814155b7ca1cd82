/*
 * Shows the saved session user's profile and lets the user id and nickname be edited in place,
 * with rows that open the avatar, phone-binding and password screens. One EditState records which
 * field is open and in which mode. Clicks set that state and post message 65537, whose handler
 * shows each field's EditText or TextView to match it. Edits are committed in hideKeyboard: empty
 * or unchanged text just closes the field, and other text sends an authorized request whose
 * callbacks update the label, the saved user and the activity result on the UI thread.
 */
package eldano.linkhome.iot.mine.userinfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.ApiPaths
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.mine.UserIconActivity
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ImageLoader
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject

class UserInfoActivity : AppNavigationActivity() {

    @FindById(id = eldano.msales.smarthome.R.id.iv1) private var avatarView: ImageView? = null
    @FindById(id = eldano.msales.smarthome.R.id.et1) private var userIdInput: EditText? = null
    @FindById(id = eldano.msales.smarthome.R.id.et2) private var nickNameInput: EditText? = null
    @FindById(id = R.id.et3) private var mobileView: TextView? = null
    @FindById(id = eldano.msales.smarthome.R.id.iv2) private var mobileArrow: ImageView? = null
    @FindById(id = R.id.userNameTV) var userNameView: TextView? = null
    @FindById(id = R.id.nickNameTV) var nickNameView: TextView? = null

    /**
     * Shared by the click handler, the message handler, hideKeyboard and the request callbacks. A
     * non-null input means a field is open for editing.
     */
    private val editState = EditState()

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        view!!.setTitle(getString(R.string.user_info))
    }

    /**
     * The handler never changes editState itself, so callers set or clear input before they send
     * 65537.
     */
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            65537 -> {
                if (editState.input != null) {
                    if (editState.mode == 0) {
                        userIdInput!!.visibility = View.VISIBLE
                        userNameView!!.visibility = View.GONE
                    } else {
                        nickNameInput!!.visibility = View.VISIBLE
                        nickNameView!!.visibility = View.GONE
                    }
                    // Puts the cursor at the end and asks for select-all on focus before the
                    // keyboard is shown for the chosen field.
                    editState.input!!.setSelection(editState.input!!.length())
                    editState.input!!.setSelectAllOnFocus(true)
                    showKeyBoard(editState.input)
                } else {
                    userIdInput!!.visibility = View.GONE
                    userNameView!!.visibility = View.VISIBLE
                    nickNameInput!!.visibility = View.GONE
                    nickNameView!!.visibility = View.VISIBLE
                }
            }
        }
        return super.handleMessage(msg)
    }

    override fun interceptBackPressed(): Boolean {
        // Drops the open field without restoring its text or posting 65537, and returns false in
        // every case.
        if (editState.input != null) editState.input = null
        return false
    }

    override fun shouldFinish(): Boolean {
        // Finishing is allowed only while no field is open.
        return editState.input == null
    }

    override fun hideKeyboard() {
        super.hideKeyboard()
        if (editState.input != null) {
            val inputValue = editState.input!!.text.toString()
            if (TextUtils.isEmpty(inputValue)) {
                // an emptied field gets its previous value back
                if (editState.mode == 0) {
                    editState.input!!.setText(userNameView!!.text.toString())
                } else {
                    editState.input!!.setText(nickNameView!!.text.toString())
                }
                editState.input = null
                sendEmptyMessage(65537)
                return
            }
            // The comparison ignores case, so "Alice" against a saved "alice" counts as unchanged
            // and closes the field without a request.
            val currentUserId = UserSession.getInstance().getSavedUser()?.userId
            val currentNickName = UserSession.getInstance().getSavedUser()?.nickName
            if (editState.mode == 0 && currentUserId != null && currentUserId.equals(inputValue, true)
                    || editState.mode == 1 && currentNickName != null && currentNickName.equals(inputValue, true)) {
                editState.input = null
                sendEmptyMessage(65537)
                return
            }
            try {
                val requestJson = JSONObject()
                // Mode 0 sends {"userid": value} to the user id path, and mode 1 sends
                // {"nickname": value} to the nickname path.
                requestJson.put(if (editState.mode == 0) "userid" else "nickname", inputValue)
                UserSession.getInstance().requestAuthorized(
                    ApiPaths.v1Url(if (editState.mode == 0) ApiPaths.chgUserIdPath else ApiPaths.chgNicknamePath)!!,
                    requestJson.toString(),
                    String::class.java,
                    false,
                    {},
                    { _, _ ->
                        runOnUiThread {
                            // Labels, the saved user and editState are touched only inside
                            // runOnUiThread. The saved user can be null here, so its fields are
                            // set with safe calls.
                            val user = UserSession.getInstance().getSavedUser()
                            if (editState.mode == 0) {
                                userNameView!!.text = inputValue
                                user?.userId = inputValue
                            } else {
                                nickNameView!!.text = inputValue
                                user?.nickName = inputValue
                            }
                            UserSession.getInstance().saveUser(user)
                            // RESULT_OK tells the calling screen that the profile changed.
                            setResult(Activity.RESULT_OK)
                            editState.input = null
                            sendEmptyMessage(65537)
                        }
                    },
                    { _, _, _ ->
                        runOnUiThread {
                            // the first failure keeps the field open, a repeated one reverts it
                            if (editState.count > 0) {
                                editState.count = 0
                                if (editState.mode == 0) editState.input!!.setText(userNameView!!.text.toString()) else editState.input!!.setText(nickNameView!!.text.toString())
                                editState.input = null
                            } else {
                                editState.count++
                            }
                            sendEmptyMessage(65537)
                        }
                    }
                )
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 100 comes back from the avatar screen and reloads the avatar. Request 101 comes
        // back from phone binding, shows the saved mobile and hides the arrow. Any OK result is
        // passed on as this screen's result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                ImageLoader.getInstance().display(UserSession.getInstance().getSavedUser()?.avator, avatarView, 0)
            } else if (requestCode == 101) {
                mobileView!!.text = UserSession.getInstance().getSavedUser()?.mobile
                mobileArrow!!.visibility = View.GONE
            }
            setResult(Activity.RESULT_OK)
        }
    }

    @OnClick(ids = [eldano.msales.smarthome.R.id.rl1, eldano.msales.smarthome.R.id.rl2, eldano.msales.smarthome.R.id.rl3, eldano.msales.smarthome.R.id.rl4, eldano.msales.smarthome.R.id.rl5])
    fun onClick(view: View) {
        // Every branch whose guard passes returns early. A guard that fails falls through to
        // hideKeyboard, which commits the open field. For example, tapping the nickname row while
        // the user id is open in mode 0 commits the user id instead of switching fields.
        when (view.id) {
            eldano.msales.smarthome.R.id.rl1 -> {
                if (editState.input == null) {
                    val intent = Intent(this, UserIconActivity::class.java)
                    startActivityForResult(intent, 100)
                    return
                }
            }
            eldano.msales.smarthome.R.id.rl2 -> {
                // Tapping this row again while the user id is already open re-sends 65537, which
                // reselects the text and shows the keyboard.
                if (editState.input == null || editState.mode == 0) {
                    editState.input = userIdInput
                    editState.mode = 0
                    sendEmptyMessage(65537)
                    return
                }
            }
            eldano.msales.smarthome.R.id.rl3 -> {
                if (editState.input == null || editState.mode == 1) {
                    editState.input = nickNameInput
                    editState.mode = 1
                    sendEmptyMessage(65537)
                    return
                }
            }
            eldano.msales.smarthome.R.id.rl4 -> {
                if (editState.input == null) {
                    // Phone binding opens only when no mobile is saved. Otherwise the tap only
                    // logs the number and returns.
                    if (TextUtils.isEmpty(UserSession.getInstance().getSavedUser()?.mobile)) {
                        val intent = Intent(this, BindPhoneActivity::class.java)
                        startActivityForResult(intent, 101)
                    } else {
                        CommonUtils.logError(javaClass, "mobile:${UserSession.getInstance().getSavedUser()?.mobile}")
                    }
                    return
                }
            }
            eldano.msales.smarthome.R.id.rl5 -> {
                if (editState.input == null) {
                    val intent = Intent(this, UpdatePasswordActivity::class.java)
                    startActivity(intent)
                    return
                }
            }
            else -> return
        }
        hideKeyboard()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_info)
        // Must run after setContentView and before any view field is read, since every annotated
        // field starts out null.
        ViewInjector.inject(this)
        if (!TextUtils.isEmpty(UserSession.getInstance().getSavedUser()?.avator)) {
            ImageLoader.getInstance().display(UserSession.getInstance().getSavedUser()?.avator, avatarView, 0)
        }
        // A saved user is required here; a null one throws.
        val user = UserSession.getInstance().getSavedUser()!!
        userIdInput!!.setText(user.userId)
        userNameView!!.text = user.userId
        nickNameInput!!.setText(user.nickName)
        nickNameView!!.text = user.nickName
        // With no mobile saved, the arrow is shown as the way into binding. With one saved, the
        // number is shown and the arrow is hidden.
        if (TextUtils.isEmpty(user.mobile)) {
            mobileArrow!!.visibility = View.VISIBLE
        } else {
            mobileArrow!!.visibility = View.GONE
            mobileView!!.text = user.mobile
        }
        // Any text change resets the failure count, so the next failed commit keeps the field open
        // again.
        userIdInput!!.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        editState.count = 0
                    }
                }
        )
        nickNameInput!!.addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        editState.count = 0
                    }
                }
        )
        // With input still null, this first message shows both labels and hides both inputs.
        sendEmptyMessage(65537)
    }

    /**
     * Holds the open field, its mode and the failure count for a single activity instance.
     */
    private class EditState {
        var input: EditText? = null
        // 0 edits the user id, 1 the nickname
        var mode: Int = 0
        // failed update attempts since the last text change
        var count: Int = 0
    }

}
