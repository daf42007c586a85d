/*
 * Places road names along projected polylines without overlap. placeLabel hands a label's name and
 * points to tryPlace, which cleans the path in place: it drops near-duplicate points, cuts at
 * sharp turns and reverses the path so text is not upside down. placeGlyphs then lays one point
 * and angle per character along it. A row-major boolean grid of mapWidth by mapHeight cells
 * records space taken by earlier labels, and placedNames keeps the names already placed so each is
 * drawn once, ignoring case. reset must run before placing, because it sizes and clears the grid,
 * clears the names and supplies the font metrics used for widths.
 */
package unnamed;

import java.util.Vector;

public final class RoadLabeler {
    public static int X_INDEX = 0;
    public static int Y_INDEX = 1;
    public static int ANGLE_INDEX = 2;
    public int mapWidth = 100;
    public int mapHeight = 100;
    /**
     * One cell per map pixel, indexed y * mapWidth + x; null until the first reset.
     */
    public boolean[] occupied = null;
    private OverlayPainter metrics;
    public Vector placedNames = new Vector();
    
    public final void placeLabel(RoadLabel l2) {
        tryPlace(l2.name, l2.name, l2.translatedPoints, l2);
    }
    
    private void tryPlace(String mapName, String art, Vector path2, RoadLabel l2) {
        //if no name return;
        if (art == null || path2 == null || path2.size() <= 1) return;
        // dont place duplicate names
        for(int i = 0; i < placedNames.size(); i++) {
            // Matching uses mapName, not the shortened text, so a name placed after suffix
            // stripping still blocks its full form.
            if (mapName.equalsIgnoreCase((String)placedNames.elementAt(i))) return;
        }
        // These steps mutate the vector passed in, so the label's translatedPoints change as well.
        removeDuplicates(path2);
        trimPath(path2);
        // trimPath can leave a single point; pathLength is then 0, so any non-empty text falls
        // through to the suffix branch.
        if (path2.size() < 1) return;
        int pathLen = pathLength(path2);
        int strLen = textWidth(art);
        orientPath(path2);
            // Text must be strictly shorter than the path; an equal length counts as too long.
            if (strLen < pathLen) {
                if (placeGlyphs(art, path2, pathLen, strLen, l2))
                    placedNames.addElement(mapName);
            } else {
                // too long for the path: drop a street suffix and try again
                String art2 = art.toUpperCase();
                // The retry uses the upper-cased text minus its last word, e.g. "Main St" becomes
                // "MAIN". The recursion runs the cleanup again on the already cleaned path and
                // stops once no listed suffix remains.
                if (art2.endsWith(" AVE") || art2.endsWith(" RD")
                        || art2.endsWith(" ST") || art2.endsWith(" LN")
                        || art2.endsWith(" WAY"))
                    tryPlace(mapName, art2.substring(0, art2.lastIndexOf(' ')), path2, l2);
            }
    }

    // try to remove double backs.
    private void trimPath(Vector path2) {
        // too small, bail
        if (path2.size() <= 2) return;
        
        int angle = 0;
        int firstRevPt = 0, lastRevPt = 0;
        int distance = 0;
        int lastPt = 0;
        boolean foundReversal = false;
        // Walks segments i to i+1 and compares each bearing with the previous one. distance adds
        // up the length since the last reversal, and lastPt is the first point of that run. A
        // reversal ending a run of non-zero length records the run as lastRevPt..firstRevPt, so
        // the last such run wins.
        for(int i = 1; i < path2.size()-1; i++) {
            int[] p1 = (int[])path2.elementAt(i);
            int[] p2 = (int[])path2.elementAt(i+1);
            int newAngle = ByteUtil.bearing(p1[X_INDEX], p1[Y_INDEX], p2[X_INDEX], p2[Y_INDEX]);
            
            // start with the bearing and length of the first segment
            if (i == 1) {
                int[] pt0 = (int[])path2.elementAt(i-1);
                angle = ByteUtil.bearing(pt0[X_INDEX], pt0[Y_INDEX], p1[X_INDEX], p1[Y_INDEX]);
                distance += ByteUtil.distance(pt0[X_INDEX] - p1[X_INDEX], pt0[Y_INDEX] - p1[Y_INDEX]);
            }
            
            //check to see if we're within some tolerance of the opposite angle
            if (isNearOpposite(angle, newAngle)) {
                if (distance > 0) {
                    lastRevPt = lastPt;
                    firstRevPt = i;
                }
                distance = 0;
                // The reversing segment itself is not counted; the next run starts at its far end.
                lastPt = i+1;
                foundReversal = true;
            } else {
                //not a reversal, keep counting
                distance += ByteUtil.distance(p1[X_INDEX] - p2[X_INDEX], p1[Y_INDEX] - p2[Y_INDEX]);
            }
            angle = newAngle;
        }
        // Keeps points lastRevPt through firstRevPt. E.g. with six points and one reversal found
        // at i = 3 after a run from point 0, points 5 and 4 are removed and the path becomes
        // points 0..3.
        if (foundReversal) {
            // cut the path down to the stretch between the reversals
            for(int i = path2.size()-1; i > firstRevPt; i--) {
                path2.removeElementAt(i);
            }
            for(int i = 0; i < lastRevPt; i++) {
                path2.removeElementAt(0);
            }
        }
    }

