package com.belbeno.credential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;

/**
 * Encrypted credentials.
 * <p>
 * <pre>
 * The basic usage is:
 * - store certificate and credential object-or-blob
 * - call protect
 * - store protected result
 *
 * To unprotect:
 * - fetch cert and credential secret blob
 * - call unprotect with private key
 * - construct credential from result
 * </pre>
 *
 */
public class EncryptedCredentials<T extends ICredentials> implements Serializable {
    /**
     * Constructs this from an unprotected credentials. The secrets are protected using the certificate.
     *
     * @param creds {@link ICredentials unprotected credentials}
     * @param cert  A certificate whose {@link Certificate#getPublicKey() public key} protects the secrets.
     * @throws GeneralSecurityException If some required crypto functionality is not available.
     */
    public EncryptedCredentials(T creds, Certificate cert, CryptoModes.Mode cryptoMode) throws GeneralSecurityException {
        this(creds, new Certificate[]{cert}, cryptoMode);
    }

    /**
     * Constructs this from an unprotected credentials. The secrets are protected using the certificates.
     *
     * @param creds {@link ICredentials unprotected credentials}
     * @param certs Certificates whose {@link Certificate#getPublicKey() public keys} protect the secrets.
     * @throws GeneralSecurityException If some required crypto functionality is not available.
     */
    public EncryptedCredentials(T creds, Certificate[] certs, CryptoModes.Mode cryptoMode) throws GeneralSecurityException {
        this(creds, new SecretEncryptor(certs, cryptoMode));
    }

    /**
     * Constructs this from an unprotected credentials. The secrets are protected using the encryptor.
     *
     * @param creds {@link ICredentials unprotected credentials}
     * @throws GeneralSecurityException If some required crypto functionality is not available.
     */
    public EncryptedCredentials(T creds, SecretEncryptor secretEncryptor) throws GeneralSecurityException {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(bout);
            objOut.writeObject(creds);
            objOut.flush();
            m_cryptedCreds = secretEncryptor.protect(bout.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates this from a blob.
     *
     * @param blob The string returned from {@link #toSecurityBlob()}.
     */
    public EncryptedCredentials(String blob) {
        if (blob == null) {
            throw new IllegalArgumentException("The encrypted credential blob must not be null");
        }
        m_cryptedCreds = blob;
    }

    /**
     * @return A String representation of the encrypted credential.
     */
    public String toSecurityBlob() {
        return m_cryptedCreds;
    }

    /**
     * Runs the secret decryption algorithm with a private key that corresponds to one of the public key set used in the constructor.
     *
     * @param cert    The certificate holding the matching public key.
     * @param privKey A {@link PrivateKey}. Only RSA keys are currently supported.
     * @return The credentials
     * @throws GeneralSecurityException Some unexpected crypto problem.
     */
    public T decrypt(Certificate cert, PrivateKey privKey) throws GeneralSecurityException {
        return decrypt(cert, privKey, CryptoModes.Mode.STANDARD);
    }

    /**
     * Runs the secret decryption algorithm with a private key that corresponds to one of the public key set used in the constructor.
     *
     * @param cert    The certificate holding the matching public key.
     * @param privKey A {@link PrivateKey}. Only RSA keys are currently supported.
     * @return The credentials
     * @throws GeneralSecurityException Some unexpected crypto problem.
     */
    public T decrypt(Certificate cert, PrivateKey privKey, CryptoModes.Mode cryptoMode) throws GeneralSecurityException {
        if (!(privKey instanceof RSAPrivateKey))
        {
            throw new IllegalArgumentException("Only RSA private keys are currently supported");
        }
        return decrypt(new SecretDecryptor(cert, (RSAPrivateKey) privKey, cryptoMode));
    }

    /**
     * Runs the secret decryption algorithm with a private key that corresponds to one of the public key set used in the constructor.
     *
     * @param decryptor The secret decryptor.
     * @return The credentials
     * @throws GeneralSecurityException Some unexpected crypto problem.
     */
    public T decrypt(SecretDecryptor decryptor) throws GeneralSecurityException {
        T creds = null;
        try {
            byte[] credBytes = decryptor.unprotect(m_cryptedCreds);
            ByteArrayInputStream bin = new ByteArrayInputStream(credBytes);
            ObjectInputStream objIn = new ObjectInputStream(bin);
            creds = (T) objIn.readObject();
            objIn.close();
            objIn = null;
            bin.close();
            bin = null;
            Arrays.fill(credBytes, (byte) 0);
            credBytes = null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        return creds;
    }

    @Override
    public int hashCode() {
        return m_cryptedCreds.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        EncryptedCredentials<? extends ICredentials> u = (EncryptedCredentials<? extends ICredentials>) o;
        return m_cryptedCreds.equals(u.m_cryptedCreds);
    }

    private static final long serialVersionUID = -2583734477269038104L;

    private String m_cryptedCreds;
}
