/*
 * Wraps the JSAFE engine for SHA-256 digests and HMAC-SHA256 values. An instance holds one
 * message-digest engine, and getDigest and getMultiDigest both reuse it. Each call re-initialises
 * the engine, feeds the input, finalises and then clears its sensitive data. Failures come back as
 * null or 0 rather than as exceptions. The static getHMAC methods build and clear their own MAC
 * engine on each call, and main checks both paths against fixed expected values.
 */
package com.talbevel.util;

import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_SecretKey;

import java.util.Arrays;

/**
 *  Quick lightweight abstraction for using SHA256 digests with
 *    the JSAFE engine.
 */
public class DigestSha256
{
	/**
	 * SHA-256 output size in bytes; getMultiDigest also uses it to check that the output buffer
	 * has room.
	 */
	public static final int LENGTH = 32;

	/**
	 * Shared by every call on this instance, so calls on the same object must not overlap; null
	 * when the engine could not be obtained.
	 */
	private JSAFE_MessageDigest md;

	/**
	 *  Prepare to perform digests via an object so that one does not
	 *    need to reacquire a message digest. Multiple digests from
	 *    different buffers can be performed quickly here.
	 */
	public DigestSha256()
	{
		try
		{
			this.md = JSAFE_MessageDigest.getInstance( "SHA256", "Java" );
		}
		catch ( JSAFE_Exception e )
		{
			// Leaving the engine null makes later digest calls return null or 0 instead of
			// throwing.
			this.md = null;
		}
	}

	public int getDigestSize()
	{
		return LENGTH;
	}

	/**
	 * A null buffer yields the digest of empty input; null is returned when there is no engine or
	 * the engine throws.
	 */
	public byte[] getDigest( byte[] buffer )
	{
		byte[] hash = null;

		if ( null != this.md )
		{
			try
			{
				// Resets the engine so that state left by an earlier call does not leak into this
				// digest.
				this.md.digestInit();
				if ( null != buffer )
				{
					this.md.digestUpdate( buffer, 0, buffer.length );
				}
				hash = this.md.digestFinal();
			}
			catch ( JSAFE_Exception e )
			{
				e.printStackTrace();
			}

			// Runs after success and after failure alike.
			this.md.clearSensitiveData();
		}

		return hash;
	}

	/**
	 * Digests all items in array order as one message into out at outOffset, returning the byte
	 * count from digestFinal or 0; for example, outOffset 10 needs out.length of at least 42.
	 */
	public int getMultiDigest ( DataItem[] in, byte[] out, int outOffset )
	{
		int ret = 0;

		if ( null != this.md && null != out && out.length >= outOffset + LENGTH )
		{
			try
			{
				this.md.digestInit();

				if ( null != in )
				{
					for ( int i=0; i < in.length; i++ )
					{
						// Null or empty items add nothing, so they are skipped rather than treated
						// as errors.
						if ( null == in[i] ||
						     in[i].isEmpty() )
						{
							continue;
						}

						// One invalid item aborts the whole digest: the engine is cleared and
						// nothing is written to out.
						if ( !in[i].isValid() )
						{
							this.md.clearSensitiveData();
							return 0;
						}

						this.md.digestUpdate( in[i].data, in[i].offset, in[i].length );
					}
				}

				ret = this.md.digestFinal( out, outOffset );
			}
			catch ( JSAFE_Exception e )
			{
				e.printStackTrace();
				ret = 0;
			}

			this.md.clearSensitiveData();
		}

		return ret;
	}

    /**
     *  Basic shortcut for getting an HMAC value over a whole buffer.
     */
	public static byte[] getHMAC ( byte[] key, byte[] buffer )
	{
		// A null buffer is passed on with length 0, which the four-argument form accepts.
		int len = 0;

		if ( null != buffer )
		{
			len = buffer.length;
		}
		return getHMAC( key, buffer, 0, len );
	}

	/**
	 * Returns null for bad ranges: with a 10-byte buffer, offset 4 and length 6 pass, but length 7
	 * fails since 4+7 exceeds 10.
	 */
	public static byte[] getHMAC ( byte[] key, byte[] buffer, int offset, int length )
	{
		if ( null == buffer && length > 0 ||
		     null != buffer && ( offset < 0 || length < 0 || offset+length > buffer.length ) )
		{
			// invalid input
			return null;
		}

		byte[] hash = null;
		JSAFE_MAC hmac = null;
		JSAFE_SecretKey secretKey = null;

		try
		{
			hmac = JSAFE_MAC.getInstance( "HMAC/SHA256", "Java" );
			secretKey = hmac.getBlankKey();
			if ( null != key )
			{
				secretKey.setSecretKeyData( key, 0, key.length );
			}
			hmac.macInit( secretKey, null );
			// With zero length or a null buffer, the MAC covers an empty message.
			if ( null != buffer && length > 0 )
			{
				hmac.macUpdate( buffer, offset, length );
			}
			hash = hmac.macFinal();
		}
		catch ( JSAFE_Exception e )
		{
			Utils.Zeroize( hash );
			hash = null;
		}

		// The null checks are needed because getInstance or getBlankKey may throw before these are
		// assigned.
		if ( null != secretKey )
		{
			secretKey.clearSensitiveData();
		}
		if ( null != hmac )
		{
			hmac.clearSensitiveData();
		}
		return( hash );
	}

