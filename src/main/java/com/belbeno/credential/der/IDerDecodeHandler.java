/*
 * Callback that claims type values through willHandle and decodes them through handle.
 */
package com.belbeno.credential.der;

public interface IDerDecodeHandler
{
	public boolean willHandle(byte typeValue);
	public DerType handle(byte[] buf, int off);
}
