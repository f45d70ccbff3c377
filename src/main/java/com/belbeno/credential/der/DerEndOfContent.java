/*
 * Represents the end-of-content marker that closes an indefinite-length container; it has no
 * value, so writing emits only its header.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerEndOfContent extends DerType {
    public final static byte DER_TYPE= 0;

    public DerEndOfContent() {
        super(DER_TYPE);
    }

    public DerEndOfContent(byte[] buf, int off) {
        super(buf, off);

        // The whole tag byte must be zero, unlike the other types, which check only the
        // TYPE_VALUE_MASK bits.
        if (buf[off] != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
        }

        setStandardLength(buf, off + 1);

        // A nonzero length is rejected because the marker carries no value bytes.
        if (m_len != 0) {
            throw new IllegalArgumentException("Invalid end of content length. Should be 0, got: " + m_len);
        }
    }

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.println("END OF CONTENT");
    }

    @Override
    public int getDerEncodedValueLength() {
        return 0;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        super.writeHeaders(out);
    }
}
