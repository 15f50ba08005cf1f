package com.talbevel.util;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Random;

public class Utils
{
	private static long hostID;

	private static Random random;
	private static final String UTF8_CHAR_ENCODING="UTF-8";

	static
	{
		// identify the local host for the GUID, falling back to a fixed value
		try
		{
			// The host hash only adds variety to genGUID; any lookup failure falls back to a
			// constant so class loading never fails.
			hostID = InetAddress.getLocalHost().hashCode();
		}
		catch (Exception e)
		{
			hostID = 127001;
		}
		random = new SecureRandom();
	}

	/**
	 *  Returns a stacktrace as String from specified Throwable
	 *
	 *  @param  t  the Throwable to retreive stack trace of
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		sw.flush();

		return sw.toString();
	}

	/**
	 *  Returns a string containing the contents of the byte array in
	 *    hex format.
	 *
	 *  @param  buf  the byte array to display
	 */
	public static String toHexString ( byte[] buf )
	{
		String val;

		if ( null == buf )
		{

			return null;
		}

		// can't use Integer.toHexString() on the raw bytes because it will
		//   expand negative values into 8 character strings rather
		//   than just displaying the 2 character hex equivalent to the bits
		//   in java.lang.Byte. NOTE: the 0xff mask operation on a byte
		//   results in the byte being converted into an int with
		//   the sign-bit getting expanded across the entire integer. When
		//   combined with the bitwise AND mask, the resultant signed-integer
		//   ends up being positive and with all the upper bits cleared
		StringBuffer sb = new StringBuffer( buf.length << 1 );

		for ( int i=0; i < buf.length; i++ )
		{
			// The 0xFF mask keeps each byte in 0..255, so a value such as -1 prints as "ff".
			val = Integer.toHexString( buf[i] & 0xFF );
			// Pads single digits so each byte always takes exactly two characters, e.g. 0x0a
			// prints as "0a".
			if ( val.length() == 1 )
			{
				val = "0" + val;
			}
			sb.append( val );
		}

		return sb.toString();
	}

	/**
	*  Sets a byte[] to all zeros
	 *
	 *  @param  buf  the byte array to zeroize
	 */
	public static void Zeroize ( byte[] buf )
	{
		if ( null != buf )
		{
			for ( int i=0; i < buf.length; i++ )
			{
				buf[i] = 0;
			}
		}
	}

	/**
	*  Sets a char[] to all null characters
	 *
	 *  @param  array  the char array to zeroize
	 */
	public static void Zeroize ( char[] array )
	{
		if ( null != array )
		{
			for ( int i=0; i < array.length; i++ )
			{
				array[i] = '\0';
			}
		}
	}

	/**
	 *  Generates a guid
	 */
	public static String genGUID()
	{
		// Concatenates the decimal forms of two random values, the host hash and the time, then
		// re-renders the whole digit string in hex after "SM". Math.abs of Integer.MIN_VALUE stays
		// negative, and a minus sign inside the string would make BigInteger throw.
		StringBuffer idBuf = new StringBuffer();
		idBuf.append(Math.round(random.nextDouble() * Long.MAX_VALUE));
		idBuf.append(Math.abs(hostID));
		idBuf.append(System.currentTimeMillis());
		idBuf.append(Math.round(random.nextDouble() * Integer.MAX_VALUE));
		return "SM" + new BigInteger(idBuf.toString()).toString(16);
	}

