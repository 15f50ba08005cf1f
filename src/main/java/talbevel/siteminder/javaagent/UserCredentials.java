package talbevel.siteminder.javaagent;

/**
 * The credentials a user logs in with.
 */
public class UserCredentials
{
    /**
     * All fields stay null and reason 0 until set.
     */
    public String name;
    public String password;
    public String certUserDN;
    public String certIssuerDN;
    public byte[] certBinary;
    public int reason;

    public UserCredentials() {}
}
