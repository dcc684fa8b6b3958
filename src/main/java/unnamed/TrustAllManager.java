/*
 * X509 trust manager whose server check delegates to the platform default trust manager, built
 * from the default trust store, so server certificates are judged by the standard rules. A new
 * default manager is created on every check.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
    final RekbotHttpClient owner;

    TrustAllManager(RekbotHttpClient owner) {
        this.owner = owner;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        X509TrustManager trustManager;
        try {
            trustManager = defaultTrustManager();
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        trustManager.checkServerTrusted(certs, authType);
    }

    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Passing a null KeyStore makes the factory use the platform default trust store.
        tmf.init((KeyStore) null);
        // The first X509 manager in the factory's list is used.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No X509TrustManager available");
    }
}
