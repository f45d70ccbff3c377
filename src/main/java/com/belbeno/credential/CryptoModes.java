package com.belbeno.credential;

import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.JsseProvider;
import com.rsa.jsse.SSLJVersion;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;

/**
 * Utility methods for managing crypto provider use.
 * <p>
 */
public final class CryptoModes {
    /**
     * The various crypto modes.
     */
    public enum Mode {
        /** The default JRE crypto provider mode. Both "FIPS Approved" and nonapproved.*/
        STANDARD,
        /** The FIPS 140-2 provider. FIPS Approved only. May not be supported. */
        FIPS_140_2
    }

    /**
     * The algorithm used by the FIPS-140 SecureRandom implementation
     */
    public static final String FIPS_SECURE_RANDOM_DRBG_ALGORITHM = "HMACDRBG";

    /**
     * Creates a secure random generator.
     *
     * @return The secure random generator for the specified mode.
     * @throws java.security.NoSuchAlgorithmException If necessary algorithm is missing.
     */
    public static SecureRandom createSecureRandom(Mode cryptoMode) throws NoSuchAlgorithmException {
        SecureRandom rand = null;
        if (cryptoMode == Mode.FIPS_140_2) {
            rand = SecureRandom.getInstance(FIPS_SECURE_RANDOM_DRBG_ALGORITHM, getFIPSJCEProvider());
        } else {
            rand = new SecureRandom();
        }
        return rand;
    }

    /**
     * @return The approved JSAFE FIPS JCE (Java Cryptography Extension) crypto provider.
     */
    public static final synchronized Provider getFIPSJCEProvider() {
        if (ms_jceProvider == null) {
            ms_jceProvider = FIPSMode.getJCEProvider();
        }
        return ms_jceProvider;
    }

    /**
     * @return An approved JSAFE FIPS JSSE (Java Secure Socket Extension mode).
     */
    public static final synchronized Provider getFIPSJSSEProvider() {
        if (ms_jsseProvider == null) {
            getFIPSJCEProvider();
            if (!SSLJVersion.isFIPS140Compliant()) {
                throw new RuntimeException("FIPS-mode JSSE not available.");
            }
            ms_jsseProvider = new JsseProvider(FIPS140Mode.FIPS140_SSL_MODE);
        }
        return ms_jsseProvider;
    }

    /**
     * Gets the requested cipher instance.
     *
     * @param algorithm  Canonical name of the algorithm.
     * @param cryptoMode The crypto mode.
     * @return The requested cipher.
     * @throws NoSuchAlgorithmException Algorithm not found/approved.
     * @throws NoSuchPaddingException   Padding method not found/approved.
     */
    public static Cipher getCipher(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return Cipher.getInstance(algorithm, getFIPSJCEProvider());
        }
        return Cipher.getInstance(algorithm);
    }

    /**
     * Gets the requested key generator instance.
     *
     * @param algorithm  Canonical name of the algorithm.
     * @param cryptoMode The crypto mode.
     * @return The requested key generator.
     * @throws NoSuchAlgorithmException Algorithm not found/approved.
     */
    public static KeyGenerator getKeyGenerator(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return KeyGenerator.getInstance(algorithm, getFIPSJCEProvider());
        }
        return KeyGenerator.getInstance(algorithm);
    }

    /**
     * Gets the requested secret key factory instance.
     *
     * @param algorithm  Canonical name of the algorithm.
     * @param cryptoMode The crypto mode.
     * @return The requested secret key factory.
     * @throws NoSuchAlgorithmException Algorithm not found/approved.
     */
    public static SecretKeyFactory getSecretKeyFactory(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return SecretKeyFactory.getInstance(algorithm, getFIPSJCEProvider());
        }
        return SecretKeyFactory.getInstance(algorithm);
    }

    /**
     * Gets the requested message digest instance.
     *
     * @param algorithm  Canonical name of the algorithm.
     * @param cryptoMode The crypto mode.
     * @return The requested message digest.
     * @throws NoSuchAlgorithmException Algorithm not found/approved.
     */
    public static MessageDigest getMessageDigest(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return MessageDigest.getInstance(algorithm, getFIPSJCEProvider());
        }
        return MessageDigest.getInstance(algorithm);
    }

    /**
     * Gets the requested signature instance (signature mac using digest/encryption pair).
     *
     * @param algorithm  Canonical name of the algorithm.
     * @param cryptoMode The crypto mode.
     * @return The requested signature.
     * @throws NoSuchAlgorithmException Algorithm not found/approved.
     */
    public static Signature getSignature(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return Signature.getInstance(algorithm, getFIPSJCEProvider());
        }
        return Signature.getInstance(algorithm);
    }

    /**
     * Gets the requested MAC instance.
     */
    public static Mac getMac(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return Mac.getInstance(algorithm, getFIPSJCEProvider());
        }
        return Mac.getInstance(algorithm);
    }

    /**
     * Gets the requested key pair generator instance.
     */
    public static KeyPairGenerator getKeyPairGenerator(String algorithm, Mode cryptoMode) throws NoSuchAlgorithmException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return KeyPairGenerator.getInstance(algorithm, getFIPSJCEProvider());
        }
        return KeyPairGenerator.getInstance(algorithm);
    }

    /**
     * Gets the factory for certificates:
     * <ul><li>
     * X509: encoded as ASN.1 DER format
     * </li></ul>
     *
     * @param certificateType The certificate type: "X509"
     * @param cryptoMode      The crypto mode.
     */
    public static CertificateFactory getCertificateFactory(String certificateType, Mode cryptoMode) throws CertificateException {
        if (cryptoMode == Mode.FIPS_140_2) {
            return CertificateFactory.getInstance(certificateType, getFIPSJCEProvider());
        }
        return CertificateFactory.getInstance(certificateType);
    }

    /**
     * Clears the various providers.
     */
    protected static void clearProviders() {
        ms_jceProvider = null;
        ms_jsseProvider = null;
    }

    private CryptoModes() {
    }

    private static Provider ms_jceProvider = null;
    private static Provider ms_jsseProvider = null;
}
