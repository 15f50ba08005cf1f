package talbevel.siteminder.javaagent;

/**
 * A call to a library function on the policy server.
 */
public class TunnelServiceRequest
{
    /**
     * All fields stay null until set; data keeps the array it is given.
     */
    public String library;
    public String function;
    public String parameter;
    public byte[] data;

    public TunnelServiceRequest() {}
}
