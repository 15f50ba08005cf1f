package com.ca.siteminder.sdk.agentapi.crypto;

/**
 * Field numbers of a password message, from 0; <code>SmPasswordMessage</code> counts them.
 */
public class SmPasswordMessageFields
{
    /**
     * Fields run from 0 to 3 with no gaps, four in all.
     */
    public static final int USER_NAME = 0;
    public static final int OLD_PASSWORD = 1;
    public static final int NEW_PASSWORD = 2;
    public static final int REASON = 3;
}
