/*
 * Paints one white filled triangle as a copyable map label, using four translated points. The
 * constructor records an anchor point (x, y) and four points: the two given points, plus two
 * corners placed on either side of the anchor according to the angle and length. copy duplicates
 * every point array into pooled arrays.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Triangle extends CachedLabel implements Copyable {
    public final Object copy() {
        CachedLabel result = new Triangle();
        int i;
        if (this.bounds != null) {
            // Each array from IntArrayPool must be at least as long as its source array, since
            // every source element is copied by index.
            result.bounds = IntArrayPool.acquire();

            for (i = 0; i < this.bounds.length; ++i) {
                result.bounds[i] = this.bounds[i];
            }
        }

        int[] source;
        for (i = 0; this.points != null &&
                    i < this.points.size(); ++i) {
            // Null entries are kept as null, so the copy keeps the same positions.
            if ((source = (int[]) this.points.elementAt(i)) != null) {
                int[] target = IntArrayPool.acquire();

                for (int j = 0; j < source.length; ++j) {
                    target[j] = source[j];
                }

                result.points.addElement(target);
            } else {
                result.points.addElement(null);
            }
        }

        result.translatedPoints = new Vector();

        for (i = 0; this.translatedPoints != null &&
                    i < this.translatedPoints.size(); ++i) {
            if ((source = (int[]) this.translatedPoints.elementAt(i)) != null) {
                int[] target = IntArrayPool.acquire();

                for (int j = 0; j < source.length; ++j) {
                    target[j] = source[j];
                }

                result.translatedPoints.addElement(target);
            } else {
                result.translatedPoints.addElement(null);
            }
        }

        result.minLevel = this.minLevel;
        return result;
    }

    private Triangle() {
    }

    public Triangle(int x,
                    int y,
                    int x1,
                    int y1,
                    int x2,
                    int y2,
                    int angle,
                    int length) {
        this.bounds = new int[] { x, y };
        // The lookupA value is multiplied by length, shifted right 16 bits and then halved. For
        // example, length 20 with a value of 32768 gives 10, so the two corners sit 5 units left
        // and right of x.
        int factor = ByteUtil.lookupA(angle << 8);
        // The y offset scales length by the lookupB value of the shifted angle, divided by twice
        // lookupB of x2 / 100000. The two corners move by this offset in opposite directions.
        int offset = length * ByteUtil.lookupB(angle << 8) /
                     (2 * ByteUtil.lookupB(x2 / 100000));
        this.points.addElement(new int[] { x2, y2 });
        this.points.addElement(new int[] { x1, y1 });
        this.points.addElement(new int[] { x - (length * factor >> 16) / 2,
                                           y + offset });
        this.points.addElement(new int[] { x + (length * factor >> 16) / 2,
                                           y - offset });
    }

    public final void paint(Object target) {
        if (target instanceof Graphics) {
            Graphics g;
            g = (Graphics) target;
            // 16777215 is 0xFFFFFF, which is white.
            g.setColor(16777215);
            int[] anchor;
            int[] first;
            int[] second;
            int[] third;
            int maxY;
            // Nothing is drawn unless exactly four translated points exist.
            if (this.translatedPoints != null && this.translatedPoints.size() == 4) {
                anchor = (int[]) this.translatedPoints.elementAt(0);
                first = (int[]) this.translatedPoints.elementAt(1);
                second = (int[]) this.translatedPoints.elementAt(2);
                third = (int[]) this.translatedPoints.elementAt(3);
                maxY = first[1];
                if (second[1] > maxY) {
                    maxY = second[1];
                }

                if (third[1] > maxY) {
                    maxY = third[1];
                }

                // Draws only when all of points 1 to 3 lie more than 15 pixels above point 0. With
                // point 0 at y 100, a lowest y of 84 draws and 85 does not.
                if (!isBlocked() && !isBlocked() &&
                    !isBlocked() && maxY < anchor[1] - 15) {
                    g.fillTriangle(first[0], first[1], second[0], second[1], third[0],
                                   third[1]);
                }
            }
        }
    }

    private static boolean isBlocked() {
        // Returns false, so the paint test depends only on the vertical distance.
        return false;
    }

    public final int getPriority() {
        return 0;
    }
}
