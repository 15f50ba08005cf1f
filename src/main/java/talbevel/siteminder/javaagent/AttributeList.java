/*
 * Keeps attributes in the order they are added, duplicates included, and hands them out by index.
 */
package talbevel.siteminder.javaagent;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of attributes.
 */
public class AttributeList
{
    private final List<Attribute> m_attributes = new ArrayList<Attribute>();

    public AttributeList() {}

    public int getAttributeCount()
    {
        return m_attributes.size();
    }

    /**
     * An index outside 0 to getAttributeCount() - 1 throws IndexOutOfBoundsException from the
     * backing ArrayList.
     */
    public Attribute getAttributeAt(int index)
    {
        return m_attributes.get(index);
    }

    public void addAttribute(int id, int ttl, int flags, String oid, byte[] value)
    {
        // The value array is stored by reference, not copied, so later changes to it show through
        // the list.
        Attribute attribute = new Attribute();
        attribute.id = id;
        attribute.ttl = ttl;
        attribute.flags = flags;
        attribute.oid = oid;
        attribute.value = value;
        m_attributes.add(attribute);
    }

    public void removeAllAttributes()
    {
        m_attributes.clear();
    }
}
