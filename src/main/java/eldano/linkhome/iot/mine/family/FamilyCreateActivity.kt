/*
 * Lets a user either create a family or join one by scanning the QR code that FamilyActivity
 * shows. Tapping iv2 calls addFamily. Tapping iv1 opens the scanner, whose text is Base64-decoded
 * and gunzipped back into a family id and passed to joinFamily. Both requests run on the task
 * pool, with one message sent before the call and another after it returns. On an accepted
 * response both go through onFamilyCreated, which stores the new family id, clears the saved
 * house, releases HomeService and switches to FamilyActivity.
 */
package eldano.linkhome.iot.mine.family

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.view.View
import eldano.linkhome.HomeService
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.R
import eldano.linkhome.iot.UserSession
import eldano.linkhome.iot.codescan.MipcaActivityCapture
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.CommonUtils
import eldano.sinde.baselibrary.utility.OnClick
import eldano.sinde.baselibrary.utility.ThreadPools
import eldano.sinde.baselibrary.utility.ViewInjector
import org.json.JSONObject

class FamilyCreateActivity : AppNavigationActivity() {
    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)
        navigationView!!.setTitle(getString(R.string.mine_family))
    }

    fun onFamilyCreated(data: String) {
        // The id comes from the response JSON's _id field, and a response without that field makes
        // getString throw. This method runs on the task pool thread.
        val familyId = JSONObject(data).getString("_id")
        var user = UserSession.getInstance().getSavedUser()
        if (user != null) {
            user.familyId = familyId
        }
        UserSession.getInstance().saveUser(user)
        // The house is cleared so that no house belonging to the previous family stays saved.
        UserSession.getInstance().saveHouse(null)
        HomeService.getInstance(this@FamilyCreateActivity).release()
        startActivity(Intent(this@FamilyCreateActivity, FamilyActivity::class.java))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked here, and a scan that does not end with RESULT_OK does
        // nothing.
        if (resultCode == Activity.RESULT_OK) {
            val code = data?.getStringExtra("result")
            try {
                // Text that is not valid Base64 or not gzip data throws here, and the catch below
                // reports scan_failed instead.
                val familyId = CommonUtils.gunzip(Base64.decode(code, Base64.CRLF))
                CommonUtils.logError(javaClass, "code:" + familyId)
                sendMessage(obtainMessage(65538, getString(R.string.adding)))
                ThreadPools.getTaskPool().execute(Runnable {
                    val instance = HomeService.getInstance(this@FamilyCreateActivity)
                    val res = instance.joinFamily(familyId)
                    // This message is sent as soon as joinFamily returns, whether or not
                    // handleApiResult then accepts res.
                    sendEmptyMessage(65543)
                    if (handleApiResult(res)) {
                        onFamilyCreated(res.data)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                sendMessage(obtainMessage(65539, getString(R.string.scan_failed)))
            }
        }
    }

    @OnClick(ids = [R.id.iv1, R.id.iv2])
    fun onClick(v: View) {
        when (v.id) {
            // The scanner's result comes back through onActivityResult.
            R.id.iv1 -> startActivityForResult(Intent(this@FamilyCreateActivity, MipcaActivityCapture::class.java), 100)
            R.id.iv2 -> {
                sendMessage(obtainMessage(65538, resources.getString(R.string.creating)))
                ThreadPools.getTaskPool().execute(Runnable {
                    val service = HomeService.getInstance(this@FamilyCreateActivity)
                    val res = service.addFamily()
                    // As with joining, the message after the call is sent before the response is
                    // checked.
                    sendEmptyMessage(65543)
                    if (handleApiResult(res)) {
                        onFamilyCreated(res.data)
                    }
                })
            }
            else -> {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_create)
        // Binding here is what connects onClick to iv1 and iv2, and no data is loaded until one of
        // them is tapped.
        ViewInjector.inject(this@FamilyCreateActivity)
    }
}
