/*
 * Represents ASN.1 NULL, which has no value bytes: it is built empty or parsed from a buffer, and
 * writing emits only the header.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerNull extends DerType {
    public final static byte DER_TYPE = 0x05;

    public DerNull() {
        super(DER_TYPE);
    }

    public DerNull(byte[] buf, int off) {
        super(buf, off);

        if ((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        // Reads the length header into m_len; getDerEncodedValueLength reports 0 whatever was
        // read.
        setStandardLength(buf, off + 1);
    }

    @Override
    public int getDerEncodedValueLength() {
        return 0;
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.println("NULL");
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);
    }
}
