// Stand-in for the obfuscated HTTP client class "b.n" named by ActivityCloudStoragePurchase: its builder a_2 keeps the TLS socket factory and trust manager.
package b;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class n {
    public static class a_2 {
        SSLSocketFactory sslSocketFactory;
        X509TrustManager trustManager;

        public a_2 a(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager) {
            this.sslSocketFactory = sslSocketFactory;
            this.trustManager = trustManager;
            return this;
        }
    }
}
