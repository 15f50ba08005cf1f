/*
 * Runs one user through the agent API from the command line and prints the outcome of each call.
 * It connects with a host config file and asks whether the resource is protected. It then logs the
 * user in against the realm that answer names. With the session that login returns, it authorizes,
 * sets and reads a session variable, makes and decodes a single sign-on token, and logs out. Every
 * later call reuses the same user agent and resource context, and after login the same session, so
 * the calls must come in this order.
 */
package example;

import com.ca.siteminder.sdk.agentapi.SmAgentApiImpl;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmAuthenticationResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmRealmDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceContextDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmResourceProtectionResult;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmSessionDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserAgentDef;
import com.ca.siteminder.sdk.agentapi.accesscontrol.SmUserCredentials;
import com.ca.siteminder.sdk.agentapi.management.SmTokenDescriptor;

import java.util.List;

/**
 * Walks one user through the agent API: usage is
 * AgentApiExample &lt;host config file&gt; &lt;user&gt; &lt;password&gt; &lt;resource&gt;.
 */
public class AgentApiExample
{
    public static void main(String[] args) throws Exception
    {
        // Exactly four arguments are needed; any other count prints the usage and ends without
        // connecting.
        if (args.length != 4)
        {
            System.out.println("usage: AgentApiExample <host config file> <user> <password> <resource>");
            return;
        }
        SmAgentApiImpl api = new SmAgentApiImpl();
        // init must come before any other call on api, since every later call relies on the
        // connection it opens.
        api.init(args[0]);
        System.out.println("init: connected = " + api.isConnected());

        SmUserAgentDef userAgent = new SmUserAgentDef("127.0.0.1");
        SmResourceContextDef resource = new SmResourceContextDef("agent1", "server1", args[3], "GET");
        // The same resource string goes in both as the resource argument and inside the resource
        // context, so the two agree.
        SmResourceProtectionResult protection = api.isProtected(args[3], userAgent, resource);
        SmRealmDef realm = protection.getRealmDef();
        System.out.println("isProtected: " + protection.isSuccess() + ", realm = " + realm.getName());

        SmAuthenticationResult login = api.login("agent1", userAgent, resource, realm,
                new SmUserCredentials(args[1], args[2]), 0);
        System.out.println("login: " + login.isSuccess());
        // A failed login leaves no session to work with, so the run skips straight to close.
        if (login.isSuccess())
        {
            SmSessionDef session = login.getSessionDef();
            System.out.println("session: id = " + session.getId());
            System.out.println("authorize: " + api.authorize("agent1", userAgent, resource, realm, session, 0).isSuccess());

            // The value is encoded as UTF-8 and read back below with the same charset, so "blue"
            // prints unchanged.
            List<SmAttribute> variables = List.of(new SmAttribute(0, 0, 0, "color", "blue".getBytes("UTF-8")));
            System.out.println("setSessionVariables: " + api.setSessionVariables("agent1", session.getId(), resource, variables).isSuccess());
            // The list given to getSessionVariables names the variables to fetch; its items come
            // back as plain Objects, hence the casts to SmAttribute.
            for (Object variable : api.getSessionVariables("agent1", session.getId(), resource, variables).getAttributeList())
                System.out.println("getSessionVariables: " + ((SmAttribute) variable).getOid() + " = "
                        + new String(((SmAttribute) variable).getValue(), "UTF-8"));

            // The token is built from the session together with the attributes that login
            // returned.
            String token = api.createSSOToken(session, login.getAttributeList());
            System.out.println("createSSOToken: " + token.length() + " characters");
            // Decoding should give back the id of the session the token was made from.
            SmTokenDescriptor decoded = api.decodeSSOToken(token, true);
            System.out.println("decodeSSOToken: session id = " + decoded.getSessionDef().getId());

            System.out.println("logout: " + api.logout("agent1", userAgent, session, 0).isSuccess());
        }
        // close runs whether or not login succeeded, and isConnected afterwards shows that the
        // connection was released.
        api.close();
        System.out.println("close: connected = " + api.isConnected());
    }
}
