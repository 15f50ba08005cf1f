/*
 * An exception type that extends SmAgentApiException. Each constructor passes its arguments
 * unchanged to the matching superclass constructor, combining an optional int reason with a
 * description, a cause, or both.
 */
package com.ca.siteminder.sdk.agentapi;

public class SmAgentApiNotInitializedException extends SmAgentApiException 
{
    public SmAgentApiNotInitializedException() 
    {
        super();
    }
    
    public SmAgentApiNotInitializedException(int reason) 
    {
        super(reason);
    }

    public SmAgentApiNotInitializedException(String description, Throwable e) 
    {
        super(description, e);
    }

    public SmAgentApiNotInitializedException(int reason, String description, Throwable e) 
    {
        super(reason, description, e);
    }

    public SmAgentApiNotInitializedException(String description) 
    {
        super(description);
    }

    public SmAgentApiNotInitializedException(int reason, String description) 
    {
        super(reason, description);
    }

    public SmAgentApiNotInitializedException(Throwable e) 
    {
        super(e);
    }

    public SmAgentApiNotInitializedException(int reason, Throwable e) 
    {
        super(reason, e);
    }
}
