package com.belbeno.credential;

/**
 * Credentials that can be chained to provide greater verification and/or multifactor authentication.
 */
public interface IChainableCredentials {
    /**
     * Chains this credential to another credential.
     *
     * @param credential The credential this is being chained to.
     * @return The credential chained to this.
     * @throws IllegalStateException    If this is already chained to another credential.
     * @throws IllegalArgumentException If the credential is null.
     */
    IChainableCredentials chainCredential(IChainableCredentials credential);

    /**
     * Gets the next credential that must be authenticated.
     *
     * @return The next credential in the chain, otherwise NULL if the credential has no chain.
     */
    IChainableCredentials nextCredential();

    /**
     * Determines whether credentials are chained to this one.
     *
     * @return TRUE if credentials are chained, FALSE if no chained credentials.
     */
    boolean hasNextCredential();

    /**
     * Gets the type of authentication for this credential.
     *
     * @return The authentication type.
     */
    String getAuthenticationType();
}
