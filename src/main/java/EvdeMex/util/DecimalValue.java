/*
 * Wraps a long so that digit counts compare numerically and print with comma grouping.
 */
package EvdeMex.util;

public class DecimalValue implements Comparable
{
	long value;
	
	public DecimalValue(long value)
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return ReportUtil.formatGrouped(value);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof DecimalValue))
			return false;
		
		if (this.value == ((DecimalValue)obj).value)
			return true;
		else
			return false;
	}
	
	public int compareValue(DecimalValue right)
	{
		if (this.value < right.value)
			return -1;
		if (this.value > right.value)
			return 1;
		
		return 0;
	}
	
	@Override
	public int compareTo(Object other)
	{
		// Throws ClassCastException when compared with anything but a DecimalValue.
		return this.compareValue((DecimalValue)other);
	}
}
