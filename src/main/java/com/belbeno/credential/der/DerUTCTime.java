/*
 * Represents a DER UTCTime, type 23, as a Calendar. Decoding reads the content bytes as text and
 * parses them in the fixed yyMMddHHmmss'Z' form in UTC. Encoding formats the same pattern in UTC
 * and writes exactly 13 bytes after the headers.
 */
package com.belbeno.credential.der;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DerUTCTime extends DerType
{
    public static final byte DER_TYPE = 23;

	private Calendar m_time;
	
	public DerUTCTime(Calendar time)
	{
		super(DER_TYPE);
		m_time = time;
	}
	
	
	public DerUTCTime(byte[] buf, int off)
	{
		super(buf,off);
		if	((buf[off] & DerType.TYPE_VALUE_MASK) != DER_TYPE)
			throw new IllegalArgumentException("Positioned on type " + buf[off] + ", expected type " + DER_TYPE);

		off = setStandardLength(buf,off+1);
		
		// new String uses the platform default charset; the digits and the Z that the parser
		// expects are ASCII.
		String time = new String(buf,off,m_len);
		
		try
		{
			m_time = decodeTimeString(time);
		}
		catch(ParseException e)
		{
			throw new RuntimeException("Parse error [" + time + "]: " + e.toString());
		}
		
	}
	
	
	public static Calendar decodeTimeString(String strTime) throws ParseException
	{
		// Only the seconds-plus-Z form parses. UTCTime is always UTC (the literal Z).
		DateFormat df = new SimpleDateFormat("yyMMddHHmmss'Z'");
		df.setTimeZone(UTC);
		// Calendar.getInstance uses the default time zone, but it is given the parsed UTC instant,
		// so the moment in time is kept.
		Calendar cal = Calendar.getInstance();
		cal.setTime(df.parse(strTime));
		
		return cal;
	}
	
	public String getStringValue()
	{
		DateFormat df = new SimpleDateFormat("yyMMddHHmmss'Z'");
		// Formats the instant of m_time in UTC, whatever its time zone.
		df.setTimeZone(UTC);
		return df.format(m_time.getTime());
	}
	
	@Override
	public int getDerEncodedValueLength()
	{
		return DER_UTC_TIME_LENGTH;
	}
	
	@Override
	public void print(PrintStream out, DerPrintContext ctx)
	{
		ctx.printIndent(out);
		out.print("UTC TIME[");
		out.print(getStringValue());
		out.println("]");
	}
    @Override
    public void write(OutputStream out) throws IOException
    {
        super.writeHeaders(out);
        
        byte[] byteArray = getStringValue().getBytes();

        // The headers have already declared 13 bytes, so a mismatch throws after the headers are
        // written but before the body.
        if  (byteArray.length != getDerEncodedValueLength())
            throw new RuntimeException("UTCTime length is incorrect: " + byteArray.length);
        
        out.write(byteArray,0,byteArray.length);
    }

    
    /**
     * Twelve digits for yyMMddHHmmss plus the trailing Z.
     */
    private static final int DER_UTC_TIME_LENGTH = 13;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
}
