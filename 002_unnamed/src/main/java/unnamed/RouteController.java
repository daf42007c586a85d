/*
 * Runs a navigation session on top of a MapDataResponse. That response object carries route,
 * navigation, recalculation, finish, segment, tile and outline requests, and their completion
 * codes come back through onStop and onError. The state field records which request was last
 * issued, so dispatchState can send it again. A route result is stored in segments, registered
 * with AppConfig2 and handed to a NavView map session, whose tracker matches GPS fixes to the
 * route. Background steps are queued with FetchRequest.submit and carried out by call according to
 * their code. Position callbacks feed the NavigationScreen and queue Reply objects for TileLoader,
 * and the suspended flag makes the result after a pause be dropped.
 */
package unnamed;

import java.util.Vector;

/**
 * Controls route requests, route guidance updates and the route display of
 * the navigation screen.
 */
public final class RouteController extends SettingsStore
    implements Fetchable, Loader {
  /** Tag passed along with voice events */
  private static final String tag = AppInfo.getAmrMimeType();

  /** Keys for values stored with putValue/getValue */
  public static Object altRoutesKey = new Object();

  /**
   * Holds an Integer speed that requestNavigation unboxes; this class stores 0 here before each of
   * its own calls.
   */
  public static Object speedKey = new Object();

  /**
   * Holds a Vector of RouteChoice entries that handleCommand reads for codes 108 and 109.
   */
  public static Object timeKey = new Object();

  /**
   * Receives routeRequest.tileData when a 203/205/207/208 request completes with code 64.
   */
  public static Object segmentsKey = new Object();

  /**
   * Receives routeRequest.rotation as an Integer in the same case as segmentsKey.
   */
  public static Object distanceKey = new Object();

  /**
   * Receives an int[4] of offsetX, offsetY, width and height from the route request.
   */
  public static Object guideKey = new Object();

  /**
   * Receives routeRequest.message when a route-type request completes with code 69.
   */
  public static Object nameKey = new Object();

  /** Destination of the whole route, which the route requests carry first */
  public Element destination;

  /** Origin of the whole route, null for a route from the position */
  public Element origin;

  /** Via point of the whole route */
  public Element viaPoint;

  /** Route type passed with the route requests */
  public int routeType;

  /** request for the route */
  private MapDataResponse routeRequest;

  /** request for track data of a segment */
  private ResponseParser trackRequest;

  /** Map session */
  public NavView mapSession;

  /** 1 navigate, 2 and 3 track guidance, 4 after syncToRoute */
  public int navMode = 1;

  /** set when a route was applied and not yet reported to the view */
  private boolean pendingUpdate;

  /**
   * Cleared by stopRouting and set again by resetFlags. pollRouteResult, call(3), resetRoute and
   * segment results check it and stop when it is false.
   */
  private boolean active;

  /** Set while routing is paused; the next route result is then dropped. */
  private boolean suspended;

  /**
   * Run index chosen by advanceSegment; call(3) sends it with the id of the last calculated
   * segment.
   */
  private int segmentIndex;

  /**
   * Screen passed to the constructor; it receives route items, zoom, centre and the Reply settings
   * built here.
   */
  private NavigationScreen view;

  /**
   * Set by finishRoute and cleared by applyRouteResult. While set, advanceSegment,
   * pollRouteResult, call(3) and segment results do nothing.
   */
  public boolean finished;

  /**
   * Set by loadSegment while a track request is outstanding. A deviation seen in that time is
   * deferred through pendingFlag, and checkRestart clears this flag.
   */
  private boolean waitingFlag = false;

  /**
   * Marks a deviation reported by onGpsFailure while waitingFlag was set; checkRestart then runs
   * resetRoute.
   */
  private boolean pendingFlag = false;

  /** List of segments of the whole route */
  public Route[] segments;

  /**
   * Index into segments of the segment being navigated. It comes from the response's selectedIndex
   * and from tracker.findRouteIndex lookups by route id.
   */
  public int currentSegIndex;

  /** Last calculated segment index */
  private int lastSegIndex;

  /**
   * Segment to continue with as given by the route response. If -1, the next
   * index is taken from the last calculated segment.
   */
  private int preferredSegIndex;

  /** Simplified copy of the current segment used for display */
  public Route displaySegments;

  /** Outline received for the current segment */
  public Route lastSegment;

  /**
   * Set by onSegmentChange when the shown segment still lacks lines; rebuildSegments then takes
   * bounds from lastSegment.
   */
  public boolean usingCachedSegment = false;

  /** Index of the segment shown in the display */
  public int curSegmentIndex = 0;

  /** Segment shown in the display */
  public Route curSegment;

  /** Whether this is the first track's result after start */
  private boolean firstTrack = true;

  /**
   * Counts fixes that recordTrackPoint skips after seeding the GPS filter; it is compared against
   * trackCounterLimit.
   */
  private byte trackCounter = 0;

  /**
   * Static limit for trackCounter. resetPosition sets it to 0 for a negative index and to 3
   * otherwise.
   */
  private static byte trackCounterLimit = 1;

  /** Indicates whether position is being reset. */
  public boolean resetting = false;

  /**
   * Result of hasTurnSegment, sent with the finish request; hasTurnSegment returns it unchanged
   * when there is no current segment.
   */
  private boolean lastResult = false;

  /**
   * call(3) waits on this lock for up to 30 seconds before requesting a segment; finishRoute
   * notifies it so the waiting thread can see finished.
   */
  private Object gpsLock = new Object();

  /**
   * pollRouteResult waits on this lock for the request's delay; finishRoute notifies it.
   */
  private Object routeLock = new Object();

  /**
   * Working copy of the tracker position that recordTrackPoint moves ahead along the route, so the
   * tracker's own position is not moved.
   */
  private Result positionTracker = new Result();

  /**
   * Copy of the matched position taken by loadSegment when the request continues the current
   * track.
   */
  private Result fallbackTracker = new Result();

  /**
   * Guards every voiceManager call in this class.
   */
  public static boolean speechEnabled = true;

  /**
   * Shared RouteCache that is given the current segment and the run, line and point position for
   * voice output.
   */
  public static RouteCache voiceManager = RouteCache.getInstance();

  /** Failed requests retried in a row; onError asks whether to retry, up to 10 times. */
  private int retryCount;

  /**
   * The constructor builds the three option nodes; each gets the same first value and a different
   * second value.
   */
  private TxNode avoidTollOptions = null;

  private TxNode avoidHighwayOptions = null;

  private TxNode defaultOptions = null;

  /**
   * Cost node stored by requestAlternative, so retryDeferred can replay the request once the audio
   * engine is idle.
   */
  private TxNode pendingOptions;

  private byte pendingStrategy;

  /**
   * When false, recordPosition and recordTrackPoint return at once.
   */
  public boolean enabled = true;

  /**
   * Toggled by onPause and onResume, so the event and sound are sent only on a change and not on
   * every call.
   */
  private boolean paused = false;

  /**
   * Code of the request in flight: 31 finish, 32 navigation, 33 route, 34 recalculation, 200 next
   * segment. dispatchState sends it again, and pauseRouting and onStop test for 31.
   */
  private int state;

  /**
   * Time of the last onResume, or of the last time onPause reactivated the map session; onPause
   * reactivates once more than 30 seconds have passed.
   */
  private long lastUpdateTime = 0L;

  /**
   * Set by startRoute. applyRouteResult plays event 199 for the first route after a start and 196
   * for later ones.
   */
  private boolean firstStart = true;

  /**
   * Static flag that is cleared after requestRoute has created the track-guidance objects and
   * loaded the images once.
   */
  public static boolean classesPreloaded = true;

  /**
   * Builds the option nodes, marks routing active and picks navMode from codeTable[3]: 0 gives 1,
   * 1 gives 2, 2 gives 3, and any other value keeps the initial 1.
   */
  public RouteController(NavigationScreen screen) {
    super(screen);
    this.avoidTollOptions = new TxNode();
    this.avoidTollOptions.setValue(0x21L);
    this.avoidTollOptions.setValue(0xc1L);
    this.avoidHighwayOptions = new TxNode();
    this.avoidHighwayOptions.setValue(0x21L);
    this.avoidHighwayOptions.setValue(0xc2L);
    this.defaultOptions = new TxNode();
    this.defaultOptions.setValue(0x21L);
    this.defaultOptions.setValue(0xc3L);
    this.active = true;
    this.view = screen;
    // Each case returns from the constructor, so any setup added after this switch would be
    // skipped.
    switch (CodeBase.codeTable[3]) {
      case 0:
        this.navMode = 1;
        return;
      case 1:
        this.navMode = 2;
        return;
      case 2:
        this.navMode = 3;
        return;
      default:
        return;
    }
  }

  /**
   * Turns routing off by deactivating the map session, clearing the voice route, pausing (which
   * sets suspended so a late result is dropped) and pausing the audio engine. Exceptions from
   * voice and audio are swallowed so that the remaining steps still run.
   */
  public final void stopRouting() {
    this.active = false;
    if (this.mapSession != null) {
      this.mapSession.setActive(false);
    }
    if (speechEnabled) {
      try {
        voiceManager.setRoute(null);
      } catch (Exception e) {
      }
    }
    this.pauseRouting();
    this.waitingFlag = false;
    try {
      ListCache.engine.pause();
    } catch (Exception e) {
    }
  }

  /**
   * Undoes the effect of stopRouting and pauseRouting, so the next route result is applied instead
   * of dropped.
   */
  private void resetFlags() {
    this.suspended = false;
    this.active = true;
  }

  /**
   * Stores the route parameters. Without an origin it first fetches a GPS position through
   * fallbackRoute; with one it recalculates from that origin at once.
   */
  public final void startRoute(Element destination, Element origin, Element via,
      int rType) {
    this.destination = destination;
    this.origin = origin;
    this.routeType = rType;
    this.viaPoint = via;
    this.firstStart = true;
    if (origin == null) {
      this.fallbackRoute();
    } else {
      this.recalculate();
    }
  }

  /**
   * Returns true only when at least three satellites are reported in view; a null or two-element
   * vector gives false.
   */
  private static boolean hasMinSatellites() {
    Vector info = ListCache.mainCanvas.getSatellitesInView(3);
    if (info == null || info.size() < 3) {
      return false;
    }
    return true;
  }

  // directly enter navigation mode
  private void requestRoute() {
    // Requests a route from the current position to destination and via point, after which onStop
    // handles command 33.
    NavigationScreen.showFetchingRoute();
    this.suspended = false;
    // routeRequest is created on first use by whichever request runs first; several methods repeat
    // this check for that reason.
    if (this.routeRequest == null) {
      this.routeRequest = new MapDataResponse(this, AppInfo.getInstance(),
          RecordIndexCache.dynamic);
    }
    ServerRequest.flushCache();
    // Recorded so dispatchState can send this request again.
    this.state = 33;// waiting4Route;
    this.routeRequest.requestRoute(this.destination, this.viaPoint,
        this.routeType, ListCache.mainCanvas, 3);
    // Creates the track-guidance objects and loads the arrow, start, end and via images only once,
    // in track modes 2 and 3.
    if ((this.navMode == 2 || this.navMode == 3) && classesPreloaded) {
      // create throwaway instances and load images once for track guidance
      new Triangle(0, 0, 0, 0, 0, 0, 0, 0);
      new SelectableItem();
      new Marker(null, 0);
      new PathSegments(0, null);
      new ImageDrawer();
      new TileItem((byte) 0);
      new StrokeLine(0, (byte) 0);
      ImageLoader.loadCachedImage(AppConfig.images.arrowImage);
      ImageLoader.loadCachedImage(AppConfig.images.startImage);
      ImageLoader.loadCachedImage(AppConfig.images.endImage);
      ImageLoader.loadCachedImage(AppConfig.images.viaImage);
      classesPreloaded = false;
    }
  }

  /**
   * Requests the navigation route with the stored speed value.
   */
  public final void requestNavigation() {
    // The progress message is shown only on the route, overview or position screens.
    if (NavigationScreen.isRouteOrOverview() || NavigationScreen.isPositionScreen()) {
      this.view.showMessage("获取导航路线…");
    }
    this.suspended = false;
    // Requires speedKey to hold an Integer and routeRequest to exist already, because this method
    // does not create it.
    int speed = ((Integer) get(speedKey)).intValue();
    this.state = 32;// waiting4Navigation;
    this.routeRequest.requestNavigation(speed, GpsReceiver.getInstance(), 3);
  }

  /**
   * Ends the session. It notifies the listener (event 11), marks the session finished, pauses, and
   * wakes both locks so call(3) and pollRouteResult see finished and return. It then sends the
   * step, drift and drag counters, the route id and the turn flag to the server, and clears the
   * GPS listener, the display, the segments and AppConfig2.
   */
  private void finishRoute() {
    this.listener.onEvent(this, 11);
    this.finished = true;
    this.pauseRouting();
    synchronized (this.gpsLock) {
      this.gpsLock.notifyAll();
    }
    synchronized (this.routeLock) {
      this.routeLock.notifyAll();
    }

    // pauseRouting has just set suspended; it is cleared here so the answer to the finish request
    // is not dropped in onStop.
    this.suspended = false;
    int stepCount = 0, driftCount = 0, dragCount = 0, routeId = 0;
    if (this.mapSession != null) {
      stepCount = this.mapSession.tracker.monitor.stepCount;
      driftCount = this.mapSession.tracker.monitor.driftCount;
      dragCount = this.mapSession.tracker.monitor.dragCount;
      if (this.mapSession.tracker.routes != null) {
        // The id comes from the tracker's route at currentSegIndex and stays 0 when the tracker
        // has no routes.
        routeId = this.mapSession.tracker.routes[this.currentSegIndex].id();
      }
    }
    if (this.routeRequest == null) {
      this.routeRequest = new MapDataResponse(this,
          AppInfo.getInstance(), RecordIndexCache.dynamic);
    }
    // pauseRouting and onStop check this state to send event 12 while finishing.
    this.state = 31;// waiting4RouteFinish;
    this.lastResult = this.hasTurnSegment();
    this.routeRequest.requestFinish(stepCount, driftCount, dragCount, routeId, this.lastResult,
        ListCache.mainCanvas, 5);
    GpsReceiver.setListener(null);
    this.view.clearRoute();
    this.segments = null;
    this.mapSession.tracker.routes = null;
    AppConfig2.getInstance().clear();
  }

  /**
   * Scans the runs before the matched run index and returns true if any run of turn type 97, 98 or
   * 99 raised its outer or far alert. For example, runIndex 3 checks runs 0, 1 and 2. With no
   * current segment it returns the previous lastResult.
   */
  private boolean hasTurnSegment() {
    final Result traj = this.mapSession.tracker.position;
    final int rCount = traj.runIndex;
    final Route route = this.currentSegment();
    if (route != null) {
      for (int i = 0; i < rCount; i++) {
        final PathRun run = traj.route.getSatellite(i);
        final int type = run.turnType;
        if ((type == 97 || type == 98 || type == 99)
            && (run.outerAlerted || run.farAlerted)) {
          return true;
        }
      }
      return false;
    }
    return this.lastResult;
  }

  /**
   * Pauses, which sets suspended, then clears suspended so the new answer is accepted, and cancels
   * any request already in flight before asking for a route from origin via viaPoint to
   * destination.
   */
  private void recalculate() {
    this.pauseRouting();
    this.suspended = false;
    if (this.routeRequest == null) {
      this.routeRequest = new MapDataResponse(this,
          AppInfo.getInstance(), RecordIndexCache.dynamic);
    } else {
      this.routeRequest.cancel();
    }
    this.state = 34;// recalculating
    this.routeRequest.requestRecalc(this.destination, this.origin,
        this.viaPoint, this.routeType);
    NavigationScreen.showFetchingRoute();
    // Event 664 is played only when codeTable[4]... codeTable[7] is 0.
    if (CodeBase.codeTable[7] == 0) {
      this.sendEvent(664);
    }
  }

  private void loadSegment(boolean newTrack) {
    if (this.trackRequest == null) {
      this.trackRequest = new ResponseParser(this,
          AppInfo.getInstance());
    }
    this.state = 200;// readyForNextSegment
    final int from = this.segments[this.currentSegIndex].id();
    int to = 0;
    int map = 0;
    if (!newTrack) {
      final Result traj = this.mapSession.tracker.position;
      map = traj.lineIndex;
      to = traj.runIndex;
      this.fallbackTracker.copyFrom(traj);
    }
    // Deviations reported while this request is outstanding are deferred until checkRestart runs.
    this.waitingFlag = true;
    this.trackRequest.sendWithIntArgs(from, to, map, null);
    NavigationScreen.showFetchingRoute();
  }

  /**
   * Sends the request that matches state again; any other state value does nothing.
   */
  public final void dispatchState() {
    if (this.state == 33) {
      this.requestRoute();
    } else if (this.state == 32) {
      this.requestNavigation();
    } else if (this.state == 31) {
      this.finishRoute();
    } else if (this.state == 34) {
      this.recalculate();
    } else if (this.state == 200) {
      // A cold start is treated as a new track, so the request starts at run 0.
      this.loadSegment(this.view.coldStart);
    }
  }

  /**
   * Starts loading the next segment if there is one left.
   */
  private void advanceSegment() {
    // The next run is preferredSegIndex, or the first break found in the last calculated segment
    // when that is -1.
    if (this.finished) {
      return;
    }
    final int next = this.preferredSegIndex == -1
        ? this.segments[this.lastSegIndex].findBreak(0)
        : this.preferredSegIndex;

    // Queues task 3 only when next lies before the final run. With 10 runs, next 8 is requested
    // and next 9 is not, which ends the chain of segment requests.
    if (next < this.segments[this.lastSegIndex].segments.length - 1) {
      this.segmentIndex = next;
      FetchRequest.submit(this, 3);
    }
  }

  /**
   * Waits for the retry delay of the route request and then requests the
   * first continuous range of segments whose map data is missing.
   */
  private void pollRouteResult() {
    // Runs only when codeTable[4] is 3, the same condition needsReroute uses.
    if (CodeBase.codeTable[4] != 3) {
      return;
    }
    // The request's zoom value is used as a delay in seconds; for example, 5 waits up to 5000 ms
    // unless finishRoute notifies routeLock first.
    final int timeout = this.routeRequest.zoom;
    if (timeout > 0) {
      // wait for timeout seconds or routeLock notification
      synchronized (this.routeLock) {
        if (this.finished) {
          return;
        }
        try {
          this.routeLock.wait(timeout * 1000);
        } catch (Exception e) {
        }
      }
    }

    if (this.finished || !this.active) {
      return;
    }
    // Finds the first run of the current segment whose first segment id is not cached, and ends
    // the range just after the next cached run. With 6 runs where 0 and 1 are cached, 2 and 3 are
    // missing and 4 is cached, this gives start 2 and end 5. The last run is never tested.
    final int cnt = RecordIndexCache.dynamic.size();
    final int keysLen = this.segments[this.currentSegIndex].segments.length;
    // Defaults: with an empty cache the whole range 0 to the run count is requested. If nothing is
    // missing, the start stays at the cache size.
    int startIdx = cnt;
    int endIdx = keysLen;
    boolean check = false;
    if (cnt != 0) {
      for (int z = 0; z < keysLen - 1; z++) {
        final Integer key = this.segments[this.currentSegIndex].segments[z].segmentIds[0];
        final Object tile = RecordIndexCache.dynamic.read(key);
        if (tile == null) {
          if (!check) {
            check = true;
            startIdx = z;
          }
        } else {
          if (check) {
            endIdx = z + 1;
            break; // only request continuous missing segments
          }
        }
      }
    }
    this.suspended = false;
    if (this.routeRequest == null) {
      this.routeRequest = new MapDataResponse(this,
          AppInfo.getInstance(), RecordIndexCache.dynamic);
    }
    this.routeRequest.requestTiles(this.segments[this.currentSegIndex].segments.length,
        startIdx, endIdx, this.segments[this.currentSegIndex].id(), 0, 0);
  }

  /**
   * Sets SettingsStore.dirty so that the next load or finish callback from a GPS fetch is ignored
   * once. It also stops an animated screen and marks the session suspended so the next route
   * result is dropped.
   */
  public final void pauseRouting() {
    SettingsStore.dirty = true;
    if (ScreenStack.currentScreen instanceof AnimatedScreen) {
      ((AnimatedScreen) ScreenStack.currentScreen).stop();
    }
    this.suspended = true;
    if (this.routeRequest != null) {
      ServerRequest.flushCache();
    }
    NavigationScreen.dismissCurrent();
    if (this.state == 31) {
      this.listener.onEvent(this, 12);
    }
  }

  /**
   * Applies a completed route response. It decodes tiles (failures ignored), takes the segments
   * and selected index, resets preferredSegIndex to -1, and rebuilds AppConfig2 from the path data
   * and each segment. When suspended it stops at that point, keeping the route without starting
   * tasks.
   */
  private void applyRouteResult() {
    try {
      TileManager
          .decodeTiles(this.routeRequest.records);
    } catch (Exception e) {
    }
    this.segments = this.routeRequest.entries;
    this.currentSegIndex = this.routeRequest.selectedIndex;
    this.lastSegIndex = this.currentSegIndex;
    this.preferredSegIndex = -1;
    AppConfig2 ps = AppConfig2.getInstance();
    ps.clear();
    if (this.routeRequest.pathData != null) {
      ps.add(this.routeRequest.pathData);
    }
    for (int i = 0; this.segments != null && i < this.segments.length; i++) {
      this.segments[i].register(ps);
    }
    // On GPS source 3 without a filter, the position is moved to the route start;
    // resetPosition(-1) uses run 0 and sets the skip limit to 0.
    if (ListCache.isSource3() && GpsReceiver.getFilter() == null) {
      this.resetPosition(-1);
    }
    this.finished = false;
    this.pendingUpdate = true;
    // A result that arrives after a pause is stored but nothing runs; the flag is cleared so the
    // next one is handled.
    if (this.suspended) {
      this.suspended = false;
      return;
    } else if (this.mapSession == null
        || !this.mapSession.tracker.running) {
      // Task 1 runs computeRoute, which is needed only when no tracker is already running.
      FetchRequest.submit(this, 1);
    }
    if (this.routeType != 7) {
      // Task 5 sleeps for rule 1 seconds and then reads rule 0; it is skipped for route type 7.
      FetchRequest.submit(this, 5);
    }
    this.view.coldStart = false;
    // Starts requesting the following segments once this route is in place.
    this.advanceSegment();
    if (this.segments != null && this.segments[this.currentSegIndex] != null) {
      if (speechEnabled) {
        try {
          RouteController.voiceManager
              .setRoute(this.segments[this.currentSegIndex]);
        } catch (Exception e) {
        }
      }
      // Route type 8 plays event 663; otherwise the first route after startRoute plays 199 and
      // later ones play 196.
      if (this.routeType != 8) {
        if (this.firstStart) {
          RouteController.sendEvent(199);
          this.firstStart = false;
        } else {
          RouteController.sendEvent(196);
        }
      } else {
        RouteController.sendEvent(663);
      }
    }
    this.maybeRefresh();
  }

  /**
   * Pauses the audio engine, then plays a single AudioSegment with the given id, tagged with tag.
   * Any exception is swallowed.
   */
  private static void sendEvent(int id) {
    try {
      ListCache.engine.pause();
      final AudioSegment[] evt = new AudioSegment[] { new AudioSegment() };
      evt[0].id = id;
      ListCache.engine.startPlayer(evt, RouteController.tag);
    } catch (Exception e) {
    }
  }

  /**
   * Plays every AudioSegment in the vector without pausing first; a null vector plays nothing.
   */
  private static void sendEvents(Vector events) {
    if (events != null) {
      try {
        final AudioSegment[] rec = new AudioSegment[events.size()];
        for (int i = 0; i < events.size(); i++) {
          rec[i] = (AudioSegment) events.elementAt(i);
        }
        ListCache.engine.startPlayer(rec, RouteController.tag);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Completion callback for routeRequest, where code is the result. It hides the top screen's
   * message first, drops the result when suspended, and then branches on the request's command.
   * Commands 203, 204, 205, 207 and 208 are best-route and tile queries. Commands 31 to 34 and 206
   * are the main requests, and 38, 35 and 202 are segment, tile and outline results.
   */
  public final void onStop(int code) {
    final BaseScreen form = (BaseScreen) ScreenStack.peekScreen();
    form.setMessageVisible(false);
    if (this.suspended) {
      return;
    }
    boolean toMapStateSupport = false;

    if (this.routeRequest != null
        && (((ServerRequest) this.routeRequest).command == 205
            || ((ServerRequest) this.routeRequest).command == 203
            || ((ServerRequest) this.routeRequest).command == 207
            || ((ServerRequest) this.routeRequest).command == 208
            || ((ServerRequest) this.routeRequest).command == 204)) {
      // Code 90 shows a text on the top screen, except for command 204, which plays event 658
      // instead.
      if (code == 90) {
        NavigationScreen.dismissCurrent();
        if (((ServerRequest) this.routeRequest).command == 204) {
          this.sendEvent(658);
        } else {
          final BaseScreen last = (BaseScreen) ScreenStack.peekScreen();
          last.showText("无更优路线");
        }
      } else if (code == 64) {
        // For command 204 the best route is accepted and applied as a fresh route. Otherwise tile
        // data is published with event 17, or route 1 is selected when there is none.
        if (((ServerRequest) this.routeRequest).command == 204) {
          this.view.acceptBestRoute();
          this.resetFlags();
          this.applyRouteResult();
        } else if (this.routeRequest.tileData != null) {
          this.put(segmentsKey, this.routeRequest.tileData);
          this.put(distanceKey, new Integer(
              this.routeRequest.rotation));
          final int[] guide = new int[] { this.routeRequest.offsetX,
              this.routeRequest.offsetY, this.routeRequest.width,
              this.routeRequest.height };
          this.put(guideKey, guide);
          this.listener.onEvent(this, 17);
        } else {
          this.onRouteMode(1);
        }
      }
      this.routeRequest.cancel();
    } else if (((ServerRequest) this.routeRequest).command == 33
        || ((ServerRequest) this.routeRequest).command == 32
        || ((ServerRequest) this.routeRequest).command == 31
        || ((ServerRequest) this.routeRequest).command == 34
        || ((ServerRequest) this.routeRequest).command == 206) {
      // A 206 answer during a cold start is handled as code 68, and afterwards the listener gets
      // event 18 instead of 8.
      if (((ServerRequest) this.routeRequest).command == 206) {
        if (code == 64
            && this.view.coldStart) {
          code = 68;
          this.resetFlags();
          toMapStateSupport = true;
        }
      }
      switch (code) {
        case 64:
          boolean fence = false;
          final BaseScreen last = (BaseScreen) ScreenStack.peekScreen();
          // The listener gets 19 when not finishing and the top screen has no pending command or
          // is a route, overview or position screen; otherwise it gets 12.
          if (this.state != 31
              && (last.pendingCommandId == Integer.MIN_VALUE
                  || NavigationScreen.isRouteOrOverview() || NavigationScreen
                  .isPositionScreen())) {
            fence = true;
          }
          this.listener.onEvent(this, fence ? 19 : 12);
          if (((ServerRequest) this.routeRequest).command == 206) {
            this.listener.onEvent(this, 18);
            this.resetFlags();
          }
          this.applyRouteResult();
          break;
        // Stores the route like applyRouteResult but decodes no tiles, queues no tasks and sets no
        // voice route.
        case 68:
          this.listener.onEvent(this, 12);
          final AppConfig2 ps = AppConfig2.getInstance();
          ps.clear();
          if (this.routeRequest.pathData != null) {
            ps.add(this.routeRequest.pathData);
          }
          this.segments = this.routeRequest.entries;
          this.currentSegIndex = this.routeRequest.selectedIndex;
          this.lastSegIndex = this.currentSegIndex;
          for (int i = 0; this.segments != null
              && i < this.segments.length; i++) {
            this.segments[i].register(ps);
          }
          if (this.suspended) {
            this.suspended = false;
            return;
          }
          if (toMapStateSupport) {
            this.listener.onEvent(this, 18);
            return;
          }
          this.listener.onEvent(this, 8);
          break;
        case 69:
          if (this.suspended) {
            this.suspended = false;
            return;
          }
          this.put(nameKey,
              this.routeRequest.message);
          this.listener.onEvent(this, 1);
          break;
        // With a pending command on a screen other than route or position, navigation is requested
        // directly with speed 0; otherwise the alternatives are offered.
        case 72:
          final BaseScreen temp = (BaseScreen) ScreenStack.peekScreen();
          if (temp.pendingCommandId != Integer.MIN_VALUE
              && !NavigationScreen.isRouteOrOverview() && !NavigationScreen.isPositionScreen()) {
            this.put(speedKey,
                new Integer(0));
            this.requestNavigation();
          } else {
            if (this.state == 31) {
              this.listener.onEvent(this, 12);
            }
            if (this.suspended) {
              this.suspended = false;
              return;
            }
            this.showRouteOptions();
          }
      }
    } else if (((ServerRequest) this.routeRequest).command == 38) {
      // Segment results are ignored once the session is finished or inactive.
      if (this.finished || !this.active) {
        return;
      }
      switch (code) {
        // Code 64 adds the segment's path data and records where to continue, then falls into 65,
        // which asks for the next segment. The chain ends when advanceSegment finds no run left.
        case 64:
          AppConfig2.getInstance().add(
              this.routeRequest.pathData);
          this.preferredSegIndex = this.routeRequest.totalCount;
          // falls through
        case 65:
          this.advanceSegment();
          break;
      }
    } else if (((ServerRequest) this.routeRequest).command == 35) {
      // A tile answer checks again whether map data is still missing and polls once more if so.
      this.maybeRefresh();
    } else if (((ServerRequest) this.routeRequest).command == 103) {
      // nothing to do
    } else if (((ServerRequest) this.routeRequest).command == 202) {
      // An outline answer replaces lastSegment, rebuilds the display bounds and enters the map
      // view that onSegmentChange had deferred.
      this.lastSegment = Route.parse(TxNode.decode(this.routeRequest.extraBytes, 0));
      this.rebuildSegments();
      if (!this.view.inMapView) {
        this.view.enterMapView();
      }
      this.view.refreshView(this.view.detailVisible);
    }
  }

  /**
   * In modes 1 to 3 it posts the alternative names under altRoutesKey with event 10, but only when
   * there is at least one name. In any other mode, such as 4 after syncToRoute, it requests
   * navigation at speed 0.
   */
  private void showRouteOptions() {
    if (this.navMode == 1
        || this.navMode == 3
        || this.navMode == 2) {
      if (this.routeRequest.names != null
          && this.routeRequest.names.size() > 0) {
        this.put(altRoutesKey, this.routeRequest.names);
        this.listener.onEvent(this, 10);
      }
    } else {
      this.put(RouteController.speedKey, new Integer(0));
      this.requestNavigation();
    }
  }

  /**
   * Queues task 4, which is pollRouteResult, when map data for the current segment is missing.
   */
  private void maybeRefresh() {
    if (this.needsReroute()) {
      FetchRequest.submit(this, 4);
    }
  }

  /**
   * Checks whether map data of the current segment is missing.
   * 
   * @return Returns <code>true</code> if data has to be requested.
   */
  private boolean needsReroute() {
    // Only relevant when codeTable[4] is 3. An empty cache counts as missing. Otherwise each run
    // but the last is checked by its first segment id, so 5 runs check runs 0 to 3.
    boolean result = false;
    if (CodeBase.codeTable[4] == 3) {
      if (RecordIndexCache.dynamic.size() == 0) {
        result = true;
      } else if (this.segments != null
          && this.segments[this.currentSegIndex] != null) {
        final PathRun[] route = this.segments[this.currentSegIndex].segments;
        final int xlen = route.length;
        for (int i = 0; i < xlen - 1; i++) {
          if (!RecordIndexCache.dynamic.contains(route[i].segmentIds[0])) {
            result = true;
            return true;
          }
        }
      }
    }
    return result;
  }

  public final long onError(TxNode error, int code) {
    NavigationScreen.dismissCurrent();
    if (error != null && error.getChildCount() > 0) {
      // The command of the failed request is read from value 0 of the first child.
      final long command = error.getChild(0).getValue(0);
      // A failed segment request still moves on to the next segment, and failures for commands 35
      // and 201 are ignored.
      if (command == 38) {
        this.advanceSegment();
      } else if (command != 35 && command != 201) {
        if (!this.suspended) {
          final int[] others = new int[] { 18, 19 };
          final int[] mandatory = new int[] { -106, -107 };
          // The last argument is true for the first ten retries. The eleventh failure sends false
          // and resets the counter, so the twelfth sends true again.
          if (retryCount < 10) {
            retryCount++;
            NavHandler.sendData(
                SettingsStore.getRetryMessage(),
                others, mandatory, true);
          } else {
            retryCount = 0;
            NavHandler.sendData(
                SettingsStore.getRetryMessage(),
                others, mandatory, false);
          }
        }
      }
    } else if (!this.suspended) {
      super.onError(error, code);
    }
    // Every path returns -1.
    return -1L;
  }

  public final void onTick(int code) {
    NavigationScreen.forwardCommand(code);
  }

  /**
   * Retries a deferred alternative route request if the guidance output is
   * free.
   */
  public final void retryDeferred() {
    // Replays the stored alternative request only while the audio engine is idle, using the map
    // session's last distance as the time mark.
    if (!ListCache.engine.isPlaying()
        && this.pendingOptions != null) {
      try {
        this.requestAlternative(this.pendingOptions,
            this.pendingStrategy,
            this.mapSession.lastDistance);
      } catch (final Exception e) {
      }
    }
  }

  /**
   * Handles fixes from the GPS fetch. Without a map session or tracker route it requests a route.
   * Otherwise it re-matches the last fix: on success it updates the segment index, queues task 2
   * and sends event 2, and on failure it pauses and finishes.
   */
  private void onLocationUpdate(Vector locs) {
    if (this.mapSession != null) {
      if (this.mapSession.tracker.routes == null
          || this.mapSession.tracker.routes[this.currentSegIndex] == null) {
        this.requestRoute();
        return;
      }
      final boolean ok = this.mapSession.tracker.recalculate(
          (GpsFix) locs.lastElement(), false);
      final int pIdx = this.currentSegIndex;
      if (ok) {
        this.currentSegIndex = this.mapSession.tracker
            .findRouteIndex(this.mapSession.tracker.position.route
                .id());
        FetchRequest.submit(this, 2);
        this.listener.onEvent(this, 2);
        // has route been shifted to next segment yet?
        if (pIdx != this.currentSegIndex) {
          this.maybeRefresh();
        }
      } else {
        this.pauseRouting();
        this.finishRoute();
        return;
      }
    } else {
      this.requestRoute();
    }
  }

  // map session nav
  private void computeRoute() {
    // Does nothing while a tracker is already running.
    if (this.mapSession != null
        && this.mapSession.tracker.running) {
      return;
    }
    if (this.mapSession == null) {
      this.mapSession = new NavView(this,
          ListCache.mainCanvas, TileManager.instance);
      // Route type 7 gets a tolerance of 10, the same setting used wherever the NavView is
      // created.
      if (this.routeType == 7) {
        this.mapSession.tolerance = 10;
      }
    }
    this.pendingUpdate = true;
    boolean firstPass = true;
    byte checkResult1;
    // init runs once before the first match; matching repeats while match returns 1 and advance
    // returns 0, and the last match result decides the GPS handling.
    do {
      if (firstPass) {
        this.mapSession.init(this.segments,
            this.segments[this.currentSegIndex].id());
        firstPass = false;
      }
    } while ((checkResult1 = this.mapSession.match(this.segments,
        this.segments[this.currentSegIndex].id(),
        this.destination.name)) == 1
        && this.mapSession.advance() == 0);
    this.onGpsFailure(checkResult1);
  }

  // map session track
  private void computeRouteOnce() {
    // Starting at 0 makes the loop run runNavigation at least once.
    byte checkResult1 = 0;
    byte checkResult2 = 0;
    if (this.mapSession == null) {
      this.mapSession = new NavView(this,
          ListCache.mainCanvas, TileManager.instance);
      if (this.routeType == 7) {
        this.mapSession.tolerance = 10;
      }
    }
    // The loop keeps stepping while runNavigation returns 1 and advance then returns 0. Any other
    // result of either stops it.
    while (checkResult1 == 1 || checkResult1 == 0) {
      checkResult1 = this.mapSession.tracker.runNavigation();
      if (checkResult1 == 1) {
        checkResult2 = this.mapSession.advance();
        if (checkResult2 == 0) {
          continue;
        }
      }
      break;
    }
    this.onGpsFailure(checkResult1);
  }

  /**
   * Plays event 197, clears the voice route and finishes the session; it does nothing while
   * routing is inactive.
   */
  private void resetRoute() {

    if (!this.active) {
      return;
    }
    RouteController.sendEvent(197);
    if (speechEnabled) {
      try {
        RouteController.voiceManager.setRoute(null);
      } catch (Exception e) {
      }
    }
    ServerRequest.flushCache();
    if (!this.active) {
      return;
    }
    this.finishRoute();
  }

  /**
   * Codes 1 and 4 report a deviation and reset the route, or defer the reset through pendingFlag
   * while a segment load is outstanding. Codes 2 and 3 send event 9, and other codes are ignored.
   */
  public final void onGpsFailure(int code) {
    switch (code) {
      case 1:
      case 4:
        Tracker.getInstance().report("DD00", "Deviation happens", null, true);
        if (!this.waitingFlag) {
          this.resetRoute();
        } else {
          this.pendingFlag = true;
        }
        break;
      case 2:
      case 3:
        this.listener.onEvent((ObjectCache) null, 9);
        break;
    }
  }

  /**
   * Runs work queued with FetchRequest.submit(this, code): 1 and 2 start route matching, 3
   * requests the next segment, 4 polls for missing map data, and 5 waits out a configured delay.
   * Tasks 1 and 2 also clear resetting, which recordTrackPoint may have set.
   */
  public final void call(int code) {
    switch (code) {
      case 1:
        this.resetting = false;
        this.computeRoute();
        break;
      case 2:
        this.resetting = false;
        this.computeRouteOnce();
        break;
      case 3:
        // The wait lasts at most 30 seconds; finishRoute wakes it so the check below can return
        // without a request.
        synchronized (this.gpsLock) {
          try {
            this.gpsLock.wait(30000L);
          } catch (final InterruptedException e) {
          }
        }
        if (this.finished || !this.active) {
          return;
        }
        if (this.routeRequest == null) {
          this.routeRequest = new MapDataResponse(
              this, AppInfo.getInstance(), RecordIndexCache.dynamic);
        }
        this.routeRequest.requestSegment(
            this.segments[this.lastSegIndex].id(),
            this.segmentIndex);
        break;
      case 4:
        this.pollRouteResult();
        break;
      case 5:
        try {
          Thread
              .sleep(PrefStore.getRuleValue((byte) 1) * 1000);
        } catch (final Exception e) {
        }
        PrefStore.getRuleValue((byte) 0);
        break;
    }
  }

  /**
   * Handles a matched position in modes 1 to 3; other modes only clear pendingUpdate. It follows
   * the caret to its route, reports the item to the view, and, while editingCurrent is set,
   * recentres mode 1 or builds a new Reply for modes 2 and 3.
   */
  public final void recordPosition(GpsFix entry, Result caret,
      String utcTime, String compass, int speed, int accuracy, int distance,
      long duration, String date, int bearing, int status) {
    if (!this.enabled) {
      return;
    }
    if (this.navMode != 1
        && this.navMode != 3
        && this.navMode != 2) {
      this.pendingUpdate = false;
      return;
    }
    boolean mapfollowing = false;
    if (this.mapSession != null) {
      if (this.mapSession.debugMode) {
        mapfollowing = true;
      }
    }
    // A caret on another route switches the segment without playing the change sound.
    if (this.segments[this.currentSegIndex].id() != caret.route
        .id()) {
      this.switchSegment(caret.route.id(), false);
    }
    // The offset of the first run is passed to the view as the duration value.
    final long etaSec = this.segments[this.currentSegIndex].segments[0].offset;

    // On GPS source 3 without a filter, a copy of the matched position is set as the listener; a
    // copy is used so the tracker's own Result is not shared.
    if (GpsReceiver.getSourceId() == 3 && this.active && GpsReceiver
        .getFilter() == null) {
      final Result initFilterWith = new Result();
      initFilterWith.copyFrom(this.mapSession.tracker.position);
      GpsReceiver.setListener(initFilterWith);
    }

    this.view.addRouteItem(utcTime, compass, speed, accuracy, distance, etaSec,
        date, status, this.pendingUpdate, mapfollowing);

    final long now = System.currentTimeMillis();
    if (!this.view.editingCurrent) {
      // After more than 15 seconds without screen activity the view's settings are reset.
      if (now - this.view.lastActivityTime > 15000L) {
        this.view.resetSettings();
      }
    }
    if (!this.view.editingCurrent) {
      return;
    }

    if (this.navMode == 1 && this.view.currentSettings != null) {
      this.view.currentSettings.centerX = entry.latitude;
      this.view.currentSettings.centerY = entry.longitude;
    }
    if (this.navMode == 3
        || this.navMode == 2) {
      try {
        final Reply caretTemp = new Reply();
        caretTemp.startX = this.destination.latitude;
        caretTemp.startY = this.destination.longitude;
        if (this.viaPoint != null) {
          caretTemp.viaX = this.viaPoint.latitude;
          caretTemp.viaY = this.viaPoint.longitude;
        }
        caretTemp.reverse = this.navMode == 3;
        caretTemp.priority = 10;
        caretTemp.labelsEnabled = true;
        caretTemp.posX = entry.latitude;
        caretTemp.posY = entry.longitude;
        caretTemp.timestamp = entry.fixTime;
        caretTemp.bearing = status;
        caretTemp.hasFix = true;
        caretTemp.centerX = entry.latitude;
        caretTemp.centerY = entry.longitude;
        caretTemp.dimmed = false;
        caretTemp.followMap = true;
        // The zoom is fixed at level 2 plus the user's offset, and baseZoom records that 2.
        caretTemp.zoom = StyleTable.getZoomScale(2
            + this.view.zoomOffset);
        this.view.baseZoom = 2;
        caretTemp.level = 2 + this.view.zoomOffset;
        caretTemp.shapes = new Vector();
        // Draws one cone from the map centre toward the caret, with the bearing between them and a
        // size of 12.
        final Triangle cone = new Triangle(caretTemp.centerX, caretTemp.centerY, caret.x(), caret.y(),
            caretTemp.centerX, caretTemp.centerY, ByteUtil.bearing(caretTemp.centerX, caretTemp.centerY, caret.x(), caret.y()), 12);
        caretTemp.shapes.addElement(cone);
        Vector lines = new Vector();
        if (this.segments != null
            && this.currentSegIndex < this.segments.length
            && this.segments[this.currentSegIndex] != null) {
          Route trs = this.segments[this.currentSegIndex];
          final int pIdx = caret.runIndex;
          final int lIdx = caret.lineIndex;
          // A road is set only when the caret's run and line indices fall inside the current
          // segment.
          if (pIdx < trs.segments.length
              && lIdx < trs.segments[pIdx].segments.length) {
            caretTemp.road = trs.segments[pIdx].segments[lIdx];
          }
          for (int i = 0; i < trs.segments.length; i++) {
            final PathRun path = trs.segments[i];
            if (path == null || path.segments == null) {
              continue;
            }
            for (int j = 0; j < path.segments.length; j++) {
              final Polyline line = path.segments[j];
              if (line == null) {
                continue;
              }
              lines.addElement(line);
            }
          }
        }
        if (this.segments != null
            && this.currentSegIndex >= 0
            && this.currentSegIndex < this.segments.length) {
          caretTemp.provider = this.segments[this.currentSegIndex];
        }
        caretTemp.iconSwapped = !AppInfo.updateNightMode();
        this.view.currentSettings = caretTemp;
        TileLoader.getInstance().enqueue(caretTemp);
      } catch (final Exception e) {
      }
    }

    this.pendingUpdate = false;
  }

  /**
   * Records current user's location to be drawn on the screen or to move the
   * map.
   */
  public final void recordTrackPoint(String utcTime, String compass,
      int speed, int accuracy, int distance, long duration, String date,
      int bearing, int status) {
    // Handles a raw fix, ignored while disabled or while a position reset is in progress. Modes 2
    // and 3 predict a point ahead on the route from the speed, build a Reply with zoom and bearing
    // from the road kind, and queue it for TileLoader before the fix is reported to the view.
    if (!this.enabled || this.resetting) {
      return;
    }
    if (this.navMode != 1
        && this.navMode != 3
        && this.navMode != 2) {
      this.pendingUpdate = false;
      return;
    }

    boolean mapfollowing = false;
    if (this.mapSession != null) {
      if (this.mapSession.debugMode) {
        // In debug mode the network code is appended to the compass text shown by the view.
        compass = compass + "," + AppInfo.cachedNetworkCode;
        mapfollowing = true;
      }
    }

    final long now = System.currentTimeMillis();
    if (!this.view.editingCurrent) {
      if (now - this.view.lastActivityTime > 15000L) {
        this.view.resetSettings();
      }
    }

    // reduce position repeat before resume
    if (this.mapSession != null && this.mapSession.tracker != null
        && this.mapSession.tracker.position != null) {
      // On GPS source 3 while no filter is set, the first fix seeds the filter and clears run
      // alerts, and the next trackCounterLimit fixes only refresh the map. With a limit of 3, fix
      // 1 seeds, fixes 2 to 4 refresh, and fix 5 resets the counter and is processed.
      if (GpsReceiver.getSourceId() == 3) {
        if (this.active && GpsReceiver.getFilter() == null) {
          if (this.firstTrack) {
            final Result initFilterWith = new Result();
            initFilterWith.copyFrom(this.mapSession.tracker.position);
            GpsReceiver.setListener(initFilterWith);
            this.firstTrack = false;
            this.clearSegmentFlags();
            return;
          }
          if (this.trackCounter < RouteController.trackCounterLimit) {
            this.trackCounter++;
            if (this.mapSession != null) {
              this.mapSession.refresh();
            }
            return;
          }
          this.firstTrack = true;
          this.trackCounter = 0;
          if (this.mapSession != null) {
            this.mapSession.refresh();
          }
        }
      }
    }

    if (this.navMode == 1) {
      if (this.view.currentSettings != null) {
        if (this.mapSession.tracker.position != null) {
          this.view.currentSettings.centerX = this.mapSession.tracker.position
              .x();
          this.view.currentSettings.centerY = this.mapSession.tracker.position
              .y();
        }
      }
    } else if (this.navMode == 2
        || this.navMode == 3) {
      int guideArrow;
      Reply.lowDensity = false;
      if (this.mapSession != null && this.mapSession.tracker != null
          && this.mapSession.tracker.position != null) {
        // The voice cache receives the run, line and point indices of the matched position on the
        // current segment.
        if (speechEnabled) {
          try {
            RouteController.voiceManager.updatePosition(
                this.segments[this.currentSegIndex],
                this.mapSession.tracker.position.runIndex,
                this.mapSession.tracker.position.lineIndex,
                this.mapSession.tracker.position.pointIndex);
          } catch (Exception e) {
          }
        }
        try {
          this.positionTracker.copyFrom(this.mapSession.tracker.position);
          // The prediction moves ahead by a third of the speed; a speed of 30 moves the copy 10
          // offset units forward.
          this.positionTracker.moveTo(this.positionTracker.offset
              + this.positionTracker.position.speed / 3);

          if (this.view.currentSettings != null) {
            this.view.currentSettings.posX = this.positionTracker.position.latitude;
            this.view.currentSettings.posY = this.positionTracker.position.longitude;
          }
          if (this.view.editingCurrent) {
            Reply caretTemp = new Reply();
            caretTemp.shapes = new Vector();
            caretTemp.startX = this.destination.latitude;
            caretTemp.startY = this.destination.longitude;
            if (this.viaPoint != null) {
              caretTemp.viaX = this.viaPoint.latitude;
              caretTemp.viaY = this.viaPoint.longitude;
            }
            caretTemp.reverse = this.navMode == 3;
            caretTemp.priority = 2;
            caretTemp.labelsEnabled = true;
            caretTemp.segmentIndex = this.positionTracker.runIndex;
            caretTemp.road = this.positionTracker.currentLine();
            caretTemp.routeName = date;
            caretTemp.timeText = utcTime;
            caretTemp.direction = this.positionTracker.position.speed;
            caretTemp.timestamp = System.currentTimeMillis();
            caretTemp.provider = this.mapSession.tracker.position.route;
            if (this.mapSession.debugMode) {
              caretTemp.compassText = compass;
            }

            caretTemp.posX = this.positionTracker.position.latitude;
            caretTemp.posY = this.positionTracker.position.longitude;
            caretTemp.timestamp = this.positionTracker.position.fixTime;
            caretTemp.hasFix = true;
            caretTemp.centerX = caretTemp.posX;
            caretTemp.centerY = caretTemp.posY;
            caretTemp.dimmed = false;

            // In reverse mode, 15 cones are drawn ahead. Each covers 16 offset units and the copy
            // advances 32 per cone, so they reach 480 units past the predicted point.
            if (this.navMode == 3
                && this.active) {
              int i = 0;
              int x, y;
              while (i < 15) {
                this.positionTracker.moveTo(this.positionTracker.offset + 16);
                x = this.positionTracker.position.latitude;
                y = this.positionTracker.position.longitude;
                this.positionTracker.moveTo(this.positionTracker.offset + 16);
                final int xp = this.positionTracker.position.latitude;
                final int yp = this.positionTracker.position.longitude;
                final int orc = ByteUtil.bearing(x, y, xp,
                    yp);
                final Triangle cone = new Triangle(x, y, xp, yp,
                    caretTemp.posX, caretTemp.posY, orc, 12);
                caretTemp.shapes.addElement(cone);
                i++;
              }
            }
            // The cones moved the copy, so it is reset to the predicted point before the zoom and
            // bearing are computed.
            this.positionTracker.copyFrom(this.mapSession.tracker.position);
            this.positionTracker.moveTo(this.positionTracker.offset
                + this.positionTracker.position.speed / 3);
            // The zoom level comes from the line kind, the speed, the reverse flag and whether the
            // current run has kind 1. The level is set only for forward guidance.
            guideArrow = StyleTable.resolveLevel(
                this.positionTracker.currentLine().kind, caretTemp.direction,
                caretTemp.reverse, caretTemp.provider.getSatellite(
                    caretTemp.segmentIndex).kind == 1);

            this.view.baseZoom = guideArrow;
            caretTemp.zoom = StyleTable.getZoomScale(guideArrow
                + this.view.zoomOffset);
            if (!caretTemp.reverse) {
              caretTemp.level = guideArrow + this.view.zoomOffset;
            }
            int sx, sy, tx, ty;
            // The bearing runs from the predicted point to the next one, or from the previous one
            // to the last point when the line has ended.
            if (!this.positionTracker.atEnd()) {
              sx = this.positionTracker.x();
              sy = this.positionTracker.y();
              this.positionTracker.next();
              tx = this.positionTracker.x();
              ty = this.positionTracker.y();
            } else {
              tx = this.positionTracker.x();
              ty = this.positionTracker.y();
              this.positionTracker.previous();
              sx = this.positionTracker.x();
              sy = this.positionTracker.y();
            }
            caretTemp.bearing = ByteUtil.bearing(sx, sy, tx, ty);
            caretTemp.iconSwapped = !AppInfo
                .updateNightMode();
            this.view.currentSettings = caretTemp;
            TileLoader.getInstance().enqueue(caretTemp);
          }
        } catch (Exception e) {
        }
      }
    }

    // Durations of 10 or less report zero duration and distance. On source 3 with a filter and a
    // moving position, the GPS is reconfigured at the view centre, and resetting blocks further
    // fixes until task 1 or 2 runs or resetPosition ends.
    if (duration <= 10L) {
      duration = 0L;
      distance = 0;
      if (GpsReceiver.getSourceId() == 3
          && !this.resetting && GpsReceiver.getFilter() != null
          && this.mapSession.tracker.position.position.speed > 0) {
        this.resetting = true;
        GpsReceiver.setMode(0);
        GpsReceiver.configure(this.view.currentSettings.centerX,
            this.view.currentSettings.centerY);
      }
    }

    this.view.addRouteItem(utcTime, compass, speed, accuracy, distance, duration,
        date, status, this.pendingUpdate, mapfollowing);
    this.pendingUpdate = false;
  }

  /**
   * Stores the code as the view's zoom level.
   */
  public final void setPlayback(int code) {
    this.view.zoomLevel = code;
  }

  /**
   * Stores the cost and strategy before any check, so retryDeferred can replay the request even
   * when this call returns early or fails.
   */
  public final void requestAlternative(TxNode cost, byte strategy, long tMark) {
    try {
      this.pendingOptions = cost;
      this.pendingStrategy = strategy;
      if (CodeBase.codeTable[4] == 0) {
        return;
      }
      final int pIdx = this.mapSession.tracker.position.runIndex;
      final PathSet trs = this.mapSession.tracker.position.route;
      final PathRun pair[] = new PathRun[2];
      pair[0] = trs.getSatellite(pIdx);
      // The second run is the next one on the matched route, or null when the matched run is the
      // last.
      if (pIdx < trs.getSatelliteCount() - 1) {
        pair[1] = trs.getSatellite(pIdx + 1);
      }
      final Vector options = ListCache.engine.queryPoints(
          pair[0], pair[1], strategy, tMark,
          CodeBase.codeTable[1]);
      RouteController.sendEvents(options);
    } catch (final Exception e) {
    }
  }

  /**
   * Stores the code as the view's route index.
   */
  public final void setMode(int code) {
    this.view.routeIndex = code;
  }

  /**
   * In modes 1 to 3 with a tracker, it maps the route id to a segment index and sets that segment
   * for voice output. notify plays event 196, and a map data check runs in every case.
   */
  public final void switchSegment(int ordinal, boolean notify) {
    if ((this.navMode == 1
        || this.navMode == 3 || this.navMode == 2)
        && this.mapSession != null
        && this.mapSession.tracker != null) {
      this.currentSegIndex = this.mapSession.tracker
          .findRouteIndex(ordinal);
      if (speechEnabled) {
        try {
          RouteController.voiceManager
              .setRoute(this.segments[this.currentSegIndex]);
        } catch (final Exception e) {
        }
      }
    }
    if (notify) {
      RouteController.sendEvent(196);
    }
    this.maybeRefresh();
  }

  /**
   * Returns null before a route has been stored.
   */
  public final Route currentSegment() {
    if (this.segments == null) {
      return null;
    }
    return this.segments[this.currentSegIndex];
  }

  /**
   * Builds and plays guidance events for a focused segment (105) or for the
   * maneuvers of a stored route choice (108, 109).
   */
  public final void handleCommand(int code, int index) {
    // Does nothing when codeTable[4] is 0, and any Throwable, including index errors, is
    // swallowed.
    if (CodeBase.codeTable[4] == 0) {
      return;
    }
    try {
      Route trs = null;
      PathRun cur = null, next = null;
      Result status = null;
      long time = 0;
      Vector events = null;
      Vector segSpec = null;
      switch (code) {
        case 105: // focus segment text
          trs = this.currentSegment();
          if (trs == null) {
            return;
          }
          if (index == 0) {
            return;
          }
          // index is 1-based: run index-1 is spoken. Its time is its eta minus the next run's
          // eta, or its full eta when it is the last run.
          cur = trs.getSatellite(index - 1);
          System.out.println("focus Seg start seg:lat:"
              + cur.segments[0].getX(0) + "lon:" + cur.segments[0].getY(0));
          if (index < trs.getSatelliteCount()) {
            next = trs.getSatellite(index);
          }
          if (next == null) {
            time = cur.offset;
          } else {
            time = cur.offset - next.offset;
          }
          events = ListCache.engine
              .queryPoints(cur, next, (byte) 0,
                  time, CodeBase.codeTable[1]);
          RouteController.sendEvents(events);
          break;
        case 108:
        case 109:
          segSpec = (Vector) this.get(timeKey);
          status = null;
          // Without a tracker, a zeroed Result on the current segment serves as the position for
          // locating maneuvers.
          if (this.mapSession == null || this.mapSession.tracker == null) {
            status = new Result();
            status.route = this.currentSegment();
            status.setResult(0, 0, 0, 0, 0, 0, 0L);
          } else {
            status = this.mapSession.tracker.position;
          }
          // An index outside the stored list plays nothing, and a choice without maneuvers plays
          // event 662.
          if (index >= 0 && segSpec != null && index < segSpec.size()) {
            final RouteChoice spec = (RouteChoice) segSpec
                .elementAt(index);
            if (spec.maneuvers == null || spec.maneuvers.length <= 0) {
              RouteController.sendEvent(662);// invalid spec
              break;
            }
            for (int i = 0; i < spec.maneuvers.length; i++) {
              final Maneuver sub = spec.maneuvers[i];
              // Each maneuver is located on the route relative to the position, with 200000 passed
              // as the limit.
              int idx = status.offsetOf(sub.position,
                  200000);
              events = ListCache.engine.queryRoute(
                  sub.type, sub.roadName, sub.turn,
                  sub.exit, idx,
                  CodeBase.codeTable[1],
                  false);
              RouteController.sendEvents(events);
            }
          }
          break;
      }
    } catch (final Throwable e) {
    }
  }

  /**
   * Synchronizes <code>currentSegIndex</code> with the matched position and
   * switches to mode 4.
   */
  public final void syncToRoute() {
    // The index is updated only while a tracker runs with a matched route; the mode becomes 4 in
    // every case.
    if (this.mapSession != null && this.mapSession.tracker != null
        && this.mapSession.tracker.running) {
      final Result traj = this.mapSession.tracker.position;
      if ((traj != null) && traj.route != null) {
        this.currentSegIndex = this.mapSession.tracker
            .findRouteIndex(this.mapSession.tracker.position.route
                .id());
      }
    }
    this.navMode = 4;
  }

  /**
   * Switches to plain navigation and returns whether guidance can start now.
   */
  public final boolean startNavigation() {
    this.navMode = 1;
    return this.prepareRoute();
  }

  /**
   * Reverse tracking uses mode 3 and forward tracking mode 2. The edited settings get the matching
   * reverse flag before the route is prepared.
   */
  public final boolean startTracking(boolean reverse) {
    this.navMode = reverse ? 3 : 2;
    this.view.editingCurrent = true;
    this.notifyListener();
    return this.prepareRoute();
  }

  /**
   * Queues the current settings while editing and the pending settings otherwise, with reverse set
   * for mode 3; an exception here, such as from null settings, is swallowed.
   */
  public final void notifyListener() {
    try {
      if (this.view.editingCurrent) {
        this.view.currentSettings.reverse = this.navMode == 3;
        TileLoader.getInstance().enqueue(this.view.currentSettings);
      } else {
        this.view.pendingSettings.reverse = this.navMode == 3;
        TileLoader.getInstance().enqueue(this.view.pendingSettings);
      }
    } catch (final Exception e) {
    }
  }

  /**
   * Hands the segments to the tracker and updates guidance from position 0 when a guide is already
   * running. On a cold start with guidance already running it leaves cold start and returns true.
   * On a cold start without it, it requests a route (three or more satellites) or fetches GPS
   * first, and returns false.
   */
  private boolean prepareRoute() {
    if (this.mapSession == null) {
      this.mapSession = new NavView(this,
          ListCache.mainCanvas, TileManager.instance);
      if (this.routeType == 7) {
        this.mapSession.tolerance = 10;
      }
    }
    this.mapSession.tracker.routes = this.segments;
    if ((this.mapSession.distanceGuide.running
        && this.mapSession.distanceGuide.routeResult != null)
        || (this.mapSession.tracker.running
            && this.mapSession.tracker.routes != null)) {
      this.mapSession.updateGuidance(
          this.mapSession.tracker.routes[this.currentSegIndex],
          this.mapSession.tracker.position, 0, 0);
    }
    this.mapSession.refresh();
    if (this.view.coldStart) {
      // cold start while on site
      if ((this.mapSession.distanceGuide.running
          && this.mapSession.distanceGuide.routeResult != null)
          || (this.mapSession.tracker.running
              && this.mapSession.tracker.routes != null)) {
        this.view.coldStart = false;
        this.pendingUpdate = true;
        return true;
      }
      if (RouteController.hasMinSatellites()) {
        this.requestRoute();
      } else {
        this.fallbackRoute();
      }
      return false;
    }
    return true;
  }

  /**
   * Sends event 6, clears dirty so the fetch result is not ignored, and starts a DataFetcher whose
   * result arrives in load or finish.
   */
  private void fallbackRoute() {
    this.listener.onEvent(this, 6);
    SettingsStore.dirty = false;
    new DataFetcher(this, 3);
  }

  /**
   * Satellites are available and continue on navigation now
   */
  public final void load(Vector locs) {
    // A pause since the fetch started leaves dirty set, so this result is dropped once and the
    // flag cleared.
    if (SettingsStore.dirty) {
      SettingsStore.dirty = false;
      return;
    }
    System.out.println(".....return GPS..........");
    this.onLocationUpdate(locs);
  }

  /** Satellites are not available */
  public final void finish() {
    // Without a pause in between, it tells the user that no GPS signal was found and closes the
    // current dialog.
    if (SettingsStore.dirty) {
      SettingsStore.dirty = false;
      return;
    }
    NavHandler.sendMessage("没有GPS信号,请移至开阔地重试");
    NavigationScreen.dismissCurrent();
  }

  /**
   * Sums the distance from the start index of run 0. Route type 7 uses a fixed speed of 10; other
   * types pass -1 with the fixed-speed flag off.
   */
  public final int calcCost(PathSet trajectory) {
    int fixedSpeed = -1;
    if (this.routeType == 7) {
      fixedSpeed = 10;
    }
    return NavView.sumDistance(trajectory, 0,
        trajectory.getSatellite(0).startIndex, fixedSpeed > 0, fixedSpeed);
  }

  /**
   * Only the first call after a pause sends event 13 and plays sound 610.
   */
  public final void onResume() {
    if (this.paused) {
      this.paused = false;
      this.listener.onEvent((ObjectCache) null, 13);
      RouteController.sendEvent(610);
    }
    this.lastUpdateTime = System.currentTimeMillis();
  }

  /**
   * Only the first call after a resume sends event 9 and plays 600. Once more than 30 seconds have
   * passed since the last update, an inactive map session is reactivated and matched again on the
   * calling thread.
   */
  public final void onPause() {
    if (!this.paused) {
      this.paused = true;
      this.listener.onEvent((ObjectCache) null, 9);
      RouteController.sendEvent(600);
    }
    final long now = System.currentTimeMillis();
    if (now - this.lastUpdateTime > 30000L) {
      this.lastUpdateTime = now;
      if (this.mapSession != null && !this.mapSession.isActive()) {
        this.mapSession.setActive(true);
        this.computeRouteOnce();
      }
    }
  }

  /**
   * Asks the server for the route alternative at the given index, passing the cold-start flag.
   */
  public final void onRouteMode(int indexOfVector) {
    this.routeRequest.selectRoute(indexOfVector, this.view.coldStart);
    this.view.showRouteLoading();
  }

  /**
   * Runs a deviation reset that was deferred during a segment load.
   */
  public final void checkRestart() {
    if ((this.waitingFlag && this.pendingFlag)) {
      this.resetRoute();
    }
    this.waitingFlag = false;
  }

  /**
   * Shows the current segment in the view. When some runs lack lines, an outline is requested the
   * first time the segment changes or when none is stored, and the map view is entered later by
   * the 202 answer. When all lines are present, the segment is used directly.
   */
  public final void onSegmentChange() {
    this.curSegmentIndex = this.currentSegIndex;
    if (!this.allSegmentsLoaded()) {
      this.usingCachedSegment = true;
      if (this.curSegment != this.segments[this.currentSegIndex] || this.lastSegment == null) {
        this.curSegment = this.segments[this.currentSegIndex];
        this.lastSegment = null;
        this.lastSegment = null;
        this.routeRequest.requestOutline(this.curSegment.id());
        this.rebuildSegments();
        return;
      }
    } else {
      this.usingCachedSegment = false;
      this.curSegment = this.segments[this.curSegmentIndex];
    }
    this.rebuildSegments();
    this.view.enterMapView();
  }

  /**
   * Builds a simplified display copy of the shown segment and picks a map centre and view mode
   * from its bounds. When even the top level is too small, it fits only the part ahead of the
   * matched position.
   */
  private void rebuildSegments() {
    int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
    final Route routeSrc = this.segments[this.curSegmentIndex];
    this.displaySegments = null;
    this.displaySegments = new Route();
    boolean reorganise = false;
    PathRun[] arr = null;
    // A received outline replaces the segment's own runs only for the bounds. In that case
    // displaySegments.segments stays null, because the simplified copies are made only from the
    // segment's own runs.
    if (this.usingCachedSegment && this.lastSegment != null) {
      arr = this.lastSegment.segments;
      reorganise = true;
    } else {
      arr = routeSrc.segments;
      this.displaySegments.segments = new PathRun[arr.length];
    }
    // first pass: gather coordinates and store a simplified copy of each
    // segment
    for (int i = 0; i < arr.length; i++) {

      final PathRun seg = arr[i];
      PathRun segNew = new PathRun();

      if (seg == null || seg.segments == null) {
        continue;
      }
      if (!reorganise) {
        this.displaySegments.segments[i] = segNew;
        RouteController.copySegment(segNew, seg, 7);
      }

      int minSegX = Integer.MAX_VALUE, minSegY = Integer.MAX_VALUE, maxSegX = Integer.MIN_VALUE, maxSegY = Integer.MIN_VALUE;
      // use cached bounds
      if (seg.hasBounds) {
        minSegX = seg.minX;
        maxSegX = seg.maxX;
        minSegY = seg.minY;
        maxSegY = seg.maxY;
      } else {
        for (int j = 0; j < seg.segments.length; j++) {
          final Polyline lr = seg.segments[j];
          if (lr == null) {
            continue;
          }
          for (int k = 0; k < lr.pointCount(); k++) {
            final int xc = lr.getX(k);
            final int yc = lr.getY(k);
            minSegX = xc < minSegX ? xc : minSegX;
            maxSegX = xc > maxSegX ? xc : maxSegX;
            minSegY = yc < minSegY ? yc : minSegY;
            maxSegY = yc > maxSegY ? yc : maxSegY;
          }
        }
        // store for further calculations
        seg.minX = minSegX;
        seg.maxX = maxSegX;
        seg.minY = minSegY;
        seg.maxY = maxSegY;
        seg.hasBounds = true;
      }
      minX = minX > minSegX ? minSegX : minX;
      maxX = maxX < maxSegX ? maxSegX : maxX;
      minY = minY > minSegY ? minSegY : minY;
      maxY = maxY < maxSegY ? maxSegY : maxY;
    }
    // determine a zoom level that shows the whole segment
    final int deltaX = maxX - minX, deltaY = maxY - minY;
    final int maxMapWidth = AppConfig.display.mapWidth, maxMapHeight = AppConfig.display.mapHeight - 10;
    // Takes the first level from 1 at which both shifted map dimensions exceed the deltas. With a
    // map of 240 by 230 (220 after the 10 subtracted) and deltas 1000 and 800, level 2 gives 880,
    // which is too small, and level 3 gives 1760 and 1920, which fit.
    int zoom = 1; // start
    while (zoom < StyleTable.maxLevel + 1) {
      if (((maxMapHeight << zoom) > deltaX) && ((maxMapWidth << zoom) > deltaY)) {
        break;
      }
      zoom++;
    }
    // The loop ends at maxLevel + 1 when no level fits, which is clamped back here.
    if (zoom > StyleTable.maxLevel) {
      zoom = StyleTable.maxLevel;
      // reset extrema
      minX = minY = Integer.MAX_VALUE;
      maxX = maxY = Integer.MIN_VALUE;
      // extend from the current position until the area no longer fits
      // the maximum zoom level
      int su = 0, ru = 0, pu = 0;
      if (this.mapSession != null && this.mapSession.tracker != null
          && this.mapSession.tracker.position != null) {
        final Result traj = this.mapSession.tracker.position;
        if (traj != null) {
          su = traj.runIndex;
          ru = traj.lineIndex;
          pu = traj.pointIndex;
        }
      }

      final int extentWidth = maxMapWidth << zoom;
      final int extentHeight = maxMapHeight << zoom;
      for (int i = su; i < this.curSegment.getSatelliteCount(); i++) {
        final PathRun run = this.curSegment.getSatellite(i);
        // skip parts already passed
        int start = i == su ? ru : 0;
        if (run.segments == null) {
          continue;
        }
        for (; start < run.segments.length; start++) {
          final Polyline lr = run.segments[start];
          for (int k = i == su && start == ru ? pu : 0; k < lr.pointCount(); k++) {

            final int xc = lr.getX(k);
            final int yc = lr.getY(k);
            maxX = xc > maxX ? xc : maxX;
            minX = xc < minX ? xc : minX;
            maxY = yc > maxY ? yc : maxY;
            minY = yc < minY ? yc : minY;
            // test width/height against screen resolution
            final int actualWidth = maxX - minX;
            final int actualHeight = maxY - minY;
            if ((actualWidth > extentHeight) || (actualHeight > extentWidth)) {
              this.view.mapCenterX = (minX + maxX) >> 1;
              this.view.mapCenterY = (minY + maxY) >> 1;
              this.view.viewMode = zoom;
              return;
            }

          }
        }
      }
      // This holds only if at least one point was visited; otherwise the previous map centre is
      // kept.
      if (minX <= maxX) {
        this.view.mapCenterX = (minX + maxX) >> 1;
        this.view.mapCenterY = (minY + maxY) >> 1;
      }
    } else {
      this.view.mapCenterX = (minX + maxX) >> 1;
      this.view.mapCenterY = (minY + maxY) >> 1;
    }
    // This clamps only on the normal path. The early return inside the loop above sets view.viewMode
    // to maxZoom directly.
    zoom = zoom < StyleTable.currentMode ? StyleTable.currentMode : zoom;
    this.view.viewMode = zoom;

  }

  /**
   * Copies the points of source into a single line of target, snapped to a
   * grid of 2^unit and thinned out to points more than two grid cells apart.
   */
  private static void copySegment(PathRun target, PathRun source, int unit) {
    // Example with unit 7: x 1000 snaps to 896, grid cell 7. A point is kept when it is the first
    // point of the first line, the last point of the final line, or more than two cells from the
    // last kept point in either axis. From cell 7, cell 10 is kept and cell 9 is dropped.
    final Vector lastPoint = new Vector();
    int lx = 0;
    int ly = 0;
    target.segments = new Polyline[1];
    for (int i = 0; i < source.segments.length; i++) {
      final Polyline segment = source.segments[i];
      if (segment == null) {
        continue;
      }
      for (int j = 0; j < segment.pointCount(); j++) {
        final int x = segment.getX(j);
        final int y = segment.getY(j);
        final int xp = (x >> unit) << unit;
        final int yp = (y >> unit) << unit;

        // record end points and points far enough from the last one
        if ((j == 0 && i == 0)
            || (i == source.segments.length - 1 && j == segment.pointCount() - 1)
            || Math.abs((xp >> unit) - (lx >> unit)) > 2
            || Math.abs((yp >> unit) - (ly >> unit)) > 2) {
          lastPoint.addElement(new int[] { xp, yp });
          lx = xp;
          ly = yp;
          continue;
        }
      }
    }
    // convert to int array
    final int count = lastPoint.size();
    // The coordinates are interleaved, so the kept points give the array x0, y0, x1, y1 and so on.
    final int[] list = new int[count << 1];
    for (int i = 0; i < count; i++) {
      final int[] ref = (int[]) lastPoint.elementAt(i);
      list[(i << 1) + 0] = ref[0];
      list[(i << 1) + 1] = ref[1];
    }
    final Polyline line = new Polyline();
    line.coords = list;
    target.segments[0] = line;
  }

  /**
   * Returns false for any null run, null line array or null line in the shown segment.
   */
  private boolean allSegmentsLoaded() {
    final Route routeSrc = this.segments[this.curSegmentIndex];
    for (int i = 0; i < routeSrc.getSatelliteCount(); i++) {
      final PathRun seg = routeSrc.getSatellite(i);
      if (seg == null || seg.segments == null) {
        return false;
      }
      final Polyline[] lineRef = seg.segments;
      for (int j = 0; j < lineRef.length; j++) {
        if (lineRef[j] == null) {
          return false;
        }
      }
    }
    return true;
  }

  /** Returns <code>true</code> if operation was successful. */
  public final boolean resetPosition(int segIndex) {
    // While resetting is set, recordTrackPoint ignores fixes. The index is 1-based: a negative
    // index uses run 0 with a skip limit of 0, 0 uses run 0 with limit 3, and n uses run n-1 with
    // limit 3.
    this.resetting = true;
    final Route trs = this.currentSegment();
    if (trs == null) {
      this.resetting = false;
      return false;
    }
    ListCache.mainCanvas.pauseSource();

    if (segIndex < 0) {
      segIndex = 1;
      RouteController.trackCounterLimit = 0;
    } else if (segIndex == 0) {
      segIndex = 1;
      RouteController.trackCounterLimit = 3;
    } else {
      RouteController.trackCounterLimit = 3;
    }

    final PathRun cur = trs.getSatellite(segIndex - 1);
    int lat = 0;
    int lon = 0;
    if (cur.segments == null || cur.segments.length == 0) {
      this.resetting = false;
      return false;
    }

    // The second point of the first line is used when that line has more than two points,
    // otherwise its first point.
    if (cur.segments[0].pointCount() > 2) {
      lat = cur.segments[0].getX(1);
      lon = cur.segments[0].getY(1);
    } else {
      lat = cur.segments[0].getX(0);
      lon = cur.segments[0].getY(0);
    }
    System.out.println("......resetCurrentPosition lat:" + lat + "..lon:"
        + lon);
    this.firstTrack = false;
    // The GPS is placed at that point in mode 120 with no listener, so recordTrackPoint seeds the
    // filter again on the next fix.
    GpsReceiver.configure(lat, lon);
    GpsReceiver.setMode(120);
    GpsReceiver.setListener(null);
    ListCache.mainCanvas.resumeSource();
    if (this.mapSession != null) {
      this.mapSession.refresh();
    }
    this.resetting = false;
    return true;
  }

  /**
   * Clears the outer, far and near alerts of each run of the current segment, so they can fire
   * again. Requires a current segment.
   */
  private void clearSegmentFlags() {
    final Route trs = this.currentSegment();

    PathRun seg = null;
    for (int i = 0; i < trs.getSatelliteCount(); i++) {
      seg = trs.getSatellite(i);
      seg.outerAlerted = false;
      seg.farAlerted = false;
      seg.nearAlerted = false;
    }
  }

  /** Drops the display copy and clears the tile cache */
  public final void clearCache() {
    // displaySegments is rebuilt by the next rebuildSegments call.
    this.displaySegments = null;
    TileManager.resetTileCache();
  }
}
