package com.belbeno.credential;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.lang.Bytes;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * This utility is a client side implementation that unprotects credentials secured using the
 * {@link SecretEncryptor} server side implementation.
 *
 * <br><br>This class will unprotect credentials which have been secured with a specific set of
 * server's certificates and respectively private keys.  The server certificate and private key
 * specified on object instantiation must correspond to one of the certificates and private keys
 * used for protection.  The certificate and private key are used to match the appropriate
 * encrypted symetric key and to decrypt that key.  The symmetric key is in turn needed to unprotect
 * the credentials.
 */
public class SecretDecryptor
	extends SecretBroker 
{	
	/** Current cipher mode. */
	private Mode m_cryptoMode;

	/** Private key of security provider.  This key will be used to decrypt the symmetric key. */
	private RSAPrivateKey m_privateKey;

	/** Security provider public key used to correspond to the private key. */
	private Certificate m_cert;
	
	/**
	 * Create a SecretDecryptor object using the supplied key pair, with the default
	 * crypto mode.
	 *
	 * @param certificate The corresponding public key certificate used to locate the encrypted
	 *	symmetric keys and the private key used to decrypt the symmetric keys.
	 * @param privateKey The private key.
	 */
	public SecretDecryptor(Certificate certificate, RSAPrivateKey privateKey) 
	{
		this(certificate, privateKey, FIPSMode.getCryptoMode());
	}
	
	/**
	 * Create a SecretDecryptor object using the supplied key pair
	 *
	 * @param certificate The corresponding public key certificate used to locate the encrypted
	 *	symmetric keys and the private key used to decrypt the symmetric keys.
	 * @param privateKey The private key.
	 * @param cryptoMode The crypto mode.
	 */
	public SecretDecryptor(Certificate certificate, RSAPrivateKey privateKey, Mode cryptoMode) 
	{
		if(cryptoMode == null)
		{
			throw new IllegalArgumentException("The crypto mode must not be null");
		}
		
		if(certificate == null)
		{
			throw new IllegalArgumentException("The certificate must not be null");
		}
		
		if(privateKey == null)
		{
			throw new IllegalArgumentException("The private key must not be null");
		}
		
		m_cryptoMode = cryptoMode;
		m_cert = certificate;
		m_privateKey = privateKey;
	}

	/**
	 * Unprotect the secrets contained within the protected blob.  The result will be plaintext
	 * bytes.
	 *
	 * @param protectedBlob The protected credentials.
	 *
	 * @return The contents of the protected blob, in plaintext.
	 *
	 * @exception GeneralSecurityException Thrown when the secrets cannot be reconstructed.
	 * @exception IllegalArgumentException Thrown when an invalid argument is given to any of the
	 *	required parameters.
	 */
	public byte[] unprotect(String protectedBlob)
		throws GeneralSecurityException
	{			
		if(protectedBlob == null)
		{
			throw new IllegalArgumentException("The protected blob must not be null");
		}
				
		byte[] lenBytes;
		int len;
		
		byte[] salt = Bytes.toHexBytes(protectedBlob.substring(0, 16));

		lenBytes = Bytes.toHexBytes(protectedBlob.substring(16, 20));
		len = Bytes.getShort(lenBytes, 0) & 0x0000FFFF;
		int offset = 20 + len * 2;
		byte[] cryptedObject = Bytes.toHexBytes(protectedBlob.substring(20, offset));

		lenBytes = Bytes.toHexBytes(protectedBlob.substring(offset, offset + 4));
		len = Bytes.getShort(lenBytes, 0) & 0x0000FFFF;
		offset += 4;
		String[] cryptKeyIDs = new String[len];
		for (int i = 0; i < cryptKeyIDs.length; i++) {
			lenBytes = Bytes.toHexBytes(protectedBlob.substring(offset, offset + 4));
			len = Bytes.getShort(lenBytes, 0) & 0x0000FFFF;
			offset += 4;
			cryptKeyIDs[i] = protectedBlob.substring(offset, offset + len);
			offset += len;
		}

		lenBytes = Bytes.toHexBytes(protectedBlob.substring(offset, offset + 4));
		len = Bytes.getShort(lenBytes, 0) & 0x0000FFFF;
		offset += 4;
		byte[][] cryptKeys = new byte[len][];
		for (int i = 0; i < cryptKeys.length; i++) {
			lenBytes = Bytes.toHexBytes(protectedBlob.substring(offset, offset + 4));
			len = Bytes.getShort(lenBytes, 0) & 0x0000FFFF;
			offset += 4;
			cryptKeys[i] = Bytes.toHexBytes(protectedBlob.substring(offset, offset + len*2));
			offset += len*2;
		}

		return unwrap(cryptedObject, salt, cryptKeyIDs, cryptKeys);
	}

	private byte[] unwrap(byte[] cryptedObject, byte[] salt, String[] cryptKeyIDs, byte[][] cryptKeys) 
		throws GeneralSecurityException
	{

		byte[] plaintext = null;
		SecretKey skey = null;

		String certKey = getCertificateIdentifier(m_cert);
	
		for (int i = 0; i < cryptKeyIDs.length; i++) 
		{
			if (certKey.equals(cryptKeyIDs[i])) 
			{
				skey = decryptKey(cryptKeys[i]);
				break;
			}
		}
		
		if (skey != null) 
		{
			IvParameterSpec skeyParams = new IvParameterSpec(salt);
			Cipher crypt = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", m_cryptoMode);
			crypt.init(Cipher.DECRYPT_MODE, skey, skeyParams);
			plaintext = crypt.doFinal(cryptedObject);
		}
		else
		{
			throw new GeneralSecurityException("The secrets are not protected for this certificate");
		}
		
		return plaintext;
	}
	
	/**
	 * Decrypt the encrypted key using the private key and return a decrypted SecretKey symetric key.
	 *
	 * @param encrKey The encrypted key.
	 * 
	 * @return The decrypted symmetric key.
	 * 
	 * @exception GeneralSecurityException Thrown when a general security exception is encountered.
	 */
	private SecretKey decryptKey(byte[] encrKey)
		throws GeneralSecurityException 
	{
		// A key block that does not decrypt to a key gives a random key, so that it fails as a bad secret does.
		byte[] keyBytes = new byte[DESedeKeySpec.DES_EDE_KEY_LEN];
		CryptoModes.createSecureRandom(m_cryptoMode).nextBytes(keyBytes);

		Cipher rsa = CryptoModes.getCipher("RSA/ECB/PKCS1Padding", m_cryptoMode);
		rsa.init(Cipher.DECRYPT_MODE, m_privateKey);
		int off = (encrKey[0] == 0) ? 1 : 0;	// the sign byte of the encrypted key's BigInteger form
		try {
			byte[] decrBytes = rsa.doFinal(encrKey, off, encrKey.length - off);
			if (decrBytes.length == keyBytes.length) {
				keyBytes = decrBytes;
			}
		} catch (BadPaddingException e) {
			// keep the random key
		}

		SecretKeyFactory skf = CryptoModes.getSecretKeyFactory("DESede", m_cryptoMode);
		DESedeKeySpec keySpec = new DESedeKeySpec(keyBytes);
		return skf.generateSecret(keySpec);
	}
}
