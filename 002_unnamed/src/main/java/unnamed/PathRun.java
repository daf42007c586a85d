/*
 * One leg of a route. parse reads a type-3 TxNode section into header values, three alert nodes
 * and segment ids from 4-byte binary entries. applyUpdate later resolves the ids into Polyline
 * records and the node ids into labels through AppConfig2, then sums the segment lengths and
 * derives alert thresholds and speed limits. The applied flag makes that work happen once until
 * reset clears it. The guidance code reads the thresholds and sets the alerted flags so that each
 * alert plays only once.
 */
package unnamed;

public final class PathRun {
    public Polyline[] segments;
    public Integer[] segmentIds;
    /**
     * Default -1; parse always replaces startIndex, and sets endIndex to null when the section
     * holds -1.
     */
    public Integer startIndex = new Integer(-1);
    public Integer endIndex = new Integer(-1);
    public String streetName;
    public String nextStreetName;
    public int distance;
    public int turnType;
    public byte kind;
    public int speed;
    public byte priority;
    public boolean loaded = false;
    public int startTime;
    public int totalLength;
    public int offset;
    public int gap;
    public int reserve;
    public int spare;
    public int tolerance;
    public byte scale;
    public byte farSlack;
    public int farThreshold;
    public byte nearSlack;
    public int nearThreshold;
    public byte wideSlack;
    public int wideThreshold;
    public boolean outerAlerted;
    public boolean farAlerted;
    public boolean nearAlerted;
    public int refreshDistance;
    public int maxSpeed;
    public boolean widened;
    public TxNode alertInner;
    public TxNode alertMiddle;
    public TxNode alertOuter;
    public boolean applied;
    private int cachedFirstSegmentId;
    /** The bounds of the run's points (latitudes minX..maxX, longitudes minY..maxY), once hasBounds. */
    public boolean hasBounds;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;

    public final void applyUpdate(AppConfig2 settings, boolean isHighway) {
        if (applied) {
            return;
        }
        // A null endIndex, from a section end of -1, skips the end label below.
        if (startIndex != null) {
            setStart(startIndex, settings.getLabel(startIndex));
        }
        if (endIndex != null) {
            setEnd(endIndex, settings.getLabel(endIndex));
        }
        // parse leaves segmentIds null when the section has no binary payload; such a run keeps
        // its segments null, as callers test before they read segments[0].
        Polyline[] segs = segmentIds == null ? null : new Polyline[segmentIds.length];
        for (int i = 0; segs != null && i < segs.length; i++) {
            segs[i] = settings.readRecord(segmentIds[i]);
            if (null == segs[i]) {
                // A missing record returns before applied is set, so segments stay as they were
                // and a later call tries again.
                return;
            }
            if (segs[i].startNodeId != null) {
                segs[i].setStart(segs[i].startNodeId, settings.getLabel(segs[i].startNodeId));
            }
            if (segs[i].endNodeId != null) {
                segs[i].setEnd(segs[i].endNodeId, settings.getLabel(segs[i].endNodeId));
            }
        }
        setSegments(segs);
        computeThresholds();
        computeSpeedLimits(isHighway);
        applied = true;
    }

    public final void reset() {
        segments = null;
        applied = false;
    }

    private void setSegments(Polyline[] segments) {
        this.segments = segments;
        if (segments != null) {
            // Without segments, totalLength keeps its earlier value.
            totalLength = 0;
            for (int i = 0; i < segments.length; i++) {
                totalLength += segments[i].length;
            }
        }
    }

    private void setStart(Integer startNodeId, String startLabel) {
        startIndex = startNodeId;
        streetName = startLabel;
    }

    private void setEnd(Integer endNodeId, String endLabel) {
        nextStreetName = endLabel;
        endIndex = endNodeId;
    }

