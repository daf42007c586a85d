/*
 * Runs one navigation session and the sub-screens that show it. startNavigation records the
 * destination, registers this object as listener on the TileLoader's DataStore and hands the route
 * request to RouteController. The controller then reports back through onEvent and addRouteItem,
 * which fill or push the screen that matches navMode: 1 uses the icon screen, 2 and 3 use the
 * map-guidance screen, and 4 uses the path list. Keys and commands from those screens arrive in
 * dispatchAction, which switches modes, pans or zooms by sending Reply objects to TileLoader, or
 * tears the session down. currentSettings follows the live position while editingCurrent is true,
 * and manual panning works on a copy in pendingSettings. The route overview map is built from
 * inMapView, viewMode and mapCenterX/Y in pushMapUpdate.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 导航核心屏幕：管理图标导航、地图、路线列表、路线概览、沿路查询等子屏，
 * 并处理这些子屏的按键与命令。
 */
public final class NavigationScreen extends NavHandler implements IntCallback, Lifecycle {

    // 菜单项标签
    public String iconNavTitle = "图标导航";
    public String map3dTitle = "三维地图";
    public String routeListTitle = "路线列表";
    public String routeOverviewTitle = "路线概览";
    public String alongRouteQueryTitle = "沿路查询";
    public String gpsNavTitle = "GPS 导航";

    /**
     * Formatted destination from startNavigation; addRouteItem shows it in place of the step name
     * when startTime equals endTime.
     */
    public String routeName = "";

    private boolean voiceHintPending = true;  // 首次进入导航时显示语音收听提示
    private boolean tipShown = false;         // 地图缩放提示已显示

    /**
     * Field initializers run in textual order, so this array copies the title strings as they are
     * at construction; reassigning a title field later does not change the menu. Index i pairs
     * with menuKeys[i]: icon 112, 3D map 114, route list 115, overview 116, along-route 117.
     */
    private String[] menuLabels = {
    		iconNavTitle, map3dTitle, routeListTitle, routeOverviewTitle,
    		alongRouteQueryTitle,
    };  // 无途经点时的菜单

    /**
     * Used instead of menuLabels when an origin was given; pairs with routeMenuKeys, so the GPS
     * entry sends 118, which reloads the preferred mode and resumes.
     */
    private String[] routeMenuLabels = {
    		routeListTitle, routeOverviewTitle, gpsNavTitle,
    		alongRouteQueryTitle,
    };  // 有途经点时的菜单

    // 菜单项对应的命令键，顺序与标签一致
    private int[] menuKeys = {
    	112, 114, 115, 116, 117,
    };
    /**
     * Same order as routeMenuLabels: 115 list, 116 overview, 118 resume navigation, 117
     * along-route query.
     */
    private int[] routeMenuKeys = {
    	115, 116, 118, 117,
    };

    /** 地图放大命令标签 */
    private String zoomInLabel = "放大";

    /** 地图缩小命令标签 */
    private String zoomOutLabel = "缩小";

    // 按键序列 2,5,2
    private static int[] unlockKeySequence = {
        50, 53, 50
    };
    /**
     * Time of the first key of the 2-5-2 sequence; later keys must arrive within 3000 ms of this
     * moment, not of the previous key.
     */
    private long lastKeyTime;
    /**
     * Number of sequence keys matched so far, from 0 to 2; reaching 3 sets sequenceMatched and
     * resets this to 0.
     */
    private int keySequenceIndex;
    /**
     * Set after a full 2-5-2 match; onResult consumes it on the very next key, whatever that key
     * is.
     */
    private boolean sequenceMatched;

    /** 暂停标记 */
    public boolean paused;

    /**
     * Cleared by controller event -8. While it is false, command 27 exits navigation instead of
     * running checkRestart.
     */
    private boolean exitArmed = true;
    private boolean nightMode = AppInfo.updateNightMode();  // true=夜晚模式；false=白天模式
    /**
     * Passed unchanged to both guidance screens' update calls in addRouteItem.
     */
    public int zoomLevel = 5;
    /**
     * Added to routeIndex to form the index passed to the icon screen.
     */
    public int baseIndex;
    /**
     * Reset to 0 when events 16 or 18 finish a leg.
     */
    public int routeIndex = 0;
    private IconGuidanceScreen overviewScreen;
    private PathListScreen guidanceScreen;
    private MenuScreen menuScreen;
    private GameScreen mapScreen;
    private MapGuidanceScreen routeListScreen;
    /**
     * 1 = icon guidance (screen 1), 2 = switchNavMode(false) (screen 3), 3 = switchNavMode(true)
     * (screen 4), 4 = path list entered by switchToGps.
     */
    private byte navMode = 1;
    /**
     * Mode in force before switchToGps set 4; key 4 on the path list returns to it after a
     * successful position reset.
     */
    private byte previousNavMode;
    private RouteController navController;
    /**
     * Live map request that follows the current position; it is enqueued directly while
     * editingCurrent is true.
     */
    public Reply currentSettings = new Reply();
    /**
     * Snapshot used while the user pans by hand; copySettings fills it and the pan keys move its
     * viewX/viewY.
     */
    public Reply pendingSettings = new Reply();
    /**
     * baseZoom + zoomOffset is the guidance zoom step; the zoom keys keep the sum within 0..4, and
     * switchNavMode resets zoomOffset to 0.
     */
    public int baseZoom = 0;
    public int zoomOffset = 0;
    /**
     * True while the route overview map (screen 6) is up; pan and zoom keys then move mapCenterX/Y
     * and viewMode instead of the settings objects.
     */
    public boolean inMapView = false;
    /** True until the controller has applied its first route (RouteController.applyRouteResult). */
    public boolean coldStart = true;
    /**
     * Toggled by command 120 and passed to the overview map as showDetail; key 3 turns it off and
     * resets the tile cache.
     */
    public boolean detailVisible = false;
    /**
     * Overview level; zooming keeps it between StyleTable.currentMode (or StyleTable.levelCount
     * when a cached segment is used) and StyleTable.maxLevel.
     */
    public int viewMode = StyleTable.currentMode;
    /**
     * Overview map centre, set by enterMapMode and shifted by the pan keys in steps of 10 <<
     * viewMode.
     */
    public int mapCenterX;
    public int mapCenterY;

    /** 退出标记 */
    public boolean exitRequested = false;

    /** 无路况数据提示开关 */
    private boolean hintEnabled = true;

    public static String currentRouteName = "";
    public boolean editingCurrent = true;
    public boolean hasOrigin = false;
    /**
     * Refreshed at the start of every dispatchAction call.
     */
    public long lastActivityTime = System.currentTimeMillis();
    /**
     * Counts addRouteItem calls since night mode was last re-read; starting at the limit makes the
     * first call re-read it.
     */
    public int refreshCount = 60;
    public int refreshLimit = 60;


    /**
     * 构造函数：创建路线控制器，读取导航模式，重置图块缓存。
     * @param parent 父 NavHandler
     */
    public NavigationScreen(NavHandler parent) {
        // The controller is created after super so it can call back into this handler from the
        // start.
        super(parent);
        this.navController = new RouteController(this);
        // Preferred guidance mode from the saved settings table, 1 or 3.
        this.navMode = loadNavMode();
        // Starts each session with an empty tile cache.
        TileManager.resetTileCache();
    }

    /**
     * 启动导航。
     * @param start 出发地
     * @param via   途经点（可 null）
     * @param end   目的地
     * @param mode  导航模式
     */
    public final void startNavigation(Element destination, Element origin, Element via, int mode) {
        // The origin alone decides the waypoint menus (routeMenuLabels), the GPS view and
        // the map centre.
        this.hasOrigin = (origin != null);
        // parent is told -5 before any route state changes.
        parent.onKey(-5);

        // Kept in both the instance and the static field, so other code can read the name without
        // a reference to this screen.
        this.routeName = AppInfo.formatAddress(destination);
        currentRouteName = this.routeName;
        // 目的地有名称时用格式化后的名称，否则用地址
        if (destination.name != null && destination.name.trim().length() > 0) {
            RouteDirectionsScreen.lastStepLabel = currentRouteName;
        } else {
            RouteDirectionsScreen.lastStepLabel = destination.address;
        }

        // Old overlay items would otherwise stay on the scene while the new route loads.
        SceneView.getInstance().clearItems();

        // Must precede startRoute so DataStore events produced by the route request already reach
        // onEvent and handleTimer.
        attachListener();

        navController.startRoute(destination, origin, via, mode);

        // Backlight flashing is turned on for the whole session; mode switches re-enable it too.
        BacklightFlasher.setEnabled(true);
    }

