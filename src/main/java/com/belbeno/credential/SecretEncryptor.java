package com.belbeno.credential;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.lang.Bytes;
import com.belbeno.lang.Strings;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This utility is a server side implementation that provides methods to differed protected
 * credentials ultimately used for decryption using a corresponding {@link SecretDecryptor} client
 * side implementation.
 *
 * <br><br>The {@link SecretEncryptor} class will protect credentials using a specific set of
 * server's certificates.  <em>It is important to note that the credentials themselves will be
 * secured using a 3DES symmetric key which is in turn encrypted with the RSA public key of each
 * certificate.</em>
 */
public class SecretEncryptor
	extends SecretBroker 
{
	/** Current cipher mode. */
	private Mode m_cryptoMode;
	
	private Certificate[] m_certs;
	
	/**
	 * Create a SecretEncryptor object with an array of security provider public keys.  The default
	 * crypto mode will be used.
	 *
	 * @param certs A list of public key certificates used to cryptographically encrypt the
	 *	symmetric key.
	 *
	 * @exception IllegalArgumentException Thrown when an invalid argument is given to any of the
	 *	required parameters.
	 */
	public SecretEncryptor(Certificate[] certs) 
	{
		this(certs, FIPSMode.getCryptoMode());
	}

	/**
	 * Create a SecretEncryptor object with an array of security provider public keys.  Additionally
	 * a crypto mode will need to be specified.
	 *
	 * @param certs A list of public key certificates used to cryptographically encrypt the
	 *	symmetric key.
	 * @param cryptoMode The crypto mode.
	 *
	 * @exception IllegalArgumentException Thrown when an invalid argument is given to any of the
	 *	required parameters.
	 */
	public SecretEncryptor(Certificate[] certs, Mode cryptoMode)
	{
		if(cryptoMode == null)
		{
			throw new IllegalArgumentException("The crypto mode must not be null");
		}
		
		if(certs == null)
		{
			throw new IllegalArgumentException("The certificates must not be null");
		}
		
		m_certs = certs;
		m_cryptoMode = cryptoMode;
	}

	/**
	 * Protects the plaintext with a symmetric key and encrypts the symmetric key for each of
	 * server aspects provided.
	 *
	 * @param plaintext The plaintext to be protected.
	 *
	 * @return The protected plaintext.
	 * 
	 * @exception GeneralSecurityException Thrown when a general security exception is encountered.
	 */
	public String protect(String plaintext)
		throws UnsupportedEncodingException, GeneralSecurityException 
	{
		return protect(plaintext.getBytes(CHARSET));
	}
	
	/**
	 * Protects the plaintext with a symmetric key and encrypts the symmetric key for each of
	 * server aspects provided.
	 *
	 * @param plaintext The plaintext to be protected.
	 *
	 * @return The protected plaintext.
	 * 
	 * @exception IllegalArgumentException Thrown when an invalid argument is given to any of the
	 *	required parameters.
	 * @exception GeneralSecurityException Thrown when a general security exception is encountered.
	 */
	public String protect(byte[] plaintext)
		throws GeneralSecurityException 
	{
		if(plaintext == null)
		{
			throw new IllegalArgumentException("The plaintext must not be null");
		}
		
		SecureRandom secureRandom = CryptoModes.createSecureRandom(m_cryptoMode);
		
		byte[] salt = new byte[8];
		secureRandom.nextBytes(salt);
		IvParameterSpec params = new IvParameterSpec(salt);
		
		KeyGenerator skeyGen = CryptoModes.getKeyGenerator("DESede", m_cryptoMode);
		Cipher cipher = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", m_cryptoMode);

		skeyGen.init(168, secureRandom);
		SecretKey skey = skeyGen.generateKey();
		cipher.init(Cipher.ENCRYPT_MODE, skey, params, secureRandom);
		byte[] cryptedObject = cipher.doFinal(plaintext);
		
		String[] cryptKeyIDs = new String[m_certs.length];
		byte[][] cryptKeys = new byte[m_certs.length][];
		for (int i = 0; i < m_certs.length; i++) 
		{
			Certificate c = m_certs[i];
			if (c == null) 
			{
				throw new IllegalArgumentException("Null certificate specified");
			}
			cryptKeyIDs[i] = getCertificateIdentifier(c);
			PublicKey pkey = c.getPublicKey();
			cryptKeys[i] = encryptKey(skey, pkey);
		}
		
		return toSecurityBlob(cryptedObject, salt, cryptKeyIDs, cryptKeys);
	}

	/**
	 * Return the current crypto mode.
	 *
	 * @return The {@link Mode} currently in use.
	 */
	public Mode getCryptoMode()
	{
		return m_cryptoMode;
	}
	
	/**
	 * Structure the encrypted data
	 *
	 * @param cryptedObject The original encrypted data.
	 * @param salt The salt.
	 * @param cryptKeyIDs The asymmetric key identifiers used to encrypt the symmetric key.
	 * @param cryptKeys The encrypted symmetric key blobs.
	 *
	 * @return The hexadecimal encoded security data string.
	 */
	private String toSecurityBlob(byte[] cryptedObject, byte[] salt, String[] cryptKeyIDs,
		byte[][] cryptKeys) 
	{
		byte[] lenBytes = new byte[2];
		StringBuffer buf = new StringBuffer(8192);
		Strings.toHexString(buf, salt, 0, salt.length); 

		Bytes.setShort(lenBytes, 0, (short)cryptedObject.length);
		Strings.toHexString(buf, lenBytes, 0, lenBytes.length);
		Strings.toHexString(buf, cryptedObject, 0, cryptedObject.length);
		
		Bytes.setShort(lenBytes, 0, (short)cryptKeyIDs.length);
		Strings.toHexString(buf, lenBytes, 0, lenBytes.length);
		for (int i = 0; i < cryptKeyIDs.length; i++) 
		{
			String s = cryptKeyIDs[i];
			Bytes.setShort(lenBytes, 0, (short)s.length());
			Strings.toHexString(buf, lenBytes, 0, lenBytes.length);
			buf.append(s);
		}

		Bytes.setShort(lenBytes, 0, (short)cryptKeys.length);
		Strings.toHexString(buf, lenBytes, 0, lenBytes.length);
		for (int i = 0; i < cryptKeys.length; i++) 
		{
			byte[] b = cryptKeys[i];
			Bytes.setShort(lenBytes, 0, (short)b.length);
			Strings.toHexString(buf, lenBytes, 0, lenBytes.length);
			Strings.toHexString(buf, b, 0, b.length);
		}
		
		return buf.toString();
	}

	/**
	 * Encrypts a symmetric key with a public key.
	 *
	 * @param encrKey The key to be encrypted.
	 * @param pKey The public key to encrypt the symmetric key with.
	 *
	 * @return The encrypted symmetric key
	 * 
	 * @exception GeneralSecurityException Thrown when a general security exception is encountered.
	 */
	private byte[] encryptKey(SecretKey encrKey, PublicKey pKey) 
		throws GeneralSecurityException
	{
		if (!(pKey instanceof RSAPublicKey)) 
		{
			throw new IllegalArgumentException("Only RSA keys are currently supported");
		}
		
		RSAPublicKey pubKey = (RSAPublicKey)pKey;

		SecretKeyFactory skf;
		skf = CryptoModes.getSecretKeyFactory("DESede", m_cryptoMode);
		
		DESedeKeySpec keySpec;
		keySpec = (DESedeKeySpec)skf.getKeySpec(encrKey, DESedeKeySpec.class);
		byte[] keyBytes = keySpec.getKey();
		
		BigInteger N;
		BigInteger C;
		
		N = pubKey.getModulus();
		C = pubKey.getPublicExponent();
		
		int K = (N.bitLength() + 7) / 8;
		if (K < keyBytes.length + 3) 
		{
			throw new RuntimeException("Public key modulus is too small");
		}
		byte[] EB = new byte[K];
		SecureRandom rand = CryptoModes.createSecureRandom(m_cryptoMode);
		rand.nextBytes(EB);

		// Block type 2 padding: 0x00 0x02, non-zero random bytes, 0x00, key bytes
		EB[0] = 0x00;
		EB[1] = 0x02;
		int padSize = K - 3 - keyBytes.length;
		for (int i = 0; i < padSize; i++) 
		{
			while (EB[i+2] == 0) 
			{
				EB[i+2] = (byte) rand.nextInt(0xff);
			}
		}
		EB[padSize+2] = 0x00;
		System.arraycopy(keyBytes, 0, EB, padSize+3, keyBytes.length);
		
		BigInteger X = new BigInteger(EB);
		BigInteger Y = X.modPow(C, N);
		return Y.toByteArray();
	}
}
