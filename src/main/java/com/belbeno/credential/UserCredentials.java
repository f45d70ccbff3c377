package com.belbeno.credential;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * User credentials.  A credential with a user id, password and authentication realm.
 *
 * @see IUserNameCredentials
 */
public class UserCredentials
	extends ChainableCredentials
	implements IUserNameCredentials
{
	/** Credential user id. */
	private String m_uid;

	/** Credential password. */
	private String m_pw;
	
	/** The domain realm that owns the credential. */
	private String m_realm;
	
	private static final long serialVersionUID = 5017260097418407849L;
	
	/**
	 * Constructor.
	 *
	 * @param uid The user id, or null for no name.
	 * @param pw The password, or null for no password.
	 * @param realm The authentication realm, or null for none.
	 */
	public UserCredentials(String uid, String pw, String realm) 
	{
		super(uid, pw, realm);
		
		m_uid = MoreObjects.firstNonNull(uid, "");
		m_pw = MoreObjects.firstNonNull(pw, "");
		m_realm = MoreObjects.firstNonNull(realm, "");
	}
	
	protected UserCredentials()
	{}
	
	/**
	 * Gets the user id.
	 *
	 * @return Returns the user id, or the empty string if no name was specified.
	 */
	@Override
	public String getUserId() 
	{
		return m_uid;
	}

	/**
	 * Gets the user password.
	 *
	 * @return Returns the password, or the empty string if no password was specified.
	 */
	@Override
	public String getPassword() 
	{
		return m_pw;
	}

	/**
	 * Gets the authentication realm.
	 *
	 * @return Returns the authentication realm, or the empty string if none was specified.
	 */
	public String getAuthenticationRealm() 
	{
		return m_realm;
	}
	
	/**
	 * Set new authentication realm.
	 * 
	 * @param newRealm New authentication realm. An empty string if null is passed.
	 */
	public void setAuthenticationRealm(String newRealm)
	{
		m_realm = MoreObjects.firstNonNull(newRealm, "");
	}
	
	/**
	 * Return the hash code of this credential instance.  The hash code combines the hash code of
	 * the {@link ChainableCredentials} superclass with the authentication realm.  This relationship
	 * implies that given two equal credential objects their corresponding hash codes are
	 * guaranteed to be equal.
	 *
	 * @return The computed hash value.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(m_realm, super.hashCode());
	}
	
	/**
	 * Compares the given object to this credential instance for equality.  Equality is achieved
	 * when the given object is a also a UserCredentials instance, its ChainableCredentials
	 * superclass instance is equal to the wrapped superclass instance and it's authentication
	 * realm is equal to this credential's authentication realm.
	 *
	 * @param o The object being compared to.
	 *
	 * @return True if they are equal, false if not or the given object is not the intended object
	 *	nor a descendant of it.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof UserCredentials))
		{
			return false;
		}
		
		UserCredentials c = (UserCredentials)o;
		if(super.equals(c))
		{
			return m_realm.equals(c.m_realm);
		}
		return false;
	}
	
	/**
	 * Generates a human readable string of this credential instance.
	 *
	 * @return The string generated.
	 */
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("uid[");
		buf.append(getUserId());
		buf.append("] pw[");
		buf.append("****");
		buf.append("] realm[");
		buf.append(getAuthenticationRealm());
		buf.append("]");
		return buf.toString();
	}
}
