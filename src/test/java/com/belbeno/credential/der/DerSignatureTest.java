/*
 * Signs the DER encoding of a small SEQUENCE with DerSignature and an RSA key, then checks that
 * the same bytes verify and that a one-bit change makes verification fail.
 */
package com.belbeno.credential.der;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.jupiter.api.Test;

class DerSignatureTest {
    private static boolean verify(byte[] tbs, byte[] signature, KeyPair keys) throws Exception {
        // The signature bytes are parsed from offset 0, so they must be exactly what the signing
        // side wrote, with nothing before them.
        DerSignature verifier = new DerSignature(signature, 0, keys.getPublic());
        verifier.update(tbs, 0, tbs.length);
        return verifier.verify();
    }

    @Test
    void signatureVerifiesAndFailsAfterAChange() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        DerSequence tbs = new DerSequence();
        tbs.add(new DerInteger(42));
        tbs.add(new DerPrintableString("to be signed"));
        byte[] tbsBytes = tbs.getDerEncodedBytes();

        DerSignature signer = new DerSignature(DerSignature.OID_SIG_RSA_SHA256, keys.getPrivate());
        signer.update(tbsBytes, 0, tbsBytes.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // sign returns several DER parts; written one after another, they form the signature that
        // the verifying constructor parses.
        for (DerType part : signer.sign()) {
            part.write(out);
        }
        byte[] signature = out.toByteArray();

        assertTrue(verify(tbsBytes, signature, keys));
        // Flips the lowest bit of the last byte, which lies inside the printable string's
        // contents.
        tbsBytes[tbsBytes.length - 1] ^= 1;
        assertFalse(verify(tbsBytes, signature, keys));
    }
}
