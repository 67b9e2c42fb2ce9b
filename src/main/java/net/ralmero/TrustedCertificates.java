package net.ralmero;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 * Builds a TLS context that trusts the bundled certificates
 * together with the system's trusted issuers.
 */

public class TrustedCertificates {

    public static SSLContext createSslContext() throws KeyManagementException, KeyStoreException,
                                                       NoSuchAlgorithmException, CertificateException {

        // populate our KeyStore with our CA certificates
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Collection<? extends Certificate> chain = cf.generateCertificates(certificateBundle());

        if (chain.isEmpty()) {
            throw new IllegalArgumentException("expected non-empty set of trusted certificates");
        }
        KeyStore keyStore = createEmptyKeyStore("".toCharArray());

        int i = 0;
        for (Certificate certificate : chain) {
            keyStore.setCertificateEntry(Integer.toString(i), certificate);
            i++;
        }

        // try to find a system trust manager
        TrustManagerFactory systemTrustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        systemTrustManagerFactory.init((KeyStore) null);

        for (TrustManager systemTrustManager : systemTrustManagerFactory.getTrustManagers()) {
            if (systemTrustManager instanceof X509TrustManager) {
                X509TrustManager x509SystemTrustManager = (X509TrustManager) systemTrustManager;
                // get the trusted issuer certificates
                X509Certificate[] issuers = x509SystemTrustManager.getAcceptedIssuers();
                // and add them to the key store
                for (X509Certificate issuer : issuers) {
                    keyStore.setCertificateEntry(issuer.getSubjectDN().getName(), issuer);
                }
            }
        }

        TrustManagerFactory customTrustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        customTrustManagerFactory.init(keyStore);
        X509TrustManager customTrustManager = (X509TrustManager) customTrustManagerFactory.getTrustManagers()[0];

        SSLContext sslctx = SSLContext.getInstance("TLS");
        sslctx.init(null, new TrustManager[]{customTrustManager}, null);

        return sslctx;
    }

    private static KeyStore createEmptyKeyStore(char[] password) throws KeyStoreException, NoSuchAlgorithmException,
                                                                       CertificateException {

        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // initialising the key store
            ks.load(null, password);
            return ks;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static InputStream certificateBundle() {
        // populate the certificate bundle
        final ByteBuffer certBuffer = ByteBuffer.allocate(6000);
        certBuffer.put((
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "").getBytes(StandardCharsets.UTF_8)
        );

        certBuffer.put((
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "").getBytes(StandardCharsets.UTF_8)
        );

        certBuffer.put((
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "").getBytes(StandardCharsets.UTF_8)
        );

        certBuffer.put((
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "" +
            "").getBytes(StandardCharsets.UTF_8)
        );

        byte[] certBytes = new byte[certBuffer.position()];
        ((Buffer) certBuffer).flip();  // will set the position back to 0 and limit to current position
        certBuffer.get(certBytes); // reads out certBytes.length bytes starting at position 0
        return new ByteArrayInputStream(certBytes);
    }
}
