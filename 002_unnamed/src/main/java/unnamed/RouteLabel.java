/*
 * A map label drawn as a box on a short stem, kept as eight points in a local frame. setPosition
 * rotates and scales those points into place around an anchor using the current Projection heading
 * and scale; drawing is left to the OverlayPainter. copy makes a deep copy using pooled arrays,
 * and prepare derives minLevel from the stem top once the base class has filled translatedPoints.
 * No Outline ever hides it.
 */
package unnamed;

import java.util.Vector;

public final class RouteLabel extends CachedLabel implements Copyable {
    public String name;
    public String subtitle;
    public OverlayPainter listener;
    public int level;
    public int angle;
    public boolean flipped = false;
    public boolean visible = false;

    /**
     * Point lists are never shared: each non-null point and the bounds are copied element by
     * element into arrays from IntArrayPool, and null points stay null in place.
     */
    public final Object copy() {
        RouteLabel other = new RouteLabel();
        other.name = this.name;
        other.subtitle = this.subtitle;
        other.listener = this.listener;
        if (this.bounds != null) {
            other.bounds = IntArrayPool.acquire();
            for (int i = 0; i < this.bounds.length; ++i) {
                other.bounds[i] = this.bounds[i];
            }
        }
        other.points = new Vector();
        for (int i = 0; this.points != null && i < this.points.size(); ++i) {
            int[] pt = (int[])this.points.elementAt(i);
            if (pt != null) {
                int[] newPt = IntArrayPool.acquire();
                for (int j = 0; j < pt.length; ++j) {
                    newPt[j] = pt[j];
                }
                other.points.addElement(newPt);
                continue;
            }
            other.points.addElement(null);
        }
        other.translatedPoints = new Vector();
        for (int i = 0; this.translatedPoints != null && i < this.translatedPoints.size(); ++i) {
            int[] pt = (int[])this.translatedPoints.elementAt(i);
            if (pt != null) {
                int[] newPt = IntArrayPool.acquire();
                for (int j = 0; j < pt.length; ++j) {
                    newPt[j] = pt[j];
                }
                other.translatedPoints.addElement(newPt);
                continue;
            }
            other.translatedPoints.addElement(null);
        }
        other.minLevel = this.minLevel;
        other.angle = this.angle;
        other.level = this.level;
        other.flipped = this.flipped;
        other.minLevel = this.minLevel;
        other.visible = this.visible;
        return other;
    }

    /**
     * Used only by copy, which fills every field itself.
     */
    private RouteLabel() {
    }

    public RouteLabel(String label, String subtitle, OverlayPainter listener, int level) {
        this.listener = listener;
        // Anything from the first backslash on is dropped from the label.
        int idx = label.indexOf("\\");
        if (idx != -1) {
            label = label.substring(0, idx);
        }
        this.name = label;
        this.subtitle = subtitle;
        // box width follows the text length and is scaled per level step
        int w = label.length() * 6;
        if (w < 30) {
            w = 30;
        }
        // Example: "abc" gives 18, raised to 30; level 0 halves it to 15, level 1 keeps 30 and
        // level 3 gives 30 * 5 / 4 = 37, then 46.
        if (level - 1 < 0) {
            for (int i = 0; i < 1 - level; ++i) {
                w = w * 1 / 2;
            }
        } else {
            for (int i = 0; i < level - 1; ++i) {
                w = w * 5 / 4;
            }
        }
        // Order matters: prepare reads elements 0 and 1, the two top points of the 4-wide
        // stem. The third value is 0 at the stem top, 4 where the box starts and 14 at its bottom.
        int[] lt = new int[]{- 2, 0, 0};
        int[] rt = new int[]{2, 0, 0};
        int[] rb1 = new int[]{2, 0, 4};
        int[] rb2 = new int[]{w / 2, 0, 4};
        int[] lb1 = new int[]{w / 2, 0, 14};
        int[] lb2 = new int[]{- w / 2, 0, 14};
        int[] lt1 = new int[]{- w / 2, 0, 4};
        int[] lt2 = new int[]{- 2, 0, 4};
        this.points.addElement(lt);
        this.points.addElement(rt);
        this.points.addElement(rb1);
        this.points.addElement(rb2);
        this.points.addElement(lb1);
        this.points.addElement(lb2);
        this.points.addElement(lt1);
        this.points.addElement(lt2);
    }

    public final void paint(Object graphics) {
        // Without a painter the label draws nothing.
        if (this.listener != null) {
            this.listener.drawTooltip(graphics, this);
        }
    }

    /**
     * The points are overwritten in place, so after the first call they no longer hold the local
     * shape.
     */
    public final void setPosition(int[] bounds) {
        this.bounds = bounds;
        for (int i = 0; i < this.points.size(); ++i) {
            RouteLabel.rotatePoint((int[])this.points.elementAt(i), bounds);
        }
    }

    public final void prepare() {
        super.prepare();
        // The midpoint of the two stem-top points, taken only when all eight points were
        // translated, becomes minLevel.
        if (this.translatedPoints.size() == 8) {
            this.minLevel = (((int[])this.translatedPoints.elementAt(0))[1] + ((int[])this.translatedPoints.elementAt(1))[1]) / 2;
        }
    }

    /**
     * Rotates the local point by the Projection heading (x cos + y sin, y cos - x sin), converts x
     * back from fixed point with MapTransform.fromFixed, divides y by Projection.state.scale, and
     * then adds the centre.
     */
    private static void rotatePoint(int[] pt, int[] center) {
        int cos = pt[1] * Projection.state.sinHeading + pt[0] * Projection.state.cosHeading;
        int sin = pt[1] * Projection.state.cosHeading - pt[0] * Projection.state.sinHeading;
        int icos = (int)MapTransform.fromFixed((long)cos);
        int isin = (int)(sin / Projection.state.scale);
        pt[1] = isin + center[1];
        pt[0] = icos + center[0];
    }

    public final boolean isHidden(Outline boundary) {
        return false;
    }
}
