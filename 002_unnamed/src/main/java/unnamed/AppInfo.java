/*
 * Holds one shared instance that reports client details such as ids, version, platform strings and
 * map settings, most of them read from PrefStore, ConstantTables or AppConfig on each call.
 * Device, subscriber and company codes are kept in static fields after the first non-empty read
 * from the login info vector. Static helpers format coordinates, two-digit numbers and addresses,
 * build text dialog screens, set up GPS upload through RequestManager, limit help screens by a
 * per-category count, and switch day and night colors. Static fields initialize in textual order,
 * so version holds its default when the constructor runs from the instance field.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class AppInfo {
    public static String cachedDeviceId = null;
    public static String cachedSubscriberId = null;
    public static String cachedNetworkCode = null;
    public static String version = "5.1.011";
    public static String vendor = "ExampleCarrier";
    public static int callCount = 0;
    public static String emptyText = "";
    /**
     * The constructor is private and called only here, so the build suffix is appended to version
     * once, during class initialization.
     */
    private static AppInfo instance = new AppInfo();
    public static boolean nightFlag = false;
    public static boolean lastNightState = false;
    /**
     * Set to 1 by the constructor when the application property is present and non-empty,
     * otherwise left at 0; read through isFakeTrafficEnabled.
     */
    public int fakeTrafficFlag = 0;

    static {
        String[] phoneModels = {"nokia6280", "nokia6270", "@phoneType@"};
    }

    private AppInfo() {
        // ListCache's midlet must be set before AppInfo is first touched, because this runs when
        // the class initializes.
        String val = ((MIDlet) ListCache.getInstance().midlet).getAppProperty("USE_FAKE_TRAFFIC_DATA");
        if (val != null && val.length() > 0) {
            this.fakeTrafficFlag = 1;
        }
        // Appends "#" and the build number to the version unless the build number starts with "@".
        String buildNumber = "003.002.705";
        StringBuffer platformInfo;
        String separator;
        if (!"003.002.705".startsWith("@")) {
            platformInfo = new StringBuffer().append(version);
            separator = "#";
        } else {
            buildNumber = "#003.002.705";
            if ("#003.002.705".length() <= 0) {
                return;
            }
            platformInfo = new StringBuffer();
            separator = version;
        }
        // With the build number shown, the first branch runs, so "5.1.011" becomes
        // "5.1.011#003.002.705".
        version = platformInfo.append(separator).append(buildNumber).toString();
    }

    public static AppInfo getInstance() {
        return instance;
    }

    /**
     * Feeds every key/value pair into IntArrayUtil in hashtable enumeration order, which is
     * unspecified, so the result's order must not be relied on. Null or empty input gives "".
     */
    public static String buildKeyString(Hashtable table) {
        if (table == null || table.size() == 0) {
            return "";
        }
        // Sized to the entry count; IntArrayUtil.setAt returns the buffer to use next, which may
        // differ from the one passed in.
        int[] buffer = new int[table.size()];
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            // Keys and values must be Integer objects, or these casts throw ClassCastException.
            Integer key = (Integer) keys.nextElement();
            int kv = key.intValue();
            Integer val = (Integer) table.get(key);
            // The value is passed before the key.
            buffer = IntArrayUtil.setAt(buffer, val.intValue(), kv);
        }
        String result = IntArrayUtil.toKey(buffer);
        return result;
    }

    /**
     * Takes the first login-info element. An empty result is stored as "" but does not count as
     * cached, because the test above checks for length zero. Each call therefore re-reads
     * PrefStore until a non-empty id appears.
     */
    public final String getDeviceId() {
        if (cachedDeviceId == null || cachedDeviceId.length() == 0) {
            Vector info = PrefStore.getLoginInfo();
            if (info != null && info.size() != 0) {
                cachedDeviceId = (String) info.elementAt(0);
            } else {
                cachedDeviceId = "";
            }
        }
        return cachedDeviceId;
    }

    /**
     * Uses the same caching as getDeviceId, but reads the second login-info element; fewer than
     * two entries yields "".
     */
    public final String getSubscriberId() {
        if (cachedSubscriberId == null || cachedSubscriberId.length() == 0) {
            Vector info = PrefStore.getLoginInfo();
            if (info != null && info.size() >= 2) {
                cachedSubscriberId = (String) info.elementAt(1);
            } else {
                cachedSubscriberId = "";
            }
        }
        return cachedSubscriberId;
    }

    /**
     * Reads the third login-info element on every call, with no caching; fewer than three entries
     * gives "".
     */
    public final String getNetworkCode() {
        Vector info = PrefStore.getLoginInfo();
        return info != null && info.size() >= 3 ? (String) info.elementAt(2) : "";
    }

    /**
     * Returns a fixed string, not the vendor field, which getCarrier returns.
     */
    public final String getVendor() {
        return "TTX";
    }

    public final String getPlatform() {
        return "J2ME";
    }

    public final String getVersion() {
        return version;
    }

    public final String getCarrier() {
        return vendor;
    }

    public final String getCountry() {
        String inventory = null;
        inventory = PrefStore.getImageInventory();
        return inventory == null ? "" : inventory;
    }

    public final String getRegion() {
        String inventory = null;
        inventory = PrefStore.getAudioInventory();
        return inventory == null ? "" : inventory;
    }

    public final int getMapWidth() {
        return AppConfig.mapConfig.mapWidth;
    }

    public final int getMapHeight() {
        return AppConfig.mapConfig.mapHeight;
    }

    /**
     * Returns the first rule from PrefStore, or "0" when there are none; that element must be a
     * String.
     */
    public final String getOperatorId() {
        Vector rules = PrefStore.getRules();
        return rules != null && rules.size() != 0 ? (String) rules.elementAt(0) : "0";
    }

    /**
     * Reads fixed positions in ConstantTables.codeTable: 4 here, 5 in getMinZoom and 1 in
     * getDefaultStep. The table must already be long enough.
     */
    public final int getDefaultZoom() {
        return ConstantTables.codeTable[4];
    }

    public final int getMinZoom() {
        return ConstantTables.codeTable[5];
    }

    public final int getZeroValue() {
        return 0;
    }

    public final int getDefaultStep() {
        return ConstantTables.codeTable[1];
    }

    public final String getRouteId() {
        String catTree = null;
        catTree = PrefStore.getCatTreeVersion();
        return catTree == null ? "" : catTree;
    }

    /**
     * Treats value as fixed point with five decimal places. With compact set, a hemisphere letter
     * is prefixed and the value made positive; zero counts as S or W. In DMS form the fraction is
     * scaled by 60 twice. For example, 3912345 gives "39 7'24''": 12345 × 60 = 740700 gives 7
     * minutes, and the remainder 40700 × 60 / 100000 gives 24 seconds.
     */
    public static String formatCoordinate(long value, boolean isLatitude, boolean dmsFormat, boolean compact) {
        String sign = "";
        if (compact) {
            if (isLatitude) {
                if (value > 0) {
                    sign = "N ";
                } else {
                    sign = "S ";
                    value = -value;
                }
            } else if (value > 0) {
                sign = "E ";
            } else {
                sign = "W ";
                value = -value;
            }
        }
        // Division truncates toward zero, so without compact, -3912345 splits into -39 and -12345,
        // and the Math.abs below then yields "-39.12345".
        long intPart = value / 100000L;
        long fracPart = value - (intPart * 100000L);
        if (dmsFormat) {
            long totalSeconds = fracPart * 60L;
            long minutes = totalSeconds / 100000L;
            fracPart = totalSeconds - (minutes * 100000L);
            long seconds = (fracPart * 60L) / 100000L;
            return new StringBuffer().append(sign).append(intPart).append(" ").append(minutes).append("'").append(seconds).append("''").toString();
        }
        // The fraction is written as five digits, with leading zeros; 3912345 gives "39.12345" and
        // 5 gives "0.00005".
        String frac = Long.toString(Math.abs(fracPart) + 100000L);
        frac = frac.substring(1);
        return new StringBuffer().append(sign).append(intPart).append(".").append(frac).toString();
    }

    /**
     * Adds one before padding, so 0 gives "01", 8 gives "09" and 9 gives "10".
     */
    public static String formatTwoDigitsNext(int n) {
        String prefix;
        n++;
        if (n < 10) {
            prefix = "0";
            return new StringBuffer().append(prefix).append(n).toString();
        }
        prefix = "";
        return new StringBuffer().append(prefix).append(n).toString();
    }

    /**
     * Values below 10 get one leading zero, so 5 gives "05" and 12 stays "12".
     */
    public static String padTwoDigits(int n) {
        String prefix;
        if (n < 10) {
            prefix = "0";
            return new StringBuffer().append(prefix).append(n).toString();
        }
        prefix = "";
        return new StringBuffer().append(prefix).append(n).toString();
    }

    /**
     * Builds name-address, then province and city. When the province is 全省 only the city
     * follows; the city is dropped when it equals the province. An empty result falls back to the
     * current-location text.
     */
    public static String formatAddress(Element element) {
        String result = "";
        if (element == null) {
            return "当前位置";
        }
        if (element.name != null && element.name.length() > 0) {
            result = element.name;
        }
        // The address is trimmed before the emptiness test, so an all-space address is skipped;
        // the name is not trimmed. Name A, address B, province P and city C give "A-B,P,C".
        if (element.address != null && element.address.trim().length() > 0) {
            if (result.length() > 0) {
                result = new StringBuffer().append(result).append("-").toString();
            }
            result = new StringBuffer().append(result).append(element.address).toString();
        }
        if (element.province != null && element.province.length() > 0) {
            if (element.province.equalsIgnoreCase("全省")) {
                if (element.city != null && element.city.length() > 0) {
                    if (result.length() > 0) {
                        result = new StringBuffer().append(result).append(",").toString();
                    }
                    result = new StringBuffer().append(result).append(element.city).toString();
                }
            } else {
                if (result.length() > 0) {
                    result = new StringBuffer().append(result).append(",").toString();
                }
                result = new StringBuffer().append(result).append(element.province).toString();
                // This is an exact, case-sensitive match, unlike the 全省 test above.
                if (element.city != null && element.city.length() > 0 && !element.province.equals(element.city)) {
                    result = new StringBuffer().append(result).append(",").toString();
                    result = new StringBuffer().append(result).append(element.city).toString();
                }
            }
        }
        if (result.equals("")) {
            result = "当前位置";
        }
        return result;
    }

    /**
     * Like formatAddress, but province and city are added only when both are present, and the name
     * is followed by "%". Type 7 gets a home prefix whose separator depends on whether a name
     * exists.
     */
    public static String formatShortAddress(Element element) {
        String result = "";
        if (element == null) {
            return "当前位置";
        }
        Vector parts = new Vector();
        if (element.name != null && element.name.length() > 0) {
            // The % follows the name even when nothing else is added, so a name alone gives "A%".
            result = new StringBuffer().append(element.name).append("%").toString();
        }
        // Unlike formatAddress, the address is not trimmed here.
        if (element.address != null && element.address.length() > 0) {
            result = new StringBuffer().append(result).append(element.address).toString();
        }
        // Province and city are both required. Name A, address B, and province and city both P
        // give "A%B,P".
        if (element.province != null && element.province.length() > 0 && element.city != null && element.city.length() > 0) {
            if (result.equals("")) {
                if (element.province.equals(element.city)) {
                    result = element.province;
                } else {
                    result = new StringBuffer().append(element.province).append(",").toString();
                    result = new StringBuffer().append(result).append(element.city).toString();
                }
            } else if (element.province.equals(element.city)) {
                result = new StringBuffer().append(result).append(",").toString();
                result = new StringBuffer().append(result).append(element.province).toString();
            } else {
                result = new StringBuffer().append(result).append(",").toString();
                result = new StringBuffer().append(result).append(element.province).toString();
                result = new StringBuffer().append(result).append(",").toString();
                result = new StringBuffer().append(result).append(element.city).toString();
            }
        }
        if (result.equals("")) {
            result = "当前位置";
        }
        String prefix = "";
        // The prefix is added after the fallback, so a type-7 element with no other parts gives
        // "家%当前位置".
        if (element.type == 7) {
            if (element.name != null && element.name.length() > 0) {
                prefix = "家-";
            } else {
                prefix = "家%";
            }
        }
        return new StringBuffer().append(prefix).append(result).toString();
    }

    public final String getAddress() {
        TxNode node = PrefStore.getPrefData();
        return node == null ? "" : node.getMessage(0);
    }

    public final String getLocationName() {
        return PrefStore.getMenuVersion();
    }

    public final String getServerUrl() {
        return PrefStore.provinceName;
    }

    /**
     * Turns on NetworkClient direct mode and hands the main canvas, the URL and three fixed
     * numbers to RequestManager. It then points gpsUrl at gps_encrypt next to the last path
     * segment, so "a/b/track" gives "a/b/gps_encrypt".
     */
    public static void startGpsRecording(String trackingUrl) {
        int timeout = 45003;
        int retries = 45002;
        int backoff = 45005;
        NetworkClient.directMode = true;
        GpsReceiver mgr = ListCache.mainCanvas;
        RequestManager.configure(mgr, trackingUrl, timeout, retries, backoff, false, false);
        // 47 is the character '/'. A URL without one makes substring throw
        // StringIndexOutOfBoundsException.
        int index = trackingUrl.lastIndexOf(47);
        String baseUrl = trackingUrl.substring(0, index);
        RequestManager.gpsUrl = new StringBuffer().append(baseUrl).append("/gps_encrypt").toString();
    }

    /**
     * Same as createFormWithTitle, with alignment fixed at 2.
     */
    public static BaseScreen createFormWithStyle(int titleResId, String title, String content, int leftCommand, int rightCommand, FrameCallback commandListener, IntCallback keyHandler) {
        return createFormWithTitle(titleResId, title, content, 2, leftCommand, rightCommand, commandListener, keyHandler);
    }

    /**
     * The list layer holds one scroll pane below the header, inset 2 pixels on the left. The pane
     * contains a single text item 6 pixels narrower than the layer. titleResId is stored as
     * pendingCommandId, while the visible title comes from title.
     */
    public static BaseScreen createFormWithTitle(int titleResId, String title, String message, int alignment, int actionLabel, int cancelLabel, FrameCallback command, IntCallback keyMap) {
        BaseScreen screen = new BaseScreen(false, true, 3);
        screen.setTitle(title);
        screen.setLeftCommand(actionLabel);
        screen.setRightCommand(cancelLabel);
        screen.commandListener = command;
        screen.keyHandler = keyMap;
        screen.pendingCommandId = titleResId;
        ComponentContainer bounds = screen.listLayer;
        ScrollPane scrollPane = new ScrollPane(bounds, 2, AppConfig.mapConfig.headerHeight, bounds.width - 2, bounds.height - AppConfig.mapConfig.headerHeight);
        int textHeight = AppConfig.mapConfig.textHeight;
        ScrollTextItem textItem = new ScrollTextItem(message, textHeight, bounds.width - 6);
        textItem.alignment = alignment;
        textItem.left = 0;
        textItem.top = 0;
        scrollPane.addChild(textItem);
        bounds.addChild(scrollPane);
        return screen;
    }

    /**
     * Returns true when a help view is shown, false otherwise. If codeTable[8] is 1, the view
     * always shows. If it is 0, it shows only while the category's count in PrefStore.helpCounts
     * is below 3, and each showing raises that count. Any other value never shows it. Category 5
     * opens a LegendScreen popup; other categories show a list with the given title. category must
     * be a valid helpCounts index.
     */
    public static boolean handleRestriction(int category, String title, BaseScreen screen) {
        if (ConstantTables.codeTable[8] == 1) {
            if (category == 5) {
                screen.setPopup(new LegendScreen());
            } else {
                screen.showList(title, 2);
            }
            return true;
        }
        if (ConstantTables.codeTable[8] == 0 && PrefStore.helpCounts[category] < 3) {
            if (category == 5) {
                screen.setPopup(new LegendScreen());
            } else {
                screen.showList(title, 2);
            }
            byte[] bytes = PrefStore.helpCounts;
            // Counts stop at 3 on this path, so the byte cannot overflow.
            bytes[category]++;
            return true;
        }
        return false;
    }

    /**
     * This getter and the four below return PrefStore fields as they are, including null.
     */
    public final String getProvince() {
        return PrefStore.airport;
    }

    public final String getCity() {
        return PrefStore.roadColor;
    }

    public final String getDistrict() {
        return PrefStore.polygonColor;
    }

    public final String getTownship() {
        return PrefStore.otherColor;
    }

    public final String getRoadName() {
        return PrefStore.trafficRulesVersion;
    }

    public final int isFakeTrafficEnabled() {
        return this.fakeTrafficFlag;
    }

    public static String getAmrMimeType() {
        return "audio/amr";
    }

    public static String getPlatformName() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }

    /**
     * Returns the entry only when getEntries yields exactly one; zero or several entries give
     * null.
     */
    public final GpsFix getSingleResult() {
        Vector results = ListCache.mainCanvas.getEntries(1);
        return (results == null || results.size() != 1) ? null : (GpsFix) results.firstElement();
    }

    /**
     * Keeps the fifth login-info element in cachedNetworkCode, with the same retry-on-empty
     * behavior as getDeviceId; fewer than five entries gives "".
     */
    public final String getCompanyCode() {
        if (cachedNetworkCode == null || cachedNetworkCode.length() == 0) {
            Vector info = PrefStore.getLoginInfo();
            if (info != null && info.size() >= 5) {
                cachedNetworkCode = (String) info.elementAt(4);
            } else {
                cachedNetworkCode = "";
            }
        }
        return cachedNetworkCode;
    }

    /**
     * Converts Calendar.HOUR and AM_PM to 0 to 23, so 12 AM gives 0 and
     * 12 PM gives 12.
     */
    private static int currentHour() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR);
        // Calendar.HOUR reports noon as 0, so PM with 0 is set to 12 first. The next step then
        // leaves it at 12, while 1 PM becomes 13.
        if (hour == 0 && cal.get(Calendar.AM_PM) == Calendar.PM) {
            hour = 12;
        }
        if (cal.get(Calendar.AM_PM) == Calendar.PM && hour < 12) {
            hour += 12;
        }
        if (hour >= 24) {
            hour -= 24;
        }
        return hour;
    }

    /**
     * Sets nightFlag from codeTable[10]. Mode 0 chooses by the clock, with hours 6 to 17 as day;
     * mode 2 forces night; any other value forces day. applyColorMode runs when nightFlag changes
     * or while lastNightState is still false, and a repeat call in the same state returns early.
     * The method returns true for day and false for night, and a missing or short table returns
     * true with no change. Example: mode 0 at 20:00 with both flags false sets nightFlag, applies
     * night colors and returns false; a call at 21:00 then returns false at once.
     */
    public static boolean updateNightMode() {
        if (ConstantTables.codeTable == null || ConstantTables.codeTable.length < 11) {
            return true;
        }
        int mode = ConstantTables.codeTable[10];
        if (mode == 0) {
            int hour = currentHour();
            if (hour >= 6 && hour < 18) {
                if (!nightFlag && lastNightState) {
                    return true;
                }
                lastNightState = false;
                nightFlag = false;
            } else {
                if (nightFlag) {
                    return false;
                }
                nightFlag = true;
            }
        } else if (mode == 2) {
            if (!nightFlag) {
                nightFlag = true;
            } else if (lastNightState) {
                return false;
            }
        } else if (nightFlag) {
            nightFlag = false;
        } else if (lastNightState) {
            return true;
        }
        PrefStore.applyColorMode(nightFlag);
        lastNightState = true;
        if (nightFlag) {
            return false;
        }
        return true;
    }

    public final String getNavigationUrl() {
        return PrefStore.getAudRecordVersion();
    }

    public final String getToken() {
        return PrefStore.getCityVersion();
    }

    public final String getBuildInfo() {
        return PrefStore.clientVersion;
    }

    public final String getRouteName() {
        return PrefStore.getServerResourceVersion();
    }

    public final String getNotice() {
        return PrefStore.getServerParamVersion();
    }

    public final String getNavigationMode() {
        String navMode = "NAV_TTX";
        return navMode;
    }
}
