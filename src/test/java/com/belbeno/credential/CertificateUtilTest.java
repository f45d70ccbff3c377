/*
 * Checks that distinguished names are rewritten into one fixed order, and that CertificateUtil and
 * KeyStoreManager do it the same way. It also checks that a certificate identifier is built from
 * the serial and the rewritten issuer. The expected strings show the order CN, OU, O, C, DC. Parts
 * of the same kind keep their input order, and parts are joined by a comma and a space.
 */
package com.belbeno.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.credential.cert.TestStores;
import com.belbeno.credential.cert.X509NamePart;
import com.belbeno.credential.cert.X509NameTokenizer;

import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class CertificateUtilTest {
    /**
     * Runs both normalisers on the same input, so a change to one rule and not the other fails
     * here.
     */
    private static void assertFixedUp(String expected, String name) {
        assertEquals(expected, CertificateUtil.getFixedUpCertName(name));
        assertEquals(expected, KeyStoreManager.getFixedUpCertName(name));
    }

    @Test
    void namesAreNormalised() {
        assertFixedUp("CN=host, O=Acme, C=US", "C=US, O=Acme, CN=host");
        assertFixedUp("CN=host, OU=Web, O=Acme, C=US", "OU=Web,C=US,CN=host,O=Acme");
        // The two OU parts and the two DC parts come out in the order they went in; only the kinds
        // are reordered.
        assertFixedUp("CN=host, OU=Web, OU=Dev, O=Acme, C=US, DC=acme, DC=com", "OU=Web, OU=Dev, C=US, CN=host, O=Acme, DC=acme, DC=com");
    }

    @Test
    void quotedValuesKeepTheirDelimiters() {
        // When a value holds a comma, the parts are joined with a slash and a space instead, and
        // the quotes are dropped, so the value's own comma stays readable. A quoted equals sign,
        // as in the next case, keeps the usual comma join.
        assertFixedUp("CN=host/ O=Acme, Inc./ C=US", "CN=host, O=\"Acme, Inc.\", C=US");
        assertFixedUp("CN=a=b, C=US", "C=US, CN=\"a=b\"");
    }

    @Test
    void otherDelimitersAreRead() {
        // Slash, semicolon and dot are also read as part separators, with or without a following
        // space; each case gives the same rewritten name.
        assertFixedUp("CN=host, O=Acme, C=US", "C=US/O=Acme/CN=host");
        assertFixedUp("CN=host, O=Acme, C=US", "C=US; O=Acme; CN=host");
        assertFixedUp("CN=host, C=US", "C=US.CN=host");

        // The tokenizer drops the space after the slash, giving the value without it, and returns
        // null once the parts run out.
        X509NameTokenizer tok = new X509NameTokenizer("CN=host/ O=Acme");
        X509NamePart part = tok.nextNamePart();
        assertEquals("CN", part.getName());
        assertEquals("host", part.getValue());
        assertEquals("Acme", tok.nextNamePart().getValue());
        assertNull(tok.nextNamePart());
    }

    @Test
    void certificateIdentifierIsSerialAndNormalisedIssuer() throws Exception {
        KeyStoreManager ksm = TestStores.create("names.jks", "C=US, O=Acme, CN=Self");
        // The store was built from a C-first name but is searched with the CN-first form, so
        // entries are kept under the rewritten subject.
        X509Certificate cert = (X509Certificate) ksm.getCertificate("CN=Self, O=Acme, C=US");

        assertEquals("CN=Self, O=Acme, C=US", CertificateUtil.getFixedUpCertName(cert.getSubjectX500Principal()));
        // The identifier is the serial in lower-case hex from BigInteger.toString(16), a colon,
        // then the rewritten issuer; here the issuer equals the subject.
        assertEquals(cert.getSerialNumber().toString(16) + ":CN=Self, O=Acme, C=US", SecretBroker.getCertificateIdentifier(cert));
    }
}
