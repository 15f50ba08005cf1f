/*
 * Builds an agent configuration file from command-line settings, either by first registering a
 * host with a policy server through the agent API tunnel service or, when a shared secret is
 * already given, by writing the file directly. main parses flags into a fresh instance and into
 * the process-wide Fips140Mode object, calls register or registerFile, always closes the
 * connection, and exits with 0 or -1. register must run init, login and registerHost in that
 * order: init creates the handle, login stores the session spec that registerHost sends, and
 * registerHost fills m_sharedSecret and may replace m_hostname for registerFile to write. Requests
 * and replies are newline-separated "<label=value>" tokens built by token.
 */
package com.ca.siteminder.sdk.agentapi;

import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.config.SmConfigFile;
import com.ca.siteminder.sdk.agentapi.connection.SmInitDef;
import com.ca.siteminder.sdk.agentapi.resources.SmRegHostMessages;
import com.ca.siteminder.sdk.agentapi.services.SmAgentApiServicesResult;
import com.ca.siteminder.sdk.agentapi.services.SmTunnelServiceRequest;
import com.talbevel.util.Fips140Mode;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * <code>SmRegHost</code> sample code implementation of a utility that generates 
 * agent configuration file by remotely registering with an Siteminder server.
 *
 *
 */
public class SmRegHost implements SmAgentApiConstants
{
    // fully qualified class/file names
    private static final String CLASS_NAME = "SmRegHost"; //$NON-NLS-1$
    /**
     * Resolved once at class load; c_bundle below supplies every user-facing message and the usage
     * text.
     */
    private static final String MESSAGES_CLASSNAME = SmRegHostMessages.getName();

    // message resources
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Passed straight to System.exit, so the shell sees -1 for any failure and 0 only after a full
     * register or registerFile.
     */
    private static final int EXIT_FAILURE =                 -1;
    private static final int EXIT_SUCCESS =                 0;

    /**
     * Compared by exact string equality against the first line of a tunnel reply; only a match
     * makes login or registerHost return true.
     */
    private static String TUNNEL_SUCCESS = "<status=16>"; //$NON-NLS-1$

    /**
     * Sent as the library and function of every SmTunnelServiceRequest, by both login and
     * registerHost.
     */
    private static String TUNNEL_LIBRARY = "smtransactems2";    //$NON-NLS-1$
    private static String TUNNEL_FUNCTION = "SmExecuteCommand"; //$NON-NLS-1$

    /**
     * Labels of the tokens in outgoing requests; login uses command, params, user and password,
     * and registerHost adds the host, address, rollover, overwrite and session spec labels.
     */
    private static String TUNNEL_COMMAND = "command"; //$NON-NLS-1$
    private static String TUNNEL_LOGIN = "login"; //$NON-NLS-1$
    private static String TUNNEL_REGISTER_HOST = "smregisterhost"; //$NON-NLS-1$
    private static String TUNNEL_PARAMS = "params"; //$NON-NLS-1$
    private static String TUNNEL_USERNAME = "user"; //$NON-NLS-1$
    private static String TUNNEL_PASSWORD = "password"; //$NON-NLS-1$
    private static String TUNNEL_HOSTNAME = "name"; //$NON-NLS-1$
    private static String TUNNEL_HOSTCONFIG = "hostconfobj"; //$NON-NLS-1$
    private static String TUNNEL_ADDRESS = "ipaddress"; //$NON-NLS-1$
    private static String TUNNEL_ROLLOVER = "rolloverenabled"; //$NON-NLS-1$
    private static String TUNNEL_OVERWRITE = "overwritehost"; //$NON-NLS-1$
    private static String TUNNEL_SESSION_SPEC = "sessionspec"; //$NON-NLS-1$

    /**
     * Reply labels that registerHost reads back; login reads only the message label.
     */
    private static String TUNNEL_SHARED_SECRET = "secret"; //$NON-NLS-1$
    private static String TUNNEL_MESSAGE = "message"; //$NON-NLS-1$

    /**
     * Passed to SmInitDef by init as the tunnel name and tunnel secret.
     */
    private static String DEFAULT_TUNNEL_NAME = "SMTUNNEL"; //$NON-NLS-1$
    private static String DEFAULT_TUNNEL_SECRET = "SMTUNNEL"; //$NON-NLS-1$

