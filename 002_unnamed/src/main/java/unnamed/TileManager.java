/*
 * Looks up map tiles in memory caches and three CacheStores, and batches requests for absent tiles
 * on a background worker thread. start2 must run first: it creates the hit and missing caches,
 * sets the stores and starts the worker. Parsed tiles sit in hitCache, known-empty tiles in
 * missingCache, and RenderSettings records in tileCache, which expire after expireMillis.
 * enqueueRequests passes each key to tryEnqueue, which drops keys already held and throttles
 * repeats for 30 seconds before queueing a TxNode. run drains the queue once it stops growing and
 * hands the batch to a listener, and clearRequests resets the throttle for answered keys.
 */
package unnamed;

import java.util.Vector;

public final class TileManager implements Runnable {

	/**
	 * Age in milliseconds (five minutes) after which a record in tileCache is treated as stale.
	 */
	public static int expireMillis = 300000;
	public static int cacheSize = 64;
	/**
	 * hitCache holds parsed GridTile objects and missingCache holds missingMarker for known-empty
	 * tiles. Both are keyed by the raw tile key without the level, and both exist only after
	 * resetCaches.
	 */
	public static LruCache hitCache;
	public static LruCache missingCache;
	/**
	 * Holds the last request time for each level-shifted key, so the same key is not requested
	 * again within 30 seconds. prefetchTimes does the same for the prefetch types.
	 */
	private LruCache requestTimes;
	private LruCache prefetchTimes;
	
	public static LruCache tileCache = new LruCache(cacheSize);
	public static CacheStore primaryStore;
	public static CacheStore secondaryStore;
	public static CacheStore localStore;
	
	public static TileManager instance = new TileManager();
	
	private Vector pendingQueue;
	private Object queueLock;
	private static Object missingMarker = new Object();
	
	private TileManager() {
		requestTimes = new LruCache(256);
		prefetchTimes = new LruCache(256);
		pendingQueue = new Vector();
		queueLock = new Object();
	}
	
	/**
	 * Must run before any lookup, because the static caches and stores are null until then. Each
	 * call also starts another worker thread.
	 */
	public static void start2(CacheStore primary, CacheStore secondary, CacheStore local) {
		resetCaches();
		TileManager.primaryStore = primary;
		TileManager.secondaryStore = secondary;
		TileManager.localStore = local;
		
		Thread worker;
		(worker = new Thread(instance)).start();
	}
	
	public static void resetCaches() {
		hitCache = new LruCache(128);
		missingCache = new LruCache(128);
	}
	
	public static void flushStores() {
		primaryStore.clear();
		secondaryStore.clear();
		localStore.clear();
	}
	
	/**
	 * The store key is the level-shifted tile key boxed as a Long, and all three stores use it.
	 */
	private static Object makeKey(long key, int level) {
		return new Long(GridTile.shiftKey(key, level));
	}
	
	public static void saveToStore(RenderSettings record) {
		Object storeKey;
		if(!localStore.contains(storeKey = makeKey(record.lastTime, record.currentIndex))) {
			localStore.write(storeKey, record.buffer);
		}
	}

	public static void cacheTile(GridTile tile, boolean useSecondary) {
		// A tile with no roads and at most one raw byte is recorded as missing, so later lookups
		// stop at missingCache.
		if ((tile.roads == null || tile.roads.length == 0) && (tile.rawData == null || tile.rawData.length <= 1) && !missingCache.contains(tile.key)) {
			missingCache.put(tile.key, missingMarker);
		}

		Object storeKey;
		// Raw data is written to only one store, and only when neither store already holds it.
		if (!primaryStore.contains(storeKey = makeKey(tile.key, tile.level)) && !secondaryStore.contains(storeKey)) {
			if(useSecondary) {
				secondaryStore.write(storeKey, tile.rawData);
				return;
			}
			
			primaryStore.write(storeKey, tile.rawData);
		}
	}
	
