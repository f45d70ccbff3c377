package com.belbeno.credential;

/**
 * Basic username credentials.
 */
public interface IUserNameCredentials
        extends ICredentials,
        IChainableCredentials {
    /**
     * @return The user id (maybe NULL).
     */
    String getUserId();
}