    // FIPS Mode options
    public static final String FIPS_MODE_COMPAT 	= "COMPAT"; //$NON-NLS-1$
    public static final String FIPS_MODE_MIGRATE 	= "MIGRATE"; //$NON-NLS-1$
    public static final String FIPS_MODE_ONLY 		= "ONLY"; //$NON-NLS-1$

    /**
     * Used twice: as the request timeout in init and as the timeout attribute written by
     * registerFile.
     */
    private static int DEFAULT_REQUEST_TIMEOUT = 60; // default 1 minutes
    
    private static final String TUNNEL_SEPARATOR = "-"; //$NON-NLS-1$
    /**
     * Joins the host and its three ports in the policy server entry, e.g. "host,9000,9000,9000".
     */
    private static final String PORT_SEPARATOR = ","; //$NON-NLS-1$
    /**
     * Every token is framed as begin + label + delim + value + end, followed by TOKEN_SEPARATOR;
     * the reply parsers strip one character from each end on the same assumption.
     */
    private static final String TUNNEL_TOKEN_BEGIN = "<"; //$NON-NLS-1$
    private static final String TUNNEL_TOKEN_DELIM = "="; //$NON-NLS-1$
    private static final String TUNNEL_TOKEN_END = ">"; //$NON-NLS-1$
    private static final String TOKEN_SEPARATOR = "\n"; //$NON-NLS-1$

    /**
     * Appended to the full file name, so SmHost.conf is moved to SmHost.conf.bk by backup.
     */
    private static String BACKUP_SUFFIX = ".bk"; //$NON-NLS-1$

    // local variables
    private SmAgentApi m_handle = null;

    // member variables
    private String m_address = null;
    /**
     * Kept by the no-argument constructor used in main unless -f supplies another name.
     */
    private String m_filename = "SmHost.conf"; //$NON-NLS-1$
    private String m_username = null;
    private String m_password = null;
    private String m_hostname = null;
    private String m_hostconfig = null;
    /**
     * Set from -sh or by a successful registerHost reply; main chooses the file-only path when it
     * is non-empty on entry.
     */
    private String m_sharedSecret = null;

    /**
     * Holds the value from the reply's message token after a successful login and is cleared when
     * login fails; registerHost refuses to send without it.
     */
    private String m_sessionSpec = null;

    /**
     * Sent to the server only during registration; main rejects it together with a non-empty
     * shared secret.
     */
    private boolean m_bRollover = false;
    private boolean m_bOverwrite = false;


    /**
     * Default constructor.
     */
    public SmRegHost() {}


    /**
     * Constructor.
     */
    public SmRegHost(String address, String filename, String hostname, String hostconfig,
            String username, String password, boolean bRollover, boolean bOverwrite)
    {
        // Fills every field the full registration path checks; the shared secret stays null until
        // registerHost sets it.
        m_address = address;
        m_filename = filename;
        m_hostname = hostname;
        m_hostconfig = hostconfig;
        m_username = username;
        m_password = password;
        m_bRollover = bRollover;
        m_bOverwrite = bOverwrite;
    }


    /**
     * Constructor.
     */
    public SmRegHost(String address, String filename, String hostname, String hostconfig, String sharedSecret)
    {
        // Fills the fields for the file-only path; credentials stay null and both flags stay
        // false.
        m_address = address;
        m_filename = filename;
        m_hostname = hostname;
        m_hostconfig = hostconfig;
        m_sharedSecret = sharedSecret;
    }


    /**
     * Return the address of the host.
     */
    public String getAddress()
    {
        return(m_address);
    }


    /**
     * Return the agent configuration filename.
     */
    public String getFilename()
    {
        return(m_filename);
    }


    /**
     * Return the name of the host.
     */
    public String getHostName()
    {
        return(m_hostname);
    }


    /**
     * Return name of the host configuration domain object.
     */
    public String getHostConfigObject()
    {
        return(m_hostconfig);
    }


    /**
     * Return name of the Siteminder administrator that has authority of the requested domain.
     */
    public String getAdminName()
    {
        return(m_username);
    }


    /**
     * Return password for the Siteminder administrator.
     */
    public String getAdminPassword()
    {
        return(m_password);
    }


