package talbevel.siteminder.javaagent;

/**
 * One policy server: its address, its three ports, its socket counts and request timeout, and
 * the cluster it belongs to.
 */
public class ServerDef
{
    public String serverIpAddress;
    /**
     * Socket counts default to two each and the timeout to 60, unless set.
     */
    public int connectionMin = 2;
    public int connectionMax = 2;
    public int connectionStep = 2;
    public int timeout = 60;
    public int authorizationPort;
    public int authenticationPort;
    public int accountingPort;
    public int clusterSeq;

    public ServerDef() {}
}
