/*
 * Runs a background worker that turns map requests (Reply objects) into render responses. Callers
 * hand requests to enqueue. The worker thread started by start4 wakes, keeps only the newest
 * queued request and drops older ones. processTask then configures the shared Projection state and
 * the view, builds route lines, tile or road-edge entries, signs and markers, hands the
 * ResponseHolder to mapListener, and finally asks TileManager for missing or neighbouring tiles.
 * init must run before the first task, because it sets mapData, mapView and mapListener. Much of
 * the state is static or shared (Projection, RenderSettings, ObjectPool, currentRegion and the
 * scratch vectors), so each step relies on running in the order processTask calls it, on the
 * worker thread.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class TileLoader implements Runnable {
    /**
     * Created eagerly when the class loads, so the private constructor's setup runs before any
     * caller reaches getInstance or init.
     */
    private static TileLoader instance = new TileLoader();
    /**
     * Receives each finished response through handleStatus near the end of processTask.
     */
    public DataStore mapListener;
    /**
     * Factory for item lists, polylines, drawables and placeholder slots. It is also the guard in
     * init, which only wires the loader up while this is still null.
     */
    private EntryFactory mapData;
    /**
     * Passed to markers, labels and the edge cache, and receives the clip rectangle in route-mode
     * tasks.
     */
    private OverlayPainter mapView;
    /**
     * Cleared by stop; the run loop leaves once it sees false after waking.
     */
    private boolean running = false;
    /**
     * Pending requests. The worker takes only the last one and discards the rest, so a burst of
     * enqueues yields one render of the newest request.
     */
    private Vector queue = new Vector();
    /**
     * Guards queue and pairs wait and notify between enqueue, wakeWorker, stop and run.
     */
    private Object lock = new Object();
    /**
     * Request the worker is processing. buildChain reads its level, so it must be set before
     * processTask runs.
     */
    private Reply currentTask = null;
    /**
     * Level for the current task. applyZoom maps a zoom to 1..3 in route mode; otherwise it is the
     * task's own level. Route labels are created with it.
     */
    public int zoomLevel = 0;
    /**
     * Area being drawn for the current task, rebuilt by prepareView or moveView. Clipping,
     * visibility tests and the tile key lists all read it, so it must be set before any of them
     * run.
     */
    private Outline currentRegion;
    /**
     * Last request handed to processTask. wakeWorker re-queues it to redraw when nothing newer is
     * waiting.
     */
    private Reply pendingTask = null;
    /**
     * Together with useAltLayout, decides in collectRegions which extra requests cached or
     * labelled tasks make.
     */
    private static boolean useNewRenderer = true;
    private static boolean useAltLayout = false;
    /**
     * Set again by applyZoom. It chooses between the outlined PointLayer chain and the plain
     * StyledPolyline in buildChain.
     */
    public static boolean antialias = true;
    /**
     * Set per task from task.cached (true when not cached). applyZoom then flattens the tilt and
     * fixes the offset, and the edge cache is configured differently.
     */
    public static boolean tileMode = false;
    /**
     * When false, moveView keeps the view on the requested point instead of shifting it ahead
     * along the heading.
     */
    public static boolean showLabels = true;
    /**
     * Route-mode level whose cells last held any tile, or -1 before that. collectRegionTiles falls
     * back to it when the current level yields no cells.
     */
    private int lastZoom = -1;
    /**
     * Enables the smoothed-path feature step for route-mode tasks; the constructor sets it true.
     */
    private boolean edgesEnabled;
    /**
     * Collects roads, labels and route polylines as they are built, then supplies extra features
     * for route-mode tasks in processTask.
     */
    public StoreRouter edgeCache;
    /**
     * Scratch list reused by buildRoutes and collectEdges. It is cleared at each use, so its
     * contents only live until the next call.
     */
    public Vector edgeList;
    /**
     * Scratch list of offset outline points for buildChain, cleared at each call.
     */
    public Vector tempList;
    /**
     * Blend weight from 0 to 10 used by moveView. Non-route tasks reset it to 10; route-mode tasks
     * take task.priority.
     */
    public int priority;
    public static TileLoader getInstance() { return instance; }

    /**
     * Wires the loader to its listener, data factory and view, starts TileManager with the three
     * stores and initialises the pools. The mapData check makes repeat calls no-ops, so the first
     * set of arguments wins.
     */
    public static void init( DataStore map,
                             EntryFactory data,
                             OverlayPainter view,
                             CacheStore recordStore,
                             CacheStore recordStore2,
                             CacheStore recordStore3 ) {
        if( instance.mapData == null ) {
            instance.mapListener = map;
            instance.mapData = data;
            instance.mapView = view;
            TileManager.start2(recordStore, recordStore2, recordStore3);
            // initialize used pools
            ObjectPool.init( data );
            IntArrayPool.initPool();
        }
    }
    /**
     * Re-queues the last processed request so the worker renders it again, but only when nothing
     * else is queued. Since run takes only the last element, this never overrides a newer request.
     * Does nothing before the first task has been processed.
     */
    public final void wakeWorker() {
        synchronized (lock) {
            if ((queue.size() == 0) && (pendingTask != null)) {
                queue.addElement(pendingTask);
                lock.notify();
            }
        }
    }

    /**
     * Runs once, from the static instance field. It turns the edge step on, creates the edge cache
     * and scratch lists, and starts priority at 10 so the first view shift uses the full forward
     * distance.
     */
    private TileLoader() {
        new Warmup();
        new Preloader();

        long time = System.currentTimeMillis();
        edgesEnabled = true;
        edgeCache = new StoreRouter();
        edgeList = new Vector();
        tempList = new Vector();
        priority = 10;
    }

    /**
     * Switches the shared render tables to the low- or normal-density set according to
     * Reply.lowDensity, then queues the request and wakes the worker. Returns the queue length
     * including this request, e.g. 1 when the worker had already drained the queue. The table
     * switch happens on the caller's thread before the lock is taken.
     */
    public final int enqueue( Reply task ) {
        // Low density picks the larger block sizes and the size-level tables, sets a delay of 64
        // and turns RenderSettings.enabled on. The else branch leaves enabled as it was.
        if (Reply.lowDensity) {
            RenderSettings.blockSizes = RenderSettings.bufferSizesLarge;
            Projection.scaleLevels = Projection.sizeLevels;
            Projection.scaleWeights = Projection.sizeWeights;
            RenderSettings.defaultDelay = 64;
            RenderSettings.enabled = true;
        } else {
            RenderSettings.blockSizes = RenderSettings.timeoutsMs;
            Projection.scaleLevels = Projection.scaleLimits;
            Projection.scaleWeights = Projection.limitWeights;
            RenderSettings.defaultDelay = 100;
        }
        synchronized( lock ) {
            queue.addElement(task);
            int size = queue.size();
            lock.notify();
            return size;
        }
    }

    /**
     * Starts the worker thread only while running is false. After stop, a later call starts a new
     * thread.
     */
    public final void start4() {
        if( !running ) {
            running = true;
            Thread thread = new Thread( this );
            thread.start();
        }
    }

    /**
     * Clears running first and then notifies under the lock. A worker waiting in run wakes, sees
     * false and leaves its loop; a task already in processTask finishes first.
     */
    public final void stop() {
        running = false;
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Stores the given values in shared static fields. Width and height become the screen size
     * used for regions, tile placement and the right-hand sizing marker.
     */
    public static void setScale( int defaultSize, int defaultBlock, int width, int height ) {
        Counters.pendingCount = defaultSize;
        Counters.errorCount = defaultBlock;
        Offset.defaultWidth = width;
        Offset.defaultHeight = height;
    }

    /**
     * Maps a clamped zoom to route level 1..3: up to 500 gives 1, up to 1000 gives 2, and anything
     * above gives 3. For example, 700 gives 2. Level 0 is never returned.
     */
    private static int levelForZoom( int zoom ) {
        if( zoom <= (2500/10) )
            return 1;
        else if( zoom <= (5000/10) )
            return 1;
        else if( zoom <= (10000/10) )
            return 2;
        else
            return 3;
    }

    /**
     * Maps zoom to detail 0..5 on doubling bands starting at 100. For example, 300 falls in
     * 200..399 and gives 2; 1600 or more gives 5.
     */
    private static int detailLevelFor( int zoom ) {
        if( zoom < 100 )
            return 0;
        else if( zoom < 200 )
            return 1;
        else if( zoom < 400 )
            return 2;
        else if( zoom < 800 )
            return 3;
        else if( zoom < 1600 )
            return 4;
        else
            return 5;
    }

    /**
     * Configures the shared projection from a route-mode zoom and returns the level for it. Zoom
     * is clamped to 20..2000. Tilt falls by one per 10 zoom to a floor of 0, and the tracker
     * offset grows by one per 20 zoom within 1..52. Example: zoom 300 gives tilt 50, offset 27 and
     * level 1. A change of level also resets TileManager's caches.
     */
    private int applyZoom(int zoomx) {
        if( zoomx < 20 )
            zoomx = 20;
        if( zoomx > 2000 )
            zoomx = 2000;
        antialias = true;
        int tiltLevel = 80 - zoomx / 10;
        if( tiltLevel < 0 )
            tiltLevel = 0;
        // Above zoom 800 this would exceed 52 and is capped.
        int dx = 12 + zoomx / 20;
        if( dx < 1 )
            dx = 1;
        if( dx > 52 )
            dx = 52;
        // Tile mode (uncached tasks) overrides both values: a flat view and a fixed offset of 45.
        if( tileMode ) {
            tiltLevel = 0;
            dx = 45;
        }
        int dh = dx;
        Projection.state.setZoom( zoomx );
        Projection.state.setTilt( tiltLevel );
        Projection.tracker.setOffset( dh, dx );
        int oldZoomLevel = zoomLevel;
        zoomLevel = levelForZoom( zoomx );
        if( oldZoomLevel != zoomLevel )
            TileManager.resetCaches();
        // processTask sets Projection.enabled from the task before this call, so only uncached
        // tasks get a detail level here.
        if( Projection.enabled )
            Projection.counter = detailLevelFor( zoomx );
        return zoomLevel;
    }

    /**
     * Worker loop. It waits on lock for work, takes the newest request and clears the queue, then
     * processes the request outside the lock, so enqueue is not held up by rendering. Any
     * Throwable is logged and the loop continues, so one failing request does not end the worker.
     */
    public final void run() {
        while (running) {
            try {
                synchronized( lock ) {
                    currentTask = null;
                    // Loops rather than waiting once, so a notify from stop or a spurious wakeup
                    // rechecks both the queue and running.
                    while( (queue.size() == 0) && running ) {
                        try {
                            lock.wait();
                        } catch( InterruptedException exc ) {}
                    }
                    if( !running ) {
                        break;
                    }
                    if( queue.size() > 0 ) {
                        int size = queue.size();
                        // Only the last-queued request is kept; earlier ones are removed
                        // unprocessed. For example, quick enqueues of A, B and C process only C.
                        currentTask = (Reply)queue.lastElement();
                        queue.removeAllElements();
                    }
                }
                if( currentTask != null )
                    processTask( currentTask );
            } catch( Throwable exc ) {
                ErrorLog.logger.handleError( exc );
            }
        }
    }

    /**
     * Fills response.entries for a non-route task with one entry per key of the current region's
     * left path. Each entry is either a stored record positioned at its screen corner, or a
     * placeholder cell from addCell where the record has no buffer. dirty is set when any key
     * lacked data: 6 keys with 4 loaded gives dirty true, which later makes processTask request
     * the tiles.
     */
    private void loadTiles( int level, int blockSize, ResponseHolder response ) {
        response.entries = new Vector();
        int entriesCount = 0;
        long keys[] = currentRegion.leftPath.toValues();
        for( int i = 0; i < keys.length; i++ ) {
            RenderSettings template = TileManager.loadRecord( keys[i], level );
            if (template.buffer == null) {
                addCell( keys[i], level, blockSize, response.entries );
            } else {
                // With RenderSettings.enabled, the screen position comes from the packed tile
                // coordinates. Otherwise two opposite world corners are projected and the smaller
                // x and y are taken as the top-left, whichever way the projection flips the axes.
                if( RenderSettings.enabled ) {
                    int tileSize[] = new int[2];
                    MercatorMath.unpackTileTo( keys[i], level, tileSize );
                    int tilePoint[] = new int[2];
                    Projection.fromCell( tileSize, level, Offset.defaultWidth, Offset.defaultHeight, tilePoint );
                    template.maxIndex = tilePoint[0];
                    template.sizeIndex = tilePoint[1];
                } else {
                    int point1[] = new int[2];
                    point1[0] = (int)GridTile.centerX( keys[i], level, blockSize ) + blockSize / 2;
                    point1[1] = (int)GridTile.centerY( keys[i], level, blockSize ) + blockSize / 2;
                    int point2[] = new int[2];
                    point2[0] = (int)GridTile.centerX( keys[i], level, blockSize ) - blockSize / 2;
                    point2[1] = (int)GridTile.centerY( keys[i], level, blockSize ) - blockSize / 2;
                    int screenPoint1[] = Projection.projectPoint( point1, 0 );
                    int screenPoint2[] = Projection.projectPoint( point2, 0 );
                    template.maxIndex = Math.min( screenPoint1[0], screenPoint2[0] );
                    template.sizeIndex = Math.min( screenPoint1[1], screenPoint2[1] );
                }
                response.entries.addElement( template );
                entriesCount++;
            }
        }
        // Placeholders are added to entries but not counted, so any missing record leaves the
        // count below keys.length.
        response.dirty = (entriesCount != keys.length);
    }


    /**
     * Returns true for every cached request and for uncached ones below level 3. For example,
     * uncached level 2 gives true and level 3 gives false. processTask uses it as the first test
     * for route mode.
     */
    private static boolean shouldRetry( boolean cached, int level ) {
        if( !cached ) {
            if( level < 3 )
                return true;
        } else {
            return true;
        }
        return false;
    }


    /**
     * Builds and delivers the response for one request. The local routeMode flag, distinct from
     * task.routeMode, selects between two paths: a tilted, zoom-driven view with road edges, or a
     * flat view at the task's level with tile records. Order matters: projection flags and the
     * view must be set before any projection, region or clipping step, and tile requests are
     * issued only after the listener has the response. Any Exception ends the task silently; if it
     * occurs before handleStatus, no response is delivered.
     */
    private void processTask( Reply task ) {
        try {
            boolean routeMode = false;
            boolean traveling = task.hasFix;
            if( shouldRetry( task.cached, task.level ) ) {
                routeMode = true;
            } else if( traveling ) {
                routeMode = true;
            }
            // task.routeMode, or a bare request with only a view point (no provider, bearing,
            // cache, labels or fix), forces the flat path even when the tests above chose route
            // mode.
            if( task.routeMode || ((task.provider == null) && (task.bearing == 0) &&
                    !task.cached && !task.labelsEnabled &&
                    !task.hasFix && task.hasView) ) {
                routeMode = false;
            }
            // Projection.ready tells buildChain whether to scale line widths by level.
            Projection.ready = routeMode;
            // Remembered for wakeWorker before any work is done, so even a request that fails
            // later is the one redrawn.
            pendingTask = task;
            // Called before any pooled point arrays are obtained for this request.
            ObjectPool.reset();
            // Non-route requests always use the full weight of 10.
            if( !routeMode )
                task.priority = 10;
            priority = task.priority;
            // get current zoom level
            int level = task.level;
            // Cached requests use the plain projection and no tile mode; uncached ones enable
            // both. applyZoom and the edge-cache setup read these flags next.
            if( task.cached ) {
                Projection.enabled = false;
                tileMode = false;
            } else {
                Projection.enabled = true;
                tileMode = true;
            }
            if( !routeMode ) {
                zoomLevel = task.level;
                Projection.counter = task.level;

                level = task.level;
            } else {
                // Route mode derives the level from the zoom instead; for example, zoom 700 gives
                // level 2.
                level = applyZoom (task.zoom);
            }
            // collect features
            Vector features = new Vector();
            // copy input list of features
            if( task.shapes != null ) {
                for( int i = 0; i < task.shapes.size(); i++ )
                    features.addElement( task.shapes.elementAt(i) );
            }
            // region size
            int regionSize;
            // Flat mode reads the per-level block size from the table chosen in enqueue. Route
            // mode uses the grid scale for the derived level.
            if( !routeMode )
                regionSize = RenderSettings.blockSizes[task.level];
            else
                regionSize = GridTile.scales[level];
            // region offset
            int regionOffset = 0;
            // In route mode the bearing turns the view; flat views are always north-up.
            if( routeMode )
                regionOffset = task.bearing;
            // configure current region
            if( routeMode )
                moveView( Projection.state, task.centerX, task.centerY, regionOffset, level, regionSize, task.level );
            else
                prepareView( Projection.state, task.centerX, task.centerY, task.level );
            // The edge cache flags differ between uncached (tile mode) and cached requests.
            if( (routeMode) && (edgeCache != null) ) {
                if (tileMode)
                    edgeCache.configure( task, mapView, false, true, true );
                else
                    edgeCache.configure( task, mapView, true, false, true );
            }
            ResponseHolder response = new ResponseHolder();
            response.extras = new Vector();
            Vector locations = new Vector();
            if( task.provider != null ) {
                // Only runs within 10 of segmentIndex are drawn, for example 15..35 for segmentIndex
                // 25. Route-mode tasks take every run. The result is clamped to 0..count.
                int pathLimit = 10;
                int start = task.segmentIndex - pathLimit;
                int end = task.segmentIndex + pathLimit;
                if( task.routeMode ) {
                    start = 0;
                    end = task.provider.getSatelliteCount();
                }
                if( start < 0 )
                    start = 0;
                if( end > task.provider.getSatelliteCount() )
                    end = task.provider.getSatelliteCount();
                // Only non-null runs, segment arrays and polylines are collected, so a provider
                // with gaps yields fewer lines instead of failing.
                for( int i = start; i < end; i++ ) {
                    PathRun segs = task.provider.getSatellite( i );
                    if( segs != null ) {
                        if( segs.segments != null ) {
                            for( int k = 0; k < segs.segments.length; k++ ) {
                                Polyline location = segs.segments[k];
                                if( location != null )
                                    locations.addElement( location );
                            }
                        }
                    }
                }
            }
            // build route lines
            Vector routeMarkers;
            // Route requests get plain projected point lists; others get clipped, joined and
            // outlined lines. locations is never null here, so tags is always a vector that
            // collectTiles can append to.
            if( task.routeMode ) {
                routeMarkers = buildSegments( locations, level );
            } else {
                routeMarkers = buildRoutes( locations, antialias, level );
            }
            response.tags = routeMarkers;
            // Route mode reads road edges from grid tiles; flat mode reads stored tile records.
            // Both set response.dirty.
            if( routeMode ) {
                response.entries = collectRegionTiles( level, response, regionSize, task );
            } else {
                loadTiles( task.level, regionSize, response );
            }
            // showCached adds stored records from the local store on top of the entries, in flat
            // mode only.
            if( task.showCached && !routeMode )
                collectTiles( task, response, regionSize );
            if( routeMode ) {
                // Stays null unless a cached request produces a smoothed feature with three or
                // more points. Null is still passed to setClipRect.
                int clipRegion[] = null;
                if( edgeCache != null ) {
                    Object font1 = mapView.getFont(0);
                    // Cached edges become ordinary features and go through the same visibility
                    // filter and priority sort as the request's shapes.
                    Vector edges = edgeCache.get( font1, mapView );
                    if( edges != null ) {
                        for( int i = 0; i < edges.size(); i++ )
                            features.addElement( edges.elementAt(i) );
                    }
                }
                // filter visible signs
                Vector featuresXY = filterSigns( features );
                // copy data into response
                for( int i = 0; i < featuresXY.size(); i++ )
                    response.extras.addElement( featuresXY.elementAt(i) );
                Vector rawFeatures = null;
                // The assignment sits inside the condition: the smoothing step only runs when
                // edgesEnabled, and a null result skips the feature.
                if( (edgesEnabled) && ((rawFeatures = PolylineSmoother.smoothPath(
                        task.road,
                        task.provider, mapView, task.centerX, task.centerY,
                        Projection.state.scaleFactor )) != null) ) {
                    // build list of features
                    Copyable list = buildFeature( rawFeatures, 0, (byte)10 );
                    if( list != null ) {
                        response.extras.addElement( list );
                        if( (task.cached) && (list instanceof DrawableItem) ) {
                            DrawableItem list2d = (DrawableItem)list;
                            if( list2d.rows.size() >= 3 ) {
                                // Bounding box of the projected points as {minX, minY, maxX,
                                // maxY}. For example, (5,8), (2,10) and (7,3) give {2, 3, 7, 10}.
                                clipRegion = new int[4];
                                int[] point = (int[])list2d.rows.elementAt(0);
                                clipRegion[0] = clipRegion[2] = point[0];
                                clipRegion[1] = clipRegion[3] = point[1];
                                for( int i = 1; i < list2d.rows.size(); i++ ) {
                                    point = (int[])list2d.rows.elementAt(i);
                                    if( clipRegion[0] > point[0] )
                                        clipRegion[0] = point[0];
                                    if( clipRegion[2] < point[0] )
                                        clipRegion[2] = point[0];
                                    if( clipRegion[1] > point[1] )
                                        clipRegion[1] = point[1];
                                    if( clipRegion[3] < point[1] )
                                        clipRegion[3] = point[1];
                                }
                            }
                        }
                    }
                }
                mapView.setClipRect( clipRegion );
            }
            // add route start, end and first point markers
            if( task.provider != null ) {
                // Start marker, added only when the start lies inside the region, and shifted 5
                // pixels right.
                if( !currentRegion.isOutside( new int[]{ task.startX, task.startY } ) ) {
                    int[] pos2 = Projection.projectPoint( new int[]{ task.startX, task.startY }, 0 );
                    if( pos2 != null ) {
                        Marker marker2 = new Marker( mapView, 2 );
                        marker2.kind = 3;
                        pos2[0] += 5;
                        marker2.values = pos2;
                        response.extras.addElement( marker2 );
                    }
                }
                // A zero in either coordinate means there is no via point.
                if( !((task.viaX == 0) || (task.viaY == 0)) ) {
                    if( !currentRegion.isOutside( new int[]{ task.viaX, task.viaY } ) ) {
                        int[] pos2 = Projection.projectPoint( new int[]{ task.viaX, task.viaY }, 0 );
                        if( pos2 != null ) {
                            Marker marker2 = new Marker( mapView, 7 );
                            marker2.kind = 3;
                            pos2[0] += 5;
                            marker2.values = pos2;
                            response.extras.addElement( marker2 );
                        }
                    }
                }
                // Route requests also mark the first point of the first run's first segment.
                if( task.routeMode ) {
                    PathRun runs = task.provider.getSatellite(0);
                    if( runs != null ) {
                        if( runs.segments != null ) {
                            int x = runs.segments[0].getX(0);
                            int y = runs.segments[0].getY(0);
                            if( !currentRegion.isOutside( new int[]{ x, y } ) ) {
                                int[] pos2 = Projection.projectPoint( new int[]{ x, y }, 0 );
                                if( pos2 != null ) {
                                    Marker marker2 = new Marker( mapView, 6 );
                                    marker2.kind = 3;
                                    marker2.values = pos2;
                                    // add marker to response list
                                    response.extras.addElement( marker2 );
                                }
                            }
                        }
                    }
                }
            }
            // add location marker
            if( (task.hasPoint) && (task.level < 5) && task.pointIsSign ) {
                // Unlike the markers below, this one is not tested against the region or for a
                // null projection. flags is the raw offset scaled down by the level, e.g. 64 >> 2
                // = 16.
                int[] point = Projection.projectPoint( new int[]{ task.pointX, task.pointY }, 0 );
                Marker marker = new Marker( mapView, 10, null );
                marker.flags = task.rawOffset >> task.level;
                marker.endOffset = task.rawExtra;
                marker.values = point;
                response.extras.addElement( marker );
            }
            // add route name label
            if( (routeMode) && task.labelsEnabled && !task.noRoute ) {
                // The name label needs route mode, enabled labels, no noRoute flag, a cached
                // request and a name.
                if( task.cached && (task.routeName != null) ) {
                    RouteLabel child = new RouteLabel( task.routeName, task.routeName, mapView, zoomLevel );
                    child.visible = true;
                    child.flipped = true;
                    response.extras.addElement( child );
                }
            }
            // check if there is a pending marker
            if( task.hasFix && !currentRegion.isOutside( new int[]{ task.posX, task.posY } ) ) {
                int[] point = Projection.projectPoint( new int[]{ task.posX, task.posY }, 0 );
                if( point != null ) {
                    Marker marker = new Marker( mapView, 0 );
                    // In route mode moveView already turns the view by the bearing, and the marker
                    // gets 0. In flat mode the bearing goes to the marker.
                    marker.priority = routeMode ? 0 : task.bearing;
                    marker.values = point;
                    response.extras.addElement( marker );
                }
            }
            // check if there is an icon to be drawn
            if (task.hasView && !currentRegion.isOutside( new int[]{ task.viewX, task.viewY } )) {
                int point[] = Projection.projectPoint( new int[] { task.viewX, task.viewY }, 0 );
                if (point != null) {
                    Marker denom = new Marker( mapView, 1 );
                    denom.values = point;
                    response.extras.addElement(denom);
                }
            }
            // check if there is a point to be drawn
            if( task.hasPoint && !currentRegion.isOutside( new int[]{ task.pointX, task.pointY } ) ) {
                int[] point = Projection.projectPoint( new int[]{ task.pointX, task.pointY }, 0 );
                if( point != null ) {
                    Marker location;
                    // Sign points and plain points use different marker kinds; both carry the
                    // label.
                    if( task.pointIsSign )
                        location = new Marker( mapView, 9, task.label );
                    else
                        location = new Marker( mapView, 8, task.label );
                    location.values = point;
                    // add marker to response list
                    response.extras.addElement( location );
                }
            }
            // check if sizing arrow is to be displayed
            if( ((routeMode) && ((task.cached && (task.zoom > StyleTable.zoomScales[0])) ||
                    (!task.cached && (task.level > 0)))) ||
                    ((!routeMode) && (!task.routeMode) && ((task.level > 0))) ||
                    ((!routeMode) && (task.routeMode) && (((!task.reverse &&
                            (task.level > StyleTable.currentMode)) ||
                            ((task.reverse && (task.level >
                                    StyleTable.levelCount)))))) ) {
                // Placed at the top-left corner. It is shown when a step in one direction remains:
                // zoom above the first scale (cached route mode), a level above 0, or, for
                // task.routeMode requests, a level above currentMode or levelCount depending on
                // reverse.
                Marker denom = new Marker( mapView, 3 );
                denom.kind = 20;
                denom.values = new int[]{0, 0};
                response.extras.addElement( denom );
            }
            // check if sizing arrow is to be displayed
            if( ((routeMode) && (task.zoom < StyleTable.zoomScales[StyleTable.zoomScales.length - 1])) ||
                    ((!routeMode) && (!task.routeMode) && (task.level < RenderSettings.blockSizes.length - 1)) ||
                    ((!routeMode) && (task.routeMode) && (task.level < StyleTable.maxLevel)) ) {
                // Mirror of the previous marker at the top-right corner (x equals the screen
                // width). It is shown while the zoom is below the last scale, or the level is
                // below the last block-size index or maxLevel.
                Marker denom = new Marker( mapView, 4 );
                denom.kind = 24;
                denom.values = new int[]{Offset.defaultWidth, 0};
                response.extras.addElement( denom );
            }
            // Uncached requests get a navigator value of 20 doubled per level; for example, level
            // 3 gives 160.
            if( !task.cached ) {
                // set size of navigator control
                int denominator = 20 << task.level;
                // ValueHolder takes the view, 20 and the scaled value computed above.
                ValueHolder denom = new ValueHolder( mapView, 20, denominator );
                response.extras.addElement( denom );
            }
            // pass results to parent
            mapListener.handleStatus( task, response );
            // Tile requests follow delivery. Route mode requests by region. Flat mode only asks
            // for the left-path keys when something was missing, tagged 1301 under
            // RenderSettings.enabled and 1239 otherwise.
            if( routeMode )
                collectRegions( task, response, level, regionSize );
            else if( response.dirty ) {
                long keys[] = currentRegion.leftPath.toValues();
                int key = 1239;
                if (RenderSettings.enabled)
                    key = 1301;
                TileManager.instance.enqueueRequests( keys, task.level, key );
            }
        } catch( Exception exc ) { }
    }

    /**
     * Flat view: no rotation, centred on the point, with a region one screen in size at the task's
     * level.
     */
    private void prepareView( MapTransform view, int x, int y, int level ) {
        view.setHeading( 0 );
        view.setPosition( x, y, RenderSettings.enabled );
        // configure current region
        currentRegion = new Outline( x, y, Offset.defaultWidth, Offset.defaultHeight, level );
    }

    /**
     * Moves the view ahead of the point along the heading by a distance set by zoom and tilt. dy2
     * is blended toward dx2 by priority/10, so priority 10 uses dx2 fully and 0 keeps dy2. The
     * region is rebuilt from the moved view. The heading argument is the task bearing.
     */
    private void moveView( MapTransform view, long pointX, long pointY, int heading, int level, int sizeFactor, int blockSize ) {
        long startTime = System.currentTimeMillis();
        long dx = 0, dy = 0;
        view.setHeading( heading );
        // When showLabels is off, the forward shift is skipped and the view stays on the point.
        if( showLabels ) {
            view.setPosition( pointX, pointY, false );
            view.updateTrig();
            long cosAngle = MapTransform.cosine( view.tilt - Projection.tracker.offsetY );
            long sinAngle = MapTransform.sine( view.tilt - Projection.tracker.offsetY );
            // Forward distance from zoom and tilt, using the view's fixed-point trig values. dy2
            // uses the tilt reduced by the tracker offset.
            long dx2 = (long)view.zoom * view.cosTilt / view.sinTilt;
            long dy2 = view.zoom * cosAngle / sinAngle;
            if (Projection.enabled) {
                // With Projection.enabled, dy2 is instead dx2 less half a block height in screen
                // terms, scaled by the level's size weight.
                int blockHeight = Projection.scaleLevels[level] * Offset.defaultHeight / Projection.scaleWeights[level];
                dy2 = dx2 - ((blockHeight / 2) << 13) / view.sinTilt;
            }
            // Example: priority 5, dx2 1000 and dy2 600 give 600 + 5 * 400 / 10 = 800.
            dy2 = dy2 + priority * (dx2 - dy2) / 10;
            dx = MapTransform.fromFixed( dy2 * view.cosHeading );
            dy = (dy2 * view.sinHeading) / view.scaleFactor;
            dx += pointX;
            dy += pointY;
        } else {
            dx = pointX;
            dy = pointY;
        }
        // The shifted position becomes the view centre. The matrix is recomputed before the region
        // is built from it.
        view.setPosition( dx, dy, false );
        view.computeMatrix( false );
        currentRegion = new Outline( view, Projection.tracker.offsetY, level, sizeFactor, blockSize );
        long elapsed = (System.currentTimeMillis() - startTime);
    }

    /**
     * Inserts a polygon feature into output and keeps elements (bounding-box areas as Long) in
     * step, index for index. The area comes from the given points, not from the clipped polygon.
     * An entry goes before the first existing one whose area exceeds its own by more than its
     * width + 1 and its height + 1. Type 18 also goes before any close-in-size entry that is not
     * type 13, and type 13 before any close-in-size entry. Example: x 0..10 and y 0..4 give area
     * 40; 40 + 11 and 40 + 5 are both under 60, so it precedes an area-60 entry.
     */
    private static void insertSorted( Copyable list, Vector points, byte type, Vector output, Vector elements ) {
        int maxY = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minX = Integer.MAX_VALUE;
        for( int i = 0; i < points.size(); i++ ) {
            int[] point = (int[])points.elementAt(i);
            if( point[1] > maxY )
                maxY = point[1];
            if( point[1] < minY )
                minY = point[1];
            if( point[0] > maxX )
                maxX = point[0];
            if( point[0] < minX )
                minX = point[0];
        }
        long area = ((long)maxX - minX) * ((long)maxY - minY);
        int index;
        for( index = 0; index < elements.size(); index++ ) {
            long otherArea = ((Long)elements.elementAt(index)).longValue();
            // Every entry of output must be a DrawableItem, which buildFeature supplies.
            byte otherType = ((DrawableItem)output.elementAt(index)).type;
            if( ((area + (maxX - minX + 1)) < otherArea) && ((area + (maxY - minY + 1)) < otherArea) )
                break;
            if( (type == 18) && ((otherArea + (maxX - minX + 1)) >= area) &&
                    ((otherArea + (maxY - minY + 1)) >= area) && (otherType != 13) )
                break;
            if( (type == 13) && ((otherArea + (maxX - minX + 1)) >= area) && ((otherArea + (maxY - minY + 1)) >= area) )
                break;
        }
        // Both vectors take the same index, so areas stay aligned with their features.
        elements.insertElementAt( new Long(area), index );
        output.insertElementAt( list, index );
    }

    /**
     * Walks every cell of the region's left path at the given level and fills result with road
     * chains, area polygons and placeholder cells. It also feeds roads and visible labels into the
     * edge cache. Row i of ranges covers columns ranges[i][0]..ranges[i][1] inclusive, at row
     * startIndex + i. Returns the counters {cells, edge pieces, edge points, roads, road points};
     * its caller reads only the first, the number of cells with any tile loaded.
     */
    private int[] collectEdges( Outline region, int level, int regionSize, Vector result, Reply task ) {
        int[][] ranges = region.leftPath.ranges;
        int startRowIndex = region.leftPath.startIndex;
        int count = 0;
        int totalCells = 0;
        int totalSegments = 0;
        int totalHeaders = 0;
        int segmentCount = 0;
        // build edge polylines
        int data[] = new int[2];
        // layout and area are parallel lists: the polygons in area order and their bounding-box
        // areas.
        Vector layout = new Vector();
        Vector area = new Vector();
        for( int i = 0; i < ranges.length; i++ ) {
            for( int k = ranges[i][0]; k <= ranges[i][1]; k++ ) {
                // Each cell has its own try, so one bad tile is logged and the rest of the region
                // still loads.
                try {
                    int rowIndex = startRowIndex + i;
                    int columnIndex = k;
                    long gridKey = GridTile.keyFromIndex( k, rowIndex, regionSize );
                    Object gridTile = TileManager.getTile( gridKey, level );
                    if( gridTile == null ) {
                        // Missing tiles get a placeholder only for uncached requests without a
                        // labelled route. Cached or labelled requests leave the gap empty.
                        if( !task.cached && ((task.provider == null) || (task.provider != null && !task.labelsEnabled)) )
                            addCell( gridKey, level, regionSize, result );
                    } else {
                        if( gridTile instanceof GridTile ) {
                            GridTile realGrid = (GridTile)gridTile;
                            totalCells++;
                            for( int r = 0; r < realGrid.roads.length; r++ ) {
                                // get road segment
                                MenuEntry segment = realGrid.roads[r];
                                count++;
                                segmentCount += segment.children.size();
                                long seedY = GridTile.centerX( realGrid.key, realGrid.level, regionSize );
                                long seedX = GridTile.centerY( realGrid.key, realGrid.level, regionSize );
                                // Types 13, 14, 15 and 18 are filled areas. They are clipped to
                                // the region, kept only with three or more points, sorted by size,
                                // and never become edges.
                                if( (segment.type == 14) || (segment.type == 15) ||
                                        (segment.type == 13) || (segment.type == 18) ) {
                                    Vector polys = region.clipToBounds( segment, (int)seedX, (int)seedY, realGrid.version );
                                    if( (polys != null) && (polys.size() >= 3) )
                                        insertSorted( buildFeature( polys, 0, segment.type ), segment.children, segment.type, layout, area );
                                    continue;
                                }
                                // Other types above 6 are skipped; only types up to 6 become road
                                // edges.
                                if( segment.type > 6 )
                                    continue;
                                // edgeList is shared scratch. It is cleared for each road before
                                // splitPath fills it with that road's pieces inside the region.
                                edgeList.removeAllElements();
                                region.splitPath( segment, edgeList );
                                if( edgeList != null ) {
                                    for( int j = 0; j < edgeList.size(); j++ ) {
                                        totalSegments++;
                                        MenuEntry other = (MenuEntry)edgeList.elementAt(j);
                                        totalHeaders += other.children.size();
                                        // Each piece becomes an outlined chain of base width 120
                                        // and is inserted in priority order.
                                        Copyable list = buildChain( other.children, 0, false, antialias, 120, other.type );
                                        if( edgeCache != null )
                                            edgeCache.put( other );
                                        insertByKey( result, list );
                                    }
                                }
                            }
                            if (realGrid.labels != null) {
                                if (edgeCache != null) {
                                    for (int y = 0; y < realGrid.labels.length; y++) {
                                        RecordEntry text = realGrid.labels[y];
                                        data[0] = text.size;
                                        data[1] = text.flags;
                                        // The label's size and flags are passed to isOutside as
                                        // the x and y of a point.
                                        if (!region.isOutside( data ))
                                            edgeCache.put( text );
                                    }
                                }
                            }
                        } else {
                            // Any non-grid tile object still counts as a loaded cell.
                            totalCells++;
                        }
                    }
                } catch( Exception exc ) {
                    System.out.println( "---------------> getMapEdges - exc: "+exc.getMessage() );
                }
            }
        }
        // Each polygon is inserted at the front, so the polygons end up before all edges and
        // placeholders, in reverse order of layout.
        for( int i = 0; i < layout.size(); i++ )
            result.insertElementAt( layout.elementAt(i), 0 );
        int data2[] = new int[5];
        data2[0] = totalCells;
        data2[1] = totalSegments;
        data2[2] = totalHeaders;
        data2[3] = count;
        data2[4] = segmentCount;
        return data2;
    }

    /**
     * Builds the entry list for a route-mode task from road edges and decides response.dirty. If
     * no cell at this level has a tile, labelled route requests fall back to the last level that
     * had tiles, drawing its region around the current view; the fallback leaves dirty true.
     * Otherwise the level is remembered, and dirty is cleared only when every cell in the region
     * had a tile. For ranges {3,5} and {2,5} there are 3 + 4 = 7 cells, and 7 found cells give
     * dirty false.
     */
    private Vector collectRegionTiles( int level, ResponseHolder response, int regionSize, Reply task ) {
        Vector objects = new Vector();
        Vector routeMarkers = new Vector();
        int counters[] = collectEdges( currentRegion, level, regionSize, objects, task );
        response.dirty = true;
        int count = counters[0];
        if( count == 0 ) {
            if( lastZoom != -1 && task.labelsEnabled && task.provider != null ) {
                int size = GridTile.scales[lastZoom];
                Outline region = new Outline( Projection.state, Projection.tracker.offsetY, lastZoom, size, level );
                collectEdges( region, lastZoom, size, objects, task );
            }
        } else {
            int[][] ranges = currentRegion.leftPath.ranges;
            lastZoom = level;
            int availableCells = 0;
            for( int i = 0; i < ranges.length; i++ )
                availableCells += (ranges[i][1] - ranges[i][0]) + 1;
            if( count == availableCells )
                response.dirty = false;
        }
        return objects;
    }

    /**
     * Issues the tile requests after a route-mode response. Uncached requests without a labelled
     * route ask for the left-path keys when data was missing; when all data was present, they ask
     * for every cell plus its 5 by 5 neighbourhood. Other requests ask again for the left-path
     * keys if data was missing, and then, only when both renderer flags are set, for the
     * right-path keys.
     */
    private void collectRegions( Reply task, ResponseHolder response, int level, int blockSize ) {
        long keys[];
        TileManager requestor;
        if( !task.cached && ((task.provider == null) || ((task.provider != null) && !task.labelsEnabled)) ) {
            int[][] ranges = currentRegion.leftPath.ranges;
            if( !response.dirty ) {
                // Dedupes keys while keeping first-seen order. Hashtable.contains tests values,
                // which works here because each key is stored as its own value.
                Hashtable keysCache = new Hashtable();
                Vector sortedKeys = new Vector();
                for( int i = 0; i < ranges.length; i++ ) {
                    for( int k = ranges[i][0]; k <= ranges[i][1]; k++ ) {
                        int rowIndex = currentRegion.leftPath.startIndex + i;
                        int columnIndex = k;
                        long key = GridTile.keyFromIndex( k, rowIndex, blockSize );
                        Long key2 = new Long( key );
                        if( !keysCache.contains( key2 ) ) {
                            keysCache.put( key2, key2 );
                            sortedKeys.addElement( key2 );
                        }
                        // Neighbours up to two cells out in each direction. For example, column 4,
                        // row 7 adds columns 2..6 by rows 5..9, 25 keys counting the cell itself.
                        for( int dx = -2; dx <= 2; dx++ ) {
                            for( int dy = -2; dy <= 2; dy++ ) {
                                long key3 = GridTile.keyFromIndex( columnIndex + dx, rowIndex + dy, blockSize );
                                Long key4 = new Long( key3 );
                                if( !keysCache.contains( key4 ) ) {
                                    keysCache.put( key4, key4 );
                                    sortedKeys.addElement( key4 );
                                }
                            }
                        }
                    }
                }
                long keyValues[] = new long[sortedKeys.size()];
                for( int k = 0; k < sortedKeys.size(); k++ )
                    keyValues[k] = ((Long)sortedKeys.elementAt(k)).longValue();
                requestor = TileManager.instance;
                keys = keyValues;
            } else {
                requestor = TileManager.instance;
                keys = currentRegion.leftPath.toValues();
            }
        } else {
            if( useNewRenderer && response.dirty )
                TileManager.instance.enqueueRequests( currentRegion.leftPath.toValues(), level, 1234 );
            // With useNewRenderer true and useAltLayout false, as initialised, this returns before
            // the right-path request.
            if( !useNewRenderer || !useAltLayout )
                return;
            requestor = TileManager.instance;
            keys = currentRegion.rightPath.toValues();
        }
        requestor.enqueueRequests( keys, level, 1234 );
    }

    /**
     * Turns route polylines into one item list of projected points at the given level, without
     * outlines or joining. Returns a one-element vector.
     */
    private Vector buildSegments( Vector polylines, int scaleLevel ) {
        if( polylines == null )
            return null;
        // initialize
        Vector result = new Vector();
        ItemList2 segsX = mapData.createItemList( scaleLevel );
        for( int i = 0; i < polylines.size(); i++ ) {
            Polyline location = (Polyline)polylines.elementAt(i);
            Vector lists = currentRegion.clipPolyline( location );
            // When clipping returns null, the polyline's coords array is used as its only point,
            // wrapped in the same list-of-lists shape as a clipped result.
            if( lists == null ) {
                Vector temp = new Vector();
                temp.addElement( location.coords );
                lists = new Vector();
                lists.addElement( temp );
            }
            for( int j = 0; (lists != null) && (j < lists.size()); j++ ) {
                Vector list = (Vector)lists.elementAt(j);
                for( int k = 0; (list != null) && (k < list.size()); k++ ) {
                    int t[] = (int[])list.elementAt(k);
                    // Points need at least x and y. The pooled array is given back when projection
                    // fails, so only projected points are kept.
                    if( (t != null) && (t.length > 1) ) {
                        int pin[] = ObjectPool.obtainTriangle();
                        if( (t != null) && Projection.projectPointTo( t, 0, pin ) )
                            segsX.items.addElement( pin );
                        else
                            ObjectPool.releaseTriangle();
                    }
                }
            }
        }
        // build response entries
        result.addElement( segsX );
        return result;
    }

    /**
     * Clips each route polyline to the region, joins clipped pieces whose ends meet, and builds
     * one outlined chain per remaining line. Polylines that clip to nothing are skipped and are
     * not put in the edge cache.
     */
    private Vector buildRoutes( Vector polylines, boolean antialias, int level ) {
        if( polylines == null )
            return null;
        // initialize
        edgeList.removeAllElements();
        // build list of paths to draw
        for( int i = 0; i < polylines.size(); i++ ) {
            Polyline location = (Polyline)polylines.elementAt(i);
            if( location == null )
                continue;
            Vector lists = currentRegion.clipPolyline( location );
            if( lists == null )
                continue;
            // add lists to render buffer
            for( int j = 0; j < lists.size(); j++ )
                edgeList.addElement( lists.elementAt(j) );
            // add location to edge buffer
            if( edgeCache != null )
                edgeCache.put( location );
        }
        // join edges whose end points touch
        if( edgeList.size() > 0 ) {
            // Pieces are appended only to the first line. Each later piece is compared with that
            // line's current end, and pieces that don't connect stay separate. Example: end
            // (10,20) and next start (12,19) differ by 2 and 1, both under 3, so the piece is
            // appended without its first point.
            Vector lineY = (Vector)edgeList.elementAt(0);
            for( int i = 1; i < edgeList.size(); i++ ) {
                Vector lineX = (Vector)edgeList.elementAt(i);
                int[] endX = (int[])lineY.lastElement();
                int[] startX = (int[])lineX.firstElement();
                // compare end points
                if( (Math.abs( endX[0] - startX[0] ) < 3) && (Math.abs( endX[1] - startX[1] ) < 3) ) {
                    for( int j = 1; j < lineX.size(); j++ ) {
                        int[] point = (int[])lineX.elementAt(j);
                        lineY.addElement( point );
                    }
                    // delete next edge
                    lineX.removeAllElements();
                    // Removing the merged piece shifts the next one into index i, so i is stepped
                    // back to test it.
                    edgeList.removeElementAt(i);
                    i--;
                }
            }
        }
        // build edge curves
        Vector base = new Vector();
        for( int i = 0; i < edgeList.size(); i++ ) {
            Vector pointList = (Vector)edgeList.elementAt(i);
            // Route lines use base width 301 and type 0, and are marked as edges.
            Copyable currentNode = buildChain( pointList, 0, true, antialias, 301, (byte)0 );
            base.addElement( currentNode );
        }
        return base;
    }

    /**
     * Keeps the features that the current region does not hide, prepares them, and returns them
     * sorted by descending priority. Segment and RoadLabel items skip the hidden test. Each
     * element has its own try, so a failing one is logged and dropped.
     */
    private Vector filterSigns( Vector elements ) {
        Vector list = new Vector();
        for( int i = 0; (elements != null) && (i < elements.size()); i++ ) {
            try {
                Object element = elements.elementAt(i);
                if( element instanceof PathSegments ) {
                    PathSegments segment = (PathSegments)element;
                    if( !segment.isHidden( currentRegion ) ) {
                        segment.prepare();
                        insertFeature( list, segment );
                    }
                } else if( element instanceof RouteLabel ) {
                    RouteLabel location = (RouteLabel)element;
                    if( !location.isHidden( currentRegion ) ) {
                        location.prepare();
                        insertFeature( list, location );
                    }
                } else if( element instanceof LabelItem ) {
                    LabelItem location = (LabelItem)element;
                    if( !location.isHidden( currentRegion ) )
                        insertFeature( list, location );
                } else if (element instanceof Segment) {
                    Segment seg = (Segment)element;
                    seg.prepare();
                    insertFeature( list, seg );
                } else if (element instanceof RoadLabel) {
                    RoadLabel seg = (RoadLabel)element;
                    seg.prepare();
                    insertFeature( list, seg );
                } else if (element instanceof Triangle) {
                    Triangle seg = (Triangle)element;
                    if (!seg.isHidden( currentRegion )) {
                        seg.prepare();
                        insertFeature( list, seg );
                    }
                } else {
                    System.out.println( "Unknown Sign: "+element.getClass().getName() );
                }
            } catch( Exception exc ) {
                System.out.println( "sign map exc: "+exc.getMessage() );
            }
        }
        return list;
    }

    /**
     * Linear insertion that keeps output in descending priority; a tie goes after the existing
     * equal entries. Example: priorities 9, 5, 5, 2 and a new 5 give index 3.
     */
    private static void insertFeature( Vector output, Copyable feature ) {
        try {
            int i = 0;
            while( i < output.size() ) {
                Copyable current = (Copyable)output.elementAt(i);
                if( current.getPriority() < feature.getPriority() )
                    break;
                i++;
            }
            output.insertElementAt( feature, i );
        } catch( Exception exc ) {
            System.out.println( "NavMap - insertNewFeature, exc: "+exc.getMessage() );
        }
    }


    /**
     * Builds a drawable line from world points. Consecutive duplicates are removed from the
     * caller's vector itself. Without antialias the result is a plain projected polyline of the
     * given width. With it, offset outlines on both sides are computed and projected alongside the
     * centre points. When Projection.ready is false it reads currentTask, which must be set.
     */
    private Copyable buildChain( Vector points, int pathSize, boolean edge, boolean antialias, int width, byte type ) {
        // Removing at i moves the next point into i, so i is stepped back; this clears runs of
        // repeats, e.g. A, A, A, B becomes A, B.
        for( int i = 1; i < points.size(); i++ ) {
            int point1[] = (int[])points.elementAt(i-1);
            int point2[] = (int[])points.elementAt(i);
            if( (point1[0] == point2[0]) && (point1[1] == point2[1]) ) {
                points.removeElementAt(i);
                i--;
            }
        }
        if( !antialias ) {
            // build list of features

            StyledPolyline curve = mapData.createPolyline( width, type );
            // add projected points
            for( int i = 0; i < points.size(); i++ ) {
                int[] point = ObjectPool.obtainTriangle();
                if( Projection.projectPointTo( (int[])points.elementAt(i), pathSize, point ) )
                    curve.points.addElement( point );
                else
                    ObjectPool.releaseTriangle();
            }
            return curve;
        }
        int widthZoom = StyleTable.getZoomWidth( type, width );
        // Outside route mode the zoom width is scaled by 2 to the power (level - 2). Width 8 gives
        // 2 at level 0, 8 at level 2 and 16 at level 3.
        if( !Projection.ready )
            widthZoom = (widthZoom << (2 + currentTask.level)) >> 4;
        tempList.removeAllElements();
        // compute offset outlines
        Outline.addOffsetOutlines( points, widthZoom, tempList );
        // build list of features
        PointLayer curve = ObjectPool.obtainEntry( tempList.size() );
        curve.modified = edge;
        curve.type = type;
        // add projected points
        if( tempList.size() > 3 ) {
            // tempList is read in pairs, entries 2i and 2i+1 for centre point i.
            for( int i = 0; 2 * i + 1 < tempList.size(); i++ ) {
                // build list of points
                int point[] = ObjectPool.obtainTriangle();
                if( Projection.projectPointTo( (int[])points.elementAt(i), pathSize, point ) )
                    curve.primaryPoints.addElement( point );
                else
                    ObjectPool.releaseTriangle();
                // build list of points
                point = (int[])tempList.elementAt(i * 2);
                int pointX[] = ObjectPool.obtainTriangle();
                if( Projection.projectPointTo( point, pathSize, pointX ) ) {
                    curve.secondaryPoints.addElement( pointX );
                    int pointX2[] = ObjectPool.obtainTriangle();
                    int point2[] = (int[])tempList.elementAt(i * 2 + 1);
                    if( Projection.projectPointTo( point2, pathSize, pointX2 ) )
                        curve.tertiaryPoints.addElement( pointX2 );
                    else {
                        ObjectPool.releaseTriangle();
                        // When the second side fails, the matching first-side point is removed, so
                        // secondary and tertiary keep the same length.
                        curve.secondaryPoints.removeElementAt(
                                curve.secondaryPoints.size() - 1 );
                    }
                }
            }
        }
        return curve;
    }

    /**
     * Builds a filled drawable of the given type from world points. Consecutive duplicates are
     * removed from the caller's vector, and points that cannot be projected are left out.
     */
    private Copyable buildFeature( Vector points, int pathSize, byte type ) {
        for( int i = 1; i < points.size(); i++ ) {
            int point1[] = (int[])points.elementAt(i-1);
            int point2[] = (int[])points.elementAt(i);
            if( (point1[0] == point2[0]) && (point1[1] == point2[1]) ) {
                points.removeElementAt(i);
                i--;
            }
        }
        DrawableItem list1 = mapData.createDrawable( type );
        // add points to drawable
        for( int i = 0; i < points.size(); i++ ) {
            int point[] = ObjectPool.obtainTriangle();
            if( Projection.projectPointTo( (int[])points.elementAt(i), pathSize, point ) )
                list1.rows.addElement( point );
            else
                ObjectPool.releaseTriangle();
        }
        return list1;
    }

    /**
     * Adds a placeholder quad at the front of result for a cell with no data. The corners run
     * (-,-), (-,+), (+,+), (+,-) around the cell. For example, centre (100,200) with regionSize 40
     * gives (80,180), (80,220), (120,220), (120,180) before projection.
     */
    private void addCell( long key, int level, int regionSize, Vector result ) {
        int corner0[] = ObjectPool.obtainTriangle();
        int corner1[] = ObjectPool.obtainTriangle();
        int corner2[] = ObjectPool.obtainTriangle();
        int corner3[] = ObjectPool.obtainTriangle();
        int screen0[] = ObjectPool.obtainTriangle();
        int screen1[] = ObjectPool.obtainTriangle();
        int screen2[] = ObjectPool.obtainTriangle();
        int screen3[] = ObjectPool.obtainTriangle();
        // In low density the quad is laid out directly in screen space from the tile's position,
        // with sides of Offset.defaultSize.
        if (Reply.lowDensity) {
            int tileSize[] = new int[2];
            MercatorMath.unpackTileTo( key, level, tileSize );
            int tilePoint[] = new int[2];
            Projection.fromCell( tileSize, level, Offset.defaultWidth, Offset.defaultHeight, tilePoint );
            screen0[0] = tilePoint[0];
            screen0[1] = tilePoint[1];
            screen1[0] = tilePoint[0];
            screen1[1] = tilePoint[1] + Offset.defaultSize;
            screen2[0] = tilePoint[0] + Offset.defaultSize;
            screen2[1] = tilePoint[1] + Offset.defaultSize;
            screen3[0] = tilePoint[0] + Offset.defaultSize;
            screen3[1] = tilePoint[1];
        } else {
            int x = (int)GridTile.centerX( key, level, regionSize );
            int y = (int)GridTile.centerY( key, level, regionSize );
            corner0[0] = x - regionSize / 2;
            corner0[1] = y - regionSize / 2;
            corner1[0] = x - regionSize / 2;
            corner1[1] = y + regionSize / 2;
            corner2[0] = x + regionSize / 2;
            corner2[1] = y + regionSize / 2;
            corner3[0] = x + regionSize / 2;
            corner3[1] = y - regionSize / 2;
            Projection.projectPointTo( corner0, 0, screen0 );
            Projection.projectPointTo( corner1, 0, screen1 );
            Projection.projectPointTo( corner2, 0, screen2 );
            Projection.projectPointTo( corner3, 0, screen3 );
        }
        // Values are copied into the slot because the eight pooled arrays are given back below.
        Slot slot = mapData.createSlot();
        slot.cells[0][0] = screen0[0];
        slot.cells[0][1] = screen0[1];
        slot.cells[1][0] = screen1[0];
        slot.cells[1][1] = screen1[1];
        slot.cells[2][0] = screen2[0];
        slot.cells[2][1] = screen2[1];
        slot.cells[3][0] = screen3[0];
        slot.cells[3][1] = screen3[1];
        result.insertElementAt( slot, 0 );
        // The eight releases match the eight arrays obtained at the top.
        for( int i = 0; i < 8; i++ )
            ObjectPool.releaseTriangle();
    }

    /**
     * Binary-search insert that keeps layout in ascending priority; an equal key goes at the
     * matched index. Example: priorities 1, 3, 5 and key 4. Mid 1 (3) moves left to 2, mid 2 (5)
     * moves right to 1, the loop ends, and 4 goes in at index 2. An empty vector gives index 0.
     */
    private static void insertByKey( Vector layout, Copyable list ) {
        int left = 0;
        int right = layout.size() - 1;
        int targetKey = list.getPriority();
        int index = 0;
        while( left <= right ) {
            index = (left + right) >> 1;
            int midPoint = ((Copyable)layout.elementAt(index)).getPriority();
            if( targetKey == midPoint )
                break;
            // When the loop ends without a match, index equals left either way, which is the first
            // position whose priority is above the key.
            if( targetKey > midPoint )
                index = left = index + 1;
            else
                right = index - 1;
        }
        layout.insertElementAt( list, index );
    }

    /**
     * For a flat showCached request, adds every stored record with data to response.tags at its
     * screen top-left corner, and sets the response flags. Only keys present in the local store
     * count as requests. closed is set when any record had data. When every key was in the store,
     * missing records trigger a new request, and locked is set if all were empty. Example: 4
     * stored keys with 2 good, 1 empty and 1 absent record give closed, a re-request and no lock.
     */
    private void collectTiles( Reply task, ResponseHolder response, int regionSize ) {
        int responses = 0, failed = 0, requests = 0;
        int level = task.level;
        long keys[] = currentRegion.leftPath.toValues();
        for( int i = 0; i < keys.length; i++ ) {
            // The store is checked with the shifted key, but the record is fetched with the
            // original key.
            long krt = GridTile.shiftKey( keys[i], level );
            Long key2 = new Long( krt );
            if (TileManager.localStore.contains( key2 )) {
                requests++;
                RenderSettings record = TileManager.getRecord( keys[i], level );
                // A stored key with no record counts as a request but as neither a response nor a
                // failure, which is what later triggers the re-request.
                if( record == null )
                    continue;
                if( (record.buffer == null) || (record.buffer.length == 0) )
                    failed++;
                else {
                    responses++;
                    int corner0[] = {(int)GridTile.centerX( keys[i], level, regionSize ) + regionSize / 2,
                            (int)GridTile.centerY( keys[i], level, regionSize ) + regionSize / 2};
                    int corner1[] = {(int)GridTile.centerX( keys[i], level, regionSize ) - regionSize / 2,
                            (int)GridTile.centerY( keys[i], level, regionSize ) - regionSize / 2};
                    int screen0[] = Projection.projectPoint( corner0, 0 );
                    int screen1[] = Projection.projectPoint( corner1, 0 );
                    record.maxIndex = Math.min( screen0[0], screen1[0] );
                    record.sizeIndex = Math.min( screen0[1], screen1[1] );
                    response.tags.addElement( record );
                }
            }
        }
        // check if data is available or refresh pending
        if( responses != 0 )
            response.closed = true;
        if( requests == keys.length ) {
            // request the tiles again when some records are still missing
            if( requests != (responses + failed) ) {
                TileManager.instance.enqueueRequests( keys, level, 1241 );
            }
            if( failed == keys.length )
                response.locked = true;
        }
    }

}
