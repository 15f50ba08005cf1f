package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The SmUserCredentials class represents the user's credentials.
 * These credentials can be a name / password pair, certificate DNs or binary credentials.
 * 
 */
public class SmUserCredentials 
{
    /**
     * Any field not covered by the chosen constructor stays null. Consumers must check which
     * credential kind is present.
     */
    private String m_name = null;
    private String m_password = null;
    private String m_certUserDN = null;
    private String m_certIssuerDN = null;
    /**
     * The array is stored by reference, not copied. Changes the caller makes later show through
     * getBinaryCreds.
     */
    private byte[] m_binaryCreds = null;

    /**
     * Constructor for a user credential.
     * 
     * @param p_certUserDN
     *            The user name extracted from the certificate
     * @param p_certIssuerDN
     *            The issuer DN of the certificate
     * @param p_binaryCreds
     *            The binary credentials for use by a custom authentication scheme
     */
    public SmUserCredentials(String p_certUserDN, String p_certIssuerDN, byte[] p_binaryCreds) 
    {
        m_certUserDN = p_certUserDN;
        m_certIssuerDN = p_certIssuerDN;
        // Name and password stay null in this form.
        m_binaryCreds = p_binaryCreds;
    }
    
    /**
     * Constructor for a user credential.
     * 
     * @param p_binaryCreds
     *            The binary credentials for use by a custom authentication scheme
     */
    public SmUserCredentials(byte[] p_binaryCreds) 
    {
        // Only binary credentials; every string field stays null.
        m_binaryCreds = p_binaryCreds;
    }
    
    /**
     * Constructor for a user credential.
     * 
     * @param p_name
     *            User name string
     * @param p_password 
     *            User password string
     */
    public SmUserCredentials(String p_name, String p_password) 
    {
        m_name = p_name;
        // Certificate DNs and binary credentials stay null in this form.
        m_password = p_password;
    }
    
    /**
     * Constructor for a user credential.
     * 
     * @param p_name
     *            User name string
     * @param p_password 
     *            User password string
     * @param p_certUserDN
     *            The user name extracted from the certificate
     * @param p_certIssuerDN
     *            The issuer DN of the certificate
     * @param p_binaryCreds
     *            The binary credentials for use by a custom authentication scheme
     */
    public SmUserCredentials(
            String p_name, 
            String p_password,
            String p_certUserDN, 
            String p_certIssuerDN, 
            byte[] p_binaryCreds) 
    {
        m_name = p_name;
        m_password = p_password;
        m_certUserDN = p_certUserDN;
        m_certIssuerDN = p_certIssuerDN;
        // All credential kinds can be supplied at once; nothing here checks that they agree.
        m_binaryCreds = p_binaryCreds;
    }
    
    /**
     * Get the user name.
     * 
     * @return User name string
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Get the user password.
     * 
     * @return User password string
     */
    public String getPassword()
    {
        // Returns the password as a plain String; it is never cleared by this class.
        return m_password;
    }
    
    /**
     * Get the user name extracted from a certificate.
     * 
     * @return User name from certificate string
     */
    public String getCertUserDN()
    {
        return m_certUserDN;
    }
    
    /**
     * Get the issuer DN of the certificate.
     * 
     * @return Certificate issuer DN string
     */
    public String getCertIssuerDN()
    {
        return m_certIssuerDN;
    }
    
    /**
     * Get the binary credentials for use by a custom authentication scheme.
     * 
     * @return Binary credentials byte array
     */
    public byte[] getBinaryCreds()
    {
        // Returns the internal array itself, so callers can modify the stored credentials.
        return m_binaryCreds;
    }

}
