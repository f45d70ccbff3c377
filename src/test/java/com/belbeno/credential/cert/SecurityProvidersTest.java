/*
 * Checks that shutdownSecurityProviders removes the SunJCE and SunJSSE providers, and that
 * initSecurityProviders puts them back and sets jdk.tls.disabledAlgorithms from a file below
 * ../plugins/conf/ssl.
 */
package com.belbeno.credential.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.junit.jupiter.api.Test;

class SecurityProvidersTest {
    @Test
    void initAfterShutdownAppliesDisabledAlgorithmsAndRestoresTheProviders() throws Exception {
        File file = new File("../plugins/conf/ssl/disabledAlgorithms");
        file.getParentFile().mkdirs();
        // Only the first line names an algorithm, and the expected property value shows that the
        // other line and the blank lines are dropped.
        Files.writeString(file.toPath(), "TLS_RSA_WITH_NULL_SHA\nnot an algorithm\n\n");
        // The old value is restored in finally because Security properties hold for the whole JVM.
        String disabled = Security.getProperty("jdk.tls.disabledAlgorithms");
        try {
            KeyStoreManager.shutdownSecurityProviders();
            assertNull(Security.getProvider("SunJCE"));
            assertNull(Security.getProvider("SunJSSE"));

            KeyStoreManager.initSecurityProviders();
            assertEquals("TLS_RSA_WITH_NULL_SHA", Security.getProperty("jdk.tls.disabledAlgorithms"));
            assertNotNull(Security.getProvider("SunJCE"));
            assertNotNull(Security.getProvider("SunJSSE"));
        } finally {
            Security.setProperty("jdk.tls.disabledAlgorithms", disabled);
            Files.delete(file.toPath());
            Files.delete(file.getParentFile().toPath());
        }
    }
}
