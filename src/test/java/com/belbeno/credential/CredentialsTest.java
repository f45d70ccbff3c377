/*
 * Checks credential chaining, where each credential can link to one following credential that is
 * walked with hasNextCredential and nextCredential. It also checks equality, hashing, Java
 * serialization and the string form of user and chainable credentials.
 */
package com.belbeno.credential;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class CredentialsTest {
    @Test
    void chainsAndWalksCredentials() {
        UserCredentials first = new UserCredentials("joe", "pw", "corp");
        ChainableCredentials second = new ChainableCredentials("joe", "123456", "OTP");

        // chainCredential returns the credential it was given, so the link can be used straight
        // away.
        assertSame(second, first.chainCredential(second));
        assertTrue(first.hasNextCredential());
        assertSame(second, first.nextCredential());
        assertFalse(second.hasNextCredential());

        // A second link on a credential that already has one is refused with IllegalStateException
        // rather than replacing it, and a null link is refused with IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> first.chainCredential(new ChainableCredentials("a", "b", "c")));
        assertThrows(IllegalArgumentException.class, () -> second.chainCredential(null));
    }

    @Test
    void typeNoneEndsTheChain() {
        ChainableCredentials creds = new ChainableCredentials("joe", "pw", "Basic");
        // A link of type none is accepted but not reported as a next credential, so it ends the
        // chain.
        creds.chainCredential(new ChainableCredentials("", "", "none"));
        assertFalse(creds.hasNextCredential());
    }

    @Test
    void equalityCoversUidPasswordRealmAndChain() {
        UserCredentials creds = new UserCredentials("joe", "pw", "corp");
        UserCredentials same = new UserCredentials("joe", "pw", "corp");
        assertEquals(creds, same);
        assertEquals(creds.hashCode(), same.hashCode());

        assertNotEquals(creds, new UserCredentials("jim", "pw", "corp"));
        assertNotEquals(creds, new UserCredentials("joe", "pw2", "corp"));
        assertNotEquals(creds, new UserCredentials("joe", "pw", "other"));
        // For chainable credentials the type takes part in equality, just as the realm does for
        // user credentials.
        assertNotEquals(new ChainableCredentials("joe", "pw", "Basic"), new ChainableCredentials("joe", "pw", "Digest"));

        // The chain is part of equality: a chained and an unchained credential differ, equal links
        // make them equal again, and a link with another password makes them differ.
        same.chainCredential(new ChainableCredentials("joe", "1", "OTP"));
        assertNotEquals(creds, same);
        creds.chainCredential(new ChainableCredentials("joe", "1", "OTP"));
        assertEquals(creds, same);
        UserCredentials other = new UserCredentials("joe", "pw", "corp");
        other.chainCredential(new ChainableCredentials("joe", "2", "OTP"));
        assertNotEquals(creds, other);
    }

    @Test
    void chainedCredentialsSerialize() throws Exception {
        UserCredentials creds = new UserCredentials("joe", "pw", "corp");
        creds.chainCredential(new ChainableCredentials("joe", "1", "OTP"));

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bout)) {
            out.writeObject(creds);
        }
        // Round trip through Java serialization; the copy must be equal and must still carry its
        // chained link.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();

        assertEquals(creds, copy);
        assertTrue(((UserCredentials) copy).hasNextCredential());
    }

    @Test
    void stringFormHidesThePassword() {
        // The password is shown as four asterisks. User credentials print their realm, and
        // chainable credentials print their type.
        assertEquals("uid[joe] pw[****] realm[corp]", new UserCredentials("joe", "s3cret", "corp").toString());
        assertEquals("uid[joe] pw[****] type[OTP]", new ChainableCredentials("joe", "123456", "OTP").toString());
    }
}
