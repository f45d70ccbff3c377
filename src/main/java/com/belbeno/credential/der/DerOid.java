/*
 * Represents an ASN.1 OBJECT IDENTIFIER as an array of arc numbers, built from dotted text such as
 * 1.2.840 or parsed from an encoded element. Encoding packs the first two arcs into one byte as 40
 * times the first plus the second. Each later arc is then written in base 128, high groups first,
 * with the top bit set on every byte except the arc's last. Decoding reverses this after counting
 * arcs to size the array, and the value length uses the same size bands that write uses.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;

public class DerOid extends DerType {
    public final static byte DER_TYPE = 6;

    //====================================================================================================================//
    // Constructors
    //====================================================================================================================//

    public DerOid(String oid) {
        super(DER_TYPE);

        // Each dot-separated token must parse as an int or parseInt throws NumberFormatException;
        // the tokenizer skips empty tokens, so 1..2 gives two arcs.
        StringTokenizer tok = new StringTokenizer(oid, ".");
        int size = tok.countTokens();

        m_oid = new int[size];
        for(int i = 0; i < size; i++) {
            m_oid[i] = Integer.parseInt(tok.nextToken());
        }
    }

    public DerOid(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        off++;

        off = setStandardLength(buf, off);

        if (m_len < 1 || m_len > buf.length - off) {
            throw new IllegalArgumentException("Invalid OID length: " + m_len + "  Offset[" + off + "]");
        }

        // The array is sized first because arcs are then built up in place by index.
        m_oid = new int[getOidComponentCount(buf, off, m_len)];

        // The first byte combines the first two arcs as 40 * first + second, where the first arc is
        // at most 2. For example, 42 decodes to 1 and 2, and 120 to 2 and 40.
        m_oid[0] = Math.min(buf[off] / 40, 2);
        m_oid[1] = buf[off] - 40 * m_oid[0];

        // The array index we are going to be filling. When we have consumed enough bytes to build
        // an int, we will have to move to the next index.
        int i = 2;

        // oidLen is the end offset of the value; the first byte was used above, so arc reading
        // starts at the next one.
        final int oidLen = off + m_len;
        off++;
        while (off < oidLen) {
            byte currentByte = buf[off++];

            // Each byte adds seven bits below those already read, and a clear top bit ends the
            // arc. For example, 0x86 0x48 gives 6 * 128 + 72 = 840.
            m_oid[i] <<= 7;
            m_oid[i] += (currentByte & 0x7f);

            if ((currentByte & 0x80) == 0) {
                i++;
            }
        }
    }

    //====================================================================================================================//
    // Methods
    //====================================================================================================================//

    public String getOidString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < m_oid.length; i++) {
            if (i > 0) {
                buf.append('.');
            }
            buf.append(m_oid[i]);
        }
        return buf.toString();
    }

    //====================================================================================================================//
    // DerType Methods
    //====================================================================================================================//

    @Override
    public int getDerEncodedValueLength() {
        return getOidLength(m_oid);
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.print("OID[");
        out.print(getOidString());
        out.println("]");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        int oidLen = m_oid == null ? 0 : m_oid.length;
        // At least two arcs are required because both go into the first byte.
        if (oidLen < 2) {
            throw new RuntimeException("Invalid OID length: " + oidLen);
        }

        super.writeHeaders(out);

        out.write((byte) ((m_oid[0] * 40) + m_oid[1]));

        int i = 2;
        while (i < oidLen) {
            int curOidVal = m_oid[i++];

            int shifts;
            // The masks find which seven-bit group holds the highest set bit, giving the number of
            // extra leading bytes: 0x3f80 covers bits 7 to 13, 0x1fc000 bits 14 to 20, 0xfe00000
            // bits 21 to 27 and 0xf0000000 bits 28 to 31.
            if ((curOidVal & 0xf0000000) != 0) {
                shifts = 4;
            } else if ((curOidVal & 0xfe00000) != 0) {
                shifts = 3;
            } else if ((curOidVal & 0x1fc000) != 0) {
                shifts = 2;
            } else if ((curOidVal & 0x3f80) != 0) {
                shifts = 1;
            } else {
                shifts = 0;
            }

            while (shifts > 0) {
                // Each leading byte carries one seven-bit group with the continuation bit set; for
                // example, 840 has shifts 1, so 0x86 is written here and 0x48 is left for the
                // final byte.
                int shiftCount = (shifts--) * 7;
                out.write((byte) (0x80 + ((curOidVal >> shiftCount) & 0x7f)));

                // Clear out what we just wrote.
                curOidVal = curOidVal & ~(0x7f << shiftCount);
            }

            // The last group has its top bit clear, which tells a decoder the arc ends here.
            out.write((byte) (curOidVal & 0x7f));
        }
    }

    //====================================================================================================================//
    // Private Methods
    //====================================================================================================================//

    private int getOidComponentCount(byte[] buf, int off, int oidLen) {
        int oidLength = oidLen + off;

        // This accounts for the special case of the first two.
        int len = 2;

        // Starts after the first byte, which holds two arcs, and counts bytes with a clear top
        // bit, since each such byte ends one arc. For example, value bytes 0x2A 0x86 0x48 give 2 +
        // 1 = 3 arcs.
        for(int i = off+1; i < oidLength; i++) {
            if((buf[i] & 0x80) == 0) {
                len++;
            }
        }

        return len;
    }

    private static int getOidLength(int[] oid) {
        int oidLen = oid == null ? 0 : oid.length;
        if (oidLen < 2) {
            throw new RuntimeException("Invalid OID length: " + oidLen);
        }

        // Starts at one for the byte holding the first two arcs, then adds one byte per seven-bit
        // group of each later arc, matching the byte count write produces; for example, 1.2.840
        // gives 1 + 2 = 3.
        int oidBerLen = 1;

        int i = 2;
        while (i < oidLen) {
            int curOidVal = oid[i++];

            if ((curOidVal & 0xf0000000) != 0) {
                oidBerLen += 5;
            } else if ((curOidVal & 0xfe00000) != 0) {
                oidBerLen += 4;
            } else if ((curOidVal & 0x1fc000) != 0) {
                oidBerLen += 3;
            } else if ((curOidVal & 0x3f80) != 0) {
                oidBerLen += 2;
            } else {
                oidBerLen++;
            }
        }

        return oidBerLen;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private int[] m_oid;
}
