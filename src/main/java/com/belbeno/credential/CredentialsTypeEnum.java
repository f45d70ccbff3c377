package com.belbeno.credential;

/**
 * The enumeration of different types of access to a credential.
 */
public enum CredentialsTypeEnum {
    /**
     * Basic password credentials. (ChainableCredentials)
     */
    PASSWORD,

    /**
     * SNMPv3 credentials.
     */
    SNMPv3,

    /**
     * Web form (e.g. post) credentials.
     */
    HTMLFORM,

    /**
     * HTTP header encoded credentials (e.g. basic auth).
     */
    HTTPHEADER;
}