	private static void dumpBuf ( String prefix, byte[] buf )
	{
		System.out.println( prefix + " had " + Utils.toHexString( buf ) );
	}

	/**
	 * Self-test that only prints pass or mismatch messages; it never throws or sets an exit
	 * status.
	 */
	public static void main( String[] args )
	{
		DigestSha256 sha = new DigestSha256();
		byte[] data = "1234567890abcdefghij1234567890klmnopqrst<and other text to fill out to 80 chars>".getBytes();
		byte[] expected = { (byte)0xf4, (byte)0x47, (byte)0x32, (byte)0xb7,
							(byte)0x58, (byte)0x6a, (byte)0xcf, (byte)0x96,
							(byte)0x72, (byte)0x76, (byte)0x43, (byte)0x9c,
							(byte)0x9d, (byte)0xd3, (byte)0xe5, (byte)0x37,
							(byte)0x2c, (byte)0x84, (byte)0x5a, (byte)0x27,
							(byte)0xfe, (byte)0xca, (byte)0x28, (byte)0x97,
							(byte)0x67, (byte)0xf5, (byte)0x93, (byte)0x8f,
							(byte)0xee, (byte)0xea, (byte)0x2e, (byte)0xab };
		byte[] dig = sha.getDigest( data );

		if ( null == dig )
		{
			System.out.println( "simple digest error" );
		}
		else if ( !Arrays.equals( expected, dig ) )
		{
			System.out.println( "  simple digest result not as expected:" );
			dumpBuf( "  actual", dig );
			dumpBuf( "expected", expected );
		}
		else
		{
			System.out.println( "  simple digest test passed." );
		}


		byte[] key = { (byte)0x41, (byte)0x42, (byte)0x43, (byte)0x44,
					   (byte)0x45, (byte)0x46, (byte)0x47, (byte)0x48,
					   (byte)0x49, (byte)0x4a, (byte)0x4b, (byte)0x4c,
					   (byte)0x4d, (byte)0x4e, (byte)0x4f, (byte)0x50 };
		byte[] expectedHmac = { (byte)0x39, (byte)0x41, (byte)0x6d, (byte)0x34,
								(byte)0x37, (byte)0x79, (byte)0x4c, (byte)0x6b,
								(byte)0x32, (byte)0x6b, (byte)0x65, (byte)0x54,
								(byte)0x65, (byte)0x43, (byte)0x43, (byte)0x6e,
								(byte)0x70, (byte)0x50, (byte)0x41, (byte)0x49,
								(byte)0x55, (byte)0x53, (byte)0x51, (byte)0x48,
								(byte)0x62, (byte)0x57, (byte)0x35, (byte)0x45,
								(byte)0x37, (byte)0x42, (byte)0x52, (byte)0x79,
								(byte)0x64, (byte)0x31, (byte)0x5a, (byte)0x6d,
								(byte)0x6a, (byte)0x39, (byte)0x77, (byte)0x75,
								(byte)0x30, (byte)0x41, (byte)0x64, (byte)0x6e,
								(byte)0x43, (byte)0x52, (byte)0x47, (byte)0x54,
								(byte)0x4a, (byte)0x54, (byte)0x32, (byte)0x5a,
								(byte)0x58, (byte)0x41, (byte)0x3d, (byte)0x3d,
								(byte)0x00
		                      };
		byte[] secret = { (byte)0x73, (byte)0x65, (byte)0x63,
                          (byte)0x72, (byte)0x65, (byte)0x74 };
		// Arrays.equals requires the same length as well as the same bytes.
		byte[] hm = getHMAC( key, secret );

		if ( null == hm )
		{
			System.out.println( "HMAC test error" );
		}
		else if ( !Arrays.equals( expectedHmac, hm ) )
		{
			System.out.println( "  HMAC result not as expected:" );
			dumpBuf( "  actual", hm );
			dumpBuf( "expected", expectedHmac );
		}
		else
		{
			System.out.println( "  HMAC test passed." );
		}
	}
}
