package talbevel.siteminder.javaagent;

/**
 * Version and kind of a single sign-on token.
 */
public class TokenDescriptor
{
    /**
     * ver stays 0 and bThirdParty false until set.
     */
    public int ver;
    public boolean bThirdParty;

    public TokenDescriptor() {}
}
