/*
 * Process-wide singleton holding app paths, build metadata and the app key, and sets up the Bugly
 * upgrade SDK. The first call to getInstance runs initialize with the application context, and
 * after that the stored instance is returned as is. It also resets the saved user and house data
 * and drives logout, which closes every activity and goes back to the login screen.
 */
package eldano.linkhome.iot

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Environment
import com.tencent.bugly.Bugly
import com.tencent.bugly.beta.Beta
import eldano.linkhome.HomeService
import eldano.linkhome.iot.log.Logger
import eldano.linkhome.iot.login.LoginActivity
import eldano.linkhome.iot.mine.model.User
import eldano.linkhome.model.House
import eldano.sinde.baselibrary.utility.FileUtil
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class UserSession : BaseApiClient() {

    private var initialized: Boolean = false

    companion object {
        private const val buglyAppId = "YOUR_BUGLY_APP_ID"
        /**
         * Created eagerly. initialized stays false until initialize has run to its end.
         */
        private val instance = UserSession()
        fun getInstance(): UserSession {
            if (!instance.initialized) {
                instance.initialize(AppApplication.getInstance())
            }
            return instance
        }

        fun getDefaultModule() : Int {
            return 1
        }
    }

    private fun initBugly() {
        // The update check is not automatic on start. Upgrade UI is allowed only on MainActivity,
        // and downloads go to the public Downloads directory.
        Beta.autoInit = true
        Beta.autoCheckUpgrade = false
        Beta.initDelay = 1000
        Beta.largeIconId = R.mipmap.ic_launcher
        Beta.smallIconId = R.mipmap.ic_launcher
        Beta.defaultBannerId = R.mipmap.ic_launcher
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        Beta.showInterruptedStrategy = false
        Beta.canShowUpgradeActs.add(MainActivity::class.java)
        Beta.upgradeDialogLayoutId = R.layout.upgrade_dialog
        Bugly.init(appContext, buglyAppId, false)
    }

    /**
     * Replaces the saved user with one holding only userId, mobile, countryCode and countryName,
     * so every other field is dropped. The saved house is cleared even when no user is saved. The
     * !! asserts throw if either country field is null.
     */
    fun refreshUser() {
        if (getSavedUser() != null) {
            val user = User()
            user.userId = getSavedUser()?.userId
            user.mobile = getSavedUser()?.mobile
            user.countryCode = getSavedUser()?.countryCode!!
            user.countryName = getSavedUser()?.countryName!!

            saveUser(null)
            saveUser(user)
        }
        saveHouse(null)
    }

    @Synchronized
    fun initialize(context: AppApplication) {
        appContext = context
        appDir = context.filesDir.parent + "/sh"
        externalDir = Environment.getExternalStorageDirectory().toString() + "/SH"
        logDir = appDir + "/log"
        photoDir = appDir + "/photo"
        // The photo directory is created up front. The other paths are only computed here.
        FileUtil.createDir(photoDir)
        try {
            val info = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // With no metadata, appModel and appModule keep their previous values. A missing
            // key falls back to 1.
            if (info.metaData != null) {
                appModel = info.metaData.getInt("app_model", 1)
                appModule = info.metaData.getInt("app_module", 1)
            }
            Logger.logError(this::class.java, "model:$appModel")
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Reads the app key from the bundled SDK config
        try {
            // Reads the bundled SDK XML from assets and walks every descendant of the root
            // element. appKey is overwritten on each element, so the last one in document order
            // decides it.
            val `in` = appContext!!.assets.open(
                "link_home_sdk_value.xml",
                AssetManager.ACCESS_STREAMING
            )
            if (`in` != null) {
                val factory = DocumentBuilderFactory.newInstance()
                val builder = factory.newDocumentBuilder()
                val doc = builder.parse(`in`)
                val elem = doc.documentElement
                val list = elem.getElementsByTagName("*")
                var i = 0
                val len = list.length
                while (i < len) {
                    val collectionType = list.item(i) as Element
                    appKey = collectionType.getAttribute("app_key")
                    collectionType.getAttribute("network_config_version")
                    i++
                }
            }
        } catch (e: Exception) {
            // A missing or malformed file is only printed, so initialization goes on and appKey
            // keeps its prior value.
            e.printStackTrace()
        }

        initBugly()
        // Set last, so later getInstance calls skip initialize.
        initialized = true
    }

    /**
     * When need is true, all activities are finished, HomeService is released and LoginActivity is
     * started from the application context. That requires FLAG_ACTIVITY_NEW_TASK. refreshUser then
     * runs again after the if block, so with need true it runs twice.
     */
    fun logout(need: Boolean) {
        if ( need ) {
            AppApplication.getInstance().finishAllActivities()
            getInstance().refreshUser()
            HomeService.getInstance(appContext).release()
            val intent = Intent(AppApplication.getInstance(), LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            AppApplication.getInstance().startActivity(intent)
        }
        refreshUser()
    }
}
