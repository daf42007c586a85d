/*
 * Issues route, place-search and place-list requests through a CommandEncoder and reacts in onStop
 * according to which command finished. Results are stored in this SettingsStore under shared keys,
 * partly from RouteNavigationPage and partly its own two static keys, and the listener learns what
 * happened through numbered onEvent codes. Stored place lists in PrefStore are merged with or
 * extended by server replies. requestRoute can first obtain a start point from GPS, and load then
 * continues the route request. Some replies depend on fields set when the request was made, such
 * as the keyword and the name.
 */
package unnamed;

import java.util.Vector;

/**
 * Sends route and place requests through routeModel, then publishes results under shared keys and
 * signals the session with onEvent codes.
 */
public final class RemoteSearch extends SettingsStore implements Loader
{
    /**
     * Sends requests and, once they finish, holds the reply fields that onStop reads.
     */
    private CommandEncoder routeModel;
    /**
     * Start point for the next route request, set by requestRoute or by load.
     */
    private Element currentRoute;
    private Element destination;
    /**
     * Code from the last onTick, kept for the listener that receives event -6.
     */
    public int errorCode;
    /**
     * Last search text, passed back with route-search results.
     */
    private String keyword;
    public static Object ADD_KEY;
    public static Object UPDATE_KEY;
    /**
     * Set only when a route is requested without a start point, so cancelRequests can mark that
     * fetch cancelled.
     */
    public DataFetcher gpsTask = null;
    /**
     * True after a search returned several matches, so the next single match is also added to
     * PrefStore's cities.
     */
    public boolean multiSelect = false;
    /**
     * Name from the last requestPosition; empty means none, which changes both how the point is
     * named and which event onStop raises.
     */
    private String name = "";
    
    public RemoteSearch(final NavHandler session) {
        super(session);
        this.routeModel = new CommandEncoder(this, AppInfo.getInstance());
    }
    
