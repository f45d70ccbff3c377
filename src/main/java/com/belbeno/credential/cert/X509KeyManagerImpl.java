package com.belbeno.credential.cert;

import java.net.Socket;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509KeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509KeyManagerImpl implements X509KeyManager {

    // Private Static Constants

    private static final Logger LOGGER = LoggerFactory.getLogger(X509KeyManagerImpl.class);

    // Private Fields

    private final IKeyStoreManager m_keyStoreMgr;
    private final String m_subjectDN;

    // Public Constructor(s)

    /**
     * Main (and only constructor)
     *
     * @param ksm
     *            The keystore manager being used to store the certificates
     * @param subject
     *            The subject distinguished name used as the key alias
     */
    X509KeyManagerImpl(IKeyStoreManager ksm, String subject) {
        if (ksm == null) {
            throw new IllegalArgumentException("Keystore manager must not be null");
        }
        m_keyStoreMgr = ksm;
        if (subject != null) {
            m_subjectDN = subject;
        } else {
            throw new IllegalArgumentException("subject == null");
        }

    }

    // Public Methods

    /** Choose the best alias
     * {@inheritDoc}
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        if (keyType == null) {
            return null;
        }

        for (String type : keyType) {
            String clientAlias = chooseClientAlias(type, issuers);
            if (clientAlias != null) {
                return clientAlias;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        return chooseServerAlias(keyType, issuers);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public String chooseClientAlias(String keyType, Principal[] issuers) {
        return getSubject(keyType, issuers);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public String chooseServerAlias(String keyType, Principal[] issuers) {
        return getSubject(keyType, issuers);
    }

    /** Gets client aliases.
     * {@inheritDoc}
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {getSubject(keyType, issuers)};

    }

    /** Gets server aliases.
     * {@inheritDoc}
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return new String[] {getSubject(keyType, issuers)};

    }

    /**
     * Gets a specific certificate for a given alias.
     *
     * @param alias
     *            The alias name
     *
     * @return The certificate, a X509Certificate object if found, otherwise null.
     */
    @Deprecated
    public X509Certificate getCertificate(String alias) {
        try {
            return (X509Certificate)m_keyStoreMgr.getCertificate(alias);
        } catch (KeyStoreException e) {
            LOGGER.error("Could not get the certificate for alias {}", alias, e);
        }
        return null;

    }

    /**
     * {@inheritDoc}
     *
     * Get chain of certificates for a given alias, given the issuer certificates.
     *
     * Iterate over to get 1...*(n-1) issuer certificates
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {

        if (alias == null) {
            return null;
        }

        List<X509Certificate> certList = new ArrayList<>();

        try {
            X509Certificate cert = (X509Certificate)m_keyStoreMgr.getCertificate(alias);

            while (cert != null) {

                certList.add(cert);

                String subject = KeyStoreManager.getFixedUpCertName(cert.getSubjectDN());
                String issuer = KeyStoreManager.getFixedUpCertName(cert.getIssuerDN());

                if (subject.equals(issuer)) {
                    // assume the last one in the chain
                    break;
                } else {
                    cert = (X509Certificate)m_keyStoreMgr.getCertificate(issuer);
                }
            }

        } catch (KeyStoreException e) {
            LOGGER.error("There was a problem getting the certificate", e);
        }

        X509Certificate[] certArray = new X509Certificate[certList.size()];
        if (!certList.isEmpty()) {
            certList.toArray(certArray);
        }
        return certArray;
    }

    /**
     * Gets private key. Only the configured subject alias has a key.
     *
     * @param alias
     *            The alias name
     *
     * @return The private key, or null if the alias is not the subject
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {
        if (!m_subjectDN.equals(alias)) {
            return null;
        }

        return m_keyStoreMgr.getPrivateKey(m_subjectDN);

    }

    // Private Methods
    /**
     * <p/>
     * This is used to match Distinguished names (e.g., "CN=HelloWorld, C=US"). You need be
     * careful here since you can have the same DN but reordered.
     *
     * @param keyType
     *            Expected to be "RSA"
     * @param issuers
     *            The accepted issuer principals.
     *
     * @return The subject name if it matches, otherwise null
     */
    private String getSubject(String keyType, Principal[] issuers) {
        if (!"RSA".equals(keyType)) {
            return null;
        }

        int issuerSize = (issuers == null) ? 0 : issuers.length;
        if (issuerSize == 0) {
            return m_subjectDN;
        }

        X509Certificate cert = getCertificate(m_subjectDN);
        if (cert == null) {
            return null;
        }

        String issuerDN = KeyStoreManager.getFixedUpCertName(cert.getIssuerDN());
        for (int i = 0; i < issuerSize; ++i) {
            String issuer = KeyStoreManager.getFixedUpCertName(issuers[i]);

            if (issuerDN.equals(issuer)) {
                return m_subjectDN;
            }
        }

        return null;
    }

}
