/*
 * Holds an outline shape that an OverlayPainter draws, either built from an angle or duplicated
 * from another instance. The public constructor fills points with nine or ten {x, 0, z} triples
 * chosen by angle band. copy makes a deep copy of bounds and both point lists using arrays from
 * IntArrayPool while sharing the same painter, and paint hands the object to that painter.
 */
package unnamed;

import java.util.Vector;

public final class PathSegments
extends CachedLabel
implements Copyable {
    /**
     * Shared by reference in copy; when null, paint draws nothing.
     */
    private OverlayPainter listener;

    public final Object copy() {
        PathSegments segments = new PathSegments();
        segments.listener = this.listener;
        if (this.bounds != null) {
            // Values are copied into a pooled array rather than sharing the source array, so the
            // two objects hold separate arrays.
            segments.bounds = IntArrayPool.acquire();
            for (int i2 = 0; i2 < this.bounds.length; ++i2) {
                segments.bounds[i2] = this.bounds[i2];
            }
        }
        // Both point lists are copied this way; a null source list gives an empty Vector, not
        // null.
        segments.points = new Vector();
        for (int i3 = 0; this.points != null && i3 < this.points.size(); ++i3) {
            int[] copied;
            int[] source = (int[])this.points.elementAt(i3);
            // Null slots are kept as null so indexes in the copy line up with the source.
            if (source != null) {
                copied = IntArrayPool.acquire();
                for (int i5 = 0; i5 < source.length; ++i5) {
                    copied[i5] = source[i5];
                }
                segments.points.addElement(copied);
                continue;
            }
            segments.points.addElement(null);
        }
        segments.translatedPoints = new Vector();
        for (int i4 = 0; this.translatedPoints != null && i4 < this.translatedPoints.size(); ++i4) {
            int[] copied;
            int[] source = (int[])this.translatedPoints.elementAt(i4);
            if (source != null) {
                copied = IntArrayPool.acquire();
                for (int i6 = 0; i6 < source.length; ++i6) {
                    copied[i6] = source[i6];
                }
                segments.translatedPoints.addElement(copied);
                continue;
            }
            segments.translatedPoints.addElement(null);
        }
        segments.minLevel = this.minLevel;
        return segments;
    }

    private PathSegments() {
    }

    // Outline points as {x, 0, z}; the shape depends on the angle in degrees
    // and is mirrored for positive angles.
    public PathSegments(int angle, OverlayPainter listener) {
        this.listener = listener;
        this.points = new Vector();
        // The sign decides only mirroring; the bands below use the magnitude folded into 0 to 180,
        // so -200 and -160 give the same unmirrored shape.
        boolean mirrored = angle > 0;
        int abs = Math.abs(angle);
        if (abs > 180) {
            abs = 360 - abs;
        }
        // The first two points stay at x 4 for every angle, giving a fixed first segment from z 0
        // to z 18 before the varying part.
        int x0 = 4;
        int x1 = 4;
        int x2;
        int x3;
        int x4;
        int x5;
        int x6;
        int x7;
        int x8;
        int z2;
        int z3;
        int z4;
        int z5;
        int z6;
        int z7;
        int z8;
        // Bands are tested in order, so each branch covers magnitudes from the previous limit up
        // to its own: exactly 0, 1 to 29, 30 to 44, 45 to 59, 60 to 149, and 150 to 180.
        if (abs == 0) {
            x2 = 4;
            x3 = 8;
            x4 = 0;
            x5 = -8;
            x6 = -4;
            x7 = -4;
            x8 = -4;
            z2 = 21;
            z3 = 21;
            z5 = 21;
            z6 = 21;
            z4 = 30;
            z7 = 18;
            z8 = 0;
        } else if (abs < 30) {
            x2 = 7;
            x3 = 11;
            x4 = 3;
            x6 = -1;
            x5 = -5;
            x7 = -4;
            x8 = -4;
            z2 = 24;
            z3 = 24;
            z5 = 24;
            z6 = 24;
            z4 = 33;
            z7 = 18;
            z8 = 0;
        } else if (abs < 45) {
            x2 = 10;
            x6 = 10;
            x5 = 10;
            x3 = 10;
            x4 = 19;
            x7 = -4;
            x8 = -4;
            z2 = 24;
            z3 = 20;
            z4 = 28;
            z6 = 32;
            z5 = 36;
            z7 = 18;
            z8 = 0;
        } else if (abs < 60) {
            x2 = 10;
            x6 = 10;
            x5 = 10;
            x3 = 10;
            x4 = 19;
            x7 = -4;
            x8 = -4;
            z2 = 21;
            z3 = 17;
            z4 = 25;
            z6 = 29;
            z5 = 33;
            z7 = 22;
            z8 = 0;
        } else if (abs < 150) {
            x2 = 10;
            x3 = 10;
            x6 = 10;
            x5 = 10;
            x4 = 19;
            x7 = -4;
            x8 = -4;
            int base;
            // Within 60 to 149, base shrinks and z7 grows in three steps; for 130, base is 15, z7
            // is 30, and z2, z3, z4, z6 and z5 come to 15, 11, 19, 23 and 27.
            if (abs < 120) {
                base = 18;
                z7 = 26;
            } else if (abs < 135) {
                base = 15;
                z7 = 30;
            } else {
                base = 12;
                z7 = 34;
            }
            z2 = base;
            z3 = base - 4;
            z4 = base + 4;
            z6 = base + 8;
            z5 = z6 + 4;
            z8 = 0;
        } else {
            // Only this band gives z8 a nonzero value, 34, which adds a tenth point below.
            x2 = 7;
            x3 = 3;
            x4 = 11;
            x6 = 15;
            x5 = 19;
            x7 = 4;
            x8 = -4;
            z2 = 12;
            z6 = 12;
            z5 = 12;
            z3 = 12;
            z4 = 3;
            z7 = 34;
            z8 = 34;
        }
        // A positive angle flips the shape across x=0. The last point is set to 4 rather than
        // negated, which comes to the same, since x8 is -4 in every case.
        if (mirrored) {
            x0 = -4;
            x1 = -4;
            x2 = -x2;
            x3 = -x3;
            x4 = -x4;
            x5 = -x5;
            x6 = -x6;
            x7 = -x7;
            x8 = 4;
        }
        this.points.addElement(new int[]{x0, 0, 0});
        this.points.addElement(new int[]{x1, 0, 18});
        this.points.addElement(new int[]{x2, 0, z2});
        this.points.addElement(new int[]{x3, 0, z3});
        this.points.addElement(new int[]{x4, 0, z4});
        this.points.addElement(new int[]{x5, 0, z5});
        this.points.addElement(new int[]{x6, 0, z6});
        this.points.addElement(new int[]{x7, 0, z7});
        this.points.addElement(new int[]{x8, 0, z8});
        // When the last point is off z 0, an extra point at the same x and z 0 brings the outline
        // back to the axis.
        if (z8 != 0) {
            this.points.addElement(new int[]{x8, 0, 0});
        }
    }

    public final void paint(Object object) {
        if (this.listener != null) {
            this.listener.drawPolygon(object, this);
        }
    }
}