    /**
     * Dispatches on the command of the finished request. Status 64 is the case that carries a
     * reply, and commands not listed here are ignored.
     */
    @Override
    public final void onStop(final int status) {
        switch (((ServerRequest)this.routeModel).command) {
            case 19: {
                // Results reach the listener only when the list is non-empty; any other outcome is
                // dropped without an event, as for command 20.
                if (status == 64 && this.routeModel.types19 != null && this.routeModel.types19.size() > 0) {
                    ((RouteNavigationPage)this.listener).onResults(this.routeModel.types19, 3, false, this.keyword);
                    break;
                }
                break;
            }
            case 20: {
                if (status == 64 && this.routeModel.types20 != null && this.routeModel.types20.size() > 0) {
                    ((RouteNavigationPage)this.listener).onResults(this.routeModel.types20, 2, true, this.keyword);
                    break;
                }
                break;
            }
            case 211: {
                if (status == 64) {
                    final Element point = new Element();
                    // The reply's sizeX and sizeY become the point's latitude and longitude.
                    point.latitude = this.routeModel.sizeX;
                    point.longitude = this.routeModel.sizeY;
                    // The point is named only when requestPosition supplied a non-empty name.
                    if (this.name.length() > 0) {
                        point.name = this.name;
                    }
                    // ADD_KEY holds the point for whoever handles event 20.
                    this.put(RemoteSearch.ADD_KEY, point);
                    this.listener.onEvent(this, 20);
                    break;
                }
                // On any other status the stored update value is replaced by the reply's name, or
                // just cleared when that name is null; event 19 follows a named request, 21 an
                // unnamed one.
                this.remove(RemoteSearch.UPDATE_KEY);
                if (this.routeModel.name != null) {
                    this.put(RemoteSearch.UPDATE_KEY, this.routeModel.name);
                }
                if (this.name.length() > 0) {
                    this.listener.onEvent(this, 19);
                    break;
                }
                this.listener.onEvent(this, 21);
                break;
            }
            case 60: {
                if (status == 64) {
                    // Both sets are read from the reply before merging: the second set updates the
                    // primary list and the first set the other list, then event 7 is raised;
                    // failure raises event 8.
                    final Element[] secondItems = this.routeModel.secondItems;
                    final String[] secondValues = this.routeModel.secondValues;
                    final long secondId = this.routeModel.secondId;
                    final int secondFlags = this.routeModel.secondFlags;
                    final Element[] firstItems = this.routeModel.firstItems;
                    final String[] firstValues = this.routeModel.firstValues;
                    final long firstId = this.routeModel.firstId;
                    final int flags = this.routeModel.flags;
                    this.updateList(secondItems, secondValues, true, secondId, secondFlags);
                    this.updateList(firstItems, firstValues, false, firstId, flags);
                    this.listener.onEvent(this, 7);
                    break;
                }
                this.listener.onEvent(this, 8);
                break;
            }
            case 62: {
                if (status == 64) {
                    // Replies to 62 and 61 only append items, to the primary and the other list
                    // respectively, and raise no event.
                    saveList(this.routeModel.items62, true);
                    break;
                }
                break;
            }
            case 61: {
                if (status == 64) {
                    saveList(this.routeModel.items61, false);
                    break;
                }
                break;
            }
            case 212: {
                if (status == 64) {
                    // The reply's notes are stored under busResultKey before event 26.
                    this.put(RouteNavigationPage.busResultKey, this.routeModel.notes);
                    this.listener.onEvent(this, 26);
                    break;
                }
                this.listener.onEvent(this, 27);
                break;
            }
            case 213: {
                if (status == 64) {
                    // Success stores label2 as the user id in PrefStore; otherwise label2 is kept
                    // under UPDATE_KEY for the listener.
                    PrefStore.userId = this.routeModel.label2;
                    this.listener.onEvent(this, 22);
                    break;
                }
                this.put(RemoteSearch.UPDATE_KEY, this.routeModel.label2);
                this.listener.onEvent(this, 23);
                break;
            }
            case 13: {
                if (status == 64) {
                    // a single match is taken directly, several are offered for selection
                    if (this.routeModel.entries.size() == 1) {
                        final Element selected = (Element)this.routeModel.entries.elementAt(0);
                        this.put(RouteNavigationPage.currentPointKey, selected);
                        this.listener.onEvent(this, 11);
                        // A single match that follows a multi-match list is also recorded as a
                        // city, and the flag is reset either way.
                        if (this.multiSelect) {
                            PrefStore.addCity(selected);
                        }
                        this.multiSelect = false;
                        break;
                    }
                    this.put(RouteNavigationPage.routeListKey, this.routeModel.entries);
                    this.listener.onEvent(this, 10);
                    this.multiSelect = true;
                    break;
                }
                else if (status == 65) {
                    // Status 65 stores the reply's name as the error text.
                    this.put(RouteNavigationPage.errorKey, this.routeModel.name);
                    this.listener.onEvent(this, 6);
                    this.multiSelect = false;
                    break;
                }
                else {
                    // No point is passed, so saveEntry only clears the history and error keys and
                    // the message is not kept.
                    this.saveEntry(new StringBuffer().append("AC : Unhandled status = ").append(status).toString(), null);
                    this.multiSelect = false;
                    break;
                }
            }
        }
    }
    
    @Override
    public final void onTick(final int errorCode) {
        this.errorCode = errorCode;
        this.listener.onEvent(this, -6);
    }
    
    /**
     * Flushes cached requests, marks the settings dirty and flags a pending GPS fetch as
     * cancelled; the fetch object stays referenced.
     */
    @Override
    public final void cancelRequests() {
        ServerRequest.flushCache();
        SettingsStore.dirty = true;
        if (this.gpsTask != null) {
            this.gpsTask.cancelled = true;
        }
    }
    
