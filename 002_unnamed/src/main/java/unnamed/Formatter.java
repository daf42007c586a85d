/*
 * Turns distances and durations into display strings with fixed-point multiply-and-shift
 * arithmetic in place of division, and picks the unit set through ConstantTables.codeTable[1]. It
 * also limits how often a refresh is allowed, through one shared timestamp.
 */
package unnamed;

public final class Formatter {


    /**
     * scaleFactors, offsets, shifts and both name arrays are indexed by the same idx; entry 0
     * holds the km and m names.
     */
    public static final int[] scaleFactors = {9119, 29919};

    public static final int[] offsets = {50, 264};

    public static final int[] shifts = {164, 31};

    public static final String[] distanceUnitNames = {"km", "\u82f1\u91cc"};
    public static final String[] shortUnitNames = {"m", "\u82f1\u5c3a"};

    private static long lastRefreshMillis = 0;

    static {
        int[] speedScales = {12976, 8064};
        String[] speedUnitNames = {"kph", "mph"};
    }


    /**
     * idx picks the entry from each table, so ConstantTables.codeTable[1] must be 0 or 1. The
     * distance is in 1/100000 degree of latitude (about 1.11 m), which scaleFactors turns into
     * metres or feet: 1000 with idx 0: 1000*9119>>13 = 1113 m, which is above 500, so
     * (1113+50)*164>>14 = 11, printed as "1.1km".
     */
    public static String formatDistance(long meters) {
        StringBuffer buffer = new StringBuffer();
        boolean aboveK = false;
        int idx = ConstantTables.codeTable[1];

        long kilos = (meters * scaleFactors[idx]) >> 13;
        if (kilos > 500) {
            aboveK = true;
            kilos += offsets[idx];
            kilos = (kilos * shifts[idx]) >> 14;
        }

        if (aboveK) {
            String ds = "" + kilos;
            // After the second scaling, kilos is in tenths of a unit, so its last digit becomes
            // the decimal and the rest the whole part; 7 prints as "0.7".
            if (kilos > 9) {
                buffer.append(ds.substring(0, ds.length() - 1));
            } else {
                buffer.append("0");
            }
            // From 200 tenths on the decimal is dropped, so 250 prints as "25".
            if (kilos < 200) {
                buffer.append(".");
                buffer.append(ds.charAt(ds.length() - 1));
            }
            buffer.append(distanceUnitNames[idx]);
        } else {
            buffer.append(kilos);
            buffer.append(shortUnitNames[idx]);
        }
        return buffer.toString();
    }

    /**
     * total*137>>13 is about total/60, rounded down, and any total from 1 to 59 still shows one
     * minute. For 3600, 3600*137>>13 = 60 minutes, then hours = 60*137>>13 = 1 and minutes become
     * 0, giving "01h 00m". Above 24 hours only "N h" is returned.
     */
    public static String formatDuration(int total) {
        int minutes = 0;
        int hours = 0;

        if (total > 0) {
            minutes = 1;
        }
        if (total >= 60) //-- minutes and hours
        {
            minutes = (total * 137) >> 13;

            if (minutes >= 60) {
                hours = (minutes * 137) >> 13;
                minutes = Math.max(0, minutes - (hours * 60));
            }
            if (hours > 24) {
                return new StringBuffer().append(hours).append(" h").toString();
            }
        }
        return new StringBuffer().append("").append((hours < 10) ? "0" : "")
                .append(hours)
                .append("h")
                .append((minutes < 10) ? " 0" : "")
                .append(minutes)
                .append("m")
                .toString();
    }

    /**
     * Returns true at most once per 5000 ms. The first call is always true because the timestamp
     * starts at 0, and a refused call does not move the timestamp.
     */
    public static boolean allowRefresh() {
        if (System.currentTimeMillis() - lastRefreshMillis < 5000) {
            return false;
        }
        lastRefreshMillis = System.currentTimeMillis();
        return true;
    }

}
