/*
 * Checks KeyStoreManager.validateCertificateChain against chains of a leaf and its CA certificate
 * taken from test keystores, with and without extra keystore files whose certificates are also
 * trusted. One keystore holding its CA and one host certificate is built per class. Other tests
 * build their own stores, either to lack that CA or to supply a chain it does not trust.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertPathValidatorException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidateCertificateChainTest {
    private static final String CA = "CN=Chain CA, O=Acme, C=US";
    private static final String HOST = "CN=chain, O=Acme, C=US";
    private static KeyStoreManager ms_ksm;
    private static X509Certificate[] ms_chain;

    /**
     * Index 0 is the leaf and index 1 its issuer, the order in which every chain here is passed to
     * validateCertificateChain.
     */
    private static X509Certificate[] chainOf(KeyStoreManager ksm, String subject, String ca) throws Exception {
        return new X509Certificate[]{(X509Certificate) ksm.getCertificate(subject), (X509Certificate) ksm.getCertificate(ca)};
    }

    @BeforeAll
    static void createKeyStore() throws Exception {
        ms_ksm = TestStores.create("chain.jks", CA, HOST);
        ms_chain = chainOf(ms_ksm, HOST, CA);
    }

    @Test
    void chainIssuedByTheKeyStoresCaValidates() throws Exception {
        // The result's trust anchor is the CA certificate, and the leaf alone also validates
        // because its CA is already in the keystore.
        assertEquals(ms_chain[1], ms_ksm.validateCertificateChain(ms_chain, null).getTrustAnchor().getTrustedCert());
        ms_ksm.validateCertificateChain(new X509Certificate[]{ms_chain[0]}, List.of());
    }

    @Test
    void caInAnExtraTrustedKeyStoreFileValidates() throws Exception {
        KeyStoreManager other = TestStores.create("chain-other.jks", "CN=Other CA, O=Acme, C=US");

        assertThrows(CertPathValidatorException.class, () -> other.validateCertificateChain(ms_chain, null));
        // Without extra files, other does not trust this chain; passing ms_ksm's keystore file
        // adds that store's CA to what other trusts.
        other.validateCertificateChain(ms_chain, List.of(ms_ksm.getKeyStoreFile()));
    }

    @Test
    void chainFromAnUnknownCaFails() throws Exception {
        KeyStoreManager unknown = TestStores.create("chain-unknown.jks", "CN=Unknown CA, O=Acme, C=US", "CN=stranger");

        assertThrows(CertPathValidatorException.class,
                () -> ms_ksm.validateCertificateChain(chainOf(unknown, "CN=stranger", "CN=Unknown CA, O=Acme, C=US"), null));
        // An empty chain is refused with IllegalArgumentException rather than a validation
        // failure.
        assertThrows(IllegalArgumentException.class, () -> ms_ksm.validateCertificateChain(new X509Certificate[0], null));
    }
}
