// A plain stand-in for the policy server, which cannot be had here. It speaks the agent protocol
// as the client code reads it (../shared/policy-server.md) and computes every answer from the
// request and its policy file; all its state is in memory.
package policyserver;

import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.talbevel.util.AesCryptoProviderTli;
import com.talbevel.util.AesKeyWrapper;
import com.talbevel.util.DeriveKey;
import com.talbevel.util.DigestSha256;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class PolicyServer
{
    private static final int ACCEPT = 2, REJECT = 3, CHALLENGE = 4, UNRESOLVED = 5;
    private static final int REASON_UNKNOWN_USER = 6, REASON_EXPIRED_SESSION = 4, REASON_INVALID_SESSION = 2;
    private static final int SUCCESS_STATUS = 16, FAILURE_STATUS = 1;

    private final SecureRandom random = new SecureRandom();
    private final Properties policy;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final List<Socket> connections = new ArrayList<>();
    private final Map<String, Host> hosts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> adminSessions = new ConcurrentHashMap<>();
    private final byte[] currentAgentKey = randomBytes(24);
    private final byte[] persistentAgentKey = randomBytes(24);

    private static class Host
    {
        volatile String secret;
        volatile String previousSecret;
        volatile boolean rollover;
        final long registered;

        Host(String secret, boolean rollover)
        {
            this.secret = secret;
            this.rollover = rollover;
            this.registered = System.currentTimeMillis() / 1000;
        }
    }

    private static class Session
    {
        final String id, spec, user;
        final long start;
        volatile long last;
        final Map<String, byte[]> variables = new ConcurrentHashMap<>();

        Session(String id, String spec, String user, long now)
        {
            this.id = id;
            this.spec = spec;
            this.user = user;
            this.start = now;
            this.last = now;
        }
    }

    /** The channel's two directions after the handshake. */
    private interface Channel
    {
        byte[] encrypt(byte[] data) throws Exception;

        byte[] decrypt(byte[] data) throws Exception;
    }

    public PolicyServer(Properties policy)
    {
        this.policy = policy;
        hosts.put("smtunnel", new Host("SMTUNNEL", false));
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: PolicyServer <policy file>");
            System.exit(1);
        }
        Properties policy = new Properties();
        try (InputStream in = new FileInputStream(args[0]))
        {
            policy.load(in);
        }
        PolicyServer server = new PolicyServer(policy);
        server.start();
        System.out.println("Policy server stand-in listening on 127.0.0.1 ports " + policy.getProperty("ports"));
        Thread.currentThread().join();
    }

    /** Listens on each port of the policy's "ports" setting. */
    public synchronized void start() throws IOException
    {
        for (String port : policy.getProperty("ports", "44441,44442,44443").split(","))
        {
            // Binds the loopback address only, so only agents on this machine can reach it, unlike
            // a real policy server, which serves agents on other machines.
            ServerSocket listener = new ServerSocket(Integer.parseInt(port.trim()), 50, InetAddress.getLoopbackAddress());
            listeners.add(listener);
            Thread thread = new Thread(() -> acceptLoop(listener), "policy-server-" + port.trim());
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop()
    {
        for (ServerSocket listener : listeners)
            closeQuietly(listener);
        synchronized (connections)
        {
            for (Socket socket : connections)
                closeQuietly(socket);
        }
    }

    private void acceptLoop(ServerSocket listener)
    {
        while (!listener.isClosed())
        {
            try
            {
                Socket socket = listener.accept();
                synchronized (connections)
                {
                    connections.add(socket);
                }
                Thread thread = new Thread(() -> serve(socket), "policy-server-connection");
                thread.setDaemon(true);
                thread.start();
            }
            catch (IOException e)
            {
                return;
            }
        }
    }

    private void serve(Socket socket)
    {
        try
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Channel channel = handshake(readRecord(in), in, out);
            if (channel == null)
                return;
            while (true)
            {
                byte[] request = channel.decrypt(readRecord(in));
                writeRecord(out, channel.encrypt(handle(ByteBuffer.wrap(request))));
            }
        }
        catch (Exception e)
        {
            // the peer went away or broke the protocol: drop the connection
        }
        finally
        {
            closeQuietly(socket);
            synchronized (connections)
            {
                connections.remove(socket);
            }
        }
    }

    // ---------------------------------------------------------------- handshake

    private Channel handshake(byte[] hello, DataInputStream in, DataOutputStream out) throws Exception
    {
        if (hello.length < 19 || hello[16] != 4)
            return null;
        int minor = hello[17];
        int nameLength = hello[18] & 0xff;
        String name = new String(hello, 19, nameLength, StandardCharsets.UTF_8);
        byte[] clientNonce = Arrays.copyOfRange(hello, 19 + nameLength, 27 + nameLength);
        Host host = hosts.get(name);
        if (host == null)
            return null;
        if (minor == 5)
        {
            for (String secret : secretsOf(host))
            {
                byte[] expected = MessageDigest.getInstance("MD5").digest(concat(utf8(secret), utf8(name)));
                if (MessageDigest.isEqual(expected, Arrays.copyOf(hello, 16)))
                    return handshakeCompat(host, secret, clientNonce, in, out);
            }
        }
        else if (minor == 6)
        {
            for (String secret : secretsOf(host))
            {
                if (Arrays.equals(fipsFold(secret, Arrays.copyOf(hello, 19 + nameLength)),
                        Arrays.copyOfRange(hello, 27 + nameLength, 43 + nameLength)))
                    return handshakeFips(host, secret, Arrays.copyOf(hello, 16), clientNonce, in, out);
            }
        }
        return null;
    }

    /** The host's secret, and the one before its rollover, which the agent's older connections still use. */
    private List<String> secretsOf(Host host)
    {
        List<String> secrets = new ArrayList<>();
        secrets.add(host.secret);
        if (host.previousSecret != null)
            secrets.add(host.previousSecret);
        return secrets;
    }

    /** The HELLO's fold of HMAC-SHA256 over its start, keyed by two bytes of SHA-256(secret). */
    private static byte[] fipsFold(String secret, byte[] helloStart) throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(utf8(secret));
        byte[] key = {(byte) (hash[0] ^ hash[16]), (byte) (hash[1] ^ hash[17])};
        byte[] mac = DigestSha256.getHMAC(key, helloStart);
        byte[] fold = new byte[16];
        for (int i = 0; i < 16; i++)
            fold[i] = (byte) (mac[i] ^ mac[i + 16]);
        return fold;
    }

    /** Hands out a new secret in the first HELLO after a registration with rollover. */
    private byte[] rolloverData(Host host)
    {
        synchronized (host)
        {
            if (!host.rollover)
                return new byte[4];
            host.rollover = false;
            String newSecret = randomText(24);
            ByteBuffer data = ByteBuffer.allocate(8 + newSecret.length());
            data.putInt(newSecret.length());
            // one second past now: later than the registration and than the agent's file time
            data.putInt((int) (Math.max(now(), host.registered) + 1));
            data.put(utf8(newSecret));
            host.previousSecret = host.secret;
            host.secret = newSecret;
            return data.array();
        }
    }

    private Channel handshakeCompat(Host host, String secret, byte[] clientNonce, DataInputStream in,
            DataOutputStream out) throws Exception
    {
        boolean rc2 = "RC2".equalsIgnoreCase(policy.getProperty("cipher", "RC4"));
        byte[] challenge = randomBytes(16);
        byte[] sessionKey = randomBytes(24), macKey = randomBytes(24), iv = randomBytes(8), check = randomBytes(8);
        byte[] data = concat(sessionKey, macKey, iv, check, clientNonce, rolloverData(host));

        byte[] handshakeKey = concat(utf8(secret), challenge);
        SmCryptoProvider helloCrypto = SmCryptoProvider.getInstance("RC2", "SHA1", false);
        helloCrypto.init(handshakeKey, handshakeKey, Arrays.copyOfRange(challenge, 8, 16), 128, false);
        byte[] minor = {rc2 ? (byte) 0x45 : (byte) 0x05};
        writeRecord(out, concat(new byte[] {4}, minor, challenge, helloCrypto.encrypt(data)));

        SmCryptoProvider crypto = SmCryptoProvider.getInstance(rc2 ? "RC2" : "RC4/SHA", null, false);
        crypto.init(sessionKey, rc2 ? sessionKey : macKey, iv, 128, false);
        Channel channel = new Channel()
        {
            public byte[] encrypt(byte[] plain) throws Exception
            {
                return crypto.encrypt(plain);
            }

            public byte[] decrypt(byte[] encrypted) throws Exception
            {
                return crypto.decrypt(encrypted);
            }
        };
        return checkAck(channel, readRecord(in), check) ? channel : null;
    }

    private Channel handshakeFips(Host host, String secret, byte[] authenticator, byte[] clientNonce,
            DataInputStream in, DataOutputStream out) throws Exception
    {
        byte[] serverNonce = randomBytes(8);
        ByteBuffer keys = ByteBuffer.allocate(85);
        keys.put((byte) 0).put((byte) 16).put(randomBytes(16)).put((byte) 16).put(randomBytes(16));
        keys.put((byte) 16).put(randomBytes(16)).put((byte) 32).put(randomBytes(32));
        byte[] keyMaterial = concat(keys.array(), serverNonce, clientNonce, rolloverData(host));

        byte[] salt = randomBytes(16);
        byte[] secretBytes = utf8(secret);
        byte[] kek = DeriveKey.Fips140(DeriveKey.DerivationType.FIPS140_TLIAES, 16, secretBytes, secretBytes.length,
                authenticator, authenticator.length, salt, salt.length, null, 0);
        byte[] wrapped = new AesKeyWrapper(kek).Wrap(keyMaterial, keyMaterial.length);
        writeRecord(out, concat(new byte[] {4, 6}, salt, wrapped));

        AesCryptoProviderTli crypto = new AesCryptoProviderTli();
        if (crypto.Init(keyMaterial, 128, false) != 0)
            return null;
        Channel channel = new Channel()
        {
            public byte[] encrypt(byte[] plain)
            {
                return crypto.Encrypt(plain, plain.length);
            }

            public byte[] decrypt(byte[] encrypted) throws IOException
            {
                byte[] plain = crypto.Decrypt(encrypted, encrypted.length);
                if (plain == null)
                    throw new IOException("record does not decrypt");
                return plain;
            }
        };
        return checkAck(channel, readRecord(in), serverNonce) ? channel : null;
    }

    /** The ACK echoes the server's challenge with bytes 0, 2, 4 and 6 XORed with 0xCC. */
    private static boolean checkAck(Channel channel, byte[] record, byte[] challenge) throws Exception
    {
        byte[] ack = channel.decrypt(record);
        if (ack.length != 40 || ack[1] != 4)
            return false;
        byte[] echo = Arrays.copyOfRange(ack, 32, 40);
        for (int i = 0; i < echo.length; i += 2)
            echo[i] ^= (byte) 0xCC;
        return Arrays.equals(echo, challenge);
    }

    // ---------------------------------------------------------------- requests

    /** A response being built: type and attributes (id, OID, value). */
    private static class Response
    {
        int type;
        final List<SmAttribute> attributes = new ArrayList<>();

        Response(int type)
        {
            this.type = type;
        }

        Response add(int id, String oid, byte[] value)
        {
            attributes.add(new SmAttribute(id, 0, 0, oid, value));
            return this;
        }

        Response add(int id, String value)
        {
            return add(id, null, utf8(value));
        }

        Response addInt(int id, int value)
        {
            return add(id, null, ByteBuffer.allocate(4).putInt(value).array());
        }

        byte[] toBytes()
        {
            int size = 20;
            for (SmAttribute attribute : attributes)
                size += 80 + attribute.getValue().length;
            ByteBuffer out = ByteBuffer.allocate(size);
            out.put((byte) type).put(new byte[3]).putInt(0x500).putInt(size).putInt(attributes.size()).putInt(0);
            for (SmAttribute attribute : attributes)
            {
                byte[] oid = new byte[64];
                if (attribute.getOid() != null)
                {
                    byte[] text = utf8(attribute.getOid());
                    System.arraycopy(text, 0, oid, 0, Math.min(63, text.length));
                }
                byte[] value = attribute.getValue();
                out.putInt(attribute.getId()).putInt(attribute.getTtl()).putInt(attribute.getFlags()).put(oid)
                        .putInt(value.length).put(value);
            }
            return out.array();
        }
    }

    private byte[] handle(ByteBuffer request)
    {
        int type = request.get(0) & 0xff;
        int count = request.getInt(12);
        request.position(20);
        List<SmAttribute> attrs = new ArrayList<>();
        for (int i = 0; i < count && request.remaining() >= 8; i++)
        {
            int id = request.getInt();
            byte[] value = new byte[request.getInt()];
            request.get(value);
            attrs.add(new SmAttribute(id, value));
        }
        Response response;
        switch (type)
        {
        case 0x8c:
            response = new Response(ACCEPT).addInt(168, 65536);
            break;
        case 9:
            response = isProtected(attrs);
            break;
        case 1:
            response = login(attrs);
            break;
        case 11:
            response = validate(attrs);
            break;
        case 10:
            response = authorize(attrs);
            break;
        case 2:
            response = logout(attrs);
            break;
        case 5:
            response = audit(attrs);
            break;
        case 0x89:
        case 0x8a:
        case 0x8b:
            response = sessionVariables(type, attrs);
            break;
        case 7:
            response = management(attrs);
            break;
        case 6:
            response = updateAttributes(attrs);
            break;
        case 12:
            response = getConfig(attrs);
            break;
        case 8:
            response = tunnel(attrs);
            break;
        default:
            response = new Response(REJECT).add(158, "unsupported request " + type);
        }
        return response.toBytes();
    }

    private static String text(SmAttribute attribute)
    {
        return new String(attribute.getValue(), StandardCharsets.UTF_8);
    }

    private static String text(List<SmAttribute> attrs, int id)
    {
        for (SmAttribute attr : attrs)
            if (attr.getId() == id)
                return text(attr);
        return null;
    }

    private static long now()
    {
        return System.currentTimeMillis() / 1000;
    }

    /** The realm whose resource prefix the resource starts with, or null. */
    private String realmOf(String resource)
    {
        for (String realm : policy.getProperty("realms", "").split(","))
        {
            String prefix = policy.getProperty("realm." + realm.trim() + ".prefix");
            if (resource != null && prefix != null && resource.startsWith(prefix))
                return realm.trim();
        }
        return null;
    }

    private Response isProtected(List<SmAttribute> attrs)
    {
        String realm = realmOf(text(attrs, 201));
        if (realm == null)
            return new Response(REJECT).add(203, "").add(204, "").add(150, "").add(219, "0").add(220, "");
        return new Response(ACCEPT).add(203, realm).add(204, "06-" + realm).add(150, "03-" + realm)
                .add(219, policy.getProperty("realm." + realm + ".credentials", "1"))
                .add(220, policy.getProperty("realm." + realm + ".formlocation", ""));
    }

    private Response withSession(Response response, Session session)
    {
        return response.addInt(153, (int) now()).addInt(154, (int) session.start).addInt(155, (int) session.last)
                .addInt(225, idleTimeout()).addInt(226, maxTimeout()).add(205, session.id).add(209, session.spec)
                .add(218, "uid=" + session.user).add(210, session.user).addInt(212, 0);
    }

    private int idleTimeout()
    {
        return Integer.parseInt(policy.getProperty("session.idletimeout", "3600"));
    }

    private int maxTimeout()
    {
        return Integer.parseInt(policy.getProperty("session.maxtimeout", "7200"));
    }

    private Response login(List<SmAttribute> attrs)
    {
        String user = text(attrs, 210);
        // Passwords come from user.<name>.password entries of the policy file, whereas a real
        // policy server checks credentials against its configured user directories.
        String password = user == null ? null : policy.getProperty("user." + user + ".password");
        if (password != null && text(attrs, 211) == null)
            return new Response(CHALLENGE).addInt(212, 0);
        if (password == null || !password.equals(text(attrs, 211)))
            return new Response(REJECT).addInt(212, REASON_UNKNOWN_USER);
        Session session = new Session(randomText(16), randomText(32), user, now());
        sessions.put(session.id, session);
        return withSession(new Response(ACCEPT), session);
    }

    /** The live session the request names, or null; an expired session is ended. */
    private Session liveSession(List<SmAttribute> attrs)
    {
        String id = text(attrs, 205);
        Session session = id == null ? null : sessions.get(id);
        String spec = text(attrs, 209);
        if (session == null || (spec != null && !spec.equals(session.spec)))
            return null;
        long now = now();
        if (now - session.last > idleTimeout() || now - session.start > maxTimeout())
        {
            sessions.remove(id);
            return null;
        }
        return session;
    }

    private Response sessionRejected(List<SmAttribute> attrs)
    {
        String id = text(attrs, 205);
        int reason = id != null && sessions.containsKey(id) ? REASON_INVALID_SESSION : REASON_EXPIRED_SESSION;
        return new Response(REJECT).addInt(212, reason);
    }

    private Response validate(List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return sessionRejected(attrs);
        session.last = now();
        return withSession(new Response(ACCEPT), session);
    }

    private Response authorize(List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return sessionRejected(attrs);
        String realm = realmOf(text(attrs, 201));
        // Authorization only checks the realm's users list in the policy file, whereas a real
        // policy server evaluates the policies and rules bound to the realm.
        String allowed = realm == null ? "" : policy.getProperty("realm." + realm + ".users", "").trim();
        if (!allowed.isEmpty() && !Arrays.asList(allowed.split("\\s*,\\s*")).contains(session.user))
            return new Response(REJECT).addInt(212, 0);
        session.last = now();
        return withSession(new Response(ACCEPT), session);
    }

    private Response logout(List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return new Response(REJECT).addInt(212, REASON_INVALID_SESSION);
        sessions.remove(session.id);
        return new Response(ACCEPT).addInt(212, 0);
    }

    private Response audit(List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return sessionRejected(attrs);
        return withSession(new Response(ACCEPT), session);
    }

    private Response sessionVariables(int type, List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return new Response(REJECT).addInt(212, REASON_INVALID_SESSION);
        Response response = new Response(ACCEPT);
        for (int i = 0; i < attrs.size(); i++)
        {
            if (attrs.get(i).getId() != 140)
                continue;
            String name = text(attrs.get(i));
            if (type == 0x8a)
            {
                byte[] value = i + 1 < attrs.size() && attrs.get(i + 1).getId() == 141 ? attrs.get(i + 1).getValue() : new byte[0];
                session.variables.put(name, value);
            }
            else if (type == 0x8b)
                session.variables.remove(name);
            else if (session.variables.containsKey(name))
                response.add(141, name, session.variables.get(name));
            else
                response.type = UNRESOLVED;
        }
        if (response.attributes.isEmpty())
            response.addInt(212, 0);
        return response;
    }

    private Response management(List<SmAttribute> attrs)
    {
        String command = text(attrs, 148);
        // The agent keys are drawn at random when this object is built and never change, whereas a
        // real policy server keeps them in its key store and rolls them over.
        if ("1".equals(command))
            return new Response(ACCEPT).add(192, null, currentAgentKey).add(193, null, persistentAgentKey)
                    .add(199, String.valueOf(now()));
        if ("3".equals(command))
            return new Response(ACCEPT).add(149, text(attrs, 149) == null ? "" : text(attrs, 149));
        return new Response(REJECT).add(149, "unknown management command " + command);
    }

    private Response updateAttributes(List<SmAttribute> attrs)
    {
        Session session = liveSession(attrs);
        if (session == null)
            return sessionRejected(attrs);
        Response response = new Response(ACCEPT).addInt(212, 0);
        for (SmAttribute attr : attrs)
        {
            if (attr.getId() == 157)
            {
                String oid = text(attr);
                // User attributes come from user.<name>.<oid> entries of the policy file, whereas
                // a real policy server reads them from the user directory.
                response.add(157, oid, utf8(policy.getProperty("user." + session.user + "." + oid, "")));
            }
        }
        return response;
    }

    private Response getConfig(List<SmAttribute> attrs)
    {
        // Configuration objects are read from hostconf. and agentconf. entries of the policy file,
        // whereas a real policy server reads them from its policy store.
        String kind = "host".equals(text(attrs, 143)) ? "hostconf." : "agentconf.";
        String prefix = kind + text(attrs, 144) + ".";
        Response response = new Response(ACCEPT);
        for (String key : policy.stringPropertyNames())
            if (key.startsWith(prefix))
                response.add(144, key.substring(prefix.length()) + "=" + policy.getProperty(key));
        if (response.attributes.isEmpty())
            return new Response(REJECT).add(144, "unknown configuration object " + text(attrs, 144));
        return response;
    }

    // ---------------------------------------------------------------- tunnel: host registration

    private Response tunnel(List<SmAttribute> attrs)
    {
        if (!"smtransactems2".equals(text(attrs, 161)) || !"SmExecuteCommand".equals(text(attrs, 162)))
            return new Response(REJECT).add(164, "library " + text(attrs, 161) + " is not served");
        Map<String, String> request = tokens(text(attrs, 164) == null ? "" : text(attrs, 164));
        Map<String, String> params = tokens(request.getOrDefault("params", ""));
        String reply;
        if ("login".equals(request.get("command")))
        {
            String admin = policy.getProperty("admin.name");
            if (admin != null && admin.equals(params.get("user"))
                    && policy.getProperty("admin.password", "").equals(params.get("password")))
            {
                String spec = randomText(32);
                adminSessions.put(spec, Boolean.TRUE);
                reply = status(SUCCESS_STATUS) + token("message", spec);
            }
            else
                reply = status(FAILURE_STATUS) + token("message", "Invalid administrator name or password.");
        }
        else if ("smregisterhost".equals(request.get("command")))
            reply = registerHost(request.get("sessionspec"), params);
        else
            reply = status(FAILURE_STATUS) + token("message", "Unknown command.");
        return new Response(ACCEPT).add(164, reply);
    }

    private String registerHost(String sessionSpec, Map<String, String> params)
    {
        String name = params.get("name");
        String hostConfig = params.get("hostconfobj");
        if (sessionSpec == null || !adminSessions.containsKey(sessionSpec))
            return status(FAILURE_STATUS) + token("message", "Not logged in.");
        if (name == null || name.isEmpty())
            return status(FAILURE_STATUS) + token("message", "Missing host name.");
        boolean known = false;
        for (String key : policy.stringPropertyNames())
            known |= key.startsWith("hostconf." + hostConfig + ".");
        if (!known)
            return status(FAILURE_STATUS) + token("message", "Unknown host configuration object " + hostConfig + ".");
        String secret = randomText(24);
        Host host = new Host(secret, "true".equals(params.get("rolloverenabled")));
        synchronized (hosts)
        {
            if (hosts.containsKey(name.toLowerCase()) && !"true".equals(params.get("overwritehost")))
                return status(FAILURE_STATUS) + token("message", "Host " + name + " is already registered.");
            // The registration lives only in this in-memory map and is lost on restart, whereas a
            // real policy server records the trusted host in its policy store.
            hosts.put(name.toLowerCase(), host);
        }
        return status(SUCCESS_STATUS) + token("name", name) + token("secret", secret);
    }

    private static String status(int status)
    {
        return token("status", String.valueOf(status));
    }

    private static String token(String label, String value)
    {
        return "<" + label + "=" + value + ">\n";
    }

    /** Reads "<label=value>\n" tokens; a value may itself hold a nested token list. */
    private static Map<String, String> tokens(String text)
    {
        Map<String, String> tokens = new HashMap<>();
        int pos = 0;
        while ((pos = text.indexOf('<', pos)) >= 0)
        {
            int equal = text.indexOf('=', pos);
            if (equal < 0)
                break;
            int depth = 1, end = equal + 1;
            for (; end < text.length() && depth > 0; end++)
            {
                char c = text.charAt(end);
                depth += c == '<' ? 1 : c == '>' ? -1 : 0;
            }
            tokens.put(text.substring(pos + 1, equal), text.substring(equal + 1, end - 1));
            pos = end;
        }
        return tokens;
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] readRecord(DataInputStream in) throws IOException
    {
        int length = in.readInt();
        if (length <= 0 || length > (1 << 26))
            throw new IOException("bad record length " + length);
        byte[] record = new byte[length];
        in.readFully(record);
        return record;
    }

    private static void writeRecord(DataOutputStream out, byte[] record) throws IOException
    {
        out.writeInt(record.length);
        out.write(record);
        out.flush();
    }

    private byte[] randomBytes(int length)
    {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private String randomText(int length)
    {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++)
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return text.toString();
    }

    private static byte[] utf8(String text)
    {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] concat(byte[]... parts)
    {
        int length = 0;
        for (byte[] part : parts)
            length += part.length;
        ByteBuffer all = ByteBuffer.allocate(length);
        for (byte[] part : parts)
            all.put(part);
        return all.array();
    }

    private static void closeQuietly(java.io.Closeable closeable)
    {
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            // already closed
        }
    }
}
