package unnamed;

import java.util.Vector;

/**
 * Plain holder of public fields. enabled starts true and zoomLevel starts 1. Everything else
 * starts false, zero or null.
 */
public final class Reply {
    public boolean enabled                        = true;
    public boolean visible                        = false;
    public boolean dirty                         = false;
    public boolean locked                   = false;
    public boolean active                  = false;
    public int zoomLevel                            = 1;
    public int centerX;
    public int centerY;
    public int scrollX;
    public int scrollY;
    public int width;
    public int height;
    public int cursorX;
    public int cursorY;
    public int lastX;
    public int lastY;
    public long timestamp;
    public int retryCount;
    public int frameCount;
    public int selectedIndex;
    public int pageIndex;
    public PathSet provider;
    public Vector entries;
    public boolean hasRoute               = false;
    public boolean hasFix            = false;
    public boolean needsRedraw               = false;
    public boolean isOnline = false;
    public boolean isSaved              = false;
    public int priority;
    public int quality;
    public String label;
    public int routeId;
    public int sequence;
    public boolean isBusy        = false;
    public boolean isClosed        = false;
    public int totalCount;
    public Polyline routeLine;
    public String url;
    public String title;
    public String message;
    public int unit;
    /**
     * Static, so it is shared by every Reply.
     */
    public static boolean debugMode               = false;

    public Reply() {}
}
