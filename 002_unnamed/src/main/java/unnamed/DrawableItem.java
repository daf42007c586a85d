package unnamed;

import java.util.Vector;

/**
 * 
 * Base class for items that hold rows of points and paint themselves.
 *
 */
public abstract class DrawableItem implements Copyable {

	/**
	 * The item type.
	 */
	public byte type;
	public Vector rows = new Vector();

	/**
	 * Returns a copy of this object.
	 *  
	 * @return The copy.
	 */
	public abstract Object copy();

	/**
	 * copies the rows
	 * 
	 * @return The rows copy.
	 */
	public final Vector[] copyRows() {

		// The copy is returned in slot 0 of a one-element array; callers read index 0.
		Vector[] ritem = new Vector[1];
		ritem[0] = new Vector();

		for (int l = 0; rows != null && l < rows.size(); l++) {
			int[] origPoints = (int[]) rows.elementAt(l);
			if (origPoints != null) {

				int[] points = IntArrayPool.acquire();
				for (int p = 0; p < origPoints.length; p++) {
					points[p] = origPoints[p];
				}
				ritem[0].addElement(points);
			} else {
				// Null rows stay null, so row indices in the copy match the original.
				ritem[0].addElement(null);
			}

		}
		return ritem;
	}

	/**
	 * paints the object
	 * 
	 * @param g The graphics context.
	 */
	public abstract void paint(Object g);

	/**
	 * Gets the slot derived from the type.
	 *  
	 * @return The slot.
	 */
	public final int getPriority() {

		// Example: type 20 gives slot 4, type 16 gives 0; types below 16 give negative slots.
		return ((int) type - 15 - 1);
	}
}
