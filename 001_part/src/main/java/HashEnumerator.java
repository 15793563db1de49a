/*
 * Enumerates the payloads of a CacheTable by walking the Frame chains of the bucket array taken at
 * construction, following next links in a chain before moving to a lower bucket. nextElement
 * throws NoSuchElementException once all buckets are exhausted.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

final class HashEnumerator implements Enumeration
{
	// Buckets are walked from the last one to the first; the mode is always 1 (payloads).
	public HashEnumerator(final CacheTable hashtable, final int type)
	{
		this.buckets = (this.table = hashtable).buckets;
		this.index = this.buckets.length;
		this.entry = null;
		this.mode = 1;
	}
	
	private Frame[] buckets;
	private int index;
	private Frame entry;
	private int mode;
	private final CacheTable table; 
	
	/**
	 * Only moves the cursor to the next non-empty chain, so repeated calls give the same answer
	 * without consuming an element.
	 */
	public final boolean hasMoreElements()
	{
		Frame e = this.entry;
		int i = this.index;
		Frame[] t = this.buckets;
		while (null == e && i > 0) e = t[--i];
		this.entry = e;
		this.index = i;
		return (null != e);
	}
	
	public final Object nextElement()
	{
		Frame e = this.entry;
		int i = this.index;
		Frame[] t = this.buckets;
		while (null == e && i > 0) e = t[--i];
		this.index = i;
		if (null != e)
		{
			this.entry = e.next;
			if (this.mode == 0)
				return e.data;
			if (this.mode == 1)
				return e.payload;
			return e;
		}
		throw new NoSuchElementException("Hashtable Enumerator");
	}
}
