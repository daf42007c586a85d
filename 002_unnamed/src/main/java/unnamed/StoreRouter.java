/*
 * Fans map objects out to three Callback handlers, a RouteLabeler, a PolylineLabelPlacer and a
 * LabelPlacer, and collects their results. configure sets the three use flags that put and get
 * consult, and forwards the Reply and painter to each enabled handler. put sends RecordEntry
 * objects only to the route handler and all other objects to the history and cache handlers. get
 * joins the enabled handlers' query results; only get is synchronized.
 */
package unnamed;

import java.util.Vector;

public final class StoreRouter {
    public Callback historyStore;
    public Callback cacheStore;
    public Callback routeStore;
    public boolean useHistory;
    public boolean useCache;
    public boolean useRoute;

    /**
     * After construction all three handlers exist and all flags are false, so put and get do
     * nothing until configure enables some.
     */
    public StoreRouter() {
        this.historyStore = null;
        this.cacheStore = null;
        this.routeStore = null;
        this.useHistory = false;
        this.useCache = false;
        this.useRoute = false;
        this.historyStore = new RouteLabeler();
        this.cacheStore = new PolylineLabelPlacer();
        this.routeStore = new LabelPlacer();
    }

    // sets which handlers are active and passes the request to each active one.
    public final void configure(Reply reply, OverlayPainter painter, boolean storeHistory, boolean storeCache, boolean storeRoute) {
        this.useHistory = storeHistory;
        this.useCache = storeCache;
        this.useRoute = storeRoute;
        if (this.useHistory) {
            this.historyStore.handleRequest(reply, painter);
        }

        if (this.useCache) {
            this.cacheStore.handleRequest(reply, painter);
        }

        if (this.useRoute) {
            this.routeStore.handleRequest(reply, painter);
        }

    }

    // routes the object to the active handlers based on its type.
    public final void put(Object obj) {
        Callback store;
        // A RecordEntry never reaches the history or cache handler; with route disabled it is
        // dropped.
        if (obj instanceof RecordEntry) {
            if (!this.useRoute) {
                return;
            }

            store = this.routeStore;
        } else {
            // Other objects can go to both the history and cache handlers, history first.
            if (this.useHistory) {
                this.historyStore.handleObject(obj);
            }

            if (!this.useCache) {
                return;
            }

            store = this.cacheStore;
        }

        store.handleObject(obj);
    }

    // merges the results of each active handler into one vector, or null when there are none.
    public final synchronized Vector get(Object query, OverlayPainter painter) {
        // Results are appended in a fixed order: route, then history, then cache. Example: route
        // gives 2 items, history null and cache 3, so the vector holds 5 with route's two first.
        if (!this.useRoute && !this.useHistory && !this.useCache) {
            return null;
        } else {
            Vector aggregated = new Vector();
            Vector results;
            int index;

            if (this.useRoute && (results = this.routeStore.queryItems(query, painter)) != null) {
                for (index = 0; index < results.size(); ++index) {
                    aggregated.addElement(results.elementAt(index));
                }
            }

            if (this.useHistory && (results = this.historyStore.queryItems(query, painter)) != null) {
                for (index = 0; index < results.size(); ++index) {
                    aggregated.addElement(results.elementAt(index));
                }
            }

            if (this.useCache && (results = this.cacheStore.queryItems(query, painter)) != null) {
                for (index = 0; index < results.size(); ++index) {
                    aggregated.addElement(results.elementAt(index));
                }
            }

            // An empty combined vector comes back as null, so callers see null both when nothing
            // is enabled and when nothing matched.
            return aggregated.size() != 0 ? aggregated : null;
        }
    }
}
