/*
 * Base for constructed types that hold an ordered list of child elements. A parsing subclass calls
 * the buffer constructor and then decodeContents with the offset of the value bytes, which runs a
 * DerDecoder over them and appends each child. The optional decode handler is passed to that
 * decoder, so nested elements go through the same handler. Writing emits the header and then each
 * child in order, and the value length is the sum of the children's full encoded lengths.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public abstract class DerContainer extends DerType {
    public final static byte DER_TYPE = 0x20;

    @Override
    public void write(OutputStream out) throws IOException {
        writeHeaders(out);
        writeContents(out);
    }

    //====================================================================================================================//
    // Container Methods
    //====================================================================================================================//

    public boolean add(DerType component) {
        // Appends at the end; the list order is the order children are written and printed, and
        // duplicates are allowed.
        return m_contents.add(component);
    }

    public DerType get (int index) {
        // Indices at or past the end return null rather than throwing; a negative index still
        // reaches the list, which throws.
        if (index >= size()) {
            return null;
        }

        return m_contents.get(index);
    }

    public int size() {
        return m_contents.size();
    }

    //====================================================================================================================//
    // Constructors
    //====================================================================================================================//

    protected DerContainer(byte type) {
        this(type, null);
    }

    protected DerContainer(byte type, IDerDecodeHandler handle) {
        // Sets the constructed bit on the given tag, so every container built in code encodes as
        // constructed.
        super((byte) (type | DerType.TYPE_CONSTRUCTED));
        m_handle = handle;
    }

    protected DerContainer(byte[] buf, int off) {
        this(buf, off, null);
    }

    protected DerContainer(byte[] buf, int off, IDerDecodeHandler handler) {
        super(buf, off);

        m_handle = handler;
    }

    //====================================================================================================================//
    // Protected Methods
    //====================================================================================================================//

    protected void decodeContents(byte[] buf, int off) {
        // off must be the first value byte. For a definite length the decoder stops at off +
        // m_len; for example, off 2 and m_len 10 bound it to bytes 2 through 11.
        DerDecoder decoder;

        // A length of -1 marks an indefinite-length encoding
        if (m_len == -1) {
            decoder = new DerDecoder(buf, off, buf.length, m_handle);
        } else {
            decoder = new DerDecoder(buf, off, off + m_len, m_handle);
        }

        DerType t;
        while ((t = decoder.getNext()) != null) {
            add(t);
            // With an indefinite length the scan runs to the end of buf, so the end-of-content
            // marker is what stops it; the marker is kept as the last child.
            if ((m_len == -1) && (t instanceof DerEndOfContent)) {
                break;
            }
        }
    }

    protected void printContents(PrintStream out, DerPrintContext ctx) {
        // Raising the level before the children and lowering it after makes each child print one
        // step deeper than this container's own line.
        ctx.enteringContainer();
        for (DerType derType : m_contents) {
            derType.print(out, ctx);
        }
        ctx.leavingContainer();
    }

    protected void writeContents(OutputStream out) throws IOException {
        for (DerType derType : m_contents) {
            derType.write(out);
        }
    }

    @Override
    public int getDerEncodedValueLength() {
        int len = 0;

        for (DerType derType : m_contents) {
            // Each child contributes its whole encoding, header included, not just its value.
            len += derType.getDerEncodedLength();
        }

        return len;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    protected List<DerType> m_contents = new ArrayList<>();
    protected IDerDecodeHandler m_handle;
}
