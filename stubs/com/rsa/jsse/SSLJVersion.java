/*
 * Stand-in for RSA BSAFE SSL-J, a commercial FIPS 140-2 TLS module that no package registry serves:
 * only the members that CryptoModes calls.
 */
package com.rsa.jsse;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.Security;
import java.util.Arrays;

public final class SSLJVersion {
    /**
     * @return true while a JsafeJCE provider is installed.
     */
    public static boolean isFIPS140Compliant() {
        return Arrays.stream(Security.getProviders()).anyMatch(p -> p instanceof JsafeJCE);
    }

    private SSLJVersion() {
    }
}