	public static void cacheRecord(RenderSettings record) {
		long cacheKey;
		if (tileCache.contains(cacheKey = GridTile.shiftKey(record.lastTime, record.currentIndex))) {
			tileCache.replace(cacheKey, record);
			return;
		}
		
		tileCache.put(cacheKey, record);
	}

	public static RenderSettings getRecord(long key, int level) {
		long cacheKey;
		RenderSettings record;
		// Example: a record started 200000 ms ago is returned, but at 300001 ms the result is
		// null, even though the record stays in the cache.
		if ((record = (RenderSettings)tileCache.get(cacheKey = GridTile.shiftKey(key, level))) != null && System.currentTimeMillis() - record.startTime <= expireMillis) {
			return record;
		}

		return null;
	}

	public static void resetTileCache() {
		tileCache = new LruCache(cacheSize);
	}
	
	/**
	 * Always returns a new record, even when the local store has no data and buffer is null.
	 */
	public static RenderSettings loadRecord(long key, int level) {
		Object storeKey;
		byte[] data = localStore.read(storeKey = makeKey(key, level));
		RenderSettings record;
		(record = new RenderSettings()).lastTime = key;
		record.currentIndex = level;
		record.buffer = data;
		record.failures = (int)MapTransform.fromFixed(RenderSettings.defaultDelay * Projection.state.scaleFactor);
		return record;
	}

	public static Object getTile(long key, int level) {
		Object result = null;
		do {
			Object missing;
			// A known-missing tile returns the shared missingMarker instead of a GridTile, so
			// callers must check the type.
			if ((missing = missingCache.get(key)) != null) {
				result = missing;
				return result;
			}

			GridTile tile;
			if ((tile = (GridTile)hitCache.get(key)) != null) {
				result = tile;
				return result;
			}

			Object storeKey;
			byte[] data;
			// The secondary store is read first. A parsed tile is put in hitCache, so while it
			// stays cached the stores are not read again for that key.
			if ((data = secondaryStore.read(storeKey = makeKey(key, level))) == null) {
				data = primaryStore.read(storeKey);
			}

			if (data != null) {
				int scale = GridTile.scales[level];
				(tile = GridTile.parse(data, (int)GridTile.centerX(key, level, scale), (int)GridTile.centerY(key, level, scale))).key = key;
				tile.level = level;
				hitCache.put(tile.key, tile);
				result = tile;
				return result;
			}
		} while(false);

		return result;
	}

	/**
	 * The worker is woken only when at least one key passed tryEnqueue.
	 */
	public final void enqueueRequests(long[] keys, int level, int type) {
		boolean added = false;

		synchronized(queueLock) {
			int i;
			for (i = 0; i < keys.length; ++i) {
				if (tryEnqueue(keys[i], level, type)) {
					added = true;
				}
			}

			if (added) {
				queueLock.notify();
			}
		}
	}
	
	public static boolean isTileAvailable(long key, int level) {
		Object storeKey;
		int available;
		// missingCache is not consulted, so a tile known to be empty counts as unavailable.
		if(!hitCache.contains(key) && !primaryStore.contains(storeKey = makeKey(key, level)) && !secondaryStore.contains(storeKey)) {
			available = 0;
			return available == 1;
		}
		
		available = 1;
		return available == 1;
	}
	
	public final boolean shouldRequest(long key, int level, int type) {
		boolean result;
		Object storeKey = makeKey(key, level);
		// For types 1234 and 1235, a tile already known in memory or in a store returns true.
		// Every other case returns whether the key was requested within the last 30 seconds.
		if((type == 1234 || type == 1235) && (missingCache.contains(key) || hitCache.contains(key) || primaryStore.contains(storeKey) || secondaryStore.contains(storeKey))) {
			result = true;
			return result;
		}

		result = wasRecent(key, level, requestTimes);
		return result;
	}
	