    // true if angle1 is within 100 degrees of the opposite of angle2
    private static boolean isNearOpposite(int angle1, int angle2) {
        // The window runs from angle2 + 80 to angle2 + 280, both exclusive, so any turn of more
        // than 80 degrees either way counts. The branches handle where the window falls against
        // 360: e.g. angle2 = 300 gives 380..580, so angle1 must lie strictly between 20 and 220.
        int precision = 100;
        boolean isOpposite = false;
        
        int lowOpposite = angle2 + 180 - precision;
        int highOpposite = angle2 + 180 + precision;
        if (lowOpposite >= 360) {
            if (angle1 + 360 > lowOpposite && angle1 + 360< highOpposite)
                isOpposite = true;
        } else if (highOpposite < 360){
            if (angle1 > lowOpposite && angle1 < highOpposite)
                isOpposite = true;
        } else {
            if (angle1 > lowOpposite || angle1 < highOpposite-360)
                isOpposite = true;
            
        }
        return isOpposite;
    }
    
    /**
     * A point is dropped when both its x and its y are within 4 pixels of the point kept before
     * it. j-- tests the same kept point again against its new neighbour, so a cluster collapses to
     * its first point.
     */
    private static void removeDuplicates(Vector v) {
        int[] p1, p2;
        int xyTolerance = 5;
        //remove adjacent points closer than the tolerance
        for (int j = 0; j < v.size()-1; j++) {
            p1 = (int[])v.elementAt(j);
            p2 = (int[])v.elementAt(j+1);
            //quick bounding box method.
            if (Math.abs(p1[X_INDEX] - p2[X_INDEX]) < xyTolerance 
                    && Math.abs(p1[Y_INDEX] - p2[Y_INDEX]) < xyTolerance) {
                v.removeElementAt(j+1);
                j--;
            }
        }
    }
    
    /**
     * The summed differences telescope to first point minus last point, so only the endpoints
     * decide. A bearing from 166 to 344 triggers reversal. The vector must not be empty.
     */
    private static void orientPath(Vector v) {
        // sum the segment vectors and reverse the path if its overall direction
        // would make the label read upside down
        int[] p1 = (int[])v.elementAt(0);
        int[] p3;
        int xSum = 0;
        int ySum = 0;
        for (int i = 1; i < v.size(); i++) {
            p3 = (int[])v.elementAt(i);
            xSum += p1[X_INDEX] - p3[X_INDEX];
            ySum += p1[Y_INDEX] - p3[Y_INDEX];
            p1 = p3;
        }
        int dir = ByteUtil.bearing(0,0, xSum, ySum);
        boolean reverseMe = false;
        if (dir > (180-15) && dir < (360-15))
            reverseMe = true;
        
        if (reverseMe) {  // invert the order of the vector
            // Moving each element from index i to the front reverses the vector in place: [a,b,c]
            // becomes [b,a,c], then [c,b,a].
            for(int i = 1; i < v.size(); i++) {
                p1 = (int[])v.elementAt(i);
                v.removeElementAt(i);
                v.insertElementAt(p1, 0);
            }
        }
    }