	//
	// Replaces every occurrence of +00:00 with a Z, dropping a preceding
	//  ".xxx" fraction if present.
	//
	public static String changeDateFormat (String modifiedTimeValue)
	{
		String OFFSET = "+00:00";
		String ZULU = "Z";
		// A null input throws NullPointerException.
		int index = modifiedTimeValue.indexOf(OFFSET);
		while (index != -1)
		{
			int stripIndex = index;
			// Assumes a three-digit fraction right before the offset, e.g. "12:00:00.123+00:00"
			// becomes "12:00:00Z". If fewer than four characters precede "+00:00", charAt throws
			// StringIndexOutOfBoundsException.
			if(modifiedTimeValue.charAt(stripIndex - 4) == '.')
			{
				stripIndex = stripIndex - 4;
			}

			modifiedTimeValue = modifiedTimeValue.substring(0, stripIndex) + ZULU +
								modifiedTimeValue.substring(index + OFFSET.length());
			// Searches again from the start because the string has been rebuilt; each pass removes
			// one "+00:00", so the loop ends.
			index = modifiedTimeValue.indexOf(OFFSET);
		}

		return modifiedTimeValue;
	}

	// Strip off any text after the last '>' in a string. Strip off any text
	//   before the first '<' in the string if a '<' appears in there
	// @param message String to be stripped of any
	//   Excess chars at the end and beginning of the string
	// @return String with additional chars at beginning and end
	//   striped off
	//
	public static String stripAdditionalCharacters ( String message )
	{
		// look for the first occurrence of < in the string and remove
		//   any chars before it
		int startIdx = message.indexOf ( '<' );
		// A null message throws NullPointerException. With no '<' the start is kept, and with no
		// '>' the end is kept.
		if ( startIdx != -1 )
		{
			message = message.substring ( startIdx );
		}

		// look for the last occurrence of > in the string
		int endIdx = message.lastIndexOf ( '>' ) ;
		if ( endIdx != -1 )
		{
			message = message.substring ( 0, endIdx + 1 );
		}
		return message;
	}
	// A wack (\) is inserted before each double quote, plus, comma, semi-colon,
	// left angle bracket, right angle bracket, or wack in the DN; control characters
	// are written as a wack followed by their hex value and trailing spaces as \20.
	// This gives the DN a normalized format.
	public static String normalizeX509SubjectDN (String subjectDN) {
		if ((subjectDN == null) || (subjectDN.equals(""))) {
			return "";
		}

		// initialize local variables used in this method
		StringReader stringReader = null;
		String        normalizedX509SubjectDN = "";

		// escape control characters (\00 to \1f) with the wack character followed by
		// the hexa-decimal value, and special characters with a preceding wack
		try {
			// create reader to iterate through DN
			stringReader = new StringReader(subjectDN);

			// initialize local variables used in iterating through and parsing DN
			int            readChar       = 0;
			char           firstChar      = (char) 0;
			StringBuffer   stringBuffer   = new StringBuffer();
			int            badChar        = 0;
			char           hexVal         = (char) 0;
			char           unicode        = (char) 0;

			// parse DN for characters requiring escaping
			while ((readChar = stringReader.read()) > -1) {
				// obtain next character from subject DN for parsing
				firstChar = (char) readChar;

				switch (firstChar) {

				// Control characters 0..31 become a wack and two lowercase hex digits, e.g. tab
				// (9) becomes "\09".
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
					badChar = (int) firstChar;
					hexVal   = Character.forDigit(badChar / 16, 16);
					unicode = Character.forDigit(badChar % 16, 16);
					stringBuffer.append ('\\').append(hexVal+""+unicode);
					break;
				case '"':
				case '+':
				case ',':
				case ';':
				case '<':
				case '>':
				case '\\':
					stringBuffer.append('\\').append(firstChar);
					break;
				default:
					stringBuffer.append(firstChar);
				}
			}

			normalizedX509SubjectDN = stringBuffer.toString();

			// initialize local variables used in trimming the DN
			String trimmedDN  = normalizedX509SubjectDN.trim();
			int originalLength   = normalizedX509SubjectDN.length();
			int beginSpaceIndex = originalLength;
			int trimmedLength   = trimmedDN.length();

			if (trimmedLength != 0) {
				// Position just after the last non-blank character, where trailing blanks begin.
				// trim also strips control characters, but those are already escaped above.
				beginSpaceIndex = trimmedLength + normalizedX509SubjectDN.indexOf(trimmedDN);
			}

			// initialize local variable used to build normalized DN
			StringBuffer buffer = new StringBuffer();
			StringBuffer dnBuffer = buffer;

			// Runs only when the escaped DN ends in whitespace; otherwise the escaped text is
			// returned as built.
			if (originalLength > beginSpaceIndex) {
				// looking for position of end space (nothing before that needs to be escaped)
				char[] chars         = normalizedX509SubjectDN.toCharArray();
				int    endSpaceIndex = beginSpaceIndex;

				// find end space and any white space characters; escape any
				// other white space characters, if any
				for (int index = originalLength - 1; index >= 0; index--) {
					if (chars[index] == ' ') {
						endSpaceIndex = index;
						// A space after a single wack ends the scan. A space after a double wack
						// (an escaped wack) keeps scanning before that pair. If the first
						// character is a space, index-1 is -1 and the resulting exception makes
						// the method return the input unchanged.
						if (chars[index - 1] == '\\') {
							if (chars[index - 2] == '\\') {
								endSpaceIndex = index - 2;
								index = index - 2;
							} else {
								break;
							}
						}
					} else {
						break;
					}
				}
			
				// build escaped normalized DN
				char currChar = (char) 0;
				for (int index = 0; index < originalLength; index++) {
					currChar = chars[index];
					if (index < endSpaceIndex) {
						// preceding characters are already escaped
						dnBuffer.append(currChar);
					} else {
						// escaping outstanding characters
						if (currChar == '\\') {
							if ((index + 1 < originalLength) && 
								(chars[index + 1] == '\\')) {
								// An escaped wack followed by a space in the trailing region is
								// written as "\20", and both the pair and the space are consumed.
								if (index + 2 < originalLength && chars[index + 2] == ' ') {
									// escape wack-wack space(s)
									dnBuffer.append("\\20");
									index = index + 2;
								}
								else {
									dnBuffer.append(currChar).append(chars[index+1]);
								}
							} else {
								dnBuffer.append(currChar);
							}
						} else if (currChar == ' ') {
							// Every remaining trailing space is written as \20 so the later trim
							// and compare steps cannot drop it.
							dnBuffer.append("\\20");
						} else {
							dnBuffer.append(currChar);
						}
					}
				}

				normalizedX509SubjectDN = dnBuffer.toString();
			}
		} catch (Throwable t) {
			// Any failure returns the input unnormalized rather than throwing.
			return subjectDN;
		}

		// A leading '#' gets a wack in front; deNormalizeX509SubjectDN drops that wack only at the
		// start of the DN.
		if (normalizedX509SubjectDN.startsWith("#")) {
	    // # as first character; no key = CN so prepend '\' to denote
	    // this is not an alias to look up (this is a literal CN)
	    	normalizedX509SubjectDN = '\\' + normalizedX509SubjectDN;
		}

		return normalizedX509SubjectDN;
	}

