package com.belbeno.credential.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A data structure to hold a single type and value pair.
 * This is the base class for all the DER types.  It
 * provides functionality that are common to most of these
 * encoders.
 */
public abstract class DerType
{
	/** The value encoded in the DER type byte that indicates the overall class. */
	public static final byte TYPE_CLASS_MASK               = (byte) 0xC0;
		public static final byte TYPE_CLASS_UNIVERSAL          = (byte) 0x00;
		public static final byte TYPE_CLASS_APPLICATION        = (byte) 0x40;
		public static final byte TYPE_CLASS_CONTEXT_SPECIFIC   = (byte) 0x80;
		public static final byte TYPE_CLASS_PRIVATE            = (byte) 0xC0;
		
	/** The value encoded in the DER type byte that indicates if the type is primitive or constructed. */
	public static final byte TYPE_MASK                    = (byte)0x20;
		public static final byte TYPE_PRIMITIVE               = (byte)0x00;
		public static final byte TYPE_CONSTRUCTED             = (byte)0x20;
		
	/** The value encoded in the DER type byte that indicates more specific type information. */
	public static final byte TYPE_VALUE_MASK              = (byte)0x1F;

	/**
	 * Data to define the class and data type of this particular DerType instance.
	 * Please use the helper functions to get and set the appropriate values.
	 */
	protected byte m_type;
	
	/**
	 * Data to hold the length of the DER type for detecting nesting
	 * and concatenated types.  It is set by setStandardLength().
	 */
	protected int  m_len;

    /**
     * Retrieves the byte count of the encoded value.
     * 
     * @return The DER encoded length of the encoded value.
     */
    public abstract int getDerEncodedValueLength();

	/**
	 * Retrieves the byte count of the encoded value and its type information.
	 * This is the value length plus the type byte and the encoded length-value.
	 * 
	 * @return The DER encoded length of the value and its type information.
	 */
	public int getDerEncodedLength()
	{
		// Full size is the tag byte plus the length header plus the value. For example, a 200-byte
		// value takes 1 + 2 + 200 = 203.
		int len = getDerEncodedValueLength();
		return 1 + len + getDerEncodedLengthLength(len);
	}
	
	/**
	 * Helper function to test if this DerType refers to a primitive value.
	 * This function may not make sense for some child classes.  Use with caution.
	 *
	 * @return true if the value represented in this instance is primitive, false if it is constructed from sub-elements.
	 */
	public boolean isPrimitive()
	{
		return (m_type & TYPE_MASK) == TYPE_PRIMITIVE;
	}
	
	/**
	 * Helper function to set or clear the primitive flag indicating if this DerType refers to a primitive value.
	 * This function may not make sense for some child classes.  Use with caution.
	 *
	 * @param isPrimitive true if the value represented in this instance is primitive, false if it is constructed from sub-elements.
	 */
	public void setPrimitive(boolean isPrimitive)
	{
		// The bit is cleared first so switching back to primitive works; OR alone could only set
		// it.
		m_type &= ~TYPE_MASK;
		if	(! isPrimitive)
		{
			m_type |= TYPE_CONSTRUCTED;
		}
	}

	/**
	 * Helper function to return the overall class of this DerType.
	 * @return The overall class of the type as defined by the DER encoding standard.
	 */
	public byte getTypeClass()
	{
		return (byte)(m_type & TYPE_CLASS_MASK);
	}
	
	/**
	 * Helper function to set the overall class of this DerType.
	 * @param typeClass  The overall class of the type as defined by the DER encoding standard.
	 */
	public void setTypeClass(byte typeClass)
	{
		// typeClass is masked so stray low bits cannot change the constructed flag or the tag
		// number.
		m_type &= ~TYPE_CLASS_MASK;
		m_type |= typeClass & TYPE_CLASS_MASK;
	}
	
	/**
	 * Helper function to allow children to get the underlying data type.
	 * The data type is defined by the child class and is typically not needed when the child class is the target of a cast.
	 * @return The DER encoded type of this DerType as defined by the child class.
	 */
	public byte getDataType()
	{
		return (byte)(m_type & TYPE_VALUE_MASK);
	}
	
	/**
	 * Helper function to allow children to define the underlying data type.
	 * @param type  The value representing the DER encoded of this DerType.
	 */
	public void setDataType(byte type)
	{
		m_type &= ~TYPE_VALUE_MASK;
		// Only the low five bits are kept; for example, 35 becomes 3.
		m_type |= type & TYPE_VALUE_MASK;
	}
	
