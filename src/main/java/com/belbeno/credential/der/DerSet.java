/*
 * Represents a DER SET, type 17, the same way as DerSequence. It is either created empty with the
 * constructed bit set for building, or decoded from a buffer with its children kept by
 * DerContainer.
 */
package com.belbeno.credential.der;

import java.io.PrintStream;

public class DerSet extends DerContainer
{
    public static final byte DER_TYPE = 17;
	
	public DerSet()
	{
		this((IDerDecodeHandler)null);
	}
	public DerSet(IDerDecodeHandler handle)
	{
		super((byte)(DerType.TYPE_CONSTRUCTED | DER_TYPE), handle);
	}
	
	public DerSet(byte[] buf, int off)
	{		
		this(buf,off,null);
	}
	public DerSet(byte[] buf, int off, IDerDecodeHandler handle)
	{		
		super(buf,off,handle);
		if	((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE)
			throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
		
		
		// Skips the tag byte, records m_len and moves off to the first element for decodeContents.
		off = super.setStandardLength(buf,off+1);
		super.decodeContents(buf,off);
	}
	
	@Override
	public void print(PrintStream out, DerPrintContext ctx)
	{
		ctx.printIndent(out);
		out.println("SET");
		super.printContents(out,ctx);
	}
}
