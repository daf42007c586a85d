/*
 * Drives a navigation map view. A constructor builds a LocationTracker either from the first
 * cached GPS entry or from a given point; without a cached fix it starts a DataFetcher and waits
 * for the Loader callbacks. The map screen is created lazily and tagged with its selection id, and
 * dispatchAction routes soft-key commands by that tag, mostly into LocationTracker zooms, moves
 * and refreshes. While active, the instance is the listener of the tile loader's DataStore, whose
 * events arrive through onEvent. A 30-second TimerQueue entry is scheduled when the map screen is
 * created and cancelled on most exits and on several events.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class NavigationMapScreen extends NavHandler implements Loader, Lifecycle {

    /**
     * Stamped on every dispatched command and on navigation restart.
     */
    public long lastActivityTime;
    public LocationTracker state;
    public boolean needsRefresh = false;
    private int retryCount = 0;
    /**
     * Pending GPS fetch; it is marked cancelled and cleared on teardown, and replaced when finish
     * retries.
     */
    private DataFetcher gpsLocator = null;
    /**
     * Created lazily by getMapScreen; teardown and the back command null it so the next request
     * builds a new one. buildMenu dereferences it, so it must exist before any menu is built.
     */
    private KeyRepeatScreen mapScreen;

    static {
        // Initialises the shared timer queue.
        TimerQueue.getInstance();
    }

    /**
     * Menu labels reused by buildMenu and createScreen.
     */
    public static String followMapText = "\u968f\u884c\u5730\u56fe";
    public static String saveFavoriteText = "\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf";
    public static String setDestinationText = "\u8bbe\u4e3a\u76ee\u7684\u5730";
    private static String setOriginText = "\u8bbe\u4e3a\u59cb\u53d1\u5730";
    private static String setWaypointText = "\u8bbe\u4e3a\u9014\u7ecf\u70b9";
    private static String setReferenceText = "\u8bbe\u4e3a\u53c2\u8003\u70b9";

    public boolean followMode = false;
    public boolean paused = false;
    /**
     * Cleared the first time a missing-route-info event is handled; nothing in this class sets it
     * back, so that warning appears at most once.
     */
    private boolean routeInfoAvailable = true;
    /**
     * Set when follow mode is switched on under the restriction check; the next command 3 then
     * leaves follow mode instead of leaving the screen.
     */
    private boolean pendingFollowExit = false;
    /**
     * Holds the result of the restriction call, so the zoom tip keeps being offered until that
     * call returns true.
     */
    private boolean tipShown = false;
    /**
     * Remembers that the spinner was shown, so the next position event hides it.
     */
    private boolean gpsWarned = false;

    /**
     * Acts as teardown: stops the pending fetch, unregisters from the DataStore (which flushes it)
     * and stops key repeat before discarding the map screen.
     */
    public final void onShow() {
        if (gpsLocator != null) {
            gpsLocator.cancelled = true;
            gpsLocator = null;
        }
        detachFromDisplay();
        if (mapScreen != null) {
            mapScreen.stopRepeating();
            mapScreen = null;
        }
    }

    public final void onKey(int key) {
        switch (key) {
        // Key -4 tears everything down and passes -4 up to the parent.
        case -4:
            popAll();
            onShow();
            parent.onKey(-4);
            return;
        case -2:
            // Key -2 re-registers only while this instance is still the DataStore's listener;
            // otherwise it behaves like -4.
            if (isActiveScreen())
                attachToDisplay();
            else {
                popAll();
                onShow();
                parent.onKey(-4);
            }
            return;
        default:
            return;
        }
    }

    public final void dispatchAction(BaseScreen screen, int command) {
        lastActivityTime = System.currentTimeMillis();
        // Command 3 is handled before the tag switch, so it works on any screen; both branches
        // cancel the timer.
        if (command == 3) {
            if (pendingFollowExit) {
                followMode = false;
                buildMenu(state.mode);
                TileManager.resetTileCache();
                refreshView();
                pendingFollowExit = false;
            } else {
                if (gpsLocator != null)
                    gpsLocator.cancelled = true;
                refreshView();
                parent.onKey(-3);
            }
            TimerQueue.getInstance().cancel(this);
            return;
        }
        // The tag set in createScreen picks the command table: 1 for the map screen, 2 for the
        // name dialog.
        switch (screen.pendingCommandId) {
        case 1:
            switch (command) {
            // -107 and -106 are the two choices of the dialog built in cancel: -107 leaves the
            // screen, -106 re-arms the 30-second timer.
            case -107:
                TimerQueue.getInstance().cancel(this);
                detachFromDisplay();
                state.stop();
                popOne();
                refreshDisplay();
                return;
            case 2:
                // Back leaves the screen unless tracking mode is active and not yet restored; in
                // that case it forces an update and restarts the tracker thread instead.
                if (state.mode != LocationTracker.MODE_TRACK || state.restored) {
                    TimerQueue.getInstance().cancel(this);
                    detachFromDisplay();
                    state.stop();
                    if (mapScreen != null) {
                        mapScreen.stopRepeating();
                        mapScreen = null;
                    }
                    popOne();
                    refreshDisplay();
                    return;
                } else {
                    state.forceUpdate = true;
                    state.startThread();
                    return;
                }
            case -106:
                TimerQueue.getInstance().schedule(this, 30000L);
                return;
            case 150:
                // 150 and 151 offer a key tip, then fall through to the plain zoom commands 5601
                // and 5602; the menu is rebuilt after each zoom.
                if (!tipShown)
                    tipShown = AppInfo.handleRestriction(10, "\u6309'1'\u952e\u653e\u5927\u5730\u56fe,\u6309'3'\u952e\u7f29\u5c0f\u5730\u56fe", screen);
                // fall through
            case 5601:
                state.zoomOut();
                buildMenu(state.mode);
                return;
            case 151:
                if (!tipShown)
                    tipShown = AppInfo.handleRestriction(10, "\u6309'1'\u952e\u653e\u5927\u5730\u56fe,\u6309'3'\u952e\u7f29\u5c0f\u5730\u56fe", screen);
                // fall through
            case 5602:
                state.zoomIn();
                buildMenu(state.mode);
                return;
            case 5611:
                state.moveForward();
                return;
            case 5612:
                state.moveBackward();
                return;
            case 5613:
                state.moveLeft();
                return;
            case 5614:
                state.moveRight();
                return;
            case 152:
                restartNavigation();
                return;
            case 28:
                detachFromDisplay();
                state.stop();
                popAll();
                // Hands the current point to a new RouteNavigationPage and triggers it with the
                // minimum int key; type 3 points are flagged as already counted.
                RouteNavigationPage rp;
                (rp = new RouteNavigationPage(this, 4)).saveState();
                rp.savePoint(state.getCurrentPoint());
                if (state.getCurrentPoint().type == 3)
                    rp.statsCounted = true;
                rp.handleKeyAction(-2147483648);
                return;
            case 30:
                needsRefresh = false;
                // Levels above 4 fall back to 1, matching the cap of 4 that createScreen applies
                // outside point and current-location modes.
                if (state.zoomLevel > 4)
                    state.zoomLevel = 1;
                buildMenu(state.mode);
                state.refresh();
                return;
            case 32:
                pushScreen(2);
                refreshDisplay();
                return;
            case 120:
                followMode = !followMode;
                buildMenu(state.mode);
                // Turning follow mode on, when the restriction check returns false and tracking
                // isn't paused, arms pendingFollowExit and shows the route image.
                if (followMode && !AppInfo.handleRestriction(5, null, mapScreen) && !paused) {
                    pendingFollowExit = true;
                    showRouteImage();
                }
                state.refresh();
                return;
            case 211:
                String content = "\u60a8\u786e\u8ba4\u8981\u9000\u51fa\u5bfc\u822a\u754c\u9762\u5e76\u8fd4\u56de\u5230\u9996\u9875\u5417\uff1f";
                // Confirmation dialog whose two choices map to commands -211 and 19.
                sendData(content, new int[] {
                    18, 19
                }, new int[] {
                    -211, 19
                }, false);
                return;
            case 156:
                // Acts only when opened from a RouteNavigationPage: the point is saved on that
                // page and the grandparent receives key 219.
                if (parent instanceof RouteNavigationPage) {
                    detachFromDisplay();
                    state.stop();
                    popAll();
                    RouteNavigationPage page;
                    (page = (RouteNavigationPage)parent).savePoint(state.getCurrentPoint());
                    parent.parent.onKey(219);
                    return;
                }
                return;
            default:
                return;
            }
        case 2:
            switch (command) {
            case 4:
                NameInputScreen dialog;
                // A missing or blank name shows a message and keeps the dialog open.
                if ((dialog = (NameInputScreen)screen).getName() == null || dialog.getName().trim().length() < 1) {
                    screen.showText("\u4e0d\u80fd\u4e3a\u7a7a,\u8bf7\u8f93\u5165");
                    return;
                }
                GpsFix position = state.position;
                String name = dialog.getName().trim();
                if (name == null || name.equals(""))
                    return;
                Element e0 = new Element();
                e0.name = name;
                e0.latitude = position.latitude;
                e0.longitude = position.longitude;
                e0.type = 3;
                boolean exists;
                // A duplicate name is refused, and the dialog selects its first item so the user
                // can enter another.
                if (exists = PrefStore.containsPlaceName(e0.name)) {
                    ((PagedMenuScreen)screen).selectItem(0);
                    screen.showText("\u8be5\u540d\u79f0\u5df2\u5b58\u5728,\u8bf7\u4f7f\u7528\u5176\u5b83\u540d\u79f0");
                    return;
                } else
                if (PrefStore.addPlace(e0, true)) {
                    String label = (new StringBuffer()).append("\u5730\u5740:").append(PrefStore.dateKey).append("-").append(PrefStore.dayCounter).toString();
                    // The counter advances only after a successful save.
                    PrefStore.dayCounter++;
                    popOne();
                    refreshDisplay();
                    Displayable d;
                    // After popping, the confirmation list goes to whichever screen is now
                    // current, if it is a BaseScreen.
                    if ((d = currentDisplayable()) instanceof BaseScreen)
                        ((BaseScreen)d).showList("\u5df2\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf\u4e2d", 2);
                    return;
                } else {
                    screen.showText("\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                    return;
                }
            case 2:
                popOne();
                refreshDisplay();
                return;
            default:
                return;
            }
        default:
            return;
        }
    }

    public final void onEvent(ObjectCache host, int event) {
        // Events from a DataStore go to handleStateEvent; the rest are GPS status codes.
        if (host != null && host instanceof DataStore) {
            handleStateEvent(event);
            return;
        }
        // Event 1 shows the spinner on the map screen, or a message on any other screen; event 2
        // hides that spinner and applies position quality and negated heading.
        if (event == 1) {
            Displayable d;
            if ((d = ScreenStack.peekScreen()) instanceof KeyRepeatScreen) {
                ((KeyRepeatScreen)d).setSpinnerVisible(true);
                gpsWarned = true;
            } else {
                sendMessage("GPS\u4fe1\u53f7\u5f31,\u8bf7\u79fb\u81f3\u5f00\u9614\u5730\u91cd\u8bd5");
            }
            return;
        }
        if (event == 2) {
            Displayable d;
            if ((d = ScreenStack.peekScreen()) instanceof KeyRepeatScreen) {
                KeyRepeatScreen km;
                km = (KeyRepeatScreen)d;
                if (gpsWarned) {
                    km.setSpinnerVisible(false);
                    gpsWarned = false;
                }
                km.setOffset(state.position.quality, 0 - state.position.heading);
            }
        }
    }

    public final void cancel() {
        BaseScreen current;
        // The retry/leave dialog appears only when the top screen carries tag 1; the top screen is
        // cast to BaseScreen without a check.
        if ((current = (BaseScreen)ScreenStack.peekScreen()).pendingCommandId == 1) {
            sendData("\u670d\u52a1\u5668\u8fde\u63a5\u5931\u8d25,\u8bf7\u7a0d\u540e\u91cd\u8bd5", new int[] {
                12, 3
            }, new int[] {
                -106, -107
            }, true);
        }
    }

    public final void awaitMillis(long millis) {}

    public NavigationMapScreen(NavHandler nav) {
        super(nav);
        Vector data;
        // With a cached fix the map starts at once; otherwise a toast is shown and a fetcher is
        // started, and load later repeats the cached-fix startup.
        if ((data = ListCache.mainCanvas.getEntries(1)) != null && data.size() > 0) {
            GpsFix locationPoint;
            locationPoint = (GpsFix)data.firstElement();
            state = new LocationTracker(this, locationPoint.latitude, locationPoint.longitude, LocationTracker.MODE_CURRENT);
            initialize();
            buildMenu(state.mode);
            attachToDisplay();
            return;
        } else {
            showToast("\u83b7\u53d6GPS...");
            gpsLocator = new DataFetcher(this, 1);
            return;
        }
    }

    /**
     * Switches to tracking mode with cleared scene items and tiles, resets zoom levels above 4 to
     * 1, and sets restored so that the back command then leaves the screen.
     */
    private void restartNavigation() {
        lastActivityTime = System.currentTimeMillis();
        SceneView. getInstance().clearItems();
        TileManager.resetTileCache();
        state.mode = LocationTracker.MODE_TRACK;
        if (state.zoomLevel > 4)
            state.zoomLevel = 1;
        buildMenu(state.mode);
        state.forceUpdate = true;
        state.restored = true;
    }

    public NavigationMapScreen(NavHandler nav, Element point) {
        super(nav);
        // Starts from the given point with fresh scene items and tiles, using the same initialize,
        // buildMenu, attachToDisplay order as the cached-fix constructor.
        SceneView. getInstance().clearItems();
        TileManager.resetTileCache();
        state = new LocationTracker(this, point);
        initialize();
        buildMenu(state.mode);
        attachToDisplay();
    }

    private void initialize() {
        pushScreen(1);
        refreshDisplay();
    }

    public final Displayable createScreen(int selection) {
        BaseScreen scr = null;
        switch (selection) {
        case 1:
            scr = getMapScreen();
            TimerQueue.getInstance().schedule(this, 30000L);
            // Item 0 is unchecked at level 0 and item 1 at the top level, which is 4 outside point
            // and current-location modes and the last blockSizes index inside them.
            if (state.zoomLevel == 0)
                scr.statusBar.panel.setItemChecked(0, false);
            if (state.mode != LocationTracker.MODE_POINT && state.mode != LocationTracker.MODE_CURRENT) {
                if (state.zoomLevel == 4)
                    scr.statusBar.panel.setItemChecked(1, false);
            } else if (state.zoomLevel == RenderSettings.blockSizes.length - 1)
                scr.statusBar.panel.setItemChecked(1, false);
            break;
        case 2:
            scr = new NameInputScreen(saveFavoriteText, state.getLabel());
            scr.setLeftCommand(2);
            scr.commandListener = this;
            break;
        }
        // Overwrites the minimum-int placeholder from getMapScreen; dispatchAction later reads
        // this tag to choose its command table.
        scr.pendingCommandId = selection;
        return scr;
    }

    /**
     * Synchronized lazy creation; tile loading starts only when a new screen is built, and
     * exceptions during creation are swallowed.
     */
    private synchronized KeyRepeatScreen getMapScreen() {
        if (mapScreen == null) {
            try {
                mapScreen = new KeyRepeatScreen();
                mapScreen.setLeftCommand(2);
                mapScreen.pendingCommandId = 20;
                mapScreen.commandListener = this;
                TileLoader. getInstance().start4();
            } catch (Exception e) {
                ;
            }
        }
        mapScreen.pendingCommandId = -2147483648;
        return mapScreen;
    }

    private void buildMenu(byte mode) {
        SoftKeyBar pm;
        (pm = mapScreen.statusBar).clearPanel();
        // Point and current-location modes get the place actions, with label and command chosen by
        // NavHandler.mode; every mode gets the home item.
        if (mode == LocationTracker.MODE_POINT || mode == LocationTracker.MODE_CURRENT) {
            if (mode == LocationTracker.MODE_CURRENT)
                pm.showMessage(followMapText, 152);
            pm.showMessage(saveFavoriteText, 32);
            if (NavHandler.mode == 3)
                pm.showMessage(setOriginText, 28);
            else if (NavHandler.mode == 2)
                pm.showMessage(setReferenceText, 156);
            else if (NavHandler.mode == 4)
                pm.showMessage(setWaypointText, 28);
            else
                pm.showMessage(setDestinationText, 28);
        }
        // Mode 7 sends the home item through the 211 confirmation dialog; other modes issue -211
        // directly.
        if (NavHandler.mode == 7)
            pm.showMessage("\u8fd4\u56de\u9996\u9875", 211);
        else
            pm.showMessage("\u8fd4\u56de\u9996\u9875", -211);
        pm.defaultIndex = 44;
        mapScreen.setRightCommand(44);
    }

    private void handleStateEvent(int event) {
        switch (event) {
        // 1000 and 1003 only cancel the timer, 1002 and 1005 also refresh, and 1004 and 1006 only
        // refresh.
        case 1000:
            TimerQueue.getInstance().cancel(this);
            return;
        case 1001:
            return;
        case 1002:
        case 1005:
            TimerQueue.getInstance().cancel(this);
            state.refresh();
            return;
        case 1003:
            TimerQueue.getInstance().cancel(this);
            return;
        case 1004:
        case 1006:
            state.refresh();
            return;
        case 1007:
            // 1007 marks tracking as paused and drops any pending follow exit.
            refreshView();
            paused = true;
            pendingFollowExit = false;
            state.refresh();
            return;
        case 1008:
            // Only the break paths reach the assignment below: 1008 warns while following, and
            // 1009 only records the missing info.
            if (followMode && routeInfoAvailable) {
                sendMessage("\u5f53\u524d\u533a\u57df\u6ca1\u6709\u8def\u51b5\u4fe1\u606f,\u8bf7\u5c1d\u8bd5\u6309'3'\u952e\u7f29\u5c0f\u5730\u56fe");
                break;
            }
            return;
        case 1009:
            if (routeInfoAvailable)
                break;
            return;
        default:
            return;
        }
        routeInfoAvailable = false;
    }

    private static void showRouteImage() {
        int ex;
        // A positive value of rule 4 shows the cached image; otherwise the dialog is hidden.
        if ((ex = PrefStore.getRuleValue((byte)4)) > 0) {
            Image ic;
            showImage(ic = ImageLoader.loadCachedImage(AppConfig.textIds.bg));
            return;
        } else {
            hideDialog();
            return;
        }
    }

    private void startWithRoutes(Vector data) {
        GpsFix locationPoint;
        locationPoint = (GpsFix)data.firstElement();
        state = new LocationTracker(this, locationPoint.latitude, locationPoint.longitude, LocationTracker.MODE_CURRENT);
        initialize();
        buildMenu(state.mode);
        attachToDisplay();
    }

    public final void load(Vector data)
        throws Exception
    {
        gpsLocator = null;
        refreshView();
        // The passed vector is replaced by a fresh read of the cached entries.
        data = ListCache.mainCanvas.getEntries(1);
        startWithRoutes(data);
    }

    public final void finish()
        throws Exception
    {
        GpsReceiver.refresh();
        // Each call counts an attempt: retryCount 1 starts another fetch, and retryCount 2 shows a
        // message and starts none.
        retryCount++;
        if (retryCount == 2) {
            refreshView();
            sendMessage("GPS\u4fe1\u53f7\u5f31,\u8bf7\u79fb\u81f3\u5f00\u9614\u5730\u91cd\u8bd5");
        } else {
            gpsLocator = new DataFetcher(this, 1);
        }
    }

    private void attachToDisplay() {
        // Registers only when the tile loader's listener slot holds a DataStore; otherwise nothing
        // happens.
        if (TileLoader. getInstance().mapListener instanceof DataStore)
            ((DataStore)TileLoader. getInstance().mapListener).setListener(this);
    }

    private static void detachFromDisplay() {
        if (TileLoader. getInstance().mapListener instanceof DataStore) {
            DataStore dc;
            (dc = (DataStore)TileLoader. getInstance().mapListener).setListener((NavHandler)null);
            dc.flush();
        }
    }

    private boolean isActiveScreen() {
        if (TileLoader. getInstance().mapListener instanceof DataStore) {
            DataStore dc;
            // True only when the DataStore's current listener is this very instance.
            if ((dc = (DataStore)TileLoader. getInstance().mapListener).getListener() == this)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }
}
