/*
 * String tags, separators and sizes for the SMSESSION SSO token are gathered here as constants in
 * an interface with no methods and package access, so only types in the management package can
 * implement it to use the names unqualified.
 */
package com.ca.siteminder.sdk.agentapi.management;

/**
 * interface for internal SMSESSION SSO token
 */
interface SmTokenFields
{
	/**
	 * Token fields Ver START
	 */
	final static String SSOTOKEN_FIELD_VERSION		= "VER";
	/**
	 * Interface fields are compile-time constants copied into each class that uses them, so
	 * changing a value here needs those classes rebuilt as well.
	 */
	final static String SSOTOKEN_FIELD_NAME			= "NAME";
	final static String SSOTOKEN_FIELD_DN			= "DN";
	final static String SSOTOKEN_FIELD_IPADDRESS	= "IPADDRESS";
	final static String SSOTOKEN_FIELD_SESSIONID	= "SRVSESSIONID";
	final static String SSOTOKEN_FIELD_SESSIONSPEC	= "SRVSESSIONSPEC";
	final static String SSOTOKEN_FIELD_SAVEID		= "SAVEID";
	final static String SSOTOKEN_FIELD_THRDP_SESS   = "SPC3";
	final static String SSOTOKEN_FIELD_AUTHTIME	    = "AUTHTIME";
	final static String SSOTOKEN_FIELD_LASTACCTIME	= "LASTACCESSTIME";
	final static String SSOTOKEN_FIELD_MAXTIMEOUT   = "MAXTIMEOUT";
	final static String SSOTOKEN_FIELD_IDLETIMEOUT	= "IDLETIMEOUT";

	final static String COOKIE_SEPARATOR			= "=";
	final static String TOKEN_SEPARATOR				= "\t";
	final static String EMPTYSTRING					= "";
	final static int NUM_SMIDENTITY_COOKIE_FIELDS	= 9;
	final static int SSO_DECODE_ATTRLIST_LEN		= 10;
	final static int SMSESSION_40_VERSION			= 401;      // Version  of digital SSO token using 4.0 format
}
