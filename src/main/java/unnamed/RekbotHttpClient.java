/*
 * HTTP client for the receipt API: it builds URLs from a configured host and port, sends GET or
 * POST requests with the API key header, and turns each reply into a ReceiptResponse. Both public
 * calls go through sendRequest, which owns the connection lifetime. It maps every failure to a
 * RekbotException with a prefixed message, whether the failure is a non-200 status or an I/O
 * error.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * HTTP client for the Rekbot receipt API
 */
class RekbotHttpClient {
    private final String receiptPath = "/api/receipt/";
    /**
     * Timeouts are in milliseconds: 2 seconds to connect and 20 seconds to wait for data.
     */
    private final int connectTimeout = 2000;
    private final int readTimeout = 20000;
    private Logger logger;
    private String baseUrl;
    private String apiKey;

    RekbotHttpClient(String rekbotHost, int rekbotPort, String apiKey, Logger logger)
    {
        this.logger = logger;
        // One trailing slash is removed before the port is appended; for example, a host ending in
        // / with port 8081 loses the slash and gains :8081.
        this.baseUrl = rekbotHost;
        if (this.baseUrl.endsWith("/")) {
            this.baseUrl = this.baseUrl.substring(0, this.baseUrl.length() - 1);
        }
        this.baseUrl += ":" + rekbotPort;
        this.apiKey = apiKey;
    }

    public ReceiptResponse getReceipt(String barcode) throws RekbotException
    {
        // The barcode is appended as the final path segment.
        String url = this.baseUrl + this.receiptPath + barcode;
        return this.sendRequest(HttpMethod.GET, url, null);
    }

    public ReceiptResponse setReceiptNotUsed(String barcode) throws RekbotException {
        // The barcode itself is sent as the POST body, not wrapped in a JSON object.
        String url = this.baseUrl + receiptPath + "set-not-used";
        return this.sendRequest(HttpMethod.POST, url, barcode);
    }

    private ReceiptResponse sendRequest(HttpMethod method, String url, String jsonBody) throws RekbotException
    {
        HttpURLConnection connection = null;
        try {
            this.logger.log(Level.FINE, "-> " + method.toString()  + " " + url);

            URL address = new URL(url);
            connection = (HttpURLConnection) address.openConnection();
            // For HTTPS connections, the platform default verifier and socket factory are set
            // explicitly on the connection.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(createHostnameVerifier());
                ((HttpsURLConnection) connection).setSSLSocketFactory(createSslSocketFactory());
            }

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            connection.setRequestMethod(method.toString());
            // Output is enabled only when there is a body, so GET requests open no output stream.
            connection.setDoOutput(jsonBody != null && jsonBody.length() > 0);
            connection.setDoInput(true);
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Content-type", "application/json");
            connection.setRequestProperty("X-Rekbot-Api-Key", this.apiKey);

            if (jsonBody != null && jsonBody.length() > 0) {
                this.logger.log(Level.FINE, "   " + jsonBody);
                try (DataOutputStream dataOut = new DataOutputStream(connection.getOutputStream())) {
                    dataOut.writeBytes(jsonBody);
                    dataOut.flush();
                }
            }

            int responseCode = connection.getResponseCode();
            InputStream inputStream = null;
            // For non-200 codes the error stream is read. It can be null when the server sent no
            // body, and the body is then treated as empty.
            if (responseCode == HttpsURLConnection.HTTP_OK) { //success
                inputStream = connection.getInputStream();
            } else {
                // error from server
                inputStream = connection.getErrorStream();
            }

            String inputLine;
            String responseBody = new String();
            if (inputStream != null) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
                    while ((inputLine = in.readLine()) != null) {
                        // Lines are joined without separators, which does not affect JSON parsing
                        // of the body.
                        responseBody += inputLine;
                    }
                }
            }

            this.logger.log(Level.FINE, "<- [" + responseCode + "] " + responseBody);

            // The ReceiptResponse constructor throws for non-200 statuses; that exception is
            // caught below and rethrown with the operation prefix.
            return new ReceiptResponse(responseCode, responseBody);

        } catch (RekbotException e) {
            throw new RekbotException("[Rekbot] Błąd operacji: " + e.getLocalizedMessage());
        } catch (Exception e) {
            this.logger.log(Level.SEVERE, "Błąd komunikacji: " + e.getLocalizedMessage(), e);
            throw new RekbotException("[Rekbot]  Błąd komunikacji: " + e.getLocalizedMessage());
        } finally {
            if (connection != null) {
                // Disconnect runs on every path, including after errors.
                connection.disconnect();
            }
        }
    }

    private SSLSocketFactory createSslSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    private HostnameVerifier createHostnameVerifier()
    {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }
}