    // === 导航设置方法 ===

    /** 将地图显示参数从 currentSettings 复制到 pendingSettings。 */
    private void copySettings() {
        // Entering manual panning: pendingSettings becomes a snapshot of currentSettings with its
        // view placed on the current centre, so the first pan starts from where the map is now.
        // provider is assigned, not cloned, so both settings share the same route object until one
        // is replaced. stale is cleared so the snapshot is treated as fresh.
        pendingSettings.hasFix = true;
        pendingSettings.posX = currentSettings.posX;
        pendingSettings.posY = currentSettings.posY;
        pendingSettings.hasView = true;
        pendingSettings.viewX = currentSettings.centerX;
        pendingSettings.viewY = currentSettings.centerY;
        pendingSettings.params = currentSettings.params;
        pendingSettings.level = currentSettings.level;
        pendingSettings.priority = currentSettings.priority;
        pendingSettings.centerX = currentSettings.centerX;
        pendingSettings.centerY = currentSettings.centerY;
        pendingSettings.startX = currentSettings.startX;
        pendingSettings.startY = currentSettings.startY;
        pendingSettings.viaX = currentSettings.viaX;
        pendingSettings.viaY = currentSettings.viaY;
        pendingSettings.scale = currentSettings.scale;
        pendingSettings.bearing = currentSettings.bearing;
        pendingSettings.zoom = currentSettings.zoom;
        pendingSettings.status = currentSettings.status;
        pendingSettings.provider = currentSettings.provider;
        pendingSettings.extra = currentSettings.extra;
        pendingSettings.extra2 = currentSettings.extra2;
        pendingSettings.segments = currentSettings.segments;
        pendingSettings.stale = false;
    }

    /** 判断栈顶是否为路线列表屏或图标导航屏。 */
    public static boolean isRouteOrOverview() {
        // Any non-root screen on the stack, such as a dialog, makes the answer false regardless of
        // what lies beneath.
        if (ScreenStack.hasNonRootScreen()) return false;
        BaseScreen s = (BaseScreen) ScreenStack.peekScreen();
        return s instanceof MapGuidanceScreen || s instanceof IconGuidanceScreen;
    }

    /** 判断当前是否显示位置选择屏。 */
    public static boolean isPositionScreen() {
        if (ScreenStack.hasNonRootScreen()) return false;
        BaseScreen s = (BaseScreen) ScreenStack.peekScreen();
        // 107 is the id createScreen gives the position-choice page (screen 7).
        return s.pendingCommandId == 107;
    }

    /** 显示路线加载提示「获取导航路线…」。 */
    public final void showRouteLoading() {
        BaseScreen current = (BaseScreen) ScreenStack.peekScreen();
        // The notice is shown only on the guidance screens and on screens tagged 105 (path list),
        // 106 (overview map) or 108.
        if (isRouteOrOverview()
                || current.pendingCommandId == 105
                || current.pendingCommandId == 106
                || current.pendingCommandId == 108) {
            current.showMessage("获取导航路线…");
        }
    }

    /** 显示加载弹框（无文字）。 */
    public final void showLoading() {
        showDialog(false, null, null);
    }

    /** 显示消息弹框。 */
    public final void showMessage(String message) {
        showDialog(false, message, null);
    }

    /**
     * 显示加载弹框。
     * @param force 即使有非根屏也显示
     */
    private void showLoadingDialog(boolean force) {
        showDialog(force, null, null);
    }

    /**
     * 显示消息弹框。
     * @param force 即使有非根屏也显示
     * @param text  消息文本
     * @param img   图片
     */
    private static void showDialog(boolean force, String text, Image img) {
        // Without force, nothing is shown while a non-root screen covers the stack; dispatchAction
        // passes true when the answer key is pressed during a pause.
        if (ScreenStack.hasNonRootScreen() && !force) return;
        NavHandler.showMessageBox(1, text, img);
    }

    /** 显示「获取导航路线…」提示。 */
    public static void showFetchingRoute() {
        NavHandler.refreshView();
        NavHandler.showToast("获取导航路线…");
    }

    /**
     * 转发消息类型到当前屏。
     * @param id 消息类型
     */
    public static void forwardCommand(int id) {
        // Both static helpers act on the displayable currently shown and do nothing when there is
        // none.
        BaseScreen cur = (BaseScreen) NavHandler.currentDisplayable();
        if (cur != null) cur.setMessageType(id);
    }

    /** 关闭当前屏消息框。 */
    public static void dismissCurrent() {
        BaseScreen cur = (BaseScreen) NavHandler.currentDisplayable();
        if (cur != null) cur.hideMessage();
    }

    /**
     * 按屏幕 ID 创建/恢复对应屏幕。
     * @param id 屏幕 ID
     * @return 对应的屏幕，未知 ID 时为 null
     */
    public final Displayable createScreen(int id) {

        // Every built screen gets pendingCommandId 100 + id; dispatchAction and onEvent decide per
        // screen from that tag. Ids other than 1, 4, 5, 6 and 7 give null.
        BaseScreen result = null;
        BaseScreen screen;
        switch (id) {

            case 1: {
                screen = getOverviewScreen();
                // Menu mode 0 is the guidance variant. With an origin, configureMenu turns it into
                // selection index -3.
                configureMenu(screen, 0);
                screen.keyHandler = this;
                screen.pendingCommandId = 101;
                break;
            }

            case 4: {
                MapGuidanceScreen routeIconList = getRouteScreen();
                screen = routeIconList;
                // The map-guidance screen is cached, so its layout is restored each time it is
                // shown again.
                routeIconList.restoreLayout();
                screen.pendingCommandId = 104;
                screen.keyHandler = this;
                configureMenu(screen, 0);
                break;
            }

            case 5: {
                NavHandler.refreshView();
                screen = getGuidanceScreen();
                // Mode 1 selects the second entry when there is no origin.
                configureMenu(screen, 1);
                screen.pendingCommandId = 105;
                // Restriction 8 shows the one-time hint for hearing the selected segment.
                AppInfo.handleRestriction(8, "按'接听'键收听当前选择路段信息", screen);
                break;
            }

            case 6: {
                GameScreen mapOptions = getMapScreen();
                screen = mapOptions;
                mapOptions.restoreView();
                // The overview map gets its own menu: left command 2 (back), zoom in 150, zoom out
                // 151, right command 9.
                screen.statusBar.clearPanel();
                screen.setLeftCommand(2);
                screen.statusBar.showMessage(zoomInLabel, 150);
                screen.statusBar.showMessage(zoomOutLabel, 151);
                screen.setRightCommand(9);
                // At viewMode 0 the first item is unchecked, and at StyleTable.maxLevel the second
                // item is unchecked.
                if (viewMode == 0) screen.statusBar.panel.setItemChecked(0, false);
                if (viewMode == StyleTable.maxLevel) screen.statusBar.panel.setItemChecked(1, false);
                screen.pendingCommandId = 106;
                break;
            }

            case 7: {
                PagedMenuScreen commutePage = new PagedMenuScreen();
                screen = commutePage;
                screen.pendingCommandId = 107;
                commutePage.setTitle("您的当前位置处于");
                commutePage.commandListener = this;

                // Each alternative-route string from the controller becomes one header row.
                // Selecting a row with key 4 stores its position under speedKey and requests
                // navigation.
                Vector altRoutes = (Vector) navController.get(RouteController.altRoutesKey);
                for (int i = 0; i < altRoutes.size(); ++i) {
                    commutePage.addHeader(null, (String) altRoutes.elementAt(i));
                }
                commutePage.setRightCommand(4);
                // Left command 26 opens the exit confirmation.
                commutePage.setLeftCommand(26);
                break;
            }

            default:
                return result;
        }
        result = screen;
        return result;
    }

