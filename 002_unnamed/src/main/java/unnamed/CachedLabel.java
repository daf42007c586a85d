/*
 * Keeps a label's raw int[] points, builds a projected copy in translatedPoints and derives a
 * priority level from the projected third values. prepare must run before getPriority reflects the
 * points, while isHidden tests the raw points against a clip outline.
 */
package unnamed;

import java.util.Vector;

public class CachedLabel {
    public Vector points = new Vector();
    public int minLevel = 0;
    public Vector translatedPoints;
    public int[] bounds;

    public int getPriority() {
        return minLevel;
    }

    /**
     * True only if every point lies outside clip, so an empty list or a thrown exception also
     * counts as hidden.
     */
    public boolean isHidden(Outline clip) {
        try {
            for (int i = 0; i < points.size(); i++) {
                int[] pt = (int[]) points.elementAt(i);
                if (!clip.isOutside(pt)) return false;
            }
            return true;
        } catch (Exception exc) {
            System.out.println("StreetSign - clip, exc:" + exc.getMessage());
        }
        return true;
    }

    public void prepare() {
        int result = 0x7fffffff;
        try {
            if (points == null) return;
            translatedPoints = new Vector();
            for (int i = 0; i < points.size(); i++) {
                int[] pt = (int[]) points.elementAt(i);
                int[] translated = null;
                if (pt.length > 2) {
                    translated = Projection.projectPoint(pt, pt[2]);
                    // Only positive third values count toward the minimum: projected values 5, 0
                    // and 3 give 3, and an empty list leaves the maximum int.
                    if (translated != null && translated[2] > 0 && translated[2] < result)
                        result = translated[2];
                } else {
                    translated = Projection.projectPoint(pt, 0);
                    result = minLevel;
                }
                if (translated != null) {
                    translatedPoints.addElement(translated);
                }
            }
        } catch (Exception exc) {
            System.out.println("Sign - translate, exc:" + exc.getMessage());
        }
        minLevel = result;
        return;

    }
}
