/*
 * Base for layers that hold three vectors of int[] points and a type that getPriority returns;
 * subclasses supply copy and paint, and copyPoints gives them a deep copy of the points.
 */
package unnamed;

import java.util.Vector;

public abstract class PointLayer
        implements Copyable {
    public Vector primaryPoints = new Vector();
    public Vector secondaryPoints = new Vector();
    public Vector tertiaryPoints = new Vector();
    public byte type;
    public boolean modified = false;

    public final int getPriority() {
        return type;
    }

    public abstract Object copy();

    /**
     * Returns three new vectors in the order primary, secondary, tertiary. Each point is copied
     * into an array from IntArrayPool, which must be at least as long as the point; a null point
     * stays null so positions keep matching, and a null source vector yields an empty one.
     */
    public final Vector[] copyPoints() {
        Vector[] vectors;
        (vectors = new Vector[3])[0] = new Vector();

        for (int index = 0; primaryPoints != null && index < primaryPoints.size(); ++index) {
            int[] point;
            int[] pointCopy = null;
            if ((point = (int[]) primaryPoints.elementAt(index)) != null) {
                pointCopy = IntArrayPool.acquire();
                for (int j = 0; j < point.length; ++j) {
                    pointCopy[j] = point[j];
                }
            }

            vectors[0].addElement(pointCopy);
        }

        vectors[1] = new Vector();

        for (int index = 0; secondaryPoints != null && index < secondaryPoints.size(); ++index) {
            int[] point;
            int[] pointCopy = null;
            if ((point = (int[]) secondaryPoints.elementAt(index)) != null) {
                pointCopy = IntArrayPool.acquire();
                for (int j = 0; j < point.length; ++j) {
                    pointCopy[j] = point[j];
                }
            }

            vectors[1].addElement(pointCopy);
        }

        vectors[2] = new Vector();

        for (int index = 0; tertiaryPoints != null && index < tertiaryPoints.size(); ++index) {
            int[] point;
            int[] pointCopy = null;
            if ((point = (int[]) tertiaryPoints.elementAt(index)) != null) {
                pointCopy = IntArrayPool.acquire();
                for (int j = 0; j < point.length; ++j) {
                    pointCopy[j] = point[j];
                }
            }

            vectors[2].addElement(pointCopy);
        }

        return vectors;
    }

    public abstract void paint(Object target);
}
