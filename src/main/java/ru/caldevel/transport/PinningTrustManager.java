/*
 * Wraps the platform trust manager to add public key pinning: a server chain must first pass the
 * default validation and then contain at least one certificate whose SHA-1 public key digest
 * equals the built-in pin. Client checks and accepted issuers go straight to the delegate. The pin
 * may match any certificate in the chain, leaf or CA.
 */
package ru.caldevel.transport;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.X509TrustManager;

final class PinningTrustManager implements X509TrustManager {
    /**
     * Default X509 trust manager that does all standard chain validation.
     */
    private final X509TrustManager delegate;

    PinningTrustManager(X509TrustManager tm) {
        delegate = tm;
    }

    // Compares the SHA-1 hash of the certificate's public key with the pinned value
    private static boolean matchesPin(X509Certificate cert) throws CertificateException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] encoded = cert.getPublicKey().getEncoded();
            sha1.update(encoded);
            byte[] digest = sha1.digest();
            // Twenty bytes, the length of a SHA-1 digest; Arrays.equals fails on any length or
            // byte mismatch.
            byte[] pin =  new byte[]{
                0x6c, (byte) 0xca, (byte) 0xbd, 0x7d,
                (byte) 0xb4, 0x7e, (byte) 0x94, (byte) 0xa5,
                0x75, (byte) 0x99, 0x01, (byte) 0xb6, (byte) 0xa7, (byte) 0xdf,
                (byte) 0xd4, 0x5d, 0x1c, 0x09, 0x1c, (byte) 0xcc,
            };
            return Arrays.equals(pin, digest);
        } catch (NoSuchAlgorithmException e) {
            // Turning a missing algorithm into a CertificateException makes the handshake fail
            // rather than skip the pin check.
            throw new CertificateException(e);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        // Runs first, so a chain the platform rejects throws before any pin is compared.
        delegate.checkServerTrusted(chain, authType);
        for (X509Certificate cert : chain) {
            if (matchesPin(cert)) return;
        }
        // Also reached for an empty chain that the delegate let through, since the loop then
        // checks nothing.
        throw new CertificateException("No valid pins found in chain!");
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