	/**
	 * Skips keys that are already satisfied: types 1234 and 1235 through memory or the tile
	 * stores, 1239 and 1301 through the local store, and 1241 through a fresh tileCache record. A
	 * type that matches neither marking branch is never queued.
	 */
	private boolean tryEnqueue(long key, int level, int type) {
		Object storeKey = makeKey(key, level);
		if(type == 1234 || type == 1235) {
			if(missingCache.contains(key) || hitCache.contains(key) || primaryStore.contains(storeKey) || secondaryStore.contains(storeKey)) {
				return false;
			}
		}
		else if(type == 1239 || type == 1301) {
			if(localStore.contains(storeKey)) {
				return false;
			}
		}
		else if(type == 1241) {
			long cacheKey = GridTile.shiftKey(key, level);
			RenderSettings record;
			if((record = (RenderSettings)tileCache.get(cacheKey)) != null && System.currentTimeMillis() - record.startTime < expireMillis) {
				return false;
			}
		}

		boolean marked = false;
		int blockSize = 128;
		if(type == 1234 || type == 1235 || type == 1240 || type == 1241) {
			marked = markTime(key, level, requestTimes);
		}
		else if(type == 1239 || type == 1301) {
			blockSize = RenderSettings.blockSizes[level];
			marked = markTime(key, level, prefetchTimes);
		}

		if(marked) {
			TxNode node;
			(node = new TxNode()).setValue((long)type);
			if(type == 1239 || type == 1301 || type == 1240 || type == 1241) {
				if(type == 1240 || type == 1241) {
					blockSize = RenderSettings.blockSizes[level];
				}

				if(type != 1301) {
					long left = GridTile.leftOf(key, blockSize);
					key = GridTile.topOf(key, blockSize);
					node.setValue(left);
				}
			}

			node.setValue(key);
			node.setValue((long)level);
			pendingQueue.addElement(node);
		}

		return marked;
	}
	
	public final void run() {
		while(true) {
			try {
				Vector batch = null;
				synchronized(queueLock) {
					if(pendingQueue.size() == 0) {
						try {
							// An empty queue is checked again at least every 30 seconds, even
							// without a notify.
							queueLock.wait(30000L);
						}
						catch(InterruptedException e) {
						}
					}

					// Any queued entries are sent once the queue stops growing, so small
					// requests are not held back waiting for company.
					if(pendingQueue.size() > 0) {
						int size = 0;
						// wait until the queue stops growing before sending it
						do {
							size = pendingQueue.size();
							try {
								queueLock.wait(600L);
							}
							catch(InterruptedException e) {
							}

							System.out.println("*****curQueueSize:" + size + "  " + pendingQueue.size());
						}
						while(size != pendingQueue.size());
						// The full queue is swapped for a new one under the lock. Dispatch then
						// happens outside the lock, so enqueueRequests is not blocked.
						batch = pendingQueue;
						pendingQueue = new Vector();
					}
				}

				if(batch != null && batch.size() > 0) {
					// The whole batch goes to one listener, chosen by the type of the first entry.
					long type = ((TxNode)batch.firstElement()).getValue(0);
					if(type == 1239 || type == 1301) {
						if(SessionHolder.getInstance().listener != null) {
							SessionHolder.getInstance().listener.dispatchTiles(batch, 0);
						}
					}
					else if(TileLoader.getInstance().mapListener != null) {
						TileLoader.getInstance().mapListener.dispatchTiles(batch, 0);
					}
				}
			}catch(Throwable e) {
				// Errors are logged and the loop goes on, so one failed batch does not end the
				// worker.
				System.out.println("TileManager - run() - exc: " + e.getMessage());
				ErrorLog.logger.handleError(e);
			}
		}
	}
	
	public static void decodeTiles(Vector tiles) throws Exception {
		int i = 0;
		while(true) {
			if(i >= tiles.size()) {
				break;
			}
			
			GridTile raw = (GridTile)tiles.elementAt(i);
			GridTile parsed;
			// Uses the same empty-data rule as cacheTile: null or at most one byte marks the key
			// as missing.
			if(raw.rawData == null || raw.rawData.length <= 1) {
				missingCache.put(raw.key, missingMarker);
			}
			else{
				int scale = GridTile.scales[raw.level];
				(parsed = GridTile.parse(raw.rawData, (int)GridTile.centerX(raw.key, raw.level, scale), (int)GridTile.centerY(raw.key, raw.level, scale))).key = raw.key;
				parsed.level = raw.level;
				hitCache.put(parsed.key, parsed);
			}

			++i;
		}
	}
	
