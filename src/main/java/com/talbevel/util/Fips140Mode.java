/*
 * Holds one process-wide FIPS 140 mode flag, created lazily, with predicates that group its
 * values. The flag starts as FIPS140_UNSET, and setMode stores any int. FIPS140_MIGRATE satisfies
 * both wantFips and allowsAny.
 */
package com.talbevel.util;

public class Fips140Mode {
    /**
     * None of the predicates tests FIPS140_O_MD5, so for that value each returns false.
     */
    public static final int FIPS140_UNSET   = 0;
    public static final int FIPS140_COMPAT  = 1;
    public static final int FIPS140_MIGRATE = 2;
    public static final int FIPS140_ONLY    = 3;
    public static final int FIPS140_O_MD5   = 4;

    private int m_fipsModeFlag = FIPS140_UNSET ;
    private static Fips140Mode m_fips140ModeObject = null;

    public static Fips140Mode getFips140ModeObject() 
    {
	if (null == m_fips140ModeObject)
	{
	    synchronized (Fips140Mode.class)
	    {
		// The second check stops two threads that both passed the first check from creating two
		// instances.
		if (null == m_fips140ModeObject)
		{
		    m_fips140ModeObject = new Fips140Mode();
		}
	    }
	}
	    
	return m_fips140ModeObject;
    }

    public boolean isUnset()
    {
	if ( m_fipsModeFlag == FIPS140_UNSET )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }
 
    public boolean wantFips()
    {
	if ( m_fipsModeFlag == FIPS140_MIGRATE || 
	     m_fipsModeFlag == FIPS140_ONLY )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public boolean allowsAny()
    {
	if ( m_fipsModeFlag == FIPS140_COMPAT || 
	     m_fipsModeFlag == FIPS140_MIGRATE )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public boolean isCompatMode()
    {
	if ( m_fipsModeFlag == FIPS140_COMPAT )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public boolean isMigrateMode()
    {
	if ( m_fipsModeFlag == FIPS140_MIGRATE )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public boolean isFipsOnlyMode()
    {
	if ( m_fipsModeFlag == FIPS140_ONLY )
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    /**
     * Values outside 0 to 4 are stored too, and then every predicate returns false.
     */
    public void setMode(int modeNumb)
    {
	m_fipsModeFlag = modeNumb;
    }

    public int getMode()
    {
	return m_fipsModeFlag;
    }

    /**
     * Private, so instances come only from getFips140ModeObject.
     */
    private Fips140Mode()
    {
    }
}
