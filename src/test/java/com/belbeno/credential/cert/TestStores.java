package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;

import java.io.File;

/**
 * Keystores for the tests, written below the test working directory.
 */
public final class TestStores {
    public static final char[] PASSWORD = "changeit".toCharArray();

    /**
     * Creates a keystore file holding a self-signed CA and, for each subject, a certificate for localhost that the
     * CA issues.
     */
    public static KeyStoreManager create(String file, String ca, String... subjects) throws Exception {
        KeyStoreManager ksm = KeyStoreManager.getInstance(true, new File(file), PASSWORD);
        ksm.createCertificate(null, ca, null, 1024, KeyStoreManager.getDateNextYear(), null, CryptoModes.Mode.STANDARD);
        for (String subject : subjects) {
            ksm.createCertificate(ca, subject, "localhost", 1024, KeyStoreManager.getDateNextYear(), null,
                    CryptoModes.Mode.STANDARD);
        }
        ksm.flush();
        return ksm;
    }

    private TestStores() {
    }
}
