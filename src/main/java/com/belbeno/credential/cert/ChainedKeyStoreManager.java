/*
 * Combines several IKeyStoreManager instances into one, consulting them in the order given to the
 * constructor. Single lookups return the first non-null result, and alias iterators chain every
 * store's aliases in that order, keeping duplicates. SSL contexts are built over the chain itself,
 * so their key and trust managers see all stores.
 */
package com.belbeno.credential.cert;

import com.google.common.collect.Iterators;
import com.belbeno.credential.CryptoModes;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ChainedKeyStoreManager implements IKeyStoreManager
{
	private final IKeyStoreManager[] m_keystores;
		
	public ChainedKeyStoreManager(IKeyStoreManager[] keystores)
	{
		if ((keystores == null) || (keystores.length == 0))
		{
			throw new IllegalArgumentException("At least one keystore must be specified.");
		}
		
		// Copies the array so that later changes to the caller's array cannot change the lookup
		// order; the store objects themselves are shared.
		m_keystores = Arrays.copyOf(keystores, keystores.length);

	}
	
	@Override
	public Certificate getCertificate(String subjectName) throws KeyStoreException
	{
		for (IKeyStoreManager ksm: m_keystores)
		{
			Certificate cert = ksm.getCertificate(subjectName);
			if (cert != null)
			{
				return cert;
			}
		}
		
		return null;
	}

	@Override
	public PrivateKey getPrivateKey(String subjectName)
	{
		for (IKeyStoreManager ksm: m_keystores)
		{
			PrivateKey pkey = ksm.getPrivateKey(subjectName);
			if (pkey != null)
			{
				return pkey;
			}
		}
		
		return null;
	}

	@Override
	public Iterator<String> getCertificateAliases() throws KeyStoreException
	{
		// Index 0 always exists because the constructor rejects empty arrays; with one store, its
		// iterator is returned unwrapped.
		IKeyStoreManager ksm = m_keystores[0];
		Iterator<String> ite = ksm.getCertificateAliases();

		for (int i = 1; i < m_keystores.length; i++)
		{
			ksm = m_keystores[i];
			ite = Iterators.concat(ite, ksm.getCertificateAliases());
		}
		
		return ite;
	}

	@Override
	public Iterator<String> getPrivateKeyAliases() throws KeyStoreException
	{
		IKeyStoreManager ksm = m_keystores[0];
		Iterator<String> ite = ksm.getPrivateKeyAliases();

		for (int i = 1; i < m_keystores.length; i++)
		{
			ksm = m_keystores[i];
			ite = Iterators.concat(ite, ksm.getPrivateKeyAliases());
		}
		
		return ite;
	}

	@Override
	public SSLContext getSSLContext(String subjectDN)
	{
		return getSSLContext(subjectDN, false, CryptoModes.Mode.STANDARD);
	}

	@Override
	public SSLContext getSSLContext(String subjectDN, boolean trustEveryone, CryptoModes.Mode cryptoMode)
	{
		try
		{
			// Returns null instead of building a context when no store holds a certificate for the
			// subject.
			if (this.getCertificate(subjectDN) == null)
			{
				return null;
			}

			// Passing this rather than a single store lets key lookups fall through the whole
			// chain.
			KeyManager[] keyMgrs = new KeyManager[]
			{ new X509KeyManagerImpl(this, subjectDN)};

			TrustManager[] trustMgrs;
			if (trustEveryone)
			{
				trustMgrs = new TrustManager[]
				{ new X509TrustAllManager() };
			} else
			{
				trustMgrs = new TrustManager[]
				{ new X509KeyStoreTrustManager(this) };
			}

			SecureRandom secureRandom = CryptoModes.createSecureRandom(cryptoMode);

			SSLContext sslContext;
			// FIPS_140_2 takes TLS from the FIPS JSSE provider; every other mode uses the default
			// provider's SSL context.
			if (cryptoMode == CryptoModes.Mode.FIPS_140_2)
			{
				sslContext = SSLContext.getInstance("TLS", CryptoModes.getFIPSJSSEProvider());
			} else
			{
				sslContext = SSLContext.getInstance("SSL");
			}

			sslContext.init(keyMgrs, trustMgrs, secureRandom);
			return sslContext;
		} catch (GeneralSecurityException gsex)
		{
			// The interface method declares no checked exceptions, so security failures are
			// rethrown unchecked.
			throw new RuntimeException(gsex);
		}
	}

}
