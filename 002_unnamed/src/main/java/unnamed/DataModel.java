/*
 * Settings-backed model around one chat item. The lifecycle methods start, stop or acknowledge
 * that item, or flush the request cache, and onStop turns the item's flags and command code into
 * an event number for the inherited listener. suspend sets busy, which makes onStop drop events
 * until enter, refresh or resume clears it. Separately, handleInput saves a named place at the GPS
 * fix stored under a shared key.
 */
package unnamed;

public final class DataModel extends SettingsStore {

    /**
     * Assigned only in the constructor, so it is set for the model's whole life; its closing,
     * pendingAck and ready flags and its command code select the event in onStop.
     */
    private ChatTextItem current;
    /**
     * While true, onStop returns without firing anything.
     */
    private boolean busy;
    
    public DataModel(NavHandler nextFactory) {
    	super(nextFactory);
    	this.current = new ChatTextItem(this, AppInfo.getInstance());
    }

    /**
     * A name that is blank after trimming returns true with nothing saved. No screen or name, a
     * failed addPlace, or any exception (such as no GpsFix stored under syncLock) returns false.
     */
    public final boolean handleInput(NameInputScreen screen) {
        try {
        	if (screen == null) return false;
        	String nam =  screen.getName();
        	if (nam == null) return false;
        	nam = nam.trim();
        	if (nam == null || nam.equals("")) return true;
        	// The fix must have been put under syncLock earlier; its latitude and longitude become
        	// the new place's position.
        	GpsFix gs = (GpsFix) this.get(BtSearchScreenController.syncLock);
        	Element el = new Element();
        	el.name = nam;
        	el.latitude = gs.latitude; 
        	el.longitude = gs.longitude; 
        	el.type = 3;
        	if (PrefStore.addPlace(el,true) == false) return false;
	        String authtoken = PrefStore.dateKey + "-" + PrefStore.dayCounter;
	        authtoken = "地址:" + authtoken;
	        // Counts each saved place; ListCache.exitApp persists dateKey and this counter as one
	        // string.
	        ++PrefStore.dayCounter;
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    

    /**
     * With param 64, the closing, pendingAck and ready flags are tested in that order before the
     * command; any other param tests only the command and falls back to event 6. Example: param
     * 64, no flag set, command 0x40: the recipient goes under accountKey and event 12 fires; the
     * same item with another param stores the sender and fires 13.
     */
    public final void onStop(int param) {
    	if (this.busy) return;
        if(param == 64) {
            if(this.current != null && this.current.closing) {
               super.listener.onEvent(this, 4);
            } else if(this.current != null && this.current.pendingAck) {
               // A pending acknowledgement records a referral, then fires the same event 4 as
               // closing.
               PrefStore.markReferral(true);
               super.listener.onEvent(this, 4);
            } else if(this.current != null && this.current.ready) {
               super.listener.onEvent(this, 8);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0x3f) {
              this.put(BtSearchScreenController.accountKey, this.current.recipient);
              super.listener.onEvent(this, 10);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0x40) {
                this.put(BtSearchScreenController.accountKey, this.current.recipient);
                super.listener.onEvent(this, 12);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0x19e) {
                 super.listener.onEvent(this, 15);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0xd6) {
            	// lastValue is static, so the peer recorded here is visible to every DataModel
            	// instance.
            	DataModel.lastValue = this.current.recipient;
                super.listener.onEvent(this, 17);
               }
            
        } else {
        	if(this.current != null && ((ServerRequest)this.current).command == 0x3f) {
                this.put(BtSearchScreenController.serviceMessageKey, this.current.sender);
                super.listener.onEvent(this, 14);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0x40) {
 	             this.put(BtSearchScreenController.accountKey, this.current.sender);
 	             super.listener.onEvent(this, 13);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0x19e) {
	                 super.listener.onEvent(this, 16);
            } else if(this.current != null && ((ServerRequest)this.current).command == 0xd6) {
	                 DataModel.lastValue = this.current.sender;
	                 super.listener.onEvent(this, 17);
	              }
	        else {
        	this.put(BtSearchScreenController.serviceMessageKey, this.current.sender);
            super.listener.onEvent(this, 6);
        }
        }
    }

    public final void enter() {
        this.busy = false;
        this.current.sendStart();
    }

    public final void refresh() {
        this.busy = false;
        this.current.sendStop();
    }

    public final void suspend() {
        this.busy = true;
        // Unlike the other lifecycle methods this does not touch current; the flush is a static
        // call on ServerRequest.
        ServerRequest.flushCache();
    }

    public final void resume() {
        this.busy = false;
        this.current.sendAck();
    }

    /**
     * Holds the recipient (param 64) or the sender of the last item with command 0xd6; empty until
     * then.
     */
    public static String lastValue = "";
    
}
