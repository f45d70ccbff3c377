/*
 * Represents a DER SEQUENCE, type 16. It is either built empty with the constructed bit set, or
 * decoded from a buffer. Either way it passes an optional IDerDecodeHandler on to DerContainer,
 * which holds the children.
 */
package com.belbeno.credential.der;

import java.io.PrintStream;

public class DerSequence extends DerContainer
{
    public static final byte DER_TYPE = 16;

	public DerSequence()
	{
		this((IDerDecodeHandler)null);
	}
	public DerSequence(IDerDecodeHandler handle)
	{
		super((byte)(DerType.TYPE_CONSTRUCTED | DER_TYPE), handle);
	}

	
	public DerSequence(byte[] buf, int off)
	{
		this(buf,off,null);
	}
	public DerSequence(byte[] buf, int off, IDerDecodeHandler handle)
	{
		super(buf,off,handle);
		if	((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE)
			throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);

		// TODO: Support Indeterminate-length encoding?
		off = super.setStandardLength(buf,off+1);
		super.decodeContents(buf,off);
	}
	
	@Override
	public void print(PrintStream out, DerPrintContext ctx)
	{
		ctx.printIndent(out);
		out.println("SEQUENCE");
		super.printContents(out,ctx);
	}

}