    /** 配置底部菜单项，有/无途经点分别使用不同的标签和键。 */
    private void configureMenu(BaseScreen screen, int mode) {
        // Index of the entry to select: mode 0 without an origin selects 0; with an origin, mode 0
        // gives -3 and mode 1 gives -2.
        int cur = hasOrigin ? mode - 3 : mode;
        // An existing panel is normally kept and only reselected. The one exception is mode 0 in
        // navMode 3, where the panel is rebuilt so the day/night entry reflects nightMode.
        if (screen.statusBar.panel != null) {
            if (mode == 0 && navMode == 3) {
                screen.statusBar.clearPanel();
            } else {
                screen.statusBar.panel.setSelectedIndex(cur);
                screen.statusBar.panel.setSelectedIndex(cur);
                return;
            }
        } else {
            // First build for a screen: the left soft key becomes 26, the exit confirmation.
            screen.statusBar.clearPanel();
            screen.setLeftCommand(26);
        }
        if (hasOrigin) {
            for (int i = 0; i < routeMenuLabels.length; i++) {
                // 路线类型 7 时不显示键 119
                int k = routeMenuKeys[i];
                // No entry is shown for key 119 when the controller's routeType is 7.
                if (navController.routeType == 7 && k == 119) continue;
                screen.statusBar.showMessage(routeMenuLabels[i], routeMenuKeys[i]);
            }
        } else {
            for (int i = 0; i < 5; i++) {
                int k = menuKeys[i];
                if (navController.routeType == 7 && k == 119) continue;
                // The entry for the mode already in force is hidden: in navMode 3 index 1 (key
                // 114), in navMode 1 index 0 (key 112).
                if (navMode == 3 && i == 1) continue;
                if (navMode == 1 && i == 0) continue;  // 不显示当前所在模式的菜单项
                screen.statusBar.showMessage(menuLabels[i], menuKeys[i]);
            }
        }
        // 日夜模式切换项
        if (mode == 0 && navMode == 3) {
        	// Command 152 in dispatchAction flips the mode; the label names the current mode.
        	if (nightMode) {
        		screen.statusBar.showMessage("夜晚模式", 152);
        	} else {
        		screen.statusBar.showMessage("白天模式", 152);
        	}
        }
        screen.statusBar.panel.setSelectedIndex(cur);
        screen.statusBar.panel.setSelectedIndex(cur);
        screen.setRightCommand(9);
    }

    /** 按键回调：-4 转发给父级。 */
    public final void onKey(int id) {
    	// -2 is ignored here, -4 is passed to the parent, and every other id is dropped.
    	if (id == -2) return;
    	if (id == -4) {
    		parent.onKey(id);
    	}
    }

    /** 刷新地图屏的菜单栏（放大/缩小按钮）。 */
    private void refreshMenu() {
    	final GameScreen guide = getMapScreen();
        guide.statusBar.clearPanel();
        // Zoom in is offered unless viewMode already sits at its lower bound:
        // StyleTable.levelCount with a cached segment, StyleTable.currentMode otherwise. These are
        // the same bounds that case 5601 checks.
        if ((navController.usingCachedSegment || viewMode != StyleTable.currentMode) &&
        		(!navController.usingCachedSegment || viewMode != StyleTable.levelCount))
        	guide.statusBar.showMessage(zoomInLabel, 150);
		// Zoom out is offered until viewMode reaches StyleTable.maxLevel.
		if (viewMode != StyleTable.maxLevel)
			guide.statusBar.showMessage(zoomOutLabel, 151);
	}

