/*
 * MIDlet entry point that chooses between the agreement screen and the splash-then-main-window
 * path. The constructor treats an empty record store as a first run. startApp shows ProtocolCanvas
 * on a first run and otherwise plays the splash once before DictWindow. ProtocolCanvas calls
 * showNextScreen after acceptance, and SplashCanvas calls showMainMenu when it finishes.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import localres.ResourceConfig;
import norvoNix.DictWindow;

public class Dict extends MIDlet {
	private SplashCanvas splashCanvas = null;
    /**
     * Static, so the splash plays at most once per class load, even when startApp runs again after
     * a pause.
     */
    private static boolean introShown = false;
    private ProtocolCanvas protocolCanvas;
    private boolean firstRun =false;

	public Dict() {
		try {
			// Opening with create true makes the store if it is absent. ProtocolCanvas adds
			// records on acceptance. If an exception occurs here, firstRun stays false and the
			// agreement is skipped.
			RecordStore recordStore=RecordStore.openRecordStore("secret%%", true);
			int num = recordStore.getNumRecords();
			if(num ==0){
				firstRun=true;
			} 
      System.out.println( num);
			recordStore.closeRecordStore();		  
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 协议页面
		protocolCanvas = new ProtocolCanvas(this, 3000,
				"/res/protocol/protocolback.png", ResourceConfig.protocolImagePaths);
		splashCanvas = new SplashCanvas(this, 3000, "/res/splash/flashback.png", ResourceConfig.splashImagePaths);
	}
	
	protected final void startApp() {
		if (firstRun == true) {
			protocolCanvas.show();
			
		} else {
			if (!introShown && splashCanvas != null) {
				introShown = true;
				splashCanvas.startAnimation();
			} else {
				DictWindow.show(this);
			}
			}
		}
	
	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
	}

	public final void exitApp() {
		notifyDestroyed();
	}

	public final Display getDisplay() {
		return Display.getDisplay(this);
	}

	public final void showMainMenu() {
		DictWindow.show(this);
	}

	public final void showNextScreen() {
		firstRun = false;
		if (!introShown && splashCanvas != null) {
			introShown = true;
			splashCanvas.startAnimation();
		} else {
			DictWindow.show(this);
		}
	}
}