    /**
     * Return the shared secret to be save to the file system.
     */
    public String getSharedSecret()
    {
        return(m_sharedSecret);
    }


    /**
     * Return true if host can rollover.
     */
    public boolean canRollover()
    {
        return(m_bRollover);
    }


    /**
     * Return true if host can overwrite previous hosts of the same name.
     */
    public boolean canOverwriteHost()
    {
        return(m_bOverwrite);
    }


    /**
     * Main execution point for this program.
     *
     * @param args parameters
     */
    public static void main(String[] args) throws SmAgentApiException
    {
        // Stays at failure unless register or registerFile returns without throwing.
        int ec = EXIT_FAILURE;

        // Read FIPS 140 mode from system for use as default
        Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();
        
    	// Gives the mode a default from Util.resolveSetting before parsing, so a later -cf flag
    	// overrides it.
    	fipsMode.setMode(Util.resolveSetting());

        // instantiate host
        SmRegHost host = new SmRegHost();

        // With no arguments, usage is printed and the process exits before any parsing or
        // connection.
        if ((args == null) || (args.length == 0))
        {
            host.usage();
            System.exit(EXIT_FAILURE);
        }

        // parse arguments
        // ignore any invalid arguments
        for(int i=0; i<args.length; i++)
        {
            // Each flag that takes a value advances i past that value; when the flag is the last
            // argument its field keeps its earlier value, and unknown arguments fall through every
            // branch unnoticed.
            if ("-i".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_address = args[i].trim();
            }
            else if ("-f".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_filename = args[i].trim();
            }
            else if ("-u".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                // Username, password and shared secret are stored without trim, so their
                // surrounding whitespace is kept, unlike the address, file and host values.
                if (i < args.length)
                    host.m_username = args[i];
            }
            else if ("-p".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_password = args[i];
            }
            else if ("-hn".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_hostname = args[i].trim();
            }
            else if ("-hc".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_hostconfig = args[i].trim();
            }
            else if ("-sh".equals(args[i])) //$NON-NLS-1$
            {
                i++;
                if (i < args.length)
                    host.m_sharedSecret = args[i];
            }
            else if ("-rs".equals(args[i])) //$NON-NLS-1$
                host.m_bRollover = true;
            else if ("-o".equals(args[i])) //$NON-NLS-1$
                host.m_bOverwrite = true;
            else if ("-cf".equals(args[i])) //$NON-NLS-1$
            {
            	// Stays null when -cf is the last argument; null equals none of the mode names, so
            	// that case reaches the else branch.
            	String strFipsMode = null;
                i++;
                if (i < args.length)
                	strFipsMode = args[i].trim();
                
				if (FIPS_MODE_COMPAT.equals(strFipsMode)) {
                	fipsMode.setMode(Fips140Mode.FIPS140_COMPAT);
				} else if (FIPS_MODE_MIGRATE.equals(strFipsMode)) {
                	fipsMode.setMode(Fips140Mode.FIPS140_MIGRATE);
				} else if (FIPS_MODE_ONLY.equals(strFipsMode)) {
                	fipsMode.setMode(Fips140Mode.FIPS140_ONLY);
				} else {
                    // An unrecognized or missing value prints a message and falls back to COMPAT
                    // instead of stopping the program.
                    System.err.println(c_bundle.getString("M_INVALID_FIPSMODE") + " " + strFipsMode); //$NON-NLS-1$//$NON-NLS-2$
                	fipsMode.setMode(Fips140Mode.FIPS140_COMPAT);
				}            	
            }
        }

		// If FIPS Mode is ON then we need to make sure 
		// that AES algorithm is used for shared secret.
		if (fipsMode.wantFips()) {
			// Try setting format to {AES}
			try {
				// Runs before register or registerFile, so the format is set by the time the
				// shared secret is written.
				SM_CONF_SHARED_SECRET.setFormat(AES_FORMAT);
			} catch (SmConfigException smce) {
				// Unlikely but notify caller
				System.err.println(c_bundle.getString("M_FAILED_SHSECRET_FIPSMODE")); //$NON-NLS-1$
			}
		}

        // can't rollover when we have shared secret
        if ((host.m_bRollover == true) && (host.m_sharedSecret != null) && (host.m_sharedSecret.length() > 0))
        {
            // Rollover is sent only as a registration parameter, and a non-empty -sh value skips
            // registration, so the combination is refused before any connection is made.
            System.err.println(c_bundle.getString("M_CANNOT_ROLLOVER")); //$NON-NLS-1$
            System.exit(EXIT_FAILURE);
        }

        try
        {
            // do register
        	if ((host.m_sharedSecret != null) && (host.m_sharedSecret.length() != 0)){
        		// A non-empty secret goes straight to writing the file with no server contact; an
        		// empty or absent one triggers the full registration.
        		host.registerFile();
        	}
        	else {
        		host.register();
        	}

            System.out.println(c_bundle.getString("M_SUCCESS")); //$NON-NLS-1$
            ec = EXIT_SUCCESS;
        }
        catch(Exception e)
        {
            // Any exception, including the validation errors from register and registerFile, is
            // reported by its message, and ec stays at failure.
            System.err.println(e.getMessage());
            System.err.println(c_bundle.getString("M_FAILURE")); //$NON-NLS-1$
        }
        finally
        {
            // Runs on success and failure alike; when init never ran m_handle is null and close
            // does nothing.
            host.close();
        }

        System.exit(ec);
    }


