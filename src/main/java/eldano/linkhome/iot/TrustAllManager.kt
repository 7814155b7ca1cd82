/*
 * Implements X509TrustManager by forwarding every check and the accepted-issuer list to the
 * platform's default X509 trust manager. AppApplication uses it as the trust manager of its
 * default TLS context.
 */
package eldano.linkhome.iot

import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class TrustAllManager : X509TrustManager {

    // Certificate validation is delegated to the platform's default trust store
    private val defaultManager: X509TrustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).let { factory ->
        factory.init(null as KeyStore?)
        // Initialising with a null KeyStore selects the system trust store. first() throws if the
        // factory returns no X509TrustManager.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    override fun checkClientTrusted(certs: Array<X509Certificate>, authType: String) {
        defaultManager.checkClientTrusted(certs, authType)
    }

    override fun checkServerTrusted(certs: Array<X509Certificate>, authType: String) {
        defaultManager.checkServerTrusted(certs, authType)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return defaultManager.acceptedIssuers
    }

}
