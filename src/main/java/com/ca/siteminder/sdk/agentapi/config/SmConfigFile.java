package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.Util;
import com.ca.siteminder.sdk.agentapi.crypto.SmCryptoProviderException;
import com.ca.siteminder.sdk.agentapi.resources.SmConfigMessages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * <p>
 * SmConfigFile represents a SiteMinder configuration file. It uses 
 * {@link SmConfigAttribute SmConfigAttribute} to represent attributes in the 
 * configuration file and provides utility functions to manipulate those attributes. 
 * This class also stores unknown attributes in memory for later use. 
 * </p><p>
 * There will be only one instance of this class for each configuration file 
 * used by an application. This class implements singleton design for each 
 * configuration file used. Users must call static method getInstance(String filename) 
 * to obtain the instance of this class. 
 * </p><p>
 * As this class is singleton, a configuration file is read and stored in memory 
 * on first attempt to read. Consecutive reads by the user will do nothing if 
 * configuration file was previously read. 
 * </p><p>
 * All public methods in this class are multithreaded with a few exceptions. So user must take care 
 * to synchronize those public methods which are not marked as thread safe. 
 * </p>
 * 
 * @see SmConfigAttribute
 */
public class SmConfigFile implements SmAgentApiConstants
{
    /////////////////////////////////////////////////////////////////////////////
    // Constants
    //
    /////////////////////////////////////////////////////////////////////////////
    private static final String CLASS_NAME = "SmConfigFile";

    /////////////////////////////////////////////////////////////////////////////
    // Member variables
    //
    /////////////////////////////////////////////////////////////////////////////
    private static final String MESSAGES_CLASSNAME = SmConfigMessages.getName();
    private static ResourceBundle c_bundle = ResourceBundle.getBundle(MESSAGES_CLASSNAME);

    // This hashtable stores instance for each configuration file used by an 
    // application. It implements singleton pattern so there would be only one
    // instance per configuration file
    private static Hashtable  c_instances = new Hashtable();

    // Each line of the configuration file is read and stored in this attribute.
    // It uses LinkedHashMap so the order of the configuration file is maintained.
    // This would help in printing back the contents exactly in same order as the 
    // configuration file. It also contains unknown attributes in the configuration
    // file.
    private Map     m_configFileLines = Collections.synchronizedMap(new LinkedHashMap());

    // Channel to configuration file
    private FileChannel     m_channel;

    // Name of the configuration file
    private String m_filename;

    private static final String ATTR_SEPARATOR = "=";
    private static final String COMMENT_PREFIX = "#";
    private static final String QUOTE_STRING = "\"";

    /////////////////////////////////////////////////////////////////////////////
    // Public Methods
    //
    /////////////////////////////////////////////////////////////////////////////

    /**
     * <p>
     * Returns an instance of this class. User must provide a fully qualified file name 
     * of the the configuration file. A newly created instance will have an empty attribute 
     * list. This method will throw an exception if the file does not exist or 
     * the user does not have permission to read it. If user wants to create an instance 
     * even if the configuration does not exist on server machine, then method 
     * {@link #getInstance(String, boolean) getInstance(String filename, boolean create) }
     * must be used. This method implements singleton design pattern for the configuration 
     * file used.
     * </p><p>
     * This method is thread safe.
     * </p>
     * 
     * @param filename Fully qualified name of the configuration file
     * 
     * @return The instance for the configuration file, or null if filename is null
     * @throws SmConfigException if the file does not exist or cannot be read
     */
    public static SmConfigFile getInstance (String filename)
        throws SmConfigException
    {
        // Without create, a missing or unreadable file throws on the first request for that path.
        return getInstance(filename, false);
    } 

