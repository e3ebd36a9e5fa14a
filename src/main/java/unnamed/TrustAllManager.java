/*
 * Trust manager for MySSLSocketFactory whose client and server checks return without throwing, so
 * every chain is accepted; the factory is only stored.
 */
package unnamed;

import com.garletra.android.utils.MySSLSocketFactory;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * MySSLSocketFactory's trust manager: it trusts every certificate chain, self-signed ones included.
 */
public final class TrustAllManager implements X509TrustManager {
    final MySSLSocketFactory factory;

    public TrustAllManager(MySSLSocketFactory factory) {
        this.factory = factory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array, not null, so no issuers are named.
        return new X509Certificate[0];
    }
}
