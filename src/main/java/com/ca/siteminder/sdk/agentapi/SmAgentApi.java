package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAgentApiAccessControl;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.management.SmAgentApiManagement;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServices;
import com.ca.siteminder.sdk.agentapi.session.SmAgentApiSessionManagement;

/**
 * SiteMinder Agent API.
 * <p>
 * This interface provides the methods required to manage the SiteMinder
 * Agent connection to the SiteMinder Policy Server.
 * <p>
 * Access control, session management, management and service methods
 * are separated into sub-interfaces.
 * 
 * @see SmAgentApiAccessControl
 * @see SmAgentApiSessionManagement
 * @see SmAgentApiManagement
 * @see SmAgentApiServices
 */
public interface SmAgentApi
        extends
          SmAgentApiAccessControl,
          SmAgentApiSessionManagement,
          SmAgentApiManagement,
          SmAgentApiServices
 {

    /**
     * Initialize the SM SDK using the given init definition.
     * @param initDef the init definition
     * @throws SmAgentApiException the error occurred
     */
    void init(SmInitDef initDef) throws SmAgentApiException;
    
    /**
     * Initialize the SM SDK using a user-defined configuration file.
     * @param configFile user-defined configuration file
     * @throws SmAgentApiException the error occurred
     */
    void init(String configFile) throws SmAgentApiException;
    
    /**
     * Close the SiteMinder Agent connection.
     * @throws SmAgentApiException the error occurred
     */
    void close() throws SmAgentApiException;
    
    /**
     * Determine current connection state of the SiteMinder Agent.
     * @return true when this object is connected to the Policy Server
     */
    boolean isConnected();
    
    
    /**
     * Obtain the configuration file for this SiteMinder Java Agent.
     * @return the configuration file for this SiteMinder Java Agent
     */
    String getHostConfigFile();
    
    

}
