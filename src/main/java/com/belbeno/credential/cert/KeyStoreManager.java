package com.belbeno.credential.cert;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.belbeno.lang.Bytes;
import com.sun.crypto.provider.SunJCE;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object/parser/validator/utility class for handling one keystore file.
 */
public class KeyStoreManager implements IKeyStoreManager
{
	/** Applies the disabled TLS algorithms from the SSL configuration and registers the SunJSSE and SunJCE providers if missing. */
	public static void initSecurityProviders()
	{
		if (!ms_initedProviders)
		{
			synchronized (KeyStoreManager.class)
			{
				if (!ms_initedProviders)
				{
					// Set disabled algorithm as what defined in the SSL/disabledAlgorithms file
					File sslDir = new File("../plugins/conf/ssl");
					if (sslDir.exists())
					{
						String daList = getDisabledAlgorithms(sslDir);
						if (daList != null)
						{
							Security.setProperty("jdk.tls.disabledAlgorithms", daList);
						}
					}
					List<Provider> providers = Arrays.asList(Security.getProviders());
					boolean isJSSELoaded = providers.stream().anyMatch(p -> p.getName().equals("SunJSSE"));
					boolean isJCELoaded = providers.stream().anyMatch(p -> p.getName().equals("SunJCE"));
					if (!isJSSELoaded)
						Security.addProvider(new sun.security.ssl.SunJSSE());
					if (!isJCELoaded)
						Security.addProvider(new SunJCE());
					ms_initedProviders = true;
				}
			}
		}
	}

	/** Removes the providers used by this class. */
	public static void shutdownSecurityProviders()
	{
		if (ms_initedProviders)
		{
			synchronized (KeyStoreManager.class)
			{
				if (ms_initedProviders)
				{
					Security.removeProvider("SunJCE");
					Security.removeProvider("SunJSSE");
					ms_initedProviders = false;
				}
			}
		}
	}

