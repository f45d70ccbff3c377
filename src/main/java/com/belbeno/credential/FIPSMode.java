package com.belbeno.credential;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;

import java.security.Provider;
import java.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages FIPS 140-2 mode operation, using the RSA JSAFE crypto provider.
 */
public final class FIPSMode {
    /**
     * Returns the preferred crypto mode in the current execution environment.
     */
    public static CryptoModes.Mode getCryptoMode() {
        return isFIPSPropertyEnabled() ? CryptoModes.Mode.FIPS_140_2 : CryptoModes.Mode.STANDARD;
    }

    /**
     * Initializes approved security mode, if set and not already initialized.
     */
    public static synchronized void init() {
        if (isFIPSPropertyEnabled()) {
            if (!ms_initialized) {
                LOGGER.info("FIPS 140-2 mode is enabled. Initializing crypto provider.");
                final FIPS140Context fipsContext = CryptoJ.getFIPS140Context();
                try {
                    fipsContext.setMode(2); // FIPS 140-2 mode
                    ms_jceProvider = new JsafeJCE(fipsContext);
                    LOGGER.info("Crypto provider loaded: {}.", ms_jceProvider);

                    // role for running the self tests
                    CryptoJ.setRole(10);
                    LOGGER.info("Executing FIPS self tests.");
                    if (!CryptoJ.runSelfTests()) {
                        throw new RuntimeException("FIPS 140-2 self-tests failed. FIPS mode not available");
                    }
                    LOGGER.info("Self tests complete.");

                    // role for normal use after the self tests
                    CryptoJ.setRole(11);
                    Security.addProvider(ms_jceProvider);
                    ms_initialized = true;
                } catch (JSAFE_InvalidUseException e) {
                    LOGGER.warn("JSAFE was not used properly.", e);
                }
            }
        }
    }

    /**
     * Gets the configured JCE provider, if any.
     */
    public static Provider getJCEProvider() {
        if (ms_initialized && isFIPSPropertyEnabled()) {
            return ms_jceProvider;
        } else {
            return null;
        }
    }

    /**
     * @return TRUE if the "fipsMode" system property is "1"; FALSE otherwise.
     */
    private static boolean isFIPSPropertyEnabled() {
        return "1".equals(System.getProperty("fipsMode"));
    }

    private FIPSMode() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(FIPSMode.class);

    private static boolean ms_initialized = false;

    /** The JCE Provider that is used to instantiate the crypto objects. */
    private static Provider ms_jceProvider = null;

}
