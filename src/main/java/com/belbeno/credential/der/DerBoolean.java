/*
 * Holds an ASN.1 BOOLEAN, either given directly or parsed from a buffer, and encodes it as a
 * single value byte of 1 or 0.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerBoolean extends DerType {
    public final static byte DER_TYPE = 1;

    public DerBoolean(boolean value) {
        super(DER_TYPE);

        m_value = value;
    }

    public DerBoolean(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        setStandardLength(buf, off + 1);

        // Reads the byte two past the tag, which is the value byte when the length header is one
        // byte long; any nonzero value reads as true.
        m_value = buf[off + 2]!=0;
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.println("BOOLEAN[" + (m_value?"TRUE":"FALSE") + "]");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);

        // TRUE is always written as 1, though decoding accepts any nonzero byte as TRUE.
        out.write((byte)(m_value?1:0));
    }


    @Override
    public int getDerEncodedValueLength() {
        return 1;
    }

    private boolean m_value;
}
