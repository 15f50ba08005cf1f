package talbevel.siteminder.javaagent;

/**
 * One attribute: id, time to live, flags, OID and value.
 */
public class Attribute
{
    /**
     * Fields are public and set directly; value keeps the array it is given.
     */
    public int id;
    public int ttl;
    public int flags;
    public String oid;
    public byte[] value;

    public Attribute() {}
}
