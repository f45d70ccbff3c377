/*
 * Base for DER string types. It holds the text and a charset name, and it measures, writes and
 * decodes the value by converting between that text and bytes in that charset.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public abstract class DerString extends DerType
{
	protected String m_val;
	protected String m_encoding;
	
	@Override
	public int getDerEncodedValueLength()
	{       
        try
        {
            // Returns the encoded byte count rather than the character count, so the length header
            // matches the bytes that write() emits.
            return m_val.getBytes(m_encoding).length;
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);            
        }
	}

	@Override
	public void print(PrintStream out, DerPrintContext ctx)
	{
		ctx.printIndent(out);
		out.print("STRING[");
		out.print(m_val);
		out.println("]");
	}

    @Override
    public void write(OutputStream out) throws IOException
    {
    	writeHeaders(out);
    	
    	byte[] ba = m_val.getBytes(m_encoding);
    	out.write(ba,0,ba.length);
    }

	public String getStringValue()
	{
		return m_val;
	}
	
	protected DerString(byte type, String s, String encoding)
	{
		super(type);
		m_val = s;
		m_encoding = encoding;
	}
	
	protected DerString(byte[] buf, int off, String encoding)
	{
		super(buf,off);
		off = setStandardLength(buf,off+1);
		try
		{
			m_encoding = encoding;
			// m_len comes from setStandardLength, so the string covers exactly the content bytes
			// after the length header.
			m_val = new String(buf,off,m_len,m_encoding);
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

}
