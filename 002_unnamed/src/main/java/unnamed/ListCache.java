/*
 * Singleton that launches, resumes and shuts down the application and holds its shared static
 * state. start does the first-launch setup (theme, text ids, compact mode from the platform
 * version, GPS source, server address, main menu) only when the display shows nothing. On later
 * calls it restarts tracking, refreshes the screen stack and notifies the listener left by
 * dialPhone. initGame builds the tile caches, loader and audio engine; exitApp stops services and
 * saves state before destroying the MIDlet. The GPS helpers pick a source id from the stored mode,
 * an application property or platform capabilities, and keep the receiver matched to the stored
 * mode.
 */
package unnamed;

import com.TeleNavMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class ListCache {

	public TeleNavMidlet midlet;
	private static ListCache instance = null;
	/**
	 * Set to the GpsReceiver instance by initGpsSource; when it is non-null there, tracking is
	 * stopped and the field cleared before a new source is chosen.
	 */
	public static GpsReceiver mainCanvas;
	public static AudioCache engine;
	/**
	 * Cleared by checkMemory when the record store reports less than 100 << 10 = 102400 bytes
	 * free.
	 */
	public static boolean hasEnoughMemory = true;
	public MainController menu;
	/**
	 * Stored by dialPhone and told onHide when start runs again with a display already showing.
	 */
	private NavHandler returnListener;
	public static String traceLog = "";
	/**
	 * When true, exitApp clears all stored records after its other shutdown steps.
	 */
	public static boolean saveOnExit = false;
	
	/**
	 * Keypad digit for each letter A–Z, indexed by ch − 'A': three letters per key, four on 7 and
	 * 9. Example: 'S' is index 18 and maps to 7.
	 */
	private final int[] letterToDigit = {
			2, 2, 2, 
			3, 3, 3, 
			4, 4, 4, 
			5, 5, 5, 
			6, 6, 6, 
			7, 7, 7, 7, 
			8, 8, 8, 
			9, 9, 9, 9 };

	private ListCache() {
	}

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one object.
	 */
	public static synchronized ListCache getInstance() {
		if (instance == null) {
			instance = new ListCache();
		}
		return instance;
	}

	public final void start(TeleNavMidlet midlet) {
		this.midlet = midlet;
		// A null current displayable means a fresh launch; otherwise the app is returning to an
		// existing screen.
		if (Display.getDisplay(this.midlet).getCurrent() == null) {
			
			AppConfig.theme = new LayoutConfig(); 
			AppConfig.theme.initLayout();
			AppConfig.textIds = new SpriteIndex();
			
			AppInfo.vendor = "Sprint_Sanyo_7500";
			
			AppConfig.compactLabels = true;
			
			AppInfo.vendor = "SE_Z750";
			AppConfig.textIds.initConstants();
			
			String ver = System.getProperty("com.sonyericsson.java.platform");
			if ((ver != null) && (ver.length() > 0)) {
				// x-6.2.2.03
				int first = ver.indexOf("-");
				if (first > 0) {
					int last = ver.substring(first + 1).indexOf(".");
					if (last > 0) {
						String u = ver.substring(first + 1,(first + 1) + last);
						try {
							if (Integer.parseInt(u) > 7) {
								AppConfig.theme.compactMode = true;
								AppConfig.theme.titleOffset = -10;
							} else {
								AppConfig.theme.compactMode = false;
							}
						} catch (Exception ex) {
						}

					}
					
				}	
			} else {
				AppConfig.theme.compactMode = false;
			}
			
			
			
			NetworkClient.directMode = true;
			this.initGpsSource();
			initLanguage();
			this.menu = new MainController(null);
			this.menu.init();
		} else {
			// Resume path: tracking restarts, and a map guidance or key-repeat screen on top also
			// wakes the tile loader's worker before the stack refreshes.
			GpsReceiver.startTracking();
			Displayable c =  ScreenStack.peekScreen();
			if ((c != null) && (c instanceof BaseScreen)) {
				BaseScreen bs = (BaseScreen) c;
				if (bs instanceof MapGuidanceScreen || bs instanceof KeyRepeatScreen) {
					TileLoader.getInstance().wakeWorker();
				}
			}
			
			ScreenStack.refresh();
			if (this.returnListener != null) this.returnListener.onHide();
		}
	}

	

	/**
	 * Stops tracking, clears queued requests and hides any message on the top screen; tracking is
	 * not started again here.
	 */
	public static void restart() {
		GpsReceiver.stopTracking();
		RequestManager.clearQueue();
		Displayable c =  ScreenStack.peekScreen(); 
		if ((c != null) && (c instanceof BaseScreen)) {
			BaseScreen bs = (BaseScreen) c;
			bs.hideMessage();
		}
	}

	/**
	 * All shutdown steps share one try, so an exception skips the remaining steps, but
	 * notifyDestroyed still runs. The time base saved is the dateKey-dayCounter pair that
	 * DataModel advances.
	 */
	public final void exitApp() {
		try	{
			TimerQueue.getInstance().stop();
			GpsReceiver.stopTracking();
			SessionClock.getInstance().stop();
			PrefStore.saveTimeBase(PrefStore.dateKey + "-" + PrefStore.dayCounter);
			PrefStore.saveHelpCount();
			RequestManager.getInstance().shutdown();
			FetchRequest.flushAll();
			AudioCache.getInstance().stop();
			SessionHolder.getInstance().reset();
			TileManager.flushStores();
			RecordIndexCache.clearAll();
			if (ListCache.saveOnExit == true) PrefStore.clearAllRecords();
		} catch(Exception e) {
		}
		midlet.notifyDestroyed();
	}

	

	/**
	 * Priority: the stored mode when not −1; else the GPS-Source property by case-insensitive
	 * prefix (MVIEWER 1, REPLAY 2, ALONG 3, COMM 9); else 6 when a location API version is
	 * reported, 4 when the Bluetooth class loads, 9 otherwise. Only a changed choice is saved.
	 * Example: stored −1 and property "replay1" gives 2, which is saved.
	 */
	private void initGpsSource() {
		byte gpsSource = -1;
		if (mainCanvas != null) {
			GpsReceiver.stopTracking();
			mainCanvas  = null;
		}
		byte isSourceRec = PrefStore.getGpsMode();
		if (isSourceRec == -1) {
			String gpsKey = midlet.getAppProperty("GPS-Source");
			if (gpsKey != null) {
				if (gpsKey.toUpperCase().startsWith("MVIEWER")) {
					gpsSource = 1;
				} else if (gpsKey.toUpperCase().startsWith("REPLAY")) {
					gpsSource = 2;
				} else if (gpsKey.toUpperCase().startsWith("ALONG")) {
					gpsSource = 3;
				} else if (gpsKey.toUpperCase().startsWith("COMM")) {
					gpsSource = 9;
				}
			}
		} else {
			gpsSource = isSourceRec;
		}

		try {
			if (gpsSource == -1) {
				String ver = System.getProperty("microedition.location.version");
				if (ver != null && !ver.equals("")) {
					gpsSource = 6;
				} 
				if (gpsSource == -1) {
				try { // is the Bluetooth API available
					Class.forName("javax.bluetooth.LocalDevice");
					gpsSource = 4;
				} catch (Exception ex) {
					System.out.println(".......not support 82");
					gpsSource = 9;
				}
				}
			} 
			if (gpsSource != isSourceRec) {
				PrefStore.saveGpsMode(gpsSource);
			} 
			System.out.println("....."+"source:"+gpsSource);
			mainCanvas = GpsReceiver.getInstance();
			GpsReceiver.setSource(gpsSource);
		} catch (Exception ex) {
			return;
		}
		// Source 3 sets mode 120 and reads Start-Point as "x,y" integers split at the first comma.
		if (gpsSource == 3) {
			GpsReceiver.setMode(120);
			String gpsKey = midlet.getAppProperty("Start-Point");
			if (gpsKey != null ) {
				int k = gpsKey.indexOf(",");
				int cx = Integer.parseInt(gpsKey.substring(0, k));
				int cy = Integer.parseInt(gpsKey.substring(k+1));
				GpsReceiver.configure(cx, cy);
			}

			 GpsReceiver.configure(3123947,12148716);
		}
	}

	/**
	 * Frees memory before a navigation screen is built: the decoded tiles are dropped (they come
	 * back from the tile stores) and the collector runs.
	 */
	public static void release() {
		TileManager.resetTileCache();
		System.gc();
	}

	/**
	 * True for source 4, the id initGpsSource picks when only the Bluetooth API is found.
	 */
	public static boolean isSource4() {
		if (GpsReceiver.getSourceId() == 4) return true; else return false;
	}

	/**
	 * True for source 3, the id chosen from an ALONG property.
	 */
	public static boolean isSource3() {
		if (GpsReceiver.getSourceId() == 3) return true; else return false;
	}

	/**
	 * True for source 9, chosen from a COMM property or when neither a location API nor Bluetooth
	 * is found.
	 */
	public static boolean isSource9() {
		if (GpsReceiver.getSourceId() == 9) return true; else return false;
	}

	/**
	 * Resyncs the receiver to the stored mode. Tracking restarts only if setSource succeeded: a
	 * mode without a source (2, 9) leaves none to start.
	 */
	public static void checkSource() {
		byte isSourceRec = PrefStore.getGpsMode();
		if (isSourceRec != GpsReceiver.getSourceId()) {
                	try	{
				GpsReceiver.setSource(isSourceRec);
				if (isSourceRec == 3) GpsReceiver.configure(3123947,12148716);
				GpsReceiver.startTracking();
			} catch(Exception e)
				{
				e.printStackTrace();
				}
                
		}
	}

	


	/**
	 * Uses the stored server address; when none is stored, it falls back to the first entry of
	 * serverUrls and saves that entry before use.
	 */
	private static void initLanguage() {
		String serUrlNum = PrefStore.getServerAddress();
		if (serUrlNum == null || serUrlNum.length() == 0){
			serUrlNum = PrefStore.serverUrls[0];
			PrefStore.saveServerAddress(serUrlNum);
		}
		AppInfo.startGpsRecording(serUrlNum);
	}

	public static void initData() {
		PrefStore.loadCityNames();
		PrefStore.checkDate();
		PrefStore.loadMenu();
		PrefStore.loadTrafficRules();
		AudioCache.dispatch(PrefStore.getAudRecord(),
				PrefStore.getAudRecordNames());

	}

	/**
	 * checkMemory runs first. flashBlockSize is static and set before the three partitions (ids
	 * 0–2) are built, and the one DataStore serves as both the TileLoader's store and
	 * SessionHolder's listener.
	 */
	public final void initGame() {
		checkMemory();

		TileCache.flashBlockSize = 256;

		TileCache _partition0 = new TileCache(0, false);
		
        TileCache _partition1 = new TileCache(1, false);
        
        TileCache _partition2 = new TileCache(2, false);

		
		DataStore store = new DataStore(null);

	        TileLoader.init(store, 
	        		new EntryFactory(), 
	        		OverlayPainter.getInstance(), 
	        		_partition0, 
	        		_partition1, 
	        		_partition2);
 
        SessionHolder.setListener(store);
        Renderer.getInstance();
        
        SessionClock.getInstance().start();
        AppConfig2.getInstance().store = RecordIndexCache.routeCache;
        
        AudioCache.configure(RecordIndexCache.audio, RecordIndexCache.dynamic, 1);
        ListCache.engine = AudioCache.getInstance();  	

	        
	        new RouteNavigationPage(null, 0);
	        new PoiSearchScreen(null, 0);
			

    }

    

	/**
	 * The listener is stored before anything can fail, so start can notify it on return. The
	 * number is reduced to digits, the platform is asked to dial, then the MIDlet requests
	 * resumption; any exception is swallowed.
	 */
	public final void dialPhone(NavHandler listener, String phone) {
		try {
			returnListener = listener;
			String ph = phoneToDigits(phone);
			((MIDlet) getInstance().midlet).platformRequest("tel:" + ph);
			((MIDlet) getInstance().midlet).resumeRequest();
		} catch (Exception param1) {
		}
	}

	public final void openUrl(String url) {
		openUrlAndExit(url, true);
	}

	/**
	 * openUrl always passes true, so the app exits right after the request; a
	 * ConnectionNotFoundException skips the exit.
	 */
	public final void openUrlAndExit(String url, boolean isExit) {
		try {
			((MIDlet) getInstance().midlet).platformRequest(url);
			if (isExit)
				exitApp();
		} catch (ConnectionNotFoundException e) {
		}
	}

	/**
	 * Keeps digits, maps upper-cased letters A–Z through letterToDigit and drops everything else;
	 * null or empty input gives an empty string. Example: "555-java" becomes "5555282".
	 */
	private String phoneToDigits(String phoneStr) {
		StringBuffer result = new StringBuffer();
		if (phoneStr != null && phoneStr.length() > 0) {
			phoneStr = phoneStr.toUpperCase();
			
			for (int i = 0; i < phoneStr.length(); i++) {
				char ch = phoneStr.charAt(i);
				if (ch >= '0' && ch <= '9') {
					result.append(ch);
				} else if (ch >= 'A' && ch <= 'Z') {
					result.append(letterToDigit[ch - 65]);
				}

			}

		}
		return result.toString();
	}

	/**
	 * Sets hasEnoughMemory to false below 102400 bytes; it never sets the flag back to true.
	 */
	private static void checkMemory() {
		int size = RmsStore.measureAvailableSpace();
		if (size < 100 << 10)
			hasEnoughMemory = false;
	}
}
