/*
 * Holds an ASN.1 OCTET STRING as a copy of its bytes, built from a caller range or parsed from an
 * encoded element. The value length is the byte count, and writing emits the header and then the
 * bytes unchanged. getStringValue, which print uses, renders the bytes as uppercase hex with two
 * characters per byte.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerOctetString extends DerType {
    public final static byte DER_TYPE = 4;

    //====================================================================================================================//
    // Constructors
    //====================================================================================================================//

    public DerOctetString(byte[] octets, int off, int len) {
        // Copies len bytes from off, so the caller's array can change afterward without affecting
        // this value; a len of 0 gives an empty string.
        super(DER_TYPE);

        m_octets = new byte[len];
        System.arraycopy(octets, off, m_octets, 0, len);
    }

    public DerOctetString(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        off = setStandardLength(buf, off + 1);

        // The length must fit between the value start and the end of buf; zero is allowed and
        // yields an empty array.
        if (m_len < 0 || m_len > buf.length - off) {
            throw new IllegalArgumentException("Invalid OCTET STRING length: " + m_len + "  Offset[" + off + "]");
        }

        m_octets = new byte[m_len];

        System.arraycopy(buf, off, m_octets, 0, m_len);
    }

    //====================================================================================================================//
    // Methods
    //====================================================================================================================//

    public String getStringValue() {
        int len = m_octets.length;

        StringBuilder hexString = new StringBuilder(len * 2);
        for (byte b : m_octets) {
            // Masking after the shift drops the sign bits Java adds when shifting a negative byte.
            // For example, 0xAB gives 0xA and 0xB, printed as AB.
            byte bHi = (byte) ((b >> 4) & 0x0f);
            byte bLo = (byte) (b & 0x0f);

            hexString.append(getHexChar(bHi));
            hexString.append(getHexChar(bLo));
        }

        return hexString.toString();
    }

    public byte[] getBytes() {
        // Returns the internal array itself, so changes the caller makes to it change what this
        // object prints and encodes.
        return m_octets;
    }

    //====================================================================================================================//
    // DerType Implementation
    //====================================================================================================================//

    @Override
    public int getDerEncodedValueLength() {
        return m_octets.length;
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.print("OCTET STRING[");
        out.print(getStringValue());
        out.println("]");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);

        out.write(m_octets, 0, m_octets.length);
    }

    //====================================================================================================================//
    // Private Methods
    //====================================================================================================================//

    private static char getHexChar(byte nibble) {
        char c;
        // nibble is 0 to 15 here, since both callers mask it to four bits; 10 to 15 map to A
        // through F.
        if (nibble < 10) {
            c = (char)('0' + nibble);
        } else {
            c = (char)('A' + (nibble - 10));
        }

        return c;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private byte[] m_octets;
}
