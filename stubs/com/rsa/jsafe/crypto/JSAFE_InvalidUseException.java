/*
 * Stand-in for RSA BSAFE Crypto-J, a commercial FIPS 140-2 module that no package registry serves:
 * only the members that FIPSMode calls.
 */
package com.rsa.jsafe.crypto;

public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String msg) {
        super(msg);
    }
}
