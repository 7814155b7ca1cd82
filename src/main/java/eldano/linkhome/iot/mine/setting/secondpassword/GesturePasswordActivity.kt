/*
 * Lets the user draw a swipe pattern and either check it against the saved user's twoLevel value
 * or store a new one there. onCreate reads the type extra, which picks the mode, then sends
 * message 65536; handleMessage sets the starting prompt and hides the function row. In check mode,
 * lockListener compares each drawn pattern with the stored value. On a match it either opens the
 * manager screen or clears the value. In draw mode a first pattern is held, a matching second one
 * enables sureTV, and onClick saves it or starts over.
 */
package eldano.linkhome.iot.mine.setting.secondpassword

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.base.components.SwipeLockView.SwipeLockView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

class GesturePasswordActivity : AppNavigationActivity() {
    @FindById(id = eldano.msales.smarthome.R.id.noticeTV)
    var noticeTextView: TextView? = null
        private set

    @FindById(id = eldano.msales.smarthome.R.id.sw1)
    private var swipeLockView: SwipeLockView? = null

    @FindById(id = R.id.forgotPasswordTV)
    private var forgotPasswordTextView: TextView? = null

    @FindById(id = R.id.funcRL)
    internal var functionRL: View? = null
    @FindById(id = R.id.sureTV)
    var sureTextView: TextView? = null
        private set

    // 1: verify the gesture and open the manager, 3: verify the gesture and clear it, otherwise: draw a new gesture
    private var type = 0
    /**
     * Holds the first accepted pattern in draw mode and is the value sureTV saves. It is null
     * until that pattern is accepted and again after clearTV.
     */
    private var gesturePassword: String? = null

    /**
     * SwipeLockView passes each finished pattern to check as a string, and the returned Status
     * tells the view how to mark it.
     */
    private val lockListener = object : SwipeLockView.PatternChecker {

        override fun check(password: String): SwipeLockView.Status {
            // A wrong pattern in modes 1 and 3 returns error and leaves the screen open for
            // another try, with no limit on attempts.
            if (type == 1 || type == 3) {
                val u = UserSession.getInstance().getSavedUser()
                // A null saved user or a null twoLevel makes this comparison false, so either case
                // counts as a wrong pattern.
                if (password.equals(u?.twoLevel, ignoreCase = true)) {
                    if (type == 1) {
                        val intent = Intent(this@GesturePasswordActivity, GesturePasswordManagerActivity::class.java)
                        // The manager's result goes on to the screen that started this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        startActivity(intent)
                    } else {
                        val saved = UserSession.getInstance().getSavedUser()
                        // In mode 3 the stored value is set to null, the user is saved back, and
                        // RESULT_OK tells the caller the gesture was cleared.
                        saved?.twoLevel = null
                        UserSession.getInstance().saveUser(saved)
                        setResult(Activity.RESULT_OK)
                    }
                    // Both modes end here. In mode 1 the manager's later result is forwarded to
                    // this screen's caller.
                    finish()
                    return SwipeLockView.Status.Normal
                }

                noticeTextView!!.text = getString(R.string.error_gesture_password_input_again)
                return SwipeLockView.Status.error
            }
            if (gesturePassword == null) {
                // A pattern string shorter than four characters leaves gesturePassword null, so
                // the next pattern is again treated as the first.
                if (password.length < 4) {
                    noticeTextView!!.text = getString(R.string.gesture_password_no_less_than_four_input_again)
                    return SwipeLockView.Status.error
                }
                gesturePassword = password
                noticeTextView!!.text = getString(R.string.input_gesture_password_again)
                // The function row appears with sureTV disabled and greyed, so clearTV can be used
                // but nothing can be saved yet.
                functionRL!!.visibility = View.VISIBLE
                sureTextView!!.isEnabled = false
                sureTextView!!.setTextColor(resources.getColor(R.color.app_style1_normal_hint_text))
                return SwipeLockView.Status.Normal
            } else if (gesturePassword!!.equals(password, ignoreCase = true)) {
                sureTextView!!.isEnabled = true
                sureTextView!!.setTextColor(resources.getColor(R.color.app_style1_normal_text))
                noticeTextView!!.text = getString(R.string.new_unlock_gesture_password)
                return SwipeLockView.Status.Select
            }

            noticeTextView!!.text = getString(R.string.input_gesture_password_again)
            return SwipeLockView.Status.error
        }

    }

    override fun setupNavigation(view: NavigationView?) {
        super.setupNavigation(view)
        val title = intent.getStringExtra("title")
        view!!.setTitle(title)
    }

    override fun handleMessage(msg: Message): Boolean {
        // The prompt depends on type, and the forgot-password text is hidden in every branch.
        if (msg.what == 65536) {
            functionRL!!.visibility = View.GONE
            if (type == 0) {
                noticeTextView!!.text = getString(R.string.draw_gesture_password_no_less_than_four)
                forgotPasswordTextView!!.visibility = View.GONE
            } else if (type == 1 || type == 3) {
                noticeTextView!!.text = getString(R.string.draw_unlock_gesture_password)
                forgotPasswordTextView!!.visibility = View.GONE
            } else {
                noticeTextView!!.text = getString(R.string.draw_gesture_password_no_less_than_four)
                forgotPasswordTextView!!.visibility = View.GONE
            }
        }
        return super.handleMessage(msg)
    }

    @OnClick(ids = intArrayOf(R.id.forgotPasswordTV, R.id.clearTV, R.id.sureTV))
    fun onClick(v: View) {
        when (v.id) {
            R.id.forgotPasswordTV -> {
            }
            R.id.clearTV -> {
                // Dropping the first pattern and resetting the view makes the next drawn pattern
                // count as a new first one.
                gesturePassword = null
                noticeTextView!!.text = getString(R.string.draw_gesture_password_no_less_than_four)
                functionRL!!.visibility = View.GONE
                swipeLockView!!.reset()
            }
            R.id.sureTV -> {
                // sureTV is enabled only after a second pattern matched, so gesturePassword is
                // non-null when this runs.
                val saved = UserSession.getInstance().getSavedUser()
                saved?.twoLevel = gesturePassword
                UserSession.getInstance().saveUser(saved)
                setResult(Activity.RESULT_OK)
                finish()
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gusture_password)
        ViewInjector.inject(this)
        // type must be set before the listener and the start message use it. A missing extra
        // defaults to 0, which is draw mode.
        type = intent.getIntExtra("type", 0)
        swipeLockView!!.setListener(lockListener)
        sendEmptyMessage(65536)
    }
}
