/*
 * Runs the client side of an encrypted session over a connected TCP transport. bindToTransport
 * stores the transport first. setup then decrypts the configured shared secret, sends a client
 * HELLO and reads the server HELLO. The server's minor version picks the rest of the handshake:
 * either the FIPS one (AES key unwrap, AES-TLI provider) or the other one (RC2-decrypted HELLO,
 * then an RC2 or RC4/SHA provider), and each ends by sending an encrypted ACK. The provider left
 * in m_cryptoProvider is then used by read and write, which frame every packet with a 4-byte
 * length, and all of these steps share the one scratch buffer held by m_tliBuffer.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.config.SmConfigException;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProvider;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.crypto.SmSecureRandom;
import com.ca.siteminder.sdk.agentapi.resources.SmTliMessages;
import com.talbevel.util.AesKeyWrapper;
import com.talbevel.util.DeriveKey;
import com.talbevel.util.DigestSha256;
import com.talbevel.util.Fips140Mode;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.jsafe.JSAFE_SecureRandom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.ResourceBundle;

/**
 * State lasts for one handshake and the data exchange after it. No method is synchronized, and all
 * of them use the single m_tliBuffer, so a session must be driven by one thread at a time.
 */
public class SmAgentTliSession implements SmAgentSession, SmAgentApiConstants
{
  private static final String CLASS_NAME = "SmAgentTliSession";

  /**
   * Minimum size of the unwrapped FIPS server HELLO: a status byte, 84 bytes before the nonces,
   * two 8-byte nonces and the 4-byte length of any new shared secret at indices 101 to 104.
   */
  private static final int HELLO_UNWRAPPED_LEN = 105;
  /**
   * Size of the folded HMAC appended to the FIPS client HELLO; it is also the length passed to key
   * derivation together with the sent HELLO.
   */
  private static final int HELLO_CONTRIB_LEN = 16;

  private static final int HANDSHAKE_READ_LENGTH = 18 + AesKeyWrapper.WrapResultSize(98);

  private static final int HELLO_AUTHENT_LEN = 16;
  private static final int HELLO_PSCONTRIB_LEN = 16;

  private static final int KEYMAT_WRAPPER_KEY_LEN = 16;
  public static final int RAD_AUTHENT_LEN = 16;

  /**
   * The server nonce in the unwrapped FIPS HELLO starts one byte after this count, at index 85,
   * and the echoed client nonce follows at 93.
   */
  private static final int WRAPPED_KEY_FORMAT_LENGTH = 84;
  private static final int RANDOM_CHAL_LENGTH = 8;
  private static final int SIZEOF_PACKET = 4;
  private static final int FOLD_COUNTER = 2;
  /**
   * Expected SHA-256 output size; both the shared-secret hash and the HMAC must reach it before
   * they are used.
   */
  private static final int HASH_KEY_LENGTH = 32;
  private static final boolean EXPORTING = false;

  static final int VERSION_LENGTH = 2;
  static final int HASH_LENGTH = 16;
  static final int NONCE_LENGTH = RANDOM_CHAL_LENGTH;

  // HELLO Packet Version
  static final byte HELLO_MAJOR_VERSION = 0x04;
  static final byte HELLO_MINOR_VERSION = 0x05;
  static final byte HELLO_MINOR_VERSION_FIPS = 0x06;
  /**
   * The low four bits of the minor byte carry the version number; the bits above carry flags such
   * as export (0x80) and RC2 (0x40).
   */
  static final byte HELLO_MINOR_VERSION_MASK = 0x0f;
  static final byte HELLO_FLAG_EXPORT = (byte)0x80;
  static final byte HELLO_FLAG_RC2 = (byte)0x40;
  static final byte ZERO_BYTE_FLAG = (byte)0x00;
  static final byte MINOR_VERSION_MASK = 0x7f;

  static final int AUTHENTICATOR_LENGTH = 16;
  static final int SESSION_KEY_LENGTH = 24;
  static final int IV_LENGTH = 8;
  /**
   * Smallest server HELLO length accepted, counted without the 4-byte length prefix.
   */
  static final int MIN_SERVER_HELLO_LENGTH = 94;

  /**
   * The ACK is 8 header bytes (two shorts and an int), 24 random bytes and the 8-byte altered
   * server nonce, 40 bytes in all.
   */
  static final int ACK_INIT_DATA = 8;
  static final int ACK_RANDOM_LENGTH = SESSION_KEY_LENGTH;

  /**
   * Milliseconds passed as the timeout for each handshake read from the transport.
   */
  static final int HANDSHAKE_TIMEOUT = 30000;
  static final int HANDSHAKE_KEYSTRENGTH = 128;

  static final int DOMESTIC_KEYSTRENGTH = 128;
  static final int EXPORT_KEYSTRENGTH = 56;

  protected static final String MESSAGES_CLASSNAME = SmTliMessages.getName();
  /**
   * Supplies the text of every SmAgentTliException thrown here, looked up by message key.
   */
  protected static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

  private SmAgentTcpTransport m_transport = null;
  private SmCryptoProvider m_cryptoProvider = null;
  /**
   * Single scratch buffer reused for handshake framing and for read and write. read and write may
   * replace it with a larger one up to SmAgentTliBuffer.MAX_BUFF_SIZE, and the handshake code
   * zeroes it after sending secrets.
   */
  private SmAgentTliBuffer m_tliBuffer = null;
  private String m_deviceName = null;
  /**
   * Shared secret in its encrypted configuration form; setup decrypts it through the shared-secret
   * config attribute each time it runs.
   */
  private String m_sharedSecret = null;
  /**
   * Replacement shared secret the server may include in its HELLO. It stays set until
   * getAndClearNewSharedSecret copies and zeroes it.
   */
  private byte[] m_newSharedSecret = null;
  /**
   * -1 means no new secret is pending; otherwise it holds the 4-byte timestamp read along with
   * that secret.
   */
  private long m_newSharedSecretTimestamp = -1;
  /**
   * FIPS186Random generator created in startFipsSession and used by makeFipsHelloMessage for the
   * HELLO's random leading bytes. readFipsHelloResponse replaces it with a fresh one for the ACK.
   */
  private JSAFE_SecureRandom m_randomGenerator = null;

