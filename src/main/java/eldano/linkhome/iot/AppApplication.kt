/*
 * Serves as the process-wide application object: it keeps a static weak reference to itself and
 * fans foreground and background changes out to registered DeviceChangeListeners. At startup it
 * installs an HTTPS socket factory, built from a TLS context that uses TrustAllManager, as the
 * default for HttpsURLConnection. Companion helpers read the "app_module" manifest meta-data value
 * and map it to a display name.
 */
package eldano.linkhome.iot

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.widget.Toast
import eldano.sinde.baselibrary.base.AppDelegate
import java.lang.ref.WeakReference
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

class AppApplication : AppDelegate() {

    /**
     * Plain list, so the same listener can be added twice and is then notified twice.
     */
    private val callbacks = ArrayList<DeviceChangeListener>()
    private var toast: Toast? = null

    fun addCallback(callback: DeviceChangeListener) {
        callbacks.add(callback)
    }

    override fun onCreate() {
        super.onCreate()
        // getInstance and instanceRef fail with an uninitialized-property error if used before
        // this line runs.
        instance = WeakReference(this)
        val trustAllCerts = arrayOf<TrustManager>(TrustAllManager())
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, trustAllCerts, SecureRandom())
        sc.createSSLEngine().setNeedClientAuth(false)
        // Applies to every HttpsURLConnection created afterwards in this process that does not set
        // its own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.socketFactory)
        // Created once and reused. showToast always replaces this text before showing it.
        toast = Toast.makeText(this, "App init failed", Toast.LENGTH_LONG)
    }

    override fun onEnterForeground() {
        super.onEnterForeground()
        foreground = true
        // A listener that adds or removes listeners while this loop runs makes the ArrayList
        // iterator throw.
        for (callback in callbacks) {
            callback.onEnterForeground()
        }
    }

    fun removeCallback(callback: DeviceChangeListener) {
        callbacks.remove(callback)
    }

    fun showToast(msg: String) {
        if (toast != null) {
            toast!!.setText(msg)
            toast!!.setDuration(Toast.LENGTH_LONG)
            toast!!.show()
        }
    }

    override fun onEnterBackground() {
        super.onEnterBackground()
        foreground = false
        for (callback in callbacks) {
            callback.onEnterBackground()
        }
    }

    companion object {
        // SharedPreferences file that holds the session (user, house, servers, Wi-Fi configs)
        const val SHARED_NAME = "user_session"
        internal lateinit var instance: WeakReference<AppApplication>
        fun getInstance(): AppApplication {
            return instance.get()!!
        }

        val instanceRef: WeakReference<AppApplication>
            get() = instance

        /**
         * Returns 1 when the context, manager, meta-data or key is missing, and also when the
         * package lookup fails.
         */
        fun getAppModule(): Int {
            try {
                val context = instanceRef.get()
                var info: ApplicationInfo? = null
                if (context != null) {
                    val manager = context.packageManager
                    if (manager != null) {
                        info = manager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    }
                }
                if (info != null) {
                    val data = info!!.metaData
                    if (data != null) {
                        return data!!.getInt("app_module", 1)
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return 1
        }

        /**
         * For example, module 2 and module 3 each give a fixed name, while 1 or any other value
         * gives "IOT".
         */
        fun getAppName(): String {
            try {
                val module = getAppModule()

                when (module) {
                    2 ->
                        return "Contoso"
                    3 ->
                        return "Fabrikam"
                }

                return "IOT"
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return "IOT"

        }

        /**
         * Written on each foreground and background change; nothing shown here reads it.
         */
        private var foreground = true
    }
}
