/*
 * Turns server replies into numeric event codes for an optional NavHandler listener, and routes
 * tile data in both directions. Outgoing tile requests are queued on a TileBatchSender and sent by
 * flush(). When category-0 work stops, the sender's results are sorted by their type code into
 * TileManager stores, and one event is raised for each kind that arrived. Status replies also go
 * to the shared SceneView, whether or not a listener is set.
 */
package unnamed;

import java.util.Vector;

public final class DataStore extends SettingsStore {

	/**
	 * Built with this store as its settings, so replies for its requests come back to this
	 * object's callbacks.
	 */
	private TileBatchSender loader = new TileBatchSender(this, AppInfo.getInstance());

	public DataStore(NavHandler listener) {
		super(listener);
	}

	/**
	 * Raises exactly one of 1001 or 1000, chosen by the dirty flag, then 1008 and 1009 only for
	 * the locked and closed flags, and finally passes the reply to SceneView.
	 */
	public final void handleStatus(Reply reply, ResponseHolder response) {
		if (listener != null) {
			if (response.dirty) listener.onEvent(this, 1001);
			else listener.onEvent(this, 1000);
			if (response.locked) listener.onEvent(this, 1008);
			if (response.closed) listener.onEvent(this, 1009);
		}
		SceneView view = SceneView.getInstance();
		view.applyState(reply, response);
	}

	public final void dispatchTiles(Vector events, int pendingCount) {
		// Requests are only queued here; nothing is sent until flush() builds the packets.
		loader.addRequests(events);
	}

	public final void onStop(int category) {
		if (category != 0) return;
		try {
			// With no results the method returns before raising any event.
			if (loader.resultItems == null || loader.resultItems.size() == 0) {
				if (listener != null) return;
				return;
			}
			boolean tilesAdded = false;
			boolean cacheAdded = false;
			boolean featureAdded = false;
			boolean dataAdded = false;
			for (int i = 0; i < loader.resultItems.size(); i++) {
				// resultTypes runs parallel to resultItems, so index i gives the type of item i.
				int type = ((Integer) loader.resultTypes.elementAt(i)).intValue();
				if (type == 1239 || type == 1301) {
					RenderSettings cacheEntry = (RenderSettings) loader.resultItems.elementAt(i);
					TileManager.saveToStore(cacheEntry);
					cacheAdded = true;
				} else if (type == 1241) {
					RenderSettings featureEntry = (RenderSettings) loader.resultItems.elementAt(i);
					TileManager.cacheRecord(featureEntry);
					dataAdded = true;
				} else {
					GridTile tileEntry = (GridTile) loader.resultItems.elementAt(i);
					boolean overlay = false;
					// Type 1235 is cached as an overlay tile; any other type reaching this branch
					// is cached as a plain tile.
					if (type == 1235) {
						overlay = true;
						tilesAdded = true;
					} else {
						featureAdded = true;
					}
					TileManager.cacheTile(tileEntry, overlay);
				}
			}
			// Each event fires at most once per stop, however many items of that kind arrived, in
			// the fixed order 1007, 1005, 1002, 1003.
			if (listener != null) {
				if (dataAdded) listener.onEvent(this, 1007);
				if (cacheAdded) listener.onEvent(this, 1005);
				if (featureAdded) listener.onEvent(this, 1002);
				if (tilesAdded) listener.onEvent(this, 1003);
			}
		} catch (Exception e) {}
	}

	public final long onError(TxNode node, int errorCode) {
		// Every error raises the same event 1006, whatever the error code, and the returned 0 does
		// not vary.
		if (listener != null) listener.onEvent(this, 1006);
		return 0;
	}

	public final void setListener(NavHandler listener) {
		this.listener = listener;
	}

	public final NavHandler getListener() {
		return listener;
	}

	public final void flush() {
		loader.buildPackets();
	}
}
