package talbevel.siteminder.javaagent;

/**
 * A byte buffer passed in and out.
 */
public class BinaryBuffer
{
    /**
     * buff stays null until assigned; callers read and write it directly.
     */
    public byte[] buff;

    public BinaryBuffer() {}
}