    /** 处理子屏的按键和命令。 */
    public final void dispatchAction(BaseScreen screen, int key) {
        // The screen's tag (101, 104, 105, 106, 107 and so on) picks the meaning of keys that are
        // shared between screens.
        int id = screen.pendingCommandId;
        lastActivityTime = System.currentTimeMillis();

        // On the guidance screens (101, 103, 104) the answer key either shows a forced loading
        // dialog while paused, or re-enables a stopped controller. On 105, 106 or 108 during a
        // pause it only unfocuses the status bar and drops the right command.
        if (key == 38) {  // 接听键
            if (id != 104 && id != 103 && id != 101) {
                if ((screen.pendingCommandId == 105 || screen.pendingCommandId == 106 || screen.pendingCommandId == 108)
                        && paused && screen.statusBar != null) {
                    screen.statusBar.setFocused(false);
                    screen.setRightCommand(-1);
                }
            } else {
                if (paused) {
                    showLoadingDialog(true);
                    return;
                }
                if (!navController.enabled) {
                    navController.enabled = true;
                    BacklightFlasher.setEnabled(true);
                    // The map screens (103/104) also need a clean scene, follow mode restored, the
                    // controller notified and the listener re-attached before guidance can resume.
                    if (id != 101) {
                        SceneView.getInstance().clearItems();
                        resetSettings();
                        navController.notifyListener();
                        attachListener();
                        if (SceneView.getInstance().getScreen() != routeListScreen) {
                            routeListScreen.restoreLayout();
                        }
                    }
                    // A map session that exists but is inactive is switched back on, and the
                    // method returns at once.
                    if (navController.mapSession != null && !navController.mapSession.isActive()) {
                        navController.mapSession.setActive(true);
                        return;
                    }
                }
            }
            return;
        }
        // Any key other than the answer key discards the name entry saved for the last
        // route-failure message.
        if (navController.get(RouteController.nameKey) != null) navController.remove(RouteController.nameKey);

        // Screen 110: keys 42 or 4 stop navigation and return the controller to route mode 1; key
        // 43 runs checkRestart and closes the screen. The switch below still runs afterwards.
        if (screen.pendingCommandId == 110) {
            if (key != 42 && key != 4) {
                if (key == 43) {
                    navController.checkRestart();
                    popOne();
                    NavHandler.refreshDisplay();
                }
            } else {
                stopNavigation();
                Displayable d = ScreenStack.peekScreen();
                if (d instanceof BaseScreen) ((BaseScreen) d).centeredMessages = false;
                navController.onRouteMode(1);
            }
        }
        switch (key) {
            // Page handling: the path list passes its own current page, screens 108/109 pass the
            // page of the screen that sent the key, and any other screen retries the deferred
            // request.
            case -116:
                if (id == 105) {
                    navController.handleCommand(id, ((PagedListScreen) guidanceScreen).currentPage);
                    return;
                }
                if (id != 108 && id != 109) {
                    navController.retryDeferred();
                    return;
                }
                navController.handleCommand(id, ((PagedListScreen) screen).currentPage);
                return;
            // -112 is the confirm choice of the exit dialog that command 26 opens.
            case -112:
                exitNavigation();
                return;
            case -109:
                // Cancels the 6-second callback scheduled when the position page is pushed by
                // event 10.
                TimerQueue.getInstance().cancel(this);
                return;
            case -107:
                // -107 is the decline choice of the same dialog; it re-enables the controller only
                // when the controller's navMode is 1, 2 or 3.
                if (navController.navMode != 1 && navController.navMode != 2 && navController.navMode != 3) {
                    break;
                }
                navController.enabled = true;
                return;
            case -106:
                navController.dispatchState();
                return;
            // Back key, handled per screen: 103/104 return to follow mode, 106 leaves the overview
            // map, 107 asks the parent to go back, and 108/109 pop one screen.
            case 2:
                switch (id) {
                    case 103:
                    case 104:
                        resetSettings();
                        return;
                    case 106:
                        inMapView = false;
                        navController.clearCache();
                        detailVisible = false;
                        popOne();
                        NavHandler.refreshDisplay();
                        // Without an origin, leaving the overview or screen 108 restarts guidance
                        // in the saved navMode.
                        if (!hasOrigin) resumeNavigation();
                        return;
                    case 107:
                        parent.onKey(-2);
                        return;
                    case 108:
                        popOne();
                        NavHandler.refreshDisplay();
                        if (!hasOrigin) resumeNavigation();
                        return;
                    case 109:
                        popOne();
                        NavHandler.refreshDisplay();
                        return;
                    default:
                        return;
                }
            // Key 3 first drops the traffic detail on the overview map, then exits if the route is
            // finished. Otherwise it pauses routing and reacts to the screen now on top.
            case 3: {
                if (inMapView && detailVisible) {
                    detailVisible = false;
                    TileManager.resetTileCache();
                    refreshMenu();
                    refreshView(detailVisible);
                }
                if (navController.finished) {
                    exitNavigation();
                    return;
                }
                navController.pauseRouting();
                Displayable d = ScreenStack.peekScreen();
                if (d instanceof BaseScreen) {
                    int currentId = ((BaseScreen) d).pendingCommandId;
                    // A top screen tagged Integer.MIN_VALUE sends the parent home with -3.
                    if (currentId == Integer.MIN_VALUE) {
                        AppState.returningHome = true;
                        parent.onKey(-3);
                        return;
                    }
                    // Because && binds tighter than ||, this branch runs for every non-guidance
                    // screen and for every screen when there is an origin. Only a guidance screen
                    // without an origin reaches the re-enable below.
                    if (currentId != 103 && currentId != 104 && currentId != 101 || hasOrigin) {
                        if (currentId == 108) {
                            navController.checkRestart();
                        }
                        return;
                    }
                    navController.enabled = true;
                }
                return;
            }
            case 4:
                switch (id) {
                    case 105:
                        // On the path list, with list source 3, selecting a row resets the
                        // position to that page and, on success, returns to previousNavMode. With
                        // other sources the row's detail form is updated.
                        if (screen instanceof PathListScreen) {
                            if (ListCache.isSource3()) {
                                if (navController.resetPosition(((PagedListScreen) guidanceScreen).currentPage)) {
                                    // 回到切换前的导航模式
                                    if (previousNavMode == 1) switchTo3dMode();
                                    else if (previousNavMode == 2) switchNavMode(false);
                                    else switchNavMode(true);
                                }
                            } else {
                                ((PathListScreen) screen).updateDetailForm();
                            }
                        }
                        break;
                    case 107: {
                        // The 6-second timeout no longer applies once the user has picked a row.
                        TimerQueue.getInstance().cancel(this);
                        PagedMenuScreen menu1 = (PagedMenuScreen) screen;
                        int startPos = menu1.getCurrentPos();
                        navController.put(RouteController.speedKey, new Integer(startPos));
                        navController.requestNavigation();
                        break;
                    }
                    case 108:
                        showRouteDetail();
                        break;
                    default:
                        break;
                }
                return;
            // 13 is the left command installed by initRouteSettings, so it means "follow position
            // again".
            case 13:
                resetSettings();
                return;
            case 26:
                // Choices 18 and 19 are delivered back as -112 (exit) and -107 (stay).
                NavHandler.sendData("您确认要退出导航界面并返回到首页吗？",
                        new int[]{18, 19}, new int[]{-112, -107}, false);
                return;
            case 27:
                if (!exitArmed) {
                    exitArmed = true;
                    exitNavigation();
                    onKey(-4);
                    return;
                }
                navController.checkRestart();
                break;
            case 36:
                // A visible popup takes the key and is unfocused; without one the key does nothing
                // here.
                if (screen.popup != null && ((NavigationView) screen.popup).visible) {
                    screen.popup.unfocus();
                    return;
                }
                break;
            // 112 to 116 switch views, each skipped when the sender already is that view, and each
            // keeps the backlight flashing.
            case 112:
                if (id != 101) switchTo3dMode();
                BacklightFlasher.setEnabled(true);
                return;
            case 113:
                if (id != 103) switchNavMode(false);
                BacklightFlasher.setEnabled(true);
                return;
            case 114:
                if (id != 104) switchNavMode(true);
                BacklightFlasher.setEnabled(true);
                return;
            case 115:
                if (id != 105) switchToGps();
                BacklightFlasher.setEnabled(true);
                return;
            case 116:
                if (id != 106) enterMapMode();
                BacklightFlasher.setEnabled(true);
                return;
            case 117: {  // 沿路查询
                // Along-route query: guidance is disabled and the map listener is detached before
                // the search screen takes over the map.
                navController.enabled = false;
                detachListener();
                PoiSearchScreen along = new PoiSearchScreen(this, 1);
                along.refresh();
                if (navController != null && navController.mapSession != null) {
                    // With a live map session the tracked position is handed over and nothing else
                    // is added.
                    along.dataStore.put(PoiSearchScreen.KEY_EXTRA, navController.mapSession.tracker.position);
                    return;
                }
                // Without a session, the current segment's totalLength is passed when
                // currentSegIndex is a valid index, and the origin is always passed.
                if (navController.segments != null && navController.segments.length > 0
                        && navController.currentSegIndex >= 0 && navController.currentSegIndex < navController.segments.length) {
                    along.dataStore.put(PoiSearchScreen.KEY_FLAG,
                            new Integer(navController.segments[navController.currentSegIndex].totalLength));
                }
                along.dataStore.put(PoiSearchScreen.KEY_LOCATION, navController.origin);
                return;
            }
            case 118:
                navMode = loadNavMode();
                resumeNavigation();
                return;
            case 119:
                NavHandler.sendMessage("没有可用的路况信息数据。");
                return;
            case 120:
                // Toggles traffic detail on the overview. When it is turned on in the map view,
                // restriction 5 returns false and no exit is pending, the "fetching route" toast
                // is shown.
                detailVisible = !detailVisible;
                refreshMenu();
                refreshView(detailVisible);
                if (inMapView && detailVisible && !AppInfo.handleRestriction(5, null, getMapScreen()) && !exitRequested) {
                    showFetchingRoute();
                    return;
                }
                break;
            case 150:
                // tipShown takes handleRestriction's result, so the tip is offered again until
                // that call returns true. The case then falls through to the zoom step.
                if (!tipShown) {
                    tipShown = AppInfo.handleRestriction(10, "按'1'键放大地图,按'3'键缩小地图", screen);
                }
            case 5601:  // 放大
                if (inMapView) {
                    // Zoom in on the overview lowers viewMode toward its bound. In guidance,
                    // zoomOffset drops while baseZoom + zoomOffset > 0: for example with baseZoom
                    // 0 and zoomOffset 2 the sum becomes 1, and the active settings get that
                    // scale, plus level 1 in navMode 2.
                    if ((!navController.usingCachedSegment && viewMode > StyleTable.currentMode) || (navController.usingCachedSegment && viewMode > StyleTable.levelCount)) {
                        viewMode--;
                        refreshMenu();
                        refreshView(detailVisible);
                        return;
                    }
                } else if ((zoomOffset + baseZoom) > 0) {
                    zoomOffset--;
                    // Zoom changes go to the settings object in use: currentSettings while
                    // following, pendingSettings while panning.
                    Reply target = (editingCurrent) ? currentSettings : pendingSettings;
                    target.zoom = StyleTable.getZoomScale(baseZoom + zoomOffset);
                    if (navMode == 2) target.level = baseZoom + zoomOffset;
                    applySettings();
                    return;
                }
                break;
            case 151:
                if (!tipShown) {
                    tipShown = AppInfo.handleRestriction(10, "按'1'键放大地图,按'3'键缩小地图", screen);
                }
            case 5602:  // 缩小
                if (inMapView) {
                    // On the overview, zoom out stops at StyleTable.maxLevel and then falls to the
                    // end without other effect.
                    if (viewMode < StyleTable.maxLevel) {
                        viewMode++;
                        refreshMenu();
                        refreshView(detailVisible);
                        return;
                    }
                    break;
                }
                // Zoom out in guidance raises the sum up to 4; for example 3 becomes 4, and after
                // that the key does nothing.
                if ((zoomOffset + baseZoom) < 4) {
                    zoomOffset++;
                    Reply target = (editingCurrent) ? currentSettings : pendingSettings;
                    target.zoom = StyleTable.getZoomScale(baseZoom + zoomOffset);
                    if (navMode == 2) target.level = baseZoom + zoomOffset;
                    applySettings();
                    return;
                }
                break;
            case 152: {  // 日夜模式切换
            	// Writes the saved mode into codeTable[10], 2 for day and 1 for night, and
            	// persists it with savePrefConfigData.
            	if (nightMode) {
					ConstantTables.codeTable[10] = 2;
					nightMode = false;
    			} else {
    				ConstantTables.codeTable[10] = 1;
    				nightMode = true;
    			}
    			try {
    				PrefStore.savePrefConfigData();
    				// Forcing the counter to its limit makes the next addRouteItem call re-read
    				// the mode. Clearing editingCurrent guarantees that resetSettings takes its
    				// branch, which marks currentSettings stale and restores left command 26.
    				refreshCount = refreshLimit;
                    editingCurrent = false;
                    configureMenu(screen, 0);
                    resetSettings();
                    return;
    			} catch (Exception e) {
					e.printStackTrace();
					return;
				}
            }
            case 5611: {
                if (inMapView) {
                    // On the overview map a pan moves the centre by 10 << viewMode; at viewMode 3
                    // that is 80 units.
                    mapCenterX += 10 << viewMode;
                    refreshView(detailVisible);
                    return;
                }
                // In guidance, the first pan switches to manual mode. The view then moves by 10 <<
                // (baseZoom + zoomOffset), for example 40 at a sum of 2, split into x and y parts
                // by the current bearing.
                initRouteSettings();
                int bearing = pendingSettings.bearing;
                pendingSettings.viewY = (int) (pendingSettings.viewY + ByteCodec.deltaY(10L << (baseZoom + zoomOffset), bearing));
                pendingSettings.viewX = (int) (pendingSettings.viewX + ByteCodec.deltaX(10L << (baseZoom + zoomOffset), bearing));
                applySettings();
                return;
            }
            case 5612: {
                if (inMapView) {
                    mapCenterX -= 10 << viewMode;
                    refreshView(detailVisible);
                    return;
                }
                initRouteSettings();
                int bearing = pendingSettings.bearing;
                // The opposite of 5611: the same bearing-rotated step, subtracted.
                pendingSettings.viewY = (int) (pendingSettings.viewY - ByteCodec.deltaY(10L << (baseZoom + zoomOffset), bearing));
                pendingSettings.viewX = (int) (pendingSettings.viewX - ByteCodec.deltaX(10L << (baseZoom + zoomOffset), bearing));
                applySettings();
                return;
            }
            case 5613: {
                if (inMapView) {
                    mapCenterY -= 10 << viewMode;
                    refreshView(detailVisible);
                    return;
                }
                initRouteSettings();
                int bearing = pendingSettings.bearing;
                // The perpendicular direction: the x and y deltas swap roles compared with
                // 5611/5612.
                pendingSettings.viewY = (int) (pendingSettings.viewY - ByteCodec.deltaX(10L << (baseZoom + zoomOffset), bearing));
                pendingSettings.viewX = (int) (pendingSettings.viewX + ByteCodec.deltaY(10L << (baseZoom + zoomOffset), bearing));
                applySettings();
                return;
            }
            case 5614: {
                if (inMapView) {
                    mapCenterY += 10 << viewMode;
                    refreshView(detailVisible);
                    return;
                }
                initRouteSettings();
                int bearing = pendingSettings.bearing;
                // The opposite of 5613 along the same perpendicular axis.
                pendingSettings.viewY = (int) (pendingSettings.viewY + ByteCodec.deltaX(10L << (baseZoom + zoomOffset), bearing));
                pendingSettings.viewX = (int) (pendingSettings.viewX - ByteCodec.deltaY(10L << (baseZoom + zoomOffset), bearing));
                applySettings();
                return;
            }
            default:
                break;
        }
    }


