/*
 * Reads position fixes from a Bluetooth GPS receiver on a background thread and keeps the last
 * five in a ring buffer for other threads. When no service records are cached, the thread first
 * runs a device inquiry and a service search, waiting on this object's monitor until the discovery
 * callbacks notify it. It then opens a stream connection to the first service found and pairs two
 * NMEA sentences into a GpsFix. Stored fixes and the status code are guarded by readLock. start,
 * pause, resume and stop steer the loop through the static started flag, pollThread and waitLock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * GPS receiver reading NMEA sentences from a Bluetooth serial port.
 * Fixes are stored in the ring buffer of GpsSyncBuffer.
 */
public final class BluetoothGpsReader extends GpsSyncBuffer
        implements DiscoveryListener, Runnable {

    // Thread lock for synchronized ring-buffer access
    public Object readLock = new Object();

    // Thread wake-up lock for timed-wait pattern
    private Object waitLock = new Object();

    /**
     * Zero after a good fix; readFix sets other codes on failure, and run sets 31 only when the
     * status is still zero, so an earlier failure code is kept.
     */
    private int status = 0;

    /**
     * Static, so the polling loop is shared by every instance: a second start does nothing while
     * this is set.
     */
    private static boolean started = false;
    // The polling thread that currently owns the loop; older threads exit when it changes.
    private static volatile Thread pollThread = null;
    /**
     * Hold the last completed pair from readSentencePair; both must be non-null for readFix to
     * build a fix, and readFix clears them afterwards.
     */
    private String pendingSentenceG = null;
    private String pendingSentenceM = null;

    public boolean paused = false;
    // Additional Bluetooth-specific fields
    private static final UUID serialPortUuid = new UUID(0x0100L);
    /**
     * Case-insensitive substrings matched against device names, used only while deviceNameFilter
     * is empty.
     */
    private static String[] deviceNameFilters = {
        "GPS",
        "TVMOBILE",
        "TELENAV"
    };
    /**
     * When non-empty, this single substring replaces the whole deviceNameFilters list in
     * containsAny.
     */
    private static String deviceNameFilter = ""; // device name filter
    private BtSearchScreenController deviceCallback = null; // Screen that displays found devices
    private DiscoveryAgent discoveryAgent;
    /**
     * Static discovery results: clearing them makes the next readFix run discovery again, and
     * readFix only ever connects to element 0 of gpsServices.
     */
    private static Vector foundDevices = new Vector<>();
    private static Vector gpsServices = new Vector<>();
    /**
     * Set by inquiryCompleted and checked by runInquiry after it wakes.
     */
    private int inquiryStatus;
    // Marks a handle with no service search running (search transaction ids are positive).
    private static final int NULL_TRANSID = -1;
    /**
     * One entry per element of foundDevices: a running search's transaction id, or NULL_TRANSID
     * when no search is pending for that device.
     */
    private int[] searchHandles;
    private UUID[] searchUuids;
    /**
     * Never assigned here, so the service search is passed null and asks for only the default
     * attributes.
     */
    private int[] attributeIds;
    private StreamConnection connection;
    /**
     * Written to the output stream, in this order, right after each new connection opens.
     */
    private String rmcEnableCommand = "$PSRF103,04,00,01,01*21\r\n";
    private String ggaEnableCommand = "$PSRF103,00,00,01,01*25\r\n";
    private String gsaDisableCommand = "$PSRF103,02,00,00,01*26\r\n";
    private String vtgDisableCommand = "$PSRF103,05,00,00,01*21\r\n";
    private String gllDisableCommand = "$PSRF103,01,00,00,01*25\r\n";
    private DataInputStream nmeaInput;
    private DataOutputStream nmeaOutput;
    /**
     * Collects one line's characters in readLine; it is cleared at the start of each call.
     */
    public StringBuffer lineBuffer = new StringBuffer(256);
    public boolean lineHasReturn = false;
    public boolean lineHasNewline = false;
    public int readRetryCount = 0;

    // Start polling thread
    public final synchronized void start() {


        // Repeated calls while the loop runs do nothing; the new thread becomes pollThread before
        // it starts, so its loop check passes at once.
        if (!started) {

            try {
                long startTime = System.currentTimeMillis();
                started = true;
                paused=false;
                Thread nt;
                (nt = new Thread(this)).setPriority(Thread.MAX_PRIORITY);
                pollThread = nt;
                nt.start();
            } catch (Exception ex) {

            }
        }

    }
    
    /**
     * Only stops readFix calls; the thread keeps ticking and any open connection stays open.
     */
    public final synchronized void pause() {
    	paused= true;
    	System.out.println("....now Blue reader paused");
    }

    /**
     * start does nothing if the loop is already running, so this mainly clears the paused flag.
     */
    public final synchronized void resume() {
        start();
        paused=false;
    }
    // Stop polling thread
    public final synchronized void stop() {

        // Clearing pollThread makes the loop exit at its next check, and the notify cuts short a
        // pending tick wait. A readFix already in progress still runs to its end, and run then
        // drops its result because the thread no longer matches.
        try {
            started = false;
            pollThread = null;

            synchronized (waitLock) {
                waitLock.notify();
            }
            closeStreams();



        } catch (Exception ex) {

        }
    }

    // Polling thread main loop
    public final void run() {

        long tickStart;

        try {
            // The thread identity check lets a newer thread from stop and start take over while an
            // older one is still finishing a read.
            while (started && Thread.currentThread() == pollThread) {
                tickStart = System.currentTimeMillis();

                try {
                    // Read next GPS fix if not paused
                    if (!paused) {
                        GpsFix fix = readFix();
                        // stop or a restart happened during the read, so this thread must not
                        // store its result.
                        if (Thread.currentThread() != pollThread) {
                            break;
                        }

                        // Store fix in round-robin buffer with status
                        synchronized (readLock) {
                            // A null result is stored too, so a failed read overwrites the oldest
                            // slot in the five-entry ring.
                            if (fix == null) {
                                if (0 == status) {
                                    status = 31;
                                }
                            } else {
                                status = 0;
                                recordCount++;
                            }
                            records[writeIndex] = fix;
                            writeIndex++;
                            if (writeIndex >= 5) {
                                writeIndex = 0;
                            }
                        }
                        // Hand on valid fixes
                        if (fix != null && fix.valid) {
                            // Only valid fixes are passed on, but invalid ones still take a ring
                            // slot.
                            syncAsync(fix);
                        }
                    }
                    // Sleep until next tick
                    long elapsed = System.currentTimeMillis() - tickStart;
                    // The tick budget is minimum * 1200 ms, measured from tickStart. With minimum
                    // 1 and a 300 ms read, the wait is 900 ms, capped to 500 ms below. A read
                    // longer than the budget leaves just 10 ms.
                    long waitMs = elapsed < minimum * 1200
                            ? minimum * 1200
                            - elapsed
                            : 10;

                    synchronized (waitLock) {
                        if (waitMs > 500) { // cap the wait at 500 ms
                            waitMs = 500;
                        }
                        waitLock.wait(waitMs);
                    }

                } catch (Exception ex) {
                    // A failed tick is logged and the loop goes on with the next one.
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {

        }
    }

    // Get recent fixes from buffer (up to count)
    public final Vector getRecentRecords(int maxRecords) {

        // Returns valid fixes newest first by walking back from writeIndex - 1 to 0 and then from
        // 4 down to writeIndex. With writeIndex 2 the order is 1, 0, 4, 3, 2. A maxRecords of 1
        // stops at the first valid fix, and a maxRecords of 0 or less returns an empty Vector.
        synchronized (readLock) {
            boolean stopOnFirst = (maxRecords == 1);
            Vector results = new Vector();
            int i;

            // Read backwards from write position
            for (i = writeIndex - 1; i >= 0; i--) {
                if (!(results.size() < maxRecords)) {
                    break;
                }
                if (records[i] != null && records[i].valid) {
                    results.addElement(records[i]);
                    if (stopOnFirst) {
                        break;
                    }
                }
            }

            // Continue from end of buffer (circular)
            for (i = 4;
                    i >= writeIndex && results.size() < maxRecords;
                    i--) {
                if (records[i] != null) {
                    if (records[i].valid) {
                        results.addElement(records[i]);
                        if (stopOnFirst) {
                            break;
                        }
                    }
                }
            }
            // The 200 ms sleep runs while readLock is held, so the polling thread cannot store a
            // fix until it ends. If slot 0 has ever been filled, a zero status becomes 31.
            if (results.size() <= 0) {

                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
                if (records[0] != null) {
                    if (0 == status) {
                        status = 31;
                    }
                }
            }

            return results;
        }
    }

    /**
     * Only goes through resume: the loop is started if it isn't running, and paused is cleared.
     */
    public final synchronized void reset() {

        this.resume();

    }

    // Read one GPS fix via Bluetooth (discovers device, opens socket, reads NMEA pair)
    private GpsFix readFix() throws Exception {
        Object btThread = null;
        long startTime = System.currentTimeMillis();

        // Step 1: Discover Bluetooth devices if not done
        if (gpsServices == null || gpsServices.size() == 0) {
            // On failed discovery both lists are cleared so the next tick tries again from
            // scratch. The 1 s sleep paces the retries.
            if (!discoverDevices()) {
                foundDevices.removeAllElements();
                gpsServices.removeAllElements();
                status = 1;
                closeStreams();
                Thread.sleep(1000);
                return null;
            }
            long discoveryTime = System.currentTimeMillis();

        }

        // Step 2: Open Bluetooth serial connection
        if (gpsServices != null && gpsServices.size() > 0) {
            Object rootUrl = null;
            Object connectionUrl = null;
            ServiceRecord serviceRecord = (ServiceRecord) gpsServices.elementAt(0);

            // A connection is opened only when none is held; closeStreams nulls these fields, so
            // any failure below leads to a reconnect on a later tick.
            if (nmeaInput == null || connection == null) {
                try {
                    String sppUrl;
                    // The 0 and false arguments ask for no authentication or encryption, and do
                    // not require this side to be master.
                    if ((sppUrl = serviceRecord.getConnectionURL(0, false)) == null) {
                        status = 3;
                        return null;
                    }
                    this.connection = (StreamConnection) Connector.open(sppUrl);
                    if (connection != null) {
                        nmeaInput = ((InputConnection) connection).openDataInputStream();
                        nmeaOutput = ((OutputConnection) connection).openDataOutputStream();
                        nmeaOutput.write(rmcEnableCommand.getBytes());
                        nmeaOutput.write(ggaEnableCommand.getBytes());
                        // otherStreams
                        nmeaOutput.write(gsaDisableCommand.getBytes());
                        nmeaOutput.write(vtgDisableCommand.getBytes());
                        nmeaOutput.write(gllDisableCommand.getBytes());
                    } else {
                        closeStreams();
                    }
                } catch (IOException ex) {
                    // An I/O failure discards the discovered services as well, so the next tick
                    // repeats discovery. The two sleeps add 5 s before that tick.
                    ex.printStackTrace();
                    status = 4;
                    Thread.sleep(2000);
                    closeStreams();
                    foundDevices.removeAllElements();
                    gpsServices.removeAllElements();
                    
                    Thread.sleep(3000);
                    return null;
                } catch (SecurityException ex) {
                    status = 4;
                    closeStreams();
                    foundDevices.removeAllElements();
                    gpsServices.removeAllElements();
                    return null;
                }

                // Let BT adapter settle after connection setup
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }

            // Step 3: Read NMEA GPRMC + GPGGA sentence pair
            if (nmeaInput != null) {
                Throwable error;
                try {
                    // Get one raw NMEA pair: M-type + G-type sentences
                    readSentencePair();
                    // The fix is built from the 'M' sentence and then completed from the 'G'
                    // sentence.
                    if (pendingSentenceM != null && pendingSentenceG != null) {
                        // Parse into GpsFix
                        GpsFix fix = new GpsFix(pendingSentenceM);
                        fix.parseRecord(pendingSentenceG);
                        fix.receivedAt = System.currentTimeMillis();
                        pendingSentenceM = null;
                        pendingSentenceG = null;

                        // Fields of the shared buffer class: when the fix speed is above
                        // syncIntervalSeconds, lastSequence takes the fix heading.
                        if (fix.speed > syncIntervalSeconds) {
                            lastSequence = fix.heading;
                        }
                        return fix;
                    } else {
                        // An incomplete pair closes the connection but keeps the service list, so
                        // the next tick reconnects to the same service without a new discovery.
                        Thread.sleep(1000);
                        closeStreams();
                        Thread.sleep(2000);
                        return null;
                    }
                } catch (IOException ex) {
                    error = ex;
                    status = 4;
                } catch (Exception ex) {
                    error = ex;
                    status = 4;
                } catch (Throwable ex) {
                    error = ex;
                }
                error.printStackTrace();
                closeStreams();
                return null;
            }
        }

        return null;
    }

    // Collect one M-type + G-type NMEA sentence pair from the stream
    private void readSentencePair() throws Throwable {
        // Pairs are matched by the fifth character: 'M' or 'G'. A pair is recorded whenever the
        // second kind arrives after the first. mSentence is cleared after each pair but gSentence
        // is kept, so a later 'M' can pair with an older 'G'. The loop needs two pairs and keeps
        // the latest one.
        pendingSentenceG = null;
        pendingSentenceM = null;
        String mSentence = null;
        String gSentence = null;
        long pairStart = System.currentTimeMillis();
        int pairCount = 0;
        int nullReadCount = 0;

        while (pendingSentenceM == null || pendingSentenceG == null || 2 > pairCount) {
            String sentence;
            // readLine returns null after about 300 ms without data. While no pair exists the loop
            // allows 20 such reads, about 6 s, before giving up with both fields null. Once one
            // pair exists, the first null read ends the loop and that single pair is kept.
            if ((sentence = readLine(nmeaInput)) == null) {
                if (pendingSentenceM == null) {
                    nullReadCount++;
                }
                if (20 > nullReadCount && (pendingSentenceM == null || pendingSentenceG == null)) {
                    continue;
                }
                if (pendingSentenceM == null) {
                    pendingSentenceG = null;
                }
                return;
            }
            if (sentence.length() > 4) {
                if (sentence.charAt(4) == 'M') {
                    mSentence = sentence;
                    if (gSentence != null) {
                        pendingSentenceM = mSentence;
                        pendingSentenceG = gSentence;
                        mSentence = null;
                        pairCount++;
                    }
                } else if (sentence.length() > 4 && sentence.charAt(4) == 'G') {
                    gSentence = sentence;
                    if (mSentence != null) {
                        pendingSentenceM = mSentence;
                        pendingSentenceG = gSentence;
                        mSentence = null;
                        pairCount++;
                    }
                }
            }
        }
    }

    // Read one CR/LF terminated line; null when no data arrives after a few retries
    private String readLine(DataInputStream in) throws IOException {
        // A line ends once both CR and LF have been seen, in either order. Neither byte goes into
        // the text, and a line that only has one of them keeps reading.
        lineHasReturn = false;
        lineHasNewline = false;
        lineBuffer.delete(0, lineBuffer.length());
        readRetryCount = 0;

        while (true) {
            // Waits in three 100 ms steps for data; any byte received resets the count.
            if (in.available() <= 0) {
                if (readRetryCount < 3) {
                    readRetryCount++;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                } else { // No data and retries exhausted
                    return null;
                }
            } else { // Data available, read next byte
                readRetryCount = 0;

                int readResult = in.read();
                if (readResult != -1) {
                    // Track line terminators
                    if (readResult == 13) {
                        lineHasReturn = true;
                    } else if (readResult == 10) {
                        lineHasNewline = true;
                    } else {
                        lineBuffer.append((char)readResult);
                    }

                    // Complete line when both CR and NL seen
                    if (lineHasReturn && lineHasNewline) {
                        return lineBuffer.toString();

                    }
                } else { // End of stream
                    // End of stream returns what was collected so far, which may be empty but is
                    // never null.
                    return lineBuffer.toString();
                }

            }
        }
    }

    // Check if device name matches any filter pattern
    private static boolean containsAny(String[] patterns, String deviceName) {
        boolean result = false;
        // Case-insensitive substring test. For example, "Holux GPS-1" matches the default "GPS"
        // when no single filter is set. A null name never matches.
        if (deviceNameFilter.length() > 0) {
                if (deviceName != null
                        && deviceName.toLowerCase().indexOf(deviceNameFilter.toLowerCase()) >= 0) {
                    result = true;
                }
         
        } else {

            for (int i = 0; i < patterns.length; i++) {
                if (deviceName != null
                        && deviceName.toLowerCase().indexOf(patterns[i].toLowerCase()) >= 0) {
                    result = true;
                    break;
                }
            }
        }


        return result;

    }

    // Discover Bluetooth devices and their serial services
    private boolean discoverDevices() {
        // Clearing the callback keeps background discovery from reporting devices to a search
        // screen.
        deviceCallback = null;

        try {
            LocalDevice localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            searchUuids = new UUID[1];
            searchUuids[0] = serialPortUuid;
            if (!runInquiry()) {
                return false;
            }

            if (!searchServices()) {
                return false;
            }
        } catch (Exception e) {
            // Exceptions from the local device or the service search still return true; readFix
            // then finds no services and returns null.
            return true;
        }
        return true;
    }

    // Start BlueTooth device inquiry
    private boolean runInquiry() { // Run BlueTooth inquiry
        // startInquiry reports to deviceDiscovered and inquiryCompleted; this thread blocks on the
        // object's monitor until inquiryCompleted or isClosed notifies it.
        foundDevices.removeAllElements();
        try {
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) { // Error starting inquiry
            return false;
        }

        // Wait until inquiry is over
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException ie) {
            return false;
        }

        // Validate inquiry results
        switch (inquiryStatus) {
            // Only a completed inquiry with at least one device counts as success.
            case DiscoveryListener.INQUIRY_COMPLETED:
                if (foundDevices.size() == 0) {
                    return false;
                } else {
                    return true;
                }
            // A cancelled inquiry, for example through isClosed, returns false and empties the
            // list.
            case DiscoveryListener.INQUIRY_TERMINATED: // Inquiry stopped
                foundDevices.removeAllElements(); // Clear garbage if any
                return false;
            default:
                return false;
        }
    }

    // Discover SPP services on already discovered devices
    private boolean searchServices() throws Exception {

        // initialize
        gpsServices.removeAllElements();
        if (foundDevices.size() == 0) {
            return false;
        }

        // Search services on each device
        int serviceCount = 0;
        // Devices whose name fails containsAny get NULL_TRANSID, so serviceSearchCompleted never
        // waits for them.
        searchHandles = new int[foundDevices.size()];
        for (int i = 0; i < foundDevices.size(); i++) {
            RemoteDevice btDevice = (RemoteDevice) foundDevices.elementAt(i);
            String deviceName = btDevice.getFriendlyName(false);
            if (!containsAny(deviceNameFilters, deviceName)) {
                searchHandles[i] = NULL_TRANSID;
            } else {
                try {
                    // Each search reports its records to servicesDiscovered and its end to
                    // serviceSearchCompleted under the returned transaction id.
                    searchHandles[i] = discoveryAgent.searchServices(attributeIds, searchUuids, btDevice, this);
                    serviceCount++;
                } catch (BluetoothStateException e) {
                    searchHandles[i] = NULL_TRANSID;
                }
            }
        }

        if (serviceCount == 0) {
            return false;  // No devices were started searching
        }

        // This code will wait until all search operations are done.
        // It adds a 30 - second timeout, in case something goes wrong.
        try {
            // serviceSearchCompleted notifies once every handle is cleared; the 30000 ms limit
            // ends the wait otherwise.
            synchronized (this) {
                wait(30000);
            }
        } catch (InterruptedException ie) {
            return false;
        }
        
        // Still returns true; readFix sees the empty list and returns null.
        if (gpsServices.size() == 0) {
            name = "No services were found.";

        }

        return true;
    }

    // discovery listener CB inquiry device result
    public final void deviceDiscovered(RemoteDevice btDevice, DeviceClass deviceClass) {
        // Devices are filtered only by class here; names are checked later in searchServices. Only
        // the screen callback applies the name filter at this point.
        int serviceClasses = deviceClass.getServiceClasses();

        // Add unique GPS devices to found list
        if (foundDevices.indexOf(btDevice) == -1
                && isGpsDeviceClass(serviceClasses)) {

            foundDevices.addElement(btDevice);

            // update status
            if (deviceCallback != null) {
                try {
                    String friendlyName = btDevice.getFriendlyName(false);

                    if (containsAny(deviceNameFilters, friendlyName)) {
                        deviceCallback.addFoundDevice(friendlyName);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return;

        }
    }

    // Check serviceClasses against known GPS device class codes
    private static boolean isGpsDeviceClass(int serviceClasses) {
        // A device is accepted when its service classes are zero, have bit 0x10000 set, or equal
        // exactly 0x4000. For example, 0x4010 is rejected.
        if (serviceClasses != 0x00000
                && (serviceClasses & 0x10000) == 0
                && serviceClasses != 0x4000) {
            return false;
        } else {
            return true;
        } // end else
    }

    // discovery listener CB on completion of inquiry
    public final void inquiryCompleted(int status) {
        // Stored before notify, so runInquiry reads the final status once it wakes.
        inquiryStatus = status;

        synchronized (this) {
            notify(); // Wake up thread that started inquiry
        }
    }

    // Service discovery listener CB for any services discovered on a device
    public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {

        // add services to list
        for (int i = 0; i < servRecord.length; i++) {

            String url;

            try {
                // Records whose URL can't be read are skipped; the others are kept only if the URL
                // contains "btspp".
                url = servRecord[i].getConnectionURL(0, false);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            int serverCheck = url.indexOf("btspp");


            if (serverCheck != -1) {
                gpsServices.addElement(servRecord[i]);


            }

        }
    }

    public final void serviceSearchCompleted(int transID, int respCode) {
        boolean moreDevs;
        int devIdx = -1;
        // Clear the handle for the completed search.
        // The transID is for this device.
        for (int i = 0; i < searchHandles.length; i++) {
            // An unknown transID leaves every handle unchanged, but the check for remaining
            // searches below still runs.
            if (searchHandles[i] == transID) {
                devIdx = i;
                break;
            }
        }

        if (devIdx != -1) {

            searchHandles[devIdx] = NULL_TRANSID;
        }

        // Check if any devices are still running a search.
        // If not, wake up the thread that called searchServices(),
        // so it can display the results.
        moreDevs = false;
        for (int i = 0; i < searchHandles.length; i++) {
            if (searchHandles[i] != NULL_TRANSID) {
                moreDevs = true;
                break;
            }
        }

        if (!moreDevs) { // No device is still searching services
            synchronized (this) {

                // wake up lock for service search
                notify();

            }
        }


    }

    /**
     * Closes all active Bluetooth connection objects.
     * Must be called to release resources.
     */
    private void closeStreams() {
        // Each field is set to null even when close throws, so the next readFix always opens a new
        // connection.
        if (nmeaInput != null) {
            try {
                nmeaInput.close();
                synchronized (this) {
                    nmeaInput = null;
                }
            } catch (IOException e) {
                nmeaInput = null;
            }
        }

        if (nmeaOutput != null) {
            try {
                nmeaOutput.close();
                synchronized (this) {
                    nmeaOutput = null;
                }
            } catch (IOException e) {
                nmeaOutput = null;
            }
        }
        if (connection != null) {
            try {
                connection.close();
                synchronized (this) {
                    connection = null;
                }
            } catch (IOException e) {
                connection = null;
            }
        }
    }

    // Returns the current device status code.
    public final int getFlags() {
        // Zero after a good fix; otherwise the last code set by readFix, run or getRecentRecords.
        return status;
    }


    // Returns true if the poller is running and no fix has been
    // received yet.
    public final boolean hasData() {
        // True only while the loop is running and no non-null fix has been counted yet.
        boolean result = false;

        // Only check if poller is running
        if (started) {

            if (recordCount == 0) {
                return true;
            }
        }

        return result;
    }

    public final int currentTime() {
        // Returns syncIntervalSeconds from the buffer class unchanged.
        return syncIntervalSeconds;
    }

    /**
     * Runs a device inquiry on the caller's thread and blocks until it ends. Each new device whose
     * name passes the filter is reported to the given screen. Returns false if the local Bluetooth
     * device can't be obtained or no device was found.
     */
    public final boolean canOpen(String deviceFilter, BtSearchScreenController foundDeviceUpdateScreen) {

        // Bluetooth inquiry for port, return flag
        if (discoveryAgent == null) {

            LocalDevice localDevice = null;
            BluetoothStateException bex = null;
            try {
                localDevice = LocalDevice.getLocalDevice();
            } catch (BluetoothStateException ex) {
                return false;
            }
            discoveryAgent = localDevice.getDiscoveryAgent();
        }
        // deviceNameFilter is static, so the filter set here also applies to the polling thread's
        // next discovery.
        this.deviceNameFilter = deviceFilter;
        deviceCallback = foundDeviceUpdateScreen;
        return runInquiry();
    }

    public final void onOpen(String portName2, boolean reopen) {
        this.deviceNameFilter = portName2;
        // Clearing both lists makes the next readFix run a full discovery with the new filter.
        if (reopen) {
            if (foundDevices != null) {
                foundDevices.removeAllElements();
            }
            if (gpsServices != null) {
                gpsServices.removeAllElements();
            }
        }
    }

    public final boolean isClosed() {

        // Wakes a thread blocked in runInquiry, then cancels the running inquiry. The return value
        // reports whether an inquiry was cancelled.
        synchronized (this) {
            notify(); // Wake up thread that started inquiry
        }
        return this.discoveryAgent.cancelInquiry(this);

    }
}
