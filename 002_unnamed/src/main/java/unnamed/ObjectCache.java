/*
 * Hashtable wrapper that ignores null keys and values instead of throwing: get returns null, while
 * put and remove do nothing.
 */
package unnamed;

import java.util.Hashtable;

public class ObjectCache {
	private Hashtable entries;
	public NavHandler listener;

	public ObjectCache(final NavHandler listener) {
		this.entries = new Hashtable();
		this.listener = null;
		this.listener = listener;
	}

	public final Object get(final Object o) {
		if (o == null) {
			return null;
		}
		return this.entries.get(o);
	}

	public final void put(final Object o, final Object o2) {
		if (o == null || o2 == null) {
			return;
		}
		this.entries.put(o, o2);
	}

	public final void remove(final Object o) {
		if (o == null) {
			return;
		}
		this.entries.remove(o);
	}

	public final void clear() {
		this.entries.clear();
	}
}
