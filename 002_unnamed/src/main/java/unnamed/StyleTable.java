/*
 * Keeps static map style tables: per-level road colors and widths, per-type colors, zoom scales
 * and per-level zoom bases, plus a few UI colors. The load methods overwrite entries from
 * hashtables keyed by Integer ids, keeping the defaults for missing keys and truncating values to
 * int. The lookup methods clamp their index into the table, so out-of-range types or levels fall
 * back to the first or last entry.
 */
package unnamed;

import java.util.Hashtable;

public final class StyleTable {
    public static int currentMode = 0;
    public static int maxLevel = 15;
    public static int levelCount = 6;
    public static byte[] levelIds = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Indexed in parallel with levelIds; loadLevelTable and getColorForKey rely on this alignment.
     */
    public static int[] levelColors = {-3355444, -934365, -934365, -13210, -13210, -13210, -13210};
    public static int[] levelWidths = {6, 6, 4, 2, 6, 6, 6};
    public static int daySpeedLimit = 250;
    public static int nightSpeedLimit = 100;
    /**
     * colorKeys[i] names colorValues[i]. The keys start at 10, which getColorForType subtracts.
     */
    public static byte[] colorKeys = {10, 11, 12, 13, 14, 15, 16, 17, 18};
    public static int[] colorValues = {-947933, -16776961, -16776961, -16711936, -8355712, -16776961, -16776961, -16776961, -855353};
    public static final int[] zoomScales = {65, 130, 260, 520, 1040};
    private static final int[] zoomSteps = {1, 1, 1, 2, 3};
    private static final int[] zoomBaseX = {502, 243, 318, 500, 1080};
    private static final int[] zoomBaseY = {250, 331, 293, 306, 632};
    private static final int[] zoomBaseZ = {66, 91, 94, 37, 134};
    public static int colorText = -6710887;
    public static int colorBackground = -15696108;
    public static int colorSelected = -855353;
    public static int colorWhite = 16777215;
    public static int colorHighlight = 255;
    public static String[] roadTypeNames = {"无名路", "路口", "左转专用道", "右转专用道"};

    /**
     * Each value is a long array whose first element becomes that level's color and whose second
     * becomes its width.
     */
    public static void loadLevelTable(Hashtable hashtable) {
        if (hashtable != null) {
            for (int i = 0; i < levelIds.length; i++) {
                long[] values = (long[]) hashtable.get(new Integer(levelIds[i]));
                if (values != null) {
                    levelColors[i] = (int) values[0];
                    levelWidths[i] = (int) values[1];
                }
            }
        }
    }

    public static void loadColorTable(Hashtable hashtable) {
        if (hashtable != null) {
            for (int i = 0; i < colorKeys.length; i++) {
                Long value = (Long) hashtable.get(new Integer(colorKeys[i]));
                if (value != null) {
                    colorValues[i] = (int) value.longValue();
                }
            }
        }
    }

    /**
     * Keys 18, 19 and 20 set colorText, colorBackground and colorSelected.
     */
    public static void loadColors(Hashtable hashtable) {
        if (hashtable != null) {
            Long background = (Long) hashtable.get(new Integer(18));
            if (background != null) {
                colorText = (int) background.longValue();
            }
            Long bg = (Long) hashtable.get(new Integer(19));
            if (bg != null) {
                colorBackground = (int) bg.longValue();
            }
            Long txt = (Long) hashtable.get(new Integer(21));
            if (txt != null) {
                txt.longValue();
            }
            Long sel = (Long) hashtable.get(new Integer(20));
            if (sel != null) {
                colorSelected = (int) sel.longValue();
            }
        }
    }

    public static void setHighlightColors(int selected, int highlight) {
        colorWhite = selected;
        colorHighlight = highlight;
    }

    /**
     * Levels 0 and 1 map to 1, levels 2 to 6 map to 2, and any other level maps to 1, so the zoom
     * getters below read only index 1 or 2.
     */
    private static int levelIndex(int level) {
        if (level == 0 || level == 1) {
            return 1;
        }
        if (level == 2 || level == 3 || level == 4 || level == 5 || level == 6) {
            return 2;
        }
        return 1;
    }

    /**
     * Levels outside 2 to 6 give 1, and flag forces 2. Otherwise day mode compares speedLimit with
     * daySpeedLimit and night mode with nightSpeedLimit. With the defaults, level 3 at 120 gives 2
     * at night and 1 by day.
     */
    public static int resolveLevel(int level, int speedLimit, boolean useDaySpeed, boolean flag) {
        if (level == 0 || level == 1) {
            return 1;
        }
        if (level != 2 && level != 3 && level != 4 && level != 5 && level != 6) {
            return 1;
        }
        if (flag) {
            return 2;
        }
        if (useDaySpeed || speedLimit >= nightSpeedLimit) {
            return useDaySpeed ? (speedLimit >= daySpeedLimit ? 2 : 1) : 2;
        }
        return 1;
    }

    public static int getBaseX(int level) {
        int idx = levelIndex(level);
        return zoomBaseX[idx];
    }

    public static int getBaseY(int level) {
        int idx = levelIndex(level);
        return zoomBaseY[idx];
    }

    public static int getBaseZ(int level) {
        int idx = levelIndex(level);
        return zoomBaseZ[idx];
    }

    public static int getZoomStep(int level) {
        int idx = levelIndex(level);
        return zoomSteps[idx];
    }

    /**
     * Clamps scale into 0 to 4, so -1 gives 65 and 7 gives 1040.
     */
    public static int getZoomScale(int scale) {
        if (scale < 0) {
            return zoomScales[0];
        }
        if (scale >= 5) {
            return zoomScales[4];
        }
        return zoomScales[scale];
    }

    /**
     * Subtracts the first key, 10, and clamps the result into the table. Type 12 reads
     * colorValues[2], and type 3 reads the first entry.
     */
    public static int getColorForType(byte type) {
        int idx = type - colorKeys[0];
        if (idx < 0) {
            idx = 0;
        } else if (idx > colorValues.length - 1) {
            idx = colorValues.length - 1;
        }
        return colorValues[idx];
    }

    /**
     * With the default levelIds, the first id is 0, so the key itself is the index, clamped to 0
     * to 6.
     */
    public static int getColorForKey(byte key) {
        int idx = key - levelIds[0];
        if (idx < 0) {
            idx = 0;
        } else if (idx > levelColors.length - 1) {
            idx = levelColors.length - 1;
        }
        return levelColors[idx];
    }

    public static int getWidthForType(byte type) {
        int idx = type - levelIds[0];
        if (idx < 0) {
            idx = 0;
        } else if (idx > levelWidths.length - 1) {
            idx = levelWidths.length - 1;
        }
        return levelWidths[idx];
    }

    /**
     * Type 3 takes half the width of type 1 above zoom 100 and half that of type 2 otherwise,
     * which is 3 or 2 with the defaults. Types above 3 use type 0's width, and the rest use their
     * own.
     */
    public static int getZoomWidth(byte type, int zoom) {
        return type == 3 ? (zoom > 100 ? getWidthForType((byte) 1) >> 1 : getWidthForType((byte) 2) >> 1) : getWidthForType(type > 3 ? 0 : type);
    }
}
