package com.belbeno.credential;

import java.io.Serializable;

/**
 * Base credentials token (a data carrying class). All credentials are serializable,
 * so they may be exchanged across a variety of serialization schemes.
 * <p>
 * <em>Security note</em>: &nbsp;clients must take precautions to protect credentials when serializing these objects,
 * for example by encrypting them.
 */
public interface ICredentials
        extends Serializable {
    /**
     * @return The enumeration identifying the type of credentials.
     */
    CredentialsTypeEnum getCredentialsType();
}
