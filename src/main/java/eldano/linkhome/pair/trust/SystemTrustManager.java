/*
 * Wraps the platform's default X509TrustManager, looked up once per instance when the field is
 * initialised. Both client and server checks are forwarded to it unchanged, so its decision,
 * including any CertificateException, is what callers see.
 */
package eldano.linkhome.pair.trust;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Certificate checks are handed to the platform's default X509 trust manager, so chains are not
 * accepted just because this class is in use.
 */
public class SystemTrustManager implements X509TrustManager {
    // Certificate chains are checked against the platform's default trust store.
    private final X509TrustManager systemTrustManager = findSystemTrustManager();

    /**
     * Returns the first X509TrustManager from the default factory, or null if there is none or the
     * factory cannot be set up.
     */
    private static X509TrustManager findSystemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store.
            factory.init((KeyStore) null);
            // The factory can return managers of other kinds, so the list is searched by type and
            // the first X509 one is used.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // A setup failure is only printed; the null returned below then makes every check
            // throw.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void checkClientTrusted(
            X509Certificate[] chain, String authType)
            throws CertificateException {
        // Without a system manager every chain is rejected rather than passed.
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        // A chain the platform rejects raises its CertificateException straight to the caller.
        systemTrustManager.checkClientTrusted(chain, authType);
    }
    @Override
    public void checkServerTrusted(
            X509Certificate[] chain, String authType)
            throws CertificateException {
        // The server side follows the same rule as the client side: no system manager means every
        // server chain fails.
        if (systemTrustManager == null) {
            throw new CertificateException("No system trust manager available");
        }
        systemTrustManager.checkServerTrusted(chain, authType);
    }
   
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
