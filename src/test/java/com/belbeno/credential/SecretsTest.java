/*
 * Checks encryption of credentials and raw secrets to several certificates at once. Anything
 * protected for two certificates must come back with either certificate and its private key, both
 * directly and after a round trip through the blob string. Another certificate or key must not
 * recover the secret.
 */
package com.belbeno.credential;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.credential.cert.TestStores;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecretsTest {
    private static final String ONE = "CN=one, O=Acme, C=US";
    private static final String TWO = "CN=two, O=Acme, C=US";
    /**
     * Built once in createCertificates and only read by the tests.
     */
    private static KeyStoreManager ms_ksm;
    private static Certificate[] ms_certs;

    @BeforeAll
    static void createCertificates() throws Exception {
        // Creates a CA plus two subjects; each subject's certificate and key are stored under its
        // CN-first name.
        ms_ksm = TestStores.create("secrets.jks", "CN=Secrets CA, O=Acme, C=US", ONE, TWO);
        ms_certs = new Certificate[]{ms_ksm.getCertificate(ONE), ms_ksm.getCertificate(TWO)};
    }

    @Test
    void credentialsProtectedForTwoCertificatesComeBackThroughEither() throws Exception {
        UserCredentials creds = new UserCredentials("joe", "s3cret", "corp");
        EncryptedUserCredentials encrypted = new EncryptedUserCredentials(creds, ms_certs, CryptoModes.Mode.STANDARD);

        // decrypt without a mode argument recovers the credentials with the first certificate.
        assertEquals(creds, encrypted.decrypt(ms_certs[0], ms_ksm.getPrivateKey(ONE)));
        EncryptedUserCredentials fromBlob = new EncryptedUserCredentials(encrypted.toSecurityBlob());
        assertEquals(creds, fromBlob.decrypt(ms_certs[1], ms_ksm.getPrivateKey(TWO)));
        // An object rebuilt from the blob must equal the one that produced it.
        assertEquals(encrypted, fromBlob);
    }

    @Test
    void secretsUnprotectWithEitherKey() throws Exception {
        SecretEncryptor encryptor = new SecretEncryptor(ms_certs, CryptoModes.Mode.STANDARD);
        // protect accepts a String or bytes. The String form comes back as its bytes in
        // SecretBroker.CHARSET, which is why the check below encodes with that charset.
        String blob = encryptor.protect("password");
        // Includes 0 and 0xff so bytes outside printable text must survive unchanged.
        byte[] bytes = {0, 1, (byte) 0xff, 42};

        SecretDecryptor two = new SecretDecryptor(ms_certs[1], (RSAPrivateKey) ms_ksm.getPrivateKey(TWO), CryptoModes.Mode.STANDARD);
        assertArrayEquals("password".getBytes(SecretBroker.CHARSET), two.unprotect(blob));
        SecretDecryptor one = new SecretDecryptor(ms_certs[0], (RSAPrivateKey) ms_ksm.getPrivateKey(ONE), CryptoModes.Mode.STANDARD);
        assertArrayEquals(bytes, one.unprotect(encryptor.protect(bytes)));
    }

    @Test
    void nonRsaPrivateKeyIsRefused() throws Exception {
        // The single-certificate constructor takes no mode argument.
        EncryptedUserCredentials encrypted = new EncryptedUserCredentials(new UserCredentials("joe", "pw", "corp"), ms_certs[0]);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        PrivateKey ecKey = ec.generateKeyPair().getPrivate();

        // An EC private key is refused with IllegalArgumentException, not with a cryptographic
        // failure.
        assertThrows(IllegalArgumentException.class, () -> encrypted.decrypt(ms_certs[0], ecKey));
    }

    @Test
    void anotherCertificateOrKeyFailsAsASecurityError() throws Exception {
        // Protected for the first certificate only.
        String blob = new SecretEncryptor(new Certificate[]{ms_certs[0]}, CryptoModes.Mode.STANDARD).protect("password");
        RSAPrivateKey keyTwo = (RSAPrivateKey) ms_ksm.getPrivateKey(TWO);

        // Decrypting as the second certificate fails with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> new SecretDecryptor(ms_certs[1], keyTwo, CryptoModes.Mode.STANDARD).unprotect(blob));
        // With the right certificate but the other key, the test accepts either an exception or
        // output that differs from the original secret.
        try {
            byte[] plaintext = new SecretDecryptor(ms_certs[0], keyTwo, CryptoModes.Mode.STANDARD).unprotect(blob);
            assertFalse(Arrays.equals("password".getBytes(SecretBroker.CHARSET), plaintext));
        } catch (GeneralSecurityException e) {
            // as a bad secret fails, most often
        }
    }
}
