/*
 * Checks certificate generation. A CA in a test store issues a host certificate that verifies with
 * the CA key, carries its FQDN as a subject alternative name and is stored under its rewritten
 * subject. A certificate with no extensions is version 1 and is stored under an explicit alias.
 * Expiry is an exact instant, serials are positive, an unknown issuer is refused, and the hex form
 * round-trips.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class CertificateGeneratorTest {
    private static final CryptoModes.Mode STANDARD = CryptoModes.Mode.STANDARD;
    private static final String CA = "CN=Gen CA, O=Acme, C=US";

    @Test
    void caIssuesACertificateForItsFqdn() throws Exception {
        KeyStoreManager ksm = TestStores.create("generator.jks", CA);
        // The subject is given C-first but is found under the CN-first form.
        X509Certificate host = (X509Certificate) ksm.createCertificate(CA, "C=US, O=Acme, CN=host", "host.example", 1024,
                KeyStoreManager.getDateNextYear(), null, STANDARD);
        X509Certificate ca = (X509Certificate) ksm.getCertificate(CA);

        assertEquals(host, ksm.getCertificate("CN=host, O=Acme, C=US"));
        host.verify(ca.getPublicKey());
        // The FQDN becomes the only subject alternative name, with type 2, the DNS name type in
        // the X509Certificate API.
        assertEquals(List.of(List.of(2, "host.example")), List.copyOf(host.getSubjectAlternativeNames()));
        assertEquals(3, host.getVersion());
        assertEquals(-1, host.getBasicConstraints());
        assertTrue(ca.getBasicConstraints() >= 0);
        assertTrue(ca.getCriticalExtensionOIDs().contains("2.5.29.19"));
        assertNull(ca.getSubjectAlternativeNames());
    }

    @Test
    void certificateWithoutExtensionsIsVersion1AndStoredUnderItsAlias() throws Exception {
        KeyStoreManager ksm = TestStores.create("generator-alias.jks", CA);
        X509Certificate cert = (X509Certificate) ksm.createCertificate(CA, "CN=plain, O=Acme, C=US", null, 1024,
                KeyStoreManager.getDateNextYear(), "plain", STANDARD);

        assertEquals(1, cert.getVersion());
        assertNull(cert.getExtensionValue("2.5.29.17"));
        assertEquals(cert, ksm.getCertificate("plain"));
        assertNull(ksm.getCertificate("CN=plain, O=Acme, C=US"));
    }

    @Test
    void expiryIsTheInstantAskedForInAnyTimeZone() throws Exception {
        // The expiry is built in a zone other than the default, and milliseconds are cleared
        // because X.509 times hold whole seconds. The check compares instants, so the zone must
        // not shift the result.
        Calendar expiry = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
        expiry.add(Calendar.YEAR, 1);
        expiry.set(Calendar.MILLISECOND, 0);
        // Generated directly, without a key store or issuer.
        X509Certificate cert = (X509Certificate) CertificateGenerator.generateCertificate(null, null, null,
                "CN=expiry", null, 1024, expiry, null, STANDARD);

        assertEquals(expiry.getTime(), cert.getNotAfter());
    }

    @Test
    void serialNumbersArePositive() throws Exception {
        // Over eight certificates, each serial must have signum 1, so both zero and negative
        // serials fail.
        for (int i = 0; i < 8; i++) {
            X509Certificate cert = (X509Certificate) CertificateGenerator.generateCertificate(null, null, null,
                    "CN=serial", null, 1024, KeyStoreManager.getDateNextYear(), null, STANDARD);
            assertEquals(1, cert.getSerialNumber().signum());
        }
    }

    @Test
    void issuerNotInTheKeyStoreIsRefused() throws Exception {
        KeyStoreManager ksm = TestStores.create("generator-issuer.jks", CA);
        // An issuer that is not in the store gives KeyStoreException.
        assertThrows(KeyStoreException.class, () -> ksm.createCertificate("CN=Nobody", "CN=host", null, 1024,
                KeyStoreManager.getDateNextYear(), null, STANDARD));
    }

    @Test
    void hexFormRoundTrips() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateGenerator.generateCertificate(null, null, null,
                "CN=hex", "hex.example", 1024, KeyStoreManager.getDateNextYear(), null, STANDARD);
        String hex = CertificateGenerator.fromCertificate(cert);

        // The hex form begins with a fixed prefix that does not depend on the certificate's
        // content, and it parses back to an equal certificate.
        assertTrue(hex.startsWith("0005" + "582E353039"));
        assertEquals(cert, CertificateGenerator.toCertificate(hex, STANDARD));
    }
}