	public static Iterator<KeyStoreManager> getKeyStores()
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		return getKeyStores(new File("keystores"));
	}

	/** Returns an iterator over the key stores in the given directory. */
	public static Iterator<KeyStoreManager> getKeyStores(File keyStoreDirectory)
	{
		File[] keyFiles = keyStoreDirectory.listFiles();
		
		if (keyFiles != null)
		{
			LinkedList<KeyStoreManager> keyStores = new LinkedList<KeyStoreManager>();
			
			for (File keyFile : keyFiles)
			{
				try
				{
					String storeType = "JKS";
					
					if (keyFile.getName().endsWith(".p12"))
					{
						storeType = "PKCS12";
					}
					
					// loaded without a password
					keyStores.add(new KeyStoreManager(keyFile, storeType, null));
				}
				catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | RuntimeException e)
				{
					LOGGER.error("{} is invalid", keyFile.getName(), e);
				}
			}			
			return keyStores.iterator();
		}
		else
		{
			return Collections.emptyIterator();
		}
	}

	/** Returns the pooled instance for the keystore holding a private key with the given name. */
	public static synchronized KeyStoreManager getInstance(String keyName, char[] password) throws IOException,
		KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		String ksName = getSubjectKeystoreName(keyName);
		
		if (ksName == null)
		{
			throw new CertificateException("Not found: " + keyName);
		}
		return getInstance(false, new File(ksName), password);
	}

	/**
	 * Returns an instance for retrieving/validation of private keys and trusted certificates in the given keystore.
	 * A store whose name ends with ".p12" is treated as PKCS12, otherwise as JKS. If the password is null a new,
	 * unpooled instance is returned.
	 *
	 * @param createNew if true the store will be created, if false it is loaded
	 */
	public static synchronized KeyStoreManager getInstance(
		boolean createNew, File storeFile, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException
	{
		String storeType = "JKS";
		
		if (storeFile.getName().endsWith(".p12"))
		{
			storeType = "PKCS12";
		}
		
		if (createNew && storeFile.exists())
		{
			if (!storeFile.delete())
				throw new IOException("Unable to remove existing keyStore.");
		}
			
		if (password == null)
		{
			return new KeyStoreManager(storeFile, storeType, null);
		}
		else
		{
			// Synchronized so multiple getInstance(keystoreName) calls for the same keystore instance are serialized.
			synchronized (ms_ksmInstances)
			{
				String ksmName = storeFile.getCanonicalPath();	
				KeyStoreManager ksm = ms_ksmInstances.get(ksmName);
				
				if (ksm == null || createNew)
				{
					ksm = new KeyStoreManager(storeFile, storeType, password);
					ms_ksmInstances.put(ksmName, ksm);
				}
				return ksm;
			}
		}
	}	

	/** Removes the KeyStoreManager from the pool (if it exists) for the file with the specified name. */
	public static void removeKeyStoreManager(File keyStoreFile) throws IOException
	{
		synchronized (ms_ksmInstances)
		{
			String ksmName = keyStoreFile.getCanonicalPath();	
			ms_ksmInstances.remove(ksmName);
		}
	}

	/**
	 * Returns a fixed up version of the certificate subject/issuer name in a standard format. Puts
	 * the CN, OU, O and C attributes in that order at the front, followed by the remaining attributes.
	 */
	public static String getFixedUpCertName(Principal principal)
	{
		try
		{
			return getFixedUpCertName(principal.getName());
		}
		catch (RuntimeException e)
		{
			return getFixedUpCertName(principal.toString());
		}
	}

	/**
	 * Returns a fixed up version of the certificate subject/issuer name in a standard format. Puts
	 * the CN, OU, O and C attributes in that order at the front, followed by the remaining attributes.
	 */
	public static String getFixedUpCertName(String name)
	{
		X509NameTokenizer tok = new X509NameTokenizer(name);
		Properties props = tok.toProperties();			
		char nameToken = tok.getOptimalNameToken();			
		StringBuilder buf = new StringBuilder(name.length());
		String[] propertyNames = new String[] { "CN", "OU", "O", "C" };
		
		for (String propertyName : propertyNames)
		{
			String propertyValue = (String)props.remove(propertyName);
			
			if (propertyValue != null)
			{
				if (buf.length() > 0)
					buf.append(nameToken).append(' ');
					
				buf.append(propertyName).append("=");
				buf.append(propertyValue);
			}
		}
		
		if (props.size() > 0)
		{
			for (Map.Entry<Object,Object> entry : props.entrySet())
			{
				if (buf.length() > 0)
					buf.append(nameToken).append(' ');
					
				String propertyName = (String)entry.getKey();
				String propertyValue = (String)entry.getValue();
				
				buf.append(propertyName).append('=');
				buf.append(propertyValue);
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns the file name of the keystore.
	 */
	public String getKeyStoreName()
	{
		return m_keyStoreFile.getName();
	}

	/**
	 * Returns the file of this keystore.
	 */
	public File getKeyStoreFile()
	{
		return m_keyStoreFile;
	}

	/** Loads a keystore file at path with the specified password. */
	public synchronized void reload(char[] password) throws IOException, NoSuchAlgorithmException, CertificateException
	{
		InputStream inputStream = null;
		
		try
		{
			setPassword(password);
			
			if (m_keyStoreFile.exists())
			{
				inputStream = new FileInputStream(m_keyStoreFile);
			}
			else
			{
				inputStream = null;
			}
			m_keyStore.load(inputStream, getPassword());
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					LOGGER.error("Could not close the input stream", e);
				}
			}
		}
	}

	/** Returns the path of the keystore containing a private key entry matching the subject name. */
	public static String getSubjectKeystoreName(String subjectDN) throws IOException, KeyStoreException,
		NoSuchAlgorithmException, CertificateException
	{
		if (subjectDN == null)
		{
			throw new IllegalArgumentException("Subject DN must not be null");
		}
		else
		{
			String compareStr = subjectDN.toLowerCase();
			Iterator<KeyStoreManager> keyStores = KeyStoreManager.getKeyStores();
			
			while (keyStores.hasNext())
			{
				KeyStoreManager ksm = keyStores.next();
				Iterator<String> iteKeys = ksm.getPrivateKeyAliases();
					
				while (iteKeys.hasNext())
				{
					if (compareStr.equals(iteKeys.next()))
					{
						return ksm.getKeyStoreFile().getCanonicalPath();
					}
				}
			}
			return null;
		}
	}

	/** Flushes keystore to disk. */
	public synchronized void flush() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		if (!m_keyStoreFile.exists())
		{
			File parentDir = m_keyStoreFile.getParentFile();
			
			if (parentDir != null)
			{
				if (!parentDir.exists())
				{
					parentDir.mkdirs();
				}
			}
		}

		try (OutputStream out = new FileOutputStream(m_keyStoreFile))
		{
			m_keyStore.store(out, getPassword());
		}
	}

	/**
	 * Changes the password of keystore.
	 * @param oldPW the old password
	 * @param newPW the new password
	 */
	public synchronized void changePassword(char[] oldPW, char[] newPW) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, CertificateException
	{
		if (newPW == null || newPW.length < MIN_PASSWORD_LENGTH)
		{
			throw new KeyStoreException("Invalid password");
		}
		else
		{
			byte[] savePW;

			savePW = m_pw;
			setPassword(oldPW);
				
			byte[] cmpPW = m_pw;
				
			m_pw = savePW;
				
			if (m_pw.length != cmpPW.length || !Arrays.equals(m_pw, cmpPW))
			{
				throw new KeyStoreException("Invalid password");
			}
			else
			{					
				char[] oldpwChars = getPassword();
				
				setPassword(newPW);

				char[] newpwChars = getPassword();

				Iterator<String> keys = getPrivateKeyAliases();
							
				while (keys.hasNext())
				{
					String alias = keys.next();
								
					// re-protect each private key with the new password
					m_keyStore.setKeyEntry(alias, m_keyStore.getKey(alias, oldpwChars),
						newpwChars, m_keyStore.getCertificateChain(alias));
				}
				flush();
			}
		}
	}
	
	public Certificate getLocalSystemCertificate() throws KeyStoreException
	{
		return getCertificate(LOCALSYSTEM_SUBJECT_NAME);
	}

	/** Return a certificate having the specified subject name. */
	@Override
	public Certificate getCertificate(String subjectName) throws KeyStoreException
	{
		return m_keyStore.getCertificate(subjectName);
	}

	/** Returns the certificate chain for the given alias in the keystore. */
	public Certificate[] getCertificateChain(String alias) throws KeyStoreException
	{
		return m_keyStore.getCertificateChain(alias);
	}

	/** Returns the local system private key. */
	public PrivateKey getLocalSystemPrivateKey()
	{
		return getPrivateKey(LOCALSYSTEM_SUBJECT_NAME);
	}

	/** Return a private key having the specified subject name. */
	@Override
	public PrivateKey getPrivateKey(String subjectName)
	{
		try
		{
			return (PrivateKey)m_keyStore.getKey(subjectName, getPassword());
		}
		catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Returns the aliases of the certificates in this keystore. */
	@Override
	public Iterator<String> getCertificateAliases() throws KeyStoreException
	{
		Enumeration<String> aliases = m_keyStore.aliases();
		List<String> aliasList = new ArrayList<>();

		while (aliases.hasMoreElements())
		{
			String name = aliases.nextElement();

			if (m_keyStore.isCertificateEntry(name))
			{
				aliasList.add(name);
			}
			else if (m_keyStore.isKeyEntry(name) && m_keyStore.getCertificateChain(name) != null)
			{
				aliasList.add(name);
			}
		}

		return aliasList.iterator();
	}

	/** Returns the private key aliases in this keystore. */
	@Override
	public Iterator<String> getPrivateKeyAliases() throws KeyStoreException
	{
		Enumeration<String> aliases = m_keyStore.aliases();
		List<String> aliasList = new ArrayList<>();

		while (aliases.hasMoreElements())
		{
			String name = aliases.nextElement();

			if (m_keyStore.isKeyEntry(name))
			{
				aliasList.add(name);
			}
		}
		return aliasList.iterator();
	}

	@Override
	public SSLContext getSSLContext(String subjectDN)
	{
		return getSSLContext(subjectDN, false);
	}

	/** Returns a SSLContext configured with a key manager using the certificate of the given subjectDN. */
	public SSLContext getSSLContext(String subjectDN, boolean trustEveryone)
	{
		return getSSLContext(subjectDN, trustEveryone, CryptoModes.Mode.STANDARD);
	}

	/** Returns a SSLContext configured with a key manager using the certificate of the given subjectDN. */
	@Override
	public SSLContext getSSLContext(String subjectDN, boolean trustEveryone, CryptoModes.Mode cryptoMode)
	{
		try
		{
			if (getCertificate(subjectDN) == null)
			{
				return null; // no certificate installed for SSL
			}
			else
			{
				KeyManager[] keyMgrs = new KeyManager[] { new X509KeyManagerImpl(this, subjectDN) };
				TrustManager[] trustMgrs;
	
				if (trustEveryone)
				{
					trustMgrs = new TrustManager[] { new X509TrustAllManager() };
				}
				else
				{
					trustMgrs = new TrustManager[] { new X509KeyStoreTrustManager(this) };
				}

				SecureRandom secureRandom = CryptoModes.createSecureRandom(cryptoMode);

				SSLContext sslContext;
				if (cryptoMode == CryptoModes.Mode.FIPS_140_2)
				{
					sslContext = SSLContext.getInstance("TLS", CryptoModes.getFIPSJSSEProvider());
				}
				else
				{
					sslContext = SSLContext.getInstance("SSL");
				}

				sslContext.init(keyMgrs, trustMgrs, secureRandom);
				return sslContext;
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e);
		}
	}

	/** Creates and returns a new X509 certificate. */
	public Certificate createCertificate
		(
			String issuerName,
			String subjectName,
			String fqdn,
			int keyBitSize,
			Calendar expDate,
			String alias,
			CryptoModes.Mode cryptoMode
		) throws IOException, CertificateException, InvalidKeyException, KeyStoreException,
			NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException
	{
		return CertificateGenerator.generateCertificate(m_keyStore,
			getPassword(), issuerName, subjectName, fqdn, keyBitSize, expDate,
			alias, cryptoMode);
	}

	/** Removes a key entry/chain from a keystore, leaving only its certificate as a trusted entry. */
	public boolean deleteKeyFromEntry(String alias) throws KeyStoreException
	{
		Certificate cert = m_keyStore.getCertificate(alias);
		
		if (cert != null)
		{
			m_keyStore.deleteEntry(alias);
			m_keyStore.setCertificateEntry(alias, cert);
			return true;
		}
		else
			return false;
	}

	/** Adds a private key entry with the given certificate into this keystore. */
	public void createPrivateKeyEntry(String alias, Certificate cert, PrivateKey pkey) throws KeyStoreException
	{
		m_keyStore.setKeyEntry(alias, pkey, getPassword(), new Certificate[] { cert } );
	}

	/** Adds the given certificate as a trusted certificate entry into this keystore. */
	public void createTrustedCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		m_keyStore.setCertificateEntry(alias, cert);
	}

	/** Deletes the current entry of the specified alias and adds the new one with the specified certificates and the original private key. */
	public void replaceKeyCertificate(String alias, Certificate[] cert) throws KeyStoreException
	{
		if (alias == null)
		{
			throw new IllegalArgumentException("Alias must not be null");
		}
		else if (cert == null || cert.length == 0)
		{
			throw new IllegalArgumentException("Certificate chain cannot be null or empty");
		}
		else
		{
			PrivateKey pKey = getPrivateKey(alias);
			if (pKey != null) {
				m_keyStore.deleteEntry(alias);
				m_keyStore.setKeyEntry(alias, pKey, getPassword(), cert);
			}
		}
	}

	/** Returns a date corresponding to the specified number of years hence. */
	public static Calendar getDateYearsHence(int years)
	{
		GregorianCalendar cal;

		cal = new GregorianCalendar();
		cal.add(Calendar.YEAR, years);

		return cal;
	}

	/** Returns a date 1 year hence. */
	public static Calendar getDateNextYear()
	{
		return getDateYearsHence(1);
	}

	/**
	 * Validates a certificate chain against this keystore's trusted CA certificates. No CRL's or OCSPs are checked.
	 *
	 * @param keystorePaths the list of file paths pointing to the keystore containing Trusted Certificates
	 * @throws CertificateException if keystore files cannot be loaded or certificates within are invalid
	 * @throws IllegalArgumentException if the chain is empty
	 * @return a PKIXCertPathValidatorResult if the validation is successful
	 */
	public PKIXCertPathValidatorResult validateCertificateChain(X509Certificate[] chain, List<File> keystorePaths)
			throws KeyStoreException, InvalidAlgorithmParameterException, CertificateException, NoSuchAlgorithmException,
			CertPathValidatorException, IOException {
		if (chain.length < 1) {
			throw new IllegalArgumentException("The certificate chain cannot be empty.");
		} else {
				//check if the last certificate is self-signed
				X509Certificate lastCert =  chain[chain.length - 1];
				//if the list contains more than one cert and the last one is self-signed, strip it
				X509Certificate[] chainToUse = chain;
				if (lastCert.getSubjectDN().equals(lastCert.getIssuerDN()) && chain.length - 1 > 0) {
					chainToUse = Arrays.copyOf(chain, chain.length - 1);
				}


				PKIXParameters params = loadTrustedCertificateKeystores(keystorePaths);
				params.setRevocationEnabled(false);

				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				CertPath certPath = certFactory.generateCertPath(Arrays.asList(chainToUse));

				CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
				return (PKIXCertPathValidatorResult) certPathValidator.validate(certPath, params);
		}
	}

	private KeyStoreManager(File storeFile, String storeType, char[] password)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		m_keyStoreFile = storeFile;
		m_keyStore = KeyStore.getInstance(storeType);
		reload(password);
	}

	/**
	 * Loads the given web keystore and all of the trusted keystores for evaluation of the certificate chain.
	 *
	 * @param keystorePaths the list of file paths pointing to the keystore containing Trusted Certificates
	 * @throws NoSuchAlgorithmException the keystore could not be loaded
	 * @throws CertificateException some certificates from the chain could not be loaded
	 * @throws IOException the keystore could not be loaded
	 * @return a PKIXParams object of all certificates from the keystore and all the trusted keystores
	 */
	private PKIXParameters loadTrustedCertificateKeystores(List<File> keystorePaths)
			throws NoSuchAlgorithmException, CertificateException, IOException, KeyStoreException {
		KeyStore combinedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
		combinedKeystore.load(null);

		//add all entries from the web keystore to the keystore used to validate the certificate chain
		Enumeration<String> webKeystoreAliases = m_keyStore.aliases();
		while (webKeystoreAliases.hasMoreElements()) {
			String alias = webKeystoreAliases.nextElement();
			combinedKeystore.setCertificateEntry(alias, m_keyStore.getCertificate(alias));
		}

		if (keystorePaths != null) {
			for (File keystoreFile : keystorePaths) {
				if (keystoreFile.exists() && keystoreFile.isFile() ) {
					KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
					//try to load the keyFile certificates. If it fails we still try the others
					try (FileInputStream keystoreStream = new FileInputStream(keystoreFile)) {
						keyStore.load(keystoreStream, null);
					} catch (IOException e) {
						LOGGER.error("Could not load read the keystore file {}", keystoreFile, e);
						continue;
					}

					Enumeration<String> aliases = keyStore.aliases();
					//add all the keystore aliases to the list of trusted certificates
					while (aliases.hasMoreElements()) {
						String alias = aliases.nextElement();
						combinedKeystore.setCertificateEntry(alias, keyStore.getCertificate(alias));
					}
				}
			}
		}

		PKIXParameters pkixParameters;

		try {
			pkixParameters = new PKIXParameters(combinedKeystore);
		} catch (InvalidAlgorithmParameterException exception) {
			// only the case when the passed keystore is not TrustAnchor
			pkixParameters = null;
		}
		return pkixParameters;
	}

	private void setPassword(char[] password)
	{
		if (password == null || password.length == 0)
		{
			m_pw = null;
		}
		else
		{
			try
			{
				synchronized (ms_pwEncryptor)
				{
					m_pw = ms_pwEncryptor.doFinal(Bytes.getUTF8Bytes(password));
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	private static String getDisabledAlgorithms(File sslDir)
	{
		BufferedReader bufferedReader = null;
		try (FileInputStream fStream = new FileInputStream(new File(sslDir, "disabledAlgorithms")))
		{
			bufferedReader = new BufferedReader(new InputStreamReader(fStream, "US-ASCII"));
			String tmp;
			StringBuilder disabledAlgs = new StringBuilder();
			while((tmp = bufferedReader.readLine()) != null)
			{
				if(!tmp.trim().isEmpty() && Pattern.matches("^(SSL|TLS)_[A-Za-z0-9_]+$", tmp.trim()))
				{
					disabledAlgs.append(tmp.trim()).append(", ");
				}
			}
			if(disabledAlgs.length() > 0)
			{
				tmp = disabledAlgs.toString();
				return tmp.substring(0, tmp.length()-2);
			}
			return null;
		}
		catch (IOException e)
		{
			LOGGER.error("Error when reading disabledAlgorithms file", e);
			return null;
		}
		finally
		{
			try
			{
				if(bufferedReader != null)
					bufferedReader.close();
			}
			catch (IOException e)
			{
				LOGGER.error("Cannot close the buffered reader", e);
			}
		}
	}

	private char[] getPassword()
	{
		if (m_pw == null)
			return null;

		try
		{
			byte[] decrBytes;

			synchronized (ms_pwDecryptor)
			{
				decrBytes = ms_pwDecryptor.doFinal(m_pw);
			}

			ByteArrayInputStream in = new ByteArrayInputStream(decrBytes);
			InputStreamReader rdr = new InputStreamReader(in, "UTF8");
			char[] pwChars = new char[decrBytes.length];
			int charsRead = 0;

			while (rdr.ready())
			{
				int curRead = rdr.read(pwChars, charsRead, pwChars.length - charsRead);

				if (curRead == -1)
				{
					break;
				}
				charsRead += curRead;
			}

			if (charsRead < pwChars.length)
			{
				char[] tmpChars = new char[charsRead];

				System.arraycopy(pwChars, 0, tmpChars, 0, charsRead);
				Arrays.fill(pwChars, '\000');
				pwChars = tmpChars;
			}
			return pwChars;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private KeyStore m_keyStore;
	private File m_keyStoreFile;
	private byte[] m_pw;

	private final static int MIN_PASSWORD_LENGTH = 6;
	private final static String LOCALSYSTEM_SUBJECT_NAME = "CN=LocalSystem";

	private static final Map<String,KeyStoreManager> ms_ksmInstances = new HashMap<String,KeyStoreManager>();
	private static boolean ms_initedProviders; 
	private static Cipher ms_pwEncryptor;
	private static Cipher ms_pwDecryptor;
	private static final Logger LOGGER = LoggerFactory.getLogger(KeyStoreManager.class);

	static
	{
		if (!KeyStoreManager.ms_initedProviders)
		{
			initSecurityProviders();
		}
		
		try
		{
			CryptoModes.Mode cryptoMode = FIPSMode.getCryptoMode();
			SecureRandom secureRandom = CryptoModes.createSecureRandom(cryptoMode);

			byte[] ivBytes = new byte[8];
			secureRandom.nextBytes(ivBytes);

			IvParameterSpec ivParam = new IvParameterSpec(ivBytes);

			KeyGenerator keyGen = CryptoModes.getKeyGenerator("DESede", cryptoMode);

			ms_pwEncryptor = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", cryptoMode);
			ms_pwDecryptor = CryptoModes.getCipher("DESede/CBC/PKCS5Padding", cryptoMode);

			keyGen.init(112, secureRandom);

			SecretKey key = keyGen.generateKey();

			ms_pwEncryptor.init(Cipher.ENCRYPT_MODE, key, ivParam);
			ms_pwDecryptor.init(Cipher.DECRYPT_MODE, key, ivParam);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		// ensure providers are correct for rest of application
		KeyStoreManager.initSecurityProviders();
	}
}