    /**
     * Register the host with the Siteminder server using the administrator
     * credentials and create a new agent configuration file.
     */
    public void register() throws SmAgentApiException
    {
        // Each required field is checked before any connection is opened, so a missing flag fails
        // fast with its own message.
        if ((m_address == null) || (m_address.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_ADDRESS"))); //$NON-NLS-1$
        }

        if ((m_filename == null) || (m_filename.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_FILENAME"))); //$NON-NLS-1$
        }

        if ((m_hostname == null) || (m_hostname.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_HOSTNAME"))); //$NON-NLS-1$
        }

        if ((m_hostconfig == null) || (m_hostconfig.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_HOSTCONFIG"))); //$NON-NLS-1$
        }

        if ((m_username == null) || (m_username.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_USERNAME"))); //$NON-NLS-1$
        }

        if ((m_password == null) || (m_password.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_PASSWORD"))); //$NON-NLS-1$
        }

        // init returns false only for an empty address, already excluded above; errors from the
        // handle's own init propagate as exceptions.
        if (init() == false)
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_UNINITIALIZED_CONNECTION"))); //$NON-NLS-1$
        }

        if (login() == false)
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_FAILED_LOGIN"))); //$NON-NLS-1$
        }

        // On success m_sharedSecret holds the value from the reply's secret token; if the reply
        // carried none, registerFile throws its invalid shared secret error.
        if (registerHost() == false)
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_FAILED_REGISTER_HOST"))); //$NON-NLS-1$
        }

        // Writes the file from the fields that registerHost may just have updated.
        registerFile();
    }



    /**
     * Create new agent configuration file from the current host settings
     * and shared secret.
     */
    public void registerFile() throws SmAgentApiException
    {
        if ((m_address == null) || (m_address.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_ADDRESS"))); //$NON-NLS-1$
        }

        if ((m_filename == null) || (m_filename.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_FILENAME"))); //$NON-NLS-1$
        }

        if ((m_hostname == null) || (m_hostname.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_HOSTNAME"))); //$NON-NLS-1$
        }

        if ((m_hostconfig == null) || (m_hostconfig.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_HOSTCONFIG"))); //$NON-NLS-1$
        }

        if ((m_sharedSecret == null) || (m_sharedSecret.length() == 0))
        {
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_INVALID_SHARED_SECRET"))); //$NON-NLS-1$
        }

        // if file exists then rename it
        if (backup() == false)
        {
            // When the existing file cannot be moved aside, nothing is written and the old file is
            // left in place.
            throw(new SmAgentApiException(FAILURE, c_bundle.getString("M_FAILED_BACKUP"))); //$NON-NLS-1$
        }

        // open agent configuration file
        SmConfigFile file = SmConfigFile.getInstance(m_filename, true);
        if (file != null)
        {
            // set header comment
            String[] msgArg = {m_filename};
            // The file name fills the {0} placeholder of the M_HEADER message.
            String comment = MessageFormat.format(c_bundle.getString("M_HEADER"), (Object[])msgArg); //$NON-NLS-1$

            // Clears everything previously in the file, so the result holds only the header and
            // the attributes set below.
            file.removeAll();
            file.addComment(comment);
        }

        //
        // generate server string - host,a,b,c
        // where: a, b, c are the three ports used for the policy server
        //
        InetSocketAddress address = Util.parseHostNPort(m_address);
        // The port comes from Util.parseHostNPort on the -i value and decides which of the two
        // branches below builds the server entry.
        int policySvrPort = address.getPort();

	// For port 44442 use the ports 44441, 44442 and 44443;
	// otherwise use the given port for all three.
	if ( policySvrPort == SmInitDef.DEFAULT_POLICY_SERVER_PORT )
	{
	        String host = address.getHostName();
        	StringBuffer buffer = new StringBuffer();
	        buffer.append(host);
	        buffer.append(PORT_SEPARATOR); buffer.append(44441);
	        buffer.append(PORT_SEPARATOR); buffer.append(44442);
	        buffer.append(PORT_SEPARATOR); buffer.append(44443);
        	String hostnport = buffer.toString();
		// The policy server attribute takes a list; here it always holds exactly one
		// host-and-ports string.
		ArrayList list = new ArrayList();
		list.add(hostnport);
		file.setAttribute(SM_CONF_HOST_NAME, m_hostname);
		file.setAttribute(SM_CONF_HOSTCONFIG, m_hostconfig);
		file.setAttribute(SM_CONF_POLICY_SERVER, list);
		file.setAttribute(SM_CONF_REQUEST_TIMEOUT, String.valueOf(DEFAULT_REQUEST_TIMEOUT) );
	} else {
		// For address "host:9000" this branch writes the entry "host,9000,9000,9000", repeating
		// the one port three times.
		String host = address.getHostName();
	        StringBuffer buffer = new StringBuffer();
        	buffer.append(host);
	        buffer.append(PORT_SEPARATOR); buffer.append(policySvrPort);
        	buffer.append(PORT_SEPARATOR); buffer.append(policySvrPort);
	        buffer.append(PORT_SEPARATOR); buffer.append(policySvrPort);

        	String hostnport = buffer.toString();
		ArrayList list = new ArrayList();
		list.add(hostnport);
		file.setAttribute(SM_CONF_HOST_NAME, m_hostname);
		file.setAttribute(SM_CONF_HOSTCONFIG, m_hostconfig);
		file.setAttribute(SM_CONF_POLICY_SERVER, list);
		file.setAttribute(SM_CONF_REQUEST_TIMEOUT, String.valueOf(DEFAULT_REQUEST_TIMEOUT) );
		}
        // set secret and modified date
        file.updateSharedSecret(m_sharedSecret, System.currentTimeMillis() / 1000);

		// Record the FIPS mode in the configuration file.
		Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();

		// Migrate mode is tested before FIPS-only mode; any other state, including an unset mode,
		// is recorded as COMPAT.
		if (fipsMode.isMigrateMode()) {
			file.setAttribute(SM_CONF_FIPS_MODE, FIPS_MODE_MIGRATE);
		} else if (fipsMode.isFipsOnlyMode()) {
			file.setAttribute(SM_CONF_FIPS_MODE, FIPS_MODE_ONLY);
		} else {
			file.setAttribute(SM_CONF_FIPS_MODE, FIPS_MODE_COMPAT);
		}

	// write out file
        file.write();


        // close file
        try
        {
            // The file has already been written, so a failure while closing does not fail the
            // registration.
            file.close();
        }
        catch(SmConfigException e)
        {
            // disregard
        }
    }


    /**
     * Initialize the agent API connection.
     */
    private boolean init() throws SmAgentApiException
    {
        // The only case that returns false; everything else either succeeds or throws from the
        // handle.
        if ((m_address == null) || (m_address.length() == 0))
        {
            return(false);
        }

        String tunnelName = DEFAULT_TUNNEL_NAME;
        String tunnelSecret = DEFAULT_TUNNEL_SECRET;

        ArrayList ipList = new ArrayList();
        ArrayList policyServerList = new ArrayList();
        policyServerList.add(m_address);
        ipList.add(policyServerList);

        // A new handle replaces m_handle; login, registerHost and close all go through this field.
        m_handle = new SmAgentApiImpl();

        // Connects to the single -i address using the fixed tunnel name and secret, the default
        // connection counts and DEFAULT_REQUEST_TIMEOUT.
        SmInitDef initDef = new SmInitDef(null, m_address, tunnelName, tunnelSecret, SmInitDef.DEFAULT_CONNECTION_MAX,
                                          SmInitDef.DEFAULT_CONNECTION_MIN, SmInitDef.DEFAULT_CONNECTION_STEP, DEFAULT_REQUEST_TIMEOUT,
                                          false,0, null);

		// Set the FIPS Mode.
		Fips140Mode fipsMode = Fips140Mode.getFips140ModeObject();

		// The crypto mode is passed on only when a mode has been set; otherwise initDef keeps the
		// value it was built with.
		if (!fipsMode.isUnset()) {
			initDef.setCryptoOpMode(fipsMode.getMode());
		}
        
        m_handle.init(initDef);

        return(true);
    }


    /**
     * Login to Siteminder.
     */
    private boolean login() throws SmAgentApiException
    {
        // Missing handle or credentials returns false without sending anything and clears any
        // earlier session spec.
        if ((m_handle == null) || (m_username == null) || (m_username.length() == 0) ||
            (m_password == null) || (m_password.length() == 0))
        {
            m_sessionSpec = null;
            return(false);
        }

        try
        {
            StringBuffer request = new StringBuffer();
            StringBuffer params = new StringBuffer();

            // For user bob and password pw the request text becomes
            // "<command=login>\n<params=<user=bob>\n<password=pw>\n>\n", with the params tokens
            // nested inside the outer one.
            params.append(SmRegHost.token(TUNNEL_USERNAME, m_username));
            params.append(SmRegHost.token(TUNNEL_PASSWORD, m_password));

            request.append(SmRegHost.token(TUNNEL_COMMAND, TUNNEL_LOGIN));
            request.append(SmRegHost.token(TUNNEL_PARAMS, params));

			// The request travels as UTF-8 bytes; the encoding exception is converted to
			// SmAgentApiException in the catch below.
			SmTunnelServiceRequest smRequest = new SmTunnelServiceRequest(TUNNEL_LIBRARY, TUNNEL_FUNCTION, null, request.toString().getBytes("UTF-8")); //$NON-NLS-1$
            SmAgentApiServicesResult result = m_handle.tunnel(null, null, null, smRequest);
            boolean retCode = false;
            String sessionSpec = null;

            // A null or unsuccessful result leaves retCode false and sessionSpec null.
            if ((result != null) && (result.isSuccess() == true))
            {
                Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "login", "tunnel service returned succesfully"); //$NON-NLS-1$ //$NON-NLS-2$

                java.util.List attrList = result.getAttributeList();
                if (attrList != null) {
                    Iterator iterator = attrList.iterator();
                    while (iterator.hasNext()) {
						SmAttribute attr = (SmAttribute)iterator.next();

						if ( attr != null ) {

						if (Util.isLogEnabled()) {
							Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "login", "got attribute ID: " + attr.getId()); //$NON-NLS-1$ //$NON-NLS-2$
						}
						}
                		// Only service-data attributes with a value are parsed, and the break
                		// after the first one ignores any later ones.
                		if ((attr != null) && (attr.getId() == SmAgentTli_ServiceData)) {
							if ( attr.getValue() != null) {
							String str = new String(attr.getValue(), "UTF-8"); //$NON-NLS-1$

							// Reply "<status=16>\n<message=abc>\n" splits into "<status=16>" and
							// "<message=abc>"; for the second, equal is 8, the tag is substring(1,
							// 8) = "message" and the value is substring(9, 12) = "abc".
							String[] tokens = str.split(SmRegHost.TOKEN_SEPARATOR);

							if (SmRegHost.TUNNEL_SUCCESS.equals(tokens[0]))
								retCode = true;

							for (int i=1; i<tokens.length; i++) {
								int equal = tokens[i].indexOf(SmRegHost.TUNNEL_TOKEN_DELIM);
								// equal > 0 skips lines with no '=' or with '=' first; the value
								// assumes the line ends with a single '>'.
								if (equal > 0) {
									String tag = tokens[i].substring(SmRegHost.TUNNEL_TOKEN_BEGIN.length(), equal);
									if (SmRegHost.TUNNEL_MESSAGE.equals(tag))
										sessionSpec = tokens[i].substring(equal+SmRegHost.TUNNEL_TOKEN_DELIM.length(),
																		  tokens[i].length()-SmRegHost.TUNNEL_TOKEN_END.length());
								}
							}
							// only the first tunnel response attribute is used
							break;
                    	}
					}
                }
            }
            }

            // The message token means the session spec on success and an error text on failure, so
            // it is stored only on success and printed otherwise.
            if (retCode == false)
            {
                // clear potentially good data
                m_sessionSpec = null;
                if (sessionSpec != null) {
                    // print error message to user
                    System.out.println(sessionSpec);
                }
            } else {
				m_sessionSpec = sessionSpec;
			}
            return(retCode);
        }
        catch(UnsupportedEncodingException e)
        {
            throw(new SmAgentApiException(e));
        }
    }


    /**
     * Register host.
     */
    private boolean registerHost() throws SmAgentApiException
    {
        // Requires the handle from init and the session spec from login, so calling this before a
        // successful login returns false without sending a request.
        if ((m_handle == null) || (m_address == null) || (m_address.length() == 0) ||
            (m_hostname == null) || (m_hostname.length() == 0) ||
            (m_hostconfig == null) || (m_hostconfig.length() == 0) ||
            (m_sessionSpec == null) || (m_sessionSpec.length() == 0))
        {
            return(false);
        }

        try
        {
            StringBuffer request = new StringBuffer();
            StringBuffer params = new StringBuffer();

            params.append(SmRegHost.token(TUNNEL_HOSTNAME, m_hostname));
            params.append(SmRegHost.token(TUNNEL_HOSTCONFIG, m_hostconfig));
            params.append(SmRegHost.token(TUNNEL_ADDRESS, m_address));
            // Boolean.toString gives "true" or "false" as the token values.
            params.append(SmRegHost.token(TUNNEL_ROLLOVER, new Boolean(m_bRollover).toString()));
            params.append(SmRegHost.token(TUNNEL_OVERWRITE, new Boolean(m_bOverwrite).toString()));

            // The session spec token comes first, then the command and the nested params,
            // mirroring the login request layout.
            request.append(SmRegHost.token(TUNNEL_SESSION_SPEC, m_sessionSpec));
            request.append(SmRegHost.token(TUNNEL_COMMAND, TUNNEL_REGISTER_HOST));
            request.append(SmRegHost.token(TUNNEL_PARAMS, params));



            SmTunnelServiceRequest smRequest = new SmTunnelServiceRequest(TUNNEL_LIBRARY, TUNNEL_FUNCTION, null, request.toString().getBytes("UTF-8")); //$NON-NLS-1$
            SmAgentApiServicesResult result = m_handle.tunnel(null, null, null, smRequest);
            boolean retCode = false;
            String sessionSpec = null;

            if ((result != null) && (result.isSuccess() == true))
            {
                java.util.List attrList = result.getAttributeList();
                if (attrList != null) {
                    Iterator iterator = attrList.iterator();
                    while (iterator.hasNext()) {
                	SmAttribute attr = (SmAttribute)iterator.next();
                	if ((attr != null) && (attr.getId() == SmAgentTli_ServiceData)) {
							if ( attr.getValue() != null) {
							String str = new String(attr.getValue(), "UTF-8"); //$NON-NLS-1$

							String[] tokens = str.split(SmRegHost.TOKEN_SEPARATOR);

							if (SmRegHost.TUNNEL_SUCCESS.equals(tokens[0]))
								retCode = true;

							for (int i=1; i<tokens.length; i++) {
								int equal = tokens[i].indexOf(SmRegHost.TUNNEL_TOKEN_DELIM);
								if (equal > 0) {
									String tag = tokens[i].substring(SmRegHost.TUNNEL_TOKEN_BEGIN.length(), equal);
									String value = tokens[i].substring(equal+SmRegHost.TUNNEL_TOKEN_DELIM.length(),
																	  tokens[i].length()-SmRegHost.TUNNEL_TOKEN_END.length());

									// Host name and secret are accepted only after the success
									// line has matched, so a failure reply cannot overwrite them;
									// the message is captured either way.
									if ((retCode == true) && (SmRegHost.TUNNEL_HOSTNAME.equals(tag))) {
										m_hostname = value;
									}
									else if ((retCode == true) && (SmRegHost.TUNNEL_SHARED_SECRET.equals(tag))) {
										m_sharedSecret = value;
									}
									else if (SmRegHost.TUNNEL_MESSAGE.equals(tag))
										sessionSpec = tokens[i].substring(equal+SmRegHost.TUNNEL_TOKEN_DELIM.length(),
																		  tokens[i].length()-SmRegHost.TUNNEL_TOKEN_END.length());
								}
							}
							// only the first tunnel response attribute is used
							break;
                    	}
					}
              }
			}
            }

            // The message is shown only on failure; after a successful registration it is
            // discarded.
            if ((retCode != true) && (sessionSpec != null)) {
                    // print error message to user
                    System.out.println(sessionSpec);
            }
            
            return(retCode);
        }
        catch(UnsupportedEncodingException e)
        {
            throw(new SmAgentApiException(e));
        }
    }


    /**
     * token("user", "bob") returns "<user=bob>\n"; the separator ends every token so the peer can
     * split on newlines.
     */
    private static StringBuffer token(String label, String value)
    {
        StringBuffer token = new StringBuffer();
        token.append(SmRegHost.TUNNEL_TOKEN_BEGIN); token.append(label); token.append(SmRegHost.TUNNEL_TOKEN_DELIM);
        token.append(value); token.append(SmRegHost.TUNNEL_TOKEN_END);
        token.append(SmRegHost.TOKEN_SEPARATOR);

        return(token);
    }

    /**
     * Same framing for a StringBuffer value, which lets a whole params buffer be nested inside one
     * outer token.
     */
    private static StringBuffer token(String label, StringBuffer value)
    {
        StringBuffer token = new StringBuffer();
        token.append(SmRegHost.TUNNEL_TOKEN_BEGIN); token.append(label); token.append(SmRegHost.TUNNEL_TOKEN_DELIM);
        token.append(value); token.append(SmRegHost.TUNNEL_TOKEN_END);
        token.append(SmRegHost.TOKEN_SEPARATOR);

        return(token);
    }


    /**
     * Make backup copy of agent configuration file.  If the backup file already exists
     * then remove it first.
     *
     * @return true if backup was successful
     */
    private boolean backup()
    {
        // open existing file
        File pFile = new File(m_filename);
        // Starts true, so a missing file or a path that is not a regular file counts as success
        // with nothing moved.
        boolean ok = true;

        if ((pFile.exists() == true) && (pFile.isFile() == true))
        {
            // check if backup file exists
            File pDelFile = new File(m_filename + BACKUP_SUFFIX);
            // An old backup is deleted first so renameTo has no existing target; if deletion fails
            // the method stops before renaming.
            if ((pDelFile.exists() == true) && (pDelFile.isFile() == true))
                ok = pDelFile.delete();

            if (ok == false)
                return(false);

            // rename file
            ok = pFile.renameTo(pDelFile);
        }

        return(ok);
    }


    /**
     * Output usage to shell window.
     */
    private void usage()
    {
        Object[] msgArg = new Object[1];
        // The runtime class name fills the {0} placeholder of the usage text.
        msgArg[0] = this.getClass().getName();

        System.out.println(MessageFormat.format(c_bundle.getString("M_USAGE"), msgArg)); //$NON-NLS-1$
    }


    /**
     * Performs cleanup of internal variable in preparation for this object's
     * impeding destruction by the Java Garbage Collector.
     */
    private void close() throws SmAgentApiException
    {
        // Setting the handle to null afterwards makes a second call do nothing, which lets both
        // main and finalize call this.
        if (m_handle != null)
        {
            m_handle.close();
            m_handle = null;
        }
    }


    /**
     * Overridden finalizer that cleans up object before its destruction
     * by the Java Garbage Collector.
     */
    protected void finalize() throws SmAgentApiException
    {
        // Delegates to close, so a handle that main already closed is not closed again.
        close();
    }
}