	// A wack followed by 0 or 1 and a hexadecimal digit is converted to its
	// Unicode counterpart, and \20 to a space. A wack before a special character
	// (or before '#' at the start of the DN) is removed; any other wack is kept.
	public static String deNormalizeX509SubjectDN (String subjectDN) {

		if ((subjectDN == null) || (subjectDN.equals(""))) {
		    return "";
		}

		// initialize local variables used in this method
		StringReader  stringReader = null;
		String        deNormalizedX509SubjectDN   = "";
		

		try {
			// create reader to iterate through DN
			stringReader = new StringReader(subjectDN);

			// initialize local variables used in iterating through and parsing DN
			int           readChar        = 0;
			char          firstChar       = (char) 0;
			StringBuffer  stringBuffer    = new StringBuffer();
			boolean       first           = true;
			char          hexVal          = (char) 0;
			char          secondHexDigit  = (char) 0;
			char          firstHexDigit   = (char) 0;
			char          hexDigitOne     = (char) 0;
			char          hexDigitTwo     = (char) 0;

			// parse DN for characters requiring a remove of precedding wack
			while ((readChar = stringReader.read()) > -1) {
				// obtain next character from subject DN for parsing
				firstChar = (char) readChar;

				// Reverses normalizeX509SubjectDN. A wack at the end of input is dropped, and "\2"
				// at the end is dropped with its wack.
				switch (firstChar) {

				case '\\':
					if ((readChar = stringReader.read()) > -1) {
						secondHexDigit = (char) readChar;

						switch (secondHexDigit) {

						case '"':
						case '+':
						case ',':
						case ';':
						case '<':
						case '>':
						case '\\':
							// escaped special character; drop the wack
							stringBuffer.append(secondHexDigit);
							break;

						case '2':
							// handle trailing occurance of \20
							if ((readChar = stringReader.read()) > -1) {
								firstHexDigit = (char) readChar;

								switch (firstHexDigit) {
	
								case '0':
									stringBuffer.append(" ");
									break;
	
								// Only "\20" decodes to a space. Any other "\2x" is copied through
								// as three characters.
								default:
									// This occurence of a wack followed by a character, is not
									//   related to an encoded x509 dn.
									stringBuffer.append(firstChar).append(secondHexDigit)
										.append(firstHexDigit);
									break;
								}
							}

							break;

						case '#':
							// handle case where '#' begins the DN
							if (first) {
								stringBuffer.append(secondHexDigit);
							} else {
								stringBuffer.append(firstChar).append(secondHexDigit);
							}

							break;

						case '0':
						case '1':
							// handle Unicode conversion characters from \00 to \1f
							if ((readChar = stringReader.read()) > -1) {
								firstHexDigit = (char) readChar;

								// Accepts 0-9, A-F and a-f. The three if-blocks below cannot chain
								// because each result is at most 15.
								if (((firstHexDigit >= '0') && (firstHexDigit <= '9'))
										|| ((firstHexDigit >= 'A') && (firstHexDigit <= 'F'))
										|| ((firstHexDigit >= 'a') && (firstHexDigit <= 'f'))) {
									if ((firstHexDigit >= '0') && (firstHexDigit <= '9')) {
										firstHexDigit = (char) (firstHexDigit - '0');
									}

									if ((firstHexDigit >= 'A') && (firstHexDigit <= 'F')) {
										firstHexDigit = (char) (firstHexDigit - 'A' + 10);
									}

									if ((firstHexDigit >= 'a') && (firstHexDigit <= 'f'))  {
										firstHexDigit = (char) (firstHexDigit - 'a' + 10);
									}

									// combine both hex digits into the character value
									hexDigitOne  = (char) (secondHexDigit - '0');
									// Example: "\1f" gives 1*16 + 15 = 31.
									hexDigitTwo  = (char) (hexDigitOne * 16);
									hexVal       = (char) (hexDigitTwo + firstHexDigit);
									stringBuffer.append(hexVal);
									break;
								}
							}

							// not a hex escape; keep the wack and the digit
							stringBuffer.append(firstChar).append(secondHexDigit);
							break;
	
						default:
							stringBuffer.append(firstChar).append(secondHexDigit);
							break;
						}
					}

					break;

				default:
					// handle the case where a character does not need to be escaped
					stringBuffer.append(firstChar);
				}

				first = false;
			}


			deNormalizedX509SubjectDN = stringBuffer.toString();
		} catch (Throwable t) {
			return subjectDN;
		}

		return deNormalizedX509SubjectDN;
	}