    /** 地图数据回调。 */
    private void handleTimer(int tag) {
	    // Tags 1000, 1001, 1003 and 1006 need no action here.
	    switch (tag) {
	        case 1000:
	        case 1001:
	        case 1003:
	        case 1006:
	            return;

	        case 1002:
	            // While following, currentSettings is the live request, so the pending copy is
	            // enqueued again only in manual mode.
	            if (editingCurrent) return;
	            try {
					TileLoader.getInstance().enqueue(pendingSettings);
				} catch (Exception e) {
				}
	            return;

	        // Same as 1002, but not while the overview map owns the view.
	        case 1004:
	            if (!editingCurrent && !inMapView) {
	                try {
	                    TileLoader.getInstance().enqueue(pendingSettings);
	                } catch (Exception e) {
	                }
	            }
	            return;

	        case 1005:
	        case 1007:
	            // 1007 in the overview also refreshes the handler and sets exitRequested, which
	            // suppresses the later "fetching route" toast from command 120.
	            if (inMapView && tag == 1007) {
	                NavHandler.refreshView();
	                exitRequested = true;
	            }
	            if (inMapView) {
                    refreshView(detailVisible);
                }
	            return;

	        // The no-traffic hint appears only with detail on in the overview, and reaching the
	        // end clears hintEnabled, so it is shown at most once.
	        case 1008:  // 无路况数据提示
	            if (inMapView && detailVisible && hintEnabled) {
	                NavHandler.sendMessage("当前区域没有路况信息,请尝试按'3'键缩小地图");
	                break;
	            }
	            return;

	        case 1009:
	            // 1009 turns the hint off without showing it.
	            if (hintEnabled) {
	                break;
	            }
	            return;

	        default:
	            return;
	    }
	    hintEnabled = false;
	}

