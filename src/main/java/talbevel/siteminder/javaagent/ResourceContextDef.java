package talbevel.siteminder.javaagent;

/**
 * The resource asked for: agent, server, resource and action.
 */
public class ResourceContextDef
{
    /**
     * All four strings stay null until set; nothing here checks them.
     */
    public String agent;
    public String server;
    public String resource;
    public String action;

    public ResourceContextDef() {}
}
