/*
 * Stand-in for RSA BSAFE SSL-J, a commercial FIPS 140-2 TLS module that no package registry serves:
 * only the members that CryptoModes calls.
 */
package com.rsa.jsse;

public enum FIPS140Mode {
    FIPS140_SSL_MODE
}
