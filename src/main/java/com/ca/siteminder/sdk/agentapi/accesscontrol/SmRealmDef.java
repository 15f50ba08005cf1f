package com.ca.siteminder.sdk.agentapi.accesscontrol;

/**
 * The SmRealmDef class represents a realm definition.
 * 
 */
public class SmRealmDef 
{
    private String m_name = null;
    private String m_oid = null;
    private String m_domainOid = null;
    /**
     * -1 marks "not set". It is kept by the no-arg and three-argument constructors.
     */
    private int m_credentials = -1;
    private String m_formLocation = null;
    /**
     * Stays -1 unless the five-argument constructor runs. Only that constructor calls
     * getAuthScheme(int).
     */
    private int m_authScheme = -1;
    
    /**
     * Leaves every field null or -1. The object has no setters, so it stays that way.
     */
    public SmRealmDef() {}
    
    /**
     * Constructor for a realm definition.
     * 
     * @param p_name
     *            Name of the realm
     * @param p_oid
     *            OID of the realm
     * @param p_domainOid
     *            OID of the domain to which the realm belongs
     */
    public SmRealmDef(String p_name, String p_oid, String p_domainOid) 
    {
        m_name = p_name;
        m_oid = p_oid;
        // Credentials, form location and auth scheme keep their -1/null defaults here.
        m_domainOid = p_domainOid;
    }

    /**
     * Constructor for a realm definition.
     * 
     * @param p_name
     *            Name of the realm
     * @param p_oid
     *            OID of the realm
     * @param p_domainOid
     *            OID of the domain to which the realm belongs
     * @param p_credentials
     *            The credentials value for the realm
     * @param p_formLocation 
     *            Location of the form
     */
    public SmRealmDef(
                    String p_name, 
                    String p_oid, 
                    String p_domainOid,
                    int p_credentials,
                    String p_formLocation) 
    {
        m_name = p_name;
        m_oid = p_oid;
        m_domainOid = p_domainOid;
        m_credentials = p_credentials;
        // The raw credentials value is stored even though the auth scheme is also derived from it.
        m_formLocation = p_formLocation;
        
        /* Determine the authentication scheme for the realm. */
        m_authScheme = getAuthScheme(p_credentials);
    }

    /**
     * Get the realm name.
     * 
     * @return Name of the realm
     */
    public String getName()
    {
        return m_name;
    }
    
    /**
     * Get the domain OID.
     * 
     * @return OID of the domain to which the realm belongs
     */
    public String getDomainOid()
    {
        return m_domainOid;
    }
    
    /**
     * Get the realm OID.
     * 
     * @return OID of the realm
     */
    public String getOid()
    {
        return m_oid;
    }
    
    /**
     * Get the credentials value for the realm.
     * 
     * @return Credentials value for the realm
     */
    public int getCredentials()
    {
        // Returns -1 when the realm was built without credentials.
        return m_credentials;
    }
    
    /**
     * Get the form location.
     * 
     * @return The location of the form
     */
    public String getFormLocation()
    {
        return m_formLocation;
    }
    
    /**
     * The authentication scheme assigned to the realm.
     * The authentication scheme determines the specific 
     * authentication scheme type that is noted within the 
     * realm definition.
     * 
     * @return Authentication Scheme that is assigned to this realm
     */
    public int getAuthScheme()
    {
        // Returns -1 for the base class in every case, either from the field default or from
        // getAuthScheme(int).
        return m_authScheme;
    }
    
    /**
     * Hook for deriving the auth scheme from credentials. Callers of the five-argument constructor
     * get whatever a subclass returns.
     */
    protected int getAuthScheme(int p_credentials) 
    {
        // Subclasses may override this; the base class always returns -1.
        return -1;
    }
    
}
