package com.talbevel.util;

/**
 * A slice of a byte array: length octets of data starting at offset.
 */
public class DataItem
{
	public byte[] data;
	public int offset;
	public int length;

	public DataItem(byte[] data, int offset, int length)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	/**
	 * Checks length only, so data may still be null or the slice out of range.
	 */
	public boolean isEmpty()
	{
		return 0 == length;
	}

	public boolean isValid()
	{
		return null != data && 0 <= offset && 0 <= length && offset + length <= data.length;
	}
}
