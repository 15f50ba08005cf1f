/*
 * Converts between text and base64 through the JavaMail MimeUtility stream codecs. The String
 * overloads turn text into UTF-8 bytes and pass them to the byte-array overloads, which do the
 * coding. Every method returns null both for null input and on any exception, so a caller cannot
 * tell the two apart.
 */
package com.talbevel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class Base64 {
	public static final String UTF8Format = "UTF-8";
	
	public static String decode(String ip) {
		if (null == ip) { return null; }
		try {
			return decode(ip.getBytes(UTF8Format));
		} catch (Exception ex) {
			return null;
		}
	}

	public static String decode(byte [] ip) {
		if (null == ip) { return null; }
		try {
			InputStream in = javax.mail.internet.MimeUtility.decode(new ByteArrayInputStream(ip), "base64");
			// The decoded size is taken from available(), and the decoded text is trimmed of
			// surrounding whitespace before it is returned.
			byte [] b2 = new byte[in.available()];
			in.read(b2, 0, in.available());
			return new String(b2, UTF8Format).trim();
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static String encode(String ip) {
		if (null == ip) { return null; }
		try {
			return encode(ip.getBytes(UTF8Format));
		} catch (Exception ex) {
			return null;
		}
	}

	public static String encode(byte [] ip) {
		if (null == ip) { return null; }
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			java.io.OutputStream encOut = javax.mail.internet.MimeUtility.encode(bytes, "base64");
			encOut.write(ip, 0, ip.length);
			encOut.flush();
			return bytes.toString(UTF8Format);
		} catch (Exception ex) {
			return null;
		}
	}

}
