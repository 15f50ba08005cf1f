package talbevel.siteminder.javaagent;

/**
 * A user session: its id, spec and times.
 */
public class SessionDef
{
    /**
     * The times stay 0 and the id and spec null until filled.
     */
    public int reason;
    public int idleTimeout;
    public int maxTimeout;
    public int currentServerTime;
    public int sessionStartTime;
    public int sessionLastTime;
    public String id;
    public String spec;

    public SessionDef() {}
}
