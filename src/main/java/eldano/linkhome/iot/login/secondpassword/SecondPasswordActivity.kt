/*
 * Gates entry to the main screen behind a swipe pattern stored in the saved user's twoLevel field.
 * onCreate injects the annotated views, then installs a PatternChecker on the SwipeLockView. Each
 * finished swipe runs check, which either verifies against the stored pattern or, when none is
 * stored, runs a two-step set-and-confirm flow. Success opens MainActivity, while logout or
 * repeated failures return to LoginActivity; both finish this activity. firstPass, errorCount and
 * hasPsw carry state between swipes.
 */
package eldano.linkhome.iot.login.secondpassword

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import eldano.linkhome.iot.MainActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.login.LoginActivity
import eldano.sinde.baselibrary.base.BaseActivity
import eldano.sinde.baselibrary.base.components.SwipeLockView.SwipeLockView
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.ViewInjector

class SecondPasswordActivity : BaseActivity() {

    @FindById(id = R.id.mLocusPassWordView)
    private var mLocusPassWord: SwipeLockView? = null

    @FindById(id = R.id.tishi)
    private var tipTextView: TextView? = null

    @FindById(id = R.id.loginIV)
    private var logoView: ImageView? = null

    @FindById(id = R.id.clear_pws)
    private var clearButton: Button? = null

    /**
     * Holds the first entry of the set-and-confirm flow; null means the next swipe counts as a
     * first entry.
     */
    private var firstPass: String? = null

    /**
     * Fixed once in onCreate from whether the saved user has a twoLevel value; check uses it to
     * choose verify mode or set mode.
     */
    private var hasPsw: Boolean = false

    fun getTipView(): TextView? {
        return tipTextView
    }

    fun getClearButton(): Button? {
        return clearButton
    }

    @OnClick(ids = [R.id.clear_pws, R.id.btn_logout])
    fun onClick(v: View){
        when(v.id){
            R.id.clear_pws ->{
                // Clearing firstPass restarts the set flow, so the next swipe is treated as a
                // first entry again.
                firstPass = null
                clearButton!!.setVisibility(View.GONE)
                tipTextView!!.setText(getString(R.string.input_gesture_password))
            }
            R.id.btn_logout ->{
                logout()
            }
        }
    }

    /**
     * 验证错误次数
     */
    private var errorCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second_password)
        // Must run after setContentView so the @FindById fields resolve; every later !! on those
        // fields relies on it.
        ViewInjector.inject(this)
        val user = UserSession.getInstance().getSavedUser()
        logoView!!.setImageResource(if (DeviceUtils.isChinese(this)) R.mipmap.img_secondary_logo else R.mipmap.img_secondary_logo_en)
        // Throws if no user is saved, because getSavedUser's result is dereferenced with !!.
        hasPsw = user!!.twoLevel != null
        mLocusPassWord!!.setListener(object : SwipeLockView.PatternChecker {
            override fun check(pwd: String): SwipeLockView.Status {
                var checkResult = SwipeLockView.Status.error
                if (hasPsw) {
                    val user = UserSession.getInstance().getSavedUser()!!
                    // The comparison ignores case, so patterns that differ only in letter case
                    // match.
                    if (user.twoLevel.equals(pwd, ignoreCase = true)) {
                        checkResult = SwipeLockView.Status.Normal
                        goIntoOtherActivity()
                    } else {
                        errorCount++
                    }
                    getTipView()!!.text = getString(R.string.error_gesture_password_input_again)
                    // Counted only in verify mode and never reset in this class; the fifth wrong
                    // swipe, taking errorCount from 4 to 5, logs out.
                    if (errorCount == 5) {
                        logout()
                    }
                } else {
                    if (firstPass == null) {
                        // A first entry shorter than four characters, such as "123", is rejected
                        // without being stored.
                        if (pwd.length < 4) {
                            getTipView()!!.text = getString(R.string.gesture_password_no_less_than_four_input_again)
                            return SwipeLockView.Status.error
                        }
                        firstPass = pwd
                        checkResult = SwipeLockView.Status.Normal
                        clearButton!!.visibility = View.VISIBLE
                        getTipView()!!.text = getString(R.string.input_gesture_password_again)
                    } else {
                        if (firstPass!!.equals(pwd, ignoreCase = true)) {
                            checkResult = SwipeLockView.Status.Normal
                            val user = UserSession.getInstance().getSavedUser()!!
                            // Persisting the confirmed pattern means later launches take the
                            // verify branch.
                            user.twoLevel = pwd
                            UserSession.getInstance().saveUser(user)
                            goIntoOtherActivity()
                        } else {
                            // A mismatch discards the first entry, so the user starts again from
                            // step one.
                            firstPass = null
                            getTipView()!!.text = getString(R.string.different_from_last_input_again)
                        }
                        clearButton!!.visibility = View.GONE
                    }
                }
                return checkResult
            }
        })
    }

    private fun logout() {
        //注销用户
        UserSession.getInstance().refreshUser()
        // Finishing after starting LoginActivity removes this screen from the back stack.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun goIntoOtherActivity() {
        val intent = Intent(this@SecondPasswordActivity, MainActivity::class.java)
        startActivity(intent)
        // Finishing here keeps back navigation from MainActivity from returning to the pattern
        // screen.
        finish()
    }
}
