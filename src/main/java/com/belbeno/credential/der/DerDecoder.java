/*
 * Walks a byte range element by element, returning one parsed element per getNext call and null
 * once the range is used up. Each call looks at the tag byte and tries the parsers in order: first
 * the optional handler if it claims the tag, then the context-specific class, then the universal
 * tag number. After parsing, it moves its offset past the element using the length header, which
 * lets containers nest decoders over their own value ranges. The position only moves forward, so
 * each range needs its own decoder.
 */
package com.belbeno.credential.der;

public class DerDecoder {
    public DerDecoder(byte[] buf, int off, int len, IDerDecodeHandler handle) {
        m_buf = buf;
        m_off = off;
        // len is an end offset, not a count, and is capped at the buffer size so reads stop at the
        // array end.
        m_len = len > buf.length ? buf.length : len;
        m_handle = handle;
    }

    public DerDecoder(byte[] buf, int off, int len) {
        this(buf, off, len, null);
    }

    public DerType getNext() {
        if (m_off >= m_len) {
            return null;
        }

        DerType derType;
        byte typeByte = m_buf[m_off];

        // The handler is consulted first, so it can take over any tag, including ones the switch
        // below knows.
        if (m_handle != null && m_handle.willHandle(typeByte)) {
            derType = m_handle.handle(m_buf, m_off);
        } else if ((typeByte  & ~0x7f) == DerContextSpecific.DER_TYPE) {
            derType = new DerContextSpecific(m_buf, m_off, m_handle);
        } else {
            // Only the bits in TYPE_VALUE_MASK pick the parser, so tags that differ only outside
            // those bits reach the same case.
            switch ((byte) (typeByte & DerType.TYPE_VALUE_MASK)) {
                case DerEndOfContent.DER_TYPE:
                    derType = new DerEndOfContent(m_buf, m_off);
                    break;
                case DerNull.DER_TYPE:
                    derType = new DerNull(m_buf, m_off);
                    break;
                case DerBoolean.DER_TYPE:
                    derType = new DerBoolean(m_buf, m_off);
                    break;
                case DerInteger.DER_TYPE:
                    derType = new DerInteger(m_buf, m_off);
                    break;
                case DerBitString.DER_TYPE:
                    derType = new DerBitString(m_buf, m_off);
                    break;
                case DerOctetString.DER_TYPE:
                    derType = new DerOctetString(m_buf, m_off);
                    break;
                case DerOid.DER_TYPE:
                    derType = new DerOid(m_buf, m_off);
                    break;
                case DerPrintableString.DER_TYPE:
                    derType = new DerPrintableString(m_buf, m_off);
                    break;
                case DerIA5String.DER_TYPE:
                    derType = new DerIA5String(m_buf, m_off);
                    break;
                case DerUTCTime.DER_TYPE:
                    derType = new DerUTCTime(m_buf, m_off);
                    break;
                case DerSequence.DER_TYPE:
                    derType = new DerSequence(m_buf, m_off, m_handle);
                    break;
                case DerSet.DER_TYPE:
                    derType = new DerSet(m_buf, m_off, m_handle);
                    break;
                default:
                    throw new RuntimeException("Unknown DER type: " + Integer.toHexString(typeByte) + "  Offset[" + m_off + "]");
            }
        }

        // A length of -1 marks an indefinite-length encoding
        int len = DerType.getLengthHeader(m_buf, m_off + 1);
        // An indefinite length gives no byte count, so the value length computed by the parsed
        // element is used instead.
        if (len == -1 && derType != null) {
            len = derType.getDerEncodedValueLength();
        }

        // Skips the tag byte, the length header and the value. For example, at offset 0 a one-byte
        // header and a value of 5 bytes move the offset to 0 + 5 + 1 + 1 = 7.
        m_off = m_off + len + 1 + DerType.getLengthHeaderLength(m_buf, m_off + 1);

        return derType;
    }

    //====================================================================================================================//
    // Fields
    //====================================================================================================================//

    private byte[] m_buf;
    private int m_off;
    private int m_len;
    private IDerDecodeHandler m_handle;
}
