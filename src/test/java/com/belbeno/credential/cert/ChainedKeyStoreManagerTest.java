/*
 * Checks that ChainedKeyStoreManager answers certificate and private key lookups from the first of
 * its keystores holding the alias, falls through to later ones, and returns null when none has it.
 * TestStores writes two keystores to disk: both hold SHARED, and only the second holds ONLY_B.
 * Alias listings must join every store's aliases. A null or empty store array must be refused.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableMultiset;

import org.junit.jupiter.api.Test;

class ChainedKeyStoreManagerTest {
    private static final String SHARED = "CN=shared, O=Acme, C=US";
    private static final String ONLY_B = "CN=only b, O=Acme, C=US";

    @Test
    void lookupsGoToTheFirstKeyStoreThatHasTheEntry() throws Exception {
        KeyStoreManager a = TestStores.create("chained-a.jks", "CN=A CA", SHARED);
        KeyStoreManager b = TestStores.create("chained-b.jks", "CN=B CA", SHARED, ONLY_B);
        ChainedKeyStoreManager chained = new ChainedKeyStoreManager(new IKeyStoreManager[]{a, b});

        // Each store generates its own SHARED certificate, so the two differ; otherwise the next
        // check could not show which store answered.
        assertNotEquals(a.getCertificate(SHARED), b.getCertificate(SHARED));
        assertEquals(a.getCertificate(SHARED), chained.getCertificate(SHARED));
        assertEquals(a.getPrivateKey(SHARED), chained.getPrivateKey(SHARED));
        assertEquals(b.getCertificate(ONLY_B), chained.getCertificate(ONLY_B));
        assertEquals(b.getPrivateKey(ONLY_B), chained.getPrivateKey(ONLY_B));
        assertNull(chained.getCertificate("CN=none"));
        assertNull(chained.getPrivateKey("CN=none"));

        // Expected aliases are lower-case, with SHARED once per store; a multiset ignores order
        // but keeps that duplicate.
        ImmutableMultiset<String> aliases = ImmutableMultiset.of("cn=a ca", "cn=b ca", SHARED.toLowerCase(), SHARED.toLowerCase(),
                ONLY_B.toLowerCase());
        assertEquals(aliases, ImmutableMultiset.copyOf(chained.getCertificateAliases()));
        assertEquals(aliases, ImmutableMultiset.copyOf(chained.getPrivateKeyAliases()));
    }

    @Test
    void noKeyStoreIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ChainedKeyStoreManager(null));
        assertThrows(IllegalArgumentException.class, () -> new ChainedKeyStoreManager(new IKeyStoreManager[0]));
    }
}
