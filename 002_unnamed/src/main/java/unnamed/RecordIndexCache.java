/*
 * Maps keys to 64-bit references into an RmsStore, so callers read, write and remove byte arrays
 * by key while the store holds the data. The key-to-reference table lives in memory. For a
 * persistent cache, save serializes that table together with the store's size table into a single
 * record of a separate record store, named after the cache plus "Index". Load restores both before
 * opening the stores. Non-persistent caches empty their store on construction and never save or
 * load. Record-store access here and in RmsStore goes through the shared RmsStore.lock monitor.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class RecordIndexCache implements CacheStore
{
	private Hashtable index;

	private RmsStore store;

	private String storeName;

	private boolean persistent;

	public static RecordIndexCache audio;

	public static RecordIndexCache dynamic;

	public static RecordIndexCache routeCache;

	/**
	 * Builds the three shared caches; only audio keeps its index across runs, while dynamic and
	 * routeCache start empty each time.
	 */
	static
	{
		try
		{
			audio = new RecordIndexCache("audio", true);
			dynamic = new RecordIndexCache("dynamic", false);
			routeCache = new RecordIndexCache("routeCache", false);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Empties only the non-persistent caches; audio keeps its data.
	 */
	public static void clearAll()
	{
		dynamic.clear();
		routeCache.clear();
	}

	public RecordIndexCache(String name, boolean persistent)
	{
		try
		{
			storeName = name + "Index";
			index = new Hashtable();

			// The second argument is true exactly when the cache is not persistent.
			store = new RmsStore(name, persistent == false);
			this.persistent = persistent;

			// A persistent cache rebuilds its index from the saved record, while any other cache
			// discards whatever its store held before.
			if (persistent)
			{
				load();
			}
			else
			{
				store.clear();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Writes value in little-endian order, lowest byte first, into eight bytes from pos; for
	 * example 0x0102 gives 02 01 00 00 00 00 00 00.
	 */
	public static void writeLong(byte buffer[], long value, int pos) throws Exception
	{
		for (int i = 0; i < 8; i++)
		{
			buffer[pos + i] = (byte) (value & 255);
			value >>= 8;
		}
	}

	public static long readLong(byte buffer[], int pos) throws Exception
	{
		long loVal = 0;
		long mask = 255;
		int i = 0;

		// The first seven bytes are masked to 0..255 so byte sign extension cannot leak into
		// higher bits; the eighth is added unmasked so its sign becomes the result's sign,
		// reversing writeLong.
		for (i = 0; i < 7; i++)
		{
			loVal += (mask & buffer[pos + i]) << (8 * i);
		}

		loVal += ((long) buffer[pos + i]) << (8 * i);

		return loVal;
	}

	public final void save()
	{
		if (persistent == false)
		{
			return;
		}

		try
		{
			int numFiles = index.size();

			int storeLen = store.currentIndex + 1;

			// header: store count, store sizes, file count; then 12 bytes per
			// file: 4-byte key and 8-byte reference
			int bufSize = 2 + (storeLen * 4) + 2 + (8 + 4) * numFiles;
			// For example, two stores and three files need 2 + 8 + 2 + 36 = 48 bytes.
			byte data[] = new byte[bufSize];

			int pos = 0;

			// write the number of stores
			ByteUtil.writeShort(data, storeLen, pos);
			pos += 2;

			for (int i = 0; i < storeLen; i++)
			{
				ByteUtil.writeInt(data, store.storeSizes[i], pos);
				pos += 4;
			}

			// write the number of files
			ByteUtil.writeShort(data, numFiles, pos);
			pos += 2;

			Enumeration e = index.keys();

			while (e.hasMoreElements())
			{
				// Keys are cast to Integer here, so one non-Integer key makes the whole save fail
				// silently and nothing is written.
				Integer key = (Integer) e.nextElement();
				Long ref = (Long) index.get(key);

				ByteUtil.writeInt(data, key.intValue(), pos);
				pos += 4;

				RecordIndexCache.writeLong(data, ref.longValue(), pos);
				pos += 8;
			}

			RecordIndexCache.writeRecord(data, storeName);

			// closeStores runs only after the index record is written; load is the method here
			// that calls openStores again.
			store.closeStores();
		}
		catch (Exception e)
		{
		}
	}

	public final void load()
	{
		if (persistent == false)
		{
			return;
		}

		try
		{
			byte[] data = RecordIndexCache.readRecord(storeName);

			int pos = 0;

			if (data != null)
			{
				int storeLen = (int) ByteUtil.readShort(data, pos);
				// Restores currentIndex from the stored count, the inverse of save writing
				// currentIndex + 1.
				store.currentIndex = storeLen - 1;
				pos += 2;

				for (int i = 0; i < storeLen; i++)
				{
					store.storeSizes[i] = ByteUtil.readInt(data, pos);
					pos += 4;
				}

				int numFiles = (int) ByteUtil.readShort(data, pos);
				pos += 2;

				for (int i = 0; i < numFiles; i++)
				{
					Integer key = new Integer(ByteUtil.readInt(data, pos));
					pos += 4;

					Long ref = new Long(RecordIndexCache.readLong(data, pos));
					pos += 8;

					index.put(key, ref);
				}
			}

			// Stores are opened even when no index record exists yet, as on first run or after
			// clear.
			store.openStores();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the first enumerated record of the named store, creating the store if absent. It
	 * returns null when the store is empty or any record-store call throws.
	 */
	public static byte[] readRecord(String storeName) throws Exception
	{
		byte record[] = null;
		RecordStore recordStore;

		synchronized (RmsStore.lock)
		{
			try
			{
				recordStore = RecordStore.openRecordStore(storeName, true);
				int count = recordStore.getNumRecords();

				if (count == 0)
				{
					record = null;
				}
				else
				{
					RecordEnumeration renum = recordStore.enumerateRecords(null, null, false);

					if (renum.hasNextElement())
					{
						record = recordStore.getRecord(renum.nextRecordId());
					}
				}

				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println("fromRMS - exc: " + e.getMessage());
			}
		}

		return record;
	}

	/**
	 * Keeps one record per store: the first write adds it and later writes overwrite the first
	 * enumerated record; failures are printed, not rethrown.
	 */
	public static void writeRecord(byte[] recData, String storeName) throws Exception
	{
		RecordStore recordStore;

		synchronized (RmsStore.lock)
		{
			try
			{
				recordStore = RecordStore.openRecordStore(storeName, true);
				int count = recordStore.getNumRecords();

				if (count == 0)
				{
					recordStore.addRecord(recData, 0, recData.length);
				}
				else
				{
					RecordEnumeration renum = recordStore.enumerateRecords(null, null, false);

					if (renum.hasNextElement())
					{
						recordStore.setRecord(renum.nextRecordId(), recData, 0, recData.length);
					}
				}

				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
				System.out.println("toRMS - exc: " + e.getMessage());
			}
		}
	}

	public void clear()
	{
		try
		{
			index.clear();
			store.clear();

			// Only a persistent cache has an index record store to delete; the next load then
			// finds no record and starts empty.
			if (persistent == false)
			{
				return;
			}

			synchronized (RmsStore.lock)
			{
				RecordStore.deleteRecordStore(storeName);
			}
		}
		catch (Exception e)
		{
		}

	}

	public int size()
	{
		return index.size();
	}

	public boolean contains(Object key)
	{
		return index.containsKey(key);
	}

	public byte[] read(Object key)
	{
		try
		{
			Long ref = (Long) index.get(key);

			if (ref == null)
			{
				return null;
			}

			byte buf[] = store.readRecord(ref);

			return buf;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The reference returned by addRecord or updateRecord replaces any old one in the index. On an
	 * exception false is returned and the index is left unchanged.
	 */
	public boolean write(Object key, byte data[])
	{
		try
		{
			Long ref = (Long) index.get(key);

			if (ref == null)
			{
				ref = new Long(store.addRecord(data));
			}
			else
			{
				ref = new Long(store.updateRecord(ref.longValue(), data));
			}

			index.put(key, ref);

			return true;
		}
		catch (Exception e)
		{
			return false;
		}

	}

	/**
	 * Returns true even when the key was absent; the index entry is dropped only after the store
	 * delete succeeds.
	 */
	public boolean remove(Object key)
	{
		try
		{
			Long ref = (Long) index.get(key);

			if (ref != null)
			{
				store.deleteRecord(ref);
			}

			index.remove(key);

			return true;
		}
		catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Maps each key to its record size as an Integer; an exception ends the scan and returns the
	 * sizes gathered so far.
	 */
	public final synchronized Hashtable getSizes()
	{
		Hashtable sizes = new Hashtable();

		try
		{
			Enumeration keys = index.keys();

			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				Long ref = (Long) index.get(key);

				if (ref != null)
				{
					int size = store.getRecordSize2(ref.longValue());
					sizes.put(key, new Integer(size));
				}
			}
		}
		catch (Exception e)
		{
		}

		return sizes;
	}

}
