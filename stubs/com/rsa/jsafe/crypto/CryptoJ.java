/*
 * Stand-in for RSA BSAFE Crypto-J, a commercial FIPS 140-2 module that no package registry serves:
 * only the members that FIPSMode calls.
 */
package com.rsa.jsafe.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public final class CryptoJ {
    /**
     * @return A new FIPS 140 context.
     */
    public static FIPS140Context getFIPS140Context() {
        return new FIPS140Context();
    }

    /**
     * Sets the role of the caller. This stand-in does not limit what a role may do.
     */
    public static void setRole(int role) {
    }

    /**
     * Runs the known-answer self test: the SHA-1 digest of "abc" against its FIPS 180 test vector.
     *
     * @return true if the digest matched.
     */
    public static boolean runSelfTests() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest("abc".getBytes(StandardCharsets.US_ASCII));
            return Arrays.equals(digest, HexFormat.of().parseHex("a9993e364706816aba3e25717850c26c9cd0d89d"));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private CryptoJ() {
    }
}
