/*
 * Models a context-specific tagged element that either wraps one embedded element or acts as a
 * container of children. Decoding picks the form from the tag: a primitive tag wraps the whole
 * element as a DerUnknown, and a constructed one parses children through the inherited
 * decodeContents. When an embedded element is present, writing lends it this object's tag for the
 * duration of the write and then restores its own, and the value length is taken from that
 * embedded element.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerContextSpecific extends DerContainer {
    public final static byte DER_TYPE = (byte)0x80;

    public DerContextSpecific(byte type, DerType embeddedData, IDerDecodeHandler handle) {
        // The tag bits from type are ORed onto the context-specific class bit, and the container
        // constructor then adds the constructed bit.
        super((byte) (DER_TYPE | type), handle);

        m_embeddedData = embeddedData;
        if (m_embeddedData != null) {
            // With embedded data the bits in TYPE_MASK are cleared from this tag, which is the tag
            // later lent to the embedded element by write.
            m_type &= ~DerType.TYPE_MASK;
        }
    }

    public DerContextSpecific(byte type, DerType embeddedData) {
        this(type, embeddedData, null);
    }

    public DerContextSpecific(byte type) {
        this(type, null);
    }

    public DerContextSpecific(byte[] buf, int off, IDerDecodeHandler handle) {
        super(buf, off, handle);

        byte firstByte = buf[off];
        // Only the class bits are compared, so any tag number in this class is accepted.
        if ((firstByte & DerType.TYPE_CLASS_MASK) != DER_TYPE) {
            throw new IllegalArgumentException("Positioned on type " + firstByte + ", expected type " + DER_TYPE);
        }

        if (isPrimitive()) {
            // The DerUnknown is read from the same offset, so it starts at this element's own tag
            // byte.
            m_embeddedData = new DerUnknown(buf, off);
        } else {
            off = setStandardLength(buf, off + 1);
            super.decodeContents(buf, off);
        }
    }

    public DerContextSpecific(byte[] buf, int off) {
        this(buf, off,null);
    }

    //====================================================================================================================//
    // Methods
    //====================================================================================================================//

    public DerType getPrimitive() {
        return m_embeddedData;
    }

    //====================================================================================================================//
    // DerType Implementation
    //====================================================================================================================//

    @Override
    public void print(PrintStream out, DerPrintContext ctx) {
        ctx.printIndent(out);

        out.print("CONTEXT SPECIFIC[");
        // Prints only the tag number from the low bits, not the class or constructed bits.
        out.print((byte)(m_type & DerType.TYPE_VALUE_MASK));
        out.println("]");

        if (m_embeddedData == null) {
            super.printContents(out, ctx);
        } else {
            m_embeddedData.print(out, ctx);
        }
    }

    @Override
    public void write(OutputStream out) throws IOException {
        if (m_embeddedData == null) {
            super.write(out);
        } else {
            // Saves the embedded element's own tag so it can be put back after it has been written
            // under this object's tag.
            byte type = m_embeddedData.m_type;

            m_embeddedData.m_type = m_type;
            m_embeddedData.write(out);
            m_embeddedData.m_type = type;
        }
    }

    @Override
    public int getDerEncodedValueLength() {
        if (m_embeddedData != null) {
            return m_embeddedData.getDerEncodedValueLength();
        }

        return super.getDerEncodedValueLength();
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private DerType m_embeddedData = null;
}
