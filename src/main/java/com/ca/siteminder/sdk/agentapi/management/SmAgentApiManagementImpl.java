/*
 * Implements management calls against a policy server connection by building SmAgentTliPacket
 * requests, sending them through processRequest and checking the reply with validateResponse.
 * doManagement is the only place that stores the agent keys carried in accepted responses, in raw
 * form and as FIPS keys derived from them, and it stamps m_keyTimestamp each time. createSSOToken
 * and decodeSSOToken first refresh keys older than STALE_KEY_TIME seconds through doManagement.
 * They then build or parse a token made of name/value pairs joined by COOKIE_SEPARATOR and
 * TOKEN_SEPARATOR. encrypt and decrypt protect that token with those keys, using AES when FIPS
 * mode is wanted and RC2/HmacSHA1 otherwise. getAgentConfig and getHostConfig share getConfigData,
 * which splits multi-value configuration strings into one attribute per value.
 */
package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAgentApiNotInitializedException;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnection;
import com.ca.siteminder.sdk.agentapi.connection.SmAgentApiConnectionException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.crypto.SmSecureRandom;
import com.ca.siteminder.sdk.agentapi.resources.SmManagementMessages;
import com.ca.siteminder.sdk.agentapi.tli.SmAgentTliPacket;
import com.talbevel.util.AesCryptoProviderString;
import com.talbevel.util.DeriveKey;
import com.talbevel.util.Fips140Mode;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * SmAgentApiManagementImpl implements the SmAgentApiManagement interface.
 *
 */
