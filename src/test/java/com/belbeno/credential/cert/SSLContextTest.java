/*
 * Runs real TLS handshakes over the loopback address between SSLContexts that KeyStoreManager and
 * ChainedKeyStoreManager build from test keystores, and checks which peers are accepted. Each test
 * goes through exchange, where the server requires a client certificate and each side checks the
 * other's subject, so a refused handshake reaches the test as an IOException. The keystores are
 * made once per class and shared: ms_ksm holds the Acme CA with server and client certificates,
 * and ms_other holds a separate CA with one stranger. expiredPeerIsRefused adds a certificate to
 * ms_ksm, and it stays there for the rest of the class.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.credential.CryptoModes;
import com.belbeno.credential.FIPSMode;
import com.rsa.jsse.JsseProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SSLContextTest {
    private static final String CA = "CN=TLS CA, O=Acme, C=US";
    private static final String SERVER = "CN=server, O=Acme, C=US";
    private static final String CLIENT = "CN=client, O=Acme, C=US";
    private static final String STRANGER = "CN=stranger, O=Other, C=US";
    private static KeyStoreManager ms_ksm;
    private static KeyStoreManager ms_other;

    @BeforeAll
    static void createKeyStores() throws Exception {
        ms_ksm = TestStores.create("tls.jks", CA, SERVER, CLIENT);
        ms_other = TestStores.create("tls-other.jks", "CN=Other CA, O=Other, C=US", STRANGER);
    }

    /**
     * A server with needClientAuth on the loopback address reads a line and answers with the client's subject.
     *
     * @return The answer, after the client checked that it saw the server's subject.
     */
    private static String exchange(SSLContext server, SSLContext client) throws Exception {
        // Port 0 asks for a free port, and a backlog of 1 is enough because this method connects
        // one client; binding to loopback keeps the test off the network.
        try (SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 1,
                InetAddress.getLoopbackAddress())) {
            listener.setNeedClientAuth(true);
            // Without this timeout, accept would block for good if the client never reached the
            // server; with it, accept throws after 10 seconds and the server task ends.
            listener.setSoTimeout(10000);
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) listener.accept()) {
                    socket.setSoTimeout(10000);
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    // The answer is the received line plus the client's subject, for example
                    // "hello CN=client, O=Acme, C=US", so the test sees whom the server
                    // authenticated.
                    new PrintWriter(socket.getOutputStream(), true).println(line + " " + KeyStoreManager.getFixedUpCertName(socket.getSession().getPeerPrincipal()));
                } catch (IOException e) {
                    // the client sees the refusal
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(listener.getInetAddress(), listener.getLocalPort())) {
                socket.setSoTimeout(10000);
                new PrintWriter(socket.getOutputStream(), true).println("hello");
                String answer = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                // A server that drops the connection after a failed handshake gives null here, and
                // turning that into an IOException makes every refusal look the same to
                // assertThrows.
                if (answer == null) {
                    throw new IOException("connection closed");
                }
                assertEquals(SERVER, KeyStoreManager.getFixedUpCertName(socket.getSession().getPeerPrincipal()));
                return answer;
            } finally {
                // Waits up to 20 seconds for the server task before the listener is closed, so an
                // accept is not left running into the next test.
                served.get(20, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void clientAndServerOfOneKeyStoreShakeHands() throws Exception {
        assertEquals("hello CN=client, O=Acme, C=US", exchange(ms_ksm.getSSLContext(SERVER), ms_ksm.getSSLContext(CLIENT)));
    }

    @Test
    void peerNotInTheKeyStoreIsRefusedUnlessTrustEveryone() throws Exception {
        SSLContext stranger = ms_other.getSSLContext(STRANGER, true);

        // The stranger context also passes true, so only the server's flag differs between the two
        // exchanges; without that flag the server refuses a client whose CA is only in ms_other.
        assertThrows(IOException.class, () -> exchange(ms_ksm.getSSLContext(SERVER), stranger));
        assertEquals("hello " + STRANGER, exchange(ms_ksm.getSSLContext(SERVER, true), stranger));
    }

    @Test
    void expiredPeerIsRefused() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The expiry argument is yesterday where TestStores passes next year, and the certificate
        // is added to the shared ms_ksm without a flush.
        ms_ksm.createCertificate(CA, "CN=expired, O=Acme, C=US", "localhost", 1024, yesterday, null, CryptoModes.Mode.STANDARD);

        assertThrows(IOException.class, () -> exchange(ms_ksm.getSSLContext(SERVER), ms_ksm.getSSLContext("CN=expired, O=Acme, C=US")));
    }

    @Test
    void chainedKeyStoresShakeHands() throws Exception {
        KeyStoreManager servers = TestStores.create("tls-servers.jks", CA, SERVER);
        KeyStoreManager clients = TestStores.create("tls-clients.jks", "CN=Client CA, O=Acme, C=US", CLIENT);
        // The server and client certificates come from different CAs in different files, so the
        // handshake succeeds only if the chained manager finds keys and trusted CAs across both
        // stores.
        ChainedKeyStoreManager chained = new ChainedKeyStoreManager(new IKeyStoreManager[]{servers, clients});

        assertEquals("hello " + CLIENT, exchange(chained.getSSLContext(SERVER), chained.getSSLContext(CLIENT)));
        // An unknown subject gives null rather than an exception, for the chained manager and the
        // plain one alike.
        assertNull(chained.getSSLContext("CN=unknown"));
        assertNull(ms_ksm.getSSLContext("CN=unknown"));
    }

    @Test
    void fipsModeShakesHandsThroughJsseProvider() throws Exception {
        // The property is set before FIPSMode.init and cleared in finally, so it does not leak
        // into later tests.
        System.setProperty("fipsMode", "1");
        try {
            FIPSMode.init();
            SSLContext server = ms_ksm.getSSLContext(SERVER, false, CryptoModes.Mode.FIPS_140_2);
            // Checks that the FIPS context comes from JsseProvider rather than the default JSSE
            // provider before any handshake is tried.
            assertInstanceOf(JsseProvider.class, server.getProvider());
            assertEquals("hello " + CLIENT, exchange(server, ms_ksm.getSSLContext(CLIENT, false, CryptoModes.Mode.FIPS_140_2)));
        } finally {
            System.clearProperty("fipsMode");
        }
    }
}
