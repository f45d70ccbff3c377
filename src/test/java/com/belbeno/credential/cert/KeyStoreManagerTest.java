/*
 * Checks the KeyStoreManager life cycle: instances are cached per file, reload drops unsaved
 * changes, and a store reopened from disk gives back its entries. It also covers password change,
 * the LocalSystem entry, creating, deleting and replacing entries, and searching a directory for
 * the store that holds a subject.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import org.junit.jupiter.api.Test;

class KeyStoreManagerTest {
    private static final String CA = "CN=Store CA, O=Acme, C=US";
    private static final String HOST = "CN=store, O=Acme, C=US";

    private static KeyStoreManager reopen(File file, char[] password) throws Exception {
        KeyStoreManager.removeKeyStoreManager(file);
        return KeyStoreManager.getInstance(false, file, password);
    }

    @Test
    void keyStoreWrittenAndReopenedGivesBackItsEntries() throws Exception {
        KeyStoreManager ksm = TestStores.create("store.jks", CA, HOST);
        File file = ksm.getKeyStoreFile();
        // A cached instance is returned even when a different password is passed.
        assertSame(ksm, KeyStoreManager.getInstance(false, file, "other".toCharArray()));

        // The trusted entry exists only in memory, so reloading from the file discards it.
        ksm.createTrustedCertificateEntry("unsaved", ksm.getCertificate(CA));
        ksm.reload(TestStores.PASSWORD);
        assertNull(ksm.getCertificate("unsaved"));

        KeyStoreManager reopened = reopen(file, TestStores.PASSWORD);
        assertEquals(ksm.getCertificate(HOST), reopened.getCertificate(HOST));
        assertEquals(ksm.getPrivateKey(HOST), reopened.getPrivateKey(HOST));
        // Aliases come back lower-cased, and both the CA and the host are listed as private key
        // entries.
        Set<String> aliases = Set.of(HOST.toLowerCase(), CA.toLowerCase());
        assertEquals(aliases, ImmutableSet.copyOf(reopened.getPrivateKeyAliases()));
        assertEquals(aliases, ImmutableSet.copyOf(reopened.getCertificateAliases()));

        // Passing true for an existing file gives a new, empty store. That new store replaces the
        // cached one, so a later getInstance returns it.
        KeyStoreManager created = KeyStoreManager.getInstance(true, file, TestStores.PASSWORD);
        assertFalse(created.getCertificateAliases().hasNext());
        assertSame(created, KeyStoreManager.getInstance(false, file, TestStores.PASSWORD));
    }

    @Test
    void changedPasswordOpensTheKeyStoreAndItsKeys() throws Exception {
        KeyStoreManager ksm = TestStores.create("password.jks", CA);
        char[] newPassword = "n3wpassword".toCharArray();

        // A wrong old password is refused, and so is a five-character new password. The
        // eleven-character one that follows is accepted.
        assertThrows(KeyStoreException.class, () -> ksm.changePassword("wrong".toCharArray(), newPassword));
        assertThrows(KeyStoreException.class, () -> ksm.changePassword(TestStores.PASSWORD, "short".toCharArray()));
        ksm.changePassword(TestStores.PASSWORD, newPassword);

        // After the change, the old password fails to open the file with IOException. The new
        // password opens both the store and its keys, so the key passwords changed along with the
        // store's.
        assertThrows(IOException.class, () -> reopen(ksm.getKeyStoreFile(), TestStores.PASSWORD));
        KeyStoreManager reopened = reopen(ksm.getKeyStoreFile(), newPassword);
        assertEquals(ksm.getPrivateKey(CA), reopened.getPrivateKey(CA));
        assertNotNull(reopened.getPrivateKey(CA));
    }

    @Test
    void localSystemCertificateAndKey() throws Exception {
        // The store's only subject is CN=LocalSystem, which the LocalSystem getters return.
        KeyStoreManager ksm = TestStores.create("localsystem.jks", "CN=LocalSystem");

        assertEquals(ksm.getCertificate("CN=LocalSystem"), ksm.getLocalSystemCertificate());
        assertEquals(ksm.getPrivateKey("CN=LocalSystem"), ksm.getLocalSystemPrivateKey());
        assertNotNull(ksm.getLocalSystemPrivateKey());
    }

    @Test
    void entriesAreCreatedDeletedAndReplaced() throws Exception {
        KeyStoreManager ksm = TestStores.create("entries.jks", CA, HOST);
        Certificate host = ksm.getCertificate(HOST);
        Certificate ca = ksm.getCertificate(CA);
        PrivateKey key = ksm.getPrivateKey(HOST);

        // A key entry can be copied under a new alias. A trusted certificate entry gives back its
        // certificate but is not listed among the private key aliases.
        ksm.createPrivateKeyEntry("copy", host, key);
        assertEquals(key, ksm.getPrivateKey("copy"));
        ksm.createTrustedCertificateEntry("trusted", ca);
        assertEquals(ca, ksm.getCertificate("trusted"));
        assertFalse(Lists.newArrayList(ksm.getPrivateKeyAliases()).contains("trusted"));

        // Replacing the chain keeps the key and stores the longer chain.
        ksm.replaceKeyCertificate("copy", new Certificate[]{host, ca});
        assertEquals(2, ksm.getCertificateChain("copy").length);
        assertEquals(key, ksm.getPrivateKey("copy"));

        // Deleting the key leaves the certificate under the alias. The call returns true when a
        // key was removed and false for an unknown alias.
        assertTrue(ksm.deleteKeyFromEntry("copy"));
        assertNull(ksm.getPrivateKey("copy"));
        assertEquals(host, ksm.getCertificate("copy"));
        assertFalse(ksm.deleteKeyFromEntry("missing"));
        // An empty chain is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ksm.replaceKeyCertificate("copy", new Certificate[0]));
    }

    @Test
    void keyStoreHoldingAKeyIsFoundUnderKeystores() throws Exception {
        KeyStoreManager ksm = TestStores.create("keystores/found.jks", "CN=Found CA, O=Acme, C=US", "CN=found, O=Acme, C=US");

        List<String> names = new ArrayList<>();
        // getKeyStores walks a directory and yields a manager per store; the name reported is the
        // file name.
        KeyStoreManager.getKeyStores(new File("keystores")).forEachRemaining(k -> names.add(k.getKeyStoreName()));
        assertTrue(names.contains("found.jks"));
        // getSubjectKeystoreName gives the canonical path of the store that holds the subject, or
        // null when none does. getInstance by subject then returns the cached manager for that
        // store, or throws CertificateException when no store holds the subject.
        assertEquals(ksm.getKeyStoreFile().getCanonicalPath(), KeyStoreManager.getSubjectKeystoreName("CN=found, O=Acme, C=US"));
        assertSame(ksm, KeyStoreManager.getInstance("CN=found, O=Acme, C=US", TestStores.PASSWORD));

        assertNull(KeyStoreManager.getSubjectKeystoreName("CN=nobody"));
        assertThrows(CertificateException.class, () -> KeyStoreManager.getInstance("CN=nobody", TestStores.PASSWORD));
    }
}
