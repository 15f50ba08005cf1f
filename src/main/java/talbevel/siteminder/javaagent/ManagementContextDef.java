package talbevel.siteminder.javaagent;

/**
 * A management command and its data.
 */
public class ManagementContextDef
{
    /**
     * command stays 0 and data null until they are set.
     */
    public int command;
    public String data;

    public ManagementContextDef() {}
}
