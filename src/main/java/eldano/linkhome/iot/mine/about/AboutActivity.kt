package eldano.linkhome.iot.mine.about

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import eldano.linkhome.iot.AppNavigationActivity
import eldano.linkhome.iot.UserSession
import eldano.msales.smarthome.R
import eldano.sinde.baselibrary.base.NavigationView
import eldano.sinde.baselibrary.utility.DeviceUtils
import eldano.sinde.baselibrary.utility.FindById
import eldano.sinde.baselibrary.utility.ViewInjector

/**
 * Shows about text chosen by app module, the version name and an app icon resolved from manifest
 * meta-data.
 */
class AboutActivity : AppNavigationActivity() {
    @FindById(id = R.id.tv1)
    private var contentText: TextView? = null

    @FindById(id = R.id.tv2)
    private var versionText: TextView? = null

    @FindById(id = R.id.iv1)
    private var iconView: ImageView? = null

    private fun isChinese(): Boolean {
        // Matches any language code starting with "zh", so every Chinese regional variant gets the
        // wider indent.
        return resources.configuration.locale.language.startsWith("zh")
    }

    override fun setupNavigation(navigationView: NavigationView?) {
        super.setupNavigation(navigationView)

        navigationView!!.setTitle(resources.getString(R.string.about_us))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        ViewInjector.inject(this)

        // leading indent of the text: wider for Chinese
        val spanLen = if(isChinese()){
            8
        }else{
            4
        }

        // The spaces are set first and the content is appended, so the indent always comes before
        // the text.
        var indent = " ".repeat(spanLen)
        contentText!!.text = indent

        // Only app_module 1 gets about_us_content; every other value gets the huangjia text.
        var aboutContent = if(UserSession.getInstance().appModule==1){
            resources.getString(R.string.about_us_content)
        }else {
            resources.getString(R.string.about_us_content_huangjia)
        }

        contentText!!.append(aboutContent)
        versionText!!.text = String.format("%sv%s", getString(R.string.current_version), DeviceUtils.getAppVersion(this))
        // the icon is the mipmap named after the last path segment of the "app_icon" meta-data, without its 4-character extension
        var iconPath = DeviceUtils.getMetaData(this, "app_icon") as String?
        val segments = iconPath!!.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // For "res/mipmap/ic_launcher.png" the last segment is "ic_launcher.png" and cutting 4
        // characters leaves "ic_launcher". getIdentifier returns 0 when no mipmap has that name.
        var id = resources.getIdentifier(segments[segments.size - 1].substring(0, segments[segments.size - 1].length - 4), "mipmap", packageName)
        iconView!!.setImageResource(id)
    }
}
