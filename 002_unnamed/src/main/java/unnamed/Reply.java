package unnamed;

import java.util.Vector;

/**
 * A map frame request for TileLoader: view centre, zoom, heading and what to draw over the map.
 * Plain holder of public fields. cached starts true and priority starts 1. Everything else
 * starts false, zero or null.
 */
public final class Reply {
    public boolean cached                         = true;
    public boolean labelsEnabled                  = false;
    public boolean dirty                         = false;
    public int locked;
    public boolean active                  = false;
    public int priority                             = 1;
    public int centerX;
    public int centerY;
    public int posX;
    public int posY;
    public int viewX;
    public int viewY;
    public int startX;
    public int startY;
    public int viaX;
    public int viaY;
    public long timestamp;
    public int bearing;
    public int zoom;
    public int level;
    public int segmentIndex;
    public PathSet provider;
    public Vector shapes;
    public boolean hasRoute               = false;
    public boolean hasFix            = false;
    public boolean hasView               = false;
    public boolean hasPoint = false;
    public boolean isSaved              = false;
    public int pointX;
    public int pointY;
    public String label;
    public int routeId;
    public int sequence;
    public boolean tiled        = false;
    public boolean iconSwapped        = false;
    public int totalCount;
    public Polyline road;
    public String url;
    public String title;
    public String routeName;
    public int unit;
    public boolean routeMode;
    public boolean reverse;
    public boolean showCached;
    public boolean pointIsSign;
    public boolean noRoute;
    public int rawOffset;
    public int rawExtra;
    public boolean hideIcons;
    public String debugText;
    public boolean isLoaded;
    // written by the navigation screen and controller; no map code reads them
    public boolean params;
    public boolean showDetail;
    public boolean stale;
    public int scale;
    public int status;
    public int extra;
    public int extra2;
    public Vector segments;
    public boolean followMap;
    public boolean dimmed;
    public int direction;
    public String timeText;
    public String compassText;
    /**
     * Static, so it is shared by every Reply.
     */
    public static boolean lowDensity               = false;

    public Reply() {}
}
