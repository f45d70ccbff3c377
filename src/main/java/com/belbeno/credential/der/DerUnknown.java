/*
 * Holds any DER element without a dedicated class as its type byte and a copy of its content
 * bytes, so it can be printed and written back with the same type and content.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DerUnknown extends DerType
{
	private byte[] m_rawData;
	
	public DerUnknown(byte[] buf, int off)
	{
		super(buf,off);
		off = setStandardLength(buf,off+1);
		
		// Rejects an indefinite length (-1) and any length that runs past the end of the buffer,
		// before copying.
		if	(m_len < 0 || m_len > buf.length - off)
			throw new IllegalArgumentException("Invalid length " + m_len + " at offset " + off + " for buffer of " + buf.length + " bytes");
		
		m_rawData = new byte[m_len];
		System.arraycopy(buf,off,m_rawData,0,m_len);
	}

    public byte[] getBytes()
    {
        return m_rawData;
    }
    
	@Override
	public int getDerEncodedValueLength()
	{
		return m_rawData.length;
	}
	
	@Override
	public void print(PrintStream out, DerPrintContext ctx)
	{
		// Wraps the bytes in a DerOctetString to reuse its string form for the data field.
		DerOctetString octStr = new DerOctetString(m_rawData, 0, m_rawData.length);
		ctx.printIndent(out);
		out.print("UNKNOWN[type=");
		out.print(m_type);
		out.print(",len=");
		out.print(m_rawData.length);
		out.print(",data=");
		out.print(octStr.getStringValue());
		out.println("]");
	}

    @Override
    public void write(OutputStream out) throws IOException
    {
        super.writeHeaders(out);
        out.write(m_rawData,0,m_rawData.length);
    }
}
