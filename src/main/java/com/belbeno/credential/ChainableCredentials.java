/*
 * Holds a user id, password and authentication type, plus an optional link to one next credential,
 * so credentials form a singly linked chain. The type is settable after construction, and a linked
 * credential whose type is "None" is treated as no link by hasNextCredential and therefore by
 * equals. The password is masked in toString.
 */
package com.belbeno.credential;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * Generic container for general purpose username/password credentials.
 */
public class ChainableCredentials implements IUserNameCredentials {
    /**
     * Constructs the credentials for the user.
     */
    public ChainableCredentials(String uid, String pw, String type) {
        // Null arguments are stored as empty strings, so equals can call equals on each field
        // directly.
        m_uid = MoreObjects.firstNonNull(uid, "");
        m_pw = MoreObjects.firstNonNull(pw, "");
        m_type = MoreObjects.firstNonNull(type, "");
    }

    @SuppressWarnings("unused")
    protected ChainableCredentials() {
    }

    @Override
    public String getUserId() {
        return m_uid;
    }

    public String getPassword() {
        return m_pw;
    }

    @Override
    public String getAuthenticationType() {
        return m_type;
    }

    public void setAuthenticationType(String type) {
        m_type = MoreObjects.firstNonNull(type, "");
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_uid, m_pw, m_type);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ChainableCredentials)) {
            // type test covers nulls also
            return false;
        }

        ChainableCredentials c = (ChainableCredentials) o;
        // Once the three fields match, the chains decide: if this has a next credential, equality
        // is delegated to it; otherwise the other must also report no next credential.
        if (m_uid.equals(c.m_uid) && m_pw.equals(c.m_pw) && m_type.equals(c.m_type)) {
            if (hasNextCredential()) {
                return nextCredential().equals(c.nextCredential());
            } else {
                return !c.hasNextCredential();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("uid[");
        buf.append(getUserId());
        buf.append("] pw[");
        buf.append("****");
        buf.append("] type[");
        buf.append(getAuthenticationType());
        buf.append("]");
        return buf.toString();
    }

    @Override
    public IChainableCredentials chainCredential(IChainableCredentials credential) {
        // A credential can be chained only once; the flag records this, so a second call throws
        // before the argument is checked.
        if (m_nextCredentialSet) {
            throw new IllegalStateException("This credential is already chained to another credential.");
        } else if (credential == null) {
            throw new IllegalArgumentException("credential must not be null.");
        }

        m_nextCredential = credential;
        m_nextCredentialSet = true;
        return credential;
    }

    @Override
    public IChainableCredentials nextCredential() {
        return m_nextCredential;
    }

    @Override
    public boolean hasNextCredential() {
        // A link whose next credential has type "None" (in any case) counts as absent, although
        // nextCredential still returns it.
        return m_nextCredentialSet && !m_nextCredential.getAuthenticationType().equalsIgnoreCase("None");
    }

    @Override
    public CredentialsTypeEnum getCredentialsType() {
        return CredentialsTypeEnum.PASSWORD;
    }

    private IChainableCredentials m_nextCredential = null;
    private boolean m_nextCredentialSet = false;

    private static final long serialVersionUID = 5017260097418407849L;
    private String m_uid, m_pw, m_type;
}
