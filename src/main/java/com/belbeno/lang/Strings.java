package com.belbeno.lang;

import java.util.HexFormat;

/**
 * String helpers.
 */
public final class Strings {
    /**
     * Appends two upper-case hex digits for each of the len bytes of b from off.
     */
    public static void toHexString(StringBuffer buf, byte[] b, int off, int len) {
        buf.append(HexFormat.of().withUpperCase().formatHex(b, off, off + len));
    }

    private Strings() {
    }
}