	/** 导航事件回调；来自 DataStore 的事件转交 handleTimer。 */
    public final void onEvent(ObjectCache source, int tag) {
        // DataStore tile events take the map path; every other source is a controller event
        // handled in the switch below.
        if (source != null && source instanceof DataStore) {
            handleTimer(tag);
            return;
        }
        switch (tag) {
            case -8:
                exitArmed = false;
                return;
            case 1: {  // 未找到路线
                // The message appends the name saved under nameKey, which dispatchAction removes
                // on the next key.
                String guide = (String) navController.get(RouteController.nameKey);
                NavHandler.sendMessage(new StringBuffer()
                        .append("MapGuide 此次未能找到路线信息,请稍后重试.[0]")
                        .append(guide).toString());
                stopNavigation();
                return;
            }
            case 2:
                showScreen(1);
                NavHandler.refreshDisplay();
                return;
            case 5:
                return;
            case 6:
                // Unless the GPS source id is 3, a toast reports that a fix is being acquired.
                if (GpsReceiver.getSourceId() != 3) {
                    NavHandler.showToast("获取GPS...");
                    return;
                }
                break;
            case 7:
                pushScreen(6);
                NavHandler.refreshDisplay();
                return;
            case 8:
                switchToGps();
                showScreen(5);
                NavHandler.refreshDisplay();
                return;
            case 9: {
                // The weak-signal message is skipped when the map-guidance screen is already on
                // top; its cursor is shown in any case when that screen exists.
                if (!(ScreenStack.peekScreen() instanceof MapGuidanceScreen)) {
                    NavHandler.sendMessage("GPS信号弱,请移至开阔地重试");
                }
                if (routeListScreen != null) {
                    routeListScreen.setCursorVisible(true);
                    return;
                }
                break;
            }
            case 10:
                // Any earlier position page is replaced. The 6-second timer then calls back
                // through the TimerQueue, and -109 or a selection cancels it.
                if (isPositionScreen()) popOne();
                pushScreen(7);
                NavHandler.refreshDisplay();
                TimerQueue.getInstance().schedule(this, 6000L);  // 6 秒后回调
                return;
            case 11: {  // 暂停
                // Pause: the status bar loses focus and the right command is removed on every
                // navigation screen tag.
                paused = true;
                BaseScreen cur = (BaseScreen) ScreenStack.peekScreen();
                if (cur.statusBar != null) {
                    cur.statusBar.setFocused(false);
                    int id = cur.pendingCommandId;
                    if (id == 108 || id == 109 || id == 106 || id == 103
                            || id == 104 || id == 105 || id == 101) {
                        cur.setRightCommand(-1);
                    }
                }
                break;
            }
            case 12: {  // 恢复
                // Resume: for navigation screens the pause message is hidden and the right command
                // restored: 41 for 108/109, 44 for the overview map, 9 for the guidance and path
                // screens.
                paused = false;
                BaseScreen resumeScreen = (BaseScreen) ScreenStack.peekScreen();
                int rp = resumeScreen.pendingCommandId;
                if (rp != 108 && rp != 109 && rp != 106 && rp != 103 && rp != 104
                        && rp != 105 && rp != 101) {
                    break;
                }
                resumeScreen.hideMessage();
                if (resumeScreen.statusBar != null) {
                    resumeScreen.statusBar.setFocused(true);
                    if (resumeScreen.pendingCommandId == 108 || resumeScreen.pendingCommandId == 109) {
                        resumeScreen.setRightCommand(41);
                    } else if (resumeScreen.pendingCommandId == 106) {
                        resumeScreen.setRightCommand(44);
                    } else if (resumeScreen.pendingCommandId == 103 || resumeScreen.pendingCommandId == 104
                            || resumeScreen.pendingCommandId == 105 || resumeScreen.pendingCommandId == 101) {
                        resumeScreen.setRightCommand(9);
                    }
                }
                break;
            }
            case 13:
                if (routeListScreen != null) {
                    routeListScreen.setCursorVisible(false);
                    return;
                }
                break;
            case 15:
                pushScreen(8);
                NavHandler.refreshDisplay();
                return;
            // Event 16 falls through to 18, so the current screen is dismissed twice.
            case 16:
                dismissCurrent();
            case 18:
                dismissCurrent();
                // With an origin, the path list is dropped so getGuidanceScreen rebuilds it, and
                // the GPS view is shown. Otherwise the session is stopped, two screens are popped,
                // and guidance is rebuilt in the preferred mode.
                if (hasOrigin) {
                    guidanceScreen = null;
                    switchToGps();
                } else {
                    stopNavigation();
                    navController.enabled = true;
                    popScreens(2);
                    navMode = loadNavMode();
                    startVoiceGuidance();
                    resumeNavigation();
                }
                routeIndex = 0;
                return;
            case 17:
                pushScreen(10);
                NavHandler.refreshDisplay();
                return;
            case 19:
                dismissCurrent();
                startVoiceGuidance();
                break;
            default:
                break;
        }
    }

    /** 按当前导航模式显示导航屏，首次显示时给出语音收听提示。 */
	private void startVoiceGuidance() {
		// navMode 4 shows no new screen here. Modes 1, 2 and 3 show screens 1, 3 and 4.
		ScreenStack.resetCurrent();
		if (navMode == 1) showScreen(1);
		else if (navMode == 2) showScreen(3);
        else if (navMode == 3) showScreen(4);
        // The replay hint is attempted only once per handler, whatever restriction 7 returns.
        if (voiceHintPending) {
            AppInfo.handleRestriction(7, "按'接听'键重复收听语音", (BaseScreen) ScreenStack.peekScreen());
            voiceHintPending = false;
        }
        NavHandler.refreshDisplay();
	}

    /** 获取或新建路线列表屏。 */
	private synchronized MapGuidanceScreen getRouteScreen() {
	    // Created lazily under the object lock. TileLoader is given priority 1 and started before
	    // the screen exists; if construction throws, the field stays null and null is returned.
	    if (routeListScreen == null) {
	        try {
	            TileLoader.getInstance().priority = 1;
	            TileLoader.getInstance().start4();
	            routeListScreen = new MapGuidanceScreen();
	            routeListScreen.commandListener = this;
	        } catch (Exception e) {
	        }
	    }
	    return routeListScreen;
	}

	/** 获取或新建图标导航屏。 */
    private synchronized IconGuidanceScreen getOverviewScreen() {
        // One icon screen is reused for the whole session; this handler is its command listener.
        if (overviewScreen == null) {
            overviewScreen = new IconGuidanceScreen();
            overviewScreen.commandListener = this;
        }
        return overviewScreen;
    }

    /** 获取或新建地图屏。 */
    private synchronized GameScreen getMapScreen() {
        if (mapScreen == null) {
            // The map screen also starts the loader. Its tag 6 is overwritten with 106 by
            // createScreen.
            TileLoader.getInstance().start4();
            mapScreen = new GameScreen();
            mapScreen.commandListener = this;
            mapScreen.pendingCommandId = 6;
        }
        return mapScreen;
    }

    /** 获取或新建路段详情屏（需有当前路线）。 */
    private synchronized PathListScreen getGuidanceScreen() {
        Route currentLeg;
        // Built only when the controller has a current segment; otherwise the previous value,
        // possibly null, is returned. Setting the field to null elsewhere forces a rebuild.
        if (guidanceScreen == null && (currentLeg = navController.currentSegment()) != null) {
            int curPos = 0;
            if (navController != null && navController.mapSession != null && navController.mapSession.tracker != null) {
                curPos = navController.mapSession.tracker.position.runIndex;
            }
            // The screen's position is one past the tracker's run index, so with no tracker it
            // starts at 1.
            curPos = curPos + 1;
            guidanceScreen = new PathListScreen(currentLeg.segments, curPos);
            if (navController.mapSession != null && navController.mapSession.tracker != null
                    && navController.mapSession.tracker.position != null) {
                // With a tracked position the value comes from the session's heading delta;
                // otherwise the controller's cost for the leg is used.
                guidanceScreen.speed = navController.mapSession.computeHeadingDelta(currentLeg,
                        navController.mapSession.tracker.position);
            } else {
                guidanceScreen.speed = navController.calcCost(currentLeg);
            }
            guidanceScreen.title = new StringBuffer().append(guidanceScreen.title).append(currentRouteName).toString();
            guidanceScreen.initContent();
            guidanceScreen.commandListener = this;
            guidanceScreen.pendingCommandId = 5;
        }
        return guidanceScreen;
    }

    /**
     * 更新导航屏上的当前路段信息。
     * @param routeName         路段名称
     * @param address           地址
     * @param iconType          转向图标 ID
     * @param speedDigits       附加图标 ID（-1 表示无）
     * @param startTime         距离值
     * @param endTime           与 startTime 相等时使用本屏的路线名
     * @param totalDistance     距离文本
     * @param remainingDistance 剩余值
     * @param showFullRoute     是否随后显示导航屏
     * @param waypointInfo      未使用
     */
    public final void addRouteItem(String routeName, String address, int iconType, int speedDigits,
                                   int startTime, long endTime, String totalDistance, int remainingDistance,
                                   boolean showFullRoute, boolean waypointInfo) {

        // Equal start and end values mean the destination itself is described, so the route name
        // replaces the step name.
        if (startTime == endTime) routeName = this.routeName;
        // 每 refreshLimit 次更新重新判断一次日夜模式
        if (refreshCount >= refreshLimit) {
            nightMode = AppInfo.updateNightMode();
            refreshCount = 0;
        } else {
            refreshCount = refreshCount + 1;
        }
        if (navMode == 1) {
            if (overviewScreen == null) getOverviewScreen();
            Image mainIcon = ImageLoader.getImage(iconType);
            Image subIcon = null;
            if (speedDigits != -1) {
                // Extra icons are looked up 1000 ids above the given value; -1 means no extra
                // icon.
                subIcon = ImageLoader.getImage(speedDigits + 1000);
            }
            overviewScreen.update(routeName, address, totalDistance, mainIcon, subIcon, startTime, endTime, baseIndex + routeIndex, remainingDistance, zoomLevel);
        } else if (navMode == 2 || navMode == 3) {
            if (routeListScreen == null) getRouteScreen();
            routeListScreen.hideMessage();
            routeListScreen.updateDisplay(routeName, iconType, startTime, endTime, remainingDistance, zoomLevel);
        }

        if (showFullRoute) startVoiceGuidance();
    }


