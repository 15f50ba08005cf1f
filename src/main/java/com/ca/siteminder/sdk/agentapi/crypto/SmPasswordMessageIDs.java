package com.ca.siteminder.sdk.agentapi.crypto;

/**
 * Password message IDs that <code>SmPasswordMessage</code> accepts.
 */
public class SmPasswordMessageIDs
{
    /**
     * IDs start at 1, so 0 names no accepted message.
     */
    public static final int CHANGE_PASSWORD = 1;
    public static final int PASSWORD_EXPIRED = 2;
}