    public static PathRun parse(TxNode section) {
        if (section == null) {
            return null;
        }
        int SECTION_TYPE_PATH = 3;
        // A section of any other type, or a null section, yields null.
        if ((int) section.getValue(0) != SECTION_TYPE_PATH) {
            return null;
        }
        PathRun pathRun = new PathRun();
        pathRun.distance = (int) section.getValue(1);
        pathRun.turnType = (int) section.getValue(2);
        pathRun.kind = (byte) (int) section.getValue(3);
        pathRun.speed = (int) section.getValue(4);
        pathRun.startIndex = new Integer((int) section.getValue(5));
        int end = (int) section.getValue(6);
        pathRun.endIndex = end == -1 ? null : new Integer(end);
        pathRun.priority = (byte) (int) section.getValue(7);

        if (section.getChildCount() > 0) {
            TxNode alts = section.getChild(0);
            // When the alert node has children, the first three are taken in order as inner,
            // middle and outer alerts.
            if (alts.getChildCount() > 0) {
                pathRun.alertInner = alts.getChild(0);
                pathRun.alertMiddle = alts.getChild(1);
                pathRun.alertOuter = alts.getChild(2);
            }
        }

        // the binary payload holds one 4-byte segment id per entry
        int AnchorLengthBytes = 4;
        if (section.binary != null && section.binary.length > 0) {
            // Trailing bytes short of 4 are ignored, so 10 bytes give 2 ids.
            int AnchorCount = section.binary.length / AnchorLengthBytes;
            pathRun.segmentIds = new Integer[AnchorCount];
            for (int slot = 0; slot < AnchorCount; slot++) {
                pathRun.segmentIds[slot] = new Integer(ByteUtil.readInt(section.binary, slot * AnchorLengthBytes));
            }
        }
        return pathRun;
    }

    public final int longitudeScale() {
        // 0 doubles as "not yet computed", so a scale factor of 0 is recomputed on every call.
        if (cachedFirstSegmentId == 0) {
            cachedFirstSegmentId = ByteUtil.scaleFactor(segments[0].getX(0));
        }
        return cachedFirstSegmentId;
    }

    public final int[] getSegmentLengths(int index) {
        return segments[index].lengths;
    }

    public final void computeSpeedLimits(boolean isHighway) {
        int[] st = AppConfig2.getInstance().ids;

        int prefHigh = st[31];
        int saferMin = st[19];
        int roadFloor = st[26];
        int defaultRoadMax = st[18];
        int level4SpeedLimit = st[30];

        // Scaled by st[22] / 1024, e.g. distance 512 with st[22] = 2 gives 10; that is capped by
        // st[19] and raised to st[26], then st[31] is added.
        int limit = distance * 10 * st[22] >> 10;

        int baseCap = Math.min(limit, saferMin);
        int target = prefHigh + Math.max(baseCap, roadFloor);

        if (isHighway) {
            // Highways triple the target up to st[18], and kind 1 always takes st[18].
            target = Math.min(target * 3, defaultRoadMax);
        }
        if (kind == 1) {
            target = defaultRoadMax;
        }

        // Scaled by st[30] / 1024 and capped at 90.
        int cap = target * 10 * level4SpeedLimit >> 10;
        if (cap > 90) {
            cap = 90;
        }
        tolerance = target;
        scale = (byte) st[24];
        maxSpeed = cap;
    }

    private void computeThresholds() {
        int[] settings = AppConfig2.getInstance().ids;

        // Each value is the larger of a fixed setting and a per-speed factor times speed, divided
        // by 8192: for example, 409600 against 8192 * 60 = 491520 gives 60.
        int farBase = Math.max(settings[4], settings[5] * speed);
        farBase >>= 13;

        int nearBase = Math.max(settings[0], settings[1] * speed);
        nearBase >>= 13;

        byte nearSl = (byte) (Math.max(settings[2], settings[3] * speed) >> 13);
        byte farSl = (byte) (Math.max(settings[8], settings[9] * speed) >> 13);

        if (kind == 2) {
            farSl += settings[13];
        }

        // When both settings 6 and 7 are non-zero, they replace the far base and shift both
        // slacks.
        if (settings[6] != 0 && settings[7] != 0) {
            farBase = Math.max(settings[6], settings[7] * speed) >> 13;
            farSl += settings[14];
            nearSl += settings[15];
        }

        int wideBase = Integer.MAX_VALUE;
        byte wideSl = Byte.MAX_VALUE;

        // The wide threshold stays at the maximum value unless settings 10 and 12 are both set, in
        // which case it extends the far values.
        if (-1 != settings[10] && -1 != settings[12]) {
            wideBase = farBase + settings[10];
            wideSl = (byte) (farSl + settings[12]);
        }

        nearThreshold = nearBase;
        nearSlack = nearSl;
        wideThreshold = wideBase;
        wideSlack = wideSl;
        farThreshold = farBase;
        farSlack = farSl;
    }
}