    /** The controller took the better route the server offered: the route list is built anew. */
    public final void acceptBestRoute() {
        // Nulling the path list makes getGuidanceScreen build it from the new route on next use.
        guidanceScreen = null;
    }

    /** The controller finished the route: its list and its line on the map are dropped. */
    public final void clearRoute() {
        guidanceScreen = null;
        currentSettings.provider = null;
        pendingSettings.provider = null;
    }

    /** 切换到 GPS 导航（navMode=4），无路线时提示。 */
	private void switchToGps() {
	    // GPS view needs a current segment; the old mode is saved so key 4 on the path list can
	    // return to it.
	    if (navController.currentSegment() != null) {
	        navController.enabled = false;
	        previousNavMode = navMode;
	        navMode = 4;
            closeGuidance();
            return;
	    }
	    BaseScreen cur = (BaseScreen) ScreenStack.peekScreen();
	    if (cur != null) cur.showText("GPS 导航");
	}

	/**
	 * Each known screen type is closed in its own way; any other type is simply shown.
	 */
	private static void closeScreen(BaseScreen screen) {
		if (screen != null) {
			if (screen instanceof IconGuidanceScreen) ((IconGuidanceScreen) screen).goBack();
			else if (screen instanceof MapGuidanceScreen) ((MapGuidanceScreen) screen).closeScreen();
			else if (screen instanceof PathListScreen) ((PathListScreen) screen).clearOverlays();
			else if (screen instanceof GameScreen) ((GameScreen) screen).clearOverlays();
			else if (screen instanceof MenuScreen) ((MenuScreen) screen).clearOverlays();
			else screen.show();
		}
	}

    /** 进入地图视图。 */
    public final void enterMapView() {
        SceneView.getInstance().clearItems();
        // The view is refreshed with the old inMapView value as its detail flag, before the flag
        // is set.
        refreshView(inMapView);
        inMapView = true;
        pushScreen(6);
        NavHandler.refreshDisplay();
    }

    /** 进入路线概览：以终点或当前中心为地图中心，使用最大级别。 */
	private void enterMapMode() {
	    attachListener();
	    navController.enabled = false;
	    if (hasOrigin) {
	        // With an origin the overview centres on the origin's latitude and longitude;
	        // otherwise it centres on the current map centre.
	        mapCenterX = navController.origin.latitude;
	        mapCenterY = navController.origin.longitude;
	    } else {
	        mapCenterX = currentSettings.centerX;
	        mapCenterY = currentSettings.centerY;
	    }
	    viewMode = StyleTable.maxLevel;
	    // The controller is told that the segment changed; it then responds through its own
	    // callbacks.
	    navController.onSegmentChange();
	}

    private void showRouteDetail() {
        // Screen 9 is opened from screen 108 by the select key.
        pushScreen(9);
        NavHandler.refreshDisplay();
    }

	private void closeGuidance() {
	    navController.syncToRoute();
	    showScreen(5);
        NavHandler.refreshDisplay();
	}

	/** 切换到导航模式 1。 */
	private void switchTo3dMode() {
        // Controller state is set before startNavigation. If that call fails, the current
        // displayable is closed instead of showing screen 1.
        navController.enabled = true;
        navController.resetting = false;
        navController.navMode = 1;
        guidanceScreen = null;
        navMode = 1;
        if (navController.startNavigation()) {
            showScreen(1);
            NavHandler.refreshDisplay();
            return;
        }
        closeScreen((BaseScreen) NavHandler.currentDisplayable());
	}

    /** 开始手动移动地图：关闭跟随并复制当前设置。 */
    private void initRouteSettings() {
        // The path list is dropped on every pan. Only the first pan copies the settings and
        // switches the left key to 13 ("follow again").
        guidanceScreen = null;
        if (editingCurrent) {
            editingCurrent = false;
            copySettings();
            getRouteScreen().setLeftCommand(13);
            if (getRouteScreen().statusBar != null) getRouteScreen().statusBar.notifyChanged();
        }
    }

    /** 恢复跟随当前位置。 */
    public final void resetSettings() {
        // Leaving manual mode restores the exit key 26 and marks currentSettings stale so the live
        // request is rebuilt.
        if (!editingCurrent) {
            editingCurrent = true;
            getRouteScreen().setLeftCommand(26);
            if (getRouteScreen().statusBar != null) getRouteScreen().statusBar.notifyChanged();
            currentSettings.stale = true;
            navController.resetting = false;
        }
    }

    /** 切换到导航模式 2 或 3。 */
	private void switchNavMode(boolean use3d) {
        navController.enabled = true;
        navController.resetting = false;
        resetSettings();
        guidanceScreen = null;
        // true selects mode 3 (screen 4), false selects mode 2 (screen 3). The zoom offset always
        // restarts at 0.
        navMode = use3d ? (byte) 3 : (byte) 2;
        zoomOffset = 0;
        if (navController.startTracking(use3d)) {
            showScreen(use3d ? 4 : 3);
            NavHandler.refreshDisplay();
            return;
        }
        closeScreen((BaseScreen) NavHandler.currentDisplayable());
    }

    /** 获取当前路径结果。 */
    public final Result getCurrentRoute() {
        Result result = null;
        if (navController != null && navController.mapSession != null) {
            // Returns null when there is no controller or map session.
            result = navController.mapSession.tracker.position;
        }
        return result;
    }

    /** 按键序列：3 秒内依次按 2、5、2 后，下一次按 5 停用地图会话，按 1 切换翻转。 */
    public final void onResult(int callId) {
        // The key after a full match: 53 ('5') switches the session off and reports GPS failure 1,
        // 49 ('1') flips debugMode, and any other key is consumed.
        if (sequenceMatched) {
            sequenceMatched = false;
            if (callId == 53) {
                if (navController.mapSession != null) {
                    navController.mapSession.setActive(false);
                    navController.onGpsFailure(1);
                    return;
                }
            } else if (callId == 49 && navController.mapSession != null) {
                navController.mapSession.debugMode = !navController.mapSession.debugMode;
            }
            return;
        }

        // A wrong or late key resets to 0, including a '2' pressed where '5' is expected. Example:
        // 2 at 0 ms, 5 at 1000 ms, 2 at 2500 ms completes the match; a final 2 at 3500 ms resets.
        int matchIdx = 0;
        if (callId == unlockKeySequence[keySequenceIndex]) {
            if (keySequenceIndex == 0) {
                lastKeyTime = System.currentTimeMillis();
                matchIdx = keySequenceIndex + 1;
            } else if (System.currentTimeMillis() - lastKeyTime <= 3000L) {
                matchIdx = keySequenceIndex + 1;
            }
        }

        keySequenceIndex = matchIdx;
        if (keySequenceIndex >= unlockKeySequence.length) {
            keySequenceIndex = 0;
            sequenceMatched = true;
        }
    }

    /** 注册为地图数据监听器。 */
    private void attachListener() {
        // Only a DataStore listener can be redirected; any other listener type is left untouched.
        if (TileLoader.getInstance().mapListener instanceof DataStore) {
            DataStore ds = (DataStore) TileLoader.getInstance().mapListener;
            ds.setListener(this);
        }
    }

    /** 取消地图数据监听。 */
    private static void detachListener() {
        if (TileLoader.getInstance().mapListener instanceof DataStore) {
            DataStore ds = (DataStore) TileLoader.getInstance().mapListener;
            // Besides unhooking, pending data is flushed and the scene loses its container.
            ds.setListener((NavHandler) null);
            ds.flush();
            SceneView.getInstance().container = null;
        }
    }

