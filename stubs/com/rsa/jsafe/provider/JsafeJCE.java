/*
 * Stand-in for RSA BSAFE Crypto-J, a commercial FIPS 140-2 module that no package registry serves:
 * a provider that hands what the project asks for on to the JDK's own providers.
 */
package com.rsa.jsafe.provider;

import com.rsa.jsafe.crypto.FIPS140Context;

import java.security.Provider;
import java.security.Security;

public final class JsafeJCE extends Provider {
    /**
     * Copies the entries of the SUN, SunRsaSign and SunJCE providers, with HMACDRBG as an alias of their DRBG.
     */
    public JsafeJCE(FIPS140Context context) {
        super("JsafeJCE", "1.0", "Stand-in for the RSA BSAFE Crypto-J JCE provider");
        for (String name : new String[] {"SUN", "SunRsaSign", "SunJCE"}) {
            putAll(Security.getProvider(name));
        }
        put("Alg.Alias.SecureRandom.HMACDRBG", "DRBG");
    }
}
