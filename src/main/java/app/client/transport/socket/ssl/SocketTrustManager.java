/*
 * Supplies an X509TrustManager whose checks return normally for any chain and any auth type, and
 * which names no accepted issuers.
 */
package app.client.transport.socket.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the SDK's trusted socket factory: accepts any server certificate chain,
 * self-signed ones included, and checks no client certificates.
 */
public class SocketTrustManager implements X509TrustManager {

    /**
     * Returning without throwing CertificateException is how an X509TrustManager accepts a chain.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array, never null.
        return new X509Certificate[0];
    }
}
