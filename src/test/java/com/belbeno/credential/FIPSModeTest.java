/*
 * Checks that FIPSMode takes its mode from the fipsMode system property when init runs. In FIPS
 * 140-2 mode, every CryptoModes factory must return objects from one Jsafe JCE provider, and TLS
 * must be available from the Jsse provider.
 */
package com.belbeno.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.JsseProvider;

import java.security.Provider;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class FIPSModeTest {
    private static final CryptoModes.Mode FIPS = CryptoModes.Mode.FIPS_140_2;

    @Test
    void withoutThePropertyTheModeIsStandard() {
        // With the property unset, the mode is STANDARD and there is no JCE provider.
        FIPSMode.init();
        assertEquals(CryptoModes.Mode.STANDARD, FIPSMode.getCryptoMode());
        assertNull(FIPSMode.getJCEProvider());
    }

    @Test
    void fipsModeCallsAreServedByTheJsafeProvider() throws Exception {
        // The property is set before init because init reads it. The finally block clears it so
        // the other test, in whatever order JUnit runs them, sees the standard mode.
        System.setProperty("fipsMode", "1");
        try {
            FIPSMode.init();
            assertEquals(FIPS, FIPSMode.getCryptoMode());
            Provider jce = CryptoModes.getFIPSJCEProvider();
            assertInstanceOf(JsafeJCE.class, jce);

            // assertSame checks that each factory returns an object bound to the same provider
            // instance, not just a provider of the same class.
            assertSame(jce, CryptoModes.createSecureRandom(FIPS).getProvider());
            assertSame(jce, CryptoModes.getCipher("DESede/CBC/PKCS5Padding", FIPS).getProvider());
            assertSame(jce, CryptoModes.getKeyGenerator("DESede", FIPS).getProvider());
            assertSame(jce, CryptoModes.getSecretKeyFactory("DESede", FIPS).getProvider());
            assertSame(jce, CryptoModes.getMessageDigest("SHA1", FIPS).getProvider());
            assertSame(jce, CryptoModes.getSignature("SHA256withRSA", FIPS).getProvider());
            assertSame(jce, CryptoModes.getMac("HmacSHA256", FIPS).getProvider());
            assertSame(jce, CryptoModes.getKeyPairGenerator("RSA", FIPS).getProvider());
            assertSame(jce, CryptoModes.getCertificateFactory("X.509", FIPS).getProvider());

            // The JSSE provider is fetched separately from the JCE one and must be able to build a
            // TLS SSLContext.
            Provider jsse = CryptoModes.getFIPSJSSEProvider();
            assertInstanceOf(JsseProvider.class, jsse);
            assertSame(jsse, SSLContext.getInstance("TLS", jsse).getProvider());
        } finally {
            System.clearProperty("fipsMode");
        }
    }
}
