/*
 * Drives the route-planning flow. It offers a main menu of ways to pick a place, forms and lists
 * to enter or choose one, address-detail screens, and a route-information screen that shows
 * destination, via point, start and route type before navigation starts. Most screens are built by
 * createScreen for an integer state and tagged with it in pendingCommandId. dispatchAction later
 * switches on that tag and the action id to push the next state, while onEvent and onResults react
 * to replies from the RemoteSearch store and the query thread. Route points and form values live
 * in navigationStore under the static key objects. The static startPoint, originPoint and viaPoint
 * fields stash them while a nested pick runs, so saveState or handleKeyAction can put them back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public final class RouteNavigationPage extends NavHandler implements Lifecycle {
    // first main menu entry shown for each mode
    private byte[] defaultMenuIndex = {2, 1, 1, 0, 1, 2, 2};
    /**
     * Title used by the city form and the code list. Because it is static, the literal that
     * handleKeyAction state 13 stores is seen by every instance.
     */
    public static String cityName = "\u57ce\u5e02";
    /**
     * Label of the mode row on the route-information screen, chosen by whether a start point is
     * stored. awaitMillis appends the seconds counter to it.
     */
    public String navigationMode = "";
    /**
     * Identity keys into navigationStore: only the object reference matters, and being static they
     * are the same for every page instance.
     */
    public static Object currentPointKey = new Object();
    public static Object startPointKey = new Object();
    public static Object routeListKey = new Object();
    public static Object historyKey = new Object();
    /**
     * Assigned in the static initializer below. Each names one store slot; destinationKey,
     * startPointKeyAlt and viaPointKey hold the three route points, and routeTypeKey holds an
     * Integer route type.
     */
    public static Object routeTypeKey;
    public static Object startPointKeyAlt;
    public static Object destinationKey;
    public static Object viaPointKey;
    public static Object addressKey;
    public static Object phoneKey;
    public static Object moreInfoKey;
    public static Object errorKey;
    public static Object cityKey;
    public static Object searchKey;
    public static Object searchFlagKey;
    public static Object savedTypeKey;
    public static Object savedPointKey;
    public static Object doorNumberKey;
    public static Object crossStreetKey;
    public static Object crossRoadKey;
    public static Object provinceKey;
    public static Object cityValueKey;
    public static Object busResultKey;
    /**
     * Shared store for route points, form values and request results. onEvent ignores events from
     * any other store.
     */
    public RemoteSearch navigationStore;
    /**
     * True while the saved-places list (30) is in use and false for the history list (31). It
     * picks which list onEvent 7/8 shows, and whether detail 20 offers rename or save and which
     * delete id it uses.
     */
    private boolean useSavedFlag = true;
    /**
     * Set when the detail comes from a fresh search rather than a stored list, which changes the
     * actions detail screen 20 offers.
     */
    private boolean pendingSearch = false;
    /**
     * Tells name screen 22 and its confirm action whether to rename the current point or save it
     * as a new entry.
     */
    private boolean renameMode = false;
    /**
     * Set when the current point came from a search ResultRow kept under addressKey. Screens 24
     * and 27 and the save actions then read the row instead of the plain point.
     */
    private boolean fromAddressDetail = false;
    /**
     * True when the page is built with mode 4. A picked point then goes to finishSelection instead
     * of the usual detail screen, and the "set as" item is not offered.
     */
    private boolean inNavigation = false;
    /**
     * Index 0 to 6 into menuTitlesSet, setAsTitles, menuColorIds and defaultMenuIndex; the "set
     * as" item of a detail screen fires menuColorIds[currentMode].
     */
    public int currentMode;
    /**
     * Set when a call is placed from phone form 23. onShow and onEvent 7/8 then load records and
     * take the first history place as destination.
     */
    private boolean voiceInputPending = false;
    /**
     * Main-menu labels. Entry i is listed with action 100 + menuIconIds[i], and the listing loop
     * stops before the last entry.
     */
    public String[] mainMenuTitles = {"\u6c42\u8def\u7c7b\u578b", "\u5f53\u524d\u4f4d\u7f6e", "\u4ea4\u53c9\u8def",
            "\u95e8\u724c\u53f7", "\u5bfc\u822a\u6536\u85cf", "\u6700\u8fd1\u4f7f\u7528", "\u67e5\u627e",
            "\u7535\u8bdd\u8bbe\u5b9a"};
    /**
     * Identity mapping, so main-menu entry i gets action id 100 + i.
     */
    public byte[] menuIconIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public String[] menuTitlesSet = {"\u8bbe\u5b9a\u76ee\u7684\u5730", "\u8bbe\u5b9a\u59cb\u53d1\u5730",
            "\u4fee\u6539\u53c2\u8003\u70b9", "\u4fee\u6539\u53c2\u8003\u70b9", "\u663e\u793a\u5730\u56fe",
            "\u8bbe\u5b9a\u9014\u7ecf\u70b9", "\u8bbe\u5b9a\u5bb6\u7684\u4f4d\u7f6e"};
    /**
     * Label of the "set as" item on detail screens 20 and 27, one per currentMode.
     */
    public String[] setAsTitles = {"\u8bbe\u4e3a\u76ee\u7684\u5730", "\u8bbe\u4e3a\u59cb\u53d1\u5730",
            "\u8bbe\u4e3a\u53c2\u8003\u70b9", "\u8bbe\u4e3a\u53c2\u8003\u70b9", "\u663e\u793a\u5730\u56fe",
            "\u8bbe\u4e3a\u9014\u7ecf\u70b9", "\u8bbe\u4e3a\u5bb6"};
    /**
     * Used as action ids. Per currentMode the "set as" item fires 207 (destination), 210 (start),
     * 219 (hand to parent) twice, 209 (map), 233 (via point) or 238 (current place). Index 6 also
     * serves the separate set-home item.
     */
    public int[] menuColorIds = {207, 210, 219, 219, 209, 233, 238};
    /**
     * Rows behind the list on screen. List item ids are 100 + index into this vector, so handlers
     * subtract 100 to fetch the element.
     */
    private Vector resultList;
    /**
     * The screen last built or reported. dispatchAction and onEvent replace it with the screen
     * actually in use before acting.
     */
    public PagedMenuScreen currentScreen;
    /**
     * Last result vector from onResults types 1 and 5; onHide empties it.
     */
    public Vector lastResults;
    /**
     * Background thread that filters the saved or history list. searchAddress creates or reuses
     * it, and back navigation and submitCrossRoad shut it down.
     */
    private QueryThread searchThread;
    private ItemList resultListener;
    public int listState;
    public NavigationScreen navigationCore;
    public NavigationMapScreen addressScreenCore;
    public PoiSearchScreen phoneCallTask;
    /**
     * Point handed to the parent page. It is set just before parent.onKey(219) and read through
     * selectedPointOrNull.
     */
    private static Element selectedPoint;
    /**
     * Size of the list last loaded into resultList.
     */
    private static int resultCount;
    /**
     * Last whole second shown by awaitMillis, so the label is rewritten only when the second
     * changes.
     */
    private int lastSecond;
    /**
     * Timer shared by all pages. The route-information screen schedules this page on it, and
     * several paths cancel that entry.
     */
    public static TimerQueue navigationService;
    private int initialStackIndex;
    private String lastSearchText;
    private boolean searchActive = false;
    /**
     * Number the phone screens work with; dispatchAction on 23 and action 218 dial it.
     */
    public static String currentSearchKey;
    /**
     * True once a record load reported event 7. While false, the saved and history actions load
     * records first and show the list when onEvent 7 or 8 arrives.
     */
    private static boolean cityListLoaded;
    /**
     * Navigation run currently active across all instances. Starting a new run stops it, and a
     * non-null value triggers the prompts that ask to end it.
     */
    public static NavigationScreen activeNavigation;
    /**
     * startPoint, originPoint and viaPoint stash the start, destination and via point while a
     * nested pick runs. saveState and handleKeyAction 27 write them back, and onHide clears them.
     */
    private static Element startPoint;
    private static Element originPoint;
    private static Element viaPoint;
    public boolean statsCounted;

    static {
        new Object();
        routeTypeKey = new Object();
        startPointKeyAlt = new Object();
        destinationKey = new Object();
        viaPointKey = new Object();
        addressKey = new Object();
        phoneKey = new Object();
        moreInfoKey = new Object();
        new Object();
        errorKey = new Object();
        cityKey = new Object();
        searchKey = new Object();
        searchFlagKey = new Object();
        new Object();
        savedTypeKey = new Object();
        new Object();
        new Object();
        savedPointKey = new Object();
        doorNumberKey = new Object();
        crossStreetKey = new Object();
        crossRoadKey = new Object();
        provinceKey = new Object();
        cityValueKey = new Object();
        busResultKey = new Object();
        // Layout and resource setup run once when the class loads, before any page is built.
        AppConfig.initLayout(2);
        AppConfig.initResources(34);
        selectedPoint = null;
        // One TimerQueue instance shared by every page; schedule and cancel pass the page itself
        // as the client.
        navigationService = TimerQueue.getInstance();
        currentSearchKey = null;
        cityListLoaded = false;
    }

    /**
     * Builds a page for one currentMode; mode 4 marks it as picking inside navigation. The store
     * is created with this page, and onEvent accepts events only from this store.
     */
    public RouteNavigationPage(NavHandler parent, int mode) {
        super(parent);
        new Object();
        this.statsCounted = false;
        this.navigationStore = new RemoteSearch(this);
        this.currentMode = mode;
        this.inNavigation = mode == 4;
        // Index of the screen on top of the stack when the page opens.
        this.initialStackIndex = ScreenStack.screenCount() - 1;
    }

    /**
     * Returns to the main menu. It clears the search-row and navigation flags and the stored route
     * type, so the default type applies again. When NavHandler.mode is 1, the menu reopens in
     * destination mode 0.
     */
    public final void restartNavigation() {
        this.fromAddressDetail = false;
        this.inNavigation = false;
        this.navigationStore.remove(routeTypeKey);
        if (NavHandler.mode == 1) {
            this.currentMode = 0;
        }
        pushScreen(-110);
        NavHandler.refreshDisplay();
    }

    /**
     * Entry used when another page sends this one into a state. The route type is always dropped
     * first, so route information falls back to ConstantTables.codeTable[0] unless a branch stores
     * one.
     */
    public final void handleKeyAction(int state) {
        this.navigationStore.remove(routeTypeKey);
        if (state == 27) {
            // Back from a POI search: the chosen row becomes the address detail, and points
            // stashed before the search are restored per mode. Mode 1 (picking start) restores
            // destination and via, mode 0 restores start and via, and mode 5 (picking via)
            // restores start and destination.
            if (parent instanceof PoiSearchScreen) {
                ResultRow selectedItem = ((PoiSearchScreen) parent).selectedItem;
                this.navigationStore.put(addressKey, selectedItem);
                fromAddressDetail = true;
                if (currentMode == 1) {
                    this.navigationStore.put(destinationKey, originPoint);
                    if (viaPoint != null) {
                        this.navigationStore.put(viaPointKey, viaPoint);
                    }
                } else if (currentMode == 0) {
                    this.navigationStore.put(startPointKeyAlt, startPoint);
                    if (viaPoint != null) {
                        this.navigationStore.put(viaPointKey, viaPoint);
                    }
                } else if (currentMode == 5) {
                    this.navigationStore.put(startPointKeyAlt, startPoint);
                    this.navigationStore.put(destinationKey, originPoint);
                }
            }
            pushScreen(state);
            NavHandler.refreshDisplay();
        } else if (state == Integer.MIN_VALUE) {
            // Opens route information. If a navigation is already running, a dialog with buttons
            // 18 and 19 asks to end it, and this page's timer entry is cancelled.
            this.fromAddressDetail = false;
            pushScreen(state);
            NavHandler.refreshDisplay();
            if (activeNavigation != null) {
                int[] buttons = {18, 19};
                String msg = "\u5f53\u524d\u5bfc\u822a\u5c1a\u672a\u7ed3\u675f\uff0c\u786e\u8ba4\u8981\u7ec8\u6b62\u5f53\u524d\u5bfc\u822a\u5e76\u542f\u52a8\u65b0\u7684\u5bfc\u822a\u670d\u52a1\u5417?";
                NavHandler.sendData(msg, buttons, buttons, false);
                if (navigationService != null) {
                    navigationService.cancel(this);
                }
            }
        } else if (state == 24) {
            fromAddressDetail = false;
            pushScreen(state);
            NavHandler.refreshDisplay();
        } else if (state == 13) {
            // Swaps the static title literal and opens city form 13.
            cityName = "\u4fee\u6539\u67e5\u8be2\u8303\u56f4";
            this.listState = 3;
            pushScreen(13);
            NavHandler.refreshDisplay();
        } else if (state == 25) {
            this.fromAddressDetail = false;
            pushScreen(state);
            NavHandler.refreshDisplay();
        } else if (state == 6) {
            // Home-setting mode 6, whose "set as" action is 238, reopens the main menu.
            this.currentMode = 6;
            this.inNavigation = false;
            pushScreen(-110);
            NavHandler.refreshDisplay();
        } else if (state == 30) {
            // Saved places. If records are loaded, it shows list 30 or empty form 37; otherwise it
            // shows a loading notice and lets onEvent 7/8 show the list.
            this.useSavedFlag = true;
            if (cityListLoaded) {
                this.listState = 1;
                this.resultList = RemoteSearch.loadPlaces(null, true);
                if (this.resultList.size() == 0) {
                    pushScreen(37);
                    NavHandler.refreshDisplay();
                } else {
                    resultCount = this.resultList.size();
                    pushScreen(30);
                    NavHandler.refreshDisplay();
                }
            } else {
                NavHandler.showToast("\u6570\u636e\u83b7\u53d6\u4e2d...");
                this.navigationStore.loadRecords();
            }
        } else if (state == 38) {
            // Navigates straight to PrefStore.getFirstValidPlace. A default route type is stored
            // if none exists, and start and via are cleared, so startNavigation takes the path
            // without a start.
            Integer routeType = (Integer) this.navigationStore.get(routeTypeKey);
            if (routeType != null) {
                routeType.intValue();
            } else {
                int type = ConstantTables.codeTable[0];
                this.navigationStore.put(routeTypeKey, new Integer(type));
            }
            this.navigationStore.remove(startPointKeyAlt);
            this.navigationStore.remove(viaPointKey);
            this.navigationStore.put(destinationKey, PrefStore.getFirstValidPlace());
            startNavigation();
        } else if (state == 39) {
            // Opens a map screen built with this page.
            this.addressScreenCore = new NavigationMapScreen(this);
        } else {
            // Any other state goes back to the main menu.
            restartNavigation();
        }
    }

    /**
     * Shows a progress notice and asks the store to resolve a position for the query; the reply
     * arrives through onEvent.
     */
    public final void requestPosition(String query) {
        NavHandler.showToast("\u83b7\u53d6\u5bf9\u65b9\u4f4d\u7f6e...");
        this.navigationStore.requestPosition(query);
    }

    /**
     * Builds the screen for a state. Each screen gets this page as command listener and the state
     * as pendingCommandId, which is how dispatchAction later tells screens apart. States that
     * replace the default screen set those fields again on the new one.
     */
    public final Displayable createScreen(int state) {
        // Route information first trims the stack below an older route-information screen.
        if (state == Integer.MIN_VALUE) {
            clearTitleState();
        }
        // States in this list get a plain PagedMenuScreen; all other states get a ScrollIndicator.
        if (state != -110 && state != 3 && state != 30 && state != 31
                && state != 18 && state != 15 && state != Integer.MIN_VALUE
                && state != 27 && state != 20 && state != 25) {
            this.currentScreen = new ScrollIndicator();
        } else {
            this.currentScreen = new PagedMenuScreen();
        }
        this.currentScreen.commandListener = this;
        this.currentScreen.pendingCommandId = state;
        this.currentScreen.setLeftCommand(2);
        this.currentScreen.setRightCommand(4);
        switch (state) {
            // Route-information screen. Rows: 0 destination (213), 1 via (213), 2 start (212), 3
            // route type (214), 4 mode label (211), then modify (224) and 216, which requests the
            // route shown on screen 40.
            case Integer.MIN_VALUE: {
                this.currentScreen.setTitle("\u8def\u5f84\u4fe1\u606f");
                Element start = (Element) this.navigationStore.get(startPointKeyAlt);
                Element end = (Element) this.navigationStore.get(destinationKey);
                Element via = (Element) this.navigationStore.get(viaPointKey);
                // Drops a via point equal to the start or the destination. By precedence this
                // reads (start != null && start.matches(via)) || end.matches(via), so a
                // destination must be stored before this screen opens.
                if (start != null && start.matches(via) || end.matches(via)) {
                    via = null;
                    this.navigationStore.remove(viaPointKey);
                    viaPoint = null;
                }

                // The mode label depends on whether a start is stored, the same test
                // startNavigation uses to pick its path.
                this.navigationMode = start == null ? "GPS\u5bfc\u822a" : "\u6a21\u62df\u5bfc\u822a";

                // A missing route type is filled with ConstantTables.codeTable[0] and stored,
                // because both start paths unbox it later.
                Integer routeType = (Integer) this.navigationStore.get(routeTypeKey);
                int routeIndex;
                if (routeType != null) {
                    routeIndex = routeType.intValue();
                } else {
                    routeIndex = ConstantTables.codeTable[0];
                    this.navigationStore.put(routeTypeKey, new Integer(routeIndex));
                }

                String destText = AppInfo.formatAddress(end);
                this.currentScreen.addCaption("\u76ee\u7684\u5730:", destText, 31, 213);
                String viaText = "\u65e0";
                if (via != null) {
                    viaText = AppInfo.formatAddress(via);
                }
                this.currentScreen.addCaption("\u9014\u7ecf\u70b9:", viaText, 31, 213);
                this.currentScreen.addCaption("\u59cb\u53d1\u5730:", AppInfo.formatAddress(start), 31, 212);
                String routeTypeName = PrefStore.getPrefStringByValue(ConstantTables.shiftTable[0], routeIndex);
                this.currentScreen.addCaption("\u6c42\u8def\u7c7b\u578b:", routeTypeName, 31, 214);
                this.currentScreen.showMessageAt(this.navigationMode, 4, 211);
                this.currentScreen.showMessageAt("\u4fee\u6539\u8def\u5f84\u4fe1\u606f", 31, 224);
                this.currentScreen.showMessageAt("\u516c\u4ea4\u6362\u4e58", 31, 216);
                // Row 4 is the mode label. Focusing it and subscribing this page to it lets
                // awaitMillis and startNavigation rewrite its text.
                this.currentScreen.selectItem(4);
                this.currentScreen.openPopup(4).subscriber = this;
                // Schedules this page on the shared timer for 7000 ms. Back, the confirm dialogs
                // and both start methods cancel the entry.
                navigationService.schedule(this, 7000L);
                break;
            }
            // Main menu for currentMode: lists mainMenuTitles from defaultMenuIndex[currentMode]
            // up to index 6 with action 100 + index, and modes 2 and 3 skip index 6. For example,
            // mode 1 lists indices 1 to 6 with actions 101 to 106.
            case -110: {
                this.currentScreen.dirty = true;
                this.currentScreen.setTitle(this.menuTitlesSet[this.currentMode]);
                int menuCount = this.mainMenuTitles.length - 1;
                for (byte i = this.defaultMenuIndex[this.currentMode]; i < menuCount; i++) {
                    if ((this.currentMode != 2 && this.currentMode != 3) || i != 6) {
                        this.currentScreen.showMessageAt(this.mainMenuTitles[i], 4, 100 + this.menuIconIds[i]);
                    }
                }
                return this.currentScreen;
            }
            // Address entry forms, built by createRouteForm from values kept in the store.
            case 3:
                this.currentScreen = createRouteForm(3);
                break;
            case 12:
                this.currentScreen = createRouteForm(12);
                break;
            case 13:
                this.currentScreen = createRouteForm(13);
                break;
            // Result list from routeListKey. Item ids 100 + j map back into resultList, and the
            // filter input appended last sends -100 to dispatchAction when its text changes.
            case 18:
                this.currentScreen.setColumnCount(8);
                this.currentScreen.dirty = true;
                this.resultList = (Vector) this.navigationStore.get(routeListKey);
                this.currentScreen.setTitle("\u67e5\u8be2\u7ed3\u679c[" + this.resultList.size() + "]");
                for (int j = 0; j < this.resultList.size(); j++) {
                    Element element = (Element) this.resultList.elementAt(j);
                    this.currentScreen.addTitle(AppInfo.formatAddress(element), 4, 100 + j);
                }
                this.currentScreen.showTitledMessage("\u5728\u8bb0\u5f55\u4e2d\u67e5\u627e:", 6, "");
                this.currentScreen.setSelectedEnabled(true);
                NavHandler.showNavMenu(this.currentScreen);
                this.currentScreen.setLeftCommand(2);
                this.currentScreen.reloadLayout();
                this.currentScreen.selectIndex(0);
                break;
            // Address detail of the current point. After a search (pendingSearch) it offers
            // set-as, map, set home and save. From a stored list it offers set-as and map, set
            // home only when the point is not already the current place, rename or save, and
            // delete.
            case 20: {
                this.currentScreen.setTitle("\u5730\u5740\u8be6\u60c5");
                Element currentPoint = (Element) this.navigationStore.get(currentPointKey);
                String label;
                String address;
                if (currentPoint.name != null && currentPoint.name.length() > 0) {
                    // the short form is "name%address"
                    String description = AppInfo.formatShortAddress(currentPoint);
                    // Needs a '%' in the short form. For example, "Cafe%,Main St" gives label
                    // "Cafe" and address ",Main St", and the leading comma is then stripped to
                    // "Main St".
                    int splitIndex = description.indexOf(37);
                    label = description.substring(0, splitIndex);
                    // A '%' as the last character leaves an empty address rather than reading past
                    // the end.
                    address = splitIndex < description.length() - 1 ? description.substring(splitIndex + 1) : "";
                    if (address.length() > 0 && (address.charAt(0) == ',' || address.charAt(0) == '%')) {
                        address = address.substring(1);
                    }
                } else {
                    label = null;
                    address = AppInfo.formatAddress(currentPoint);
                }
                this.currentScreen.addSubtitle(label, address, 4, -1);

                if (this.pendingSearch) {
                    if (!this.inNavigation) {
                        this.currentScreen.showMessageAt(this.setAsTitles[this.currentMode], 4, this.menuColorIds[this.currentMode]);
                    }
                    this.currentScreen.showMessageAt("\u67e5\u770b\u5730\u56fe", 4, 209);
                    if (this.currentMode != 6) {
                        this.currentScreen.showMessageAt("\u8bbe\u4e3a\u5bb6", 4, this.menuColorIds[6]);
                    }
                    this.currentScreen.showMessageAt("\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf", 4, 208);
                } else {
                    if (!this.inNavigation) {
                        this.currentScreen.showMessageAt(this.setAsTitles[this.currentMode], 4, this.menuColorIds[this.currentMode]);
                    }
                    this.currentScreen.showMessageAt("\u67e5\u770b\u5730\u56fe", 4, 209);
                    if (this.currentMode != 6 && !PrefStore.isCurrent(currentPoint)) {
                        this.currentScreen.showMessageAt("\u8bbe\u4e3a\u5bb6", 4, this.menuColorIds[6]);
                    }
                    if (this.useSavedFlag) {
                        this.currentScreen.showMessageAt("\u4fee\u6539\u540d\u79f0", 4, 217);
                    } else {
                        this.currentScreen.showMessageAt("\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf", 4, 208);
                    }
                    // Delete targets the saved list (222) or history (223). Each opens a confirm
                    // dialog whose yes command is the negated id.
                    int color = this.useSavedFlag ? 222 : 223;
                    this.currentScreen.showMessageAt("\u5220\u9664\u8bb0\u5f55", 4, color);
                }

                // Row 0 is the address text. Deactivating it and selecting row 1 puts focus on the
                // first action.
                this.currentScreen.openPopup(0).setActive(false);
                ((Widget) this.currentScreen.openPopup(0)).active = false;
                this.currentScreen.selectItem(1);
                break;
            }
            // Route-type picker: one item per preference string with ids 100 + k. The row whose
            // value equals codeTable[0] is preselected, not the type currently stored.
            case 21: {
                this.currentScreen.setTitle("\u6c42\u8def\u7c7b\u578b");
                String[] typeNames = PrefStore.getPrefStringsById(ConstantTables.shiftTable[0]);
                int[] types = PrefStore.getPrefIntsById(ConstantTables.shiftTable[0]);
                int match = ConstantTables.codeTable[0];
                int selectedIndex = 0;
                for (int k = 0; typeNames != null && k < typeNames.length; k++) {
                    this.currentScreen.showMessageAt(typeNames[k], 4, 100 + k);
                    if (match == types[k]) {
                        selectedIndex = k;
                    }
                }
                this.currentScreen.selectItem(selectedIndex);
                break;
            }
            // Name input, prefilled with the current name when renaming, otherwise with a default
            // built from PrefStore.dateKey and dayCounter. dispatchAction 22 compares against the
            // same default.
            case 22: {
                String name;
                if (this.renameMode) {
                    this.currentScreen.setTitle("\u4fee\u6539\u540d\u79f0");
                    Element currentPoint = (Element) this.navigationStore.get(currentPointKey);
                    name = currentPoint.name;
                } else {
                    this.currentScreen.setTitle("\u4fdd\u5b58\u5230\u5bfc\u822a\u6536\u85cf\u4e2d");
                    this.currentScreen.setTitleAlignment(5);
                    name = "\u5730\u5740:" + PrefStore.dateKey + "-" + PrefStore.dayCounter;
                }
                this.currentScreen.addLine("\u8f93\u5165\u540d\u79f0", name, 6, -1);
                this.currentScreen.openPopup(0).input.autoSelect = true;
                this.currentScreen.showMessageAt("\u786e\u5b9a", 4, 4);
                break;
            }
            // Phone screen. A search row's number under phoneKey gets the query form; otherwise
            // PrefStore.userId gets the setting form, in style 13 after a call was started from
            // form 23.
            case 24: {
                if (this.fromAddressDetail) {
                    return createPhoneQuery(this, 23, (String) this.navigationStore.get(phoneKey));
                }
                String query = PrefStore.userId;
                if (this.voiceInputPending) {
                    return createPhoneSetting(23, query, true);
                }
                return createPhoneSetting(23, query, false);
            }
            // Service menu: 230 asks the store to reload, and 231 dials the first service number.
            case 25:
                this.currentScreen.setTitle("\u8bed\u97f3\u670d\u52a1");
                this.currentScreen.dirty = true;
                this.currentScreen.pendingCommandId = 25;
                this.currentScreen.showMessageAt("\u8bbe\u5b9a\u76ee\u7684\u5730", 4, 230);
                this.currentScreen.showMessageAt("\u4e1a\u52a1\u54a8\u8be2", 4, 231);
                break;
            // Detail for a selected point, in two shapes. From a search row, the Element is
            // row.category, named after row.url if unnamed, and stored as the current point.
            // Otherwise the current point takes its name from startPointKey.
            case 27: {
                ResultRow selectedRow = null;
                Element pointA;
                if (this.fromAddressDetail) {
                    this.currentScreen.setTitle("\u5730\u5740\u8be6\u60c5");
                    selectedRow = (ResultRow) this.navigationStore.get(addressKey);
                    pointA = selectedRow.category;
                    if (pointA.name == null || pointA.name.length() <= 0) {
                        pointA.name = selectedRow.url;
                    }
                    this.navigationStore.put(currentPointKey, pointA);
                } else {
                    this.currentScreen.setTitle("Airport");
                    pointA = (Element) this.navigationStore.get(currentPointKey);
                    pointA.name = (String) this.navigationStore.get(startPointKey);
                }

                // Heading text: the row url for search results, the point name otherwise.
                String query = this.fromAddressDetail ? selectedRow.url : pointA.name;
                if (this.fromAddressDetail) {
                    if (selectedRow != null) {
                        String prefix = "";
                        String address = AppInfo.formatShortAddress(pointA);
                        // Keeps only the part after a '%' that appears after the first character;
                        // a leading comma left over is removed next.
                        int splitIndex = address.indexOf("%");
                        if (splitIndex > 0) {
                            address = address.substring(splitIndex + 1);
                        }
                        if (address.length() > 0 && address.charAt(0) == ',') {
                            address = address.substring(1);
                        }

                        // Rows with a summary or date use an entry with extra values. Date text is
                        // split at each newline, so "Mon 9-5\nSun closed" gives two values; with
                        // only a summary the vector stays empty.
                        if (selectedRow.summary != null && selectedRow.summary.length() > 0
                                || selectedRow.date != null && selectedRow.date.length() > 0) {
                            Vector values = new Vector();
                            if (selectedRow.date != null && selectedRow.date.length() > 0) {
                                // one value per line
                                String rest = selectedRow.date;
                                int lineBreak;
                                while ((lineBreak = rest.indexOf("\n")) != -1) {
                                    values.addElement(rest.substring(0, lineBreak));
                                    rest = rest.substring(lineBreak + 1);
                                }
                                values.addElement(rest);
                            }
                            this.currentScreen.addEntryWithValues(prefix + query, address, 4, this.menuColorIds[this.currentMode], values);
                        } else if (selectedRow.count > 0) {
                            // A row with a positive count gets a plain subtitle and fills in a
                            // missing point name from the heading.
                            this.currentScreen.addSubtitle(prefix + query, address, 4, this.menuColorIds[this.currentMode]);
                            if (pointA.name == null || pointA.name.length() == 0) {
                                pointA.name = query;
                                this.navigationStore.put(currentPointKey, pointA);
                            }
                        } else {
                            this.currentScreen.addSubtitle(query, address, 4, this.menuColorIds[this.currentMode]);
                        }
                    }
                } else {
                    this.currentScreen.addNamed(query, AppInfo.formatAddress(pointA), 4, this.menuColorIds[this.currentMode]);
                }

                if (!this.inNavigation) {
                    this.currentScreen.showMessageAt(this.setAsTitles[this.currentMode], 4, this.menuColorIds[this.currentMode]);
                }
                this.currentScreen.showMessageAt("\u67e5\u770b\u5730\u56fe", 4, 209);
                if (this.currentMode != 6) {
                    this.currentScreen.showMessageAt("\u8bbe\u4e3a\u5bb6", 4, this.menuColorIds[6]);
                }
                this.currentScreen.showMessageAt("\u4fdd\u5b58\u81f3\u5bfc\u822a\u6536\u85cf", 4, 208);
                // Dial and more-info items appear only when the row value is longer than three
                // characters. The value is stored under phoneKey or moreInfoKey for actions 218
                // and 235.
                if (this.fromAddressDetail) {
                    if (selectedRow.author != null && selectedRow.author.length() > 3) {
                        this.navigationStore.put(phoneKey, selectedRow.author);
                        this.currentScreen.showMessageAt("\u62e8\u6253\u7535\u8bdd " + selectedRow.author, 4, 218);
                    }
                    if (selectedRow.label != null && selectedRow.label.length() > 3) {
                        this.navigationStore.put(moreInfoKey, selectedRow.label);
                        this.currentScreen.showMessageAt("\u66f4\u591a\u4fe1\u606f", 4, 235);
                    }
                }
                this.currentScreen.openPopup(0).setActive(false);
                ((Widget) this.currentScreen.openPopup(0)).active = false;
                this.currentScreen.selectItem(1);
                break;
            }
            // Saved-places list. A PagedMenuScreen(true, 4) replaces the default screen, so
            // listener, id and commands are set again before showHistoryList fills it from
            // resultList.
            case 30:
                this.currentScreen = new PagedMenuScreen(true, 4);
                this.currentScreen.commandListener = this;
                this.currentScreen.pendingCommandId = state;
                this.currentScreen.setLeftCommand(2);
                this.currentScreen.setRightCommand(4);
                showHistoryList(true);
                break;
            // Same as 30, but for the history list.
            case 31:
                this.currentScreen = new PagedMenuScreen(true, 4);
                this.currentScreen.commandListener = this;
                this.currentScreen.pendingCommandId = state;
                this.currentScreen.setLeftCommand(2);
                this.currentScreen.setRightCommand(4);
                showHistoryList(false);
                break;
            // Province list 34 and code list 32 are built by createListScreen.
            case 32:
                this.currentScreen = createListScreen(32, (String) this.navigationStore.get(searchKey));
                break;
            // Disambiguation list from routeListKey; choosing row i sends 100 + i to
            // dispatchAction 33.
            case 33:
                this.currentScreen.setTitle(cityName);
                this.resultList = (Vector) this.navigationStore.get(routeListKey);
                for (int itemIdx = 0; itemIdx < this.resultList.size(); itemIdx++) {
                    Element element = (Element) this.resultList.elementAt(itemIdx);
                    this.currentScreen.addBoth(null, AppInfo.formatAddress(element), 4, 100 + itemIdx);
                }
                break;
            case 34:
                this.currentScreen = createListScreen(34, (String) this.navigationStore.get(searchKey));
                break;
            // Empty-list forms for history (36) and saved places (37).
            case 36:
                return AppInfo.createFormWithStyle(36, "\u6700\u8fd1\u4f7f\u7528",
                        "\u6ca1\u6709\u6700\u8fd1\u4f7f\u7528\u8fc7\u7684\u5730\u5740", 45, 2, this, null);
            case 37:
                return AppInfo.createFormWithStyle(37, "\u5bfc\u822a\u6536\u85cf",
                        "\u4f60\u6ca1\u6709\u4fdd\u5b58\u5730\u5740\u5230\u5bfc\u822a\u6536\u85cf\u4e2d", 45, 2, this, null);
            // Transit screen. Each string under busResultKey becomes a ScrollTextItem stacked with
            // 4 pixels between items, so heights 20 and 30 give tops 0 and 24, and a third item
            // sits at 58. A null or empty vector shows one failure line.
            case 40: {
                BaseScreen rootScreen = new BaseScreen(false, true, 3);
                rootScreen.setTitle("\u516c\u4ea4\u6362\u4e58\u4fe1\u606f");
                rootScreen.setLeftCommand(2);
                rootScreen.setRightCommand(45);
                rootScreen.commandListener = this;
                ComponentContainer parentLayer = rootScreen.listLayer;
                // Pane fills the list layer below the title bar.
                ScrollPane scrollPane = new ScrollPane(parentLayer, 0, AppConfig.theme.titleHeight, parentLayer.width,
                        parentLayer.height - AppConfig.theme.titleHeight);
                int textColor = AppConfig.theme.textHeight;
                int posY = 0;
                Vector items = (Vector) this.navigationStore.get(busResultKey);
                int size = items != null ? items.size() : 0;
                if (items != null && size > 0) {
                    for (int i = 0; i < size; i++) {
                        ScrollTextItem lineItem = new ScrollTextItem((String) items.elementAt(i), textColor, scrollPane.width - 6);
                        lineItem.alignment = 0;
                        lineItem.left = 0;
                        lineItem.top = posY;
                        posY += lineItem.height + 4;
                        scrollPane.addChild(lineItem);
                    }
                } else {
                    ScrollTextItem errorItem = new ScrollTextItem(
                            "\u67e5\u8be2\u516c\u4ea4\u6362\u4e58\u5931\u8d25, \u8bf7\u7a0d\u540e\u91cd\u8bd5", textColor,
                            scrollPane.width - 6);
                    errorItem.alignment = 0;
                    errorItem.left = 0;
                    errorItem.top = 0;
                    scrollPane.addChild(errorItem);
                }
                parentLayer.addChild(scrollPane);
                return rootScreen;
            }
            default:
                break;
        }
        return this.currentScreen;
    }

    /**
     * Builds the phone-destination form and stores keyValue as the number dialled from form 23.
     * With isQueryAndSet, the screen on top is popped first and style 13 is used instead of 34.
     */
    private BaseScreen createPhoneSetting(int flag, String keyValue, boolean isQueryAndSet) {
        currentSearchKey = keyValue;
        String title = "\u7535\u8bdd\u8bbe\u5b9a\u76ee\u7684\u5730";
        String desc = "\u6309\"\u547c\u53eb\"\u952e, \u7531\u5ba2\u670d\u4eba\u5458\u5e2e\u52a9\u60a8\u5b8c\u6210\u76ee\u7684\u5730\u5740\u8f93\u5165\u3002\u8f93\u5165\u5b8c\u6210\u540e\uff0c\u6302\u65ad\u7535\u8bdd\uff0c\u6309\"\u5bfc\u822a\" \u952e,\u60a8\u7684\u5730\u5740\u4f1a\u5728\u5bfc\u822a\u786e\u8ba4\u753b\u9762\u4e2d\u663e\u793a.";
        int start;
        for (start = 0; start < keyValue.length() && keyValue.charAt(start) == '-'; start += 2) {
        }
        if (start > 0) {
            keyValue.substring(start);
        }
        String tipMsg = title + ":" + desc;
        if (isQueryAndSet) {
            popOne();
            return AppInfo.createFormWithStyle(flag, title, tipMsg, 13, 2, this, null);
        }
        return AppInfo.createFormWithStyle(flag, title, tipMsg, 34, 2, this, null);
    }

    /**
     * Static builder so other pages can show the phone form with their own callback. Title and
     * description change when the number is not PrefStore.userId. Leading '-' characters are
     * skipped two at a time before the number goes into the message, so "--88" shows as "88".
     */
    public static BaseScreen createPhoneQuery(FrameCallback callback, int flag, String commandKey) {
        currentSearchKey = commandKey;
        String desc = "\u6309\"\u547c\u53eb\"\u952e, \u7531\u5ba2\u670d\u4eba\u5458\u5e2e\u52a9\u60a8\u5b8c\u6210\u76ee\u7684\u5730\u5740\u8f93\u5165\u3002\u8f93\u5165\u5b8c\u6210\u540e\uff0c\u6302\u65ad\u7535\u8bdd\uff0c\u6309\"\u5bfc\u822a\" \u952e,\u60a8\u7684\u5730\u5740\u4f1a\u5728\u5bfc\u822a\u786e\u8ba4\u753b\u9762\u4e2d\u663e\u793a.";
        String title;
        if (commandKey.equals(PrefStore.userId)) {
            title = "\u7535\u8bdd\u8bbe\u5b9a\u76ee\u7684\u5730";
        } else {
            title = "\u67e5\u8be2\u7535\u8bdd";
            desc = "\u6309\"\u62e8\u53f7\"\u952e, \u62e8\u6253\u6240\u67e5\u4fe1\u606f\u7535\u8bdd\u3002\u62e8\u6253\u5b8c\u6210\u540e\uff0c\u6302\u65ad\u7535\u8bdd\uff0c\u60a8\u5c06\u81ea\u52a8\u56de\u5230\u672c\u7a0b\u5e8f";
        }
        int start;
        for (start = 0; start < commandKey.length() && commandKey.charAt(start) == '-'; start += 2) {
        }
        if (start > 0) {
            commandKey = commandKey.substring(start);
        }
        String tipMsg = title + ":" + commandKey + ".   " + desc;
        return AppInfo.createFormWithStyle(flag, title, tipMsg, 34, 2, callback, null);
    }

    /**
     * Central command handler: flag is the state of the screen that fired, and action is the
     * command id. Back (2) and action 3 are handled first for most screens; everything else
     * switches on flag, then on action.
     */
    public final void dispatchAction(BaseScreen screen, int action) {
        int flag = screen.pendingCommandId;
        if (screen instanceof PagedMenuScreen) {
            this.currentScreen = (PagedMenuScreen) screen;
        }
        // Back, except on lists 32 and 34, which handle 2 themselves.
        if (action == 2 && flag != 32 && flag != 34) {
            // Leaving route information: cancel the timer, restore the mode and current point
            // saved when a change flow began, stop any running navigation, and set NavHandler.mode
            // to 5 unless it is 1 or 5.
            if (flag == Integer.MIN_VALUE) {
                navigationService.cancel(this);
                Integer savedType = (Integer) this.navigationStore.get(savedTypeKey);
                if (savedType != null) {
                    this.currentMode = savedType.intValue();
                }
                Element savedPoint = (Element) this.navigationStore.get(savedPointKey);
                this.navigationStore.put(currentPointKey, savedPoint);
                if (activeNavigation != null) {
                    activeNavigation.stopNavigation();
                    activeNavigation = null;
                }
                if (NavHandler.mode != 5 && NavHandler.mode != 1) {
                    NavHandler.mode = 5;
                }
            }
            // Inside a map page: restart its position thread, forcing an update when tracking or
            // when codeTable[2] is not 2, and return without the stack checks below.
            if (this.parent instanceof NavigationMapScreen) {
                NavigationMapScreen mapScreen = (NavigationMapScreen) this.parent;
                if (mapScreen.state.mode == LocationTracker.MODE_TRACK || ConstantTables.codeTable[2] != 2) {
                    mapScreen.state.forceUpdate = true;
                }
                Projection.enabled = false;
                mapScreen.state.startThread();
                popOne();
                NavHandler.refreshDisplay();
                return;
            }
            // Stops list filtering so no result arrives for a screen that is gone.
            if (this.searchThread != null) {
                this.searchThread.shutdown();
                this.searchThread = null;
            }
            if (flag == Integer.MIN_VALUE && this.inNavigation) {
                if (this.addressScreenCore.state.mode == LocationTracker.MODE_TRACK || ConstantTables.codeTable[2] != 2) {
                    this.addressScreenCore.state.forceUpdate = true;
                }
                Projection.enabled = false;
                this.addressScreenCore.state.startThread();
            }
            // Leaving the city form keeps the chosen province and city values.
            if (flag == 13) {
                this.navigationStore.put(provinceKey, this.currentScreen.openPopup(0).getValue());
                this.navigationStore.put(cityValueKey, this.currentScreen.openPopup(1).getValue());
            }
            if (flag == -110 && this.parent instanceof PoiSearchScreen) {
                this.parent.onKey(-2);
            }
            // After popping, the screen below decides the follow-up. No screen sends -111 to the
            // parent. The saved list is reloaded and rebuilt so edits show, and for history only
            // resultList is reloaded.
            popOne();
            BaseScreen previous = (BaseScreen) NavHandler.currentDisplayable();
            if (previous == null) {
                this.parent.showScreen(-111);
            } else if (previous.pendingCommandId == 30) {
                this.resultList = RemoteSearch.loadPlaces(null, true);
                popScreens(1);
                pushScreen(30);
            } else if (previous.pendingCommandId == 31) {
                this.resultList = RemoteSearch.loadPlaces(null, false);
            }
            NavHandler.refreshDisplay();
            return;
        }
        // Action 3 clears the active navigation and passes the action to the navigation or map
        // screen that owns the work, or cancels store requests. It then hides the message on the
        // screen.
        if (action == 3) {
            activeNavigation = null;
            NavHandler.refreshView();
            if (flag == Integer.MIN_VALUE) {
                if (this.navigationCore != null) {
                    this.navigationCore.dispatchAction(this.currentScreen, action);
                }
            } else if (flag == -110 && this.inNavigation) {
                if (this.addressScreenCore != null) {
                    this.addressScreenCore.dispatchAction(this.currentScreen, action);
                } else {
                    this.navigationStore.cancelRequests();
                    NavHandler.refreshView();
                }
            } else if (flag == 20 && this.inNavigation) {
                if (this.addressScreenCore != null) {
                    this.addressScreenCore.dispatchAction(this.currentScreen, action);
                } else {
                    this.navigationStore.cancelRequests();
                    NavHandler.refreshView();
                }
            } else {
                BaseScreen target;
                if (flag == 23) {
                    BaseScreen current = (BaseScreen) ScreenStack.getDisplay().getCurrent();
                    this.navigationStore.cancelRequests();
                    target = current;
                } else {
                    if (this.navigationCore != null) {
                        this.navigationCore.dispatchAction(this.currentScreen, action);
                    }
                    this.navigationStore.cancelRequests();
                    target = this.currentScreen;
                }
                target.hideMessage();
            }
            NavHandler.refreshDisplay();
            return;
        }
        switch (flag) {
            case Integer.MIN_VALUE:
                switch (action) {
                    // -106 starts navigation while one is active; otherwise it stops nothing and
                    // requests the route shown on screen 40.
                    case -106:
                        if (activeNavigation != null) {
                            startNavigation();
                            break;
                        }
                        stopNavigation();
                        break;
                    // Yes in the end-navigation dialog: closes the popup, removes stack entries 0
                    // to screenCount() - 2, and stops the old navigation.
                    case 18:
                        this.currentScreen.closePopup();
                        ScreenStack.removeRange(0, ScreenStack.screenCount() - 2);
                        activeNavigation.stopNavigation();
                        activeNavigation = null;
                        break;
                    case 19:
                        popOne();
                        NavHandler.refreshDisplay();
                        break;
                    case 36:
                        if (this.currentScreen.dialogLayer != null && ((Widget) this.currentScreen.dialogLayer).visible) {
                            this.currentScreen.dialogLayer.unfocus();
                        }
                        break;
                    case 211:
                        startNavigation();
                        break;
                    // Change start: stash destination and via, save the current point and mode for
                    // the back path, then open the main menu in mode 1 with NavHandler.mode 3 so
                    // savePoint fills the start.
                    case 212: {
                        originPoint = (Element) this.navigationStore.get(destinationKey);
                        viaPoint = (Element) this.navigationStore.get(viaPointKey);
                        Element currentPoint = (Element) this.navigationStore.get(currentPointKey);
                        this.navigationStore.put(savedPointKey, currentPoint);
                        this.navigationStore.put(savedTypeKey, new Integer(this.currentMode));
                        this.currentMode = 1;
                        NavHandler.mode = 3;
                        pushScreen(-110);
                        break;
                    }
                    // Change destination: stash start and via, then open the main menu in mode 0
                    // with NavHandler.mode 5.
                    case 213:
                        startPoint = (Element) this.navigationStore.get(startPointKeyAlt);
                        viaPoint = (Element) this.navigationStore.get(viaPointKey);
                        this.navigationStore.put(savedTypeKey, new Integer(this.currentMode));
                        this.currentMode = 0;
                        NavHandler.mode = 5;
                        pushScreen(-110);
                        break;
                    case 214:
                        pushScreen(21);
                        break;
                    case 215:
                        startGpsNavigation();
                        break;
                    case 216:
                        stopNavigation();
                        break;
                    // Modify menu: clear-via (234) is offered only when a via point exists. The
                    // picker draws on this screen, so the chosen command returns here with the
                    // same flag.
                    case 224: {
                        this.currentScreen.dialogLayer = new OptionPicker("\u4fee\u6539\u8def\u5f84\u4fe1\u606f", null);
                        String[] items;
                        int[] commands;
                        if (this.navigationStore.get(viaPointKey) != null) {
                            items = new String[]{"\u6e05\u9664\u9014\u7ecf\u70b9", "\u8bbe\u5b9a\u9014\u7ecf\u70b9",
                                    "\u8bbe\u5b9a\u59cb\u53d1\u5730", "\u8bbe\u5b9a\u6c42\u8def\u7c7b\u578b"};
                            commands = new int[]{234, 232, 212, 214};
                        } else {
                            items = new String[]{"\u8bbe\u5b9a\u9014\u7ecf\u70b9", "\u8bbe\u5b9a\u59cb\u53d1\u5730",
                                    "\u8bbe\u5b9a\u6c42\u8def\u7c7b\u578b"};
                            commands = new int[]{232, 212, 214};
                        }
                        this.currentScreen.dialogLayer.setOptions(items, commands);
                        this.currentScreen.dialogLayer.canvas = this.currentScreen;
                        this.currentScreen.dialogLayer.focus();
                        break;
                    }
                    // Change via: stash destination and start, then open the main menu in mode 5
                    // with NavHandler.mode 4.
                    case 232: {
                        originPoint = (Element) this.navigationStore.get(destinationKey);
                        startPoint = (Element) this.navigationStore.get(startPointKeyAlt);
                        Element currentPoint = (Element) this.navigationStore.get(currentPointKey);
                        this.navigationStore.put(savedPointKey, currentPoint);
                        this.navigationStore.put(savedTypeKey, new Integer(this.currentMode));
                        this.currentMode = 5;
                        NavHandler.mode = 4;
                        pushScreen(-110);
                        break;
                    }
                    // Clear via in store and stash, then replace this screen with a rebuilt
                    // route-information screen.
                    case 234:
                        this.navigationStore.remove(viaPointKey);
                        viaPoint = null;
                        popOne();
                        pushScreen(Integer.MIN_VALUE);
                        break;
                    default:
                        break;
                }
                NavHandler.refreshDisplay();
                return;
            // Main-menu actions are 100 + the mainMenuTitles index.
            case -110:
                switch (action) {
                    // Index 0 is delegated to the parent as key 220.
                    case 100:
                        this.parent.onKey(220);
                        return;
                    // Index 1: in mode 1 it clears the start and opens route information; modes 2
                    // and 3 hand an empty selection to the parent; other modes do nothing.
                    case 101:
                        this.listState = 0;
                        if (this.currentMode != 2 && this.currentMode != 3) {
                            if (this.currentMode == 1) {
                                this.navigationStore.remove(startPointKeyAlt);
                                ScreenStack.screenCount();
                                clearRouteState();
                                pushScreen(Integer.MIN_VALUE);
                                NavHandler.refreshDisplay();
                            }
                            return;
                        }
                        selectedPoint = null;
                        this.parent.onKey(219);
                        return;
                    // Cross-road form (12) and door-number form (3).
                    case 102:
                        this.listState = 5;
                        pushScreen(12);
                        NavHandler.refreshDisplay();
                        return;
                    case 103:
                        this.listState = 5;
                        pushScreen(3);
                        NavHandler.refreshDisplay();
                        return;
                    // Saved places, as in handleKeyAction state 30; without loaded records the
                    // list appears when onEvent 7 or 8 arrives.
                    case 104:
                        this.useSavedFlag = true;
                        if (cityListLoaded) {
                            this.listState = 1;
                            this.resultList = RemoteSearch.loadPlaces(null, true);
                            if (this.resultList.size() == 0) {
                                pushScreen(37);
                                NavHandler.refreshDisplay();
                                return;
                            }
                            resultCount = this.resultList.size();
                            pushScreen(30);
                            NavHandler.refreshDisplay();
                            return;
                        }
                        this.currentScreen.showMessage("\u6570\u636e\u83b7\u53d6\u4e2d...");
                        this.navigationStore.loadRecords();
                        return;
                    // History list, with the same pattern and empty form 36.
                    case 105:
                        this.useSavedFlag = false;
                        if (cityListLoaded) {
                            this.listState = 1;
                            this.resultList = RemoteSearch.loadPlaces(null, false);
                            if (this.resultList.size() == 0) {
                                pushScreen(36);
                                NavHandler.refreshDisplay();
                                return;
                            }
                            resultCount = this.resultList.size();
                            pushScreen(31);
                            NavHandler.refreshDisplay();
                            return;
                        }
                        this.currentScreen.showMessage("\u6570\u636e\u83b7\u53d6\u4e2d...");
                        this.navigationStore.loadRecords();
                        return;
                    // POI search. It first stashes the points that must survive the search, per
                    // mode. GPS is disabled when picking the start (1) or a via point (5) and
                    // enabled otherwise.
                    case 106:
                        if (this.currentMode == 1) {
                            originPoint = (Element) this.navigationStore.get(destinationKey);
                            viaPoint = (Element) this.navigationStore.get(viaPointKey);
                            this.phoneCallTask = new PoiSearchScreen(this, 3);
                            this.phoneCallTask.setUseGps(false);
                            return;
                        }
                        if (this.currentMode == 5) {
                            originPoint = (Element) this.navigationStore.get(destinationKey);
                            startPoint = (Element) this.navigationStore.get(startPointKeyAlt);
                            this.phoneCallTask = new PoiSearchScreen(this, 3);
                            this.phoneCallTask.setUseGps(false);
                            return;
                        }
                        startPoint = (Element) this.navigationStore.get(startPointKeyAlt);
                        this.phoneCallTask = new PoiSearchScreen(this, 3);
                        this.phoneCallTask.setUseGps(true);
                        viaPoint = (Element) this.navigationStore.get(viaPointKey);
                        return;
                    // Asks the store to reload after a notice.
                    case 107:
                        NavHandler.showToast("\u83b7\u53d6\u7535\u8bdd\u53f7\u7801");
                        this.navigationStore.reload();
                        return;
                    default:
                        return;
                }
            // Door-number form. Rows: 0 province (100), 1 city (101), 2 address input, 3 done
            // (203), which shows only while the input has text.
            case 3:
                // Submit the address on confirm while done is visible, or on 203 or -106.
                if (action == 4 && ((Widget) this.currentScreen.openPopup(3)).visible) {
                    submitCrossRoad(2, -1, 1);
                    return;
                }
                if (action == 203 || action == -106) {
                    submitCrossRoad(2, -1, 1);
                    return;
                }
                if (action == -117 && this.currentScreen.getCurrentPos() == 2) {
                    String second = this.currentScreen.openPopup(1).input.text;
                    String first = this.currentScreen.openPopup(0).input.text;
                    if (second != null && second.length() > 0 && first != null && first.length() > 0) {
                        this.currentScreen.openPopup(1).input.setText(second);
                        this.currentScreen.openPopup(0).input.setText(first);
                        updateCheckbox(9);
                        this.currentScreen.selectItem(3);
                        return;
                    }
                    break;
                }
                // -100 and 1008 report input changes. On the address row the done row is toggled;
                // on row 0 the label is kept under searchKey and province list 34 opens.
                if (action == -100 || action == 1008) {
                    if (this.currentScreen.getCurrentPos() == 2) {
                        updateCheckbox(3);
                        return;
                    }
                    if (this.currentScreen.getCurrentPos() == 0) {
                        String key = this.currentScreen.getLabelAt(0);
                        this.navigationStore.put(searchKey, key);
                        this.currentScreen.findFirstItem();
                        if (action == 1008) {
                            this.currentScreen.findFirstItem().getInputText().length();
                        } else {
                            this.currentScreen.findFirstItem();
                        }
                        pushScreen(34);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    break;
                }
                if (action == -104 && (this.currentScreen.getCurrentPos() == 1 || this.currentScreen.getCurrentPos() == 0)) {
                    this.searchActive = false;
                    updateCheckbox(3);
                    return;
                }
                // Province (100) opens list 34, and city (101) opens list 32 only when the city
                // value has more than one code. The address typed so far is kept for the rebuilt
                // form.
                if (action - 100 == 0) {
                    this.navigationStore.put(doorNumberKey, this.currentScreen.getLabelAt(2));
                    pushScreen(34);
                    NavHandler.refreshDisplay();
                    return;
                }
                if (action - 100 == 1) {
                    this.navigationStore.put(doorNumberKey, this.currentScreen.getLabelAt(2));
                    if (hasMultipleCities()) {
                        pushScreen(32);
                        NavHandler.refreshDisplay();
                        return;
                    }
                }
                break;
            // Cross-road form: rows 2 (street), 3 (cross road) and 4 (done). Same pattern as form
            // 3, with both inputs kept.
            case 12:
                if (action == 4 && ((Widget) this.currentScreen.openPopup(4)).visible) {
                    submitCrossRoad(2, 3, 1);
                    return;
                }
                if (action == 203 || action == -106) {
                    submitCrossRoad(2, 3, 1);
                    return;
                }
                if (action == -100 || action == 1008) {
                    if (this.currentScreen.getCurrentPos() == 1) {
                        String city = this.currentScreen.getLabelAt(1);
                        this.navigationStore.put(cityKey, city);
                        this.currentScreen.findFirstItem();
                        if (action == 1008) {
                            this.currentScreen.findFirstItem().getInputText().length();
                        } else {
                            this.currentScreen.findFirstItem();
                        }
                        pushScreen(32);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    if (this.currentScreen.getCurrentPos() == 0) {
                        this.navigationStore.put(crossStreetKey, this.currentScreen.getLabelAt(2));
                        this.navigationStore.put(crossRoadKey, this.currentScreen.getLabelAt(3));
                        pushScreen(34);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    if (this.currentScreen.getCurrentPos() == 1 && hasMultipleCities()) {
                        this.navigationStore.put(crossStreetKey, this.currentScreen.getLabelAt(2));
                        this.navigationStore.put(crossRoadKey, this.currentScreen.getLabelAt(3));
                        pushScreen(32);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    updateCheckbox(12);
                    return;
                }
                if (action == -104 && (this.currentScreen.getCurrentPos() == 1 || this.currentScreen.getCurrentPos() == 0)) {
                    this.searchActive = false;
                    updateCheckbox(12);
                    return;
                }
                if (action - 100 == 0) {
                    this.navigationStore.put(crossStreetKey, this.currentScreen.getLabelAt(2));
                    this.navigationStore.put(crossRoadKey, this.currentScreen.getLabelAt(3));
                    pushScreen(34);
                    NavHandler.refreshDisplay();
                    return;
                }
                if (action - 100 == 1 && hasMultipleCities()) {
                    this.navigationStore.put(crossStreetKey, this.currentScreen.getLabelAt(2));
                    this.navigationStore.put(crossRoadKey, this.currentScreen.getLabelAt(3));
                    pushScreen(32);
                    NavHandler.refreshDisplay();
                    return;
                }
                break;
            // City form: done (203 or -106) saves the default city and uses the place found for
            // it.
            case 13: {
                String province = (String) this.navigationStore.get(provinceKey);
                String city = (String) this.navigationStore.get(cityValueKey);
                if (action == 203 || action == -106) {
                    Element place = new Element();
                    place.city = province;
                    place.province = city;
                    PrefStore.saveDefaultCity(place);
                    // Outside modes 2 and 3, the found place becomes the current point, or
                    // finishes the pick when inside navigation. In modes 2 and 3 it goes to the
                    // parent; the bare Element is kept when the province equals the fixed literal.
                    if (this.currentMode != 2 && this.currentMode != 3) {
                        if (this.inNavigation) {
                            finishSelection(PrefStore.findPlace(province, city));
                            return;
                        }
                        Element found = PrefStore.findPlace(province, city);
                        this.navigationStore.put(currentPointKey, found);
                        pushScreen(20);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    if (!province.equalsIgnoreCase("\u5168\u7701")) {
                        place = PrefStore.findPlace(province, city);
                    }
                    selectedPoint = place;
                    this.parent.onKey(219);
                    return;
                }
                if (action == 4 || action == 100) {
                    if (this.currentScreen.getCurrentPos() == 0) {
                        pushScreen(34);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    break;
                }
                // Only 101 on row 1 gets past this, since 4 and 100 were handled above. It opens
                // the code list when there is more than one code.
                if ((action != 4 && action != 101) || this.currentScreen.getCurrentPos() != 1 || !hasMultipleCities()) {
                    break;
                }
                pushScreen(32);
                NavHandler.refreshDisplay();
                return;
            }
            // Result list: 100 to 199 picks resultList[action - 100]. Modes 2 and 3 hand it to the
            // parent; other modes show detail 27.
            case 15:
                if (action >= 100 && action < 200) {
                    Element point = (Element) this.resultList.elementAt(action - 100);
                    this.navigationStore.put(currentPointKey, point);
                    if (this.currentMode != 2 && this.currentMode != 3) {
                        pushScreen(27);
                        NavHandler.refreshDisplay();
                        return;
                    }
                    selectedPoint = point;
                    this.parent.onKey(219);
                    return;
                }
                break;
            // Result list 18. pendingSearch is set so a detail opened from it shows the search set
            // of actions.
            case 18: {
                this.pendingSearch = true;
                // Filter: unchanged text is ignored; otherwise rows whose formatted address
                // contains the trimmed text are re-added with their original ids. For three rows
                // where rows 0 and 2 match, ids 100 and 102 remain; empty text shows all rows.
                if (action == -100) {
                    String text = this.currentScreen.getSelectedText();
                    if (this.lastSearchText != null && this.lastSearchText.equals(text)) {
                        return;
                    }
                    String name = text.trim();
                    this.lastSearchText = name;
                    this.resultList = (Vector) this.navigationStore.get(routeListKey);
                    int matches = 0;
                    this.currentScreen.resetLayout();
                    for (int p = 0; p < this.resultList.size(); p++) {
                        Element element = (Element) this.resultList.elementAt(p);
                        String address = AppInfo.formatAddress(element);
                        if (name.length() <= 0 || address.indexOf(name) >= 0) {
                            this.currentScreen.addTitle(AppInfo.formatAddress(element), 4, 100 + p);
                            matches++;
                        }
                    }
                    NavHandler.showNavMenu(this.currentScreen);
                    // With no match the right command is removed, so nothing can be opened.
                    if (matches == 0) {
                        this.currentScreen.setRightCommand(-1);
                    }
                    this.currentScreen.repaintIfVisible();
                    return;
                }
                if (action == -118) {
                    return;
                }
                if (action == -109) {
                    return;
                }
                // Other actions apply to the focused row, whose id minus 100 indexes resultList.
                int index = this.currentScreen.findFirstItem().pageIndex - 100;
                handleSavedItem(action, (Element) this.resultList.elementAt(index));
                return;
            }
            // Actions on the point shown in detail 20.
            case 20: {
                Element element = (Element) this.navigationStore.get(currentPointKey);
                switch (action) {
                    // -223 and -222 are the confirmed deletes from history and saved places. After
                    // removal, two screens are popped and the reloaded list, or its empty form, is
                    // pushed with a success note. On failure a message is shown and the stack is
                    // left alone.
                    case -223: {
                        try {
                            PrefStore.removePlace(element, false);
                        } catch (Exception ex) {
                            this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            return;
                        }
                        popOne();
                        popOne();
                        this.resultList = RemoteSearch.loadPlaces(null, false);
                        resultCount = this.resultList.size();
                        pushScreen(this.resultList.size() > 0 ? 31 : 36);
                        NavHandler.refreshDisplay();
                        Displayable shown = NavHandler.currentDisplayable();
                        if (shown instanceof BaseScreen) {
                            ((BaseScreen) shown).showList("\u5220\u9664\u6210\u529f", 2);
                        }
                        return;
                    }
                    case -222: {
                        try {
                            PrefStore.removePlace(element, true);
                        } catch (Exception ex) {
                            this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            return;
                        }
                        popOne();
                        popOne();
                        this.resultList = RemoteSearch.loadPlaces(null, true);
                        resultCount = this.resultList.size();
                        pushScreen(this.resultList.size() > 0 ? 30 : 37);
                        NavHandler.refreshDisplay();
                        Displayable shown = NavHandler.currentDisplayable();
                        if (shown instanceof BaseScreen) {
                            ((BaseScreen) shown).showList("\u5220\u9664\u6210\u529f", 2);
                        }
                        return;
                    }
                    // Set as destination; 210 and 233 do the same for start and via. Any existing
                    // route-information screen and what lies above it is removed before a new one
                    // is pushed.
                    case 207:
                        this.navigationStore.put(destinationKey, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        return;
                    // Save to saved places; a search row is saved under its url as name.
                    case 208: {
                        this.renameMode = false;
                        if (this.fromAddressDetail) {
                            ResultRow row = (ResultRow) this.navigationStore.get(addressKey);
                            Element place = row.category;
                            place.name = row.url;
                            try {
                                PrefStore.addPlace(place, true);
                            } catch (Exception ex) {
                                this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                                return;
                            }
                            this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                            return;
                        }
                        this.navigationStore.get(currentPointKey);
                        try {
                            PrefStore.addPlace(element, true);
                        } catch (Exception ex) {
                            this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            return;
                        }
                        this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                        return;
                    }
                    case 209:
                        this.addressScreenCore = new NavigationMapScreen(this, element);
                        return;
                    case 210:
                        this.navigationStore.put(startPointKeyAlt, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        return;
                    case 217:
                        this.renameMode = true;
                        pushScreen(22);
                        NavHandler.refreshDisplay();
                        return;
                    case 219:
                        selectedPoint = element;
                        this.parent.onKey(219);
                        return;
                    // Delete asks first; the dialog sends back -222 or -223 for yes, or 19 for no.
                    case 222: {
                        int[] buttons = {18, 19};
                        int[] commands = {-222, 19};
                        NavHandler.sendData("\u60a8\u786e\u8ba4\u8981\u5220\u9664\u8bb0\u5f55\u5417?", buttons, commands, false);
                        return;
                    }
                    case 223: {
                        int[] buttons = {18, 19};
                        int[] commands = {-223, 19};
                        NavHandler.sendData("\u60a8\u786e\u8ba4\u8981\u5220\u9664\u8bb0\u5f55\u5417?", buttons, commands, false);
                        return;
                    }
                    case 233:
                        this.navigationStore.put(viaPointKey, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        return;
                    // Set as current place, unless it already is.
                    case 238: {
                        Displayable shown = NavHandler.currentDisplayable();
                        BaseScreen target = null;
                        if (shown instanceof BaseScreen) {
                            target = (BaseScreen) shown;
                        }
                        if (PrefStore.isCurrent(element)) {
                            target.showText("\u5df2\u4fdd\u5b58\u4e3a\u5bb6");
                            return;
                        }
                        PrefStore.setCurrentPlace(element);
                        target.showList("\u5bb6\u4fdd\u5b58\u6210\u529f", 2);
                        return;
                    }
                    default:
                        return;
                }
            }
            // Route type chosen: store the Integer at the same index of the preference list, pop
            // this list and the route-information screen under it, and push a new
            // route-information screen.
            case 21:
                if (action >= 100 && action < 200) {
                    int[] routeIds = PrefStore.getPrefIntsById(ConstantTables.shiftTable[0]);
                    int id = routeIds[action - 100];
                    this.navigationStore.put(routeTypeKey, new Integer(id));
                    popOne();
                    popOne();
                    pushScreen(Integer.MIN_VALUE);
                    NavHandler.refreshDisplay();
                    return;
                }
                break;
            // Name confirm: empty and duplicate names are refused with a message.
            case 22:
                if (action == 4) {
                    if (this.currentScreen.getLabelAt(0).trim().length() < 1) {
                        this.currentScreen.showText("\u4e0d\u80fd\u4e3a\u7a7a,\u8bf7\u8f93\u5165");
                        return;
                    }
                    Element element = (Element) this.navigationStore.get(currentPointKey);
                    boolean nameExists = PrefStore.containsPlaceName(this.currentScreen.getLabelAt(0));
                    if (nameExists) {
                        this.currentScreen.selectItem(0);
                        this.currentScreen.showText("\u8be5\u540d\u79f0\u5df2\u5b58\u5728,\u8bf7\u4f7f\u7528\u5176\u5b83\u540d\u79f0");
                        return;
                    }
                    // Save as new entry. Keeping the default name sets statsCounted, so the next
                    // navigation start advances PrefStore.dayCounter and the next default name
                    // differs.
                    if (!this.renameMode) {
                        String defaultName = "\u5730\u5740:" + PrefStore.dateKey + "-" + PrefStore.dayCounter;
                        element.name = this.currentScreen.getLabelAt(0);
                        if (element.name.equalsIgnoreCase(defaultName)) {
                            this.statsCounted = true;
                        }
                        this.navigationStore.put(currentPointKey, element);
                        try {
                            PrefStore.addPlace(element, true);
                        } catch (Exception ex) {
                            this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            return;
                        }
                        popScreens(1);
                        NavHandler.refreshDisplay();
                        this.currentScreen = (PagedMenuScreen) ScreenStack.peekScreen();
                        this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                        return;
                    }
                    // Rename: saved places are renamed in storage. The name and detail screens are
                    // then replaced by a fresh detail.
                    if (this.useSavedFlag) {
                        try {
                            PrefStore.renamePlace(element, this.currentScreen.getLabelAt(0));
                        } catch (Exception ex) {
                            this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                            return;
                        }
                    }
                    element.name = this.currentScreen.getLabelAt(0);
                    this.navigationStore.put(currentPointKey, element);
                    popScreens(2);
                    pushScreen(20);
                    NavHandler.refreshDisplay();
                    this.currentScreen = (PagedMenuScreen) ScreenStack.peekScreen();
                    this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                    return;
                }
                break;
            // Phone form: 34 places the call and sets voiceInputPending so records reload on
            // return; 13 runs onShow.
            case 23:
                if (action == 34) {
                    cityListLoaded = false;
                    this.voiceInputPending = true;
                    pushScreen(24);
                    NavHandler.refreshDisplay();
                    ListCache.getInstance().dialPhone(this, currentSearchKey);
                }
                if (action == 13) {
                    onShow();
                    return;
                }
                break;
            case 25:
                if (action == 230) {
                    NavHandler.showToast("\u83b7\u53d6\u7535\u8bdd\u53f7\u7801");
                    this.navigationStore.reload();
                    return;
                }
                if (action == 231) {
                    ListCache.getInstance().dialPhone(this, PrefStore.serviceNumbers[0]);
                    return;
                }
                break;
            // Actions on the point shown in detail 27: mostly as in screen 20, plus dial (218) and
            // more info (235), which set fromAddressDetail.
            case 27: {
                Element element = (Element) this.navigationStore.get(currentPointKey);
                switch (action) {
                    // Set as destination; if a navigation is running, asks to end it and cancels
                    // the timer entry.
                    case 207:
                        this.navigationStore.put(destinationKey, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        if (activeNavigation != null) {
                            int[] buttons = {18, 19};
                            String msg = "\u5f53\u524d\u5bfc\u822a\u5c1a\u672a\u7ed3\u675f\uff0c\u786e\u8ba4\u8981\u7ec8\u6b62\u5f53\u524d\u5bfc\u822a\u5e76\u542f\u52a8\u65b0\u7684\u5bfc\u822a\u670d\u52a1\u5417?";
                            NavHandler.sendData(msg, buttons, buttons, false);
                            if (navigationService != null) {
                                navigationService.cancel(this);
                                return;
                            }
                        }
                        break;
                    // Save; a search row's place is saved under its url as name.
                    case 208:
                        this.renameMode = false;
                        this.useSavedFlag = false;
                        if (this.fromAddressDetail) {
                            this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                            ResultRow row = (ResultRow) this.navigationStore.get(addressKey);
                            Element place = row.category;
                            place.name = row.url;
                            PrefStore.addPlace(place, true);
                            return;
                        }
                        this.currentScreen.showList("\u4fdd\u5b58\u6210\u529f", 2);
                        PrefStore.addPlace(element, true);
                        return;
                    case 209:
                        this.addressScreenCore = new NavigationMapScreen(this, element);
                        break;
                    case 210:
                        this.navigationStore.put(startPointKeyAlt, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        return;
                    case 218:
                        this.fromAddressDetail = true;
                        currentSearchKey = (String) this.navigationStore.get(phoneKey);
                        ListCache.getInstance().dialPhone(this, currentSearchKey);
                        return;
                    case 219:
                        selectedPoint = element;
                        this.parent.onKey(219);
                        return;
                    case 233:
                        this.navigationStore.put(viaPointKey, element);
                        ScreenStack.screenCount();
                        clearRouteState();
                        pushScreen(Integer.MIN_VALUE);
                        NavHandler.refreshDisplay();
                        return;
                    case 235: {
                        this.fromAddressDetail = true;
                        String url = (String) this.navigationStore.get(moreInfoKey);
                        ListCache.getInstance().openUrlAndExit(url, false);
                        return;
                    }
                    case 238: {
                        Displayable shown = NavHandler.currentDisplayable();
                        BaseScreen target = null;
                        if (shown instanceof BaseScreen) {
                            target = (BaseScreen) shown;
                        }
                        if (PrefStore.isCurrent(element)) {
                            target.showText("\u5df2\u4fdd\u5b58\u4e3a\u5bb6");
                            return;
                        }
                        PrefStore.setCurrentPlace(element);
                        target.showList("\u5bb6\u4fdd\u5b58\u6210\u529f", 2);
                        return;
                    }
                    default:
                        break;
                }
                break;
            }
            // Saved and history lists share searchAddress, with the boolean selecting which one.
            case 30:
                searchAddress(action, true);
                return;
            case 31:
                searchAddress(action, false);
                return;
            // Code list: 4 or an item (100 and up) pops the list, makes the form below current and
            // applies the choice; 2 only pops.
            case 32:
                if (action != 4 && action < 100) {
                    if (action == 2) {
                        popOne();
                        NavHandler.refreshDisplay();
                        return;
                    }
                    break;
                }
                popOne();
                this.currentScreen = (PagedMenuScreen) NavHandler.currentDisplayable();
                applyListSelection(this.currentScreen, false, action);
                return;
            // Disambiguation: -106 uses the focused row. The chosen row's city and province are
            // copied into the current point, and an address request is sent with searchActive set.
            case 33: {
                if (action < 100 && action != -106) {
                    break;
                }
                int pick = action == -106 ? this.currentScreen.findFirstItem().pageIndex : action;
                Element result = (Element) this.resultList.elementAt(pick - 100);
                Element element = (Element) this.navigationStore.get(currentPointKey);
                element.city = result.city;
                element.province = result.province;
                this.searchActive = true;
                this.navigationStore.put(currentPointKey, element);
                this.currentScreen.show();
                this.navigationStore.requestAddress(this.searchActive);
                return;
            }
            case 34:
                if (action != 4 && action < 100) {
                    if (action == 2) {
                        popOne();
                        NavHandler.refreshDisplay();
                        return;
                    }
                    break;
                }
                popOne();
                this.currentScreen = (PagedMenuScreen) NavHandler.currentDisplayable();
                applyListSelection(this.currentScreen, true, action);
                return;
            default:
                break;
        }
    }

    /**
     * Handles replies from this page's store. The current screen is taken from the display, and
     * its id decides where results go.
     */
    @Override
    public final void onEvent(ObjectCache store, int eventId) {
        if (store != this.navigationStore) {
            return;
        }
        Displayable current = NavHandler.currentDisplayable();
        if (current instanceof PagedMenuScreen) {
            this.currentScreen = (PagedMenuScreen) current;
        }
        int flag = this.currentScreen.pendingCommandId;
        switch (eventId) {
            // -6 passes the store's error code to the screen; 6 shows the text stored under
            // errorKey.
            case -6:
                this.currentScreen.setMessageType(this.navigationStore.errorCode);
                return;
            case 6: {
                String error = (String) this.navigationStore.get(errorKey);
                this.currentScreen.showText(error);
                return;
            }
            // Records loaded. After a call, the first history place becomes the destination and
            // route information opens; if there is none, nothing is shown. Otherwise the saved or
            // history list (per useSavedFlag), or its empty form, is shown. Event 7 marks records
            // as loaded and event 8 clears that mark.
            case 7: {
                NavHandler.refreshView();
                if (this.voiceInputPending) {
                    this.voiceInputPending = false;
                    Vector result;
                    if ((result = PrefStore.getPlaces(false)) != null && result.size() > 0) {
                        Element place = (Element) result.elementAt(0);
                        this.navigationStore.put(destinationKey, place);
                        pushScreen(Integer.MIN_VALUE);
                        break;
                    }
                    return;
                }
                cityListLoaded = true;
                this.listState = 1;
                this.resultList = RemoteSearch.loadPlaces(null, this.useSavedFlag);
                if (this.resultList.size() == 0) {
                    pushScreen(this.useSavedFlag ? 37 : 36);
                    NavHandler.refreshDisplay();
                    return;
                }
                resultCount = this.resultList.size();
                pushScreen(this.useSavedFlag ? 30 : 31);
                NavHandler.refreshDisplay();
                return;
            }
            case 8: {
                NavHandler.refreshView();
                if (this.voiceInputPending) {
                    this.voiceInputPending = false;
                    Vector result;
                    if ((result = PrefStore.getPlaces(false)) != null && result.size() > 0) {
                        Element place = (Element) result.elementAt(0);
                        this.navigationStore.put(destinationKey, place);
                        pushScreen(Integer.MIN_VALUE);
                        break;
                    }
                    return;
                }
                cityListLoaded = false;
                this.listState = 1;
                this.resultList = RemoteSearch.loadPlaces(null, this.useSavedFlag);
                if (this.resultList.size() == 0) {
                    pushScreen(this.useSavedFlag ? 37 : 36);
                    NavHandler.refreshDisplay();
                    return;
                }
                resultCount = this.resultList.size();
                pushScreen(this.useSavedFlag ? 30 : 31);
                NavHandler.refreshDisplay();
                return;
            }
            // Several matches: forms 3 and 12 show disambiguation list 33 when searchFlagKey holds
            // true, else result list 18. Screen 7 opens list 15 and form 13 opens list 18.
            case 10:
                switch (flag) {
                    case 3:
                    case 12: {
                        Boolean foundResult = (Boolean) this.navigationStore.get(searchFlagKey);
                        boolean hasMatches = false;
                        if (foundResult != null) {
                            hasMatches = foundResult.booleanValue();
                        }
                        if (hasMatches) {
                            pushScreen(33);
                        } else {
                            pushScreen(18);
                        }
                        break;
                    }
                    case 7:
                        pushScreen(15);
                        break;
                    case 13:
                        pushScreen(18);
                        break;
                    default:
                        break;
                }
                NavHandler.refreshDisplay();
                return;
            // Single match. Inside navigation it finishes the pick at once. Otherwise it opens
            // detail 20 from the forms or 27 from screen 7, or in modes 2 and 3 hands the point to
            // the parent.
            case 11:
                switch (flag) {
                    case 3:
                    case 12:
                    case 13:
                        if (this.inNavigation) {
                            finishSelection((Element) this.navigationStore.get(currentPointKey));
                            return;
                        }
                        this.pendingSearch = true;
                        if (this.currentMode != 2 && this.currentMode != 3) {
                            pushScreen(20);
                            break;
                        }
                        this.listState = 5;
                        selectedPoint = (Element) this.navigationStore.get(currentPointKey);
                        this.parent.onKey(219);
                        break;
                    case 7:
                        if (this.inNavigation) {
                            Element selectedElement;
                            if (this.fromAddressDetail) {
                                ResultRow row = (ResultRow) this.navigationStore.get(addressKey);
                                selectedElement = row.category;
                                this.navigationStore.put(currentPointKey, selectedElement);
                            } else {
                                selectedElement = (Element) this.navigationStore.get(currentPointKey);
                            }
                            finishSelection(selectedElement);
                            return;
                        }
                        if (this.currentMode != 2 && this.currentMode != 3) {
                            pushScreen(27);
                            break;
                        }
                        selectedPoint = (Element) this.navigationStore.get(currentPointKey);
                        this.parent.onKey(219);
                        break;
                    default:
                        break;
                }
                NavHandler.refreshDisplay();
                return;
            // 22 opens the phone screen; 23 shows the store's update text or a fallback; 25 shows
            // a fixed message.
            case 22:
                pushScreen(24);
                break;
            case 23: {
                NavHandler.refreshView();
                String message = (String) this.navigationStore.get(RemoteSearch.UPDATE_KEY);
                if (message == null) {
                    message = "\u83b7\u53d6\u8f93\u5165\u7535\u8bdd\u5931\u8d25, \u8bf7\u7a0d\u540e\u518d\u8bd5";
                }
                NavHandler.sendMessage(message);
                return;
            }
            case 25:
                NavHandler.refreshView();
                NavHandler.sendMessage("\u6ca1\u6709GPS\u4fe1\u53f7,\u8bf7\u79fb\u81f3\u5f00\u9614\u5730\u91cd\u8bd5");
                return;
            case 26:
            case 27:
                // The transit answer, or its failure, opens the transit screen (40).
                NavHandler.refreshView();
                pushScreen(40);
                break;
            default:
                break;
        }
        NavHandler.refreshDisplay();
    }

    /**
     * Key -4 is forwarded to the parent, -3 hides the screen's message, and -2 and other keys do
     * nothing.
     */
    @Override
    public final void onKey(int flag) {
        switch (flag) {
            case -4:
                this.parent.onKey(-4);
                return;
            case -3:
                this.currentScreen.hideMessage();
                NavHandler.refreshDisplay();
                break;
            case -2:
                return;
            default:
                break;
        }
    }

    /**
     * Receives query results, synchronized against concurrent calls. Types 1, 4 and 5 feed
     * resultListener, while types 2 and 3 rebuild the current list.
     */
    @Override
    public final synchronized void onResults(Vector results, int type, boolean modeFlag, String key) {
        if (type == 4) {
            if (this.resultListener != null && !this.currentScreen.hasPopup()) {
                this.resultListener.setItems(results);
            }
        } else if (type == 5) {
            this.lastResults = results;
            if (this.resultListener != null) {
                this.resultListener.setItems(results);
            }
        } else if (type == 1) {
            // Type 1 turns each Element into "city,province"; for example, city "A" and province
            // "B" become "A,B".
            this.lastResults = results;
            Vector currentData = new Vector();
            if (results != null && results.size() > 0) {
                for (int j = 0; j < results.size(); j++) {
                    String city = ((Element) results.elementAt(j)).city;
                    String province = ((Element) results.elementAt(j)).province;
                    currentData.addElement(city + "," + province);
                }
            }
            if (this.resultListener != null) {
                this.resultListener.setItems(currentData);
            }
        } else if (type == 2 || type == 3) {
            // modeFlag true replaces the list; false appends a further batch, but only while its
            // key still matches the screen's first text.
            if (modeFlag) {
                this.resultList = results;
                resultCount = this.resultList.size();
            } else {
                // drop results of an outdated query
                if (!key.equals(this.currentScreen.getFirstText())) {
                    return;
                }
                for (int p = 0; p < results.size(); p++) {
                    this.resultList.addElement(results.elementAt(p));
                }
            }

            // Rows are rebuilt with ids 100 + index: type 2 shows short addresses, type 3 full
            // ones. Elements of type 2 are skipped, but their index still counts.
            this.currentScreen.resetLayout();
            if (this.resultList != null && this.resultList.size() > 0) {
                if (type == 2) {
                    for (int i = 0; i < this.resultList.size(); i++) {
                        Element searchResult = (Element) this.resultList.elementAt(i);
                        if (searchResult.type != 2) {
                            this.currentScreen.addTitle(AppInfo.formatShortAddress(searchResult), 4, 100 + i);
                        }
                    }
                } else if (type == 3) {
                    for (int i = 0; i < this.resultList.size(); i++) {
                        Element searchResult = (Element) this.resultList.elementAt(i);
                        if (searchResult.type != 2) {
                            this.currentScreen.addTitle(AppInfo.formatAddress(searchResult), 4, 100 + i);
                        }
                    }
                }
                NavHandler.showNavMenu(this.currentScreen);
                this.currentScreen.reloadLayout();
            } else {
                // An empty result removes the right command.
                this.currentScreen.setRightCommand(-1);
            }
            this.currentScreen.setLeftCommand(2);
            this.currentScreen.repaintIfVisible();
        }
    }

    /**
     * Read by the parent after onKey(219); may be null.
     */
    public static Element selectedPointOrNull() {
        return selectedPoint;
    }

    /**
     * Stores a picked point as current and fills the route slot chosen by NavHandler.mode: 3 is
     * the start, 4 the via point, 2 the parent's selection, and any other value the destination.
     */
    public final void savePoint(Element point) {
        this.navigationStore.put(currentPointKey, point);
        if (NavHandler.mode == 3) {
            this.navigationStore.put(startPointKeyAlt, point);
        } else if (NavHandler.mode == 4) {
            this.navigationStore.put(viaPointKey, point);
        } else if (NavHandler.mode == 2) {
            selectedPoint = point;
        } else {
            this.navigationStore.put(destinationKey, point);
        }
    }

    // shows the "done" item only while the address field holds text
    private void updateCheckbox(int flag) {
        // Flag 3 toggles row 3 of the door-number form and flag 12 row 4 of the cross-road form;
        // other flags do nothing. The right command follows: 4 when shown, -1 when hidden. A
        // missing row or one already in the wanted state returns early.
        if (flag == 3) {
            if (this.currentScreen.getLabelAt(2) != null && this.currentScreen.getLabelAt(2).trim().length() > 0) {
                if (this.currentScreen.openPopup(3) == null || ((Widget) this.currentScreen.openPopup(3)).visible) {
                    return;
                }
                this.currentScreen.openPopup(3).setVisible(true);
                ((Widget) this.currentScreen.openPopup(3)).active = true;
                this.currentScreen.setRightCommand(4);
            } else {
                if (this.currentScreen.openPopup(3) == null || !((Widget) this.currentScreen.openPopup(3)).visible) {
                    return;
                }
                this.currentScreen.openPopup(3).setVisible(false);
                ((Widget) this.currentScreen.openPopup(3)).active = false;
                this.currentScreen.setRightCommand(-1);
            }
        } else if (flag == 12) {
            if (this.currentScreen.getLabelAt(2) != null && this.currentScreen.getLabelAt(2).trim().length() > 0) {
                if (this.currentScreen.openPopup(4) == null || ((Widget) this.currentScreen.openPopup(4)).visible) {
                    return;
                }
                this.currentScreen.openPopup(4).setVisible(true);
                ((Widget) this.currentScreen.openPopup(4)).active = true;
                this.currentScreen.setRightCommand(4);
            } else {
                if (this.currentScreen.openPopup(4) == null || !((Widget) this.currentScreen.openPopup(4)).visible) {
                    return;
                }
                this.currentScreen.openPopup(4).setVisible(false);
                ((Widget) this.currentScreen.openPopup(4)).active = false;
                this.currentScreen.setRightCommand(-1);
            }
        }
    }

    /**
     * Fills a list from resultList, which the caller loads first. Saved places use short addresses
     * and history full ones, with type 2 elements skipped. The filter input is appended and the
     * first row selected. Resetting lastSearchText makes an empty filter count as unchanged.
     */
    private void showHistoryList(boolean modeFlag) {
        this.currentScreen.setColumnCount(8);
        this.currentScreen.dirty = false;
        this.lastSearchText = "";
        if (modeFlag) {
            if (this.resultList != null && this.resultList.size() > 0) {
                this.currentScreen.setTitle("\u5bfc\u822a\u6536\u85cf");
                for (int j = 0; j < this.resultList.size(); j++) {
                    Element element = (Element) this.resultList.elementAt(j);
                    if (element.type != 2) {
                        this.currentScreen.addTitle(AppInfo.formatShortAddress(element), 4, 100 + j);
                    }
                }
            }
        } else {
            this.currentScreen.setTitle("\u6700\u8fd1\u4f7f\u7528");
            if (this.resultList != null && this.resultList.size() > 0) {
                for (int j = 0; j < this.resultList.size(); j++) {
                    Element element = (Element) this.resultList.elementAt(j);
                    if (element.type != 2) {
                        this.currentScreen.addTitle(AppInfo.formatAddress(element), 4, 100 + j);
                    }
                }
            }
        }
        this.currentScreen.showTitledMessage("\u5728\u8bb0\u5f55\u4e2d\u67e5\u627e:", 6, "");
        this.currentScreen.setSelectedEnabled(true);
        NavHandler.showNavMenu(this.currentScreen);
        this.currentScreen.setLeftCommand(2);
        this.currentScreen.reloadLayout();
        this.currentScreen.selectIndex(0);
    }

    /**
     * Actions on the saved list (type true) or the history list. -100 filters through the query
     * thread, -107 cancels requests and hides navigation and map screens, other ids below -100 are
     * ignored, and any other id applies to the focused row.
     */
    private void searchAddress(int action, boolean type) {
        this.useSavedFlag = type;
        this.pendingSearch = false;
        if (action == -100) {
            String query = this.currentScreen.getSelectedText();
            if (this.lastSearchText != null && this.lastSearchText.equals(query)) {
                return;
            }
            this.lastSearchText = query;
            // Mode 2 searches saved places and mode 3 searches history. One thread is reused: it
            // is restarted only when stopped and replaced by a new one if no longer alive.
            int mode = type ? 2 : 3;
            if (this.searchThread == null) {
                this.searchThread = new QueryThread(this, this.navigationStore, mode);
                this.searchThread.running = true;
                this.searchThread.start();
                this.searchThread.submit(query);
                return;
            }
            if (!this.searchThread.running) {
                this.searchThread.running = true;
                this.searchThread.mode = mode;
                if (!this.searchThread.isAlive()) {
                    this.searchThread = new QueryThread(this, this.navigationStore, mode);
                    this.searchThread.running = true;
                    this.searchThread.start();
                }
            }
            this.searchThread.submit(query);
            return;
        }
        if (action == -118) {
            return;
        }
        if (action == -107) {
            this.navigationStore.cancelRequests();
            if (activeNavigation != null) {
                activeNavigation.onHide();
            }
            activeNavigation = null;
            if (this.addressScreenCore != null) {
                this.addressScreenCore.onHide();
            }
            return;
        }
        if (action < -100) {
            return;
        }
        int index = this.currentScreen.findFirstItem().pageIndex - 100;
        handleSavedItem(action, (Element) this.resultList.elementAt(index));
    }

    /**
     * Completes a pick made inside navigation: the point is added to history. Mode 0 then sets it
     * as destination and mode 1 as start, each reopening route information; any other mode shows
     * it on a new map screen.
     */
    private void finishSelection(Element currentPoint) {
        if (currentPoint != null && this.inNavigation) {
            PrefStore.addPlace(currentPoint, false);
        }
        if (this.currentMode == 0) {
            this.navigationStore.put(destinationKey, currentPoint);
            ScreenStack.screenCount();
            clearRouteState();
            pushScreen(Integer.MIN_VALUE);
            NavHandler.refreshDisplay();
            return;
        }
        if (this.currentMode == 1) {
            this.navigationStore.put(startPointKeyAlt, currentPoint);
            ScreenStack.screenCount();
            clearRouteState();
            pushScreen(Integer.MIN_VALUE);
            NavHandler.refreshDisplay();
            return;
        }
        this.addressScreenCore = new NavigationMapScreen(this, currentPoint);
    }

    /**
     * Starts navigation; startNavigation removes this page's timer entry first.
     */
    public final void cancel() throws Exception {
        startNavigation();
    }

    /**
     * Puts the elapsed seconds into the mode label. elapsed is cast to int before dividing by
     * 1000, so 2500 ms gives sec 2 and the label shows "<3>".
     */
    public final void awaitMillis(long elapsed) throws Exception {
        int sec;
        if ((sec = (int) elapsed / 1000) != this.lastSecond) {
            this.lastSecond = sec;
            this.currentScreen.openPopup(4).setValue(this.navigationMode + "        <" + (sec + 1) + ">");
        }
    }

    /**
     * Launches navigation from the stored points. Via and start are added to history, and a stored
     * start hands over to startGpsNavigation. Otherwise the destination is added, the name counter
     * may advance, any running navigation stops, caches are released, and after a 500 ms pause a
     * new NavigationScreen starts. It unboxes the route type, so one must be stored.
     */
    private void startNavigation() {
        if (this.currentScreen != null && this.currentScreen.pendingCommandId == Integer.MIN_VALUE) {
            this.currentScreen.openPopup(4).setValue(this.navigationMode);
        }
        if (navigationService != null) {
            navigationService.cancel(this);
        }
        Element start = (Element) this.navigationStore.get(startPointKeyAlt);
        Element via;
        if ((via = (Element) this.navigationStore.get(viaPointKey)) != null) {
            PrefStore.addPlace(via, false);
        }
        if (start != null) {
            PrefStore.addPlace(start, false);
            startGpsNavigation();
            return;
        }
        Element dest = (Element) this.navigationStore.get(destinationKey);
        PrefStore.addPlace(dest, false);
        if (this.statsCounted) {
            PrefStore.dayCounter++;
            this.statsCounted = false;
        }
        if (activeNavigation != null) {
            activeNavigation.stopNavigation();
        }
        ListCache.release();
        try {
            Thread.sleep(500L);
        } catch (Exception ex) {
        }
        this.navigationCore = new NavigationScreen(this);
        activeNavigation = this.navigationCore;
        this.navigationCore.startNavigation(dest, start, via, ((Integer) this.navigationStore.get(routeTypeKey)).intValue());
    }

    /**
     * Starts navigation with GpsReceiver on source 3, placed at a start coordinate. The
     * NavigationScreen gets destination, via and route type, with no start point.
     */
    private void startGpsNavigation() {
        if (this.currentScreen != null && this.currentScreen.pendingCommandId == Integer.MIN_VALUE) {
            this.currentScreen.openPopup(4).setValue(this.navigationMode);
        }
        navigationService.cancel(this);

        Element start = (Element) this.navigationStore.get(startPointKeyAlt);
        Element dest = (Element) this.navigationStore.get(destinationKey);
        Element via = (Element) this.navigationStore.get(viaPointKey);

        PrefStore.addPlace(dest, false);
        if (this.statsCounted) {
            PrefStore.dayCounter++;
            this.statsCounted = false;
        }

        int curLat = 0;
        int curLon = 0;
        if (activeNavigation != null) {
            activeNavigation.stopNavigation();
        }
        System.gc();
        // A fix is read only while the source is not yet 3, before this method switches to source
        // 3.
        if (ListCache.mainCanvas != null && GpsReceiver.getSourceId() != 3) {
            GpsFix fix = null;
            Vector gpsInfo;
            if ((gpsInfo = ListCache.mainCanvas.getEntries(1)).size() > 0) {
                fix = (GpsFix) gpsInfo.elementAt(0);
            }
            if (fix != null && fix.valid) {
                curLat = fix.latitude;
                curLon = fix.longitude;
                System.out.println("curlat curlon from gps reader=" + fix.latitude + "," + fix.longitude);
            }
        }

        // Switches to source 3 after a 500 ms pause; exceptions from either step are ignored.
        if (GpsReceiver.getSourceId() != 3) {
            try {
                try {
                    Thread.sleep(500L);
                } catch (Exception ex) {
                }
                GpsReceiver.setSource(3);
            } catch (Exception ex) {
            }
        }

        int startLat;
        int startLon;
        // Start coordinate: the stored start point, else the fix when both values are above zero,
        // else fixed fallback values. A fix of latitude 0 therefore falls back.
        if (start != null) {
            startLat = start.latitude;
            startLon = start.longitude;
        } else if (curLat > 0 && curLon > 0) {
            startLat = curLat;
            startLon = curLon;
        } else {
            startLat = 3990579;
            startLon = 11639585;
        }

        // The receiver is refreshed, detached, set to mode 120 and placed at the start before
        // tracking begins and before the new NavigationScreen is created.
        GpsReceiver.refresh();
        GpsReceiver.setListener(null);
        GpsReceiver.setMode(120);
        GpsReceiver.configure(startLat, startLon);
        GpsReceiver.startTracking();

        this.navigationCore = new NavigationScreen(this);
        activeNavigation = this.navigationCore;
        this.navigationCore.startNavigation(dest, null, via, ((Integer) this.navigationStore.get(routeTypeKey)).intValue());
    }

    /**
     * Stops any running navigation and asks the store for a route from start to destination. The
     * answer arrives as event 26 or 27 and opens screen 40.
     */
    private void stopNavigation() {
        if (activeNavigation != null) {
            activeNavigation.stopNavigation();
            activeNavigation = null;
        }
        Element start = (Element) this.navigationStore.get(startPointKeyAlt);
        Element destination = (Element) this.navigationStore.get(destinationKey);
        this.navigationStore.requestRoute(start, destination);
    }

    /**
     * Builds door-number (3), cross-road (12) or city (13) forms. Each starts with province (100)
     * and city (101) rows from the store, defaulted first. The right command is 4 when the form
     * can be submitted and 45 otherwise; form 13 is always valid.
     */
    private PagedMenuScreen createRouteForm(int formType) {
        boolean valid = false;

        PagedMenuScreen form = new PagedMenuScreen();
        form.commandListener = this;
        form.pendingCommandId = formType;
        form.setLeftCommand(2);

        ensureCityName();
        String cityValue = (String) this.navigationStore.get(cityValueKey);
        String provinceValue = (String) this.navigationStore.get(provinceKey);

        form.addTitle("\u7701\u4efd:" + cityValue, 4, 100);
        form.addTitle("\u57ce\u5e02:" + provinceValue, 4, 101);

        // Door number: a kept address prefills row 2 and decides whether the done row 3 is visible
        // and focused.
        if (formType == 3) {
            String doorNumber = (String) this.navigationStore.get(doorNumberKey);
            if (doorNumber != null && doorNumber.trim().length() > 0) {
                valid = true;
            } else {
                doorNumber = "";
                valid = false;
            }
            form.setTitle("\u95e8\u724c\u53f7");
            form.addPrimary("\u5730\u5740", doorNumber, 6, 30);
            form.openPopup(2).setHint("\u4f8b\u5982:\u5b81\u6ce2\u8def1\u53f7");
            form.showMessageAt("\u5b8c\u6210", 4, 203);
            form.openPopup(3).setVisible(valid);
            ((Widget) form.openPopup(3)).active = valid;
            if (valid) {
                form.selectItem(3);
            } else {
                form.selectItem(2);
            }
        } else if (formType == 12) {
            // Cross road: a kept street decides validity, and a missing cross road becomes empty.
            String crossStreet = (String) this.navigationStore.get(crossStreetKey);
            String crossRoad = (String) this.navigationStore.get(crossRoadKey);
            valid = crossStreet != null && crossStreet.trim().length() > 0;
            if (crossRoad == null || crossRoad.trim().length() <= 0) {
                crossRoad = "";
            }
            form.setTitle("\u4ea4\u53c9\u8def");
            form.addPrimary("\u8857\u9053", crossStreet, 6, 30);
            form.addPrimary("\u4ea4\u53c9\u8def", crossRoad, 6, 30);
            form.openPopup(2).setHint("\u4f8b\u5982:\u67d0\u67d0\u8857\u9053");
            form.openPopup(3).setHint("*");
            form.showMessageAt("\u5b8c\u6210", 4, 203);
            form.openPopup(4).setVisible(valid);
            ((Widget) form.openPopup(4)).active = valid;
            if (valid) {
                form.selectItem(4);
            } else {
                form.selectItem(2);
            }
        } else if (formType == 13) {
            // The city form has no input, so its done row is index 2.
            form.setTitle(cityName);
            form.showMessageAt("\u5b8c\u6210", 4, 203);
            form.openPopup(2).setVisible(true);
            ((Widget) form.openPopup(2)).active = true;
            form.selectItem(0);
            valid = true;
        }
        if (valid) {
            form.setRightCommand(4);
        } else {
            form.setRightCommand(45);
        }
        return form;
    }

    /**
     * Turns a form into an address request. It stops list filtering, builds an Element from the
     * inputs and keeps the inputs for a rebuilt form. Province and city are copied when row
     * stateIndex is enabled and saved as default city. The reply arrives as onEvent 10 or 11.
     */
    private void submitCrossRoad(int optionIndex, int endIndex, int stateIndex) {
        if (this.searchThread != null) {
            this.searchThread.shutdown();
            this.searchThread = null;
        }
        Element element = new Element();
        if (endIndex == -1) {
            element.address = this.currentScreen.getLabelAt(optionIndex);
            this.navigationStore.put(doorNumberKey, this.currentScreen.getLabelAt(2));
        } else {
            // Cross-road text is "street at cross", with a blank or "*" cross road replaced by a
            // space; "Main" with "*" gives "Main at  ".
            String crossRoad = this.currentScreen.getLabelAt(endIndex);
            if (crossRoad == null || crossRoad.trim().length() <= 0 || crossRoad.trim().equals("*")) {
                crossRoad = " ";
            }
            element.address = this.currentScreen.getLabelAt(optionIndex) + " at " + crossRoad;
            this.navigationStore.put(crossStreetKey, this.currentScreen.getLabelAt(2));
            this.navigationStore.put(crossRoadKey, this.currentScreen.getLabelAt(3));
        }

        if (((Widget) this.currentScreen.openPopup(stateIndex)).enabled) {
            element.city = (String) this.navigationStore.get(provinceKey);
            element.province = (String) this.navigationStore.get(cityValueKey);
        }
        this.navigationStore.put(currentPointKey, element);

        Element city = new Element();
        city.city = element.city;
        city.province = element.province;
        PrefStore.saveDefaultCity(city);
        NavHandler.showToast("\u83b7\u53d6\u5730\u5740\u6570\u636e\u2026");
        this.navigationStore.requestAddress(false);
    }

    /**
     * Removes a route-information screen found above index 0, and everything after it, before a
     * new one is pushed.
     */
    private static void clearRouteState() {
        int titleIndex;
        if ((titleIndex = ScreenStack.indexOfId(Integer.MIN_VALUE)) > 0) {
            ScreenStack.removeRange(titleIndex, ScreenStack.screenCount() - 1);
        }
    }

    /**
     * Fills province and city once: from the default city if either part is non-empty, otherwise
     * with a fixed literal for both.
     */
    private void ensureCityName() {
        String provinceValue = (String) this.navigationStore.get(provinceKey);
        if (provinceValue == null) {
            Element cityObject = PrefStore.getDefaultCity();
            if (cityObject != null
                    && (cityObject.city != null && cityObject.city.length() > 0
                    || cityObject.province != null && cityObject.province.length() > 0)) {
                this.navigationStore.put(provinceKey, cityObject.city);
                this.navigationStore.put(cityValueKey, cityObject.province);
            } else {
                this.navigationStore.put(provinceKey, "\u5317\u4eac");
                this.navigationStore.put(cityValueKey, "\u5317\u4eac");
            }
        }
    }

    /**
     * When a route-information screen is on the stack but not on top, removes the range from 0 to
     * its index.
     */
    private static void clearTitleState() {
        int titleIndex;
        if ((titleIndex = ScreenStack.indexOfId(Integer.MIN_VALUE)) != -1
                && titleIndex != ScreenStack.screenCount() - 1) {
            ScreenStack.removeRange(0, titleIndex);
        }
    }

    /**
     * True when the stored city value maps to more than one code; this decides whether code list
     * 32 is offered.
     */
    private boolean hasMultipleCities() {
        String province = (String) this.navigationStore.get(cityValueKey);
        Vector codes = PrefStore.getPlaceCodesByCity(province);
        return codes != null && codes.size() > 1;
    }

    /**
     * Builds province list 34 from PrefStore.getCityNames, or code list 32 for the stored city
     * value. Item ids are 100 + index into resultList.
     */
    private PagedMenuScreen createListScreen(int formType, String data) {
        PagedMenuScreen list = new PagedMenuScreen(true, 4);
        list.setColumnCount(8);
        list.commandListener = this;
        list.pendingCommandId = formType;
        list.setLeftCommand(2);
        list.setRightCommand(4);
        String city = (String) this.navigationStore.get(cityValueKey);
        if (formType == 34) {
            this.resultList = PrefStore.getCityNames();
            list.setTitle("\u7701\u4efd");
            for (int i = 0; this.resultList != null && i < this.resultList.size(); i++) {
                list.addTitle((String) this.resultList.elementAt(i), 4, 100 + i);
            }
        } else if (formType == 32) {
            list.setTitle(cityName);
            this.resultList = PrefStore.getPlaceCodesByCity(city);
            for (int i = 0; this.resultList != null && i < this.resultList.size(); i++) {
                list.addTitle((String) this.resultList.elementAt(i), 4, 100 + i);
            }
        }
        list.selectItem(0);
        return list;
    }

    /**
     * Applies a list choice to the form below and rebuilds that form; action 4 gives an empty
     * selection. A changed province choice also sets the code: the choice itself when it has one
     * code, else its first code, so "X" with codes X1, X2 stores X1. The form is popped and pushed
     * again with the same id so it reads the stored values.
     */
    private void applyListSelection(PagedMenuScreen screen, boolean isCityList, int commandId) {
        String selectedCity = "";
        int pendingCommand = screen.pendingCommandId;
        if (commandId >= 100) {
            selectedCity = (String) this.resultList.elementAt(commandId - 100);
        }
        if (isCityList) {
            String previousCity = (String) this.navigationStore.get(cityValueKey);
            // Picking the same value again changes nothing.
            if (!previousCity.equals(selectedCity)) {
                screen.openPopup(0).setValue(selectedCity);
                this.navigationStore.put(cityValueKey, selectedCity);
                String provinceCode;
                if (!hasMultipleCities()) {
                    provinceCode = selectedCity;
                } else {
                    provinceCode = (String) PrefStore.getPlaceCodesByCity(selectedCity).elementAt(0);
                }
                this.navigationStore.put(provinceKey, provinceCode);
                if (screen.pendingCommandId == 3 || screen.pendingCommandId != 12) {
                }
            }
        } else {
            String previousProvince = (String) this.navigationStore.get(provinceKey);
            if (!previousProvince.equals(selectedCity)) {
                screen.openPopup(1).setValue(selectedCity);
                this.navigationStore.put(provinceKey, selectedCity);
            }
        }
        popOne();
        pushScreen(pendingCommand);
        NavHandler.refreshDisplay();
    }

    /**
     * Shared handler for an item from the saved, history or search lists; returns true when it
     * acted. A ResultRow is reduced to its category Element, named after its url if unnamed, and
     * sets fromAddressDetail. NavHandler.mode 6 or 4 first moves currentMode to 6 or 5.
     */
    public final boolean handleSavedItem(int action, Object item) {
        boolean handled = false;
        this.fromAddressDetail = false;
        ResultRow row = null;
        if (NavHandler.mode == 6) {
            this.currentMode = 6;
        } else if (NavHandler.mode == 4) {
            this.currentMode = 5;
        }
        Element e;
        if (item instanceof Element) {
            e = (Element) item;
        } else {
            row = (ResultRow) item;
            e = row.category;
            if (e.name == null || e.name.length() <= 0) {
                e.name = row.url;
            }
            this.fromAddressDetail = true;
        }
        switch (action) {
            case 207:
                this.navigationStore.put(destinationKey, e);
                ScreenStack.screenCount();
                clearRouteState();
                pushScreen(Integer.MIN_VALUE);
                NavHandler.refreshDisplay();
                return true;
            // Save: a search row is first saved under its url as name. The place is then saved
            // only when it is not the current place.
            case 208: {
                if (this.fromAddressDetail) {
                    e.name = row.url;
                    PrefStore.addPlace(e, true);
                }
                Displayable shown = NavHandler.currentDisplayable();
                BaseScreen target = null;
                if (shown instanceof BaseScreen) {
                    target = (BaseScreen) shown;
                }
                if (PrefStore.isCurrent(e)) {
                    target.showList("\u5bb6\u5df2\u7ecf\u5b58\u5728", 2);
                } else {
                    target.showList("\u4fdd\u5b58\u6210\u529f", 2);
                    PrefStore.addPlace(e, true);
                }
                return true;
            }
            case 209:
                this.addressScreenCore = new NavigationMapScreen(this, e);
                return true;
            case 210:
                this.navigationStore.put(startPointKeyAlt, e);
                ScreenStack.screenCount();
                clearRouteState();
                pushScreen(Integer.MIN_VALUE);
                NavHandler.refreshDisplay();
                return true;
            // While navigating, asks for confirmation with -211 as the yes command; returns false.
            case 211:
                if (activeNavigation != null) {
                    int[] buttons = {18, 19};
                    String msg = "\u60a8\u786e\u8ba4\u8981\u9000\u51fa\u5bfc\u822a\u754c\u9762\u5e76\u8fd4\u56de\u5230\u9996\u9875\u5417\uff1f";
                    NavHandler.sendData(msg, buttons, new int[]{-211, 19}, false);
                }
                return handled;
            case 217:
                this.navigationStore.put(currentPointKey, e);
                this.renameMode = true;
                pushScreen(22);
                NavHandler.refreshDisplay();
                return true;
            // Delete from saved places (222) or history (223): pop the list and push the reloaded
            // one or its empty form.
            case 222: {
                try {
                    PrefStore.removePlace(e, true);
                } catch (Exception ex) {
                    this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                    return true;
                }
                popOne();
                this.resultList = RemoteSearch.loadPlaces(null, true);
                resultCount = this.resultList.size();
                pushScreen(resultCount > 0 ? 30 : 37);
                NavHandler.refreshDisplay();
                Displayable shown = NavHandler.currentDisplayable();
                if (shown instanceof BaseScreen) {
                    ((BaseScreen) shown).showList("\u5220\u9664\u6210\u529f", 2);
                }
                return true;
            }
            case 223: {
                try {
                    PrefStore.removePlace(e, false);
                } catch (Exception ex) {
                    this.currentScreen.showText("\u64cd\u4f5c\u5931\u8d25,\u8bf7\u91cd\u8bd5");
                    return true;
                }
                popOne();
                this.resultList = RemoteSearch.loadPlaces(null, false);
                resultCount = this.resultList.size();
                pushScreen(this.resultList.size() > 0 ? 31 : 36);
                NavHandler.refreshDisplay();
                Displayable shown = NavHandler.currentDisplayable();
                if (shown instanceof BaseScreen) {
                    ((BaseScreen) shown).showList("\u5220\u9664\u6210\u529f", 2);
                }
                return true;
            }
            case 233:
                this.navigationStore.put(viaPointKey, e);
                ScreenStack.screenCount();
                clearRouteState();
                pushScreen(Integer.MIN_VALUE);
                NavHandler.refreshDisplay();
                return true;
            // Navigates straight to this place, with a default route type if none is stored and no
            // start or via.
            case 235: {
                Integer routeType = (Integer) this.navigationStore.get(routeTypeKey);
                if (routeType != null) {
                    routeType.intValue();
                } else {
                    int type = ConstantTables.codeTable[0];
                    this.navigationStore.put(routeTypeKey, new Integer(type));
                }
                this.navigationStore.remove(startPointKeyAlt);
                this.navigationStore.remove(viaPointKey);
                this.navigationStore.put(destinationKey, e);
                startNavigation();
                return true;
            }
            case 236:
                selectedPoint = e;
                this.parent.onKey(219);
                return true;
            // Opens detail 20 for stored places, or 27 with the row kept under addressKey for
            // search rows.
            case 237:
                this.navigationStore.put(currentPointKey, e);
                if (!this.fromAddressDetail) {
                    pushScreen(20);
                } else {
                    this.navigationStore.put(addressKey, row);
                    pushScreen(27);
                }
                NavHandler.refreshDisplay();
                return true;
            // Set as current place; only the saved list refuses a place that already is. Lists 30
            // and 31 are rebuilt so the change shows.
            case 238: {
                Displayable shown = NavHandler.currentDisplayable();
                BaseScreen target = null;
                int pendingCommand = -1;
                if (shown instanceof BaseScreen) {
                    target = (BaseScreen) shown;
                    pendingCommand = target.pendingCommandId;
                }
                if (pendingCommand == 30 && PrefStore.isCurrent(e)) {
                    target.showText("\u5df2\u4fdd\u5b58\u4e3a\u5bb6");
                    return handled;
                }
                PrefStore.setCurrentPlace(e);
                if (pendingCommand == 30 || pendingCommand == 31) {
                    popOne();
                    this.resultList = RemoteSearch.loadPlaces(null, pendingCommand == 30);
                    pushScreen(pendingCommand);
                    NavHandler.refreshDisplay();
                }
                ((BaseScreen) NavHandler.currentDisplayable()).showList("\u5bb6\u4fdd\u5b58\u6210\u529f", 2);
                return true;
            }
            // Sets the place as destination without start or via and opens route information,
            // asking to end a running navigation.
            case 239:
                this.navigationStore.remove(startPointKeyAlt);
                this.navigationStore.remove(viaPointKey);
                this.navigationStore.put(destinationKey, e);
                pushScreen(Integer.MIN_VALUE);
                NavHandler.refreshDisplay();
                if (activeNavigation != null) {
                    int[] buttons = {18, 19};
                    String msg = "\u5f53\u524d\u5bfc\u822a\u5c1a\u672a\u7ed3\u675f\uff0c\u786e\u8ba4\u8981\u7ec8\u6b62\u5f53\u524d\u5bfc\u822a\u5e76\u542f\u52a8\u65b0\u7684\u5bfc\u822a\u670d\u52a1\u5417?";
                    NavHandler.sendData(msg, buttons, buttons, false);
                    if (navigationService != null) {
                        navigationService.cancel(this);
                    }
                }
                return true;
            default:
                return handled;
        }
    }

    /**
     * Releases page work when hidden: stops filtering, empties results, cancels the timer and
     * store requests, hides running navigation and map screens, and clears the stashed points.
     */
    @Override
    public final void onHide() {
        if (this.searchThread != null && this.searchThread.running) {
            this.searchThread.shutdown();
        }
        if (this.lastResults != null) {
            this.lastResults.removeAllElements();
        }
        if (navigationService != null) {
            navigationService.cancel(this);
        }
        this.navigationStore.cancelRequests();
        if (activeNavigation != null) {
            activeNavigation.onHide();
        }
        activeNavigation = null;
        if (this.addressScreenCore != null) {
            this.addressScreenCore.onHide();
        }
        originPoint = null;
        startPoint = null;
        viaPoint = null;
    }

    /**
     * Writes the stashed destination, start and via back into the store, nulls included.
     */
    public final void saveState() {
        this.navigationStore.put(destinationKey, originPoint);
        this.navigationStore.put(startPointKeyAlt, startPoint);
        this.navigationStore.put(viaPointKey, viaPoint);
    }

    /**
     * On return after a call from form 23 without a search row, loads records if none are loaded
     * yet; onEvent 7 or 8 then takes the first history place as destination. Letters appended to
     * ListCache.traceLog mark the steps reached.
     */
    public final void onShow() {
        ListCache.traceLog = ListCache.traceLog + "e";
        if (this.voiceInputPending) {
            ListCache.traceLog = ListCache.traceLog + "d";
            BaseScreen screen = (BaseScreen) ScreenStack.getDisplay().getCurrent();
            int command = screen.pendingCommandId;
            if (!this.fromAddressDetail && command == 23 && !cityListLoaded) {
                ListCache.traceLog = ListCache.traceLog + "f";
                screen.showMessage("\u6570\u636e\u83b7\u53d6\u4e2d...");
                this.navigationStore.loadRecords();
            }
        }
    }
}
