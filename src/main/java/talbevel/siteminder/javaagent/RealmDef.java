package talbevel.siteminder.javaagent;

/**
 * The realm that protects a resource.
 */
public class RealmDef
{
    /**
     * The strings stay null and credentials 0 until they are filled in.
     */
    public String name;
    public String oid;
    public String domOid;
    public String formLocation;
    public int credentials;

    public RealmDef() {}
}
