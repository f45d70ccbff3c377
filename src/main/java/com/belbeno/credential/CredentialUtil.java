package com.belbeno.credential;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.lang.Bytes;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class CredentialUtil {
    /**
     * Hashes the uid and password to something that cannot be easily guessed.
     *
     * @param hashKey The arbitrary 64-bit key used to perturb the uid and password.
     * @param uid      The user id.
     * @param password The password.
     * @return The crypto digest for the uid/password.
     * @throws NoSuchAlgorithmException If necessary hashing algorithm is missing (not fips compliant).
     * @throws IllegalStateException    If the digest is null or empty.
     */
    public static final byte[] phash(long hashKey, String uid, String password) throws NoSuchAlgorithmException {
        final char[] pwc = password.toCharArray();
        try {
            return phash(hashKey, uid, pwc);
        } finally {
            Arrays.fill(pwc, (char) 0);
        }
    }

    /**
     * Hashes the uid and password to something that cannot be easily guessed.
     *
     * @param hashKey The arbitrary 64-bit key used to perturb the uid and password.
     * @param uid      The user id.
     * @param password The password.
     * @return The crypto digest for the uid/password.
     * @throws NoSuchAlgorithmException If necessary hashing algorithm is missing (not fips compliant).
     * @throws IllegalStateException    If the digest is null or empty.
     */
    public static final byte[] phash(long hashKey, String uid, char[] password) throws NoSuchAlgorithmException {
        return phash(hashKey, uid, password, Mode.STANDARD);
    }

    /**
     * Hashes the uid and password to something that cannot be easily guessed.
     *
     * @param hashKey The arbitrary 64-bit key used to perturb the uid and password.
     * @param uid      The user id.
     * @param password The password.
     * @return The crypto digest for the uid/password.
     * @throws NoSuchAlgorithmException If necessary hashing algorithm is missing (not fips compliant).
     * @throws IllegalStateException    If the digest is null or empty.
     */
    public static final byte[] phash(long hashKey, String uid, String password, Mode cryptoMode) throws NoSuchAlgorithmException {
        return phash(hashKey, uid, password.toCharArray(), cryptoMode);
    }

    /**
     * Hashes the uid and password to something that cannot be easily guessed.
     *
     * @param hashKey The arbitrary 64-bit key used to perturb the uid and password.
     * @param uid      The user id.
     * @param password The password.
     * @return The crypto digest for the uid/password.
     * @throws NoSuchAlgorithmException If necessary hashing algorithm is missing (not fips compliant).
     * @throws IllegalStateException    If the digest is null or empty.
     */
    public static final byte[] phash(long hashKey, String uid, char[] password, Mode cryptoMode) throws NoSuchAlgorithmException {
        final MessageDigest messageDigest = CryptoModes.getMessageDigest("SHA1", cryptoMode);
        byte[] bs = new byte[8];
        Bytes.setLong(bs, 0, hashKey);

        byte[] ua = uid.getBytes();
        for (int i = 0; i < ua.length; ++i) {
            int si = i % 8;
            ua[i] = (byte) (ua[i] ^ bs[si]);
        }
        messageDigest.update(ua);

        byte[] pword = new byte[password.length];
        for (int i = 0; i < pword.length; ++i) {
            int si = i % 8;
            pword[i] = (byte) (password[i] ^ bs[si]);
        }
        messageDigest.update(pword);

        final byte[] hash = messageDigest.digest();
        if (null == hash || hash.length == 0) {
            throw new IllegalStateException("password hash was null or zero length.");
        }
        return hash;
    }

    private CredentialUtil() {
        // no-construction
    }
}
