/*
 * Checks that phash gives one digest for a key, user and password. The result is the same whether
 * the password is a String or a char array, and whether the mode is left out or given as STANDARD.
 * Changing any single input changes the digest.
 */
package com.belbeno.credential;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CredentialUtilTest {
    @Test
    void sameInputsGiveTheSameDigestInEveryForm() throws Exception {
        byte[] hash = CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cret");

        // The char array form must match the String form, and leaving the mode out must match
        // passing STANDARD.
        assertArrayEquals(hash, CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cret".toCharArray()));
        assertArrayEquals(hash, CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cret", CryptoModes.Mode.STANDARD));
        assertArrayEquals(hash, CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cret".toCharArray(), CryptoModes.Mode.STANDARD));
    }

    @Test
    void anotherKeyUserOrPasswordGivesAnotherDigest() throws Exception {
        byte[] hash = CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cret");

        // The keys differ only in the top hex digit, the users in one letter, and the passwords in
        // the last character.
        assertFalse(Arrays.equals(hash, CredentialUtil.phash(0x1123456789abcdefL, "joe", "s3cret")));
        assertFalse(Arrays.equals(hash, CredentialUtil.phash(0x0123456789abcdefL, "jim", "s3cret")));
        assertFalse(Arrays.equals(hash, CredentialUtil.phash(0x0123456789abcdefL, "joe", "s3cres")));
    }
}