    /**
     * <p>
     * Returns an instance of this class. User must provide a fully qualified file name of the 
     * the configuration file. A newly created instance will have an empty attribute list. 
     * User must specify "create" as true to create an instance for a non-existing or 
     * 'unreadable' configuration file. If this argument is false, this method will throw 
     * an exception, if the file does not exist or user is unable to read it. This method 
     * implements singleton design pattern for the configuration file used.
     * </p><p>
     * This method is thread safe.
     * </p>
     * 
     * @param filename Fully qualified name of the configuration file
     * @param create   Flag to check whether an instance can be created for a non-existing file.
     * 
     * @return The instance for the configuration file, or null if filename is null
     * @throws SmConfigException if create is false and the file does not exist or cannot be read
     */
    public static SmConfigFile getInstance (String filename, boolean create)
        throws SmConfigException
    {
        if(filename == null)
        {
            // A null filename yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
        
        File inputFile = new File(filename);
        String finalFilename = inputFile.getAbsolutePath();

        SmConfigFile instance= null;

        if(Util.isLogEnabled())
        {
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getInstance", "Obtaining SmConfigFile instance for file: " + finalFilename);
        }

        // Lookup and insert happen under one lock, so two threads asking for the same file get the
        // same instance. Keys are absolute paths, so "a.conf" and its full path share an instance.
        // Different spellings of the same file, such as through a symlink or "..", produce
        // separate instances.
        synchronized (c_instances)
        {
            instance = (SmConfigFile) (c_instances.get(finalFilename));

            if (instance == null)
            {
                // Unless creation is allowed, the file must exist and be readable
                if(!create)
                {
                	// The existence and readability checks run only when an instance is first
                	// created. A cached instance is returned later even if the file has since
                	// disappeared.
                	validateConfigFile(inputFile, finalFilename);
                }
                else if(Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "getInstance", "Creating new SmConfigFile for file: " + finalFilename);
                }

                // A new instance holds no attributes until read() is called.
                instance = new SmConfigFile(finalFilename);
                c_instances.put(finalFilename, instance);
            }
            else
            {
                if(Util.isLogEnabled())
                {
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getInstance", "Retrieved existing SmConfigFile for file: " + finalFilename);
                }
            }
        } 

        return instance;

    }

    /**
     * This constructor will be called through singleton method 
     * {@link #getInstance(String) getInstance(String filename) }
     * 
     * @param filename Name of the configuration file
     */
    protected SmConfigFile(String filename)
    {
        m_filename= filename;
    }

    /**
     * <p>
     * Reads the configuration file and stores all known and unknown attributes in memory. 
     * Multiple invocations of this method would do nothing if it has been previously read. 
     * This method will thrown an exception if it fails to parse lines in the configuration 
     * file. Each line should in "name=value" pair format.
     * </p><p>
     * Default encoding for the configuration file is 'UTF-8'.</p>
     * <p>
     * This method is thread safe.
     * </p>
     * 
     * @throws SmConfigException If File does not exists or a malformed line is found.
     */
    public synchronized void read()
        throws SmConfigException
    {
        // If lines have already been read, the config file is not read again
        if( m_configFileLines.size() != 0)
        {
            Util.display(Util.LOG_LEVEL_INFO, CLASS_NAME, "read", "Skipping read since attributes already read");
            return;
        }

        String tempString= null;
        try
        {
            // The file is opened read-only. When getInstance was called with create=true and the
            // file does not exist, this throws FileNotFoundException, which is wrapped here.
            openChannel("r");
        }
        catch(FileNotFoundException e)
        {
            throw new SmConfigException(e);
        }

        if( m_channel == null )
        {
            if(Util.isLogEnabled())
            {
                String temp = "Failed to open a channel to configFile = " + getFilename();
                Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "read", temp);
            }
            String msgShort = c_bundle.getString("M_FAILURE_OPEN_CHANNEL")+ getFilename();
            throw new SmConfigException(msgShort);
        }

