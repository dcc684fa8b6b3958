/*
 * Hostname verifier that hands every check to the platform's default HttpsURLConnection verifier,
 * so a host passes exactly when the standard check passes; the stored owner client is not
 * consulted.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AllowAllHostnameVerifier implements HostnameVerifier {
    final RekbotHttpClient owner;

    AllowAllHostnameVerifier(RekbotHttpClient owner) {
        this.owner = owner;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // use the platform's default hostname check
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
