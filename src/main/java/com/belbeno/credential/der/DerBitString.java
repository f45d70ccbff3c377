/*
 * Represents an ASN.1 BIT STRING, built either from caller bytes plus a count of unused trailing
 * bits or by parsing an encoded element out of a buffer. The data bytes are stored with the pad
 * count kept apart. write emits the pad-count byte followed by the data, so
 * getDerEncodedValueLength adds one for that leading byte. getStringValue renders the bits most
 * significant first and drops the padding from the final byte.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerBitString extends DerType {
    public final static byte DER_TYPE = 3;

    /**
     * Copies len bytes starting at off, so later changes to the caller's array do not reach this
     * value. A pad count above 7 is rejected because only the last byte can hold unused bits.
     */
    public DerBitString(byte[] bits, int off, int len, byte bitPadCount) {
        super(DER_TYPE);
        if (bitPadCount > 7) {
            throw new RuntimeException("BitString padding cannot exceed 7 bits.");
        }

        m_padBits = bitPadCount;

        m_bits = new byte[len];
        System.arraycopy(bits, off, m_bits, 0, len);
    }

    public DerBitString(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        off = setStandardLength(buf, off + 1);

        // The length counts the leading pad-count byte, so at least 1 is needed, and it must not
        // run past the end of buf.
        if (m_len < 1 || m_len > buf.length - off) {
            throw new IllegalArgumentException("Invalid BIT STRING length: " + m_len + "  Offset[" + off + "]");
        }

        // The first value byte is the number of unused bits; the post-increment leaves off on the
        // first data byte, and the remaining m_len - 1 bytes are the data.
        m_padBits = (byte) getUnsigned(buf, off++);

        m_bits = new byte[m_len - 1];
        System.arraycopy(buf, off, m_bits, 0, m_len - 1);
    }

    public String getStringValue() {
        int len = m_bits.length;

        StringBuilder bitString = new StringBuilder((len * 8) - m_padBits);
        for (int i = 0; i < len; i++) {
            byte currentByte = m_bits[i];

            int shifts = 8;
            // Only the final byte loses its padding bits. For example, 2 bytes with 3 pad bits
            // give 8 + 5 = 13 characters.
            if (((i + 1) == len) && (m_padBits != 0)) {
                shifts -= m_padBits;
            }

            int flag = 0x80;
            for (int x = 0; x < shifts; x++) {
                // flag >> x walks a single mask bit down from the top bit, so characters come out
                // most significant bit first.
                if ((currentByte & (flag >> x)) == 0) {
                    bitString.append('0');
                } else {
                    bitString.append('1');
                }
            }
        }
        return bitString.toString();
    }

    public byte[] getBytes() {
        return m_bits;
    }

    public byte getPadBits() {
        return m_padBits;
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.print("BIT STRING[");
        out.print(getStringValue());
        out.println("]");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);

        out.write(m_padBits);
        out.write(m_bits, 0, m_bits.length);
    }

    @Override
    public int getDerEncodedValueLength() {
        return 1 + m_bits.length;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private byte[] m_bits;
    private byte m_padBits;
}