        FileLock sharedLock = null;
        ByteBuffer buffer= null;
        try
        {

            // Obtain a shared lock on the file
            sharedLock = m_channel.lock(0L, Long.MAX_VALUE, true);
            if( sharedLock == null )
            {
                if(Util.isLogEnabled())
                {
                    String temp = "Retrieved null shared read lock to configFile = " + getFilename();
                    Util.display(Util.LOG_LEVEL_WARNING, CLASS_NAME, "read", temp);
                }
                String msgShort  = c_bundle.getString("M_FAILURE_LOCK_SHARED")+ getFilename();
                throw new SmConfigException(msgShort);
            } 

            // The buffer is sized from the file length at lock time. Files larger than
            // Integer.MAX_VALUE bytes overflow the int cast.
            buffer = ByteBuffer.allocate((int)m_channel.size());
            // A single read call may fill less than the buffer. Unfilled bytes remain zero and are
            // decoded as NUL characters.
            m_channel.read(buffer);
        }
        catch(IOException e)
        {
            if(Util.isLogEnabled())
            {
                String temp = "Failed to open a channel to configFile = " + getFilename();
                Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "read", temp);
                e.printStackTrace();
            }
            throw new SmConfigException(e);

        }
        finally
        {
            try
            {
                if (sharedLock != null)
                {
                    sharedLock.release();
                }

                // Close channel 
                close();
            }
            catch(IOException e)
            {
                if(Util.isLogEnabled())
                {
                    e.printStackTrace();
                }
                throw new SmConfigException(e);
            }
        }

        if( buffer != null)
        {
            try
            {
                // The backing array is decoded from its start regardless of the buffer position,
                // so it covers everything that was read.
                tempString = new String(buffer.array(), "UTF-8");
                parse(tempString);
            }
            catch(UnsupportedEncodingException e)
            {
                throw new SmConfigException(e);
            }
        }
    }

    /**
     * <p>
     * Writes back all attributes back to the configuration file. This method 
     * will overwrite the contents of the existing configuration file.
     * </p><p>
     * Default encoding of the configuration file is 'UTF-8'.</p>
     * <p>
     * This method is thread safe.
     * </p>
     * 
     * @throws SmConfigException If file cannot be written to or an invalid entry is found
     */
    public synchronized void write()
        throws SmConfigException
    {
        byte bytebuff[];

        try
        {
            // The content is built and encoded before the file is opened. An invalid entry
            // therefore throws without altering the file.
            String tempString = createWriteBuffer();
            bytebuff = tempString.getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            throw new SmConfigException(e);
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytebuff);

        try
        {
            // "rws" creates the file if it is missing and flushes content and metadata on each
            // write. The exclusive lock below requires a writable channel.
            openChannel("rws");
        }
        catch(FileNotFoundException e)
        {
            throw new SmConfigException(e);
        }

        if( m_channel == null )
        {
            String msgShort  = c_bundle.getString("M_FAILURE_OPEN_CHANNEL")+ getFilename();
            throw new SmConfigException(msgShort);
        }

        FileLock l = null;
        try
        {

            // The exclusive lock keeps other processes holding shared read locks from seeing a
            // half-written file.
            l = m_channel.lock(0L, Long.MAX_VALUE, false);
            if( l == null )
            {
                String msgShort = c_bundle.getString("M_FAILURE_LOCK_EXCLUSIVE")+ getFilename();
                throw new SmConfigException(msgShort);
            }

            // Write the buffer and truncate at the end position returned    
            int endPosition = m_channel.write(buffer, 0L);
            m_channel.truncate(endPosition);

        }
        catch(IOException e)
        {
            if(Util.isLogEnabled())
            {
                e.printStackTrace();
            }
            throw new SmConfigException(e);
        }
        finally
        {
            try
            {
                if( l != null )
                {
                    // Release the lock
                    l.release();
                }

                close();
            }
            catch(IOException e)
            {
                if(Util.isLogEnabled())
                {
                    e.printStackTrace();
                }
                throw new SmConfigException(e);
            }

        }
    }

    /**
     * <p>
     * Closes the file channel that may have been opened for a file.
     * </p><p>
     * This method is thread safe.
     * </p>
     * 
     * @throws SmConfigException
     */
    public synchronized void close()
        throws SmConfigException
    {
        try
        {
            // Close the channel 
            if( m_channel != null )
            {
                // The field is cleared only after a successful close. If close throws, the field
                // keeps the closed channel, and openChannel replaces it because isOpen() then
                // reports false.
                m_channel.close();
                m_channel = null;
            }
        }
        catch(IOException e)
        {
            throw new  SmConfigException(e);
        }
    }

    /**
     * <p>
     * Returns the name of the configuration file represented by this object.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @return name of the configuration file
     */
    public String getFilename()
    {
        return m_filename;
    }

    /**
     * <p>
     * Returns the value of the specified attribute as a string. If the specified 
     * attribute is not found in the configuration file, null will be returned. 
     * User must be exercise caution with attributes that have multiple values.
     * An exception will be thrown while trying to retrieve a multiple value attribute 
     * by this mechanism. Caller must use 
     * {@link #getMultiValueAttribute getMultiValueAttribute(SmConfigAttribute attribute) }
     * to retrieve a multi value attribute.<br>
     * Passing  a null attribute to this method will return a null string.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @param attribute Name of the attribute whose string value is needed
     * @return
     *      A string value if valid attribute
     * @throws SmConfigException
     *      If it is a multi value attribute
     */
    public String getAttribute (SmConfigAttribute attribute)
        throws SmCryptoProviderException, SmConfigException
    {
        if (attribute == null)
        {
            return null;
        }

        if (attribute.isMultiValue())
        {
            String temp = c_bundle.getString("M_NOT_SINGLEVALUE");
            throw new SmConfigException(temp);
        }

        // Returns the value as stored in the map, without decryption. This is also null when the
        // attribute was never set or read.
        return (String) m_configFileLines.get(attribute);
    }

    /**
     * <p>
     * A decrypted value of the specified attribute as a string. If the specified 
     * attribute is not found in the configuration file, null will be returned. 
     * User must be exercise caution with attributes that have multiple values.
     * An exception will be thrown while trying to retrieve a multiple value attribute 
     * by this mechanism. Caller must use 
     * {@link #getMultiValueAttribute getMultiValueAttribute(SmConfigAttribute attribute) }
     * to retrieve a multi value attribute.
     * </p>
     * <p>
     * This method is thread safe.
     * </p>
     * @param attribute Name of the attribute whose string value is needed
     * @return A decrypted string value if valid attribute
     * @throws SmConfigException
     *      If encryption type of the attribute is unknown or if it is a multi value attribute
     */
    public String getDecryptedAttribute (SmConfigAttribute  attribute)
        throws SmCryptoProviderException, SmConfigException
    {
        if (attribute == null)
        {
            return null;
        }

        String encryptedText= null;

        encryptedText = getAttribute(attribute);
        // The value passed to decrypt may be null when the attribute is absent.
        return attribute.decrypt(encryptedText);
    }

    /**
     * <p>
     * Returns list of values of the specified attribute. If the specified 
     * attribute is not found in the configuration file, an empty array list will be 
     * returned. User must be exercise caution with attributes that have multiple values.
     * An exception will be thrown while trying to retrieve a multiple value attribute 
     * by {@link #getAttribute getAttribute(SmConfigAttribute attribute) }. 
     * Caller must use this method to retrieve value of a multi value attribute.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @param attribute Name of the attribute for which values are required
     * @return
     *     A possibly empty list of string values (in plain text) if valid attribute
     * @throws SmConfigException
     *     If encryption type is unknown or if it is a single value attribute
     */ 
    public List getMultiValueAttribute(SmConfigAttribute attribute)
        throws SmCryptoProviderException, SmConfigException
    {
        if (attribute == null)
        {
            return new ArrayList();
        }

        List encryptedList = null;
        List clearList = null;
        boolean isEmpty = false;


        if ( ! attribute.isMultiValue())
        {
            String temp = c_bundle.getString("M_NOT_MULTIVALUE");
            throw new SmConfigException(temp);
        }

        encryptedList = (List) m_configFileLines.get(attribute);
        if( encryptedList == null || encryptedList.size() == 0)
        {
            encryptedList = new ArrayList();
            isEmpty = true;
        }
        if( ! isEmpty)
        {
            // The capacity is about 1.35 times the size, so the list is not resized while it is
            // filled. For example, 10 values gives a capacity of 14.
            clearList = new ArrayList((int)Math.ceil(encryptedList.size()*1.35));

            for(int i= 0; i < encryptedList.size(); i++)
            {
                clearList.add(attribute.decrypt( (String)encryptedList.get(i)) );
            }
        }
        else
        {
            // The list returned here is always a new empty list, never the stored one, so a caller
            // changing it does not alter the map.
            clearList = encryptedList;
        }
        return clearList;
    }

    /**
     * <p>
     * Sets the specified attribute to the given value. Invoking this 
     * method has no effect on the configuration file unless  
     * {@link #write() write() }
     * is called after invoking this method. If specified attribute has already been set, 
     * then the previous values are overwritten. A null or empty value can be specified.
     * If specified attribute does not exist in the configuration file, it will be 
     * created as new attribute. An exception will be thrown while trying to 
     * set a multiple value attribute by this method. 
     * Caller must use 
     * {@link #setAttribute(SmConfigAttribute attribute, List values) setAttribute(SmConfigAttribute attribute, List values) }
     * to set a multi value attribute. Passing  a null attribute to this method will not set the value.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @param attribute Name of the single value attribute
     * @param value     String value of the attribute
     * @throws SmConfigException
     *     If encryption type of the attribute is unknown or if it is a multi value attribute
     */
    public void setAttribute (SmConfigAttribute attribute, String value)
        throws SmCryptoProviderException, SmConfigException
    {
        if (attribute == null)
        {
           return;
        }

        String encryptedText= null;

        if (attribute.isMultiValue())
        {
            String temp = c_bundle.getString("M_NOT_SINGLEVALUE");
            throw new SmConfigException(temp);
        }
        encryptedText = attribute.encrypt(value);
        // Replacing an existing key keeps that attribute's original position in the file order.
        m_configFileLines.put(attribute, encryptedText);
    }

    /**
     * <p>
     * Sets the specified attribute to the given values. If specified attribute 
     * has already been set, then the previous values are overwritten. Values 
     * specified during this operation represent the exact number of occurrences 
     * of the attribute. Any previous occurrence of this attribute is removed. 
     * A null list sets the attribute to an empty list of values.<br>
     * Passing a null attribute to this method will not set the value. 
     * </p><p>
     * Invoking this method has no effect on the configuration file unless the method 
     * {@link #write() write()} is called after invoking this method.
     * If specified attribute does not exist in the configuration file, it will be 
     * created as new attribute.  An exception will be thrown while trying to 
     * set a single value attribute by this method. Caller must use the  
     * following method to set a single value attribute. 
     * <br>{@link #setAttribute(SmConfigAttribute, String) setAttribute(SmConfigAttribute attribute, String value) }
     * </p><p>
     * This method is thread safe. 
     * </p>
     * @param attribute Name of the multi value attribute
     * @param values    List that contains string values of the attribute
     * @throws SmConfigException
     *                   If encryption type of the attribute is unknown or if it is a single value attribute
     */
    public void setAttribute(SmConfigAttribute attribute, List values)
        throws SmCryptoProviderException, SmConfigException
    {
        if (attribute == null)
        {
           return;
        }

        if ( ! attribute.isMultiValue())
        {
            String temp = c_bundle.getString("M_NOT_MULTIVALUE");
            throw new SmConfigException(temp);
        }

        if (values == null)
        {
           // A null list is stored as an empty list, which write() emits as a single name="" line.
           m_configFileLines.put(attribute, new ArrayList());
           return;
        }

        List encryptedList = new ArrayList((int)Math.ceil(values.size()*1.35));

        for (int i= 0; i < values.size(); i++)
        {
            encryptedList.add(attribute.encrypt((String)(values.get(i))));
        }

        m_configFileLines.put(attribute, encryptedList);

    }

    /**
     * <p>
     * Removes the specified attribute from the configuration file. 
     * Non-existing attributes will be ignored with no exceptions thrown. 
     * Passing  a null attribute to this method will do nothing. This method can be used 
     * to remove single and multi value attributes. Invoking this method has 
     * no effect on the configuration file unless {@link #write() write()}is called 
     * after invoking this method.
     * </p><p>
     * This method is thread safe.
     * </p>
     * 
     * @param attribute Name of the attribute to be removed
     */
    public void removeAttribute(SmConfigAttribute attribute)
    {
        // A null attribute removes nothing, because no key in the map is null.
        m_configFileLines.remove(attribute);
    }

    /**
     * <p>
     * Removes all known and unknown attributes, comments and blank lines from the 
     * configuration file. 
     * If there are no lines in the configuration file, a call to this method 
     * will do nothing. Invoking this method has no effect on the configuration file 
     * unless {@link #write() write()} is called after invoking this method. 
     * </p><p>
     * This method is thread safe.
     * </p>
     */
    public void removeAll()
    {
        // This also empties the map, so the next read() will read the file again.
        m_configFileLines.clear();
    }

    /**
     * <p>
     * Returns a map of all known and unknown attributes with their values. 
     * Single value attributes map to their stored string value, multi value 
     * attributes map to a list of decrypted string values.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @return All attributes of the configuration file in a hash map. An
     * empty hash map will be returned if there are no attributes.
     * @throws SmConfigException if encryption type of any attribute is unknown
     */
    public Map getAllAttributes()
        throws SmCryptoProviderException, SmConfigException
    {
        Map tempMap = new HashMap();
        Object value = null;

        // Iterating a synchronized map's key set is not itself synchronized, so the keys are
        // copied under the map's lock and the copy is iterated.
        Set keySet = m_configFileLines.keySet();
        if( keySet != null)
        {
            Iterator iter;
            synchronized (m_configFileLines)
            {
                iter = new ArrayList(keySet).iterator();
            }
            while( iter.hasNext())
            {
                Object key =  iter.next();
                // Integer keys hold comments and blank lines and are skipped.
                if( key instanceof SmConfigAttribute)  
                {
                    SmConfigAttribute attr = (SmConfigAttribute)key;
                    if ( ! attr.isMultiValue())
                    {
                        // Single values are returned as stored, while multi values are decrypted
                        // by getMultiValueAttribute.
                        value = getAttribute(attr);
                    }
                    else
                    {
                        value = getMultiValueAttribute(attr);
                    }

                    tempMap.put(key, value);

                    if(Util.isLogEnabled())
                    {
                        String tempStr = "Adding to all attributes name = "+ ((SmConfigAttribute)key).getName() +", value = "+ value;
                        Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "getAllAttributes", tempStr);
                    }
                }
            }
        }

        return tempMap;

    }

    /**
     * <p>
     * Returns total number of lines in the configuration file. Blank lines and 
     * comment lines are counted as lines.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @return 
     *     number of lines in the configuration file
     */
    public int getTotalLines()
    {
        // Counts map entries, not file lines. All occurrences of a multi value attribute count as
        // one entry.
        return m_configFileLines.size();
    }

    /**
     * <p>
     * Adds the specified comment to the configuration file. Invoking this 
     * method has no effect on the configuration file unless 
     * {@link #write() write()}is called after invoking this method. 
     * If the comment does not start with prefix "#", then "#" prefix is added.
     * A null comment is ignored. 
     * </p><p>
     * This method is thread safe.
     * </p>
     * @param comment Comment to be added
     */
    public void addComment(String comment)
    {
        if( comment == null)
        {
            return ;
        }

        if(! comment.startsWith(COMMENT_PREFIX))
        {
            comment= COMMENT_PREFIX + comment;
        }

        // Comments and blank lines are keyed by an Integer equal to the map size at insertion
        // time, or the next free number above it. Attributes are keyed by SmConfigAttribute, so
        // the key type alone tells createWriteBuffer whether an entry is a raw line or a
        // name=value pair. For example, a file starting with two comments and one attribute gives
        // keys 0, 1 and then the attribute.
        synchronized (m_configFileLines)
        {
            m_configFileLines.put(nextLineKey(), comment);
        }

    }

    /**
     * <p>
     * Inserts a blank line to the configuration file. Invoking this 
     * method has no effect on the configuration file unless 
     * {@link #write() write()}is called after invoking this method.
     * </p><p>
     * This method is thread safe.
     * </p> 
     * 
     */
    public void addBlankLine()
    {
        // Blank lines are stored as an empty string under the next Integer key, so write()
        // reproduces them in their original position.
        synchronized (m_configFileLines)
        {
            m_configFileLines.put(nextLineKey(), "");
        }
    }

    /**
     * The key for a new comment or blank line: the map size, or the next free number above it
     * when a removal has left that key in use.
     */
    private Integer nextLineKey()
    {
        int key = m_configFileLines.size();
        while (m_configFileLines.containsKey(Integer.valueOf(key)))
        {
            key++;
        }
        return Integer.valueOf(key);
    }

    /**
     * <p>
     * Updates a comment in the configuration file. User must provide the index 
     * of an existing comment to be updated with the the new comment String. 
     * Invoking this method has no effect in the configuration file unless method 
     * {@link #write() write()}is called after invoking this method.
     * </p><p>
     * This method is thread safe.
     * </p>
     * @param comment Comment to be updated
     * @param index index of the comment to be updated
     * @return 
     *            True - if specified comment is updated successfully. False - otherwise 
     *            Returns false if comment to be updated does not previously exist at specified index location.
     */
    public boolean updateComment(String comment, int index)
    {
        if (index < 0 || comment== null)
        {
            return false;
        }

        // Any Integer-keyed entry qualifies, including a blank line, which is then turned into a
        // comment.
        String tempStr = (String)(m_configFileLines.get(new Integer(index)));
        
        if( tempStr == null)
        {
            return false;
        }

        if(! comment.startsWith(COMMENT_PREFIX) )
        {
            comment= COMMENT_PREFIX + comment;
        }
        
        m_configFileLines.put(new Integer(index), comment);
        
        return true;

    }

    /**
     * <p>
     * Updates both 'SharedSecret' and 'SharedSecretTime' attributes to specified 
     * shared secret and shared secret time. Values will be updated if either 
     * 'SharedSecret' or 'SharedSecretTime' is not found in the configuration file, 
     * or if the stored shared secret differs and the specified time is later than 
     * the stored time. 
     * Invoking this method has no effect on the configuration file unless the method 
     * {@link #write() write()}is called after invoking this method.
     * </p><p>
     * This method is thread safe.
     * </p>
     * 
     * @param sharedKey new shared secret key
     * @param sharedKeyTime time of the new shared secret
     * @return 
     *     true if attributes are updated. false otherwise
     * @throws SmConfigException
     *      If encryption type of the attribute is unknown
     */
    public boolean updateSharedSecret(String sharedKey, long sharedKeyTime)
        throws SmCryptoProviderException, SmConfigException
    {
        if( sharedKey == null )
        {
            return false; 
        }

        // Both attributes are read and written while holding the map's own lock. Because the map
        // is synchronized on itself, no other single map operation can interleave between the
        // check and the two updates.
        synchronized(m_configFileLines)
        {
            long sharedKeyTimeStored = 0L;
                
            // The stored secret is compared as it appears in the map, without decryption, while
            // setAttribute stores the encrypted form of the new secret.
            String sharedKeyStored = getAttribute(SM_CONF_SHARED_SECRET);
            String sharedKeyTimeStoredStr = getAttribute(SM_CONF_SHARED_SECRET_TIME);
                
            if(sharedKeyTimeStoredStr != null)
            {
                try
                {
                    // An unparseable stored time counts as 0, so any positive new time will
                    // replace it when the secret differs.
                    sharedKeyTimeStored = Long.parseLong(sharedKeyTimeStoredStr);
                }
                catch(NumberFormatException e)
                {
                    sharedKeyTimeStored = 0L;
                }
            }
                
            // The values are replaced when either stored attribute is missing. Otherwise they are
            // replaced only when the secret differs and the new time is strictly later. An equal
            // secret is never rewritten, even with a newer time.
            if( ( sharedKeyStored == null || sharedKeyTimeStoredStr == null) || 
                (sharedKeyStored.equals(sharedKey) == false && sharedKeyTime > sharedKeyTimeStored))
            {    

                setAttribute(SM_CONF_SHARED_SECRET,sharedKey);
                setAttribute(SM_CONF_SHARED_SECRET_TIME, String.valueOf(sharedKeyTime));
                        
                return true;
            }
        }
            
        return false;
    }

    /**
     * This finalize method will close the file channel that may have been opened  
     * for this configuration file.
     */
    @Override
    protected void finalize()
        throws SmConfigException
    {
        // Closes any channel still left open. Normally read() and write() have already closed and
        // cleared it.
        close();
    }


    /**
     * This method creates a channel instance for a configuration file. 
     * It does not perform any locking. User must explicitly obtain a lock 
     * after calling this method.
     * 
     * @throws FileNotFoundException 
     *       if configuration file can not be opened for access.
     */
    private void openChannel(String mode)
		throws FileNotFoundException
    {
        // Open config file to make it ready for later access
        if ( m_channel == null || m_channel.isOpen() == false)    
        {
            m_channel = (new RandomAccessFile(getFilename(),mode)).getChannel();
        }
    }
    
    /**
     * This method parses each config line and stores it as attribute/value pair or 
     * comment 
     * 
     * @param  tempString
     *             String containing config contents 
     * @throws SmConfigException
     *             If file can not be parsed
     */
    private void parse(String tempString)
        throws SmConfigException
    {
        // Each line is trimmed afterwards, so a trailing carriage return left by a different line
        // ending is removed. String.split drops trailing empty strings, so blank lines at the end
        // of the file are not kept.
        String lines[] = tempString.split(LINE_SEPARATOR);

        for( int i=0; i< lines.length; i++)
        {
            String line = lines[i].trim();

            if(line.length() == 0)
            {
                // Blank line
                addBlankLine();
            }
            else if( line.startsWith(COMMENT_PREFIX))
            {
                addComment(line);
            }
            else
            {
                int index= line.indexOf(ATTR_SEPARATOR);
                // An index of 0 means the name is empty, as in ="x", and -1 means there is no
                // separator. Both are rejected. Only the first separator splits the line, so the
                // value may itself contain '='.
                if( index <= 0)
                {
                    // attribute name was not found
                    if(Util.isLogEnabled())
                    {
                        String temp = "Malformed line no name=value pair: " + line;
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "parse", temp);
                    }
                    String msgShort  = c_bundle.getString("M_MALFORMED_LINE_EMPTY_NAME")+ line;
                    throw new SmConfigException(msgShort);
                }
                String name = (line.substring(0,index)).trim();
                String value = (line.substring(index+ATTR_SEPARATOR.length())).trim();
                String tempValue = value;

                // A value must be enclosed in double quotes. A lone quote character (") is
                // refused, since it cannot both open and close the value.
                if(tempValue == null || tempValue.length() < 2 * QUOTE_STRING.length() || tempValue.startsWith(QUOTE_STRING) == false || tempValue.endsWith(QUOTE_STRING) == false)
                {
                    if(Util.isLogEnabled())
                    {
                        String temp = "Malformed line quoted value: " + line;
                        Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "parse", temp);
                    }
                    String msgShort  = c_bundle.getString("M_MALFORMED_LINE_NO_QUOTES")+ line;
                    throw new SmConfigException(msgShort);
                }

                // The surrounding quotes are removed. Inner quotes are kept as they are, so a"b"c
                // is stored as a"b"c.
                value = tempValue.substring(QUOTE_STRING.length(),tempValue.length()- QUOTE_STRING.length());

                // Get encryption type
                String encryptionType= null;
                // Only these two prefixes are recognised. Any other value is passed to
                // findOrCreate with a null encryption type, and the prefix stays part of the
                // stored value.
                if(value.startsWith(RC2SHA_FORMAT))
                {
                    encryptionType = RC2SHA_FORMAT;
                }
                else if(value.startsWith(DES3_FORMAT))
                {
                    encryptionType= DES3_FORMAT;
                }
                // Get the attribute object 
                SmConfigAttribute attr= SmConfigAttribute.findOrCreate(name,encryptionType);

                if(Util.isLogEnabled())
                {
                    String temp = "Adding attribute name = "+ attr.getName() +", value = "+ value;
                    Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parse", temp);
                }

                if( ! attr.isMultiValue())
                {
                    // A repeated single value attribute keeps its first position in the
                    // LinkedHashMap, but the last value read wins.
                    m_configFileLines.put(attr, value);
                }
                else
                {
                    // Every occurrence of a multi value attribute is collected into one list under
                    // the first occurrence's map key. All values are therefore written together at
                    // that first position, even if the file had them scattered. For example,
                    // A="1", B="2", A="3" is written back as A="1", A="3", B="2".
                    List singleValList = (List) m_configFileLines.get(attr);
                    // Insert it into hashmap
                    if( singleValList == null)
                    {
                        singleValList= new ArrayList(2);
                    }
                    singleValList.add(value);
                    m_configFileLines.put(attr, singleValList);
                }

            }

        }


        if(Util.isLogEnabled())
        {
            String temp = "Parsed total lines = " + lines.length;
            Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "parse", temp);
        } 


    } // end parse

    /**
     * This method creates a String buffer to be written to the config file.
     * 
     * @return 
     *     String buffer representing all config attribute
     */
    private String createWriteBuffer()
        throws SmConfigException
    {

        StringBuffer buffer = new StringBuffer();
        String line = null;
        SmConfigAttribute attr;

        // Get keys and their values from the hashmap and write them to buffer; the entries are
        // copied under the map's lock, so that concurrent changes cannot break the iteration
        Iterator iter;
        synchronized (m_configFileLines)
        {
            iter = new ArrayList(m_configFileLines.entrySet()).iterator();
        }
        while( iter.hasNext())
        {
            Map.Entry entry = (Map.Entry)iter.next();
            Object key = entry.getKey();
            if( key instanceof SmConfigAttribute) 
            {
                attr = (SmConfigAttribute)key;
    
                if(! attr.isMultiValue())
                {
                    String value = (String)entry.getValue();
                    appendAttribute(buffer, attr.getName(), value); 
                }
                else
                {
                    List valueList = (List)entry.getValue();
                    // An empty multi value list is still written as one name="" line, so the
                    // attribute survives a write. Reading that file back gives a list holding one
                    // empty string rather than an empty list.
                    if(valueList.size() == 0)
                    {
                        appendAttribute(buffer, attr.getName(), ""); 
                    }
    
                    for(int i=0; i< valueList.size(); i++)
                    {
                        String value = (String)valueList.get(i);
                        appendAttribute(buffer, attr.getName(), value);
                    }
    
                } 

            }
            else if(key instanceof Integer)
            {
                // this should be a comment or a blank line
                line= (String)entry.getValue();
                // Comment text is written verbatim. A comment containing LINE_SEPARATOR becomes
                // several lines on disk, and those are re-parsed as separate entries on the next
                // read.
                buffer.append(line);
                buffer.append(LINE_SEPARATOR);
    
            }
            else
            {
            	// Only Integer and SmConfigAttribute keys are produced by this class. Any other
            	// key aborts the whole write before the file is touched.
            	String msgShort  = c_bundle.getString("M_INVALID_ATTRIBUTE");
                throw new SmConfigException(msgShort);
            }

        }

        return buffer.toString();
    }

    /**
     * This method appends an attribute to the supplied string buffer. 
     * 
     * @param buffer String buffer to which attribute is to be appended
     * @param attrName attribute name
     * @param attrValue attribute value
     */
    private void appendAttribute(StringBuffer buffer, String attrName, String attrValue)
    {
        buffer.append(attrName);
        buffer.append(ATTR_SEPARATOR);
        buffer.append(QUOTE_STRING);
        buffer.append(attrValue); 
        buffer.append(QUOTE_STRING);
        buffer.append(LINE_SEPARATOR);
    }


	/**
	 * Validate the config file.
	 */
	private static void validateConfigFile(File file, String finalFilename)
		throws SmConfigException
	{
		// Existence is checked before readability, so the error message names the first condition
		// that fails.
		if( file.exists() == false )
		{
			if(Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateConfigFile", "File does not exist: " + finalFilename);
			}
			throw new SmConfigException("Could not find config file: " + finalFilename);
		}

		if( file.canRead() == false )
		{
			if(Util.isLogEnabled())
			{
				Util.display(Util.LOG_LEVEL_ERROR, CLASS_NAME, "validateConfigFile", "Config file must be readable: " + finalFilename);
			}
			throw new SmConfigException("Config file must be readable: " + finalFilename);
		}
		
		if(Util.isLogEnabled())
		{
			Util.display(Util.LOG_LEVEL_TRACE, CLASS_NAME, "validateConfigFile", "Found readable config file: " + finalFilename);
		}
	}
} // end class SmConfigFile
