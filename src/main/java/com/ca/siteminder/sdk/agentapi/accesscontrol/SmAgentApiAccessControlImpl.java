/*
 * Turns access-control calls into TLI request packets, sends them over one shared
 * SmAgentApiConnection and maps the reply packets to result objects; the calls cover
 * resource-protection checks, login, session validation, authorization, logout and audit. Each
 * request-building method first checks the connection, then its arguments, then builds a packet of
 * UTF-8 encoded attributes. It sends the packet through processRequest, which reports a status
 * code through a one-element array. A non-zero status, a null reply or an unknown reply type
 * becomes an exception. For the other replies, the method reads a reply type of Accept, Reject,
 * Challenge or Unresolved and picks known attributes out of the reply into typed fields. The
 * convenience overloads of login and authorize only delegate to the full versions with null for
 * the extra arguments.
 */
package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.resources.SmAccessControlMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Implementing SmAgentApiConstants brings the TLI type and attribute ids and the status codes
 * SUCCESS, FAILURE, NOCONNECTION and INVALID_PARAMETER into scope, so they are used unqualified
 * throughout.
 */
public class SmAgentApiAccessControlImpl
	implements SmAgentApiAccessControl, SmAgentApiConstants
{
	/**
	 * Passed to Util.display as the source label, so trace lines from login, authorize, validate
	 * and audit can be told apart by the method name that follows it.
	 */
	private static final String CLASS_NAME = "SmAgentApiAccessControlImpl";
	private static final String MESSAGES_CLASSNAME = SmAccessControlMessages.getName();
    /**
     * Loaded once when the class is initialized and shared by all instances; every exception
     * message is a key looked up here, and a key missing from the bundle makes getString throw
     * MissingResourceException instead of the intended exception.
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);
    /**
     * The only per-instance state; every public request method reads it, and a null or closed
     * connection makes the call fail with SmAgentApiNotInitializedException before any argument is
     * checked.
     */
    private SmAgentApiConnection m_connection = null;
    
    /**
     * Stores the connection as given, with no check, so a null connection is accepted here and
     * only rejected when a request method is first called.
     */
    public SmAgentApiAccessControlImpl(SmAgentApiConnection conn)
    {
    	m_connection = conn;
    } 

    
    /**
     * Asks the server whether a resource is protected; Accept maps to protected and Reject to
     * unprotected, and the realm details found in the reply are returned alongside the flag.
     */
    public SmResourceProtectionResult isProtected(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	// The connection is checked before the arguments, so an uninitialized instance reports
    	// NOCONNECTION even when the arguments are also invalid.
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
    													c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if(userAgent == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_USER_AGENT"));
    	}
    	
    	// Server and resource are required, while action is optional and defaulted just below.
    	if((res == null) || (res.getServer() == null) || (res.getResource() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
    	}
    	
    	// A null action is sent as an empty attribute rather than left out, so the Action
    	// attribute is always present in the packet.
    	String action = res.getAction();
    	if(action == null)
    	{
    		action = "";
    	}
		
    	// Get the agent name
    	String agentname = m_connection.getAgentName(res);
    	// The connection resolves the agent name from the resource context; a null name is
    	// reported as a parameter error, not a connection error.
    	if(agentname == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
					   									c_bundle.getString("M_INVALID_AGENT_NAME"));
    	}
    	
    	// Build the is protected tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		// The Ex form of the protection request is used; the reply is expected to carry realm
		// attributes that are read further down.
		packet.setType(SmAgentTli_Req_IsProtectedEx);
		
		// Java requires every platform to support UTF-8, so the UnsupportedEncodingException
		// branch exists to satisfy the checked signature of getBytes.
		try
		{
			// Set the client ip address attribute
			if(userAgent.getClientIpAddress() != null)
			{
				// Client IP and transaction id are left out of the packet entirely when null,
				// unlike action, which is always sent even when empty.
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			// Set the transaction id
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Set the agent name attribute
			packet.setAttribute(SmAgentTli_DeviceName, agentname.getBytes("UTF-8"));
			
			// Set the server attribute
			packet.setAttribute(SmAgentTli_Server, res.getServer().getBytes("UTF-8"));
			
			// Set the resource attribute
			packet.setAttribute(SmAgentTli_Resource, res.getResource().getBytes("UTF-8"));
			
			// Set the action of the resource context
			packet.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
						
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
    	
		// perform the request
		int status[] = new int[1];
		// processRequest returns the reply and writes its status into status[0]; the status must
		// be checked before the reply is trusted, because a failed request may still return an
		// object.
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
	
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			// The raw status code becomes the exception's error code, so callers can tell apart
			// the specific failure the connection reported.
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		// Only Accept and Reject are valid here; a Challenge or any other reply type reaches the
		// final else and throws.
		int respType = response.getType();
		
		// Check if the resource is protected 
		boolean isProtected = false;
		if(respType == SmAgentTli_Resp_Accept)
		{
			isProtected = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isProtected = false; // res is not protected  
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		} 
		
		// Get the relevant result attributes
		String domainOid = null;
        String realmName = null;
        String realmOid = null;
        String realmResponse = null;
        int realmType = -1;

		// Unlike login, a null attribute list is an error here even when the reply was a Reject.
		List<SmAttribute> list = response.getAttributes();
		if(list == null)
		{
			throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
		}

		Iterator<SmAttribute> iter = list.iterator();
		// Attributes are scanned in order, so if an id appears twice the later value overwrites
		// the earlier one; null entries are skipped and unknown ids are ignored.
		while(iter.hasNext())
		{
			SmAttribute attr = iter.next();
			if(attr == null)
			{
				continue;
			}
			
			try
			{
				switch(attr.getId())
				{
                    case SmAgentTli_RealmOid:
                        realmOid = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_RealmName:
                        realmName = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_DomainOid:
                    	domainOid = new String(attr.getValue(), "UTF-8");
                    	break;
                    case SmAgentTli_RealmCredentials:
                        // The credentials attribute arrives as decimal text, for example the bytes
                        // of "5" give realmType 5; text such as "5a" raises NumberFormatException,
                        // which is reported as M_INVALID_ATTRIBUTE_VALUE with the cause attached.
                        realmType = Integer.parseInt(new String(attr.getValue(), "UTF-8"));
                        break;
                    case SmAgentTli_FormLocation:
                    	realmResponse = new String(attr.getValue(), "UTF-8");
                    	break;
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SmAgentApiAccessControlException(FAILURE,
						   								   c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
				
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new SmAgentApiAccessControlException(uee);
			}
		}
		
		// create the realm for the result object
		SmRealmDef realm = new SmRealmDef(realmName, realmOid, domainOid, realmType, realmResponse);
		// The full reply attribute list is handed back, including the ones already read into the
		// realm, whereas login, validate, authorize and audit return only the attributes they did
		// not recognise.
		return new SmResourceProtectionResult(isProtected, response.getAttributes(), realm);
    }
    
    
    /**
     * Same as loginEx with no session, which makes loginEx send empty session id and spec
     * attributes.
     */
    public SmAuthenticationResult login(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmUserCredentials creds, int options)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	return loginEx(trxId, userAgent, res, realm, creds, null, options);
    }
    
    /**
     * Sends a login request carrying the credentials for a realm and returns whether the user was
     * authenticated or challenged, together with the session values the server issued.
     */
    public SmAuthenticationResult loginEx(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmUserCredentials creds, SmSessionDef session, int options)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	// Validate the connection
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
 					   									c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if((res == null) || (res.getServer() == null) || (res.getResource() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
    	}
    	
    	// As in isProtected, a missing action is sent as an empty string rather than rejected.
    	String action = res.getAction();
    	if(action == null)
    	{
    		action = "";
    	}
        
        if(realm == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_REALM"));
    	}
    	
    	if(userAgent == null)
		{
			throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
													   c_bundle.getString("M_INVALID_USER_AGENT"));
		}
    	
    	if(creds == null)
		{
			throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
													   c_bundle.getString("M_INVALID_USER_CREDS"));
		}
    	
    	// A session is optional for login, but one that is given must have both id and spec, or
    	// the call fails before anything is sent.
    	if(session != null)
    	{
    		if((session.getId() == null) || (session.getSpec() == null))
        	{
	    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
	    												   c_bundle.getString("M_INVALID_SESSION"));
        	}
    	}
    	
    	// A realm without an oid gives an unauthenticated result straight away, without asking for
    	// the agent name or contacting the server; this check comes after all argument checks, so
    	// bad arguments still throw.
    	if (realm.getOid() == null)
    	{
    		// Without a realm oid the user is not authenticated
    		return new SmAuthenticationResult(false);
    	}
		
    	// Get the agent name
    	String agentname = m_connection.getAgentName(res);
    	if(agentname == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
					   									c_bundle.getString("M_INVALID_AGENT_NAME"));
    	}
    	
    	// Build the auth login tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		packet.setType(SmAgentTli_Req_Login);
		
		try
		{
			if(userAgent.getClientIpAddress() != null)
			{
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Set the agent name attribute
			packet.setAttribute(SmAgentTli_DeviceName, agentname.getBytes("UTF-8"));
			
			// Set the server attribute
			packet.setAttribute(SmAgentTli_Server, res.getServer().getBytes("UTF-8"));
			
			// Set the resource attribute
			packet.setAttribute(SmAgentTli_Resource, res.getResource().getBytes("UTF-8"));
			
			// Set the action of the resource context
			packet.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
			
			// set the realm oid
			packet.setAttribute(SmAgentTli_RealmOid, realm.getOid().getBytes("UTF-8"));
			
			// The session id and spec attributes are always present: the given session's values
			// when there is one, otherwise zero-length values.
			if(session != null)
			{
				packet.setAttribute(SmAgentTli_SessionId, session.getId().getBytes("UTF-8"));
				packet.setAttribute(SmAgentTli_SessionSpec, session.getSpec().getBytes("UTF-8"));
			}
			else
			{
				packet.setAttribute(SmAgentTli_SessionId, "".getBytes("UTF-8"));
				packet.setAttribute(SmAgentTli_SessionSpec, "".getBytes("UTF-8"));
			}
			
			// Login always sends the options as a four-byte Reason attribute, so options 0 goes
			// out as {0,0,0,0}; authorize and logout send it only when options is non-zero.
			packet.setAttribute(SmAgentTli_Reason, getBinaryIntValue(options));
			
			// Each credential part is optional and sent only when set, so name and password,
			// certificate DNs, raw binary credentials or any mix may reach the server.
			if(creds.getName() != null)
			{
				packet.setAttribute(SmAgentTli_UserName, creds.getName().getBytes("UTF-8"));
			}
			
			if(creds.getPassword() != null)
			{
				packet.setAttribute(SmAgentTli_UserPassword, creds.getPassword().getBytes("UTF-8"));
			}
			
			if(creds.getCertUserDN() != null)
			{
				packet.setAttribute(SmAgentTli_CertUserDN, creds.getCertUserDN().getBytes("UTF-8"));
			}
			
			if(creds.getCertIssuerDN() != null)
			{
				packet.setAttribute(SmAgentTli_CertIssuerDN, creds.getCertIssuerDN().getBytes("UTF-8"));
			}
			
			if(creds.getBinaryCreds() != null)
			{
				// Binary credentials are passed through as raw bytes, with no character encoding.
				packet.setAttribute(SmAgentTli_CertBinary, creds.getBinaryCreds());
			}
			
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
		int status[] = new int[1];
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
		
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		// Logging is checked first so the trace string is only built when logging is enabled.
		if (Util.isLogEnabled())
        	Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "login", "TLI auth response status = " + status[0] + ", type = " + response.getType());
        
		// A Challenge leaves isAuthenticated false and sets fChallenge, so callers must check the
		// challenge flag to tell "more information needed" apart from a Reject.
		int respType = response.getType();
		
		// Check if the user is authenticated 
		boolean isAuthenticated = false;
		boolean fChallenge = false;
		if(respType == SmAgentTli_Resp_Accept)
		{
			isAuthenticated = true;
		}
		else if(respType == SmAgentTli_Resp_Challenge) // More Info requested for authentication to continue
		{
			fChallenge = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isAuthenticated = false;
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		// Initialize the local resut values from the result
		int reason = 0;
		int created = -1;
		int revalidate = -1;
		int authExpiry = -1;
		int idleTimeout = -1;
		int maxTimeout = -1;
		// Login defaults a missing session id and spec to empty strings, while validate, authorize
		// and audit default them to null.
		String responseSessionId = "";
		String sessionSpec = "";
        
		List<SmAttribute> list = response.getAttributes();
		// A Reject with no attribute list is a plain failed login and returns a bare false result;
		// a null list with Accept or Challenge is treated as a malformed reply.
		if((list == null) && (respType == SmAgentTli_Resp_Reject))
		{
			// A reject without attributes is a plain failed login
			return new SmAuthenticationResult(false);
		}
		else if(list == null)
		{
			throw new SmAgentApiAccessControlException(FAILURE,
	   								   					c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
		}
		// Only attributes whose id matches none of the cases below are collected here and returned
		// to the caller; the session and reason attributes are consumed into typed values instead.
		List<SmAttribute> resultAttrs = new ArrayList<SmAttribute>();

		Iterator<SmAttribute> iter = list.iterator();
		while(iter.hasNext())
		{
			SmAttribute attr = iter.next();
			if(attr == null)
			{
				continue;
			}
			
			try
			{
				switch(attr.getId())
				{
                    case SmAgentTli_CurrentServerTime:
                    	// ByteBuffer reads the first four bytes as a big-endian int and ignores
                    	// any bytes after them, so {0,0,0x0E,0x10} gives 3600.
                    	created = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_StartSessionTime:
                    	revalidate = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_LastSessionTime:
                    	authExpiry = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_SessionId:
                        responseSessionId = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_Reason:
                        // The reason code is decoded the same way as the session numbers, as a
                        // four-byte big-endian int.
                        reason = ByteBuffer.wrap(attr.getValue()).getInt();
        				if (Util.isLogEnabled())
        		        	Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "login", "Processing tli attr reason - setting = " + reason);
                    	break;
                    case SmAgentTli_IdleSessionTimeout:
                    	idleTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_MaxSessionTimeout:
                    	maxTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    // Any attribute id not listed above, including ones the server adds later, is
                    // passed through unchanged in resultAttrs.
                    default:                    	
                		if (Util.isLogEnabled())
                			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "login", "Adding result attribute id = " + attr.getId());                    	
                    	resultAttrs.add(attr);
                    	break;
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SmAgentApiAccessControlException(FAILURE,
						   								   c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new SmAgentApiAccessControlException(uee);
			}
		}
		
		// The mapping is CurrentServerTime to created, StartSessionTime to revalidate and
		// LastSessionTime to authExpiry, and the SmSessionDef constructor takes them after the two
		// timeouts, so the argument order must be kept in step with that constructor.
		SmSessionDef result = new SmSessionDef(idleTimeout, maxTimeout, created, revalidate, authExpiry, responseSessionId, sessionSpec);
		return new SmAuthenticationResult(isAuthenticated, resultAttrs, reason, result, fChallenge);
    }
    
    /**
     * Revalidates an existing session against a resource and realm; the reply handling matches
     * login, except for the null-list and default-session rules noted below.
     */
    public SmAuthenticationResult validate(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmSessionDef session)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	// Validate the connection
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
					   									c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if(userAgent == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_USER_AGENT"));
    	}
    	
    	if((res == null) || (res.getServer() == null) || (res.getResource() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
    	}
    	
    	String action = res.getAction();
    	if(action == null)
    	{
    		action = "";
    	}
        
        if(realm == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_REALM"));
    	}
    	
    	// Unlike login, a session is mandatory here, and both its id and spec must be set.
    	if((session == null) || (session.getId() == null) || (session.getSpec() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_SESSION"));
    	}
    	
    	// A realm without an oid gives an unvalidated result without contacting the server, the
    	// same way login handles it.
    	if (realm.getOid() == null)
    	{
    		// Without a realm oid the session is not validated
    		return new SmAuthenticationResult(false);
    	}
		
    	// Get the agent name
    	String agentname = m_connection.getAgentName(res);
    	if(agentname == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
					   									c_bundle.getString("M_INVALID_AGENT_NAME"));
    	}
    	
    	// Build the validate session tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		packet.setType(SmAgentTli_Req_Validate);
		
		try
		{
			if(userAgent.getClientIpAddress() != null)
			{
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Set the agent name attribute
			packet.setAttribute(SmAgentTli_DeviceName, agentname.getBytes("UTF-8"));
			
			// Set the server attribute
			packet.setAttribute(SmAgentTli_Server, res.getServer().getBytes("UTF-8"));
			
			// Set the resource attribute
			packet.setAttribute(SmAgentTli_Resource, res.getResource().getBytes("UTF-8"));
			
			// Set the action of the resource context
			packet.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
			
			// set the realm oid
			packet.setAttribute(SmAgentTli_RealmOid, realm.getOid().getBytes("UTF-8"));
			
			// Set the session information
			packet.setAttribute(SmAgentTli_SessionId, session.getId().getBytes("UTF-8"));
			// No options or credentials are sent; the session id and spec are what the server
			// validates.
			packet.setAttribute(SmAgentTli_SessionSpec, session.getSpec().getBytes("UTF-8"));
			
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
		int status[] = new int[1];
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
		
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		int respType = response.getType();
		
		// Check if the session is valid 
		boolean isAuthenticated = false;
		boolean fChallenge = false;
		// Validate accepts the same three reply types as login, so a Challenge sets fChallenge and
		// leaves isAuthenticated false.
		if(respType == SmAgentTli_Resp_Accept)
		{
			isAuthenticated = true;
		}
		else if(respType == SmAgentTli_Resp_Challenge) // More Info requested for authentication to continue
		{
			fChallenge = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isAuthenticated = false;
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		// Initialize the local resut values from the result
		int reason = 0;
		int created = -1;
		int revalidate = -1;
		int authExpiry = -1;
		int idleTimeout = -1;
		int maxTimeout = -1;
		// Session id and spec default to null here, so a reply without them yields an SmSessionDef
		// holding nulls rather than empty strings.
		String responseSessionId = null;
		String sessionSpec = null;
        
		// A null attribute list always throws here, even for a Reject, unlike login's early false
		// return.
		List<SmAttribute> list = response.getAttributes();
		if(list == null)
		{
			throw new SmAgentApiAccessControlException(FAILURE,
	   								   					c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
		}
		List<SmAttribute> resultAttrs = new ArrayList<SmAttribute>();
		
		Iterator<SmAttribute> iter = list.iterator();
		while(iter.hasNext())
		{
			SmAttribute attr = iter.next();
			if(attr == null)
			{
				continue;
			}
			
			try
			{
				switch(attr.getId())
				{
                    case SmAgentTli_CurrentServerTime:
                    	created = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_StartSessionTime:
                    	revalidate = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_LastSessionTime:
                    	authExpiry = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_SessionId:
                        responseSessionId = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_Reason:
                        reason = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_IdleSessionTimeout:
                    	idleTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_MaxSessionTimeout:
                    	maxTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    default:                    	
                		if (Util.isLogEnabled())
                			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "validate", "Adding result attribute id = " + attr.getId());                    	
                    	resultAttrs.add(attr);
                    	break;
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SmAgentApiAccessControlException(FAILURE,
						   								   c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
				
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new SmAgentApiAccessControlException(uee);
			}
		}
		// The same field-to-argument mapping as in login, with null rather than empty defaults for
		// id and spec.
		SmSessionDef result = new SmSessionDef(idleTimeout, maxTimeout, created, revalidate, authExpiry, responseSessionId, sessionSpec);
		return new SmAuthenticationResult(isAuthenticated, resultAttrs, reason, result, fChallenge);
    }
  
    /**
     * Same as the full authorize with no request data, so neither VarsToBeResolved nor
     * VarsResolved is sent.
     */
    public SmAuthorizationResult authorize(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmSessionDef session, int options)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	return authorize(trxId, userAgent, res, realm, session, options, null, null);
    }
    
    /**
     * Asks whether a session may perform an action on a resource; requestData1 and requestData2
     * are sent as the VarsToBeResolved and VarsResolved attributes, and the values the server
     * returns for those ids come back in the result.
     */
    public SmAuthorizationResult authorize(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmSessionDef session, int options, String requestData1, String requestData2)
		throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
	{
    	// Validate the connection
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
					   									c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if(userAgent == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_USER_AGENT"));
    	}
    	
    	// Only the server is required here; a null resource is handled separately below and gives
    	// a denial rather than an exception.
    	if((res == null) || (res.getServer() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
    	}
    	
    	// Without a resource nothing can be authorized
    	if((res.getResource() == null))
    	{
    		// This early return comes before the realm and session checks, so a call with no
    		// resource returns false even if those arguments are null.
    		return new SmAuthorizationResult(false);
    	}
    	
    	String action = res.getAction();
    	if(action == null)
    	{
    		action = "";
    	}
        
        if(realm == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_REALM"));
    	}
    	
    	if((session == null) || (session.getId() == null) || (session.getSpec() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_SESSION"));
    	}
		
    	// Get the agent name
    	String agentname = m_connection.getAgentName(res);
    	// The agent name is resolved before the realm oid check, so a null agent name throws even
    	// when the realm has no oid; login and validate check the oid first.
    	if(agentname == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
					   									c_bundle.getString("M_INVALID_AGENT_NAME"));
    	}
    	
    	// A realm without an oid gives an unauthorized result without contacting the server.
    	if (realm.getOid() == null)
    	{
    		// Without a realm oid the request is not authorized
    		return new SmAuthorizationResult(false);
    	}
		
    	// Build the authorize tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		packet.setType(SmAgentTli_Req_AuthorizeEx);
		try
		{
			// The Reason attribute is added only for non-zero options, so authorize with options 0
			// sends no Reason at all.
			if(options != 0)
			{
				packet.setAttribute(SmAgentTli_Reason, getBinaryIntValue(options));
			}
			
			if(userAgent.getClientIpAddress() != null)
			{
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Set the agent name attribute
			packet.setAttribute(SmAgentTli_DeviceName, agentname.getBytes("UTF-8"));
			
			// Set the server attribute
			packet.setAttribute(SmAgentTli_Server, res.getServer().getBytes("UTF-8"));
			
			// Set the resource attribute
			packet.setAttribute(SmAgentTli_Resource, res.getResource().getBytes("UTF-8"));
			
			// Set the action of the resource context
			packet.setAttribute(SmAgentTli_Action, action.getBytes("UTF-8"));
			
			packet.setAttribute(SmAgentTli_RealmOid, realm.getOid().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_SessionId, session.getId().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_SessionSpec, session.getSpec().getBytes("UTF-8"));
			// Each request-data string is added only when non-null, so either one can be sent
			// alone.
			if(requestData1 != null) {
				packet.setAttribute(SmAgentTli_VarsToBeResolved, requestData1.getBytes("UTF-8"));
			}
			if(requestData2 != null) {
				packet.setAttribute(SmAgentTli_VarsResolved, requestData2.getBytes("UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
		int status[] = new int[1];
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
		
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		if (Util.isLogEnabled())
        	Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "authorize", "TLI AZ response status = " + status[0] + ", type = " + response.getType());
        
		int respType = response.getType();
		
		// Check if the request is authorized 
		boolean isAuthorized = false;
		boolean fChallenge = false;
		// Both Challenge and Unresolved set fChallenge and leave isAuthorized false; the two cases
		// cannot be told apart from the flags alone.
		if(respType == SmAgentTli_Resp_Accept)
		{
			isAuthorized = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isAuthorized = false;
		}
		else if(respType == SmAgentTli_Resp_Challenge) // More Info requested for authentication to continue
		{
			fChallenge = true;
		}
		else if(respType == SmAgentTli_Resp_Unresolved)
		{
			fChallenge = true;
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		// Initialize the local resut values from the result
		int reason = 0;
		int created = -1;
		int revalidate = -1;
		int authExpiry = -1;
		int idleTimeout = -1;
		int maxTimeout = -1;
		String responseSessionId = null;
		String sessionSpec = null;
		// These capture the VarsToBeResolved and VarsResolved values from the reply and stay null
		// when the server sends neither.
		String responseData1 = null;
		String responseData2 = null;
		
		List<SmAttribute> list = response.getAttributes();
		if(list == null)
		{
			throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
		}
		List<SmAttribute> resultAttrs = new ArrayList<SmAttribute>();
	
		Iterator<SmAttribute> iter = list.iterator();
		while(iter.hasNext())
		{
			SmAttribute attr = iter.next();
			if(attr == null)
			{
				continue;
			}
			
			try
			{
				switch(attr.getId())
				{
                    case SmAgentTli_CurrentServerTime:
                    	created = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_StartSessionTime:
                    	revalidate = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_LastSessionTime:
                    	authExpiry = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_SessionId:
                        responseSessionId = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_Reason:
                        reason = ByteBuffer.wrap(attr.getValue()).getInt();
        				if (Util.isLogEnabled())
        		        	Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "authorize", "Processing tli attr reason - setting = " + reason);
                    	break;
                    case SmAgentTli_IdleSessionTimeout:
                    	idleTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_MaxSessionTimeout:
                    	maxTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    // These two ids are consumed here and so never appear in resultAttrs, unlike
                    // in validate and audit, where the same ids would fall through to the default
                    // case.
                    case SmAgentTli_VarsToBeResolved:
                    	responseData1 = new String(attr.getValue(), "UTF-8");
                    	break;
                    case SmAgentTli_VarsResolved:
                    	responseData2 = new String(attr.getValue(), "UTF-8");
                    	break;
                    default:                    	
                		if (Util.isLogEnabled())
                			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "authorize", "Adding result attribute id = " + attr.getId());                    	
                    	resultAttrs.add(attr);
                    	break;
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SmAgentApiAccessControlException(FAILURE,
						   								   c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new SmAgentApiAccessControlException(uee);
			}
		}
		SmSessionDef result = new SmSessionDef(idleTimeout, maxTimeout, created, revalidate, authExpiry, responseSessionId, sessionSpec);
		// responseData2 (VarsResolved) is passed before responseData1 (VarsToBeResolved), so this
		// order must match the SmAuthorizationResult constructor.
		return new SmAuthorizationResult(isAuthorized, resultAttrs, reason, result, responseData2, responseData1, fChallenge);
	}
    
    
    /**
     * Ends a session on the server; it needs no resource, realm or agent name, and it returns only
     * whether the server accepted the logout along with the raw reply attributes.
     */
    public SmAgentApiResult logout(String trxId, SmUserAgentDef userAgent, SmSessionDef session, int options)
    	throws SmAgentApiAccessControlException, SmAgentApiNotInitializedException
    {
    	// Validate the connection
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
    													c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if(userAgent == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_USER_AGENT"));
    	}
    	
    	 // A null session is an error, but a session missing its id or spec is answered below with
    	 // a false result and no request.
    	 if(session == null)
      	{
      		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
      												   c_bundle.getString("M_INVALID_SESSION"));
      	}
     	
      	// This early result carries a null attribute list, while a result built from a reply
      	// carries the reply's list.
      	if((session.getId() == null) || (session.getSpec() == null))
      	{
      		// Without session values no request is sent
      		return new SmAgentApiResult(false, null);
      	}
     
    	// Build the auth logout tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		packet.setType(SmAgentTli_Req_Logout);
		
		try
		{
			if(userAgent.getClientIpAddress() != null)
			{
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Session id and spec are the only required attributes; no agent name, server or
			// resource is sent for logout.
			packet.setAttribute(SmAgentTli_SessionId, session.getId().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_SessionSpec, session.getSpec().getBytes("UTF-8"));
			// As in authorize, options 0 means no Reason attribute is sent.
			if(options != 0)
			{
				packet.setAttribute(SmAgentTli_Reason, getBinaryIntValue(options));
			}
						
			
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
		int status[] = new int[1];
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
		
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		int respType = response.getType();
		
		// Check if the session was cleaned up 
		boolean isCleanedUp = false;
		// Challenge and Unresolved are not valid logout replies and reach the final else as
		// unrecognized.
		if(respType == SmAgentTli_Resp_Accept)
		{
			isCleanedUp = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isCleanedUp = false;
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
    												   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		// The reply attributes are returned as they are, with no decoding or filtering.
		return new SmAgentApiResult(isCleanedUp, response.getAttributes());		
    }
    
    /**
     * Sends an audit record for an access to a resource within a realm and session, and returns
     * whether the server accepted it, together with any session values and reason it sent back.
     */
    public SmAuditResult audit(String trxId, SmUserAgentDef userAgent, SmResourceContextDef res, SmRealmDef realm, SmSessionDef session)
    	throws SmAgentApiAccessControlException, SmAgentApiConnectionException, SmAgentApiNotInitializedException
    {
    	// Validate the connection
    	if(m_connection == null || m_connection.isClosed())
    	{
    		throw new SmAgentApiNotInitializedException(NOCONNECTION,
    													 c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
    	
    	// Validate input params
    	if(userAgent == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_USER_AGENT"));
    	}
    	
    	// Audit is the only request that requires a non-null action instead of defaulting it to an
    	// empty string.
    	if((res == null) || (res.getServer() == null) || (res.getResource() == null) || (res.getAction() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
    	}
        
        // A realm without an oid is a parameter error here, whereas login, validate and authorize
        // return a negative result for it.
        if((realm == null) || (realm.getOid() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_REALM"));
    	}
    	
    	if((session == null) || (session.getId() == null) || (session.getSpec() == null))
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
    												   c_bundle.getString("M_INVALID_SESSION"));
    	}
		
    	// Get the agent name
    	String agentname = m_connection.getAgentName(res);
    	if(agentname == null)
    	{
    		throw new SmAgentApiAccessControlException(INVALID_PARAMETER,
					   									c_bundle.getString("M_INVALID_AGENT_NAME"));
    	}
    	
    	// Build the audit tli request
		SmAgentTliPacket packet = new SmAgentTliPacket();
		packet.setType(SmAgentTli_Req_Audit);
		
		try
		{
			if(userAgent.getClientIpAddress() != null)
			{
				packet.setAttribute(SmAgentTli_ClientIp, userAgent.getClientIpAddress().getBytes("UTF-8"));
			}
			
			if(trxId != null)
			{
				packet.setAttribute(SmAgentTli_TransactionId, trxId.getBytes("UTF-8"));
			}
			
			// Set the agent name attribute
			packet.setAttribute(SmAgentTli_DeviceName, agentname.getBytes("UTF-8"));
			
			// Set the server attribute
			packet.setAttribute(SmAgentTli_Server, res.getServer().getBytes("UTF-8"));
			
			// Set the resource attribute
			packet.setAttribute(SmAgentTli_Resource, res.getResource().getBytes("UTF-8"));
			
			// Set the action of the resource context
			packet.setAttribute(SmAgentTli_Action, res.getAction().getBytes("UTF-8"));
			
			// Audit is the only request that sends the realm's domain oid as well as the realm
			// oid.
			packet.setAttribute(SmAgentTli_DomainOid, realm.getDomainOid().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_RealmOid, realm.getOid().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_SessionId, session.getId().getBytes("UTF-8"));
			packet.setAttribute(SmAgentTli_SessionSpec, session.getSpec().getBytes("UTF-8"));
			
		}
		catch (UnsupportedEncodingException e)
		{
			throw new SmAgentApiAccessControlException(e);
		}
		int status[] = new int[1];
		SmAgentTliPacket response = (SmAgentTliPacket)m_connection.processRequest(packet, status);
		
		// Process any non zero status
		if(status[0] != SUCCESS)
		{
			throw new SmAgentApiAccessControlException(status[0], c_bundle.getString("M_FAILED_REQUEST"));
		}
		
		// Process the response
		if(response == null)
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_INVALID_RESPONSE"));
		}
		
		int respType = response.getType();
		
		// Check if the audit was accepted 
		boolean isCleanedUp = false;
		if(respType == SmAgentTli_Resp_Accept)
		{
			isCleanedUp = true;
		}
		else if(respType == SmAgentTli_Resp_Reject)
		{
			isCleanedUp = false;
		}
		else
		{
    		throw new SmAgentApiAccessControlException(FAILURE,
					   								   c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
		}
		
		// Initialize the local resut values from the result
		int reason = 0;
		int created = -1;
		int revalidate = -1;
		int authExpiry = -1;
		int idleTimeout = -1;
		int maxTimeout = -1;
		String responseSessionId = null;
		String sessionSpec = null;
        
		// As in validate, a null attribute list throws regardless of the reply type.
		List<SmAttribute> list = response.getAttributes();
		if(list == null)
		{
			throw new SmAgentApiAccessControlException(FAILURE,
	   								   					c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
		}
		List<SmAttribute> resultAttrs = new ArrayList<SmAttribute>();
				
		// The same decoding loop as validate and authorize; null entries are skipped and unknown
		// ids are collected into resultAttrs.
		Iterator<SmAttribute> iter = list.iterator();
		while(iter.hasNext())
		{
			SmAttribute attr = iter.next();
			if(attr == null)
			{
				continue;
			}
			
			try
			{
				switch(attr.getId())
				{
                    case SmAgentTli_CurrentServerTime:
                    	created = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_StartSessionTime:
                    	revalidate = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_LastSessionTime:
                    	authExpiry = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_SessionId:
                        responseSessionId = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_SessionSpec:
                        sessionSpec = new String(attr.getValue(), "UTF-8");
                        break;
                    case SmAgentTli_Reason:
                        reason = ByteBuffer.wrap(attr.getValue()).getInt();
        				if (Util.isLogEnabled())
        		        	Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "audit", "Processing tli attr reason - setting = " + reason);
                    	break;
                    case SmAgentTli_IdleSessionTimeout:
                    	idleTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    case SmAgentTli_MaxSessionTimeout:
                    	maxTimeout = ByteBuffer.wrap(attr.getValue()).getInt();
                    	break;
                    default:
                		if (Util.isLogEnabled())
                			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "audit", "Adding result attribute id = " + attr.getId());
                    	resultAttrs.add(attr);
                    	break;
				}
			}
			catch(NumberFormatException nfe)
			{
				throw new SmAgentApiAccessControlException(FAILURE,
						   								   c_bundle.getString("M_INVALID_ATTRIBUTE_VALUE"), nfe);
				
			}
			catch(UnsupportedEncodingException uee)
			{
				throw new SmAgentApiAccessControlException(uee);
			}
		}
		// Session values default to -1 and null when absent, built with the same argument order as
		// the other methods.
		SmSessionDef result = new SmSessionDef(idleTimeout, maxTimeout, created, revalidate, authExpiry, responseSessionId, sessionSpec);
		// SmAuditResult takes no challenge flag, since only Accept and Reject reach this point.
		return new SmAuditResult(isCleanedUp, resultAttrs, reason, result);		
    }

    /**
     * Convert an int to a byte array
     */
	private static byte[] getBinaryIntValue(int decValue)
	{
		// ByteBuffer writes big-endian by default, so the four bytes come out most significant
		// first, as the reply decoding with getInt expects.
		byte intValue[] = new byte[4]; // big-endian byte representation of the integer
		ByteBuffer byteBuffer = ByteBuffer.wrap(intValue);

		// For example 258 becomes {0,0,1,2}, and -1 becomes four 0xFF bytes, because putInt writes
		// the two's-complement bit pattern.
		byteBuffer.putInt(decValue);
		// The backing array is returned rather than the buffer, so callers get a plain four-byte
		// value to set as an attribute.
		return intValue;
	}
}
