/*
 * An IA5 string element that passes ASCII as the charset name to DerString, both when building
 * from a String and when parsing.
 */
package com.belbeno.credential.der;

public class DerIA5String extends DerString {
    public final static byte DER_TYPE = 22;

    public DerIA5String(String s) {
        super(DER_TYPE, s, "ASCII");
    }

    public DerIA5String(byte[] buf, int off) {
        super(buf, off, "ASCII");

        // The tag is checked only after the superclass constructor has parsed the element.
        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }
    }
}
