/*
 * Stand-in for RSA BSAFE SSL-J, a commercial FIPS 140-2 TLS module that no package registry serves:
 * a provider that hands SSLContext "TLS" on to the JDK's SunJSSE.
 */
package com.rsa.jsse;

import java.security.Provider;
import java.security.Security;

public final class JsseProvider extends Provider {
    public JsseProvider(FIPS140Mode mode) {
        super("JsseProvider", "1.0", "Stand-in for the RSA BSAFE SSL-J JSSE provider");
        put("SSLContext.TLS", Security.getProvider("SunJSSE").getProperty("SSLContext.TLS"));
    }
}
