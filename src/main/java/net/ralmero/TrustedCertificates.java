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
            "-----BEGIN CERTIFICATE-----\n" +
            "MIIDLTCCAhWgAwIBAgIUEWknvf74GaCFCnpna9uVMc46dPswDQYJKoZIhvcNAQEL\n" +
            "BQAwHTEbMBkGA1UEAwwSVHVubmVsIFN0YW5kLWluIENBMCAXDTI2MTIxNTE4NDUw\n" +
            "MVoYDzIwNTYxMjA3MTg0NTAxWjAdMRswGQYDVQQDDBJUdW5uZWwgU3RhbmQtaW4g\n" +
            "Q0EwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC+xbb3RD7CR3KZcZUe\n" +
            "gXtrHLimHVkLXxBHkJSYd2wbZEOCB6tiFc2eSUA1JuIliHbYwQt6whUmOuIL/dGI\n" +
            "5NEOXDFgfsxBhLINVhnC+u57ciS6EFNsFTJvGYExpVplnJoTrBWzxhN+GMHeRZkH\n" +
            "rf7FNQbhNzPWJK2hXFwQraLPJ1ZF6wh2iE8XllgIuJEToE1F5l+qZ7Vfc6HnI6XZ\n" +
            "ETfhQsX1IgdmyHJLQECg8AzZQaaa2p4bHmb9FGDyRQhxjpgM/dnQdcn/044xqdeq\n" +
            "3tl5mn5DCV/XL4W3U8D7KW9ciciRQ4S/4gkYUg9hyMK5A9TIkZx9XPA4E58AlyXe\n" +
            "GPaZAgMBAAGjYzBhMB0GA1UdDgQWBBQ9S30LRX8V3ee976wmO7BuxZOpnzAfBgNV\n" +
            "HSMEGDAWgBQ9S30LRX8V3ee976wmO7BuxZOpnzAPBgNVHRMBAf8EBTADAQH/MA4G\n" +
            "A1UdDwEB/wQEAwIBBjANBgkqhkiG9w0BAQsFAAOCAQEANWXBjW8a3LNs8g4mQ2tp\n" +
            "26euZ0DAG7AwV2Qaxbr2N/0G7qKYDOAAiJxW6y/rzlktdPRdG7SE305zcURvTODR\n" +
            "be3nHZ5QDk9ue24EC5XEmoVb/aJvewvVE1iVkE7zGf3FqwS6pu70g5Zvcfqj+QlM\n" +
            "rHtS58BNpgm7Ej43GFiL0dzD2sjPUlICIdApTVo+/nidM4soe8xrkEMMoouFOmlr\n" +
            "3DSllR9qf731zmuPGWr7hEmyOrrEyoLy7FjW+bX+FfcJVohHaFryj5XzxCP4Oc8+\n" +
            "O3u0KW0/nlJ8+SWD5Jtrd233aR7OdMcg3/mPJVL8HdjGpf+Bg3ZbCh+XyhLpwpVn\n" +
            "aA==\n" +
            "-----END CERTIFICATE-----\n" +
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
