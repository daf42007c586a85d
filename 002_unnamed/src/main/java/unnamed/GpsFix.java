/*
 * Holds one position fix and builds it either from parsed sentence text or from raw values. The
 * string constructor fills time, validity, coordinates, speed and course from a comma-separated
 * sentence, and parseRecord then adds quality, hdop and altitude from a second sentence into the
 * same object. Coordinates are whole degrees times 100000. tileX and tileY are derived from speed
 * and heading by splitTile, and packTile combines them back into the speed field. Parse failures
 * are caught and leave the fix marked invalid instead of throwing.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class GpsFix {
    public long fixTime = 0L;
    /**
     * Wall-clock milliseconds, taken at construction (or copied) and again in setFields; fixTime
     * instead comes from the parsed data.
     */
    public long receivedAt = 0L;
    public int latitude = 0;
    public int longitude = 0;
    public int tileX;
    public int tileY;
    public int speed = 0;
    public int heading = 0;
    /**
     * These fields hold -1 until filled, and the parsers return -1 when a field cannot be read.
     */
    public byte quality = -1;
    public int altitude = -1;
    public int hdop = -1;
    public boolean valid = false;
    public byte status = 0;
    public boolean synthetic = false;

    public GpsFix() {
        receivedAt = System.currentTimeMillis();
    }

    /**
     * Copies every field except status, and always marks the copy synthetic whatever the source's
     * flag was.
     */
    public GpsFix(GpsFix other) {
        receivedAt = other.receivedAt;
        fixTime = other.fixTime;
        latitude = other.latitude;
        longitude = other.longitude;
        speed = other.speed;
        heading = other.heading;
        altitude = other.altitude;
        hdop = other.hdop;
        valid = other.valid;
        tileX = other.tileX;
        tileY = other.tileY;
        quality = other.quality;
        synthetic = true;
    }

    public GpsFix(long fixTime, int latitude, int longitude, int speed, int heading, int altitude, int hdop, boolean synthetic) {
        receivedAt = System.currentTimeMillis();
        setFields(fixTime, latitude, longitude, speed, heading, altitude, hdop);
        this.synthetic = synthetic;
    }

    public GpsFix(long fixTime, int latitude, int longitude, int speed, int heading, int altitude, int hdop) {
        this(fixTime, latitude, longitude, speed, heading, altitude, hdop, false);
    }

    /**
     * Marks the fix valid unconditionally; altitudes of zero or below become -1, and the tile
     * fields are recomputed from the new speed and heading.
     */
    private void setFields(long fixTime, int latitude, int longitude, int speed, int heading, int altitude, int hdop) {
        receivedAt = System.currentTimeMillis();
        this.fixTime = fixTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
        this.heading = heading;
        this.altitude = altitude;
        if (this.altitude <= 0) {
            this.altitude = -1;
        }
        this.hdop = hdop;
        splitTile();
        valid = true;
    }

    /**
     * Overwrites speed with the combined tile value, so speed no longer holds a parsed speed after
     * this call.
     */
    public final long packTile() {
        speed = ByteUtil.combine(tileX, tileY);
        return speed;
    }

    public final void splitTile() {
        tileX = (int) ByteUtil.extractX((long) speed, heading);
        tileY = (int) ByteUtil.extractY((long) speed, heading);
    }

    /**
     * Passes fixTime, latitude, longitude, speed, heading, status and hdop to setValue in that
     * order; quality, altitude and the tile fields are not included.
     */
    public static TxNode toNode(GpsFix fix) {
        TxNode node = new TxNode();
        node.setValue(fix.fixTime);
        node.setValue((long) fix.latitude);
        node.setValue((long) fix.longitude);
        node.setValue((long) fix.speed);
        node.setValue((long) fix.heading);
        node.setValue((long) fix.status);
        node.setValue((long) fix.hdop);
        return node;
    }

    /**
     * Drops everything up to the first comma, requires a '*' somewhere, then splits off at most 12
     * comma-terminated fields; text after the last comma is not stored. Fields used: 0 time, 1
     * status flag, 2-3 latitude and hemisphere, 4-5 longitude and direction, 6 speed, 7 course, 8
     * date. A short sentence leaves null entries, whose use throws and marks the fix invalid.
     */
    public GpsFix(String sentence) {
        try {
            int commaIdx = 0;
            if ((commaIdx = sentence.indexOf(',')) != -1) {
                sentence = sentence.substring(commaIdx + 1);
            }
            int starIdx;
            if ((starIdx = sentence.indexOf('*')) == -1) {
                return;
            }
            String[] parts = new String[12];
            int idx = 0;
            while (sentence != null && idx < 12 && (commaIdx = sentence.indexOf(44)) != -1) {
                parts[idx] = sentence.substring(0, commaIdx).trim();
                sentence = sentence.substring(commaIdx + 1);
                idx++;
            }
            fixTime = parseDateTime(parts[0], parts[8]);
            valid = parseValid(parts[1]);
            latitude = parseCoordinate(parts[2], parts[3]);
            longitude = parseCoordinate(parts[4], parts[5]);
            speed = parseSpeed(parts[6]);
            heading = parseCourse(parts[7]);
            splitTile();
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Splits the same way as the string constructor but keeps up to 15 fields and sets only
     * quality, hdop and altitude; time, position and valid stay as they were unless an exception
     * sets valid to false.
     */
    public final void parseRecord(String sentence) {
        if (sentence == null || sentence.length() <= 0) {
            return;
        }
        try {
            Object obj = null;
            int commaIdx = 0;
            int starIdx;
            if ((commaIdx = sentence.indexOf(',')) != -1) {
                sentence = sentence.substring(commaIdx + 1);
            }
            if ((starIdx = sentence.indexOf('*')) == -1) {
                return;
            }
            String[] parts = new String[15];
            int idx = 0;
            while (sentence != null && idx < 15 && (commaIdx = sentence.indexOf(44)) != -1) {
                parts[idx] = sentence.substring(0, commaIdx).trim();
                sentence = sentence.substring(commaIdx + 1);
                idx++;
            }
            // Fields 6 to 8 are the satellite count, kept as quality, hdop and altitude; only the
            // first 15 fields are read.
            quality = Byte.parseByte(parts[6]);
            hdop = parseHdop(parts[7]);
            altitude = parseAltitude(parts[8]);
            if (altitude <= 0) {
                altitude = -1;
            }
        } catch (Exception e) {
            valid = false;
        }
    }

    /**
     * Builds a UTC time from hhmmss and ddmmyy text, taking the year as 2000 plus the two digits
     * and dropping any fractional seconds; an empty time or date gives -1.
     */
    private static long parseDateTime(String time, String date) {
        if (time.length() == 0 || date.length() == 0) {
            return -1L;
        }
        int dotIdx;
        if ((dotIdx = time.indexOf(".")) != -1) {
            time = time.substring(0, dotIdx);
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int day = Integer.parseInt(date.substring(0, 2));
        int month = Integer.parseInt(date.substring(2, 4)) - 1;
        int year = Integer.parseInt(date.substring(4, 6)) + 2000;
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(2, 4));
        int second = Integer.parseInt(time.substring(4, 6));
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        Date d = cal.getTime();
        // Hundredths of a second since the epoch, not milliseconds.
        return d.getTime() / 10L;
    }

    private static boolean parseValid(String flag) {
        if (flag.equals("A")) {
            return true;
        }
        return false;
    }

    /**
     * Converts ddmm.mmmm or dddmm.mmmm into degrees times 100000, negated for W and S. Example:
     * 4807.038 with N becomes 4807.03800, degrees 48, minute digits 070380 parse to 70380, divided
     * by 6 gives 11730, result 4811730.
     */
    private static int parseCoordinate(String value, String dir) {
        if (value.length() == 0 || dir.length() == 0) {
            return -1;
        }
        // The padding lets a two-digit fraction supply the four fraction digits read below; a
        // shorter fraction makes the substring throw.
        value = value + "00";
        int dotIdx;
        // At least one degree digit must precede the two minute digits, otherwise the result is
        // -1.
        if ((dotIdx = value.indexOf(".")) < 3) {
            return -1;
        }
        // degrees scaled by 100000, minutes converted to the same scale
        int hemisphere = Integer.parseInt(value.substring(0, dotIdx - 2));
        long minutes = Long.parseLong(value.substring(dotIdx - 2, dotIdx) +
                value.substring(dotIdx + 1, dotIdx + 5));
        // Minutes times 10000 divided by 6 equals degrees times 100000, since one minute is a
        // sixtieth of a degree.
        minutes /= 6L;
        int result = (int) (hemisphere * 1000 * 100 + minutes);
        if (dir.toUpperCase().equals("W") || dir.toUpperCase().equals("S")) {
            result = -result;
        }
        return result;
    }

    /**
     * Reads the value in tenths through normalizeNumber and scales by 3786/8192. Example: 12.34
     * becomes 123, and 123 * 3786 >> 13 = 56.
     */
    private int parseSpeed(String value) {
        if (value.length() == 0) {
            return -1;
        }
        int result = Integer.parseInt(normalizeNumber(value));
        return result * 3786 >> 13;
    }

    private int parseCourse(String value) {
        if (value.length() == 0) {
            return -1;
        }
        // Tenths to whole units: 123.45 normalizes to 1234 and returns 123.
        int result = Integer.parseInt(normalizeNumber(value));
        return result / 10;
    }

    /**
     * Keeps one fractional digit and halves the result: 1.25 gives 12 >> 1 = 6. Without a dot both
     * parts stay empty, parsing fails and -1 is returned.
     */
    private static int parseHdop(String value) {
        try {
            int dotIdx = value.indexOf(".");
            String whole = "";
            String frac = "";
            if (dotIdx != -1) {
                whole = value.substring(0, dotIdx);
                frac = value.substring(dotIdx + 1, value.length() < dotIdx + 2 ? value.length() : dotIdx + 2);
            }
            int result = Integer.parseInt(whole + frac);
            return result >> 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Drops any fraction, so 545.4 gives 545; text that does not parse gives -1.
     */
    private static int parseAltitude(String value) {
        try {
            int dotIdx = value.indexOf(".");
            if (dotIdx != -1) {
                value = value.substring(0, dotIdx);
            }
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Truncates to one digit after the dot and removes the dot, giving the number in tenths: 12.34
     * becomes 123, 5.6 becomes 56, and 7 stays 7.
     */
    private static String normalizeNumber(String value) {
        int dotIdx;
        if ((dotIdx = value.indexOf(".")) != -1 && value.length() - dotIdx > 2) {
            value = value.substring(0, dotIdx + 2);
        }
        String result = "";
        for (int i = value.length() - 1; i >= 0; i--) {
            if (value.charAt(i) != '.') {
                result = value.charAt(i) + result;
            }
        }
        return result;
    }
}
