/*
 * Represents a DER PrintableString, type 19, stored through DerString with ASCII encoding.
 */
package com.belbeno.credential.der;

public class DerPrintableString extends DerString
{
    public static final byte DER_TYPE = 19;

	public DerPrintableString(String s)
	{
		super(DER_TYPE,s,"ASCII");
		m_val = s;
	}
	
	public DerPrintableString(byte[] buf, int off)
	{
		super(buf,off,"ASCII");
		// Only the low five tag bits are compared, and only after the value has already been
		// decoded.
		if	((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE)
			throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);
	}
}
