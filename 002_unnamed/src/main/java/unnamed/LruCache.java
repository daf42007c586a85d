/*
 * Holds up to size values under long keys and evicts them in insertion order. The keys array
 * records each arrival in a ring, and once the ring has wrapped, every new put removes the entry
 * whose key sits at nextIndex. Calling get does not change that order.
 */
package unnamed;

import java.util.Hashtable;

public final class LruCache
{
	public long[] keys;
	public Hashtable entries;
	public int nextIndex = 0;
	public boolean full = false;
	private Object lock = new Object();
	public LruCache(int size)
	{
		keys = new long[size];
		entries = new Hashtable((2*size)+1);
		nextIndex = 0;
	}
	public final Object peekOldest()
	{
		if(full)
		{
			Long key = new Long(keys[nextIndex]);
			return entries.get( key );
		}
		return null;
	}
	/**
	 * Returns the evicted value, or null when nothing was evicted; a key already present is left
	 * as it is. With size 2: put 1, put 2, then put 3 evicts key 1.
	 */
	public final Object put(long key, Object value)
	{
		synchronized(lock)
		{
			Long nKey = new Long(key);
			if(entries.containsKey(nKey))
				return null;
			Object element = null;
			if(full)
			{
				Long xKey = new Long(keys[nextIndex]);
				element = entries.remove(xKey);
			}
			keys[nextIndex] = key;
			entries.put(nKey, value);
			nextIndex++;
			if(nextIndex >= keys.length)
			{
				nextIndex = 0;
				full = true;
			}
			return element;
		}
	}
	public final Object get(long key)
	{
		Object ret = null;
		Long nKey = new Long(key);
		synchronized(lock)
		{
			ret = entries.get(nKey);
		}
		return ret;
	}
	public final boolean contains(long key)
	{
		Long nKey = new Long(key);
		return entries.containsKey(nKey);
	}
	public final Object replace(long key, Object value)
	{
		synchronized(lock)
		{
			Long nKey = new Long(key);
			if(entries.containsKey(nKey))
				return entries.put(nKey, value);
			return null;
		}
	}
}
