package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.SmAttribute;
import com.ca.siteminder.sdk.agentapi.Util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * TLI request/response packet.
 */
public class SmAgentTliPacket implements SmAgentPacket, SmAgentApiConstants {
    private static final String CLASS_NAME = "SmAgentTliPacket";

    // defines
    private static final int MAX_OID_SIZE = 64; // from TLI_protocol.h

    // sizeof ints
    private static final int SIZEOF_INT = 4;

    // packet field offsets (see TLI_protocol.h for layout details)
    private static final int TYPE_OFFSET = 0;
    private static final int VERSION_OFFSET = 4;
    private static final int SIZE_OFFSET = 8;
    private static final int ATTR_COUNT_OFFSET = 12;
    /**
     * The header is 20 bytes: type, version, size and attribute count each take 4 bytes, followed
     * by 4 bytes that this class never reads or writes.
     */
    private static final int HEADER_LENGTH = 20; // from TLI_protocol.h -
                                                 // Request/Response_Header_s struct

    private static SmAgentTliBuffer c_buffer = new SmAgentTliBuffer();

    /**
     * This is the default version stamped on packets that are built locally.
     */
    private static final int TLI_VERSION = 1280; // 0x0500  from tli_impl.h

    // private fields
    private int m_type = 0;
    private int m_version = TLI_VERSION;
    private int m_size = 0;
    private List m_attributes = null;

    public SmAgentTliPacket() {
    }

    public SmAgentTliPacket(ByteBuffer buffer) {

        // A buffer shorter than the header, or a null buffer, leaves a packet with type 0, the
        // default version, size 0 and no attributes.
        if (buffer != null && buffer.array() != null && buffer.array().length >= HEADER_LENGTH) {

            // Only the low byte of the type field is read, matching the single byte that getData
            // writes, and read unsigned so that types from 0x80 to 0xff survive.
            m_type = buffer.get(TYPE_OFFSET) & 0xff;
            m_version = buffer.getInt(VERSION_OFFSET);
            int size = buffer.getInt(SIZE_OFFSET);
            int attrCount = buffer.getInt(ATTR_COUNT_OFFSET);

            SmAttribute attribute = null;
            int pos = HEADER_LENGTH;
            int attrId;
            int valuLen;
            int flags;
            int ttl;
            int attCount;
            String oid;
            byte [] oidbuffer;
            byte attvalue[] ;

            //Set the current index of the buffer to the first position after the header
            buffer.position(pos);
            // Read the attributes in the buffer, if any.
            for(attCount = 0;buffer.hasRemaining() &&  buffer.position() < size && attCount < attrCount;attCount++) {
                //Read the Attribute ID.
                attrId = buffer.getInt() ;
                //Read the time to live.
                ttl= buffer.getInt() ;
                //Read the Flags.
                flags =  buffer.getInt();
                //Read the oid.
                oidbuffer = new byte[MAX_OID_SIZE];
                buffer.get(oidbuffer) ;
                oid = null;
                // A leading zero byte means no oid, and the attribute's oid stays null.
                if (oidbuffer[0] != 0x00) {
                    try {
                        oid = new String(oidbuffer, "UTF-8") ;
                        // trim oid
                        if (oidbuffer[MAX_OID_SIZE-1] == 0x00) {
                            oid = oid.trim();
                            if (Util.isLogEnabled()) {
                                Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "ctor",
                                        "Trimmed OID string: result = " + oid);
                            }
                        }
                    } catch (UnsupportedEncodingException ex){
                        oid = null;
                    }
                }

                //Read the attribute value length
                valuLen = buffer.getInt() ;
                //Stop if the value length does not fit in the remaining data.
                if (valuLen < 0 || valuLen > buffer.remaining()) {
                    break;
                }
                //Read the attribute value.
                attvalue = new byte[valuLen];
                if (valuLen > 0)
                     buffer.get(attvalue) ;

                if (m_attributes == null) {
                    m_attributes = new ArrayList();
                }

                attribute = new SmAttribute(attrId,ttl,flags,oid,attvalue);

                m_attributes.add(attribute);
            }
            // After parsing, m_size is the number of bytes consumed, header included, and not the
            // size field taken from the header.
            m_size = buffer.position();
        }
    }

    public int getType() {
        return m_type;
    }

    /**
     * The type is written as a single byte, so only values from 0 to 255 survive a round trip
     * through the packet.
     */
    public void setType(int m_type) {
        this.m_type = m_type;
    }

    public int getVersion() {
        return m_version;
    }

    public void setVersion(int m_version) {
        this.m_version = m_version;
    }

    public int getSize() {
        return m_size;
    }

    public int getAttrCount () {
        return ((m_attributes != null) ? m_attributes.size() : 0);
    }

    public List getAttributes() {
        return m_attributes;
    }

    /**
     * Attributes that are null or have a null value are silently ignored. Each accepted attribute
     * adds 8 bytes to m_size for its id and length, plus its value length. m_size does not include
     * the header.
     */
    public void setAttribute(SmAttribute attribute) {
        if (attribute != null && attribute.getValue() != null) {
            if (m_attributes == null) {
                m_attributes = new ArrayList();
            }
            m_attributes.add(attribute);
            // add size of 2 ints and buffer
            m_size +=  8 + attribute.getValue().length;
        }
    }

    public void setAttribute(int id, byte[] value) {
        setAttribute(new SmAttribute(id, value));
    }

    public ByteBuffer getData() {
        ByteBuffer response = null;
        //If we can we will reuse the buffer.
        if(m_size <= SmAgentTliBuffer.getDefaultBufferSize()) {
             response = (ByteBuffer)c_buffer.get();
            //Cleans the buffer.
            response.clear();
        } else {
            // The header is added here because m_size counts only the attributes.
            response = ByteBuffer.allocate(m_size + HEADER_LENGTH);
        }
        //Header construction.
        //Write the type.
        response.put(TYPE_OFFSET,(byte)m_type);
        //Write the version.
        response.putInt(VERSION_OFFSET,m_version);
        //Write the Attribute count.
        response.putInt(ATTR_COUNT_OFFSET,getAttrCount());
        //Sets the current position to the first position after the header.
        response.position(HEADER_LENGTH);

        //Write the attributes.
        if (m_attributes != null) {

            for(int i = 0;i < m_attributes.size();i++) {
                //Read the attribute.
                SmAttribute attribute = (SmAttribute)m_attributes.get(i);
                if(attribute != null) {
                byte[] attValue = attribute.getValue();

                //Write the ID.
                response.putInt(attribute.getId()) ;
                //Write the value size.
                response.putInt(attValue.length) ;
                //Write the value.
                response.put(attValue) ;
               }
            }
        }
        //Write the real packet size.
        response.putInt(SIZE_OFFSET,response.position()) ;

        // After flip, the buffer's limit equals the packet length, ready for the transport to
        // write.
        response.flip() ;

        return response;
    }
}
