/*
 * Accepts every certificate chain: each check method, including the Socket and SSLEngine
 * overloads, returns without looking at its arguments, the deprecated boolean forms return true,
 * and no issuers are advertised.
 */
package com.belbeno.credential.cert;

import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * This is used to trust all certificates, for things like ssl/https.
 */
public class X509TrustAllManager extends X509ExtendedTrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, Socket socket) {

    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s, SSLEngine sslEngine) {

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // An empty array tells the peer no particular issuers are requested.
        return new X509Certificate[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean isClientTrusted(X509Certificate[] chain) {
        // Always true, matching the empty check methods.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Deprecated
    public boolean isServerTrusted(X509Certificate[] chain) {
        return true;
    }

}