	/** 刷新地图视图。 */
	public final void refreshView(boolean isActive) {
	    PathSet path;
	    // A cached segment wins. Otherwise levels below 7 draw the current segment and higher
	    // levels draw the display segments.
	    if (navController.usingCachedSegment) {
	        path = navController.lastSegment;
	    } else if (viewMode < 7) {
	        path = navController.curSegment;
	    } else {
	        path = navController.displaySegments;
	    }
	    pushMapUpdate(path, isActive);
	}

	/** 构建地图请求并交给 TileLoader。 */
	private void pushMapUpdate(PathSet path, boolean showDetail) {
		// A fresh Reply is built each time, so the overview never changes currentSettings or
		// pendingSettings.
		Reply cmd = new Reply();
		cmd.level = viewMode;
		cmd.priority = 10;
        // The destination is passed as the request's start point, and the via point is added only
        // when it exists.
        cmd.startX = navController.destination.latitude;
        cmd.startY = navController.destination.longitude;
        if (navController.viaPoint != null) {
            cmd.viaX = navController.viaPoint.latitude;
            cmd.viaY = navController.viaPoint.longitude;
        }
        cmd.bearing = 0;
		cmd.provider = convertRoute(path);
        cmd.segments = currentSettings.segments;
		cmd.centerX = mapCenterX;
		cmd.centerY = mapCenterY;
        cmd.hasView = true;
		cmd.viewX = cmd.centerX;
		cmd.viewY = cmd.centerY;
        if (currentSettings != null) {
            cmd.hasFix = true;
            cmd.posX = currentSettings.posX;
            cmd.posY = currentSettings.posY;
        }
        cmd.params = false;
        cmd.showDetail = showDetail;
        cmd.routeMode = true;
        cmd.cached = navController.usingCachedSegment;
		// The static lowDensity flag is set for overview requests; applySettings clears it for
		// guidance requests.
		Reply.lowDensity = true;
		TileLoader.getInstance().enqueue(cmd);
	}

	/** 级别 6 及以上时去掉相距过近的点，简化路线。 */
	private PathSet convertRoute(PathSet src) {
		// Below level 6 the path is used as is. From level 6 on, each run is flattened into one
		// polyline holding only points that lie outside the closeness box of the last kept point.
		if (viewMode < 6) return src;
		Route route = new Route();
		route.segments = new PathRun[src.getSatelliteCount()];
		final int segCount = src.getSatelliteCount();
		// The last kept point starts at 0,0 and carries over from one run to the next. Runs that
		// are null leave a null slot in the result.
		int lastX = 0;
		int lastY = 0;
		for (int s = 0; s < segCount; ++s) {
		    PathRun srcSeg = src.getSatellite(s);
		    PathRun curSeg = new PathRun();
		    curSeg.segments = new Polyline[1];
		    Vector allPnts = new Vector();
		    if (srcSeg != null && srcSeg.segments != null) {
		        for (int j = 0; j < srcSeg.segments.length; ++j) {
		            int n = srcSeg.segments[j].pointCount();
		            for (int i = 0; i < n; ++i) {
		                int x = srcSeg.segments[j].getX(i);
		                int y = srcSeg.segments[j].getY(i);
		                if (!this.isNearby(lastX, lastY, x, y)) {
		                    lastX = x;
		                    lastY = y;
		                    allPnts.addElement(new int[]{x, y});
		                }
		            }
		        }
		        int pntSize = allPnts.size();
		        // Points are packed as x0, y0, x1, y1 and so on: n points need 2n ints.
		        int[] pnts = new int[pntSize << 1];
		        for (int i = 0; i < pntSize; ++i) {
		            int[] pnt = (int[]) allPnts.elementAt(i);
		            pnts[(i << 1) + 0] = pnt[0];
		            pnts[(i << 1) + 1] = pnt[1];
		        }
		        Polyline line = new Polyline();
		        line.coords = pnts;
		        curSeg.segments[0] = line;
		        route.segments[s] = curSeg;
		    }
		}

		return route;
	}

    /** 判断两点在当前级别下是否足够接近。 */
	private boolean isNearby(int lastX, int lastY, int x, int y) {
		// The box half-width doubles per level: 4 << 6 = 256 at level 6. Both axis distances must
		// fit within it.
		int range = 4 << viewMode;
		int dx = absValue(lastX - x);
		int dy = absValue(lastY - y);
		return (dx <= range) && (dy <= range);
	}

    /** 取绝对值。 */
	private static int absValue(int n) {
		return n < 0 ? 0 - n : n;
	}

    /** 按当前状态重新请求地图。 */
	private void applySettings() {
		try {
			// The overview only needs a redraw. In guidance, either the live settings or the
			// panned copy are enqueued, and the copy is first centred on its view and given the
			// current position.
			if (inMapView) {
				refreshView(inMapView);
				return;
	        }
	        Reply.lowDensity = false;
	        if (editingCurrent) {
	            TileLoader.getInstance().enqueue(currentSettings);
	            return;
	        }
	        pendingSettings.hasFix = true;
	        pendingSettings.posX = currentSettings.posX;
	        pendingSettings.posY = currentSettings.posY;
	        pendingSettings.centerX = pendingSettings.viewX;
	        pendingSettings.centerY = pendingSettings.viewY;
	        TileLoader.getInstance().enqueue(pendingSettings);
		} catch (Exception e) {
		}
	}


    /** 位置选择完成：保存选中项并请求导航。 */
	public final void cancel() {
		// Despite its name, this confirms the position page: the highlighted row is stored under
		// speedKey and navigation is requested.
		Displayable d = ScreenStack.peekScreen();
		if (d instanceof PagedMenuScreen) {
            navController.put(RouteController.speedKey, new Integer(((PagedMenuScreen) d).getCurrentPos()));
            navController.requestNavigation();
		}
	}

    /** 停止导航并释放地图屏。 */
    public final void stopNavigation() {
        detachListener();
        // The map screen's thread is stopped and the reference dropped, so getMapScreen builds a
        // new one next time.
        navController.stopRouting();
        if (mapScreen != null) {
            mapScreen.stopThread();
            mapScreen = null;
        }
        ListCache.checkSource();
    }

    /** 退出导航并释放资源。 */
    private void exitNavigation() {
        // Full exit: on top of stopNavigation's steps, the GPS listener is removed for source 3,
        // the parent gets -4, and configuration, record caches and the tile loader are cleared.
        RouteNavigationPage.activeNavigation = null;
        if (GpsReceiver.getSourceId() == 3) {
            GpsReceiver.setListener(null);
        }
        detachListener();
        navController.stopRouting();
        if (mapScreen != null) {
            mapScreen.stopThread();
            mapScreen = null;
        }
        parent.onKey(-4);
        try {
            AppConfig2.getInstance().clear();
            navController.stopRouting();
            RecordIndexCache.clearAll();
            TileLoader.getInstance().stop();
            System.gc();
        } catch (Exception e) {
        }
        ListCache.checkSource();
    }

    public final void awaitMillis(long elapsedMs) {
    }

    /** 按 navMode 恢复导航。 */
    private void resumeNavigation() {
        // navMode 4 returns to the GPS view without re-attaching the map listener. The other modes
        // attach it and restart their view.
        inMapView = false;
        if (navMode == 4) {
        	switchToGps();
        	return;
        }
        attachListener();
        switch (navMode) {
            case 1:
                switchTo3dMode();
                break;
            case 2:
                switchNavMode(false);
                break;
            case 3:
                switchNavMode(true);
                break;
            default:
                break;
        }
        BacklightFlasher.setEnabled(true);
        navController.enabled = true;
    }

    /** 读取首选导航模式：codeTable[3] 为 0 时为 1，否则为 3。 */
    private static byte loadNavMode() {
        return (byte) (ConstantTables.codeTable[3] == 0 ? 1 : 3);
    }

    public final void onShow() {
        // Showing this lifecycle state stops any running route and map thread.
        stopNavigation();
    }
}