public class SmAgentApiManagementImpl
    implements SmAgentApiManagement, SmAgentApiConstants, SmManagementCommands, SmTokenFields {
    /**
     * Class name.
     */
    private static final String CLASS_NAME = "SmAgentApiManagementImpl";

    /**
     * Name of SmManagement messages class.
     */
    private static final String MESSAGES_CLASSNAME = SmManagementMessages.getName();

    /**
     * Bundle object is used when formatting messages
     */
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Agent configuration type.
     */
    private static final String AGENT_CONFIGURATION_TYPE = "agent";

    /**
     * Host configuration type.
     */
    private static final String HOST_CONFIGURATION_TYPE = "host";
    /**
     * Multi-value separator
     */
    private static final String MULTIVAL_SEPARATOR = Character.toString((char) 3);

    /**
     * Time before attempting to update stale keys.
     */
    private static final int STALE_KEY_TIME = 30;

    /**
     * The connection to PS.
     */
    private SmAgentApiConnection m_connection;

    /**
     * Current key.
     */
    private byte []m_currentKey;

    /**
     * Next key.
     */
    private byte []m_nextKey;

    /**
     * Last key.
     */
    private byte []m_lastKey;

    /**
     * Static key.
     */
    private byte []m_staticKey;

    /**
     * Time in whole seconds at which a key from an accepted management response was last stored.
     * It starts at 0, so the first areKeysStale call reports stale keys, and after that it moves
     * only when doManagement applies a key update.
     */
    private int m_keyTimestamp;

    /**
     * FIPS-mode counterpart of m_currentKey, derived from it with DeriveKey.Fips140 whenever
     * doManagement stores a new current key; encrypt prefers it and decrypt tries it first when
     * FIPS mode is wanted.
     */
    private byte []m_currentFipsKey;

    /**
     * Derived from m_nextKey together with it; in FIPS mode decrypt tries it last, after the
     * current and last FIPS keys have failed.
     */
    private byte []m_nextFipsKey;

    /**
     * Derived from m_lastKey together with it; decrypt tries it after the current FIPS key fails,
     * but not when the static FIPS key had to stand in for a missing current key.
     */
    private byte []m_lastFipsKey;

    /**
     * Derived from m_staticKey together with it; encrypt and decrypt in FIPS mode fall back to it
     * only when m_currentFipsKey is null.
     */
    private byte []m_staticFipsKey;

    /**
     * Agent API management constructor.
     *
     * @param connection connection to policy server
     */
    public SmAgentApiManagementImpl(SmAgentApiConnection connection) {
        // The connection is not checked here; every public method checks that it is non-null and
        // open before building a request.
        m_connection = connection;
    }
    
    /**
     * Sends a management command with its data to the policy server and processes
     * the response, updating the agent keys and the connection timestamp.
     * 
     * @see com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagement#doManagement(com.ca.siteminder.sdk.agentapi.management.SmManagementContextDef)
     * @exception SmAgentApiManagementException thrown when null or empty contextDef sent.
     * @exception SmAgentApiConnectionException thrown when the request fails on the connection
     * @exception SmAgentApiNotInitializedException throws exception if connection is null or closed
     */
    public SmAgentApiManagementResult doManagement(SmManagementContextDef contextDef)
    throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
    
        if(m_connection == null || m_connection.isClosed()){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "doManagement", "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                    c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
    
        // Only a non-null data string is required, and an empty string passes; the stale-key
        // refresh in createSSOToken and decodeSSOToken sends empty data through this method.
        if(contextDef == null || contextDef.getData() == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "doManagement", "Missing managementContextDef/Data");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_MANAGEMENT_CONTEXT"));
        }
        
        // Set the supported cipher strength and call the management api
        SmAgentTliPacket packet = new SmAgentTliPacket();
        SmAgentTliPacket response;
        
        
        // All request attributes below are UTF-8 text; the numeric ones are decimal strings.
        packet.setType(SmAgentTli_Req_DoManagement);
        
        try {
            // The connection timestamp is kept in milliseconds but sent in whole seconds, for
            // example 5000 ms is sent as "5"; the server's reply in the same attribute is
            // multiplied back by 1000 further down.
            packet.setAttribute(SmAgentTli_ManagementTimestamp,
                                String.valueOf(
                                    m_connection.getTimestamp()/1000).getBytes("UTF-8"));

            // The agent clock is sent in seconds since the epoch, and the timezone below is sent
            // as the fixed offset "0".
            packet.setAttribute(SmAgentTli_AgentTimestamp,
                                String.valueOf(System.currentTimeMillis()/1000).getBytes("UTF-8"));

            packet.setAttribute(SmAgentTli_AgentTimezone,
                                String.valueOf(0).getBytes("UTF-8"));
            
            // getCipherStrength returns 128, so this attribute is the text "128".
            packet.setAttribute(SmAgentTli_AgentCipherStrength,
                                String.valueOf(getCipherStrength()).getBytes("UTF-8"));
            
            // The command is also reused as the command of the response context def built from
            // SmAgentTli_ManagementData.
            int command = contextDef.getCommand();
            if (Util.isLogEnabled()) {
                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "doManagement", "Adding request packet mgmt command = " + command);
            }
            packet.setAttribute(SmAgentTli_ManagementCommand,
                                String.valueOf(command).getBytes("UTF-8"));
           if (Util.isLogEnabled()) {
               Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "doManagement", "Adding request packet mgmt data = " + contextDef.getData());
           }
            packet.setAttribute(SmAgentTli_ManagementData,
                                contextDef.getData().getBytes("UTF-8"));
           
        
            // processRequest reports its result code through this one-element array, and
            // validateResponse reads index 0 of it.
            int[] resultCtx = new int[1];
            response = (SmAgentTliPacket)m_connection.processRequest(packet, resultCtx);
        
            // Check request result
            validateResponse(resultCtx, response);

            // Stays null unless the response carries SmAgentTli_ManagementData; if several such
            // attributes arrive, the last one wins.
            SmManagementContextDef responseContextDef = null;

            // We got a response, process it
            List responseAttributes = response.getAttributes();
            // Collects the attributes handed back to the caller. Key updates and unknown ids are
            // added here, while management data and the management timestamp are consumed and left
            // out.
            List list = new ArrayList();
    
            // Parse response attributes
            SmAttribute attribute;
            // validateResponse has already limited this to Accept or Reject, so the key cases
            // below apply a key only for Accept.
            int packetType = response.getType();
            // if we got any response data at all
            if( responseAttributes != null && responseAttributes.size() >= 0 )
            {
                Iterator responseIterator = responseAttributes.iterator();
        
                // For all attributes in vector
                while( responseIterator.hasNext() )
                {
                    // Null entries in the response list are skipped rather than treated as an
                    // error.
                    attribute = (SmAttribute) responseIterator.next();
            
                    // if we didn't get a valid/known attribute...
                    if( attribute == null  )
                        continue;
            
                    switch( attribute.getId() )
                    {
                        case SmAgentTli_ManagementData:
                            responseContextDef = new SmManagementContextDef(command, new String(attribute.getValue(), "UTF-8"));
                            break;
                        // A next key is stored only from an accepted response. Its FIPS key is
                        // derived at the same moment and the key timestamp reset, so areKeysStale
                        // stays false for the next STALE_KEY_TIME seconds.
                        case AGENT_KEY_UPDATE_NEXT:
                            if(packetType == SmAgentTli_Resp_Accept) {
                                m_nextKey = attribute.getValue();
                                m_nextFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS,
                                        48, m_nextKey, m_nextKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            } else {
                                 Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "doManagement",
                                     "Next key update not set since TLI response failed");
                            }

                            // Key attributes are returned to the caller whether or not they were
                            // applied.
                            list.add (attribute);
                            break;

                        // Same handling as the next key, but it fills the last-key pair that
                        // decrypt uses as its first fallback.
                        case AGENT_KEY_UPDATE_LAST:
                            if(packetType == SmAgentTli_Resp_Accept) {
                                m_lastKey = attribute.getValue();
                                m_lastFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS,
                                        48, m_lastKey, m_lastKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            } else {
                                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "doManagement",
                                     "last key update not set since TLI response failed");
                            }
                            list.add(attribute);
                            break;

                            // we received a new session key. update api session key
                        case AGENT_KEY_UPDATE_CURRENT:
                            if(packetType == SmAgentTli_Resp_Accept) {
                                m_currentKey = attribute.getValue();
                                m_currentFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS,
                                        48, m_currentKey, m_currentKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            } else {
                                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "doManagement",
                                     "Current key update not set since TLI response failed");
                            }
                            list.add(attribute);
                            break;

                        // Unlike the other three key cases, a rejected persistent key update is
                        // skipped without a warning.
                        case AGENT_KEY_UPDATE_PERSISTENT:
                            if(packetType == SmAgentTli_Resp_Accept) {
                                m_staticKey = attribute.getValue();
                                m_staticFipsKey = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_AGENTKEYS,
                                        48, m_staticKey, m_staticKey.length,
                                        null, 0, null, 0, null, 0);
                                m_keyTimestamp = (int)(System.currentTimeMillis()/1000);
                            }
                            list.add(attribute);
                            break;

                        // The server sends the new management timestamp in seconds as decimal
                        // text. A non-numeric value aborts the call with FAILURE, but any keys
                        // already stored from earlier attributes in the same response stay in
                        // place.
                        case SmAgentTli_ManagementTimestamp:
                            //Update the CSD timestamp
                            String ctsString;
                            long   newTime;
                            try
                        	{
                                ctsString = new String (attribute.getValue(), "UTF-8");
                                newTime = Long.parseLong(ctsString);
                            } catch(NumberFormatException e) {
                            	Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "doManagement", "Format exception parsing new timestamp");
                            	throw new SmAgentApiManagementException(FAILURE,
                                        c_bundle.getString("M_INVALID_ATTRIBUTE"),e);
                            }

                            // Example: "7" becomes 7000 ms, which the next doManagement call sends
                            // back as "7".
                            m_connection.setTimestamp(newTime*1000);//Getting seconds back into milliseconds
                            break;
                        // Attributes with any other id are passed through to the caller unchanged.
                        default :
                            list.add (attribute);
                            break;
                    }
                }
            }
            boolean success = false;      
            // A Reject still returns a result, with success false and whatever attributes were
            // collected.
            if (packetType == SmAgentTli_Resp_Accept ) { 
                success = true;
            } else {  
                Util.display (Util.LOG_LEVEL_WARNING, CLASS_NAME, "doManagement", "Did not get TLI response accept for command " + command + ", received instead " + packetType );
            }        
            return new SmAgentApiManagementResult (success, list, responseContextDef);
        }
        catch(UnsupportedEncodingException e) {
            if (Util.isLogEnabled())
            	Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "doManagement", "Unsupported encoding: " + e);
            // Encoding failures are wrapped so the method's declared exception types stay the
            // same.
            throw new SmAgentApiManagementException(e);
        }
    }
    
    /**
     *  Update attribute values.
     *  
     * @see com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagement#updateAttributes(java.lang.String, com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef, com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef, com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef, com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef, java.util.List)
     * @exception SmAgentApiConnectionException thrown when the request fails on the connection
     * @exception SmAgentApiNotInitializedException throws exception if connection is null or closed
     * @exception SmAgentApiManagementException throws exception if null parameters found
     */
    public SmAgentApiManagementResult updateAttributes(
                            String webAgent,
                            SmUserAgentDef userAgentDef,
                            SmResourceContextDef resourceDef,
                            SmRealmDef realmDef,
                            SmSessionDef sessionDef,
                            List attributes
                        ) throws SmAgentApiManagementException, SmAgentApiConnectionException, 
                                 	SmAgentApiNotInitializedException  {
    	// All four definitions are checked before the attribute list, so invalid definitions fail
    	// even when there is nothing to update.
    	if(m_connection == null || m_connection.isClosed()){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
    	
    	//Validate user agent definition
    	if(userAgentDef == null || userAgentDef.getClientIpAddress() == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Invalid user agent data passed");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_USER_AGENT"));
        }
    	
    	//Validate resource context definition
    	if(resourceDef == null || resourceDef.getServer() == null || resourceDef.getResource() == null || resourceDef.getAction() == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Invalid RCD data passed");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_RESOURCE_CONTEXT"));
        }
    	
    	//Validate realm definition
    	if(realmDef == null || realmDef.getOid() == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Invalid realmDef data passed");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_REALM"));
        }
    	
    	//Validate session definition
    	if(sessionDef == null || sessionDef.getId() == null || sessionDef.getSpec() == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Invalid sessionDef data passed");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_SESSION"));
        }
    	
    	// Just return is no attributes passed
    	if(attributes == null){
            // A null list returns success without sending anything; an empty list is still sent as
            // a request with no attribute OIDs.
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "updateAttributes", "No attributes passed to update");
            return new SmAgentApiManagementResult (true);
        }
    	
    	//Get the agent name for the resource
    	String agentName = m_connection.getAgentName(resourceDef);
    	// The agent name comes from the connection for this resource and is sent as the device
    	// name.
    	if(agentName == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Invalid agent name");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                c_bundle.getString("M_INVALID_AGENT_NAME"));
        }
    	
    	SmAgentTliPacket packet = new SmAgentTliPacket ();
    	packet.setType(SmAgentTli_Req_UpdateAttributes);
    	
    	//Create the TLI packet
        try {
        	// Every request field is UTF-8 bytes; the transaction id is set from webAgent only
        	// when it is given.
        	packet.setAttribute(SmAgentTli_ClientIp, userAgentDef.getClientIpAddress().getBytes("UTF-8"));
        	
        	if(webAgent != null){
        		packet.setAttribute(SmAgentTli_TransactionId, webAgent.getBytes("UTF-8"));
        	}
        	
        	packet.setAttribute(SmAgentTli_DeviceName, agentName.getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_Server, resourceDef.getServer().getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_Resource, resourceDef.getResource().getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_Action, resourceDef.getAction().getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_RealmOid, realmDef.getOid().getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_SessionId, sessionDef.getId().getBytes("UTF-8"));
        	packet.setAttribute(SmAgentTli_SessionSpec, sessionDef.getSpec().getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e) {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Unsupported encoding creating TLI packet");
            throw new SmAgentApiManagementException(e);
        }

        //Add the attributes
        SmAttribute attribute;
        // Only each attribute's OID is sent, one SmAgentTli_UpdateAttrOid entry per attribute, and
        // the attribute value is not part of the request. Null attributes and attributes without
        // an OID are skipped, not rejected.
        for(Iterator attributeIterator = attributes.iterator(); attributeIterator.hasNext(); ){
        	attribute = (SmAttribute) attributeIterator.next();
        	if(attribute == null || attribute.getOid() == null){
        		Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "updateAttributes", "Ignoring null or empty OID attribute as part of the request");
        		continue;
        	}
        	
        	try {
        		if(Util.isLogEnabled()) {
        			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "updateAttributes", "Request attribute update id = "+attribute.getId() );
            	}        			
        		packet.setAttribute(SmAgentTli_UpdateAttrOid, attribute.getOid().getBytes("UTF-8"));
        	}catch(UnsupportedEncodingException e) {
        		Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "Unsupported encoding processing attribute");
                throw new SmAgentApiManagementException(e);
            }
        }
        
        boolean success = false;
        
        // Send the packet
        int[] resultCtx = new int[1];
        SmAgentTliPacket request_response;
        
        // Unlike the packet building above, connection failures from processRequest propagate as
        // SmAgentApiConnectionException.
        request_response = (SmAgentTliPacket)m_connection.processRequest(packet, resultCtx);
        
        //validate the response (resultCtx and packet type)
        validateResponse(resultCtx, request_response);
        
        List   attrList;
    	int updateStatus = 0;
        attrList = request_response.getAttributes();
        
        //Check there is something to process
        if(attrList == null){
        	// A null attribute list fails the call even for an accepted response, while an empty
        	// list yields an empty result.
        	Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "updateAttributes", "No response attributes to process");
        	throw new SmAgentApiManagementException(FAILURE,
                c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        
        List updateAttributes = new ArrayList();
        
        // Process response
        for(Iterator updateIterator = attrList.iterator(); updateIterator.hasNext(); ){
        	attribute = (SmAttribute) updateIterator.next();
        	
        	//Ignore null attribute
        	if(attribute == null ){
        		Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "updateAttributes", "Ignoring null attribute from the PS");
        		continue;
        	}
        	
        	if(Util.isLogEnabled()) {
        		Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "updateAttributes", "Received response attribute id = "+attribute.getId() );
        	}
        	
        	// The reason attribute holds the update status as a big-endian 4-byte int, the
        	// ByteBuffer default order, so bytes 00 00 00 02 give 2. It is kept out of the
        	// returned list, the last one wins if several arrive, and updateStatus stays 0 if none
        	// is sent.
        	if(attribute.getId()==SmAgentTli_Reason){
        		ByteBuffer buffer = ByteBuffer.wrap(attribute.getValue ());
        		updateStatus = buffer.getInt();
        	}else{ 
        		updateAttributes.add(attribute);
        	}
        }
    
        // validateResponse allows only Accept or Reject, so any response other than Accept here is
        // a reject, returned with success false.
        if(request_response.getType() == SmAgentTli_Resp_Accept ){ 
            success = true;
        }        
        
    	return new SmAgentApiManagementResult(success, updateAttributes, updateStatus);
    }
    
    /**
     * Requests agent configuration by name with the config type "agent".
     */
    public SmAgentApiManagementResult getAgentConfig(String agentName) 
    throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
    	return getConfigData(agentName, AGENT_CONFIGURATION_TYPE, false);
    }
    
    
    /**
     * Same request as getAgentConfig, but with the config type "host".
     */
    public SmAgentApiManagementResult getHostConfig(String hostName)
    throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {
        return getConfigData(hostName, HOST_CONFIGURATION_TYPE, true);
    }
    
    /**
     * Implements the actual host config and agent config fetching from PS.
     * @param configName configuration
     * @param configType configuration type
     * @param decrypted whether the configuration is encrypted (not used)
     * @return AgentApiManagementResult object
     * @exception SmAgentApiConnectionException thrown when the request fails on the connection
     * @exception SmAgentApiNotInitializedException throws exception if connection is null or closed
     * @exception SmAgentApiManagementException throws exception if null parameters found
     */
    private SmAgentApiManagementResult getConfigData(final String configName, final String configType, final boolean decrypted)
    throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException {

        if(m_connection == null || m_connection.isClosed()){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                    c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }

        // The name is only checked for null; an empty name is sent as is.
        if(configName == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Missing configuraton name");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_CONFIG_NAME"));
        }

        if(configType == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Missing configuration type");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_CONFIG_TYPE"));
        }

        //Create the TLI packet
        SmAgentTliPacket packet = new SmAgentTliPacket ();
        SmAgentTliPacket request_response;
        // The type string goes in SmAgentTli_ConfigType and the name in SmAgentTli_ConfigData, the
        // same id that the response values use.
        packet.setType(SmAgentTli_Req_GetConfig);

        try{
            //Set the request data on the agent
            packet.setAttribute(SmAgentTli_ConfigType, configType.getBytes("UTF-8"));
            packet.setAttribute(SmAgentTli_ConfigData, configName.getBytes("UTF-8"));
        }catch(UnsupportedEncodingException e) {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Unsupported encoding processing config type or name");
            throw new SmAgentApiManagementException(e);
        }

        //Send the request packet
        int[] resultCtx = new int[1];
        request_response = (SmAgentTliPacket)m_connection.processRequest(packet, resultCtx);

        //Validate the response (resultCtx and packet type)
        validateResponse(resultCtx, request_response);

        Iterator attributes;
        SmAttribute attribute;
        //Parse the attributes from the TLI packet
        attributes=request_response.getAttributes().iterator();
        // Each ConfigData value is split into one attribute per value, and other attribute ids are
        // copied through unchanged.
        List   attrList = new ArrayList();
        while (attributes.hasNext())  {
        	attribute= (SmAttribute) attributes.next();
        	// Unlike doManagement, which skips null attributes, a null attribute or null value
        	// here fails the whole call.
        	if( attribute == null  || attribute.getValue() == null) {
        		Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Response contained null or empty attribute");
                throw new SmAgentApiManagementException(FAILURE,
                        c_bundle.getString("M_INVALID_ATTRIBUTE"));
            }
        	if (Util.isLogEnabled()) {
        		Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfigData", "Processing TLI response attribute = " + new String(attribute.getValue()));
        	}

        	switch(attribute.getId())
        	{
        		case SmAgentTli_ConfigData:
        			//Get the value
        			//Store the decoded attribute
        			String fullValue ;
                    try {
                    	fullValue = new String(attribute.getValue(), "UTF-8");
                    } catch(UnsupportedEncodingException e) {
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Unsupported encoding parsing attribute value");
                        throw new SmAgentApiManagementException(e);
                    }
                    try {
                        int pos = fullValue.indexOf("=");
                        // Name=a\003b\003c -> one attribute per value
        				// Name without '=' -> Name=
                        if (pos < 0) {// no '=' encountered !
                            // Example: "Flag" becomes "Flag=", and the new attribute keeps the
                            // source attribute's ttl, flags and oid.
                            String attributeValue = fullValue + "=";
        					byte[] attributeData = attributeValue.getBytes("UTF-8");
                            SmAttribute innerAttr = new SmAttribute( SmAgentTli_ConfigData,
                                                                     attribute.getTtl(),
                                                                     attribute.getFlags(),
                                                                     attribute.getOid(),
                                                                     attributeData);
                            attrList.add(innerAttr);
        				} else {
                            String name = fullValue.substring(0, pos);
                            if (Util.isLogEnabled()) {
                                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "getConfigData", "Attribute name:" + name);
                            }
        					// split treats MULTIVAL_SEPARATOR as a regular expression and drops
        					// trailing empty strings. An empty value still yields one empty
        					// element, so "Name=" comes back as "Name=".
        					String[] multiValues = fullValue.substring(pos+1).split(MULTIVAL_SEPARATOR);
        					// The cluster_ test ignores case. For such names only the first value
        					// keeps the name prefix, so "cluster_x=a<sep>b<sep>c" yields
        					// "cluster_x=a", "b" and "c".
        					if (name.toLowerCase().startsWith("cluster_") ) {
        						String attributeValue1 = name + "=" + multiValues[0];
        						byte[] attributeData = attributeValue1.getBytes("UTF-8");
                                SmAttribute innerAttr = new SmAttribute( SmAgentTli_ConfigData,
                                                                         attribute.getTtl(),
                                                                         attribute.getFlags(),
                                                                         attribute.getOid(),
                                                                         attributeData);
                                attrList.add(innerAttr);
        						addMultiValuesHelper(attribute, multiValues, 1, "", attrList);
        					} else {
        						// Other names repeat the prefix on every value, so "Name=a<sep>b"
        						// yields "Name=a" and "Name=b".
        						addMultiValuesHelper(attribute, multiValues, 0, name + "=", attrList);
        					}
        				}
            		} catch (UnsupportedEncodingException e) {
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "getConfigData", "Unsupported encoding inserting value into SmAttribute");
        					throw new SmAgentApiManagementException(e);
        			}
        			break;
        		default:
        			attrList.add(attribute);
        			break;
        	}
        }
                
        boolean success = false;
        // As in the other request methods, a Reject returns the parsed attributes with success
        // false.
        if (request_response.getType() == SmAgentTli_Resp_Accept) { 
            success = true;
        }
        
	        return new SmAgentApiManagementResult(success, attrList);
    }
    
    public String createSSOToken(SmSessionDef sessionDef, List attributes) throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException, SmCryptoProviderException{
        if(m_connection == null || m_connection.isClosed()){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "createSSOToken", "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
                    c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
        }
        
        if(sessionDef == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "createSSOToken", "Missing session definition.");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_SESSION"));
        }
    
        if(attributes == null){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "createSSOToken", "Missing list of attributes.");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
                    c_bundle.getString("M_INVALID_LIST_ATTRIBUTES"));
        }
        
        // Update stale keys
        if(areKeysStale()){
        	// Keys older than STALE_KEY_TIME seconds are refreshed first by a management request
        	// with command 1 and empty data. Its accepted key attributes replace the stored keys,
        	// and its exceptions propagate to the caller.
        	Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "createSSOToken", "Updating stale keys");
            doManagement(new SmManagementContextDef(1, ""));
        }
        
        //Build up the token
        StringBuffer cookie = new StringBuffer();
    
        String sessionId = sessionDef.getId();
        //Print the session ID
        int srvMostSignificantBits = SmSecureRandom.nextInt();
        int srvLeastSignificantBits = SmSecureRandom.nextInt();
        addCookieValue(cookie, Integer.toHexString(srvMostSignificantBits), Integer.toHexString(srvLeastSignificantBits)); 
        
        // Version
        int version = SMSESSION_40_VERSION;
        addCookieValue(cookie, SSOTOKEN_FIELD_VERSION, String.valueOf(version));
        
        //Add attributes in a random order
        boolean[] tokenAttributeAdded = new boolean[NUM_SMIDENTITY_COOKIE_FIELDS];
        // Tracks which field indexes have been written. Each pass redraws until it finds an unused
        // index, so after NUM_SMIDENTITY_COOKIE_FIELDS passes every index has been used once, in
        // random order, and indexes without a case write nothing.
        Arrays.fill(tokenAttributeAdded, false);
        int nextTokenAttribute;
        for(int i = 0; i < NUM_SMIDENTITY_COOKIE_FIELDS; i++){
            nextTokenAttribute = SmSecureRandom.nextInt(NUM_SMIDENTITY_COOKIE_FIELDS);
            while(tokenAttributeAdded[nextTokenAttribute]){
                nextTokenAttribute = SmSecureRandom.nextInt(NUM_SMIDENTITY_COOKIE_FIELDS);
            }
            switch(nextTokenAttribute){
                case 0://Name
                    // Values come from the first attribute in the list with the matching id, or
                    // else the default; this three-argument form defaults to an empty string.
                    addCookieValue(cookie, SmAgentTli_UserName, SSOTOKEN_FIELD_NAME, attributes);
                    break;
            
                case 1://DN
                    addCookieValue(cookie, SmAgentTli_UserDN, SSOTOKEN_FIELD_DN, attributes);
                    break;
            
                case 2://IP Address
                    addCookieValue(cookie, SmAgentTli_ClientIp, SSOTOKEN_FIELD_IPADDRESS, attributes);
                    break;
            
                case 3://Session ID
                	// The session id falls back to the session definition's id and is always
                	// followed by the save-id flag "NO".
                	addCookieValue(cookie, SmAgentTli_SessionId, SSOTOKEN_FIELD_SESSIONID, attributes, sessionId);
                	addCookieValue(cookie, SSOTOKEN_FIELD_SAVEID, "NO");
                    break;
            
                case 4://Spec
                	// The spec is written under the third-party session field name, falling back
                	// to the session definition's spec.
                	addCookieValue(cookie, SmAgentTli_SessionSpec, SSOTOKEN_FIELD_THRDP_SESS, attributes, sessionDef.getSpec());
                    break;
            
                case 5://AuthTime
                    // Session start time, idle timeout and maximum timeout fall back to the
                    // session definition as decimal strings when the attributes lack them.
                    addCookieValue(cookie, SmAgentTli_StartSessionTime, SSOTOKEN_FIELD_AUTHTIME, attributes, String.valueOf(sessionDef.getSessionStartTime()));
                    break;
            
                case 6://Last access time
                    // The last access time is always the current time in seconds and is never
                    // taken from the attributes.
                    addCookieValue(cookie, SSOTOKEN_FIELD_LASTACCTIME, String.valueOf(System.currentTimeMillis()/1000));
                    break;
                
                case 7://Max timeout
                    addCookieValue(cookie, SmAgentTli_MaxSessionTimeout, SSOTOKEN_FIELD_MAXTIMEOUT, attributes, String.valueOf(sessionDef.getMaxTimeout()));
                    break;
                
                case 8://Idle timeout
                    addCookieValue(cookie, SmAgentTli_IdleSessionTimeout, SSOTOKEN_FIELD_IDLETIMEOUT, attributes, String.valueOf(sessionDef.getIdleTimeout()));
                    break;
                    
                default:
                    break;
            }//end switch
            
            tokenAttributeAdded[nextTokenAttribute] = true;
        }//end for
            
        // The plain token is encrypted with the current key, or the static key if there is none.
        return encrypt(cookie.toString());
    }
    
	public SmTokenDescriptor decodeSSOToken(String encryptedToken, boolean updateLastAccessTime) 
		throws SmAgentApiManagementException, SmAgentApiConnectionException, SmAgentApiNotInitializedException, SmCryptoProviderException{
		
		//Validate objects
		if(m_connection == null || m_connection.isClosed()){
			Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "decodeSSOToken", "Connection is null or closed");
            throw new SmAgentApiNotInitializedException(NOCONNECTION,
            c_bundle.getString("M_UNINITIALIZED_CONNECTION"));
    	}
		
		if(encryptedToken == null){
			Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "decodeSSOToken", "Missing SSO token.");
            throw new SmAgentApiManagementException(INVALID_PARAMETER,
            c_bundle.getString("M_INVALID_SSO_TOKEN"));
    	}
		
		if(Util.isLogEnabled()) {
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decodeSSOToken", "Decoding token length = " + encryptedToken.length());
        }
		
		//Update stale keys
		if(areKeysStale()){
			Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "decodeSSOToken", "Updating stale keys");
			// Same refresh as in createSSOToken, so a token made under keys that were rotated
			// since can still be decrypted with the last key.
			doManagement(new SmManagementContextDef(1, ""));
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decodeSSOToken", "Completed updating stale keys");
		}
		
		//Decrypt the token 
		String cookie = decrypt(encryptedToken);
		
		// decrypt returns null when none of its candidate keys produces text.
		if(cookie == null)
			throw new SmAgentApiManagementException(FAILURE, 
					c_bundle.getString("M_FAILED_DECRYPT_TOKEN"));
		
		//Parse the attributes
		int ver = -1;
		boolean isThirdParty = false;
		Vector attrs = new Vector();
		// Allocated only when the last access time is to be rewritten; the re-encrypted copy goes
		// into the descriptor, which otherwise gets null.
		StringBuffer updatedSSOToken=null;
		if(updateLastAccessTime)
			updatedSSOToken = new StringBuffer();
		String name, value, lastAccessString=null, srvSessionId=null, sessionSpec = null;
		// -1 marks a numeric field missing from the token, and such values reach SmSessionDef
		// unchanged.
		int left, right, tmp, maxTimeout=-1, idleTimeout=-1, tokenLastAccessTime=-1, authTime=-1, lastAccessTime=-1;
		try {
			if(Util.isLogEnabled()) {
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decodeSSOToken", "Connection device name = " + m_connection.getHostName());
	        }
		
			// add the host name
			attrs.add(new SmAttribute (SmAgentTli_DeviceName, m_connection.getHostName().getBytes("UTF-8")));
			
			// The connection's host name is always the first attribute, as the device name.
			// Trimming removes surrounding whitespace before the split.
			cookie = cookie.trim();
			
			// split treats TOKEN_SEPARATOR as a regular expression and drops trailing empty
			// strings, so a trailing separator is harmless, but an empty pair in the middle has no
			// COOKIE_SEPARATOR and fails below.
			String[] tokens = cookie.split(TOKEN_SEPARATOR);
			for (int i = 0; i < tokens.length; i++){
				String key = tokens[i];
				if ( key == null )
					throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				
				// Only the first COOKIE_SEPARATOR divides name from value, so the value may
				// contain more separators.
				tmp = key.indexOf(COOKIE_SEPARATOR);
				
				if ( tmp < 0 )
					throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				
				name = key.substring(0, tmp);
				value = key.substring(tmp + COOKIE_SEPARATOR.length());
				if ( name == null || value == null )					
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"));
				// Names matching no branch below are skipped without error.
				if ( name.equals(SSOTOKEN_FIELD_VERSION) ){
					try {
						ver = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), nfe);
					}
				} else if ( name.equals(SSOTOKEN_FIELD_DN) ){
					attrs.add(new SmAttribute (SmAgentTli_UserDN, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_SESSIONID) ){
					// The session id is kept both as an attribute and for the SmSessionDef built
					// after the loop.
					srvSessionId = value;
					attrs.add(new SmAttribute (SmAgentTli_SessionId, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_NAME) ){
					attrs.add(new SmAttribute (SmAgentTli_UserName, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_IPADDRESS) ){
					attrs.add(new SmAttribute (SmAgentTli_ClientIp, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_IDLETIMEOUT) ){
					try {
						// A non-numeric idle timeout, maximum timeout or auth time fails the
						// decode with FAILURE instead of being skipped.
						idleTimeout = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), nfe);
					}
					attrs.add(new SmAttribute(SmAgentTli_IdleSessionTimeout, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_MAXTIMEOUT) ){
					try {
						maxTimeout = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), nfe);
					}
					attrs.add(new SmAttribute(SmAgentTli_MaxSessionTimeout, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_AUTHTIME) ){
					try {
						authTime = Integer.parseInt(value);
					} catch (NumberFormatException nfe) {
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), nfe);
					}
					attrs.add(new SmAttribute(SmAgentTli_StartSessionTime, value.getBytes("UTF-8")));
				} else if ( name.equals(SSOTOKEN_FIELD_LASTACCTIME) ){
					try {
						tokenLastAccessTime = Integer.parseInt(value);
						if (updateLastAccessTime){
                            // With updateLastAccessTime the token is rebuilt from the text before
                            // this field, then the field with the current time in seconds and a
                            // TOKEN_SEPARATOR, then whatever followed the old value.
                            lastAccessString = String.valueOf(System.currentTimeMillis()/1000);
                            //Construct a new SSO token for the last access
                            right = cookie.indexOf(name);
                            updatedSSOToken.append(cookie.substring(0,right));				
							addCookieValue(updatedSSOToken, name, String.valueOf(lastAccessString));
							left = cookie.length();
		
							// tmp marks the end of the old pair. Example: field at index 10, a
							// 3-character name, a 1-character COOKIE_SEPARATOR and a 3-character
							// value give tmp 17. If the trimmed cookie is 17 long nothing follows;
							// otherwise one TOKEN_SEPARATOR is skipped, since addCookieValue
							// already appended one.
							tmp = right + name.length()+ COOKIE_SEPARATOR.length()+value.length();
		
							if (left <= tmp)
								updatedSSOToken.append(cookie.substring(tmp));
							else
								updatedSSOToken.append(cookie.substring(tmp+ TOKEN_SEPARATOR.length()));
							// SmSessionDef receives both times: a token value of 100 read at time
							// 250 gives lastAccessTime 250 and tokenLastAccessTime 100, and
							// without the update both are 100.
							lastAccessTime = Integer.parseInt(lastAccessString);
							attrs.add(new SmAttribute(SmAgentTli_LastSessionTime, lastAccessString.getBytes("UTF-8")));
						} else {
							lastAccessTime = tokenLastAccessTime;
							attrs.add(new SmAttribute(SmAgentTli_LastSessionTime, value.getBytes("UTF-8")));
						}			
					} catch (NumberFormatException nfe) {
						throw new SmAgentApiManagementException(FAILURE, c_bundle.getString("M_INVALID_TOKEN_ATTRIBUTE"), nfe);
					}
				} else if ( name.equals(SSOTOKEN_FIELD_SESSIONSPEC) ){
					// An empty session spec marks the token as third party; a non-empty one is
					// kept as the spec and clears the flag.
					if ( value.equals("") )
						isThirdParty = true;
						else{
							isThirdParty = false;
							sessionSpec = value;
							attrs.add(new SmAttribute (SmAgentTli_SessionSpec, value.getBytes("UTF-8")));
						}
				}else if (name.equals(SSOTOKEN_FIELD_THRDP_SESS)) {
					// The third-party spec field works the other way round: non-empty sets the
					// flag and the spec, empty clears the flag. When both fields appear, the later
					// one decides.
					if (value.equals("")){
						isThirdParty = false;
					} else {
						isThirdParty = true;
						sessionSpec = value;
						attrs.add(new SmAttribute (SmAgentTli_SessionSpec, value.getBytes("UTF-8")));
					}
				}
				
			}//end of for
			// Fields absent from the token leave -1 or null in the session definition.
			SmSessionDef sessionDef = new SmSessionDef(idleTimeout, maxTimeout, lastAccessTime, authTime, tokenLastAccessTime, srvSessionId, sessionSpec);
			if(Util.isLogEnabled()) {
				Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decodeSSOToken", "Setting version = " +ver+
	                    ", thirdParty = "+isThirdParty);
	        }
			
			// The updated token is encrypted with the current key, or static if none, so a token
			// that only the last or next key could decrypt comes back under the current key.
			return new SmTokenDescriptor(ver,
					 			  isThirdParty,
					 			  (updateLastAccessTime)?encrypt(updatedSSOToken.toString()):null,
					 			  sessionDef,
					 			  attrs);
			
		}catch(UnsupportedEncodingException e) {
			// Encoding failures are wrapped in the management exception, while crypto failures
			// from encrypt propagate as SmCryptoProviderException.
			throw new SmAgentApiManagementException(e);
		}
		
	}
	
	/**
	 * Common routine to add to the string buffer the name value pair separated by \t
	 * @param cookie token string buffer
	 * @param name attribute name
	 * @param value attribute value
	 */
	private static void addCookieValue(StringBuffer cookie, String name, String value){
		// Any null argument writes nothing, so the field is simply absent from the token instead
		// of causing an error.
		if(cookie == null || name == null || value == null)
			return;
		
		// Each pair is name, COOKIE_SEPARATOR, value, then TOKEN_SEPARATOR, so a finished token
		// ends with a separator.
		cookie.append(name).append(COOKIE_SEPARATOR).append(value).append(TOKEN_SEPARATOR);
	}
	
	private static void addCookieValue(StringBuffer cookie, int id, String name, List attrs) throws SmAgentApiManagementException {
		// Fields with no session fallback, such as name, DN and IP address, become empty strings
		// when missing.
		addCookieValue(cookie, id, name, attrs, "");
	}
	
	private static void addCookieValue(StringBuffer cookie, int id, String name, List attrs, String defaultValue) throws SmAgentApiManagementException {
		if(cookie == null || name == null || attrs == null)
			return;
		
		SmAttribute attr;
		String value = null;
		// The first non-null attribute with a matching id supplies the value, and later duplicates
		// are ignored.
		for(int i = 0; i < attrs.size(); i++){
			attr = (SmAttribute) attrs.get(i);
			if(attr == null)
				continue;
			
			if(id == attr.getId()){
				try{
					value = new String(attr.getValue(), "UTF-8");
				}catch(UnsupportedEncodingException e){
					throw new SmAgentApiManagementException(e);
				}
				break;
			}
		}
		// remove the '*'
		if(value != null && 208 == id && value.startsWith("*"))
			value = value.substring(1);
					
		// The default applies only when no attribute matched; a matched attribute with an empty
		// value keeps the empty value.
		if(value == null)
			value = defaultValue;
		
		addCookieValue(cookie, name, value);
		
	}
	
	/**
	 * Compares whole seconds against m_keyTimestamp. Example: keys stored at 1000 are stale at
	 * 1031, since the delta of 31 exceeds 30, but not at 1030.
	 */
	private boolean areKeysStale() {	
		boolean needsUpdating = false;

		long currentTime = System.currentTimeMillis()/1000;
		long delta = currentTime - m_keyTimestamp;

		if (delta > STALE_KEY_TIME ) {
			needsUpdating = true;
		}

		return needsUpdating;
	}
	
	/**
	 * Encrypt an SSO token string with the current key or this static key, if current is null.
	 * @param clearText string to encrypt
	 * @return encrypted string
	 * @throws SmCryptoProviderException if the encryption fails.
	 */
	private String encrypt(String clearText)
	throws SmCryptoProviderException {
		if (clearText == null)
			return null;

		// In FIPS mode AES uses the derived FIPS key, and the RC2/HmacSHA1 path below is not
		// reached.
		if (Fips140Mode.getFips140ModeObject().wantFips()) {
			byte[] key = (m_currentFipsKey!= null) ? m_currentFipsKey : m_staticFipsKey;
			AesCryptoProviderString aesCrypto = new AesCryptoProviderString(key);
			try {
				byte[] clearTextBytes = clearText.getBytes("UTF-8");
				byte[] cipherText = aesCrypto.Encrypt(clearTextBytes, 0, clearTextBytes.length);
				// The ciphertext bytes are turned into a String through UTF-8, and decrypt
				// reverses this with getBytes("UTF-8") before decrypting.
				return new String(cipherText, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new SmCryptoProviderException(e);
			}
		}

		// A provider is fetched for each call, so the key chosen here is the one initialised for
		// this encryption.
		SmCryptoProvider scp = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);

		// The same key bytes fill both key arguments of init, with the strength from
		// getCipherStrength.
		byte[] keyBytes = (m_currentKey!= null) ? m_currentKey : m_staticKey;
		synchronized(keyBytes) {
			scp.init(keyBytes, keyBytes, null, getCipherStrength(), true);
		}
		try {
			byte[] cipherText = scp.encrypt(clearText.getBytes("UTF-8"));
			return new String(cipherText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SmCryptoProviderException(e);
		}
	} 
	
	/**
	 * Decrypt an SSO token string with the current key (or the static key if there is no
	 * current key), then falling back to the last and next keys.
	 * @param cipherText string to decrypt.
	 * @return cleartext string
	 * @throws SmCryptoProviderException if the decryption fails.
	 */
	private String decrypt(String cipherText)
	throws SmCryptoProviderException {
		String clearText = null;
		SmCryptoProvider scp = null;
		// Set when no current key exists, which rules out the last key as a fallback on both paths
		// and the next key on the non-FIPS path.
		boolean tryStatic = false;

		if (cipherText == null) {
			return null;
		}

		if(Util.isLogEnabled()) {
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decrypt", "Input length = " + cipherText.length());
		}

		if (Fips140Mode.getFips140ModeObject().wantFips()) {
			byte[] encryptedBytes=null;
			byte[] clearTextBytes;
			// The FIPS path tries the current key first, or the static key if the current one is
			// null, and then the fallbacks.
			byte[] key = m_currentFipsKey;
			try {
				encryptedBytes = cipherText.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new SmCryptoProviderException(e);
			}
			if (key == null) {
				key = m_staticFipsKey;
				tryStatic = true;
			}
			AesCryptoProviderString aesCrypto = new AesCryptoProviderString(key);
			try {
				// A null result from Decrypt counts as failure and sends the call on to the
				// fallback keys.
				clearTextBytes = aesCrypto.Decrypt(encryptedBytes, 0, encryptedBytes.length);
				clearText = (clearTextBytes == null) ? null : new String(clearTextBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				clearText = null;
			}

			if (clearText == null) {
				if (!tryStatic) {
					if (m_lastFipsKey != null) {
						aesCrypto = new AesCryptoProviderString(m_lastFipsKey);
						try {
							clearTextBytes = aesCrypto.Decrypt(encryptedBytes, 0, encryptedBytes.length);
							clearText = (clearTextBytes == null) ? null : new String(clearTextBytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							clearText = null;
						}
					}
				}

				// Unlike the non-FIPS path, the next FIPS key is tried even when the static key
				// was used.
				if(clearText == null) {
					if (m_nextFipsKey != null) {
						aesCrypto = new AesCryptoProviderString(m_nextFipsKey);
						try {
							clearTextBytes = aesCrypto.Decrypt(encryptedBytes, 0, encryptedBytes.length);
							clearText = (clearTextBytes == null) ? null : new String(clearTextBytes, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							clearText = null;
						}
					}
				}
			}
			return clearText;
		}

		/*
        * 1. The static key is used only if there is no current key.
        * 2. The last and next keys are only tried if the current key was
        *    not static.
        * 3. The next key is only tried after the current and last keys failed.
        */

		byte[] keyBytes = m_currentKey;
		scp = SmCryptoProvider.getInstance("RC2/HmacSHA1", null, true);
		try {
			// The static key replaces the current one only when no current key has been stored
			// yet.
			if (keyBytes == null) {
				keyBytes = m_staticKey;
				tryStatic = true;
			}
			synchronized(keyBytes) {
				scp.init(keyBytes, keyBytes, null, getCipherStrength(), true);
			}
			try {
				clearText = new String(scp.decrypt(cipherText.getBytes("UTF-8")), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new SmCryptoProviderException(e);
			}
		}
		catch (SmCryptoProviderException e) {
			// A crypto failure with the current or static key becomes null so that the fallbacks
			// below still run.
			clearText = null;
		}

		if (clearText == null && !tryStatic) {
			try {
				if (m_lastKey != null) {
					keyBytes = m_lastKey;
					synchronized(keyBytes) {
						scp.init(keyBytes, keyBytes, null, getCipherStrength(), true);
					}
					try {
						clearText = new String(scp.decrypt(cipherText.getBytes("UTF-8")), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						throw new SmCryptoProviderException(e);
					}
				}
			} catch (SmCryptoProviderException e) {
				clearText = null;
			}

			// Failures with the next key are not caught here and reach the caller as
			// SmCryptoProviderException, unlike the earlier attempts.
			if (clearText == null && m_nextKey != null) {
				keyBytes = m_nextKey;
				synchronized(keyBytes) {
					scp.init(keyBytes, keyBytes, null, getCipherStrength(), true);
				}
				try {
					clearText = new String(scp.decrypt(cipherText.getBytes("UTF-8")), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new SmCryptoProviderException(e);
				}
			}
		}

		// Null here means every key that was tried failed to produce text.
		return clearText;
	} 
	
	/**
	 * Fixed at 128; it is sent in every management request and passed to every RC2/HmacSHA1 init.
	 */
	private int getCipherStrength() {
        return 128;
    }
	
	/**
     * Validates the resultCode and packet type. Throws an exception if any of these are not valid.
     * 
     * @param resultContext Return code of the operation
     * @param packet SmAgentTliPacket returned from the operation
     * @throws SmAgentApiManagementException if the result code is not success, the packet is null or 
     * the packet type is neither accept nor reject. 
     */
    private void validateResponse(int[] resultContext, SmAgentTliPacket packet) throws SmAgentApiManagementException {
        // A non-success code from the connection is thrown with that code, so callers see the
        // connection's own result value.
        if( resultContext[0] != SUCCESS ) {
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateResponse", "Did not receive SUCCESS from request");
            throw new SmAgentApiManagementException(resultContext[0], c_bundle.getString("M_FAILED_REQUEST"));
        }

        if(packet == null ){
            Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateResponse", "Null response from request");
            throw new SmAgentApiManagementException(FAILURE,
                    c_bundle.getString("M_INVALID_RESPONSE"));
        }

        int packetType = packet.getType();
        // Reject passes this check, so callers return a result with success false instead of
        // throwing.
        if ((packetType != SmAgentTli_Resp_Accept) &&
            (packetType != SmAgentTli_Resp_Reject)) {
            if (Util.isLogEnabled()) {
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateResponse", "Unrecognized response code from request: " + packetType);
            }
            throw new SmAgentApiManagementException(FAILURE,
                    c_bundle.getString("M_UNRECOGNIZED_RESPONSE"));
        }
    }
	
	/**
	 * Adds one configuration value attribute per value, starting at the given index,
	 * each value prefixed with the given name.
	 * @param att source attribute supplying ttl, flags and oid
	 * @param multiValues the separated values
	 * @param startIndex index of the first value to add
	 * @param name prefix put before each value
	 * @param attrList list receiving the new attributes
	 * @throws UnsupportedEncodingException
	 */
	private void addMultiValuesHelper(SmAttribute att,String[] multiValues, int startIndex, String name, List attrList)  throws UnsupportedEncodingException{
		
		// startIndex 1 lets the cluster_ path skip the value it has already written. Values are
		// added in order, each with the empty or "name=" prefix.
		for(int j=startIndex; j<multiValues.length; j++) {
			String attributeValue = name + multiValues[j];
			if (Util.isLogEnabled()) {
                Util.display (Util.LOG_LEVEL_TRACE, CLASS_NAME, "addMultiValuesHelper", "Adding attribute:" + attributeValue);
            }
			byte[] attributeData = attributeValue.getBytes("UTF-8");
            // Each new attribute copies the source attribute's ttl, flags and oid, so only the
            // value differs among the attributes split from one string.
            SmAttribute innerAttr = new SmAttribute( SmAgentTli_ConfigData,
                                                     att.getTtl(),
                                                     att.getFlags(),
                                                     att.getOid(),
                                                     attributeData);
            attrList.add(innerAttr);
		}
		
	}
	
}
