/*
 * Produces SSLSocketFactory instances for HTTPS clients and records the X509TrustManager behind
 * each one so callers can look it up. When verification is on and the application registers
 * certificates, createSocketFactory builds a trust store from those raw resources. Otherwise, and
 * always in createDefaultSocketFactory, the factory's manager consults the system trust store only
 * while verification is on and accepts any server chain while it is off. That flag is read at each
 * handshake, not when the factory is built.
 */
package cn.valbetor.tiny.net.http;

import android.content.Context;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClientConfig;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * https 构建工厂
 */
public class SslContextFactory {
    private static final String TAG = "SslContextFactory";
    /** The trust manager behind each factory made here (OkHttp needs both). */
    private static final Map<SSLSocketFactory, X509TrustManager> TRUST_MANAGERS =
            Collections.synchronizedMap(new WeakHashMap<SSLSocketFactory, X509TrustManager>());

    /** The trust manager of a factory made here, or null. */
    public static X509TrustManager getTrustManager(SSLSocketFactory factory) {
        return factory == null ? null : TRUST_MANAGERS.get(factory);
    }

    /** True when the factory was made by the default path and certificate verification is off. */
    public static boolean isTrustAll(SSLSocketFactory factory) {
        return getTrustManager(factory) instanceof TrustAllManager
                && !NetClientConfig.getInstance().isHttpsVerifyCertificate();
    }

    public SslContextFactory() {

    }

    public static SSLSocketFactory createDefaultSocketFactory() {
        return createTrustAllSocketFactory();
    }

    public static SSLSocketFactory createSocketFactory(Context context) {
        SSLSocketFactory sslSocketFactory = null;
        // When this branch is taken but no stream is collected, the method logs and returns null.
        // A failure inside buildFromCertificates also yields null.
        if (NetClientConfig.getInstance().isHttpsVerifyCertificate() && !BaseTinyApplication.getInstance().getCertificates().isEmpty()) {
            TinyLog.i(TAG, "init");
            List<InputStream> inputStreamList = new ArrayList<>();
            for (Integer certificateId : BaseTinyApplication.getInstance().getCertificates()) {
                InputStream certificatesFile = context.getResources().openRawResource(certificateId);
                if (certificatesFile != null) {
                    inputStreamList.add(certificatesFile);
                }
            }
            if (!inputStreamList.isEmpty()) {
                sslSocketFactory = buildFromCertificates(inputStreamList);
            } else {
                TinyLog.w(TAG, "init failed");
            }
        } else {
            sslSocketFactory = createTrustAllSocketFactory();
        }
        return sslSocketFactory;
    }

    private static SSLSocketFactory buildFromCertificates(List<InputStream> inputStreamList) {
        SSLSocketFactory resultSSLSocketFactory = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store; certificates are then added under the
            // aliases 0, 1, 2 and so on.
            keyStore.load(null);
            int index = 0;
            for (InputStream inputStream : inputStreamList) {
                // A parse error leaves the loop, and the whole method returns null.
                keyStore.setCertificateEntry(Integer.toString(index++), cf.generateCertificate(inputStream));
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keyStore);

            sslContext.init(null, tmf.getTrustManagers(), null);
            TinyLog.i(TAG, "_getSSLSocketFactory init success \uff1a" + inputStreamList.size());

            resultSSLSocketFactory = sslContext.getSocketFactory();
            // Only the first X509TrustManager is recorded, and getTrustManager returns that one
            // for this factory.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    TRUST_MANAGERS.put(resultSSLSocketFactory, (X509TrustManager) tm);
                    break;
                }
            }
        } catch (Exception e) {
            TinyLog.w(TAG, "_getSSLSocketFactory init failed \uff1a" + e.getMessage());
            e.printStackTrace();
        }
        return resultSSLSocketFactory;
    }

    /**
     * 验证证书时使用系统默认证书校验、不验证时信任所有证书的 SSLSocketFactory
     */
    private static SSLSocketFactory createTrustAllSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        // Any exception leaves the factory null and records nothing.
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            TrustAllManager trustAll = new TrustAllManager();
            sc.init(null, new TrustManager[]{trustAll}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
            TRUST_MANAGERS.put(ssfFactory, trustAll);
        } catch ( Exception ignored ) {
        }
        return ssfFactory;
    }

    /**
     * Accepts every client chain and reports no accepted issuers. Server chains are delegated to
     * the platform manager only while NetClientConfig enables verification.
     */
    private static class TrustAllManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s)
                throws CertificateException {
            if (NetClientConfig.getInstance().isHttpsVerifyCertificate()) {
                systemTrustManager().checkServerTrusted(x509Certificates, s);
            }
        }

        /**
         * Builds the platform default manager on each call; init with a null KeyStore selects the
         * system trust store. A setup failure, or finding no X509 manager, surfaces as a
         * CertificateException, which fails the handshake.
         */
        private static X509TrustManager systemTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (Exception e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No system trust manager");
        }

        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return new java.security.cert.X509Certificate[]{};
        }
    }
}