    private void saveEntry(final String message, final Element point) {
        // A missing point, or one at latitude and longitude 0, clears both keys instead of storing
        // the message.
        if (point == null || (point.latitude == 0 && point.longitude == 0)) {
            this.remove(RouteNavigationPage.historyKey);
            this.remove(RouteNavigationPage.errorKey);
            return;
        }
        this.put(RouteNavigationPage.errorKey, message);
        this.put(RouteNavigationPage.historyKey, point);
    }
    
    /**
     * Clears multiSelect and sends the point stored under currentPointKey along with the flag.
     */
    public final void requestAddress(final boolean flag) {
        this.multiSelect = false;
        final Element element = (Element)this.get(RouteNavigationPage.currentPointKey);
        this.routeModel.sendFlag(element, flag);
    }
    
    /**
     * The lowest notes id among the stored places, ignoring -1, is sent with the query. Example:
     * notes 5, -1 and 3 send "3"; no stored places send "-1"; places whose notes are all -1 send
     * Integer.MAX_VALUE as text. Each notes must parse as an int, or parseInt throws
     * NumberFormatException.
     */
    public final void search(final String keyword, final int type, final boolean primary) {
        this.keyword = keyword;
        // An empty keyword sends nothing, but it is still stored for onResults.
        if (this.keyword == null || this.keyword.length() == 0) {
            return;
        }
        String lowestId = "-1";
        Object notes = null;
        final Vector places = PrefStore.getPlaces(primary);
        if (places != null && places.size() > 0) {
            int lowest = Integer.MAX_VALUE;
            for (int i = places.size() - 1; i >= 0; --i) {
                notes = ((Element)places.elementAt(i)).notes;
                final int value;
                if ((value = Integer.parseInt((String) notes)) != -1 && lowest > value) {
                    lowest = value;
                }
            }
            lowestId = String.valueOf(lowest);
        }
        this.routeModel.sendStatus(keyword, type, lowestId, primary);
    }
    
