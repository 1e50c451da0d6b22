/*
 * Supplies TLS sockets for an Apache HTTP client and accepts a server only when the public key of
 * its first certificate equals that of a certificate bundled as a resource. loadLocalCertificate
 * must run before getInstance, because it fills the shared static certificate that both the key
 * store and the trust manager read. getInstance builds the single instance lazily. Both
 * createSocket methods take sockets from the private SSLContext that uses this trust manager, not
 * from the parent.
 */
package com.albetor.sdk.auxiliary.fdn;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SslTrustSocketFactory extends SSLSocketFactory {

    private static X509Certificate localCertificate = null;
    private static SslTrustSocketFactory instance;
    private static final String sslProtocol = "TLS";

    /**
     * This initializer runs before the constructor body, which is why the constructor declares
     * NoSuchAlgorithmException.
     */
    private final SSLContext sslContext = SSLContext.getInstance(sslProtocol);


    private SslTrustSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(keyStore);
        // Accepts only servers whose public key matches the bundled certificate.
        TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                if (certificates == null) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
                }

                if (!(certificates.length > 0)) {
                    throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
                }

                // A key-exchange type containing "RSA", such as "ECDHE_RSA", goes on to the key
                // comparison. Any other type, or null, is rejected.
                if (authType != null && (authType.equalsIgnoreCase("RSA") || authType.contains("RSA"))) {
                    if (localCertificate != null) {
                        // Both keys are compared as the hex of their full encoded form, read as a
                        // positive number. Only certificates[0], the server's own certificate, is
                        // compared.
                        String expectedPublicKey = new BigInteger(1 /* positive */, localCertificate.getPublicKey().getEncoded()).toString(16);
                        RSAPublicKey remotePublicKey = (RSAPublicKey) certificates[0].getPublicKey();
                        String remoteKeyHex = new BigInteger(1 /* positive */, remotePublicKey.getEncoded()).toString(16);

                        if (!expectedPublicKey.equalsIgnoreCase(remoteKeyHex)) {
                            String errorMsg = "checkServerTrusted: Expected public key: " + expectedPublicKey + ", remote public key:" + remoteKeyHex;
                            throw new CertificateException(errorMsg);
                        }
                    } else {
                        // With no certificate loaded, every RSA server is rejected, so
                        // loadLocalCertificate has to succeed first.
                        throw new CertificateException("checkServerTrusted: Expected local certificate is null");
                    }
                } else {
                    System.out.println("authType: " + authType);
                    String errorMsg = "checkServerTrusted: AuthType is not RSA,authType:" + authType;
                    throw new CertificateException(errorMsg);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{localCertificate};
            }
        };

        // No key managers are given, so no client certificate is offered, and only the trust
        // manager above judges servers.
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
    }

    /**
     * 加载本地证书
     *
     * @return 成功 true 失败 false
     */
    public static boolean loadLocalCertificate() {
        // The resource is read from the classpath, not from Android assets, and the stream is null
        // if it is absent.
        InputStream stream = SslTrustSocketFactory.class.getResourceAsStream("/assets/fdnca.crt");
        boolean success = false;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            localCertificate = (X509Certificate) factory.generateCertificate(stream);
            success = true;
        } catch (CertificateException ignored) {
        }
        return success;
    }

    /**
     * 获取单例
     *
     * @return SslTrustSocketFactory 对象
     */
    public static SslTrustSocketFactory getInstance() {

        // The instance is built on the first call. If construction throws, the exception is
        // dropped, instance stays null and the next call tries again.
        if (instance == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                // The key store handed to the parent holds only the bundled certificate, under the
                // alias "trust".
                keyStore.setCertificateEntry("trust", localCertificate);
                instance = new SslTrustSocketFactory(keyStore);
            } catch (KeyStoreException | NoSuchAlgorithmException | KeyManagementException
                    | UnrecoverableKeyException | CertificateException | IOException ignored) {
            }
        }
        return instance;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }


    /**
     * Layers TLS over an existing connection to host:port, and autoClose decides whether closing
     * the TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
