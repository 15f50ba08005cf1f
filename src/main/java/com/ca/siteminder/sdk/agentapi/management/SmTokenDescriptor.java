package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;

import java.util.List;

/**
 * The  utility class that encapsulates a result of SSO token decoding and/or validation.
 */
public class SmTokenDescriptor
{
	private int		  		m_version;
	private boolean			m_thirdParty;
	/**
	 * Null means the decode produced no new token; isUpdated depends on this default.
	 */
	private String  		m_updatedToken = null;
	private SmSessionDef 	m_session;
	private List			m_attributes;

	/**
	 * The constructor that accepts information about the token.
	 * @param version token version
	 * @param isRequired specifies whether session support is required by a third-party application
	 * @param updatedToken updated encoded token upon the token decoding
	 * @param session session definition
	 * @param attributes user attributes
	 */
	public SmTokenDescriptor(int version, boolean isRequired, String updatedToken,
							 SmSessionDef session, List attributes)
	{
		this.m_version	    = version;
		// The isRequired argument is stored as the third-party flag, so isThirdParty reports what
		// was passed as isRequired.
		this.m_thirdParty	= isRequired;
		this.m_updatedToken = updatedToken;
		this.m_session		= session;
		// The list is kept by reference, not copied, so later changes by the caller show through
		// getAttributes.
		this.m_attributes	= attributes;
	}

	public boolean isThirdParty()
	{
		return this.m_thirdParty;
	}

	public int getVersion()
	{
		return m_version;
	}

	public String getUpdatedToken()
	{
		return this.m_updatedToken;
	}

	/**
	 * The function that retrieves
	 * the session definition object.
	 * @return the  session definition
	 */
	public SmSessionDef getSessionDef()
	{
			return this.m_session;
	}

	/**
	 * The function that retrieves
	 * attribute list.
	 * @return the  attributes
	 */
	public List getAttributes()
	{
		return this.m_attributes;
	}

	/**
	 * The function that checks
	 * that a token is updated or not .
	 * @return true if the SSO token	  is updated
	 */
	public boolean isUpdated()
	{
		// An empty string still counts as updated; only null means no update.
		return (this.m_updatedToken != null);
	}
}
