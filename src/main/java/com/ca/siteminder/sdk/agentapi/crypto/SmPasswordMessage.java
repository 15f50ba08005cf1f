package com.ca.siteminder.sdk.agentapi.crypto;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.resources.SmCryptoMessages;
import com.rsa.jsafe.provider.JsafeJCE;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

/**
 * Password message. This class is used to manage the contents of a password message.
 */
public class SmPasswordMessage
implements SmAgentApiConstants
{
    private static final String MESSAGES_CLASSNAME = SmCryptoMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    /**
     * Initialize the static variables.
     */
    static
    {
        c_FieldsTotal = 0;
        c_MessageIDs = null;

        // find out number of declared password message fields, MUST start at zero index
        try
        {
            // The count of public fields declared by SmPasswordMessageFields sets the size of
            // every field table, so field numbers must run from 0 to that count minus one. If the
            // class cannot be read, the count stays 0 and every constructor refuses.
            Class c = Class.forName("com.ca.siteminder.sdk.agentapi.crypto.SmPasswordMessageFields");
            Field fields[] = c.getFields();
            c_FieldsTotal = fields.length;
        }
        catch (Throwable e)
        {
            c_FieldsTotal = 0;
            e.printStackTrace();
        }

        // get declared password message IDs
        try
        {
            // Each public field of SmPasswordMessageIDs is read with getInt(null), so these fields
            // must be static ints. If any read fails, the whole list stays null and the
            // constructors refuse.
            Class c = Class.forName("com.ca.siteminder.sdk.agentapi.crypto.SmPasswordMessageIDs");
            Field fields[] = c.getFields();
            c_MessageIDs = new int[fields.length];
            for (int i = 0; i < fields.length; i++)
            {
                SmPasswordMessage.c_MessageIDs[i] = fields[i].getInt(null);
            }
        }
        catch (Throwable e)
        {
            c_MessageIDs = null;
            e.printStackTrace();
        }
    }

    /**
     * Constructor.
     *
     * @throws SmPasswordMessageException if the message field and ID information cannot be initialized correctly
     */
    public SmPasswordMessage()
    throws SmPasswordMessageException
    {
        this("MD5");
    }

    /**
     * Constructor.
     *
     * @param algorithm the message digest algorithm to use, default is 'MD5'
     * @throws SmPasswordMessageException if the message field and ID information cannot be initialized correctly
     */
    public SmPasswordMessage(String algorithm)
    throws SmPasswordMessageException
    {
        super();

        // These checks stop a message from being built on top of a failed static setup.
        if (c_FieldsTotal == 0)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_FIELDS_INIT_ERROR"));

        if (c_MessageIDs == null)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_MSGIDS_INIT_ERROR"));

        // The algorithm name is not checked here. An unknown name only shows up later, as
        // NoSuchAlgorithmException from parse or write.
        m_algorithm = algorithm;
        m_fields = new byte[c_FieldsTotal][];
        java.util.Arrays.fill(m_fields,null);
    }

    /**
     * Parse a password message.
     *
     * @param message the password message to parse as a Base64 encoded string
     * 
     * @throws SmPasswordMessageException if an error occurs in parsing the message
     * @throws SmCryptoProviderException if an error occurs in the Base64 decoding
     * @throws NoSuchAlgorithmException if an invalid message digest algorithm has been established
     */
    public void parse(String message)
    throws SmPasswordMessageException, SmCryptoProviderException, NoSuchAlgorithmException
    {
        if (message == null)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_TOO_SHORT"));

        try
        {
            byte decoded[] = SmCryptoProvider.base64decode(message.getBytes("UTF-8"));

            MessageDigest md = MessageDigest.getInstance(m_algorithm, new JsafeJCE());
            int mdLength = md.getDigestLength();
            // The smallest valid message is the digest followed by four 4-byte ints. With MD5's
            // 16-byte digest, that is at least 16 + 16 = 32 decoded bytes.
            if (decoded.length < mdLength + 16) // version + msgId + length + fieldNum
                throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_TOO_SHORT"));

            // Layout: the digest comes first, then everything it covers. buf holds the header and
            // the fields.
            byte digest[] = new byte[mdLength];
            byte buf[] = new byte[decoded.length-mdLength];
            System.arraycopy(decoded,0,digest,0,digest.length);
            System.arraycopy(decoded,digest.length,buf,0,buf.length);

            // extract component pieces
            ByteBuffer bb = ByteBuffer.wrap(buf);
            m_version = bb.getInt();
            m_msgID = bb.getInt();
            m_length = bb.getInt();
            m_fieldNum = bb.getInt();

            // sanity checking of contents
            validateVersion(m_version);
            validatePasswordMessageID(m_msgID);

            // The length header counts the whole decoded message, digest included, so it must
            // equal decoded.length exactly.
            if (m_length != decoded.length)
                throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_LENGTH") + String.valueOf(m_length));

            if (m_fieldNum < 0)
                throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_FIELDNUM") + String.valueOf(m_fieldNum));

            // verify validity of digest
            byte x[] = md.digest(buf);
            // The digest covers the header and all field bytes. It is checked before any field is
            // read, so m_fields is untouched if the message is rejected.
            if (!MessageDigest.isEqual(digest,x))
                throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_DIGEST_MISMATCH"));

            // iterate to extract message fields, dropping any left from earlier use
            java.util.Arrays.fill(m_fields,null);
            // The loop runs as many times as the header's field count. A repeated field number
            // replaces the earlier value. Bytes after the last field are covered by the digest but
            // never read.
            for (int i=0; i < m_fieldNum; i++)
            {
                int n = bb.getInt(); // field number
                int l = bb.getInt(); // field length

                // sanity checking of contents
                validatePasswordField(n);

                // A field's length must be at least 1 and must fit in what is left. This keeps a
                // bad length from allocating a large array.
                if (l <= 0 || l > bb.remaining())
                    throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_FIELD_SIZE") + String.valueOf(l));

                // n has already been checked against the field range, so it can be used directly
                // as an index.
                m_fields[n] = new byte[l];
                bb.get(m_fields[n]); // field value
            }
        }
        catch (BufferUnderflowException e)
        {
            // Any read past the end of the buffer is reported as a message that is too short.
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_TOO_SHORT"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmPasswordMessageException(e);
        }
    }

    /**
     * Write a password message.
     * 
     * @return the Base64 encoded password message
     * 
     * @throws SmPasswordMessageException if an error occurs in writing the message
     * @throws SmCryptoProviderException if an error occurs in the Base64 encoding
     * @throws NoSuchAlgorithmException if an invalid message digest algorithm has been established
     */
    public String write()
    throws SmPasswordMessageException, SmCryptoProviderException, NoSuchAlgorithmException
    {
        byte out[] = null;
        byte buf[] = null;
        byte digest[] = null;

        // sanity checking of contents
        validateVersion(m_version);

        if (m_fieldNum < 0)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_FIELDNUM") + String.valueOf(m_fieldNum));

        // Aggregate the component pieces and compute their length
        MessageDigest md = MessageDigest.getInstance(m_algorithm, new JsafeJCE());
        int mdLength = md.getDigestLength();
        // The total length counts the digest, four header ints, and then 8 + length for each field
        // that is set. With MD5 and one 5-byte field: 16 + 16 + 8 + 5 = 45.
        m_length = mdLength + 16; // message-version:INT + {message-identifier:INT, message-length:INT, number-fields:INT}

        // find number of fields in message
        for (int i=0; i < c_FieldsTotal; i++)
        {
            byte field[] = m_fields[i];
            if (field == null) continue;
            m_length += 8 + field.length; // {field-identifier:INT, field-length:INT, field-value:TEXT}
        }

        // allocate and serialize into a single byte buffer
        ByteBuffer bb = ByteBuffer.allocate(m_length - mdLength);
        bb.putInt(m_version);
        bb.putInt(m_msgID);
        bb.putInt(m_length);
        // The field count is the counter kept by setField, not a recount. parse reads exactly this
        // many fields.
        bb.putInt(m_fieldNum);

        // append fields
        for (int i=0; i < c_FieldsTotal; i++)
        {
            byte field[] = m_fields[i];
            if (field == null) continue;
            // A field's id is its index in m_fields, which is the index parse stores it under.
            bb.putInt(i);            // id
            bb.putInt(field.length); // length
            bb.put(field);           // value
        }

        // compute message digest
        buf = bb.array();
        // bb.array() is the whole backing array, so the digest covers exactly the header and
        // fields, just as parse checks it.
        digest = md.digest(buf);

        // allocate total length message
        out = new byte[m_length];
        // The digest goes first and the contents follow, which is the order parse expects.
        System.arraycopy(digest,0,out,0,mdLength); // digest key
        System.arraycopy(buf,0,out,mdLength,m_length-mdLength); // message contents

        try
        {
            // return the Base64 encoded message
            return new String(SmCryptoProvider.base64encode(out),"UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmPasswordMessageException(e);
        }
    }

    /**
     * Erase the contents of the password message fields.
     */
    public void erase()
    {
        // erase keeps m_algorithm and puts a new, empty field table in place of the old one.
        m_version = PWDMSG_VERSION;
        m_msgID = 0;
        m_length = 0;
        m_fieldNum = 0;
        m_fields = new byte[c_FieldsTotal][];
        java.util.Arrays.fill(m_fields,null);
    }

    /**
     * Get the password message version.
     *
     * @return the version
     */
    public int getVersion()
    {
        return m_version;
    }

    /**
     * Set the password message version. The only supported version is 1.
     *
     * @param version the version
     * @throws SmPasswordMessageException if the version is not supported
     */
    public void setVersion(int version)
    throws SmPasswordMessageException
    {
        validateVersion(version);

        m_version = version;
    }

    /**
     * Get the password message ID.
     *
     * @return the message ID
     */
    public int getMessageID()
    {
        return m_msgID;
    }

    /**
     * Set the password message ID
     *
     * @param msgID The message ID
     * @throws SmPasswordMessageException if the message ID is not supported
     */
    public void setMessageID(int msgID)
    throws SmPasswordMessageException
    {
        validatePasswordMessageID(msgID);

        m_msgID = msgID;
    }

    /**
     * Get the number of fields in a password message.
     *
     * @return the number of fields
     */
    public int getNumberOfFields()
    {
        return m_fieldNum;
    }

    /**
     * Get the password message field specified.
     *
     * @param field the number of the field to retrieve
     * @return the value of the field
     * @throws SmPasswordMessageException if the field is not available
     */
    public String getField(int field)
    throws SmPasswordMessageException
    {
        try
        {
            // The stored bytes are decoded as UTF-8. A field set with an int will not give
            // readable text.
            return new String(getSetField(field), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new SmPasswordMessageException(e);
        }
    }

    /**
     * Get the password message field specified as a <code>int</code> value.
     *
     * @param field the number of the field to retrieve
     * @return the value of the field
     * @throws SmPasswordMessageException if the field is not available or not be converted to an integer
     */
    public int getFieldInt(int field)
    throws SmPasswordMessageException
    {
        // This reads the first four bytes as a big-endian int. Longer values are cut to those four
        // bytes. Shorter ones raise BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(getSetField(field));
        return bb.getInt();
    }

    /**
     * Set the password message field specified to the string to <code>value</code>.
     *
     * @param field the number of the field to set
     * @param value the value to set into the field
     * @throws SmPasswordMessageException if the field is not available
     */
    public void setField(int field, String value)
    throws SmPasswordMessageException
    {
        validatePasswordField(field);

        // m_fieldNum counts the non-null entries. It changes only when a field goes from unset to
        // set or back, so replacing a value leaves it unchanged.
        byte buf[] = m_fields[field];
        if (buf == null && value != null)
        {
            m_fieldNum += 1;
        }
        else if (buf != null && value == null)
        {
            m_fieldNum -= 1;
        }

        if (value != null )
        {
            try
            {
                m_fields[field] = value.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new SmPasswordMessageException(e);
            }
        }
        else
            m_fields[field] = null;
    }

    /**
     * Set the password message field specified to the integer to <code>value</code>.
     *
     * @param field the number of the field to set
     * @param value the value to set into the field
     * @throws SmPasswordMessageException if the field is not available
     */
    public void setField(int field, int value)
    throws SmPasswordMessageException
    {
        validatePasswordField(field);

        if (m_fields[field] == null)
        {
            m_fieldNum += 1;
        }
        // An int field is stored as 4 big-endian bytes, which getFieldInt reads back.
        m_fields[field] = new byte[SIZEOF_INT];

        ByteBuffer bb = ByteBuffer.wrap(m_fields[field]);
        bb.putInt(value);
    }

    /**
     * Remove the password message field specified. This is equivalent to calling
     * <code>setField( number, (String)null )</code>.
     *
     * @param field the number of the field to remove
     * @throws SmPasswordMessageException if the field is not available
     */
    public void removeField(int field)
    throws SmPasswordMessageException
    {
        setField(field,(String)null);
    }

    private void validateVersion(int version)
    throws SmPasswordMessageException
    {
        // Only versions from 1 to PWDMSG_VERSION are accepted, which today means only 1.
        if (version > PWDMSG_VERSION || version <= 0)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_VERSION") + String.valueOf(version));
    }

    private void validatePasswordMessageID(int msgID)
    throws SmPasswordMessageException
    {
        // If the ID list could not be loaded, every message ID is refused.
        if (c_MessageIDs == null)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_MSGID") + String.valueOf(msgID));

        for (int i = 0; i < c_MessageIDs.length; i++)
        {
            if (c_MessageIDs[i] == msgID)
                return;
        }
        throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_MSGID") + String.valueOf(msgID));
    }

    /**
     * The value of a field that is valid and has been set; an unset field is refused.
     */
    private byte[] getSetField(int field)
    throws SmPasswordMessageException
    {
        validatePasswordField(field);
        if (m_fields[field] == null)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_FIELD") + String.valueOf(field));
        return m_fields[field];
    }

    private void validatePasswordField(int field)
    throws SmPasswordMessageException
    {
        // Valid field numbers are 0 to c_FieldsTotal - 1. This same check guards every access to
        // m_fields.
        if (field < 0 || field >= c_FieldsTotal)
            throw new SmPasswordMessageException(c_bundle.getString("M_PWD_MESSAGE_INVALID_FIELD") + String.valueOf(field));
    }

    private static final int PWDMSG_VERSION = 1;
    private static final int SIZEOF_INT = 4;

    private static int c_FieldsTotal;
    private static int c_MessageIDs[];

    private String   m_algorithm = null; // message digest algorithm
    private int      m_version = PWDMSG_VERSION;
    private int      m_msgID = 0;
    private int      m_length = 0;
    private int      m_fieldNum = 0;
    private byte[][] m_fields = null;
}
