package com.belbeno.credential;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Base secret broker. Provides common things - e.g. identifying certificates, etc.
 * <p>
 */
public abstract class SecretBroker {
    /**
     * The character set used to serialize string data when encrypting sensitive data.
     */
    public static final String CHARSET = "UTF-16LE";

    /**
     * Constructs the "serial:issuer" identifier string.
     *
     * @param cert The certificate to identify.
     * @return The identifier.
     */
    public static final String getCertificateIdentifier(Certificate cert) {
        if (cert instanceof X509Certificate) {
            X509Certificate xcert = (X509Certificate) cert;
            String s = CertificateUtil.getFixedUpCertName(xcert.getIssuerDN());
            return xcert.getSerialNumber().toString(16) + ':' + s;
        }
        throw new IllegalArgumentException("Only X.509 certificates are currently supported");
    }

}
