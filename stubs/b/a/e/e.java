// Stand-in for the obfuscated platform class "b.a.e.e" named by ActivityCloudStoragePurchase: finds the trust manager behind a TLS socket factory.
package b.a.e;

import java.lang.reflect.Field;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class e {
    private static final e PLATFORM = new e();

    public static e b() {
        return PLATFORM;
    }

    /** The X509TrustManager the factory's SSL context holds, or null when it cannot be read. */
    public X509TrustManager a(SSLSocketFactory factory) {
        Object context = readField(factory, "context");
        if (context == null) {
            context = readField(factory, "sslParameters");
        }
        Object tm = context == null ? null : readField(context, "trustManager");
        if (tm == null && context != null) {
            tm = readField(context, "x509TrustManager");
        }
        return tm instanceof X509TrustManager ? (X509TrustManager) tm : null;
    }

    private static Object readField(Object instance, String name) {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(instance);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
