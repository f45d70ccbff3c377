package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.der.DerBoolean;
import com.belbeno.credential.der.DerContextSpecific;
import com.belbeno.credential.der.DerIA5String;
import com.belbeno.credential.der.DerInteger;
import com.belbeno.credential.der.DerSequence;
import com.belbeno.credential.der.DerSignature;
import com.belbeno.credential.der.DerType;
import com.belbeno.lang.Bytes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CertificateGenerator
{
	public static final byte X509_CERT_V1 = 0;   // X.509 public key certificate, version 1

	public static final byte X509_CERT_V2 = 1;   // X.509 public key certificate, version 2

	public static final byte X509_CERT_V3 = 2;   // X.509 public key certificate, version 3

	public static final int RSA_KEY_SIZE = 4096;

	private static final String KEY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM_OID = DerSignature.OID_SIG_RSA_SHA512;

	private static final int SERIAL_NUMBER_LENGTH = 16;	// Length of the random serial number in bytes
	private static final int BYTES_PER_INT = 4; // 4 bytes in a normal Java int. This is the standard that Bytes is built
												// around.

	private static final Logger LOGGER = LoggerFactory.getLogger(CertificateGenerator.class);

	/**
	 * Return a hex-coded string that represents the certificate.
	 * 
	 * @param cert
	 * @return
	 * @throws CertificateEncodingException
	 */
	public static String fromCertificate(Certificate cert)
			throws CertificateEncodingException
	{
		byte[] baType = cert.getType().getBytes();
		byte[] baCert = cert.getEncoded();

		// Perform a modified TLV conversion with
		// [type length][type][length][value]
		byte[] byteArray = new byte[baType.length + baCert.length + BYTES_PER_INT];
		Bytes.setShort(byteArray, 0, (short) baType.length);	// Set the type as a short value

		System.arraycopy(baType, 0, byteArray, 2, baType.length);
		Bytes.setShort(byteArray, baType.length + 2, (short) baCert.length);
		System.arraycopy(baCert, 0, byteArray, baType.length + BYTES_PER_INT, baCert.length);

		// Translate the byte array into a hex string.
		return toHexString(byteArray);
	}

	/**
	 * Return a certificate object from the provided hex-coded string.
	 * 
	 * @param sCert
	 * @return
	 * @throws CertificateException
	 * @throws IOException
	 */
	public static Certificate toCertificate(String sCert, CryptoModes.Mode cryptoMode) throws CertificateException, IOException
	{
		byte[] byteArray = Bytes.toHexBytes(sCert);
		short tlen = Bytes.getShort(byteArray, 0);

		// "Type" is not needed for this construction

		CertificateFactory certificateFactory = CryptoModes.getCertificateFactory("X.509", cryptoMode);
		ByteArrayInputStream bin = new ByteArrayInputStream(byteArray, tlen + BYTES_PER_INT, byteArray.length);

		return certificateFactory.generateCertificate(bin);
	}

	/**
	 * Create a new certificate and private key and store them in the given keystore
	 * @param keyStore The keystore in which to place the generated private key and cert (may also be self-signed)
	 * @param password The password to decrypt the issuer's key, if not self-signed, and to protect the new key entry
	 * @param issuerName The subject name of the issuer's cert (or null to indicate self-signed)
	 * @param subjectName The subject name to use for looking up and indexing keystore items
	 * @param fqdn The FQDN (optional). If null, no hostname is set.
	 * @param keyBitSize The bit size of the key to generate
	 * @param expDate The expiration date that we want on user certs
	 * @param alias The alias to assign to the generated key (used for subsequent lookups)
	 * @param cryptoMode The mode to use to create the credentials
	 * @return the newly generated certificate
	 * @throws IOException
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws UnrecoverableKeyException
	 */
	public static Certificate generateCertificate(KeyStore keyStore, char[] password, 
													String issuerName, String subjectName,
													String fqdn,
													int keyBitSize, Calendar expDate,
													String alias, CryptoModes.Mode cryptoMode)
			throws IOException, CertificateException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
			SignatureException, UnrecoverableKeyException
	{
		// Create the new one.
		//
		LOGGER.info("Generating " + keyBitSize + "bit " + KEY_ALGORITHM + " certificate.");

		KeyPairGenerator keyGen = CryptoModes.getKeyPairGenerator(KEY_ALGORITHM, cryptoMode);
		keyGen.initialize(keyBitSize, CryptoModes.createSecureRandom(cryptoMode));

		KeyPair keyPair = keyGen.generateKeyPair();
		PrivateKey subjectPrivateKey = keyPair.getPrivate();
		PublicKey subjectPublicKey = keyPair.getPublic();

		// Generate the serial number.
		byte[] snBytes = new byte[CertificateGenerator.SERIAL_NUMBER_LENGTH];
		CryptoModes.createSecureRandom(cryptoMode).nextBytes(snBytes);
		BigInteger serialNumber = new BigInteger(1, snBytes);	// A positive value, as the standard asks

		// Set the expiration dates.
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		GregorianCalendar validFrom = new GregorianCalendar(timeZone);
		validFrom.set(GregorianCalendar.HOUR_OF_DAY, 0);
		validFrom.set(GregorianCalendar.MINUTE, 0);
		validFrom.set(GregorianCalendar.SECOND, 0);

		String issuerNameToUse = issuerName;
		PrivateKey issuerPrivateKey;

		// If the caller didn't specify an issuer, we're self-signing-- so lookup
		// the current subject info.
		if (issuerName == null)
		{
			LOGGER.debug("Self-signing certificate!");
			issuerNameToUse = subjectName;
			issuerPrivateKey = subjectPrivateKey;	// Self-signed, so there is no issuer private key to retrieve
		}
		else	// We need to get the creator's private key.
		{
			// Get this from the existing keystore.
			//
			issuerPrivateKey = (PrivateKey) keyStore.getKey(issuerNameToUse, password);
			if (issuerPrivateKey == null)
			{
				throw new KeyStoreException("Private key not found for issuer: " + issuerNameToUse);
			}
		}

		// Build the certificate.
		//
		X509Certificate cert = createX509Certificate(CertificateGenerator.X509_CERT_V1, serialNumber, // X.509 v3 if there are extensions
														SIGNATURE_ALGORITHM_OID,
														validFrom, // Certificate start date
														expDate, // Certificate expiration date
														issuerNameToUse, // Issuer name
														issuerPrivateKey, // Use the private key of the issuer to sign
														subjectName, subjectPublicKey, 
														fqdn,
														cryptoMode
		);

		String aliasToUse = (alias != null) ? alias : KeyStoreManager.getFixedUpCertName(cert.getSubjectDN());

		// Generate a key entry using the new key.
		//
		if (keyStore != null)
		{
			keyStore.setKeyEntry(aliasToUse, subjectPrivateKey, password, new Certificate[] { cert });
		}

		LOGGER.info("{}-bit {} certificate generated.", keyBitSize, KEY_ALGORITHM);

		return cert;
	}

	/**
	 * 
	 * @param version
	 *            the certificate version
	 * @param serialNumber
	 *            serial number
	 * @param signatureAlgorithmOid
	 *            the OID of the signature algorithm to use
	 * @param validFrom
	 *            valid from
	 * @param validTo
	 *            valid to
	 * @param issuerName
	 *            issuer name
	 * @param issuerPrivateKey
	 *            the private key of the issuer
	 * @param subjectName
	 *            subject name
	 * @param subjectPublicKey
	 *            subject public key
	 * @param cryptoMode
	 *            The mode to use when creating the certificate
	 * @return the X.509 certificate parsed from its DER encoding
	 * @throws CertificateException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureException
	 * @throws IOException
	 */
	private static X509Certificate createX509Certificate(byte version, BigInteger serialNumber, String signatureAlgorithmOid,
			Calendar validFrom, Calendar validTo, String issuerName, PrivateKey issuerPrivateKey, String subjectName,
			PublicKey subjectPublicKey, String fqdn, CryptoModes.Mode cryptoMode)
			throws CertificateException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, IOException
	{
		DerSequence derCert = new DerSequence();
		DerSequence derTbsCert = createDerEncodedTbsCertificate(version, serialNumber, signatureAlgorithmOid, validFrom, validTo, issuerName, subjectName,
				subjectPublicKey, fqdn);
		derCert.add(derTbsCert);	// We'll have more than one item in the top-level sequence.

		DerSignature signer = new DerSignature(signatureAlgorithmOid, issuerPrivateKey);

		// Build the signature over the TBS
		//
		// TODO: Revisit the initial capacity in the ByteArrayOutputStreams
		ByteArrayOutputStream certOut = new ByteArrayOutputStream(2048);
		derTbsCert.write(certOut);

		byte[] certBytes = certOut.toByteArray();
		signer.update(certBytes, 0, certBytes.length);

		DerType[] derSig = signer.sign();

		// Add the signature value.
		for (DerType derSigItem : derSig)
		{
			derCert.add(derSigItem);
		}

		// Now that we've signed, write the certificate to a byte stream.
		certOut = new ByteArrayOutputStream(2048);
		derCert.write(certOut);

		// Then create a Java object from the encoded representation.
		certBytes = certOut.toByteArray();
		ByteArrayInputStream certIn = new ByteArrayInputStream(certBytes);
		CertificateFactory certFact = CryptoModes.getCertificateFactory("X.509", cryptoMode);

		return (X509Certificate) certFact.generateCertificate(certIn);
	}

	/**
	 * Create the encoded representation for the tbsCertificate element of an X509Certificate.
	 */
	private static DerSequence createDerEncodedTbsCertificate(byte version, BigInteger serialNumber, String signatureAlgorithmOid,
			Calendar validFrom, Calendar validTo, String issuerName, String subjectName, PublicKey subjectPublicKey, String fqdn)
	{
		DerSequence derTbsCert = new DerSequence();

		// The version field is always written, explicitly tagged with the 0x00 identifier; its value is added
		// last, once it is known whether there are extensions
		DerContextSpecific derVer = new DerContextSpecific((byte) 0);	// Special DER formatting rules
		derTbsCert.add(derVer);

		derTbsCert.add(new DerInteger(serialNumber));
		derTbsCert.add(DerSignature.createDerSignatureAlgorithmOid(signatureAlgorithmOid)); // Set the OID of the signature algorithm
		derTbsCert.add(X509Utils.createDerName(issuerName)); // Set the issuer name
		derTbsCert.add(X509Utils.createDerValidityPeriod(validFrom, validTo));
		derTbsCert.add(X509Utils.createDerName(subjectName)); // Set the subject name
		derTbsCert.add(X509Utils.createDerPublicKey(subjectPublicKey)); // Set the subject public key

		DerSequence derExtensions = new DerSequence();

		// Self-signed certificates are marked as a CA with a critical basicConstraints extension.
		if (issuerName.equals(subjectName))
		{
			LOGGER.debug("Marking self-signed certificate with CA attributes!");
			DerSequence basicConstraints = new DerSequence();
			basicConstraints.add(new DerBoolean(true));
			derExtensions.add(X509Utils.createDerExtension("2.5.29.19", true, basicConstraints.getDerEncodedBytes()));
		}

		// The FQDN is wrapped as a DNSName (0x02 tag) in a subjectAltName extension.
		if (fqdn != null)
		{
			DerSequence seq = new DerSequence();
			seq.add(new DerContextSpecific((byte) 2, new DerIA5String(fqdn)));
			derExtensions.add(X509Utils.createDerExtension("2.5.29.17", false, seq.getDerEncodedBytes()));
		}

		// Extensions go in the explicit [3] field, and only an X.509 v3 certificate may have them.
		if (derExtensions.size() > 0)
		{
			version = X509_CERT_V3;
			DerContextSpecific derExt = new DerContextSpecific((byte) 3);
			derExt.add(derExtensions);
			derTbsCert.add(derExt);
		}
		derVer.add(new DerInteger(version));

		return derTbsCert;
	}

	// Prevent instantiation; all methods are static.
	private CertificateGenerator()
	{

	}

	/**
	 * Convert the contents of the core array into a hex string.
	 * 
	 * @param byteArray
	 * @return
	 */
	private static String toHexString(byte[] byteArray)
	{
		char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		StringBuilder out = new StringBuilder();
		for (byte currentByte : byteArray)
		{
			byte hexit = (byte) ((currentByte >> 4) & 0xF);
			out.append(hexChars[hexit]);
			hexit = (byte) (currentByte & 0xF);
			out.append(hexChars[hexit]);
		}

		return out.toString();
	}
}
