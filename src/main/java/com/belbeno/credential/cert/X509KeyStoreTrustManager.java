/*
 * Decides trust for peer certificate chains by comparing them with certificates held in an
 * IKeyStoreManager, looked up by subject name. checkClientTrusted, checkServerTrusted and the
 * deprecated boolean forms all go through one private check, so clients and servers are judged
 * alike and authType plays no part. getAcceptedIssuers builds its array from every keystore alias
 * on the first successful call, then hands out copies of that cached array; nothing resets it, so
 * it reflects the keystore as it was at that call.
 */
package com.belbeno.credential.cert;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509KeyStoreTrustManager implements X509TrustManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(X509KeyStoreTrustManager.class);

    private final IKeyStoreManager m_keystore;
    /**
     * Null until getAcceptedIssuers first succeeds; volatile so the double-checked lazy build
     * there lets other threads see the filled array without taking the lock.
     */
    private volatile X509Certificate[] m_acceptedIssuers;

    /**
     * Main (and only constructor)
     *
     * @param keystore
     *            The keystore to retrieve the certs from
     */
    public X509KeyStoreTrustManager(IKeyStoreManager keystore) {
        if (keystore == null) {
            throw new IllegalArgumentException("Keystore must be specified");
        }
        m_keystore = keystore;
        m_acceptedIssuers = null;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        try {
            if (m_acceptedIssuers == null) {
                // The second null test inside the lock keeps two threads that both saw null from
                // building the array twice.
                synchronized (this) {
                    if (m_acceptedIssuers == null) {
                        List<X509Certificate> certificates = new ArrayList<>();
                        Iterator<String> ite = m_keystore.getCertificateAliases();
                        while (ite.hasNext()) {
                            certificates.add((X509Certificate)m_keystore.getCertificate(ite.next()));
                        }
                        // With no aliases the result is an empty array, not null.
                        X509Certificate[] acceptedIssuers = new X509Certificate[certificates.size()];
                        if (!certificates.isEmpty()) {
                            certificates.toArray(acceptedIssuers);
                        }
                        m_acceptedIssuers = acceptedIssuers; // published only once filled
                    }
                }
            }
        } catch (KeyStoreException e) {
            // getAcceptedIssuers cannot declare KeyStoreException, so the failure surfaces
            // unchecked; m_acceptedIssuers stays null and the next call tries again.
            throw new RuntimeException(e);
        }
        // The clone keeps callers from altering the shared cached array.
        return m_acceptedIssuers.clone();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (!isTrustedCertChain(chain)) {
            throw new CertificateException("Unable to verify client certificate");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (!isTrustedCertChain(chain)) {
            throw new CertificateException("Unable to verify server certificate");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean isClientTrusted(X509Certificate[] chain) {
        return isTrustedCertChain(chain);
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean isServerTrusted(X509Certificate[] chain) {
        return isTrustedCertChain(chain);
    }

    /**
     * Checks the certificates of the chain against the keystore, looked up by subject.
     *
     * @param chain
     *            The certificate chain to check.
     *
     * @return true if a certificate of the chain equals the one stored in the keystore under its
     *         subject, each certificate up to it is valid now, and each before it is issued and
     *         signed by the next one, otherwise false.
     */
    private boolean isTrustedCertChain(final X509Certificate[] chain) {
        boolean haveMatch = false;
        try {
            // The loop stops at the first certificate found in the keystore. Example, chain [leaf,
            // intermediate, root] with only the intermediate stored: the leaf's validity is
            // checked, then the intermediate's, the leaf's issuer is compared with the
            // intermediate's subject and the leaf's signature verified with its key, and the
            // lookup then matches, giving true; the root is never examined. An empty chain gives
            // false; a null chain throws NullPointerException.
            for (int i = 0; i < chain.length && !haveMatch; i++) {
                X509Certificate certificate = chain[i];
                certificate.checkValidity();
                if (i > 0) {
                    if (!chain[i - 1].getIssuerX500Principal().equals(certificate.getSubjectX500Principal())) {
                        throw new CertificateException("Certificate " + (i - 1) + " of the chain is not issued by the next one");
                    }
                    chain[i - 1].verify(certificate.getPublicKey());
                }
                String subject = KeyStoreManager.getFixedUpCertName(certificate.getSubjectDN());
                X509Certificate cert = (X509Certificate)m_keystore.getCertificate(subject);

                if (cert != null) {
                    // A differing certificate stored under the same subject is logged but does not
                    // end the loop, so a later certificate in the chain can still match.
                    if (cert.equals(certificate)) {
                        haveMatch = true;
                    } else {
                        LOGGER.error("*** Certificate appears to be forged *** ");
                        LOGGER.error("*** Local certificate: {} Remote certificate {}", cert, certificate);
                    }
                }
            }
        } catch (KeyStoreException e) {
            LOGGER.error("There was a problem retrieving a certificate", e);
        } catch (GeneralSecurityException e) {
            LOGGER.error("The certificate chain could not be verified", e);
        }
        // A match is only set in an iteration that finishes without exception, so an expired
        // certificate, broken link or keystore failure leaves this false.
        return haveMatch;

    }
}
