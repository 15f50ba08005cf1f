package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiResult;

import java.util.List;

/**
 *  The class that encapsulates the result of a management request.
 */
public class SmAgentApiManagementResult extends SmAgentApiResult
{
	/**
	 * The object that encapsulates the collection of 
	 * continuance parameters (if any) returned by 
	 * the SiteMinder server.
	 */
	private SmManagementContextDef m_managementContext = null;

	/**
	 * The constructor 
	 * that accepts whether the invocation is successful
	 * @param success the success flag
	 */
	public SmAgentApiManagementResult(boolean success)
	{
		super(success);
	}

	/**
	 * The constructor
	 * that accepts the success flag and a list 
	 * of continuance parameters.
	 * @param success the success flag
	 * @param contParams the continuance parameters
	 */
	public SmAgentApiManagementResult(boolean success, List contParams)
	{
		// Without a management context, getManagementContext returns null; callers must check
		// before reading the command.
		super(success, contParams);
	}

	/**
	 * The constructor 
	 * that accepts the success flag, a list
	 * of continuance parameters and  an integer
	 * error code (if any).
	 * @param success the success flag
	 * @param contParams the continuance parameters
	 * @param errorCode the error code
	 */
	public SmAgentApiManagementResult(
		boolean success, List contParams, int errorCode)
	{
		// Stays without a management context as well; only the last two constructors set one.
		super(success, contParams, errorCode);
	}

	/**
	 * The constructor that accepts the invocation success flag
	 * and the management context object returned by the server.
	 * @param success the success flag
	 * @param contParams the continuance parameters
	 * @param managementContext the management context
	 */
	public SmAgentApiManagementResult(boolean success, List contParams, SmManagementContextDef managementContext)
	{
		super(success, contParams);
		// Stored as given with no null check, so a null context here also yields null from
		// getManagementContext.
		this.m_managementContext = managementContext;
	}

	/**
	 * The constructor  that accepts
	 * the success flag, list of continuance 
	 * parameters, an integer error code and
	 * the management context object.
	 * @param success the success flag
	 * @param contParams the continuance parameters
	 * @param errorCode the error code if any
	 * @param managementContext the management context
	 */
	public SmAgentApiManagementResult(boolean success, List contParams, int errorCode, SmManagementContextDef managementContext)
	{
		// Same as the three-argument form with an error code, plus the context returned by the
		// server.
		super(success, contParams, errorCode);
		this.m_managementContext = managementContext;
	}

	/** Retrieves the management context. */
	public SmManagementContextDef getManagementContext()
	{
		// Null unless built through a constructor taking a management context; the doManagement
		// flow reads getCommand from this, so a null result there would fail.
		return m_managementContext;
	}
}
