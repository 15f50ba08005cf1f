package com.ca.siteminder.sdk.agentapi.management;

/**
 * A class for storing the management context information for policy server communication.
 * <p>
 * A management library performs management of
 * SiteMinder by sending over administrative commands and
 * configuration changes to the Policy Server. The management context defines
 * a command, and includes all required information for its successful execution by the server.
 * Often a single command request does not contain sufficient
 * information to complete the operation. Therefore, multiple
 * negotiations between an agent and a server are required
 * to perform a single command.
 * </p>
 * This class stores the management context information for two types of commands only:
 * <ul>
 *     <li> <code>MANAGEMENT_GET_AGENT_COMMANDS</code> - retrieve commands to execute </li>
 *     <li> <code>MANAGEMENT_SET_AGENT_INFO</code> - send back requested
 * 	   information or status of the operation </li>
 * </ul>
 * <code>&lt;command, data &gt;</code> pair use is as follows:
 * <table>
 *  <thead>
 *     <tr><th align="left"><code>command</code></th>
 *           <th align="left"><code>data</code></th></tr>
 * </thead>
 * <tbody>
 *     <tr><td><code>MANAGEMENT_GET_AGENT_COMMANDS</code></td>
 * 	      <td>an agent name for command`s request</td></tr>
 *    <tr><td><code>MANAGEMENT_SET_AGENT_INFO</code></td>
 *          <td>requested information or status of
 *              the operation</td></tr>
 * </tbody>
 * </table>
 *
 * <p>The usual management flow involves two steps:
 *    <ol><li> Send a query command to the Policy Server
 * 	       (using <code>SmManagementContextDef</code> object
 *           with the first member set to <code>MANAGEMENT_GET_AGENT_COMMANDS</code>
 * 	       and the second member to the agent name<br>
 *       Receive a command in a management context
 * 	   information of the <code>SmAgentApiManagementResult</code> object.<br> </li>
 *    <li> Execute the command and send back the
 *       results using the <code>SmManagementContextDef</code>
 *       (use <code>MANAGEMENT_SET_AGENT_INFO</code> command)
 * 	   and the <code>SmAgentApiManagementResult</code> object.
 *    </li></ol><br>
 * <p>The following is a snippet of code demonstrating this process:
 * <pre>
 * // obtain a management object
 * SmAgentApiManagement mgmt = ...;
 * // query a command
 * SmAgentApiManagementResult contResult = mgmt.doManagement(
 * 	   new SmManagementContextDef(SmManagementContextDef.MANAGEMENT_GET_AGENT_COMMANDS, agentName));
 * // unpack the management context information
 * int command = contResult.getManagementContext().getCommand();
 * // <code>process the command</code>
 * ...
 * // <code>the command has been processed</code>, send back the result
 * contResult = mgmt.doManagement(
 * 	   new SmManagementContextDef(<code>SmManagementContextDef.MANAGEMENT_SET_AGENT_INFO</code>, <code>result</code>));
 * </pre>
 */
public class SmManagementContextDef
{
	/**
	 * A command that should be used for a management command request.
	 * <p>
	 * The management library that executes this command performs management.
	 * </p>
	 */
	public static final int MANAGEMENT_GET_AGENT_COMMANDS = 1;

	/**
	 * A command that should be used to send back data and/or result of the operation.
	 */
	public static final int MANAGEMENT_SET_AGENT_INFO = 3;

	/** The identification number of a management command to be executed */
	private int m_command = -1;
	/*** The data specific to the command. */
	private String m_data = null;

	/**
	 * The usual constructor
	 * that accepts a command and the related data
	 * (in the form of a string). */
	public SmManagementContextDef(int command, String data)
	{
		// No validation: any int is accepted, though only MANAGEMENT_GET_AGENT_COMMANDS (1) and
		// MANAGEMENT_SET_AGENT_INFO (3) are defined here; the default -1 is always overwritten by
		// this constructor.
		this.m_command   = command;
		// For command 1 the data is the agent name; for command 3 it is the result text sent back,
		// so the same field carries different meanings by command.
		this.m_data	 	 = data;
	}

	/**
	 * Holds either a request code from this class or, in a server reply, a command such as those
	 * in SmManagementCommands, which use a separate numeric range.
	 */
	public int getCommand()
	{
		return m_command;
	}

	/**
	 * May be null, since the constructor stores whatever it is given.
	 */
	public String getData()
	{
		return m_data;
	}

}
