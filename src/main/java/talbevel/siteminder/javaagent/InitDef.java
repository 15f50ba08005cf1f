/*
 * Collects the settings an agent connects with, each through a plain getter and setter, along with
 * a list of policy server definitions that only grows through addServerDef. No setter checks the
 * value it is given.
 */
package talbevel.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * What an agent connects with: host name, shared secret, config file, crypto mode, failover and
 * the policy servers.
 */
public class InitDef
{
    private String m_hostName;
    private String m_sharedSecret;
    private String m_configFileName;
    /**
     * Stays 0 until setCryptoOpMode is called.
     */
    private int m_cryptoOpMode;
    private boolean m_failOver;
    // negative: not set
    private int m_failOverThreshold = -1;
    private final List<ServerDef> m_servers = new ArrayList<ServerDef>();

    public InitDef() {}

    public String getHostName() { return m_hostName; }

    public void setHostName(String hostName) { m_hostName = hostName; }

    public String getSharedSecret() { return m_sharedSecret; }

    public void setSharedSecret(String sharedSecret) { m_sharedSecret = sharedSecret; }

    public String getConfigFileName() { return m_configFileName; }

    public void setConfigFileName(String configFileName) { m_configFileName = configFileName; }

    public int getCryptoOpMode() { return m_cryptoOpMode; }

    public void setCryptoOpMode(int cryptoOpMode) { m_cryptoOpMode = cryptoOpMode; }

    public boolean isFailOver() { return m_failOver; }

    public void setFailOver(boolean failOver) { m_failOver = failOver; }

    /**
     * This getter has no get prefix; it returns -1 until setFailOverThreshold is called.
     */
    public int failOverThreshold() { return m_failOverThreshold; }

    public void setFailOverThreshold(int failOverThreshold) { m_failOverThreshold = failOverThreshold; }

    public void addServerDef(ServerDef server) { m_servers.add(server); }

    /**
     * The live list is returned, so adding to or removing from it changes this InitDef just as
     * addServerDef does.
     */
    public List<ServerDef> getServers() { return m_servers; }
}
