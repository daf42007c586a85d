package unnamed;

import java.util.Vector;

/**
 * The constructor argument, setItem and the count ignore the items vector; getCount always returns
 * 0.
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
