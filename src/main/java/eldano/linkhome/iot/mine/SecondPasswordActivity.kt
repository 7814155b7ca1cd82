/*
 * Runs a gesture-pattern screen that either sets up a second-level pattern or checks the one
 * already stored. The mode is fixed in onCreate from the saved user's twoLevel. In setup mode the
 * user must swipe the same pattern twice before it is saved and MainActivity opens. In check mode
 * the swipe is compared with the stored value, and five failures log the user out. The click
 * handler and the swipe listener share the pending first entry and the mode flag.
 */
package eldano.linkhome.iot.mine

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.login.LoginActivity
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.base.components.SwipeLockView.SwipeLockView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ViewInjector

class SecondPasswordActivity : BaseActivity() {
    @FindById(id = R.id.mLocusPassWordView)
    private var mLocusPassWordView: SwipeLockView? = null
    @FindById(id = R.id.tishi)
    var tipTextView: TextView? = null
    @FindById(id = R.id.clear_pws)
    var clearPasswordButton: Button? = null
    /**
     * Holds the first setup swipe until the second one arrives; null means the next swipe counts
     * as the first entry. It is reset by the clear button or by a mismatch.
     */
    private var theFirstPassword: String? = null
    /**
     * Set once in onCreate; it is also true when there is no saved user at all.
     */
    private var isSettingPassword = false
    /**
     * Refreshes the session, then opens LoginActivity and finishes, so back does not return to
     * this screen.
     */
    private fun logout() {
        UserSession.getInstance().refreshUser()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    @OnClick(ids = intArrayOf(R.id.btn_logout, R.id.clear_pws))
    fun onClick(v: View) {
        when (v.id) {
            // Drops the pending first entry so setup starts over from the beginning.
            R.id.clear_pws -> {
                theFirstPassword = null
                clearPasswordButton!!.visibility = View.GONE
                tipTextView!!.text = getString(R.string.input_gesture_password)
            }
            R.id.btn_logout -> logout()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_password)
        ViewInjector.inject(this)
        val user = UserSession.getInstance().getSavedUser()
        isSettingPassword = user?.twoLevel == null
        mLocusPassWordView!!.setListener(object : SwipeLockView.PatternChecker {
            // The failure counter lives in the listener object, so it counts only within this
            // activity instance.
            private var count = 0
            private fun goToMain() {
                startActivity(Intent(this@SecondPasswordActivity, MainActivity::class.java))
                finish()
            }

            override fun check(pwd: String): SwipeLockView.Status {
                var status = SwipeLockView.Status.error
                if (isSettingPassword) {
                    if (theFirstPassword == null) {
                        // A first entry shorter than four characters is rejected and is not
                        // stored.
                        if (pwd.length < 4) {
                            tipTextView!!.text = getString(R.string.gesture_password_no_less_than_four_input_again)
                            return SwipeLockView.Status.error
                        }
                        theFirstPassword = pwd
                        status = SwipeLockView.Status.Normal
                        clearPasswordButton!!.visibility = View.VISIBLE
                        tipTextView!!.text = getString(R.string.input_gesture_password_again)
                    } else {
                        // The comparison ignores case. For example, a first entry of "1235"
                        // followed by a second entry of "1235" saves "1235" as twoLevel and opens
                        // main.
                        if (theFirstPassword!!.equals(pwd, ignoreCase = true)) {
                            status = SwipeLockView.Status.Normal
                            val user = UserSession.getInstance().getSavedUser()
                            user?.twoLevel = pwd
                            UserSession.getInstance().saveUser(user)
                            goToMain()
                        } else {
                            // On a mismatch the first entry is discarded, so the user must enter
                            // both swipes again.
                            theFirstPassword = null
                            tipTextView!!.text = getString(R.string.different_from_last_input_again)
                        }
                        // The clear button is hidden after any second entry, whether it matched or
                        // not.
                        clearPasswordButton!!.visibility = View.GONE
                    }
                } else {
                    // Check mode compares with the stored twoLevel exactly, including case.
                    val matched = UserSession.getInstance().getSavedUser()?.twoLevel?.contentEquals(pwd)
                    status = if (matched!!) {
                        goToMain()
                        SwipeLockView.Status.Normal
                    } else {
                        count++
                        SwipeLockView.Status.error
                    }
                    // This tip is set on success as well, just before the activity finishes.
                    tipTextView!!.text = getString(R.string.error_gesture_password_input_again)
                    // Too many failed attempts: log out
                    if (count == 5) {
                        logout()
                    }
                }
                return status
            }
        })
    }
}