	/**
	*	Convenience function for creating byte arrays from a hex string.
	**/
	public static byte[] toBinaryArray(String inString)
	{
		// Expects an even-length string of hex digits; an odd final character is ignored, and a
		// non-hex digit throws NumberFormatException. Example: "a3" gives 0xA3.
		byte[] outByteArray = new byte[inString.length() / 2];
		for(int i = 0; i < (inString.length() / 2); i++)
		{
			// Digits are parsed one at a time because Byte.parseByte of a two-digit value above 7f
			// would overflow.
			byte upperByte = Byte.parseByte(inString.substring(2 * i, (2 * i) + 1), 16);
			byte lowerByte = Byte.parseByte(inString.substring((2 * i) + 1, (2 * i) + 2), 16);
			byte combinedByte = (byte) (lowerByte | (upperByte << 4));
			outByteArray[i] = combinedByte;
		}
		return outByteArray;
	}

    /**
	 *
     * Convenience method for getting a token from text
     *   if startToken or endToken is either null or "",
     *   token will start from index or run to the end of input
     *
     * @param	input				String containing tokens
     * @param	startToken			String for token starting string
     * @param	endToken			String for token ending string
     * @param	index				int index
	 *
     * @return	String extracted token string
     *
     */
    public static String getToken(String input, String startToken, String endToken,
    							  int index)
    {
    	String result = "";

    	// error checking
    	if( (input == null) || (index >= input.length()) )
    		return result;

    	// Returns "" for a null input, an index past the end, a start token not found, or an empty
    	// result. A missing end token runs the token to the end of input.
    	int startBlockIndex	= -1;
    	int endBlockIndex	= -1;
    	int blockStartL		= 0;

        // determine starting index
        if((startToken != null) && (startToken.length() > 0)) {
            int start = input.indexOf( startToken, index);
            if (start < 0)
                return result;

            startBlockIndex	= start;
            blockStartL		= startToken.length();
        }
        else
   		startBlockIndex = index;

        // An empty start token makes the token begin at index itself.
        startBlockIndex	+= blockStartL;

        // A negative index can pass this check.
        if(startBlockIndex < index || startBlockIndex >= input.length())
            return result;

        int stop = -1;

        // determine ending index
        if((endToken != null) && (endToken.length() != 0))
        {
            stop = input.indexOf( endToken, startBlockIndex );
			endBlockIndex = (stop >= 0) ? stop : input.length();
        }
        else
	   		endBlockIndex = input.length();

        // get substring
        if(endBlockIndex > startBlockIndex)
			result = input.substring(startBlockIndex, endBlockIndex);

		return result;
    }