    /**
     * Only the first character's position is interpolated on the path. Each later one steps from
     * the previous position: x by the character width through the cosine of the angle, and y by
     * the line height through the sine, with digit runs kept horizontal. The points are stored in
     * l2 and their cells claimed only if none of them touches occupied space; otherwise nothing
     * changes and the method returns false.
     */
    private boolean placeGlyphs(String str, Vector path2, int pathLen, int strLen, RoadLabel l2) {
        int[] p1, p2;
        int widthThusFar = 0; // path length walked before the current segment
        int j = 0; // counter for characters in string;
        // Half the spare length goes before the text so that it is centred; nextPlace is the
        // centre of the first character, measured from the start of the path.
        int acc = (pathLen - strLen) / 2; // padding before the label
        int nextPlace =acc + (metrics.charWidth(str.charAt(0))/2);
        int lastX = 0, lastY = 0;
        int digitX = 0;
        int lineWidth = metrics.getLineHeight();
        boolean inDigits = false;
        Vector points = new Vector();
        for (int i = 0; i < path2.size()-1; i++) {
            p1 = (int[])path2.elementAt(i);
            p2 = (int[])path2.elementAt(i+1);
            int distLeft = ByteUtil.distance(p1[X_INDEX] - p2[X_INDEX], p1[Y_INDEX] - p2[Y_INDEX]);
            // position of the next character inside this segment
            int offset = nextPlace - widthThusFar;
            int hdg = ByteUtil.bearing(p1[X_INDEX], p1[Y_INDEX], p2[X_INDEX], p2[Y_INDEX]);
            // rotate label angle to read from the right.  
            int angle = (hdg + 90) % 360;
            // The update sets widthThusFar so that the test reduces to offset < distLeft, and the
            // leftover offset carries into the next segment as offset - distLeft. E.g. distLeft 30
            // and offset 25, plus a step of 8, gives 33: this segment ends and the next starts
            // with offset 3.
            for (; widthThusFar + distLeft > nextPlace; widthThusFar = nextPlace - offset) {
                char c = str.charAt(j);
                // Zero in both lastX and lastY marks that no character has been placed yet.
                if (lastX == 0 && lastY == 0)  {
                    lastX = p1[X_INDEX] + ((p2[X_INDEX] - p1[X_INDEX]) * offset / distLeft);
                    lastY = p1[Y_INDEX] + ((p2[Y_INDEX] - p1[Y_INDEX]) * offset / distLeft);
                    // At a steep angle (between 45 and 135, or between 225 and 315) a leading
                    // digit is moved one character width left, and digitX keeps the x where the
                    // digit run began.
                    if (c >= '0' && c <= '9' && !inDigits) {
                        digitX = lastX;
                        inDigits = true;
                        if ( (angle > 45 && angle < 135) 
                             || (angle > 225 && angle < 315) ) { //first char is not on baseline. recalculate it
                            lastX -= metrics.charWidth(c);
                        }
                    }
                } else if (c >= '0' && c <= '9') {
                    // digits are kept on one horizontal line
                    if (inDigits) {
                        lastX = lastX + metrics.charWidth(c);
                    } else {
                        //first digit
                        lastX = lastX + Math.abs((int)ByteUtil.cosScaled((long)metrics.charWidth(c), angle));
                        char c2 = (j < str.length() - 1 ? str.charAt(j+1) : ' ');
                        if (c2 >= '0' && c2 <= '9') {
                            digitX = lastX;
                            if ( (angle > 45 && angle < 135) 
                                || (angle > 225 && angle < 315) ) { //first char is not on baseline. recalculate it
                                lastX -= metrics.charWidth(c);
                            }
                        }
                        // The line height is subtracted when the angle lies strictly between 90
                        // and 270, and added otherwise.
                        if (angle > 90 && angle < 270) { // reading right to left
                            lastY = lastY - (int)ByteUtil.sinScaled((long)lineWidth, angle);
                        } else {
                            lastY = lastY + (int)ByteUtil.sinScaled((long)lineWidth, angle);
                        }
                    }
                    inDigits = true;
                } else {
                    inDigits = false;
                    // After a digit run at a steep angle, x goes back to where the run started
                    // before it advances.
                    if (digitX > 0 && ((angle > 45 && angle < 135) 
                            || (angle > 225 && angle < 315))) {
                        lastX = digitX;
                    }
                    digitX = 0;
                    lastX = lastX + Math.abs((int)ByteUtil.cosScaled((long)metrics.charWidth(c), angle));
                    if (angle > 90 && angle < 270) { // reading right to left
                        lastY = lastY - (int)ByteUtil.sinScaled((long)lineWidth, angle);
                    } else {
                        lastY = lastY + (int)ByteUtil.sinScaled((long)lineWidth, angle);
                    }
                }
                int[] point = new int[3];
                point[X_INDEX] = lastX;
                point[Y_INDEX] = lastY;
                point[ANGLE_INDEX] = angle;
                points.addElement(point);
                if (j == str.length()-1) {
                    j++;
                    break;
                }
                // The step to the next centre is half the current width plus half the next, e.g.
                // widths 6 and 8 give 7.
                nextPlace = (metrics.charWidth(str.charAt(j+1))
                        + metrics.charWidth(str.charAt(j))) / 2;
                offset += nextPlace;
                j++;
            }
            // Every character is placed, so the remaining segments are skipped.
            if (j == str.length()) break;
            widthThusFar += distLeft;
        }
        if (!isOccupied(points)) {
            markOccupied(points);
            l2.pointSets = points;
            l2.modified = true;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Claims a 13 by 13 block centred on each point, clipped to the grid; points off the map claim
     * nothing. isOccupied tests exactly the same block, so the two must stay in step.
     */
    private void markOccupied(Vector points) {
        for(int i = 0; i < points.size(); i++) {
            int[] point = (int[])points.elementAt(i);
            int x = point[X_INDEX];
            int y = point[Y_INDEX];
            if (!isOutside(x, y)) {
                // clamp to the edges of the buffer
                int minX = x-6 > 0 ? x-6 : 0;
                int maxX = x+6 < mapWidth ? x+6 : mapWidth - 1;
                int minY = y-6 > 0 ? y-6 : 0;
                int maxY = y+6 < mapHeight ? y+6 : mapHeight - 1;
                for (int x1 = minX; x1 <= maxX; x1++) {
                    for (int y1 = minY; y1 <= maxY; y1++) {
                        occupied[y1*mapWidth + x1] = true;
                    }
                }
            }
        }
    }
    
    /**
     * Sum of segment lengths from ByteUtil.distance; 0 for fewer than two points.
     */
    private static int pathLength(Vector path2) {
        int[] p1, p2;
        int len = 0;
        for (int i = 0; i < path2.size()-1; i++) {
            p1 = (int[])path2.elementAt(i);
            p2 = (int[])path2.elementAt(i+1);
            len += ByteUtil.distance(p1[0] - p2[0], p1[1] - p2[1]);
        }
        return len;
    }

    
    /**
     * Sums per-character widths from the metrics set by reset.
     */
    private int textWidth(String str) {
        int len = 0;
        for (int i = 0; i < str.length(); i++)
            len += metrics.charWidth(str.charAt(i));
        return len;
    }

    /**
     * Returns true at the first set cell in any point's block; points outside the map never count
     * as collisions.
     */
    private boolean isOccupied(Vector points) {
        for(int i = 0; i < points.size(); i++) {
            int[] point = (int[])points.elementAt(i);
            int x = point[X_INDEX];
            int y = point[Y_INDEX];
            if (!isOutside(x, y)) {
                // clamp to the edges of the buffer
                int minX = x-6 > 0 ? x-6 : 0;
                int maxX = x+6 < mapWidth ? x+6 : mapWidth - 1;
                int minY = y-6 > 0 ? y-6 : 0;
                int maxY = y+6 < mapHeight ? y+6 : mapHeight - 1;
                for (int x1 = minX; x1 <= maxX; x1++) {
                    for (int y1 = minY; y1 <= maxY; y1++) {
                        if (occupied[y1*mapWidth + x1]) return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isOutside(int x, int y) {
        return x >= mapWidth || x < 0 || y < 0 || y >= mapHeight;
    }

    /**
     * The grid is reallocated only on the first call or when the size changes; otherwise the
     * existing array is cleared and reused.
     */
    public final void reset(int width, int height, OverlayPainter graphics2) {
        if (occupied == null || width != mapWidth || height != mapHeight) {
            mapWidth = width;
            mapHeight = height;
            occupied = new boolean[mapWidth * mapHeight];
        }
        for (int i = 0; i < width * height; i++) {
            occupied[i] = false;
        }
        metrics = graphics2;
        placedNames.removeAllElements();
    }


}
