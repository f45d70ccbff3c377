/*
 * Narrows encrypted credentials to UserCredentials, defaulting to the STANDARD crypto mode when a
 * single certificate is given.
 */
package com.belbeno.credential;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

public class EncryptedUserCredentials extends EncryptedCredentials<UserCredentials> {
    public EncryptedUserCredentials(UserCredentials creds, Certificate cert) throws GeneralSecurityException {
        this(creds, new Certificate[]{cert}, CryptoModes.Mode.STANDARD);
    }

    /**
     * Constructs with non default crypto mode.
     */
    public EncryptedUserCredentials(UserCredentials creds, Certificate[] certs, CryptoModes.Mode cryptoMode) throws GeneralSecurityException {
        super(creds, certs, cryptoMode);
    }

    public EncryptedUserCredentials(String blob) {
        super(blob);
    }

    @Override
    public int hashCode() {
        // Multiplication binds before XOR, so this is (blob hash × 31) XOR the class-name hash,
        // giving a value distinct from the base hash of the same blob.
        return super.hashCode() * 31 ^ getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // The base equals also requires an identical runtime class.
        if (!(o instanceof EncryptedUserCredentials)) {
            return false;
        }
        return super.equals(o);
    }

    private static final long serialVersionUID = -6314603268832472234L;

}
