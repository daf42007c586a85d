/*
 * Part of the navigation server's stand-in (see NavigationServer): each account's favourites
 * and recent places, kept in memory while the stand-in runs. The client synchronises a list with
 * command 60 (RemoteSearch.loadRecords/updateList): it sends the time of its last sync, the places
 * it added (state 1, child 103) and changed (state 3, child 105) and the ids of those it deleted
 * (child 104); the answer holds what changed since that time, as the stored places (state 0, id
 * in notes) and the ids removed, with the new time and the count of places. The time is this
 * store's revision, counting every change.
 */
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Element;
import unnamed.TxNode;

final class PlaceStore {
	static final int RECENT = 112, FAVOURITE = 111;
	static final int ADDED = 103, REMOVED = 104, CHANGED = 105;

	private static final class Entry {
		Element place;
		long revision;
		boolean removed;
	}

	/** Phone number and list tag to the list's places. */
	private final Map<String, List<Entry>> lists = new HashMap<String, List<Entry>>();
	private long revision;
	private int lastId;

	private List<Entry> list(String phone, int tag) {
		String key = phone + "/" + tag;
		if (!lists.containsKey(key)) {
			lists.put(key, new ArrayList<Entry>());
		}
		return lists.get(key);
	}

	private Entry find(List<Entry> list, String id) {
		for (Entry entry : list) {
			if (entry.place.notes.equals(id)) {
				return entry;
			}
		}
		return null;
	}

	/** Applies one list of a sync request (tag 112 or 111) and answers it. */
	synchronized TxNode sync(String phone, TxNode request) {
		int tag = (int) request.getValue(0);
		long since = request.getValue(1);
		List<Entry> list = list(phone, tag);
		for (int i = 0; i < request.getChildCount(); i++) {
			TxNode part = request.getChild(i);
			int kind = (int) part.getValue(0);
			for (int j = 0; kind != REMOVED && j < part.getChildCount(); j++) {
				Element place = Element.fromNode(part.getChild(j));
				Entry entry = kind == CHANGED ? find(list, place.notes) : null;
				if (entry == null) {
					entry = new Entry();
					place.notes = String.valueOf(++lastId);
					list.add(entry);
				}
				place.state = 0;
				entry.place = place;
				entry.revision = ++revision;
			}
			for (int j = 0; kind == REMOVED && j < part.getMessageCount(); j++) {
				Entry entry = find(list, part.getMessage(j));
				if (entry != null) {
					entry.removed = true;
					entry.revision = ++revision;
				}
			}
		}
		TxNode places = node(ADDED), removed = node(REMOVED);
		int count = 0;
		for (Entry entry : list) {
			count += entry.removed ? 0 : 1;
			if (entry.revision > since && entry.removed) {
				removed.addMessage(entry.place.notes);
			} else if (entry.revision > since) {
				places.addChild(entry.place.toNode());
			}
		}
		TxNode answer = node(tag);
		answer.setValue(revision);
		answer.setValue(count);
		answer.addChild(places);
		answer.addChild(removed);
		return answer;
	}

	/** The stored places of a list whose name holds the keyword, older than the id given (-1: all). */
	synchronized List<Element> search(String phone, int tag, String keyword, int below) {
		List<Element> found = new ArrayList<Element>();
		for (Entry entry : list(phone, tag)) {
			if (!entry.removed && entry.place.name.contains(keyword)
					&& (below == -1 || Integer.parseInt(entry.place.notes) < below)) {
				found.add(entry.place);
			}
		}
		return found;
	}

	private static TxNode node(int tag) {
		TxNode node = new TxNode();
		node.setValue(tag);
		return node;
	}
}