	/**
	 * Helper function to allow children to print the encoded DER values in a meaningful and contextual fashion.
	 * This is intended to be used in logging and diagnostics.
	 * 
	 * @param out  A PrintStream to accept the output of this function.
	 */
	public void print(PrintStream out)
	{
		print(out,new DerPrintContext());
	}
	/**
	 * Helper function to allow children to print the encoded DER values in a meaningful and contextual fashion.
	 * This is intended to be used in logging and diagnostics.
	 * 
	 * @param out  A PrintStream to accept the output of this function.
	 * @param ctx  A helper class to help maintain context and formatting information as needed for printing the output.
	 */
	public abstract void print(PrintStream out, DerPrintContext ctx);
	
	/**
	 * Write the DER encoded value represented by this DerType.
	 * This function should throw an exception if the encoder is not yet ready to encode its data.
	 * 
	 * @param out  A OutputStream to accept the output of this function.  Typically a ByteArrayOutputStream.
	 * 
	 * @throws IOException  To allow the OutputStream to signal events back to the caller.
	 */
	public abstract void write(OutputStream out) throws IOException;

	/**
	 * Return the DER encoded value represented by this DerType.
	 * This function should throw an exception if the encoder is not yet ready to encode its data.
	 * This function is just a helper function to fill a ByteArrayOutputStream and then return the
	 * underlying byte array.
	 * 
	 * @return  A byte array containing the DER encoded value represented by this object. 
	 */
	public byte[] getDerEncodedBytes()
	{
		try
		{
			// The buffer is presized from getDerEncodedLength, which must agree with what write
			// produces.
			ByteArrayOutputStream out = new ByteArrayOutputStream(getDerEncodedLength());
			write(out);
			
			return out.toByteArray();
		}
		catch(IOException e)
		{
			// An IOException from write is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Given the raw data length of a DerType, calculate the length of the encoded length-value.
	 * 
	 * @param len  The value length in bytes.
	 * 
	 * @return The length of the encoded length-value.  The return value can be between 1 and 5.
	 */
	public static int getDerEncodedLengthLength(int len)
	{
		// Must agree with writeTypeLength: the long form is one count byte plus 1 to 4 value
		// bytes.
		if	(len < 0)
			throw new RuntimeException("Invalid length: " + len);
		
		// Short form: a length of 127 or less fits in a single byte.
		if	(len < 128)
			return 1;
		
		if	((len & 0xFF000000) != 0)
			return 5;
		
		if	((len & 0x00FF0000) != 0)
			return 4;
		
		if	((len & 0x0000FF00) != 0)
			return 3;
		
		// For example, 200 encodes as 81 C8 (two bytes) and 300 encodes as 82 01 2C (three bytes).
		return 2;
	}
	
	/**
	 * Given a byte array positioned at the beginning of a DER encoded length-value pair, decode the value length.
	 * Along with getLengthHeaderLength(), you can construct the complete contents of a DER encoded type.
	 * 
	 * @param buf  The byte array containing the DER object to decode.
	 * @param off  The offset into the byte array where it is currently positioned.
	 * 
	 * @return The length of the value in bytes.
	 */
	public static int getLengthHeader(byte[] buf, int off)
	{
		int len = getUnsigned(buf,off);
		++off;
		// 0x80 set means long form. The low seven bits count the length bytes that follow, and
		// zero means indefinite (-1).
		if	((len & 0x80) != 0)
		{
			int lenBytes = len & 0x7F;
			if	(lenBytes == 0)
			{
				// Indefinite data length.
				len = -1;
			}
			else
			{		
                len = (int) DerInteger.decodeLong(buf,off,lenBytes);
			}
		}
		// Unlike setStandardLength, this does not say where the content starts; pair it with
		// getLengthHeaderLength.
		return len;
	}
	
	/**
	 * Given a byte array positioned at the beginning of a DER encoded length-value pair, decode the size of the length header.
	 * Along with getLengthHeader(), you can construct the complete contents of a DER encoded type.
	 * 
	 * @param buf  The byte array containing the DER object to decode.
	 * @param off  The offset into the byte array where it is currently positioned.
	 * 
	 * @return The number of bytes used for the length of the DER type.
	 */
	public static int getLengthHeaderLength(byte[] buf, int off)
	{
		// Counts all length bytes including the first. For example, 82 01 2C gives 3, 0D gives 1,
		// and indefinite 80 gives 1.
		int len = getUnsigned(buf,off);
		if	((len & 0x80) != 0)
			return (len & 0x7F) + 1;
		else
			return 1;
	}
	
	/**
	 * Returns a String representation of the entire value structure represented by this instance.
	 * This function has nearly the same effect as calling print() on the object and is for the curious bystander.
	 * This function returns the default representation of the object if there is a problem generating the live representation.
	 */
	@Override
	public String toString()
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Non-ASCII characters are encoded as '?', so the UTF-8 decode below reads plain
			// ASCII.
			PrintStream out = new PrintStream(bout,false,"US-ASCII");
			print(out, new DerPrintContext());
			return bout.toString("UTF8");
		}
		catch(IOException e)
		{
			// UnsupportedEncodingException is an IOException; in that case this falls back to
			// Object.toString.
			return super.toString();
		}
	}


