package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

public interface IKeyStoreManager
{
	Certificate getCertificate(String subjectName) throws KeyStoreException;

	PrivateKey getPrivateKey(String subjectName);

	/**
	 * Get an Iterator<String> of certificate aliases from the backing keystore.
	 * 
	 * @return
	 */
	Iterator<String> getCertificateAliases() throws KeyStoreException;

	/**
	 * Get an Iterator<String> of key aliases from the backing keystore.
	 * 
	 * @return
	 */
	Iterator<String> getPrivateKeyAliases() throws KeyStoreException;

	/**
	 * Return an SSLContext that verifies the certificate chain backed by the keystore.
	 * 
	 * @return
	 */
	SSLContext getSSLContext(String subjectDN);

	/**
	 * Return an SSLContext and optionally set the trust manager to be permissive
	 * 
	 * @return
	 */
	public SSLContext getSSLContext(String subjectDN, boolean trustEveryone, CryptoModes.Mode cryptoMode);	
}
