package com.ca.siteminder.sdk.agentapi.config;

/**
 * Defines data formats that can be assigned to attributes
 */
public interface SmConfigAttrFormats
{
	/**
	 * RC2 encryption format 
	 */
    String RC2SHA_FORMAT = "{RC2}";

	/**
	 * DES3 encryption format   
	 */
	String DES3_FORMAT = "{DES3}";

	/**
	 * AES encryption format   
	 */
	String AES_FORMAT = "{AES}";

	/**
	 * All supported encryption formats  
	 */
	String[] ALL_FORMATS =
	{	
		RC2SHA_FORMAT,
		DES3_FORMAT,
		AES_FORMAT
	};
	
}
