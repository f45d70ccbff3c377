/*
 * Stand-in for RSA BSAFE Crypto-J, a commercial FIPS 140-2 module that no package registry serves:
 * only the members that FIPSMode calls.
 */
package com.rsa.jsafe.crypto;

public final class FIPS140Context {
    /**
     * Sets the mode of operation. This stand-in knows FIPS 140-2 mode (2) only.
     *
     * @throws JSAFE_InvalidUseException If the mode is not known.
     */
    public void setMode(int mode) throws JSAFE_InvalidUseException {
        if (mode != FIPS140_2_MODE) {
            throw new JSAFE_InvalidUseException("Unknown FIPS 140 mode: " + mode);
        }
    }

    FIPS140Context() {
    }

    private static final int FIPS140_2_MODE = 2;
}