  /**
   * Stores the agent name and the encrypted secret without decrypting anything. In FIPS mode it
   * switches the inherited shared-secret config attribute to AES format; a failure there is only
   * logged, so construction still succeeds.
   */
  public SmAgentTliSession( final String deviceName, final String sharedSecretEnc )
  {
    m_deviceName = deviceName;
    m_sharedSecret = sharedSecretEnc;
    m_newSharedSecret = null;
    m_newSharedSecretTimestamp = -1;
    m_tliBuffer = new SmAgentTliBuffer();

    if(Fips140Mode.getFips140ModeObject().wantFips())
    {
      try
      {
        SM_CONF_SHARED_SECRET.setFormat(AES_FORMAT);
      }
      catch (SmConfigException sme)
      {
        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , "SmAgentTliSession","Exception - while setting AES_FORMAT for Shared Secret config attribute");
      }
    }
  }

  /**
   * Accepts only an SmAgentTcpTransport that is already connected. Must run before setup, read,
   * write or teardown, all of which use m_transport without a null check.
   */
  public void bindToTransport( final SmAgentTransport transport ) throws SmAgentTliException {
    String tag = "bindToTransport";
    SmAgentTcpTransport tcpTrans = null;

    if ( false == (transport instanceof SmAgentTcpTransport) ) {
        Util.display(Util.LOG_LEVEL_ERROR,CLASS_NAME,tag,"Unsupported transport");
        throw new SmAgentTliException(FAILURE, c_bundle.getString("M_TRANSPORT_INVALID"));
    }
    else {
        tcpTrans = (SmAgentTcpTransport)(transport);
        if(tcpTrans.isConnected() == false)
        {
            Util.display(Util.LOG_LEVEL_ERROR,CLASS_NAME,tag,"Transport not connected");
            throw new SmAgentTliException(FAILURE, c_bundle.getString("M_TRANSPORT_INVALID"));
        }
        m_transport = tcpTrans;
    }
  }

  /**
   * Runs the whole handshake and returns true when it succeeds. Every failure throws rather than
   * returning false, and bindToTransport must have been called first.
   */
  public boolean setup() throws IOException, SmAgentTliException
  {
      String tag = "setup";
      Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME,tag ,"Initiating TLI handshake");

			// Lower-casing first means the HELLO and the non-FIPS hash carry the same name bytes
			// for any letter case of the configured name.
			String agentName = m_deviceName.toLowerCase();

			// Agent name and shared secret are encoded as UTF-8.
			byte[] agentNameBytes = agentName.getBytes("UTF-8");
		
			byte[] decSharedSecretBytes = null;
			Exception ex = null;
			// Any exception from decrypting or encoding the secret is kept here and rethrown from
			// finally as M_SHARED_SECRET_INVALID, with the cause attached.
			try
			{
				decSharedSecretBytes = SmAgentTliSession.SM_CONF_SHARED_SECRET.decrypt(m_sharedSecret).getBytes("UTF-8");
			}
			catch(Exception e)
			{
				ex = e;
			}
			finally
			{
				if(ex != null)
				{
					throw new SmAgentTliException(FAILURE, c_bundle.getString("M_SHARED_SECRET_INVALID"), ex);
				}
				else if(decSharedSecretBytes == null)
					throw new SmAgentTliException(FAILURE, c_bundle.getString("M_SHARED_SECRET_INVALID"));
			}

			Fips140Mode fips140Mode = Fips140Mode.getFips140ModeObject();
			byte[] clientNonce = new byte[ NONCE_LENGTH ];
			byte[] unWrappedHello = null;

			// The form of the client HELLO follows the local FIPS preference, while the reply
			// handling below follows the server's minor version. Both branches must therefore fill
			// clientNonce so it can be compared later.
			if( true == fips140Mode.wantFips() )
			{
				// The FIPS HELLO bytes are kept because key derivation for the server's reply uses
				// them.
				unWrappedHello = startFipsSession( agentNameBytes, decSharedSecretBytes, clientNonce );
			}
			else
			{
				startSession( agentNameBytes, decSharedSecretBytes, clientNonce );
				// If the server still answers with the FIPS minor version, this 16-byte array is
				// what key derivation receives in place of a sent FIPS HELLO.
				unWrappedHello = new byte[ AUTHENTICATOR_LENGTH ];
			}
          
      int bytesRead = -1;

      // Read the 4-byte length of the server HELLO
      ByteBuffer buff = (ByteBuffer)m_tliBuffer.get();
      // Anything other than exactly 4 bytes, including a timeout, fails with TIMEOUT.
      if (( bytesRead = m_transport.read(buff, SIZEOF_PACKET, HANDSHAKE_TIMEOUT) ) != SIZEOF_PACKET)
      {
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_READ_ERROR"));
      }

      int pktLength = buff.getInt();
      // pktLength excludes the 4-byte prefix; for example, 93 is rejected here before any of the
      // body is read.
      if ( pktLength < MIN_SERVER_HELLO_LENGTH )
      {
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_TRUNCATED"));
      }

      // Read the full packet now that the size is known
      if ( (bytesRead = m_transport.read( buff, pktLength, HANDSHAKE_TIMEOUT )) != pktLength )
      {
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_READ_ERROR"));
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Received Server HELLO");

      // The body starts with a major and a minor version byte, and only major 4 is accepted.
      byte byteMajor = buff.get();
      if(byteMajor != HELLO_MAJOR_VERSION)
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Server HELLO major version invalid");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_VERSION_INVALID"));
      }

      byte byteMinor = buff.get();
      // For example, a minor byte of 0xC5 gives version 5 with the export and RC2 flags set, while
      // 0x06 gives the FIPS version with no flags.
      int iByteMinor = byteMinor & HELLO_MINOR_VERSION_MASK;

      // The export flag above the minor version applies to both handshakes
      boolean exporting = false;
      // ~MINOR_VERSION_MASK keeps only bit 0x80 and up of the sign-extended byte, so this tests
      // the export flag.
      if ((byteMinor & ~MINOR_VERSION_MASK) != 0)
      {
          exporting = true;
      }

      // Minor version 5 is the non-FIPS handshake, and it is refused when FIPS-only mode is on.
      if( (iByteMinor == HELLO_MINOR_VERSION) )
      {
          if( true == fips140Mode.isFipsOnlyMode() )
          {
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Server HELLO minor version expected to be FIPS");
              throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_VERSION_INVALID"));
          }

          boolean isRC2 = false;
          if ((byteMinor & HELLO_FLAG_RC2) != 0)
          {
              isRC2 = true;
          }

          // 16 bytes of server contribution follow the version bytes; establishSession uses them
          // in the HELLO decryption key and takes its IV from them.
          byte[] rand = new byte[HELLO_PSCONTRIB_LEN];
          buff.get(rand);

          // Get the remaining part of the packet
          pktLength = pktLength - (VERSION_LENGTH + HASH_LENGTH);
          // The ciphertext is the packet length minus the 2 version bytes and the 16 contribution
          // bytes; for example, a 120-byte packet leaves 102 bytes.
          byte[] serverHello = new byte[pktLength];
          buff.get(serverHello);
          // The shared buffer is cleared here because establishSession reuses it to send the ACK.
          buff.clear();

          establishSession( serverHello, pktLength, rand, decSharedSecretBytes, agentNameBytes,
                            clientNonce, isRC2, exporting );
      }
      else if ( iByteMinor == (int)(HELLO_MINOR_VERSION_FIPS) )
      {
          // The FIPS path reads the rest of the body straight from the shared buffer rather than
          // having it copied here.
          establishFipsSession( buff, exporting, decSharedSecretBytes, agentNameBytes, clientNonce, unWrappedHello );
      }
      else
      {
          Util.display(Util.LOG_LEVEL_ERROR , CLASS_NAME , tag, "Server HELLO minor version invalid");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_VERSION_INVALID"));
      }

      // The transport moves to its data channel only after either handshake has sent its ACK
      // without throwing.
      m_transport.setupDataChannel();

      return true;
    }

  /**
   * Fills clientNonce in place with FIPS186Random output, builds the FIPS HELLO, sends it behind a
   * 4-byte length prefix and returns the unframed HELLO bytes. The generator is kept in
   * m_randomGenerator because makeFipsHelloMessage draws from it, so this order of steps must
   * hold.
   */
  private byte[] startFipsSession( byte[] agentNameBytes, byte[] decSharedSecretBytes, byte[] clientNonce)
    throws SmAgentTliException
  {
      String tag = "startFipsSession";

      // Generate the client nonce with the FIPS random generator
      try
      {
          m_randomGenerator = JSAFE_SecureRandom.getInstance("FIPS186Random", "Java");
          m_randomGenerator.autoseed();
          m_randomGenerator.generateRandomBytes(clientNonce, 0, clientNonce.length);
      }
      catch(Exception e)
      {
          Util.display(Util.LOG_LEVEL_ERROR , CLASS_NAME , tag,"random generator error");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_RANDOMGEN_ERROR"), e );
      }

      byte[] packetData = makeFipsHelloMessage( decSharedSecretBytes, agentNameBytes, clientNonce );

      ByteBuffer buff = null;

      int index = 0;

      try
      {
          // write the header
  
          buff = (ByteBuffer)m_tliBuffer.get();
  
          // A zero placeholder reserves the length field; its value is patched in after flip, once
          // the total is known.
          buff.putInt( 0 );
          index = buff.position();
  
          buff.put( packetData );
          // After flip the limit is the framed size; for example, a 49-byte HELLO gives a limit of
          // 53 and a length field of 49.
          buff.flip();
  
          // Packet length excludes the length field itself
          buff.putInt( 0, ( buff.limit() - index ) );
  
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag , "Sending FIPS Client HELLO packet");
  
          // A partial write is treated like a timeout.
          if ( m_transport.write( buff ) != buff.limit() )
          {
              Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,"Hello Write Error");
              throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR") );
          }

      } catch(IOException e)
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,"Exception - while sending Client HELLO packet");
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR") );
      }
      finally
      {
          // The buffer is zeroed whether or not the send succeeded; the returned packetData is a
          // separate array and is not affected.
          if (null != buff)
          {
              Arrays.fill( buff.array(), (byte)0x0 );
              buff.clear();
          }
      }

      return packetData;
  }

  /**
   * Lays out 16 random bytes, the major and minor version, a one-byte name length, the name, the
   * 8-byte client nonce and a 16-byte folded HMAC. For a 6-byte name the array is 16+2+7+8+16 = 49
   * bytes. It needs m_randomGenerator, which startFipsSession sets.
   */
  private byte [] makeFipsHelloMessage( byte[]  decSharedSecretBytes,
                                        byte[]  agentNameBytes,
                                        byte[]  clientNonce          ) throws SmAgentTliException
  {
      String tag = "startFipsSession";

      byte[]  packetData = new byte[HELLO_AUTHENT_LEN + (1 + 1) + (1 + agentNameBytes.length) + NONCE_LENGTH + HELLO_CONTRIB_LEN ];
      int nIndex = 0;

      try
      {
          m_randomGenerator.generateRandomBytes( packetData, nIndex, HELLO_AUTHENT_LEN );
          nIndex += HELLO_AUTHENT_LEN;
      }
      catch(Exception e)
      {
          Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"random generator error");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_RANDOMGEN_ERROR") );
      }

      packetData[nIndex] = HELLO_MAJOR_VERSION;  // major
      ++nIndex;

      packetData[nIndex] = HELLO_MINOR_VERSION_FIPS; // Minor option
      ++nIndex;

      packetData[nIndex] = (byte)agentNameBytes.length;
      ++nIndex;

      int nNameLen = agentNameBytes.length;
      memcpy( agentNameBytes, 0, packetData, nIndex, nNameLen );
      nIndex += nNameLen;

      // The HMAC covers the packet up to the end of the agent name
      int nMacLen = nIndex;

      // The nonce is copied after nMacLen is fixed, so it lies outside the HMAC input; with a
      // 6-byte name the HMAC covers the first 25 bytes.
      memcpy( clientNonce, 0, packetData, nIndex, NONCE_LENGTH );
      nIndex += NONCE_LENGTH;

      JSAFE_MessageDigest digest = null;
      byte[]              sharedsecret = null;
      byte[]              shx = {0, 0};
      byte[]              mac = null;

      try
      {
          // SHA-256 of the decrypted shared secret; only two bytes derived from this hash are used
          // to key the HMAC.
          digest = JSAFE_MessageDigest.getInstance("SHA256", "Java");
          digest.digestInit();
          digest.digestUpdate(decSharedSecretBytes, 0, decSharedSecretBytes.length);
          sharedsecret = digest.digestFinal();
          digest.clearSensitiveData();
          digest = null;

          if ((null != sharedsecret) && (HASH_KEY_LENGTH == sharedsecret.length))
          {
              // The HMAC key is two bytes: hash byte 0 XOR byte 16, and hash byte 1 XOR byte 17.
              // The full hash is zeroed right after.
              shx[0] = (byte)(sharedsecret[0] ^ sharedsecret[HASH_LENGTH]);
              shx[1] = (byte)(sharedsecret[1] ^ sharedsecret[HASH_LENGTH + 1]);

              memset( sharedsecret, (byte)0 );
              sharedsecret = null;

              // The HMAC covers the random bytes, both versions, the name length and the name.
              mac = DigestSha256.getHMAC(shx, packetData, 0, nMacLen);

              shx[0] = (byte)0;
              shx[1] = (byte)0;

              if ((null != mac) && (HASH_KEY_LENGTH <= mac.length))
              {
                  //  with a shorter HELLO Hash Limit ... only have to FOLD what's needed
                  int nFold = (mac.length / FOLD_COUNTER);
                  // A 32-byte HMAC gives nFold 16, so mac[0..15] XOR mac[16..31] fill the last 16
                  // bytes of the HELLO, and each HMAC byte is zeroed as it is used. A longer HMAC
                  // is still capped at 16 output bytes, each pairing byte i with byte i+16.
                  if (nFold > HELLO_CONTRIB_LEN)
                  {
                      //  NOTE: this caps the folded at the same size as the HMAC is intended to replace
                      nFold = HELLO_CONTRIB_LEN;
                  }

                  int ix = 0;
                  while (ix < nFold)
                  {
                      packetData[nIndex++] = (byte)(mac[ix] ^ mac[ix + nFold]);

                      mac[ix] = 0;
                      mac[ix + nFold] = 0;
                      ++ix;
                  }
              }
              else
              {
                  if (null != mac)
                  {
                      memset( mac, (byte)0 );
                      mac = null;
                  }

                  Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"crypto key failure - generating HMAC");
                  throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_KEY_ERROR") );
              }
          }
          else
          {
              Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"crypto key failure - hashing the shared secret");
              throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_KEY_ERROR") );
          }
      }
      catch(JSAFE_Exception jsafe)
      {
          // On a digest failure, digest, shx and mac are wiped where they exist before the
          // exception is thrown.
          if (null != digest)
          {
              digest.clearSensitiveData();
              digest = null;
          }

          if (null != shx)
          {
              memset( shx, (byte)0 );
              shx = null;
          }

          if (null != mac)
          {
              memset( mac, (byte)0 );
              mac = null;
          }

          Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"crypto key failure - fold the HMAC into the output buffer");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_KEY_ERROR") );
      }

      mac = null;

      // Contribution packet is built

      return packetData;
  }

  
  /**
   * Derives a 16-byte AES wrapping key from the shared secret, the sent HELLO with length
   * WrappedNonceLen, and the 16-byte salt at the start of hBody. It then unwraps the rest of
   * hBody, checks the status byte and the echoed client nonce, and stores any new shared secret.
   * Finally it initializes the AES-TLI provider from the unwrapped bytes and returns the encrypted
   * 40-byte ACK for the caller to frame and send.
   */
  private byte [] readFipsHelloResponse( byte[]  hBody,
                                         int     lBodyLen,
                                         boolean exporting,
                                         byte[]  decSharedSecretBytes,
                                         byte[]  agentNameBytes,
                                         byte[]  clientNonce,
                                         byte[]  unWrappedHello,
                                         int     WrappedNonceLen ) throws SmAgentTliException
  {
      final String tag = "readFipsHelloResponse";

      // The leading bytes of the body are the salt for deriving the wrapping key
      byte []FipsAesKey = null;
      byte[] fipsSalt140 = new byte[HELLO_PSCONTRIB_LEN];
      memcpy( hBody, 0, fipsSalt140, 0, fipsSalt140.length );

      FipsAesKey = DeriveKey.Fips140( DeriveKey.DerivationType.FIPS140_TLIAES,
                                      KEYMAT_WRAPPER_KEY_LEN,
                                      decSharedSecretBytes,
                                      decSharedSecretBytes.length,
                                      unWrappedHello,
                                      WrappedNonceLen,
                                      fipsSalt140,
                                      fipsSalt140.length,
                                      null,
                                      0 );
      fipsSalt140 = null;

      // A derived key shorter than 16 bytes is refused before any unwrap is attempted.
      if ( FipsAesKey.length < KEYMAT_WRAPPER_KEY_LEN )
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, tag, "Encryption Key Failure - while getting wrapping key");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ENCRYPTION_KEY_ERROR"));
      }

      // Unwrap the data following the salt

      AesKeyWrapper aesUnwrapper = null;
      byte[] unwrappedData = null;

      try
      {
          aesUnwrapper = new AesKeyWrapper( FipsAesKey );
          // The derived key is wiped as soon as the wrapper holds it.
          memset( FipsAesKey, (byte)0 );
          FipsAesKey = null;

          // Unwrapping starts after the 16-byte salt; for example, a 150-byte body unwraps its
          // last 134 bytes.
          unwrappedData = aesUnwrapper.Unwrap( hBody,
                                               HELLO_PSCONTRIB_LEN,
                                               lBodyLen - HELLO_PSCONTRIB_LEN );
      }
      catch (Throwable e)
      {
          // Any throwable during the unwrap is reported as M_KEY_UNWRAP_ERROR after the wrapper's
          // key state is cleared.
          if (null != aesUnwrapper)
          {
              aesUnwrapper.clearSensitiveData();
              aesUnwrapper = null;
          }

          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, tag, "Key Unwrap Failure");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_KEY_UNWRAP_ERROR"));
      }
      
      if ( aesUnwrapper != null )
      {
          aesUnwrapper.clearSensitiveData();
          aesUnwrapper = null;
      }

      // The unwrapped block must hold at least the 105 bytes parsed below.
      if (null == unwrappedData || unwrappedData.length < HELLO_UNWRAPPED_LEN)
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, tag, "Key Unwrap Failure");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_KEY_UNWRAP_ERROR"));
      }

      // A non-zero result code in the first byte means the server refused the session
      if ( unwrappedData[0] != 0 )
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Unable to initiate session");
          if (unwrappedData.length > HELLO_UNWRAPPED_LEN)
          {
              Arrays.fill( unwrappedData, (byte)0 );
              unwrappedData = null;
          }
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_INIT_SESSION_ERROR"));
      }

      int ixNext = HELLO_UNWRAPPED_LEN;
      int sharedSecretLen = 0;
      // A new secret is read only when at least the 4 timestamp bytes follow the first 105. The
      // length read big-endian from bytes 101 to 104 must then fit; for example, a length of 32
      // needs at least 141 bytes.
      if ( unwrappedData.length >= ixNext + SIZEOF_PACKET )
      {
          // Extract the new shared secret; its length is stored in the 4 bytes before the timestamp
          sharedSecretLen = unwrappedData[ixNext - 4] << 24 | (unwrappedData[ixNext - 3] & 0xff) << 16 |
                            (unwrappedData[ixNext - 2] & 0xff) << 8 | unwrappedData[ixNext - 1] & 0xff;
          if (ixNext + SIZEOF_PACKET + sharedSecretLen > unwrappedData.length)
          {
              Arrays.fill( unwrappedData, (byte)0 );
              unwrappedData = null;

              Util.display(Util.LOG_LEVEL_ERROR,CLASS_NAME ,tag,"Server HELLO malformed");
              throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_SECRET_INVALID"));
          }

          // The timestamp is assembled big-endian from bytes 105 to 108, and the secret is copied
          // from byte 109 on.
          m_newSharedSecretTimestamp = (((long)(unwrappedData[ixNext]) & 0xFF) << 24) |
                                       (((long)(unwrappedData[ixNext + 1]) & 0xFF) << 16) |
                                       (((long)(unwrappedData[ixNext + 2]) & 0xFF) << 8) |
                                       ((long)(unwrappedData[ixNext + 3]) & 0xFF);
          ixNext += SIZEOF_PACKET;

          m_newSharedSecret = new byte[sharedSecretLen];
          memcpy( unwrappedData, ixNext, m_newSharedSecret, 0, sharedSecretLen );

          Arrays.fill( unwrappedData, HELLO_UNWRAPPED_LEN - SIZEOF_PACKET, unwrappedData.length - 1, (byte)0 );
      }


      // Server nonce and the echoed client nonce follow the wrapped key material
      byte[] nd = new byte[NONCE_LENGTH];
      byte[] rndCli = new byte[NONCE_LENGTH];

      // The server nonce sits at bytes 85 to 92 and the echoed client nonce at 93 to 100. Both are
      // copied out before the unwrapped block is wiped after provider init.
      memcpy( unwrappedData, WRAPPED_KEY_FORMAT_LENGTH + 1, nd, 0, nd.length );
      memcpy( unwrappedData, (WRAPPED_KEY_FORMAT_LENGTH + 1 + NONCE_LENGTH), rndCli, 0, rndCli.length );

      // If the echoed nonce differs from the one sent in the HELLO, the reply is rejected.
      if ( false == comparebytes( rndCli, clientNonce, rndCli.length) )
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Unable to initiate session");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_INIT_SESSION_ERROR"));
      }

      try
      {
          // The whole unwrapped block, status byte and nonces included, is handed to the provider
          // as key material.
          byte[] FipsOneTimeAesKey = unwrappedData;
          m_cryptoProvider = SmCryptoProvider.getInstance("AES-TLI", "", true);

          // Determine length of negotiated key from the export flag
          int ntypeKey = exporting ? 40 : 128;

          try
          {
              // Key strength follows the export flag: 40 when it is set, 128 otherwise.
              m_cryptoProvider.init(FipsOneTimeAesKey, ntypeKey);
          }
          catch(SmCryptoProviderException smCPex)
          {
              Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, tag, "Unable to initiate session");
              throw new SmAgentTliException(FAILURE, c_bundle.getString("M_INIT_SESSION_ERROR"));
          }

          // Wiping here clears unwrappedData itself, since FipsOneTimeAesKey refers to the same
          // array.
          memset(FipsOneTimeAesKey, (byte)0);
          FipsOneTimeAesKey = null;
      }
      catch(Exception e)
      {
          Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"Encryption Key Failure");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ENCRYPTION_KEY_ERROR"));
      }

      // Build ACK ...

      int ackBlockLen = ACK_INIT_DATA + ACK_RANDOM_LENGTH + NONCE_LENGTH;

      byte[] privateData = new byte[ ackBlockLen ];
      // The ACK holds shorts for major 4 and minor 6, a fixed int, 24 fresh random bytes and the
      // altered server nonce.
      ByteBuffer ackData = ByteBuffer.wrap(privateData);

      ackData.putShort( (short)HELLO_MAJOR_VERSION );
      ackData.putShort( (short)HELLO_MINOR_VERSION_FIPS );
      ackData.putInt( 0x0600 );

      byte[] feeData = new byte[ACK_RANDOM_LENGTH];

      try
      {
          // A new FIPS186Random generator replaces the one used for the HELLO.
          m_randomGenerator = JSAFE_SecureRandom.getInstance("FIPS186Random", "Java");
          m_randomGenerator.autoseed();
          m_randomGenerator.generateRandomBytes( feeData, 0, feeData.length );
      }
      catch(Exception e)
      {
          Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"random generator failure");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_RANDOMGEN_ERROR") );
      }

      // Write the random data to the ACK buffer
      ackData.put( feeData );

      // Every other byte of the server nonce is XORed with 0xCC
      for ( int jx = 0; jx < nd.length; jx +=2 )
		{
	    	// Bytes 0, 2, 4 and 6 of the 8-byte server nonce are XORed with 0xCC; the other bytes
	    	// are sent as received.
	    	nd[jx] ^= 0xCC;
		}

      ackData.put( nd );

      byte[] encryptedData = null;
      try
      {
          // Encrypted with the provider just initialized; a null result is treated as an
          // encryption failure below.
          encryptedData = m_cryptoProvider.encrypt(privateData, privateData.length);
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Error encrypting TLI packet: " + e);
          }
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_PACKET_ENCRYPT_ERROR"), e);
      }

      // encryption returns null when internal crypto errors occur
      if ( null == encryptedData )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Error encrypting TLI packet: Unknown error");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_PACKET_ENCRYPT_ERROR") );
      }

      return encryptedData;
  }

  /**
   * Reads with a timeout of 0, whose meaning is left to the transport.
   */
  public SmAgentPacket read() throws IOException, SmAgentTliException
  {
      return read(0);
  }

  /**
   * Reads one framed packet: a 4-byte length, then that many encrypted bytes, which the negotiated
   * provider decrypts. setup must have completed first, because it sets m_cryptoProvider.
   */
  public SmAgentPacket read(long timeoutMilliseconds) throws IOException, SmAgentTliException
  {
      String tag = "read";
      ByteBuffer buff = null;

      if ( m_cryptoProvider == null )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, tag, "No crypto provider set");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER") );
      }

      // Use the shared buffer to read the size, resizing it if needed
      buff = (ByteBuffer)m_tliBuffer.get();
      buff.clear();

      int bytesRead = -1;
      if (( bytesRead = m_transport.read(buff, SIZEOF_PACKET, timeoutMilliseconds) ) != SIZEOF_PACKET )
      {
          if ( Util.isLogEnabled() )
          {
          Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
              "Error reading TLI packet length - instead of " + SIZEOF_PACKET + " got " + bytesRead );
          }
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_PACKET_READ_ERROR") );
      }

      // Obtain the packet size, creating the new buffer if necessary
      int packetSize = buff.getInt();

      if ( Util.isLogEnabled() )
      {
          Util.display( Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
              "Expecting to read packet size = " + packetSize );
      }
      // A zero length is refused. The buffer grows only when the length exceeds its capacity and
      // is no more than SmAgentTliBuffer.MAX_BUFF_SIZE.
      if ( packetSize == 0 )
      {
          Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Told to read TLI packet length of 0");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_PACKET_READ_ERROR") );
      }
 
      // The new buffer replaces the shared one, so later reads and writes keep using this larger
      // size.
      if ( buff.capacity() < packetSize && packetSize <= SmAgentTliBuffer.MAX_BUFF_SIZE)
      {
          // Allocate a buffer just large enough for this packet
          m_tliBuffer.set(ByteBuffer.allocate( packetSize ));
          buff = (ByteBuffer)m_tliBuffer.get();

          Arrays.fill(buff.array(), (byte)0);
      }

      // Read the entire packet into the buffer
      // Clear the buffer
      buff.clear();
      if ((bytesRead = m_transport.read( buff, packetSize, timeoutMilliseconds )) != packetSize )
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Error reading TLI packet. Received " + bytesRead +
                  " bytes instead of " + packetSize);
          }
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_PACKET_READ_ERROR") );
      }

      // Attempt to extract the array to pass in to the provider API
      byte[] packetData = null;
      byte[] decSrvData = null;
      if (buff.hasArray() == true)
      {
          // The backing array may be longer than the packet, so packetSize is passed to decrypt
          // along with it.
          packetData = buff.array();
      }
      else
      {
          // Cannot directly reference in-memory buffer - must copy to a byte
          // array

          packetData = new byte[ packetSize ];
          System.arraycopy( buff.array(), 0, packetData, 0, packetSize );
      }

      try
      {
          decSrvData = m_cryptoProvider.decrypt( packetData, packetSize );
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Error decrypting TLI packet: " + e);
          }
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_PACKET_READ_ERROR"), e );
      }
      // Done with the buffer
      buff.clear();

      // decryption returns null when internal crypto errors occur
      if ( null == decSrvData )
      {
          Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Error decrypting TLI packet: Unknown error");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_PACKET_READ_ERROR") );
      }

      // The decrypted bytes are wrapped without copying, so the packet uses the array returned by
      // the provider.
      return new SmAgentTliPacket( ByteBuffer.wrap( decSrvData ) );
  }

  /**
   * Writes with a timeout of 0, whose meaning is left to the transport.
   */
  public int write( SmAgentPacket pkt ) throws IOException, SmAgentTliException
  {
      return write(pkt, 0);
  }

  /**
   * Encrypts the packet's data up to its limit, frames the ciphertext with its 4-byte length and
   * sends it. The return value is the ciphertext length, not the framed total.
   */
  public int write( SmAgentPacket pkt, long timeoutMilliseconds ) throws IOException, SmAgentTliException
  {
      String tag = "write";

      if ( m_cryptoProvider == null )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, tag, "No crypto provider set");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER") );
      }

      ByteBuffer buff = pkt.getData();

      byte[] packetData = null;
      // For an array-backed buffer, the backing array is encrypted from index 0 up to the limit,
      // whatever the buffer's position is.
      if ( buff.hasArray() == true )
      {
          // Use the backing array directly
          packetData = buff.array();
      }
      else
      {
          // Need to retrieve the data from the buffer..must make a copy
          packetData = new byte[buff.limit()];
          buff.get( packetData, 0, packetData.length );
      }

      byte[] encPktData = null;

      try
      {
          encPktData = m_cryptoProvider.encrypt( packetData, buff.limit() );
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Error encrypting TLI packet: " + e);
          }
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_PACKET_ENCRYPT_ERROR"), e );
      }

      if ( null == encPktData )
      {
          Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Error encrypting TLI packet: Unknown error");
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_PACKET_ENCRYPT_ERROR") );
      }

      // Total length is the 4-byte length prefix plus the encrypted data
      int totalLength = SIZEOF_PACKET + encPktData.length;
      // The framed size is 4 plus the ciphertext length; for example, 100 encrypted bytes make 104
      // bytes on the wire.
      buff = (ByteBuffer)m_tliBuffer.get();

      // Need to check if the current buffer can hold all of the bytes we
      // are going to write out
      if ( buff.capacity() < totalLength )
      {
          // Allocate a buffer just large enough, up to the maximum
          if(totalLength <= SmAgentTliBuffer.MAX_BUFF_SIZE)
          {
              m_tliBuffer.set(ByteBuffer.allocate( totalLength ));
              buff = (ByteBuffer)m_tliBuffer.get();
          }

          if ( buff.capacity() < totalLength )
          {
              if ( Util.isLogEnabled() )
              {
                  Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, tag,
                      "TLI write buffer could not hold " + totalLength + " bytes.");
              }
              throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_PACKET_WRITE_ERROR") );
          }
      }

      // Write it
      buff.clear();
      // 4 byte size of packet required
      buff.putInt( encPktData.length );
      buff.put( encPktData );
      buff.flip();

      int packetWritten = 0;
      // Only a complete write of the framed size counts as success.
      if ((packetWritten = m_transport.write( buff, timeoutMilliseconds )) != totalLength )
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Failed to write entire packet, #bytes written = " + packetWritten);
          }
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_PACKET_WRITE_ERROR") );
      }

      return encPktData.length;
  }

  /**
   * Disconnects the bound transport; the session's crypto state is left as it is.
   */
  public void teardown() throws IOException
  {
      m_transport.disconnect();
  }

  /**
   * Hands over a copy of the new secret, then zeroes and drops the held one, so a second call
   * returns null. Read getNewSharedSecretTimestamp before calling this, because this call resets
   * the timestamp to -1.
   */
  public byte[] getAndClearNewSharedSecret()
  {
      if (m_newSharedSecret == null)
      {
          return null;
      }

      // Return a copy of the byte array
      byte[] result = new byte[m_newSharedSecret.length];
      System.arraycopy( m_newSharedSecret, 0, result, 0, m_newSharedSecret.length );

      // Clear the shared secret to reset
      Arrays.fill( m_newSharedSecret, (byte)0 );
      m_newSharedSecretTimestamp = -1;
      m_newSharedSecret = null;

      return result;
  }

  /**
   * Returns -1 when no new secret is held.
   */
  public long getNewSharedSecretTimestamp()
  {
      return m_newSharedSecretTimestamp;
  }

  /**
   * Copies nSize bytes starting at index 0 of each array.
   */
  public static final void memcpy( byte[] srcBytes, byte[] dstBytes, int nSize )
  {
      System.arraycopy( srcBytes, 0, dstBytes, 0, nSize );
  }

  public static final void memcpy( Object srcBytes, int srcPos, Object dstBytes, int dstPos, int nSize )
  {
      System.arraycopy( srcBytes, srcPos, dstBytes, dstPos, nSize );
  }

  /**
   * A size past the array length is clamped, so the call never writes beyond dstBytes.
   */
  public static final void memset( byte[] dstBytes, byte setval, int sizeBytes )
  {
      if ( sizeBytes > dstBytes.length )
      {
          sizeBytes = dstBytes.length;
      }
      
      for ( int ix = 0 ; ix < sizeBytes ; ix ++ )
      {
          dstBytes[ix]  = setval;
      }
  }

  public static final void memset( byte[] dstBytes, byte setval )
  {
      final int dstLen = dstBytes.length;
      for ( int ix = 0 ; ix < dstLen ; ix ++ )
      {
          dstBytes[ix]  = setval;
      }
  }

  /**
   * True only when both arrays hold at least nSize bytes and those leading bytes match; an nSize
   * of 0 gives true.
   */
  public static boolean comparebytes( byte[] decrBytes, byte[] clientBytes, int nSize )
  {
      if ( (decrBytes.length >= nSize) && (clientBytes.length >= nSize) )
      {
          for ( int ix = 0 ; ix < nSize ; )
          {
              if ( decrBytes[ix] != clientBytes[ix++] )
              {
                  return false;
              }
          }
          return true;
      }

      return false;
  }

  /**
   * Sends the non-FIPS client HELLO. It holds the 16-byte MD5 of the secret bytes followed by the
   * name bytes, then the major and minor version, one name-length byte, the name and a fresh
   * 8-byte nonce written into clientNonce. For a 6-byte name the body is 16+3+6+8 = 33 bytes, 37
   * with its length prefix. It always returns null, and setup ignores the result.
   */
  public byte[] startSession( byte [] agentNameBytes, byte[] decSharedSecretBytes, byte[] clientNonce )
    throws SmAgentTliException
  {
      // Builds and sends the non-FIPS client HELLO packet

      byte[] packetData = null;

      packetData = new byte[ decSharedSecretBytes.length + agentNameBytes.length ];

      System.arraycopy( decSharedSecretBytes, 0, packetData, 0, decSharedSecretBytes.length );
      System.arraycopy( agentNameBytes, 0, packetData, decSharedSecretBytes.length, agentNameBytes.length );

      byte[] sharedSecretHash = null;
      try
      {
          sharedSecretHash = SmCryptoProvider.digest( packetData, "MD5" );
      }
      catch ( Throwable e )
      {
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_HASH_ERROR"), e );
      }
      if ( null == sharedSecretHash )
      {
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_HASH_ERROR") );
      }

      // Any digest length other than 16 is refused after the digest is wiped.
      if ( HASH_LENGTH != sharedSecretHash.length )
      {
            Arrays.fill( sharedSecretHash, (byte)0 );
          throw new SmAgentTliException( FAILURE, c_bundle.getString("M_HELLO_HASH_INVALID") );
      }
      
      if(clientNonce == null)
      {
          Util.display( Util.LOG_LEVEL_TRACE, CLASS_NAME, "startSession","Random Key found to be null" );
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_RANDOMGEN_ERROR") );
      }
      // The nonce is written into the caller's array so setup can pass the same bytes on to check
      // the server's echo.
      SmSecureRandom.nextBytes(clientNonce);

      final String tag = "startSession";

      ByteBuffer buff = (ByteBuffer)m_tliBuffer.get();

      buff.putInt( 0 );
      int ix = buff.position();

      buff.put(sharedSecretHash);

      buff.put(HELLO_MAJOR_VERSION);
      buff.put(HELLO_MINOR_VERSION);
      buff.put( (byte)agentNameBytes.length );
      buff.put( agentNameBytes );
      buff.put( clientNonce );

      buff.flip();

      // Packet length excludes the length field itself
      buff.putInt(0, buff.limit()-ix);

      Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"Sending Client HELLO packet");

      try
      {
          // The short-write path and the IOException path both still reach finally, which wipes
          // the hash and the buffer.
          if (m_transport.write( buff ) != buff.limit())
          {
              Arrays.fill( buff.array(), (byte)0 );
              buff.clear();

              throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR") );
          }

      } catch(IOException e)
      {
          Util.display(Util.LOG_LEVEL_TRACE,CLASS_NAME ,tag,"Exception - while sending Client HELLO Response");
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR") );
      }
      finally
      {
          Arrays.fill( sharedSecretHash, (byte)0 );
          sharedSecretHash = null;

          Arrays.fill( buff.array(), (byte)0 );
          buff.clear();
      }

      return null;
  }


  /**
   * Decrypts the RC2-protected server HELLO with a key built from the shared secret and the
   * server's 16 random bytes, then checks the echoed client nonce and records any new shared
   * secret. It then initializes the negotiated RC2 or RC4/SHA provider and sends the encrypted
   * ACK. It also zeroes the caller's decSharedSecretBytes array.
   */
  private boolean establishSession( byte[] serverHello, int pktLength, byte[] rand,
                                    byte[] decSharedSecretBytes, byte[] agentNameBytes, byte[] clientNonce,
                                    boolean isRC2, boolean exporting )
    throws SmAgentTliException
  {
      final String tag = "establishSession";
      Util.display(Util.LOG_LEVEL_ERROR,CLASS_NAME ,tag,"Server HELLO minor version non FIPS");

      // The handshake key is the secret bytes followed by the 16 server bytes; for example, a
      // 10-byte secret gives 26 bytes.
      byte[] hash = new byte[decSharedSecretBytes.length + rand.length];
      System.arraycopy( decSharedSecretBytes, 0, hash, 0, decSharedSecretBytes.length );
      System.arraycopy( rand, 0, hash, decSharedSecretBytes.length, rand.length );

      // This wipes setup's own array, since only the reference is local here.
      Arrays.fill(decSharedSecretBytes, (byte)0x0);
      decSharedSecretBytes = null;

      SmCryptoProvider tliCrypto = null;

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, tag, "Getting RC2 provider");

      try
      {
          // Get an instance of the RC2 provider config'd for SHA1
          tliCrypto = SmCryptoProvider.getInstance( "RC2", "SHA1", false );
      }
      catch (Throwable e)
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Unable to get TLI provider");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER"), e);
      }

      if ( null == tliCrypto )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Unable to get TLI provider");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER"));
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Got RC2 provider");

      byte[] cryptoInit = new byte[IV_LENGTH];
      // The IV is the last 8 of the server's 16 random bytes.
      System.arraycopy( rand, rand.length-IV_LENGTH, cryptoInit, 0, cryptoInit.length );

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Initializing RC2 provider");
      try
      {
          // Init with random data to decrypt HELLO
          tliCrypto.init( hash, hash, cryptoInit, HANDSHAKE_KEYSTRENGTH, false );
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Unable to get TLI provider: " + e);
          }

          Arrays.fill(hash,(byte)0);
          hash = null;

          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER"), e);
      }
      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Initialized RC2 provider");

      Arrays.fill(hash,(byte)0);
      hash = null;

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Decrypting Server HELLO");
      byte[] decryptedHello = null;
      try
      {
          decryptedHello = tliCrypto.decrypt( serverHello );
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                           "Unable to decrypt server HELLO: " + e);
          }

          decryptedHello = null;

          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_DECRYPT_ERROR"), e);
      }
      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Decrypted Server HELLO");

      if ( null == decryptedHello )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Unable to decrypt server HELLO");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_DECRYPT_ERROR"));
      }

      ByteBuffer serverHelloBuff = ByteBuffer.wrap( decryptedHello );

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Parsing Server HELLO");

      // The decrypted HELLO holds a 24-byte session key, a 24-byte MAC key, an 8-byte IV, an
      // 8-byte server challenge and the 8-byte echoed client nonce, then a 4-byte secret length,
      // 76 bytes before any new secret.
      byte[] sessionKey = new byte[SESSION_KEY_LENGTH];
      serverHelloBuff.get(sessionKey);
      byte[] macKey = new byte[SESSION_KEY_LENGTH];
      serverHelloBuff.get(macKey);

      byte[] iv = new byte[IV_LENGTH];
      serverHelloBuff.get(iv);
            
      byte[] random = new byte[IV_LENGTH];
      serverHelloBuff.get(random);

      byte[] clientNonceVerify = new byte[NONCE_LENGTH];
      serverHelloBuff.get(clientNonceVerify);

      // Arrays.equals also fails on a length difference, though both arrays are 8 bytes here.
      if ( false == Arrays.equals(clientNonce, clientNonceVerify) )
      {
          Arrays.fill(decryptedHello,(byte)0);
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Server HELLO does not authenticate");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_CNONCE_INVALID"));
      }

      // A non-zero length needs the timestamp and the secret to fit within pktLength, the
      // ciphertext size; for example, a length of 32 needs 36 bytes after position 76.
      int sharedSecretLen = serverHelloBuff.getInt();
      if( sharedSecretLen != 0 )
      {
          // Extract the shared secret
          if( (pktLength - serverHelloBuff.position()) >= (4 + sharedSecretLen) )
          {
              m_newSharedSecretTimestamp = serverHelloBuff.getInt();
              m_newSharedSecret = new byte[ sharedSecretLen ];
              serverHelloBuff.get( m_newSharedSecret );
          }
          else
          {
              Arrays.fill(decryptedHello,(byte)0);
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Server HELLO malformed");
              throw new SmAgentTliException(FAILURE, c_bundle.getString("M_HELLO_SECRET_INVALID"));
          }
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
                   "Instantiating negotiated crypto provider");

      // Done with the decrypted server HELLO
      Arrays.fill(decryptedHello,(byte)0);
      decryptedHello = null;
      serverHelloBuff = null;

      // Get an instance of the negotiated provider
      try
      {
          // The RC2 flag from the minor byte selects RC2; otherwise RC4/SHA is used.
          if ( isRC2 )
          {
              m_cryptoProvider = SmCryptoProvider.getInstance( "RC2", null, false );
          }
          else
          {
              m_cryptoProvider = SmCryptoProvider.getInstance( "RC4/SHA", null, false );
          }
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Unable to instantiate negotiated crypto provider: " + e);
          }
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER"), e);
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
                   "Initializing negotiated crypto provider");
      try
      {
          // Key strength is 56 with the export flag and 128 without it.
          if ( !isRC2 )
          {
              // RC4 init takes (key, MAC key, IV, strength, flag)
              m_cryptoProvider.init( sessionKey, macKey, iv, exporting ? EXPORT_KEYSTRENGTH : DOMESTIC_KEYSTRENGTH, false );
          }
          else
          {
              // RC2 uses the session key for both keys
              m_cryptoProvider.init( sessionKey, sessionKey, iv, exporting ? EXPORT_KEYSTRENGTH : DOMESTIC_KEYSTRENGTH, false );
          }
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Unable to initialize negotiated crypto provider: " + e);
          }

          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_NO_CRYPTO_PROVIDER"), e);
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Generating client ACK");


      // Seed with the session key
      SmSecureRandom.setSeed( sessionKey );

      // Build ACK
      byte[] ack = new byte[ ACK_INIT_DATA + ACK_RANDOM_LENGTH + NONCE_LENGTH];
      // The ACK carries major 4 and minor 5, a fixed int, 24 bytes from SmSecureRandom (seeded
      // just above with the session key) and the altered challenge.
      ByteBuffer ackData = ByteBuffer.wrap(ack);


      ackData.putShort( (short)HELLO_MAJOR_VERSION );
      ackData.putShort( (short)HELLO_MINOR_VERSION );

      ackData.putInt( 0x0600 );

      byte[] raw_data = new byte[ACK_RANDOM_LENGTH];
      SmSecureRandom.nextBytes( raw_data );
      ackData.put( raw_data );

      // Every other byte of the server challenge is XORed with 0xCC
      for ( int ix = 0; ix < random.length; ix +=2 )
      {
          // Bytes 0, 2, 4 and 6 of the 8-byte challenge are XORed with 0xCC.
          random[ix] ^= 0xCC;
      }
      ackData.put( random );

      byte[] encryptedData = null;
      try
      {
          encryptedData = m_cryptoProvider.encrypt( ack );
      }
      catch (Throwable e)
      {
          if ( Util.isLogEnabled() )
          {
              Util.display( Util.LOG_LEVEL_ERROR, CLASS_NAME , tag,
                  "Unable to encrypt client ACK: " + e);
          }

          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ACK_ENCRYPT_ERROR"), e);
      }

      if ( null == encryptedData )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Unable to encrypt client ACK: Unknown error");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ACK_ENCRYPT_ERROR"));
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Sending client ACK");

      // The encrypted ACK is framed behind its 4-byte length in the shared buffer.
      ByteBuffer buff = (ByteBuffer)m_tliBuffer.get();
      buff.clear();

      // 4 byte size of packet required
      buff.putInt(encryptedData.length);
      buff.put(encryptedData);
      buff.flip();

      boolean writeFailed = true;
      try
      {
          // Both the framed buffer and the plaintext ACK are wiped once write returns, before the
          // length check below.
          if ( m_transport.write( buff ) == buff.limit() )
          {
              writeFailed = false;
          }

          Arrays.fill( buff.array(), (byte)0 );
          buff.clear();

          // Clear the ack too
          Arrays.fill( ackData.array(), (byte)0 );
          ackData.clear();
      }
      catch (IOException e)
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
              "Exception - while sending Client HELLO Response");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ACK_WRITE_ERROR"), e);
      }

      if ( writeFailed )
      {
          Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME , tag, "Error sending client ACK");
          throw new SmAgentTliException(FAILURE, c_bundle.getString("M_ACK_WRITE_ERROR"));
      }

      Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "TLI handshake complete");
      return true;
  }

  /**
   * Copies the rest of the FIPS server HELLO and has readFipsHelloResponse check it and build the
   * encrypted ACK. It then sends that ACK behind a 4-byte length prefix.
   */
  private boolean establishFipsSession(ByteBuffer serverHello, boolean exporting, byte[] decSharedSecretBytes,
                                       byte[] agentNameBytes, byte[] clientNonce, byte[] unWrappedHello )
    throws SmAgentTliException
  {
      final String tag = "establishFipsSession";

      if(clientNonce == null)
      {
          Util.display( Util.LOG_LEVEL_TRACE, CLASS_NAME, tag,"Random Key found to be null" );
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_RANDOMGEN_ERROR") );
      }

      ByteBuffer buff = (ByteBuffer)m_tliBuffer.get();

      try
      {
          // setup passes the buffer it got from m_tliBuffer, so the body is copied out before that
          // buffer is cleared and reused for the ACK.
          byte [] hBody = new byte[ serverHello.remaining() ];
          serverHello.get( hBody );

          // 16 is passed as the length of the sent HELLO to use in key derivation.
          byte [] privateData = readFipsHelloResponse( hBody, hBody.length, exporting,
                                                       decSharedSecretBytes, agentNameBytes, clientNonce, unWrappedHello,
                                                       HELLO_CONTRIB_LEN );
          buff.clear();

          // 4 byte size of packet required
          buff.putInt(privateData.length);
          buff.put(privateData);
          buff.flip();

          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag, "Sending Client HELLO Response");

          if ( m_transport.write( buff ) != buff.limit() )
          {
              Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
                  "Hello Write Error - Sending Client HELLO Response");
              throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR") );
          }
      }
      catch (IOException e)
      {
          Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME , tag,
              "Exception - while sending Client HELLO Response");
          throw new SmAgentTliException( TIMEOUT, c_bundle.getString("M_HELLO_WRITE_ERROR"), e );
      }
      finally
      {
          // The shared buffer is zeroed on every exit, whether the method succeeds or throws.
          if(buff != null)
          {
              Arrays.fill( buff.array(), (byte)0 );
              buff.clear();
          }
      }

      return true;
  }
}
