/*
 * Command-line demo that builds a key store holding a CA and a host certificate the CA signs. It
 * encrypts the given user, password and realm to the host certificate as a string blob, then
 * decrypts the blob with the host's private key and compares the result. The crypto mode comes
 * from FIPSMode and is passed to every call that takes one.
 */
package com.belbeno.credential;

import com.belbeno.credential.cert.KeyStoreManager;

import java.io.File;
import java.security.cert.Certificate;
import java.util.Iterator;

/**
 * Creates a keystore with a CA and a certificate it issues, then protects credentials for that certificate and
 * decrypts them again. Run with -DfipsMode=1 for FIPS 140-2 mode.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Needs user, password and realm in that order; prints the usage line and exits with
        // status 1 otherwise.
        if (args.length < 3) {
            System.out.println("usage: Example user password realm");
            System.exit(1);
        }
        // init must run before getCryptoMode, which reports the mode chosen at init.
        FIPSMode.init();
        CryptoModes.Mode mode = FIPSMode.getCryptoMode();

        // The true flag creates a new store at this path instead of opening an existing one.
        KeyStoreManager ksm = KeyStoreManager.getInstance(true, new File("target/example/example.jks"), "changeit".toCharArray());
        ksm.createCertificate(null, "CN=Example CA, O=Example, C=US", null, 2048, KeyStoreManager.getDateNextYear(), null, mode);
        // The CA's subject is passed as the issuer, and localhost is passed as the FQDN of the
        // host certificate.
        Certificate cert = ksm.createCertificate("CN=Example CA, O=Example, C=US", "CN=localhost, O=Example, C=US", "localhost",
                2048, KeyStoreManager.getDateNextYear(), null, mode);
        ksm.flush();
        for (Iterator<String> aliases = ksm.getCertificateAliases(); aliases.hasNext(); ) {
            System.out.println("alias: " + aliases.next());
        }

        UserCredentials creds = new UserCredentials(args[0], args[1], args[2]);
        String blob = new EncryptedUserCredentials(creds, new Certificate[]{cert}, mode).toSecurityBlob();
        // Only the first 40 characters are printed, so a blob shorter than that would throw here.
        System.out.println("blob: " + blob.substring(0, 40) + "...");

        // The private key is looked up by the host subject in CN-first form, which is the form the
        // store keys entries by.
        UserCredentials decrypted = new EncryptedUserCredentials(blob).decrypt(cert, ksm.getPrivateKey("CN=localhost, O=Example, C=US"), mode);
        System.out.println("decrypted: " + decrypted);
        System.out.println("equal: " + decrypted.equals(creds));
    }
}
