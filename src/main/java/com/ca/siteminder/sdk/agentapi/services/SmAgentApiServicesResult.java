package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 * Contains both details of the service call result (successful or unsuccessful) and the list of
 * values with corresponding identifiers returned by the tunneling service request processing.
 */
public class SmAgentApiServicesResult extends SmAgentApiResult
{
    /**
     * Constructs new empty result object with specified success/unsuccessful flag of the tunnel service
     * request.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     */  
    public SmAgentApiServicesResult(boolean response)
    {
        // This form carries only the success flag.
        super(response);
    }

    /**
     * Constructs result object with list of attributes and the specified success/unsuccessful flag
     * of the service request.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     * @param attributes List of attribute objects with values returned by service request.
     */
    public SmAgentApiServicesResult(boolean response, List attributes)
    {
        // Attributes are passed as an untyped List straight to SmAgentApiResult. The tunnel call
        // uses this form with the response packet's attributes.
        super(response, attributes);
    }

    /**
     * Constructs result object with list of attributes, with the specified success/unsuccessful flag
     * of the service request and an associated error/status code.
     *
     * @param response Details of the call result. True is successful call, false is unsuccessful call.
     * @param attributes List of attribute objects with values returned by service request.
     * @param errorCode Error/status code of the request.
     */
    public SmAgentApiServicesResult(boolean response, List attributes, int errorCode)
    {
        // This form is not used by the tunnel path shown, which reports failure codes as
        // exceptions instead.
        super(response, attributes, errorCode);
    }

}