	public final Vector getTiles(long x, long y) {
		Vector tiles = null;
		try {
			// Lookups use level 0 only. Any failure is swallowed and leaves tiles null or only
			// partly filled.
			long[] keys = GridTile.neighborKeys(x, y, 0);
			try {
				if(keys != null) {
					tiles = new Vector();
					int i = 0;
					while(true) {
						if(i >= keys.length) {
							break;
						}
						
						Object tile;
						if((tile = getTile(keys[i], 0)) != null) {
							tiles.addElement(tile);
						}

						++i;
					}

					// missingMarker entries count as found, so only keys with nothing in memory or
					// in the stores trigger a request. All keys are passed on, and tryEnqueue
					// drops the ones already present.
					if(tiles.size() != keys.length) {
						enqueueRequests(keys, 0, 1234);
					}
				}
			}
			catch(Exception e) {
			}
		}
		catch(Exception e) {
		}

		return tiles;
	}
	
	private static boolean wasRecent(long key, int level, LruCache times) {
		long cacheKey = GridTile.shiftKey(key, level);
		long now = System.currentTimeMillis();
		Long time;
		if((time = (Long)times.get(cacheKey)) == null) {
			return false;
		}

		if(now - time.longValue() > 30000L) {
			return false;
		}

		return true;
	}

	/**
	 * Records the current time and returns true when the key has no stored time or its time is
	 * more than 30 seconds old. Example: a time of 0 set by clearRequests passes on the next call.
	 */
	private static boolean markTime(long key, int level, LruCache times) {
		long cacheKey = GridTile.shiftKey(key, level);
		long now = System.currentTimeMillis();
		Long time;
		if((time = (Long)times.get(cacheKey)) == null) {
			times.put(cacheKey, new Long(now));
			return true;
		}

		if(now - time.longValue() > 30000L) {
			times.replace(cacheKey, new Long(now));
			return true;
		}

		return false;
	}

	/**
	 * Resets the timestamps of answered requests to 0, so the same keys can be queued again at
	 * once. Values are read in the order tryEnqueue built them, and a malformed child is skipped.
	 */
	public final void clearRequests(TxNode response) {
		if(response == null || response.getChildCount() == 0 || response.getChild(0).getChildCount() == 0) {
			return;
		}

		TxNode list = response.getChild(0);
		int i = 0;
		while(true) {
			if(i >= list.getChildCount()) {
				break;
			}

			try {
				TxNode child;
				int type;
				if((type = (int)(child = list.getChild(i)).getValue(0)) == 1238 || type == 1234) {
					long cacheKey = GridTile.shiftKey(child.getValue(1), (int)child.getValue(2));
					requestTimes.replace(cacheKey, new Long(0));
				}
				else if(type == 1239) {
					long x = child.getValue(1);
					long y = child.getValue(2);
					int level = (int)child.getValue(3);
					// Block types store left and top, so the key is rebuilt from x, y and the
					// level's block size before it is shifted.
					long cacheKey = GridTile.keyAt(x, y, level, RenderSettings.blockSizes[level]);
					cacheKey = GridTile.shiftKey(cacheKey, level);
					prefetchTimes.replace(cacheKey, new Long(0));
				}
				else if(type == 1301) {
					int level = (int)child.getValue(2);
					long cacheKey = GridTile.shiftKey(child.getValue(1), level);
					prefetchTimes.replace(cacheKey, new Long(0));
				}
				else if(type == 1240 || type == 1241) {
					long x = child.getValue(1);
					long y = child.getValue(2);
					int level = (int)child.getValue(3);
					long cacheKey = GridTile.keyAt(x, y, level, RenderSettings.blockSizes[level]);
					cacheKey = GridTile.shiftKey(cacheKey, level);
					requestTimes.replace(cacheKey, new Long(0));
				}
			}
			catch(Exception e) {
			}

			++i;
		}
	}
}