	/**
	 * <p>Checks a String to see if it could be an XSS attack.</p>
	 *
	 * @param allowedStrChars - characters whose presence marks the value as suspect.
	 * @param value - value to be tested.
	 * @param decodeBase64 - if value should be base 64 decoded.
	 * @param decodeUrl - if value should be URL decoded.
	 */
	public static boolean isXSSAttackSuspected(char[] allowedStrChars,
											   String value,
											   boolean decodeBase64,
											   boolean decodeUrl) {
		// Null or empty inputs are never suspect; note that allowedStrChars lists characters that
		// flag the value, not characters that are permitted.
		if (value == null || value.length() == 0 || allowedStrChars == null || allowedStrChars.length <= 0) {
			return false;
		}
		
		String tempValue = value;
		try {
			if (decodeBase64) {
				tempValue = Base64.decode(tempValue);
			}
	

			if (decodeUrl) {
				// Decodes three times so values encoded up to three levels deep are still checked,
				// e.g. "%25253C" becomes "<".
				for(int i = 0; i < 3; i++) {
					// multiple decoding
					tempValue = URLDecoder.decode(tempValue, UTF8_CHAR_ENCODING);
				}            
			}
		}
		catch (Exception e) {
			// Decoding errors count as suspect, so malformed input is rejected instead of passed.
			return true; // value could not be decoded; treat it as suspect
		}

		int len = allowedStrChars.length;
		for (int i = 0; i < len; i++) {
			if (tempValue.indexOf(allowedStrChars[i]) != -1) {
				return true;
			}
		}
		return false;
	}

}
