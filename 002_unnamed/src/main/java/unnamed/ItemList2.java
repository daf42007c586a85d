package unnamed;

import java.util.Vector;

/**
 * The constructor argument, paint and the priority ignore the items vector; getPriority always
 * returns 0.
 */
public class ItemList2 implements Copyable {
	public Vector items = new Vector();

	public ItemList2(int maxPorts) {
	}

	/**
	 * Returns this instance.
	 */
	public final Object copy() {
		return this;
	}

	public void paint(Object value) {
	}

	public final int getPriority() {
		return 0;
	}
}