    /**
     * Matching places, without state 2, in stored order. In the primary list, current places go
     * to the front, the later ones ahead of the earlier ones. Empty text matches everything.
     */
    public static Vector loadPlaces(final String text, final boolean primary) {
        final Vector<Element> result = new Vector<Element>();
        new Vector();
        Object o = null;
        final Vector places = PrefStore.getPlaces(primary);
        if (text == null || text.length() == 0) {
            for (int i = 0; i < places.size(); ++i) {
                final Element element = (Element)places.elementAt(i);
                if (element.state != 2) {
                    if (primary && PrefStore.isCurrent(element)) {
                        result.insertElementAt((Element)element, 0);
                    }
                    else {
                        result.addElement(element);
                    }
                }
            }
            return result;
        }
        // Same state and current-place rules as the empty-text branch, applied after containsText
        // has filtered.
        for (int j = 0; j < places.size(); ++j) {
            final Element element;
            if ((element = (Element)places.elementAt(j)).containsText(text)) {
                if (element.state != 2) {
                    if (primary && PrefStore.isCurrent(element)) {
                        result.insertElementAt((Element)element, 0);
                    }
                    else {
                        result.addElement(element);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Always returns -1. Errors for commands 19 and 20 are swallowed, 60 raises event 8 as a
     * failed onStop would, and the rest go to the inherited handler.
     */
    @Override
    public final long onError(final TxNode node, final int code) {
        if (node != null && node.getChildCount() > 0 && (node.getChild(0).getFirstValue() == 20 || node.getChild(0).getFirstValue() == 19)) {
            return -1L;
        }
        if (node != null && node.getChildCount() > 0 && node.getChild(0).getFirstValue() == 60) {
            this.listener.onEvent(this, 8);
            return -1L;
        }
        super.onError(node, code);
        return -1L;
    }
    
    /**
     * Nothing is sent without a device id. Each list is split by state: states 1 and 3 send
     * whole elements, state 2 sends only its notes id, and other states are skipped. Walking
     * backward puts each vector in reverse stored order.
     */
    public final void loadRecords() {
        if (AppInfo.getInstance().getDeviceId().length() == 0) {
            return;
        }
        // The primary list's time and places are gathered first, but sendRanges receives the other
        // list's values first.
        final long time = PrefStore.getTime(true);
        final Vector<Element> typeOnePlaces = new Vector<Element>();
        final Vector<String> typeTwoIds = new Vector<String>();
        final Vector<Element> typeThreePlaces = new Vector<Element>();
        final Vector places = PrefStore.getPlaces(true);
        Object o = null;
        if (places != null && places.size() > 0) {
            for (int i = places.size() - 1; i >= 0; --i) {
                final Element element = (Element)places.elementAt(i);
                switch (element.state) {
                    case 1: {
                        typeOnePlaces.addElement(element);
                        break;
                    }
                    case 2: {
                        typeTwoIds.addElement((String)(Object)element.notes);
                        break;
                    }
                    case 3: {
                        typeThreePlaces.addElement(element);
                        break;
                    }
                }
            }
        }
        final long otherTime = PrefStore.getTime(false);
        final Vector<Element> otherTypeOnePlaces = new Vector<Element>();
        final Vector<String> otherTypeTwoIds = new Vector<String>();
        final Vector<Element> otherTypeThreePlaces = new Vector<Element>();
        final Vector otherPlaces;
        if ((otherPlaces = PrefStore.getPlaces(false)) != null && otherPlaces.size() > 0) {
            for (int j = otherPlaces.size() - 1; j >= 0; --j) {
                final Element element = (Element)otherPlaces.elementAt(j);
                switch (element.state) {
                    case 1: {
                        otherTypeOnePlaces.addElement(element);
                        break;
                    }
                    case 2: {
                        otherTypeTwoIds.addElement((String)(Object)element.notes);
                        break;
                    }
                    case 3: {
                        otherTypeThreePlaces.addElement(element);
                        break;
                    }
                }
            }
        }
        // The encoder is reset before the combined ranges are sent.
        this.routeModel.reset();
        this.routeModel.sendRanges(otherTime, otherTypeOnePlaces, otherTypeTwoIds, otherTypeThreePlaces, time, typeOnePlaces, typeTwoIds, typeThreePlaces);
    }
    
    /**
     * Merges a server update into one stored list. Keep states 0, 1 and 3, drop entries whose
     * notes appears in removedIds, then put the new items in front. An empty result is not saved;
     * the time always is.
     */
    private void updateList(final Element[] items, final String[] removedIds, final boolean primary, final long time, final int total) {
        int freeSlots = 100;
        Object notes = null;
        Vector places = PrefStore.getPlaces(primary);
        if (places != null && places.size() > 0) {
            for (int i = places.size() - 1; i >= 0; --i) {
                final Element element = (Element)places.elementAt(i);
                // Only states 0, 1 and 3 survive; removing from the end keeps the indexes still to
                // visit valid.
                if (element.state != 0 && element.state != 1 && element.state != 3) {
                    places.removeElementAt(i);
                }
            }
        }
        if (places != null && places.size() > 0 && removedIds != null && removedIds.length > 0) {
            for (int j = places.size() - 1; j >= 0; --j) {
                final Element element = (Element)places.elementAt(j);
                int k = 0;
                while (k < removedIds.length) {
                    // removedIds entries must be non-null; a match drops the place and stops
                    // comparing for it.
                    if (removedIds[k].equals(element.notes)) {
                        places.removeElementAt(j);
                        break;
                    }
                    else {
                        ++k;
                    }
                }
            }
        }
        if (items != null && items.length > 0) {
            if (places == null) {
                places = new Vector();
            }
            // new items replace older entries of state 1 and 3 and go to the front
            for (int i = items.length - 1; i >= 0; --i) {
                // Walking items backward and inserting at index 0 leaves them at the front in
                // their given order: items A and B become A, B, followed by the kept places.
                removeMatching(places, items[i], 1);
                removeMatching(places, items[i], 3);
                places.insertElementAt(items[i], 0);
            }
        }
        int storedCount = 0;
        if (places != null && places.size() > 0) {
            PrefStore.savePlaces(places, primary);
            freeSlots = 100 - places.size();
            storedCount = places.size();
        }
        PrefStore.saveTime(time, primary);
        if (freeSlots > 0 && total > storedCount && places != null && places.size() > 0) {
            int lowest = Integer.MAX_VALUE;
            for (int i = places.size() - 1; i >= 0; --i) {
                notes = ((Element)places.elementAt(i)).notes;
                final int value;
                if (lowest > (value = Integer.parseInt((String)notes)) && value != -1) {
                    lowest = value;
                }
            }
            String.valueOf(lowest);
        }
    }
    
    /**
     * Appends items after the stored entries, keeping duplicates, and saves the result; with no
     * stored list a new vector is started. items must be non-null.
     */
    private static void saveList(final Vector items, final boolean primary) {
        Object obj = null;
        Vector places;
        if ((places = PrefStore.getPlaces(primary)) == null) {
            places = new Vector<Element>();
        }
        for (int i = 0; i < items.size(); ++i) {
            places.addElement(items.elementAt(i));
        }
        PrefStore.savePlaces(places, primary);
    }
    
    /**
     * Removes only the first element with that state that matches target.
     */
    private static void removeMatching(final Vector list, final Element target, final int subtype) {
        if (list == null || list.size() == 0 || target == null) {
            return;
        }
        Element candidate = null;
        for (int i = 0; i < list.size(); ++i) {
            if ((candidate = (Element)list.elementAt(i)).state == subtype && candidate.matches(target)) {
                list.removeElement(candidate);
                return;
            }
        }
    }
    
    @Override
    public final void reload() {
        this.routeModel.sendClear();
    }
    
    /**
     * An empty or null result raises event 25 and stores a null point under ADD_KEY; the route
     * request still follows with that start.
     */
    @Override
    public final void load(final Vector results) throws Exception {
        Element point = null;
        if (results != null && results.size() != 0) {
            // A non-empty result only signals success; the position comes from the first candidate
            // of getEntries(1).
            final GpsFix gpsFix = (GpsFix)ListCache.mainCanvas.getEntries(1).firstElement();
            (point = new Element()).latitude = gpsFix.latitude;
            point.longitude = gpsFix.longitude;
        }
        else {
            this.listener.onEvent(this, 25);
        }
        this.put(RemoteSearch.ADD_KEY, point);
        this.currentRoute = point;
        this.requestRoutes();
    }
    
    /**
     * Completion without a result reports the same event 25 as an empty load.
     */
    @Override
    public final void finish() throws Exception {
        this.listener.onEvent(this, 25);
    }
    
    /**
     * The name is kept so the 211 reply can label the point and choose its event.
     */
    public final void requestPosition(final String name) {
        this.name = name;
        this.routeModel.sendName(name);
    }
    
    /**
     * destination is stored before the start check so it is kept while a GPS fetch runs.
     */
    public final void requestRoute(final Element currentRoute, final Element destination) {
        this.destination = destination;
        if (currentRoute == null) {
            // no start point given: obtain one from GPS first
            NavHandler.showToast("获取GPS...");
            // gpsTask is kept so cancelRequests can flag it; the route is not requested here.
            this.gpsTask = new DataFetcher(this, 1);
            return;
        }
        this.currentRoute = currentRoute;
        this.requestRoutes();
    }
    
    /**
     * Refreshes the view and shows a progress toast before sending the start and destination pair.
     */
    private void requestRoutes() {
        NavHandler.refreshView();
        NavHandler.showToast("获取公交车路线");
        this.routeModel.sendPair(this.currentRoute, this.destination);
    }
    
    static {
        // Fresh objects serve as identity keys, so they cannot equal any other key.
        ADD_KEY = new Object();
        UPDATE_KEY = new Object();
    }
}
