/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.belbeno.credential.cert;

public class InvalidCertificateException extends Exception
{
	public InvalidCertificateException(String msg)
	{
		super(msg);
	}

	public InvalidCertificateException(String msg, Exception cause)
	{
		super(msg, cause);
	}
}