    protected void writeHeaders(OutputStream out) throws IOException
    {
        // m_type is written as a single byte, so only tag numbers up to 30 are produced.
        out.write(m_type);

        // The length comes from the subclass, so the value bytes written afterwards must match it
        // exactly.
        writeTypeLength(out,getDerEncodedValueLength());
    }

    protected void writeTypeLength(OutputStream out, int len) throws IOException
    {
        if	(len < 0)
            throw new RuntimeException("Invalid length: " + len);
        
        if	(len < 128)
        {
            out.write((byte)len);
        }
        else
        {
            // The number of length bytes, from 1 to 4; the first byte is 0x80 plus this count.
            int bytes;
            if	((len & 0xFF000000) != 0)
                bytes = 4;
            else if	((len & 0x00FF0000) != 0)
                bytes = 3;
            else if	((len & 0x0000FF00) != 0)
                bytes = 2;
            else
                bytes = 1;
            
            out.write((byte)(128+bytes));
            while(bytes > 0)
            {
                --bytes;
                // Most significant byte first; for example, 300 with bytes = 2 writes 01 and then
                // 2C.
                out.write((byte)((len >> bytes*8) & 0x00FF));
            }
        }

    }
    
	/**
	 * This function parsed and stores the length for the passed byte buffer.
	 * 
	 * @param buf   The byte buffer containing the DER encoded data.
	 * @param off   The offset into the byte buffer where the DER structure starts after the type bits. 
	 * 
	 * @return  The offset where the content actually begins.
	 */
	protected int setStandardLength(byte[] buf, int off)
	{
		// Parses like getLengthHeader, but also stores m_len and moves past the long-form length
		// bytes.
		m_len = getUnsigned(buf,off);
		++off;
		if	((m_len & 0x80) != 0)
		{
			int lenBytes = m_len & 0x7F;
			if	(lenBytes == 0)
			{
				// Indefinite data length.
				m_len = -1;
			}
			else
			{
				m_len = (int)DerInteger.decodeLong(buf,off,lenBytes);
				// Skips the lenBytes length octets so off lands on the content.
				off += lenBytes;
			}
		}
		// For an indefinite length, m_len is -1 and off is just past the 0x80 byte.
		return off;
	}
	
	/**
	 * This constructor will set the type byte based on the byte passed in.
	 * The actual type class and value type information can be extracted using getTypeClass(), setTypeClass(),
	 * getDataType(), and setDataType().
	 * 
	 * @param buf  The byte buffer where the type information resides.
	 * @param off  The offset within the byte buffer about where that type information resides.
	 */
	protected DerType(byte[] buf, int off)
	{
		// Only the tag byte is read here; subclasses parse the length and the value.
		m_type = buf[off];
	}
	
	/**
	 * This constructor will set the type byte based on the byte passed in.
	 * The actual type class and value type information can be extracted using getTypeClass(), setTypeClass(),
	 * getDataType(), and setDataType().
	 * 
	 * @param type  The byte containing the type information for this object.
	 */
	protected DerType(byte type)
	{
		m_type = type;
	}
	
	protected static int getUnsigned(byte[] buf, int off)
	{
		byte theByte = buf[off];
		
		// Widens a byte to the range 0 to 255; for example, 0x82 gives 130 instead of -126.
		if	((theByte & 0x80) != 0)
			return (theByte & 0x7F) + 128;
		else
			return theByte;
	}
}
