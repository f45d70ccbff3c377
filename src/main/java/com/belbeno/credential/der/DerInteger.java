package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * INTEGER value. m_val is always either a Long or a BigInteger, and the length and encoding code
 * casts on that rule.
 */
public class DerInteger extends DerType {
    public final static byte DER_TYPE = 2;

    //====================================================================================================================//
    // Constructors
    //====================================================================================================================//

    public DerInteger(BigInteger num) {
        this((Number)num);
    }

    public DerInteger(long theLong) {
        this((Number)theLong);
    }

    public DerInteger(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        off = setStandardLength(buf, off + 1);

        // Rejects lengths that would read past the end of the buffer.
        if (m_len < 0 || m_len > buf.length - off) {
            throw new IllegalArgumentException("Invalid INTEGER length: " + m_len + "  Offset[" + off + "]");
        }

        // Values of up to 8 content bytes become a Long, and longer ones a BigInteger.
        m_val = decodeNumber(buf, off, m_len);
    }

    //====================================================================================================================//
    // Accessors
    //====================================================================================================================//

    public Number getNumberValue() {
        return m_val;
    }

    //====================================================================================================================//
    // DerType Implementation
    //====================================================================================================================//

    @Override
    public int getDerEncodedValueLength() {
        // Any other Number type would fail the BigInteger cast below. Only the constructors here
        // set m_val.
        if (m_val instanceof Long) {
            return getEncodedLength(m_val.longValue());
        }

        return getEncodedLength((BigInteger) m_val);
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.print("INTEGER[");
        out.print(m_val);
        out.println("]");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);

        encodeNumber(out);
    }

    //====================================================================================================================//
    // Static Utility methods
    //====================================================================================================================//

    public static byte[] getLongBytes(long theLong) {
        // Big-endian bytes in the shortest two's complement form. For example, 300 yields {0x01, 0x2C} and 200
        // yields {0x00, 0xC8}.
        int len = getEncodedLength(theLong);
        byte[] bytes = new byte[len];

        int i = 0;
        while (len > 0) {
            final int curByte = --len;

            byte currentByte = (byte) ((theLong >> (8 * curByte)) & 0xff);

            bytes[i++] = currentByte;
        }

        return bytes;
    }

    //====================================================================================================================//
    // Private Methods
    //====================================================================================================================//

    private DerInteger(Number num) {
        // Private so that only Long and BigInteger values reach m_val.
        super(DER_TYPE);
        m_val = num;
    }

    /**
     * Bytes of the shortest two's complement form, sign bit included. For example, 128 has bitLength 8,
     * giving 8 / 8 + 1 = 2.
     */
    private static int getEncodedLength(BigInteger num) {
        return num.bitLength() / 8 + 1;
    }

    /**
     * Bytes of the shortest two's complement form. For example, 127 needs 1 byte and 128 needs 2.
     */
    private static byte getEncodedLength(long theLong) {
        return (byte) getEncodedLength(BigInteger.valueOf(theLong));
    }

    private void encodeNumber(OutputStream out) throws IOException {
        byte[] bytes;

        if (m_val instanceof Long) {
            bytes = getLongBytes(m_val.longValue());
        } else {
            // toByteArray gives the shortest two's complement form. For example, 128 gives {0x00, 0x80}.
            bytes = ((BigInteger) m_val).toByteArray();
        }

        out.write(bytes, 0, bytes.length);
    }

    static Number decodeNumber(byte[] buf, int off, int size) {
        // Eight bytes is the most that fits in a long. The first byte's top bit is the sign: fewer
        // bytes are read unsigned and then shifted down, and longer values go through BigInteger.
        if (size <= 8) {
            long theLong = decodeLong(buf, off, size);
            return (size < 8 && size > 0 && buf[off] < 0) ? theLong - (1L << (8 * size)) : theLong;
        }

        byte[] ba = new byte[size];
        System.arraycopy(buf, off, ba, 0, size);
        return new BigInteger(ba);
    }

    /**
     * Combines size big-endian bytes into a long. For example, {0x01, 0x2C} gives 300.
     */
    static long decodeLong(byte[] buf, int off, int size) {
        // More than 8 bytes would shift the first ones out of the long.
        if (size > 8) {
            throw new NumberFormatException("Long storage size (8) exceeded (" + size + ")");
        }

        long theLong = 0L;
        for (int i = 0; i < size; i++) {
            byte currentByte = buf[off + i];

            theLong <<= 8;

            if ((currentByte & 0x80) != 0) {
                // Append the byte as an unsigned value so sign extension does not spill into the upper bits.
                theLong |= (currentByte & 0x7f);
                theLong |= 0x80;
            } else {
                theLong |= currentByte;
            }
        }

        return theLong;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private Number m_val;
}
