/*
 * Checks that JarFileVerifier accepts a JAR only when its files are signed by the RSA key whose
 * fingerprint the verifier was built with. Test JARs are made on the fly with one text entry:
 * signed with the JDK JarSigner by SIGNER, unsigned with an empty manifest, with no manifest, and
 * signed then altered. Files are written relative to the working directory.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JarFileVerifierTest {
    private static final String SIGNER = "CN=signer, O=Acme, C=US";
    private static final String OTHER = "CN=other signer, O=Acme, C=US";
    private static KeyStoreManager ms_ksm;

    @BeforeAll
    static void createKeys() throws Exception {
        ms_ksm = TestStores.create("jar.jks", "CN=Jar CA, O=Acme, C=US", SIGNER, OTHER);
    }

    private static long fingerprint(String subject) throws Exception {
        return JarFileVerifier.getRSAPublicKeyFingerprint((RSAPublicKey) ms_ksm.getCertificate(subject).getPublicKey());
    }

    /**
     * A null manifest gives a JAR with no manifest at all, which differs from an empty manifest.
     */
    private static File jar(String name, Manifest manifest) throws Exception {
        File file = new File(name);
        try (OutputStream out = new FileOutputStream(file);
             JarOutputStream jar = manifest == null ? new JarOutputStream(out) : new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new JarEntry("a.txt"));
            jar.write("content".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static File signed(String name) throws Exception {
        // The unsigned copy keeps an empty manifest, and JarSigner writes the signed copy to a
        // separate file.
        File unsigned = jar(name + "-unsigned.jar", new Manifest());
        File file = new File(name + ".jar");
        // The signer always uses SIGNER's key and the certificate chain stored for it.
        JarSigner signer = new JarSigner.Builder(ms_ksm.getPrivateKey(SIGNER),
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(ms_ksm.getCertificateChain(SIGNER)))).build();
        try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(file)) {
            signer.sign(zip, out);
        }
        return file;
    }

    @Test
    void jarSignedByAKnownKeyPasses() throws Exception {
        new JarFileVerifier(fingerprint(SIGNER)).verifyAllFilesInJar(signed("signed"));
    }

    @Test
    void fingerprintIsTheLastEightBytesOfTheKeysMd5() throws Exception {
        for (String subject : new String[]{SIGNER, OTHER}) {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(ms_ksm.getCertificate(subject).getPublicKey().getEncoded());
            // The fingerprint is bytes 8 to 15 of the 16-byte MD5 of the encoded key, read as a
            // big-endian long, which is ByteBuffer's default order.
            assertEquals(ByteBuffer.wrap(md5, 8, 8).getLong(), fingerprint(subject));
        }
    }

    @Test
    void unknownUnsignedUnmanifestedOrTamperedJarsFail() throws Exception {
        JarFileVerifier verifier = new JarFileVerifier(fingerprint(SIGNER));
        // Despite the file name, this JAR is signed with SIGNER's key, so a verifier built for
        // OTHER must refuse it.
        File signed = signed("signed-by-other");

        assertThrows(InvalidCertificateException.class, () -> new JarFileVerifier(fingerprint(OTHER)).verifyAllFilesInJar(signed));
        // Neither a JAR with an empty manifest nor one with no manifest has a signature, and both
        // are refused.
        assertThrows(InvalidCertificateException.class, () -> verifier.verifyAllFilesInJar(jar("unsigned.jar", new Manifest())));
        assertThrows(InvalidCertificateException.class, () -> verifier.verifyAllFilesInJar(jar("plain.jar", null)));

        File tampered = new File("tampered.jar");
        // Copies every entry, signature files included, but changes the text of a.txt, so its
        // digest no longer matches what was signed.
        try (ZipFile zip = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(entry.getName().equals("a.txt") ? "changed".getBytes(StandardCharsets.UTF_8) : zip.getInputStream(entry).readAllBytes());
            }
        }
        assertThrows(InvalidCertificateException.class, () -> verifier.verifyAllFilesInJar(tampered));
    }
}
