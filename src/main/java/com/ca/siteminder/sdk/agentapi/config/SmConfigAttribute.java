package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages;
import com.talbevel.util.AesKeyWrapper;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class implements an attribute used in the deployment configuration.
 */
public class SmConfigAttribute implements SmConfigAttrFormats, SmConfigAttrDefinitions
{
	private static final String CLASS_NAME = "SmConfigAttribute";
	private static final String MESSAGES_CLASSNAME =
		SmConfigMessages.getName();
	private static ResourceBundle c_bundle =
		ResourceBundle.getBundle(MESSAGES_CLASSNAME);
	private static byte[] c_key = generateKey();
	/**
	 * Must be assigned before the static block runs: loading SmConfigAttrDefinitions constructs
	 * its constants, and each constructor registers itself in this map.
	 */
	private static Map c_attributes = new HashMap();
	private String m_name;
	private String m_format;
	private boolean m_isMultiValue;
	private static String[] m_allFormats;
	static
	{
		try
		{
            // If this block fails, m_allFormats stays null and setFormat then rejects every
            // non-null format.
            m_allFormats = SmConfigAttrFormats.ALL_FORMATS;
           //force loading all attributes when this class is loaded
		   Class.forName(SmConfigAttrDefinitions.class.getName());
		}
		catch (Exception e)
		{
			if (Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "static", "Unable to initialize encryption formats");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Create SmConfigAttribute
	 *
	 * @param name attribute name
	 * @param format attribute data format
	 */
	SmConfigAttribute(String name, String format)
	{
		this(name, format, false);
	}

	/**
	 * Create SmConfigAttribute
	 *
	 * @param name attribute name
	 * @param format attribute data format
	 * @param multiValue indicates if attribute is multivalue
	 */
	SmConfigAttribute(String name, String format, boolean multiValue)
	{
		// A null name is registered under the null key, but find(null) never reaches it.
		if (name != null)
		{
			m_name = name.toLowerCase();
		}
		m_format = format;
		m_isMultiValue = multiValue;
		// Names are stored lower-cased, so a later attribute with the same name in any case
		// replaces the earlier one in the registry.
		c_attributes.put(m_name, this);
	}

	/**
	 * Find SmConfigAttribute in a registry.
	 *
	 * @param name attribute name to find 
	 * @return SmConfigAttribute
	 */
	public static SmConfigAttribute find(String name)
	{
		if (name == null)
		{
			return null;
		} // if
		// Lookups ignore case, because registered names are lower-cased.
		String nameLow = name.toLowerCase();
		return (SmConfigAttribute) c_attributes.get(nameLow);
	}

	/**
	 * Factory method to find SmConfigAttribute by name; if not found
	 * a new one is created 
	 *
	 * @param name attribute name to find/create
	 * @param format attribute data format
	 * @return SmConfigAttribute
	 * @throws SmConfigException
	 */
	public static SmConfigAttribute findOrCreate(String name, String format)
	throws SmConfigException
	{
		SmConfigAttribute attr = find(name);
		boolean created = (attr == null);
		if (created)
		{
			attr = new SmConfigAttribute(name, format);
		} 
		try
		{
			// Existing attributes are shared instances, so this changes the format for every
			// holder of that attribute. The constructor does not validate the format, so this call
			// does. On failure an existing attribute keeps its old format.
			attr.setFormat(format);
		}
		catch (SmConfigException e)
		{
			// a new attribute with an unsupported format is not kept
			if (created)
				c_attributes.remove(attr.getName());
			throw e;
		}
		return attr;
	}

	/**
	 * Gets attribute name
	 *
	 * @return attribute name
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * Gets attribute data format
	 *
	 * @return attribute data format
	 */
	public String getFormat()
	{
		return m_format;
	}

	/**
	 * Sets attribute data format. Format name is case-sensitive.
	 * 
	 * @param newFormat new format string 
	 * @exception SmConfigException if an invalid format is specified
	 */
	public void setFormat(String newFormat)
	throws SmConfigException
	{
		// A null format means plain text. Any other value must exactly match one of ALL_FORMATS,
		// case included.
		if (newFormat != null)
		{
			boolean isFormat = false;
			if (m_allFormats != null)
			{
				for (int i = 0; i < m_allFormats.length; i++)
				{
					if (newFormat.equals(m_allFormats[i]))
					{
						isFormat = true;
						break;
					} // if
				} // for
			}
			if (!isFormat)
			{
				if (Util.isLogEnabled())
				{
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "setFormat",
						"Attempt to set unsupported format = " + newFormat);
				}
				throw new SmConfigException(c_bundle.getString(
						"M_NOT_SUPPORTED_FORMAT") + newFormat);
			} // if
		}
		m_format = newFormat;
	}

	/**
	 * Encrypts the specified string.
	 * @param in string to encrypt
	 * @return encrypted string
	 * @throws SmCryptoProviderException
	 * @throws SmConfigException
	 */
	public String encrypt(String in)
	throws SmCryptoProviderException, SmConfigException
	{
		if (in == null)
		{
			return null;
		}
		try
		{
			if (m_format == null)
			{
				// With no format the value is returned unchanged.
				return in;
			}
			else if (m_format.equals(RC2SHA_FORMAT))
			{
				SmCryptoProvider provider =
					SmCryptoProvider.getInstance("RC2/SHA", null, true);
				provider.init(c_key, c_key, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
				byte[] clear = in.getBytes("UTF-8");
				byte[] encrypted = provider.encrypt(clear);
				String encrStr = new String(encrypted, "UTF-8");
				// The prefix lets decrypt pick the algorithm from the value itself, e.g. "{RC2}"
				// followed by the ciphertext.
				return RC2SHA_FORMAT + encrStr;
			}
			else if (m_format.equals(AES_FORMAT))
			{
				AesKeyWrapper wrap = new AesKeyWrapper(c_key);
				byte[] clear = in.getBytes("UTF-8");
				byte[] encrypted = wrap.WrapAscii(clear, clear.length);
				String encrStr = new String(encrypted, "UTF-8");
	
				// clear secure bytes
				Arrays.fill(clear, (byte) 0);
	
				return AES_FORMAT + encrStr;
			}
			else if (m_format.equals(DES3_FORMAT))
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "encrypt",
					"Attempt to encrypt with unsupported format DES3");
				// DES3 is a recognised format, but values can be neither encrypted nor decrypted
				// with it.
				throw new SmConfigException(c_bundle.getString(
						"M_NOT_SUPPORTED_DES3"));
			}
			else
			{
				if (Util.isLogEnabled())
				{
					Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "encrypt",
						"Attempt to encrypt with unknown format " + m_format);
				}
				throw new SmConfigException(c_bundle
					.getString("M_NOT_SUPPORTED_FORMAT")
					+ m_format);
			}
		}
		catch (UnsupportedEncodingException e)
		{
			if (Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "encrypt", e.getMessage());
			}
			throw new SmConfigException(e);
		}
	} // encrypt

	/**
	 * Attempts to decrypt the specified string.
	 * @param in string to decrypt
	 * @return decrypted string
	 * @throws SmCryptoProviderException should not be thrown if string has been encrypted by this provider method
	 * @throws SmConfigException if an unsupported format is encountered
	 */
	public String decrypt(String in)
	throws SmCryptoProviderException, SmConfigException
	{
		if (Util.isLogEnabled())
		{
			// log attempt at decrypting
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "decrypt",
				"Attempting to decrypt input");
		}
		if (in == null)
		{
			return null;
		}
		try
		{
			// Dispatch uses the value's prefix, not m_format. Any attribute can therefore decrypt
			// a value written under another format. For example, "{AES}xyz" unwraps "xyz".
			if (in.startsWith(RC2SHA_FORMAT))
			{
				String toDecrypt =
					in.substring(RC2SHA_FORMAT.length());
				SmCryptoProvider provider =
					SmCryptoProvider.getInstance("RC2/SHA", null, true);
				provider.init(c_key, c_key, null, SmCryptoProvider.DEFAULT_KEY_STRENGTH, true);
				byte[] encrypted = toDecrypt.getBytes("UTF-8");
				byte[] decrypted = provider.decrypt(encrypted);
				return new String(decrypted, "UTF-8");
			}
			else if (in.startsWith(AES_FORMAT))
			{
				String toDecrypt =
					in.substring(AES_FORMAT.length());
				AesKeyWrapper wrap = new AesKeyWrapper(c_key);
				byte[] encrypted = toDecrypt.getBytes("UTF-8");
				byte[] decrypted = wrap.UnwrapAscii(encrypted, 0, encrypted.length);
				String decrypt = new String(decrypted, "UTF-8");
	
				// clear input bytes
				Arrays.fill(encrypted, (byte) 0);
	
				return decrypt;
			}
			else if (in.startsWith(DES3_FORMAT))
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "decrypt",
					"Attempt to decrypt unsupported DES3");
				throw new SmConfigException(c_bundle.getString(
						"M_NOT_SUPPORTED_DES3"));
			}
			else
			{
				// assume it's in clear format
				return in;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this path is not expected.
			if (Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "decrypt",
					"Unsupported encoding: " + e);
			}
			throw new SmConfigException(e);
		}
	} // decrypt

	/**
	 * Generate fixed key for the SmCryptoProvider
	 * @return byte[] of generated key
	 **/
	private static byte[] generateKey()
	{
		// Fixed key used to encrypt and decrypt attribute values
		ByteBuffer keyBuff = ByteBuffer.allocate(24);
		// Six 4-byte ints fill the 24-byte buffer. Native order makes the key bytes follow the
		// platform byte order, so they differ between little- and big-endian hosts.
		keyBuff.order(ByteOrder.nativeOrder());
		keyBuff.putInt(272624002);
		keyBuff.putInt(687646644);
		keyBuff.putInt(-581792113);
		keyBuff.putInt(390718410);
		keyBuff.putInt(297542465);
		keyBuff.putInt(2077505698);
		return keyBuff.array();
	}

	/**
	 * Generates string identifying this object
	 * @return string
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// For example: "*name:sharedsecret, format:{RC2}*".
		buf.append("*name:");
		buf.append(m_name);
		buf.append(", format:");
		buf.append(m_format);
		buf.append("*");
		return buf.toString();
	}

	/**
	 * Checks if this attribute is multivalue
	 * @return true if multivalue
	 */
	public boolean isMultiValue()
	{
		return m_isMultiValue;
	}
}
